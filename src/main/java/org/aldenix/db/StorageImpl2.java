/*
 * Persists the local peer, its key set, known peers, received posts and shared file references in
 * an embedded db4o database under a base directory, with post messages and shared files placed in
 * digest-derived subdirectories beside it. Every public method is synchronized on the instance, so
 * all callers share the one ObjectContainer one at a time. Peers, posts and file references are
 * matched by digest objects compared with equals, and BadPeer records act as a block list that
 * getPeer and getPeerList filter against. savePost maintains LastPostNumber and PostHoles records
 * so gaps in a peer's post numbering are recorded and closed as missing posts arrive. The
 * container is opened in the constructor and closed by close() or by a JVM shutdown hook.
 */
package org.aldenix.db;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.aldenix.security.KeySet;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class StorageImpl2 implements StorageInterface {
	
	/**
	 * Largest accepted post message in bytes: 10 * 1024 = 10240. savePost deletes larger message
	 * files instead of storing the post.
	 */
	public static long MAXPOSTSIZE = 1024 * 10;
	/**
	 * Largest accepted shared file in bytes: 3 * 1024 * 1024 = 3145728. saveFile deletes larger
	 * files without storing a reference.
	 */
	public static long MAXFILESIZE = 1024 * 1024 * 3;
	
	/**
	 * Root for mainstore.dat and for the posts and files directory trees built by dirFromDig.
	 */
	private File BaseDir;
	/**
	 * The single db4o container used by every method. The synchronized methods serialize access to
	 * it.
	 */
	private ObjectContainer DB;
	
	public StorageImpl2(String basedir) {
		BaseDir = new File(basedir);
		
		// A missing directory is created with its parents. An existing path that is not a
		// directory fails construction before the database is opened.
		if (BaseDir.exists() == false) {
			BaseDir.mkdirs();
		} else {
			if (BaseDir.isDirectory() == false) {
				throw new RuntimeException("Expecting a directory: " + basedir);
			}
		}
		
		String file = basedir + File.separator + "mainstore.dat";
		EmbeddedConfiguration db4oconfig = Db4oEmbedded.newConfiguration();
		// Depth 10 means objects up to ten references deep, such as a Peer's identity, signature
		// and digest, are loaded and updated together with their parent.
		db4oconfig.common().activationDepth(10);
		db4oconfig.common().updateDepth(10);
		// These cascades make deleting, loading or updating a MyPeerData wrapper apply to its
		// wrapped Peer as well, so the delete in saveMyPeerData also removes the old Peer.
		db4oconfig.common().objectClass(MyPeerData.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(MyPeerData.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(MyPeerData.class).cascadeOnUpdate(true);
		// The field names in these strings must match the declared fields of those classes for the
		// indexes to apply.
		db4oconfig.common().objectClass(LocalPost.class).objectField("LocalDate").indexed(true);
		db4oconfig.common().objectClass(LocalPost.class).objectField("Post").indexed(true);
		db4oconfig.common().objectClass(Post.class).objectField("SignedDigest").indexed(true);
		db4oconfig.common().objectClass(SignedDigest.class).objectField("Digest").indexed(true);
		DB = Db4oEmbedded.openFile(db4oconfig, file); 
		
		// Closes the container when the JVM exits. close() can also close it earlier.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				DB.close();
			}
		});
	}
	
	/**
	 * Wrapper that marks which Peer is the local one, so it can be queried apart from Peer objects
	 * saved by savePeer.
	 */
	public static class MyPeerData {
		public Peer Peer;
	}
	
	/**
	 * Highest post number seen for one peer identifier. savePost creates it on the first post and
	 * only ever raises it.
	 */
	public static class LastPostNumber {
		public Object Digest;
		public long PostNumber;
	}
	
	/**
	 * Block-list entry holding a peer digest. getPeer, getPeerList, listBadPeers and isBadPeer
	 * compare it with equals.
	 */
	public static class BadPeer {
		public Object Digest;
	}

	/**
	 * Replaces the local peer record. Every existing wrapper is deleted and that delete is
	 * committed, then a new wrapper around peer is stored and committed.
	 */
	@Override
	public synchronized void saveMyPeerData(Peer peer) {
		Query q = DB.query();
		q.constrain(MyPeerData.class);
		ObjectSet<MyPeerData> os = q.execute();
		if (os.size() > 1) {
			System.out.println("ERROR: There is more than one copy for some reason.");
		}
		Iterator<MyPeerData> i = os.iterator();
		while (i.hasNext()) {
			MyPeerData mydat = i.next();
			DB.delete(mydat);
		}
		DB.commit();
		MyPeerData newpeer = new MyPeerData();
		newpeer.Peer = peer;
		DB.store(newpeer);
		DB.commit();
	}

	/**
	 * Returns the Peer inside the first MyPeerData found, or null when none has been saved. Extra
	 * copies are only logged.
	 */
	@Override
	public synchronized Peer getMyPeerData() {
		Query q = DB.query();
		q.constrain(MyPeerData.class);
		ObjectSet<MyPeerData> os = q.execute();
		if (os.size() > 1) {
			System.out.println("ERROR: There is more than one copy for some reason.");
		}
		Iterator<MyPeerData> i = os.iterator();
		if (i.hasNext()) {
			return i.next().Peer;
		}
		return null;
	}

	/**
	 * Uses the same replace pattern as saveMyPeerData, but for KeySet objects, and one commit
	 * covers both the deletes and the new store. Every stored KeySet is deleted, so only the given
	 * key set remains.
	 */
	@Override
	public synchronized void saveMyKeySet(KeySet keyset) {
		Query q = DB.query();
		q.constrain(KeySet.class);
		ObjectSet<KeySet> os = q.execute();
		if (os.size() > 1) {
			System.out.println("ERROR: There is more than one copy for some reason.");
		}
		Iterator<KeySet> i = os.iterator();
		while (i.hasNext()) {
			KeySet mydat = i.next();
			DB.delete(mydat);
		}
		DB.store(keyset);
		DB.commit();
	}

	/**
	 * Returns the first stored KeySet, or null if there is none.
	 */
	@Override
	public synchronized KeySet getMyKeySet() {
		Query q = DB.query();
		q.constrain(KeySet.class);
		ObjectSet<KeySet> os = q.execute();
		if (os.size() > 1) {
			System.out.println("ERROR: There is more than one copy for some reason.");
		}
		Iterator<KeySet> i = os.iterator();
		if (i.hasNext()) {
			return i.next();
		}
		return null;
	}

	/**
	 * Stores peer and replaces any stored Peer whose signature digest equals its own. A null peer,
	 * identity, signature or digest is logged and the method returns without writing.
	 */
	@Override
	public synchronized void savePeer(Peer peer) {
		
		if (peer == null) {
			System.out.println("ERROR: Peer is null");
			return;
		}
		if (peer.getPeerKeysAndIdentity() == null) {
			System.out.println("ERROR: Identity does not exist.");
			return;
		}
		if (peer.getPeerKeysAndIdentity().getSignature() == null) {
			System.out.println("ERROR: Signature does not exist.");
			return;
		}
		if (peer.getPeerKeysAndIdentity().getSignature().getDigest() == null) {
			System.out.println("ERROR: Digest does not exist.");
			return;
		}
		
		// Matches on digest equality, so saving a peer again with the same digest overwrites the
		// stored copy instead of adding a duplicate.
		ObjectSet<Peer> os = DB.query(new Predicate<Peer>() {
			@Override
			public boolean match(Peer ep) {
				
				return (ep.getPeerKeysAndIdentity().getSignature().getDigest().equals(peer.getPeerKeysAndIdentity().getSignature().getDigest()));
			}
		});
		if (os.size() > 1) {
			System.out.println("ERROR: There is more than one copy of this peer saved for some reason.");
		}
		Iterator<Peer> i = os.iterator();
		while (i.hasNext()) {
			Peer np = i.next();
			DB.delete(np);
		}
		DB.store(peer);
		DB.commit();
	}

	/**
	 * Looks up a peer by digest. It returns null when the peer is absent, and also when a BadPeer
	 * mark with that digest exists, even if the Peer itself is stored.
	 */
	@Override
	public synchronized Peer getPeer(final Object peerid) {
		
		ObjectSet<BadPeer> osa = DB.query(new Predicate<BadPeer>() {

			@Override
			public boolean match(BadPeer ep) {
				
				return (ep.Digest.equals(peerid));
			}
			
		});
		if (osa.size() > 0) {
			return null;
		}
		
		ObjectSet<Peer> os = DB.query(new Predicate<Peer>() {

			@Override
			public boolean match(Peer ep) {
				
				return (ep.getPeerKeysAndIdentity().getSignature().getDigest().equals(peerid));
			}
			
		});
		if (os.size() > 1) {
			System.out.println("ERROR: There is more than one copy for some reason.");
		}
		Iterator<Peer> i = os.iterator();
		if (i.hasNext()) {
			return i.next();
		}
		return null;
	}

	/**
	 * Returns every stored Peer whose digest has no BadPeer mark, checking each peer against every
	 * mark. The list is empty when no peer qualifies.
	 */
	@Override
	public synchronized List<Peer> getPeerList() {
		Query q = DB.query();
		q.constrain(Peer.class);
		ObjectSet<Peer> os = q.execute();
		
		q = DB.query();
		q.constrain(BadPeer.class);
		ObjectSet<BadPeer> osa = q.execute();
		
		LinkedList<Peer> r = new LinkedList<Peer>();
		Iterator<Peer> i = os.iterator();
		while (i.hasNext()) {
			Peer p = i.next();
			
			boolean found = false;
			Iterator<BadPeer> i2 = osa.iterator();
			while (i2.hasNext() && found == false) {
				BadPeer bp = i2.next();
				if (p.getPeerKeysAndIdentity().getSignature().getDigest().equals(bp.Digest)) {
					found = true;
				}
			}
			
			if (found == false) {
				r.add(p);
			}
		}
		return r;
	}

	/**
	 * Stores a received post after moving its message file into the store, then updates the peer's
	 * last post number and post holes. A null post, inner post, signed digest or peer identifier
	 * is logged and ignored.
	 */
	@Override
	public synchronized void savePost(LocalPost post) {
		
		if (post == null) {
			System.out.println("ERROR: post is null.");
			return;
		}
		if (post.getPost() == null) {
			System.out.println("ERROR: post is null."); 
			return;
		}
		if (post.getPost().getSignedDigest() == null) {
			System.out.println("ERROR: Signed digest is null.");
			return;
		}
		if (post.getPost().getSignedDigest().getPeerIdentifier() == null) {
			System.out.println("ERROR: Digest is null.");
			return;
		}
		
		// Save the file first
		boolean savemsg = true;
		// savemsg stays true when there is no message file, so a post without a message is still
		// stored.
		File fm = (File)post.getPost().getMessage();
		if (fm != null) {
			if (fm.exists() == true) {
				// A message up to MAXPOSTSIZE is renamed into a new posts directory as msg.dat. A
				// larger message, or a failed rename, sets savemsg to false and the original file
				// is deleted.
				if (fm.length() <= MAXPOSTSIZE) {
					File ndir = dirFromDig((BBytes) post.getPost().getSignedDigest().getDigest(), BaseDir.getPath() + File.separator + "posts");
					File nm = new File(ndir.getPath() + File.separator + "msg.dat");
					if (fm.renameTo(nm) == false) {
						savemsg = false;
					}
					// This is set even when the rename failed, but in that case the post is not
					// stored.
					post.getPost().setMessage(nm);
				} else {
					savemsg = false;
				}
				if (savemsg == false) {
					// delete the original message
					fm.delete();
				}
			} else {
				// If the message path does not exist, the post is dropped and no file is deleted.
				savemsg = false;
			}
		}
		
		// after the file has been saved to the correct filename then try to record a hole if there is one.
		if (savemsg == true) {
			
			// Get last post number from this one
			LastPostNumber lpn = getLast(post.getPost().getSignedDigest().getPeerIdentifier());
			// For the first post from a peer, the new record starts at PostNumber 0, so post 1
			// leaves no hole and post 3 leaves a hole from 1 to 2.
			if (lpn == null) {
				lpn = new LastPostNumber();
				lpn.Digest = post.getPost().getSignedDigest().getPeerIdentifier();
			}
			
			// Add a hole to the database for any missing posts.
			if ((lpn.PostNumber + 1) < post.getPost().getPostNumber()) {
				PostHoles ph = new PostHoles(lpn.PostNumber + 1, post.getPost().getPostNumber() - 1);
				ph.setPeerId(post.getPost().getSignedDigest().getPeerIdentifier());
				DB.store(ph);
				DB.commit();
			}
			// Older or repeated numbers leave the record unchanged.
			if (post.getPost().getPostNumber() > lpn.PostNumber) {
				lpn.PostNumber = post.getPost().getPostNumber();
				DB.store(lpn);
				DB.commit();
			}
			
			// Save the new post
			DB.store(post);
			DB.commit();
			
			// Every open hole for this peer, including one just created, is given the new number.
			// Holes that then report done are deleted, and the others are stored again with their
			// updated state.
			List<PostHoles> phl = getPeerPostHoles(post.getPost().getSignedDigest().getPeerIdentifier());
			Iterator<PostHoles> phi = phl.iterator();
			while (phi.hasNext()) {
				PostHoles ph = phi.next();
				ph.newPostReceived(post.getPost().getPostNumber());
				if (ph.isDone() == true) {
					DB.delete(ph);
				} else {
					DB.store(ph);
				}
				DB.commit();
			}
		}
		
	}

	/**
	 * Returns one page of the peer's posts, using indices page * pagesize up to (page + 1) *
	 * pagesize - 1, capped at the result size. For example, page 2 with size 10 takes indices 20
	 * to 29. Returns null when any link in the peer's digest chain is null.
	 */
	@Override
	public synchronized List<LocalPost> getPeerPosts(final Peer p, int page, int pagesize) {
		if (p == null) {
			return null;
		}
		if (p.getPeerKeysAndIdentity() == null) {
			return null;
		}
		if (p.getPeerKeysAndIdentity().getSignature() == null) {
			return null;
		}
		if (p.getPeerKeysAndIdentity().getSignature().getDigest() == null) {
			return null;
		}
		ObjectSet<LocalPost> os = DB.query(new Predicate<LocalPost>() {

			@Override
			public boolean match(LocalPost ep) {
				return (ep.getPost().getSignedDigest().getPeerIdentifier().equals(p.getPeerKeysAndIdentity().getSignature().getDigest()));
			}
			
		});
		
		// The HashSet drops duplicate entries and does not keep query order, so the order of the
		// returned list is not the order of the query.
		HashSet<LocalPost> h = new HashSet<LocalPost>();
		for (int idx = (page * pagesize); ((idx < ((page + 1) * pagesize)) && (idx < os.size())); idx++) {
			h.add(os.get(idx));
		}
		
		LinkedList<LocalPost> r = new LinkedList<LocalPost>();
		r.addAll(h);

		return r;
	}

	/**
	 * Returns the peer's posts whose post number lies from start to end inclusive; for example,
	 * start 3 and end 5 matches posts 3, 4 and 5. Returns null when any link in the peer's digest
	 * chain is null.
	 */
	@Override
	public synchronized List<LocalPost> getPeerPosts(final Peer p, final long start, final long end) {
		if (p == null) {
			return null;
		}
		if (p.getPeerKeysAndIdentity() == null) {
			return null;
		}
		if (p.getPeerKeysAndIdentity().getSignature() == null) {
			return null;
		}
		if (p.getPeerKeysAndIdentity().getSignature().getDigest() == null) {
			return null;
		}
		ObjectSet<LocalPost> os = DB.query(new Predicate<LocalPost>() {

			@Override
			public boolean match(LocalPost ep) {
				
				if ((ep.getPost().getSignedDigest().getPeerIdentifier().equals(p.getPeerKeysAndIdentity().getSignature().getDigest())) &&
						(start <= ep.getPost().getPostNumber()) &&
						(ep.getPost().getPostNumber() <= end)) {
					return true;
				}
				return false;
			}
			
		});
		
		HashSet<LocalPost> h = new HashSet<LocalPost>();
		h.addAll(os);
		
		LinkedList<LocalPost> r = new LinkedList<LocalPost>();
		r.addAll(h);

		return r;
	}

	/**
	 * Returns one page of the posts whose file reference digest equals dig, using the same index
	 * window as the paged getPeerPosts. Posts with no file reference never match.
	 */
	@Override
	public synchronized List<LocalPost> getFilePosts(final Object dig, int page, int pagesize) {
		if (dig == null) {
			return null;
		}
		
		ObjectSet<LocalPost> os = DB.query(new Predicate<LocalPost>() {

			@Override
			public boolean match(LocalPost ep) {
				Object ed = ep.getPost().getFileReferenceDigest();
				if (ed != null) {
					return ed.equals(dig);
				}
				return false;
			}
			
		});
		
		HashSet<LocalPost> h = new HashSet<LocalPost>();
		for (int idx = (page * pagesize); ((idx < os.size()) && (idx < ((page + 1) * pagesize))); idx++) {
			h.add(os.get(idx));
		}
		
		LinkedList<LocalPost> r = new LinkedList<LocalPost>();
		r.addAll(h);
		
		return r; 
	}

	/**
	 * Returns posts whose local date is on or after fromdate. Posts without a local date are
	 * skipped, and a null fromdate returns null.
	 */
	@Override
	public synchronized List<LocalPost> getPosts(final Date fromdate) {
		if (fromdate == null) {
			return null;
		}
		ObjectSet<LocalPost> os = DB.query(new Predicate<LocalPost>() {

			@Override
			public boolean match(LocalPost ep) {
				Date td = ep.getLocalDate();
				if (td != null) {
					if (fromdate.compareTo(td) <= 0) {
						return true;
					}
					return false;
				}
				return false;
			}
			
		});
		
		HashSet<LocalPost> h = new HashSet<LocalPost>();
		h.addAll(os);
		
		LinkedList<LocalPost> r = new LinkedList<LocalPost>();
		r.addAll(h);
		
		return r;
	}

	/**
	 * Builds a new, empty directory basedir/a/b/c/n from the digest bytes. a, b and c are the
	 * first three big-endian ints, each masked to 14 bits (0 to 16383). Ints that are missing stay
	 * 0, and fewer than four bytes makes the first getInt throw. Example: leading bytes 00 01 40
	 * 05 give 0x00014005 & 0x3FFF = 5.
	 */
	private File dirFromDig(BBytes b, String basedir) {
		
		byte[] bt = b.getBytes();
		ByteBuffer buf = ByteBuffer.wrap(bt);
		
		int d0n = buf.getInt() & 0x3FFF;
		int d1n = 0;
		if (buf.remaining() >= 4) {
			d1n = buf.getInt() & 0x3FFF;
		}
		int d2n = 0;
		if (buf.remaining() >= 4) {
			d2n = buf.getInt() & 0x3FFF;
		}
		
		// get an unused directory
		int val = 0;
		// n counts up from 0 to the first path that does not exist, so equal digests still get
		// separate directories. mkdirs then creates that path with its parents.
		File d = new File(basedir + File.separator + d0n + File.separator + d1n + File.separator + d2n + File.separator + val);
		while (d.exists() == true) {
			val++;
			d = new File(basedir + File.separator + d0n + File.separator + d1n + File.separator + d2n + File.separator + val);
		}
		d.mkdirs();
		
		return d;
	}
	
	/**
	 * Copies a shared file into a files directory as file.dat and stores its reference, unless a
	 * reference with the same unsigned digest already exists. A null link or a missing source file
	 * is logged and ignored. A source larger than MAXFILESIZE is deleted and no reference is
	 * stored.
	 */
	@Override
	public synchronized void saveFile(LocalFileReference ref) {
		if (ref == null) {
			System.out.println("ERROR: Ref is null.");
			return;
		}
		if (ref.getFileReference() == null) {
			System.out.println("ERROR: file ref is null.");
			return;
		}
		if (ref.getFileReference().getUnsignedDigest() == null) {
			System.out.println("ERROR: file digest is null.");
			return;
		}
		if (ref.getFileReference().getFile() == null) {
			System.out.println("ERROR: There is no file.");
			return;
		}
		if (ref.getFileReference().getFile().exists() == false) {
			System.out.println("ERROR: The file does not exist.");
			return;
		}
		
		ObjectSet<LocalFileReference> os = DB.query(new Predicate<LocalFileReference>() {

			@Override
			public boolean match(LocalFileReference ep) {
				return (ep.getFileReference().getUnsignedDigest().equals(ref.getFileReference().getUnsignedDigest()));
			}
			
		});
		if (os.size() == 0) {
			
			File f = ref.getFileReference().getFile();
			if (f != null) {
				if (f.exists() == true) {
					if (f.length() <= MAXFILESIZE) {
						
						File dir = dirFromDig((BBytes) ref.getFileReference().getUnsignedDigest(), BaseDir.getPath() + File.separator + "files");

						File sf = new File(dir.getPath() + File.separator + "file.dat");
						
						// The reference is pointed at the copy and stored only after the copy
						// succeeds. On IOException the stack trace is printed, nothing is stored,
						// and the created directory is left in place.
						try {
							FileUtils.copyFile(f, sf, true);
							ref.getFileReference().setFile(sf);
							
							DB.store(ref);
							DB.commit();
							
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					} else {
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * Returns the first reference whose unsigned digest equals dig, or null.
	 */
	@Override
	public synchronized LocalFileReference getFileReference(final Object dig) {
		if (dig == null) {
			return null;
		}
		
		ObjectSet<LocalFileReference> os = DB.query(new Predicate<LocalFileReference>() {

			@Override
			public boolean match(LocalFileReference ep) {
				return (ep.getFileReference().getUnsignedDigest().equals(dig));
			}
			
		});
		Iterator<LocalFileReference> i = os.iterator();
		if (i.hasNext()) {
			return i.next();
		}
		return null;
	}

	/**
	 * Pages over all references with the same index window as the paged post queries. Query order
	 * is kept because no set is used.
	 */
	@Override
	public synchronized List<LocalFileReference> getFileReferences(int page, int pagesize) {
		Query q = DB.query();
		q.constrain(LocalFileReference.class);
		ObjectSet<LocalFileReference> os = q.execute();
		LinkedList<LocalFileReference> r = new LinkedList<LocalFileReference>();
		for (int idx = (page * pagesize); ((idx < ((page + 1) * pagesize)) && (idx < os.size())); idx++) {
			r.add(os.get(idx));
		}
		return r;
	}

	/**
	 * Returns references whose local date is on or after fromdate.
	 */
	@Override
	public synchronized List<LocalFileReference> getFileReferences(final Date fromdate) {
		ObjectSet<LocalFileReference> os = DB.query(new Predicate<LocalFileReference>() {

			@Override
			public boolean match(LocalFileReference ep) {
				if (ep.getLocalDate().compareTo(fromdate) >= 0) {
					return true;
				}
				return false;
			}
			
		});
		LinkedList<LocalFileReference> r = new LinkedList<LocalFileReference>();
		r.addAll(os);
		return r;
	}

	@Override
	public synchronized void close() {
		DB.close();
	}

	/**
	 * Finds the LastPostNumber record for a peer identifier, or returns null. It is not
	 * synchronized itself and is called only from synchronized methods.
	 */
	private LastPostNumber getLast(final Object dig) {
		ObjectSet<LastPostNumber> os = DB.query(new Predicate<LastPostNumber>() {
			@Override
			public boolean match(LastPostNumber lp) {
				return lp.Digest.equals(dig);
			}
		});
		Iterator<LastPostNumber> i = os.iterator();
		if (i.hasNext()) {
			return i.next();
		}
		return null;
	}
	
	/**
	 * Returns the highest post number recorded for p, or null if savePost has stored no post from
	 * it. Every link in p's digest chain must be non-null.
	 */
	@Override
	public synchronized Long getLastPostNumber(Peer p) {
		LastPostNumber lpn = getLast(p.getPeerKeysAndIdentity().getSignature().getDigest());
		if (lpn != null) {
			return lpn.PostNumber;
		}
		return null;
	}

	/**
	 * Applies the same null-link checks as getPeerPosts, returning null on failure, then
	 * delegates.
	 */
	@Override
	public synchronized List<PostHoles> getPostHoles(Peer p) {
		if (p == null) {
			return null;
		}
		if (p.getPeerKeysAndIdentity() == null) {
			return null;
		}
		if (p.getPeerKeysAndIdentity().getSignature() == null) {
			return null;
		}
		if (p.getPeerKeysAndIdentity().getSignature().getDigest() == null) {
			return null;
		}
		return getPeerPostHoles(p.getPeerKeysAndIdentity().getSignature().getDigest());
	}
	
	/**
	 * Returns a new list, which is empty for a null digest. The lock is re-entrant, so savePost
	 * can call this while already holding it.
	 */
	private synchronized List<PostHoles> getPeerPostHoles(final Object dig) {
		LinkedList<PostHoles> r = new LinkedList<PostHoles>();
		if (dig == null) {
			return r;
		}
		ObjectSet<PostHoles> os = DB.query(new Predicate<PostHoles>() {

			@Override
			public boolean match(PostHoles lp) {
				return dig.equals(lp.getPeerId());
			}
			
		});
		r.addAll(os);
		return r;
	}

	/**
	 * Adds a BadPeer mark for p's digest once, and also stores p through savePeer, which replaces
	 * any stored copy with that digest. A peer that is already marked is left unchanged.
	 */
	@Override
	public synchronized void saveBadPeer(final Peer p) {
		if (p == null) {
			return;
		}
		if (p.getPeerKeysAndIdentity() == null) {
			return;
		}
		if (p.getPeerKeysAndIdentity().getSignature().getDigest() == null) {
			return;
		}
		
		ObjectSet<BadPeer> osa = DB.query(new Predicate<BadPeer>() {

			@Override
			public boolean match(BadPeer ep) {
				
				return (ep.Digest.equals(p.getPeerKeysAndIdentity().getSignature().getDigest()));
			}
			
		});
		if (osa.size() == 0) {
			BadPeer bp = new BadPeer();
			bp.Digest = p.getPeerKeysAndIdentity().getSignature().getDigest();
			DB.store(bp);
			DB.commit();
		
			// keep the peer record stored alongside its bad mark
			savePeer(p);
		}
	}

	/**
	 * The inverse of getPeerList: returns the stored Peers that have a mark. Marks with no
	 * matching stored Peer do not appear.
	 */
	@Override
	public synchronized List<Peer> listBadPeers() {
		Query q = DB.query();
		q.constrain(Peer.class);
		ObjectSet<Peer> os = q.execute();
		
		q = DB.query();
		q.constrain(BadPeer.class);
		ObjectSet<BadPeer> osa = q.execute();
		
		LinkedList<Peer> r = new LinkedList<Peer>();
		Iterator<Peer> i = os.iterator();
		while (i.hasNext()) {
			Peer p = i.next();
			
			boolean found = false;
			Iterator<BadPeer> i2 = osa.iterator();
			while (i2.hasNext() && found == false) {
				BadPeer bp = i2.next();
				if (p.getPeerKeysAndIdentity().getSignature().getDigest().equals(bp.Digest)) {
					found = true;
				}
			}
			
			if (found == true) {
				r.add(p);
			}
		}
		return r;
	}

	/**
	 * True when any BadPeer mark equals peerid.
	 */
	@Override
	public synchronized boolean isBadPeer(final Object peerid) {
		ObjectSet<BadPeer> osa = DB.query(new Predicate<BadPeer>() {

			@Override
			public boolean match(BadPeer ep) {
				
				return (ep.Digest.equals(peerid));
			}
			
		});
		if (osa.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes every mark equal to peerid, so getPeer and getPeerList can return that peer again.
	 */
	@Override
	public synchronized void removeBadPeer(final Object peerid) {
		ObjectSet<BadPeer> osa = DB.query(new Predicate<BadPeer>() {

			@Override
			public boolean match(BadPeer ep) {
				
				return (ep.Digest.equals(peerid));
			}
			
		});
		Iterator<BadPeer> i = osa.iterator();
		while (i.hasNext()) {
			BadPeer bp = i.next();
			DB.delete(bp);
		}
	}

	/**
	 * Removing a peer marks it as bad instead of deleting it. The Peer record stays stored but is
	 * hidden from getPeer and getPeerList.
	 */
	@Override
	public synchronized void removePeer(Peer peer) {
		saveBadPeer(peer);
	}
}
