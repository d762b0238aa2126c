/*
 * Prints a report through a bare WebEntryPoint with no servlet. An H2 in-memory table ITEMS feeds
 * the Sample.XML definition. PrintReport writes a PDF under the temp path and sets a new-window
 * redirect to it. AddPDFPrint then queues that file, and RenderPDFPrints writes the client script
 * call and empties the queue.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDBObject;
import com.melretor.IDVariant;
import com.melretor.idre.ReportTest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintReportTest
{
	/** An application prints the sample definition (its where clause reaching the report) and sends the PDF to the client's printer */
	@Test
	void printReportThenPDFPrint(@TempDir Path temp) throws Exception
	{
		IDBObject Main = new IDBObject();
		Main.GetDB().Open("url=jdbc:h2:mem:w20", "sa", "", null);
		Main.GetDB().Execute("create table ITEMS (CODE varchar(10), NAME varchar(40), AMOUNT decimal(10,2))");
		Main.GetDB().Execute("insert into ITEMS values ('A1', 'Anchor', 12.50), ('B2', 'Bell', 3.00), ('C3', 'Compass', 40.25)");
		// The anonymous subclass returns Main for any name, so the report's database lookup
		// reaches the H2 table.
		WebEntryPoint w = new WebEntryPoint()
		{
			@Override
			public IDBObject GetDBObjByName(String Name)
			{
				return Main;
			}
		};
		// The relative path is resolved against the working directory of the test run.
		w.RealPath = "src/main/webapp";
		w.set_TempPath(temp.toString());

		// The where clause drops B2, so Bell must be missing from the PDF text while Anchor is
		// present.
		IDVariant res = w.PrintReport("WEB-INF/reports/Sample.XML", "CODE <> 'B2'", "", "", "", true);
		String text = ReportTest.PdfText(res.stringValue());
		assertTrue(text.contains("Anchor") && !text.contains("Bell"), text);
		// The redirect is a temp/RPT<digits>.pdf path relative to the webapp, opened in a new
		// window.
		assertTrue(w.RedirectTo().stringValue().matches("temp/RPT\\d+\\.pdf") && w.RedirectNewWindow());

		w.AddPDFPrint(w.RedirectTo().stringValue(), "Items", 1, -1, true, false, false);
		StringWriter out = new StringWriter();
		w.Out = new PrintWriter(out);
		w.RenderPDFPrints();
		w.Out.flush();
		// Seven arguments go into AddPDFPrint, but only six appear in the rendered PrintPDF call.
		assertEquals("PrintPDF('" + w.RedirectTo().stringValue() + "','Items',1,-1,true,false);", out.toString());
		assertTrue(w.PDFPrints.isEmpty());
	}
}
