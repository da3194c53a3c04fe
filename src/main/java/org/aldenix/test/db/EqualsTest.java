/*
 * Builds two Peers from seed 99 and checks that Peer.equals holds between them and that a HashSet,
 * which also uses hashCode, keeps only one.
 */
package org.aldenix.test.db;

import java.util.HashSet;

import org.junit.Assert;
import org.junit.Test;
import org.aldenix.db.Peer;

public class EqualsTest {
	@Test
	public void testIT() {
		Peer peer0 = StorageImplTest.getPeer(99);
		Peer peer1 = StorageImplTest.getPeer(99);
		Assert.assertTrue(peer0.equals(peer1));
		HashSet<Peer> hs = new HashSet<Peer>();
		hs.add(peer0);
		Assert.assertEquals(hs.size(), 1);
		hs.add(peer1);
		Assert.assertEquals(hs.size(), 1);
		
	}
}
