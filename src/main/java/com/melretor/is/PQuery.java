package com.melretor.is;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;

/**
 * The data of a panel: the rows of a database query (RS) or of an in-memory table (IMDB,
 * IMDBTbl). Rows are addressed from 0 among the rows that match the QBE values of the panel's
 * fields; columns are addressed from 0.
 */
public class PQuery implements Serializable
{
	public IDPanel Parent;
	public IDCachedRowSet RS;
	public IMDBObj IMDB;
	public int IMDBTbl = -1;
	// For a database query: the connection and the table the changes of RS are written to (Save)
	public IDConnection DB;
	public String TableName = "";
	// Absolute number of the first row the panel shows (the rows of PField.Values start here)
	int AttRecNumber = 0;
	// Rows of the source matching the QBE values, null when all rows are shown
	private int[] Rows = null;

	public PQuery(IDPanel Parent)
	{
		this.Parent = Parent;
	}

	public int GetAttRecNumber()
	{
		return AttRecNumber;
	}

	/**
	 * The rowset calls this when a value of its row Row, column Col changes: the panel shows the
	 * data again at the end of the request.
	 */
	public void OnValueChange(int Row, int Col, IDVariant v)
	{
		if (Parent != null)
			Parent.RD3Validate = true;
	}

	private int SourceCount()
	{
		if (RS != null)
			return RS.RecordCount();
		if (IMDB != null && IMDBTbl >= 0)
			return IMDB.TblNumRows(IMDBTbl);
		return 0;
	}

	public int RowCount()
	{
		return Rows != null ? Rows.length : SourceCount();
	}

	/**
	 * Moves the source onto row Row (0 based, among the shown rows); false past the end.
	 */
	private boolean MoveTo(int Row) throws SQLException
	{
		if (Row < 0 || Row >= RowCount())
			return false;
		// Maps a shown row to its source row: with Rows {2, 5}, row 1 reads source row 5.
		int r = Rows != null ? Rows[Row] : Row;
		if (RS != null)
		{
			// Each move walks from the first row, so reading every row, as Filter does, costs time
			// that grows with the square of the row count.
			RS.MoveFirst();
			for (int i = 0; i < r; i++)
				RS.MoveNext();
			return !RS.EOF();
		}
		if (IMDB != null && IMDBTbl >= 0)
		{
			// This moves IMDB cursor 0, the one the application reads, so GetValue and Filter also
			// change its current row.
			IMDB.TblMoveFirst(IMDBTbl, 0);
			for (int i = 0; i < r; i++)
				IMDB.TblMoveNext(IMDBTbl, 0);
			return !IMDB.Eof(IMDBTbl, 0);
		}
		return false;
	}

	/**
	 * Value of column Col in row Row; NULL when there is no such row or column.
	 */
	public IDVariant GetValue(int Row, int Col)
	{
		try
		{
			if (Col < 0 || !MoveTo(Row))
				return new IDVariant();
			// Rowset columns are 1-based, while the in-memory table takes Col as is.
			if (RS != null)
				return RS.Get(Col + 1);
			return IMDB.Value(IMDBTbl, Col, 0);
		}
		catch (Exception e)
		{
			// Any read error gives NULL, the same as a missing row.
			return new IDVariant();
		}
	}

	public void SetValue(int Row, int Col, IDVariant v) throws SQLException
	{
		if (Col < 0 || !MoveTo(Row))
			return;
		if (RS != null)
			RS.Set(Col + 1, v);
		else
			IMDB.set_Value(IMDBTbl, Col, 0, v);
	}

	/**
	 * Appends an empty row to the source; returns its row (it is shown even if it does not match
	 * the QBE values).
	 */
	int AddRow() throws SQLException
	{
		if (RS != null)
		{
			// This is the standard insert-row sequence; moveToCurrentRow takes the cursor off the
			// insert row.
			RS.moveToInsertRow();
			RS.insertRow();
			RS.moveToCurrentRow();
		}
		else if (IMDB != null && IMDBTbl >= 0)
			IMDB.TblAddNew(IMDBTbl, 0);
		if (Rows != null)
		{
			int[] n = new int[Rows.length + 1];
			System.arraycopy(Rows, 0, n, 0, Rows.length);
			// The new row is the source's last row, and it is added without a QBE check so it
			// stays shown.
			n[Rows.length] = SourceCount() - 1;
			Rows = n;
		}
		return RowCount() - 1;
	}

	/**
	 * Deletes row Row from the source.
	 */
	void DeleteRow(int Row) throws SQLException
	{
		if (!MoveTo(Row))
			return;
		if (RS != null)
			RS.deleteRow();
		else
			IMDB.TblDelete(IMDBTbl, 0);
		if (Rows != null)
		{
			// Source rows after the deleted one move down by one: with Rows {1, 4, 6}, deleting
			// shown row 1 leaves {1, 5}.
			int src = Rows[Row];
			int[] n = new int[Rows.length - 1];
			for (int i = 0, k = 0; i < Rows.length; i++)
				if (i != Row)
					n[k++] = Rows[i] > src ? Rows[i] - 1 : Rows[i];
			Rows = n;
		}
	}

	/**
	 * Writes the changes of a database query to its table; an in-memory table has them already.
	 */
	void Save() throws SQLException
	{
		if (RS != null && DB != null)
		{
			RS.setTableName(TableName);
			// The table name is set first because acceptChanges writes to that table.
			RS.acceptChanges(DB.getConnection());
		}
	}

	/**
	 * Maximum length of the values of column Col, 0 when not known.
	 */
	int MaxLength(int Col)
	{
		return IMDB != null && IMDBTbl >= 0 ? IMDB.GetFldMaxLength(IMDBTbl, Col) : 0;
	}

	/**
	 * Makes row Row the current row of the source (the IMDB cursor 0, which the application
	 * reads).
	 */
	void SetCurrent(int Row)
	{
		try
		{
			// A row out of range leaves the cursor where it was, and errors are ignored.
			MoveTo(Row);
		}
		catch (SQLException e) { }
	}

	/**
	 * Sorts the source by column Col; the QBE selection is taken again.
	 */
	void Sort(int Col, boolean Asc) throws SQLException
	{
		if (RS != null)
		{
			RS.ClearSort();
			// The sort column is 1-based and negative for descending: Col 2 descending gives -3.
			RS.SortBy(new IDVariant((long)(Asc ? Col + 1 : -(Col + 1))));
			RS.EnableSort();
		}
		else if (IMDB != null && IMDBTbl >= 0)
		{
			IMDB.TblInitSort(IMDBTbl);
			IMDB.TblSortBy(IMDBTbl, Col, Asc);
			IMDB.TblStartSort(IMDBTbl);
		}
		// Sorting renumbers the source rows, so the old Rows would point at the wrong rows.
		Filter();
	}

	/**
	 * Takes the rows whose values match the QBE values of the parent's fields of this query.
	 */
	void Filter()
	{
		// Rows is cleared first so GetValue below reads source row r directly; the early returns
		// leave all rows shown.
		Rows = null;
		if (Parent == null)
			return;
		ArrayList<PField> qbe = new ArrayList<PField>();
		for (int i = 0; i < Parent.Fields.length; i++)
		{
			PField f = Parent.Fields[i];
			// Fields with empty QBE text, unbound fields and fields of other queries do not
			// filter.
			if (f != null && f.Query == this && f.Column >= 0 && f.QBEValue.stringValue().length() > 0)
				qbe.add(f);
		}
		if (qbe.size() == 0)
			return;
		int n = SourceCount();
		// sel is sized for the case where every row matches.
		int[] sel = new int[n];
		int cnt = 0;
		for (int r = 0; r < n; r++)
		{
			boolean ok = true;
			for (int k = 0; k < qbe.size() && ok; k++)
			{
				PField f = qbe.get(k);
				ok = IDL.QbeMatch(GetValue(r, f.Column), f.QBEValue, Parent.MainFrm());
			}
			if (ok)
				sel[cnt++] = r;
		}
		// GetValue above read the source rows: Rows is set only now
		Rows = new int[cnt];
		System.arraycopy(sel, 0, Rows, 0, cnt);
	}
}
