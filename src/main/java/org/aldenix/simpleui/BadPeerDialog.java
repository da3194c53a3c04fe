/*
 * Builds a table of bad peers that update fills from the store, and passes each of them to the
 * search panel as an excluded peer.
 */
package org.aldenix.simpleui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.aldenix.db.Peer;
import org.aldenix.db.StorageInterface;

/**
 * Lists the peers the store has marked bad. Each listed peer is also kept out of searches.
 */
public class BadPeerDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private StorageInterface Store;
	private SearchPanel SearchPanel;
	private PeerTable BadPeers;

	public BadPeerDialog() {
		setTitle("Bad Peers");
		setBounds(150, 150, 600, 300);
		// Hidden rather than disposed on close, so the same dialog and its table survive for the
		// next showing.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		BadPeers = new PeerTable();
		JTable table = new JTable(BadPeers);
		// The user can sort by any column; the order of the model's own rows is left unchanged.
		table.setAutoCreateRowSorter(true);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttonpanel = new JPanel();
		getContentPane().add(buttonpanel, BorderLayout.SOUTH);
		JButton close = new JButton("Close");
		buttonpanel.add(close);
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
	}

	public void setStore(StorageInterface store)
	{
		Store = store;
	}

	public void setSearchPanel(SearchPanel panel)
	{
		SearchPanel = panel;
	}

	/**
	 * Needs the store and the search panel set first.
	 */
	public void update()
	{
		List<Peer> l = Store.listBadPeers();
		// The same list feeds both the table and the exclusions, so the two match for this call.
		BadPeers.addAllPeers(l);
		Iterator<Peer> i = l.iterator();
		while(i.hasNext())
		{
			SearchPanel.addExcludePeer(i.next());
		}
	}
}
