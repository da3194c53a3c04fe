// Stand-in for db4o's CommonConfiguration (no registry serves db4o): depths are taken and ignored,
// per-class settings are kept so the container can ask for cascade on delete.
package com.db4o.config;

import java.util.HashMap;

public class CommonConfiguration {

	private final HashMap<Class<?>, ObjectClass> Classes = new HashMap<Class<?>, ObjectClass>();

	public void activationDepth(int depth) {
	}

	public void updateDepth(int depth) {
	}

	public synchronized ObjectClass objectClass(Class<?> c) {
		ObjectClass oc = Classes.get(c);
		if (oc == null) {
			oc = new ObjectClass();
			Classes.put(c, oc);
		}
		return oc;
	}

	/**
	 * True when c or one of its superclasses was set with cascadeOnDelete(true).
	 */
	public synchronized boolean isCascadeOnDelete(Class<?> c) {
		for (; c != null; c = c.getSuperclass()) {
			ObjectClass oc = Classes.get(c);
			if (oc != null && oc.CascadeOnDelete) {
				return true;
			}
		}
		return false;
	}
}
