package org.aldenix.simpleui;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.db.Peer;

/**
 * One row per connection object. The cells are read from the connection each time they are
 * drawn, so a row shows the connection's current state.
 */
public class ConnectionsTable extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private LinkedList<ConnectionUpdateInterface> Rows = new LinkedList<ConnectionUpdateInterface>();
	private String[] columns = { "Peer", "Pending Requests", "OK" };
	private Class[] classes = { String.class, Integer.class, Boolean.class };

	@Override
	public String getColumnName(int col)
	{
		return columns[col];
	}

	@Override
	public Class getColumnClass(int col)
	{
		return classes[col];
	}

	public int getColumnCount()
	{
		return columns.length;
	}

	public synchronized int getRowCount()
	{
		return Rows.size();
	}

	/**
	 * A connection still in its handshake has no peer yet, and shows an empty name.
	 */
	public synchronized Object getValueAt(int row, int col)
	{
		ConnectionUpdateInterface c = Rows.get(row);
		if(col==0)
		{
			Peer p = c.getPeer();
			if(p==null)
				return "";
			return p.getNickSig();
		}
		if(col==1)
			return c.getPendingRequests();
		return c.isOk();
	}

	/**
	 * A connection already closed gets no new row: its update can come after removeConnection
	 * dropped it.
	 */
	public synchronized void connectionUpdate(ConnectionUpdateInterface con)
	{
		int idx = Rows.indexOf(con);
		if(idx>=0)
		{
			fireTableRowsUpdated(idx, idx);
		}
		else if(con.isOk())
		{
			Rows.add(con);
			fireTableRowsInserted(Rows.size()-1, Rows.size()-1);
		}
	}

	/**
	 * Drops the rows of this peer and every row whose connection is no longer ok. Core reports a
	 * null peer for a closed connection it can't name, which then only drops rows not ok.
	 */
	public synchronized void removeConnection(Peer p)
	{
		boolean changed = false;
		for(int cnt=Rows.size()-1;cnt>=0;cnt--)
		{
			ConnectionUpdateInterface c = Rows.get(cnt);
			if(!c.isOk() || (p!=null && p.equals(c.getPeer())))
			{
				Rows.remove(cnt);
				changed = true;
			}
		}
		if(changed)
			fireTableDataChanged();
	}
}
