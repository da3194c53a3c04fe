// Stand-in for db4o's ObjectClass (no registry serves db4o): only cascade on delete has an effect.
package com.db4o.config;

public class ObjectClass {

	boolean CascadeOnDelete;

	public void cascadeOnDelete(boolean flag) {
		CascadeOnDelete = flag;
	}

	public void cascadeOnActivate(boolean flag) {
	}

	public void cascadeOnUpdate(boolean flag) {
	}

	public ObjectField objectField(String name) {
		return new ObjectField();
	}
}
