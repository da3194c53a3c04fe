// Stand-in for db4o's Db4oEmbedded (no registry serves db4o): opens a FileContainer on one file.
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

public class Db4oEmbedded {

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration();
	}

	public static ObjectContainer openFile(EmbeddedConfiguration config, String file) {
		return new FileContainer(file, config.common());
	}

	public static ObjectContainer openFile(String file) {
		return openFile(newConfiguration(), file);
	}
}
