package org.aldenix.com;

import java.io.File;
import java.io.IOException;

import org.aldenix.core.CoreComInterface;
import org.aldenix.db.DataBaseComInterface;
import org.aldenix.db.Peer;
import org.aldenix.security.CryptoComInterface;

/**
 * Opens a ComPeerImpl on every socket the server accepts, in its own thread, and on request to a
 * peer's location through the connector.
 */
public class ComConnectionImpl implements ComConnectionInterface, Runnable {
	
	private CoreComInterface Core;
	private DataBaseComInterface DB;
	private CryptoComInterface Crypt;
	private SignatureRequestInterface SignatureRequest;
	private File TempDir;
	private OFSServerSocket Server;
	private OFSConnector Connector;
	private boolean AutoSign;
	private boolean Closed;
	
	public ComConnectionImpl(CoreComInterface core, DataBaseComInterface db, CryptoComInterface crypt,
			SignatureRequestInterface req, String tempdir, OFSServerSocket server, OFSConnector con, boolean autosign)
	{
		Core = core;
		DB = db;
		Crypt = crypt;
		SignatureRequest = req;
		TempDir = new File(tempdir);
		TempDir.mkdirs();
		Server = server;
		Connector = con;
		AutoSign = autosign;
		Thread t = new Thread(this);
		t.start();
	}
	
	@Override
	public void run() {
		while (!Closed) {
			try {
				OFSSocket s = Server.accept();
				if (s != null) {
					ComPeerImpl c = new ComPeerImpl(Core, DB, Crypt, SignatureRequest, null, TempDir, s);
					c.setAutoSign(AutoSign);
				}
			} catch (IOException e) {
				// Close() closes the server, which ends a pending accept here.
				if (!Closed)
					e.printStackTrace();
				Closed = true;
			}
		}
	}

	/**
	 * Returns at once; the handshake runs on in the connection's own thread.
	 */
	@Override
	public ComPeerInterface getComPeerInterface(Peer p) {
		ComPeerImpl c = new ComPeerImpl(Core, DB, Crypt, SignatureRequest, p, TempDir, Connector);
		c.setAutoSign(AutoSign);
		return c;
	}

	@Override
	public void setAutoSign(boolean auto) {
		AutoSign = auto;
	}

	@Override
	public void Close() {
		Closed = true;
		try {
			Server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
