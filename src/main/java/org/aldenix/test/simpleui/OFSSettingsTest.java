package org.aldenix.test.simpleui;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.aldenix.simpleui.OFSSettings;
import org.aldenix.utilities.FileUtils;

public class OFSSettingsTest {

	/**
	 * The periods are kept as the spinner's strings, survive a restart and read back in
	 * milliseconds; the defaults are spinner values, which the Settings tab requires.
	 */
	@Test
	public void periods() throws Exception {
		File dir = Files.createTempDirectory("settings").toFile();
		List<String> spinner = Arrays.asList("10m", "20m", "30m", "40m", "1h", "2h", "4h", "8h", "24h");
		OFSSettings s = new OFSSettings(dir.getPath());
		Assert.assertTrue(spinner.contains(s.getPeerUpdatePeriodStr()));
		Assert.assertTrue(spinner.contains(s.getPostUpdatePeriodStr()));
		s.setPeerUpdatePeriodStr("10m");
		s.setPostUpdatePeriodStr("24h");
		s.setAutoUpdatePosts(false);

		OFSSettings r = new OFSSettings(dir.getPath());
		Assert.assertEquals("10m", r.getPeerUpdatePeriodStr());
		Assert.assertEquals(10L*60*1000, r.getPeerUpdatePeriod());
		Assert.assertEquals(24L*60*60*1000, r.getPostUpdatePeriod());
		Assert.assertFalse(r.isAutoUpdatePosts());
		r.setPeerUpdatePeriodStr("2h");
		Assert.assertEquals(2L*60*60*1000, r.getPeerUpdatePeriod());
		FileUtils.deleteDir(dir);
	}
}
