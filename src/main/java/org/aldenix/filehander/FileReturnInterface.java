package org.aldenix.filehander;

import java.io.File;

/**
  * Interface to return file notifications to whomever cares
  */
public interface FileReturnInterface
{
	/**
	  * update the status
	  */
	public void downloadStatusUpdate(File saveas,String dig,long completesize, long amountcompleted, int pending, boolean paused, boolean inprogress, int priority);
}
