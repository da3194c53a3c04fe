/*
 * Stands in for every collaborator of one connection under test, with no logic of its own. The
 * challenge, peer-list, post, file and own-data methods return the matching public field set
 * beforehand and ignore their arguments. The callbacks for processed peers, posts, files,
 * signature requests and failed file requests store their argument for the test to assert on. Each
 * recording field keeps only the latest call. Peers is the one table that is both written and
 * read: signPeer fills it and getPeer looks it up.
 */
package org.aldenix.test.com;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.aldenix.com.ComPeerInterface;
import org.aldenix.com.SignatureRequestInterface;
import org.aldenix.core.CoreComInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.DataBaseComInterface;
import org.aldenix.db.Peer;
import org.aldenix.db.Post;
import org.aldenix.security.CryptoComInterface;
import org.aldenix.security.KeySet;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

/**
 * Plays core, database, crypto and signature-request listener for one ComConnectionImpl in
 * ComTest. It answers from the public fields and records what the connections hand it.
 */
public class ComTestFixture implements CoreComInterface, DataBaseComInterface, CryptoComInterface, SignatureRequestInterface {
	
	/**
	 * Pairs the two arguments of one requestFileFailed call.
	 */
	public class FileRequest {
		public Object ConPeer;
		public Object FileDig;
	}
	
	/**
	 * Answers handed back as they are; until a test sets them they are null or false.
	 */
	public Peer MyPeer;
	public KeySet MyKeySet;
	/**
	 * Keyed by identity digest; getPeer finds only peers put here by the test or by signPeer.
	 */
	public HashMap<BBytes,Peer> Peers = new HashMap<BBytes,Peer>();
	public Object ProcessFileReturn;
	public boolean ProcessPostReturn;
	public List<Post> PostReturn;
	public List<Peer> PeerReturn;
	public File ReturnFile;
	public Object Challenge;
	public boolean Verified;
	public SignedDigest SignedChallenge;
	
	/**
	 * Recorded inputs, each null until its callback first runs and then overwritten by every later
	 * call.
	 */
	public Peer SignatureRequest;
	public List<Peer> ReceivedPeers;
	public List<Post> ReceivedPosts;
	public File ReceivedFile;
	public FileRequest FileFailed;

	@Override
	public void SignatureRequest(Peer peer) {
		SignatureRequest = peer;
	}

	@Override
	public Object getChallenge() {
		return Challenge;
	}

	@Override
	public boolean verifyChallenge(Object challenge, SignedDigest sigcheck, Peer inpeer) {
		// The result does not depend on the challenge, signature or peer; a test sets Verified to
		// choose between the accept and reject paths.
		return Verified;
	}

	@Override
	public SignedDigest signChallenge(Object challenge, KeySet Keyset) {
		return SignedChallenge;
	}

	@Override
	public Peer getMyPeer() {
		return MyPeer;
	}

	@Override
	public KeySet getMyKeySet() {
		return MyKeySet;
	}

	@Override
	public void addEventInterface(EventInterface evt) {
	}

	@Override
	public Peer getPeer(Object peerid) {
		return Peers.get(peerid);
	}

	@Override
	public boolean processPeerPosts(List<Post> posts) {
		ReceivedPosts = posts;
		// Stores the batch and returns the preset verdict without checking any post.
		return ProcessPostReturn;
	}

	@Override
	public Object processPeerFile(File frs) {
		ReceivedFile = frs;
		return ProcessFileReturn;
	}

	@Override
	public void processPeers(List<Peer> peers) {
		ReceivedPeers = peers;
	}

	@Override
	public List<Post> requestPosts(Object peerid, long startnumber, long endnumber) {
		// Peer and range are ignored, so any request returns the same preset list.
		return PostReturn;
	}

	@Override
	public List<Peer> requestPeers() {
		return PeerReturn;
	}

	@Override
	public File requestsFiles(Object digest) {
		return ReturnFile;
	}

	@Override
	public boolean isBadPeer(Object digest) {
		// No digest is reported as bad here.
		return false;
	}

	@Override
	public void newConnection(ComPeerInterface com) {
	}

	@Override
	public void requestPostsFailed(Object conpeer, Object peerid, long fromnumber, long tonumber) {
	}

	@Override
	public void requestPostSucceed(Object conpeer, Object peerid) {
	}

	@Override
	public void requestFileFailed(Object conpeer, Object filedig) {
		// A new object on each call, so a later failure replaces the record instead of altering an
		// earlier one.
		FileRequest f = new FileRequest();
		f.ConPeer = conpeer;
		f.FileDig = filedig;
		FileFailed = f;
	}

	@Override
	public void requestFileSucceed(Object conpeer, Object filedig) {
	}

	@Override
	public void connectionClosed(Object conpeer, boolean error) {
	}

	@Override
	public Peer signPeer(Peer peerdata) {
		// The peer must carry a signed key set whose digest is a BBytes, or the call chain or cast
		// throws. A second peer with the same digest replaces the first.
		Peers.put((BBytes) peerdata.getPeerKeysAndIdentity().getSignature().getDigest(), peerdata);
		return peerdata;
	}

}
