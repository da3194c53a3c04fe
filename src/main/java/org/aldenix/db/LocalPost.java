package org.aldenix.db;

import java.util.Date;

/**
 * This class wraps a post as a user post.  This is used as a package for returning a list
 * of user posts.
 *
 */
public class LocalPost {
	private Date LocalDate;
	private Post Post;
	
	public Date getLocalDate() {
		return LocalDate;
	}
	public void setLocalDate(Date localDate) {
		LocalDate = localDate;
	}
	public Post getPost() {
		return Post;
	}
	public void setPost(Post post) {
		Post = post;
	}
	
    /**
     * Two objects are equal only when both wrap non-null posts that are equal. The local date is
     * ignored, and hashCode follows the same post.
     */
    @Override
    public boolean equals(Object o) {
    	if(Post == null){
    		return false;
    	}else if(o == null){
    		return false;
    	}else if(!(o instanceof LocalPost)){
    		return false;
    	}else{
        	LocalPost op = (LocalPost)o;

        	if(op.Post == null){
        		return false;
        	}else{
        		return Post.equals(op.Post);
        	}
    	}
    }
    
    @Override
    public int hashCode(){
    	if(Post == null){
    		return 0;
    	}else{
    		return Post.hashCode();
    	}
    }

}
