/*
 * Stores index entries as BBytes digests, one per record, in FileUtils' byte format: a flag byte,
 * then a 4-byte length and the bytes, or flag 2 alone for null.
 */
package org.aldenix.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File index whose entries are BBytes digests.
 *
 */
public class FileDigestIndex extends FileIndex{
	
	
	public FileDigestIndex(String DataDirectory, String indexfilename) {
		super(DataDirectory, indexfilename);
		
	}
	
	
	/**
	 * A null record still yields a BBytes, wrapping null.
	 */
	public Object readObject (InputStream is) throws IOException {
		byte[] b = FileUtils.readBytes(is);
		return new BBytes(b);
	}
	
	
	/**
	 * Any entry that is not a BBytes throws ClassCastException.
	 */
	public void writeObject (OutputStream os, Object o) throws IOException {
		BBytes b = (BBytes) o;
		FileUtils.writeBytes(os, b.getBytes());
	}
	

}
