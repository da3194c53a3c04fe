/*
 * Runs one authenticated link to a remote peer over an OFSSocket, opened from an accepted socket
 * or through the connector. A handshake thread swaps signed challenges and checks the remote
 * identity against the store. Only after that check passes are the incoming and outgoing threads
 * started and the core told of the connection. The incoming thread reads one command byte plus its
 * payload at a time and answers through the outgoing thread's queues. RequestsPending and the two
 * pending queues link each request to its answer. InputTimer closes the link when requests stay
 * unanswered too long, and Close reports leftover requests to the core as failed.
 */
package org.aldenix.com;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.aldenix.core.CoreComInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.DataBaseComInterface;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.security.CryptoComInterface;
import org.aldenix.security.KeySet;
import org.aldenix.security.SecurityTools;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class ComPeerImpl implements ComPeerInterface, ConnectionUpdateInterface{

	/**
	 * Weight one file request adds to and removes from RequestsPending. With 1 a file counts like
	 * a post or peer request. The field is static and writable, so a change applies to every
	 * connection.
	 */
	public static int FilePendingPenalty = 1;
	
	private OFSConnector Connector;
	
	/**
	 * Identity digest of the remote peer. It is preset when connecting to a known Peer, otherwise
	 * filled in by the handshake, and passed to the core in closed and failure callbacks.
	 */
	private Object PeerId;
	
	private OFSSocket Socket;
	
	private boolean Ok;
	/**
	 * Set by the first Close. New requests check it and report failure at once instead of
	 * queueing.
	 */
	private boolean CClosed;
	
	private CoreComInterface Core;
	private SignatureRequestInterface SignatureRequest;
	
	private DataBaseComInterface DB;
	private CryptoComInterface Crypt;
	
	private IncomingThread Incoming;
	private OutgoingThread Outgoing;
	
	/**
	 * Count of unanswered work in both directions: requests we sent and requests we are serving.
	 * It is raised by add*Request, lowered by pop*Request, and floored at zero.
	 */
	private int RequestsPending;
	
	private File TempDir;
	
	private boolean AutoSign;
	
	/**
	 * A post request for a peer's posts numbered Start to End. Equality and lookup use Id only, so
	 * two ranges for the same peer count as the same request.
	 */
	class PostRequest{
		public Object Id;
		public long Start;
		public long End;
		
		public boolean equals(Object obj){
			if(obj==null) return false;
			if(!(obj instanceof PostRequest)) return  false;
			PostRequest pr = (PostRequest)obj;
			if(this.Id==null) return false;
			if(pr.Id==null) return false;
			return this.Id.equals(pr.Id);
		}
		
		public int hashCode(){
			return Id.hashCode();
		}
	}
	
	/**
	 * Post requests already written to the socket and awaiting SEND_POSTS or SEND_NO_POSTS.
	 * failPending reports whatever is left at close.
	 */
	private ConcurrentLinkedQueue<PostRequest> PostRequestPending;
	private ConcurrentLinkedQueue<Object> FileRequestPending;
	
	private LinkedList<EventInterface> Events;
	
	private Peer ConnectedPeer;
	/**
	 * In milliseconds: 1000*60*30 = 1,800,000. InputTimer applies it only while RequestsPending is
	 * above zero.
	 */
	private long MaxPendingWithNoData = 1000*60*30; //timeout after 30 minutes without data
	private InputTimer Timer;
	
	public ComPeerImpl(CoreComInterface core,DataBaseComInterface db,CryptoComInterface crypt,
					   SignatureRequestInterface req,Peer p,File td,OFSSocket sock)
	{
		init( core,db,crypt,req,p,td,null,sock);
	}

	public ComPeerImpl(CoreComInterface core,DataBaseComInterface db,CryptoComInterface crypt,
			SignatureRequestInterface req,Peer p,File td,OFSConnector con
		)
	{
		init( core,db,crypt,req,p,td,con,null);
	}
	
	public ComPeerImpl(CoreComInterface core,DataBaseComInterface db,CryptoComInterface crypt,
				  SignatureRequestInterface req,Peer p,File td,OFSConnector con,OFSSocket sock
					)
	{
		init( core,db,crypt,req,p,td,con,sock);
	}
	/**
	 * The timer starts before the handshake so a stalled handshake can still be woken by Close.
	 * Incoming and Outgoing are built here because Close and the request methods use them, but
	 * they only start once the handshake passes.
	 */
	private void init(CoreComInterface core,DataBaseComInterface db,CryptoComInterface crypt,
					  SignatureRequestInterface req,Peer p,File td,OFSConnector con,OFSSocket sock)
	{
		Events = new LinkedList<EventInterface>();
		CClosed = false;
		Connector = con;
		Socket = sock;
		SignatureRequest = req;
		ConnectedPeer = p;
		if (ConnectedPeer!=null)
			PeerId = ConnectedPeer.getPeerKeysAndIdentity().getSignature().getDigest();
		Core = core;
		Crypt = crypt;
		DB = db;
		Ok = true;
		TempDir = td;
		
		Timer = new InputTimer();
		Thread t2 = new Thread(Timer);
		t2.start();

		PostRequestPending = new ConcurrentLinkedQueue<ComPeerImpl.PostRequest>();
		FileRequestPending = new ConcurrentLinkedQueue<Object>();
		
		Incoming = new IncomingThread(this);
		Outgoing = new OutgoingThread(this);
		HandShakeThread hs = new HandShakeThread(this);
		Thread t = new Thread(hs);
		t.start();
		
	}
	
	/**
	 * Both threads share Socket and exit their loops when it closes or their own Closed flag is
	 * set.
	 */
	private void startBigThreads(){
		Thread ti = new Thread(Incoming);
		ti.start();
		Thread to = new Thread(Outgoing);
		to.start();
	}
	
	class HandShakeThread implements Runnable{

		private ComPeerImpl Com;
		
		public HandShakeThread(ComPeerImpl com){
			this.Com = com;
		}
		
		@Override
		public void run() {

			// Both ends run this same sequence: write own challenge, read theirs, sign it, write
			// own peer plus signature, then read the remote peer plus its signature.
			try{
				if (Socket == null)
					Socket = Connector.connect((String)ConnectedPeer.getLocation());
				if(Socket == null)
					Close();
				else{//make sure we are connected
					
					InputStream is = Socket.getInputStream();
					OutputStream os = Socket.getOutputStream();
					
					//first send out a challenge
					BBytes outchallenge =  (BBytes)Crypt.getChallenge();
					// Each side writes before reading, so neither end blocks waiting for the other
					// to speak first.
					FileUtils.writeBytes(os, outchallenge.getBytes());
					os.flush();
					
					KeySet ks = DB.getMyKeySet();
					
					//now read in a challenge
					BBytes inchallenge = new BBytes(FileUtils.readBytes(is));
					// Signing the remote challenge with our own key set lets the remote side
					// verify we hold the keys of the peer we send next.
					SignedDigest signedchallenge = Crypt.signChallenge(inchallenge, ks);
					
					//now send my peer information
					Peer mypeer = DB.getMyPeer();
					FileUtils.writePeer(os, mypeer);
					//and signed challenge
					SecurityTools.writeSignedDigest(signedchallenge, os);
					os.flush();
					
					//now read the remote peer
					ConnectedPeer = FileUtils.readPeer(is);
					SignedDigest inchallenge_check = SecurityTools.readSignedDigest(is);
					
					// Fails only when a preset PeerId differs from the identity the remote side
					// sent. An incoming connection adopts whatever identity arrives.
					boolean rightconnection = true;
					if(Com.PeerId != null){
						if(Com.PeerId.equals(ConnectedPeer.getPeerKeysAndIdentity().getSignature().getDigest())==false){
							rightconnection = false;
							System.out.println("ERROR: We're not connected to who we thought we were!");
						}
					}else{
						Com.PeerId = ConnectedPeer.getPeerKeysAndIdentity().getSignature().getDigest();
					}
					
					//we should now make sure this is a peer we've met
					
					List<Peer> pl = new LinkedList<Peer>();
					pl.add(ConnectedPeer);
					// The received record goes to the store first, then is looked up by its
					// digest. A null lookup is handled as a peer this instance does not know.
					DB.processPeers(pl);
					
					Peer check_peer = DB.getPeer(ConnectedPeer.getPeerKeysAndIdentity().getSignature().getDigest());
					if(check_peer == null){ //unknown peer: request its signature unless it is a known bad peer
						if(DB.isBadPeer(ConnectedPeer.getPeerKeysAndIdentity().getSignature().getDigest())==false){
							if(AutoSign) Core.signPeer(ConnectedPeer); else SignatureRequest.SignatureRequest(ConnectedPeer);
						}
						//either way disconnect
						Com.Close();
					}else if (check_peer != null && rightconnection == true){ //then it's a peer we've met before
						
						// The remote signature must cover our outchallenge and is checked with the
						// stored peer's keys, not the record just received.
						if(Com.Crypt.verifyChallenge(outchallenge, inchallenge_check, check_peer)){

							List<Peer> uplist = new LinkedList<Peer>();
							uplist.add(ConnectedPeer);
							Com.DB.processPeers(uplist);
							
							//start the big threads!
							Com.startBigThreads();
							// Threads start before the core is told, so requests the core issues
							// at once have a running outgoing thread.
							Core.newConnection(Com);
							
							
						}else{
							System.out.println("ERROR: Invalid authentication signature!");
							Com.Close();
						}
					}else{ //a peer we know, but not the one we meant to reach
						Com.Close();
					}
				}
			}catch (IOException ioe){
				ioe.printStackTrace();
				Com.Close();
			}
			
		}
		
		
	}
	
	@Override
	public Peer getPeer() {
		return ConnectedPeer;
	}

	@Override
	public boolean isOk() {
		return Ok;
	}

	@Override
	public int getPendingRequests() {
		return RequestsPending;
	}

	@Override
	public void Close() {
		// markClosed returns the flag's old value, so of several racing Close calls only the first
		// one with a known PeerId notifies the core.
		if(markClosed()==false && PeerId!=null)
			Core.connectionClosed(PeerId,true);
		Ok=false;
		CClosed = true;
		try{
			if(Socket!=null)
				Socket.close();
		}catch (Exception e){}
		//wake up the timer
		Timer.DataReceived();
		if(Incoming!=null) Incoming.Close();
		if(Outgoing!=null) Outgoing.Close();
		
		//advise core of any pending requests
		failPending();
	}
	
	//sets CClosed and says whether it was set already, so that only the first Close tells the core
	private synchronized boolean markClosed(){
		boolean was = CClosed;
		CClosed = true;
		return was;
	}
	
	/**
	 * Called at the end of Close. After half a second it drains both pending queues, reporting
	 * each entry to the core as failed.
	 */
	private void failPending(){
		
		try {
			Thread.sleep(500);//wait half a second before failing the pending requests
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//anyone waiting for a post request
		while(PostRequestPending.size()>0){
			PostRequest pr = PostRequestPending.poll();
			if(pr!=null)
				Core.requestPostsFailed(PeerId, pr.Id, pr.Start, pr.End);
		}
		
		while(FileRequestPending.size()>0){
			Object dig = FileRequestPending.poll();
			if(dig!=null)
				Core.requestFileFailed(PeerId, dig);
				
		}
		
	}

	@Override
	public void requestPosts(Object peerid, long fromnumber, long tonumber) {
		if(CClosed == false)
		{
			// With nothing pending the timer has been idle. Waking it starts a fresh full window,
			// so idle time before this request is not counted against it.
			if(getPendingRequests()==0)
				Timer.DataReceived();
	
			addRequest();//increase request pending
			Outgoing.requestPosts(peerid, fromnumber, tonumber);
		}else{
			Core.requestPostsFailed(PeerId, peerid, fromnumber, tonumber);
		}
	}

	@Override
	public void requestPeers() {
		if(CClosed == false){
			if(getPendingRequests()==0)
				Timer.DataReceived();
	
			addRequest();//increase request pending
			Outgoing.requestPeers();
		}
	}

	@Override
	public void requestsFile(Object digest) {
		if (CClosed == false){
			if(getPendingRequests()==0)
				Timer.DataReceived();
			
			addFileRequest();
			Outgoing.requestFile(digest);
		}else Core.requestFileFailed(PeerId, digest);
	}

	@Override
	public void sendPost(Post post) {
		Outgoing.sendPost(post);
	}

	/**
	 * Runs on the incoming thread. An empty result is answered with SEND_NO_POSTS carrying the
	 * peer id, so the requester can clear its pending entry.
	 */
	public void doRequestPosts(Object peerid, long fromnumber, long tonumber){
		List<Post> list = DB.requestPosts(peerid, fromnumber, tonumber);
		if(list.size()>0)
			Outgoing.addPosts(list);
		else
			Outgoing.addNoPosts(peerid);
	}

	public void doRequestPeers(){
		List<Peer> list = DB.requestPeers();
		Outgoing.addPeers(list);
	}

	public void doRequestsFile(Object digest){
		File f = DB.requestsFiles(digest);
		if(f!=null)
			Outgoing.addFile(f);
		else
			Outgoing.addNotFound(digest);
	}
	
	//last active timer
	class InputTimer implements Runnable{
		/**
		 * One timing window. DataReceived wakes it early, and the run loop then starts another
		 * window.
		 */
		public synchronized void waitInputProgress(){
			long timestart = new Date().getTime();
			try {
				this.wait(MaxPendingWithNoData);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			long endtime = new Date().getTime();
			// A window counts as expired only if it ran almost the full time. With the default, a
			// wait returning after 1,799,991 ms or more closes the link when requests are pending.
			// An early wake or an idle link just loops.
			if(endtime-timestart > MaxPendingWithNoData-10 && getPendingRequests()>0){
				Close();
			}
		}
		
		public synchronized void DataReceived(){
			this.notifyAll();
		}

		@Override
		public void run() {
			while(CClosed==false)
				waitInputProgress();
		}
	}
	
	/**
	 * Owns the read side. Each pass reads one command byte, then the payload that command defines,
	 * dispatches it, and wakes the timer.
	 */
	class IncomingThread implements Runnable{

		private ComPeerImpl Com;
		private boolean Ok;
		private boolean Closed;
		
		public IncomingThread(ComPeerImpl com){
			Com =com;
			Ok = true;
			Closed = false;
		}
		
		public void Close(){
			if (Closed==false){
				Closed =true;
				Com.Close();
			}
		}
		
		@Override
		public void run() {
			try{
				InputStream is = Socket.getInputStream();
				while(Ok && (Socket.isConnected()) && (Socket.isClosed()==false) && (Closed==false)){
					// At end of stream read returns -1, which matches no command and falls through
					// to the close branch.
					int v = is.read();
					//process the value
					if(v==REQUEST_PEERS){
						// Serving an incoming request counts as pending. The outgoing thread pops
						// it once the answer is written.
						addRequest();
						Com.doRequestPeers();
					} else  if(v==REQUEST_POSTS){
						addRequest();
						BBytes id = new BBytes(FileUtils.readBytes(is));
						long start = FileUtils.readLong(is);
						long end = FileUtils.readLong(is);
						Com.doRequestPosts(id, start, end);
					} else if(v==REQUEST_FILES){
						addFileRequest();
						BBytes id = new BBytes(FileUtils.readBytes(is));
						Com.doRequestsFile(id);
					}  else if(v == SEND_POSTS){
						// The count is written as a long. Zero posts leaves p null, so nothing is
						// cleared from pending, but one request is still popped.
						long numposts = FileUtils.readLong(is);
						List<Post> list = new LinkedList<Post>();
						Post p=null;
						for(int cnt = 0; cnt < numposts; cnt++){
							p = FileUtils.readPost(is,TempDir);
							list.add(p);
						}
						//process the posts
						Com.DB.processPeerPosts(list);
						//and clear out the request pending id's
						if(p!=null) {
							// Only the last post's identifier is used, on the assumption that one
							// answer carries the posts of a single requested peer.
							removePostRequestPending(p.getSignedDigest().getPeerIdentifier());
							Core.requestPostSucceed(Com, p.getSignedDigest().getPeerIdentifier());
						}
						Com.popRequest();
					} else if (v== SEND_NO_POSTS){
						BBytes peerid = new BBytes(FileUtils.readBytes(is));
						removePostRequestPending(peerid);
						Core.requestPostSucceed(Com, peerid);
						Com.popRequest();
					} else if(v == SEND_PEERS){
						long numpeers = FileUtils.readLong(is);
						List<Peer> list = new LinkedList<Peer>();
						for(int cnt = 0; cnt < numpeers; cnt++){
							Peer p = FileUtils.readPeer(is);
							list.add(p);
						}
						Com.DB.processPeers(list);
						Com.popRequest();
					} else if(v==SEND_FILES){
						// Each received file lands in a new temp file in TempDir. The store
						// returns the digest used to match the pending request.
						File f = File.createTempFile("datafile", ".dat", TempDir);
						FileUtils.readFile(is, f);
						Object dig = Com.DB.processPeerFile(f);
						removeFileRequestPending(dig);
						Core.requestFileSucceed(Com, dig);
						Com.popFileRequest();
					} else if(v==PUSH_POST){
						Post p = FileUtils.readPost(is, TempDir);
						List<Post> l = new LinkedList<Post>();
						l.add(p);
						Com.DB.processPeerPosts(l);
					} else if (v==SEND_FILE_NOT_FOUND){
						BBytes dig = new BBytes(FileUtils.readBytes(is));
						removeFileRequestPending(dig);
						Core.requestFileFailed(PeerId, dig);
						Com.popFileRequest();
					} else {
						System.out.println("Unexpected command: " + v);
						Close();
					}
					
					// Any command counts as progress and restarts the timer window.
					Timer.DataReceived();
				}
			}catch(Exception e){
				e.printStackTrace();
				Close();
			}
		}
		
	}
	
	/**
	 * These four counters are synchronized because both I/O threads and callers change
	 * RequestsPending. Every change fires an update event.
	 */
	private synchronized void addFileRequest(){
		RequestsPending+=FilePendingPenalty;
		fireUpdate();
	}
	
	private synchronized void popFileRequest(){
		RequestsPending-=FilePendingPenalty;
		if(RequestsPending<0) RequestsPending = 0;
		fireUpdate();
	}
	
	private synchronized void addRequest(){
		RequestsPending++;
		fireUpdate();
	}
	
	/**
	 * Floored at zero, so an answer with no matching request cannot drive the count negative.
	 */
	private synchronized void popRequest(){
		RequestsPending--;
		if(RequestsPending<0) RequestsPending= 0;
		fireUpdate();
	}
	
	private void addPostRequestPending(PostRequest pr){
		if(pr!=null)
			PostRequestPending.add(pr);
	}
	private void addFileRequestPending(Object dig){
		if(dig!=null)
			FileRequestPending.add(dig);
	}
	/**
	 * Drops every entry with this Id, so duplicate requests for the same peer are all cleared by
	 * one answer.
	 */
	private void removePostRequestPending(Object dig){
		if(dig!=null)
		{
			synchronized(PostRequestPending)
			{
				Iterator<PostRequest> i = PostRequestPending.iterator();
				while(i.hasNext() )	{
					PostRequest pr = i.next();
					if(pr.Id.equals(dig))
					{
						i.remove();
					}
				}
			}
		}
	}
	
	/**
	 * remove takes one match per call. The loop repeats until none is left.
	 */
	private void removeFileRequestPending(Object dig){
		while (FileRequestPending.remove(dig));
	}

	/**
	 * Command codes, written with OutputStream.write(int), which sends the low byte. Both ends
	 * must use the same values.
	 */
	private static int REQUEST_POSTS = 1;
	private static int REQUEST_PEERS = 2;
	private static int REQUEST_FILES = 3;
	private static int SEND_POSTS = 4;
	private static int SEND_PEERS = 5;
	private static int SEND_FILES = 6;
	private static int PUSH_POST  =  7;
	private static int SEND_FILE_NOT_FOUND = 8;
	private static int SEND_NO_POSTS =9;
	
	/**
	 * Owns the write side. Producers fill the queues under this object's lock and notify, and the
	 * run loop drains them.
	 */
	class OutgoingThread implements Runnable{

		private ComPeerImpl Com;
		private boolean Ok;
		private boolean Closed;
		
		private boolean RequestPeers;
		private ConcurrentLinkedQueue<PostRequest> PostRequestQueue;
		private ConcurrentLinkedQueue<Object> FileRequestQueue;
		private ConcurrentLinkedQueue<List<Peer>> PeerQueue;
		private ConcurrentLinkedQueue<List<Post>> PostQueue;
		private ConcurrentLinkedQueue<File> FileQueue;
		
		private ConcurrentLinkedQueue<Post> OutPostQueue;
		
		private ConcurrentLinkedQueue<Object> NotFoundQueue;
		
		private ConcurrentLinkedQueue<Object> NoPostsQueue;
		
		public OutgoingThread(ComPeerImpl com){
			Com =com;
			Ok = true;
			Closed = false;
			RequestPeers = false;
			
			PeerQueue = new ConcurrentLinkedQueue<List<Peer>>();
			PostQueue = new ConcurrentLinkedQueue<List<Post>>();
			FileQueue = new ConcurrentLinkedQueue<File>();
			
			PostRequestQueue = new ConcurrentLinkedQueue<ComPeerImpl.PostRequest>();
			FileRequestQueue = new ConcurrentLinkedQueue<Object>();
			
			OutPostQueue = new ConcurrentLinkedQueue<Post>();
			
			NotFoundQueue = new ConcurrentLinkedQueue<Object>();
			NoPostsQueue = new ConcurrentLinkedQueue<Object>();
		}	
		
		/**
		 * Each enqueue and notifyAll happens under the same lock that WaitForData holds while
		 * checking.
		 */
		public synchronized void requestFile(Object id){
			FileRequestQueue.add(id);
			notifyAll();
		}

		public synchronized void requestPosts(Object id, long start, long end){
			PostRequest pr = new PostRequest();
			pr.Id=id;
			pr.Start=start;
			pr.End=end;
			PostRequestQueue.add(pr);
			notifyAll();
		}
		
		public synchronized void addNoPosts(Object peerid){
			NoPostsQueue.add(peerid);
			notifyAll();
		}
		
		public synchronized void addNotFound(Object dig){
			NotFoundQueue.add(dig);
			notifyAll();
		}
		
		public synchronized void sendPost(Post p){
			OutPostQueue.add(p);
			notifyAll();
		}
		
		public synchronized void requestPeers(){
			if(RequestPeers==true) popRequest(); //one request, and one answer, serves both
			RequestPeers = true;
			notifyAll();
		}
		
		public synchronized void addPeers(List<Peer> p){
			PeerQueue.add(p);
			notifyAll();
		}
		
		public synchronized void addPosts(List<Post> p){
			PostQueue.add(p);
			notifyAll();
		}
		
		public synchronized void addFile(File f){
			FileQueue.add(f);
			notifyAll();
		}		
		
		/**
		 * Closing also closes the whole connection, then fails requests still queued here that
		 * never reached the socket.
		 */
		public void Close(){
			if (Closed==false){
				Closed = true;
				//wake the thread if it waits for data, so it ends
				synchronized(this){
					notifyAll();
				}
				Com.Close();
			}
			//pull out any of the post requests ...
			while(PostRequestQueue.size()>0){
				PostRequest pr = PostRequestQueue.poll();
				if(pr!=null)
					Com.Core.requestPostsFailed(PeerId, pr.Id, pr.Start, pr.End);
			}
			
			while(FileRequestQueue.size()>0){
				Object dig = FileRequestQueue.poll();
				if(dig!=null)
					Com.Core.requestFileFailed(PeerId, dig);
			}
		}
		
		/**
		 * All checks and the wait run under the lock the producers notify on, so an item added
		 * between a check and the wait cannot go unnoticed.
		 */
		private synchronized void WaitForData(){
			if (Closed == true) return;
			if (RequestPeers == true) return;
			if(PeerQueue.size()>0) return;
			if(PostQueue.size()>0) return;
			if (FileQueue.size()>0) return;
			if (PostRequestQueue.size()>0) return;
			if(FileRequestQueue.size()>0) return;
			if(OutPostQueue.size()>0) return;
			if(NotFoundQueue.size()>0) return;
			if(NoPostsQueue.size()>0) return;
			try{
				this.wait();
			}catch(InterruptedException ie){
				ie.printStackTrace();
			}
		}
		
		public void run() {
			
			try{
				OutputStream os = Socket.getOutputStream();
				while(Ok && (Socket.isConnected()) && (Socket.isClosed()==false) && (Closed==false)){
					// Each pass sends at most one item from each queue, in this fixed order, and
					// then waits again only if everything is empty.
					WaitForData();
					
					//send out request for peers
					if(RequestPeers==true){
						RequestPeers=false;
						os.write(REQUEST_PEERS);
					}
					
					//send out requests for posts
					PostRequest pr = PostRequestQueue.poll();
					// Recorded as pending before writing, so a write failure still leaves it for
					// failPending to report.
					addPostRequestPending(pr);
					if(pr!=null){
						os.write(REQUEST_POSTS);
						BBytes dig = (BBytes)pr.Id;
						FileUtils.writeBytes(os, dig.getBytes());
						FileUtils.writeLong(pr.Start, os);
						FileUtils.writeLong(pr.End, os);
					}
					
					//send out requests for files
					Object dig = FileRequestQueue.poll();
					addFileRequestPending(dig);
					if(dig!=null){
						os.write(REQUEST_FILES);
						BBytes b = (BBytes)dig;
						FileUtils.writeBytes(os, b.getBytes());
					}
					
					//and send out ones that are not found ...
					Object nfd = NotFoundQueue.poll();
					if(nfd!=null){
						BBytes nfb = (BBytes)nfd;
						os.write(SEND_FILE_NOT_FOUND);
						FileUtils.writeBytes(os, nfb.getBytes());
						// Pairs with addFileRequest done when the REQUEST_FILES arrived. Sending
						// the reply finishes that served request.
						popFileRequest();
					}
					
					//and the no posts
					Object np = NoPostsQueue.poll();
					if(np!=null){
						BBytes peerid = (BBytes)np;
						os.write(SEND_NO_POSTS);
						FileUtils.writeBytes(os, peerid.getBytes());						
						popRequest();
					}
					
					//push out any posts for uploading 
					Post pp = OutPostQueue.poll();
					if(pp!=null){
						os.write(PUSH_POST);
						FileUtils.writePost(os, pp); 
					}
					
					//send out peers
					List<Peer> peerlist = PeerQueue.poll();
					if (peerlist != null){
						os.write(SEND_PEERS);				
						// The declared count is written first. If the list yields fewer items than
						// that, the stream no longer matches and the link is closed.
						int sendsize = peerlist.size();
						int sentsize = 0;
						FileUtils.writeLong(sendsize, os);
						Iterator<Peer> i = peerlist.iterator();
						while(i.hasNext()&&(sentsize<sendsize)){
							Peer peer  = i.next();
							FileUtils.writePeer(os, peer);
							sentsize++;
						}
						if (sentsize!=sendsize)
							Close();
						popRequest();
					}
					
					//send out posts
					List<Post> postlist = PostQueue.poll();
					if(postlist!=null){
						os.write(SEND_POSTS);
						int sendsize = postlist.size();
						int sentsize = 0;
						FileUtils.writeLong(sendsize, os);
						Iterator<Post> i = postlist.iterator();
						while(i.hasNext()&&(sentsize<sendsize)){
							Post post  = i.next();
							FileUtils.writePost(os, post);
							sentsize++;
						}
						if (sentsize!=sendsize)
							Close();
						popRequest();
					}
					
					//now send out files
					File sf = FileQueue.poll();
					if (sf!=null){
						os.write(SEND_FILES);
						FileUtils.sendFile(os, sf);
						popFileRequest();
					}					
					
						
				}
			}catch (Exception e){
				e.printStackTrace();
				Close();
			}
			
		}
	}

	public long getMaxPendingWithNoData() {
		return MaxPendingWithNoData;
	}

	/**
	 * the max amount of time without data we will tolerate
	 * before closing the connection 
	 * @param maxPendingWithNoData time in ms ... default is 30 min
	 */
	public void setMaxPendingWithNoData(long maxPendingWithNoData) {
		MaxPendingWithNoData = maxPendingWithNoData;
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a listener may add listeners
	 * without altering the list being walked. Callers hold the ComPeerImpl lock.
	 */
	private void fireUpdate(){
		//make a copy and send out events
		LinkedList<EventInterface> rl = new LinkedList<EventInterface>();
		synchronized(Events){
			rl.addAll(Events);
		}
		Iterator<EventInterface> i = rl.iterator();
		while(i.hasNext()){
			EventInterface evi = i.next();
			evi.connectionEvent(this);
		}
	}
	
	@Override
	public void addEventInterface(EventInterface ev) {
		synchronized(Events){
			Events.add(ev);
		}
	}

	// sign unknown peers at once in the handshake instead of asking the user
	@Override
	public void setAutoSign(boolean auto) {
		AutoSign = auto;
	}
	
}
