package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDConnectionTest
{
	static Date D(String s) throws Exception
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
	}

	/** A SQLite file with table T of two rows, opened as IWQuery opens one */
	static IDConnection SQLite(Path dir) throws Exception
	{
		IDConnection db = new IDConnection();
		db.DBType = 65536;
		db.Open("driver=org.sqlite.JDBC\nurl=jdbc:sqlite:" + dir.resolve("t.db"), "", "", null);
		db.Execute("create table T (ID integer primary key, NAME varchar(20), PRICE float, BORN datetime)");
		db.Execute("insert into T values (1, 'Anna', 1.5, '2020-01-02 03:04:05')");
		db.Execute("insert into T values (2, 'Bruno', 2.25, null)");
		return db;
	}

	/** Read, move, sort, change and add rows, write them back and read them again */
	@Test
	void cachedRowSetOnSQLite(@TempDir Path dir) throws Exception
	{
		IDConnection db = SQLite(dir);
		IDCachedRowSet rs = db.OpenRS("select ID, NAME, PRICE, BORN from T order by ID");
		assertEquals(2, rs.RecordCount());
		rs.MoveFirst();
		assertEquals("Anna", rs.Get("NAME").stringValue());
		assertEquals(1.5, rs.Get(3).dblValue());
		assertEquals(D("2020-01-02 03:04:05"), rs.Get("BORN", IDVariant.DATETIME).dateValue());
		rs.MoveNext();
		assertEquals(2, rs.Get(1).intValue());
		rs.MoveNext();
		assertTrue(rs.EOF());

		rs.SortBy(new IDVariant("NAME DESC"));
		rs.EnableSort();
		rs.MoveFirst();
		assertEquals("Bruno", rs.Get("NAME").stringValue());

		// a date goes to SQLite as text, as the parameters of a query do
		rs.Set("NAME", new IDVariant("Bruna"));
		rs.Set("BORN", new IDVariant(D("2021-05-06 07:08:09")));
		// a long below the int range keeps its value
		rs.moveToInsertRow();
		rs.Set("ID", new IDVariant(-3000000000L));
		rs.Set("NAME", new IDVariant("Carla"));
		rs.insertRow();
		rs.moveToCurrentRow();
		rs.setTableName("T");
		rs.acceptChanges(db.getConnection());

		rs = db.OpenRS("select NAME, BORN, ID from T order by NAME");
		rs.MoveFirst();
		rs.MoveNext();
		assertEquals("Bruna", rs.Get("NAME").stringValue());
		assertEquals(D("2021-05-06 07:08:09"), rs.Get("BORN", IDVariant.DATETIME).dateValue());
		rs.MoveNext();
		assertEquals("Carla", rs.Get(1).stringValue());
		assertEquals(-3000000000L, rs.Get("ID").longValue());

		assertThrows(SQLException.class, () -> db.OpenRS("select * from MISSING"));
	}

	/** A prepared statement with parameters, run again with others, then as a query */
	@Test
	void preparedStatement(@TempDir Path dir) throws Exception
	{
		IDConnection db = SQLite(dir);
		IDPreparedStatement ps = new IDPreparedStatement();
		ps.SetCommand("insert into T (ID, NAME, BORN) values (?, ?, ?)");
		ps.AddParameter(new IDVariant(5));
		ps.AddParameter(new IDVariant("Eva"));
		ps.AddParameter(new IDVariant(D("2022-03-04 05:06:07")));
		assertNull(db.ExecuteIDPS(ps, false));
		assertEquals(1, db.RecordsAffected());
		ps.SetParameter(0, new IDVariant(6));
		ps.SetParameter(2, new IDVariant());
		db.ExecuteIDPS(ps, false);

		ps.SetCommand("select NAME, BORN from T where ID >= ? order by ID");
		ps.ClearParameters();
		ps.AddParameter(new IDVariant(5));
		IDCachedRowSet rs = db.ExecuteIDPS(ps, true);
		assertEquals(2, rs.RecordCount());
		rs.MoveFirst();
		assertEquals(D("2022-03-04 05:06:07"), rs.Get("BORN", IDVariant.DATETIME).dateValue());
		rs.MoveNext();
		assertEquals("Eva", rs.Get(1).stringValue());
		assertTrue(IDL.IsNull(rs.Get(2)));
	}

	/** A rolled back insert is gone; a connection in a transaction is closed only by force */
	@Test
	void transactions(@TempDir Path dir) throws Exception
	{
		IDConnection db = SQLite(dir);
		db.BeginTrans();
		db.Execute("insert into T (ID) values (9)");
		db.Close(false);
		assertTrue(db.IsOpen());
		db.RollbackTrans();
		assertEquals(2, db.OpenRS("select ID from T").RecordCount());
		db.BeginTrans();
		db.Close(true);
		assertFalse(db.IsOpen());
	}

	/** SaveToXML and LoadFromXML keep names and values; JSON numbers; indented cross-language XML */
	@Test
	void xmlAndJson() throws Exception
	{
		IDConnection db = new IDConnection();
		db.Open("url=jdbc:h2:mem:xj", "sa", "", null);
		db.Execute("create table P (ID int, NAME varchar(9), PRICE double, AMOUNT decimal(9,2), DATA blob)");
		db.Execute("insert into P values (1, 'Anna', 1.5, 10.25, X'4142'), (2, null, null, null, null)");
		IDCachedRowSet rs = db.OpenRS("select * from P order by ID");
		IDCachedRowSet copy = new IDCachedRowSet();
		assertTrue(copy.LoadFromXML(rs.SaveToXML()));
		assertEquals(5, copy.GetNumFields());
		for (int r = 1; r <= 2; r++)
			for (int c = 1; c <= 5; c++)
			{
				assertEquals(rs.GetName(c), copy.GetName(c));
				assertEquals(0, IDVariant.convertObject(rs.GetObjectDirect(r, c)).compareTo(IDVariant.convertObject(copy.GetObjectDirect(r, c))), r + "," + c);
			}
		assertEquals(new BigDecimal("10.25"), copy.Get("AMOUNT").decValue());

		String xml = "<RS>\n <MD>\n  <Column Name=\"ID\" Type=\"1\"/>\n  <Column Name=\"NAME\" Type=\"5\"/>\n"
			+ "  <Column Name=\"PRICE\" Type=\"2\"/>\n  <Column Name=\"CODE\" Type=\"5\"/>\n </MD>\n"
			+ " <Rows>\n  <Row c1=\"7\" c2=\"Gina\" c3=\"2.5\"/>\n </Rows>\n</RS>";
		copy.LoadFromXML(xml, true);
		assertEquals(4, copy.GetNumFields());
		assertEquals("Gina", copy.Get("NAME").stringValue());
		assertEquals(2.5, copy.Get(3).dblValue());
		assertTrue(IDL.IsNull(copy.Get("CODE")));

		String json = "{\"rows\":[{\"ID\": 1,\"NAME\": \"Anna\",\"PRICE\": 1.5,\"AMOUNT\": 10.25,\"DATA\": \"AB\"},"
			+ "{\"ID\": 2,\"NAME\": null,\"PRICE\": null,\"AMOUNT\": null,\"DATA\": null}]}";
		assertEquals(json, rs.SaveToJSON());
		// a second call starts from the first row again
		assertEquals(json, rs.SaveToJSON());
		// quotes, backslashes and control characters of binary data are escaped
		assertEquals("{\"rows\":[{\"DATA\": \"\\\"\\\\\\u0001\"}]}", db.OpenRS("select X'225C01' DATA").SaveToJSON());
	}
}
