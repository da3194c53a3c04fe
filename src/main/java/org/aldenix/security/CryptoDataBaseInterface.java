package org.aldenix.security;

import java.io.File;

import org.aldenix.db.Peer;
import org.aldenix.db.Post;

/**
 * This interface allows a different crypto implementation to interact with the database without receiving
 * commands meant for an actual database.
 */
public interface CryptoDataBaseInterface {

	/**
	 * Create a set of new keys
	 */
	public KeySet generateNewKeys();
	
	/**
	 * Verify that this peer has not been tampered with and has self signed key sets
	 * @return True only if the peer signature checks out, the peer id and security keys all make sense
	 */
	public boolean verifyPeer( PublicKeySetSigned signedkeys, Object peerid );
	
	/**
	 * Compare two digests
	 */
	public boolean digEquals( Object a, Object b );
	
	/**
	 * This function creates the peer identifier and self signs peer 
	 */
	public void selfSignMyPeerId(Peer p, Object signingkey );
	
	/**
	 * This function will sign the peer registration with the signing key provided
	 * @param p - The peer to sign.
	 * @param signingkey - The key to sign the peer with
	 * @param identifier The identifier used to create the signed digest
	 * @return The signed version of peer
	 */
	public Peer signPeer( Peer p, Object signingkey, Object identifier );
	
	/**
	 * This function signs the peer location data.
	 */
	public void signLocation( org.aldenix.db.Peer p, Object signingkey  );
	
	/**
	 * Verify a peer location object has a valid hash and signature
	 */
	public boolean verifyLocation( org.aldenix.db.Peer p, Object key );
	
	/**
	 * This verifies the signature of a post
	 */
	public boolean verifyPost( org.aldenix.db.Post p, Object key );
	
	/**
	 * This signs a post
	 * @param post - A post to sign
	 * @param signingkey - The key to sign the post with
	 * @param peerid - The peer identifier required to sign the post.
	 */
	public Post signPost( org.aldenix.db.Post post, Object signingkey, Object peerid);
	
	/**
	 * This will read a given file and Digest the contents and return the Digest.  
	 * @param f The file to load and digest
	 * @return The file digest
	 */
	public Object digestFile( File f );
	
}
