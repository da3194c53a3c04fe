/*
 * Builds seeded test objects (keys, peers, posts, file references), compares them field by field,
 * and runs pairs of connection objects over local sockets to check the handshake, peer, post and
 * file requests, post sending, failed-file reports and closing. Each ComTestFixture acts as core,
 * database and crypto for one side. The tests fill its fields before connecting, sleep about a
 * second after each request, then read what it received. The tests bind the fixed ports 9899,
 * 9900, 9941 and 9942, so those ports must be free when they run.
 */
package org.aldenix.test.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.junit.Assert;
import org.junit.Test;
import org.aldenix.com.ComConnectionImpl;
import org.aldenix.com.ComPeerImpl;
import org.aldenix.com.ComPeerInterface;
import org.aldenix.com.SimpleConnector;
import org.aldenix.com.SimpleServerSocket;
import org.aldenix.db.FileReference;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.security.KeySet;
import org.aldenix.security.PublicKeySet;
import org.aldenix.security.PublicKeySetSigned;
import org.aldenix.security.SecurityTools;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class ComTest {
	/**
	 * Modulus is val and exponent is val+1 (for example val 205 gives 205 and 206), so each seed
	 * gives distinct but not real key values.
	 */
	public RSAKeyParameters getPublicKey(long val){
		RSAKeyParameters pub = new RSAKeyParameters(false,
                BigInteger.valueOf(val), BigInteger.valueOf(val + 1));
		return pub;
	}
	
	/**
	 * The constructor takes modulus, public exponent, private exponent, p, q, dP, dQ and qInv in
	 * that order, so seed 10 fills them with 10 through 17.
	 */
	public RSAPrivateCrtKeyParameters getPrivateKey(long val){
		RSAPrivateCrtKeyParameters priv = new RSAPrivateCrtKeyParameters(
                BigInteger.valueOf(val), BigInteger.valueOf(val + 1),
                BigInteger.valueOf(val + 2), BigInteger.valueOf(val + 3),
                BigInteger.valueOf(val + 4), BigInteger.valueOf(val + 5),
                BigInteger.valueOf(val + 6), BigInteger.valueOf(val + 7));
		return priv;
	}
	
	/**
	 * ByteBuffer writes big-endian by default, so seed 1 becomes seven zero bytes followed by
	 * 0x01, and distinct seeds give unequal BBytes.
	 */
	public BBytes getBBytes(long val){
		byte b[] = new byte[8];
		ByteBuffer buf = ByteBuffer.wrap(b);
		buf.putLong(val);
		return new BBytes(b);
	}
	
	/**
	 * The offsets 400, 500 and 600 keep the three fields apart for one seed (seed 10 gives 410,
	 * 510, 610). Test00 keys its peer maps by this digest, so each peer seed gives its own key.
	 */
	public SignedDigest getSignedDigest(long v){
		SignedDigest sd = new SignedDigest();
		sd.setDigest(getBBytes(400+v));
		sd.setPeerIdentifier(getBBytes(500+v));
		sd.setSignature(getBBytes(600+v));
		return sd;
	}
	
	/**
	 * The encryption key is seeded at v+200 and the signing key at v+300, so the two keys of one
	 * set always differ.
	 */
	public PublicKeySetSigned getPublicKeySetSigned(long v){
		PublicKeySetSigned pub = new PublicKeySetSigned();
		pub.setPublicEncryptionKey( getPublicKey(v+200));
		pub.setPublicSigningKey( getPublicKey(v+300));
		pub.setSignature( getSignedDigest(v) );
		return pub;
	}
	
	public Peer getPeer(long v){
		Peer p = new Peer();
		p.setLocation("overhere" + v);
		// The location signature reuses the same seeded digest as the identity signature.
		p.setPeerKeysAndIdentity( getPublicKeySetSigned(v) );
		p.setLocationSignature( getSignedDigest(v));
		return p;
	}
	
	/**
	 * The message is a fresh temp file holding v, and the digest and signature come from 750+v and
	 * 650+v. The has flag is only stored when fileref is non-null.
	 */
	public Post getPost(long v, BBytes peerid, BBytes fileref, boolean has){
		Post p = new Post();
		p.setMessage( getFile(v) );
		p.setPostNumber(v);
		SignedDigest dig = new SignedDigest();
			dig.setDigest(getBBytes(750+v));
			dig.setPeerIdentifier(peerid);
			dig.setSignature(getBBytes(650+v));
			if( fileref != null){
				p.setFileReferenceDigest(fileref);
				p.setPosterHasFile(has);
			}
		p.setSignedDigest(dig);
		return p;
	}
	
	/**
	 * Every call creates a new temp file, so two calls with the same id give different paths but
	 * identical contents. postEquals and fileRefEquals depend on that because they compare content
	 * digests.
	 */
	public File getFile(long id){
		File tf = null;
		try{
			tf = File.createTempFile("blahblah", ".dat");
			FileOutputStream fos = new FileOutputStream(tf);
			PrintWriter pw = new PrintWriter(fos);
			pw.println(id);
			pw.close();
		}catch(Exception e){
			e.printStackTrace();
			Assert.fail("couldn't write test file.");
		}
		return tf;
	}
	
	public FileReference getFileRef(long id){
		FileReference ref = new FileReference();
		ref.setFile(getFile(id));
		// The unsigned digest is just the 8-byte seed, not a digest of the file's contents.
		ref.setUnsignedDigest( getBBytes(id) );
		return ref;
	}
	
	public LocalPost getLocalPost(long id, BBytes peerid, BBytes fileref, boolean has ){
		LocalPost lp = new LocalPost();
		lp.setPost( getPost(id, peerid, fileref, has) );
		// The local date is the seed read as epoch milliseconds, so the same seed gives equal
		// dates.
		lp.setLocalDate( new Date( id ) );
		return lp;
	}
	
	public LocalFileReference getLocalFileReference(long id){
		LocalFileReference lf = new LocalFileReference();
		lf.setFileReference( getFileRef(id) );
		lf.setLocalDate( new Date( id ) );
		return lf;
	}
	
	public void deleteDir(String path){
		File f = new File( path );
		deleteDir( f );
	}
	
	/**
	 * Children are removed before their directory because File.delete does not remove a directory
	 * that still has entries.
	 */
	public void deleteDir(File f){
		if( f.exists() ){
			if( f.isDirectory() ){
				File fl[] = f.listFiles();
				for( int c = 0; c < fl.length; c++){
					deleteDir( fl[c] );
				}
			}
			f.delete();
		}
	}
	
	/**
	 * Both arguments are cast, so anything that is not an RSAPrivateCrtKeyParameters throws
	 * ClassCastException. All eight key parts must match.
	 */
	public static boolean RSAPrivateCrtKeyParametersEquals( Object first, Object second){
		RSAPrivateCrtKeyParameters firstKey = (RSAPrivateCrtKeyParameters) first;
		RSAPrivateCrtKeyParameters secondKey = (RSAPrivateCrtKeyParameters) second;
		if (!firstKey.getDP().equals(secondKey.getDP()))
			return false;
		if (!firstKey.getDQ().equals(secondKey.getDQ()))
			return false;
		if (!firstKey.getExponent().equals(secondKey.getExponent()))
			return false;
		if (!firstKey.getModulus().equals(secondKey.getModulus()))
			return false;
		if (!firstKey.getP().equals(secondKey.getP()))
			return false;
		if (!firstKey.getPublicExponent().equals(secondKey.getPublicExponent()))
			return false;
		if (!firstKey.getQ().equals(secondKey.getQ()))
			return false;
		if (!firstKey.getQInv().equals(secondKey.getQInv()))
			return false;
		return true;
	}
	
	/**
	 * Compares both private keys and then the two public keys. The public set's signature is not
	 * compared.
	 */
	public static boolean KeySetEquals(KeySet first, KeySet second) {
		if (!ComTest.RSAPrivateCrtKeyParametersEquals(
				first.getPrivateEncryptionKey(),
				second.getPrivateEncryptionKey()))
			return false;
		if (!ComTest.RSAPrivateCrtKeyParametersEquals(
				first.getPrivateSigningKey(),
				second.getPrivateSigningKey()))
			return false;
		
		PublicKeySet firstPublic = first.getPublicKeySet();
		PublicKeySet secondPublic = second.getPublicKeySet();
		
		if( !RSAKeyParametersEquals( firstPublic.getPublicEncryptionKey(), secondPublic.getPublicEncryptionKey()))
			return false;
		
		if( !RSAKeyParametersEquals( firstPublic.getPublicSigningKey(), secondPublic.getPublicSigningKey()))
			return false;
		
		return true;
	}

	/**
	 * Only exponent and modulus are compared, so a private and a public key with the same numbers
	 * count as equal.
	 */
	public static boolean RSAKeyParametersEquals(Object first, Object second) {
		RSAKeyParameters firstKey = (RSAKeyParameters) first;
		RSAKeyParameters secondKey = (RSAKeyParameters) second;
		
		if (!firstKey.getExponent().equals(secondKey.getExponent()))
			return false;
		if (!firstKey.getModulus().equals(secondKey.getModulus()))
			return false;
		
		return true; 
	}
	
	/**
	 * The printed markers >6, >7 and >8 show which field was the first to differ.
	 */
	public static boolean signedDigEquals( SignedDigest p0sig, SignedDigest p1sig ){
		if (!p0sig.getPeerIdentifier().equals(p1sig.getPeerIdentifier()))
		{
			System.out.println(">6");
			return false;

		}
		if (!p0sig.getDigest().equals(p1sig.getDigest()))
		{
			System.out.println(">7");
			return false;
		}
		if (!p0sig.getSignature().equals(p1sig.getSignature()))
		{
			System.out.println(">8");
			return false;
		}
		return true;
	}
	
	/**
	 * Location and nickname count as equal when both are null and unequal when only one is.
	 * Introduction and location signature are not compared. A nickname mismatch caused by null
	 * returns without a marker.
	 */
	public static boolean peerEquals(Peer p0, Peer p1) {
		if(p0.getLocation()!=null){
			if (p1.getLocation() == null){
				System.out.println(">2");
				return false;
			}
			if (!p0.getLocation().equals(p1.getLocation())) 
			{
				System.out.println(">1");
				return false;
			}
		}else if (p1.getLocation() != null)
		{
			System.out.println(">3");
			return false;
		}

		if (p0.getNickname() != null) {
			if (p1.getNickname() == null)
				return false;
			if (!p0.getNickname().equals(p1.getNickname()))
			{
				System.out.println(">1.5");
				return false;
			}
		}else if (p1.getNickname() != null)
		{
			return false;
		}
		if (!ComTest.RSAKeyParametersEquals(p0.getPeerKeysAndIdentity()
				.getPublicEncryptionKey(), p1.getPeerKeysAndIdentity()
				.getPublicEncryptionKey()))
		{
			System.out.println(">4");
			return false;
		}
		if (!ComTest.RSAKeyParametersEquals(p0.getPeerKeysAndIdentity()
				.getPublicSigningKey(), p1.getPeerKeysAndIdentity()
				.getPublicSigningKey()))
		{
			System.out.println(">5");
			return false;
		}
		SignedDigest p0sig = p0.getPeerKeysAndIdentity().getSignature();
		SignedDigest p1sig = p1.getPeerKeysAndIdentity().getSignature();
		if( !ComTest.signedDigEquals( p0sig, p1sig ) )
			return false;
		if (p0.getUpdateCount() != p1.getUpdateCount())
		{
			System.out.println(">9");
			return false;
		}
		return true;
	}


	/**
	 * Files are compared by content digest, so two temp files holding the same text match. An
	 * IOException while reading counts as unequal.
	 */
	public static boolean fileRefEquals( LocalFileReference lf0, LocalFileReference lf1 ){
		FileReference f0 = lf0.getFileReference();
		FileReference f1 = lf1.getFileReference();
		try {
			BBytes d0 = SecurityTools.digestFile( f0.getFile() );
			BBytes d1 = SecurityTools.digestFile( f1.getFile() );
			
			if( !d0.equals(d1) )
				return false;
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if( !f0.getUnsignedDigest().equals( f1.getUnsignedDigest() ) )
			return false;
		if( !lf0.getLocalDate().equals(lf1.getLocalDate()) )
			return false;
		return true;
	}
	
	
	public static boolean postEquals( LocalPost lp0, LocalPost lp1 ){
		if( !lp0.getLocalDate().equals(lp1.getLocalDate()) )
			return false;
		return postEquals( lp0.getPost(), lp1.getPost() );
	}
	
	/**
	 * The file reference digest is compared null-aware. Whether the poster has the file is not
	 * compared.
	 */
	public static boolean postEquals( Post p0, Post p1){
		if( p0.getFileReferenceDigest() != null ){
			if( p1.getFileReferenceDigest() == null )
				return false;
			if( !p0.getFileReferenceDigest().equals( p1.getFileReferenceDigest() ))
				return false;
		}else if( p1.getFileReferenceDigest() != null )
			return false;
		if( p0.getPostNumber() != p1.getPostNumber() )
			return false;
		// The message is cast to File, so the check fails with ClassCastException for any other
		// message type.
		File f0 = (File)p0.getMessage();
		File f1 = (File)p1.getMessage();
		try {
			BBytes d0 = SecurityTools.digestFile( f0 );
			BBytes d1 = SecurityTools.digestFile( f1 );
			if( !d0.equals( d1 ) )
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if( !signedDigEquals( p0.getSignedDigest(), p1.getSignedDigest() ) )
			return false;
		return true;
	}	
	
	/**
	 * f0 serves as p0 and knows p0 and p2 to p5 but not p1. f1 runs as p1 and knows only p0. The
	 * first dial is expected to be refused, and the second succeeds once f0 knows p1.
	 */
	@Test
	public void Test00() throws IOException {
		//setup peer info
		KeySet ks = new KeySet();
			ks.setPrivateEncryptionKey( getPrivateKey(10) );
			ks.setPrivateSigningKey( getPrivateKey(100) );
			ks.setPublicKeySet( getPublicKeySetSigned(5) );
		ComTestFixture f0 = new ComTestFixture();
		ComTestFixture f1 = new ComTestFixture();
		
		//construct test peers
		Peer p1 = getPeer(11);
		Peer p2 = getPeer(12);
		Peer p3 = getPeer(13);
		Peer p4 = getPeer(14);
		Peer p5 = getPeer(15);
		Peer p0 = getPeer(10);
		
		//construct file reference digests
		FileReference fr0 = getFileRef(101);
		
		//construct posts
		Post pt0 = getPost(512,(BBytes)p0.getPeerKeysAndIdentity().getSignature().getDigest(),null,false);
		Post pt1 = getPost(513,(BBytes)p0.getPeerKeysAndIdentity().getSignature().getDigest(),null,false);
		Post pt2 = getPost(514,(BBytes)p0.getPeerKeysAndIdentity().getSignature().getDigest(),null,false);
		Post pt3 = getPost(515,(BBytes)p0.getPeerKeysAndIdentity().getSignature().getDigest(),null,false);
		
		f0.MyPeer = p0;
		f0.MyKeySet = ks;
		f0.Peers.put(
				(BBytes)p0.getPeerKeysAndIdentity().getSignature().getDigest(), 
				p0);
		f0.Peers.put( 
				(BBytes)p2.getPeerKeysAndIdentity().getSignature().getDigest(), 
				p2);
		f0.Peers.put( 
				(BBytes)p3.getPeerKeysAndIdentity().getSignature().getDigest(), 
				p3);
		f0.Peers.put( 
				(BBytes)p4.getPeerKeysAndIdentity().getSignature().getDigest(), 
				p4);
		f0.Peers.put( 
				(BBytes)p5.getPeerKeysAndIdentity().getSignature().getDigest(), 
				p5);
		// f0 answers a file request with fr0's digest, a post request with four posts, and a peer
		// request with p1 to p4.
		f0.ProcessFileReturn = fr0.getUnsignedDigest();
		f0.ProcessPostReturn  = true;
		f0.PostReturn = new LinkedList<Post>();
			f0.PostReturn.add( pt0 );
			f0.PostReturn.add( pt1 );
			f0.PostReturn.add( pt2 );
			f0.PostReturn.add( pt3 );
		f0.PeerReturn = new LinkedList<Peer>();
			f0.PeerReturn.add( p1 );
			f0.PeerReturn.add( p2 );
			f0.PeerReturn.add( p3 );
			f0.PeerReturn.add( p4 );
		f0.ReturnFile = fr0.getFile();
		f0.Challenge = getBBytes( 2329 );
		f0.Verified = true;
		SignedDigest sg0 = new SignedDigest();
			sg0.setDigest( f0.Challenge );
			sg0.setPeerIdentifier( null );
			sg0.setSignature( f0.Challenge );
		f0.SignedChallenge = sg0;

		// f1 gets the same challenge setup as f0: one 8-byte challenge used as both digest and
		// signature, a null peer identifier, and Verified true.
		f1.Challenge = getBBytes( 2329 );
		f1.Verified = true;
		SignedDigest sg1 = new SignedDigest();
			sg1.setDigest( f1.Challenge );
			sg1.setPeerIdentifier( null );
			sg1.setSignature( f1.Challenge );
		f1.SignedChallenge = sg1;
		f1.MyPeer = p1;
		f1.MyKeySet = ks;
		f1.Peers.put(
				(BBytes)p0.getPeerKeysAndIdentity().getSignature().getDigest(), 
				p0);
		
		SimpleServerSocket server0 = new SimpleServerSocket( new ServerSocket(9899) );
		SimpleConnector con0 = new SimpleConnector( false, "", 0 );
		ComConnectionImpl comcon0 = new ComConnectionImpl( 
				f0, f0, f0, f0, "tmp0", server0, con0, false );
		// p0's location is set after its server is built but before comcon1 dials p0. f1.Peers
		// holds this same object, so it sees the address too.
		p0.setLocation( "localhost:9899" );
		
		SimpleServerSocket server1 = new SimpleServerSocket( new ServerSocket(9900) );
		SimpleConnector con1 = new SimpleConnector( false, "", 0 );
		ComConnectionImpl comcon1 = new ComConnectionImpl( 
				f1, f1 , f1, f1, "tmp1", server1, con1, false );
		p1.setLocation( "localhost:9900" );
		ComPeerInterface c0 = comcon1.getComPeerInterface(p0);
		// Both servers and the connection are closed however the test ends, so their ports are free
		// again.
		try {
		
			try {
				Thread.sleep( 1000 );
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// The dial may give back null. If it does not, the connection must not be ok, because
			// f0 does not know p1 yet.
			if( c0 != null )
				Assert.assertEquals( c0.isOk(), false );

			// f0 recorded the unknown caller as a signature request, and that request must
			// describe p1.
			Assert.assertTrue( ComTest.peerEquals( f0.SignatureRequest, p1 ) );
			f0.Peers.put(
					(BBytes)p1.getPeerKeysAndIdentity().getSignature().getDigest(), 
					p1);
			// The redial now reaches a server that knows p1, so the handshake is expected to
			// complete.
			c0= comcon1.getComPeerInterface(p0);
		
			try {
				Thread.sleep( 1000 );
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			//verify we connected
			Assert.assertEquals( c0.getPendingRequests(), 0L );
			Assert.assertTrue( c0.isOk() );
			Peer rp0 = c0.getPeer();
			System.out.println("BLAH: " + rp0.getIntroduction() );
			System.out.println("BLAH: " + rp0.getUpdateCount() );
			System.out.println("BLAH: " + rp0.getLocation() );
			System.out.println("BLAH: " + rp0.getNickname() );
			System.out.println("BLAH: " + rp0.getPeerKeysAndIdentity().getSignature().getDigest() );
			// The peer received over the wire must equal p0, including the location set above.
			Assert.assertTrue( ComTest.peerEquals( p0 , rp0 ));
		
			c0.requestPeers();
		
			try {
				Thread.sleep( 1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			//test if requestPeers() worked from c0 and caught in f1
			Assert.assertEquals( f1.ReceivedPeers.size(), 4L );
		
			// The range names only posts 513 and 514, yet four are expected below, which is the
			// size of f0.PostReturn.
			c0.requestPosts( p0.getPeerKeysAndIdentity().getSignature().getDigest(), 513, 514 );
		
			try {
				Thread.sleep( 1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Assert.assertEquals( f1.ReceivedPosts.size(), 4L );
		
			c0.requestsFile( fr0.getUnsignedDigest() );
		
			try {
				Thread.sleep( 1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// The received file is matched by content digest, since it arrives at a different
				// path.
				BBytes d0 = SecurityTools.digestFile( f1.ReceivedFile );
				BBytes d1 = SecurityTools.digestFile( fr0.getFile() );
				Assert.assertEquals( d0 ,d1 );
			} catch (Exception e) {
				e.printStackTrace();
				Assert.fail();
			}
		
			// Sending goes from f1's side to f0, so f0's ReceivedPosts must now hold just pt2.
			c0.sendPost(pt2);
		
			try {
				Thread.sleep( 1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			Assert.assertEquals( f0.ReceivedPosts.size(), 1L );
			Assert.assertTrue( ComTest.postEquals( f0.ReceivedPosts.get(0), pt2 ) );
			// a missing file on the serving side must be reported as a failed file request
			f0.ReturnFile = null;
			c0.requestsFile( fr0.getUnsignedDigest() );
		
			try {
				Thread.sleep( 1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The failure report carries the connected peer's identity digest and the requested
			// file digest.
			Assert.assertEquals( f1.FileFailed.ConPeer, p0.getPeerKeysAndIdentity().getSignature().getDigest() );
			Assert.assertEquals( f1.FileFailed.FileDig, fr0.getUnsignedDigest() );
		} finally {
			// c0 is null-checked because the first dial is allowed to return null.
			if( c0 != null )
				c0.Close();
			comcon0.Close();
			comcon1.Close();
		}
	}
	
	/**
	 * A sender that goes away before the announced length has arrived ends the read with an
	 * error, not with a wait that never ends.
	 */
	@Test( timeout = 10000, expected = IOException.class )
	public void fileCutShortEndsTheRead() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The length prefix announces 10 bytes but only 3 follow, so the stream ends early. The
		// timeout fails the test if the read hangs.
		FileUtils.writeLong( 10, os );
		os.write( new byte[ 3 ] );
		File f = File.createTempFile( "cutshort", ".dat" );
		f.deleteOnExit();
		FileUtils.readFile( new ByteArrayInputStream( os.toByteArray() ), f );
	}
	
	/**
	 * Fills f as the core, database and crypto of peer me, which knows the given peers. It answers
	 * a request for peers with none and has no file.
	 */
	private ComTestFixture fixture(ComTestFixture f, Peer me, Peer... known) {
		f.MyPeer = me;
		for (Peer p : known)
			f.Peers.put((BBytes) p.getPeerKeysAndIdentity().getSignature().getDigest(), p);
		f.PeerReturn = new LinkedList<Peer>();
		f.Challenge = getBBytes(2329);
		f.Verified = true;
		SignedDigest sg = new SignedDigest();
		sg.setDigest(f.Challenge);
		sg.setSignature(f.Challenge);
		// The signed challenge's peer identifier is left unset here.
		f.SignedChallenge = sg;
		return f;
	}
	
	/**
	 * The threads that run the sending side of a connection.
	 */
	private static Set<Thread> outgoingThreads() {
		// Returns a snapshot of the threads running OutgoingThread.run at the moment of the call.
		// Threads that start later are not included.
		Set<Thread> r = new HashSet<Thread>();
		for (Map.Entry<Thread,StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement s : e.getValue())
				if (s.getClassName().equals("org.aldenix.com.ComPeerImpl$OutgoingThread") && s.getMethodName().equals("run"))
					r.add(e.getKey());
		return r;
	}
	
	/**
	 * The location we dial answers as a peer we know, but not the one we meant: the connection ends.
	 */
	@Test
	public void connectionToAnotherPeerEnds() throws Exception {
		Peer me = getPeer(31);
		Peer there = getPeer(30);
		Peer meant = getPeer(32);
		// f1 knows meant at port 9941, but the server listening there runs as there, so the
		// handshake reaches the wrong known peer.
		meant.setLocation("localhost:9941");
		ComTestFixture f0 = fixture(new ComTestFixture(), there, me);
		ComTestFixture f1 = fixture(new ComTestFixture(), me, there, meant);
		ComConnectionImpl server = new ComConnectionImpl(f0, f0, f0, f0, "tmp0",
				new SimpleServerSocket(new ServerSocket(9941)), new SimpleConnector(false, "", 0), false);
		// Building a ComPeerImpl dials the peer's location right away. The test then waits for the
		// handshake before checking.
		ComPeerImpl c = new ComPeerImpl(f1, f1, f1, f1, meant, new File("tmp1"), new SimpleConnector(false, "", 0));
		Thread.sleep(1000);
		Assert.assertFalse(c.isOk());
		server.Close();
	}
	
	/**
	 * A file the other side lacks fails once, and closing ends the sending threads of both ends.
	 */
	@Test
	public void requestsAndCloseOfAConnection() throws Exception {
		Peer me = getPeer(21);
		Peer there = getPeer(20);
		there.setLocation("localhost:9942");
		// A one-element array lets the anonymous fixture increment a counter the test can read.
		final int[] filesfailed = {0};
		ComTestFixture f0 = fixture(new ComTestFixture(), there, me);
		ComTestFixture f1 = fixture(new ComTestFixture() {
			public void requestFileFailed(Object conpeer, Object filedig) {
				filesfailed[0]++;
			}
		}, me, there);
		// Taking the snapshot before building the connections lets removeAll leave only the
		// sending threads this test started.
		Set<Thread> before = outgoingThreads();
		ComConnectionImpl server = new ComConnectionImpl(f0, f0, f0, f0, "tmp0",
				new SimpleServerSocket(new ServerSocket(9942)), new SimpleConnector(false, "", 0), false);
		ComPeerImpl c = new ComPeerImpl(f1, f1, f1, f1, there, new File("tmp1"), new SimpleConnector(false, "", 0));
		Thread.sleep(1000);
		// f0's fixture never set a return file, so this request must fail exactly once.
		c.requestsFile(getBBytes(77));
		Thread.sleep(1000);
		Assert.assertEquals(1, filesfailed[0]);
		Set<Thread> ours = outgoingThreads();
		ours.removeAll(before);
		c.Close();
		// Closing must not report a second failure for the same request.
		Assert.assertEquals(1, filesfailed[0]);
		for (Thread t : ours) {
			// Each sending thread gets up to two seconds to finish after Close.
			t.join(2000);
			Assert.assertFalse(t.isAlive());
		}
		server.Close();
	}
}
