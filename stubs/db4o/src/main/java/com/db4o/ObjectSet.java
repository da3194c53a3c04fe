// Stand-in for db4o's ObjectSet (no registry serves db4o): a query result, a plain list snapshot.
package com.db4o;

import java.util.List;

public interface ObjectSet<T> extends List<T> {
}
