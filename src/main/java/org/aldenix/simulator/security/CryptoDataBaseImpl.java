package org.aldenix.simulator.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.security.CryptoDataBaseInterface;
import org.aldenix.security.KeySet;
import org.aldenix.security.PublicKeySet;
import org.aldenix.security.PublicKeySetSigned;
import org.aldenix.security.SignedDigest;

/**
 * Simulated crypto: keys, digests and signatures are Long values made by deterministic arithmetic
 * in place of RSA and SHA-512. Each key is one number that both signs and verifies, so a signature
 * verifies only with the key that made it. Digests cover the same parts as SecurityTools: public
 * keys for a peer's identity, introduction, location, nickname and update count for a location,
 * and file reference digest, message, number, has-file flag and peer id for a post.
 */
public class CryptoDataBaseImpl implements CryptoDataBaseInterface
{
  /**
   * Where every digest starts, so that data of zeros still gives a digest other than 0.
   */
  private static final long START = 0xCBF29CE484222325L;

  private long ID;

  /**
   * The node id makes the keys, so each node has its own.
   */
  public CryptoDataBaseImpl(long id)
  {
    ID = id;
  }

  /**
   * Folds one value into a digest.
   */
  private static long mix(long dig, long val)
  {
    long h = (dig ^ val) * 0x9E3779B97F4A7C15L;
    return h ^ (h >>> 29);
  }

  /**
   * Longs stand for themselves, other values for their hash code, null for 0.
   */
  private static long value(Object o)
  {
    if (o instanceof Long)
      return (Long) o;
    if (o == null)
      return 0;
    return o.hashCode();
  }

  private static long digestKeys(PublicKeySet k)
  {
    return mix(mix(START, value(k.getPublicEncryptionKey())), value(k.getPublicSigningKey()));
  }

  private static long digestLocation(Peer p)
  {
    long dig = mix(START, value(p.getIntroduction()));
    dig = mix(dig, value(p.getLocation()));
    dig = mix(dig, value(p.getNickname()));
    return mix(dig, p.getUpdateCount());
  }

  private static long digestPost(Post p, Object peerid)
  {
    long dig = mix(START, value(p.getFileReferenceDigest()));
    dig = mix(dig, value(p.getMessage()));
    dig = mix(dig, p.getPostNumber());
    dig = mix(dig, p.isPosterHasFile() ? 1 : 0);
    return mix(dig, value(peerid));
  }

  private static SignedDigest signDigest(long dig, Object peerid, Object key)
  {
    SignedDigest s = new SignedDigest();
    s.setDigest(dig);
    s.setPeerIdentifier(peerid);
    s.setSignature(mix(dig, (Long) key));
    return s;
  }

  /**
   * True when the signed digest is dig and its signature was made with key.
   */
  private static boolean verifyDigest(SignedDigest s, long dig, Object key)
  {
    if (s == null || !(key instanceof Long))
      return false;
    return s.getDigest().equals(dig) && s.getSignature().equals(mix(dig, (Long) key));
  }

  @Override
  public KeySet generateNewKeys()
  {
    PublicKeySet pub = new PublicKeySet();
    pub.setPublicEncryptionKey(mix(ID, 1));
    pub.setPublicSigningKey(mix(ID, 2));
    KeySet ks = new KeySet();
    ks.setPrivateEncryptionKey(pub.getPublicEncryptionKey());
    ks.setPrivateSigningKey(pub.getPublicSigningKey());
    ks.setPublicKeySet(pub);
    return ks;
  }

  /**
   * peerid is the signer's public signing key.
   */
  @Override
  public boolean verifyPeer(PublicKeySetSigned signedkeys, Object peerid)
  {
    if (signedkeys == null)
      return false;
    return verifyDigest(signedkeys.getSignature(), digestKeys(signedkeys), peerid);
  }

  @Override
  public boolean digEquals(Object a, Object b)
  {
    return a != null && a.equals(b);
  }

  /**
   * The identity is the digest of the public keys, and a self-signed peer carries it as its own
   * peer identifier.
   */
  @Override
  public void selfSignMyPeerId(Peer p, Object signingkey)
  {
    signPeer(p, signingkey, digestKeys(p.getPeerKeysAndIdentity()));
  }

  /**
   * Gives the peer a new signed key set, signed with the signer's key and identifier, and returns
   * the peer.
   */
  @Override
  public Peer signPeer(Peer p, Object signingkey, Object identifier)
  {
    PublicKeySetSigned s = new PublicKeySetSigned();
    s.setPublicEncryptionKey(p.getPeerKeysAndIdentity().getPublicEncryptionKey());
    s.setPublicSigningKey(p.getPeerKeysAndIdentity().getPublicSigningKey());
    s.setSignature(signDigest(digestKeys(s), identifier, signingkey));
    p.setPeerKeysAndIdentity(s);
    return p;
  }

  @Override
  public void signLocation(Peer p, Object signingkey)
  {
    Object id = null;
    if (p.getPeerKeysAndIdentity() != null && p.getPeerKeysAndIdentity().getSignature() != null)
      id = p.getPeerKeysAndIdentity().getSignature().getDigest();
    p.setLocationSignature(signDigest(digestLocation(p), id, signingkey));
  }

  @Override
  public boolean verifyLocation(Peer p, Object key)
  {
    return verifyDigest(p.getLocationSignature(), digestLocation(p), key);
  }

  @Override
  public boolean verifyPost(Post p, Object key)
  {
    if (p.getSignedDigest() == null)
      return false;
    return verifyDigest(p.getSignedDigest(), digestPost(p, p.getSignedDigest().getPeerIdentifier()), key);
  }

  /**
   * Signs the post in place and returns it.
   */
  @Override
  public Post signPost(Post post, Object signingkey, Object peerid)
  {
    post.setSignedDigest(signDigest(digestPost(post, peerid), peerid, signingkey));
    return post;
  }

  /**
   * Null when the file can't be read.
   */
  @Override
  public Object digestFile(File f)
  {
    try
    {
      long dig = START;
      byte[] b = Files.readAllBytes(f.toPath());
      for (int cnt = 0; cnt < b.length; cnt++)
        dig = mix(dig, b[cnt]);
      return dig;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
  }
}
