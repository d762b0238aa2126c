package com.melretor.idre;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Data set of a report read from a database: the rows of query SQL on the application's database
 * DBName (MainFrm.GetDBByName), filtered by the report's where clause. Positions map to rows of
 * the rowset through Rows, which SortRecords orders by the group fields.
 */
public class CDSEDB extends CDSEBase implements Serializable
{
	String DBName = "";
	String SQL = "";
	IDCachedRowSet RS = null;
	/**
	 * Holds 1-based rowset row numbers in print order: position Cur reads row Rows[Cur - 1].
	 */
	int[] Rows = new int[0];
	/**
	 * 0 is before the first record and Rows.length + 1 past the last; MoveNext and MovePrevious
	 * never go further.
	 */
	int Cur = 0;

	// Runs the query, wrapped in "SELECT * FROM (SQL) Q WHERE Where" when Where is given
	private void Query(String Where)
	{
		try
		{
			IDConnection db = Parent.Parent.MainFrm.GetDBByName(DBName);
			if (db == null)
				throw new SQLException("database '" + DBName + "' not found");
			// The wrapping query needs the alias Q, since many databases refuse an unnamed derived
			// table.
			RS = db.OpenRS(Where.length() == 0 ? SQL : "SELECT * FROM (" + SQL + ") Q WHERE " + Where);
		}
		catch (SQLException e)
		{
			// Rethrown unchecked with the report name, so the failure propagates out of Open.
			throw new RuntimeException("Report '" + Parent.Name + "': " + e.getMessage(), e);
		}
		// Each query resets the order: 3 rows give Rows {1, 2, 3}, dropping any earlier sort.
		Rows = new int[RS.size()];
		for (int i = 0; i < Rows.length; i++)
			Rows[i] = i + 1;
	}

	// Field metadata are read from a query with no rows before the data set is first opened
	private IDCachedRowSet RS()
	{
		// "1=0" gives the columns with no rows; Open later replaces RS with the filtered query.
		if (RS == null)
			Query("1=0");
		return RS;
	}

	@Override
	public boolean Open()
	{
		Query(Parent.WhereClause);
		return super.Open();
	}

	@Override
	public int GetFldIdx(String DBFieldName)
	{
		try
		{
			return RS().findColumn(DBFieldName);
		}
		catch (SQLException e)
		{
			return -1;
		}
	}

	@Override
	public String FieldName(int FieldIdx)
	{
		try
		{
			return RS().GetName(FieldIdx);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	@Override
	public void GetFldParam(int FldIdx, IDVariant DataType, IDVariant MaxLength, IDVariant Scale)
	{
		try
		{
			ResultSetMetaData md = RS().getMetaData();
			// JDBC column numbers are 1-based, as FldIdx values are here.
			DataType.set(new IDVariant(IDL.Type2DT(md.getColumnType(FldIdx))));
			MaxLength.set(new IDVariant(md.getColumnDisplaySize(FldIdx)));
			Scale.set(new IDVariant(md.getScale(FldIdx)));
		}
		catch (SQLException e)
		{
		}
	}

	@Override
	public void GetFieldValue(IDVariant ris, int FieldIdx)
	{
		try
		{
			ris.set(Cur >= 1 && Cur <= Rows.length ? IDVariant.convertObject(RS.GetObjectDirect(Rows[Cur - 1], FieldIdx)) : new IDVariant());
		}
		catch (SQLException e)
		{
			ris.set(new IDVariant());
		}
	}

	@Override
	public void GetWEBBlobContent(int FldIdx, IDVariant Text, IDVariant MimeType, boolean flDownloadAlways, boolean IsNative)
	{
		Text.set(new IDVariant(""));
		MimeType.set(new IDVariant(""));
		IDVariant blob = new IDVariant();
		GetFieldValue(blob, FldIdx);
		// Only byte array values are blobs; anything else leaves Text and MimeType empty.
		if (blob.Type != IDVariant.IDVariantArrayByte)
			return;
		GetWEBBlobContent(new ByteArrayInputStream((byte[]) blob.Value), Text, MimeType, flDownloadAlways, IsNative, true);
	}

	@Override
	public boolean IsEof()
	{
		// With MaxRows 10, position 11 is the end even if the query returned 50 rows.
		return (MaxRows > 0 && GetCurrentPosition() == MaxRows + 1) || Cur > Rows.length;
	}

	@Override
	public int RecordCount()
	{
		return Rows.length;
	}

	@Override
	public int ColumnCount()
	{
		try
		{
			return RS().GetNumFields();
		}
		catch (SQLException e)
		{
			return 0;
		}
	}

	// Orders the rows by the group fields, ascending; rows with equal fields keep the query order
	@Override
	public boolean SortRecords()
	{
		int[] Cols = new int[GroupArray.size()];
		boolean[] Asc = new boolean[Cols.length];
		for (int i = 0; i < Cols.length; i++)
		{
			Cols[i] = (Integer) GroupArray.get(i);
			Asc[i] = true;
		}
		// The rows are boxed because Arrays.sort with a comparator takes objects. That sort is
		// stable, which keeps equal rows in query order.
		Integer[] r = new Integer[Rows.length];
		for (int i = 0; i < r.length; i++)
			r[i] = Rows[i];
		Arrays.sort(r, new SortRS(Cols, Asc, Cols.length, RS));
		for (int i = 0; i < r.length; i++)
			Rows[i] = r[i];
		MoveFirst();
		return true;
	}

	@Override
	public void MoveFirst()
	{
		Cur = 1;
	}

	@Override
	public void MoveLast()
	{
		Cur = Rows.length;
	}

	@Override
	public void MoveNext()
	{
		if (Cur <= Rows.length)
			Cur++;
	}

	@Override
	public void MovePrevious()
	{
		if (Cur > 0)
			Cur--;
	}
}
