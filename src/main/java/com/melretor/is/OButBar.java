package com.melretor.is;

import java.util.LinkedHashMap;

import com.melretor.XMLNode;

/**
 * A button bar: the buttons are the commands of command set CmdSet; a click ("btb") runs the
 * command through the command handler.
 */
public class OButBar extends WebFrame
{
	public String iGuid = "";
	public int CmdSet = 0;
	// What the client has
	private LinkedHashMap<String, String> RD3Sent = new LinkedHashMap<String, String>();

	public String GetRD3Ident()
	{
		// Gives "btb:<frame>:<form>", with form 0 without a parent.
		return "btb:" + FrIndex + ":" + (Parent != null ? Parent.FormIdx : 0);
	}

	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
		p.put("col", Collapsed ? "1" : "0");
		p.put("cms", Integer.toString(CmdSet));
		// The bar's state here is only its collapse flag and its command set number, compared with
		// RD3Sent.
		Glb.RD3Diff(pnode, "btb", GetRD3Ident(), p, RD3Sent, fulltree);
	}
}
