package org.aldenix.db;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.aldenix.utilities.FileLongIndex;

/**
 * The post numbers of one peer that are missing below its highest stored number, read from the
 * peer's post index when built.
 */
public class PeerPostHoleList {
	
	private TreeSet<Long> Numbers = new TreeSet<Long>();
	
	public PeerPostHoleList(FileLongIndex idx) {
		Iterator<Object> i = idx.list().iterator();
		while (i.hasNext()) {
			Numbers.add((Long) i.next());
		}
	}
	
	public synchronized void newPostNumber(long number) {
		Numbers.add(number);
	}
	
	/**
	 * One PostHoles per run of missing numbers from 1 to the highest. For example, 2, 3 and 7
	 * give 1..1 and 4..6.
	 */
	public synchronized List<PostHoles> getHoles() {
		List<PostHoles> r = new LinkedList<PostHoles>();
		long next = 1;
		Iterator<Long> i = Numbers.iterator();
		while (i.hasNext()) {
			long n = i.next();
			if (n > next) {
				r.add(new PostHoles(next, n - 1));
			}
			next = Math.max(next, n + 1);
		}
		return r;
	}

}
