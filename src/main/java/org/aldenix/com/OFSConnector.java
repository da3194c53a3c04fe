package org.aldenix.com;

import java.io.IOException;

// Interface for connecting to a peer
public interface OFSConnector {
	/**
	 * Opens an OFSSocket to the peer at ip; failures surface as IOException.
	 */
	public OFSSocket connect (String ip) throws IOException;
}
