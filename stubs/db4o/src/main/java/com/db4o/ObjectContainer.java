// Stand-in for db4o's ObjectContainer (no registry serves db4o): the calls the callers make.
package com.db4o;

import com.db4o.query.Predicate;
import com.db4o.query.Query;

public interface ObjectContainer {

	Query query();

	<T> ObjectSet<T> query(Predicate<T> predicate);

	void store(Object o);

	void delete(Object o);

	void commit();

	/**
	 * Commits and closes. A second call does nothing and returns false.
	 */
	boolean close();
}
