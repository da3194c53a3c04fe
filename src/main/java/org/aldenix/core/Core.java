/*
 * Core ties the user database, the crypto layer, the clock and a peer connector together.
 * User-facing calls such as posting, adding files, profile edits and key generation write to
 * storage, then notify event listeners and open peer connections. The com layer reports opened and
 * closed connections and request outcomes back through the CoreComInterface callbacks.
 * OpenConnections caches one connection per peer id, while ConnectionFailures, DownloadAttempts
 * and GetPostAttempts keep counts that both limit retries and steer peer choice toward reliable
 * peers. The databases, connector, Security and Time must be set through their setters before use,
 * because the constructor only creates the random source, the retry maps and the listener list.
 */
package org.aldenix.core;

import java.io.File;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aldenix.com.ComConnectionInterface;
import org.aldenix.com.ComPeerInterface;
import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.db.DataBaseComInterface;
import org.aldenix.db.DataBaseTools;
import org.aldenix.db.FileReference;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.db.PostHoles;
import org.aldenix.db.StorageInterface;
import org.aldenix.db.TimeInterface;
import org.aldenix.security.CryptoDataBaseInterface;
import org.aldenix.security.KeySet;
import org.aldenix.security.PublicKeySetSigned;

public class Core implements CoreUserInterface,CoreComInterface {
	
	private StorageInterface UserDataBase;
	private DataBaseComInterface ComDataBase;
	
	private ComConnectionInterface ComConnector;
	private CryptoDataBaseInterface Security;
	private TimeInterface Time;
	
	
	/**
	 * Guarded by its own monitor. Callers iterate over a copy from getEventInterfaces, so a
	 * listener can register further listeners during a callback without breaking the iteration.
	 */
	private LinkedList<EventInterface> Events;
	
	
	/**
	 * Page size used by downloadFile when it walks every post that references a file digest.
	 */
	private int MaxPostQuery=100;
	/**
	 * Limits retries both per file digest in requestFileFailed and per author id in
	 * requestPostsFailed.
	 */
	private int MaxDownloadAttempts=100;
	/**
	 * Scales a connected peer's pending request count before it is weighed against another peer's
	 * failure count in getAPeerConnection.
	 */
	private double BusyMultiplier=1.0;
	
	private SecureRandom Random;
	
	/**
	 * Keyed by peer id, which newConnection takes from the peer's signature digest. Each of the
	 * shared maps below is locked on itself when used.
	 */
	private HashMap<Object,ComPeerInterface> OpenConnections=new HashMap<Object,ComPeerInterface>();
	/**
	 * Incremented by connectionClosed and cleared whenever a cached connection to that peer is
	 * found healthy.
	 */
	private HashMap<Object,Long> ConnectionFailures=new HashMap<Object,Long>();
	private HashMap<Object,Integer> DownloadAttempts;
	private HashMap<Object,Integer> GetPostAttempts;
	
	public Core()
	{
		Random=new SecureRandom();
		DownloadAttempts=new HashMap<Object,Integer>();
		GetPostAttempts=new HashMap<Object,Integer>();
		Events=new LinkedList<EventInterface>();
	}
	
	
	public void addEventInterface(EventInterface ei) {
		synchronized(Events)
		{
			Events.add(ei);
		}
	}
	
	/**
	 * Copies the listener list under the lock, so notifications run without holding it.
	 */
	private LinkedList<EventInterface> getEventInterfaces()
	{
		LinkedList<EventInterface> te=new LinkedList<EventInterface>();
		synchronized(Events)
		{
			te.addAll(Events);
		}
		return te;
	}
	
	public StorageInterface getUserDataBase() {
		return UserDataBase;
	}

	public void setUserDataBase(StorageInterface userDataBase) {
		UserDataBase = userDataBase;
	}

	public DataBaseComInterface getComDataBase() {
		return ComDataBase;
	}

	public void setComDataBase(DataBaseComInterface comDataBase) {
		ComDataBase = comDataBase;
	}

	public ComConnectionInterface getComConnector() {
		return ComConnector;
	}

	public void setComConnector(ComConnectionInterface comConnector) {
		ComConnector = comConnector;
	}

	/**
	 * Each listener is attached to the new connection before it is told about it, so it can
	 * receive that connection's later updates.
	 */
	private void newConnectionEvent(ConnectionUpdateInterface p)
	{
		Iterator<EventInterface> i=getEventInterfaces().iterator();
		while(i.hasNext())
		{
			EventInterface e=i.next();
			p.addEventInterface(e);
			e.connectionEvent(p);
		}
	}
	
	private void connectionFailureEvent(Peer p)
	{
		Iterator<EventInterface> i=getEventInterfaces().iterator();
		while(i.hasNext())
			i.next().connectionFailure(p);
	}
	
	private void newPeerReceivedEvent(Peer p)
	{
		Iterator<EventInterface> i=getEventInterfaces().iterator();
		while(i.hasNext())
			i.next().newPeerReceived(p);
	}
	
	private void newFileDownloadedEvent(LocalFileReference lf)
	{
		Iterator<EventInterface> i=getEventInterfaces().iterator();
		while(i.hasNext())
			i.next().newFileDownloaded(lf);
	}
	private void newPostReceivedEvent(LocalPost lp)
	{
		Iterator<EventInterface> i=getEventInterfaces().iterator();
		while(i.hasNext())
			i.next().newPostReceived(lp);
	}
	
	/**
	 * Returns the cached connection while it is ok, or opens a new one. Unknown peers and our own peer give null.
	 * A failed open fires connectionFailure but adds nothing to ConnectionFailures.
	 */
	private synchronized ComPeerInterface getConnection(Object pid)
	{
		// The method is synchronized on the Core instance, so only one thread at a time can run
		// this lookup-then-open sequence.
		Peer p=getComDataBase().getPeer(pid);
		if(p!=null && p.equals(getComDataBase().getMyPeer())==false)
		{
			ComPeerInterface c=null;
			synchronized(OpenConnections)
			{
				c=OpenConnections.get(pid);
			}
			if(c!=null && c.isOk())
				return c;
			
			c=getComConnector().getComPeerInterface(p);
			if(c!=null)
			{
				// Connections from the connector are cast to ConnectionUpdateInterface, so a
				// connector returning any other type throws ClassCastException here before the
				// connection is cached.
				newConnectionEvent((ConnectionUpdateInterface) c);
				
				synchronized(OpenConnections)
				{
					OpenConnections.put(pid,c);
				}
				
				return c;
			}
			connectionFailureEvent(p);
		}
		return null;
	}
	
	private ComPeerInterface getRandomPeerConnection(Set<Object> peers)
	{
		// get a random peer and either return its connection or a connector to it if not connected
		if(peers.size()>0)
		{
			Object[] pa=peers.toArray(); 
			// Each peer in the set has equal chance. Opening a connection to an uncached peer goes
			// through getConnection.
			return getConnection(pa[Random.nextInt(pa.length)]);	
		}
		return null;
	}
	
	/**
	 * Like getConnection, but a healthy cached link also resets that peer's failure count before
	 * it is reused.
	 */
	private ComPeerInterface getPeerConnection(Object pid)
	{
		ComPeerInterface c=null;
		synchronized(OpenConnections)
		{
			c=OpenConnections.get(pid);
		}
		if(c!=null && c.isOk()==true)
		{
			synchronized(ConnectionFailures)
			{
				ConnectionFailures.remove(pid);
			}
			return c;
		}
		return getConnection(pid);
	}
	
	/**
	 * For example, if the least busy connected peer has 1 pending request with multiplier 1.0 and
	 * the least failed unconnected peer has 3 failures, then d is 4. The busy peer is used with
	 * probability 3/4 and the failed peer is retried with probability 1/4. When both values are 0
	 * the choice is 50/50.
	 */
	private ComPeerInterface getAPeerConnection(Set<Object> peers)
	{
		// get least loaded peer if ok
		// get peer with least failures
		// compare if load of the ok peer is lower than failures 
		// 		if so load peer with least failures and save failure count for that one
		// 		if not return least loaded peer
		// 		(this means a non reliable peer will get ignored as long as there are default peers available)
		
		Set<Object> notconnected=new HashSet<Object>();
		
		Iterator<Object> i=peers.iterator();
		ComPeerInterface leastbusy=null;
		
		while(i.hasNext())
		{
			Object pid=i.next();
			
			ComPeerInterface ci=null;
			synchronized(OpenConnections)
			{
				ci=OpenConnections.get(pid);
			}
			if(ci!=null)
			{
				if(ci.isOk()==true)
				{
					synchronized(ConnectionFailures)
					{
						ConnectionFailures.remove(pid);
					}
					if(leastbusy==null)
						leastbusy=ci;
					else if(leastbusy.getPendingRequests()>ci.getPendingRequests())
						leastbusy=ci;
				}
				else
					notconnected.add(pid);
			}
			else
				notconnected.add(pid);
		}
		
		// A connected peer with nothing pending is returned at once, without looking at
		// unconnected peers.
		if(leastbusy!=null && leastbusy.getPendingRequests()==0)
			return leastbusy; // no pending requests then it is ideal
		
		Object leastfailed=null;
		long leastfails=0;

		i=notconnected.iterator();
		while(i.hasNext())
		{
			Object pid=i.next();
		
			Long numfails=0l;
			synchronized(ConnectionFailures)
			{
				numfails=ConnectionFailures.get(pid);
			}
			// Unconnected peers that have never failed have no entry and are skipped here, so only
			// peers with a failure record compete for leastfailed.
			if(numfails!=null)
			{
				if(leastfailed==null)
				{
					leastfailed=pid;
					leastfails=numfails;
				}
				else if(numfails<leastfails)
				{
					leastfailed=pid;
					leastfails=numfails;
				}
			}
		}
		
		// With no failure records, a random unconnected peer is tried. If that set is empty or
		// opening fails, the least busy connected peer is used, which may itself be null.
		if(leastfailed==null)
		{
			ComPeerInterface r=getRandomPeerConnection(notconnected);
			
			if(r==null)
				r=leastbusy;

			return r;
		}

		if(leastbusy==null)
			return getConnection(leastfailed);

		double numfails=leastfails;
		double numbusy=leastbusy.getPendingRequests()*getBusyMultiplier();
		double d=numfails+numbusy;
		
		double probofusingbusy=.5;
		if(d>0)
			probofusingbusy=numfails/d;

		if(Random.nextFloat()<probofusingbusy)
			return leastbusy;

		return getConnection(leastfailed);
	}
	
	@Override
	public HashSet<Peer> getConnections() {
		HashSet<Peer> r=new HashSet<Peer>();
		synchronized(OpenConnections)
		{
			Iterator<Map.Entry<Object,ComPeerInterface>> i=OpenConnections.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry<Object,ComPeerInterface> e=i.next();
				Peer p=UserDataBase.getPeer(e.getKey());
				if(p!=null)
					r.add(p);
			}
			return r;
		}
	}

	@Override
	public void generateNewKeys() {
		KeySet ks=Security.generateNewKeys();
		getUserDataBase().saveMyKeySet(ks);
		
		Peer np=getUserDataBase().getMyPeerData();
		
		if(np==null)
			np=new Peer();
		
		PublicKeySetSigned ps=new PublicKeySetSigned();
		ps.setPublicEncryptionKey(ks.getPublicKeySet().getPublicEncryptionKey());
		ps.setPublicSigningKey(ks.getPublicKeySet().getPublicSigningKey());
		np.setPeerKeysAndIdentity(ps);
		
		Security.selfSignMyPeerId(np,ks.getPrivateSigningKey());
		
		Security.signLocation(np,ks.getPrivateSigningKey());
		getUserDataBase().saveMyPeerData(np);
	}

	@Override
	public void setMyLocation(Object location) {
		// The update count goes up by one on every profile edit. When no key set exists yet, the
		// peer is saved unsigned, and listeners are still notified.
		Peer p=getUserDataBase().getMyPeerData();
		if(p==null)
			p=new Peer();
		p.setUpdateCount(p.getUpdateCount()+1);
		p.setLocation(location);
		
		KeySet ks=getUserDataBase().getMyKeySet();
		
		if(ks!=null)
			Security.signLocation(p, ks.getPrivateSigningKey());
		
		getUserDataBase().saveMyPeerData(p);
		
		newPeerReceivedEvent(p);
	}

	@Override
	public void setMyNickname(String nickname) {
		// Same steps as setMyLocation. The edited peer is re-signed through signLocation.
		Peer p=getUserDataBase().getMyPeerData();
		if(p==null)
			p=new Peer();
		p.setUpdateCount(p.getUpdateCount()+1);
		p.setNickname(nickname);
		
		KeySet ks=getUserDataBase().getMyKeySet();
		
		if(ks!=null)
			Security.signLocation(p, ks.getPrivateSigningKey());

		getUserDataBase().saveMyPeerData(p);
		newPeerReceivedEvent(p);
	}

	@Override
	public void setMyIntroduction(String intro) {
		Peer p=getUserDataBase().getMyPeerData();
		if(p==null)
			p=new Peer();
		p.setUpdateCount(p.getUpdateCount()+1);
		p.setIntroduction(intro);
		
		KeySet ks=getUserDataBase().getMyKeySet();
		if(ks!=null)
			Security.signLocation(p, ks.getPrivateSigningKey());
		getUserDataBase().saveMyPeerData(p);
		newPeerReceivedEvent(p);
	}

	@Override
	public Peer signPeer(Peer peerdata) {
		if(peerdata.getPeerKeysAndIdentity()!=null && peerdata.getPeerKeysAndIdentity().getSignature()!=null)
			getUserDataBase().removeBadPeer(peerdata.getPeerKeysAndIdentity().getSignature().getDigest());
		KeySet ks=getUserDataBase().getMyKeySet();	
		Peer myp=getUserDataBase().getMyPeerData();
		Object peerid=null;
		if(myp.getPeerKeysAndIdentity().getSignature()!=null)
			peerid=myp.getPeerKeysAndIdentity().getSignature().getDigest();
		
		if(Security.verifyLocation(peerdata,peerdata.getPeerKeysAndIdentity().getPublicSigningKey()))
		{
			peerdata =Security.signPeer(peerdata,ks.getPrivateSigningKey(),peerid);

			getUserDataBase().savePeer(peerdata);
			newPeerReceivedEvent(peerdata);
		}
		
		return peerdata;
	}

	@Override
	public LocalFileReference addLocalFile(File f,Object message) {
		// The file is saved before the announcing post is created, so addLocalPost finds it on
		// disk and marks posterHasFile.
		Object dig=Security.digestFile(f);

		FileReference fr=new FileReference();
		fr.setFile(f);
		fr.setUnsignedDigest(dig);

		LocalFileReference lfr=new LocalFileReference();
		lfr.setFileReference(fr);
		lfr.setLocalDate(Time.getTime());

		getUserDataBase().saveFile(lfr);
		addLocalPost(message,dig);
		newFileDownloadedEvent(lfr);
		return lfr;
	}

	@Override
	public LocalPost addLocalPost(Object message, Object fileref) {
		Post p=new Post();
		
		LocalFileReference lf=getUserDataBase().getFileReference(fileref);
		if(lf!=null && lf.getFileReference()!=null && lf.getFileReference().getFile().exists())
			p.setPosterHasFile(true);
		
		p.setMessage(message);
		p.setFileReferenceDigest(fileref);

		LocalPost lp=new LocalPost();
		lp.setPost(p);
		lp.setLocalDate(Time.getTime());

		StorageInterface store=getUserDataBase();


		// Reading the last number and saving the next one happen under one lock on the store, so
		// concurrent local posts cannot receive the same number. For example, last number 41 gives
		// 42, and no posts at all gives 1. Signing needs our key set and our self-signed identity.
		synchronized(store)
		{
			Long id=store.getLastPostNumber(getMyPeerData());
			if(id==null)
				id=0l;
			
			id++;

			p.setPostNumber(id);
			Peer myp=store.getMyPeerData();

			p=Security.signPost(p,store.getMyKeySet().getPrivateSigningKey(),myp.getPeerKeysAndIdentity().getSignature().getDigest());

			store.savePost(lp);
		}

		newPostReceivedEvent(lp);
		
		// Snapshot of the open connections, so the signed post can be sent to every peer outside
		// the lock.
		List<ComPeerInterface> slist=new LinkedList<ComPeerInterface>();

		synchronized(OpenConnections)
		{
			slist.addAll(OpenConnections.values());
		}

		Iterator<ComPeerInterface> i=slist.iterator();
		while(i.hasNext())
		{
			ComPeerInterface com=i.next();
			com.sendPost(p);
		}

		return lp;
	}

	@Override
	public void downloadFile(Object digest) {
		LocalFileReference lf=getUserDataBase().getFileReference(digest);
		
		if(lf==null || lf.getFileReference()==null || lf.getFileReference().getFile()==null || lf.getFileReference().getFile().exists()==false)
		{
			// Pages 0, 1, 2 and so on are read until an empty page comes back. The ids of posters
			// whose post claims they hold the file are collected.
			int page=0;
			Set<Object> peers=new HashSet<Object>();
			List<LocalPost> p=getUserDataBase().getFilePosts(digest,page,getMaxPostQuery());
			while(p.size()>0)
			{
				Iterator<LocalPost> i=p.iterator();
				while(i.hasNext())
				{
					LocalPost lp=i.next();
					if(lp.getPost().isPosterHasFile())
						peers.add(lp.getPost().getSignedDigest().getPeerIdentifier());
				}
				page++;
				p=getUserDataBase().getFilePosts(digest,page,getMaxPostQuery());
			}
			
			// If no peer can be reached, nothing is requested and no event fires. Retries come
			// through requestFileFailed.
			ComPeerInterface com=getAPeerConnection(peers);
			if(com!=null)
				com.requestsFile(digest);
			
		}
		else
			newFileDownloadedEvent(lf);
		
	}

	@Override
	public void updatePeers() {
		List<Peer> pl=getUserDataBase().getPeerList();
		
		Iterator<Peer> i=pl.iterator();
		while(i.hasNext())
		{
			
			Peer p=i.next();
			ComPeerInterface com=getPeerConnection(p.getPeerKeysAndIdentity().getSignature().getDigest());
			if(com!=null)
				com.requestPeers();
		}
				
	}

	@Override
	public void updatePosts() {
		Object myid=getUserDataBase().getMyPeerData().getPeerKeysAndIdentity().getSignature().getDigest();
		List<Peer> pl=getUserDataBase().getPeerList();
		
		Iterator<Peer> i=pl.iterator();
		while(i.hasNext())
		{
			
			Peer p=i.next();
			if(p.getPeerKeysAndIdentity().getSignature().getDigest().equals(myid)==false)
			{
			
				Long lastnum=getUserDataBase().getLastPostNumber(p);
				if(lastnum==null)
					lastnum=0l;
					
				ComPeerInterface com=getPeerConnection(p.getPeerKeysAndIdentity().getSignature().getDigest());
				if(com!=null)
					com.requestPosts(p.getPeerKeysAndIdentity().getSignature().getDigest(),lastnum+1,Long.MAX_VALUE);
				
				List<PostHoles> holes=getUserDataBase().getPostHoles(p);
				
				if(holes!=null && com!=null)
				{
					Iterator<PostHoles> i2=holes.iterator();
					while(i2.hasNext())
					{
						PostHoles ph=i2.next();
						com.requestPosts(p.getPeerKeysAndIdentity().getSignature().getDigest(),ph.getFirstNumber(),ph.getLastNumber());
					}
				}
				
			}
		}
				
	}

	@Override
	public void newConnection(ComPeerInterface com) {
		
		synchronized(OpenConnections)
		{
			newConnectionEvent((ConnectionUpdateInterface) com);
			OpenConnections.put(com.getPeer().getPeerKeysAndIdentity().getSignature().getDigest(),com);
		}
	}

	@Override
	public void requestPostsFailed(Object conpeer, Object peerid,
			long fromnumber, long tonumber) {
		boolean tryagain=false;
		
		synchronized(GetPostAttempts)
		{
			Integer attempts=GetPostAttempts.get(peerid);
			if(attempts==null)
				attempts=0;
		
			attempts+=1;
			if(attempts>getMaxDownloadAttempts())
				tryagain=false;
			else
				tryagain=true;
			
			GetPostAttempts.put(peerid,attempts);
				
		}
		
		if(tryagain==true)
		{

			// Every stored peer is a candidate, since any of them may hold posts from that author.
			Set<Object> peerids=new HashSet<Object>();
			List<Peer> pl=getUserDataBase().getPeerList();
			
			Iterator<Peer> i=pl.iterator();
			while(i.hasNext())
				peerids.add(i.next().getPeerKeysAndIdentity().getSignature().getDigest());
			
			ComPeerInterface com=getAPeerConnection(peerids);
			if(com!=null)
				com.requestPosts(peerid, fromnumber, tonumber);
			
		}
	}

	@Override
	public void requestFileFailed(Object conpeer, Object filedig) {
		boolean tryagain=false;
		
		synchronized(DownloadAttempts)
		{
			Integer attempts=DownloadAttempts.get(filedig);
			if(attempts==null)
				attempts=0;
				
			attempts+=1;
			if(attempts>getMaxDownloadAttempts())
				tryagain=false;
			else
				tryagain=true;
			
			DownloadAttempts.put(filedig,attempts);
		}
		
		if(tryagain==false)
		{
			// max download tries has been reached, error event
			Iterator<EventInterface> i=getEventInterfaces().iterator();
			while(i.hasNext())
				i.next().downloadFailed(filedig);
		}
		else
		{
			downloadFile(filedig);
		}
	}

	@Override
	public void requestPostSucceed(Object conpeer, Object peerid) {
		
		synchronized(GetPostAttempts)
		{
			GetPostAttempts.remove(peerid);
		}
		
	}

	@Override
	public void requestFileSucceed(Object conpeer, Object filedig) {
		synchronized(DownloadAttempts)
		{
			DownloadAttempts.remove(filedig);
		}
	}

	@Override
	public void connectionClosed(Object conpeer, boolean error) {
		synchronized(OpenConnections)
		{
			
			OpenConnections.remove(conpeer);
		}
		
		synchronized(ConnectionFailures)
		{
			Long failures=ConnectionFailures.get(conpeer);
			
			if(failures==null)
				failures=0l;
			
			failures++;

			ConnectionFailures.put(conpeer,failures);
			
			Peer p=UserDataBase.getPeer(conpeer);
			connectionFailureEvent(p);
		}

	}

	public int getMaxPostQuery() {
		return MaxPostQuery;
	}

	public void setMaxPostQuery(int maxPostQuery) {
		MaxPostQuery = maxPostQuery;
	}

	public double getBusyMultiplier() {
		return BusyMultiplier;
	}

	public void setBusyMultiplier(double busyMultiplier) {
		BusyMultiplier = busyMultiplier;
	}

	public int getMaxDownloadAttempts() {
		return MaxDownloadAttempts;
	}

	public void setMaxDownloadAttempts(int maxDownloadAttempts) {
		MaxDownloadAttempts = maxDownloadAttempts;
	}

	public CryptoDataBaseInterface getSecurity() {
		return Security;
	}

	public void setSecurity(CryptoDataBaseInterface security) {
		Security = security;
	}

	public TimeInterface getTime() {
		return Time;
	}

	public void setTime(TimeInterface time) {
		Time = time;
	}
	
	@Override
	public Peer getMyPeerData() {
		return UserDataBase.getMyPeerData();
	}

	@Override
	public List<Peer> getPeerList() {
		return UserDataBase.getPeerList();
	}

	@Override
	public List<LocalPost> getPeerPostsByPage(Peer p, int page, int pagesize) {
		return UserDataBase.getPeerPosts(p, page, pagesize);
	}

	@Override
	public List<LocalPost> getPeerPostsByNumber(Peer p, long start, long end) {
		return UserDataBase.getPeerPosts(p, start, end);
	}

	@Override
	public List<LocalPost> getFilePosts(Object dig, int page, int pagesize) {
		return UserDataBase.getFilePosts(dig, page, pagesize);
	}

	@Override
	public List<LocalPost> getPosts(Date fromdate) {
		return UserDataBase.getPosts(fromdate);
	}

	@Override
	public LocalFileReference getFileReference(Object dig) {
		return UserDataBase.getFileReference(dig);
	}

	@Override
	public List<LocalFileReference> getFileReferences(int page, int pagesize) {
		return UserDataBase.getFileReferences(page, pagesize);
	}
	
	@Override
	public List<LocalFileReference> getFileReferences(Date fromdate) {
		return UserDataBase.getFileReferences(fromdate);
	}
	@Override
	public void CloseConnections() {
		
		// disabling connect
		
		ComConnectionInterface c=getComConnector();
		if(c!=null)
			c.Close();
		
		// closing connections
		
		List<ComPeerInterface> tl=new LinkedList<ComPeerInterface>();
		synchronized(OpenConnections)
		{
			tl.addAll(OpenConnections.values());
		}
		
		Iterator<ComPeerInterface> i=tl.iterator();
		while(i.hasNext())
		{
			ComPeerInterface e=i.next();
			try
			{
				e.Close();
			}
			catch(Exception e2)
			{
			}
		}
	}

	@Override
	public void setBadPeer(Peer p) {
	
		getUserDataBase().saveBadPeer(p);
		getUserDataBase().removePeer(p);
		
		// closing down any links

		ComPeerInterface com=null;
		synchronized(OpenConnections)
		{
			com=OpenConnections.get(p.getPeerKeysAndIdentity().getSignature().getDigest());
		}
		
		if(com!=null)
		{
			com.Close();
			connectionFailureEvent(p);
		}
		
		// cleaning up other peers.
		// spec (peers must resign data for it to be valid)
		// for security, after a peer has been invalided, everything after that signed by that peer could be compromised
		
		Peer me=getMyPeerData();
		
		List<Peer> lst=getUserDataBase().getPeerList();
		Iterator<Peer> i=lst.iterator();
		while(i.hasNext())
		{
			Peer tp=i.next();
			if(DataBaseTools.verifyPeerSignature(tp, getUserDataBase(),getSecurity())==false)
			{
				if(tp.equals(me))
				{
					KeySet ks=UserDataBase.getMyKeySet();
					Security.selfSignMyPeerId(me, ks.getPrivateSigningKey());
					getUserDataBase().saveMyPeerData(me);
				}
				else
				{
					getUserDataBase().removePeer(tp);
					
					synchronized(OpenConnections)
					{
						com=OpenConnections.get(tp.getPeerKeysAndIdentity().getSignature().getDigest());
					}	
					if(com!=null)
					{
						com.Close();
						connectionFailureEvent(tp);
					}
				}
			}
		}
		
		
	}
}
