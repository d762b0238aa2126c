package com.melretor;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

import javax.sql.RowSetInternal;
import javax.sql.RowSetWriter;

import sun.jdbc.rowset.MyCachedRowSet;
import sun.jdbc.rowset.RowSetMetaDataImpl;

/**
 * Writes the changes of a MyCachedRowSet to its table (getTableName) on its connection: deletes
 * the deleted rows, inserts the inserted ones and updates the changed columns of the updated ones.
 * Unbound columns are left out. Rows are found by the original values of their bound columns
 * (LOBs left out); an update or delete that finds no row fails, as someone else changed it.
 */
public final class IDRowSetWriter implements RowSetWriter, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public boolean writeData(RowSetInternal caller) throws SQLException
	{
		MyCachedRowSet rs = (MyCachedRowSet)caller;
		Connection con = caller.getConnection();
		RowSetMetaDataImpl md = rs.RowSetMD;
		String table = rs.getTableName();
		if (table == null || table.length() == 0)
			throw new SQLException("No table to write the rowset to");

		// Deletes run before inserts and updates, so a new row with the key of a deleted one does
		// not meet the old row still in the table.
		for (MyCachedRowSet.Row r : rs.DeletedRows)
		{
			ArrayList<Integer> cols = new ArrayList<Integer>();
			ArrayList<Object> vals = new ArrayList<Object>();
			String where = Where(rs, r, cols, vals);
			// No row touched means the original values no longer match: the row was changed or
			// removed since it was read.
			if (Run(con, "delete from " + table + where, md, cols, vals) == 0)
				throw new SQLException("Row to delete not found in " + table + ": changed by another user");
		}

		for (MyCachedRowSet.Row r : rs.Rows)
		{
			ArrayList<Integer> cols = new ArrayList<Integer>();
			ArrayList<Object> vals = new ArrayList<Object>();
			StringBuilder sb = new StringBuilder();

			if (r.Inserted)
			{
				StringBuilder marks = new StringBuilder();
				for (int c = 1; c <= r.Cur.length; c++)
				{
					// An auto-increment column left null is left out, so the database assigns it;
					// a value that was set is inserted as given.
					if (rs.isColUnbound(c) || (r.Cur[c - 1] == null && md.isAutoIncrement(c)))
						continue;
					sb.append(sb.length() == 0 ? "" : ", ").append(md.getColumnName(c));
					marks.append(marks.length() == 0 ? "?" : ", ?");
					cols.add(c);
					vals.add(r.Cur[c - 1]);
				}
				Run(con, "insert into " + table + " (" + sb + ") values (" + marks + ")", md, cols, vals);
			}

			else if (r.Updated)
			{
				for (int c = 1; c <= r.Cur.length; c++)
				{
					// deepEquals compares byte arrays by content, so an unchanged binary column is
					// not written again.
					if (rs.isColUnbound(c) || Objects.deepEquals(r.Orig[c - 1], r.Cur[c - 1]))
						continue;
					sb.append(sb.length() == 0 ? "" : ", ").append(md.getColumnName(c)).append(" = ?");
					cols.add(c);
					vals.add(r.Cur[c - 1]);
				}
				// A row marked updated with no changed bound column sends no statement.
				if (sb.length() == 0)
					continue;
				// Where adds its values after the set values, so cols and vals follow the order of
				// the ? marks: first the set, then the where.
				String where = Where(rs, r, cols, vals);
				if (Run(con, "update " + table + " set " + sb + where, md, cols, vals) == 0)
					throw new SQLException("Row to update not found in " + table + ": changed by another user");
			}
		}

		return true;
	}

	/** The where clause that finds the row by its original values, which it adds to cols and vals */
	private static String Where(MyCachedRowSet rs, MyCachedRowSet.Row r, ArrayList<Integer> cols, ArrayList<Object> vals) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		for (int c = 1; c <= r.Orig.length; c++)
		{
			Object o = r.Orig[c - 1];
			// Binary and LOB values cannot be compared with = in SQL, so they are not used to find
			// the row.
			if (rs.isColUnbound(c) || o instanceof byte[] || o instanceof Blob || o instanceof Clob)
				continue;
			sb.append(sb.length() == 0 ? " where " : " and ").append(rs.RowSetMD.getColumnName(c));
			// "= null" is never true in SQL, so a null original is matched with "is null" and
			// binds no parameter.
			if (o == null)
				sb.append(" is null");
			else
			{
				sb.append(" = ?");
				cols.add(c);
				vals.add(o);
			}
		}
		// With no column left, the statement would touch every row of the table.
		if (sb.length() == 0)
			throw new SQLException("No column to find the row by");
		return sb.toString();
	}

	/** Runs sql with vals, the values of columns cols, and gives the number of rows it touched */
	private static int Run(Connection con, String sql, RowSetMetaDataImpl md, ArrayList<Integer> cols, ArrayList<Object> vals) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(sql);
		try
		{
			for (int i = 0; i < vals.size(); i++)
			{
				// setNull needs the SQL type, taken from the metadata of the column the value
				// belongs to.
				if (vals.get(i) == null)
					ps.setNull(i + 1, md.getColumnType(cols.get(i)));
				else
					ps.setObject(i + 1, vals.get(i));
			}
			return ps.executeUpdate();
		}

		finally
		{
			ps.close();
		}
	}
}
