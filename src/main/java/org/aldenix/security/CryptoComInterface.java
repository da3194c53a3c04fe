package org.aldenix.security;

import org.aldenix.db.Peer;

/**
 * An interface that allows the sub modules of communications to interact with the security subsystem
 * without being tied to a particular implementation.
 */
public interface CryptoComInterface {

	/**
	 * Create a challenge object for two parties to verify identity
	 */
	public Object getChallenge();
	
	/**
	 * Check to see that the challenge came from who it should have came from
	 * @param sigcheck A signature to check
	 * @return True if the signature includes the challenge and the id is correct on the signature for an online peer 
	 */
	public boolean verifyChallenge( Object challenge, SignedDigest sigcheck, Peer inpeer );
	
	/**
	 * Sign the challenge
	 * @param Keyset The set of keys to use for signing
	 */
	public SignedDigest signChallenge( Object challenge, KeySet Keyset );
}
