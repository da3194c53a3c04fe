/*
 * A Swing table model with one row per download, keyed by its save-as file. downloadStatusUpdate
 * may be called from any thread; it queues doStatusUpdate on the event thread. doStatusUpdate
 * changes an existing row or adds a new one and fires the matching table event. Rows holds the
 * display order and Map finds a row by file, and doStatusUpdate, removeFile and clearAll keep the
 * two in step. The Progress column returns the row itself so ProgressCellRenderer can draw size
 * progress from it.
 */
package org.aldenix.simpleui;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.aldenix.filehander.FileReturnInterface;
import org.aldenix.utilities.HumReadFileSize;

public class DownloadsTableModel extends AbstractTableModel implements FileReturnInterface {
	private static final long serialVersionUID = 1L;
	private LinkedList<DLRow> Rows;
	private HashMap<File,DLRow> Map;
	private String[] columns = { "File", "Digest", "Total Size", "Progress", "Pending", "Priority", "Paused" };
	/**
	 * Matches columns index for index. Progress is declared as DLRow so a renderer can be chosen
	 * for that class.
	 */
	private Class[] classes = { String.class, String.class, String.class, DLRow.class, Integer.class, Integer.class, Boolean.class };
	
	public class ProgressCellRenderer extends JProgressBar implements TableCellRenderer {
		private static final long serialVersionUID = 1L;
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if(value instanceof DLRow) {
				DLRow dl = (DLRow) value;
				// With nothing downloaded yet there is no ratio to show, so the bar animates
				// instead.
				if(dl.AmountComplete == 0) {
					setIndeterminate(true);
				} else {
					// Sizes are scaled to whole MiB so they fit an int. For example, 3 GiB total
					// with 512 MiB done gives 3072 and 512.
					int tot = (int) (dl.TotalSize / (1024*1024));
					int prg = (int) (dl.AmountComplete / (1024*1024));
					// A total under 1 MiB fits an int as it is, so it is shown in bytes.
					if(tot == 0) {
						tot = (int) dl.TotalSize;
						prg = (int) dl.AmountComplete;
					}
					setMaximum(tot);
					setValue(prg);
					setIndeterminate(false);
				}
				return this;
			}
			// Any value that is not a DLRow gets no component.
			return null;
		}
	}
	/**
	 * A mutable snapshot of one download. update refills it in place, so the object held in both
	 * Rows and Map stays the same.
	 */
	public class DLRow {
		public File SaveAs;
		public String Dig;
		public long TotalSize;
		public long AmountComplete;
		public int Pending;
		public boolean Paused;
		public boolean InProgress;
		public int Priority;
		public DLRow(File saveas, String dig, long totalsize, long amountcomplete, int pending, boolean paused, boolean inprogress, int priority) {
			update(saveas,dig,totalsize,amountcomplete,pending,paused,inprogress,priority);
		}
		public void update(File saveas, String dig, long totalsize, long amountcomplete, int pending, boolean paused, boolean inprogress,int priority) {
			SaveAs = saveas;
			Dig = dig;
			TotalSize = totalsize;
			AmountComplete = amountcomplete;
			Pending = pending;
			Paused = paused;
			InProgress = inprogress;
			Priority = priority;
		}
	}
	public DownloadsTableModel() {
		Rows = new LinkedList<DLRow>();
		Map = new HashMap<File,DLRow>();
	}
	@Override
	public String getColumnName(int col) {
		return columns[col];
	}
	  public Class getColumnClass(int col) {
	    return classes[col];
	  }
		
	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public synchronized int getRowCount() {
		return Rows.size();
	}
	/**
	 * An index past the end gives null, which getValueAt turns into an empty cell.
	 */
	public synchronized DLRow getRow(int row) {
		if(row < Rows.size())
			return Rows.get(row);
		return null;
	}
	@Override
	public synchronized Object getValueAt(int row, int col) {
		DLRow r = getRow(row);
		if(r != null) {
			// Each branch must follow the order in columns and classes.
			if(col == 0)
				return r.SaveAs.getName();
			else if(col == 1)
				return r.Dig;
			else if (col == 2)
				return HumReadFileSize.fileSize(r.TotalSize);
			else if(col == 3)
				return r;
			else if(col == 4)
				return r.Pending;
			else if(col == 5)
				return r.Priority;
			else if(col == 6)
				return r.Paused;
		}
		return null;
	}

	/**
	 * Rows are matched by identity with the mapped row. An unknown file gives null, which matches
	 * no row, so nothing is removed.
	 */
	public synchronized void removeFile(File f) {
		DLRow dl = Map.get(f);
		Map.remove(f);
		for(int cnt = 0; cnt < Rows.size(); cnt++) {
			if(dl == Rows.get(cnt)) {
				Rows.remove(cnt);
				fireTableRowsDeleted(cnt,cnt);
			}
		}
	}
	private synchronized void doStatusUpdate(File saveas, String dig, long totalsize, long amountcomplete, int pending, boolean paused, boolean inprogress, int priority) {
		DLRow r = Map.get(saveas);
		if(r != null) {
			r.update(saveas, dig, totalsize, amountcomplete, pending, paused,inprogress, priority);
			// The row's index is found by identity because a row does not store its position, and
			// the table event needs that index.
			for(int cnt = 0; cnt < Rows.size(); cnt++) {
				if(r == Rows.get(cnt)) {
					fireTableRowsUpdated(cnt, cnt);
				}
			}
		} else {
			r = new DLRow(saveas,dig,totalsize,amountcomplete,pending,paused,inprogress,priority);
			Map.put(saveas,r);
			Rows.add(r);
			// New rows always go at the end, so the inserted index is the last one.
			fireTableRowsInserted(Rows.size()-1,Rows.size()-1);
		}
	}
	public synchronized void  clearAll() {
		Rows.clear();
		Map.clear();
		fireTableDataChanged();
	}
	@Override
	public synchronized void downloadStatusUpdate(final File saveas, final String dig, final long totalsize, final long amountcomplete, int pending, boolean paused, final boolean inprogress, final int priority) {
		// The table must only change on the event thread. invokeLater runs updates in the order
		// they were queued, so a row ends with the latest status.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				doStatusUpdate(saveas, dig, totalsize,amountcomplete,pending,paused,inprogress,priority);
			}
		});
		
	}
}
