/*
 * Stores a peer-to-peer node's data as files under one base directory: its own peer record and key
 * set, other peers, their posts, and shared file references. Peers are read into an in-memory
 * cache at construction, and each peer gets a numbered directory holding its peer.dat and a
 * per-peer index from post number to post file. Saved posts are also indexed by received date and,
 * if they name a file, in that file's own post index, whose directory is derived from the file's
 * digest. Post-index reads and writes record a PeerPostHoleList per peer, which getPostHoles later
 * returns.
 */
package org.aldenix.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.aldenix.filehander.FileHandler;
import org.aldenix.postcodec.Codec;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.security.KeySet;
import org.aldenix.security.SecurityTools;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.Cloning;
import org.aldenix.utilities.FileDigestIndex;
import org.aldenix.utilities.FileLongIndex;
import org.aldenix.utilities.FileUtils;

public class StorageImpl implements StorageInterface {

	/**
	 * Version byte written first in every file-reference record; readFileReference parses the
	 * fields only when the byte equals this value.
	 */
	public static int CUR_FILE_VERSION = 51;
	/**
	 * Version byte written first in every post record; readPost parses the fields only when the
	 * byte equals this value.
	 */
	public static int CUR_POST_VERSION = 68;
	/**
	 * Widest span of post numbers the range form of getPeerPosts covers: a request for start 5 and
	 * end 500 is cut to 5 through 105.
	 */
	public static int MAXPOSTDIFF = 100;
	/**
	 * Message files longer than this (10240 bytes) make savePost delete the message and store
	 * nothing.
	 */
	public static long MAXPOSTSIZE = 10L*1024L;
	/**
	 * Files longer than 2 MiB (2097152 bytes) are left where they are by saveFile and not stored.
	 */
	public static long MaxFileSize = 2L*1024L*1024L;
	
	private String BaseDir;
	private String PeerDir;
	private String FileDir;
	private Peer MyPeerData;
	private KeySet MyKeySet;
	/**
	 * Peer signature digest to Peer, filled by loadPeers and savePeer; getPeer and getPeerList
	 * read only this map, never the disk.
	 */
	private HashMap<BBytes,Peer> PeerCache;
	/**
	 * Latest hole list per peer digest, replaced whenever savePost, either getPeerPosts or
	 * getLastPostNumber opens that peer's post index.
	 */
	private HashMap<BBytes,PeerPostHoleList> PostHoles = new HashMap<BBytes,PeerPostHoleList>();
	
	// index of peer digests to the files holding the peer data
	private FileDigestIndex PeerIndex;
	// index of file reference digests to the index of posts referencing that file
	private FileDigestIndex FileIndex;
	
	// index of all posts in the database based on date received
	private FileLongIndex PostDateIndex;
	
	// index of all file references based on date received
	private FileLongIndex FileDateIndex;

	/**
	 * Record layout: version byte, local date in millis, digest flag (2 means no file digest, 1
	 * means digest bytes follow), message file path, post number, has-file byte, signed digest;
	 * readPost reads the same fields in the same order.
	 */
	public static void writePost(LocalPost pst, OutputStream os) throws IOException {
		os.write(CUR_POST_VERSION);
		FileUtils.writeLong(pst.getLocalDate().getTime(), os);
		if (pst.getPost().getFileReferenceDigest() == null) {
			os.write(2);
		} else {
			os.write(1);
			FileUtils.writeBytes(os, ((BBytes)pst.getPost().getFileReferenceDigest()).getBytes());
		}
		// The message must already be a File, since only its path is stored and the content stays
		// in that file.
		FileUtils.writeString(((File)pst.getPost().getMessage()).getPath(), os);
		FileUtils.writeLong(pst.getPost().getPostNumber(), os);
		if (pst.getPost().isPosterHasFile())
			os.write(1);
		else
			os.write(0);
		SecurityTools.writeSignedDigest(pst.getPost().getSignedDigest(), os);
	}

	public static LocalPost readPost(InputStream is) throws IOException {
		LocalPost lp = new LocalPost();
		Post p = new Post();
		lp.setPost(p);
		// Any other version byte, including -1 at end of stream, returns the LocalPost with an
		// empty Post and reads nothing more.
		int version = is.read();
		if (version == CUR_POST_VERSION) {
			lp.setLocalDate(new Date(FileUtils.readLong(is)));
			int digestFlag = is.read();
			// Every flag value except 2 is read as "digest follows".
			if (digestFlag == 2)
				p.setFileReferenceDigest(null);
			else
				p.setFileReferenceDigest(new BBytes(FileUtils.readBytes(is)));
			p.setMessage(new File(FileUtils.readString(is)));
			p.setPostNumber(FileUtils.readLong(is));
			int hf = is.read();
			// Only the exact value 1 means the poster has the file.
			p.setPosterHasFile(hf==1);
			p.setSignedDigest(SecurityTools.readSignedDigest(is));
		}
		return lp;
	}
	
	public static void writeFileReference(LocalFileReference ref, OutputStream os) throws IOException {
		os.write(CUR_FILE_VERSION);
		FileUtils.writeLong(ref.getLocalDate().getTime(), os);
		FileUtils.writeBytes(os, ((BBytes)ref.getFileReference().getUnsignedDigest()).getBytes());
		FileUtils.writeString(ref.getFileReference().getFile().getPath(), os);
	}

	/**
	 * Mirrors writeFileReference: version, local date, unsigned digest bytes, file path; on
	 * another version byte the reference is returned unfilled.
	 */
	public static LocalFileReference readFileReference(InputStream is) throws IOException {
		LocalFileReference lf = new LocalFileReference();
		FileReference fr = new FileReference();
		lf.setFileReference(fr);
		int version = is.read();
		if (version == CUR_FILE_VERSION) {
			lf.setLocalDate(new Date(FileUtils.readLong(is)));
			fr.setUnsignedDigest(new BBytes(FileUtils.readBytes(is)));
			fr.setFile(new File(FileUtils.readString(is)));
		}
		return lf;
	}
	
	/**
	 * Creates the base directory when missing and throws RuntimeException if the path is a plain
	 * file or cannot be made; any IOException from loading peers is also rethrown as
	 * RuntimeException.
	 */
	public StorageImpl(String basedir) {
		File bd = new File(basedir);
		if (bd.exists()) {
			if (!bd.isDirectory())
				throw new RuntimeException("File found instead of directory: " + basedir);
		} else {
			if (!bd.mkdirs())
				throw new RuntimeException("Could not create base directory: " + basedir);
		}
		BaseDir = basedir;
		PeerDir = BaseDir + File.separator + "peers";
		FileDir = BaseDir + File.separator + "files";
		PeerIndex = new FileDigestIndex(PeerDir,PeerDir + File.separator + "peers.idx");
		FileIndex = new FileDigestIndex(FileDir, FileDir + File.separator + "file.idx");
		PostDateIndex = new FileLongIndex(PeerDir, PeerDir + File.separator + "date.idx");
		FileDateIndex = new FileLongIndex(FileDir, FileDir + File.separator + "date.idx");
		try {
			loadPeers();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Rebuilds the peer cache from every digest in the peer index, reading each peer.dat; entries
	 * whose file no longer exists are skipped and so never cached.
	 */
	private synchronized void loadPeers() throws IOException {
		PeerCache = new HashMap<BBytes,Peer>();
		Set<Object> lst = this.PeerIndex.list();
		Iterator<Object> i = lst.iterator();
		while(i.hasNext()) {
			BBytes b = (BBytes) i.next();
			File f = PeerIndex.get(b);
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				try {
					Peer p = FileUtils.readPeer(fis);
					this.PeerCache.put(b, p);
				} finally {
					fis.close();
				}
			}
		}
	}
	
	@Override
	public synchronized void saveMyPeerData(Peer peer) {
		// The clone goes into the field and the peer store, while mypeer.dat is written from the
		// argument itself.
		MyPeerData = Cloning.clonePeer(peer);
		savePeer(MyPeerData);
		// Then save to my peer data file
		File f = new File(BaseDir + File.separator + "mypeer.dat");
		try {
			FileOutputStream fos = new FileOutputStream(f);
			FileUtils.writePeer(fos, peer);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized Peer getMyPeerData() {
		// Reads mypeer.dat on first use; if that fails the error is only printed, null is
		// returned, and the next call tries again.
		if (MyPeerData == null) {
			File f = new File(BaseDir + File.separator + "mypeer.dat");
			try {
				FileInputStream fis = new FileInputStream(f);
				try {
					MyPeerData = FileUtils.readPeer(fis);
				} finally {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return MyPeerData;
	}

	@Override
	public synchronized void saveMyKeySet(KeySet keyset) {
		// The key set is kept in memory before the write, so this instance returns it from
		// getMyKeySet even if writing mykey.dat fails.
		MyKeySet = keyset;
		File f = new File(BaseDir + File.separator + "mykey.dat");
		try {
			FileOutputStream fos = new FileOutputStream(f);
			SecurityTools.writeKeySet(keyset, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized KeySet getMyKeySet() {
		// Loaded once from mykey.dat; on an IOException the result is null and later calls retry
		// the read.
		if (MyKeySet == null) {
			File f = new File(BaseDir + File.separator + "mykey.dat");
			try {
				FileInputStream fis = new FileInputStream(f);
				MyKeySet = SecurityTools.readKeySet(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return MyKeySet;
	}
	
	@Override
	public synchronized void savePeer(Peer peer) {
		// An indexed peer keeps its file and is overwritten; a new peer gets peers/N/peer.dat, N
		// starting at the cache size and rising past existing directories, e.g. three cached peers
		// with 3 and 4 taken gives peers/5.
		File f = this.PeerIndex.get(peer.getPeerKeysAndIdentity().getSignature().getDigest());
		if (f==null || !f.exists()) {
			long dirnum = PeerCache.size();
			File dirfile = new File(PeerDir + File.separator + dirnum);
			while (dirfile.exists()) {
				dirnum++;
				dirfile = new File(PeerDir + File.separator + dirnum);
			}
			dirfile.mkdirs();
			f = new File(dirfile.getPath() + File.separator + "peer.dat");
		}
		try {
			FileOutputStream fos = new FileOutputStream(f);
			FileUtils.writePeer(fos, peer);
			fos.close();
			// Index and cache are updated only after the peer file was written, so a failed write
			// leaves both unchanged.
			PeerIndex.put(peer.getPeerKeysAndIdentity().getSignature().getDigest(), f);
			PeerCache.put((BBytes)peer.getPeerKeysAndIdentity().getSignature().getDigest(), peer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized Peer getPeer(Object peerid) {
		return PeerCache.get(peerid);
	}
	
	@Override
	public synchronized List<Peer> getPeerList() {
		List<Peer> pl = new LinkedList<Peer>();
		// A new list is returned, so callers changing it do not touch the cache.
		pl.addAll(this.PeerCache.values());
		return pl;
	}

	/**
	 * Returns the post index of a file digest, creating it when absent; the new directory is
	 * files/a/b/c/n, where a, b, c are the digest's first three 4-byte ints masked to 14 bits (0
	 * to 16383, 0 if too few bytes) and n is the first unused counter. A digest of fewer than 4
	 * bytes makes getInt throw.
	 */
	private File getFilePostIndex(BBytes b) {
		File file = FileIndex.get(b);
		if (file == null) {
			byte[] bt = b.getBytes();
			ByteBuffer buf = ByteBuffer.wrap(bt);
			// For example an int of 0x00004001 masked with 0x3fff gives 1.
			int d0n = buf.getInt()&0x3fff;
			int d1n = 0;;
			if (buf.remaining() >= 4)
				d1n = buf.getInt()&0x3fff;
			int d2n = 0;
			if (buf.remaining() >= 4)
				d2n = buf.getInt()&0x3fff;
			int val = 0;
			File d = new File(FileDir + File.separator + d0n + File.separator + d1n + File.separator + d2n + File.separator + val);
			while (d.exists()) {
				val++;
				d = new File(FileDir + File.separator + d0n + File.separator + d1n + File.separator + d2n + File.separator + val);
			}
			d.mkdirs();
			// saveFile and getFileReferenceFile put file.dat and ref.dat beside this post.idx, so
			// this directory is the file's home.
			file = new File(d.getPath() + File.separator + "post.idx");
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			FileIndex.put(b, file);
			return file;
		} else {
			return file;
		}
	}
	
	/**
	 * Directory holding the peer's peer.dat, or null when the peer is not indexed or its file is
	 * gone; it is the root of that peer's post.idx and post subdirectories.
	 */
	private File getPeerDir(BBytes b) {
		File peerfile = this.PeerIndex.get(b);
		if (peerfile != null && peerfile.exists()) {
			File peerdir = new File(peerfile.getParent());
			if (peerdir.exists()) {
				if (peerdir.isDirectory()) {
					return peerdir;
				} else {
					System.out.println("Something went wrong!  This should be a directory: " + peerdir.getPath());
				}
			}
		}
		return null;
	}
	
	@Override
	public synchronized void savePost(LocalPost post) {
		// Posts are filed under the peer identifier in the signed digest; a peer with no directory
		// here gets nothing stored.
		File peerdir = getPeerDir((BBytes)post.getPost().getSignedDigest().getPeerIdentifier());
		if (peerdir != null) {
			FileLongIndex idx = new FileLongIndex(peerdir.getPath(),peerdir.getPath() + File.separator + "post.idx");
			// The hole list is built and recorded with this post number before the duplicate check
			// below.
			PeerPostHoleList phl = new PeerPostHoleList(idx);
			phl.newPostNumber(post.getPost().getPostNumber());
			this.PostHoles.put((BBytes) post.getPost().getSignedDigest().getPeerIdentifier(), phl);
			
			File pf = idx.get(post.getPost().getPostNumber());
			// A post number already mapped to an existing file is not written again, so a repeated
			// post leaves the stored one in place.
			if (pf == null || !pf.exists()) {
				// Spreads posts over at most 10240 subdirectories, e.g. post 10245 goes into
				// subdirectory 5.
				long subnum = post.getPost().getPostNumber()%10240L;
				File postdir = new File(peerdir + File.separator + subnum);
				if (!postdir.exists()) {
					postdir.mkdirs();
				}
				if (postdir.isDirectory()) {
					try {
						// createTempFile reserves a unique name, which the old message file is
						// then renamed onto.
						File messagefile = File.createTempFile("message", ".dat", postdir);
						File mfile = (File) post.getPost().getMessage();
						boolean ok = true;
						// With no message file the post is still stored, pointing at this empty
						// reserved file.
						if (mfile != null && mfile.exists()) {
							if (mfile.length() > StorageImpl.MAXPOSTSIZE) {
								ok = false;
								System.out.println("ERROR: Message file is too large.");
								mfile.delete();
								messagefile.delete();
							} else {
								messagefile.delete();
								// The caller's message file is moved, not copied; if the rename
								// fails nothing is stored.
								ok = mfile.renameTo(messagefile);
								if (!ok) {
									System.out.println("ERROR: Failed to rename message file.");
								}
							}
						}
						if (ok) {
							// Set before writing so the record holds the new path inside the peer
							// directory.
							post.getPost().setMessage(messagefile);
							File postfile = File.createTempFile("postfile", ".dat", postdir);
							FileOutputStream fos = new FileOutputStream(postfile);
							try {
								writePost(post, fos);
							} finally {
								fos.close();
							}
							idx.put(post.getPost().getPostNumber(), postfile);
							BBytes fbd = (BBytes) post.getPost().getFileReferenceDigest();
							// A post naming a file is also entered into that file's post index,
							// keyed by the post's signed digest.
							if (fbd != null) {
								File fp = getFilePostIndex(fbd);
								FileDigestIndex fidx = new FileDigestIndex(PeerDir, fp.getPath());
								fidx.put(post.getPost().getSignedDigest().getDigest(), postfile);
								fidx.close();
							}
							// Date keys must be unique: if the millisecond is taken the key moves
							// up by one until free, so two posts at time t get keys t and t+1.
							long dateval = post.getLocalDate().getTime();
							File df = this.PostDateIndex.get(dateval);
							while (df != null) {
								dateval++;
								df = this.PostDateIndex.get(dateval);
							}
							this.PostDateIndex.put(dateval, postfile);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The per-peer index is opened for each call and closed here, whether or not the post
			// was stored.
			idx.close();
		}
	}

	@Override
	public synchronized List<LocalPost> getPeerPosts(Peer p, int page, int pagesize) {
		List<LocalPost> r = new LinkedList<LocalPost>();
		File peerdir = getPeerDir((BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest());
		if (peerdir != null) {
			FileLongIndex idx = new FileLongIndex(peerdir.getPath(),peerdir.getPath() + File.separator + "post.idx");
			this.PostHoles.put((BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest(), new PeerPostHoleList(idx));
			Set<Object> pl = idx.list();
			if ((page*pagesize) < pl.size()) {
				Object[] ary = pl.toArray();
				Arrays.sort(ary);
				for (int cnt = (page*pagesize);cnt<((page+1)*pagesize) && cnt < (ary.length);cnt++) {
					File f = idx.get(ary[cnt]);
					if (f != null && f.exists()) {
						try {
							FileInputStream fis = new FileInputStream(f);
							try {
								LocalPost lp = StorageImpl.readPost(fis);
								r.add(lp);
							} finally {
								fis.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			idx.close();
		}
		return r;
	}
	
	@Override
	public synchronized List<LocalPost> getPeerPosts(Peer p, long start, long end) {
		end = Math.min(end,start+MAXPOSTDIFF);
		List<LocalPost> r = new LinkedList<LocalPost>();
		File peerdir = getPeerDir((BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest());
		if (peerdir != null) {
			FileLongIndex idx = new FileLongIndex(peerdir.getPath(),peerdir.getPath() + File.separator + "post.idx");
			this.PostHoles.put((BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest(), new PeerPostHoleList(idx));
			for (long cnt = start;cnt<=end;cnt++) {
				File f = idx.get(cnt);
				if (f != null && f.exists()) {
					try {
						FileInputStream fis = new FileInputStream(f);
						try {
							LocalPost lp = StorageImpl.readPost(fis);
							r.add(lp);
						} finally {
							fis.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			idx.close();
		}
		return r;
	}
	
	/**
	 * Prints every file digest with the posts that reference it to standard output; a post with a
	 * non-empty message is decoded to show its file name.
	 */
	public synchronized void printFileIndexes() {
		Peer myp = this.getMyPeerData();
		Set<Object> s = this.FileIndex.list();
		Iterator<Object> i = s.iterator();
		while (i.hasNext()) {
			BBytes dig = (BBytes) i.next();
			System.out.println("FILE: " + dig.toString().substring(0, 10));
			File f = this.FileIndex.get(dig);
			if (f != null && f.exists()) {
				FileDigestIndex fidx = new FileDigestIndex(PeerDir,f.getPath());
				Set<Object> rs = fidx.list();
				Iterator<Object> postIter = rs.iterator();
				while (postIter.hasNext()) {
					System.out.println("      ------------------------------");
					File postfile = fidx.get(postIter.next());
					if (postfile != null && postfile.exists()) {
						try {
							FileInputStream fis = new FileInputStream(postfile);
							try {
								LocalPost lp = StorageImpl.readPost(fis);
								File mf = new File(lp.getPost().getMessage().toString());
								if (mf.length() > 0) {
									System.out.println("      **************************************************************************************");
									try {
										PostDecoded pd = Codec.decode(lp);
										System.out.println("       BIG FILE: " + pd.getStringValues().get(FileHandler.FILENAME));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								System.out.println("     My id: " + myp.getPeerKeysAndIdentity().getSignature().getDigest().toString().substring(0, 10));
								System.out.println("     D: " + lp.getLocalDate());
								System.out.println("     N: " + lp.getPost().getPostNumber());
								System.out.println("     F: " + lp.getPost().getSignedDigest().getPeerIdentifier().toString().substring(0, 10));
								System.out.println("     M: " + mf);
								System.out.println("     H: " + lp.getPost().isPosterHasFile());
							} finally {
								fis.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				fidx.close();
			}
		}
	}

	@Override
	public synchronized List<LocalPost> getFilePosts(Object dig, int page, int pagesize) {
		List<LocalPost> r = new LinkedList<LocalPost>();
		File file = this.FileIndex.get((BBytes) dig);
		if (file != null && file.exists()) {
			FileDigestIndex fidx = new FileDigestIndex(PeerDir,file.getPath());
			Set<Object> rs = fidx.list();
			if (rs.size() > (page*pagesize)) {
				Object[] ra = rs.toArray();
				for (int cnt=(page*pagesize);cnt<ra.length && cnt<((page+1)*pagesize);cnt++) {
					File f = fidx.get(ra[cnt]);
					if (f != null && f.exists()) {
						try {
							FileInputStream fis = new FileInputStream(f);
							try {
								LocalPost lp = StorageImpl.readPost(fis);
								r.add(lp);
							} finally {
								fis.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			fidx.close();
		}
		return r;
	}

	@Override
	public synchronized List<LocalPost> getPosts(Date fromdate) {
		
		long time = fromdate.getTime();
		
		List<LocalPost> r = new LinkedList<LocalPost>();
		
		Set<Object> s = this.PostDateIndex.list();
		Iterator<Object> i = s.iterator();
		while (i.hasNext()) {
			long v = (Long) i.next();
			if (time <= v) {
				File f = this.PostDateIndex.get(v);
				if (f != null && f.exists()) {
					try {
						FileInputStream fis = new FileInputStream(f);
						try {
							LocalPost lp = StorageImpl.readPost(fis);
							r.add(lp);
						} finally {
							fis.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return r;
	}
	
	@Override
	public synchronized void saveFile(LocalFileReference ref) {
		File f = this.getFilePostIndex((BBytes) ref.getFileReference().getUnsignedDigest());
		if (f != null && f.exists()) {
			try {
				File p = f.getParentFile();
				File mfile = new File(p.getPath() + File.separator + "file.dat");
				File mf = ref.getFileReference().getFile();
				// A shared file over MaxFileSize is not stored.
				if (mf != null && mf.exists() && mf.length() <= StorageImpl.MaxFileSize) {
					// The file is moved into file.dat, and ref.dat is written only when that move
					// succeeds.
					boolean mv = mf.renameTo(mfile);
					if (mv) {
						ref.getFileReference().setFile(mfile);
						File ffile = new File(p.getPath() + File.separator + "ref.dat");
						FileOutputStream fos = new FileOutputStream(ffile);
						StorageImpl.writeFileReference(ref, fos);
						fos.close();
						long time = ref.getLocalDate().getTime();
						File tf = this.FileDateIndex.get(time);
						// Same collision rule as post dates: a taken millisecond moves the key up
						// by one until free.
						while (tf != null) {
							time++;
							tf = this.FileDateIndex.get(time);
						}
						this.FileDateIndex.put(time, ffile);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Path of ref.dat beside the file's post index; it is returned without checking that ref.dat
	 * exists.
	 */
	private synchronized File getFileReferenceFile(Object dig) {
		File f = this.FileIndex.get((BBytes) dig);
		if (f != null && f.exists()) {
			File p = f.getParentFile();
			return new File(p.getPath() + File.separator + "ref.dat");
		} else {
			return null;
		}
	}
	
	@Override
	public synchronized LocalFileReference getFileReference(Object dig) {
		File ffile = getFileReferenceFile(dig);
		if (ffile != null && ffile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(ffile);
				LocalFileReference l = StorageImpl.readFileReference(fis);
				fis.close();
				return l;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public synchronized List<LocalFileReference> getFileReferences(int page, int pagesize) {
		List<LocalFileReference> r = new LinkedList<LocalFileReference>();
		Set<Object> s = this.FileDateIndex.list();
		Object[] ary = s.toArray();
		Arrays.sort(ary);
		for (int cnt = (page*pagesize);cnt<ary.length && cnt < ((page+1)*pagesize);cnt++) {
			try {
				File f = this.FileDateIndex.get(ary[cnt]);
				FileInputStream fis = new FileInputStream(f);
				LocalFileReference l = StorageImpl.readFileReference(fis);
				fis.close();
				r.add(l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}
	
	@Override
	public synchronized List<LocalFileReference> getFileReferences(Date fromdate) {
		List<LocalFileReference> r = new LinkedList<LocalFileReference>();
		long time = fromdate.getTime();
		Set<Object> s = this.FileDateIndex.list();
		Iterator<Object> i = s.iterator();
		while (i.hasNext()) {
			long val = (Long) i.next();
			if (time <= val) {
				try {
					File f = this.FileDateIndex.get(val);
					FileInputStream fis = new FileInputStream(f);
					LocalFileReference l = StorageImpl.readFileReference(fis);
					fis.close();
					r.add(l);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return r;
	}
	
	@Override
	public void close() {
		this.PeerIndex.close();
		this.FileIndex.close();
		this.PostDateIndex.close();
		this.FileDateIndex.close();
	}

	@Override
	public synchronized Long getLastPostNumber(Peer p) {
		File peerdir = getPeerDir((BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest());
		if (peerdir != null) {
			FileLongIndex idx = new FileLongIndex(peerdir.getPath(),peerdir.getPath() + File.separator + "post.idx");
			this.PostHoles.put((BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest(), new PeerPostHoleList(idx));
			long v = idx.getMaxValue();
			idx.close();
			return v;
		} else {
			return null;
		}
	}
	
	@Override
	public synchronized List<PostHoles> getPostHoles(Peer p) {
		PeerPostHoleList phl = this.PostHoles.get(p.getPeerKeysAndIdentity().getSignature().getDigest());
		if (phl != null) {
			return phl.getHoles();
		} else {
			return null;
		}
	}

	@Override
	public void removePeer(Peer peer) {
	}

	@Override
	public void saveBadPeer(Peer p) {
	}

	@Override
	public List<Peer> listBadPeers() {
		return null;
	}

	@Override
	public boolean isBadPeer(Object id) {
		return false;
	}

	@Override
	public void removeBadPeer(Object id) {
	}
	
}
