package org.aldenix.simulator.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.db.PostHoles;
import org.aldenix.db.StorageInterface;
import org.aldenix.security.KeySet;

/**
 * Storage kept in memory for one simulated node. Peers are found by identity digest, posts by
 * their peer's identity digest and post number. Only the files handed to saveFile are written,
 * as copies under dir/files. Not thread safe: the simulator runs in one thread.
 */
public class StorageImpl implements StorageInterface
{
  private File FileDir;
  private Peer MyPeerData;
  private KeySet MyKeySet;
  private Map<Object, Peer> Peers = new LinkedHashMap<>();
  private Map<Object, Peer> BadPeers = new HashMap<>();
  /**
   * In the order they were saved.
   */
  private List<LocalPost> Posts = new LinkedList<>();
  private List<LocalFileReference> FileReferences = new LinkedList<>();

  public StorageImpl(String dir)
  {
    FileDir = new File(dir, "files");
  }

  private static Object getDigest(Peer p)
  {
    if (p.getPeerKeysAndIdentity() == null || p.getPeerKeysAndIdentity().getSignature() == null)
      return null;
    return p.getPeerKeysAndIdentity().getSignature().getDigest();
  }

  /**
   * The peer's posts by post number.
   */
  private TreeMap<Long, LocalPost> getPostsOf(Object peerid)
  {
    TreeMap<Long, LocalPost> r = new TreeMap<>();
    Iterator<LocalPost> i = Posts.iterator();
    while (i.hasNext())
    {
      LocalPost lp = i.next();
      if (lp.getPost().getSignedDigest().getPeerIdentifier().equals(peerid))
        r.put(lp.getPost().getPostNumber(), lp);
    }
    return r;
  }

  /**
   * A zero-based page of the list. A page past the end is empty.
   */
  private static <T> List<T> getPage(List<T> l, int page, int pagesize)
  {
    List<T> r = new LinkedList<>();
    for (int cnt = page*pagesize; cnt < (page+1)*pagesize && cnt < l.size(); cnt++)
      r.add(l.get(cnt));
    return r;
  }

  /**
   * Kept as it is, and in the peer list too once it has an identity: own data may have no keys
   * yet.
   */
  @Override
  public void saveMyPeerData(Peer peer)
  {
    MyPeerData = peer;
    if (getDigest(peer) != null)
      savePeer(peer);
  }

  @Override
  public Peer getMyPeerData()
  {
    return MyPeerData;
  }

  @Override
  public void saveMyKeySet(KeySet keyset)
  {
    MyKeySet = keyset;
  }

  @Override
  public KeySet getMyKeySet()
  {
    return MyKeySet;
  }

  /**
   * Replaces any stored peer with the same identity digest.
   */
  @Override
  public void savePeer(Peer peer)
  {
    Peers.put(getDigest(peer), peer);
  }

  /**
   * Bad peers are not found.
   */
  @Override
  public Peer getPeer(Object peerid)
  {
    if (BadPeers.containsKey(peerid))
      return null;
    return Peers.get(peerid);
  }

  /**
   * A new list, which callers may add to. Bad peers are left out.
   */
  @Override
  public List<Peer> getPeerList()
  {
    List<Peer> r = new LinkedList<>();
    Iterator<Peer> i = Peers.values().iterator();
    while (i.hasNext())
    {
      Peer p = i.next();
      if (!BadPeers.containsKey(getDigest(p)))
        r.add(p);
    }
    return r;
  }

  /**
   * A post whose peer and number are already stored is ignored.
   */
  @Override
  public void savePost(LocalPost post)
  {
    if (!getPostsOf(post.getPost().getSignedDigest().getPeerIdentifier()).containsKey(post.getPost().getPostNumber()))
      Posts.add(post);
  }

  /**
   * Pages over the peer's posts by ascending post number.
   */
  @Override
  public List<LocalPost> getPeerPosts(Peer peer, int page, int pagesize)
  {
    return getPage(new LinkedList<>(getPostsOf(getDigest(peer)).values()), page, pagesize);
  }

  /**
   * Both bounds are inclusive.
   */
  @Override
  public List<LocalPost> getPeerPosts(Peer peer, long start, long end)
  {
    if (start > end)
      return new LinkedList<>();
    return new LinkedList<>(getPostsOf(getDigest(peer)).subMap(start, true, end, true).values());
  }

  @Override
  public List<LocalPost> getFilePosts(Object dig, int page, int pagesize)
  {
    List<LocalPost> r = new LinkedList<>();
    Iterator<LocalPost> i = Posts.iterator();
    while (i.hasNext())
    {
      LocalPost lp = i.next();
      if (dig != null && dig.equals(lp.getPost().getFileReferenceDigest()))
        r.add(lp);
    }
    return getPage(r, page, pagesize);
  }

  /**
   * Posts saved at fromdate or later.
   */
  @Override
  public List<LocalPost> getPosts(Date fromdate)
  {
    List<LocalPost> r = new LinkedList<>();
    Iterator<LocalPost> i = Posts.iterator();
    while (i.hasNext())
    {
      LocalPost lp = i.next();
      if (!lp.getLocalDate().before(fromdate))
        r.add(lp);
    }
    return r;
  }

  /**
   * Stores a copy of the file, named by its digest, once per digest. The reference then points at
   * the copy. If the copy fails, nothing is stored.
   */
  @Override
  public void saveFile(LocalFileReference ref)
  {
    Object dig = ref.getFileReference().getUnsignedDigest();
    if (getFileReference(dig) == null)
    {
      try
      {
        FileDir.mkdirs();
        File copy = new File(FileDir, dig.toString());
        Files.copy(ref.getFileReference().getFile().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ref.getFileReference().setFile(copy);
        FileReferences.add(ref);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  public LocalFileReference getFileReference(Object dig)
  {
    Iterator<LocalFileReference> i = FileReferences.iterator();
    while (i.hasNext())
    {
      LocalFileReference f = i.next();
      if (f.getFileReference().getUnsignedDigest().equals(dig))
        return f;
    }
    return null;
  }

  @Override
  public List<LocalFileReference> getFileReferences(int page, int pagesize)
  {
    return getPage(FileReferences, page, pagesize);
  }

  /**
   * Files saved at fromdate or later.
   */
  @Override
  public List<LocalFileReference> getFileReferences(Date fromdate)
  {
    List<LocalFileReference> r = new LinkedList<>();
    Iterator<LocalFileReference> i = FileReferences.iterator();
    while (i.hasNext())
    {
      LocalFileReference f = i.next();
      if (!f.getLocalDate().before(fromdate))
        r.add(f);
    }
    return r;
  }

  @Override
  public void close()
  {
  }

  @Override
  public Long getLastPostNumber(Peer peer)
  {
    TreeMap<Long, LocalPost> pm = getPostsOf(getDigest(peer));
    if (pm.isEmpty())
      return null;
    return pm.lastKey();
  }

  /**
   * The runs of numbers missing below the peer's last stored post; numbering starts at 1. For
   * example, posts 2, 3 and 6 give the holes 1..1 and 4..5.
   */
  @Override
  public List<PostHoles> getPostHoles(Peer peer)
  {
    List<PostHoles> r = new LinkedList<>();
    long next = 1;
    Iterator<Long> i = getPostsOf(getDigest(peer)).keySet().iterator();
    while (i.hasNext())
    {
      long num = i.next();
      if (num > next)
        r.add(new PostHoles(next, num-1));
      next = num+1;
    }
    return r;
  }

  @Override
  public void removePeer(Peer peer)
  {
    Peers.remove(getDigest(peer));
  }

  @Override
  public void saveBadPeer(Peer peer)
  {
    BadPeers.put(getDigest(peer), peer);
  }

  @Override
  public List<Peer> listBadPeers()
  {
    return new LinkedList<>(BadPeers.values());
  }

  @Override
  public boolean isBadPeer(Object peerid)
  {
    return BadPeers.containsKey(peerid);
  }

  @Override
  public void removeBadPeer(Object peerid)
  {
    BadPeers.remove(peerid);
  }
}
