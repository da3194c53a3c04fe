/*
 * Builds fixed test objects from a seed number and compares them field by field, then round-trips
 * them through StorageImpl2. The builders nest: getPeer uses getPublicKeySetSigned and
 * getSignedDigest, which use getPublicKey and getBBytes, so the same seed always gives the same
 * values. test() starts from an emptied "tmp" directory, saves keys, peers, posts and file
 * references, and closes the store. It then reopens the store and checks each read path against
 * the originals with the *Equals helpers. Because the asserted result counts depend on that empty
 * start, the test must begin with deleteDir.
 */
package org.aldenix.test.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.junit.Assert;
import org.junit.Test;
import org.aldenix.db.FileReference;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.db.StorageImpl2;
import org.aldenix.security.KeySet;
import org.aldenix.security.PublicKeySet;
import org.aldenix.security.PublicKeySetSigned;
import org.aldenix.security.SecurityTools;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class StorageImplTest {

	/**
	 * The modulus is val and the exponent is val+1, so getPublicKey(205) gives modulus 205 and
	 * exponent 206, and a different seed gives different values.
	 */
	public static RSAKeyParameters getPublicKey(long val) {
		RSAKeyParameters pub = new RSAKeyParameters(false, BigInteger.valueOf(val), BigInteger.valueOf(val+1));
		return pub;
	}
	
	/**
	 * In the BouncyCastle argument order the values are modulus val, public exponent val+1,
	 * private exponent val+2, p val+3, q val+4, dP val+5, dQ val+6 and qInv val+7.
	 */
	public static RSAPrivateCrtKeyParameters getPrivateKey(long val) {
		RSAPrivateCrtKeyParameters priv = new RSAPrivateCrtKeyParameters(BigInteger.valueOf(val), BigInteger.valueOf(val+1), BigInteger.valueOf(val+2),
				BigInteger.valueOf(val+3), BigInteger.valueOf(val+4), BigInteger.valueOf(val+5), BigInteger.valueOf(val+6),
				BigInteger.valueOf(val+7));
		return priv;
	}
	
	/**
	 * Writes val as 8 big-endian bytes, the ByteBuffer default, so 410 becomes six zero bytes
	 * followed by 0x01 0x9A.
	 */
	public static BBytes getBBytes(long val) {
		byte[] b = new byte[8];
		ByteBuffer buf = ByteBuffer.wrap(b);
		buf.putLong(val);
		return new BBytes(b);
		
	}
	
	/**
	 * The offsets 400, 500 and 600 keep the three fields apart for one seed; for example, v=10
	 * gives digest 410, peer identifier 510 and signature 610.
	 */
	public static SignedDigest getSignedDigest(long v) {
		SignedDigest sd = new SignedDigest();
		sd.setDigest(getBBytes(400+v));
		sd.setPeerIdentifier(getBBytes(500+v));
		sd.setSignature(getBBytes(600+v));
		return sd;
	}

	/**
	 * The encryption key is seeded at v+200 and the signing key at v+300, so v=5 gives keys with
	 * moduli 205 and 305.
	 */
	public static PublicKeySetSigned getPublicKeySetSigned(long v) {
		PublicKeySetSigned pub = new PublicKeySetSigned();
		
		pub.setPublicEncryptionKey(getPublicKey(v+200));
		pub.setPublicSigningKey(getPublicKey(v+300));
		pub.setSignature(getSignedDigest(v));
		return pub;
	}
	
	/**
	 * No nickname or update count is set here, so peerEquals only compares whatever defaults Peer
	 * gives those fields; the same seed is used for both the identity signature and the location
	 * signature.
	 */
	public static Peer getPeer(long v) {
		Peer p = new Peer();
		p.setLocation("overhere"+v);
		p.setPeerKeysAndIdentity(getPublicKeySetSigned(v));
		p.setLocationSignature(getSignedDigest(v));
		return p;
	}

	/**
	 * The message file holds v as text. The signed digest uses 750+v and 650+v, with the peer
	 * identifier supplied by the caller. has is applied only when fileref is non-null.
	 */
	public static Post getPost(long v, BBytes peerid, BBytes fileref, boolean has) {
		Post p = new Post();
		p.setMessage(getFile(v));
		p.setPostNumber(v);
		SignedDigest dig = new SignedDigest();
		dig.setDigest(getBBytes(750+v));
		dig.setPeerIdentifier(peerid);
		dig.setSignature(getBBytes(650+v));
		if (fileref != null) {
			p.setFileReferenceDigest(fileref);
			p.setPosterHasFile(has);
		}
		p.setSignedDigest(dig);
		return p;
	}
	
	/**
	 * createTempFile picks a new name on each call, so two files built from the same id differ in
	 * path but not content; that is why the comparators digest the contents.
	 */
	public static File getFile(long id) {
		File tf = null;
		try {
			tf = File.createTempFile("blahblah", ".dat");
			tf.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tf);
			PrintWriter pw = new PrintWriter(fos);
			pw.println(id);
			pw.close();
		}catch(Exception e) {
			e.printStackTrace();
			Assert.fail("couldn't write test file.");
		}
		return tf;
	}
	
	/**
	 * The unsigned digest is getBBytes(id) and is not computed from the file, so lookups by digest
	 * use these 8-byte id values.
	 */
	public static FileReference getFileRef(long id) {
		FileReference ref = new FileReference();
		ref.setFile(getFile(id));
		ref.setUnsignedDigest(getBBytes(id));
		return ref;
	}
	
	/**
	 * The local date is id milliseconds after the epoch, which is why test() queries with values
	 * such as new Date(14).
	 */
	public static LocalPost getLocalPost(long id, BBytes peerid, BBytes fileref, boolean has) {
		LocalPost lp = new LocalPost();
		lp.setPost(getPost(id,peerid,fileref, has));
		lp.setLocalDate(new Date(id));
		return lp;
	}
	
	public static LocalFileReference getLocalFileReference(long id) {
		LocalFileReference lf = new LocalFileReference();
		lf.setFileReference(getFileRef(id));
		lf.setLocalDate(new Date(id));
		return lf;
	}
	
	/**
	 * Removes what earlier runs stored, so the asserted counts of posts, file references and peers
	 * hold.
	 */
	public void deleteDir(String path) {
		File  f = new File(path);
		FileUtils.deleteDir(f);
	}
	
	/**
	 * Both arguments must be RSAPrivateCrtKeyParameters or the cast throws. All eight CRT values
	 * are compared, and it returns false at the first mismatch.
	 */
	public static boolean RSAPrivateCrtKeyParametersEquals(Object obj0,Object obj1) {
		RSAPrivateCrtKeyParameters key0 = (RSAPrivateCrtKeyParameters)obj0;
		RSAPrivateCrtKeyParameters key1 = (RSAPrivateCrtKeyParameters)obj1;
		if (!key0.getDP().equals(key1.getDP())) return false;
		if (!key0.getDQ().equals(key1.getDQ())) return false;
		if (!key0.getExponent().equals(key1.getExponent())) return false;
		if (!key0.getModulus().equals(key1.getModulus())) return false;
		if (!key0.getP().equals(key1.getP())) return false;
		if (!key0.getPublicExponent().equals(key1.getPublicExponent())) return false;
		if (!key0.getQ().equals(key1.getQ())) return false;
		if (!key0.getQInv().equals(key1.getQInv())) return false;
		return true;
	}
	
	/**
	 * Compares both private keys and then both public keys of the key sets; the public key set's
	 * signature is not compared.
	 */
	public static boolean KeySetEquals(KeySet k0,KeySet k1) {
		if (!RSAPrivateCrtKeyParametersEquals(k0.getPrivateEncryptionKey(),k1.getPrivateEncryptionKey())) return false;
		if (!RSAPrivateCrtKeyParametersEquals(k0.getPrivateSigningKey(),k1.getPrivateSigningKey())) return false;
		PublicKeySet pks0 = k0.getPublicKeySet();
		PublicKeySet pks1 = k1.getPublicKeySet();
		if (!RSAKeyParametersEquals(pks0.getPublicEncryptionKey(),pks1.getPublicEncryptionKey())) return false;
		if (!RSAKeyParametersEquals(pks0.getPublicSigningKey(),pks1.getPublicSigningKey())) return false;
		return true;
	}

	/**
	 * Compares only the modulus and exponent; a wrong argument type throws ClassCastException.
	 */
	public static boolean RSAKeyParametersEquals(Object obj0,Object obj1) {
		RSAKeyParameters key0 = (RSAKeyParameters)obj0;
		RSAKeyParameters key1 = (RSAKeyParameters)obj1;
		if (!key0.getExponent().equals(key1.getExponent())) return false;
		if (!key0.getModulus().equals(key1.getModulus())) return false;
		return true;
	}
	
	/**
	 * The printed markers >6, >7 and >8 show which field differed first, checked in the order peer
	 * identifier, digest, signature.
	 */
	public static boolean signedDigEquals(SignedDigest p0sig,SignedDigest p1sig) {
		if (!p0sig.getPeerIdentifier().equals(p1sig.getPeerIdentifier())) {
			System.out.println(">6");
			return false;
		}
		if (!p0sig.getDigest().equals(p1sig.getDigest())) {
			System.out.println(">7");
			return false;
		}
		if (!p0sig.getSignature().equals(p1sig.getSignature())) {
			System.out.println(">8");
			return false;
		}
		return true;
	}
	
	/**
	 * Location and nickname are compared with null on either side handled. Then the public keys,
	 * the identity signature and the update count are compared. The location signature is not
	 * compared. Each printed marker names the failing check, except that a nickname null mismatch
	 * returns without printing one.
	 */
	public static boolean peerEquals(Peer peer0, Peer peer1) {
		if (peer0.getLocation() != null) {
			if (peer1.getLocation() == null) {
				System.out.println(">2");
				return false;
			}
			if (!peer0.getLocation().equals(peer1.getLocation())) {
				System.out.println(">1");
				return false;
			}
		}else {
			if (peer1.getLocation() != null) {
				System.out.println(">3");
				return false;
			}
		}
		if (peer0.getNickname() != null) {
			if (peer1.getNickname() == null){
				return false;				
			}
			if (!peer0.getNickname().equals(peer1.getNickname())) {
				System.out.println(">1.5");
				return false;
			}			
		}else {
			if (peer1.getNickname() != null) {
				return false;
			}
		}
		if (!RSAKeyParametersEquals(peer0.getPeerKeysAndIdentity().getPublicEncryptionKey(),peer1.getPeerKeysAndIdentity().getPublicEncryptionKey())) {
			System.out.println(">4");
			return false;
		}
		if (!RSAKeyParametersEquals(peer0.getPeerKeysAndIdentity().getPublicSigningKey(),peer1.getPeerKeysAndIdentity().getPublicSigningKey())) {
			System.out.println(">5");
			return false;
		}
		SignedDigest p0sig = peer0.getPeerKeysAndIdentity().getSignature();
		SignedDigest p1sig = peer1.getPeerKeysAndIdentity().getSignature();
		if (!signedDigEquals(p0sig, p1sig))return false;
		if(peer0.getUpdateCount() != peer1.getUpdateCount()) {
			System.out.println(">9");
			return false;
		}

		return true;		
	}
	
	/**
	 * Compares file contents through SecurityTools.digestFile, not File objects, so a stored copy
	 * at another path still matches. An IOException prints a stack trace and counts as unequal, as
	 * do differing unsigned digests or local dates.
	 */
	public static boolean fileRefEquals(LocalFileReference lf0,LocalFileReference lf1) {
		FileReference f0 = lf0.getFileReference();
		FileReference f1 = lf1.getFileReference();
		try {
			BBytes d0 = SecurityTools.digestFile(f0.getFile());
			BBytes d1 = SecurityTools.digestFile(f1.getFile());
			if(!d0.equals(d1)) return false;
		}catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		if (!f0.getUnsignedDigest().equals(f1.getUnsignedDigest())) return false;
		if (!lf0.getLocalDate().equals(lf1.getLocalDate())) return false;
		return true;
	}
	
	/**
	 * Checks the local date, the file reference digest (null on both sides counts as equal), the
	 * post number, a digest of the message file contents and the signed digest. getMessage must
	 * return a File, and posterHasFile is not compared.
	 */
	public static boolean postEquals(LocalPost lp0, LocalPost lp1) {
		if (!lp0.getLocalDate().equals(lp1.getLocalDate())) return false;
		Post post0 = lp0.getPost();
		Post post1 = lp1.getPost();
		if (post0.getFileReferenceDigest() != null) {
			if (post1.getFileReferenceDigest() == null) return false;
			if (!post0.getFileReferenceDigest().equals(post1.getFileReferenceDigest())) return false;
		}else {
			if (post1.getFileReferenceDigest() != null) return false;
		}
		if (post0.getPostNumber() != post1.getPostNumber()) return false;
		File f0 = (File) post0.getMessage();
		File f1 = (File) post1.getMessage();
		try {
			BBytes d0 = SecurityTools.digestFile(f0);
			BBytes d1 = SecurityTools.digestFile(f1);
			if (!d0.equals(d1)) return false;
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (!signedDigEquals(post0.getSignedDigest(), post1.getSignedDigest())) return false;
		return true;
	}
	
	@Test
	public void test() {
		// Starts from an empty store, because the counts asserted below (one post, two file
		// references, two peers) assume nothing else is stored.
		deleteDir("tmp");
		//create my keyset and my peer info
		KeySet ks = new KeySet();
		ks.setPrivateEncryptionKey(getPrivateKey(10));
		ks.setPrivateSigningKey(getPrivateKey(100));
		ks.setPublicKeySet(getPublicKeySetSigned(5));
		StorageImpl2 s = new StorageImpl2("tmp");
		s.saveMyKeySet(ks);
		Peer p = getPeer(10);
		p.setLocationSignature(getSignedDigest(10));
		// p is saved both as a listed peer and as my peer data; getPeerList must still return only
		// p and p13 later.
		s.savePeer(p);
		s.saveMyPeerData(p);

		// create one post, not linked to file, save it and close db
		LocalPost lp = getLocalPost(12, (BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest(), null, false);
		// The post's peer identifier is the digest of p's identity signature, getBBytes(410), and
		// the same value is used later to look up p. Its local date is 12.
		s.savePost(lp);
		// Closing and reopening makes the reads below come from stored data.
		s.close();
		
		//now reopen the storage
		s = new StorageImpl2("tmp");
		//are the peer and the post still there?
		Peer p2 = s.getPeer(p.getPeerKeysAndIdentity().getSignature().getDigest());
		Assert.assertTrue(peerEquals(p, p2));
		// Only one post (number 12) has been saved for p so far, so the 0-to-20 range must return
		// exactly that one.
		List<LocalPost> lp2lst = s.getPeerPosts(p2, 0, 20);
		Assert.assertEquals(1, lp2lst.size());
		LocalPost lp2 = lp2lst.get(0);
		Assert.assertTrue(postEquals(lp, lp2));
		
		// create the file reference we are going to link to a post.
		LocalFileReference lf0 = getLocalFileReference(73);
		// lf0 has local date 73 and unsigned digest getBBytes(73), which the later post lp0 refers
		// to.
		s.saveFile(lf0);
		
		// create another file reference that is 'not my file', with a later local date
		LocalFileReference  lf1 = getLocalFileReference(75);
		
		Peer p13 = getPeer(13); // the peer we are going to use in the post that's not the 'me peer' for the file reference that's 'not my file'
		s.savePeer(p13);
		// create a post by that peer referencing the second file
		LocalPost lp99 = getLocalPost(13, (BBytes) p13.getPeerKeysAndIdentity().getSignature().getDigest(),(BBytes) lf1.getFileReference().getUnsignedDigest(),false);
		// lp99 (date 13, has=false) is saved before lf1 itself, so storing a post that refers to
		// an unsaved file reference must work.
		s.savePost(lp99);
		// save the file.
		s.saveFile(lf1);
		
		
		//now create the post that goes with the first file reference..
		LocalPost lp0 = getLocalPost(14, (BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest(), (BBytes) lf0.getFileReference().getUnsignedDigest(), true);
		//save it
		s.savePost(lp0);
		
		// now close the storage again
		s.close();
		
		// re-open file system
		s = new StorageImpl2("tmp");
		
		//get post by localdate..
		List<LocalPost> lp3lst = s.getPosts(new Date(14));
		// Posts are dated 12, 13 and 14, and the date 14 query must return only lp0.
		Assert.assertEquals(lp3lst.size(),1);
		LocalPost lp3 = lp3lst.get(0);
		// equals?
		Assert.assertTrue(postEquals(lp0, lp3));
		
		// Get FileReference from LocalPost that goes with it.
		LocalFileReference lf3 = s.getFileReference(lp3.getPost().getFileReferenceDigest());
		// are file references still ok?
		Assert.assertTrue(fileRefEquals(lf0, lf3));
		
		// When we get by a fileref unsigneddig we get a post out. remember lp99?
		lp3lst = s.getFilePosts(lf1.getFileReference().getUnsignedDigest(), 0, 10);
		// Only lp99 refers to digest getBBytes(75), so exactly one post comes back.
		Assert.assertEquals(lp3lst.size(),1);
		lp3 = lp3lst.get(0);
		Assert.assertTrue(postEquals(lp3, lp99));
		
		//now find all the file references starting at 73, there should be two
		List<LocalFileReference> lf3list = s.getFileReferences(new Date(73));
		// The file references are dated 73 and 75, so a query from 73 must include both, the start
		// date included.
		Assert.assertEquals(lf3list.size(),2);
		//is one lf0?
		boolean onefound = false;
		boolean twofound = false;
		// Order is not assumed; each returned reference is matched against both originals.
		Iterator<LocalFileReference> i = lf3list.iterator();
		while (i.hasNext()) {
			LocalFileReference lf = i.next();
			if (fileRefEquals(lf, lf0)) {
				onefound = true;
			}
			if (fileRefEquals(lf, lf1)) {
				twofound = true;
			}
		}
		Assert.assertTrue(onefound);
		Assert.assertTrue(twofound);
		
		// get posts by foreign peer
		List<LocalPost> psts = s.getPeerPosts(p13, 0L, 100L);
		
		// psts was read before closing, and the checks below use only that list.
		s.close();
		
		//do the posts equal?
		Assert.assertEquals(psts.size(), 1);
		LocalPost lp99_2 = psts.get(0);
		Assert.assertTrue(postEquals(lp99,lp99_2));

		// get all file refs
		StorageImpl2 s2 = new StorageImpl2("tmp");
		// Reopened in a new instance; the 0-to-100 range covers both stored file references.
		List<LocalFileReference> allrefs = s2.getFileReferences(0, 100);
		//there should be two
		Assert.assertEquals(allrefs.size(), 2);
		//are they our files?
		onefound = false;
		twofound = false;
		i = allrefs.iterator();
		while (i.hasNext()) {
			LocalFileReference lf = i.next();
			if (fileRefEquals(lf, lf0)) {
				onefound = true;
			}
			if (fileRefEquals(lf, lf1)) {
				twofound = true;
			}
		}
		Assert.assertTrue(onefound);
		Assert.assertTrue(twofound);
		
		// get my keyset
		KeySet ks2 = s2.getMyKeySet();
		// The key set saved first must round-trip with all private CRT values and public key
		// values intact.
		Assert.assertTrue(KeySetEquals(ks, ks2));
		
		// get my peer data
		Peer mypeer = s2.getMyPeerData();
		Assert.assertTrue(peerEquals(mypeer, p));
		
		// get peers
		List<Peer> pl = s2.getPeerList();
		// Only p and p13 went through savePeer, and the list order is not assumed.
		Assert.assertEquals(pl.size(),2);
		boolean p0eq = false;
		boolean p1eq = false;
		Iterator<Peer> pi = pl.iterator();
		while (pi.hasNext()) {
			Peer u = pi.next();
			if (peerEquals(u, p)) p0eq = true;
			if (peerEquals(u, p13)) p1eq = true;
		}
		Assert.assertTrue(p0eq);
		Assert.assertTrue(p1eq);
		// Closes the second storage instance opened on "tmp".
		s2.close();
	}

}
