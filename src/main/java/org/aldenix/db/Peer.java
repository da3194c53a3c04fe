package org.aldenix.db;

import org.aldenix.security.PublicKeySetSigned;
import org.aldenix.security.SignedDigest;

/**
 * A peer's public keys and identity signature, with its location and the details it shows to
 * others. Two peers are the same peer when their identity digests are equal.
 */
public class Peer {
	private PublicKeySetSigned PeerKeysAndIdentity;
	private Object Location;
	private String Nickname;
	private String Introduction;
	private long UpdateCount;
	private SignedDigest LocationSignature;
	
	public PublicKeySetSigned getPeerKeysAndIdentity() {
		return PeerKeysAndIdentity;
	}
	public void setPeerKeysAndIdentity(PublicKeySetSigned peerKeysAndIdentity) {
		PeerKeysAndIdentity = peerKeysAndIdentity;
	}
	public Object getLocation() {
		return Location;
	}
	public void setLocation(Object location) {
		Location = location;
	}
	public String getNickname() {
		return Nickname;
	}
	public void setNickname(String nickname) {
		Nickname = nickname;
	}
	public String getIntroduction() {
		return Introduction;
	}
	public void setIntroduction(String introduction) {
		Introduction = introduction;
	}
	public long getUpdateCount() {
		return UpdateCount;
	}
	public void setUpdateCount(long updateCount) {
		UpdateCount = updateCount;
	}
	public SignedDigest getLocationSignature() {
		return LocationSignature;
	}
	public void setLocationSignature(SignedDigest locationSignature) {
		LocationSignature = locationSignature;
	}
	
	/**
	 * The identity digest, or null while the peer has no signed keys.
	 */
	private Object getDigest() {
		if(PeerKeysAndIdentity == null || PeerKeysAndIdentity.getSignature() == null){
			return null;
		}
		return PeerKeysAndIdentity.getSignature().getDigest();
	}
	
	/**
	 * The nickname followed by the start of the identity digest, so two peers with the same
	 * nickname can be told apart.
	 */
	public String getNickSig() {
		String sig = String.valueOf(getDigest());
		if(sig.length() > 8){
			sig = sig.substring(0, 8);
		}
		return Nickname + ":" + sig;
	}
	
	/**
	 * A peer without an identity digest equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o){
			return true;
		}else if(!(o instanceof Peer)){
			return false;
		}
		Object dig = getDigest();
		return dig != null && dig.equals(((Peer)o).getDigest());
	}
	
	@Override
	public int hashCode() {
		Object dig = getDigest();
		if(dig == null){
			return 0;
		}
		return dig.hashCode();
	}

}
