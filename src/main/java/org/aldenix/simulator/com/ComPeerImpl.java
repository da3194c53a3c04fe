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

// Note: this is a demo connection layer only. It is not necessarily thread safe 
// or particularly memory efficient. The code is not designed for large scale
// implementation. This is only an example of how a connection layer may work

public class ComPeerImpl implements ComPeerInterface, ConnectionUpdateInterface
{
  public DataBaseComInterface DB;
  public ComPeerImpl ConnectedTo;
  public CoreComInterface Core;
  /**
   * Shared by every connection in the VM. Each constructor adds itself, and StepProcess removes
   * closed ones.
   */
  public static List<ComPeerImpl> PeerConnections = new LinkedList<>(); // list of all active connections
  public boolean Closed;
  public Random Random;
    
  public ConcurrentLinkedQueue<PeerRequestQueueEntry> PeerRequests = new ConcurrentLinkedQueue<> ();
  public ConcurrentLinkedQueue<PostRequestQueueEntry> PostRequests = new ConcurrentLinkedQueue<> ();
  public ConcurrentLinkedQueue<FileRequestQueueEntry> FileRequests = new ConcurrentLinkedQueue<> ();
  /**
   * Created in the constructor, unlike the other queues.
   */
  public ConcurrentLinkedQueue<Post> SentPosts;
    
  public ConcurrentLinkedQueue<List<Peer>> PeerReturns = new ConcurrentLinkedQueue<> ();
  public ConcurrentLinkedQueue<List<Post>> PostReturns = new ConcurrentLinkedQueue<> ();
  public ConcurrentLinkedQueue<File> FileReturns = new ConcurrentLinkedQueue<> ();
    
  public static void StepProcess()
  {
    List<ComPeerImpl> copylist = new LinkedList<>();
    // Process can call Close and the core, which may change PeerConnections. Iterating a copy
    // keeps the loop from failing with ConcurrentModificationException.
    copylist.addAll(PeerConnections); // copy the current connections 
    Iterator<ComPeerImpl> i = copylist.iterator();
            
    // process events for all connections. This is how the data propagates
    // though the test network
    while (i.hasNext())
    {
      ComPeerImpl c = i.next();
      c.Process();
    }

    // remove closed connections from the connection list
    i = PeerConnections.iterator();
    while (i.hasNext())
    {
      ComPeerImpl c = i.next();
      // Closed connections still got their Process call in this step. They are dropped only
      // afterwards.
      if (c.isOk() == false)
      {
        i.remove();
      }
    }
  }
  public ComPeerImpl()
  {
    SentPosts = new ConcurrentLinkedQueue<> ();
    Closed = false;
    Random = new Random();
    PeerConnections.add(this);
  }
    
  // return our peer info
  public Peer getThisPeer()
  {
    return DB.getMyPeer();
  }
	
  @Override
  public Peer getPeer()
  {
    if (ConnectedTo != null)
      return ConnectedTo.getThisPeer();
    return null;
  }
	
  @Override
  public boolean isOk()
  {
    return Closed == false;
  }
	
  @Override
  public int getPendingRequests()
  {
    // Counts both queued requests and queued returns. Close drains until this reaches zero.
    return PeerRequests.size() + PostRequests.size() + FileRequests.size() + PeerReturns.size() + PostReturns.size() + FileReturns.size();
  }
	
  @Override
  public void Close()
  {
    // Both ends call Close on each other, so this guard stops the recursion after one round trip.
    if (Closed == true) return;
    Closed = true;
        
    // make sure the other peer gets closed down too
    if (ConnectedTo != null) ConnectedTo.Close();
        
    // finalize all pending transactions, before telling the core our end is closed
    while (getPendingRequests() > 0) Process();
        
    Core.connectionClosed(getPeer().getPeerKeysAndIdentity().getSignature().getDigest(), true);
  }

  // Incoming requests from remote site
	
  // request posts from peer p and store them in a queue to be processed
  @Override
  public void requestPosts(Object peerid, long fromnumber, long tonumber)
  {
    PostRequests.add(new PostRequestQueueEntry(peerid, fromnumber, tonumber));
  }
	
  // store a peer entry to be processed
  @Override
  public void requestPeers()
  {
    PeerRequests.add(new PeerRequestQueueEntry());
  }

  // store a file entry to be processed	
  @Override
  public void requestsFile(Object digest)
  {
    FileRequests.add(new FileRequestQueueEntry(digest));
  }

  // Outgoing transactions to remote site
	
  // process a post request
  public List<Post> doPostRequest(PostRequestQueueEntry p)
  {
    List<Post> lp = new LinkedList<>(); // construct list at our site
    List<Post> dlp = DB.requestPosts(p.Peer, p.From, p.To);
    Iterator<Post> i = dlp.iterator();
            
    // clone all the posts from our site to the other site
    while (i.hasNext())
    {
      lp.add(Cloning.clonePost(i.next())); // generate a deep copy of the post. Just like over the network
    }
    return lp;
  }

  // process a peer request
  public List<Peer> doPeerRequest(PeerRequestQueueEntry p)
  {
    // construct list at our site
    List<Peer> lp = new LinkedList<>();
    List<Peer> dlp = DB.requestPeers();
    Iterator<Peer> i = dlp.iterator();
            
    // clone all the peers from our site to the other site
    while (i.hasNext())
    {
      lp.add(Cloning.clonePeer(i.next()));
    }
    return lp;
  }

  // process a file request
  public File doFileRequest(FileRequestQueueEntry p)
  {
    // The File object is passed as it is, not cloned like posts and peers.
    return DB.requestsFiles(p.Digest);
  }

  // Process all transactions
  public void Process()
  {
    // 40% of calls do nothing. 10% of the remaining 60% close the link, so about 6% of all calls
    // drop it.
    if (Random.nextFloat() < 0.4) return; // simulate delays in the message propagation
    // After closing, the rest still runs with isOk false, so queued requests reach the failure
    // callbacks.
    if (Random.nextFloat() < 0.1) Close(); // simulate connection dropouts
    
    // get all pending peer connection data and send it to the core
    List<Post> postreturns = PostReturns.poll();
    // At most one entry per queue is handled in each call.
    if (postreturns != null)
    {
      DB.processPeerPosts(postreturns);
    }
            
    List<Peer> peerreturns = PeerReturns.poll();
    if (peerreturns != null)
    {
      DB.processPeers(peerreturns);
    }
            
    File f = FileReturns.poll();
    if (f != null)
    {
      DB.processPeerFile(f);
    }
            
    // get all pending requests. Process them here and send the data entries to those queues
    // that will be handles by the other end of the connection
    PostRequestQueueEntry pr = PostRequests.poll();
    if (pr != null)
    {
      if (isOk())
      {
        // The other end's storage serves the request. The result lands in this end's return queue
        // for a later call.
        List<Post> p = ConnectedTo.doPostRequest(pr);
        if (p != null)
        {
          PostReturns.add(p);
        }
      }
      else
      {
        // if connection is closed, get the core to handle this event. Outstanding requests need to expire.
        // Returning requests no longer have a queue to append data to.
        Core.requestPostsFailed(getPeer().getPeerKeysAndIdentity().getSignature().getDigest(), pr.Peer, pr.From, pr.To);
      }
    }
            
    PeerRequestQueueEntry er = PeerRequests.poll();
    if (er != null)
    { // here we process any peer requests queued here
      // Unlike post and file requests, a peer request on a closed connection is discarded with no
      // callback.
      if (isOk())
      {
        // get connected client to process the transaction.
        List<Peer> p = ConnectedTo.doPeerRequest(er);
        if (p != null)
        {
          // the connected client will have its data returned here but it is still incomplete
          // so add it to the returns queue to be processed by the client side network device
          PeerReturns.add(p);
        }
      }
    }
            
    FileRequestQueueEntry fr = FileRequests.poll();
    if (fr != null)
    {
      if (isOk())
      { // we got a fully initialized file request from our client
        // get the actual file requested from the client
        File file = ConnectedTo.doFileRequest(fr);
        if (file != null)
        { // we now have a valid file (still incomplete since it is still on our site)
          // move it to the received files queue to be processed by the connected peer
          FileReturns.add(file);
        }
      }
      else
        Core.requestFileFailed(getPeer().getPeerKeysAndIdentity().getSignature().getDigest(), fr.Digest);
    }
            
    // send one queued post to the connected peer	   
    Post p = SentPosts.poll();
    if (p != null)
    {
      // hand the post directly to the connected peer's database
      List<Post> pl = new LinkedList<>();
      pl.add(p);
      // Delivered straight into the other end's database, without going through a return queue.
      ConnectedTo.DB.processPeerPosts(pl);
    }
  }
  @Override
  public void sendPost(Post post)
  {
    // Only queued here. It is delivered during a later Process call.
    SentPosts.add(post);
  }
  @Override
  public void addEventInterface(EventInterface ev)
  {
  }
  @Override
  public void setAutoSign(boolean autoSign)
  {
    // No-op in this simulator.
  }
}
