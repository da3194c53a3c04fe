/*
 * Builds a dialog that shows an asking peer's nickname, location and introduction in a grid, with
 * Sign and Close buttons below. Sign passes the peer to the core's signPeer and then disposes the
 * dialog. Close and the window's close box only dispose it. The core and peer are kept in fields
 * so the button listeners can reach them.
 */
package org.aldenix.simpleui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.aldenix.core.Core;
import org.aldenix.db.Peer;

/**
 * Shows a peer that asked to join and lets the user sign it or close the dialog.
 */
public class SignRequestDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private Core Core;
	private Peer Peer;

	public SignRequestDialog(Core core, Peer p) {
		Core = core;
		Peer = p;
		setTitle("Signature Request");
		setBounds(150, 150, 450, 300);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// The second column and the third row grow, so the introduction takes the spare width and
		// height.
		contentPanel.setLayout(new MigLayout("", "[][grow]", "[][][grow]"));
		contentPanel.add(new JLabel("Nickname"), "cell 0 0,alignx left");
		// String.valueOf shows a null nickname as the text "null" instead of failing.
		contentPanel.add(new JLabel(String.valueOf(p.getNickname())), "cell 1 0,growx");
		contentPanel.add(new JLabel("Location"), "cell 0 1,alignx left");
		contentPanel.add(new JLabel(String.valueOf(p.getLocation())), "cell 1 1,growx");
		contentPanel.add(new JLabel("Introduction"), "cell 0 2,alignx left,aligny top");
		JTextArea intro = new JTextArea(p.getIntroduction());
		intro.setEditable(false);
		// Wrapping at word boundaries lets long introductions scroll only vertically.
		intro.setLineWrap(true);
		intro.setWrapStyleWord(true);
		contentPanel.add(new JScrollPane(intro), "cell 1 2,grow");

		JPanel buttonpanel = new JPanel();
		getContentPane().add(buttonpanel, BorderLayout.SOUTH);
		JButton sign = new JButton("Sign");
		buttonpanel.add(sign);
		sign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Signing comes first, so if signPeer throws, the dialog stays open.
				Core.signPeer(Peer);
				dispose();
			}
		});
		JButton close = new JButton("Close");
		buttonpanel.add(close);
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}
}
