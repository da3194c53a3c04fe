/*
 * Lays out a post as label and value pairs in a two-column MigLayout grid, with Rows as the next
 * free grid row. setPost clears the panel and rebuilds it for each post, and the Download and
 * Reply buttons pass the current post to SimpleGUI. The posting date and the comment come out of
 * the generic maps and get rows of their own, so the string and number loops skip those keys.
 */
package org.aldenix.simpleui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.aldenix.postcodec.PostDecoded;

/**
 * Shows one post whole: its author, dates, file, every string, number and reference, and the
 * comment.
 */
public class ExpandedPostDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel PostPanel;
	private SimpleGUI GUI;
	private PostDecoded Post;
	/**
	 * Next grid row; setPost resets it to 0 and each added row advances it.
	 */
	private int Rows;

	public ExpandedPostDialog(SimpleGUI gui) {
		GUI = gui;
		setTitle("Post");
		setBounds(120, 120, 650, 500);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		PostPanel = new JPanel();
		PostPanel.setLayout(new MigLayout("", "[][grow]", ""));
		getContentPane().add(new JScrollPane(PostPanel), BorderLayout.CENTER);

		JPanel buttonpanel = new JPanel();
		getContentPane().add(buttonpanel, BorderLayout.SOUTH);
		JButton download = new JButton("Download");
		buttonpanel.add(download);
		download.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Post is null until setPost runs, and afterwards the buttons act on whichever
				// post was shown last.
				GUI.requestDownload(Post);
			}
		});
		JButton reply = new JButton("Reply");
		buttonpanel.add(reply);
		reply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GUI.doReply(Post);
			}
		});
		JButton close = new JButton("Close");
		buttonpanel.add(close);
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
	}

	private void addRow(String name, Object value)
	{
		// Label in column 0 and value in column 1 of the same row keep rows aligned however far
		// the value wraps.
		PostPanel.add(new JLabel(name), "cell 0 "+Rows+",alignx left,aligny top");
		JTextArea v = new JTextArea(String.valueOf(value));
		v.setEditable(false);
		v.setLineWrap(true);
		v.setWrapStyleWord(true);
		v.setOpaque(false);
		PostPanel.add(v, "cell 1 "+Rows+",growx");
		Rows++;
	}

	/**
	 * The values of a set joined with ", ".
	 */
	private String join(Set<?> s)
	{
		StringBuilder sb = new StringBuilder();
		Iterator<?> i = s.iterator();
		while(i.hasNext())
		{
			// The separator goes only between values, so a set of a and b gives "a, b" and an
			// empty set gives an empty string.
			if(sb.length()>0)
				sb.append(", ");
			sb.append(i.next());
		}
		return sb.toString();
	}

	public void setPost(PostDecoded pd, String nick)
	{
		Post = pd;
		PostPanel.removeAll();
		Rows = 0;
		addRow("Author", nick);
		addRow("Received", pd.getPost().getLocalDate());
		// Epoch milliseconds under POSTER_DATE become a Date; a post without that number gets no
		// Posted row.
		Long posted = pd.getNumberValues().get(NewExpandedPostDialog.POSTER_DATE);
		if(posted!=null)
			addRow("Posted", new Date(posted));
		Object file = pd.getPost().getPost().getFileReferenceDigest();
		if(file!=null)
			addRow("File", file);
		// Keys are shown in sorted order.
		Iterator<Map.Entry<String,Set<String>>> is = new TreeMap<String,Set<String>>(pd.getStringValues()).entrySet().iterator();
		while(is.hasNext())
		{
			Map.Entry<String,Set<String>> e = is.next();
			// The comment is skipped here and shown last in its own scrolling area.
			if(!e.getKey().equals(NewExpandedPostDialog.COMMENT))
				addRow(e.getKey(), join(e.getValue()));
		}
		Iterator<Map.Entry<String,Long>> in = new TreeMap<String,Long>(pd.getNumberValues()).entrySet().iterator();
		while(in.hasNext())
		{
			Map.Entry<String,Long> e = in.next();
			if(!e.getKey().equals(NewExpandedPostDialog.POSTER_DATE))
				addRow(e.getKey(), e.getValue());
		}
		Iterator<Map.Entry<String,Set<Object>>> ir = new TreeMap<String,Set<Object>>(pd.getOtherReferences()).entrySet().iterator();
		while(ir.hasNext())
		{
			Map.Entry<String,Set<Object>> e = ir.next();
			// A reference key K reads as "Is a K of" followed by the joined references.
			addRow("Is a "+e.getKey()+" of", join(e.getValue()));
		}
		Set<String> com = pd.getStringKeySet(NewExpandedPostDialog.COMMENT);
		if(com!=null && com.size()>0)
		{
			PostPanel.add(new JLabel("Comment"), "cell 0 "+Rows+",alignx left,aligny top");
			// Only the first value of the comment set is shown; with several, which one comes
			// first depends on the set's iteration order.
			JTextArea c = new JTextArea(com.iterator().next());
			c.setEditable(false);
			c.setLineWrap(true);
			c.setWrapStyleWord(true);
			JScrollPane sp = new JScrollPane(c);
			// The minimum height keeps a long comment scrolling inside its own area.
			sp.setMinimumSize(new Dimension(0, 150));
			PostPanel.add(sp, "cell 1 "+Rows+",grow");
			Rows++;
		}
		// Needed because rows were added to a panel that may already be on screen.
		PostPanel.revalidate();
		PostPanel.repaint();
	}
}
