package org.aldenix.postcodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.aldenix.db.LocalPost;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

/**
 * Writes a post's values into its message file and reads them back, in FileUtils' framing: a
 * version byte, then the string values, the number values and the references, each as a count of
 * keys followed by every key and its values.
 */
public class Codec {
	
	public static int CURRENT_VERSION = 1;
	
	/**
	 * Writes the values into the file that is the post's message.
	 */
	public static void encode(PostDecoded pd) throws IOException {
		File f = (File) pd.getPost().getPost().getMessage();
		OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
		try {
			os.write(CURRENT_VERSION);
			FileUtils.writeInt(pd.getStringValues().size(), os);
			Iterator<Map.Entry<String,Set<String>>> i = pd.getStringValues().entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry<String,Set<String>> e = i.next();
				FileUtils.writeString(e.getKey(), os);
				FileUtils.writeInt(e.getValue().size(), os);
				Iterator<String> vi = e.getValue().iterator();
				while(vi.hasNext()) {
					FileUtils.writeString(vi.next(), os);
				}
			}
			FileUtils.writeInt(pd.getNumberValues().size(), os);
			Iterator<Map.Entry<String,Long>> ni = pd.getNumberValues().entrySet().iterator();
			while(ni.hasNext()) {
				Map.Entry<String,Long> e = ni.next();
				FileUtils.writeString(e.getKey(), os);
				FileUtils.writeLong(e.getValue(), os);
			}
			FileUtils.writeInt(pd.getOtherReferences().size(), os);
			Iterator<Map.Entry<String,Set<Object>>> ri = pd.getOtherReferences().entrySet().iterator();
			while(ri.hasNext()) {
				Map.Entry<String,Set<Object>> e = ri.next();
				FileUtils.writeString(e.getKey(), os);
				FileUtils.writeInt(e.getValue().size(), os);
				Iterator<Object> vi = e.getValue().iterator();
				while(vi.hasNext()) {
					FileUtils.writeBytes(os, ((BBytes) vi.next()).getBytes());
				}
			}
		} finally {
			os.close();
		}
	}
	
	/**
	 * Reads the values from the post's message file. The file may come from another peer, so any
	 * count or length that does not fit in the file is refused with an IOException.
	 */
	public static PostDecoded decode(LocalPost lp) throws IOException {
		Object m = lp.getPost().getMessage();
		if(!(m instanceof File) || !((File) m).isFile()) {
			throw new IOException("The post has no message file.");
		}
		File f = (File) m;
		long max = f.length();
		PostDecoded pd = new PostDecoded();
		pd.setPost(lp);
		InputStream is = new BufferedInputStream(new FileInputStream(f));
		try {
			if(is.read() != CURRENT_VERSION) {
				throw new IOException("Unknown post format.");
			}
			int keys = readCount(is, max);
			for(int k = 0; k < keys; k++) {
				String key = readString(is);
				int n = readCount(is, max);
				for(int c = 0; c < n; c++) {
					pd.pushStringValue(key, readString(is));
				}
			}
			keys = readCount(is, max);
			for(int k = 0; k < keys; k++) {
				String key = readString(is);
				pd.getNumberValues().put(key, FileUtils.readLong(is));
			}
			keys = readCount(is, max);
			for(int k = 0; k < keys; k++) {
				String key = readString(is);
				int n = readCount(is, max);
				for(int c = 0; c < n; c++) {
					pd.pushReferenceValue(key, new BBytes(FileUtils.readBytes(is)));
				}
			}
		} catch(RuntimeException e) {
			throw new IOException("Corrupted post.", e);
		} finally {
			is.close();
		}
		return pd;
	}
	
	private static int readCount(InputStream is, long max) throws IOException {
		int n = FileUtils.readInt(is);
		if(n < 0 || n > max) {
			throw new IOException("Corrupted post.");
		}
		return n;
	}
	
	private static String readString(InputStream is) throws IOException {
		String s = FileUtils.readString(is);
		if(s == null) {
			throw new IOException("Corrupted post.");
		}
		return s;
	}

}
