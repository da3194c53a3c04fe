package org.aldenix.utilities;

public class HumReadFileSize {
	/**
	 * A whole number followed directly by its unit, rounded down: 512 gives "512B", 10240 gives
	 * "10KB" and 3670016 gives "3MB". The size comparators in SimpleGUI read this form back.
	 */
	public static String fileSize(long size)
	{
		if(size<1024L)
			return size+"B";
		if(size<1024L*1024L)
			return (size/1024L)+"KB";
		if(size<1024L*1024L*1024L)
			return (size/(1024L*1024L))+"MB";
		return (size/(1024L*1024L*1024L))+"GB";
	}
}
