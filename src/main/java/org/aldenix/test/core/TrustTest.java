package org.aldenix.test.core;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.aldenix.core.Core;
import org.aldenix.db.DataBaseComImpl;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.db.StorageImpl2;
import org.aldenix.db.TimeImpl;
import org.aldenix.security.CryptoDataBaseImpl;
import org.aldenix.security.KeySet;
import org.aldenix.security.PublicKeySetSigned;
import org.aldenix.utilities.FileUtils;

/**
 * What a peer takes from the network: only peers signed by a peer it holds, only posts whose
 * signature verifies, and nothing more from a signer it marked bad.
 */
public class TrustTest {
	
	static CryptoDataBaseImpl Sec = new CryptoDataBaseImpl();
	
	/**
	 * A self-signed peer, with its keys.
	 */
	private static Peer newPeer(KeySet ks) {
		Peer p = new Peer();
		PublicKeySetSigned ps = new PublicKeySetSigned();
		ps.setPublicEncryptionKey(ks.getPublicKeySet().getPublicEncryptionKey());
		ps.setPublicSigningKey(ks.getPublicKeySet().getPublicSigningKey());
		p.setPeerKeysAndIdentity(ps);
		p.setLocation("localhost:1");
		Sec.selfSignMyPeerId(p, ks.getPrivateSigningKey());
		Sec.signLocation(p, ks.getPrivateSigningKey());
		return p;
	}
	
	private static Object id(Peer p) {
		return p.getPeerKeysAndIdentity().getSignature().getDigest();
	}
	
	@Test
	public void acceptsOnlyWhatVerifies() throws Exception {
		TestNode n = new TestNode("tmp" + File.separator + "trust", 9814, false);
		KeySet ka = Sec.generateNewKeys();
		Peer a = newPeer(ka);
		Peer b = newPeer(Sec.generateNewKeys());
		List<Peer> l = new LinkedList<Peer>();
		
		// a stranger, signed only by itself
		l.add(b);
		n.ComDB.processPeers(l);
		Assert.assertNull(n.Store.getPeer(id(b)));
		
		// signed by a, whom we signed
		n.Core.signPeer(a);
		Sec.signPeer(b, ka.getPrivateSigningKey(), id(a));
		n.ComDB.processPeers(l);
		Assert.assertNotNull(n.Store.getPeer(id(b)));
		
		// a's post verifies only as a signed it
		Post p = new Post();
		p.setPostNumber(1);
		Sec.signPost(p, ka.getPrivateSigningKey(), id(a));
		p.setPostNumber(2);
		List<Post> pl = new LinkedList<Post>();
		pl.add(p);
		Assert.assertFalse(n.ComDB.processPeerPosts(pl));
		p.setPostNumber(1);
		Assert.assertTrue(n.ComDB.processPeerPosts(pl));
		
		// once a is bad, b goes too
		n.Core.setBadPeer(a);
		Assert.assertNull(n.Store.getPeer(id(a)));
		Assert.assertFalse(n.Core.getPeerList().contains(b));
		n.Core.CloseConnections();
	}
	
	/**
	 * A record without keys is passed over, and the signed peer after it in the batch is taken.
	 */
	@Test
	public void recordWithoutKeysLeavesTheRestOfTheBatch() throws Exception {
		FileUtils.deleteDir("tmp" + File.separator + "trustbatch");
		StorageImpl2 store = new StorageImpl2("tmp" + File.separator + "trustbatch");
		KeySet km = Sec.generateNewKeys();
		Peer me = newPeer(km);
		store.saveMyPeerData(me);
		DataBaseComImpl db = new DataBaseComImpl(null);
		db.setStore(store);
		db.setSecurity(Sec);
		db.setTime(new TimeImpl());
		Peer b = newPeer(Sec.generateNewKeys());
		Sec.signPeer(b, km.getPrivateSigningKey(), id(me));
		Peer nokeys = new Peer();
		nokeys.setLocation("localhost:2");
		List<Peer> l = new LinkedList<Peer>();
		l.add(nokeys);
		l.add(b);
		db.processPeers(l);
		Assert.assertNotNull(store.getPeer(id(b)));
		store.close();
	}
	
	@Test
	public void introductionBeforeKeys() throws Exception {
		FileUtils.deleteDir("tmp" + File.separator + "intro");
		Core c = new Core();
		c.setUserDataBase(new StorageImpl2("tmp" + File.separator + "intro"));
		// set before any key set is made, as the location and the nickname can be
		c.setMyIntroduction("hello");
		Assert.assertEquals("hello", c.getMyPeerData().getIntroduction());
	}

}
