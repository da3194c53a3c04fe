package org.aldenix.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.security.SecurityTools;

/**
 * Utility class for saving objects to file.
 *
 */
public class FileUtils {
	/**
	 * This limit is checked when reading byte arrays and files. It is a public static, so it can
	 * be changed at runtime.
	 */
	public static long MAXFILESIZE = 10 * 1024 * 1024; //there is a check to not deserialize a byte array larger than this.
	
	
	/**
	 * Framing is flag byte 1, then a 4-byte big-endian length, then the bytes. Flag 2 alone means
	 * null. {7,8} is written as 01 00 00 00 02 07 08.
	 */
	public static void writeBytes (OutputStream os, byte[] b) throws IOException{
		if (b==null) {
			os.write(2);
			return;
		}
		else os.write(1);
		
		byte[] out = new byte[b.length + 4];
		ByteBuffer buf = ByteBuffer.wrap(out);
		buf.putInt(b.length);
		
		buf.put(b);
		
		os.write(out);
	}
	
	
	/**
	 * Any flag other than 2 is taken as present data, including -1 at end of stream. A negative
	 * length makes the array allocation throw.
	 */
	public static byte[] readBytes (InputStream is) throws IOException{
		int flag = is.read();
		if (flag==2) return null;
		byte[] lenBytes = new byte[4];
		fillBytes(lenBytes, is);
		ByteBuffer buf = ByteBuffer.wrap(lenBytes);
		int len = buf.getInt();
		if (len > MAXFILESIZE) throw new IOException("Byte buffer too large.");
		byte[] out = new byte[len];
		fillBytes(out, is);
		return out;
	}
	
	/**
	 * Reads until the array is full or the stream ends. An early end leaves the tail unfilled
	 * without error. A read that returns zero bytes waits 500 ms before retrying.
	 */
	public static void fillBytes(byte[] b, InputStream is) throws IOException{
		int len = is.read(b);
		while (len<b.length && len!=-1){
			int il=is.read(b, len, b.length - len);
			if (il==0) {try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}}
			if (il>0) len+=il;
			if (il<0) break; //end of stream
		}
	}
	
	
	/**
	 * The 8 value bytes go through the writeBytes framing, so a long takes 13 bytes on the stream
	 * and an int takes 9.
	 */
	public static void writeLong (long value, OutputStream os) throws IOException{
		byte[] b = new byte[8];
		ByteBuffer buf = ByteBuffer.wrap(b);
		buf.putLong(value);
		writeBytes(os, b);
	}
	
	
	public static long readLong (InputStream is) throws IOException{
		byte[] b = readBytes(is);
		ByteBuffer buf = ByteBuffer.wrap(b);
		return buf.getLong();
	}
	
	
	public static void writeInt (int value, OutputStream os) throws IOException{
		byte[] b = new byte[4];
		ByteBuffer buf = ByteBuffer.wrap(b);
		buf.putInt(value);
		writeBytes(os, b);
	}
	
	
	public static int readInt (InputStream is) throws IOException{
		byte[] b = readBytes(is);
		ByteBuffer buf = ByteBuffer.wrap(b);
		return buf.getInt();
	}
	
	
	/**
	 * A string gets its own flag ahead of the writeBytes frame, so a non-null string carries two
	 * flags. "ab" in UTF-16BE is written as 01 01 00 00 00 04 00 61 00 62.
	 */
	public static void writeString (String s, OutputStream os) throws IOException{
		if (s==null){
			os.write(2);
		} else {
			os.write(1);
			writeBytes(os, s.getBytes(Charset.forName("UTF-16BE")));
		}
	}
	
	
	/**
	 * Must mirror writeString: it consumes the outer flag first, then the inner writeBytes frame.
	 */
	public static String readString (InputStream is) throws IOException{
		int flag = is.read();
		if (flag==2) return null;
		byte[] b = readBytes(is);
		return new String (b, Charset.forName("UTF-16BE"));
	}
	
	/**
	 * Utility for finding files matching a pattern in a directory.
	 * @param dir - The directory to search.
	 * @param filename - A regular expression search pattern.
	 * @return the matching files
	 */
	public static List<File> findFiles(String dir, String filename){
		List<File> found = new LinkedList<File>();
		File dirFile = new File(dir);
		if (dirFile.isDirectory()){
			Pattern pattern = Pattern.compile(filename);
			Matcher matcher = pattern.matcher("");
			findFiles(dirFile, matcher, found);
		}
		return found;
	}
	
	/**
	 * One Matcher is reset for each file name. find() matches the pattern anywhere in the name, so
	 * anchor the pattern to match the whole name. Directories are searched but never added.
	 */
	private static void findFiles(File dir, Matcher m, List<File> rf){
		if (dir.exists() == false || dir.isDirectory() == false) return;
		File[] files = dir.listFiles();
		for (int cnt=0;cnt<files.length;cnt++){
			if (files[cnt].exists()==false) continue;
			if (files[cnt].isDirectory()){
				findFiles(files[cnt], m, rf);
			} else {
				m.reset(files[cnt].getName());
				if (m.find()){
					rf.add(files[cnt]);
				}
			}
		}
	}
	
	/**
	 * Copies a file.
	 * @param from
	 * @param to
	 * @throws IOException
	 */
	public static void copyFile(File from, File to, boolean deleteoncopy) throws IOException{
		// Copies from.length() bytes in a single transferFrom call. The source is deleted only
		// when deleteoncopy is true.
		FileOutputStream fos = new FileOutputStream (to);
		FileChannel foc = fos.getChannel();
		try {
			FileInputStream fis = new FileInputStream (from);
			FileChannel fic = fis.getChannel();
			try {
				foc.transferFrom(fic, 0, from.length());
			} finally {
				fic.close();
			}
		} finally {
			foc.close();
		}
		if (deleteoncopy) from.delete();
	}
	
	/**
	 * Save a Peer object to an output stream.
	 * Note that this is a specialized serialization - it writes only the fields below.
	 * @param os
	 * @param p
	 * @throws IOException
	 */
	public static void writePeer(OutputStream os, Peer p)throws IOException{
		// Field order must match readPeer exactly, because the stream carries no field tags.
		writeLong(p.getUpdateCount(), os);
		writeString(p.getIntroduction(), os);
		SecurityTools.writePublicKeySetSigned(p.getPeerKeysAndIdentity(), os);
		writeString((String)p.getLocation(), os);
		writeString(p.getNickname(), os);
		SecurityTools.writeSignedDigest(p.getLocationSignature(), os);
	}
	
	public static Peer readPeer(InputStream is) throws IOException{
		Peer p = new Peer();
		p.setUpdateCount(readLong(is));
		p.setIntroduction(readString(is));
		p.setPeerKeysAndIdentity(SecurityTools.readPublicKeySetSigned(is));
		p.setLocation(readString(is));
		p.setNickname(readString(is));
		p.setLocationSignature(SecurityTools.readSignedDigest(is));
		return p;
	}
	
	/**
	 * Reads the layout writePost writes: optional digest, optional message, post number, has-file
	 * flag, then the signed digest. The message body goes to a temp file in TempDir.
	 */
	public static Post readPost(InputStream is, File TempDir) throws IOException{
		int flag;
		Post p = new Post();
		flag = is.read();
		if (flag==1){
			p.setFileReferenceDigest(new BBytes(readBytes(is)));
		}
		
		flag = is.read();
		if (flag==1){
			File file = File.createTempFile("postinput", ".dat", TempDir);
			readFile (is, file);
			p.setMessage(file);
		}
		
		p.setPostNumber(readLong(is));
		flag = is.read();
		if (flag == 1){
			p.setPosterHasFile(true);
		} else {
			p.setPosterHasFile(false);
		}
		
		p.setSignedDigest(SecurityTools.readSignedDigest(is));
		
		
		return p;
	}
	
	/**
	 * Flag 1 marks a present field and flag 2 an absent one. The has-file flag uses 1 or 0
	 * instead, and readPost treats anything but 1 as false.
	 */
	public static void writePost(OutputStream os, Post p) throws IOException{
		if (p.getFileReferenceDigest()==null){
			os.write(2);
		} else {
			os.write(1);
			writeBytes(os, ((BBytes)p.getFileReferenceDigest()).getBytes());
		}
		
		if (p.getMessage()==null){
			os.write(2);
		} else {
			os.write(1);
			sendFile(os, (File) p.getMessage());
		}
		
		writeLong(p.getPostNumber(), os);
		if (p.isPosterHasFile()){
			os.write(1);
		} else {
			os.write(0);
		}
		SecurityTools.writeSignedDigest(p.getSignedDigest(), os);
	}
	
	/**
	 * Sends a file to an output stream.  Uses getchannel so it should work on large files.
	 * @param os - output
	 * @param in - the file to send
	 */
	public static void sendFile(OutputStream os, File in) throws IOException{
		
		// The length is written before the content, so the file must not change size while it is
		// being sent.
		long numlength = in.length();
		
		writeLong(numlength, os);
		
		//prepare the file to go out on the channel
		
		FileInputStream fis = new FileInputStream(in);
		FileChannel fic = fis.getChannel();
		try {
			WritableByteChannel oc = Channels.newChannel(os);
			
			long pos = 0;
			long num;
			// transferTo may move fewer bytes than requested, so the loop advances pos until
			// everything is sent.
			while(numlength > 0) { // while there are still bytes returned...
			      num = fic.transferTo(pos, numlength, oc);  // get the channel to send them
			      pos += num;  // set up for the next access
			      numlength -= num; // see if there are any more bytes
			}
		} finally {
			fic.close();
		}
	}
	
	/**
	 * Gets a file from an input stream.
	 * @param is
	 * @param f File to save file.
	 * @throws IOException
	 */
	public static void readFile(InputStream is, File f) throws IOException{

		FileOutputStream fos = new FileOutputStream(f);
		FileChannel foc = fos.getChannel();
		try {
			long len = readLong(is);
			// The size is checked after the target file is opened, so a rejected transfer leaves an
			// empty file at f.
			if (len > FileUtils.MAXFILESIZE) throw new RuntimeException("File too large.");
			
			long pos = 0;
			ReadableByteChannel ic = Channels.newChannel(is);
			long nt = 0;
			// transferFrom can return 0 while the stream has no data yet. The loop sleeps 500 ms and
			// retries until len bytes have arrived.
			while (len>0){
				nt = foc.transferFrom(ic, pos, len);
				if (nt == 0){
					// transferFrom also returns 0 at the end of the stream, so one byte is read
					// directly to tell the two apart.
					ByteBuffer one = ByteBuffer.allocate(1);
					if (ic.read(one) < 0) throw new IOException("The stream ended before the whole file arrived.");
					one.flip();
					nt = foc.write(one, pos);
				}
				if (nt == 0){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				pos+=nt;
				len-=nt;
			}
		} finally {
			foc.close();
		}
	}
	
	/**
	 * Recursive directory deletion.
	 * @param Dir
	 */
	public static void deleteDir (String Dir){
		deleteDir(new File (Dir));
	}
	
	/**
	 * Recursive delete for a directory.
	 * @param Dir
	 */
	public static void deleteDir (File Dir){
		// Children are deleted first, because File.delete fails on a non-empty directory.
		if (Dir.exists()==false) return;
		if (Dir.isDirectory()==true){
			File[] fl = Dir.listFiles();
			for (int c=0;c<fl.length;c++) deleteDir (fl[c]);
		}
		
		Dir.delete();
	}
	
	/**
	 * Compares two files.
	 * @param f0
	 * @param f1
	 * @return true if the files have the same contents
	 */
	public static boolean diff(File f0, File f1) throws IOException{
		// Files of different lengths return false at once. Otherwise bytes are compared one at a
		// time until a mismatch or the end of the file.
		if (f0.length()!=f1.length()) return false;
		FileInputStream fi0 = new FileInputStream(f0);
		try {
			FileInputStream fi1 = new FileInputStream(f1);
			try {
				boolean eq = true;
				int b0,b1;
				do{
					b0 = fi0.read();
					b1 = fi1.read();
					if (b0!=b1) eq = false;
				}while(b0 != -1 && b1 != -1 && eq);
				return eq;
			} finally {
				fi1.close();
			}
		} finally {
			fi0.close();
		}
	}
	
}
