package org.aldenix.simpleui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import com.toedter.calendar.JDateChooser;

import org.aldenix.db.Peer;
import org.aldenix.filehander.FileHandler;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.ui.db.DBInterface;
import org.aldenix.ui.db.QueryResultsInterface;
import org.aldenix.utilities.BBytes;

/**
 * Builds the search form from a template file and runs the search it describes. Each input is
 * named after its template line (a date chooser adds " from" or " to", a checkbox its option), so
 * it can be found again by name.
 */
public class SearchPanel {

	private SimpleGUI GUI;
	private JPanel Panel;
	private JDateChooser FromDate;
	private JDateChooser ToDate;
	private JDateChooser PostedFrom;
	private JDateChooser PostedTo;
	private HashMap<String,JTextField> OrStrings;
	private HashMap<String,JTextField> AndStrings;
	private HashMap<String,JTextField> LessThan;
	private HashMap<String,JTextField> GreaterThan;
	private HashMap<String,HashMap<String,JCheckBox>> ExcludeOptions;
	private HashMap<String,JCheckBox> ExcludeRefs;
	private HashMap<String,ListField> HasRefs;
	/**
	 * These three keep their entries when another template is loaded, so peers excluded as bad
	 * stay excluded. They filter only while the template shows them.
	 */
	private ListField DirectRefs = new ListField();
	private ListField IncludePeers = new ListField();
	private ListField ExcludePeers = new ListField();

	/**
	 * Keys with a label each, shown in a short list with a Clear button.
	 */
	private class ListField {
		private LinkedHashMap<Object,String> Items = new LinkedHashMap<Object,String>();
		private DefaultListModel<String> Model = new DefaultListModel<String>();
		private boolean Shown;

		public void add(Object key, String label)
		{
			if(key!=null && !Items.containsKey(key))
			{
				Items.put(key, label);
				Model.addElement(label);
			}
		}
		public void clear()
		{
			Items.clear();
			Model.clear();
		}
		public Set<Object> keys()
		{
			return Items.keySet();
		}
		public void show(JPanel panel, String name, int row)
		{
			Shown = true;
			JList<String> l = new JList<String>(Model);
			l.setName(name);
			l.setVisibleRowCount(3);
			panel.add(new JScrollPane(l), "cell 1 "+row+",growx");
			JButton but = new JButton("Clear");
			but.setName(name);
			panel.add(but, "cell 1 "+row);
			but.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					clear();
				}
			});
		}
	}

	public SearchPanel(SimpleGUI gui)
	{
		GUI = gui;
	}

	private String postLabel(PostDecoded pd)
	{
		Set<String> fn = pd.getStringKeySet(FileHandler.FILENAME);
		if(fn!=null && fn.size()>0)
			return fn.iterator().next();
		return String.valueOf(pd.getPost().getPost().getFileReferenceDigest());
	}

	private String peerLabel(Peer p)
	{
		return p.getNickSig();
	}

	private Object peerId(Peer p)
	{
		return p.getPeerKeysAndIdentity().getSignature().getDigest();
	}

	public void addExcludePeer(Peer p)
	{
		ExcludePeers.add(peerId(p), peerLabel(p));
	}

	public void addIncludePeer(Peer p)
	{
		IncludePeers.add(peerId(p), peerLabel(p));
	}

	/**
	 * Finds the posts about the same file as the given one.
	 */
	public void addDirectReference(PostDecoded pd)
	{
		DirectRefs.add(pd.getPost().getPost().getFileReferenceDigest(), postLabel(pd));
	}

	/**
	 * Finds the posts that name the given one under the reference key. A key without a HASREF
	 * line is ignored.
	 */
	public void addHasReference(String key, PostDecoded pd)
	{
		ListField f = HasRefs.get(key);
		if(f!=null)
			f.add(pd.getPost().getPost().getFileReferenceDigest(), postLabel(pd));
	}

	private JDateChooser addDate(String name, int row)
	{
		JDateChooser dc = new JDateChooser();
		dc.setName(name);
		Panel.add(dc, "cell 1 "+row+",growx");
		return dc;
	}

	private void addText(HashMap<String,JTextField> map, String cmd, String key, int row)
	{
		JTextField tf = new JTextField();
		tf.setName(cmd);
		Panel.add(tf, "cell 1 "+row+",growx");
		map.put(key, tf);
	}

	/**
	 * Rebuilds the form, one row per template line split on whitespace: "DATES", "PDATES", "ORS
	 * key", "ANDS key", "LESS key", "GREATER key", "EXCLUDEO key option...", "EXCLUDEREF key",
	 * "HASREF key", "REF", "INCPEERS" or "EXPEERS". Unknown lines and a repeated key of the same
	 * kind are ignored.
	 */
	public void PopulatePanel(JPanel panel, File templatefile) throws IOException
	{
		Panel = panel;
		FromDate = null;
		ToDate = null;
		PostedFrom = null;
		PostedTo = null;
		OrStrings = new HashMap<String,JTextField>();
		AndStrings = new HashMap<String,JTextField>();
		LessThan = new HashMap<String,JTextField>();
		GreaterThan = new HashMap<String,JTextField>();
		ExcludeOptions = new HashMap<String,HashMap<String,JCheckBox>>();
		ExcludeRefs = new HashMap<String,JCheckBox>();
		HasRefs = new HashMap<String,ListField>();
		DirectRefs.Shown = false;
		IncludePeers.Shown = false;
		ExcludePeers.Shown = false;
		// The results menu gets one pair of items per HASREF key. Without a window (a search run
		// headless) there is no menu to update.
		if(GUI!=null)
			GUI.resetPopupMenu();

		panel.removeAll();
		panel.setLayout(new MigLayout("", "[][grow]", ""));
		int rows = 0;
		BufferedReader br = new BufferedReader(new FileReader(templatefile));
		String cmd = br.readLine();
		while(cmd!=null)
		{
			String[] lp = cmd.trim().split("\\s+");
			if(lp[0].equals("DATES") && FromDate==null)
			{
				panel.add(new JLabel("Received from / to"), "cell 0 "+rows+",alignx left");
				FromDate = addDate("DATES from", rows);
				ToDate = addDate("DATES to", rows);
				rows++;
			}
			if(lp[0].equals("PDATES") && PostedFrom==null)
			{
				panel.add(new JLabel("Posted from / to"), "cell 0 "+rows+",alignx left");
				PostedFrom = addDate("PDATES from", rows);
				PostedTo = addDate("PDATES to", rows);
				rows++;
			}
			if(lp[0].equals("ORS") && lp.length==2 && OrStrings.get(lp[1])==null)
			{
				panel.add(new JLabel(lp[1]+" has any of"), "cell 0 "+rows+",alignx left");
				addText(OrStrings, cmd.trim(), lp[1], rows);
				rows++;
			}
			if(lp[0].equals("ANDS") && lp.length==2 && AndStrings.get(lp[1])==null)
			{
				panel.add(new JLabel(lp[1]+" has all of"), "cell 0 "+rows+",alignx left");
				addText(AndStrings, cmd.trim(), lp[1], rows);
				rows++;
			}
			if(lp[0].equals("LESS") && lp.length==2 && LessThan.get(lp[1])==null)
			{
				panel.add(new JLabel(lp[1]+" at most"), "cell 0 "+rows+",alignx left");
				addText(LessThan, cmd.trim(), lp[1], rows);
				rows++;
			}
			if(lp[0].equals("GREATER") && lp.length==2 && GreaterThan.get(lp[1])==null)
			{
				panel.add(new JLabel(lp[1]+" at least"), "cell 0 "+rows+",alignx left");
				addText(GreaterThan, cmd.trim(), lp[1], rows);
				rows++;
			}
			if(lp[0].equals("EXCLUDEO") && lp.length>2 && ExcludeOptions.get(lp[1])==null)
			{
				panel.add(new JLabel("Exclude "+lp[1]), "cell 0 "+rows+",alignx left");
				HashMap<String,JCheckBox> cblist = new HashMap<String,JCheckBox>();
				ExcludeOptions.put(lp[1], cblist);
				for(int cnt=2;cnt<lp.length;cnt++)
				{
					JCheckBox cb = new JCheckBox(lp[cnt]);
					cb.setName("EXCLUDEO "+lp[1]+" "+lp[cnt]);
					cblist.put(lp[cnt], cb);
					panel.add(cb, "cell 1 "+rows);
				}
				rows++;
			}
			if(lp[0].equals("EXCLUDEREF") && lp.length==2 && ExcludeRefs.get(lp[1])==null)
			{
				JCheckBox cb = new JCheckBox("Exclude files with a "+lp[1]+" post");
				cb.setName(cmd.trim());
				ExcludeRefs.put(lp[1], cb);
				panel.add(cb, "cell 1 "+rows);
				rows++;
			}
			if(lp[0].equals("HASREF") && lp.length==2 && HasRefs.get(lp[1])==null)
			{
				panel.add(new JLabel("Is a "+lp[1]+" of"), "cell 0 "+rows+",alignx left");
				ListField f = new ListField();
				f.show(panel, cmd.trim(), rows);
				HasRefs.put(lp[1], f);
				if(GUI!=null)
					GUI.addReference(lp[1]);
				rows++;
			}
			if(lp[0].equals("REF") && !DirectRefs.Shown)
			{
				panel.add(new JLabel("About the file of"), "cell 0 "+rows+",alignx left");
				DirectRefs.show(panel, "REF", rows);
				rows++;
			}
			if(lp[0].equals("INCPEERS") && !IncludePeers.Shown)
			{
				panel.add(new JLabel("Only from peers"), "cell 0 "+rows+",alignx left");
				IncludePeers.show(panel, "INCPEERS", rows);
				rows++;
			}
			if(lp[0].equals("EXPEERS") && !ExcludePeers.Shown)
			{
				panel.add(new JLabel("Not from peers"), "cell 0 "+rows+",alignx left");
				ExcludePeers.show(panel, "EXPEERS", rows);
				rows++;
			}
			cmd = br.readLine();
		}
		br.close();
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * The words of a field, split on whitespace and commas.
	 */
	private HashMap<String,HashSet<String>> words(HashMap<String,JTextField> fields)
	{
		HashMap<String,HashSet<String>> r = new HashMap<String,HashSet<String>>();
		Iterator<Map.Entry<String,JTextField>> i = fields.entrySet().iterator();
		while(i.hasNext())
		{
			Map.Entry<String,JTextField> e = i.next();
			HashSet<String> s = new HashSet<String>();
			String[] parts = e.getValue().getText().split("[\\s,]+");
			for(int cnt=0;cnt<parts.length;cnt++)
			{
				if(!parts[cnt].equals(""))
					s.add(parts[cnt]);
			}
			if(s.size()>0)
				r.put(e.getKey(), s);
		}
		return r;
	}

	/**
	 * Reads the number fields into the map. A field that is not a number is said in a message,
	 * and false is returned.
	 */
	private boolean numbers(HashMap<String,JTextField> fields, HashMap<String,Long> into)
	{
		Iterator<Map.Entry<String,JTextField>> i = fields.entrySet().iterator();
		while(i.hasNext())
		{
			Map.Entry<String,JTextField> e = i.next();
			String v = e.getValue().getText().trim();
			if(!v.equals(""))
			{
				try {
					into.put(e.getKey(), Long.valueOf(v));
				} catch (NumberFormatException exp) {
					JOptionPane.showMessageDialog(Panel, e.getKey()+" should be a number.");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A chosen day counts whole: "from" starts at its first millisecond and "to" ends at its
	 * last.
	 */
	private Date day(JDateChooser dc, boolean end)
	{
		if(dc==null || dc.getDate()==null)
			return null;
		Calendar c = Calendar.getInstance();
		c.setTime(dc.getDate());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if(end)
		{
			c.add(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.MILLISECOND, -1);
		}
		return c.getTime();
	}

	private HashSet<BBytes> peerIds(ListField f)
	{
		HashSet<BBytes> r = new HashSet<BBytes>();
		if(f.Shown)
		{
			Iterator<Object> i = f.keys().iterator();
			while(i.hasNext())
				r.add((BBytes)i.next());
		}
		return r;
	}

	/**
	 * Runs the search the form describes. Null when a number field is not a number.
	 */
	public QueryResultsInterface doSearch(DBInterface db)
	{
		HashMap<String,Long> lessthan = new HashMap<String,Long>();
		HashMap<String,Long> greaterthan = new HashMap<String,Long>();
		if(!numbers(LessThan, lessthan) || !numbers(GreaterThan, greaterthan))
			return null;
		// The posted dates are the poster's own stamp, a number under POSTER_DATE.
		Date pf = day(PostedFrom, false);
		if(pf!=null)
			greaterthan.put(NewExpandedPostDialog.POSTER_DATE, pf.getTime());
		Date pt = day(PostedTo, true);
		if(pt!=null)
			lessthan.put(NewExpandedPostDialog.POSTER_DATE, pt.getTime());

		HashMap<String,HashSet<String>> excludestrings = new HashMap<String,HashSet<String>>();
		Iterator<Map.Entry<String,HashMap<String,JCheckBox>>> ie = ExcludeOptions.entrySet().iterator();
		while(ie.hasNext())
		{
			Map.Entry<String,HashMap<String,JCheckBox>> e = ie.next();
			HashSet<String> s = new HashSet<String>();
			Iterator<Map.Entry<String,JCheckBox>> i2 = e.getValue().entrySet().iterator();
			while(i2.hasNext())
			{
				Map.Entry<String,JCheckBox> e2 = i2.next();
				if(e2.getValue().isSelected())
					s.add(e2.getKey());
			}
			if(s.size()>0)
				excludestrings.put(e.getKey(), s);
		}

		HashSet<String> excludebackrefs = new HashSet<String>();
		Iterator<Map.Entry<String,JCheckBox>> ir = ExcludeRefs.entrySet().iterator();
		while(ir.hasNext())
		{
			Map.Entry<String,JCheckBox> e = ir.next();
			if(e.getValue().isSelected())
				excludebackrefs.add(e.getKey());
		}

		HashMap<String,HashSet<Object>> hasreferences = new HashMap<String,HashSet<Object>>();
		Iterator<Map.Entry<String,ListField>> ih = HasRefs.entrySet().iterator();
		while(ih.hasNext())
		{
			Map.Entry<String,ListField> e = ih.next();
			hasreferences.put(e.getKey(), new HashSet<Object>(e.getValue().keys()));
		}

		HashSet<Object> directrefs = new HashSet<Object>();
		if(DirectRefs.Shown)
			directrefs.addAll(DirectRefs.keys());

		return db.search(words(OrStrings), words(AndStrings), excludestrings,
				new HashMap<String,HashSet<Long>>(), new HashMap<String,Long>(),
				lessthan, greaterthan,
				new HashMap<String,Long>(), new HashMap<String,Long>(),
				excludebackrefs, hasreferences, directrefs,
				peerIds(IncludePeers), peerIds(ExcludePeers),
				day(FromDate, false), day(ToDate, true));
	}
}
