/*
 * Adapts a java.net.ServerSocket to OFSServerSocket, wrapping each accepted Socket in a
 * SimpleSocket.
 */
package org.aldenix.com;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

// Real implementation of OFSServerSocket
public class SimpleServerSocket implements OFSServerSocket {
	
	private ServerSocket Server;
	
	public SimpleServerSocket (ServerSocket server)
	{
		this.Server =server;
	}

	
	@Override
	public OFSSocket accept() throws IOException {
		Socket s = Server.accept();
		// A null Socket yields null rather than a wrapper around null.
		if (s != null)
			return new SimpleSocket(s);
		return null;
	}

	@Override
	public void close() throws IOException {
		Server.close();
	}

}
