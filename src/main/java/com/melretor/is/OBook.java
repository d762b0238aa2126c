package com.melretor.is;

import com.melretor.XMLNode;
import com.melretor.idre.ARptBox;
import com.melretor.idre.ARptSpan;
import com.melretor.idre.CIDREObj;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A book frame of a form (or its report preview, FrIndex -1): BookObj is the report object it
 * shows. The preview shows the pages laid out by the last print of BookObj (BookObj.PrintBook),
 * one at a time: CurPage. Each page is sent once ("ppg" with its "box" and "spn" elements) and kept
 * by the client until RD3ResetPageCache.
 */
public class OBook extends WebFrame implements Serializable
{
	public CIDREObj BookObj = null;
	// Page shown by the preview (1-based)
	public int CurPage = 1;
	// Pages sent to the client
	private HashSet<Integer> RD3Pages = new HashSet<Integer>();
	private LinkedHashMap<String, String> RD3Sent = new LinkedHashMap<String, String>();

	public OBook(WebForm Form)
	{
		Parent = Form;
	}

	public String GetRD3Ident()
	{
		return "book" + RD3Suffix();
	}

	private String RD3Suffix()
	{
		// Gives ":<frame>:<form>", with form 0 when the book has no parent form.
		return ":" + FrIndex + ":" + (Parent != null ? Parent.FormIdx : 0);
	}

	// Pages laid out by the last print (the boxes are numbered from 0, "box:<n>")
	private int NumPages()
	{
		int n = 0;
		ARptBox b;
		// Counting stops at the first missing box number, so the boxes must be numbered without
		// gaps. With no BookObj the count is 0.
		for (int i = 0; BookObj != null && (b = BookObj.RD3FindBox("box:" + i)) != null; i++)
			n = Math.max(n, b.Page);
		return n;
	}

	// Drops the pages sent to the client (all of them, or the page shown), so they are sent again
	public void RD3ResetPageCache(boolean flAll)
	{
		if (flAll)
			RD3Pages.clear();
		else
			RD3Pages.remove(CurPage);
	}

	/**
	 * Book toolbar: "first", "prev", "next" and "page" (go to Page) move the preview; "print"
	 * prints the book in a pdf file and queues it for the client's printer (AddPDFPrint).
	 */
	public void RD3ToolbarHandler(String Cmd, int Page)
	{
		// Last is at least 1, so "next" and "page" never set CurPage below 1, even when no pages
		// are laid out.
		int Last = Math.max(NumPages(), 1);
		if (Cmd.equals("first"))
			CurPage = 1;
		else if (Cmd.equals("prev"))
			CurPage = Math.max(CurPage - 1, 1);
		else if (Cmd.equals("next"))
			CurPage = Math.min(CurPage + 1, Last);
		else if (Cmd.equals("page"))
			CurPage = Math.min(Math.max(Page, 1), Last);
		else if (Cmd.equals("print") && BookObj != null && Parent != null && Parent.MainFrm != null)
		{
			BookObj.set_PrintDestination(3);
			BookObj.PrintBook(1, -1);
			// The print lays the pages out again, so the pages the client holds are sent anew.
			RD3ResetPageCache(true);
			// AddPDFPrint is called only when the print produced a file name.
			if (BookObj.GetWebFileName().length() > 0)
				Parent.MainFrm.AddPDFPrint(BookObj.GetWebFileName(), BookObj.GetName(), 1, -1, true, true, true);
		}
	}

	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		int np = NumPages();
		LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
		p.put("col", Collapsed ? "1" : "0");
		p.put("pag", Integer.toString(CurPage));
		p.put("npg", Integer.toString(np));
		XMLNode n = Glb.RD3Diff(pnode, "book", GetRD3Ident(), p, RD3Sent, fulltree);
		// A full tree rebuilds the client, which then has no pages, so the shown page must be sent
		// again.
		if (fulltree)
			RD3Pages.clear();
		// With no BookObj, NumPages is 0, so with CurPage at least 1 this return also keeps the
		// loop below off a null BookObj.
		if (CurPage > np || RD3Pages.contains(CurPage))
			return;
		RD3Pages.add(CurPage);
		// The page goes under the book element when RD3Diff returned one, otherwise under pnode.
		XMLNode pg = (n != null ? n : pnode).AddNewElement("ppg");
		pg.SetAttribute("id", "ppg:" + CurPage + RD3Suffix());
		ARptBox b;
		// s counts the spans of all earlier boxes, including those of other pages, because the
		// update runs on continue too. For example, if box 0 has 3 spans, box 1's spans are spn:3
		// and spn:4.
		for (int i = 0, s = 0; (b = BookObj.RD3FindBox("box:" + i)) != null; s += b.Spans.size(), i++)
		{
			if (b.Page != CurPage)
				continue;
			XMLNode bn = pg.AddNewElement("box");
			bn.SetAttribute("id", "box:" + i + RD3Suffix());
			bn.SetAttribute("x", Double.toString(b.X));
			bn.SetAttribute("y", Double.toString(b.Y));
			bn.SetAttribute("wid", Double.toString(b.Width));
			bn.SetAttribute("hei", Double.toString(b.Height));
			for (int j = 0; j < b.Spans.size(); j++)
			{
				ARptSpan sp = (ARptSpan) b.Spans.get(j);
				XMLNode sn = bn.AddNewElement("spn");
				sn.SetAttribute("id", "spn:" + (s + j) + RD3Suffix());
				sn.SetAttribute("txt", sp.Text);
				sn.SetAttribute("tip", sp.ToolTip);
			}
		}
	}
}
