package com.melretor.is;

import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.idre.CBook;
import com.melretor.idre.CIDREObj;
import com.melretor.idre.CReport;
import com.melretor.idre.CRptBox;
import com.melretor.idre.CRptPage;
import com.melretor.idre.CRptSection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Loads a book from a report definition file. The format (sizes in points, from the top left
 * corner; colors #RRGGBB; styles numbered from 1 in the order they appear):
 * <pre>
 * &lt;book name="..."&gt;
 *   &lt;style font="Helvetica,B,10" color="#000000" back="#FFFFFF" border="#000000" align="left|center|right"/&gt;
 *   &lt;report name="R" table="IMDB table code"&gt;  or  &lt;report name="R" db="DB name" query="SELECT ..."&gt;
 *     &lt;group field="FIELD"/&gt;
 *     &lt;section type="header|detail|footer|groupheader|groupfooter" level="0" height="20"&gt;
 *       &lt;box left="0" top="0" width="100" height="20" style="1"&gt;
 *         &lt;span field="FIELD" style="1" mask="..." aggr="recno|count|sum|avg|min|max"/&gt;  or  &lt;span style="1"&gt;text&lt;/span&gt; (or text="...")
 *       &lt;/box&gt;
 *     &lt;/section&gt;
 *   &lt;/report&gt;
 *   &lt;page width="595" height="842"&gt;
 *     &lt;box left="30" top="60" width="535" height="740" report="R"/&gt;
 *     &lt;box ...&gt;&lt;span&gt;page text&lt;/span&gt;&lt;/box&gt;
 *   &lt;/page&gt;
 * &lt;/book&gt;
 * </pre>
 * A style's font is "name,styles,size" (styles: B bold, I italic, U underline, S strikeout).
 * A report reads the rows of an IMDB table or of a query on the application's database (db is
 * the name given to MainFrm.GetDBByName); the where clause of PrintReport filters the query.
 * Groups order the rows. The header is printed on the first row and the footer on the last, so a
 * span with aggr shows the aggregate of its field over the report there, or over the group in a
 * group section (level = group index from 0).
 */
public class XMLui
{
	/**
	 * Loads FileName (absolute, or relative to the application folder) in book.
	 * @param flMessages true to also write load errors in the DTT log.
	 * @return 0, or 1 file not found, 2 not well formed, 3 not a book, 4 wrong content.
	 */
	public static int LoadFromXML(CIDREObj book, IWebEntryPoint w, String FileName, boolean flMessages)
	{
		CBook b = book.Book;
		b.MainFrm = w;
		b.IMDB = w.getIMDB();
		b.DTTObj = w.getDTTObj();

		File f = new File(FileName);
		// A relative name is tried from the working directory first, then from the application
		// folder. An absolute name is never moved.
		if (!f.isAbsolute() && !f.exists())
			f = new File(w.getRealPath(), FileName);
		// A missing file also fails canRead, so both give code 1.
		if (!f.canRead())
			return Error(b, flMessages, 1, "Report file '" + FileName + "' not found");
		XMLDoc doc = new XMLDoc();
		// Set before Load so that it applies while parsing.
		doc.PreventXEE = true;
		try
		{
			doc.Load(f.getPath());
		}
		catch (Exception e)
		{
			return Error(b, flMessages, 2, "Report file '" + FileName + "' is not valid XML: " + e.getMessage());
		}
		XMLNode root = doc.GetRootNode();
		if (!root.Name().equals("book"))
			return Error(b, flMessages, 3, "Report file '" + FileName + "' is not a book definition");
		try
		{
			Load(b, root);
		}
		catch (Exception e)
		{
			return Error(b, flMessages, 4, "Report file '" + FileName + "': " + e.getMessage());
		}
		return 0;
	}

	private static int Error(CBook b, boolean flMessages, int Code, String Msg)
	{
		if (flMessages && b.DTTObj != null)
			b.DTTObj.AddMsg(1, "", 0, "XMLui.LoadFromXML", Msg);
		return Code;
	}

	private static float Num(XMLNode n, String Attr, float Def)
	{
		String s = n.GetAttribute(Attr);
		// Non-numeric text throws NumberFormatException. This runs inside Load, so LoadFromXML
		// returns 4 with that message.
		return s.length() == 0 ? Def : Float.parseFloat(s);
	}

	// "#RRGGBB" as 0x00BBGGRR, -1 when absent
	private static int Color(XMLNode n, String Attr)
	{
		String s = n.GetAttribute(Attr);
		if (s.length() == 0)
			return -1;
		int rgb = Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16);
		// The red and blue bytes are swapped: "#FF8000" becomes 0x0080FF. Bad hex throws and ends
		// in code 4.
		return ((rgb & 255) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 255);
	}

	private static void Load(CBook b, XMLNode root) throws Exception
	{
		b.Name = root.GetAttribute("name");

		ArrayList Styles = root.SelectNodes("style");
		VisAttrList vl = new VisAttrList();
		// One extra slot, because styles start at 1: the file's first style goes to index 1. Every
		// slot is first filled with an empty style.
		vl.set_Size(Styles.size() + 1);
		for (int i = 0; i < Styles.size(); i++)
		{
			XMLNode s = (XMLNode) Styles.get(i);
			VisAttrObj o = new VisAttrObj();
			String Font = s.GetAttribute("font");
			// Exactly three parts are needed. split drops trailing empty strings, so "Arial,B,"
			// falls back to the default, while "Arial,,10" is kept.
			if (Font.split(",").length != 3)
				Font = "Helvetica,,10";
			o.set_Font(1, Font);
			// A missing color becomes 0, that is black. back and border stay -1 when absent.
			o.set_Color(1, Math.max(Color(s, "color"), 0));
			o.set_Color(2, Color(s, "back"));
			o.set_Color(3, Color(s, "border"));
			// Border type 4 only when a border color is given, else 1.
			o.set_BorderType(1, s.GetAttribute("border").length() > 0 ? 4 : 1);
			String al = s.GetAttribute("align");
			// A missing or unknown align means left (1).
			o.set_Alignment(1, al.equals("center") ? 2 : al.equals("right") ? 3 : 1);
			o.set_Flags(0);
			o.set_Mask("");
			vl.set_VisualAttribute(i + 1, o);
		}
		b.VisualStyleList.set_VisualStyleList(vl);

		HashMap Reports = new HashMap();
		ArrayList rl = root.SelectNodes("report");
		for (int i = 0; i < rl.size(); i++)
		{
			XMLNode rn = (XMLNode) rl.get(i);
			CReport r = b.AddReport(rn.GetAttribute("name"));
			// A later report with the same name replaces the earlier one in this map, so page
			// boxes get the later one.
			Reports.put(r.Name, r);
			String Table = rn.GetAttribute("table");
			if (Table.length() > 0)
			{
				IMDBObj db = b.IMDB;
				// table wins over query when both are given. Without an IMDB every table name is
				// unknown.
				int t = (db != null) ? db.TblByCode(Table) : -1;
				if (t == -1)
					throw new Exception("report '" + r.Name + "': unknown IMDB table '" + Table + "'");
				r.SetIMDBSource(t);
			}
			else if (rn.HasAttribute("query"))
				r.SetDBSource(rn.GetAttribute("db"), rn.GetAttribute("query"));
			ArrayList gl = rn.SelectNodes("group");
			for (int g = 0; g < gl.size(); g++)
				if (r.AddGroup(((XMLNode) gl.get(g)).GetAttribute("field")) == -1)
					throw new Exception("report '" + r.Name + "': unknown group field '" + ((XMLNode) gl.get(g)).GetAttribute("field") + "'");
			ArrayList sl = rn.SelectNodes("section");
			for (int k = 0; k < sl.size(); k++)
			{
				XMLNode sn = (XMLNode) sl.get(k);
				String Type = sn.GetAttribute("type");
				// A missing or unknown type becomes a detail section.
				int tp = Type.equals("header") ? CRptSection.HEADER : Type.equals("footer") ? CRptSection.FOOTER
						: Type.equals("groupheader") ? CRptSection.GROUPHEADER : Type.equals("groupfooter") ? CRptSection.GROUPFOOTER
						: CRptSection.DETAIL;
				// A missing level is -1.
				CRptSection s = r.AddSection(tp, (int) Num(sn, "level", -1), Num(sn, "height", 0));
				ArrayList bl = sn.SelectNodes("box");
				for (int j = 0; j < bl.size(); j++)
				{
					XMLNode bn = (XMLNode) bl.get(j);
					LoadSpans(bn, s.AddBox(Num(bn, "left", 0), Num(bn, "top", 0), Num(bn, "width", 0), Num(bn, "height", 0), (int) Num(bn, "style", 0)));
				}
			}
		}

		// All reports are read before the pages, so a page box may name a report defined anywhere
		// in the file.
		ArrayList pl = root.SelectNodes("page");
		if (pl.size() == 0)
			throw new Exception("the book has no page");
		for (int i = 0; i < pl.size(); i++)
		{
			XMLNode pn = (XMLNode) pl.get(i);
			CRptPage p = b.AddPage(Num(pn, "width", 595), Num(pn, "height", 842));
			ArrayList bl = pn.SelectNodes("box");
			for (int j = 0; j < bl.size(); j++)
			{
				XMLNode bn = (XMLNode) bl.get(j);
				CRptBox box = p.AddBox(Num(bn, "left", 0), Num(bn, "top", 0), Num(bn, "width", 0), Num(bn, "height", 0), (int) Num(bn, "style", 0));
				String rep = bn.GetAttribute("report");
				if (rep.length() > 0)
				{
					// A box with a report gets no spans; its spans are ignored.
					box.Report = (CReport) Reports.get(rep);
					if (box.Report == null)
						throw new Exception("unknown report '" + rep + "'");
				}
				else
					LoadSpans(bn, box);
			}
		}
	}

	private static void LoadSpans(XMLNode bn, CRptBox box) throws Exception
	{
		ArrayList sl = bn.SelectNodes("span");
		for (int k = 0; k < sl.size(); k++)
		{
			XMLNode sn = (XMLNode) sl.get(k);
			String Field = sn.GetAttribute("field");
			// A text attribute wins over the element text, even when it is empty.
			String Text = sn.HasAttribute("text") ? sn.GetAttribute("text") : sn.GetNode().getTextContent();
			// A missing or unknown aggr gives -1. The others map by list position: recno 0, count
			// 1, sum 2, avg 3, min 4, max 5.
			int Aggr = Arrays.asList("recno", "count", "sum", "avg", "min", "max").indexOf(sn.GetAttribute("aggr"));
			if (box.AddSpan(Text, Field, (int) Num(sn, "style", 0), sn.GetAttribute("mask"), Aggr) == -1)
				throw new Exception("unknown field '" + Field + "'");
		}
	}
}
