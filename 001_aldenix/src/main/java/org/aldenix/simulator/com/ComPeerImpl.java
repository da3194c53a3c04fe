package org.aldenix.simulator.com;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.aldenix.com.ComPeerInterface;
import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.core.CoreComInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.DataBaseComInterface;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.utilities.Cloning;

// This is the client side and the interface used by each instance in the Core
// It communicates with the remote end through its "ConnectedTo" link

public class ComPeerImpl implements ComPeerInterface, ConnectionUpdateInterface {
  /**
   * Every instance registers itself here when constructed; StepProcess steps them and drops the
   * closed ones.
   */
  public static List<ComPeerImpl> PeerConnections = new LinkedList<ComPeerImpl>();

  public static void StepProcess() {
    // Steps a snapshot, so instances created during this pass wait for the next one.
    List<ComPeerImpl> copylist = new LinkedList<ComPeerImpl>();
    copylist.addAll(PeerConnections);
    Iterator<ComPeerImpl> i = copylist.iterator();
    while(i.hasNext()) {
      ComPeerImpl c = i.next();
      c.Process();
    }

    // Closed connections are removed only after every instance has been stepped.
    i = PeerConnections.iterator();
    while(i.hasNext()) {
      ComPeerImpl c = i.next();
      if (!c.isOk()) {
        i.remove();
      }
    }

  }


  // The Core that is interfaced to (which uses this)
  public CoreComInterface Core;
  public ComPeerImpl ConnectedTo;

  // A list of pending requests
  public ConcurrentLinkedQueue<PeerRequestQueueEntry> PeerRequests = new ConcurrentLinkedQueue<PeerRequestQueueEntry>();
  public ConcurrentLinkedQueue<PostRequestQueueEntry> PostRequests = new ConcurrentLinkedQueue<PostRequestQueueEntry>();
  public ConcurrentLinkedQueue<FileRequestQueueEntry> FileRequests = new ConcurrentLinkedQueue<FileRequestQueueEntry>();
  public ConcurrentLinkedQueue<Post> SentPosts = new ConcurrentLinkedQueue<Post>();

  // A list of pending returns
  public ConcurrentLinkedQueue<List<Peer>> PeerReturns = new ConcurrentLinkedQueue<List<Peer>>();
  public ConcurrentLinkedQueue<List<Post>> PostReturns = new ConcurrentLinkedQueue<List<Post>>();
  public ConcurrentLinkedQueue<File> FileReturns = new ConcurrentLinkedQueue<File>();
  // This is the database which we interface to to get posts, peers and files
  public DataBaseComInterface DB;

  public boolean Closed = false;
  public Peer getThisPeer() {
    return DB.getMyPeer();
  }

  public Peer getPeer() {
    if (ConnectedTo != null) {
      return ConnectedTo.getThisPeer();
    } else {
      return null;
    }
  }
  public boolean isOk() {
    return !Closed;
  }
  /**
   * SentPosts is not counted, so Close does not wait for queued sends.
   */
  public int getPendingRequests() {
    return PeerRequests.size()+PostRequests.size()+FileRequests.size()+PeerReturns.size()+PostReturns.size()+FileReturns.size();
  }
  /**
   * Close this connection and the remote end, work off the
   * pending requests and tell the Core, by the peer's digest,
   * that this connection is closed.
   */
  public void Close() {
    // Closed is set before closing the remote end, so the two ends stop calling Close on each
    // other.
    if (!Closed) {
      Closed = true;
      if (ConnectedTo != null) {
        ConnectedTo.Close();
      }
      // Each Process call takes at most one entry per queue and skips 40% of the time, so this
      // loops until all are drained. With Closed set, post and file requests are reported as
      // failed and peer requests dropped.
      while (getPendingRequests() > 0) {
        Process();
      }
      // Requires ConnectedTo, since the digest comes from the remote end's peer.
      Core.connectionClosed(getPeer().getPeerKeysAndIdentity().getSignature().getDigest(),true);
    }
  }

  public Random Random;
  public ComPeerImpl() {
    Closed = false;
    Random = new Random();
    PeerConnections.add(this);
  }
  /**
   * Request posts of the given peer from fromnumber through tonumber.
   *
   * @param peerid
   * @param fromnumber
   * @param tonumber
   */
  public void requtestPosts(Object peerid, long fromnumber, long tonumber) {
    PostRequests.add(new PostRequestQueueEntry(peerid, fromnumber, tonumber));
  }

  /**
   * Request peers from the Peer this represents.
   */
  public void requestPeers() {
    PeerRequests.add(new PeerRequestQueueEntry());
  }

  /**
   * Request a file
   *
   * @param digest
   */
  public void requestsFile(Object digest) {
    FileRequests.add(new FileRequestQueueEntry(digest));
  }

  /**
   * Runs on the answering end, so DB here is the remote side's database.
   */
  public List<Post> doPostRequest(PostRequestQueueEntry p) {
    List<Post> lp = new LinkedList<Post>();
    List<Post> dlp = DB.requestPosts(p.Peer,p.From,p.To);
    Iterator<Post> i = dlp.iterator();
    while (i.hasNext()) {
      lp.add(Cloning.clonePost(i.next()));
    }
    return lp;
  }

  public List<Peer> doPeerRequest(PeerRequestQueueEntry p) {
    List<Peer> lp = new LinkedList<Peer>();
    List<Peer> dlp = DB.requestPeers();
    Iterator<Peer> i = dlp.iterator();
    while (i.hasNext()) {
      lp.add(Cloning.clonePeer(i.next()));
    }
    return lp;
  }

  public File doFileRequest(FileRequestQueueEntry p) {
    return DB.requestsFiles(p.Digest);
  }

  public void Process() {
    // 40% of steps do nothing, simulating delay.
    if (Random.nextFloat() < 0.4) {
      return;
    }
    // 10% of steps drop the connection. The rest of this step then runs with Closed set.
    if (Random.nextFloat() < 0.1) {
      Close();
    }


    // Get Posts and process
    List<Post> postreturns = PostReturns.poll();
    if (postreturns != null) {
      DB.processPeerPosts(postreturns);
    }
    // Get Peers and process
    List<Peer> peerreturns = PeerReturns.poll();
    if (peerreturns != null) {
      DB.processPeers(peerreturns);
    }
    // Get File and process
    File f = FileReturns.poll();
    if (f != null) {
      DB.processPeerFile(f);
    }

    // Ask for Posts if we can
    PostRequestQueueEntry pr = PostRequests.poll();
    if (pr != null) {
      if (isOk()) {
        List<Post> p = ConnectedTo.doPostRequest(pr);
        if (p != null) {
          PostReturns.add(p);
        }
      } else {
        Core.requestPostsFailed(getPeer().getPeerKeysAndIdentity().getSignature().getDigest(), pr.Peer, pr.From, pr.To);
      }
    }
    // Ask for peers if we can
    PeerRequestQueueEntry er = PeerRequests.poll();
    if (er != null) {
      if (isOk()) {
        List<Peer> p = ConnectedTo.doPeerRequest(er);
        if (p!=null) {
          PeerReturns.add(p);
        }
      }
    }
    // Ask for files if we can
    FileRequestQueueEntry fr = FileRequests.poll();
    if (fr != null) {
      if (isOk()) {
        File file = ConnectedTo.doFileRequest(fr);
        if (file != null) {
          FileReturns.add(file);
        }
      } else {
        Core.requestFileFailed(getPeer().getPeerKeysAndIdentity().getSignature().getDigest() , fr.Digest);
      }
    }

    // Handle sending a Post if we should
    Post p = SentPosts.poll();
    // Delivered straight into the remote database, bypassing its queues.
    if (p!=null) {
      List<Post> pl = new LinkedList<Post>();
      pl.add(p);
      this.ConnectedTo.DB.processPeerPosts(pl);
    }
  }
  @Override
  public void sendPost(Post post) {
    this.SentPosts.add(post);
  }
  @Override
  public void addEventInterface(EventInterface ev) {
    // Event interfaces are not used in this simulation
  }
  @Override
  public void setAutoSign(boolean autoSign) {
    // No-op in this simulator.
  }


}
