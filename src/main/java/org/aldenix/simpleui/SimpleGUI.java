/*
 * Builds and runs a Swing desktop client for a peer-to-peer network of peers, signed posts and
 * shared files, with tabs for identity, peers, connections, posts, downloads and settings. main
 * checks for one base-directory argument, runs the version updater and then constructs the window
 * object on the event thread; the constructor only takes a lock file and loads settings, search
 * and file databases. InitPeer must then be called to wire the core, storage, communication,
 * crypto and file-handler objects together and to build and show the frame through initialize.
 * Network and database callbacks arrive through the EventInterface, SignatureRequestInterface and
 * FileReturnInterface methods and are pushed onto the event thread before they touch table models.
 * Most menu actions map selected view rows to model rows, then call Core, FHandler, SearchPanel or
 * the post dialogs.
 */
package org.aldenix.simpleui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.aldenix.com.ComConnectionImpl;
import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.com.OFSConnector;
import org.aldenix.com.OFSServerSocket;
import org.aldenix.com.SignatureRequestInterface;
import org.aldenix.core.AutoUpdater;
import org.aldenix.core.Core;
import org.aldenix.core.EventInterface;
import org.aldenix.db.DataBaseComImpl;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.db.StorageImpl2;
import org.aldenix.db.TimeImpl;
import org.aldenix.filehander.FileHandler;
import org.aldenix.filehander.FileReturnInterface;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.security.CryptoComImpl;
import org.aldenix.security.CryptoDataBaseImpl;
import org.aldenix.ui.db.DBImpl;
import org.aldenix.utilities.FileUtils;
import org.aldenix.utilities.Licenses;

/**
 * Acts as its own event, signature-request and file-return listener, so the core, the
 * communication layer and the file handler all call back into this one object.
 */
public class SimpleGUI implements EventInterface, SignatureRequestInterface, FileReturnInterface
{
	 private JFrame frame;
	private JTextField LocationField;
	private NetworkConfigDialog ProxyDialog;
	private JCheckBox AutoSigCheckBox;
	/**
	 * Created in InitPeer with the auto-sign flag from Settings; the auto-sign checkbox later
	 * updates it directly.
	 */
	private ComConnectionImpl Com;
	/**
	 * Stays null until InitPeer runs, and InitPeer builds everything only while this or Com is
	 * null, so a second call does nothing.
	 */
	private Core Core;
	/**
	 * Root directory for every file this class opens: lock.dat, the databases, templates, tmp and
	 * downloads.
	 */
	private String BaseDir;
	private File DownloadDir;
	/**
	 * Used only to build the fallback "localhost:<port>" text in updateMyInfoDisplay.
	 */
	private int Port;
	private AutoUpdater AutoUpdater;
	
	private PeerTable PeerTable;
	private ConnectionsTable ConTable;
	private BadPeerDialog BadDialog;
	/**
	 * Opened in InitPeer; initialize and openPost read bad-peer and peer records from it, so
	 * neither can run before InitPeer.
	 */
	private StorageImpl2 Store;
	/**
	 * The database for search terms
	 */
	private DBImpl SearchDB;
	/**
	 * The table model for displaying the search results
	 */
	private ExpandedPostTableModel ExpPostTable;
	/**
	 * Assigned twice: once in the constructor, and again in InitPeer with the database path
	 * "searchdb.dat" and a non-null Core; the later instance is the one registered for events and
	 * started.
	 */
	private FileHandler FHandler;

	private JTextField IntroductionField;
	/**
	 * Peers tab view over PeerTable; its selection drives the exclude, include and mark-bad popup
	 * items.
	 */
	private JTable table;
	/**
	 * Connections tab view over ConTable, which connectionEvent and connectionFailure update.
	 */
	private JTable table_1;
	private JPopupMenu SearchPopup;
	private JPopupMenu PeerPopup;
	private JTextField NicknameField;
	/**
	 * Posts tab view over ExpPostTable; it has a row sorter, so selected view indexes must go
	 * through convertRowIndexToModel before ExpPostTable.getPost.
	 */
	private JTable PostsTable;

	private SearchPanel SearchPanel;

	private NewExpandedPostDialog NewPostDialog;
	
	private ExpandedPostDialog PostDialog;

	private OFSSettings Settings;

	

	/**
	 * Receives download status from FHandler after initialize registers it as FHandler's
	 * file-return interface.
	 */
	private DownloadsTableModel DownloadModel;
	private JTable DownloadsTable;
	private JPopupMenu DownloadMenu;

	/**
	 * Peers for which a signature dialog has already been shown in this session; SignatureRequest
	 * locks on it because the calls may come from threads other than the event thread.
	 */
	private HashSet<Peer> SignaturesRequested;
	/**
	 * Last directory used in any file chooser here; every chooser action stores its directory
	 * back, even when the user cancels.
	 */
	private File ChooserDir = new File(".");
	
	/**
	 * Prints a dot on the console about every half second from its own thread until close() is
	 * called, giving feedback while InitPeer sets up the slow parts.
	 */
	public class ProgressDots implements Runnable
	{
		private boolean Run = true;
		/**
		 * The thread starts in the constructor, so the dots begin as soon as the object exists.
		 */
		public ProgressDots()
		{
			Thread t = new Thread(this);
			t.start();
		}
		public void run()
		{
			System.out.println();
			System.out.println("Please wait.");
			while(Run == true)
			{
				DoDot();
			}
			System.out.println();
			System.out.println("Thanks, have fun!");
		}
		/**
		 * wait(500) releases the monitor, so close() can get in, set Run to false and notify to
		 * cut the wait short instead of waiting out the full interval.
		 */
		public synchronized void DoDot()
		{
			System.out.print(".");
			try {
				wait(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		public synchronized void close()
		{
			Run = false;
			notify();
		}
	}
	/**
	 * Initial network setup
	 * @param server
	 * @param con
	 * @param editlocation
	 */
	public void InitPeer(OFSServerSocket server,OFSConnector con,boolean editlocation) {
		
		// The guard makes setup run once: after the first call both Core and Com are set, and
		// later calls do nothing.
		if((Core == null)||(Com ==null))
		{
			ProgressDots dots = new ProgressDots();
			Core = new Core();
			Store = new StorageImpl2(BaseDir);
			// Read before any keys are made, so a null result here is how a first run with no
			// stored identity is detected.
			Peer p = Store.getMyPeerData(); 
			CryptoDataBaseImpl sec = new CryptoDataBaseImpl();
			TimeImpl time = new TimeImpl();
			// The communication database gets the store, this window, the search database, the
			// crypto and the clock, so posts arriving over the network reach both the UI and the
			// search index.
			DataBaseComImpl comdb = new DataBaseComImpl(Core);
			comdb.setStore(Store);
			comdb.addEventInterface(this);
			comdb.addEventInterface(SearchDB); //add the search db as a handler for posts.
			comdb.setSecurity(sec);
			comdb.setTime(time);
			
			CryptoComImpl cryptcom = new CryptoComImpl();
			// The communication object is given the tmp folder under BaseDir, the server socket
			// and connector from the caller, and the current auto-sign setting.
			Com = new ComConnectionImpl(Core,comdb,cryptcom,this,BaseDir+File.separator+"tmp",server,con,Settings.isAutoSign());
			Core.setComConnector(Com);
			Core.setComDataBase(comdb);
			Core.addEventInterface(this);
			Core.addEventInterface(SearchDB);
			Core.setSecurity(sec);
			Core.setUserDataBase(Store);
			Core.setTime(time);
			//The file handler is also an event interface to check for changes
			FHandler = new FileHandler(BaseDir+File.separator+"searchdb.dat",BaseDir+File.separator+"tmp",Core,this);
			Core.addEventInterface(FHandler);
			comdb.addEventInterface(FHandler);
			//Uh, there's no key data!  generate some keys
			if(p==null)
			{
				System.out.println("WARNING: No peer data was found.  Generating new keys.");
				Core.generateNewKeys();
			}
			// The updater takes both auto-update flags and both periods from Settings; the
			// settings tab later changes them at runtime through its setters.
			AutoUpdater = new AutoUpdater(Core,Settings.isAutoUpdatePeers(),Settings.getPeerUpdatePeriod(),Settings.isAutoUpdatePosts(),Settings.getPostUpdatePeriod());
				
			// initialize needs Core, Store, FHandler and AutoUpdater, which is why it comes after
			// all the wiring above.
			initialize(editlocation);
			dots.close(); //close time...
			frame.setVisible(true);
			// The file handler starts only after the frame is visible and the downloads model is
			// attached as its file-return interface in initialize.
			FHandler.Go();
		}
	}

	/**
	 * Launch the application.
	 * @param args One argument, the base directory to use.
	 */
	public static void main(String [] args) {
		// Anything other than exactly one argument prints usage and exits with status 1.
		if(args.length !=1)
		{
			System.out.println("The SimpleGUI requires one argument.");
			System.out.println("<basedir>");
			System.exit(1);
		}
		System.out.println(Licenses.getLicense());
		final String basedir = args[0];
		try
		{
			// The stored data under basedir is upgraded before any window or database is opened;
			// if it throws, no window is created.
			VersionUpdater.update(basedir);
			// Swing components must be built on the event dispatch thread, so the constructor runs
			// there.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					try {
						SimpleGUI window = new SimpleGUI(basedir);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch(Exception e1)
		{
			// Only failures from the version update land here; errors while building the window
			// are caught and printed inside the Runnable.
			System.out.println("ERROR: There was a problem upgrading. :(");
			System.out.println("You can email the following stack trace to: maintainer@ofs.example");
			e1.printStackTrace();
		}
		
	}

	/**
	 * Create the application.
	 */
	public SimpleGUI(String basedir) {
		// The constructor does not start networking; Core, Com, Store and frame stay null until
		// InitPeer is called.
		SignaturesRequested = new HashSet<Peer>();
		BaseDir = basedir;
		//Setup downloads dir
		DownloadDir = new File(BaseDir+File.separator+"downloads");
		// mkdirs creates the downloads folder and any missing parents; if it already exists
		// nothing changes.
		DownloadDir.mkdirs();
		final File lockfile = new File(BaseDir+File.separator+"lock.dat");
		// A leftover lock.dat stops the program, which keeps two instances off one base directory;
		// if the process was killed without running shutdown hooks the file stays and must be
		// deleted by hand.
		if(lockfile.exists())
		{
			System.out.println("ERROR: Delete: "+lockfile+" to restart.");
			System.exit(1);
		}
		else
		{
			try {
				lockfile.createNewFile();
				// The shutdown hook deletes the lock on normal JVM exit, including the System.exit
				// calls elsewhere in this class.
				Runtime.getRuntime().addShutdownHook(new Thread(){
					public void run(){
						lockfile.delete();
					}	
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Settings = new OFSSettings(BaseDir);
		SearchDB = new DBImpl(basedir+File.separator+"search.dat");
		// Core is still null at this point; InitPeer later replaces this handler with one built on
		// the live Core.
		FHandler = new FileHandler(basedir+File.separator+"filedb.dat",basedir+File.separator+"tmp",Core,this);
		
		// The network dialog receives this window and the base directory.
		ProxyDialog = new NetworkConfigDialog(this,basedir);
		
		
	}

	/**
	 * Passes the message and file reference through to Core unchanged.
	 */
	public void addLocalPost(Object message,Object fileref)
	{
		Core.addLocalPost(message, fileref);
	}
	
	/**
	 * Inserts/updates a local file
	 * @param fileref in form found by file browser (supports directories)
	 * @param post
	 */
	public void insertFile(File fileref, PostDecoded post)
	{
		if(fileref.isFile()==true)
		{
			FHandler.insertFile(fileref, post);
		}
		
		if(fileref.isDirectory() == true)
		{
			//recurse
			File []flist = fileref.listFiles();
			for(int cnt=0;cnt<flist.length;cnt++)
			{
				insertFile(flist[cnt],post);
			}
		}
		
	}
	
	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize(boolean editlocation) {
		PostDialog = new ExpandedPostDialog(this);
		
		frame = new JFrame();
		frame.setBounds(100, 100, 850, 700);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout(0, 0));
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		frame.getContentPane().add(tabbedPane);
		
		JPanel panel = new JPanel();
		tabbedPane.addTab("Identity", null, panel, null);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Column 2 is the only column with weight, so the text fields stretch with the window
		// while labels and buttons keep their size.
		gbl_panel.columnWidths = new int[]{0, 0, 0, 0, 0};
		gbl_panel.rowHeights = new int[]{0, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		gbl_panel.columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		
		JLabel lblIpurl = new JLabel("IP/URL:Port");
		GridBagConstraints gbc_lblIpurl = new GridBagConstraints();
		gbc_lblIpurl.anchor = GridBagConstraints.NORTHEAST;
		gbc_lblIpurl.insets = new Insets(0, 0, 5, 5);
		gbc_lblIpurl.gridx = 1;
		gbc_lblIpurl.gridy = 1;
		panel.add(lblIpurl, gbc_lblIpurl);
		
		LocationField = new JTextField();
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField.insets = new Insets(0, 0, 5, 5);
		gbc_textField.gridx = 2;
		gbc_textField.gridy = 1;
		panel.add(LocationField, gbc_textField);
		LocationField.setColumns(10);
		// The caller of InitPeer decides whether the location may be edited by hand.
		LocationField.setEditable(editlocation);
		
		JLabel lblIntroduction = new JLabel("Introduction");
		GridBagConstraints gbc_lblIntroduction = new GridBagConstraints();
		gbc_lblIntroduction.anchor = GridBagConstraints.EAST;
		gbc_lblIntroduction.insets = new Insets(0, 0, 5, 5);
		gbc_lblIntroduction.gridx = 1;
		gbc_lblIntroduction.gridy = 2;
		panel.add(lblIntroduction, gbc_lblIntroduction);
		
		IntroductionField = new JTextField();
		GridBagConstraints gbc_textField_2 = new GridBagConstraints();
		gbc_textField_2.insets = new Insets(0, 0, 5, 5);
		gbc_textField_2.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField_2.gridx = 2;
		gbc_textField_2.gridy = 2;
		panel.add(IntroductionField, gbc_textField_2);
		IntroductionField.setColumns(10);
		
		JLabel lblNickname = new JLabel("Nickname");
		GridBagConstraints gbc_lblNickname = new GridBagConstraints();
		gbc_lblNickname.anchor = GridBagConstraints.EAST;
		gbc_lblNickname.insets = new Insets(0, 0, 5, 5);
		gbc_lblNickname.gridx = 1;
		gbc_lblNickname.gridy = 3;
		panel.add(lblNickname, gbc_lblNickname);
		
		NicknameField = new JTextField();
		GridBagConstraints gbc_textField_3 = new GridBagConstraints();
		gbc_textField_3.insets = new Insets(0, 0, 5, 5);
		gbc_textField_3.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField_3.gridx = 2;
		gbc_textField_3.gridy = 3;
		panel.add(NicknameField, gbc_textField_3);
		NicknameField.setColumns(10);
		
		JButton btnSaveChanges = new JButton("Save Changes");
		GridBagConstraints gbc_btnSaveChanges = new GridBagConstraints();
		gbc_btnSaveChanges.insets = new Insets(0, 0, 5, 5);
		gbc_btnSaveChanges.gridx = 2;
		gbc_btnSaveChanges.gridy = 6;
		panel.add(btnSaveChanges, gbc_btnSaveChanges);
		
	
		// Each button here sets an action command and the listener checks it again, so only events
		// carrying that command act.
		btnSaveChanges.setActionCommand("SAVESTUFF");
		btnSaveChanges.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				if(e.getActionCommand().equals("SAVESTUFF"))
				{
					//Location, introduction, nickname
					String location = LocationField.getText();
					// Blank fields are skipped, so leaving a field empty keeps the stored value
					// instead of clearing it; each non-empty field is sent to Core on its own.
					if((location!= null)&&(!(location.equals(""))))
						Core.setMyLocation(location);
					String intro = IntroductionField.getText();
					if((intro!=null)&&(!(intro.equals(""))))
						Core.setMyIntroduction(intro);
					String nick = NicknameField.getText();
					if((nick!=null)&&(!(nick.equals(""))))
						Core.setMyNickname(nick);
				}
			}
			
		});
		
		JButton btnExportPeerIdenity = new JButton("Export Peer Idenity File");
		GridBagConstraints gbc_btnExportPeerIdenity = new GridBagConstraints();
		gbc_btnExportPeerIdenity.insets = new Insets(0, 0, 5, 5);
		gbc_btnExportPeerIdenity.gridx = 2;
		gbc_btnExportPeerIdenity.gridy = 7;
		panel.add(btnExportPeerIdenity, gbc_btnExportPeerIdenity);
		btnExportPeerIdenity.setActionCommand("EXPORT");
		btnExportPeerIdenity.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(e.getActionCommand().equals("EXPORT"))
				{
					 //Open up a file chooser dialog box 
					JFileChooser chooser = new JFileChooser(); 
                    chooser.setCurrentDirectory(ChooserDir);
					 int returnVal = chooser.showSaveDialog(frame); 
					 if(returnVal == JFileChooser.APPROVE_OPTION) //They want to save it
					 {
						 System.out.println("You chose to open this file: " + chooser.getSelectedFile().getName()); 
						 File f = chooser.getSelectedFile();
						 //Now get the peer data
						 Peer p = Core.getMyPeerData();
						 // If Core has no peer data nothing is written and no message is shown,
						 // even though the file was chosen.
						 if(p!=null)
						 {
							try {
								FileOutputStream fos = new FileOutputStream(f);
								// The inner finally closes the stream even when writePeer fails;
								// the outer catch then shows the error in a dialog.
								try {
									FileUtils.writePeer(fos, p);
								} finally {
									fos.close();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
								JOptionPane.showMessageDialog(frame, "ERROR: Could not export your peer data. "+e1.getMessage());
							}
						 }
					 } 
					 ChooserDir = chooser.getCurrentDirectory();
				}
			}
		});
		
		JButton btnImportAndSign = new JButton("Import and Sign Peer Idenity File");
		GridBagConstraints gbc_btnImportAndSign = new GridBagConstraints();
		gbc_btnImportAndSign.insets = new Insets(0, 0, 5, 5);
		gbc_btnImportAndSign.gridx = 2;
		gbc_btnImportAndSign.gridy = 8;
		panel.add(btnImportAndSign, gbc_btnImportAndSign);
		btnImportAndSign.setActionCommand("IMPORT");
		btnImportAndSign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(e.getActionCommand().equals("IMPORT"))
				{
					 //Open up a file chooser dialog box 
					JFileChooser chooser = new JFileChooser(); 
                    chooser.setCurrentDirectory(ChooserDir);
					 int returnVal = chooser.showOpenDialog(frame); 
					 if(returnVal == JFileChooser.APPROVE_OPTION) //They want to open it
					 {
						 System.out.println("You chose to open this file: " + chooser.getSelectedFile().getName()); 
						 File f = chooser.getSelectedFile();
						 //Now read the peer data
						 try {
							 FileInputStream fis = new FileInputStream(f);
							 Peer p;
							 // The stream is closed before signing, so a failure in signPeer does
							 // not leave the file open.
							 try {
								 p = FileUtils.readPeer(fis);
							 } finally {
								 fis.close();
							 }
							 // Any failure while reading or signing goes to the catch below and is
							 // shown to the user; the success message appears only after signPeer
							 // returns.
							 Core.signPeer(p);
							 JOptionPane.showMessageDialog(frame, "Peer has been signed and can now join the network.");
						} catch (Exception e1) {
							e1.printStackTrace();
							JOptionPane.showMessageDialog(frame, "ERROR: Could not sign the peer data. "+e1.getMessage());
						}
					 }	
					 ChooserDir = chooser.getCurrentDirectory();
				}
			}
		});
		
		
		
		JPanel panel_1 = new JPanel();
		tabbedPane.addTab("Peers", null, panel_1, null);
		panel_1.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		panel_1.add(scrollPane);
		PeerTable = new PeerTable();
		table = new JTable(PeerTable);
		table.setAutoCreateRowSorter(true);
		scrollPane.setViewportView(table);
		
		JPanel buttPan = new JPanel();
		panel_1.add(buttPan, BorderLayout.NORTH);
		
		JButton shwBadPeers = new JButton("Show Bad Peers");
		shwBadPeers.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent arg0) 
			{
				
				// BadDialog is created further down in initialize; that works because this
				// listener runs only after initialize has finished.
				BadDialog.setVisible(true);
			}
			
		});
		buttPan.add(shwBadPeers);
		
		JButton btnUpdatePeers = new JButton("Update Peers");
		buttPan.add(btnUpdatePeers);
		btnUpdatePeers.setActionCommand("UPDATEPEERS");
		btnUpdatePeers.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				if(arg0.getActionCommand().equals("UPDATEPEERS"))
				{
					 //But first get the local list!
					List<Peer> pl = Core.getPeerList();
					PeerTable.addAllPeers(pl);//Update the local display
					Core.updatePeers();
				}
			}
		});
		JPanel panel_2 = new JPanel();
		tabbedPane.addTab("Connections", null, panel_2, null);
		panel_2.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane_1 = new JScrollPane();
		panel_2.add(scrollPane_1);
		
		ConTable = new ConnectionsTable();
		table_1 = new JTable(ConTable);
		// Auto row sorting on the peer and connection tables means view and model rows can differ,
		// which is why the popup actions convert indexes.
		table_1.setAutoCreateRowSorter(true);
		scrollPane_1.setViewportView(table_1);
		
		JPanel panel_6 = new JPanel();
		tabbedPane.addTab("Posts", null, panel_6, null);
		
		panel_6.setLayout(new BorderLayout(0, 0));
		
		JSplitPane splitPane_2 = new JSplitPane();
		
		splitPane_2.setOrientation(JSplitPane.VERTICAL_SPLIT);
		panel_6.add(splitPane_2, BorderLayout.CENTER);
		
		SearchPopup = new JPopupMenu("Search/References");
		// The popup is filled before the posts table exists; its actions read PostsTable only when
		// clicked.
		setupPopupMenu();
		
	
		ExpPostTable = new ExpandedPostTableModel(SearchDB);
		PostsTable = new JTable(ExpPostTable);
		TableColumn col2 = PostsTable.getColumnModel().getColumn(0);
		// Columns 0 and 1 hold dates, rendered with the table model's inner renderer class, which
		// has to be created through the model instance.
		col2.setCellRenderer(ExpPostTable.new DateCellRenderer()); //correct way to initialize and inner class
		col2 = PostsTable.getColumnModel().getColumn(1);
		col2.setCellRenderer(ExpPostTable.new DateCellRenderer());
		
		//Setup the custom sorters
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(ExpPostTable);
		// Null dates sort before every real date; two non-null dates use Date.compareTo.
		sorter.setComparator(0, new Comparator<Date>(){
			public int compare(Date arg0, Date arg1) {
				if(arg0== null)
					return -1;
				if(arg1==null)
					return 1;
				return arg0.compareTo(arg1);
			}
		});
		sorter.setComparator(1, new Comparator<Date>(){
			public int compare(Date arg0, Date arg1) {
				if(arg0== null)
					return -1;
				if(arg1==null)
					return 1;
				return arg0.compareTo(arg1);
			}
		});
		// Column 6 holds human-readable sizes, which would sort wrongly as text, so each value is
		// turned back into a byte count before comparing.
		sorter.setComparator(6, new Comparator<String>(){ 
			private long str2long(String v)
			{
		    	// Takes the first run of digits and the letters after it: "15KB" gives 15 * 1024 =
		    	// 15360, "2MB" gives 2097152, while "300B" keeps 300 because only KB, MB and GB
		    	// are scaled; a string with no match compares as 0.
		    	Pattern p = Pattern.compile("(\\d+)(\\w+)");
		    	Matcher m = p.matcher(v);
		    	long val = 0;
		    	if(m.find())
		    	{
		    		val = Long.valueOf(m.group(1));
		    		String mu = m.group(2);
		    		if(mu.equals("KB"))
		    		{
		    			val = val* 1024;
		    		}
		    		if(mu.equals("MB"))
		    		{
		    			val = val* 1024 *1024;
		    		}
		    		if(mu.equals("GB"))
		    		{
		    			val = val* 1024 *1024 *1024;
		    		}
		    	}
		    	return val;
		    }
			public int compare(String arg0, String arg1) 
			{
				Long v0 = str2long(arg0);
				Long v1 = str2long(arg1);
				return v0.compareTo(v1);
			}
		});

		PostsTable.setRowSorter(sorter);
		
		PostsTable.setComponentPopupMenu(SearchPopup);
		JScrollPane expscroll = new JScrollPane(PostsTable);
		
	
		
		splitPane_2.setRightComponent(expscroll);
		PostsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		PostsTable.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent c)
			{
				// Only a plain double click opens the post; single clicks and popup triggers are
				// left to selection and the popup menu.
				if(!c.isPopupTrigger())
				{
					if(c.getClickCount() == 2)//A double click!
					{
						int row = PostsTable.getSelectedRow();
						if(row>=0)
						{
							// The sorter may have reordered the rows, so the view index is
							// converted before asking the model for the post.
							int r = PostsTable.convertRowIndexToModel(row);
							PostDecoded pd = ExpPostTable.getPost(r);//out->in
							openPost(pd);
						}
					}
				}
			}

			public void mouseEntered(MouseEvent arg0) {
				//ignore
			}

			public void mouseExited(MouseEvent arg0) {
				//ignore
			}

			public void mousePressed(MouseEvent arg0) {
				
			}

			public void mouseReleased(MouseEvent arg0) {
				
			}});
		JPanel panel_7 = new JPanel();
		splitPane_2.setLeftComponent(panel_7);
		
		JPanel testp = new JPanel();
		// The search panel builds its fields inside testp from a template file, so this panel must
		// exist before the template is loaded.
		SearchPanel = new SearchPanel(this);
		//Writes a default template file if it is missing.
		
		try {
			
			File searchtemplate = new File(BaseDir+File.separator+"search.template");
			// A missing search.template is written from the built-in default first; if that fails
			// or the template cannot be read, the program exits because the posts tab cannot work
			// without it.
			if(!searchtemplate.exists())
				WriteDefaultSearchTemplate.writeDefaultFile(searchtemplate);
			SearchPanel.PopulatePanel(testp, searchtemplate);
		
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(1);
		} 
		
		// Peers stored as bad start out excluded from every search, before the user touches the
		// peer table.
		List<Peer> bpl = Store.listBadPeers();
		Iterator<Peer>ip = bpl.iterator();
		while(ip.hasNext())
		{
			Peer p = ip.next();
			SearchPanel.addExcludePeer(p);
		}
		
		// The dialog shares the store and search panel, so update lists the current bad peers and
		// changes it makes can reach the search exclusions.
		BadDialog = new BadPeerDialog();
		BadDialog.setStore(Store);
		BadDialog.setSearchPanel(SearchPanel);
		BadDialog.update();
		PeerPopup = new JPopupMenu("Peer selection");				
		JMenuItem exp = new JMenuItem("Exclude Selected Peers from Search");
		PeerPopup.add(exp);
		exp.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent a) 
			{
				// Each selected peer row is mapped to its model index; rows with no peer behind
				// them are skipped.
				int []rows = table.getSelectedRows();
				for(int cnt=0;cnt<rows.length;cnt++)
				{
					int r = table.convertRowIndexToModel(rows[cnt]);
					Peer p = PeerTable.getPeer(r);
					if(p!=null)
					{
						SearchPanel.addExcludePeer(p);
					}
				}
			}
		});
		JMenuItem inc = new JMenuItem("Include Selected Peers for Search");
		PeerPopup.add(inc);
		inc.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent a) 
			{
				int []rows = table.getSelectedRows();
				for(int cnt=0;cnt<rows.length;cnt++)
				{
					int r = table.convertRowIndexToModel(rows[cnt]);
					Peer p = PeerTable.getPeer(r);
					if(p!=null)
					{
						SearchPanel.addIncludePeer(p);
					}
				}	
			}
		});
			
		JMenuItem del = new JMenuItem("Mark peer as Bad.");
		PeerPopup.add(del);
		del.addActionListener(new ActionListener()
				{

					public void actionPerformed(ActionEvent arg0) 
					{
						// Peers are marked bad in Core one by one, then the peer table and the
						// bad-peer dialog are both refreshed once after the loop.
						int []rows = table.getSelectedRows();
						for(int cnt=0;cnt<rows.length;cnt++)
						{
							int r = table.convertRowIndexToModel(rows[cnt]);
							Peer p = PeerTable.getPeer(r);
							if(p!=null)
							{
								Core.setBadPeer(p);
							}
						}
						updatePeerTable();
						BadDialog.update();
					}
				});
		table.setComponentPopupMenu(PeerPopup);	

		JPanel buttonpanel = new JPanel();
		panel_7.add(buttonpanel);
		
		
		JButton btnLoadSearchTemplate = new JButton("Load Search Template");
		buttonpanel.add(btnLoadSearchTemplate);
		btnLoadSearchTemplate.setActionCommand("LOADSEARCH");
		btnLoadSearchTemplate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				if(a.getActionCommand().equals("LOADSEARCH"))
				{
					 //Open up a file chooser dialog box 
					 JFileChooser chooser = new JFileChooser(); 
                     chooser.setCurrentDirectory(ChooserDir);
					 int returnVal = chooser.showOpenDialog(frame); 
					 if(returnVal == JFileChooser.APPROVE_OPTION) //They want to open it
					 {
						 System.out.println("You chose to open this file: " + chooser.getSelectedFile().getName());
						 File f = chooser.getSelectedFile();
						 //try and update
						 try {
							// A template that fails to load triggers a message and a reload of the
							// default search.template; if even that fails the program exits.
							SearchPanel.PopulatePanel(testp, f);
						} catch (IOException e) {							
							JOptionPane.showMessageDialog(frame, "There was a problem with that template file.");
							//reset to default!
							try {
								SearchPanel.PopulatePanel(testp, new File(BaseDir+File.separator+"search.template"));
							} catch (IOException e1) {
								e1.printStackTrace();
								System.exit(1);
							}
							e.printStackTrace();
						}
					 }	 
					 ChooserDir = chooser.getCurrentDirectory();
				}
			}
		});
		
		JButton updatebut = new JButton("Update Posts");
		updatebut.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent a)
			{
				// Asks Core for new posts; any that arrive reach the search database through its
				// event registration.
				Core.updatePosts();
			}
		});
		
		buttonpanel.add(updatebut);
		panel_7.setLayout(new BoxLayout(panel_7,BoxLayout.PAGE_AXIS));
		
		File f = new File(BaseDir+File.separator+"newpost.template");
		// As with the search template, a missing newpost.template is written from the default; a
		// failure here is only printed and the dialog still gets the path.
		if(!f.exists())
				try {
					WriteDefaultPostTemplate.writeDefaultFile(f);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		// The new-post dialog gets the template path and the shared tmp folder under BaseDir.
		NewPostDialog = new NewExpandedPostDialog(this,f.getPath(),BaseDir+File.separator+"tmp");
		JButton newpost = new JButton("New Post");
		newpost.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent a)
			{	
				
				NewPostDialog.setVisible(true);
				
			}
			
		});
		
		buttonpanel.add(newpost);
		
		JScrollPane testscroll = new JScrollPane(testp);
		panel_7.add(testscroll);
		
		//this button is used to search
		JButton btnSearch = new JButton("Search");
		panel_7.add(btnSearch);
		
		// Making Search the root pane's default button means pressing Enter in the search fields
		// runs the search.
		panel_7.getRootPane().setDefaultButton(btnSearch);
		btnSearch.requestFocus();
		btnSearch.setActionCommand("SEARCH");
		btnSearch.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent arg0) {
				if(arg0.getActionCommand().equals("SEARCH"))
				{
					 // The search panel builds the query from its fields and the exclude and
					 // include lists, runs it against SearchDB, and the results replace the rows
					 // shown in the posts table.
					 ExpPostTable.setQueryResults(SearchPanel.doSearch(SearchDB));
				}
			}
			
		});
		
		
		// Gives the search form the top 200 pixels of the split and the result table the rest.
		splitPane_2.setDividerLocation(200);
		
		JPanel panel_3 = new JPanel();
		tabbedPane.addTab("Downloads", null, panel_3, null);
		panel_3.setLayout(new BorderLayout(0, 0));
		
		
		
		JScrollPane scrollPane_2 = new JScrollPane();
		panel_3.add(scrollPane_2);
		
		DownloadMenu = new JPopupMenu("Downloads");
		
		DownloadModel = new DownloadsTableModel();
		TableRowSorter<TableModel> dlsorter = new TableRowSorter<TableModel>(DownloadModel);
		// Same size parsing as the posts table comparator, here for the downloads size column.
		dlsorter.setComparator(2, new Comparator<String>(){ //2 = size
			private long str2long(String v)
			{
		    	Pattern p = Pattern.compile("(\\d+)(\\w+)");
		    	Matcher m = p.matcher(v);
		    	long val = 0;
		    	if(m.find())
		    	{
		    		val = Long.valueOf(m.group(1));
		    		String mu = m.group(2);
		    		if(mu.equals("KB"))
		    		{
		    			val = val* 1024;
		    		}
		    		if(mu.equals("MB"))
		    		{
		    			val = val* 1024 *1024;
		    		}
		    		if(mu.equals("GB"))
		    		{
		    			val = val* 1024 *1024 *1024;
		    		}
		    	}
		    	return val;
		    }
			public int compare(String arg0, String arg1) 
			{
				Long v0 = str2long(arg0);
				Long v1 = str2long(arg1);
				return v0.compareTo(v1);
			}
		});
		
		// From here on FHandler reports download progress to the downloads model rather than to
		// this window.
		FHandler.setFileReturnInterface(DownloadModel);

		DownloadsTable = new JTable(DownloadModel);
		DownloadsTable.setRowSorter(dlsorter);
		DownloadsTable.setComponentPopupMenu(DownloadMenu);
		scrollPane_2.setViewportView(DownloadsTable);
		
		JPanel panel_4 = new JPanel();
		tabbedPane.addTab("Settings", null, panel_4, null);
		panel_4.setLayout(new MigLayout("", "[][grow]", "[][][][][][]"));
		
		JButton button = new JButton("Configure Network");
		button.setActionCommand("SOCKSCONFIG");
		panel_4.add(button,"cell 0 0");
		
		button.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent arg0) {
				
				if(arg0.getActionCommand().equals("SOCKSCONFIG"))
				{
					ProxyDialog.setVisible(true);
				}
			}
			
		}); 
		
		AutoSigCheckBox = new JCheckBox("Automatically sign for new peers");
		// The checkbox is then set from the stored setting, so the stored value decides what the
		// user sees.
		AutoSigCheckBox.setSelected(false);
		panel_4.add(AutoSigCheckBox, "cell 0 1");
		
		
		AutoSigCheckBox.setSelected(Settings.isAutoSign());
		final JCheckBox AutomatciallyUpdatePeers = new JCheckBox("Automatcially update peers");
		panel_4.add(AutomatciallyUpdatePeers, "cell 0 2");
		AutomatciallyUpdatePeers.setSelected(Settings.isAutoUpdatePeers());
		AutomatciallyUpdatePeers.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// Each toggle is saved to Settings and passed to the running updater, so it takes
				// effect without a restart.
				Settings.setAutoUpdatePeers(AutomatciallyUpdatePeers.isSelected());
				AutoUpdater.setAutoPeerUpdate(AutomatciallyUpdatePeers.isSelected());
			}
			
		});
		
		JLabel lblPeerUpdatePeriod = new JLabel("Peer Update Period");
		panel_4.add(lblPeerUpdatePeriod, "cell 0 3,alignx trailing");
		
		// The period spinner offers fixed choices from 10 minutes to 24 hours; the stored period
		// string picks the start value.
		List<String> lst = new LinkedList<String>();
		lst.add("10m");
		lst.add("20m");
		lst.add("30m");
		lst.add("40m");
		lst.add("1h");
		lst.add("2h");
		lst.add("4h");
		lst.add("8h");
		lst.add("24h");
		SpinnerListModel mod = new SpinnerListModel(lst);
		final JSpinner PeerUpdatePeriod = new JSpinner(mod);
		panel_4.add(PeerUpdatePeriod, "cell 1 3");
		PeerUpdatePeriod.setValue(Settings.getPeerUpdatePeriodStr());
		PeerUpdatePeriod.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0)
			{
				// The chosen label is stored first, then Settings converts it to a period for the
				// updater, so the updater always gets the value Settings parsed.
				String sv =(String)PeerUpdatePeriod.getValue();
				Settings.setPeerUpdatePeriodStr(sv);
				AutoUpdater.setPeerUpdatePeriod(Settings.getPeerUpdatePeriod());
			}
		});

		
		final JCheckBox AutomaticallyUpdatePosts = new JCheckBox("Automatically update posts");
		panel_4.add(AutomaticallyUpdatePosts, "cell 0 4");
		AutomaticallyUpdatePosts.setSelected(Settings.isAutoUpdatePosts());
		AutomaticallyUpdatePosts.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				Settings.setAutoUpdatePosts(AutomaticallyUpdatePosts.isSelected());
				AutoUpdater.setAutoPostUpdate(AutomaticallyUpdatePosts.isSelected());
			}
			
		});
		
		JLabel lblPostUpdatePeriod = new JLabel("Post Update Period");
		panel_4.add(lblPostUpdatePeriod, "cell 0 5,alignx trailing");
		
		List<String> lst2 = new LinkedList<String>();
		lst2.add("10m");
		lst2.add("20m");
		lst2.add("30m");
		lst2.add("40m");
		lst2.add("1h");
		lst2.add("2h");
		lst2.add("4h");
		lst2.add("8h");
		lst2.add("24h");
		SpinnerListModel mod2 = new SpinnerListModel(lst2);
		final JSpinner PostUpdatePeriod = new JSpinner(mod2);
		// The start value is set before the listener is added, so loading it does not write the
		// setting back.
		PostUpdatePeriod.setValue(Settings.getPostUpdatePeriodStr());
		
		panel_4.add(PostUpdatePeriod, "cell 1 5");
		PostUpdatePeriod.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e)
			{
				String sv = (String)PostUpdatePeriod.getValue();
				Settings.setPostUpdatePeriodStr(sv);
				AutoUpdater.setPostUpdatePeriod(Settings.getPostUpdatePeriod());
			}	
		});
		
		
		
		AutoSigCheckBox.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent arg0) {
				
				// Turning auto-sign on needs a confirmation; any answer other than yes unticks the
				// box and stores false in both Settings and Com.
				if(AutoSigCheckBox.isSelected())
				{
					
					int r=JOptionPane.showConfirmDialog(frame, "Are you really sure?  ALL peers on the network should agree!");
					if(r==JOptionPane.YES_OPTION)
					{
						Com.setAutoSign(true);
						Settings.setAutoSign(true);
					}
					else
					{
						AutoSigCheckBox.setSelected(false);
						Settings.setAutoSign(false);
						Com.setAutoSign(false);
					}
				}
				else
				{
					Settings.setAutoSign(false);
					Com.setAutoSign(false);
				}
			}
			
		});
		
		// Column 3 of the downloads table shows progress through the model's own renderer.
		TableColumn col = DownloadsTable.getColumnModel().getColumn(3);
		col.setCellRenderer(DownloadModel.new ProgressCellRenderer());
		
		setupDownloadsPopup();
				
		// These fill the identity fields, peer table and post table from Core, so the tabs show
		// current data when the frame first appears.
		updateMyInfoDisplay();
		updatePeerTable();
		updatePostTable();
		
	}
	
	/**
	 * Builds the right-click menu for the downloads table; each item maps selected rows to model
	 * rows and acts on FHandler by the row's save-as file.
	 */
	private void setupDownloadsPopup()
	{
		JMenuItem setpriority = new JMenuItem("Change Priority");
		DownloadMenu.add(setpriority);
		setpriority.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				int []rows = DownloadsTable.getSelectedRows(); 
				if(rows.length > 0)
				{
	               // Priorities run from 0 to 5 with 0 preselected; the input dialog returns null
	               // on cancel, and then no row changes.
	               Object[] vals = {0,1,2,3,4,5};
	               Integer v = (Integer) JOptionPane.showInputDialog(frame, 
	                      "Set the download priority\nHigher values are downloaded first.",
	                      "Download Priority",JOptionPane.QUESTION_MESSAGE,
	                      null,vals,0);
	               if(v!=null)
					{
					for(int cnt=0;cnt<rows.length;cnt++)
					{
						int r = DownloadsTable.convertRowIndexToModel(rows[cnt]);
						DownloadsTableModel.DLRow dl = DownloadModel.getRow(r);
						if(dl!=null)
						{
							// The priority is keyed by the save-as file, so every selected row
							// with a model entry gets the same new value.
							FHandler.setPriority(dl.SaveAs,v);
						}
					}
					return;
					}
				}

			}	
		});
		JMenuItem pause = new JMenuItem("Pause Download.");
		DownloadMenu.add(pause);
		pause.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				int []rows = DownloadsTable.getSelectedRows(); 
				for(int cnt=0;cnt<rows.length;cnt++)
				{
					int r = DownloadsTable.convertRowIndexToModel(rows[cnt]);
					DownloadsTableModel.DLRow dl = DownloadModel.getRow(r);
					if(dl!=null)
					{
						FHandler.pauseFile(dl.SaveAs);
					}	
				}		
			}		
		});
		
		JMenuItem resume = new JMenuItem("Resume Download.");
		DownloadMenu.add(resume);
		resume.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				int []rows = DownloadsTable.getSelectedRows(); 
				for(int cnt=0;cnt<rows.length;cnt++)
				{
					int r = DownloadsTable.convertRowIndexToModel(rows[cnt]);
					DownloadsTableModel.DLRow dl = DownloadModel.getRow(r);
					
					if(dl!=null)
					{
						FHandler.resumeFile(dl.SaveAs);
					}	
				}	
			}			
		});
		
		JMenuItem remove = new JMenuItem("Remove from the list.");
		DownloadMenu.add(remove);
		remove.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				int []rows = DownloadsTable.getSelectedRows(); 
				for(int cnt=0;cnt<rows.length;cnt++)
				{
					int r = DownloadsTable.convertRowIndexToModel(rows[cnt]);
					DownloadsTableModel.DLRow dl = DownloadModel.getRow(r);
					if(dl!=null)
					{
						// After removal the model is cleared and rebuilt from FHandler, so removed
						// entries vanish from the table.
						FHandler.removeFile(dl.SaveAs);	
					}
				}
				refreshDownloads();
			}
		});
	}
	
	/**
	 * Looks up the signer of the post by the peer identifier in its signed digest; if the store
	 * has no such peer the dialog shows an empty nickname.
	 */
	private void openPost(PostDecoded pd)
	{
		//First have to get the peer nick					
		String nick = "";
		Peer p = Store.getPeer(pd.getPost().getPost().getSignedDigest().getPeerIdentifier());
		if(p!=null)
			nick = p.getNickSig();
		PostDialog.setPost(pd,nick);
		PostDialog.setVisible(true);
	}
	/**
	 * Updates the download panel/and possibly controler
	 */
	public void refreshDownloads()
	{
		// Clears the table first and then asks FHandler to report every file's status again, so
		// the model is refilled from FHandler's current list.
		DownloadModel.clearAll();
		FHandler.updateAllStatus();
	}	
	
	/**
	 * Fills SearchPopup with the fixed items: open, download, search for referencing posts and
	 * reply; resetPopupMenu relies on this to rebuild after clearing.
	 */
	private void setupPopupMenu()
	{
		JMenuItem openPost = new JMenuItem("Open post.");
		openPost.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only the first selected row is opened, unlike the other items, which act on
				// every selected row.
				int row = PostsTable.getSelectedRow();
				if(row>=0)
				{
					int r = PostsTable.convertRowIndexToModel(row);
					PostDecoded pd = ExpPostTable.getPost(r);//out->in
					openPost(pd);
				}
			}
		});
		SearchPopup.add(openPost);
		
		JMenuItem download = new JMenuItem("Download selected.");
		download.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent a) {
				int [] i = PostsTable.getSelectedRows(); //convert to model, in->out
				for(int cnt=0;cnt<i.length;cnt++)
				{
					// Each selected post is mapped from view to model order and passed to
					// requestDownload, which skips posts without a file name.
					int r = PostsTable.convertRowIndexToModel(i[cnt]); //change to out
					PostDecoded pd = ExpPostTable.getPost(r);
					requestDownload(pd);
				}
			}
			
		});
		SearchPopup.add(download);
		SearchPopup.addSeparator();
		
		
		JMenuItem searchforreference= new JMenuItem("Search for posts referencing selected.");
		searchforreference.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent a) 
			{
				int []rows = PostsTable.getSelectedRows();
				for(int cnt=0;cnt<rows.length;cnt++)
				{
					int r = PostsTable.convertRowIndexToModel(rows[cnt]);
					PostDecoded pd = ExpPostTable.getPost(r);
					// Each selected post is added to the search panel as a direct reference; the
					// search itself runs only when the user presses Search.
					SearchPanel.addDirectReference(pd);
				}
			}
		});
		SearchPopup.add(searchforreference);
		
		
		JMenuItem postreference= new JMenuItem("Reply");
		postreference.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent a) 
			{
				int []rows = PostsTable.getSelectedRows();
				for(int cnt=0;cnt<rows.length;cnt++)
				{
					int r = PostsTable.convertRowIndexToModel(rows[cnt]);
					PostDecoded pd = ExpPostTable.getPost(r);
					// Each selected post is passed to doReply, so several selections add several
					// references to the same new-post dialog.
					doReply(pd);
				}
			}
		});
		SearchPopup.add(postreference);
		SearchPopup.addSeparator();
		
		
	}
	/**
	 * Opens the new post dialog with a reference to the given post.
	 */
	public void doReply(PostDecoded pd)
	{
		NewPostDialog.addReference(pd); //This adds a post with a reference to it
		NewPostDialog.setVisible(true);
	}
	
	
	/**
	 * Requests a download for the given post
	 * @param pd
	 */
	public void requestDownload(PostDecoded pd)
	{
		if(pd!=null)
		{
			// Only the first name from the post's file-name key set is used; a post with no name,
			// or with no such set, starts no download.
			Set<String> filelst = pd.getStringKeySet(FileHandler.FILENAME);
			if((filelst!=null)&&(filelst.size()>0))
			{
				String filename = filelst.iterator().next();
				// The name is joined onto the downloads directory and then checked, so a name such
				// as "../x" that resolves outside the folder is rejected and only logged.
				File sf = new File(DownloadDir.getPath()+File.separator+filename);
				if(isInDownloadDir(sf))
				{
					// The request goes to FHandler with priority 0.
					FHandler.requestFile(sf,pd,false,0);
				}
				else
				{
					System.out.println("ERROR: Download file name is outside of the downloads directory: "+filename);
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths, so "..", "." and links are resolved before the prefix test; adding
	 * the separator keeps a sibling such as "downloads2" from matching "downloads"; any I/O error
	 * counts as outside.
	 */
	private boolean isInDownloadDir(File f)
	{
		try {
			String base = DownloadDir.getCanonicalPath();
			String path = f.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Deletes the current popup menu and makes a new one 
	 */
	public void resetPopupMenu()
	{
		SearchPopup.removeAll();
		setupPopupMenu();
	}
	/**
	 * Adds menu items for the given reference type on the current selection
	 */
	public void addReference(String ref)
	{
		JMenuItem mi = new JMenuItem("Search for "+ref+" of selected");
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				int []rows = PostsTable.getSelectedRows();
				for(int cnt=0;cnt<rows.length;cnt++)
				{
					int r = PostsTable.convertRowIndexToModel(rows[cnt]);
					PostDecoded pd = ExpPostTable.getPost(r);
					SearchPanel.addHasReference(ref,pd);
				}
			}
		});
		SearchPopup.add(mi);
		
		JMenuItem pi = new JMenuItem("Another is a "+ref+" of this");
		pi.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				int []rows = PostsTable.getSelectedRows();
				for(int cnt=0;cnt<rows.length;cnt++)
				{
					int r = PostsTable.convertRowIndexToModel(rows[cnt]);
					PostDecoded pd = ExpPostTable.getPost(r);
					NewPostDialog.addReference(ref,pd);
					NewPostDialog.setVisible(true);
				}
			}
		});
		SearchPopup.add(pi);
	}
	/**
	 * Saves the new location in Core and then reloads all identity fields from Core's peer data.
	 */
	public void setLocation(String str)
	{
		Core.setMyLocation(str);
		updateMyInfoDisplay();
	}

	/**
	 * Fills the identity fields from Core's stored peer; a missing location shows "localhost:"
	 * with the current Port value, while missing introduction or nickname leave the field as it
	 * was.
	 */
	private void updateMyInfoDisplay() 
	{
		Peer p = Core.getMyPeerData();
		if(p!=null)
		{
			String str = (String)p.getLocation();
			if(str!=null)
				LocationField.setText(str);
			else
				LocationField.setText("localhost:"+Port);
			if(p.getIntroduction()!=null)
				IntroductionField.setText(p.getIntroduction());
			if(p.getNickname()!=null)
				NicknameField.setText(p.getNickname());
		}
		else
			LocationField.setText("localhost:"+Port);
		
	}
	/**
	 * Empty for now; initialize calls it, but the posts table is filled only by searches.
	 */
	private void updatePostTable()
	{
	}
	private void updatePeerTable()
	{

		// Adds Core's whole current peer list to the table model.
		PeerTable.addAllPeers(Core.getPeerList());
	}

	/**
	 * Shows a signature request dialog once per requesting peer.
	 */
	public void SignatureRequest(final Peer p) {
		// A dialog opens only for a non-null peer that has both a location and an introduction,
		// and only the first time that peer asks, as judged by the HashSet's equality on Peer.
		boolean okforwindow = false;
		if(p!=null)
		{
			if((p.getLocation()!=null)&&(p.getIntroduction()!=null))
			{
				// The check and the add are done under one lock, so two requests from the same
				// peer at once can't both open a dialog.
				synchronized(SignaturesRequested)
				{
					if(!(SignaturesRequested.contains(p)))
					{
						okforwindow =true;
						SignaturesRequested.add(p);
					}
				}
			}
		}
		if(okforwindow == true)
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					SignRequestDialog s = new SignRequestDialog(Core, p);
					s.setVisible(true);

				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});	
	}
	public void newPostReceived(LocalPost post)
	{
		
	}

	/**
	 * Table models are Swing state, so the add is queued on the event dispatch thread.
	 */
	public void newPeerReceived(final Peer peer)
	{
		EventQueue.invokeLater(new Runnable() {
			public void run() {

				PeerTable.addPeer(peer);
			}
		});
	}

	public void newFileDownloaded(LocalFileReference file)
	{
		//do nothing
	}

	/**
	 * The failed peer's row is removed on the event thread.
	 */
	public void connectionFailure(final Peer p) 
	{
		EventQueue.invokeLater(new Runnable() {
			public void run() 
			{
				ConTable.removeConnection(p);
			}
		});
	}

	
	public void downloadFailed(Object dig) {
		
	}

	
	public void downloadStatusUpdate(File saveas, String dig, long totalsize,
			long amountcomplete, int pending, boolean paused,
			boolean inprogress, int priority) {
		//do nothing
		
	}
	
	public JTable getDownloadsTable()
	{
		return DownloadsTable;
	}
	
	
	
	/**
	 * Each connection change is applied to the connections table on the event thread, in the order
	 * the events were queued.
	 */
	public void connectionEvent(final ConnectionUpdateInterface con) {
				EventQueue.invokeLater(new Runnable() {
					public void run() 
					{
						ConTable.connectionUpdate(con);
					}
				});
	}
	public JCheckBox getAutoSigCheckBox()
	{
		return AutoSigCheckBox;
	}
}
