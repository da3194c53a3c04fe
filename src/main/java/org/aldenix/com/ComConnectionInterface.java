package org.aldenix.com;

import org.aldenix.db.Peer;

public interface ComConnectionInterface {

	// get an interface to a peer
	public abstract ComPeerInterface getComPeerInterface(Peer p);
	
	// select if a peer should automatically sign other peers upon verification during the peer exchange
	public abstract void setAutoSign(boolean auto);
	
	/**
	 * Stops new peer connections from being made; Core calls this before closing the connections
	 * that are already open.
	 */
	public abstract void Close();
	

}
