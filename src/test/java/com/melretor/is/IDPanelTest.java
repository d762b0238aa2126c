/*
 * Drives the example Cities panel (pan:1:1) through RD3 XML messages. Each test checks both the
 * XML reply and the values held in the panel's query; with DbApp it also checks the rows written
 * to an H2 table. rd3 numbers each batch from a per-instance counter. The static builders produce
 * the toolbar command, cell change and QBE messages in the oid formats the server reads. Panel
 * opens the session and returns the panel object, so a test can change NumRows or field rules
 * between messages.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.example.ExampleApp;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

class IDPanelTest
{
	static final String PAN = "oid=\"pan:1:1\"";
	/**
	 * JUnit 5 creates a new test instance for each test method by default, so numbering restarts
	 * for every test.
	 */
	int num = 0;

	String rd3(WebTestServer.Browser b, String msgs) throws Exception
	{
		// The counter is pre-incremented, so the first batch of a test goes out as num="1".
		return b.post("/?WCI=RD3", "<root num=\"" + (++num) + "\">" + msgs + "</root>", "Content-Type", "application/xml").body();
	}

	static String cmd(String c)
	{
		return "<pantb " + PAN + " obn=\"" + c + "\"/>";
	}

	static String chg(int row, int fld, String v)
	{
		// The oid is row, then field, then the panel's 1:1. For example, chg(2, 0, "Lisboa") gives
		// <chg oid="val:2:0:1:1" par1="Lisboa"/>.
		return "<chg oid=\"val:" + row + ":" + fld + ":1:1\" par1=\"" + v + "\"/>";
	}

	static String qbe(int fld, String v)
	{
		// A QBE criterion names only a field, with no row.
		return "<qbeset oid=\"fld:" + fld + ":1:1\" par1=\"" + v + "\"/>";
	}

	static IDPanel Panel(WebTestServer srv, WebTestServer.Browser b) throws Exception
	{
		b.get("/");
		return (IDPanel)srv.EntryPoint(b.SessionId()).GetFormByIndex(ExampleApp.FRM_CITIES).Frames[1].Content;
	}

	// The example form's panel through the RD3 messages
	@Test
	void panelMessages() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			IDPanel p = Panel(srv, b);
			// With one row per page, the start reply carries row 0 (Rome) but no val:1:0.
			p.NumRows = 1;
			String r = rd3(b, "<start/>");
			assertTrue(r.contains("tot=\"3\"") && r.contains("id=\"val:0:0:1:1\" v=\"Rome\"") && !r.contains("val:1:0"), r);
			r = rd3(b, "<panscr " + PAN + " par1=\"1\"/>");
			assertTrue(r.contains("scr=\"1\"") && r.contains("id=\"val:1:0:1:1\" v=\"Paris\""), r);
			r = rd3(b, "<more " + PAN + "/>");
			assertTrue(r.contains("nr=\"2\"") && r.contains("id=\"val:2:0:1:1\" v=\"Lisbon\""), r);
			assertTrue(rd3(b, "<chgrow " + PAN + " par1=\"1\" par2=\"2\"/>").contains("act=\"2\""));

			rd3(b, chg(2, 0, "Lisboa") + cmd("update"));
			assertEquals("Lisboa", p.Queries[0].GetValue(2, 0).stringValue());
			// 51 characters exceed the 50 allowed, so the update is refused with an error on that
			// cell and the stored value stays Lisboa.
			r = rd3(b, chg(2, 0, "x".repeat(51)) + cmd("update"));
			assertTrue(r.contains("err=\"Il valore supera la lunghezza massima (50)\" id=\"val:2:0:1:1\""), r);
			assertEquals("Lisboa", p.Queries[0].GetValue(2, 0).stringValue());
			rd3(b, cmd("cancel"));

			// A click on field 0's caption sorts by it ascending (srt="0"), so Lisboa comes first.
			r = rd3(b, "<clk oid=\"fld:0:1:1\" par1=\"cap\"/>");
			assertTrue(r.contains("srt=\"0\"") && r.contains("id=\"val:0:0:1:1\" v=\"Lisboa\""), r);
			rd3(b, cmd("search"));
			// Criterion "Ita" on field 1 in search mode leaves one row, Rome.
			r = rd3(b, chg(0, 1, "Ita") + cmd("find"));
			assertTrue(r.contains("tot=\"1\"") && r.contains("v=\"Rome\"") && !r.contains("Paris"), r);
			assertTrue(rd3(b, "<qbeclall " + PAN + "/>").contains("tot=\"3\""));
			// Two multiple-select messages mark rows 0 and 2.
			r = rd3(b, "<panms " + PAN + " obn=\"0\" par1=\"-1\"/><panms " + PAN + " obn=\"2\" par1=\"-1\"/>");
			assertTrue(r.contains("sel=\"0,2\""), r);

			String file = "--XB\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\nHELLO\r\n--XB--\r\n";
			r = b.post("/?WCI=Upload&WCE=fld:1:1:1", file, "Content-Type", "multipart/form-data; boundary=XB").body();
			// The uploaded bytes come back to the client base64 encoded as the value of row 0,
			// field 1.
			assertTrue(r.contains("<chg id=\"val:0:1:1:1\" v=\"SEVMTE8=\"/>"), r);
			assertEquals("HELLO", new String((byte[])p.Queries[0].GetValue(0, 1).Value));
		}
	}

	// QBE criteria on two fields applied together, sorting both ways, paging, multiple selection and delete
	@Test
	void panelRules() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			IDPanel p = Panel(srv, b);
			rd3(b, "<start/>");
			// The criteria on field 0 and field 1, sent together, narrow the three cities to one.
			assertTrue(rd3(b, qbe(0, "p") + qbe(1, "F*")).contains("tot=\"1\""));
			assertTrue(rd3(b, qbe(1, "x")).contains("tot=\"0\""));
			rd3(b, "<qbeclall " + PAN + "/>");

			rd3(b, "<clk oid=\"fld:1:1:1\" par1=\"cap\"/>");
			// A second click on the same caption reverses the order (srt="-1"): Portugal first,
			// France last.
			String r = rd3(b, "<clk oid=\"fld:1:1:1\" par1=\"cap\"/>");
			assertTrue(r.contains("srt=\"-1\"") && r.contains("id=\"val:0:1:1:1\" v=\"Portugal\"") && r.contains("id=\"val:2:1:1:1\" v=\"France\""), r);

			p.NumRows = 1;
			// With one row per page, asking for page 3 makes row 2 active and scrolls to it.
			r = rd3(b, "<panpg oid=\"3\" obn=\"pan:1:1\"/>");
			assertTrue(r.contains("act=\"2\" id=\"pan:1:1\" nr=\"1\" scr=\"2\""), r);
			assertTrue(rd3(b, cmd("prevpage")).contains("act=\"1\" id=\"pan:1:1\" scr=\"1\""));
			assertTrue(rd3(b, "<panscr " + PAN + " par1=\"0\"/>").contains("act=\"0\""));

			// obn -1 with par1 -1 selects every row; obn 1 with par1 0 then clears only row 1.
			assertTrue(rd3(b, "<panms " + PAN + " obn=\"-1\" par1=\"-1\"/>").contains("sel=\"0,1,2\""));
			assertTrue(rd3(b, "<panms " + PAN + " obn=\"1\" par1=\"0\"/>").contains("sel=\"0,2\""));
			r = rd3(b, cmd("delete"));
			// Delete removes the two selected rows, leaving Rome, and empties the selection.
			assertTrue(r.contains("tot=\"1\"") && r.contains("v=\"Rome\"") && r.contains("sel=\"\""), r);

			// Field checks: a value is needed, a number must be one; a new row is added by update
			p.Fields[0].Optional = false;
			p.Fields[1].DataType = IDVariant.INTEGER;
			rd3(b, cmd("new"));
			r = rd3(b, chg(1, 1, "abc") + cmd("update"));
			assertTrue(r.contains("err=\"E' necessario inserire un valore\" id=\"val:1:0:1:1\"") && r.contains("err=\"Valore non valido\""), r);
			// After the failed checks the new row is not stored, so the query still has one row.
			assertEquals(1, p.Queries[0].RowCount());
			r = rd3(b, chg(1, 0, "Oslo") + chg(1, 1, "47") + cmd("update"));
			assertTrue(r.contains("tot=\"2\"") && r.contains("err=\"\""), r);
			assertEquals("Oslo", p.Queries[0].GetValue(1, 0).stringValue());
		}
	}

	/**
	 * The example form with its panel over a database query (NAME, ID of table T).
	 */
	public static class DbApp extends ExampleApp
	{
		/**
		 * Every form index gets the Cities form, with the first query of its panel reading from an
		 * H2 in-memory table instead of its built-in data. DB_CLOSE_DELAY=-1 keeps the database
		 * alive after its connections close, so the test can reopen it by URL. TableName tells the
		 * query which table updates and deletes are written to.
		 */
		public WebForm CreateFormByIndex(int FormIdx)
		{
			try {
				IDConnection db = new IDConnection();
				db.Open("driver=org.h2.Driver\nurl=jdbc:h2:mem:idpanel;DB_CLOSE_DELAY=-1", "sa", "", null);
				db.Execute("create table T (ID int primary key, NAME varchar(20))");
				db.Execute("insert into T values (1, 'One'), (2, 'Two')");
				WebForm f = new CitiesForm(this);
				PQuery q = ((IDPanel)f.Frames[1].Content).Queries[0];
				q.IMDB = null;
				q.RS = db.OpenRS("select NAME, ID from T order by ID");
				q.DB = db;
				q.TableName = "T";
				return f;
			} catch (Exception e) {
				// Checked exceptions from opening the database are rethrown unchecked, since the
				// override cannot declare them.
				throw new RuntimeException(e);
			}
		}
	}

	// A database query: update and delete are written to its table
	@Test
	void panelOverQuery() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(DbApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			assertTrue(rd3(b, "<start/>").contains("v=\"Two\""));
			// Row 1 (ID 2) is renamed to Due; next, row 0 (ID 1) is made active and deleted, so
			// one row remains: 2 Due.
			rd3(b, chg(1, 0, "Due") + cmd("update"));
			rd3(b, "<chgrow " + PAN + " par1=\"0\" par2=\"0\"/>" + cmd("delete"));
			// A new JDBC connection with the same URL reaches the same in-memory database, so the
			// check reads what the panel wrote.
			try (Connection c = DriverManager.getConnection("jdbc:h2:mem:idpanel", "sa", "");
				ResultSet rs = c.createStatement().executeQuery("select ID, NAME from T")) {
				assertTrue(rs.next());
				assertEquals("2 Due", rs.getInt(1) + " " + rs.getString(2));
				assertFalse(rs.next());
			}
		}
	}
}
