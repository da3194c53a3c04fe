package org.aldenix.filehander;

import java.io.File;

import org.aldenix.postcodec.PostDecoded;

/**
 * What the user interface asks of the file handler: sharing files, and starting, pausing,
 * ordering and dropping downloads, each named by the file it is saved as.
 */
public interface FileHandlerInterface {
	
	public void Go();
	
	public void setFileReturnInterface(FileReturnInterface ri);
	
	public void insertFile(File file, PostDecoded dec);
	
	public void requestFile(File saveas, PostDecoded dec, boolean paused, int priority);
	
	public void removeFile(File saveas);
	
	public void pauseFile(File saveas);
	
	public void resumeFile(File saveas);
	
	public void setPriority(File saveas, int priority);
	
	public void updateAllStatus();

}
