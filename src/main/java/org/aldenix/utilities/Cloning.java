/*
 * clonePeer and clonePost rebuild an object field by field. Byte values go through cloneValue and
 * signatures through cloneSignedDigest, and the other fields are passed along as they are. A null
 * at either level gives null back.
 */
package org.aldenix.utilities;

import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.security.PublicKeySetSigned;
import org.aldenix.security.SignedDigest;

/**
 * Deep copies of peers and posts, so the copy shares no changeable object with the original, as
 * if it had come over the network. Keys, strings, numbers and files cannot change and are shared.
 */
public class Cloning {
	
	/**
	 * Only a BBytes holding an array gets a fresh copy. Any other value, or a BBytes whose array
	 * is null, is returned as it is.
	 */
	private static Object cloneValue(Object o) {
		if (o instanceof BBytes && ((BBytes) o).getBytes() != null) {
			return new BBytes(((BBytes) o).getBytes().clone());
		}
		return o;
	}
	
	private static SignedDigest cloneSignedDigest(SignedDigest s) {
		if (s == null) {
			return null;
		}
		SignedDigest c = new SignedDigest();
		c.setDigest(cloneValue(s.getDigest()));
		c.setPeerIdentifier(cloneValue(s.getPeerIdentifier()));
		c.setSignature(cloneValue(s.getSignature()));
		return c;
	}
	
	public static Peer clonePeer(Peer p) {
		if (p == null) {
			return null;
		}
		Peer c = new Peer();
		// A peer without keys gives a clone without keys.
		if (p.getPeerKeysAndIdentity() != null) {
			PublicKeySetSigned k = new PublicKeySetSigned();
			k.setPublicEncryptionKey(p.getPeerKeysAndIdentity().getPublicEncryptionKey());
			k.setPublicSigningKey(p.getPeerKeysAndIdentity().getPublicSigningKey());
			// The two public keys are shared, but the signature is rebuilt so its digest bytes are
			// copied.
			k.setSignature(cloneSignedDigest(p.getPeerKeysAndIdentity().getSignature()));
			c.setPeerKeysAndIdentity(k);
		}
		c.setLocation(p.getLocation());
		c.setNickname(p.getNickname());
		c.setIntroduction(p.getIntroduction());
		c.setUpdateCount(p.getUpdateCount());
		c.setLocationSignature(cloneSignedDigest(p.getLocationSignature()));
		return c;
	}
	
	public static Post clonePost(Post p) {
		if (p == null) {
			return null;
		}
		Post c = new Post();
		c.setMessage(p.getMessage());
		// The file reference digest is copied through cloneValue, while the message is passed on
		// as it is.
		c.setFileReferenceDigest(cloneValue(p.getFileReferenceDigest()));
		c.setPostNumber(p.getPostNumber());
		c.setPosterHasFile(p.isPosterHasFile());
		c.setSignedDigest(cloneSignedDigest(p.getSignedDigest()));
		return c;
	}

}
