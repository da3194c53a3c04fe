/*
 * Stores decoded posts and peers in an embedded db4o file, and answers filtered searches over the
 * stored posts. The constructor opens the container and registers a shutdown hook that closes it,
 * so the other methods expect it to be open. Incoming posts are decoded in newPostReceived and
 * saved only when no stored post has an equal inner post. Peers are replaced by signature digest.
 * search runs one predicate over every stored post; the predicate also fills shared digest sets,
 * and a second pass uses them to drop related posts once the query has finished.
 */
package org.aldenix.ui.db;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Predicate;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.postcodec.Codec;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.utilities.BBytes;

public class DBImpl implements DBInterface, EventInterface {
	
	/**
	 * Single container shared by every method; each write below commits right away, so stored
	 * objects survive the next restart.
	 */
	private ObjectContainer DB;
	
	public DBImpl(String file) {
		DB = Db4oEmbedded.openFile(file);
		// The hook closes the file on normal JVM exit, so callers never close the container
		// themselves.
		Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() { 
                    DB.close();
            }});
	}
	
	/**
	 * Dedupe is a full scan comparing inner posts with equals. When a match exists nothing is
	 * stored and no commit happens, so the same post may be offered repeatedly.
	 */
	public void saveNewPost(final PostDecoded p) {
		ObjectSet<PostDecoded> os = DB.query(new Predicate<PostDecoded>() {
			public boolean match(PostDecoded c) {
				if(c.getPost().getPost().equals(p.getPost().getPost())) return true;
				return false;
			}
		});
		if(os.size() == 0) {
			DB.store(p);
			DB.commit();
		}
	}
	
	/**
	 * Each map is keyed by a field name. A null map, or a key whose value set is null or empty,
	 * adds no restriction. All filters must pass together; within orstring and ornum one value per
	 * key is enough.
	 */
	public QueryResultsInterface search(
		final HashMap<String,HashSet<String>> orstring,
		final HashMap<String,HashSet<String>> andstring,
		final HashMap<String,HashSet<String>> excludestrings,
		final HashMap<String,HashSet<Long>> ornum,
		final HashMap<String,Long> andnums,
		final HashMap<String,Long> lessthan,
		final HashMap<String,Long> greaterthan,
		final HashMap<String,Long> averagelessthan,
		final HashMap<String,Long> averagegreaterthan,
		final HashSet<String> excludebackrefs,
		final HashMap<String,HashSet<Object>> hasreferences,
		final HashSet<Object> directrefs,
		final HashSet<BBytes> includepeers,
		final HashSet<BBytes> excludepeers,
		final Date fromd,
		final Date tod
	) {
		// The predicate writes these sets while db4o evaluates it, so adds are synchronized. They
		// are only read after the query returns.
		final HashSet<BBytes> excludebad = new HashSet<BBytes>();
		final HashSet<BBytes> excluderefs = new HashSet<BBytes>();
		final HashSet<BBytes> includerefs = new HashSet<BBytes>();
		ObjectSet<PostDecoded> os = DB.query(new Predicate<PostDecoded>() {
			public boolean match(
				PostDecoded p
			) {
				boolean ok = true;
				// Exclude strings first
				if(excludestrings != null ) {
					Iterator<Map.Entry<String,HashSet<String>>> i = excludestrings.entrySet().iterator();
					while(i.hasNext()) {
						Map.Entry<String,HashSet<String>> e = i.next();
						Set<String> ks = p.getStringKeySet(e.getKey());
						if(ks != null ) {
							Iterator<String> valueIt = e.getValue().iterator();
							while(valueIt.hasNext()) {
								String v = valueIt.next();
								v = v.toLowerCase();
								// Both sides are lowercased, so matching ignores case. Only '*'
								// becomes a wildcard, and every other character stands for
								// itself. find() matches anywhere in the string, so "a*b" becomes
								// "a.*b" and matches "xxaYYbzz".
								v = Pattern.quote(v).replace("*","\\E.*\\Q");
								Matcher m = Pattern.compile(v).matcher("");
								Iterator<String> stri = ks.iterator();
								while(stri.hasNext()) {
									String s = stri.next();
									s = s.toLowerCase();
									m.reset(s);
									if(m.find()) {
										// Besides rejecting this post, its file reference digest
										// is remembered, so the second pass also drops other posts
										// with the same digest that passed the predicate.
										BBytes ref = (BBytes)p.getPost().getPost().getFileReferenceDigest();
										if(ref != null) {
											synchronized(excludebad) {
												excludebad.add(ref);
											}
										}
										return false; // get out as soon as we know it's bad
									}
								}
							}
						}
					}
				}
				// Exclude the references
				if(excludebackrefs != null) {
					// A post holding any non-null reference under an excluded key is rejected, and
					// its own digest is recorded when it has one. If the post has no digest, the
					// referenced value goes into includerefs instead, which later protects that
					// digest from exclusion.
					Iterator<String> i = excludebackrefs.iterator();
					while(i.hasNext()) {
						String k = i.next();
						Set<Object> bRefs = p.getOtherReferences().get(k);
						if(bRefs != null) {
							Iterator<Object> refIt = bRefs.iterator();
							while(refIt.hasNext()) {
								BBytes ref = (BBytes)refIt.next();
								if(ref != null) {
									BBytes br = (BBytes)p.getPost().getPost().getFileReferenceDigest();
									if(br != null) {
										synchronized(excluderefs) {
											excluderefs.add(br);
										}
										return false;
									} else {
										synchronized(includerefs) {
											includerefs.add(ref);
										}
									}
								}
							}
						}
					}
				}
				// Date range
				if(fromd != null) {
					// Both date bounds are inclusive: a local date equal to fromd or tod passes.
					if(p.getPost().getLocalDate().compareTo(fromd) < 0) return false;
				}
				if(tod != null) {
					if(p.getPost().getLocalDate().compareTo(tod) > 0) return false;
				}
				
				// Direct references
				if(directrefs != null && directrefs.size() > 0) {
					// Only applied when the set is non-empty; a post whose digest is null fails
					// unless the set contains null.
					if(!directrefs.contains(p.getPost().getPost().getFileReferenceDigest())) return false;
				}
				
				// Include peers
				if(includepeers != null && includepeers.size() > 0) {
					// The signer's peer identifier is cast to BBytes, so the include and exclude
					// sets must hold BBytes to match.
					BBytes peerid = (BBytes)p.getPost().getPost().getSignedDigest().getPeerIdentifier();
					if(!includepeers.contains(peerid)) return false;
				}
				
				// exclude peers
				if(excludepeers != null && excludepeers.size() > 0) {
					BBytes peerid = (BBytes)p.getPost().getPost().getSignedDigest().getPeerIdentifier();
					if(excludepeers.contains(peerid)) return false;
				}
				
				
				// Strings
				if(orstring != null ) {
					// Keys are ANDed and patterns within a key are ORed. A post with no strings
					// under a key that has patterns is rejected, because thisoneok stays false.
					Iterator<Map.Entry<String,HashSet<String>>> i = orstring.entrySet().iterator();
					while(i.hasNext()) {
						Map.Entry<String,HashSet<String>> e = i.next();
						if(e.getValue() != null && e.getValue().size() > 0) {
							Set<String> ks = p.getStringKeySet(e.getKey());
							boolean thisoneok = false;
							Iterator<String> valueIt = e.getValue().iterator();
							while(valueIt.hasNext() && !thisoneok) {
								String v = valueIt.next();
								v = v.toLowerCase();
								if(ks != null ) {
									v = Pattern.quote(v).replace("*","\\E.*\\Q");
									Matcher m = Pattern.compile(v).matcher("");
									Iterator<String> stri = ks.iterator();
									while(stri.hasNext() && !thisoneok) {
										String s = stri.next();
										s = s.toLowerCase();
										m.reset(s);
										if(m.find()) thisoneok = true;
									}
								}
							}
							if(!thisoneok) return false;
						}
					}
				}
				// Every pattern must find some string. For example, patterns {"red", "big*car"}
				// against strings {"Big red car"} pass, since both patterns find a match in the
				// lowercased "big red car".
				if(andstring != null ) {
					Iterator<Map.Entry<String,HashSet<String>>> i = andstring.entrySet().iterator();
					while(i.hasNext()) {
						Map.Entry<String,HashSet<String>> e = i.next();
						Set<String> ks = p.getStringKeySet(e.getKey());
						if(e.getValue() != null && e.getValue().size() > 0) {
							if(ks == null) return false;
							Iterator<String> stri = e.getValue().iterator();
							while(stri.hasNext()) {
								String v = stri.next();
								v = v.toLowerCase();
								v = Pattern.quote(v).replace("*","\\E.*\\Q");
								Matcher m = Pattern.compile(v).matcher("");
								Iterator<String> sti = ks.iterator();
								boolean fnd = false;
								while(sti.hasNext() && !fnd) {
									String s = sti.next();
									s = s.toLowerCase();
									m.reset(s);
									if(m.find()) fnd = true;
								}
								if(!fnd) return false;
							}
						}
					}
				}
				// Numbers
				if(ornum != null ) {
					// The stored number must equal one of the listed values; a missing key rejects
					// the post.
					Iterator<Map.Entry<String,HashSet<Long>>> i = ornum.entrySet().iterator();
					while(i.hasNext()) {
						Map.Entry<String,HashSet<Long>> e = i.next();
						if(e.getValue() != null && e.getValue().size() > 0) {
							Long ks = p.getNumberValues().get(e.getKey());
							if(ks == null) return false;
							if(!e.getValue().contains(ks)) return false;
						}
					}
				}
				if(andnums != null ) {
					Iterator<Map.Entry<String,Long>> i = andnums.entrySet().iterator();
					while(i.hasNext()) {
						Map.Entry<String,Long> e = i.next();
						Long ks = p.getNumberValues().get(e.getKey());
						if(e.getValue() != null) {
							if(ks == null) return false;
							if(!ks.equals(e.getValue())) return false;
						}
					}
				}
				// Upper bound is inclusive: a limit of 10 keeps a value of 10 and rejects 11. A
				// post lacking the key is rejected.
				if(lessthan != null ) {
					Iterator<Map.Entry<String,Long>> i = lessthan.entrySet().iterator();
					while(i.hasNext()) {
						Map.Entry<String,Long> e = i.next();
						Long v = p.getNumberValues().get(e.getKey());
						if(e.getValue() != null) {
							if(v == null) return false;
							if(e.getValue().compareTo(v) < 0) return false;
						}
					}
				}
				// Lower bound is inclusive in the same way: a limit of 5 keeps 5 and rejects 4.
				if(greaterthan != null ) {
					Iterator<Map.Entry<String,Long>> i = greaterthan.entrySet().iterator();
					while(i.hasNext()) {
						Map.Entry<String,Long> e = i.next();
						Long v = p.getNumberValues().get(e.getKey());
						if(e.getValue() != null) {
							if(v == null) return false;
							if(e.getValue().compareTo(v) > 0) return false;
						}
					}
				}
				// Passes when any listed reference appears under its key in the post's references.
				// cnt counts the listed values; if every set is null or empty, cnt stays 0 and the
				// filter is ignored.
				if(hasreferences != null ) {
					int cnt = 0;
					boolean hasref = false;
					Iterator<Map.Entry<String,HashSet<Object>>> i = hasreferences.entrySet().iterator();
					while(i.hasNext() && !hasref) {
						Map.Entry<String,HashSet<Object>> e = i.next();
						String k = e.getKey();
						Set<Object> refs = e.getValue();
						Set<Object> prefs = p.getOtherReferences().get(k);
						if(refs != null) {
							Iterator<Object> refIt = refs.iterator();
							while(refIt.hasNext() && !hasref) {
								Object r = refIt.next();
								cnt++;
								if(prefs != null && prefs.contains(r)) hasref = true;
							}
						}
					}
					if(cnt == 0) hasref = true;
					if(!hasref) return false;
				}
				return ok;
			}
		});
		LinkedList<PostDecoded> rl = new LinkedList<PostDecoded>();
		// Digests that some digest-less post referenced are removed from back-reference exclusion.
		// excludebad is not changed here, so string exclusion still applies to them.
		excluderefs.removeAll(includerefs);
		Iterator<PostDecoded> ip = os.iterator();
		while(ip.hasNext()) {
			PostDecoded p = ip.next();
			// Fast path: with no back-reference filter and nothing collected, every predicate
			// match is kept as is.
			if(excludebackrefs == null && excluderefs.size() <= 0 && excludebad.size() <= 0) {
				rl.add(p);
			} else {
				boolean remove = false;
				BBytes ref = (BBytes)p.getPost().getPost().getFileReferenceDigest();
				if(ref != null) {
					if(excluderefs.contains(ref)) remove = true;
					if(excludebad.contains(ref)) remove = true;
				}
				if(!remove) rl.add(p);
			}
		}
		return new QueryResultsImpl(rl);
	}
	
	/**
	 * Any decode or save failure is printed and the post is dropped, so a bad post never reaches
	 * the caller.
	 */
	public void newPostReceived(LocalPost post) {
		PostDecoded pd;
		try {
			pd = Codec.decode(post);
			this.saveNewPost(pd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes each stored peer with the same signature digest, then stores the new one in a single
	 * commit. Synchronized so two concurrent updates cannot both store a copy.
	 */
	public synchronized void newPeerReceived(final Peer peer) {
		ObjectSet<Peer> os = DB.query(new Predicate<Peer>() {
			public boolean match(Peer p) {
				if(p.getPeerKeysAndIdentity().getSignature().getDigest().equals(peer.getPeerKeysAndIdentity().getSignature().getDigest())) return true;
				return false;
			}
		});
		Iterator<Peer> i = os.iterator();
		while(i.hasNext()) {
			DB.delete(i.next());
		}
		DB.store(peer);
		DB.commit();
	}
	/**
	 * These event callbacks do nothing here.
	 */
	public void newFileDownloaded(LocalFileReference file) {
		
	}	
	public void downloadFailed(Object dig) {
		
	}
	public void connectionFailure(Peer p) {
		
	}
	/**
	 * id is compared with equals against each stored signature digest; the first match is
	 * returned, or null when none matches.
	 */
	public synchronized Peer searchPeer(final Object id) {
		ObjectSet<Peer> os = DB.query(new Predicate<Peer>() {
			public boolean match(Peer p) {
				if(p.getPeerKeysAndIdentity().getSignature().getDigest().equals(id)) return true;
				return false;
			}
		});
		if(os.size() > 0 ) {
			Iterator<Peer> i = os.iterator();
			return i.next();
		}
		return null;
	}
	public void connectionEvent(ConnectionUpdateInterface con) {
	}
}
