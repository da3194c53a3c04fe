// Stand-in for db4o's ObjectField (no registry serves db4o): index settings are taken and ignored.
package com.db4o.config;

public class ObjectField {

	public void indexed(boolean flag) {
	}
}
