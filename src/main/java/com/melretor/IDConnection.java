package com.melretor;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TimeZone;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * A database connection of the application. Errors are thrown to the caller.
 */
public final class IDConnection implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Database code, set by the application; Glb.ClassDB gives its class (65536 SQLite) */
	public int DBType = 0;
	/** String literals are written as N'...' (see IDL.CSql) */
	public boolean Unicode = false;

	/**
	 * Transient: after deserialization there is no connection, and IsOpen is false until Open.
	 */
	private transient Connection Conn = null;
	private int iRecordsAffected = 0;

	/**
	 * Opens the connection. ConnString holds "key=value" lines: driver (the JDBC driver class, loaded
	 * first) and url (the JDBC url). Without a url line, ConnString is the JNDI name of a DataSource
	 * looked up in Context.
	 */
	public void Open(String ConnString, String UserName, String Password, InitialContext Context) throws Exception
	{
		String driver = null;
		String url = null;
		// Splitting at the first '=' lets values contain '='. A '\r' before '\n' is removed by
		// trim. Lines without '=' are skipped, and the last driver or url line wins.
		for (String l : ConnString.split("\n"))
		{
			int p = l.indexOf('=');
			if (p < 0)
				continue;
			String k = l.substring(0, p).trim();
			if (k.equalsIgnoreCase("driver"))
				driver = l.substring(p + 1).trim();
			else if (k.equalsIgnoreCase("url"))
				url = l.substring(p + 1).trim();
		}

		if (url != null)
		{
			if (driver != null)
				Class.forName(driver);
			Conn = DriverManager.getConnection(url, UserName, Password);
		}

		else
		{
			// Here Context must be non-null and the whole trimmed ConnString is the JNDI name.
			DataSource ds = (DataSource)Context.lookup(ConnString.trim());
			// An empty user name uses the credentials configured on the data source.
			if (UserName == null || UserName.length() == 0)
				Conn = ds.getConnection();
			else
				Conn = ds.getConnection(UserName, Password);
		}
	}

	public boolean IsOpen()
	{
		try
		{
			return Conn != null && !Conn.isClosed();
		}

		catch (SQLException e)
		{
			return false;
		}
	}

	/**
	 * Closes the connection. Inside a transaction it stays open unless Force, which rolls the
	 * transaction back first.
	 */
	public void Close(boolean Force) throws SQLException
	{
		if (!IsOpen())
			return;
		// Autocommit off means a BeginTrans transaction is still open.
		if (!Conn.getAutoCommit())
		{
			if (!Force)
				return;
			Conn.rollback();
		}
		Conn.close();
		Conn = null;
	}

	public Connection getConnection()
	{
		return Conn;
	}

	/** Query timeout in seconds: always 0, no timeout */
	public IDVariant CommandTimeout()
	{
		return new IDVariant(0);
	}

	/** Rows changed by the last Execute, ExecuteIDPS or execute request */
	public int RecordsAffected()
	{
		return iRecordsAffected;
	}

	public void Execute(String SQL) throws SQLException
	{
		Statement st = Conn.createStatement();
		try
		{
			st.execute(SQL);
			// getUpdateCount is -1 for a result set or when there is no count, so it is clamped to
			// 0.
			iRecordsAffected = Math.max(st.getUpdateCount(), 0);
		}

		finally
		{
			st.close();
		}
	}

	public IDCachedRowSet OpenRS(String SQL) throws SQLException
	{
		IDCachedRowSet rs = new IDCachedRowSet();
		rs.setCommand(SQL);
		rs.execute(null, this);
		return rs;
	}

	public void BeginTrans() throws SQLException
	{
		Conn.setAutoCommit(false);
	}

	public void CommitTrans() throws SQLException
	{
		Conn.commit();
		Conn.setAutoCommit(true);
	}

	public void RollbackTrans() throws SQLException
	{
		Conn.rollback();
		Conn.setAutoCommit(true);
	}

	/**
	 * Runs the statement with its parameters, preparing it again when its command changed. With
	 * OpenRS it is a query and its rows are returned, otherwise null (see RecordsAffected).
	 * An AutoClose statement is closed afterwards.
	 */
	public IDCachedRowSet ExecuteIDPS(IDPreparedStatement ps, boolean OpenRS) throws SQLException
	{
		// A null Cmd reuses the statement already prepared.
		if (ps.IntPS == null || (ps.Cmd != null && !ps.Cmd.equals(ps.IntCmd)))
		{
			// Closes the old statement before preparing the new one, so it is not left open.
			ps.Close();
			ps.IntPS = Conn.prepareStatement(ps.Cmd);
			ps.IntCmd = ps.Cmd;
		}

		try
		{
			// MaxRows 0 means no limit in JDBC.
			ps.IntPS.setMaxRows(ps.MaxRows);
			SetParameters(ps.IntPS, ps.Parameters);
			if (OpenRS)
			{
				IDCachedRowSet rs = new IDCachedRowSet();
				rs.setCommand(ps.Cmd);
				rs.populate(ps.IntPS.executeQuery());
				return rs;
			}
			iRecordsAffected = ps.IntPS.executeUpdate();
			return null;
		}

		finally
		{
			// Runs on failure too, so an AutoClose statement never stays open.
			if (ps.AutoClose)
				ps.Close();
		}
	}

	/**
	 * Runs a request of IDRemoteConnection (see IwdsRequest) and fills res; an exception goes to
	 * res.RetExc.
	 */
	public void ExecuteRequest(IwdsRequest req, IwdsResponse res)
	{
		// Set before the work, so the caller gets the server time zone even when the request
		// fails.
		res.SrvTZ = TimeZone.getDefault();
		try
		{
			switch (req.Type)
			{
				case 0:
				{
					PreparedStatement ps = Conn.prepareStatement(req.SQLQuery);
					try
					{
						int n = SetParameters(ps, req.Parameters);
						if (req.Blob != null)
							ps.setBytes(n + 1, req.Blob);
						ps.execute();
						iRecordsAffected = Math.max(ps.getUpdateCount(), 0);
					}

					finally
					{
						ps.close();
					}
					break;
				}

				case 2:
				{
					IDCachedRowSet rs = new IDCachedRowSet();
					rs.setCommand(req.SQLQuery);
					rs.setMaxRows(req.MaxRows);
					rs.execute(req.Parameters, this);
					res.OutRS = rs;
					break;
				}

				case 3:
					req.InRS.setTableName(req.TableName);
					req.InRS.acceptChanges(Conn);
					res.OutRS = req.InRS;
					break;

				case 4:
					res.OutPar = CallSP(req.SQLQuery, req.Parameters, req.OutPar);
					break;

				default:
					throw new SQLException("Unknown request type " + req.Type);
			}
		}

		catch (Exception e)
		{
			// Every exception is handed back in the response; nothing is thrown from here.
			res.RetExc = e;
		}
	}

	/**
	 * Calls the stored procedure; the items of OutPar that are true mark the output parameters.
	 * Gives the values of all the parameters afterwards.
	 */
	private LinkedList CallSP(String SPName, LinkedList Params, LinkedList OutPar) throws SQLException
	{
		int n = Params == null ? 0 : Params.size();
		// Example: two parameters give "{call SPName(?, ?)}".
		StringBuilder sql = new StringBuilder("{call " + SPName + "(");
		for (int i = 0; i < n; i++)
			sql.append(i == 0 ? "?" : ", ?");
		sql.append(")}");

		CallableStatement cs = Conn.prepareCall(sql.toString());
		try
		{
			SetParameters(cs, Params);
			for (int i = 0; i < n; i++)
			{
				// Output parameters also get their input value bound above, so in/out parameters
				// work.
				if (IsOutPar(OutPar, i))
					cs.registerOutParameter(i + 1, SqlType(((IDVariant)Params.get(i)).Type));
			}
			cs.execute();

			LinkedList r = new LinkedList();
			for (int i = 0; i < n; i++)
				r.add(IsOutPar(OutPar, i) ? IDVariant.convertObject(cs.getObject(i + 1)) : Params.get(i));
			return r;
		}

		finally
		{
			cs.close();
		}
	}

	private static boolean IsOutPar(LinkedList OutPar, int i)
	{
		// A missing or short OutPar list marks the rest as input.
		return OutPar != null && i < OutPar.size() && ((IDVariant)OutPar.get(i)).booleanValue();
	}

	/** The SQL type an output parameter of the given variant type is registered with */
	private static int SqlType(int VariantType)
	{
		switch (VariantType)
		{
			case IDVariant.INTEGER:  return Types.BIGINT;
			case IDVariant.FLOAT:    return Types.DOUBLE;
			case IDVariant.DATETIME: return Types.TIMESTAMP;
			case IDVariant.DECIMAL:  return Types.DECIMAL;
			case IDVariant.BLOB:     return Types.VARBINARY;
			default:                 return Types.VARCHAR;
		}
	}

	/** Binds the IDVariant parameters as IDCachedRowSet.execute does; gives their number */
	private int SetParameters(PreparedStatement ps, LinkedList Params) throws SQLException
	{
		int ip = 0;
		if (Params == null)
			return 0;

		for (ListIterator p = Params.listIterator(); p.hasNext(); )
		{
			IDVariant v = (IDVariant)p.next();
			ip++;
			switch (v.Type)
			{
				case IDVariant.IDVariantNone:
					// The driver is recognised by its class name. PostgreSQL gets Types.NULL and
					// the others VARCHAR.
					ps.setNull(ip, Conn.getClass().getName().indexOf(".postgresql.") != -1 ? Types.NULL : Types.VARCHAR);
					break;

				case IDVariant.IDVariantDate:
					// SQLite gets dates as text in the local time zone, for example "2000-01-31
					// 13:05:00".
					if (Conn.getClass().getName().indexOf(".sqlite.") != -1)
						ps.setString(ip, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date)v.Value));
					else
						ps.setTimestamp(ip, new Timestamp(((java.util.Date)v.Value).getTime()));
					break;

				default:
					ps.setObject(ip, v.Value);
			}
		}
		// The number of placeholders bound, so a caller can bind the next one at ip + 1.
		return ip;
	}
}
