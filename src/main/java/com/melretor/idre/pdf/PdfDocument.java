package com.melretor.idre.pdf;

import com.melretor.idre.pdf.images.PdfImage;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
	A pdf 1.4 document: the list of its objects (numbered from 1), the page tree and the
	resources the pages use (/F<ID> fonts, /GS<ID> graphic states, /Image<ID> images,
	/P<ID> patterns). Save writes the objects, the xref table and the trailer.
*/
public class PdfDocument implements Serializable
{
	// Number of bytes of a line end in the content streams ("\n")
	public static final int EOL_LEN = 1;

	ArrayList Objects = new ArrayList();
	PdfDictionary Catalog;
	PdfDictionary Pages;
	PdfArray Kids;
	PdfDictionary Info;

	public PdfDictionary CurrPage = null;
	public PdfFont CurrFont = null;
	public double CurrFontHeight = 10;
	public ArrayList ExtGStates = new ArrayList();

	public PdfDocument()
	{
		Catalog = new PdfDictionary();
		Pages = new PdfDictionary();
		Info = new PdfDictionary();
		// Catalog, Pages and Info are added first, so they get IDs 1, 2 and 3, and Pages.ID is
		// valid for the reference below.
		AddChild(Catalog);
		AddChild(Pages);
		AddChild(Info);
		// Kids is never added as a child: it is written inline in the Pages dictionary and has no
		// ID.
		Kids = new PdfArray();
		Catalog.Add("/Type", "/Catalog");
		Catalog.Add("/Pages", Pages.ID + " 0 R");
		Pages.Add("/Type", "/Pages");
		Pages.Add("/Kids", Kids);
		Pages.Add("/Count", 0);
		Info.Add("/Producer", "(" + PdfObject.AdaptString("IDRE pdf writer") + ")");
		Info.Add("/CreationDate", "(D:" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ")");
	}

	// Adds an object to the document, giving it the next ID
	public PdfObject AddChild(PdfObject o)
	{
		Objects.add(o);
		// IDs are 1-based list positions, so object n sits at index n - 1, which GetObjectByID
		// relies on.
		o.ID = Objects.size();
		o.Doc = this;
		return o;
	}

	public PdfObject GetObjectByID(int ID)
	{
		// Out-of-range IDs give null, including 0, the ID of an object not yet added.
		return (ID >= 1 && ID <= Objects.size()) ? (PdfObject) Objects.get(ID - 1) : null;
	}

	// Adds a new page (size in points) and returns the graphics of its content
	public PdfGraphics AddPage(float Width, float Height)
	{
		PdfDictionary Page = new PdfDictionary();
		AddChild(Page);
		PdfGraphics gr = new PdfGraphics();
		AddChild(gr);
		gr.ParentPage = Page;
		PdfArray box = new PdfArray();
		box.Add(0);
		box.Add(0);
		box.Add(Width);
		box.Add(Height);
		Page.Add("/Type", "/Page");
		Page.Add("/Parent", Pages.ID + " 0 R");
		Page.Add("/MediaBox", box);
		// Every page gets its own empty resource dictionary, which AddToResource fills.
		Page.Add("/Resources", new PdfDictionary());
		Page.Add("/Contents", gr.ID + " 0 R");
		Kids.Add(Page.ID + " 0 R");
		// /Count is kept equal to the number of kids, e.g. 3 after the third page.
		Pages.Get("/Count").SetData(Kids.Elems.size());
		AddToResource(Page, "/ProcSet", "/PDF");
		CurrPage = Page;
		return gr;
	}

	// Registers a font in the document (once) and makes it the current one
	public PdfFont AddFont(PdfFont Font, double Height)
	{
		// A font already in this document is not added twice. A font from another document, or one
		// detached by Reset, is added again with a new ID.
		if (Font.Doc != this)
			AddChild(Font);
		CurrFont = Font;
		CurrFontHeight = Height;
		return Font;
	}

	// Adds Obj to the resource dictionary ResType (/Font, /ExtGState, /XObject, /Pattern) of a page
	public void AddToResource(PdfDictionary Page, String ResType, String Name, PdfObject Obj)
	{
		// Obj gets its ID on first use, so an image made by AddImage enters the document only when
		// a page uses it.
		if (Obj.Doc != this)
			AddChild(Obj);
		// Page must come from AddPage, which always sets /Resources to a dictionary.
		PdfDictionary res = (PdfDictionary) Page.Get("/Resources").Value;
		PdfCollectionElem el = res.Get(ResType);
		// Add returns the new element, so el then holds the fresh sub-dictionary. Adding the same
		// Name again replaces its reference.
		if (el == null)
			el = res.Add(ResType, new PdfDictionary());
		((PdfDictionary) el.Value).Add(Name, Obj.ID + " 0 R");
	}

	// Adds a name to the array resource ResType (/ProcSet) of a page
	public void AddToResource(PdfDictionary Page, String ResType, String Name)
	{
		PdfDictionary res = (PdfDictionary) Page.Get("/Resources").Value;
		PdfCollectionElem el = res.Get(ResType);
		if (el == null)
			el = res.Add(ResType, new PdfArray());
		PdfArray ar = (PdfArray) el.Value;
		// A name is listed once, however many times it is added.
		if (!ar.Contains(Name))
			ar.Add(Name);
	}

	// Returns the graphic state already made for this alpha, if any
	public PdfDictionary GetExtGS(double Alpha)
	{
		for (int i = 0; i < ExtGStates.size(); i++)
		{
			PdfDictionary gs = (PdfDictionary) ExtGStates.get(i);
			PdfCollectionElem el = gs.Get("/ca");
			// Alphas are compared after rounding to float, so alphas that differ only beyond float
			// precision share one state. This method never adds a state to ExtGStates.
			if (el != null && el.floatValue() == (float) Alpha)
				return gs;
		}
		return null;
	}

	// Makes an image object from the bytes of an image file (the document adds it when a page uses it)
	public static PdfImage AddImage(byte[] Buf, int Len) throws IOException
	{
		return PdfImage.FromBytes(Buf, Len);
	}

	// Writes the document in a file
	public void Save(String FileName) throws IOException
	{
		// Content streams add their fonts to the page resources when formatted, so every
		// object is formatted once before any is written
		for (int i = 0; i < Objects.size(); i++)
			((PdfObject) Objects.get(i)).FormatObject();

		// Offsets must be exact byte positions for the xref table. All text goes through Write in
		// ISO-8859-1, one byte per char, so out.size() matches what was written.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The second comment line of high bytes marks the file as holding binary data.
		Write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		long[] Offsets = new long[Objects.size()];
		for (int i = 0; i < Objects.size(); i++)
		{
			PdfObject o = (PdfObject) Objects.get(i);
			// Offsets[i] belongs to object ID i + 1, because IDs are list positions.
			Offsets[i] = out.size();
			Write(out, o.ID + " 0 obj\n");
			// A stream object is written as its dictionary (formatted above), then the stream
			// bytes. An empty stream puts nothing between the keywords. Any other object writes
			// the Data set by its FormatObject.
			if (o.HasStream)
			{
				out.write(o.Dict.Data, 0, o.Dict.DataSize);
				Write(out, "\nstream\n");
				if (o.DataSize > 0)
					out.write(o.Data, 0, o.DataSize);
				Write(out, "\nendstream");
			}
			else
				out.write(o.Data, 0, o.DataSize);
			Write(out, "\nendobj\n");
		}
		long xref = out.size();
		// Entry 0 is the head of the free list, so the table has Objects.size() + 1 entries, e.g.
		// "0 6" for five objects. Each entry is exactly 20 bytes: a 10-digit offset, a space, a
		// 5-digit generation, a space, n, a space and a newline.
		Write(out, "xref\n0 " + (Objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < Offsets.length; i++)
			Write(out, String.format("%010d 00000 n \n", Offsets[i]));
		// /Size counts entry 0 too. startxref gives the offset of the xref keyword.
		Write(out, "trailer\n<<\n/Size " + (Objects.size() + 1) + "\n/Root " + Catalog.ID + " 0 R\n/Info " + Info.ID
				+ " 0 R\n>>\nstartxref\n" + xref + "\n%%EOF\n");

		// The whole file is built in memory first, so a failure while formatting or building never
		// opens the file. The file is closed even if writing fails.
		FileOutputStream f = new FileOutputStream(FileName);
		try
		{
			out.writeTo(f);
		}
		finally
		{
			f.close();
		}
	}

	private static void Write(ByteArrayOutputStream out, String s)
	{
		// ISO-8859-1 writes chars 0..255 as one byte each, keeping byte counts equal to char
		// counts.
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}
}
