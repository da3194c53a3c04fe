package org.aldenix.com;

import java.io.IOException;

//Interface class for waiting for incoming connection from other peers
public interface OFSServerSocket {
	/**
	 * Waits for the next incoming peer; callers must handle a null result.
	 */
	public OFSSocket accept () throws IOException;
	public void close() throws IOException;
}
