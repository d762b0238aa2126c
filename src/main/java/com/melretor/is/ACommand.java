package com.melretor.is;

import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * A command set (entry of CmdHandler.CmdSets: menu, toolbar, popup) or a command line (entry of
 * CmdHandler.CmdLin). A command line with IsCmdSet shows the command set CmdSetIdx as a sub menu.
 */
public class ACommand implements Serializable, Cloneable
{
	public int Index = 0;
	/**
	 * For a command line: the command set it belongs to.
	 */
	public int ParentIdx = 0;
	/**
	 * For a command line with IsCmdSet: the command set it opens.
	 */
	public int CmdSetIdx = 0;
	/**
	 * The form owning the command (0 for the application's commands).
	 */
	public int IdxForm = 0;
	public String iGuid = "";
	public String Caption = "";
	public String ToolTip = "";
	public String Image = "";
	public String ToolName = "";
	public String CmdCode = null;
	public String Accel = null;
	public boolean IsCmdSet = false;
	public boolean IsToolbar = false;
	public boolean IsMenu = true;
	public boolean ShowNames = false;
	public boolean Expanded = false;
	public boolean CanDrag = false;
	public boolean CanDrop = false;
	public boolean RequireConfirmation = false;
	public boolean UseHilight = false;
	public boolean Visible = true;
	public boolean Enabled = true;
	public boolean Checked = false;
	public int FKNum = 0;
	public int AutoCollapse = 0;
	/**
	 * Set when the object must be sent again as a whole.
	 */
	public boolean RD3NewObj = true;
	/**
	 * True for the entries of CmdHandler.CmdSets (set by CmdHandler).
	 */
	boolean SetObj = false;
	/**
	 * Per attribute, the value the client last received. CloneFor gives each copy its own map.
	 */
	private LinkedHashMap RD3Sent = new LinkedHashMap();

	public void set_bCaption(String v) { Caption = v; }
	public void set_bToolTip(String v) { ToolTip = v; }
	public void set_bImage(String v) { Image = v; }
	public void set_bToolName(String v) { ToolName = v; }
	public void set_bVisible(int FormIdx, boolean v) { Visible = v; }
	public void set_bEnabled(int FormIdx, boolean v) { Enabled = v; }
	public void set_bChecked(int FormIdx, boolean v) { Checked = v; }

	/**
	 * With auto collapse (MenuAutoCollapse > 0) a command set starts collapsed and collapses again
	 * after the given number of seconds.
	 */
	public void PrepareForAutocollapse(int Seconds)
	{
		AutoCollapse = Seconds;
		Expanded = false;
	}

	public String GetRD3Ident()
	{
		// Command sets and command lines number from 1 each, so the prefix keeps "cms:3" and
		// "cmd:3" apart.
		return (SetObj ? "cms:" : "cmd:") + Index;
	}

	/**
	 * Writes a "cms" or "cmd" element (full) or a "chg" element with the changed attributes.
	 */
	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		LinkedHashMap p = new LinkedHashMap();
		p.put("cap", Caption);
		p.put("tip", ToolTip);
		p.put("img", Image);
		p.put("vis", Visible ? "1" : "0");
		p.put("ena", Enabled ? "1" : "0");
		// Empty string when the command belongs to the application.
		p.put("frm", IdxForm != 0 ? "frm:" + IdxForm : "");
		p.put("cdg", CanDrag ? "1" : "0");
		p.put("cdp", CanDrop ? "1" : "0");
		p.put("acc", Accel != null ? Accel : "");
		// Sets and lines send different attributes. CmdHandler sets SetObj on every entry of
		// CmdSets before rendering it, so a set never goes out as "cmd".
		if (SetObj) {
			p.put("tbr", IsToolbar ? "1" : "0");
			p.put("mnu", IsMenu ? "1" : "0");
			p.put("shn", ShowNames ? "1" : "0");
			p.put("exp", Expanded ? "1" : "0");
			p.put("acl", Integer.toString(AutoCollapse));
		}
		else {
			// ParentIdx 0 gives "cms:0", a slot CmdHandler never uses.
			p.put("par", "cms:" + ParentIdx);
			p.put("sub", IsCmdSet ? "cms:" + CmdSetIdx : "");
			p.put("tln", ToolName);
			p.put("chk", Checked ? "1" : "0");
			p.put("hil", UseHilight ? "1" : "0");
			p.put("cfr", RequireConfirmation ? "1" : "0");
			p.put("fkn", Integer.toString(FKNum));
		}
		// A new or copied command is written whole even without fulltree. After that, only changed
		// attributes are written.
		Glb.RD3Diff(pnode, SetObj ? "cms" : "cmd", GetRD3Ident(), p, RD3Sent, fulltree || RD3NewObj);
		RD3NewObj = false;
	}

	/**
	 * A shallow copy for another form instance. It gets a new index and form and is sent to the
	 * client as a new object.
	 */
	ACommand CloneFor(int NewIndex, int NewFormIdx)
	{
		try {
			ACommand c = (ACommand)super.clone();
			c.Index = NewIndex;
			c.IdxForm = NewFormIdx;
			c.RD3NewObj = true;
			// super.clone() would otherwise share the original's map, and each render of one would
			// mark values as sent for both.
			c.RD3Sent = new LinkedHashMap();
			return c;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
