/*
 * Checks that a post's values survive encoding and decoding and that the search database can find
 * them. A post with string, number and reference values is encoded into its message file and
 * decoded again. It is then fed, with a second post, to a search database to test a prefix word
 * query and a minimum number query. A message file filled with arbitrary bytes must make decode
 * throw IOException. The last test saves three posts, two of them sharing a file digest and one
 * flagged. It expects a search given that flag to return only the unrelated third post.
 */
package org.aldenix.test.postcodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Assert;
import org.junit.Test;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Post;
import org.aldenix.postcodec.Codec;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.security.SignedDigest;
import org.aldenix.ui.db.DBImpl;
import org.aldenix.ui.db.QueryResultsInterface;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

/**
 * A post's values go into its message file and come back out, to be found by the search
 * database; a message that is not a post is refused.
 */
public class CodecTest {
	
	/**
	 * Each call makes a fresh temporary message file and digests that begin with id, so posts made
	 * with different ids differ in file reference and signed digest. The peer identifier is the
	 * same for every post.
	 */
	private static LocalPost newPost(byte id) throws IOException {
		Post p = new Post();
		p.setMessage(File.createTempFile("msg", ".dat"));
		p.setFileReferenceDigest(new BBytes(new byte[] {id, 1, 2, 3}));
		SignedDigest sd = new SignedDigest();
		sd.setDigest(new BBytes(new byte[] {id, 4, 5, 6}));
		sd.setPeerIdentifier(new BBytes(new byte[] {9, 9, 9, 9}));
		p.setSignedDigest(sd);
		LocalPost lp = new LocalPost();
		lp.setPost(p);
		lp.setLocalDate(new Date());
		return lp;
	}
	
	@Test
	public void valuesSurviveAndAreFound() throws Exception {
		PostDecoded pd = new PostDecoded();
		pd.setPost(newPost((byte) 1));
		// Pushing twice under KEYWORDS checks that more than one value for a key survives the
		// round trip.
		pd.pushStringValue("SUBJECT", "Holiday pictures");
		pd.pushStringValue("KEYWORDS", "beach");
		pd.pushStringValue("KEYWORDS", "sun");
		pd.getNumberValues().put("RATING", 7L);
		pd.pushReferenceValue("PREVIEW", new BBytes(new byte[] {7, 7, 7, 7}));
		// The values go into the post's message file; back is rebuilt from the LocalPost alone, so
		// the equality checks below test what the file holds.
		Codec.encode(pd);
		PostDecoded back = Codec.decode(pd.getPost());
		Assert.assertEquals(pd.getStringValues(), back.getStringValues());
		Assert.assertEquals(pd.getNumberValues(), back.getNumberValues());
		Assert.assertEquals(pd.getOtherReferences(), back.getOtherReferences());
		
		PostDecoded other = new PostDecoded();
		other.setPost(newPost((byte) 2));
		other.pushStringValue("SUBJECT", "Recipes");
		other.getNumberValues().put("RATING", 2L);
		Codec.encode(other);
		
		// The search database starts empty, so the counts below cover only these two posts.
		FileUtils.deleteDir("tmp" + File.separator + "search");
		DBImpl db = new DBImpl("tmp" + File.separator + "search" + File.separator + "search.dat");
		db.newPostReceived(pd.getPost());
		db.newPostReceived(other.getPost());
		HashMap<String,HashSet<String>> words = new HashMap<String,HashSet<String>>();
		words.put("SUBJECT", new HashSet<String>());
		// The trailing star asks for a prefix. The test expects lowercase holi to match Holiday
		// and not Recipes.
		words.get("SUBJECT").add("holi*");
		// Every criterion except the word map is passed as null.
		QueryResultsInterface r = db.search(words, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
		Assert.assertEquals(1, r.size());
		Assert.assertEquals(pd.getPost(), r.get(0).getPost());
		HashMap<String,Long> atleast = new HashMap<String,Long>();
		// A rating of 7 meets the minimum of 5 and a rating of 2 does not, so only the first post
		// should come back.
		atleast.put("RATING", 5L);
		r = db.search(null, null, null, null, null, null, atleast, null, null, null, null, null, null, null, null, null);
		Assert.assertEquals(1, r.size());
		Assert.assertEquals(pd.getPost(), r.get(0).getPost());
	}
	
	@Test(expected = IOException.class)
	public void refusesWhatIsNotAPost() throws Exception {
		LocalPost lp = newPost((byte) 3);
		FileOutputStream fos = new FileOutputStream((File) lp.getPost().getMessage());
		// These bytes overwrite the message file and do not form an encoded post, so decode must
		// throw rather than return values.
		fos.write(new byte[] {1, 1, 0x7f, 0, 0, 0});
		fos.close();
		Codec.decode(lp);
	}
	
	@Test
	public void excludedPostTakesPostsOfItsFileAlong() throws Exception {
		PostDecoded flagged = new PostDecoded();
		flagged.setPost(newPost((byte) 4));
		// Only this one post carries the flag.
		flagged.pushStringValue("FLAG", "CORRUPT");
		// another post about the same file, not flagged itself
		PostDecoded same = new PostDecoded();
		same.setPost(newPost((byte) 5));
		// Sharing the flagged post's file digest is the only link between this post and the flag.
		same.getPost().getPost().setFileReferenceDigest(flagged.getPost().getPost().getFileReferenceDigest());
		PostDecoded other = new PostDecoded();
		other.setPost(newPost((byte) 6));
		FileUtils.deleteDir("tmp" + File.separator + "exclude");
		DBImpl db = new DBImpl("tmp" + File.separator + "exclude" + File.separator + "search.dat");
		db.saveNewPost(flagged);
		db.saveNewPost(same);
		db.saveNewPost(other);
		HashMap<String,HashSet<String>> flags = new HashMap<String,HashSet<String>>();
		flags.put("FLAG", new HashSet<String>());
		flags.get("FLAG").add("CORRUPT");
		// Given the flag, the search leaves out both the flagged post and the post that shares its
		// file, so only the third post remains.
		QueryResultsInterface r = db.search(null, null, flags, null, null, null, null, null, null, null, null, null, null, null, null, null);
		Assert.assertEquals(1, r.size());
		Assert.assertEquals(other.getPost(), r.get(0).getPost());
	}

}
