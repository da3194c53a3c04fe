/*
 * Builds one complete peer for the network tests. It wipes the directory, wires the store, the
 * database layer, the crypto, the clock and the connection layer into Core, makes fresh keys, sets
 * the location to its own listening port and starts the file handler. Tests work through the
 * public fields. waitFor lets them poll for a result instead of sleeping a fixed time.
 */
package org.aldenix.test.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.aldenix.com.ComConnectionImpl;
import org.aldenix.com.SimpleConnector;
import org.aldenix.com.SimpleServerSocket;
import org.aldenix.core.Core;
import org.aldenix.db.DataBaseComImpl;
import org.aldenix.db.Peer;
import org.aldenix.db.StorageImpl2;
import org.aldenix.db.TimeImpl;
import org.aldenix.filehander.FileHandler;
import org.aldenix.filehander.FileReturnInterface;
import org.aldenix.security.CryptoComImpl;
import org.aldenix.security.CryptoDataBaseImpl;
import org.aldenix.utilities.FileUtils;

/**
 * One peer on a localhost port, joined as SimpleGUI.InitPeer joins it: Core, StorageImpl2,
 * DataBaseComImpl, CryptoDataBaseImpl, CryptoComImpl, ComConnectionImpl, TimeImpl and
 * FileHandler.
 */
public class TestNode implements FileReturnInterface {
	public Core Core;
	public StorageImpl2 Store;
	public DataBaseComImpl ComDB;
	public ComConnectionImpl Com;
	public FileHandler Files;
	public String BaseDir;
	
	public TestNode(String basedir, int port, boolean autosign) throws IOException {
		// Each run starts from empty storage, so no keys or peers carry over from an earlier run.
		FileUtils.deleteDir(basedir);
		BaseDir = basedir;
		Core = new Core();
		Store = new StorageImpl2(basedir);
		CryptoDataBaseImpl sec = new CryptoDataBaseImpl();
		TimeImpl time = new TimeImpl();
		ComDB = new DataBaseComImpl(Core);
		ComDB.setStore(Store);
		ComDB.setSecurity(sec);
		ComDB.setTime(time);
		// The ServerSocket is bound here, so a port already in use makes the constructor throw.
		// The autosign flag goes only to the connection layer.
		Com = new ComConnectionImpl(Core, ComDB, new CryptoComImpl(), null, basedir + File.separator + "tmp",
				new SimpleServerSocket(new ServerSocket(port)), new SimpleConnector(false, "", 0), autosign);
		Core.setComConnector(Com);
		Core.setComDataBase(ComDB);
		Core.setSecurity(sec);
		Core.setUserDataBase(Store);
		Core.setTime(time);
		Files = new FileHandler(basedir + File.separator + "searchdb.dat", basedir + File.separator + "tmp", Core, this);
		// The file handler hears events from both Core and the database layer.
		Core.addEventInterface(Files);
		ComDB.addEventInterface(Files);
		// Keys are made only after every part of Core has been set above.
		Core.generateNewKeys();
		Core.setMyLocation("localhost:" + port);
		Files.Go();
	}
	
	/**
	 * Our identity as an exported identity file carries it.
	 */
	public Peer exportPeer() throws IOException {
		// Writing and reading back gives a separate Peer built from bytes, as an imported identity
		// file would, rather than the node's own object.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FileUtils.writePeer(os, Core.getMyPeerData());
		return FileUtils.readPeer(new ByteArrayInputStream(os.toByteArray()));
	}
	
	/**
	 * Download progress is not checked by these tests, so reports are dropped.
	 */
	public void downloadStatusUpdate(File saveas, String dig, long completesize, long amountcompleted, int pending, boolean paused, boolean inprogress, int priority) {
	}
	
	/**
	 * Waits up to 30 seconds for the condition.
	 */
	public static boolean waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
		// At most 300 checks with 100 ms sleeps between them. The condition is evaluated once more
		// after the loop, so its final state is returned even when the limit is reached.
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return c.getAsBoolean();
	}

}
