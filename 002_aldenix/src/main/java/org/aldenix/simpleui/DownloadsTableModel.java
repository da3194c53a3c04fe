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

public class DownloadsTableModel extends AbstractTableModel implements FileReturnInterface
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Rows holds display order and Map finds a row by its file. Every row is in both, under
		 * its SaveAs key.
		 */
		private LinkedList<DLRow> Rows;
		private HashMap<File, DLRow> Map;
		private String[] columns =
			{ "File", "Total Size", "Progress", "Pending", "Priority", "Paused" };
		/**
		 * Entries must stay in the same order as the column names.
		 */
		private Class[] classes = { String.class, String.class, DLRow.class, Integer.class, Integer.class,
				Boolean.class };

		public class ProgressCellRenderer extends JProgressBar implements TableCellRenderer
			{
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column)
					{
						if (value instanceof DLRow)
							{
								DLRow dl = (DLRow) value;
								// With nothing received yet, the bar shows activity rather than a
								// zero fraction.
								if (dl.AmountComplete == 0)
									setIndeterminate(true);
								else
									{
										// Sizes are counted in whole MiB so that long byte counts
										// fit the bar's int range. For example, 3 GiB total with
										// 1.5 GiB done gives a maximum of 3072 and a value of
										// 1536.
										int tot = (int) (dl.TotalSize / (1024 * 1024));
										int prg = (int) (dl.AmountComplete / (1024 * 1024));
										setMaximum(tot);
										setValue(prg);
										setIndeterminate(false);
									}
								return this;
							}
						else
							return null;
					}
			}

		public class DLRow
			{
				public File SaveAs;
				public long TotalSize;
				public long AmountComplete;
				public int Pending;
				public boolean Paused;
				public boolean InProgress;
				public int Priority;

				public DLRow(File saveas, long totalsize, long amountcomplete, int pending, boolean paused,
						boolean inprogress, int priority)
					{
						update(saveas, totalsize, amountcomplete, pending, paused, inprogress, priority);
					}

				public void update(File saveas, long totalsize, long amountcomplete, int pending, boolean paused,
						boolean inprogress, int priority)
					{
						SaveAs = saveas;
						TotalSize = totalsize;
						AmountComplete = amountcomplete;
						Pending = pending;
						Paused = paused;
						InProgress = inprogress;
						Priority = priority;
					}
			}

		public DownloadsTableModel()
			{
				Rows = new LinkedList<DLRow>();
				Map = new HashMap<File, DLRow>();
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

		@Override
		public int getColumnCount()
			{
				return columns.length;
			}

		@Override
		public synchronized int getRowCount()
			{
				return Rows.size();
			}

		public synchronized DLRow getRow(int row)
			{
				// An index at or past the end gives null rather than throwing.
				if (row < Rows.size())
					return Rows.get(row);
				else
					return null;

			}

		@Override
		public synchronized Object getValueAt(int row, int col)
			{

				DLRow r = getRow(row);
				if (r != null)
					{
						if (col == 0)
							return r.SaveAs.getName();
						else if (col == 1)
							return HumReadFileSize.fileSize(r.TotalSize);
						else if (col == 2)
							return r;
						else if (col == 3)
							return r.Pending;
						else if (col == 4)
							return r.Priority;
						else if (col == 5)
							return r.Paused;
					}
				return null;
			}

		public synchronized void removeFile(File f)
			{
				DLRow dl = Map.get(f);
				Map.remove(f);
				for (int cnt = 0; cnt < Rows.size(); cnt++)
					{
						// Rows are matched by identity with the mapped row. An unmapped file gives
						// null, and null never matches because added rows are never null.
						if (dl == Rows.get(cnt))
							{
								Rows.remove(cnt);

								fireTableRowsDeleted(cnt, cnt);
							}
					}
			}

		private synchronized void doStatusUpdate(File saveas, long totalsize, long amountcomplete, int pending,
				boolean paused, boolean inprogress, int priority)
			{
				DLRow r = Map.get(saveas);
				if (r != null)
					{
						r.update(saveas, totalsize, amountcomplete, pending, paused, inprogress, priority);
						for (int cnt = 0; cnt < Rows.size(); cnt++)
							{
								if (r == Rows.get(cnt))
									fireTableRowsUpdated(cnt, cnt);
							}
					}
				else
					{
						r = new DLRow(saveas, totalsize, amountcomplete, pending, paused, inprogress, priority);
						Map.put(saveas, r);
						Rows.add(r);

						fireTableRowsInserted(Rows.size() - 1, Rows.size() - 1);
					}
			}

		public synchronized void clearAll()
			{
				Rows.clear();
				Map.clear();
				fireTableDataChanged();
			}

		@Override
		public synchronized void downloadStatusUpdate(final File saveas, final long totalsize, final long amountcomplete,
				final int pending, final boolean paused, final boolean inprogress, final int priority)
			{
				// Table events must fire on the Swing event thread, so the update is queued there
				// and this lock only covers the queuing. Updates run in the order they were
				// posted.
				EventQueue.invokeLater(new Runnable()
					{

						@Override
						public void run()
							{
								doStatusUpdate(saveas, totalsize, amountcomplete, pending, paused, inprogress, priority);
							}

					});

			}

	}
