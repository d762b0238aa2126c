package sun.jdbc.rowset;

import com.melretor.IDVariant;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.sql.RowSetInternal;
import javax.sql.RowSetMetaData;
import javax.sql.RowSetReader;
import javax.sql.RowSetWriter;
import javax.sql.rowset.BaseRowSet;
import javax.sql.rowset.serial.SerialClob;

/**
 * Disconnected rowset: execute reads the rows once through the reader (or populate takes them from
 * a ResultSet), and they are kept here with their original and current values. Changes are marked
 * on the rows and written back by acceptChanges through the writer. The command, its parameters
 * and the other RowSet properties come from BaseRowSet.
 * Rows and columns are 1-based; cursorPos 0 is before the first row and size()+1 after the last.
 * Deleted rows leave Rows for DeletedRows, where they wait for the writer.
 */
public class MyCachedRowSet extends BaseRowSet implements RowSetInternal, Serializable
{
	private static final long serialVersionUID = 1L;

	/** One row: the values as read and the current ones, with its marks */
	public static final class Row implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public Object[] Orig;
		public Object[] Cur;
		public boolean Inserted = false;
		public boolean Updated = false;

		/**
		 * Orig gets a copy while Cur keeps the caller's array, so later writes to that array
		 * change only the current values.
		 */
		Row(Object[] values)
		{
			Orig = values.clone();
			Cur = values;
		}

		/**
		 * The value arrays are cloned, but the value objects in them are shared with r.
		 */
		Row(Row r)
		{
			Orig = r.Orig.clone();
			Cur = r.Cur.clone();
			Inserted = r.Inserted;
			Updated = r.Updated;
		}
	}

	public RowSetMetaDataImpl RowSetMD = null;
	/** Sort columns for DoSort, 1-based, negative for descending order; the first 0 ends the list */
	public int[] SortCriteria = new int[10];
	public int cursorPos = 0;
	public boolean onInsertRow = false;
	public ArrayList<Row> Rows = new ArrayList<Row>();
	public ArrayList<Row> DeletedRows = new ArrayList<Row>();

	private Object[] InsRow = null;
	private String TableName = null;
	private RowSetReader Reader = null;
	private RowSetWriter Writer = null;
	/**
	 * A connection does not travel with the rowset. After deserialization it is null until
	 * execute(con) or acceptChanges sets it.
	 */
	private transient Connection Conn = null;
	/** All the rows while Rows holds only the changed ones sent for a remote update */
	private transient ArrayList<Row> AllRows = null;

	public MyCachedRowSet()
	{
		initParams();
	}

	public void setReader(RowSetReader reader) throws SQLException
	{
		Reader = reader;
	}

	public RowSetReader getReader() throws SQLException
	{
		return Reader;
	}

	public void setWriter(RowSetWriter writer) throws SQLException
	{
		Writer = writer;
	}

	public RowSetWriter getWriter() throws SQLException
	{
		return Writer;
	}

	public void setTableName(String tabName)
	{
		TableName = tabName;
	}

	/** The table acceptChanges writes to */
	public String getTableName()
	{
		return TableName;
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		return Conn;
	}

	/** Runs the command again on the connection of the last execute */
	public void execute() throws SQLException
	{
		// A reader must have been set; with none this throws NullPointerException.
		Reader.readData(this);
	}

	public void execute(Connection con) throws SQLException
	{
		Conn = con;
		execute();
	}

	/** Replaces the metadata and the rows with those of rs, up to getMaxRows() rows when that is set */
	public void populate(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		RowSetMetaDataImpl rsmd = new RowSetMetaDataImpl();
		rsmd.setColumnCount(n);
		for (int i = 1; i <= n; i++)
		{
			rsmd.setColumnName(i, md.getColumnName(i));
			rsmd.setColumnLabel(i, md.getColumnLabel(i));
			rsmd.setColumnType(i, md.getColumnType(i));
			rsmd.setColumnTypeName(i, md.getColumnTypeName(i));
			rsmd.setTableName(i, md.getTableName(i));
			// A negative size from the driver is stored as 0, e.g. -1 becomes 0.
			rsmd.setColumnDisplaySize(i, Math.max(0, md.getColumnDisplaySize(i)));
			rsmd.setAutoIncrement(i, md.isAutoIncrement(i));
		}

		// The old rows go only after all the metadata has been read, so a failure above leaves the
		// rowset as it was.
		RemoveAllRows();
		RowSetMD = rsmd;
		int max = getMaxRows();
		// max is checked before rs.next(), so the driver's cursor never moves past the last row
		// kept. With max 2 and five rows, next() is called only twice.
		while ((max == 0 || Rows.size() < max) && rs.next())
		{
			Object[] v = new Object[n];
			for (int i = 0; i < n; i++)
			{
				// driver LOBs hold on to the connection: keep a copy of their content
				Object o = rs.getObject(i + 1);
				if (o instanceof Blob)
					o = new SerialBlob((Blob)o);
				else if (o instanceof Clob)
					o = new SerialClob((Clob)o);
				v[i] = o;
			}
			Rows.add(new Row(v));
		}
	}

	/**
	 * Writes the inserted, updated and deleted rows through the writer, in a transaction of its own
	 * when con is in auto-commit mode; then the rows hold no more changes.
	 */
	public void acceptChanges(Connection con) throws SQLException
	{
		Conn = con;
		// Auto-commit is switched off only if it was on, and restored in finally. A connection
		// already in a transaction is left to the caller to commit or roll back.
		boolean ac = con.getAutoCommit();
		if (ac)
			con.setAutoCommit(false);
		try
		{
			Writer.writeData(this);
			if (ac)
				con.commit();
		}
		catch (SQLException e)
		{
			if (ac)
				con.rollback();
			// The rows keep their marks, since the loop below is not reached, so a retry writes
			// them again.
			throw e;
		}
		finally
		{
			if (ac)
				con.setAutoCommit(true);
		}

		// Reached only after the writer succeeded. Each row's current values become its originals,
		// so the next acceptChanges has nothing to write for it.
		for (Row r : Rows)
		{
			r.Orig = r.Cur.clone();
			r.Inserted = false;
			r.Updated = false;
		}
		DeletedRows.clear();
	}

	/** Adds a row as read from the database (no insert mark), values in column order */
	public void AddRow(LinkedList r)
	{
		// The list's values become both the current and the original values.
		Rows.add(new Row(r.toArray()));
	}

	public void RemoveAllRows()
	{
		Rows.clear();
		DeletedRows.clear();
		cursorPos = 0;
		onInsertRow = false;
	}

	/** Takes the metadata, rows, cursor, sort, command and table of src; the rows are copied */
	public void CopyFrom(MyCachedRowSet src)
	{
		// The metadata object is shared with src, not copied.
		RowSetMD = src.RowSetMD;
		Rows = new ArrayList<Row>();
		for (Row r : src.Rows)
			Rows.add(new Row(r));
		DeletedRows = new ArrayList<Row>();
		for (Row r : src.DeletedRows)
			DeletedRows.add(new Row(r));
		cursorPos = src.cursorPos;
		onInsertRow = src.onInsertRow;
		InsRow = src.InsRow == null ? null : src.InsRow.clone();
		SortCriteria = src.SortCriteria.clone();
		TableName = src.TableName;
		Conn = src.Conn;
		// A failing setCommand is ignored, and this rowset keeps its previous command.
		try
		{
			setCommand(src.getCommand());
		}

		catch (SQLException e)
		{
		}
	}

	/** Keeps only the changed rows in Rows, so that only they travel; MergeRemoteUpdate restores the rest */
	public void PrepareForRemoteUpdate()
	{
		// Must be followed by MergeRemoteUpdate before another call. A second call would set
		// AllRows to the changed rows only, and the others would be lost.
		AllRows = Rows;
		Rows = new ArrayList<Row>();
		for (Row r : AllRows)
			if (r.Inserted || r.Updated)
				Rows.add(r);
	}

	/**
	 * Puts back the rows PrepareForRemoteUpdate set aside. src is the rowset as the server wrote it:
	 * its rows replace the ones sent, in the same order. With null (the update failed) the changes
	 * stay pending.
	 */
	public void MergeRemoteUpdate(MyCachedRowSet src)
	{
		if (AllRows == null)
			return;
		if (src != null)
		{
			int i = 0;
			// Rows is an in-order subsequence of AllRows, so one pass matches them by identity.
			// Example: with AllRows a,b,c and b,c sent, b takes src row 1 and c src row 2. src
			// must hold at least as many rows as were sent.
			for (int j = 0; j < AllRows.size() && i < Rows.size(); j++)
				if (AllRows.get(j) == Rows.get(i))
					AllRows.set(j, src.Rows.get(i++));
			// From here on, this rowset and src share one DeletedRows list.
			DeletedRows = src.DeletedRows;
		}
		Rows = AllRows;
		AllRows = null;
	}

	public int size()
	{
		return Rows.size();
	}

	public int getRow() throws SQLException
	{
		// 0 both before the first row and after the last.
		return cursorPos >= 1 && cursorPos <= Rows.size() ? cursorPos : 0;
	}

	public boolean next() throws SQLException
	{
		// The cursor stops at size()+1, so further next() calls keep returning false.
		if (cursorPos <= Rows.size())
			cursorPos++;
		return cursorPos <= Rows.size();
	}

	public boolean previous() throws SQLException
	{
		if (cursorPos > 0)
			cursorPos--;
		return cursorPos > 0;
	}

	public boolean first() throws SQLException
	{
		// On an empty rowset the cursor is 0 and the result false.
		cursorPos = Rows.isEmpty() ? 0 : 1;
		return cursorPos == 1;
	}

	public boolean last() throws SQLException
	{
		cursorPos = Rows.size();
		return cursorPos > 0;
	}

	public boolean isBeforeFirst() throws SQLException
	{
		// On an empty rowset this and isAfterLast are false, whatever cursorPos is.
		return cursorPos == 0 && !Rows.isEmpty();
	}

	public boolean isAfterLast() throws SQLException
	{
		return cursorPos > Rows.size() && !Rows.isEmpty();
	}

	/** Drops the rows and the metadata */
	public void close() throws SQLException
	{
		RemoveAllRows();
		RowSetMD = null;
		Conn = null;
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		return RowSetMD;
	}

	@Override
	public void setMetaData(RowSetMetaData md) throws SQLException
	{
		// md must be a RowSetMetaDataImpl, or the cast throws ClassCastException.
		RowSetMD = (RowSetMetaDataImpl)md;
	}

	public int findColumn(String name) throws SQLException
	{
		// Only labels are compared, ignoring case; among duplicate labels the first wins.
		for (int i = 1; i <= RowSetMD.getColumnCount(); i++)
			if (name.equalsIgnoreCase(RowSetMD.getColumnLabel(i)))
				return i;
		throw new SQLException("Column not found: " + name);
	}

	/** The values of the insert row or of the row at the cursor */
	private Object[] CurValues() throws SQLException
	{
		if (onInsertRow)
			return InsRow;
		if (cursorPos < 1 || cursorPos > Rows.size())
			throw new SQLException("Invalid cursor position");
		return Rows.get(cursorPos - 1).Cur;
	}

	public Object getObject(int col) throws SQLException
	{
		return CurValues()[col - 1];
	}

	/** Current value at row and column, wherever the cursor is */
	public Object GetObjectDirect(int row, int col) throws SQLException
	{
		// Ignores both the cursor and the insert row. row and col are 1-based.
		return Rows.get(row - 1).Cur[col - 1];
	}

	public void updateObject(int col, Object x) throws SQLException
	{
		CurValues()[col - 1] = x;
		// The insert row has no Row to mark; insertRow marks it Inserted instead.
		if (!onInsertRow)
			Rows.get(cursorPos - 1).Updated = true;
	}

	public void updateNull(int col) throws SQLException
	{
		updateObject(col, null);
	}

	public void updateInt(int col, int x) throws SQLException
	{
		updateObject(col, x);
	}

	public void updateLong(int col, long x) throws SQLException
	{
		updateObject(col, x);
	}

	public void updateTimestamp(int col, Timestamp x) throws SQLException
	{
		updateObject(col, x);
	}

	public void updateBytes(int col, byte[] x) throws SQLException
	{
		updateObject(col, x);
	}

	/** The current value of col in the row at the cursor becomes its original value too, so it is not written */
	public void setOriginalValue(int col) throws SQLException
	{
		if (!onInsertRow)
		{
			// The cursor must be on a row: otherwise getRow() is 0 and Rows.get(-1) throws.
			Row r = Rows.get(getRow() - 1);
			// The row keeps its Updated mark even when no column differs any more.
			r.Orig[col - 1] = r.Cur[col - 1];
		}
	}

	/**
	 * True for a column with no place in the table acceptChanges writes to: an expression (no table
	 * name, while the driver names the table of other columns) or a column of another table.
	 */
	public boolean isColUnbound(int col) throws SQLException
	{
		String t = RowSetMD.getTableName(col);
		// A column with no table name counts as unbound only when some other column names one. If
		// the driver names no tables at all, every column counts as bound.
		if (t == null || t.length() == 0)
		{
			for (int i = 1; i <= RowSetMD.getColumnCount(); i++)
				if (RowSetMD.getTableName(i) != null && RowSetMD.getTableName(i).length() > 0)
					return true;
			return false;
		}
		// With no TableName set, every column that names a table counts as bound.
		return TableName != null && TableName.length() > 0 && !t.equalsIgnoreCase(TableName);
	}

	public void moveToInsertRow() throws SQLException
	{
		// Values start as null, and any earlier insert row is discarded.
		InsRow = new Object[RowSetMD.getColumnCount()];
		onInsertRow = true;
	}

	/** Adds the insert row at the end, marked inserted */
	public void insertRow() throws SQLException
	{
		if (!onInsertRow)
			throw new SQLException("Not on the insert row");
		// Row keeps InsRow itself as Cur, so a fresh array replaces it below. Later updates on the
		// insert row must not change the row just added.
		Row r = new Row(InsRow);
		r.Inserted = true;
		Rows.add(r);
		InsRow = new Object[InsRow.length];
	}

	public void moveToCurrentRow() throws SQLException
	{
		onInsertRow = false;
		InsRow = null;
	}

	/** Removes the row at the cursor; the cursor goes to the next one */
	public void deleteRow() throws SQLException
	{
		if (onInsertRow || getRow() == 0)
			throw new SQLException("Invalid cursor position");
		// The next row shifts into cursorPos, so the cursor lands on it. After deleting the last
		// row, the cursor is past the end.
		Row r = Rows.remove(cursorPos - 1);
		// An inserted row deleted before acceptChanges never reached the database, so the writer
		// gets nothing for it.
		if (!r.Inserted)
			DeletedRows.add(r);
	}

	/** Sorts the rows by SortCriteria (values compared as IDVariant, null first); the cursor stays on its row */
	public void DoSort() throws SQLException
	{
		// The Row object is kept, not its index, so the cursor can follow it through the sort.
		Row cur = getRow() > 0 ? Rows.get(cursorPos - 1) : null;
		// List.sort is stable: rows that are equal on every criterion keep their order.
		Rows.sort((r1, r2) ->
		{
			for (int c : SortCriteria)
			{
				if (c == 0)
					break;
				// Math.abs(c) - 1 turns the signed 1-based column into an array index; e.g. -3
				// reads Cur[2] and reverses the result.
				int ris = IDVariant.convertObject(r1.Cur[Math.abs(c) - 1]).compareTo(IDVariant.convertObject(r2.Cur[Math.abs(c) - 1]));
				if (ris != 0)
					return c > 0 ? ris : -ris;
			}
			return 0;
		});
		if (cur != null)
			cursorPos = Rows.indexOf(cur) + 1;
	}

	@Override
	public ResultSet getOriginal() throws SQLException { throw new SQLFeatureNotSupportedException(); }

	@Override
	public ResultSet getOriginalRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
