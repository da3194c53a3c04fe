package org.aldenix.test.simpleui;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.db.StorageImpl;
import org.aldenix.db.StorageImpl2;
import org.aldenix.security.KeySet;
import org.aldenix.simpleui.VersionUpdater;
import org.aldenix.test.db.StorageImplTest;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class VersionUpdaterTest {

	/**
	 * An old file store with a key set, its own peer, another peer, a post and a file is copied
	 * into StorageImpl2; a second run finds mainstore.dat and copies nothing again.
	 */
	@Test
	public void copiesOldStore() throws Exception {
		File dir = Files.createTempDirectory("oldstore").toFile();
		String bd = dir.getPath();
		StorageImpl old = new StorageImpl(bd);
		KeySet ks = new KeySet();
		ks.setPrivateEncryptionKey(StorageImplTest.getPrivateKey(10));
		ks.setPrivateSigningKey(StorageImplTest.getPrivateKey(100));
		ks.setPublicKeySet(StorageImplTest.getPublicKeySetSigned(5));
		old.saveMyKeySet(ks);
		Peer me = StorageImplTest.getPeer(10);
		old.saveMyPeerData(me);
		Peer other = StorageImplTest.getPeer(13);
		old.savePeer(other);
		LocalFileReference lf = StorageImplTest.getLocalFileReference(73);
		old.saveFile(lf);
		BBytes otherid = (BBytes) other.getPeerKeysAndIdentity().getSignature().getDigest();
		LocalPost lp = StorageImplTest.getLocalPost(14, otherid, (BBytes) lf.getFileReference().getUnsignedDigest(), true);
		old.savePost(lp);
		old.close();

		VersionUpdater.update(bd);
		VersionUpdater.update(bd);

		StorageImpl2 s = new StorageImpl2(bd);
		Assert.assertTrue(StorageImplTest.KeySetEquals(ks, s.getMyKeySet()));
		Assert.assertTrue(StorageImplTest.peerEquals(me, s.getMyPeerData()));
		Assert.assertEquals(2, s.getPeerList().size());
		// Saving its own peer again, as setting the location does, leaves one copy of it.
		s.saveMyPeerData(s.getMyPeerData());
		Assert.assertEquals(2, s.getPeerList().size());
		Assert.assertTrue(StorageImplTest.peerEquals(other, s.getPeer(otherid)));
		List<LocalPost> posts = s.getPeerPosts(other, 0, 10);
		Assert.assertEquals(1, posts.size());
		Assert.assertTrue(StorageImplTest.postEquals(lp, posts.get(0)));
		Assert.assertTrue(StorageImplTest.fileRefEquals(lf, s.getFileReference(lf.getFileReference().getUnsignedDigest())));
		// The old store keeps its own copies.
		Assert.assertTrue(lf.getFileReference().getFile().exists());
		s.close();
		FileUtils.deleteDir(dir);
	}
}
