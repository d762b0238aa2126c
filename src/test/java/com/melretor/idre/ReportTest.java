/*
 * Tests the report engine at several levels: a whole book over an in-memory table printed to PDF
 * and read back as text, and the SortRS comparator over a JDBC row set. It also covers group break
 * detection at a saved reader position, font width measurement, and the operators written into a
 * PDF content stream. PdfText reads a generated file with PDFBox in the order its text was
 * written, so assertions follow content order rather than page layout.
 */
package com.melretor.idre;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDConnection;
import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.idre.pdf.PdfCollectionElem;
import com.melretor.idre.pdf.PdfDocument;
import com.melretor.idre.pdf.PdfFont;
import com.melretor.idre.pdf.PdfGraphics;
import com.melretor.is.XMLui;
import com.melretor.svc.WebEntryPoint;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ReportTest
{
	/** The text of a pdf file, read by PDFBox in content order (not sorted by position) */
	public static String PdfText(String File) throws Exception
	{
		// The try-with-resources closes the PDDocument once the text has been read.
		try (PDDocument doc = Loader.loadPDF(new java.io.File(File)))
		{
			PDFTextStripper stripper = new PDFTextStripper();
			// Turning off position sorting keeps the order of the content stream, which the book
			// test's expected string depends on.
			stripper.setSortByPosition(false);
			return stripper.getText(doc);
		}
	}

	/** A book over an IMDB table, grouped, with group and report aggregates (a count needs no field) and a value list */
	@Test
	void imdbReportWithGroupsAggregatesAndValueList(@TempDir Path temp) throws Exception
	{
		// Temporary output goes under the JUnit folder, which JUnit removes after the test.
		WebEntryPoint w = new WebEntryPoint();
		w.set_TempPath(temp.toString());
		w.IMDB = new IMDBObj();
		int t = w.IMDB.AddTable("ORDERS");
		w.IMDB.AddField(t, "CAT", IDVariant.STRING, 5, 0);
		w.IMDB.AddField(t, "ITEM", IDVariant.STRING, 20, 0);
		w.IMDB.AddField(t, "QTY", IDVariant.INTEGER, 0, 0);
		// The rows are added with their categories in the order B, A, B, A. The expected text
		// starts with group A, so the book orders by the group field while detail rows within a
		// group keep their order of insertion.
		String[] rows = { "B,x,1", "A,y,2", "B,z,3", "A,w,4" };
		for (String r : rows)
		{
			w.IMDB.TblAddNew(t, 0);
			for (int f = 0; f < 3; f++)
				w.IMDB.set_Value(t, f, 0, f < 2 ? new IDVariant(r.split(",")[f]) : new IDVariant(Long.parseLong(r.split(",")[f])));
		}
		Path def = temp.resolve("Orders.XML");
		// The definition groups on CAT, with a header and footer for each group and a report
		// footer. The count aggregate names no field, while sum and max name QTY.
		Files.writeString(def, "<book><style/><report name='R' table='ORDERS'><group field='CAT'/>"
				+ "<section type='groupheader' level='0' height='14'><box width='200' height='14'><span field='CAT' style='1'/></box></section>"
				+ "<section type='detail' height='14'><box width='200' height='14'><span field='ITEM'/><span text=' '/><span field='QTY'/></box></section>"
				+ "<section type='groupfooter' level='0' height='14'><box width='200' height='14'><span text='n='/><span aggr='count'/>"
				+ "<span text=' sum='/><span field='QTY' aggr='sum'/></box></section>"
				+ "<section type='footer' height='14'><box width='200' height='14'><span text='max='/><span field='QTY' aggr='max'/></box></section>"
				+ "</report><page><box left='20' top='20' width='300' height='700' report='R'/></page></book>");
		CIDREObj book = new CIDREObj(null);
		assertEquals(0, XMLui.LoadFromXML(book, w, def.toString(), true));
		// The value list maps the stored value A to the caption Alpha, so the A header prints as
		// "A - Alpha", while B, with no entry, prints as plain B.
		book.SetSpanValueListItem(0, "Alpha", "", new IDVariant("A"), "", "", 0);
		book.Book.VisualStyleList.set_Flags(1, 0x20000);
		book.PrintBook(1, -1);
		String text = PdfText(book.OutputFileName()).replaceAll("\\s+", " ").trim();
		// Group A holds 2 and 4, so n=2 and sum=6; group B holds 1 and 3, so n=2 and sum=4; the
		// report maximum over all rows is 4.
		assertEquals("A - Alpha y 2 w 4 n=2 sum=6 B x 1 z 3 n=2 sum=4 max=4", text);
	}

	/** SortRS: row indexes by several columns, null first, descending where asked */
	@Test
	void sortRSOrdersRowIndexes() throws Exception
	{
		IDConnection db = new IDConnection();
		db.Open("url=jdbc:h2:mem:sortrs", "sa", "", null);
		IDCachedRowSet rs = db.OpenRS("select * from (values ('b', 1), (null, 2), ('a', 2), ('c', 1)) T(NAME, N)");
		Integer[] r = { 1, 2, 3, 4 };
		// The keys are column 2 (N) with flag false, which sorts descending, then column 1 (NAME)
		// with flag true, which sorts ascending. Rows 2 and 3 have N=2 and come first, the null
		// NAME of row 2 before 'a'. Rows 1 ('b') and 4 ('c') with N=1 follow, giving [2, 3, 1, 4].
		Arrays.sort(r, new SortRS(new int[] { 2, 1 }, new boolean[] { false, true }, 2, rs));
		assertEquals("[2, 3, 1, 4]", Arrays.toString(r));
	}

	/** Group breaks at a reader's saved position do not depend on where the shared cursor is */
	@Test
	void groupTimeAtSavedPosition()
	{
		String[] cat = { "A", "A", "B" };
		// The reader's value depends only on iAbsolutePosition, so whatever position is set
		// decides which category GetFieldValue returns.
		CDSEBase d = new CDSEBase()
		{
			public int GetFldIdx(String n) { return 1; }
			public int RecordCount() { return 3; }
			public int ColumnCount() { return 1; }
			public boolean IsEof() { return iAbsolutePosition > 3; }
			public void GetFieldValue(IDVariant ris, int f) { ris.set(new IDVariant(cat[iAbsolutePosition - 1])); }
		};
		d.AddGroup("CAT");
		d.Open();
		// The shared cursor is left past the end, so the result can only come from the
		// ActualPosition in the state passed in.
		d.SetCurrentPosition(4);
		ADSEState st = new ADSEState();
		st.ActualPosition = 2;
		// Position 2 is the last A row before B, and the check is true there. At 4, past the three
		// rows, it is false.
		assertTrue(d.IsMyGroupTime(0, false, st));
		st.ActualPosition = 4;
		assertFalse(d.IsMyGroupTime(0, false, st));
	}

	/** MyFont: unset spacing and scale (-1) measure as none; set ones widen or narrow */
	@Test
	void fontWidths()
	{
		CPEBase pe = new CPEBase(null);
		MyFont f = new MyFont("Arial,,7", false, false);
		java.util.ArrayList pos = new java.util.ArrayList();
		f.GetCharacterPlacement("a b", 3, pos, pe);
		// The placements are given per character, and with no spacing the width is their sum: 14 +
		// 7 + 14 = 35.
		assertEquals("[14, 7, 14]", pos.toString());
		assertEquals(35, f.GetStringWidth("a b", pe));
		f.LetterSpacing = f.WordSpacing = 100;
		f.HorizontalScale = 50;
		// With letter and word spacing at 100 and the scale at 50, the width falls from 35 to 30:
		// halving the scale outweighs the added spacing.
		assertEquals(30, f.GetStringWidth("a b", pe));
	}

	/** Content streams: beziers, one aligned character, text at the rectangle cursor, setters after a fill pattern, cp1252 strings */
	@Test
	void pdfContent() throws Exception
	{
		PdfDocument doc = new PdfDocument();
		PdfGraphics gr = doc.AddPage(100, 100);
		PdfFont f = doc.AddFont(PdfFont.getFont("Helvetica", false, false), 10);
		// A bezier writes a move to its first point, then one curve operator with the other three
		// points; the s that follows closes and strokes the path.
		gr.AddBezier(1, 2, 3, 4, 5, 6, 7, 8);
		gr.AddText("7", 10, 10, -1, 10, -1, f.ID, false, false, 20.0);
		gr.AddRectangle(10, 20, 30, 40);
		// Passing -1 for both coordinates places the text from the rectangle just added, so the
		// stream holds a Td to 10, 50 and no cm transform.
		gr.AddText("x", -1, -1, -1, 10, -1, f.ID);
		gr.SetFillPattern(new com.melretor.idre.pdf.PdfDictionary());
		gr.SetFillColor(0, 0, 255);
		// The fill colour set inside the pattern goes into the pattern. After CloseFillPattern the
		// page stream restores the graphics state with Q. The second SetFillColor is then written
		// as 0.00 0.00 1.00 rg, with 255 scaled to 1.00.
		gr.CloseFillPattern();
		gr.SetFillColor(0, 0, 255);
		gr.FormatObject();
		String c = new String(gr.Data, 0, gr.DataSize, "cp1252");
		assertTrue(c.startsWith("1.00 2.00 m\n3.00 4.00 5.00 6.00 7.00 8.00 c\ns\n"), c);
		// The aligned single character must not produce a Tc character-spacing operator with any
		// value other than 0.
		assertTrue(c.contains("(7)Tj") && !c.matches("(?s).*[^\n0]+ Tc.*"), c);
		assertTrue(c.contains("BT\n10.00 50.00 Td\n(x)Tj") && !c.contains(" cm"), c);
		assertTrue(c.endsWith("Q\n0.00 0.00 1.00 rg"), c);

		PdfCollectionElem e = new PdfCollectionElem();
		// WriteData encodes the string as cp1252, so à and € each come out as a single byte.
		e.SetData("(Città €)");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		e.WriteData(out);
		assertArrayEquals("(Città €)".getBytes(Charset.forName("cp1252")), out.toByteArray());
	}
}
