// Stand-in for db4o's Query (no registry serves db4o): a class extent query.
package com.db4o.query;

import com.db4o.ObjectSet;

public interface Query {

	/**
	 * Limits the result to instances of c (subclasses included).
	 */
	Query constrain(Class<?> c);

	<T> ObjectSet<T> execute();
}
