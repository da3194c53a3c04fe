package org.aldenix.db;

/**
 * A run of post numbers, first to last inclusive, that a peer has not sent us yet.
 */
public class PostHoles {
	private Object PeerId;
	private long FirstNumber;
	private long LastNumber;
	
	public PostHoles(long first, long last) {
		FirstNumber = first;
		LastNumber = last;
	}
	
	public Object getPeerId() {
		return PeerId;
	}
	public void setPeerId(Object peerId) {
		PeerId = peerId;
	}
	public long getFirstNumber() {
		return FirstNumber;
	}
	public long getLastNumber() {
		return LastNumber;
	}
	
	/**
	 * A number at either end of the run shrinks it. For example, 5..9 becomes 6..9 after 5 and
	 * 6..8 after 9.
	 */
	public void newPostReceived(long number) {
		if(number == FirstNumber){
			FirstNumber++;
		}else if(number == LastNumber){
			LastNumber--;
		}
	}
	
	public boolean isDone() {
		return FirstNumber > LastNumber;
	}

}
