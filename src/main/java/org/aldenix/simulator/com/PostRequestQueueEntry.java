package org.aldenix.simulator.com;

/**
 * From and To are passed unchanged to requestPosts, which decides how the range is bounded.
 */
public class PostRequestQueueEntry
{						// Store an entry list of posts to be processed
  public Object Peer;	// peer we request posts from
  public long From;  	// initial post
  public long To;		// last post
	
  public PostRequestQueueEntry(Object pid, long from, long to)
  {
    Peer = pid;
    From = from;
    To = to;
		
  }

}
