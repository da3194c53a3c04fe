package org.aldenix.db;

import org.aldenix.security.SignedDigest;

/**
 * A signed post. The message is a File holding the encoded post (a String in the simulator), and
 * the file reference digest names a shared file. Posts are equal when their signed digests are.
 */
public class Post {
	private Object Message;
	private Object FileReferenceDigest;
	private long PostNumber;
	private boolean PosterHasFile;
	private SignedDigest SignedDigest;
	
	public Object getMessage() {
		return Message;
	}
	public void setMessage(Object message) {
		Message = message;
	}
	public Object getFileReferenceDigest() {
		return FileReferenceDigest;
	}
	public void setFileReferenceDigest(Object fileReferenceDigest) {
		FileReferenceDigest = fileReferenceDigest;
	}
	public long getPostNumber() {
		return PostNumber;
	}
	public void setPostNumber(long postNumber) {
		PostNumber = postNumber;
	}
	public boolean isPosterHasFile() {
		return PosterHasFile;
	}
	public void setPosterHasFile(boolean posterHasFile) {
		PosterHasFile = posterHasFile;
	}
	public SignedDigest getSignedDigest() {
		return SignedDigest;
	}
	public void setSignedDigest(SignedDigest signedDigest) {
		SignedDigest = signedDigest;
	}
	
	private Object getDigest() {
		if(SignedDigest == null){
			return null;
		}
		return SignedDigest.getDigest();
	}
	
	/**
	 * An unsigned post equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o){
			return true;
		}else if(!(o instanceof Post)){
			return false;
		}
		Object dig = getDigest();
		return dig != null && dig.equals(((Post)o).getDigest());
	}
	
	@Override
	public int hashCode() {
		Object dig = getDigest();
		if(dig == null){
			return 0;
		}
		return dig.hashCode();
	}

}
