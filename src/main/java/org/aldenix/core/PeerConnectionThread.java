/*
 * A Runnable whose run method returns at once without doing any work.
 */
package org.aldenix.core;

public class PeerConnectionThread implements Runnable{
	
	@Override
	public void run() {
		
	}

}
