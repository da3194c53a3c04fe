package org.aldenix.core;

import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;

/**
 * This interface is used as a method of adding event triggers to outside libraries.  For example a User interface might use 
 * newPostReceived to promt an alert box on the users screen
 *
 */
public interface EventInterface {
	
	
	/**
	 * Called synchronously once for each accepted post, after it has been saved.
	 */
	public void newPostReceived(LocalPost post);
	
	public void newPeerReceived(Peer peer);
	
	/**
	 * Called after the file reference is stored and a local post for its digest has been added.
	 */
	public void newFileDownloaded(LocalFileReference file);
	
	public void downloadFailed(Object shortdig);
	
	/**
	 * Informs the user of a connection update between peers
	 * @param update
	 */
	public void connectionEvent(ConnectionUpdateInterface update);
	
	public void connectionFailure(Peer peer);

}
