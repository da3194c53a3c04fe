package org.aldenix.simpleui;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.aldenix.db.Peer;
import org.aldenix.filehander.FileHandler;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.ui.db.DBInterface;
import org.aldenix.ui.db.QueryResultsInterface;
import org.aldenix.utilities.HumReadFileSize;

/**
 * The search results, one post a row. SimpleGUI's renderers and comparators rely on the column
 * order: 0 and 1 hold dates and 6 the size as HumReadFileSize text.
 */
public class ExpandedPostTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private DBInterface DB;
	private QueryResultsInterface Results;
	private String[] columns = { "Received", "Posted", "Subject", "Author", "File Name", "Keywords", "Size" };
	private Class[] classes = { Date.class, Date.class, String.class, String.class, String.class, String.class, String.class };

	/**
	 * Shows a date cell in the default date and time format, and nothing for a missing date.
	 */
	public class DateCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		@Override
		protected void setValue(Object value)
		{
			if(value instanceof Date)
				setText(DateFormat.getDateTimeInstance().format((Date)value));
			else
				setText("");
		}
	}

	public ExpandedPostTableModel(DBInterface db)
	{
		DB = db;
	}

	/**
	 * Null, as from a search that was refused, empties the table.
	 */
	public synchronized void setQueryResults(QueryResultsInterface results)
	{
		Results = results;
		fireTableDataChanged();
	}

	public synchronized PostDecoded getPost(int row)
	{
		if(Results!=null && row>=0 && row<Results.size())
			return Results.get(row);
		return null;
	}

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
		if(Results==null)
			return 0;
		return Results.size();
	}

	/**
	 * The values of one key joined with spaces, or an empty string.
	 */
	private String join(PostDecoded pd, String key)
	{
		Set<String> s = pd.getStringKeySet(key);
		if(s==null)
			return "";
		return String.join(" ", s);
	}

	public synchronized Object getValueAt(int row, int col)
	{
		PostDecoded pd = getPost(row);
		if(pd==null)
			return null;
		if(col==0)
			return pd.getPost().getLocalDate();
		if(col==1)
		{
			Long d = pd.getNumberValues().get(NewExpandedPostDialog.POSTER_DATE);
			if(d==null)
				return null;
			return new Date(d);
		}
		if(col==2)
			return join(pd, "SUBJECT");
		if(col==3)
		{
			// The author is looked up among the peers the search database has seen.
			Peer p = DB.searchPeer(pd.getPost().getPost().getSignedDigest().getPeerIdentifier());
			if(p==null)
				return "";
			return p.getNickSig();
		}
		if(col==4)
			return join(pd, FileHandler.FILENAME);
		if(col==5)
			return join(pd, "KEYWORDS");
		if(col==6)
		{
			Long s = pd.getNumberValues().get(FileHandler.FILESIZE);
			if(s==null)
				return "";
			return HumReadFileSize.fileSize(s);
		}
		return null;
	}
}
