// Stand-in for db4o's Predicate (no registry serves db4o): the queried class is the parameter type
// of the subclass's match method.
package com.db4o.query;

public abstract class Predicate<T> {

	public abstract boolean match(T candidate);
}
