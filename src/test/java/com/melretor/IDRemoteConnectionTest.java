/*
 * Runs IDRemoteConnection over HTTP against the IwdsServer, which is started once on a loopback
 * port for the whole class. Each connection names its JDBC driver and URL in a newline-separated
 * connection string. The tests cover parameterised statements, row sets and batched commands,
 * writing back an edited row, and a stored procedure with an output parameter on H2. They also
 * cover failures, which come back as null results with the cause kept in LastError.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The remote database over HTTP, against the IwdsServer stand-in on loopback */
public class IDRemoteConnectionTest
{
	/**
	 * The server and its base URL are shared by every test and set up once in Start.
	 */
	static IwdsServer Srv;
	static String Url;

	@BeforeAll
	static void Start() throws Exception
	{
		Srv = new IwdsServer(0);
		// The server was asked for port 0, so the URL is built from the port it actually bound.
		Url = "http://127.0.0.1:" + Srv.Port() + "/";
	}

	@AfterAll
	static void Stop()
	{
		Srv.Stop();
	}

	static LinkedList L(Object... o)
	{
		// CallSP writes output values back into the list it is given, so callers keep a reference
		// to the list to read them.
		return new LinkedList(Arrays.asList(o));
	}

	static IDRemoteConnection SQLite(Path dir)
	{
		// Each test passes its own temporary folder, so each gets a separate SQLite file and
		// creating table T again does not clash.
		IDRemoteConnection rc = new IDRemoteConnection("driver=org.sqlite.JDBC\nurl=jdbc:sqlite:" + dir.resolve("r.db"), Url, "", "");
		rc.Execute("create table T (ID integer primary key, NAME varchar(20))");
		return rc;
	}

	@Test
	void executeAndOpenRS(@TempDir Path dir) throws Exception
	{
		IDRemoteConnection rc = SQLite(dir);
		rc.Execute("insert into T values (?, ?), (?, ?)", L(new IDVariant(1), new IDVariant("Anna"), new IDVariant(2), new IDVariant("Bruno")), null);
		assertNull(rc.LastError);
		// -3000000000 lies outside the int range. Cut to an int it would wrap to 1294967296 and
		// keep no row, so the count of 2 shows the parameter travels as a long.
		IDCachedRowSet rs = rc.OpenRS("select ID, NAME from T where ID > ? order by ID", L(new IDVariant(-3000000000L)));
		assertEquals(2, rs.RecordCount());
		rs.MoveFirst();
		assertEquals("Anna", rs.Get("NAME").stringValue());
		rs.MoveNext();
		// Get(1) reads the first column, so column indexes start at 1, as in JDBC.
		assertEquals(2, rs.Get(1).intValue());

		// DoCommands sends several prepared requests in one call and returns one response per
		// request in the same order. The second response holds the count.
		IwdsResponse[] res = rc.DoCommands(new IwdsRequest[] { rc.PrepareRS("select NAME from T where ID = 2", null), rc.PrepareRS("select count(*) from T", null) });
		res[1].OutRS.MoveFirst();
		assertEquals(2, res[1].OutRS.Get(1).intValue());
	}

	@Test
	void updateRS(@TempDir Path dir) throws Exception
	{
		IDRemoteConnection rc = SQLite(dir);
		rc.Execute("insert into T values (1, 'Anna'), (2, 'Bruno')");
		IDCachedRowSet rs = rc.OpenRS("select ID, NAME from T order by ID", null);
		rs.MoveFirst();
		rs.MoveNext();
		rs.Set("NAME", new IDVariant("Bruna"));
		// UpdateRS returns the row set it was given. The reload below shows that the edited NAME
		// reached the table.
		assertSame(rs, rc.UpdateRS("T", rs));
		assertNull(rc.LastError);
		assertEquals(2, rs.RecordCount());
		rs = rc.OpenRS("select NAME from T where ID = 2", null);
		rs.MoveFirst();
		assertEquals("Bruna", rs.Get(1).stringValue());
	}

	/** H2 gives the values of the output parameters as the columns of the function's result */
	public static ResultSet Twice(Connection c, long a, long b) throws SQLException
	{
		// The first column echoes a and the second holds twice a, which H2 hands back as the
		// values of the two parameters; b is not read.
		PreparedStatement ps = c.prepareStatement("select cast(? as bigint) A, cast(? as bigint) B");
		ps.setLong(1, a);
		ps.setLong(2, a * 2);
		return ps.executeQuery();
	}

	@Test
	void callSP() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
		// closes, so the alias created here still exists for the call.
		IDRemoteConnection rc = new IDRemoteConnection("driver=org.h2.Driver\nurl=jdbc:h2:mem:sp;DB_CLOSE_DELAY=-1", Url, "sa", "");
		rc.Execute("create alias TWICE for \"com.melretor.IDRemoteConnectionTest.Twice\"");
		assertNull(rc.LastError);
		LinkedList par = L(new IDVariant(21), new IDVariant(0));
		// The flags mark only the second parameter as output. After the call its slot in par holds
		// 42 and the input keeps 21.
		rc.CallSP("TWICE", par, L(IDVariant.FALSE, IDVariant.TRUE));
		assertNull(rc.LastError);
		assertEquals(21, ((IDVariant)par.get(0)).intValue());
		assertEquals(42, ((IDVariant)par.get(1)).intValue());
	}

	@Test
	void errors(@TempDir Path dir) throws Exception
	{
		IDRemoteConnection rc = SQLite(dir);
		rc.Execute("insert into MISSING values (1)");
		// The failing statement does not throw: the SQLException is kept in LastError, which the
		// assertion message prints if the check fails.
		assertTrue(rc.LastError instanceof SQLException, "" + rc.LastError);
		assertNull(rc.OpenRS("select * from MISSING", null));
		assertTrue(rc.LastError.getMessage().contains("MISSING"));

		int closed;
		// The socket is closed when the block ends, which leaves a port where nothing listens.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		IDRemoteConnection bad = new IDRemoteConnection(rc.iConnString, "http://127.0.0.1:" + closed + "/", "", "");
		// The timeout bounds the attempt to reach a closed port. The call must give up and return
		// null, with the failure in LastError.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertNull(bad.OpenRS("select 1", null)));
		assertNotNull(bad.LastError);
	}
}
