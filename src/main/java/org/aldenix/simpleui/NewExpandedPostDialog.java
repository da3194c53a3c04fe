/*
 * Builds a "new post" form from a line-based template file, gathers what the user enters into a
 * PostDecoded and hands the encoded result to the SimpleGUI. loadTemplateFile replaces the
 * per-kind field maps (split strings, whole strings, numbers, option checkboxes, reference tables,
 * comment pane) and fills PostPanel. doPost reads those maps, and clearValues and addReference
 * write into them. A post may carry either a newly chosen file or directory (NewReferenceFile) or
 * the file digest of an existing post (Reference); addFile, clearFile and addReference set one and
 * null the other. The methods that touch this state from outside are synchronized on the dialog.
 */
package org.aldenix.simpleui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.LocalPost;
import org.aldenix.db.Post;
import org.aldenix.filehander.FileHandler;
import org.aldenix.postcodec.Codec;
import org.aldenix.postcodec.PostDecoded;

public class NewExpandedPostDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Key under which the comment pane text is stored, both when posting and when quoting a post
	 * in addReference.
	 */
	public static String COMMENT = "COMMENT";
	/**
	 * Key for the posting time in milliseconds since the epoch; doPost sets it on every post, but
	 * it does not count as user data.
	 */
	public static String POSTER_DATE = "POSTERDATE";
	private final JPanel contentPanel = new JPanel();
	/**
	 * Rebuilt by loadTemplateFile as a MigLayout grid: labels go in column 0 and inputs in column
	 * 1, one row per template line.
	 */
	private JPanel PostPanel;
	/**
	 * Directory where doPost creates the temporary message file for each post.
	 */
	private File TempDir;
	/**
	 * Existing post whose file digest the new post points to; null when none.
	 */
	private PostDecoded Reference;
	private JLabel ReferenceLabel;
	/**
	 * File or directory chosen for attaching; passed to GUI.insertFile on a background thread when
	 * posting.
	 */
	private File NewReferenceFile;
	/**
	 * STR fields, keyed by template name: their text is split into many values on commas and
	 * whitespace.
	 */
	private HashMap<String,JTextField> StringValues;
	/**
	 * STRC fields: their whole text is stored as one value.
	 */
	private HashMap<String,JTextField> StringCompleteValues;
	/**
	 * NUM fields: their text must parse as a long.
	 */
	private HashMap<String,JTextField> NumberValues;
	/**
	 * STRO fields: template name, then option text, then that option's checkbox.
	 */
	private HashMap<String,HashMap<String,JCheckBox>> StringSelect;
	/**
	 * REF fields: template name to the table of posts this post refers to under that name.
	 */
	private HashMap<String,ReferencesTableModel> References;
	/**
	 * Created anew on every template load even without a COMMENT line, so after any load doPost
	 * always pushes its text and counts it as data.
	 */
	private JTextPane Comment;
	private SimpleGUI GUI;
	/**
	 * Shared by all three file choosers so each opens where the last one was left.
	 */
	private File ChooserDir;



	/**
	 * Table of the posts added under one REF key: column 0 is the first FILENAME value, column 1
	 * the file reference digest.
	 */
	private class ReferencesTableModel extends AbstractTableModel{
	

		private static final long serialVersionUID = 1L;

		/**
		 * doPost reads this list directly; changes should go through addNew or clear so the table
		 * is told to repaint.
		 */
		public LinkedList<PostDecoded> List;
		
		public ReferencesTableModel(){
			List =new LinkedList<PostDecoded>();
		}
		public void addNew(PostDecoded pd)
		{
			List.add(pd);
			this.fireTableDataChanged();
		}
		public void clear()
		{
			List.clear();
			this.fireTableDataChanged();
		}

		@Override
		public String getColumnName(int col)
		{
			if(col==0) return "File Name";
			if(col==1) return "Digest";
			return null;
		}
		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {
			return List.size();
		}

		public Object getValueAt(int row, int column) {
			// Column 1 yields a digest only when the post, its LocalPost and its Post are all
			// non-null; otherwise the cell is null.
			PostDecoded pd= List.get(row);
			if(column==0 && pd!=null)
			{
				Set<String> nl=pd.getStringValues().get(FileHandler.FILENAME);
				if(nl!=null && nl.size()>0)
				{
					return nl.iterator().next();
				}
				return "<none>";
			}
			else
			if(column==1 && pd!=null&& pd.getPost()!=null && pd.getPost().getPost()!=null)
				return pd.getPost().getPost().getFileReferenceDigest();
			return null;
		}
		
	}
	/**
	 * Create the dialog.
	 */
	public NewExpandedPostDialog(SimpleGUI gui,String template,String tmpdir) {
		// Builds the top bar (template, attach, batch, clear, file label), the scrolling post
		// panel and the bottom bar, then loads the startup template if it exists.
		GUI=gui;
		ChooserDir=new File(".");
		TempDir=new File(tmpdir);
		setTitle("New Post");
		setBounds(100, 100, 750, 550);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));
		// Closing only hides the dialog, so the form and entered values survive to be shown again.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		JPanel buttonpanel =new JPanel();
		buttonpanel.setBorder(BorderFactory.createLineBorder(Color.black));
		buttonpanel.setMinimumSize(new Dimension(0, 150));
		JButton loadbtn=new JButton("Load Post Template");
		buttonpanel.add(loadbtn);
		loadbtn.addActionListener(new ActionListener() {
			
			
			public void actionPerformed(ActionEvent event) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(ChooserDir);
				int returnVal = chooser.showOpenDialog(buttonpanel);
				if (returnVal == JFileChooser.APPROVE_OPTION) 
				{
					System.out.println("You chose to open this file: " +
							chooser.getSelectedFile().getName());
					File f= chooser.getSelectedFile();
					try{
						// The dialog is hidden while the panel is rebuilt and shown again after;
						// if loading throws, it stays hidden and the panel holds only the lines
						// read before the error.
						setVisible(false);
						loadTemplateFile(PostPanel,f);
						setVisible(true);
					}
					catch (Exception e)
					{
						JOptionPane.showMessageDialog(buttonpanel, "There was a problem with that template file.");
						e.printStackTrace();
					}
				}
				// Saved even when the chooser is cancelled.
				ChooserDir=chooser.getCurrentDirectory();
			}
		});
		ReferenceLabel = new JLabel("<none>");
		JButton attachfile = new JButton("Attach File");
		attachfile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(ChooserDir);
				int returnVal = chooser.showOpenDialog(buttonpanel);
				if (returnVal == JFileChooser.APPROVE_OPTION) 
				{
					System.out.println("You chose to open this file: " +
							chooser.getSelectedFile().getName());
						File f= chooser.getSelectedFile();
						// This chooser uses the default files-only mode, so only single files
						// arrive here; directories come through the batch button.
						addFile(f);
				}
				ChooserDir=chooser.getCurrentDirectory();
			}
		});
		buttonpanel.add(attachfile);
				
		
		JButton clearref = new JButton("Clear File");
		clearref.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				clearFile();
			}
		});
		
		JButton btnBatchDirectoryPost = new JButton("Batch Directory Post");
		btnBatchDirectoryPost.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(ChooserDir);
				// A directory passed to addFile still needs a YES confirmation before it is taken.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = chooser.showOpenDialog(buttonpanel);
				if (returnVal == JFileChooser.APPROVE_OPTION) 
				{
					System.out.println("You chose to open this file: " +
							chooser.getSelectedFile().getName());
					File f= chooser.getSelectedFile();
					addFile(f);
				}
				ChooserDir=chooser.getCurrentDirectory();
			}
		});
		buttonpanel.add(btnBatchDirectoryPost);
		
		buttonpanel.add(clearref);
		buttonpanel.add(ReferenceLabel);
		contentPanel.add(buttonpanel);
		
		PostPanel = new JPanel();
		PostPanel.setLayout(new MigLayout("","",""));
		PostPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		
		JPanel buttonpanel2 =new JPanel();
		buttonpanel2.setBorder(BorderFactory.createLineBorder(Color.black));
		JButton clearall =new JButton("Clear All");
		clearall.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				clearValues();
			}
		});
		buttonpanel2.add(clearall);
		JButton post=new JButton("Post");
		buttonpanel2.add(post);
		post.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				doPost();
			}
		});
		JButton cancel = new JButton("Cancel");
		buttonpanel2.add(cancel);
		cancel.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				setVisible(false);
			}
		});
		
		// A missing template leaves every field map null, which doPost, clearValues and
		// clearStringOptions all check for.
		File f= new File(template);
		if(f.exists())
		{
			try{
				// The setVisible(true) here shows the dialog during construction, but the final
				// setVisible(false) of the constructor hides it again.
				setVisible(false);
				loadTemplateFile(PostPanel,f);
				setVisible(true);
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(buttonpanel2, "There was a problem with that template file.");
				e.printStackTrace();
			}
		}
		
		JScrollPane sp= new JScrollPane();
		sp.setViewportView(PostPanel);
		PostPanel.setMinimumSize(new Dimension(0,500));
		contentPanel.add(sp);
		contentPanel.add(buttonpanel2);
		
		setVisible(false);
	}




	/**
	 * Gathers values in a fixed order: options, split strings, whole strings, numbers, references,
	 * file digest, comment. hasdata records whether anything was entered, and oktopost becomes
	 * false on any unparsable number. Only when both hold is the post encoded and sent.
	 */
	public synchronized void doPost()
	{
		boolean oktopost=true;
		boolean hasdata=false;
		PostDecoded pd=new PostDecoded();
		pd.getNumberValues().put(POSTER_DATE, new Date().getTime());
		if(StringSelect!=null)
		{
			Iterator<Map.Entry<String,HashMap<String,JCheckBox>>> i=StringSelect.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry<String,HashMap<String,JCheckBox>> e=i.next();
				Iterator<Map.Entry<String,JCheckBox>> i2=e.getValue().entrySet().iterator();
				while(i2.hasNext())
				{
					Map.Entry<String, JCheckBox> e2=i2.next();
					if(e2.getValue().isSelected())
					{
						pd.pushStringValue(e.getKey(), e2.getKey());
						hasdata=true;
					}
				}
			}
		}
		if(StringValues!=null)
		{
			// One matcher is reused through reset. For "a, b  c" the comma split gives "a" and " b
			// c"; the whitespace split of the latter gives "", "b", "c"; the empty part finds no
			// match, so the values pushed are a, b and c.
			Matcher m=Pattern.compile("(\\S+)").matcher("");
			Iterator<Map.Entry<String,JTextField>> i=StringValues.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry<String,JTextField> ent=i.next();
				String[] comparts=ent.getValue().getText().split(",");
				for(int cnt=0;cnt<comparts.length;cnt++){
					String pf=comparts[cnt];
					String[] spcparts=pf.split("\\s+");
					for(int cnt2=0;cnt2<spcparts.length;cnt2++)
					{
						String v=spcparts[cnt2];
						m.reset(v);
						if(m.find())
						{
							pd.pushStringValue(ent.getKey(), m.group(1));
							hasdata=true;
						}
					}
				}
			}
		}
		if(StringCompleteValues!=null)
		{
			Iterator<Map.Entry<String,JTextField>> i=StringCompleteValues.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry<String,JTextField> ent=i.next();
				String v=ent.getValue().getText();
				// The value is pushed only if it holds a non-space character, and it is pushed
				// untrimmed.
				Matcher m=Pattern.compile("\\S+").matcher(v);
				if(m.find())
				{
					pd.pushStringValue(ent.getKey(), v);
					hasdata=true;
				}
			}
		}
		if(NumberValues!=null)
		{
			Iterator<Map.Entry<String,JTextField>> i= NumberValues.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry<String,JTextField> ent=i.next();
				String vs=ent.getValue().getText();
				// An empty number field stores 0 but does not by itself make the post count as
				// having data.
				if(vs.equals("")){
					pd.getNumberValues().put(ent.getKey(), 0L);
				}
				else{
					try{
						// Text such as "12.5" or a value beyond the long range fails to parse; the
						// loop still continues, so every bad field gets its own message before the
						// post is refused.
						long v=Long.valueOf(ent.getValue().getText());
						pd.getNumberValues().put(ent.getKey(), v);
						hasdata=true;
					}
					catch (Exception exp)
					{
						oktopost=false;
						JOptionPane.showMessageDialog(contentPanel, ent.getKey()+" should be a number.");
					}
				}
			}
		}
		if(References!=null)
		{
			Iterator<Map.Entry<String,ReferencesTableModel>> i=References.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry<String,ReferencesTableModel> ent =i.next();
				Iterator<PostDecoded> i2=ent.getValue().List.iterator();
				while(i2.hasNext())
				{
					PostDecoded npd=i2.next();
					// Referenced posts must have a full post chain; entries whose digest is null
					// are skipped.
					Object ref = npd.getPost().getPost().getFileReferenceDigest();
					if(ref!=null)
					{
						pd.pushReferenceValue(ent.getKey(), ref);
						hasdata=true;
					}
				}
			}
		}
		// The referenced file's digest goes on the Post itself, not into pd's values.
		Post p=new Post();
		if(Reference!=null)
		{
			p.setFileReferenceDigest(Reference.getPost().getPost().getFileReferenceDigest());
			hasdata=true;
		}
		if(Comment!=null)
		{
			pd.pushStringValue(COMMENT, Comment.getText());
			hasdata=true;
		}
		if(oktopost && hasdata)
		{
			try {
				LocalPost  lp=new LocalPost();
				lp.setPost(p);
				// pd reaches p through lp, so the message file set on p just below is in place
				// before Codec.encode(pd) runs.
				pd.setPost(lp);
				File tf=File.createTempFile("newpost", ".dat", TempDir);
				p.setMessage(tf);
				// Copies the file name, large-file key and size from the referenced post so the
				// new post describes the same file.
				if(Reference!=null) // copy values from original
				{
					Set<String> fnstr=Reference.getStringKeySet(FileHandler.FILENAME);
					if(fnstr!=null){
						pd.getStringValues().put(FileHandler.FILENAME,fnstr);
					}
					Long num=Reference.getNumberValues().get(FileHandler.LARGEFILEKEY);
					if(num!=null){
						pd.getNumberValues().put(FileHandler.LARGEFILEKEY,num);
					}
					num=Reference.getNumberValues().get(FileHandler.FILESIZE);
					if(num!=null){
						pd.getNumberValues().put(FileHandler.FILESIZE,num);
					}
				}
				Codec.encode(pd);
				// Three outcomes: a new file or directory is inserted on a background thread, a
				// referenced file is posted with its digest, and otherwise the post goes out with
				// no file.
				if(NewReferenceFile!=null)
				{
					// Captured in finals because clearValues below nulls NewReferenceFile before
					// the thread starts.
					final File newfile=NewReferenceFile;
					final PostDecoded rpd=pd;
					Thread t=new Thread(new Runnable() {
						
						public void run() {
							GUI.insertFile(newfile, rpd);
						}
					});
					clearValues();
					JOptionPane.showMessageDialog(this, "It could take a while to process large files.");
					t.start();
				}
				else if(Reference!=null)
				{
					GUI.addLocalPost(p.getMessage(), Reference.getPost().getPost().getFileReferenceDigest());
				}
				else{
					GUI.addLocalPost(p.getMessage(),null);
				}
				// Hidden only on success; on failure the values stay in the form for another try.
				setVisible(false);
			} catch (Exception exc) {
				JOptionPane.showMessageDialog(this, "There was a problem with that post.");
				exc.printStackTrace();
			}
		}
	}
	/**
	 * Unticks every option checkbox; does nothing before a template has been loaded.
	 */
	private void clearStringOptions()
	{
		if(StringSelect==null)
		{
			return;
		}
		Iterator<Map.Entry<String,HashMap<String,JCheckBox>>> i1=StringSelect.entrySet().iterator();
		while(i1.hasNext())
		{
			Map.Entry<String,HashMap<String, JCheckBox>> e1=i1.next();
			Iterator<JCheckBox> i2=e1.getValue().values().iterator();
			while(i2.hasNext())
			{
				JCheckBox jcb=i2.next();
				jcb.setSelected(false);
			}
		}
	}
	/**
	 * Empties every field and table and drops any attached file or reference, while keeping the
	 * template layout.
	 */
	public synchronized void clearValues()
	{
		clearFile();
		clearStringOptions();
		if(StringValues!=null)
		{
			Iterator<Map.Entry<String,JTextField>> i=StringValues.entrySet().iterator();
			while(i.hasNext())i.next().getValue().setText("");
		}
		if(StringCompleteValues!=null)
		{
			Iterator<Map.Entry<String,JTextField>> i=StringCompleteValues.entrySet().iterator();
			while(i.hasNext())i.next().getValue().setText("");
		}
		if(NumberValues!=null)
		{
			Iterator<Map.Entry<String,JTextField>> i= NumberValues.entrySet().iterator();
			while(i.hasNext())i.next().getValue().setText("");
		}
		if(References!=null)
		{
			Iterator<Map.Entry<String,ReferencesTableModel>> i=References.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry<String,ReferencesTableModel> e= i.next();
				e.getValue().clear();
			}
		}
		if(Comment!=null)
		{
			Comment.setText("");
		}
	}
	/**
	 * Null or missing paths are ignored. A file is taken at once, and a directory only after YES;
	 * any other answer keeps the previous choice.
	 */
	public synchronized void addFile(File f)
	{
		if(f!=null && f.exists()){
			if(f.isFile())
			{
				NewReferenceFile=f;
				Reference=null;
				ReferenceLabel.setText(NewReferenceFile.getName());
			}
			if(f.isDirectory()){
				int r=JOptionPane.showConfirmDialog(this, "Are you sure you want to share all files in the selected directory?");
				if(r==JOptionPane.YES_OPTION)
				{
					NewReferenceFile=f;
					Reference=null;
					ReferenceLabel.setText("DIRECTORY: "+NewReferenceFile.getName());
				}
			}
		}
	}
	public synchronized void clearFile()
	{
		NewReferenceFile=null;
		Reference = null;
		ReferenceLabel.setText("<none>");
	}
	/**
	 * Keys that are not REF names of the current template are ignored. References is read without
	 * a null check, so a template must already be loaded.
	 */
	public synchronized void addReference(String key,PostDecoded p)
	{
		ReferencesTableModel m=References.get(key);
		if(m!=null){
			m.addNew(p);
		}
	}
	/**
	 * Fills the form as a reply to pd: clears it, points at pd's file, then copies matching values
	 * into each field kind and quotes its comment. Every field map is read without a null check,
	 * so a template must already be loaded.
	 */
	public synchronized void addReference(PostDecoded pd)
	{
		clearValues();
		Reference=pd;
		NewReferenceFile=null;
		Set<String> fn=pd.getStringKeySet(FileHandler.FILENAME);
		if(fn!=null && fn.size()>0)
		{
			ReferenceLabel.setText(fn.iterator().next());
		}
		Iterator<Map.Entry<String,JTextField>> i0=StringValues.entrySet().iterator();
		while (i0.hasNext())
		{
			Map.Entry<String, JTextField> e= i0.next();
			Set<String> v=pd.getStringKeySet(e.getKey());
			if(v!=null)
			{
				Iterator<String> i1=v.iterator();
				while(i1.hasNext())
				{
					String sv=i1.next();
					// Several values join with single spaces in set iteration order, so {x, y}
					// becomes "x y".
					if(!e.getValue().getText().equals("")){
						sv=e.getValue().getText()+" "+sv;
					}
					e.getValue().setText(sv);
				}
			}
		}
		i0=StringCompleteValues.entrySet().iterator();
		while(i0.hasNext())
		{
			Map.Entry<String, JTextField> e= i0.next();
			Set<String> v=pd.getStringKeySet(e.getKey());
			if(v!=null)
			{
				Iterator<String> i1=v.iterator();
				while(i1.hasNext())
				{
					String sv=i1.next();
					if(!e.getValue().getText().equals("")){
						sv=e.getValue().getText()+" "+sv;
					}
					// The prefix is applied per value: for SUBJECT values a then b, the text
					// becomes "Re: a", then "Re: a b" with another "Re: " in front, giving "Re:
					// Re: a b".
					if(e.getKey().equals("SUBJECT")){
						sv="Re: "+sv;
					}
					e.getValue().setText(sv);
				}
			}
		}
		i0=NumberValues.entrySet().iterator();
		while(i0.hasNext()){
			Map.Entry<String,JTextField> e= i0.next();
			Long v=pd.getNumberValues().get(e.getKey());
			if(v!=null){
				e.getValue().setText(v.toString());
			}
		}
		Iterator<Map.Entry<String,HashMap<String, JCheckBox>>> i1=StringSelect.entrySet().iterator();
		while(i1.hasNext())
		{
			Map.Entry<String,HashMap<String, JCheckBox>> e=i1.next();
			Set<String> v=pd.getStringKeySet(e.getKey());
			if(v!=null)
			{
				Iterator<String> i2=v.iterator();
				while(i2.hasNext())
				{
					String s=i2.next();
					// Values with no matching checkbox in the current template are skipped.
					JCheckBox cb=e.getValue().get(s);
					if(cb!=null){
						cb.setSelected(true);
					}
				}
			}
		}
		Set<String> com=pd.getStringKeySet(COMMENT);
		if(com!=null && com.size()>0)
		{
			// Only the first comment value is quoted. "hi\nthere" becomes "\n\n>hi\n>there",
			// leaving two empty lines above the quote for the reply.
			String cs=com.iterator().next();
			cs=cs.replaceAll("\\n", "\n>");
			cs="\n\n>"+cs;
			Comment.setText(cs);
		}
	}
	public synchronized Set<String> getReferenceKeys()
	{
		// Returns a new set of the REF names, so callers cannot change the map's keys through it.
		HashSet<String> hs=new HashSet<String>();
		Iterator<String> i=References.keySet().iterator();
		while(i.hasNext())
		{
			hs.add(i.next());
		}
		return hs;
	}
	/**
	 * Each line's first token picks a field kind (STRO, STR, STRC, NUM, REF, COMMENT) and the rest
	 * name it. Lines with another first token, or with the wrong token count, are skipped. A
	 * repeated name keeps its first field. rows advances only when a row is added, so skipped
	 * lines leave no gaps in the grid.
	 */
	private void loadTemplateFile(JPanel panel,File templatefile) throws IOException
	{
		StringValues=new HashMap<String,JTextField>();
		StringCompleteValues=new HashMap<String,JTextField>();
		NumberValues=new  HashMap<String,JTextField>();
		StringSelect=new HashMap<String ,HashMap<String, JCheckBox>>();
		References = new HashMap<String,ReferencesTableModel>();
		Comment=new JTextPane();
		
		panel.removeAll();
		int rows=0;
		FileReader fr= new FileReader(templatefile);
		BufferedReader br = new BufferedReader(fr);
		try
		{
			String cmd=br.readLine();
			while(cmd!=null)
			{
				// A line with leading whitespace splits with an empty first token, so it matches
				// no kind and is skipped.
				String[] lp=cmd.split("\\s+");
				// A line of only spaces or tabs splits into nothing; it is ignored like an empty line.
				if(lp.length==0)
				{
					lp=new String[]{""};
				}
				// Needs a name and at least one option: "STRO Color red blue" adds a Color label
				// and two checkboxes sharing one grid row.
				if(lp[0].equals("STRO") && lp.length>2 && StringSelect.get(lp[1])==null)
				{
					JLabel l= new JLabel(lp[1]);
					panel.add(l,"cell 0 "+rows+",alignx left");
					HashMap<String, JCheckBox> cblist=new HashMap<String, JCheckBox>();
					StringSelect.put(lp[1], cblist);
					for(int cnt=2;cnt<lp.length;cnt++)
					{
						JCheckBox cb= new JCheckBox(lp[cnt]);
						cblist.put(lp[cnt], cb);
						panel.add(cb,"cell 1 "+rows+",growx");
					}
					rows++;
				
				}
				// Exactly one name is allowed; "STR a b" is skipped.
				if(lp[0].equals("STR") && lp.length==2 && StringValues.get(lp[1])==null)
				{
					JLabel l= new JLabel(lp[1]);
					panel.add(l,"cell 0 "+rows+",alignx left");
					JTextField tf=new JTextField();
					panel.add(tf,"cell 1 "+rows+",growx");
					StringValues.put(lp[1], tf);
					rows++;
				}
				if(lp[0].equals("STRC") && lp.length==2&& StringCompleteValues.get(lp[1])==null)
				{
					JLabel l= new JLabel(lp[1]);
					panel.add(l,"cell 0 "+rows+",alignx left");
					JTextField tf=new JTextField();
					panel.add(tf,"cell 1 "+rows+",growx");
					StringCompleteValues.put(lp[1], tf);
					rows++;
				}
				if(lp[0].equals("NUM") && lp.length==2 && NumberValues.get(lp[1])==null)
				{
					JLabel l= new JLabel(lp[1]);
					panel.add(l,"cell 0 "+rows+",alignx left");
					JTextField tf=new JTextField();
					panel.add(tf,"cell 1 "+rows+",growx");
					NumberValues.put(lp[1], tf);
					rows++;
				}
				// The Clear button carries the REF name as its action command, so one listener
				// class serves every reference table.
				if(lp[0].equals("REF") && lp.length==2&& References.get(lp[1])==null)
				{
					JLabel l= new JLabel("is a "+lp[1]+" of");
					panel.add(l,"cell 0 "+rows+",alignx left");
					ReferencesTableModel mod=new ReferencesTableModel();
					JTable t= new JTable(mod);
					JScrollPane p=new JScrollPane(t);
					p.setMaximumSize(new Dimension(Integer.MAX_VALUE,100));
					panel.add(p,"cell 1 "+rows+",growx");
					JButton but=new JButton("Clear");
					panel.add(but, "cell 1 "+rows);
					but.setActionCommand(lp[1]);
					but.addActionListener(new ActionListener() {
					
						public void actionPerformed(ActionEvent event) {
							clearReferences(event.getActionCommand());
						}
					});
					References.put(lp[1],mod);
					rows++;
				}
				// Takes any number of tokens and shows the single Comment pane built at the top of
				// this method.
				if(lp[0].equals("COMMENT"))
				{
					JLabel l = new JLabel("Comment");
					panel.add(l,"cell 0 "+rows+",alignx left,grow");
					JScrollPane sp = new JScrollPane();
					sp.setMinimumSize(new Dimension(0, 200));
				
					sp.setViewportView(Comment);
					panel.add(sp,"cell 1 "+rows+",growx");
					rows++;
				
				}
				cmd=br.readLine();
			}
		}
		finally
		{
			// Closing the BufferedReader also closes the FileReader beneath it, even when reading
			// throws.
			br.close();
		}
		
	}

	/**
	 * Called by a REF row's Clear button; names with no table are ignored.
	 */
	private void clearReferences(String ref) {
		 ReferencesTableModel m =References.get(ref);
		 if(m!=null){
			 m.clear();
		 }
	}
}
