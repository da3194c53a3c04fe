package org.aldenix.simpleui;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.aldenix.db.Peer;

/**
 * One row per peer, found again through Peer.equals, so a newer copy of a listed peer replaces
 * its row.
 */
public class PeerTable extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private LinkedList<Peer> Rows = new LinkedList<Peer>();
	private String[] columns = { "Nickname", "Location", "Introduction", "Id" };

	@Override
	public String getColumnName(int col)
	{
		return columns[col];
	}

	public int getColumnCount()
	{
		return columns.length;
	}

	public synchronized int getRowCount()
	{
		return Rows.size();
	}

	public synchronized Peer getPeer(int row)
	{
		if(row>=0 && row<Rows.size())
			return Rows.get(row);
		return null;
	}

	/**
	 * The id column shows the first 8 characters of the identity digest.
	 */
	public synchronized Object getValueAt(int row, int col)
	{
		Peer p = getPeer(row);
		if(p==null)
			return null;
		if(col==0)
			return p.getNickname();
		if(col==1)
			return p.getLocation();
		if(col==2)
			return p.getIntroduction();
		if(col==3 && p.getPeerKeysAndIdentity()!=null && p.getPeerKeysAndIdentity().getSignature()!=null)
		{
			String id = String.valueOf(p.getPeerKeysAndIdentity().getSignature().getDigest());
			if(id.length()>8)
				id = id.substring(0, 8);
			return id;
		}
		return null;
	}

	public synchronized void addPeer(Peer p)
	{
		int idx = Rows.indexOf(p);
		if(idx>=0)
		{
			Rows.set(idx, p);
			fireTableRowsUpdated(idx, idx);
		}
		else
		{
			Rows.add(p);
			fireTableRowsInserted(Rows.size()-1, Rows.size()-1);
		}
	}

	/**
	 * Replaces the rows with the given list, so peers no longer in it (marked bad, for one) drop
	 * out.
	 */
	public synchronized void addAllPeers(List<Peer> peers)
	{
		Rows.clear();
		Iterator<Peer> i = peers.iterator();
		while(i.hasNext())
		{
			Peer p = i.next();
			if(!Rows.contains(p))
				Rows.add(p);
		}
		fireTableDataChanged();
	}
}
