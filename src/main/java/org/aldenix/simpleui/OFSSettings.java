/*
 * Reads the file once at construction on top of built-in defaults, answers getters from memory,
 * and has each setter rewrite the file through set and save. The period getters parse the stored
 * text with toMillis, so a hand-edited value that is not digits followed by m or h makes them
 * throw IllegalArgumentException. Load and save failures only print a stack trace and leave the
 * in-memory values as they are.
 */
package org.aldenix.simpleui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Settings tab's values, kept as properties in settings.properties in the base directory and
 * written again on every change. Periods are kept as the spinner shows them: a whole number
 * followed by m for minutes or h for hours, as in "10m" or "24h".
 */
public class OFSSettings {

	private static String AUTOSIGN = "autosign";
	private static String AUTOPEERS = "autoupdatepeers";
	private static String AUTOPOSTS = "autoupdateposts";
	private static String PEERPERIOD = "peerupdateperiod";
	private static String POSTPERIOD = "postupdateperiod";

	private File SettingsFile;
	private Properties Props;

	public OFSSettings(String basedir)
	{
		SettingsFile = new File(basedir+File.separator+"settings.properties");
		Props = new Properties();
		// Missing values take these defaults.
		Props.setProperty(AUTOSIGN, "false");
		Props.setProperty(AUTOPEERS, "true");
		Props.setProperty(AUTOPOSTS, "true");
		Props.setProperty(PEERPERIOD, "1h");
		Props.setProperty(POSTPERIOD, "30m");
		// Keys present in the file replace these defaults, and keys it lacks keep them.
		if(SettingsFile.exists())
		{
			try {
				FileInputStream fis = new FileInputStream(SettingsFile);
				Props.load(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void save()
	{
		try {
			FileOutputStream fos = new FileOutputStream(SettingsFile);
			Props.store(fos, "Settings");
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both set and save lock on this object, so two setters cannot write the file at the same
	 * time.
	 */
	private synchronized void set(String key, String value)
	{
		Props.setProperty(key, value);
		save();
	}

	/**
	 * "10m" gives 600000 and "2h" gives 7200000.
	 */
	private static long toMillis(String period)
	{
		Matcher m = Pattern.compile("(\\d+)([mh])").matcher(period);
		if(!m.matches())
			throw new IllegalArgumentException("Not a period: "+period);
		// Minutes are the base unit and hours multiply by a further 60: "10m" gives 10*60*1000 =
		// 600000.
		long v = Long.valueOf(m.group(1))*60L*1000L;
		if(m.group(2).equals("h"))
			v = v*60L;
		return v;
	}

	public boolean isAutoSign()
	{
		// Boolean.valueOf gives true only for "true" in any case, so any other stored text reads
		// as false.
		return Boolean.valueOf(Props.getProperty(AUTOSIGN));
	}

	public void setAutoSign(boolean autosign)
	{
		set(AUTOSIGN, String.valueOf(autosign));
	}

	public boolean isAutoUpdatePeers()
	{
		return Boolean.valueOf(Props.getProperty(AUTOPEERS));
	}

	public void setAutoUpdatePeers(boolean auto)
	{
		set(AUTOPEERS, String.valueOf(auto));
	}

	public boolean isAutoUpdatePosts()
	{
		return Boolean.valueOf(Props.getProperty(AUTOPOSTS));
	}

	public void setAutoUpdatePosts(boolean auto)
	{
		set(AUTOPOSTS, String.valueOf(auto));
	}

	public String getPeerUpdatePeriodStr()
	{
		return Props.getProperty(PEERPERIOD);
	}

	public void setPeerUpdatePeriodStr(String period)
	{
		set(PEERPERIOD, period);
	}

	public long getPeerUpdatePeriod()
	{
		return toMillis(getPeerUpdatePeriodStr());
	}

	public String getPostUpdatePeriodStr()
	{
		return Props.getProperty(POSTPERIOD);
	}

	public void setPostUpdatePeriodStr(String period)
	{
		set(POSTPERIOD, period);
	}

	public long getPostUpdatePeriod()
	{
		return toMillis(getPostUpdatePeriodStr());
	}
}
