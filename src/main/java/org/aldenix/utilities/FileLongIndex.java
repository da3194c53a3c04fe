package org.aldenix.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * File index whose entries are Long values, such as post numbers and dates.
 */
public class FileLongIndex extends FileIndex {

	public FileLongIndex(String DataDirectory, String indexfilename) {
		super(DataDirectory, indexfilename);
	}

	public Object readObject(InputStream is) throws IOException {
		return FileUtils.readLong(is);
	}

	public void writeObject(OutputStream os, Object o) throws IOException {
		FileUtils.writeLong((Long) o, os);
	}
	
	/**
	 * The highest key, or 0 when the index is empty.
	 */
	public long getMaxValue() {
		long max = 0;
		Iterator<Object> i = list().iterator();
		while (i.hasNext()) {
			max = Math.max(max, (Long) i.next());
		}
		return max;
	}

}
