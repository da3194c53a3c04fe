package org.aldenix.security;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.aldenix.db.Peer;
import org.aldenix.utilities.BBytes;

/**
 * Challenge and response for the connection handshake: each side signs the other's random
 * challenge with its private signing key.
 */
public class CryptoComImpl implements CryptoComInterface {
	
	public static int CHALLENGE_SIZE = 64;

	@Override
	public Object getChallenge() {
		byte[] b = new byte[CHALLENGE_SIZE];
		SecurityTools.Random.nextBytes(b);
		return new BBytes(b);
	}

	@Override
	public boolean verifyChallenge(Object challenge, SignedDigest sigcheck, Peer inpeer) {
		if (sigcheck == null || inpeer == null || inpeer.getPeerKeysAndIdentity() == null
				|| !(inpeer.getPeerKeysAndIdentity().getPublicSigningKey() instanceof RSAKeyParameters)) {
			return false;
		}
		// The signed digest must be the challenge itself, and its signature must verify.
		return SecurityTools.verifySignedDigest(sigcheck, ((BBytes) challenge).getBytes(), (RSAKeyParameters) inpeer.getPeerKeysAndIdentity().getPublicSigningKey());
	}

	@Override
	public SignedDigest signChallenge(Object challenge, KeySet Keyset) {
		return SecurityTools.signDigest(((BBytes) challenge).getBytes(), null, (RSAPrivateCrtKeyParameters) Keyset.getPrivateSigningKey());
	}

}
