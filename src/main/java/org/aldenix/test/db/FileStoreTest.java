/*
 * Checks storage that outlives a restart. One test writes a key set, its own peer, another peer, a
 * post linked to that peer and to a file, and the file reference into StorageImpl. It then closes
 * the store, reopens the same directory and compares each item read back. The missing-posts check
 * runs the same sequence against StorageImpl and StorageImpl2, each in its own directory. A third
 * test grows a file just past StorageImpl.MaxFileSize and expects saveFile to keep no reference to
 * it. Data is built and compared with StorageImplTest's helpers.
 */
package org.aldenix.test.db;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.db.PostHoles;
import org.aldenix.db.StorageImpl;
import org.aldenix.db.StorageImpl2;
import org.aldenix.db.StorageInterface;
import org.aldenix.security.KeySet;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

/**
 * The old file store keeps peers, posts and files across a reopen, and both stores know which of
 * a peer's posts are missing.
 */
public class FileStoreTest {
	
	@Test
	public void oldStoreKeepsDataAcrossReopen() {
		// Clears earlier runs so the counts below see only this test's data.
		FileUtils.deleteDir("tmp/oldstore");
		StorageImpl s = new StorageImpl("tmp/oldstore");
		KeySet ks = new KeySet();
		ks.setPrivateEncryptionKey(StorageImplTest.getPrivateKey(10));
		ks.setPrivateSigningKey(StorageImplTest.getPrivateKey(100));
		ks.setPublicKeySet(StorageImplTest.getPublicKeySetSigned(5));
		s.saveMyKeySet(ks);
		Peer me = StorageImplTest.getPeer(10);
		s.saveMyPeerData(me);
		Peer other = StorageImplTest.getPeer(13);
		s.savePeer(other);
		LocalFileReference lf = StorageImplTest.getLocalFileReference(73);
		// The post carries the other peer's identity digest and the file's unsigned digest, which
		// is how getPeerPosts and getFilePosts find it below.
		LocalPost lp = StorageImplTest.getLocalPost(12, (BBytes) other.getPeerKeysAndIdentity().getSignature().getDigest(), (BBytes) lf.getFileReference().getUnsignedDigest(), true);
		s.savePost(lp);
		s.saveFile(lf);
		// Closing before reopening means the second instance can only see what the first one
		// stored.
		s.close();
		
		s = new StorageImpl("tmp/oldstore");
		Assert.assertTrue(StorageImplTest.KeySetEquals(ks, s.getMyKeySet()));
		Assert.assertTrue(StorageImplTest.peerEquals(me, s.getMyPeerData()));
		// Only one peer was saved with savePeer, so a count of two includes the node's own peer
		// data.
		Assert.assertEquals(2, s.getPeerList().size());
		Assert.assertTrue(StorageImplTest.peerEquals(other, s.getPeer(other.getPeerKeysAndIdentity().getSignature().getDigest())));
		List<LocalPost> posts = s.getPeerPosts(other, 0, 10);
		Assert.assertEquals(1, posts.size());
		Assert.assertTrue(StorageImplTest.postEquals(lp, posts.get(0)));
		Assert.assertEquals(1, s.getPosts(new Date(12)).size());
		Assert.assertEquals(1, s.getFilePosts(lf.getFileReference().getUnsignedDigest(), 0, 10).size());
		Assert.assertTrue(StorageImplTest.fileRefEquals(lf, s.getFileReference(lf.getFileReference().getUnsignedDigest())));
		s.close();
	}
	
	/**
	 * Posts 1 and 4 leave 2..3 missing; post 3 arriving leaves 2.
	 */
	private static void checkHoles(StorageInterface s) {
		Peer p = StorageImplTest.getPeer(20);
		s.savePeer(p);
		// The identity digest is what links the saved posts to this peer.
		BBytes id = (BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest();
		s.savePost(StorageImplTest.getLocalPost(1, id, null, false));
		s.savePost(StorageImplTest.getLocalPost(4, id, null, false));
		// The last number is the highest one saved, 4, not the count of posts, which is 2.
		Assert.assertEquals(Long.valueOf(4), s.getLastPostNumber(p));
		List<PostHoles> h = s.getPostHoles(p);
		Assert.assertEquals(1, h.size());
		// The gap between posts 1 and 4 is a single hole running from 2 to 3 inclusive.
		Assert.assertEquals(2, h.get(0).getFirstNumber());
		Assert.assertEquals(3, h.get(0).getLastNumber());
		s.savePost(StorageImplTest.getLocalPost(3, id, null, false));
		h = s.getPostHoles(p);
		Assert.assertEquals(1, h.size());
		Assert.assertEquals(2, h.get(0).getFirstNumber());
		// Post 3 trims the top of the hole rather than splitting it, which leaves 2 to 2.
		Assert.assertEquals(2, h.get(0).getLastNumber());
		// The store passed in is closed here, so each store instance serves one call only.
		s.close();
	}
	
	@Test
	public void missingPostsAreKnown() {
		FileUtils.deleteDir("tmp/holes");
		// Separate subdirectories keep the two stores from sharing files.
		checkHoles(new StorageImpl("tmp/holes/old"));
		checkHoles(new StorageImpl2("tmp/holes/new"));
	}
	
	/**
	 * A shared file one byte over the size limit is not stored.
	 */
	@Test
	public void oversizedFileIsNotStored() throws IOException {
		FileUtils.deleteDir("tmp/bigfile");
		StorageImpl s = new StorageImpl("tmp/bigfile");
		LocalFileReference lf = StorageImplTest.getLocalFileReference(80);
		// The reference's own file is resized on disk, so saveFile sees the oversized length.
		File f = lf.getFileReference().getFile();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		// setLength extends the file without the test writing any data. One byte past the limit is
		// the smallest size that must be refused.
		raf.setLength(StorageImpl.MaxFileSize + 1);
		raf.close();
		s.saveFile(lf);
		Assert.assertNull(s.getFileReference(lf.getFileReference().getUnsignedDigest()));
		s.close();
		// Deleted after the store is closed, so the large file does not remain for later runs.
		f.delete();
	}

}
