/*
 * Callback contract with one method that receives a Peer and returns nothing.
 */
package org.aldenix.com;

import org.aldenix.db.Peer;

public interface SignatureRequestInterface { 
	public void SignatureRequest(Peer peer);
}
