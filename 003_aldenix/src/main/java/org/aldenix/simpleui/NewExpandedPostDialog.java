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
    private final JPanel contentPanel = new JPanel();
    private JPanel PostPanel;
    private File TempDir;
    private PostDecoded Reference;
    private JLabel ReferenceLabel;
    private File NewReferenceFile;
    private HashMap<String, JTextField> StringValues;
    private HashMap<String, JTextField> StringCompleteValues;
    private HashMap<String, JTextField> NumberValues;
    /**
     * Maps each STRO name to its options, and each option to its checkbox.
     */
    private HashMap<String, HashMap<String, JCheckBox>> StringSelect;
    /**
     * Maps each REF name to the table of posts referenced under that name.
     */
    private HashMap<String, ReferencesTableModel> References;
    private JTextPane Comment;
    private SimpleGUI GUI;
    private File ChooserDir;
    
    private class ReferencesTableModel extends AbstractTableModel {
    	private static final long serialVersionUID = 1L;
    	
    	public ReferencesTableModel() {
    		
    	}
    	
    	public LinkedList<PostDecoded> List = new LinkedList<PostDecoded>();
    	
    	public void addNew(PostDecoded pd) {
    		List.add(pd);
    		fireTableDataChanged();
    	}
    	
    	public void clear() {
    		List.clear();
    		fireTableDataChanged();
    	}
    	
		@Override
		public String getColumnName(int col) {
			if(col==0) return "File Name";
			if(col==1) return "Digest";
			return null;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return List.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			PostDecoded pd = List.get(rowIndex);
			if(columnIndex==0 && pd!=null) {
				Set<String> nl = pd.getStringValues().get(FileHandler.FILENAME);
				if(nl!=null && nl.size()>0) {
					return nl.iterator().next();
				} else {
					return "<none>";
				}
			}
			if(columnIndex==1 && pd!=null && pd.getPost()!=null && pd.getPost().getPost()!=null) { 
				return pd.getPost().getPost().getFileReferenceDigest();
			}
			return null;
		}
    }
    
    /**
     * Key under which the comment text is stored in the post; the template keyword that enables
     * the comment pane is the same word.
     */
    public static String COMMENT = "COMMENT";
    
    public NewExpandedPostDialog(final SimpleGUI gui, String template, String tmpdir) {
    	GUI = gui;
    	// One chooser directory is shared by all three file choosers and updated even when the
    	// user cancels, so each chooser opens where the last one left off.
    	ChooserDir = new File(".");
    	TempDir=new File(tmpdir);
    	setTitle("New Post");
    	setBounds(100, 100, 750, 550);
    	getContentPane().setLayout(new BorderLayout());
    	getContentPane().add(contentPanel);
    	contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
    	// Hiding instead of disposing lets the same dialog be reused. Cancel also only hides, so
    	// entered values survive.
    	this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    	{
    		final JPanel buttonpanel = new JPanel();
	    	buttonpanel.setBorder(BorderFactory.createLineBorder(Color.black));
	    	buttonpanel.setMinimumSize(new Dimension(0, 150));

    		JButton loadbtn = new JButton("Load Post Template");
    		buttonpanel.add(loadbtn);
    		loadbtn.addActionListener(new ActionListener() {
                 public void actionPerformed(ActionEvent event) {
                	 JFileChooser chooser = new JFileChooser();
                	 chooser.setCurrentDirectory(ChooserDir);
                     int returnVal = chooser.showOpenDialog(buttonpanel);
                     if(returnVal == JFileChooser.APPROVE_OPTION) {
                        System.out.println("You chose to open this file: " +
                             chooser.getSelectedFile().getName());
                        File f = chooser.getSelectedFile();
                        try {
                        	setVisible(false);
                        	loadTemplateFile(PostPanel, f);
							setVisible(true);
						} catch (Exception e) {
              	    		JOptionPane.showMessageDialog(buttonpanel, "There was a problem with that template file.");
                        	e.printStackTrace();
						}
                     }
                     ChooserDir = chooser.getCurrentDirectory();
                  }
               });
    	
	        {
	        	ReferenceLabel = new JLabel("<none>");
	        	JButton attachfile = new JButton("Attach File");
	        	attachfile.addActionListener(new ActionListener() {
	                 public void actionPerformed(ActionEvent e) {
	                	 JFileChooser chooser = new JFileChooser();
	                	 chooser.setCurrentDirectory(ChooserDir);
	                     int returnVal = chooser.showOpenDialog(buttonpanel);
	                     if(returnVal == JFileChooser.APPROVE_OPTION) {
	                        System.out.println("You chose to open this file: " +
	                             chooser.getSelectedFile().getName());
	                        File f = chooser.getSelectedFile();
	                        addFile(f);
	                     }
	                     ChooserDir = chooser.getCurrentDirectory();
	            	}
	        	});
	        	buttonpanel.add(attachfile);
	        	JButton clearref = new JButton("Clear File");
	        	clearref.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						clearFile();
					}
	        	});
	        	
	        	JButton btnBatchDirectoryPost = new JButton("Batch Directory Post");
	        	btnBatchDirectoryPost.addActionListener(new ActionListener() {
	        		public void actionPerformed(ActionEvent event) {
	        			JFileChooser chooser = new JFileChooser();
	        			chooser.setCurrentDirectory(ChooserDir);
	        			// Restricted to directories; addFile then asks for confirmation before
	        			// accepting one.
	        			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	        			int returnVal = chooser.showOpenDialog(buttonpanel);
	        			if(returnVal == JFileChooser.APPROVE_OPTION) {
	        				System.out.println("You chose to open this file: " +
		                        chooser.getSelectedFile().getName());
	        				File f = chooser.getSelectedFile();
	        				addFile(f);
		                }
	        			ChooserDir = chooser.getCurrentDirectory();
	        		}
	        	});
	        	buttonpanel.add(btnBatchDirectoryPost);
	        	buttonpanel.add(clearref);
	        	buttonpanel.add(ReferenceLabel);
    		}
	        contentPanel.add(buttonpanel);
    	}
    	{
    		PostPanel = new JPanel();
    		PostPanel.setLayout(new MigLayout("", "", ""));
	    	PostPanel.setBorder(BorderFactory.createLineBorder(Color.black));
    		{
		    	final JPanel buttonpanel = new JPanel();
		    	buttonpanel.setBorder(BorderFactory.createLineBorder(Color.black));
	
		    	JButton clearall = new JButton("Clear All");
	    		clearall.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						clearValues();
					}
		    	});
		    	buttonpanel.add(clearall);

		    	JButton post = new JButton("Post");
		    	buttonpanel.add(post);
		    	post.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						doPost();
					}
	        	});

	    		JButton cancel = new JButton("Cancel");
		    	buttonpanel.add(cancel);
		    	cancel.addActionListener(new ActionListener() {
                     public void actionPerformed(ActionEvent event) {
                    	 setVisible(false);
                     }
		        });

	        	// A missing default template is not an error; the form simply starts empty until
	        	// one is loaded.
	        	File f = new File(template);
	        	if(f.exists()) {
	        		try {
	        			setVisible(false);
	        			loadTemplateFile(PostPanel, f);
						setVisible(true);
					} catch (Exception e) {
		    			JOptionPane.showMessageDialog(buttonpanel, "There was a problem with that template file.");
						e.printStackTrace();
					}
	        	}
		    	JScrollPane sp = new JScrollPane();
				sp.setViewportView(PostPanel);
				PostPanel.setMinimumSize(new Dimension(0, 500));
				contentPanel.add(sp);
		    	contentPanel.add(buttonpanel);
    		}
    	}
    	// Loading a template shows the dialog, so it is hidden again here until the caller shows
    	// it.
    	setVisible(false);
    }

    public synchronized void doPost() {
    	boolean oktopost = true;
    	boolean hasdata = false;
    	PostDecoded pd = new PostDecoded();
    	if(StringSelect!=null) {
    		for(Iterator<Map.Entry<String, HashMap<String, JCheckBox>>> i = StringSelect.entrySet().iterator();i.hasNext();) {
    			Map.Entry<String, HashMap<String, JCheckBox>> e = i.next();
    			for (Iterator<Map.Entry<String, JCheckBox>> i2 = e.getValue().entrySet().iterator();i2.hasNext();) {
    				Map.Entry<String, JCheckBox> e2 = i2.next();
    				if(e2.getValue().isSelected()) {
    					pd.pushStringValue(e.getKey(), e2.getKey());
    					hasdata=true;
    				}
    			}
    		}
    	}
    	if(StringValues!=null) {
    		for(Iterator<Map.Entry<String, JTextField>> i = StringValues.entrySet().iterator();i.hasNext();) {
    			Map.Entry<String, JTextField> ent = i.next();
    			// Each whitespace-separated word becomes its own value: "red  blue" gives "red"
    			// and "blue". An empty field still splits to one empty string, which is pushed and
    			// counts as data.
    			String[] parts = ent.getValue().getText().split("\\s+");
    			for(int cnt=0;cnt<parts.length;cnt++) {
    				pd.pushStringValue(ent.getKey(), parts[cnt]);
    				hasdata=true;
    			}
    		}
    	}
    	if(StringCompleteValues!=null) {
    		for(Iterator<Map.Entry<String, JTextField>> i = StringCompleteValues.entrySet().iterator();i.hasNext();) {
    			Map.Entry<String, JTextField> ent = i.next();
    			String v = ent.getValue().getText();
    			// The whole text, spaces included, is stored as one value, but only when it has at
    			// least one non-whitespace character.
    			Matcher m = Pattern.compile("\\S+").matcher(v);
    			if(m.find()) {
    				//	it's not blank
    				pd.pushStringValue(ent.getKey(), v);
    				hasdata=true;
    			}
    		}
    	}
    	if(NumberValues!=null) {
    		for(Iterator<Map.Entry<String, JTextField>> i = NumberValues.entrySet().iterator();i.hasNext();) {
    			Map.Entry<String, JTextField> ent = i.next();
    			String vs = ent.getValue().getText();
    			// An empty number field stores 0 without counting as data.
    			if (vs.equals("")) {
    				pd.getNumberValues().put(ent.getKey(), (long)0);
    			} else {
	    			try {
						// Long.valueOf rejects blanks inside the text, decimals and values beyond
						// the long range. Each bad field shows its own message, and the loop goes
						// on so every error is reported before the post is refused.
						long v = Long.valueOf(ent.getValue().getText());
						pd.getNumberValues().put(ent.getKey(), v);
						hasdata=true;
					} catch (Exception exp) {
						oktopost=false;
						JOptionPane.showMessageDialog(contentPanel, ent.getKey() + " should be a number.");
	    			}
    			}
    		}
    	}
		if(References!=null) {
			for(Iterator<Map.Entry<String, ReferencesTableModel>> i = References.entrySet().iterator();i.hasNext();) {
				Map.Entry<String, ReferencesTableModel> ent = i.next();
				for(Iterator<PostDecoded> i2 = ent.getValue().List.iterator(); i2.hasNext(); ) {
					PostDecoded npd = i2.next();
	    			// Every entry in a reference table must carry a LocalPost with a Post; unlike
	    			// getValueAt, this line does not check for null.
	    			Object ref = npd.getPost().getPost().getFileReferenceDigest();
	    			if(ref!=null) {
	    				pd.pushReferenceValue(ent.getKey(), ref);
	    				hasdata=true;
	    			}
				}
			}
		}
		Post p = new Post();
		if(Reference!=null) {
			p.setFileReferenceDigest(Reference.getPost().getPost().getFileReferenceDigest());
			hasdata = true;
		}
    	if(Comment!=null) {
    		pd.pushStringValue(COMMENT, Comment.getText());
    		hasdata=true;
    	}
    	if(oktopost && hasdata) {
            try {
            	LocalPost lp = new LocalPost();
            	lp.setPost(p);
            	pd.setPost(lp);
            	// The temp file is set as the message before encoding, and the encoded post is
            	// handed on through p.getMessage().
            	File tf = File.createTempFile("newpost", ".dat", TempDir);
            	p.setMessage(tf);
            	
            	// Copies the referenced post's file name and large-file key, so the new post
            	// describes the same file as the digest it carries.
            	if(Reference!=null) {
            		Set<String> fnstr = Reference.getStringKeySet(FileHandler.FILENAME);
            		if(fnstr!=null) {
            			pd.getStringValues().put(FileHandler.FILENAME, fnstr);
            		}
            		Long num = Reference.getNumberValues().get(FileHandler.LARGEFILEKEY);
            		if(num!=null) {
            			pd.getNumberValues().put(FileHandler.LARGEFILEKEY, num);
            		}
            	}
            	Codec.ecnode(pd);

            	// NewReferenceFile and Reference are never both set: addFile,
            	// addReference(PostDecoded) and clearFile each null the other. So a post either
            	// inserts a new file or points at an existing digest.
            	if(NewReferenceFile!=null) {
            		
            		//	Processing in a new thread and returning.
            		final File newfile = NewReferenceFile;
            		final PostDecoded rpd = pd;
            		
            		// insertFile runs off the event thread because large files take a while. The
            		// thread only uses the captured final copies, which stay valid after
            		// clearValues nulls NewReferenceFile.
            		Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
		            		GUI.insertFile(newfile, rpd);
						}
            		});
            		// clearValues also calls clearFile, so the dialog is reset for the next post.
            		clearValues();		//	clear values before starting thread
            		// The message is modal, so the thread starts only after the user dismisses it.
            		JOptionPane.showMessageDialog(this, "It could take a while to process large files.");
            		t.start();
            	} else {
            		if(Reference!=null) {
            			GUI.addLocalPost(p.getMessage(), Reference.getPost().getPost().getFileReferenceDigest());
            		} else {
            			GUI.addLocalPost(p.getMessage(), null);
            		}
            	}
            	setVisible(false);
            } catch (Exception exc) {
            	exc.printStackTrace();
            }
    	}
    }
    
    private void clearStringOptions() {
    	if(StringSelect==null) return;
		for(Iterator<Map.Entry<String, HashMap<String, JCheckBox>>> i1 = StringSelect.entrySet().iterator();i1.hasNext();) {
			Map.Entry<String, HashMap<String, JCheckBox>> e1 = i1.next();
			for(Iterator<JCheckBox> i2 = e1.getValue().values().iterator();i2.hasNext();) {
				JCheckBox jcb = i2.next();
				jcb.setSelected(false);
			}
		}
    }
    
    /**
     * Resets every field but keeps the loaded template's layout.
     */
    public synchronized void clearValues() {	
    	clearFile();
		clearStringOptions();
		if(StringValues!=null) {
			for(Iterator<Map.Entry<String, JTextField>> i = StringValues.entrySet().iterator();i.hasNext();) {
				i.next().getValue().setText("");
			}
		}
		if(StringCompleteValues!=null) {
			for(Iterator<Map.Entry<String, JTextField>> i = StringCompleteValues.entrySet().iterator();i.hasNext();) {
				i.next().getValue().setText("");
			}
		}
		if(NumberValues!=null) {
			for(Iterator<Map.Entry<String, JTextField>> i = NumberValues.entrySet().iterator();i.hasNext();) {
				i.next().getValue().setText("");
			}
		}
    	if(References!=null) {
			for(Iterator<Map.Entry<String, ReferencesTableModel>> i = References.entrySet().iterator();i.hasNext();) {
				Map.Entry<String, ReferencesTableModel> e = i.next();
				e.getValue().clear();
			}
    	}
    	if(Comment!=null) Comment.setText("");
    }
    
    public synchronized void addFile(File f) {
		// Missing or null files are ignored. A directory is accepted only after the user confirms
		// sharing all of its files.
		if(f!=null && f.exists()) {		
			if(f.isFile()) {	
				NewReferenceFile = f;
				Reference=null;
				ReferenceLabel.setText(NewReferenceFile.getName());
			}
			if(f.isDirectory()) {
				int r = JOptionPane.showConfirmDialog(NewExpandedPostDialog.this, "Are you sure you want to share all files in the selected directory?");
				 if(r==JOptionPane.YES_OPTION) {
					NewReferenceFile = f;
					Reference=null;
					ReferenceLabel.setText("DIRECTORY: " + NewReferenceFile.getName());
				 }
			}
		}
    }
    
    public synchronized void clearFile() {
    	NewReferenceFile=null;
		Reference=null;
		ReferenceLabel.setText("<none>");
    }
    
    /**
     * Adds nothing when the loaded template has no REF line with this key. References is null
     * until a template is loaded.
     */
    public synchronized void addReference(String key, PostDecoded p) {
    	ReferencesTableModel m = References.get(key);
    	if(m!=null) {
    		m.addNew(p);
    	}
    }
    
    public synchronized void addReference(PostDecoded pd) {
    	Reference = pd;
    	NewReferenceFile=null;
    	Set<String> fn = pd.getStringKeySet(FileHandler.FILENAME);
    	// Without a file name the label keeps its previous text.
    	if(fn!=null && fn.size()>0) {
    		ReferenceLabel.setText(fn.iterator().next());
    	}
    }
    
    /**
     * Returns a copy, so callers cannot change the REF keys. Like addReference, it needs a loaded
     * template.
     */
    public synchronized Set<String> getReferenceKeys() {
    	HashSet<String> hs = new HashSet<String>();
    	for(Iterator<String> i = References.keySet().iterator(); i.hasNext(); ) {
    		hs.add(i.next());
    	}
    	return hs;
    }
    
    /**
     * Rebuilds the form from a template in which each line is a keyword followed by
     * whitespace-separated tokens. The field maps are replaced before the panel is cleared, so
     * doPost never collects widgets from an earlier template. Each accepted line takes the next
     * MigLayout row: label in column 0, widget in column 1.
     */
    private void loadTemplateFile(JPanel panel, File templatefile) throws IOException {
    	StringValues = new HashMap<String, JTextField>();
    	StringCompleteValues = new HashMap<String, JTextField>();
    	NumberValues = new HashMap<String, JTextField>();
    	StringSelect = new HashMap<String, HashMap<String, JCheckBox>>();
    	References = new HashMap<String, ReferencesTableModel>();
    	// The comment pane is created on every load, even when the template has no COMMENT line,
    	// so after any load doPost sees Comment as non-null, pushes its text and counts it as
    	// data.
    	Comment = new JTextPane();
        panel.removeAll();
    	int rows=0;
    	FileReader fr = new FileReader(templatefile);
    	BufferedReader br = new BufferedReader(fr);
    	for(String cmd = br.readLine();cmd!=null;cmd=br.readLine()) {
    		// A line with leading whitespace splits to an empty first token and matches no
    		// keyword. A blank line gives [""] and is skipped the same way.
    		String[] lp = cmd.split("\\s+");
    		// STRO needs a name and at least one option. All of its checkboxes share one row. A
    		// repeated name is ignored, so the first definition wins; the same holds for STR,
    		// STRC, NUM and REF.
    		if(lp[0].equals("STRO") && lp.length>2 && StringSelect.get(lp[1])==null) {
    			JLabel l = new JLabel(lp[1]);
    			panel.add(l, "cell 0 " + rows + ",alignx left");
    			HashMap<String, JCheckBox> cblist = new HashMap<String, JCheckBox>();
    			StringSelect.put(lp[1], cblist);
    			for(int cnt=2;cnt<lp.length;cnt++) {
    				JCheckBox cb = new JCheckBox(lp[cnt]);
    				cblist.put(lp[cnt], cb);
        			panel.add(cb, "cell 1 " + rows + ",growx");
    			}
        		rows++;
    		}
    		// STR, STRC, NUM and REF need exactly one name token. A line such as "STR a b" is
    		// dropped.
    		if(lp[0].equals("STR") && lp.length==2 && StringValues.get(lp[1])==null) {
    			JLabel l = new JLabel(lp[1]);
    			panel.add(l, "cell 0 " + rows + ",alignx left");
    			JTextField tf = new JTextField();
        		panel.add(tf, "cell 1 " + rows + ",growx");
        		StringValues.put(lp[1], tf);
        		rows++;
    		}
    		if(lp[0].equals("STRC") && lp.length==2 && StringCompleteValues.get(lp[1])==null) {
    			JLabel l = new JLabel(lp[1]);
    			panel.add(l, "cell 0 " + rows + ",alignx left");
    			JTextField tf = new JTextField();
        		panel.add(tf, "cell 1 " + rows + ",growx");
        		StringCompleteValues.put(lp[1], tf);
        		rows++;
    		}
    		if(lp[0].equals("NUM") && lp.length==2 && NumberValues.get(lp[1])==null) {
    			JLabel l = new JLabel(lp[1]);
    			panel.add(l, "cell 0 " + rows + ",alignx left");
    			JTextField tf = new JTextField();
        		panel.add(tf, "cell 1 " + rows + ",growx");
        		NumberValues.put(lp[1], tf);
        		rows++;
    		}
    		if(lp[0].equals("REF") && lp.length==2 && References.get(lp[1])==null) {
    			JLabel l = new JLabel("is a " + lp[1] + " of");
    			panel.add(l, "cell 0 " + rows + ",alignx left");
	        	
    			ReferencesTableModel mod = new ReferencesTableModel();
    			JTable t = new JTable(mod);
    			JScrollPane p = new JScrollPane(t);
    			p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
	        	
    			panel.add(p, "cell 1 " + rows + ",growx");
	        	
	        	JButton but = new JButton("Clear");
	        	panel.add(but, "cell 1 " + rows);
	        	// The key travels as the action command, so one listener shape serves every REF
	        	// row and clears only its own table.
	        	but.setActionCommand(lp[1]);
	        	but.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						clearReferences(event.getActionCommand());
					}
	        	});
	        	
	        	References.put(lp[1], mod);
    	        rows++;
    		}
    		if(lp[0].equals("COMMENT")) {
    			JLabel l = new JLabel("Comment");
    			panel.add(l, "cell 0 " + rows + ",alignx left,grow");
	        	
    			JScrollPane sp = new JScrollPane();
    			sp.setMinimumSize(new Dimension(0,200));
    			sp.setViewportView(Comment);	    			
    			panel.add(sp, "cell 1 " + rows + ",growx");
    			rows++;
    		}
    	}
    	br.close();
    }
    
    private void clearReferences(String ref) {
    	ReferencesTableModel m = References.get(ref);
    	if(m!=null) m.clear();
    }
}
