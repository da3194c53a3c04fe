package org.aldenix.com;

import org.aldenix.db.Peer;

public interface ComConnectionInterface {
	/**
	 * Returns the communication interface used to talk to the given peer.
	 */
	public ComPeerInterface getComPeerInterface (Peer peer);
	public void Close();
}
