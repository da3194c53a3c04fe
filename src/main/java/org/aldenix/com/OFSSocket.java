/*
 * Transport-neutral view of a peer link: its streams and state, which the handshake and protocol
 * threads use.
 */
package org.aldenix.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Interface for a connection to another peer
public interface OFSSocket {
	public InputStream getInputStream() throws IOException;
	public OutputStream getOutputStream() throws IOException;
	public boolean isConnected();
	public boolean isClosed();
	public void close() throws IOException;
}
