/*
 * Generates RSA key pairs, writes and reads keys and signed digests on byte streams, and builds
 * SHA-512 digests of key sets, peer location data, posts and files. Each writer has a matching
 * reader that must handle the same fields in the same order, since the stream holds only the
 * bytes, one after another. To sign, a digest method produces bytes and signDigest wraps them,
 * with a peer identifier and an RSA PKCS#1 signature, in a SignedDigest. To verify, the caller
 * recomputes the digest from the same inputs and verifySignedDigest checks it against both the
 * stored digest and the decrypted signature.
 */
package org.aldenix.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class SecurityTools {


	/**
	 * Shared by every key generation in the process through generateKeyPair.
	 */
	public static SecureRandom Random = new SecureRandom();

	public static AsymmetricCipherKeyPair generateKeyPair()
	{
		// The arguments are, in order, public exponent, randomness source, key size in bits and
		// prime certainty, so each pair has a 2048-bit modulus.
		RSAKeyGenerationParameters parms = new RSAKeyGenerationParameters( BigInteger.valueOf( 65537 ), Random, 2048, 40);
		RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
		gen.init( parms );
		
		return gen.generateKeyPair();
	}
	
	public static void writeRSAPublicKey( RSAKeyParameters p, OutputStream fos ) throws IOException
	{
		// BigInteger.toByteArray gives two's-complement bytes, so the BigInteger(byte[])
		// constructor in readRSAPublicKey restores the same value; the exponent goes before the
		// modulus.
		byte[] exp = p.getExponent().toByteArray();
		byte[] mod = p.getModulus().toByteArray();
		
		FileUtils.writeBytes( fos, exp );
		FileUtils.writeBytes( fos, mod );
	}
	
	public static RSAKeyParameters readRSAPublicKey( InputStream fis ) throws IOException
	{
		byte[] exp = FileUtils.readBytes( fis );
		byte[] mod = FileUtils.readBytes( fis );
		
		// The false flag marks these parameters as a public key.
		RSAKeyParameters pub = new RSAKeyParameters( false, new BigInteger( mod ), new BigInteger( exp ) );
		return pub;
	}
	
	/**
	 * Writes all eight CRT fields; readRSAPrivateKey expects exactly this order: DP, DQ, private
	 * exponent, modulus, P, public exponent, Q, QInv.
	 */
	public static void writeRSAPrivateKey( RSAPrivateCrtKeyParameters p, OutputStream fos ) throws IOException
	{
		FileUtils.writeBytes( fos, p.getDP().toByteArray() );
		FileUtils.writeBytes( fos, p.getDQ().toByteArray() );
		FileUtils.writeBytes( fos, p.getExponent().toByteArray() );
		FileUtils.writeBytes( fos, p.getModulus().toByteArray() );
		FileUtils.writeBytes( fos, p.getP().toByteArray() );
		FileUtils.writeBytes( fos, p.getPublicExponent().toByteArray() );
		FileUtils.writeBytes( fos, p.getQ().toByteArray() );
		FileUtils.writeBytes( fos, p.getQInv().toByteArray() );
	}
	
	public static RSAPrivateCrtKeyParameters readRSAPrivateKey( InputStream fis ) throws IOException
	{
		byte[] dp = FileUtils.readBytes( fis );
		byte[] dq = FileUtils.readBytes( fis );
		byte[] exp = FileUtils.readBytes( fis );
		byte[] mod = FileUtils.readBytes( fis );
		byte[] p = FileUtils.readBytes( fis );
		byte[] pe = FileUtils.readBytes( fis );
		byte[] q = FileUtils.readBytes( fis );
		byte[] qi = FileUtils.readBytes( fis );
		
		// The constructor takes modulus, public exponent, private exponent, P, Q, DP, DQ, QInv, so
		// the values read above are passed in a different order than the one they were read in.
		RSAPrivateCrtKeyParameters priv = new RSAPrivateCrtKeyParameters( new BigInteger( mod ), 
				new BigInteger(pe), 
				new BigInteger( exp ), 
				new BigInteger( p ), 
				new BigInteger( q ), 
				new BigInteger( dp ), 
				new BigInteger( dq ), 
				new BigInteger( qi ) );
		
		return priv;
	}
	
	/**
	 * Encryption key first, then signing key; readPublicKeySet depends on this order.
	 */
	public static void writePublicKeySet( PublicKeySet k, OutputStream fos ) throws IOException
	{
		writeRSAPublicKey( (RSAKeyParameters) k.getPublicEncryptionKey(), fos );
		writeRSAPublicKey( (RSAKeyParameters) k.getPublicSigningKey(), fos );
	}
	
	public static PublicKeySet readPublicKeySet( InputStream fis ) throws IOException
	{
		PublicKeySet p = new PublicKeySet();
		p.setPublicEncryptionKey( readRSAPublicKey( fis ) );
		p.setPublicSigningKey( readRSAPublicKey( fis ) );
		
		return p;
	}
	
	/**
	 * Layout: digest bytes, one marker byte (2 when there is no peer identifier, 1 when identifier
	 * bytes follow), then signature bytes.
	 */
	public static void writeSignedDigest( SignedDigest s, OutputStream fos ) throws IOException
	{
		FileUtils.writeBytes( fos, ( (BBytes) s.getDigest() ).getBytes() );
		if ( s.getPeerIdentifier() == null )
		{
			fos.write( 2 );
		}
		else
		{
			fos.write( 1 );
			FileUtils.writeBytes( fos, ( (BBytes) s.getPeerIdentifier() ).getBytes() );
		}
		FileUtils.writeBytes( fos, ( (BBytes) s.getSignature() ).getBytes() );
	}
	
	public static SignedDigest readSignedDigest( InputStream fis ) throws IOException
	{
		SignedDigest s = new SignedDigest();
		s.setDigest( new BBytes( FileUtils.readBytes( fis ) ) );
		// Any marker other than 2 is taken to mean identifier bytes follow.
		int v = fis.read();
		if ( v == 2 )
		{
			s.setPeerIdentifier( null );
		}
		else
		{
			s.setPeerIdentifier( new BBytes( FileUtils.readBytes( fis ) ) );
		}
		
		s.setSignature( new BBytes(FileUtils.readBytes( fis ) ) );
		
		return s;
	}
	
	/**
	 * A signed key set is the plain key set followed by its signature, so readPublicKeySetSigned
	 * can reuse readPublicKeySet.
	 */
	public static void writePublicKeySetSigned( PublicKeySetSigned k, OutputStream fos ) throws IOException
	{
		writePublicKeySet( k, fos );
		writeSignedDigest( k.getSignature(), fos );
	}
	
	public static PublicKeySetSigned readPublicKeySetSigned( InputStream fis ) throws IOException
	{
		PublicKeySet p = readPublicKeySet ( fis );
		PublicKeySetSigned ps = new PublicKeySetSigned();
		ps.setPublicEncryptionKey( p.getPublicEncryptionKey() );
		ps.setPublicSigningKey( p.getPublicSigningKey() );
		ps.setSignature( readSignedDigest( fis ) );
		
		return ps;
	}
	
	
	/**
	 * Two private keys, encryption then signing, followed by the public key set; readKeySet reads
	 * them back in this order.
	 */
	public static void writeKeySet( KeySet k, OutputStream fos ) throws IOException
	{
		writeRSAPrivateKey( (RSAPrivateCrtKeyParameters) k.getPrivateEncryptionKey(), fos );
		writeRSAPrivateKey( (RSAPrivateCrtKeyParameters) k.getPrivateSigningKey(), fos );
		writePublicKeySet( k.getPublicKeySet(), fos );
	}
	
	public static KeySet readKeySet( InputStream fis ) throws IOException
	{
		KeySet k = new KeySet();
		k.setPrivateEncryptionKey( readRSAPrivateKey( fis ) );
		k.setPrivateSigningKey( readRSAPrivateKey( fis ) );
		k.setPublicKeySet( readPublicKeySet( fis ) );
		
		return k;
	}
	
	/**
	 * Feeds the exponent and then the modulus bytes into the digest without finishing it, so
	 * several keys can share one digest.
	 */
	public static void DigestRSAPublicKey( Digest dig, RSAKeyParameters pub )
	{
		byte[] encoded = pub.getExponent().toByteArray();
		dig.update( encoded, 0, encoded.length );
		encoded = pub.getModulus().toByteArray();
		dig.update( encoded, 0, encoded.length );
	}
	
	/**
	 * The result depends only on the two public keys, so verifyPublicKeySetSigned recomputes it
	 * from the received key set.
	 */
	public static byte[] digestPublicKey( PublicKeySet k )
	{
		SHA512Digest dig = new SHA512Digest();
		DigestRSAPublicKey( dig, (RSAKeyParameters) k.getPublicEncryptionKey() );
		DigestRSAPublicKey( dig, (RSAKeyParameters) k.getPublicSigningKey() );
		
		byte[] sig = new byte[ dig.getDigestSize() ];
		dig.doFinal( sig, 0 );
		return sig;
	}
	
	/**
	 * Signs by PKCS#1 v1.5 encryption of the raw digest under the private key; a 64-byte SHA-512
	 * digest fits within a 2048-bit (256-byte) block after padding.
	 */
	public static SignedDigest signDigest( byte[] dig, BBytes peerid, RSAPrivateCrtKeyParameters key )
	{
		SignedDigest s = new SignedDigest();
		
		RSAEngine eng = new RSAEngine();
		PKCS1Encoding enc = new PKCS1Encoding( eng );
		enc.init( true, key );
		
		try
		{
			// On this failure the stack trace is printed and the exception is rethrown unchecked,
			// so callers need no checked handling.
			byte[] sig = enc.processBlock( dig, 0, dig.length );
			
			s.setDigest( new BBytes( dig ) );
			s.setPeerIdentifier( peerid );
			s.setSignature( new BBytes( sig ) );
			
			return s;
		}
		catch ( InvalidCipherTextException e )
		{
			e.printStackTrace();
			throw new RuntimeException( e.getMessage() );
		}
	}
	
	/**
	 * Returns true only if the stored digest equals checkdig and the signature, decoded with the
	 * public key, also equals checkdig.
	 */
	public static boolean verifySignedDigest( SignedDigest s, byte[] checkdig, RSAKeyParameters pub )
	{
		// This cheap comparison runs first, so a mismatched stored digest never reaches the RSA
		// step.
		if ( !Arrays.equals( ((BBytes)s.getDigest()).getBytes(), checkdig ) )
		{
			return false;
		}
		
		RSAEngine eng = new RSAEngine();
		PKCS1Encoding enc = new PKCS1Encoding( eng );
		enc.init( false, pub );
		
		byte[] sig = ((BBytes)s.getSignature()).getBytes();
		
		try
		{
			// Any decoding failure, such as a wrong key or damaged padding, is printed and turned
			// into false instead of thrown.
			byte[] decsig = enc.processBlock( sig, 0, sig.length );
			return Arrays.equals( decsig, checkdig );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the 64-byte SHA-512 of the whole file.
	 */
	public static BBytes digestFile( File f ) throws IOException
	{
		SHA512Digest d = new SHA512Digest();
		digestFile( d, f );
		byte[] sig = new byte[ d.getDigestSize() ];
		d.doFinal( sig, 0 );
		
		return new BBytes( sig );
	}
	
	/**
	 * Adds the file contents to a digest the caller finishes, which lets digestPost mix file bytes
	 * with other fields.
	 */
	public static void digestFile( Digest d, File f ) throws IOException
	{
		FileInputStream fis = new FileInputStream( f );
		try
		{
			byte[] buf = new byte[ 1024 ];
			
			int len = fis.read( buf );
			// Reads 1024-byte chunks until read returns -1; a zero-length read adds nothing.
			while ( len != -1 )
			{
				if ( len > 0 )
				{
					d.update( buf, 0, len );
				}
				len = fis.read( buf );
			}
		}
		finally
		{
			fis.close();
		}
	}
	
	/**
	 * ByteBuffer writes big-endian, so the value 1 is added as seven zero bytes followed by 0x01.
	 */
	public static void digestLong( Digest d, long val )
	{
		byte[] b = new byte[8];
		ByteBuffer buf = ByteBuffer.wrap( b );
		buf.putLong( val );
		d.update( b, 0, b.length );
	}
	
	/**
	 * A null string adds no bytes at all; otherwise the UTF-16BE encoding is added, two bytes per
	 * character in the basic plane.
	 */
	public static void digestString( Digest d, String str )
	{
		if ( str != null )
		{
			byte[] strb = str.getBytes( Charset.forName("UTF-16BE")  );
			d.update( strb, 0, strb.length );
		}
	}
	
	/**
	 * Digest order is introduction, location, nickname, then update count; signing and checking
	 * must both use this order.
	 */
	public static BBytes digestPeerLocation( Peer p )
	{
		SHA512Digest d = new SHA512Digest();
		
		digestString( d, p.getIntroduction() );
		digestString( d, (String) p.getLocation() );
		digestString( d, p.getNickname() );
		digestLong( d, p.getUpdateCount() );
		
		byte[] sig = new byte[ d.getDigestSize() ];
		d.doFinal( sig, 0 );
		
		return new BBytes( sig );
	}
	
	/**
	 * Order: file reference digest, file contents, post number, one flag byte, then peer
	 * identifier; a missing reference, missing or non-regular file, or null identifier adds
	 * nothing.
	 */
	public static BBytes digestPost( Post p, BBytes peerid ) throws IOException
	{
		BBytes fr = (BBytes)p.getFileReferenceDigest();
		File f = (File)p.getMessage();
		long pnum = p.getPostNumber();
		
		SHA512Digest d = new SHA512Digest();
		
		if ( fr != null && fr.getBytes() != null )
		{
			d.update( fr.getBytes(), 0, fr.getBytes().length );
		}
		if ( f != null && f.exists() && f.isFile() )
		{
			digestFile( d, f );
		}
		
		digestLong( d, pnum );
		
		// One byte (1 or 0) records whether the poster has the file, so changing that flag changes
		// the digest.
		if ( p.isPosterHasFile() )
		{
			d.update( (byte)1 );
		}
		else
		{
			d.update( (byte) 0 );
		}
		
		if ( peerid != null )
		{
			d.update( peerid.getBytes(), 0, peerid.getBytes().length );
		}
		
		byte[] sig = new byte[ d.getDigestSize() ];
		d.doFinal( sig, 0 );
		
		return new BBytes( sig );
	}
	
	/**
	 * Stores the peer identifier inside the signed digest, so verifyPost can rebuild the same
	 * digest later.
	 */
	public static void signPost( Post p, BBytes peerid, RSAPrivateCrtKeyParameters key ) throws IOException
	{
		BBytes dig = digestPost( p, peerid );
		p.setSignedDigest( SecurityTools.signDigest( dig.getBytes(), peerid, key ) );
	}
	
	/**
	 * Takes the identifier from the post's own signed digest, so the digest matches signPost only
	 * if the same identifier was used.
	 */
	public static boolean verifyPost( Post p, RSAKeyParameters pub ) throws IOException
	{
		BBytes dig = digestPost( p, (BBytes)p.getSignedDigest().getPeerIdentifier() );
		return SecurityTools.verifySignedDigest( p.getSignedDigest(), dig.getBytes(), pub );
	}
	
	/**
	 * The signature covers only the two public keys; the peer identifier is carried in the
	 * SignedDigest but is not part of the signed bytes.
	 */
	public static PublicKeySetSigned signPublicKeySet( PublicKeySet k, BBytes peerid, RSAPrivateCrtKeyParameters key )
	{
		PublicKeySetSigned s = new PublicKeySetSigned();
		s.setPublicEncryptionKey(  k.getPublicEncryptionKey() );
		s.setPublicSigningKey( k.getPublicSigningKey() );
		byte[] dig = SecurityTools.digestPublicKey( k );
		s.setSignature( SecurityTools.signDigest( dig, peerid, key ) );

		return s;
	}

	/**
	 * A PublicKeySetSigned can be passed as a PublicKeySet here, so the digest is rebuilt from the
	 * keys it carries.
	 */
	public static boolean verifyPublicKeySetSigned( PublicKeySetSigned sk, RSAKeyParameters pubkey )
	{
		byte[] cdig = digestPublicKey( sk );
		return verifySignedDigest( sk.getSignature(), cdig, pubkey );
	}



}
