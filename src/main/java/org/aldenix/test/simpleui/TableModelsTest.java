/*
 * Exercises three Swing table models with peers and posts built from StorageImplTest fixtures.
 * PeerTable and ConnectionsTable are fed rows and checked for how repeated, replaced and removed
 * entries change the row count. ExpandedPostTableModel is checked for its column values. The test
 * ends with the size strings from HumReadFileSize.
 */
package org.aldenix.test.simpleui;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;
import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.filehander.FileHandler;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.simpleui.ConnectionsTable;
import org.aldenix.simpleui.ExpandedPostTableModel;
import org.aldenix.simpleui.NewExpandedPostDialog;
import org.aldenix.simpleui.PeerTable;
import org.aldenix.test.db.StorageImplTest;
import org.aldenix.ui.db.DBImpl;
import org.aldenix.ui.db.QueryResultsImpl;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.HumReadFileSize;

public class TableModelsTest {

	/**
	 * A fixed connection whose Ok and Pending fields the test changes to stand for the
	 * connection's state. It ignores listeners.
	 */
	private static class Con implements ConnectionUpdateInterface {
		Peer P;
		boolean Ok = true;
		int Pending;
		Con(Peer p) { P = p; }
		public Peer getPeer() { return P; }
		public boolean isOk() { return Ok; }
		public int getPendingRequests() { return Pending; }
		public void addEventInterface(EventInterface ev) {}
	}

	/**
	 * The same v gives a peer that PeerTable treats as the same row, even with a different
	 * nickname.
	 */
	private static Peer peer(long v, String nick) {
		Peer p = StorageImplTest.getPeer(v);
		p.setNickname(nick);
		return p;
	}

	@Test
	public void tableModels() throws Exception {
		// Peers: an equal peer updates its row, and addAllPeers replaces the rows.
		PeerTable pt = new PeerTable();
		pt.addPeer(peer(1, "alice"));
		pt.addPeer(peer(2, "bob"));
		// Peer 1 again updates its row in place. The count stays 2 and column 0 shows the new
		// nickname.
		pt.addPeer(peer(1, "alice2"));
		Assert.assertEquals(2, pt.getRowCount());
		Assert.assertEquals("alice2", pt.getValueAt(0, 0));
		pt.addAllPeers(Arrays.asList(peer(2, "bob")));
		Assert.assertEquals(1, pt.getRowCount());
		Assert.assertEquals("bob", pt.getPeer(0).getNickname());

		// Connections: one row per connection; a null peer drops only the rows no longer ok.
		ConnectionsTable ct = new ConnectionsTable();
		Con c1 = new Con(peer(1, "alice"));
		Con c2 = new Con(peer(2, "bob"));
		ct.connectionUpdate(c1);
		ct.connectionUpdate(c2);
		c1.Pending = 3;
		// A second update from the same connection changes its row. Column 1 then shows the 3
		// pending requests.
		ct.connectionUpdate(c1);
		Assert.assertEquals(2, ct.getRowCount());
		Assert.assertEquals(3, ct.getValueAt(0, 1));
		c2.Ok = false;
		ct.removeConnection(null);
		Assert.assertEquals(1, ct.getRowCount());
		// a late update of the closed connection does not bring its row back
		ct.connectionUpdate(c2);
		Assert.assertEquals(1, ct.getRowCount());
		// The peer is a new object built from the same fixture, so removal matches an equal peer,
		// not the same instance.
		ct.removeConnection(peer(1, "alice"));
		Assert.assertEquals(0, ct.getRowCount());

		// Results: dates in columns 0 and 1, the author from the search database, the size in
		// the form SimpleGUI's comparators read.
		File dir = Files.createTempDirectory("results").toFile();
		DBImpl db = new DBImpl(dir.getPath() + File.separator + "search.dat");
		Peer alice = peer(1, "alice");
		// The model looks up the author in this database, so alice must be known before the row is
		// read.
		db.newPeerReceived(alice);
		LocalPost lp = StorageImplTest.getLocalPost(5, (BBytes) alice.getPeerKeysAndIdentity().getSignature().getDigest(), null, false);
		PostDecoded pd = new PostDecoded();
		pd.setPost(lp);
		pd.pushStringValue("SUBJECT", "hello");
		pd.pushStringValue(FileHandler.FILENAME, "a.txt");
		pd.getNumberValues().put(NewExpandedPostDialog.POSTER_DATE, 1000L);
		// 3 MiB plus 5 bytes shows as "3MB", so the spare bytes are dropped.
		pd.getNumberValues().put(FileHandler.FILESIZE, 3L*1024*1024 + 5);
		ExpandedPostTableModel em = new ExpandedPostTableModel(db);
		em.setQueryResults(new QueryResultsImpl(Arrays.asList(pd)));
		Assert.assertEquals(1, em.getRowCount());
		Assert.assertEquals(lp.getLocalDate(), em.getValueAt(0, 0));
		Assert.assertEquals(new Date(1000L), em.getValueAt(0, 1));
		Assert.assertEquals("hello", em.getValueAt(0, 2));
		Assert.assertEquals(alice.getNickSig(), em.getValueAt(0, 3));
		Assert.assertEquals("a.txt", em.getValueAt(0, 4));
		Assert.assertEquals("3MB", em.getValueAt(0, 6));
		Assert.assertSame(pd, em.getPost(0));
		Assert.assertEquals("512B", HumReadFileSize.fileSize(512));
		// 10 KiB plus 1023 bytes still reads "10KB", showing that sizes round down. 512 stays in
		// bytes.
		Assert.assertEquals("10KB", HumReadFileSize.fileSize(10L*1024 + 1023));
		Assert.assertEquals("2GB", HumReadFileSize.fileSize(2L*1024*1024*1024));
	}
}
