package org.aldenix.test.core;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.filehander.FileHandler;
import org.aldenix.postcodec.Codec;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

/**
 * Peers on localhost sockets: N0 and N1 signed each other and exchange their peers and posts,
 * and N1 downloads N0's files through FileHandler. N0 signed N2, which signs whoever connects
 * (auto-sign).
 */
public class NetworkTest {
	
	static TestNode N0, N1, N2;
	
	@BeforeClass
	public static void setup() throws Exception {
		N0 = new TestNode("tmp" + File.separator + "net0", 9811, false);
		N1 = new TestNode("tmp" + File.separator + "net1", 9812, false);
		N2 = new TestNode("tmp" + File.separator + "net2", 9813, true);
		// each imports and signs the other's identity file
		N0.Core.signPeer(N1.exportPeer());
		N1.Core.signPeer(N0.exportPeer());
		N0.Core.signPeer(N2.exportPeer());
	}
	
	@AfterClass
	public static void close() {
		N0.Core.CloseConnections();
		N1.Core.CloseConnections();
		N2.Core.CloseConnections();
	}
	
	private static Object id(TestNode n) {
		return n.Core.getMyPeerData().getPeerKeysAndIdentity().getSignature().getDigest();
	}
	
	/**
	 * Shares the file from n with a post made as the program's post dialog makes it.
	 */
	private static void share(TestNode n, File f) throws Exception {
		LocalPost lp = new LocalPost();
		lp.setPost(new Post());
		PostDecoded pd = new PostDecoded();
		pd.setPost(lp);
		pd.pushStringValue("SUBJECT", f.getName());
		n.Files.insertFile(f, pd);
	}
	
	/**
	 * The decoded post of the file's name that n has received.
	 */
	private static PostDecoded findPost(TestNode n, Peer from, String name) throws Exception {
		for (LocalPost lp : n.Core.getPeerPostsByPage(from, 0, 100)) {
			if (lp.getPost().getMessage() != null && ((File) lp.getPost().getMessage()).length() > 0) {
				PostDecoded pd = Codec.decode(lp);
				if (pd.getStringKeySet(FileHandler.FILENAME) != null && pd.getStringKeySet(FileHandler.FILENAME).contains(name))
					return pd;
			}
		}
		return null;
	}
	
	private static File makeFile(String name, int size) throws Exception {
		File f = new File("tmp" + File.separator + name);
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(b);
		fos.close();
		return f;
	}
	
	@Test
	public void exchangePeersAndPosts() throws Exception {
		N1.Core.addLocalPost(null, null);
		N0.Core.updatePosts();
		Assert.assertTrue(TestNode.waitFor(() -> N0.Core.getPeerPostsByNumber(N1.Core.getMyPeerData(), 1, 1).size() == 1));
		// N1 takes N2 from N0, since N0 signed it
		N1.Core.updatePeers();
		Assert.assertTrue(TestNode.waitFor(() -> N1.Store.getPeer(id(N2)) != null));
	}
	
	@Test
	public void autoSignOnHandshake() throws Exception {
		final Peer p0 = N0.Core.getMyPeerData();
		// the first connection only gets N0 signed by N2, and is closed
		N0.Core.updatePeers();
		Assert.assertTrue(TestNode.waitFor(() -> N2.Store.getPeer(id(N0)) != null));
		Assert.assertTrue(TestNode.waitFor(() -> {
			N0.Core.updatePeers();
			return N2.Core.getConnections().contains(p0);
		}));
	}
	
	@Test
	public void downloadSmallAndSplitFiles() throws Exception {
		File small = makeFile("small.dat", 1000);
		File big = makeFile("big.dat", 2 * 1024 * 1024 + 5000);
		share(N0, small);
		share(N0, big);
		N1.Core.updatePosts();
		final Peer p0 = N0.Core.getMyPeerData();
		Assert.assertTrue(TestNode.waitFor(() -> {
			try {
				return findPost(N1, p0, "small.dat") != null && findPost(N1, p0, "big.dat") != null;
			} catch (Exception e) {
				return false;
			}
		}));
		// the pieces of the big file are posts of their own, which must have arrived as well
		N1.Core.updatePosts();
		Thread.sleep(1000);
		final File s0 = new File(N1.BaseDir + File.separator + "small.dat");
		final File s1 = new File(N1.BaseDir + File.separator + "big.dat");
		N1.Files.requestFile(s0, findPost(N1, p0, "small.dat"), false, 0);
		N1.Files.requestFile(s1, findPost(N1, p0, "big.dat"), false, 0);
		// pieces may come in any order, so the whole content is compared
		Assert.assertTrue(TestNode.waitFor(() -> same(small, s0) && same(big, s1)));
	}
	
	private static boolean same(File a, File b) {
		try {
			return FileUtils.diff(a, b);
		} catch (Exception e) {
			return false;
		}
	}
	
	private static PostDecoded filePost(BBytes dig, Long parts) {
		Post p = new Post();
		p.setFileReferenceDigest(dig);
		LocalPost lp = new LocalPost();
		lp.setPost(p);
		PostDecoded pd = new PostDecoded();
		pd.setPost(lp);
		if (parts != null)
			pd.getNumberValues().put(FileHandler.LARGEFILEKEY, parts);
		return pd;
	}
	
	@Test
	public void failedAndRemovedRequestsFreeTheirSlots() throws Exception {
		final int base = N1.Files.getCurrentPending();
		File s = new File(N1.BaseDir + File.separator + "lost.dat");
		File m = new File(N1.BaseDir + File.separator + "lostbig.dat");
		BBytes ds = new BBytes(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		BBytes dm = new BBytes(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 });
		// no peer has either file, so both stay requested: a single one and a split one's list
		N1.Files.requestFile(s, filePost(ds, null), false, 0);
		N1.Files.requestFile(m, filePost(dm, 2L), false, 0);
		Assert.assertTrue(TestNode.waitFor(() -> N1.Files.getCurrentPending() == base + 2));
		// Core reports a failure once its retries are used up; paused, they are not asked again
		N1.Files.pauseFile(s);
		N1.Files.pauseFile(m);
		N1.Files.downloadFailed(ds);
		N1.Files.downloadFailed(dm);
		Assert.assertEquals(base, N1.Files.getCurrentPending());
		N1.Files.resumeFile(s);
		N1.Files.resumeFile(m);
		Assert.assertTrue(TestNode.waitFor(() -> N1.Files.getCurrentPending() == base + 2));
		N1.Files.removeFile(s);
		N1.Files.removeFile(m);
		Assert.assertEquals(base, N1.Files.getCurrentPending());
	}

}
