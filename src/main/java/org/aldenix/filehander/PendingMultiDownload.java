/*
 * Tracks one download made of many pieces. It first hands out a primary piece, whose file gives
 * the final size and the digests of all other pieces. It then hands out those pieces and passes
 * each one that arrives to FileSplitter.insert along with the target file. The mode moves from
 * PENDING_PRIMARY_DOWNLOAD to PENDING_PEICES to COMPLETE. nextPeiceToDownload marks a piece as
 * requested, clearPending and ResetRequests unmark it, and ProcessPiece takes in what arrived. The
 * two digest maps are only ever filled together, so they hold the same keys. Init must run first,
 * since PrimaryPeice is null until then.
 */
package org.aldenix.filehander;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.aldenix.db.LocalFileReference;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class PendingMultiDownload {
	public static int CURRENT_FORMAT_VERSION = 1;
	public static int PENDING_PRIMARY_DOWNLOAD = 0;
	public static int PENDING_PEICES = 1;
	public static int COMPLETE = 2;
	private int Mode = PENDING_PRIMARY_DOWNLOAD;
	private File SaveAs;
	private BBytes PrimaryPeice;
	private HashMap<BBytes,Boolean> PeicesReceived = new HashMap<BBytes,Boolean>(); //Bool is false if the file has not been received.
	private long FinalSize;
	private long DownloadedSize;
	private boolean PrimaryRequested;
	private HashMap<BBytes,Boolean> PeicesRequested = new HashMap<BBytes,Boolean>(); //Bool is "in progress"
	private boolean Paused;
	private int Priority;
	
	public String getDig() {
		// Depends on Init having set PrimaryPeice, and takes the first six characters of its
		// string form as a short label.
		return PrimaryPeice.toString().substring(0,6);
	}
	
	public File getSaveAs () {
		return SaveAs;
	}
	
	/**
	 * The target file is created empty if missing, so later inserts into it have a file to work
	 * on.
	 */
	public synchronized void Init(File sa,BBytes primary,int priority,boolean paused) throws IOException {
		Priority = priority;
		Paused = paused;
		SaveAs = sa;
		PrimaryPeice = primary;
		if(!SaveAs.exists())
			SaveAs.createNewFile();
	}
	
	/**
	 * Pieces that already arrived keep true, but every counter also checks PeicesReceived, so only
	 * pieces still outstanding are freed to be handed out again.
	 */
	public synchronized void ResetRequests() {
		PrimaryRequested = false;
		Iterator<BBytes> i = PeicesRequested.keySet().iterator();
		while(i.hasNext()) {
			BBytes k = i.next();
			if(!PeicesReceived.get(k))
				PeicesRequested.put(k, false);
			else
				PeicesRequested.put(k, true);
		}
	}
	
	/**
	 * The primary is returned once and then null until clearPending or ResetRequests clears
	 * PrimaryRequested. In piece mode, HashMap order decides which free piece comes next. Null
	 * also means every piece is requested or received.
	 */
	public synchronized BBytes nextPeiceToDownload() {
		if(Mode == COMPLETE)
			return null;
		else if(Mode == PENDING_PRIMARY_DOWNLOAD) {
			if(!PrimaryRequested) {
				PrimaryRequested  = true;
				return PrimaryPeice;
			} else {
				return null;
			}
		} else {
			//Find next unfetched part
			Iterator<Map.Entry<BBytes, Boolean>> i = PeicesReceived.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry<BBytes, Boolean> e = i.next();
				// Unboxing the PeicesRequested value works because both maps hold the same keys.
				if(e.getValue() == false && PeicesRequested.get(e.getKey()) == false) {
					PeicesRequested.put(e.getKey(),true);
					return e.getKey(); //Return unfetched hash
				}
			}
			return null;
		}
	}
	
	/**
	 * Only a true flag is turned off, and a digest this download does not know is ignored.
	 */
	public synchronized void clearPending(BBytes dig) {
		Boolean val = PeicesRequested.get(dig);
		if(val != null && val == true) {
			PeicesRequested.put(dig, false);
		}
		// A failed primary piece is asked for again, like any other piece.
		if(Mode == PENDING_PRIMARY_DOWNLOAD && PrimaryPeice.equals(dig))
			PrimaryRequested = false;
	}
	
	public boolean isComplete() {
		if(Mode == COMPLETE)
			return true;
		else
			return false;
	}
	
	/**
	 * Reads a version byte, a long final size, an int count, then that many byte arrays. The mode
	 * moves on only if at least one digest is listed. A wrong version or a count of zero leaves
	 * the download waiting for its primary, with PrimaryRequested still set.
	 */
	private synchronized boolean processPrimaryFile(File f) throws IOException {
		boolean used = false;
		FileInputStream fis = new FileInputStream(f);
		try {
			int v = fis.read();
			if(v==CURRENT_FORMAT_VERSION) {
				FinalSize = FileUtils.readLong(fis);
				int peices = FileUtils.readInt(fis);
				for(int cnt = 0; cnt < peices; cnt++) {
					byte[] b = FileUtils.readBytes(fis);
					BBytes bb = new BBytes(b);
					PeicesReceived.put(bb,false);
					PeicesRequested.put(bb, false);
					Mode = PENDING_PEICES;
					used = true;
				}
			}
		} finally {
			fis.close();
		}
		return used;
	}
	
	/**
	 * While waiting for the primary the answer is 0 or 1. After that it counts pieces that are
	 * requested and not yet received.
	 */
	public synchronized int getNumberRequested() {
		if(Mode == PENDING_PRIMARY_DOWNLOAD) {
			if(PrimaryRequested)
					return 1;
			return 0;
		} else {
			int r = 0;
			Iterator<BBytes> i = PeicesRequested.keySet().iterator();
			while(i.hasNext()) {
				BBytes k = i.next();
				if(PeicesRequested.get(k) == true && PeicesReceived.get(k) == false) {
					r++;
				}
			}
			return r;
		}
	}
	
	public synchronized boolean ProcessPiece(LocalFileReference ref) {
		boolean used = false;
		if(Mode == PENDING_PRIMARY_DOWNLOAD) {
			// Any piece other than the primary is refused while the primary is pending.
			if(!(PrimaryPeice.equals(ref.getFileReference().getUnsignedDigest())))
				return false;
			try {
				if(processPrimaryFile(ref.getFileReference().getFile()))
					used = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(Mode == PENDING_PEICES) {
			Boolean checkit = PeicesReceived.get(ref.getFileReference().getUnsignedDigest());
			// A null value means an unknown digest and true means a duplicate; both are skipped,
			// so a piece is never inserted twice.
			if(checkit!= null && checkit == false) {
				try {
					FileSplitter.insert(SaveAs,ref.getFileReference().getFile());
					DownloadedSize += ref.getFileReference().getFile().length() - 16;
					PeicesReceived.put((BBytes) ref.getFileReference().getUnsignedDigest(),true);
					used = true;
					// The last false flag turning true ends the download. For example, with three
					// pieces the third arrival sets COMPLETE.
					if(!PeicesReceived.containsValue(false))
						Mode = COMPLETE;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return used;
	}
	public long getCompleteSize() {
		return FinalSize;
	}
	public long getDownloadedSize() {
		return DownloadedSize;
	}
	public boolean isPaused() {
		return Paused;
	}
	public void setPaused(boolean paused) {
		Paused = paused;
	}
	/**
	 * Counts the same pieces as getNumberRequested in piece mode, but never reports the primary
	 * request.
	 */
	public synchronized boolean isInProgress() {
		Iterator<Map.Entry<BBytes,Boolean>> i = PeicesRequested.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<BBytes,Boolean> e = i.next();
			if(e.getValue() == true && PeicesReceived.get(e.getKey())==false)
				return true;
		}
		return false;
	}
	public int getPriority() {
		return Priority;
	}
	public void setPriority(int priority) {
		Priority = priority;
	}
}
