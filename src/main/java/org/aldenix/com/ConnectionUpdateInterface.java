/*
 * Reports a connection's peer, health flag and pending-request count, and registers event
 * listeners.
 */
package org.aldenix.com;

import org.aldenix.core.EventInterface;
import org.aldenix.db.Peer;

public interface ConnectionUpdateInterface {
	public Peer getPeer();
	public boolean isOk();
	public int getPendingRequests();
	
	public void addEventInterface(EventInterface ev);
}
