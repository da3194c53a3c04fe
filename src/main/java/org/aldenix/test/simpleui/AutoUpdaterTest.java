/*
 * Drives an AutoUpdater against a core subclass that only counts its update calls, and checks by
 * elapsed time that peer and post updates fire while switched on and stop once switched off or
 * given a long period. The assertions show the constructor taking the core, then an on flag and a
 * period in milliseconds for peers, then the same for posts.
 */
package org.aldenix.test.simpleui;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;
import org.aldenix.core.AutoUpdater;
import org.aldenix.core.Core;

public class AutoUpdaterTest {

	private static class CountingCore extends Core {
		AtomicInteger Peers = new AtomicInteger();
		AtomicInteger Posts = new AtomicInteger();
		public void updatePeers() {
			Peers.incrementAndGet();
		}
		public void updatePosts() {
			Posts.incrementAndGet();
		}
	}

	/**
	 * Each kind runs every period while on, and stops or slows at once when switched off or given
	 * a longer period.
	 */
	@Test
	public void updatesEachPeriodWhileOn() throws Exception {
		CountingCore c = new CountingCore();
		AutoUpdater u = new AutoUpdater(c, true, 40, false, 40);
		// At a 40 ms period, 500 ms leaves room for about a dozen runs, so requiring only 3 allows
		// for a slow scheduler.
		Thread.sleep(500);
		Assert.assertTrue(c.Peers.get() >= 3);
		Assert.assertEquals(0, c.Posts.get());

		u.setAutoPeerUpdate(false);
		u.setAutoPostUpdate(true);
		// The short wait lets any run already under way finish before the count is read.
		Thread.sleep(50);
		int peers = c.Peers.get();
		Thread.sleep(450);
		Assert.assertEquals(peers, c.Peers.get());
		Assert.assertTrue(c.Posts.get() >= 3);

		u.setPostUpdatePeriod(60L*60*1000);
		Thread.sleep(50);
		int posts = c.Posts.get();
		Thread.sleep(300);
		Assert.assertEquals(posts, c.Posts.get());
		u.setAutoPostUpdate(false);
	}
}
