package org.aldenix.simpleui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.aldenix.com.SimpleConnector;
import org.aldenix.com.SimpleServerSocket;

/**
 * The network settings, kept as properties in network.properties in the base directory: the port
 * this peer listens on, and whether to connect through a SOCKS proxy and where it is. With saved
 * settings the peer starts at once; on the first start this dialog shows, and its OK starts the
 * peer. Once the peer runs, OK only saves the settings for the next start.
 */
public class NetworkConfigDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private SimpleGUI GUI;
	private File SettingsFile;
	private JTextField Port;
	private JCheckBox UseProxy;
	private JTextField ProxyHost;
	private JTextField ProxyPort;
	private boolean Started = false;

	public NetworkConfigDialog(SimpleGUI gui, String basedir) {
		GUI = gui;
		SettingsFile = new File(basedir+File.separator+"network.properties");
		setTitle("Network Settings");
		setBounds(200, 200, 400, 220);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new MigLayout("", "[][grow]", "[][][][]"));
		contentPanel.add(new JLabel("Listen on port"), "cell 0 0,alignx trailing");
		Port = new JTextField();
		contentPanel.add(Port, "cell 1 0,growx");
		UseProxy = new JCheckBox("Connect through a SOCKS proxy");
		contentPanel.add(UseProxy, "cell 1 1");
		contentPanel.add(new JLabel("Proxy host"), "cell 0 2,alignx trailing");
		ProxyHost = new JTextField();
		contentPanel.add(ProxyHost, "cell 1 2,growx");
		contentPanel.add(new JLabel("Proxy port"), "cell 0 3,alignx trailing");
		ProxyPort = new JTextField();
		contentPanel.add(ProxyPort, "cell 1 3,growx");

		JPanel buttonpanel = new JPanel();
		getContentPane().add(buttonpanel, BorderLayout.SOUTH);
		JButton ok = new JButton("OK");
		buttonpanel.add(ok);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});
		JButton cancel = new JButton("Cancel");
		buttonpanel.add(cancel);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});

		Properties p = new Properties();
		p.setProperty("port", "9700");
		p.setProperty("useproxy", "false");
		p.setProperty("proxyhost", "localhost");
		p.setProperty("proxyport", "1080");
		boolean saved = SettingsFile.exists();
		if(saved)
		{
			try {
				FileInputStream fis = new FileInputStream(SettingsFile);
				p.load(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Port.setText(p.getProperty("port"));
		UseProxy.setSelected(Boolean.valueOf(p.getProperty("useproxy")));
		ProxyHost.setText(p.getProperty("proxyhost"));
		ProxyPort.setText(p.getProperty("proxyport"));
		// A saved port that can't be opened brings up the dialog as on a first start.
		if(!(saved && start()))
			setVisible(true);
	}

	/**
	 * Opens the port and hands it, with a connector from the proxy settings, to the GUI. False,
	 * after a message, when the settings are not numbers or the port can't be opened.
	 */
	private boolean start()
	{
		ServerSocket ss;
		int proxyport;
		try {
			proxyport = Integer.valueOf(ProxyPort.getText().trim());
			ss = new ServerSocket(Integer.valueOf(Port.getText().trim()));
		} catch (IllegalArgumentException e) {
			// Also a NumberFormatException, for text that is not a number.
			JOptionPane.showMessageDialog(this, "The ports should be numbers from 1 to 65535.");
			return false;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Could not open port "+Port.getText().trim()+": "+e.getMessage());
			return false;
		}
		Started = true;
		setVisible(false);
		GUI.InitPeer(new SimpleServerSocket(ss), new SimpleConnector(UseProxy.isSelected(), ProxyHost.getText().trim(), proxyport), true);
		return true;
	}

	private void save()
	{
		Properties p = new Properties();
		p.setProperty("port", Port.getText().trim());
		p.setProperty("useproxy", String.valueOf(UseProxy.isSelected()));
		p.setProperty("proxyhost", ProxyHost.getText().trim());
		p.setProperty("proxyport", ProxyPort.getText().trim());
		try {
			FileOutputStream fos = new FileOutputStream(SettingsFile);
			p.store(fos, "Network settings");
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "ERROR: Could not save the network settings. "+e.getMessage());
		}
	}

	private void ok()
	{
		if(Started)
		{
			save();
			setVisible(false);
			JOptionPane.showMessageDialog(this, "The network settings apply at the next start.");
		}
		else if(start())
		{
			save();
		}
	}

	/**
	 * Before the peer has started there is nothing to go back to, so the program ends.
	 */
	private void cancel()
	{
		if(Started)
			setVisible(false);
		else
			System.exit(0);
	}
}
