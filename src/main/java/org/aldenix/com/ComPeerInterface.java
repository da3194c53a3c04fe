package org.aldenix.com;

import org.aldenix.core.EventInterface;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;

public interface ComPeerInterface {
	
	public abstract Peer getPeer();
	
	/**
	 * Core reuses a cached connection only while this is true. When it is false, Core reconnects
	 * or ranks the peer as not connected.
	 */
	public abstract boolean isOk();
	
	
	// returns the number of pending operations
	public abstract int getPendingRequests();
	
	
	public abstract void Close();
	
	// peerid is the peer's id we want to know about, from number to number
	public abstract void requestPosts(Object peerid,long fromnumber,long tonumber);
	
	public abstract void requestPeers();
	
	public abstract void requestsFile(Object filedig);
	
	public abstract void sendPost(Post post);
	
	public abstract void addEventInterface(EventInterface ei);
	
	public abstract void setAutoSign(boolean auto);
	

}
