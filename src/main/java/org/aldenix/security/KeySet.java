/*
 * Holds keys as plain Objects; CryptoDataBaseImpl fills it from two generated pairs, and signing
 * casts the private signing key to RSAPrivateCrtKeyParameters.
 */
package org.aldenix.security;

/**
 * This instance's private keys and the public keys that go with them.
 */
public class KeySet {
	private Object PrivateEncryptionKey;
	private Object PrivateSigningKey;
	/**
	 * The public halves matching the two private keys above.
	 */
	private PublicKeySet PublicKeySet;
	
	public Object getPrivateEncryptionKey() {
		return PrivateEncryptionKey;
	}
	public void setPrivateEncryptionKey(Object privateEncryptionKey) {
		PrivateEncryptionKey = privateEncryptionKey;
	}
	public Object getPrivateSigningKey() {
		return PrivateSigningKey;
	}
	public void setPrivateSigningKey(Object privateSigningKey) {
		PrivateSigningKey = privateSigningKey;
	}
	public PublicKeySet getPublicKeySet() {
		return PublicKeySet;
	}
	public void setPublicKeySet(PublicKeySet publicKeySet) {
		PublicKeySet = publicKeySet;
	}

}
