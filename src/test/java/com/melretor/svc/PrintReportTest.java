/*
 * Prints reports through WebEntryPoint.PrintReport against an in-memory H2 database that App
 * creates for each test, and reads the PDF back as text or as raw bytes. App names the database
 * after the test's temp folder, so tests don't share rows, and resolves only the name "Main".
 * PrintReport returns the PDF path under the temp path, 1 for an absent definition file, and no
 * value for a .rpt file.
 */
package com.melretor.svc;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDBObject;
import com.melretor.IDVariant;
import com.melretor.idre.ReportTest;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintReportTest
{
	/** A service application with its database "Main" (H2) holding ITEMS */
	static class App extends WebEntryPoint
	{
		IDBObject Main = new IDBObject();

		App(Path temp) throws Exception
		{
			// Lets the relative WEB-INF/reports path resolve inside the source webapp.
			RealPath = "src/main/webapp";
			set_TempPath(temp.toString());
			Main.GetDB().Open("url=jdbc:h2:mem:" + temp.getFileName(), "sa", "", null);
			Main.GetDB().Execute("create table ITEMS (CODE varchar(10), NAME varchar(40), AMOUNT decimal(10,2), PIC varbinary(10000))");
			Main.GetDB().Execute("insert into ITEMS values ('A1', 'Anchor', 12.50, null), ('B2', 'Bell', 3.00, null), ('C3', 'Compass', 40.25, null)");
		}

		/**
		 * Report definitions name their database, as db='Main' does; any other name resolves to
		 * null.
		 */
		@Override
		public IDBObject GetDBObjByName(String Name)
		{
			return Name.equals("Main") ? Main : null;
		}
	}

	/** The shipped sample over three rows, the where clause keeping two */
	@Test
	void printsTheSampleDefinition(@TempDir Path temp) throws Exception
	{
		App w = new App(temp);
		// The where clause keeps Anchor 12.50 and Compass 40.25 and drops Bell 3.00; the total
		// 12.50 + 40.25 = 52.75 prints with a decimal comma.
		IDVariant res = w.PrintReport("WEB-INF/reports/Sample.XML", "AMOUNT > 10");
		assertTrue(res.stringValue().startsWith(temp.toString()), res.stringValue());
		String text = ReportTest.PdfText(res.stringValue());
		assertTrue(text.matches("(?s).*Items.*Code\\s+Name\\s+Amount.*A1\\s+Anchor\\s+12,50.*C3\\s+Compass\\s+40,25.*Total\\s+52,75.*"), text);
		assertFalse(text.contains("Bell"), text);
		// The PDF is registered among the entry point's temp files.
		assertTrue(w.GetTempFiles().contains(res.stringValue()));

		assertEquals(1, w.PrintReport(temp.resolve("None.XML").toString()).intValue());
		assertEquals(IDVariant.IDVariantNone, w.PrintReport("WEB-INF/reports/Sample.rpt").Type);
	}

	/** A blob image reached with no book frame (null OBook): drawn, not printed as its file name */
	@Test
	void blobImageWithoutBookFrame(@TempDir Path temp) throws Exception
	{
		App w = new App(temp);
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(4, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		// The stored blob is this literal prefix followed by the PNG, so a correct print draws the
		// image and shows no "BLOB" text.
		blob.write("BLOBpng\0\0\0\0\0\0\0\0\0".getBytes());
		javax.imageio.ImageIO.write(img, "png", blob);
		PreparedStatement ps = w.Main.GetDB().getConnection().prepareStatement("update ITEMS set PIC = ? where CODE = 'B2'");
		ps.setBytes(1, blob.toByteArray());
		ps.executeUpdate();
		Path def = temp.resolve("Pic.xml");
		// No frame holds this book, so the span's image is drawn with no OBook.
		Files.writeString(def, "<book><report name='R' db='Main' query='SELECT CODE, PIC FROM ITEMS'><section type='detail' height='30'>"
				+ "<box width='60' height='30'><span field='PIC'/></box></section></report>"
				+ "<page><box width='100' height='700' report='R'/></page></book>");
		IDVariant res = w.PrintReport(def.toString(), "CODE = 'B2'");
		// ISO-8859-1 maps each byte to one char, so PDF operators can be searched as text; an
		// image XObject and a Do operator show the picture was drawn.
		String pdf = Files.readString(Path.of(res.stringValue()), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(pdf.contains("/Subtype /Image") && pdf.contains(" Do"), pdf);
		assertFalse(ReportTest.PdfText(res.stringValue()).contains("BLOB"));
	}
}
