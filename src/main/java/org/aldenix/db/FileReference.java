package org.aldenix.db;

import java.io.File;

/**
 * A shared file and the digest of its contents. References are equal when their digests are.
 */
public class FileReference {
	private File File;
	private Object UnsignedDigest;
	
	public File getFile() {
		return File;
	}
	public void setFile(File file) {
		File = file;
	}
	public Object getUnsignedDigest() {
		return UnsignedDigest;
	}
	public void setUnsignedDigest(Object unsignedDigest) {
		UnsignedDigest = unsignedDigest;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o){
			return true;
		}else if(!(o instanceof FileReference)){
			return false;
		}
		return UnsignedDigest != null && UnsignedDigest.equals(((FileReference)o).getUnsignedDigest());
	}
	
	@Override
	public int hashCode() {
		if(UnsignedDigest == null){
			return 0;
		}
		return UnsignedDigest.hashCode();
	}

}
