// Stand-in for db4o's EmbeddedConfiguration (no registry serves db4o): holds the common settings.
package com.db4o.config;

public class EmbeddedConfiguration {

	private final CommonConfiguration Common = new CommonConfiguration();

	public CommonConfiguration common() {
		return Common;
	}
}
