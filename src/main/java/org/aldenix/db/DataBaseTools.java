package org.aldenix.db;

import org.aldenix.security.CryptoDataBaseInterface;

/**
 * Checks shared by the stores and the core.
 */
public class DataBaseTools {
	
	/**
	 * True when the peer's identity is signed by a peer the store holds, or by this instance's own
	 * peer, and the signature verifies with that signer's public signing key.
	 */
	public static boolean verifyPeerSignature(Peer p, StorageInterface store, CryptoDataBaseInterface security) {
		if(p == null || p.getPeerKeysAndIdentity() == null || p.getPeerKeysAndIdentity().getSignature() == null){
			return false;
		}
		Object signerid = p.getPeerKeysAndIdentity().getSignature().getPeerIdentifier();
		if(signerid == null){
			return false;
		}
		Peer signer = store.getPeer(signerid);
		if(signer == null){
			Peer me = store.getMyPeerData();
			if(me != null && me.getPeerKeysAndIdentity() != null && me.getPeerKeysAndIdentity().getSignature() != null
					&& signerid.equals(me.getPeerKeysAndIdentity().getSignature().getDigest())){
				signer = me;
			}
		}
		if(signer == null || signer.getPeerKeysAndIdentity() == null){
			return false;
		}
		return security.verifyPeer(p.getPeerKeysAndIdentity(), signer.getPeerKeysAndIdentity().getPublicSigningKey());
	}

}
