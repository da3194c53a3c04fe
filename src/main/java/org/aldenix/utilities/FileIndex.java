package org.aldenix.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps keys to files, kept in an index file. Each put is appended to the index file at once, so
 * another index opened on the same file sees it; a later entry for a key replaces an earlier one.
 * Subclasses say how keys are written.
 */
public abstract class FileIndex {
	
	private File IndexFile;
	private HashMap<Object,File> Index = new HashMap<Object,File>();
	
	public FileIndex(String datadir, String indexfile) {
		new File(datadir).mkdirs();
		IndexFile = new File(indexfile);
		if (IndexFile.exists()) {
			try {
				load();
			} catch (IOException e) {
				// A torn last entry leaves the entries read before it.
				e.printStackTrace();
			}
		}
	}
	
	public abstract Object readObject(InputStream is) throws IOException;
	
	public abstract void writeObject(OutputStream os, Object o) throws IOException;
	
	private void load() throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(IndexFile));
		try {
			is.mark(1);
			while (is.read() != -1) {
				is.reset();
				Object key = readObject(is);
				String path = FileUtils.readString(is);
				Index.put(key, new File(path));
				is.mark(1);
			}
		} finally {
			is.close();
		}
	}
	
	public synchronized File get(Object key) {
		return Index.get(key);
	}
	
	public synchronized void put(Object key, File f) {
		try {
			if (IndexFile.getParentFile() != null) {
				IndexFile.getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(IndexFile, true);
			writeObject(fos, key);
			FileUtils.writeString(f.getPath(), fos);
			fos.close();
			Index.put(key, f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A copy of the keys.
	 */
	public synchronized Set<Object> list() {
		return new HashSet<Object>(Index.keySet());
	}
	
	/**
	 * Entries are on disk from the moment they are put, so nothing is left to write.
	 */
	public synchronized void close() {
	}

}
