/*
 * Declares the operations a front end can call on the core: reading and managing connections and
 * peers, publishing and listing posts, adding and fetching files, and editing this instance's own
 * identity and keys. Lists come back either page by page or filtered by a start date.
 */
package org.aldenix.core;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;

public interface CoreUserInterface {
	
	public HashSet<Peer> getConnections();
	
	public void downloadFile(Object shortdig);
	
	public void updatePeers();
	
	public void updatePosts();
	
	public LocalPost addLocalPost(Object message, Object fileref);
	
	public LocalFileReference addLocalFile(File file, Object message);
	
	public Peer signPeer(Peer peer);
	
	public void setMyLocation(Object location);
	
	public void setMyNickname(String nickname);
	
	public void setMyIntroduction(String intro);
	

	public void generateNewKeys();
	
	
	public Peer getMyPeerData();
	
	
	List<Peer> getPeerList();

	/**
	 * A peer's posts can be selected in two ways: by page number and page size here, or by a min
	 * and max pair of long numbers below.
	 */
	List<LocalPost> getPeerPostsByPage(Peer peer, int pagenumber,
			int maxrecords);

	List<LocalPost> getPeerPostsByNumber(Peer peer, long min,
			long max);
	
	List<LocalPost> getFilePosts(Object shortdig, int pagenumber, int maxrecords);

	List<LocalPost> getPosts(Date startdate);

	LocalFileReference getFileReference(Object shortdig);

	List<LocalFileReference> getFileReferences(int pagenumber, int maxrecords);

	List<LocalFileReference> getFileReferences(Date startdate);
	
	public void CloseConnections();
	
	public void setBadPeer(Peer peer);

}
