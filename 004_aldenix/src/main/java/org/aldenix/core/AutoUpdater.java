package org.aldenix.core;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls Core.updatePeers and Core.updatePosts once a period, each while it is switched on. A
 * change of switch or period cancels that kind's pending run and schedules it anew, so it applies
 * at once: the next run comes a full new period after the change.
 */
public class AutoUpdater
{
	private Core Core;
	private Timer Timer;
	private boolean AutoPeers;
	private long PeerPeriod;
	private boolean AutoPosts;
	private long PostPeriod;
	private TimerTask PeerTask;
	private TimerTask PostTask;

	/**
	 * Periods are in milliseconds.
	 */
	public AutoUpdater(Core core,boolean autopeers,long peerperiod,boolean autoposts,long postperiod)
	{
		Core=core;
		// A daemon thread, so the updater never keeps the program running.
		Timer=new Timer("AutoUpdater",true);
		AutoPeers=autopeers;
		PeerPeriod=peerperiod;
		AutoPosts=autoposts;
		PostPeriod=postperiod;
		schedulePeers();
		schedulePosts();
	}

	public synchronized void setAutoPeerUpdate(boolean on)
	{
		AutoPeers=on;
		schedulePeers();
	}

	public synchronized void setPeerUpdatePeriod(long period)
	{
		PeerPeriod=period;
		schedulePeers();
	}

	public synchronized void setAutoPostUpdate(boolean on)
	{
		AutoPosts=on;
		schedulePosts();
	}

	public synchronized void setPostUpdatePeriod(long period)
	{
		PostPeriod=period;
		schedulePosts();
	}

	private synchronized void schedulePeers()
	{
		if(PeerTask!=null)
			PeerTask.cancel();
		PeerTask=null;
		if(AutoPeers)
		{
			PeerTask=new TimerTask(){
				public void run()
				{
					// An exception would end the timer's thread and with it every later run.
					try
					{
						Core.updatePeers();
					}
					catch(RuntimeException e)
					{
						e.printStackTrace();
					}
				}
			};
			Timer.schedule(PeerTask,PeerPeriod,PeerPeriod);
		}
	}

	private synchronized void schedulePosts()
	{
		if(PostTask!=null)
			PostTask.cancel();
		PostTask=null;
		if(AutoPosts)
		{
			PostTask=new TimerTask(){
				public void run()
				{
					try
					{
						Core.updatePosts();
					}
					catch(RuntimeException e)
					{
						e.printStackTrace();
					}
				}
			};
			Timer.schedule(PostTask,PostPeriod,PostPeriod);
		}
	}
}
