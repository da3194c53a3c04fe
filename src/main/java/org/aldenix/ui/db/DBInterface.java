/*
 * Declares the storage operations the UI layer uses: saving a decoded post, looking up a peer by
 * an id of any type, and a search that takes many filter sets at once and returns its matching
 * posts as a QueryResultsInterface.
 */
package org.aldenix.ui.db;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.aldenix.db.Peer;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.utilities.BBytes;

public interface DBInterface {
	public void saveNewPost(PostDecoded post);
	public Peer searchPeer(Object id);
	
	/**
	 * Every string or number filter map is keyed by a String name; peer sets hold BBytes so that
	 * ids compare by content; fromd and tod bound the search by date.
	 */
	public QueryResultsInterface search(HashMap<String,HashSet<String>> orstring,
			HashMap<String,HashSet<String>> andstring,
			HashMap<String,HashSet<String>> excludestrings,
			HashMap<String,HashSet<Long>> ornum,
			HashMap<String,Long> andnums,
			HashMap<String,Long> lessthan,
			HashMap<String,Long> greaterthan,
			HashMap<String,Long> averagelessthan,
			HashMap<String,Long> averagegreaterthan,
			HashSet<String> excludebackrefs,
			HashMap<String,HashSet<Object>> hasreferences,
			HashSet<Object> directrefs,
			HashSet<BBytes> includepeers,
			HashSet<BBytes> excludepeers,
			Date fromd, Date tod
			);
}
