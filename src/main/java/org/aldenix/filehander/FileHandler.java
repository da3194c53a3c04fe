/*
 * Keeps a db4o database of pending downloads, split into multi-piece and single entries, and runs
 * a background thread that asks the core to fetch pieces, highest priority first, while no more
 * than MaxDown requests are outstanding. CurrentPending counts those requests. Process raises it;
 * newFileDownloaded, downloadFailed and removeFile lower it and wake the thread. insertFile copies
 * or splits a local file into the temp directory, encodes the post that describes it and registers
 * both with the core; requestFile reads the same post keys to decide which kind of entry to store.
 * After construction, Go must be called to reset requests, report status and start the thread; the
 * object lock guards the database and the counter.
 */
package org.aldenix.filehander;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.core.CoreUserInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.postcodec.Codec;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class FileHandler implements FileHandlerInterface, EventInterface, Runnable
{
	/**
	 * 1024*1024*2 = 2,097,152 bytes. A file longer than this is inserted split, so a
	 * 3,000,000-byte file is split, while one of exactly 2,097,152 bytes is copied whole.
	 */
	private static long SPLITSIZE =1024*1024*2;
	/**
	 * Number-value key of a post that holds the piece count; requestFile checks whether the key is
	 * present to choose a multi download.
	 */
	public static String LARGEFILEKEY="<<!~>Large_$Split$_File<~!>>";
	public static String FILENAME="FILENAME";
	public static String FILESIZE="FILESIZE";
	
	private ObjectContainer DB;
	private FileReturnInterface FR;
	private CoreUserInterface Core;
	/**
	 * Cap on outstanding piece requests; Process stops handing out requests once CurrentPending
	 * reaches it.
	 */
	private int MaxDown=20;
	private File TempDir;
	/**
	 * Only changed inside synchronized methods. Nothing persists it, so it starts at zero on each
	 * run, and ResetAll brings the stored entries in line with that.
	 */
	private int CurrentPending=0;
	
	/**
	  * The main class for handling files and all the files processes.  (downloading, inserting, ect)
	  */
	public FileHandler(String file, String tempdir, CoreUserInterface core, FileReturnInterface fi)
	{
		FR=fi;
		Core=core;
		EmbeddedConfiguration db4oconfig = Db4oEmbedded.newConfiguration();
		// Depth 4 lets retrieved and stored downloads bring their nested objects four levels deep,
		// so their piece state is loaded and saved with them.
		db4oconfig.common().activationDepth(4);
		db4oconfig.common().updateDepth(4);
		DB=Db4oEmbedded.openFile(db4oconfig,file);
		// The hook takes the object lock, so the database is closed between scheduling cycles. It
		// can get the lock while the worker sits in wait, because wait releases it.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				synchronized(FileHandler.this)
				{
					Close();
					DB.close();
				}
			}
		});
		
		TempDir=new File(tempdir);
		// An existing plain file at the temp path is an error rather than something to replace; a
		// missing directory is created along with its parents.
		if(TempDir.exists())
		{
			if(!TempDir.isDirectory())
			{
				throw new RuntimeException(tempdir+" exists, but is not a directory.  Please rename the file.");
			}
		}
		else
		{
			TempDir.mkdirs();
		}
	}
	
	/**
	  * Start the file handler
	  */
	public void Go()
	{
		// The reset must come before the thread starts so Process never counts requests left over
		// from a previous run.
		ResetAll();
		updateAllStatus();
		Thread t=new Thread(this);
		t.start();
	}
	
	private synchronized void ResetAll()
	{
		// Each stored download is reset, stored and committed one by one, so the entries match the
		// zero value CurrentPending starts from.
		Query q=DB.query();
		q.constrain(PendingMultiDownload.class);
		ObjectSet<PendingMultiDownload> os=q.execute();
		Iterator<PendingMultiDownload> i=os.iterator();
		while(i.hasNext())
		{
			PendingMultiDownload p=i.next();
			p.ResetRequests();
			DB.store(p);
			DB.commit();
		}
		
		q=DB.query();
		q.constrain(PendingSingleDownload.class);
		ObjectSet<PendingSingleDownload> os2=q.execute();
		Iterator<PendingSingleDownload> i2=os2.iterator();
		while(i2.hasNext())
		{
			PendingSingleDownload pd=i2.next();
			pd.ResetRequests();
			DB.store(pd);
			DB.commit();
		}
	}
	
	private synchronized void Process()
	{
		boolean hasprocessed=true;
		// The passes repeat while slots remain and the last pass sent at least one request. With
		// MaxDown 20 and 18 pending, at most two more requests go out before the loop ends.
		while(CurrentPending<MaxDown&&hasprocessed)
		{
			hasprocessed=false;
			//build a map
			HashMap<Integer,List<PendingMultiDownload>> multimap=new HashMap<Integer,List<PendingMultiDownload>>();
			HashMap<Integer,List<PendingSingleDownload>> singmap=new HashMap<Integer,List<PendingSingleDownload>>();
			Query q=DB.query();
			q.constrain(PendingMultiDownload.class);
			ObjectSet<PendingMultiDownload> os=q.execute();
			Iterator<PendingMultiDownload> i=os.iterator();
			while(i.hasNext())
			{
				PendingMultiDownload p=i.next();
				// Paused entries never reach the maps, so they hold no slots in this pass.
				if(p.isPaused())
				{
					continue;
				}
				List<PendingMultiDownload> l=multimap.get(p.getPriority());
				if(l==null)
				{
					l=new LinkedList<PendingMultiDownload>();
					multimap.put(p.getPriority(),l);
				}
				l.add(p);
			}
			
			q=DB.query();
			q.constrain(PendingSingleDownload.class);
			ObjectSet<PendingSingleDownload> os2=q.execute();
			Iterator<PendingSingleDownload> i2=os2.iterator();
			while(i2.hasNext())
			{
				PendingSingleDownload pd=i2.next();
				if(pd.isPaused())
				{
					continue;
				}
				List<PendingSingleDownload> l=singmap.get(pd.getPriority());
				if(l==null)
				{
					l=new LinkedList<PendingSingleDownload>();
					singmap.put(pd.getPriority(),l);
				}
				l.add(pd);
			}
			
			//process downloads by priority, highest first
			HashSet<Integer> prioritylist=new HashSet<Integer>();
			prioritylist.addAll(singmap.keySet());
			prioritylist.addAll(multimap.keySet());
			if(prioritylist.size()>0)
			{
				// The priorities are sorted ascending and walked from the end. The set {1, 5, 3}
				// becomes [1, 3, 5] and is visited as 5, 3, 1.
				Object[] priorities=prioritylist.toArray();
				Arrays.sort(priorities);
				
				for(int p=priorities.length-1;p>=0&&CurrentPending<MaxDown;p--)
				{
					//handle single downloads
					List<PendingSingleDownload> l=singmap.get(priorities[p]);
					// Within one priority, single downloads are served before multi downloads.
					if(l!=null)
					{
						Iterator<PendingSingleDownload> is=l.iterator();
						while(is.hasNext()&&CurrentPending<MaxDown)
						{
							PendingSingleDownload ps=is.next();
							if(ps.isPaused())
							{
								continue;
							}
							// A null request means this entry has nothing to send now. A non-null
							// one is handed to the core, stored and committed, and counted.
							BBytes b=ps.getRequest();
							if(b!=null)
							{
								Core.downloadFile(b);
								DB.store(ps);
								DB.commit();
								CurrentPending++;
								hasprocessed=true;
							}
						}
					}
					//handle multi downloads
					List<PendingMultiDownload> l2=multimap.get(priorities[p]);
					if(l2!=null)
					{
						Iterator<PendingMultiDownload> im=l2.iterator();
						while(im.hasNext()&&CurrentPending<MaxDown)
						{
							PendingMultiDownload pm=im.next();
							if(pm.isPaused())
							{
								continue;
							}
							// Each entry gives at most one piece per pass, so entries of equal
							// priority take turns across the repeated passes.
							BBytes b=pm.nextPeiceToDownload();
							if(b!=null)
							{
								Core.downloadFile(b);
								DB.store(pm);
								DB.commit();
								CurrentPending++;
								hasprocessed=true;
							}
						}
					}
				}
			}
		}
	}
	
	public void setFileReturnInterface(FileReturnInterface ri)
	{
		FR=ri;
	}
	
	public void setCoreUserInterface(CoreUserInterface ui)
	{
		Core=ui;
	}
	
	public void setMaxPendingPeicesDown(int number)
	{
		MaxDown=number;
	}
	
	public int getMaxPendingPeicesDown()
	{
		return MaxDown;
	}
	
	/**
	 * A native query compares save paths with File.equals and returns the first match, or null
	 * when no entry is stored for that path.
	 */
	private PendingMultiDownload getMultiDownload(final File saveas)
	{
		//use native query interface
		ObjectSet<PendingMultiDownload> o=DB.query(new Predicate<PendingMultiDownload>() 
			{
				public boolean match(PendingMultiDownload download)
				{
					if(download.getSaveAs().equals(saveas))
					{
						return true;
					}
					return false;
				}
			});
		Iterator<PendingMultiDownload> i=o.iterator();
		if(i.hasNext())
		{
			return i.next();
		}
		return null;
	}
	
	private PendingSingleDownload getSingleDownload(final File saveas)
	{
		ObjectSet<PendingSingleDownload> o=DB.query(new Predicate<PendingSingleDownload>() 
			{
				public boolean match(PendingSingleDownload download)
				{
					if(download.getSaveAs().equals(saveas))
					{
						return true;
					}
					return false;
				}
			});
		Iterator<PendingSingleDownload> i=o.iterator();
		if(i.hasNext())
		{
			return i.next();
		}
		return null;
	}

	public synchronized void removeFile(File saveas)
	{
		// Both kinds are looked up, so an entry for the path is removed whichever type it was
		// stored as.
		PendingMultiDownload md=getMultiDownload(saveas);
		if(md!=null)
		{
			// Pieces still requested for it can no longer match any download, so their slots are
			// freed here.
			CurrentPending-=md.getNumberRequested();
			DB.delete(md);
		}
		PendingSingleDownload sd=getSingleDownload(saveas);
		if(sd!=null)
		{
			CurrentPending-=sd.getNumberRequested();
			DB.delete(sd);
		}
	}

	public synchronized void pauseFile(File saveas)
	{
		// The paused flag is persisted and reported. Process then skips the entry, but requests
		// already sent stay counted until they complete or fail.
		PendingMultiDownload md=getMultiDownload(saveas);
		if(md!=null)
		{
			md.setPaused(true);
			DB.store(md);
			DB.commit();
			FR.downloadStatusUpdate(saveas,md.getDig(),md.getCompleteSize(),md.getDownloadedSize(), md.getNumberRequested(), md.isPaused(), md.isInProgress(), md.getPriority());
		}
		PendingSingleDownload sd=getSingleDownload(saveas);
		if(sd!=null)
		{
			sd.setPaused(true);
			DB.store(sd);
			DB.commit();
			FR.downloadStatusUpdate(saveas,sd.getDig(),sd.getTotalSize(),sd.getAmountComplete(), sd.getNumberRequested(), sd.isPaused(), sd.isInProgress(), sd.getPriority());
		}
	}

	public synchronized void resumeFile(File saveas)
	{
		PendingMultiDownload md=getMultiDownload(saveas);
		if(md!=null)
		{
			md.setPaused(false);
			DB.store(md);
			DB.commit();
			FR.downloadStatusUpdate(saveas,md.getDig(),md.getCompleteSize(),md.getDownloadedSize(), md.getNumberRequested(), md.isPaused(), md.isInProgress(), md.getPriority());
		}
		PendingSingleDownload sd=getSingleDownload(saveas);
		if(sd!=null)
		{
			sd.setPaused(false);
			DB.store(sd);
			DB.commit();
			FR.downloadStatusUpdate(saveas,sd.getDig(),sd.getTotalSize(),sd.getAmountComplete(), sd.getNumberRequested(), sd.isPaused(), sd.isInProgress(), sd.getPriority());
		}
		// Wakes the worker so resumed entries are scheduled at once instead of after the
		// one-minute timeout.
		notifyAll();
	}

	/**
	 * The new priority takes effect in the next Process pass, and the listener hears of it right
	 * away.
	 */
	public synchronized void setPriority(File saveas, int priority)
	{
		PendingMultiDownload md=getMultiDownload(saveas);
		if(md!=null)
		{
			md.setPriority(priority);
			DB.store(md);
			DB.commit();
			FR.downloadStatusUpdate(saveas,md.getDig(),md.getCompleteSize(),md.getDownloadedSize(), md.getNumberRequested(), md.isPaused(), md.isInProgress(), md.getPriority());
		}
		PendingSingleDownload sd=getSingleDownload(saveas);
		if(sd!=null)
		{
			sd.setPriority(priority);
			DB.store(sd);
			DB.commit();
			FR.downloadStatusUpdate(saveas,sd.getDig(),sd.getTotalSize(),sd.getAmountComplete(), sd.getNumberRequested(), sd.isPaused(), sd.isInProgress(), sd.getPriority());
		}
	}
	
	/**
	  * return the number of pieces currently requested
	  */
	public int getCurrentPending()
	{
		return CurrentPending;
	}
	
	private void insertLargeFile(File file,PostDecoded dec)
	{
		try
		{
			// Each split piece is registered with the core on its own, with no message. Their
			// references supply the digests written into the primary file below.
			List<File> sl=FileSplitter.split(file,TempDir,SPLITSIZE);
			List<LocalFileReference> refs=new LinkedList<LocalFileReference>();
			
			Iterator<File> i=sl.iterator();
			while(i.hasNext())
			{
				File f=i.next();
				LocalFileReference ref=Core.addLocalFile(f,null);
				refs.add(ref);
			}
			
			//create primary
			File primary=File.createTempFile("primary",".dat",TempDir);
			FileOutputStream fos=new FileOutputStream(primary);
			try
			{
				// Primary layout: the format version, the original length as a long, the piece
				// count as an int, then the digest bytes of each piece in split order.
				fos.write(PendingMultiDownload.CURRENT_FORMAT_VERSION);
				FileUtils.writeLong(file.length(),fos);
				FileUtils.writeInt(refs.size(),fos);
				Iterator<LocalFileReference> i2=refs.iterator();
				while(i2.hasNext())
				{
					LocalFileReference lf=i2.next();
					FileUtils.writeBytes(fos,((BBytes)lf.getFileReference().getUnsignedDigest()).getBytes());
				}
			}
			finally
			{
				fos.close();
			}
			// Existing name values are cleared first, so the post ends up with only this file's
			// name.
			Set<String> ks=dec.getStringKeySet(FILENAME);
			if(ks!=null)
			{
				ks.clear();
			}
			dec.pushStringValue(FILENAME,file.getName());
			dec.getNumberValues().put(FILESIZE,file.length());
			dec.getNumberValues().put(LARGEFILEKEY,(long)refs.size());
			// The message file must be set before encoding, since addLocalFile then reads that
			// same message to attach it to the primary.
			dec.getPost().getPost().setMessage(File.createTempFile("message",".dat",TempDir));
			Codec.encode(dec);
			Core.addLocalFile(primary,dec.getPost().getPost().getMessage());
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void insertSmallFile(File file,PostDecoded dec)
	{
		try
		{
			File mf=File.createTempFile("message",".dat",TempDir);
			Set<String> ks=dec.getStringKeySet(FILENAME);
			if(ks!=null)
			{
				ks.clear();
			}
			dec.pushStringValue(FILENAME,file.getName());
			dec.getNumberValues().put(FILESIZE,file.length());
			// Removing the key makes requestFile create a single download for this post, even if
			// the post once described a split file.
			dec.getNumberValues().remove(LARGEFILEKEY);
			dec.getPost().getPost().setMessage(mf);
			Codec.encode(dec);
			File tmpfile=File.createTempFile("reffile",".dat", TempDir);
			// The file is copied into the temp directory, so the core registers the copy and never
			// changes the original.
			FileUtils.copyFile(file,tmpfile,false);
			Core.addLocalFile(tmpfile,dec.getPost().getPost().getMessage());
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	  * Insert a file.  The file is copied or split into the temp directory (it will not modify the file in place)
	  */
	public synchronized void insertFile(File file,PostDecoded dec)
	{
		// Any pending download whose save path is this file is dropped first.
		removeFile(file);
		if(file.length()>SPLITSIZE)
		{
			insertLargeFile(file,dec);
		}
		else
		{
			insertSmallFile(file,dec);
		}
	}

	public synchronized void requestFile(File saveas,PostDecoded dec,
			boolean paused,int priority)
	{
		// The entry type depends on two number values of the post: the piece count key and the
		// file size.
		Long parts=dec.getNumberValues().get(LARGEFILEKEY);
		Long lfs=dec.getNumberValues().get(FILESIZE);
		long filesize=0;
		if(lfs!=null)
		{
			filesize=lfs;
		}
		
		BBytes bb=(BBytes)dec.getPost().getPost().getFileReferenceDigest();
		if(bb!=null)
		{
			// Replacing any existing entry keeps at most one download for each save path.
			removeFile(saveas);
			
			// A multi download needs the piece key and a size over SPLITSIZE, or a missing or zero
			// size. With the key and a size of 1,000,000 bytes, a single download is stored.
			if(parts!=null&&(filesize>SPLITSIZE||filesize==0))
			{
				PendingMultiDownload pd=new PendingMultiDownload();
				try
				{
					pd.Init(saveas,bb,priority, paused);
					DB.store(pd);
					DB.commit();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				PendingSingleDownload pd=new PendingSingleDownload();
				pd.Init(saveas, bb, priority, paused);
				DB.store(pd);
				DB.commit();
			}
			
			// Wakes the worker so the new entry is scheduled without waiting for the timeout.
			notifyAll();
		}
	}
	
	/**
	 * Multi entries report getCompleteSize and getDownloadedSize, and single entries report
	 * getTotalSize and getAmountComplete, in the same two listener arguments.
	 */
	public synchronized void updateAllStatus()
	{
		Query q=DB.query();
		q.constrain(PendingMultiDownload.class);
		ObjectSet<PendingMultiDownload> r=q.execute();
		Iterator<PendingMultiDownload> i=r.iterator();
		while(i.hasNext())
		{
			PendingMultiDownload p=i.next();
			FR.downloadStatusUpdate(p.getSaveAs(),p.getDig(),p.getCompleteSize(),p.getDownloadedSize(), p.getNumberRequested(), p.isPaused(), p.isInProgress(), p.getPriority());
		}
		
		Query q2=DB.query();
		q2.constrain(PendingSingleDownload.class);
		ObjectSet<PendingSingleDownload> r2=q2.execute();
		Iterator<PendingSingleDownload> i2=r2.iterator();
		while(i2.hasNext())
		{
			PendingSingleDownload p=i2.next();
			FR.downloadStatusUpdate(p.getSaveAs(),p.getDig(),p.getTotalSize(),p.getAmountComplete(), p.getNumberRequested(), p.isPaused(), p.isInProgress(), p.getPriority());
		}
	}

	public void newPostReceived(LocalPost post)
	{
		//do nothing
	}

	public void newPeerReceived(Peer peer)
	{
		//do nothing
	}

	public synchronized void newFileDownloaded(LocalFileReference ref)
	{
		// A reference without an existing file on disk is ignored, and no counter changes.
		if(ref==null||ref.getFileReference()==null||ref.getFileReference().getFile()==null||!ref.getFileReference().getFile().exists())
		{
			return;
		}
		Query q=DB.query();
		q.constrain(PendingMultiDownload.class);
		ObjectSet<PendingMultiDownload> os=q.execute();
		Iterator<PendingMultiDownload> i=os.iterator();
		while(i.hasNext())
		{
			PendingMultiDownload p=i.next();
			// Every stored download is offered the piece. Each one that accepts it frees one slot,
			// is reported and is persisted.
			if(p.ProcessPiece(ref))
			{
				CurrentPending--;
				FR.downloadStatusUpdate(p.getSaveAs(),p.getDig(),p.getCompleteSize(),p.getDownloadedSize(),p.getNumberRequested(), p.isPaused(), p.isInProgress(), p.getPriority());
				DB.store(p);
				DB.commit();
			}
		}
		
		q=DB.query();
		q.constrain(PendingSingleDownload.class);
		ObjectSet<PendingSingleDownload> os2=q.execute();
		Iterator<PendingSingleDownload> i2=os2.iterator();
		while(i2.hasNext())
		{
			PendingSingleDownload pd=i2.next();
			if(pd.ProcessPiece(ref))
			{
				CurrentPending--;
				FR.downloadStatusUpdate(pd.getSaveAs(),pd.getDig(),pd.getTotalSize(),pd.getAmountComplete(),pd.getNumberRequested(), pd.isPaused(), pd.isInProgress(), pd.getPriority());
				DB.store(pd);
				DB.commit();
			}
		}
		
		notifyAll();
	}

	public synchronized void downloadFailed(Object dig)
	{
		System.out.println("Download failed: "+dig+" :: "+new Date().getTime());
		Query q=DB.query();
		q.constrain(PendingMultiDownload.class);
		ObjectSet<PendingMultiDownload> os=q.execute();
		Iterator<PendingMultiDownload> i=os.iterator();
		while(i.hasNext())
		{
			PendingMultiDownload p=i.next();
			// Every multi download is asked to clear this digest. Single downloads reset only when
			// their own digest matches.
			// Each request cleared frees its pending slot.
			int requested=p.getNumberRequested();
			p.clearPending((BBytes)dig);
			// For example, three requests before clearing and one after frees two slots.
			CurrentPending-=requested-p.getNumberRequested();
			DB.store(p);
			DB.commit();
		}
		
		q=DB.query();
		q.constrain(PendingSingleDownload.class);
		ObjectSet<PendingSingleDownload> os2=q.execute();
		Iterator<PendingSingleDownload> i2=os2.iterator();
		while(i2.hasNext())
		{
			PendingSingleDownload pd=i2.next();
			// Only a single download for the failed digest is reset. Its requested count is
			// subtracted first, because the reset changes it.
			if(pd.getDigest().equals(dig))
			{
				CurrentPending-=pd.getNumberRequested();
				pd.ResetRequests();
				DB.store(pd);
				DB.commit();
			}
		}
		
		notifyAll();
	}

	public void connectionFailure(Peer p)
	{
		//do nothing
	}

	public void connectionEvent(ConnectionUpdateInterface con)
	{
		//do nothing
	}
	
	private boolean Run;
	/**
	 * Clearing the flag and notifying wakes the worker, which then leaves its loop.
	 */
	public synchronized void Close()
	{
		Run=false;
		notifyAll();
	}
	
	/**
	 * The wait gives up the lock. The 60-second timeout makes the worker rescan even when no
	 * notify arrives.
	 */
	private synchronized void doWait()
	{
		try
		{
			wait(60*1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each cycle schedules requests, reports every status and then waits. The loop runs until
	 * Close clears Run.
	 */
	public void run()
	{
		Run=true;
		while(Run)
		{
			// One cycle holds the lock up to its wait, so a wake-up sent in between is not lost.
			synchronized(this)
			{
				// Close may have come while this loop waited for the lock; the database is then
				// closed.
				if(!Run)
				{
					break;
				}
				Process();
				updateAllStatus();
				doWait();
			}
		}
	}

}
