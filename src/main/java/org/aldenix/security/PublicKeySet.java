/*
 * Keys are untyped Objects; verifiers check for RSAKeyParameters before use, and
 * PublicKeySetSigned adds the signature that fixes the identity.
 */
package org.aldenix.security;

/**
 * A peer's public encryption and signing keys.
 */
public class PublicKeySet {
	private Object PublicEncryptionKey;
	private Object PublicSigningKey;
	
	public Object getPublicEncryptionKey() {
		return PublicEncryptionKey;
	}
	public void setPublicEncryptionKey(Object publicEncryptionKey) {
		PublicEncryptionKey = publicEncryptionKey;
	}
	public Object getPublicSigningKey() {
		return PublicSigningKey;
	}
	public void setPublicSigningKey(Object publicSigningKey) {
		PublicSigningKey = publicSigningKey;
	}

}
