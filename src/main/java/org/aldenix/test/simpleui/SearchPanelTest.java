/*
 * Builds a DBImpl holding three posts, lays out the default search template in a JSwing panel, and
 * finds each form field by its component name. Each check sets one field or adds one criterion,
 * runs doSearch, and compares the subjects of the results. Each criterion is cleared or removed
 * before the next check, so each check starts from the unrestricted search. Only the criterion
 * under test decides what is left.
 */
package org.aldenix.test.simpleui;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Assert;
import org.junit.Test;
import org.aldenix.db.LocalPost;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.simpleui.NewExpandedPostDialog;
import org.aldenix.simpleui.SearchPanel;
import org.aldenix.simpleui.WriteDefaultSearchTemplate;
import org.aldenix.test.db.StorageImplTest;
import org.aldenix.ui.db.DBImpl;
import org.aldenix.ui.db.QueryResultsInterface;

import com.toedter.calendar.JDateChooser;

public class SearchPanelTest {

	/**
	 * A post by peer (its digest as StorageImplTest.getPeer(peer) has it) about file 100+v.
	 */
	private static PostDecoded post(long v, long peer, String subject, long rating, long posted) {
		// post(3, 1, ...) gets peer bytes 401 and file bytes 103, so v picks the file and peer
		// picks the author.
		LocalPost lp = new LocalPost();
		lp.setPost(StorageImplTest.getPost(v, StorageImplTest.getBBytes(400+peer), StorageImplTest.getBBytes(100+v), true));
		lp.setLocalDate(new Date());
		PostDecoded pd = new PostDecoded();
		pd.setPost(lp);
		pd.pushStringValue("SUBJECT", subject);
		pd.getNumberValues().put("RATING", rating);
		pd.getNumberValues().put(NewExpandedPostDialog.POSTER_DATE, posted);
		return pd;
	}

	/**
	 * Depth-first search of nested containers, returning the first component with this name and
	 * type, or null. A component with the right name but the wrong type is still searched inside
	 * if it is a container. Calling equals on name means components with no name do not throw.
	 */
	private static <T> T find(Container c, String name, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (name.equals(k.getName()) && type.isInstance(k)) return type.cast(k);
			if (k instanceof Container) {
				T f = find((Container) k, name, type);
				if (f != null) return f;
			}
		}
		return null;
	}

	private static Set<String> subjects(QueryResultsInterface r) {
		Set<String> s = new HashSet<String>();
		// Only the first SUBJECT value of each result is taken. A set makes the comparison ignore
		// result order, which works because the three subjects differ.
		for (int cnt = 0; cnt < r.size(); cnt++) s.add(r.get(cnt).getStringKeySet("SUBJECT").iterator().next());
		return s;
	}

	private static Set<String> set(String... s) {
		return new HashSet<String>(Arrays.asList(s));
	}

	/**
	 * The default template's form, filled in as a user would, gives DBImpl the criteria it says.
	 */
	@Test
	public void searchFromDefaultTemplate() throws Exception {
		File dir = Files.createTempDirectory("search").toFile();
		DBImpl db = new DBImpl(dir.getPath() + File.separator + "search.dat");
		// Ten days back puts a alone before a posted-from date of today.
		long tendaysago = System.currentTimeMillis() - 10L*24*60*60*1000;
		PostDecoded a = post(1, 1, "Holiday pictures", 5, tendaysago);
		PostDecoded b = post(2, 2, "Work notes", 2, System.currentTimeMillis());
		b.pushStringValue("FLAG", "CORRUPT");
		PostDecoded c = post(3, 1, "Holiday video", 4, System.currentTimeMillis());
		// c is a preview of a's file
		c.pushReferenceValue("PREVIEW", a.getPost().getPost().getFileReferenceDigest());
		db.saveNewPost(a);
		db.saveNewPost(b);
		db.saveNewPost(c);

		File template = new File(dir, "search.template");
		WriteDefaultSearchTemplate.writeDefaultFile(template);
		SearchPanel sp = new SearchPanel(null);
		JPanel panel = new JPanel();
		sp.PopulatePanel(panel, template);
		// The empty form restricts nothing, so all three posts come back.
		Assert.assertEquals(set("Holiday pictures", "Work notes", "Holiday video"), subjects(sp.doSearch(db)));

		JTextField subject = find(panel, "ORS SUBJECT", JTextField.class);
		subject.setText("holi*");
		// The expected set shows the pattern matched regardless of case, with * standing for any
		// rest of the subject.
		Assert.assertEquals(set("Holiday pictures", "Holiday video"), subjects(sp.doSearch(db)));
		JTextField rating = find(panel, "GREATER RATING", JTextField.class);
		rating.setText("5");
		// a's rating of 5 passes and c's rating of 4 does not, so the bound includes 5 itself.
		Assert.assertEquals(set("Holiday pictures"), subjects(sp.doSearch(db)));
		subject.setText("");
		rating.setText("");

		JCheckBox corrupt = find(panel, "EXCLUDEO FLAG CORRUPT", JCheckBox.class);
		corrupt.setSelected(true);
		Assert.assertEquals(set("Holiday pictures", "Holiday video"), subjects(sp.doSearch(db)));
		corrupt.setSelected(false);

		JDateChooser postedfrom = find(panel, "PDATES from", JDateChooser.class);
		postedfrom.setDate(new Date());
		// a is dropped. b and c were posted moments before the chosen date, yet they still pass,
		// so the bound does not cut at the exact instant.
		Assert.assertEquals(set("Work notes", "Holiday video"), subjects(sp.doSearch(db)));
		postedfrom.setDate(null);

		sp.addHasReference("PREVIEW", a);
		// Only c carries a PREVIEW reference to a's file.
		Assert.assertEquals(set("Holiday video"), subjects(sp.doSearch(db)));
		// The button named after the criterion removes it again.
		find(panel, "HASREF PREVIEW", JButton.class).doClick();

		sp.addDirectReference(b);
		Assert.assertEquals(set("Work notes"), subjects(sp.doSearch(db)));
		find(panel, "REF", JButton.class).doClick();

		sp.addExcludePeer(StorageImplTest.getPeer(1));
		// Peer 1 wrote a and c, so excluding it leaves b.
		Assert.assertEquals(set("Work notes"), subjects(sp.doSearch(db)));
	}
}
