package org.aldenix.com;

import org.aldenix.core.EventInterface;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;

/**
 * Per-peer channel; its first three members repeat ConnectionUpdateInterface without extending it.
 */
public interface ComPeerInterface {

	public Peer getPeer();
	public boolean isOk();
	public int getPendingRequests();
	
	public void Close();
	
	public void requtestPosts(Object filter, long StartTime, long EndTime);
	
	public void requestPeers ();
	
	public void requestsFile(Object file);
	
	public void sendPost (Post post);
	
	public void addEventInterface(EventInterface ev);
}
