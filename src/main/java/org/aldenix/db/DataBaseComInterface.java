package org.aldenix.db;

import java.io.File;
import java.util.List;

import org.aldenix.core.EventInterface;
import org.aldenix.security.KeySet;

/**
 * This interface has two phases, both called from the ConnectionTask, 
 * the first phase is to get meta data (posts, peers, etc.) and request data (files).
 * Work is done to insert this in the internal data base, the data is signature verified and contents verified.
 * After this is done each post is passed to the calling methods event Handler. 
 * 
 *
 */
public interface DataBaseComInterface {

	/**
	 * 
	 * @return	Peer data for the users instance,   Contains connection and identification info for the peer.
	 */
	public Peer getMyPeer();
	
	/**
	 * 
	 * @return	The set of public and private keys this instance is using.
	 */
	public KeySet getMyKeySet();

	/**
	 * This adds an event listener to trigger events on the post received. 
	 * @param evt
	 */
	public void addEventInterface(EventInterface evt);


	/**
	 * 
	 * @param peerid	The peerid returned by the peer
	 * @return	returns info on the peer.
	 */
	public Peer getPeer(Object peerid);


	/**
	 *	This stores the posts in the data base. 
	 * @param posts
	 * @return	true if at least one post was accepted
	 */
	public boolean processPeerPosts(List<Post> posts);

	//	Stores a received file and returns its digest.
	public Object processPeerFile(File frs);

	/**
	 * Verifies and stores received peer records, keeping the copy with the higher update count,
	 * and notifies listeners of each stored peer.
	 */
	public void processPeers(List<Peer> peers);

	/**
	 * 
	 * @param peerid	the peer who made the posts
	 * @param startnumber	the sequence number of the first post
	 * @param endnumber	the sequence number of the last post
	 * @return
	 * 
	 * ProcessPeerPosts should be called to process the data that is returned.
	 */
	public List<Post> requestPosts(Object peerid, long startnumber, long endnumber);
	
	/**
	 * Returns the known peers plus this instance's own record.
	 */
	public List<Peer> requestPeers();
	
	/**
	 * Returns null when the digest is unknown or the file is no longer on disk.
	 */
	public File requestsFiles(Object digest);
	
	public boolean isBadPeer(Object digest);

}
