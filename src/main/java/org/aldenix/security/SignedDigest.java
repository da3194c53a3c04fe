/*
 * Holds a digest, an optional peer identifier and the signature over the digest; SecurityTools
 * stores byte arrays in them, wrapped as BBytes, and checks the signature against the digest.
 */
package org.aldenix.security;

public class SignedDigest {

	private Object Digest;
	private Object PeerIdentifier;
	private Object Signature;

	public Object getPeerIdentifier()
	{
		return PeerIdentifier;
	}

	public void setPeerIdentifier(Object peerIdentifier)
	{
		this.PeerIdentifier = peerIdentifier;
	}

	public Object getSignature()
	{
		return Signature;
	}

	public void setSignature(Object signature)
	{
		this.Signature = signature;
	}

	public Object getDigest()
	{
		return Digest;
	}

	public void setDigest(Object digest)
	{
		this.Digest = digest;
	}

}
