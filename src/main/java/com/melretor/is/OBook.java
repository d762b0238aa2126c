package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.idre.CIDREObj;

import java.io.Serializable;

/**
 * A book frame of a form (or its report preview, FrIndex -1): BookObj is the report object it
 * shows.
 */
public class OBook extends WebFrame implements Serializable
{
	public CIDREObj BookObj = null;
	// Page shown by the preview (1-based)
	public int CurPage = 1;

	public OBook(WebForm Form)
	{
		Parent = Form;
	}

	// Drops the pages sent to the client; the preview keeps no page cache yet, so nothing to drop
	public void RD3ResetPageCache(boolean flAll)
	{
	}

	/**
	 * Book toolbar: "first", "prev", "next" and "page" (go to Page) move the preview; "print"
	 * prints the book in a pdf file and opens it in a new window.
	 */
	public void RD3ToolbarHandler(String Cmd, int Page)
	{
		if (Cmd.equals("first"))
			CurPage = 1;
		else if (Cmd.equals("prev"))
			CurPage = Math.max(CurPage - 1, 1);
		else if (Cmd.equals("next"))
			CurPage++;
		else if (Cmd.equals("page"))
			CurPage = Math.max(Page, 1);
		else if (Cmd.equals("print") && BookObj != null && Parent != null && Parent.MainFrm != null)
		{
			BookObj.set_PrintDestination(3);
			BookObj.PrintBook(1, -1);
			if (BookObj.GetWebFileName().length() > 0)
			{
				Parent.MainFrm.set_RedirectTo(new IDVariant(BookObj.GetWebFileName()));
				Parent.MainFrm.set_RedirectNewWindow(true);
			}
		}
	}
}
