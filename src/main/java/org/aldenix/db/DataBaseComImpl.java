/*
 * Handles the data-store side of exchanging data with peers. It checks incoming posts and peer
 * records through the crypto interface, saves the ones that pass through the storage interface,
 * and tells every registered event listener about each one saved. It also answers peer requests
 * from local storage. The core is passed to the constructor, but Security, Store and Time come
 * from setters that have to be called before any other method. The listener list is the only state
 * shared across threads and is guarded by synchronizing on it.
 */
package org.aldenix.db;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.aldenix.core.CoreUserInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.security.CryptoDataBaseInterface;
import org.aldenix.security.KeySet;

public class DataBaseComImpl implements DataBaseComInterface {
	
	private CryptoDataBaseInterface Security;
	private LinkedList<EventInterface> Event = new LinkedList<EventInterface>();
	private StorageInterface Store;
	private TimeInterface Time;
	private CoreUserInterface Core;
	
	
	/**
	 * Only Core is set here; until setSecurity, setStore and setTime have run, any method that
	 * uses those fields throws NullPointerException.
	 */
	public DataBaseComImpl(CoreUserInterface core){
		Core = core;
	}

	@Override
	public void addEventInterface(EventInterface evt) {
		synchronized(Event){
			Event.add(evt);
		}
	}

	@Override
	public Peer getPeer(Object peerid) {
		return Store.getPeer(peerid);
	}



	// This checks on each post didgest and signature and adds it to the database.
	// Returns true if at least one post was accepted.
	@Override
	public boolean processPeerPosts(List<Post> posts) {
		boolean ok = false;
		Iterator<Post> i = posts.iterator();
		while(i.hasNext()){
			Post p = i.next();
			// A post without a signed digest is skipped without notice.
			if(p.getSignedDigest() != null && p.getSignedDigest().getDigest() != null){
				// The signer is looked up by the identifier inside the signed digest, so a post is
				// dropped unless its author's peer record, with a signing key, is already stored.
				Peer peer = Store.getPeer(p.getSignedDigest().getPeerIdentifier());
				if(peer != null && peer.getPeerKeysAndIdentity() != null && peer.getPeerKeysAndIdentity().getPublicSigningKey() != null){
					if(Security.verifyPost(p, peer.getPeerKeysAndIdentity().getPublicSigningKey())){
						LocalPost lp = new LocalPost();
						lp.setPost(p);
						lp.setLocalDate(Time.getTime());
						Store.savePost(lp);
						// inform users UI of new Post Event
						Iterator<EventInterface> ie = getEventInterfaces().iterator();
						while(ie.hasNext()){
							ie.next().newPostReceived(lp);
						}
						// One accepted post is enough: if one of three posts verifies, the result
						// is true.
						ok = true;
					}
				}
			}
		}
		return ok;
	}
	
	/**
	 * Listeners are called on this copy outside the lock, so a listener that registers another one
	 * changes only the real list, not the one being iterated.
	 */
	private LinkedList<EventInterface> getEventInterfaces(){
		LinkedList<EventInterface> te = new LinkedList<EventInterface>();
		synchronized(Event){
			te.addAll(Event);
		}
		return te;
	}

	@Override
	public Object processPeerFile(File frs) {
		// Check the file digest
		Object checkdig = Security.digestFile(frs);
		FileReference fr = new FileReference();
		fr.setUnsignedDigest(checkdig);
		fr.setFile(frs);
		LocalFileReference lf = new LocalFileReference();
		lf.setFileReference(fr);
		lf.setLocalDate(Time.getTime());
		Store.saveFile(lf);
		
		// A post with no message that points at the new file digest is published through the core.
		Core.addLocalPost(null, checkdig);
		
		// Report new File
		Iterator<EventInterface> i = getEventInterfaces().iterator();
		while(i.hasNext()){
			i.next().newFileDownloaded(lf);
		}
		
		return checkdig;
	}

	@Override
	public void processPeers(List<Peer> peers) {
		//Check the peers against their digest.  
		
		Iterator<Peer> i = peers.iterator();
		while(i.hasNext()){
			boolean doupdate = true;
			Peer p = i.next();
			// A record without keys or an identity signature cannot be checked, so it is skipped.
			if(p.getPeerKeysAndIdentity() == null || p.getPeerKeysAndIdentity().getSignature() == null){
				continue;
			}
			
			// A failed check only clears doupdate; the record still goes through the stored-copy
			// checks but is never saved.
			if(!Security.verifyLocation(p, p.getPeerKeysAndIdentity().getPublicSigningKey())){
				doupdate = false;
			}
			Peer myp	 = getMyPeer();
			Peer chk = Store.getPeer(p.getPeerKeysAndIdentity().getSignature().getDigest()); 
			
			if(chk != null){
				// A record with the stored update count but another location conflicts with the
				// stored copy, which is kept.
				if(chk.getUpdateCount() == p.getUpdateCount()){
					if(!Objects.equals(chk.getLocation(), p.getLocation())){
						doupdate = false;
					}
				}
				if (chk.getUpdateCount() > p.getUpdateCount()){
					doupdate = false;
				}else if(myp.equals(p)){
					if(!myp.getPeerKeysAndIdentity().getSignature().getDigest().equals(myp.getPeerKeysAndIdentity().getSignature().getPeerIdentifier())){
						doupdate = false;
					}
				}else{
					// For any other known peer, the stored keys and identity replace the incoming
					// ones before the signature check and the save.
					p.setPeerKeysAndIdentity(chk.getPeerKeysAndIdentity());
				}
			}

			if(doupdate){
				if(DataBaseTools.verifyPeerSignature(p, Store, Security)){
					if(myp.equals(p)){
						// This instance's own record is saved both as its own data and in the
						// general peer table.
						Store.saveMyPeerData(p);
					}	
					Store.savePeer(p);
					Iterator<EventInterface> ie = getEventInterfaces().iterator();
					while(ie.hasNext()){
						ie.next().newPeerReceived(p);
					}
				}
			}
		}
	}

	@Override
	public List<Post> requestPosts(Object peerid, long startnumber,
			long endnumber) {
		// The result is an empty list, never null, when the peer is unknown.
		List<Post> pl = new LinkedList<Post>();
		
		// Query must be done to map digest to peer record. 
		Peer peer =  Store.getPeer(peerid);
		
		if(peer != null){

			List<LocalPost> lpl= Store.getPeerPosts(peer, startnumber, endnumber);
			Iterator<LocalPost> i = lpl.iterator();
			while(i.hasNext()){
				LocalPost lp = i.next();
				pl.add(lp.getPost());
			}
			
			return pl;
		}else{
			return pl;
		}
	}

	@Override
	public File requestsFiles(Object digest) {
		LocalFileReference fr = Store.getFileReference(digest);
		if(fr != null && fr.getFileReference() != null){
			File f = fr.getFileReference().getFile();
			// The result is null when there is no reference or the file is gone from disk.
			if(f.exists()){
				return f;
			}
		}
		return null;
	}

	@Override
	public List<Peer> requestPeers() {
		List<Peer> rl = Store.getPeerList();
		// The list from Store is changed in place, so it has to be mutable.
		rl.add(this.getMyPeer());
		return rl;
	}

	@Override
	public Peer getMyPeer() {
		return Store.getMyPeerData();
	}

	@Override
	public KeySet getMyKeySet() {
		return Store.getMyKeySet();
	}
	
	public void setSecurity(CryptoDataBaseInterface security) {
		Security = security;
	}

	public void setStore(StorageInterface store) {
		Store = store;
	}
	
	public void setTime(TimeInterface time) {
		Time = time;
	}

	@Override
	public boolean isBadPeer(Object dig) {
		return Store.isBadPeer(dig); 
	}

}
