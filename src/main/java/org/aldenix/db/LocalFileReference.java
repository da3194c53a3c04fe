/*
 * Pairs a FileReference with the local date it was recorded. Equality and hash depend only on the
 * wrapped reference, so records of the same reference with different dates count as one in sets
 * and maps.
 */
package org.aldenix.db;

import java.util.Date;

//this is used to keep track of when the user downloaded the file.
public class LocalFileReference {
	
	private FileReference FileReference;
	private Date LocalDate;
	
	public FileReference getFileReference() {
		return FileReference;
	}
	public void setFileReference(FileReference fileReference) {
		FileReference = fileReference;
	}
	public Date getLocalDate() {
		return LocalDate;
	}
	public void setLocalDate(Date localDate) {
		LocalDate = localDate;
	}
	
    @Override
    public int hashCode() {
    	if(FileReference != null){
    		return FileReference.hashCode();
    	}else{
    		return 0;
    	}
    }

    @Override
    public boolean equals(Object o) {
    	// With a null reference, an object equals only itself and hashes to 0.
    	if(FileReference != null && o instanceof LocalFileReference){
    		LocalFileReference of =(LocalFileReference) o;
    		return FileReference.equals(of.getFileReference());
    	}else if(this == o){
    		return true;
    	}else{
    		return false;
    	}
    }
	

}
