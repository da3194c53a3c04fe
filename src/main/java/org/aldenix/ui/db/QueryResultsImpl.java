/*
 * Wraps a list of decoded posts as QueryResultsInterface, passing size and get straight to that
 * list.
 */
package org.aldenix.ui.db;

import java.util.List;

import org.aldenix.postcodec.PostDecoded;

public class QueryResultsImpl implements QueryResultsInterface {
private List<PostDecoded> results;
	
	/**
	 * Keeps the caller's list itself, so later changes to it show through.
	 */
	public QueryResultsImpl(List<PostDecoded> posts) {
		results=posts;
	}
	@Override
	public int size() {
		return results.size();
	}

	@Override
	public PostDecoded get(int index) {
		return results.get(index);
	}

}
