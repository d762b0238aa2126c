/*
 * Prepares the rowset's command on the rowset's connection, carries over its row limit and
 * timeout, binds its parameters in order, and loads the query result into the rowset, closing the
 * statement whatever happens.
 */
package com.melretor;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.RowSetInternal;
import javax.sql.RowSetReader;

import sun.jdbc.rowset.MyCachedRowSet;

/**
 * Fills a MyCachedRowSet: runs its command on its connection with its bound parameters.
 */
public final class IDRowSetReader implements RowSetReader, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public void readData(RowSetInternal caller) throws SQLException
	{
		// Any caller that is not a MyCachedRowSet fails here with a ClassCastException.
		MyCachedRowSet rs = (MyCachedRowSet)caller;
		Connection con = caller.getConnection();
		if (con == null)
			throw new SQLException("No connection to read the rowset");

		PreparedStatement ps = con.prepareStatement(rs.getCommand());
		try
		{
			ps.setMaxRows(rs.getMaxRows());
			ps.setQueryTimeout(rs.getQueryTimeout());

			Object[] params = caller.getParams();
			// JDBC parameters start at 1, so params[0] binds to index 1.
			for (int i = 0; i < params.length; i++)
			{
				// setNull keeps { null, SQL type }
				if (params[i] instanceof Object[])
					ps.setNull(i + 1, (Integer)((Object[])params[i])[1]);
				else
					ps.setObject(i + 1, params[i]);
			}

			ResultSet r = ps.executeQuery();
			rs.populate(r);
			r.close();
		}

		finally
		{
			// Closing the statement also closes any result set still open on it.
			ps.close();
		}
	}
}
