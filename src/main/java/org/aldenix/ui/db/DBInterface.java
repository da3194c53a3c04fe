package org.aldenix.ui.db;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.aldenix.db.Peer;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.utilities.BBytes;

/**
 * Storage interface the UI uses to save decoded posts, look up peers and run searches.
 */
public interface DBInterface {
	public void saveNewPost(PostDecoded ni);
	public Peer searchPeer(Object o);
	
	/**
	 * Every search criterion is passed as its own map or set, plus a date range. Results are read
	 * back by index through QueryResultsInterface.
	 */
	public QueryResultsInterface search(HashMap<String,HashSet<String>> SearchElements,
			HashMap<String,HashSet<String>> SearchPartialName,
			HashMap<String,HashSet<String>> SearchPartialTag,
			HashMap<String,HashSet<Long>> SearchNumber,
			HashMap<String,Long> UpperNumber,
			HashMap<String,Long> LowerNumber,
			HashMap<String,Long> SearchFileSize,
			HashMap<String,Long> UpperFileSize,
			HashMap<String,Long> UploadCount,
			HashSet<String> excludedWords,
			HashMap<String,HashSet<Object>> SearchIds,
			HashSet<Object> AuthorIds,
			HashSet<BBytes> IncludedDigest,
			HashSet<BBytes> ExcludedDigest,
			Date FromDate, Date ToDate
			);
}
