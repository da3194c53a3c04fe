package org.aldenix.security;

/**
 * Public keys with the signature over their digest. The signed digest is the peer's identity.
 */
public class PublicKeySetSigned extends PublicKeySet {
	private SignedDigest Signature;
	
	public SignedDigest getSignature() {
		return Signature;
	}
	public void setSignature(SignedDigest signature) {
		Signature = signature;
	}

}
