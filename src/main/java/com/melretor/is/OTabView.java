package com.melretor.is;

import java.util.LinkedHashMap;

import com.melretor.XMLNode;

/**
 * A tabbed view: its pages are the frames of the form shown in it (AFrame.InTabbed, TabIdx
 * being the index of this view's frame); SelectedPage is the frame index of the page shown.
 */
public class OTabView extends WebFrame
{
	public String iGuid = "";
	public int SelectedPage = -1;
	// What the client has
	private LinkedHashMap<String, String> RD3Sent = new LinkedHashMap<String, String>();

	public String GetRD3Ident()
	{
		return "tbv:" + FrIndex + ":" + (Parent != null ? Parent.FormIdx : 0);
	}

	/**
	 * The client chose the page with ident "tab:<frame>:<form>".
	 */
	public void RD3SelectTab(String TabId)
	{
		try
		{
			String[] t = TabId.split(":");
			int idx = Integer.parseInt(t[1]);
			// Only a page frame of this form and of this view is accepted. Malformed idents fall
			// into the empty catch and change nothing.
			if (Parent != null && idx >= 0 && idx < Parent.Frames.length && Parent.Frames[idx] != null
				&& Parent.Frames[idx].InTabbed && Parent.Frames[idx].TabIdx == FrIndex)
			{
				SelectedPage = idx;
				// RD3Sent records the client's choice, so the next render does not send back a
				// selection the client already shows.
				RD3Sent.put("sel", "tab:" + idx + ":" + Parent.FormIdx);
			}
		}
		catch (Exception e) { }
	}

	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
		p.put("col", Collapsed ? "1" : "0");
		// With no page selected this gives "tab:-1:<form>".
		p.put("sel", "tab:" + SelectedPage + ":" + (Parent != null ? Parent.FormIdx : 0));
		Glb.RD3Diff(pnode, "tbv", GetRD3Ident(), p, RD3Sent, fulltree);
	}
}
