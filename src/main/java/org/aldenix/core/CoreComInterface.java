package org.aldenix.core;

import org.aldenix.com.ComPeerInterface;
import org.aldenix.db.Peer;

/**
 * Callbacks into Core. conpeer is the key Core uses for open connections, which is the peer's
 * signature digest.
 */
public interface CoreComInterface {
	
	abstract public void newConnection(ComPeerInterface com);
	
	abstract public void requestPostsFailed(Object conpeer,Object peerid,long fromnumber,long tonumber);
	
	abstract public void requestPostSucceed(Object conpeer,Object peerid);
	
	abstract public void requestFileFailed(Object conpeer,Object filedig);

	abstract public void requestFileSucceed(Object conpeer,Object filedig);
	
	// true if the connection was closed by an error, false if it was closed normally
	abstract public void connectionClosed(Object conpeer,boolean error);
	
	public Peer signPeer(Peer peerdata);
	
}
