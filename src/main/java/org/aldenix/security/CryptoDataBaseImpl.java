/*
 * Generates this instance's keys and signs or verifies peer key sets, peer locations and posts,
 * handing all digest and signature work to SecurityTools. When a signature is missing or the key
 * is not an RSA public key, the verifiers return false instead of throwing. The signers cast their
 * arguments, so they throw ClassCastException on other types. selfSignMyPeerId should run before
 * signLocation, since the location signature takes its identifier from the key-set signature's
 * digest.
 */
package org.aldenix.security;

import java.io.File;
import java.io.IOException;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.utilities.BBytes;

/**
 * RSA signatures over SHA-512 digests, through SecurityTools. A peer's identity is the digest of
 * its public keys; a self-signed peer carries that digest as its own peer identifier.
 */
public class CryptoDataBaseImpl implements CryptoDataBaseInterface {

	@Override
	public KeySet generateNewKeys() {
		// Separate pairs for encryption and signing: the private halves go to the KeySet and the
		// public halves to its PublicKeySet.
		AsymmetricCipherKeyPair enc = SecurityTools.generateKeyPair();
		AsymmetricCipherKeyPair sig = SecurityTools.generateKeyPair();
		PublicKeySet pub = new PublicKeySet();
		pub.setPublicEncryptionKey(enc.getPublic());
		pub.setPublicSigningKey(sig.getPublic());
		KeySet ks = new KeySet();
		ks.setPrivateEncryptionKey(enc.getPrivate());
		ks.setPrivateSigningKey(sig.getPrivate());
		ks.setPublicKeySet(pub);
		return ks;
	}

	@Override
	public boolean verifyPeer(PublicKeySetSigned signedkeys, Object peerid) {
		if (signedkeys == null || signedkeys.getSignature() == null || !(peerid instanceof RSAKeyParameters)) {
			return false;
		}
		return SecurityTools.verifyPublicKeySetSigned(signedkeys, (RSAKeyParameters) peerid);
	}

	@Override
	public boolean digEquals(Object a, Object b) {
		// A null first argument gives false even when both are null.
		return a != null && a.equals(b);
	}

	@Override
	public void selfSignMyPeerId(Peer p, Object signingkey) {
		BBytes id = new BBytes(SecurityTools.digestPublicKey(p.getPeerKeysAndIdentity()));
		signPeer(p, signingkey, id);
	}

	@Override
	public Peer signPeer(Peer p, Object signingkey, Object identifier) {
		p.setPeerKeysAndIdentity(SecurityTools.signPublicKeySet(p.getPeerKeysAndIdentity(), (BBytes) identifier, (RSAPrivateCrtKeyParameters) signingkey));
		return p;
	}

	@Override
	public void signLocation(Peer p, Object signingkey) {
		BBytes id = null;
		// An unsigned peer leaves the identifier null for signDigest.
		if (p.getPeerKeysAndIdentity() != null && p.getPeerKeysAndIdentity().getSignature() != null) {
			id = (BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest();
		}
		BBytes dig = SecurityTools.digestPeerLocation(p);
		p.setLocationSignature(SecurityTools.signDigest(dig.getBytes(), id, (RSAPrivateCrtKeyParameters) signingkey));
	}

	@Override
	public boolean verifyLocation(Peer p, Object key) {
		if (p.getLocationSignature() == null || !(key instanceof RSAKeyParameters)) {
			return false;
		}
		// The location digest is recomputed from the peer here, so the peer's fields must match
		// those digested when signLocation ran.
		return SecurityTools.verifySignedDigest(p.getLocationSignature(), SecurityTools.digestPeerLocation(p).getBytes(), (RSAKeyParameters) key);
	}

	@Override
	public boolean verifyPost(Post p, Object key) {
		if (p.getSignedDigest() == null || !(key instanceof RSAKeyParameters)) {
			return false;
		}
		try {
			return SecurityTools.verifyPost(p, (RSAKeyParameters) key);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Signs the post in place and returns it.
	 */
	@Override
	public Post signPost(Post post, Object signingkey, Object peerid) {
		try {
			SecurityTools.signPost(post, (BBytes) peerid, (RSAPrivateCrtKeyParameters) signingkey);
		} catch (IOException e) {
			// Rethrown unchecked, so a failed signing reaches the caller, while verifyPost and
			// digestFile turn an IOException into false and null.
			throw new RuntimeException(e);
		}
		return post;
	}

	/**
	 * Null when the file can't be read.
	 */
	@Override
	public Object digestFile(File f) {
		try {
			return SecurityTools.digestFile(f);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
