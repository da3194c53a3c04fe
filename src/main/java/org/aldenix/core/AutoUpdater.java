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
		PeerTask=schedule(PeerTask,AutoPeers,PeerPeriod,new Runnable(){
			public void run()
			{
				Core.updatePeers();
			}
		});
	}

	private synchronized void schedulePosts()
	{
		PostTask=schedule(PostTask,AutoPosts,PostPeriod,new Runnable(){
			public void run()
			{
				Core.updatePosts();
			}
		});
	}

	/**
	 * Cancels the old task and, when on, schedules the update each period. Returns the new task,
	 * or null when off.
	 */
	private TimerTask schedule(TimerTask old,boolean on,long period,final Runnable update)
	{
		if(old!=null)
			old.cancel();
		if(!on)
			return null;
		TimerTask t=new TimerTask(){
			public void run()
			{
				// An exception would end the timer's thread and with it every later run.
				try
				{
					update.run();
				}
				catch(RuntimeException e)
				{
					e.printStackTrace();
				}
			}
		};
		Timer.schedule(t,period,period);
		return t;
	}
}
