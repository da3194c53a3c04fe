/*
 * Wraps a byte array so it can serve as a set or map key: equals compares contents, and hashCode
 * is built from at most the first three bytes.
 */
package org.aldenix.utilities;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;

/**
 * byte[] cannot be stored in a hashset, so we use
 * a wrapper class that implements .equals and .hashcode.
 *
 */

public class BBytes {
	/**
	 * Holds the caller's array itself, so changing it after insertion into a set changes the hash.
	 */
	private byte[] Bytes;
	
	public BBytes(){}
	public BBytes(byte[] b){
		setBytes(b);
	}
	/**
	 * True only when both sides hold arrays with equal contents.
	 */
	public boolean equals(Object o){
		if (o==null) return false;
		if ( !(o instanceof BBytes) ) return false;
		
		BBytes d = (BBytes) o;
		if (this.getBytes()==null) return false;
		if (d.getBytes()==null) return false;
		
		return Arrays.equals(this.getBytes(), d.getBytes());
		
	}
	
	/**
	 * Bytes are signed, so {1,2,3} gives 65536+512+3=66051 and {-1} gives -1.
	 */
	public int hashCode(){
		if (this.getBytes()==null) return 0;
		else {
			byte[] b = this.getBytes();
			if (b.length>2){
				return b[0]*65536 + b[1]*256 + b[2]*1;
			} else if (b.length==2){
				return (b[0]*65536 + b[1]*256);
			} else if (b.length==1){
				return b[0];
			}
		}
		return 0;
	}
	
	
	public String toString() {
		return new String(Base64.encode(this.getBytes()));
	}
	
	public byte[] getBytes() {
		return Bytes;
	}
	public void setBytes(byte[] bytes) {
		Bytes = bytes;
	}
}
