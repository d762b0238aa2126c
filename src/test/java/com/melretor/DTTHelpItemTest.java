/*
 * Checks two snapshot paths: a DTTHelpItem written into an XML element by TakeSnapshot and read
 * back by LoadSnapshot keeps its position, size, delay, text and hide flag, and a help page
 * recorded during a DTTEngine session is stored by EndSession as a blob in DTTSessions, then
 * loaded into a second engine from a file and rendered unchanged to an entry point's output.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.is.WebEntryPoint;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DTTHelpItemTest {

	@Test
	void snapshotRoundTrip() throws Exception {
		// The document is only a container; the reading side finds the item's element anywhere
		// under top by the name passed to TakeSnapshot.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element top = doc.createElement("Help");
		doc.appendChild(top);
		DTTHelpItem src = new DTTHelpItem();
		src.x = 10; src.y = 20; src.w = 300; src.h = 40;
		// Text holds '<' so the round trip also shows markup characters come back as plain text.
		src.Delay = 1.5; src.Text = "Hello <b>"; src.Hide = true;
		src.TakeSnapshot(doc, top, "Item1");

		DTTHelpItem dst = new DTTHelpItem();
		dst.LoadSnapshot((Element) top.getElementsByTagName("Item1").item(0));
		assertEquals(10, dst.x);
		assertEquals(20, dst.y);
		assertEquals(300, dst.w);
		assertEquals(40, dst.h);
		assertEquals(1.5, dst.Delay);
		assertEquals("Hello <b>", dst.Text);
		assertTrue(dst.Hide);
	}

	/** The page a recorded request sent comes back unchanged from the session's snapshot */
	@Test
	void helpPageSurvivesTheSessionSnapshot(@TempDir Path dir) throws Exception {
		IDConnection db = new IDConnection();
		// A SQLite file in the temporary folder, with one session row whose snapshot starts null;
		// the test expects EndSession to fill that column for SessionID 1.
		db.Open("driver=org.sqlite.JDBC\nurl=jdbc:sqlite:" + dir.resolve("dtt.db"), "", "", null);
		db.Execute("create table DTTSessions (SessID integer, SessSnapshot blob)");
		db.Execute("insert into DTTSessions values (1, null)");
		DTTEngine rec = new DTTEngine();
		rec.DB = db;
		rec.SessionID = 1;
		rec.RecordRunning = true;
		// A CDATA section with line breaks sits inside the page, and it must survive being stored
		// inside the XML snapshot, since the final assert compares it character for character.
		String page = "<script>//<![CDATA[\nx = 1;\n//]]></script>";
		rec.SetHelpSrc(page);
		rec.EndSession(null);

		ResultSet rs = db.getConnection().createStatement().executeQuery("select SessSnapshot from DTTSessions");
		rs.next();
		Path snap = Files.write(dir.resolve("snap.xml"), rs.getBytes(1));
		rs.close();
		DTTEngine shown = new DTTEngine();
		shown.LoadSnapshot(snap.toString());
		// SnapshotLoaded is set by hand after LoadSnapshot, and RenderHelp for "1" must then write
		// exactly the recorded page to w.Out.
		shown.SnapshotLoaded = true;
		WebEntryPoint w = new WebEntryPoint();
		StringWriter out = new StringWriter();
		w.Out = new PrintWriter(out);
		shown.RenderHelp(w, "1");
		assertEquals(page, out.toString());
		db.Close(true);
	}
}
