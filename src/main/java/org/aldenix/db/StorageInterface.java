package org.aldenix.db;

import java.util.Date;
import java.util.List;

import org.aldenix.security.KeySet;

/**
 * The local store of this instance's identity and keys, known and bad peers, posts and files.
 * Paged queries take a zero-based page number and a page size.
 */
public interface StorageInterface {
	
	public void saveMyPeerData(Peer peer);
	
	public Peer getMyPeerData();
	
	public void saveMyKeySet(KeySet keyset);
	
	public KeySet getMyKeySet();
	
	public void savePeer(Peer peer);
	
	public Peer getPeer(Object peerid);
	
	public List<Peer> getPeerList();
	
	public void savePost(LocalPost post);
	
	public List<LocalPost> getPeerPosts(Peer peer, int page, int pagesize);
	
	public List<LocalPost> getPeerPosts(Peer peer, long start, long end);
	
	public List<LocalPost> getFilePosts(Object dig, int page, int pagesize);
	
	public List<LocalPost> getPosts(Date fromdate);
	
	public void saveFile(LocalFileReference ref);
	
	public LocalFileReference getFileReference(Object dig);
	
	public List<LocalFileReference> getFileReferences(int page, int pagesize);
	
	public List<LocalFileReference> getFileReferences(Date fromdate);
	
	public void close();
	
	/**
	 * Null when nothing is stored for the peer.
	 */
	public Long getLastPostNumber(Peer peer);
	
	public List<PostHoles> getPostHoles(Peer peer);
	
	public void removePeer(Peer peer);
	
	public void saveBadPeer(Peer peer);
	
	public List<Peer> listBadPeers();
	
	public boolean isBadPeer(Object peerid);
	
	public void removeBadPeer(Object peerid);

}
