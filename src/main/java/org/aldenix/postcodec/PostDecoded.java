package org.aldenix.postcodec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.aldenix.db.LocalPost;

/**
 * The searchable values of a post: strings and references by key, each key holding a set, and
 * one number per key. The post itself carries them encoded in its message file.
 */
public class PostDecoded {
	private LocalPost Post;
	private HashMap<String,Set<String>> StringValues = new HashMap<String,Set<String>>();
	private HashMap<String,Long> NumberValues = new HashMap<String,Long>();
	private HashMap<String,Set<Object>> OtherReferences = new HashMap<String,Set<Object>>();
	
	public LocalPost getPost() {
		return Post;
	}
	public void setPost(LocalPost post) {
		Post = post;
	}
	public Map<String,Set<String>> getStringValues() {
		return StringValues;
	}
	public Map<String,Long> getNumberValues() {
		return NumberValues;
	}
	public Map<String,Set<Object>> getOtherReferences() {
		return OtherReferences;
	}
	
	/**
	 * The live set of strings under the key, or null when there is none.
	 */
	public Set<String> getStringKeySet(String key) {
		return StringValues.get(key);
	}
	
	public void pushStringValue(String key, String value) {
		Set<String> s = StringValues.get(key);
		if(s == null){
			s = new HashSet<String>();
			StringValues.put(key, s);
		}
		s.add(value);
	}
	
	public void pushReferenceValue(String key, Object ref) {
		Set<Object> s = OtherReferences.get(key);
		if(s == null){
			s = new HashSet<Object>();
			OtherReferences.put(key, s);
		}
		s.add(ref);
	}

}
