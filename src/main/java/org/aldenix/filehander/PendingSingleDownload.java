package org.aldenix.filehander;

import java.io.File;
import java.io.IOException;

import org.aldenix.db.LocalFileReference;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

/**
 * Tracks the download of a file that comes whole, in one piece named by its digest. The size is
 * known once the file has arrived.
 */
public class PendingSingleDownload {
	private File SaveAs;
	private BBytes Digest;
	private boolean Requested;
	private boolean Complete;
	private long TotalSize;
	private boolean Paused;
	private int Priority;
	
	public synchronized void Init(File sa, BBytes digest, int priority, boolean paused) {
		SaveAs = sa;
		Digest = digest;
		Priority = priority;
		Paused = paused;
	}
	
	/**
	 * The digest to ask for, once, until the file arrives or the requests are reset; otherwise
	 * null.
	 */
	public synchronized BBytes getRequest() {
		if(Complete || Requested)
			return null;
		Requested = true;
		return Digest;
	}
	
	public synchronized void ResetRequests() {
		Requested = false;
	}
	
	/**
	 * True when the file is the one this download waits for; it is then copied to the save-as
	 * file.
	 */
	public synchronized boolean ProcessPiece(LocalFileReference ref) {
		if(Complete || !Digest.equals(ref.getFileReference().getUnsignedDigest()))
			return false;
		try {
			FileUtils.copyFile(ref.getFileReference().getFile(), SaveAs, false);
			TotalSize = SaveAs.length();
			Complete = true;
			return true;
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public File getSaveAs() {
		return SaveAs;
	}
	
	public String getDig() {
		return Digest.toString().substring(0,6);
	}
	
	public BBytes getDigest() {
		return Digest;
	}
	
	public long getTotalSize() {
		return TotalSize;
	}
	
	public long getAmountComplete() {
		return TotalSize;
	}
	
	public synchronized int getNumberRequested() {
		if(Requested && !Complete)
			return 1;
		return 0;
	}
	
	public synchronized boolean isInProgress() {
		return Requested && !Complete;
	}
	
	public boolean isPaused() {
		return Paused;
	}
	public void setPaused(boolean paused) {
		Paused = paused;
	}
	public int getPriority() {
		return Priority;
	}
	public void setPriority(int priority) {
		Priority = priority;
	}
}
