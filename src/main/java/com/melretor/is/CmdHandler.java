package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The command sets (menus, toolbars, popup menus) and command lines of an application. Index 0 of
 * both arrays is not used. The application fills the arrays and handles the click of a command in
 * MainFrm.CmdClickCB.
 */
public class CmdHandler implements Serializable
{
	public WebEntryPoint MainFrm;
	/**
	 * Slot 0 is never used, so an empty handler has length 1 and every loop starts at 1.
	 */
	public ACommand[] CmdSets = new ACommand[1];
	public ACommand[] CmdLin = new ACommand[1];
	/**
	 * Forces the menus to be rendered again as a whole (RD2).
	 */
	public boolean RDAll = true;
	private boolean iSuppressMenu = false;
	private LinkedHashMap RD3Sent = new LinkedHashMap();

	public CmdHandler(WebEntryPoint w)
	{
		MainFrm = w;
	}

	public boolean SuppressMenu() { return iSuppressMenu; }
	public void set_SuppressMenu(boolean v)
	{
		if (v != iSuppressMenu) {
			iSuppressMenu = v;
			// The menu is rendered again as a whole only when suppression actually changes.
			RDAll = true;
		}
	}

	/**
	 * Menu event: "M<idx>" clicks the command line idx, "S<idx>" expands or collapses the command
	 * set idx.
	 */
	public void UserEvent(String EventName)
	{
		// A letter and at least one more character are needed. Shorter events are dropped without
		// a trace message.
		if (EventName == null || EventName.length() < 2) return;
		int idx;
		try {
			idx = Integer.parseInt(EventName.substring(1));
		} catch (Exception e) {
			MainFrm.DTTObj.AddMsg(2, "", 5, "CmdHandler.UserEvent", "Unhandled menu command: " + EventName);
			return;
		}
		if (EventName.charAt(0) == 'M') CmdClick(idx);
		else if (EventName.charAt(0) == 'S') {
			if (idx <= 0 || idx >= CmdSets.length || CmdSets[idx] == null) return;
			ACommand cs = CmdSets[idx];
			IDVariant Cancel = new IDVariant();
			// The handler gets the state the set will have. It leaves Cancel false to allow the
			// toggle.
			MainFrm.OnCmdSetChangeExpand(cs, new IDVariant(!cs.Expanded), Cancel);
			// The toggle is applied only after the handler has run and not cancelled it.
			if (Cancel.isFalse()) cs.Expanded = !cs.Expanded;
		}
		else MainFrm.DTTObj.AddMsg(2, "", 5, "CmdHandler.UserEvent", "Unhandled menu command: " + EventName);
	}

	/**
	 * Runs the command line CmdIdx when it is visible and enabled. A command line that opens a
	 * command set toggles it; the other ones go to OnCmdSetCommand of their command set and then to
	 * MainFrm.CmdClickCB.
	 */
	public void CmdClick(int CmdIdx)
	{
		// A missing or out-of-range index is logged, not thrown, so a stale link from the client
		// does no harm.
		if (CmdIdx <= 0 || CmdIdx >= CmdLin.length || CmdLin[CmdIdx] == null) {
			MainFrm.DTTObj.AddMsg(2, "", 5, "CmdHandler.CmdClick", "Command " + CmdIdx + " not found");
			return;
		}
		ACommand c = CmdLin[CmdIdx];
		if (!c.Visible || !c.Enabled) {
			MainFrm.DTTObj.AddMsg(2, "", 5, "CmdHandler.CmdClick", "Command " + c.Caption + " is not enabled");
			return;
		}
		if (c.IsCmdSet) {
			// Goes through UserEvent so that OnCmdSetChangeExpand fires exactly as when the set
			// itself is clicked.
			UserEvent("S" + c.CmdSetIdx);
			return;
		}
		// A line without a valid parent set skips both set events and goes straight to CmdClickCB.
		ACommand cs = (c.ParentIdx > 0 && c.ParentIdx < CmdSets.length) ? CmdSets[c.ParentIdx] : null;
		if (cs != null) {
			IDVariant Cancel = new IDVariant();
			MainFrm.OnCmdSetCommand(cs, new IDVariant(CmdIdx), new IDVariant(0L), Cancel);
			// The global handler runs only if the set's own handler did not cancel. Either one can
			// stop the click.
			if (Cancel.isFalse()) MainFrm.GlobalCmdSetCommand(cs, c, Cancel);
			if (Cancel.isTrue()) return;
		}
		MainFrm.DTTObj.AddMsg(3, c.iGuid, 6, "CmdHandler.CmdClick", "Command " + c.Caption + " clicked");
		MainFrm.CmdClickCB(CmdIdx);
	}

	/**
	 * URL command (CMD=code): clicks the first command line whose CmdCode matches, ignoring case.
	 * Returns false when no command has this code.
	 */
	public boolean ExecCmdCode(String Code)
	{
		if (Code == null) return false;
		// When codes repeat, the line with the lowest index wins.
		for (int i = 1; i < CmdLin.length; i++) {
			if (CmdLin[i] != null && CmdLin[i].CmdCode != null && CmdLin[i].CmdCode.equalsIgnoreCase(Code)) {
				CmdClick(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Fires OnOpenPopup for the command set and, unless cancelled, asks the client to open it as a
	 * popup menu.
	 */
	public void FireOnOpenPopup(int CmdSetIdx, int FormIdx, IDVariant Direction, IDVariant Cancel)
	{
		ShowPopup(CmdSetIdx, "", FormIdx, Direction, Cancel);
	}

	/**
	 * Opens the command set CmdSetIdx as a popup menu next to the object ObjID.
	 */
	public void ShowPopup(int CmdSetIdx, String ObjID, int FormIdx, int Direction)
	{
		ShowPopup(CmdSetIdx, ObjID, FormIdx, new IDVariant(Direction), new IDVariant());
	}

	private void ShowPopup(int CmdSetIdx, String ObjID, int FormIdx, IDVariant Direction, IDVariant Cancel)
	{
		if (CmdSetIdx <= 0 || CmdSetIdx >= CmdSets.length || CmdSets[CmdSetIdx] == null) return;
		ACommand cs = CmdSets[CmdSetIdx];
		// Marks it as a set so that its ident is "cms:" and not "cmd:".
		cs.SetObj = true;
		MainFrm.OnOpenPopup(cs, Direction, Cancel);
		if (Cancel.isTrue()) return;
		RD3Event ev = MainFrm.RD3AddEvent("popup", cs.GetRD3Ident());
		ev.SetAttribute("obj", ObjID);
		ev.SetAttribute("dir", Direction.stringValue());
		// A popup of an application command set carries no "frm".
		if (FormIdx != 0) ev.SetAttribute("frm", "frm:" + FormIdx);
	}

	/**
	 * A command dragged from a command set: fires OnCmdSetGeneralDrag and, when dropped on another
	 * command, OnCmdSetGeneralDrop with the same drag information.
	 */
	public void GenericDrag(XMLNode node, ACommand Drag, Object Drop)
	{
		if (!Drag.CanDrag) return;
		IDVariant DragInfo = new IDVariant(node.GetAttribute("par1"));
		// The set itself when Drag is a set, else its parent set, or Drag when the parent index is
		// out of range. A set passes command index 0.
		ACommand src = Drag.SetObj ? Drag : (Drag.ParentIdx > 0 && Drag.ParentIdx < CmdSets.length ? CmdSets[Drag.ParentIdx] : Drag);
		MainFrm.OnCmdSetGeneralDrag(src, DragInfo, new IDVariant(Drag.SetObj ? 0 : Drag.Index), new IDVariant(0L));
		if (Drop instanceof ACommand) {
			ACommand d = (ACommand)Drop;
			if (!d.CanDrop) return;
			ACommand dst = d.SetObj ? d : (d.ParentIdx > 0 && d.ParentIdx < CmdSets.length ? CmdSets[d.ParentIdx] : d);
			MainFrm.OnCmdSetGeneralDrop(dst, DragInfo, new IDVariant(d.SetObj ? 0 : d.Index), new IDVariant(0L));
		}
	}

	/**
	 * A component's commands are appended to the owner's arrays; the component's
	 * BaseCmdSetIdx/BaseCmdLinIdx give the shift of its indexes.
	 */
	public void AppendTo(CmdHandler Owner)
	{
		// The shift is the owner's last used index: an owner of length 5 (slots 1..4) moves
		// component index 1 to 5.
		int bs = Owner.CmdSets.length - 1;
		int bl = Owner.CmdLin.length - 1;
		MainFrm.BaseCmdSetIdx = bs;
		MainFrm.BaseCmdLinIdx = bl;
		// The component's slot 0 is dropped: 5 + 3 - 1 = 7 slots.
		ACommand[] ns = new ACommand[Owner.CmdSets.length + CmdSets.length - 1];
		System.arraycopy(Owner.CmdSets, 0, ns, 0, Owner.CmdSets.length);
		for (int i = 1; i < CmdSets.length; i++) {
			ACommand c = CmdSets[i];
			// The objects are renumbered in place, not copied. The component's own arrays still
			// point at them, so a second AppendTo would shift them twice.
			if (c != null) { c.Index = i + bs; c.SetObj = true; c.RD3NewObj = true; }
			ns[i + bs] = c;
		}
		ACommand[] nl = new ACommand[Owner.CmdLin.length + CmdLin.length - 1];
		System.arraycopy(Owner.CmdLin, 0, nl, 0, Owner.CmdLin.length);
		for (int i = 1; i < CmdLin.length; i++) {
			ACommand c = CmdLin[i];
			if (c != null) {
				c.Index = i + bl;
				// An index of 0 means none and stays 0.
				if (c.ParentIdx > 0) c.ParentIdx += bs;
				if (c.CmdSetIdx > 0) c.CmdSetIdx += bs;
				c.RD3NewObj = true;
			}
			nl[i + bl] = c;
		}
		Owner.CmdSets = ns;
		Owner.CmdLin = nl;
	}

	/**
	 * Copies the command sets of the form (FormIdx & 0xFFFF) for its new instance FormIdx. The
	 * pairs old/new index are added to l for OpenMultipleFormCL. Returns the shift of the indexes.
	 */
	public int OpenMultipleFormCS(int FormIdx, ArrayList l)
	{
		int base = CmdSets.length - 1;
		// The low 16 bits name the form the instance was opened from: FormIdx 0x20005 copies the
		// commands of form 5.
		int org = FormIdx & 0xFFFF;
		ArrayList add = new ArrayList();
		for (int i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null && CmdSets[i].IdxForm == org) {
				// Copies are appended in this order by Grow, so CmdSets.length + add.size() is
				// exactly the slot each one lands in.
				ACommand c = CmdSets[i].CloneFor(CmdSets.length + add.size(), FormIdx);
				c.SetObj = true;
				add.add(c);
				// Old and new index, which MapIdx reads when the lines are copied.
				l.add(new int[] { i, c.Index });
			}
		}
		CmdSets = Grow(CmdSets, add);
		return base;
	}

	/**
	 * Copies the command lines of the form (FormIdx & 0xFFFF) for its new instance FormIdx.
	 * Returns the shift of the indexes.
	 */
	public int OpenMultipleFormCL(int FormIdx, ArrayList l)
	{
		int base = CmdLin.length - 1;
		int org = FormIdx & 0xFFFF;
		ArrayList add = new ArrayList();
		for (int i = 1; i < CmdLin.length; i++) {
			ACommand o = CmdLin[i];
			// Must run after OpenMultipleFormCS has filled l. A line that sits in a copied set is
			// copied too, even when it belongs to another form.
			if (o != null && (o.IdxForm == org || MapIdx(l, o.ParentIdx) != -1)) {
				ACommand c = o.CloneFor(CmdLin.length + add.size(), FormIdx);
				int m = MapIdx(l, o.ParentIdx);
				if (m != -1) c.ParentIdx = m;
				m = MapIdx(l, o.CmdSetIdx);
				// CmdSetIdx is remapped only for lines that open a set. Other lines keep the
				// original value.
				if (o.IsCmdSet && m != -1) c.CmdSetIdx = m;
				add.add(c);
			}
		}
		CmdLin = Grow(CmdLin, add);
		return base;
	}

	/**
	 * Removes the command sets and lines copied for the form instance FormIdx.
	 */
	public void CloseMultipleForm(int FormIdx)
	{
		for (int i = 1; i < CmdSets.length; i++)
			if (CmdSets[i] != null && CmdSets[i].IdxForm == FormIdx) CmdSets[i] = null;
		for (int i = 1; i < CmdLin.length; i++)
			if (CmdLin[i] != null && CmdLin[i].IdxForm == FormIdx) CmdLin[i] = null;
	}

	public void ResetRD()
	{
		RDAll = false;
	}

	/**
	 * Writes the menu (RD2), unless suppressed: each visible menu command set of the application
	 * as a link that expands or collapses it ("S<idx>") followed, when expanded, by its visible
	 * command lines, the enabled ones as links that run them ("M<idx>").
	 */
	public void Render()
	{
		if (iSuppressMenu) return;
		for (int i = 1; i < CmdSets.length; i++) {
			ACommand cs = CmdSets[i];
			// Only the application's visible menu sets are written. Form sets and non-menu sets
			// are left out of the RD2 menu.
			if (cs == null || !cs.Visible || !cs.IsMenu || cs.IdxForm != 0) continue;
			MainFrm.WriteStr("<div class=CmdSet><a href=\"" + MainFrm.UrlForEnc(Glb.ITEM_MENU, "S" + i) + "\">" + Glb.HTMLEncode(cs.Caption, false, true) + "</a></div>");
			// Expanded is part of the loop condition, so a collapsed set writes none of its lines.
			for (int j = 1; j < CmdLin.length && cs.Expanded; j++) {
				ACommand c = CmdLin[j];
				if (c == null || c.ParentIdx != i || !c.Visible) continue;
				String cap = Glb.HTMLEncode(c.Caption, false, true);
				// Disabled lines are written as plain text, with no link to run them.
				MainFrm.WriteStr("<div class=CmdLin>" + (c.Enabled ? "<a href=\"" + MainFrm.UrlForEnc(Glb.ITEM_MENU, "M" + j) + "\">" + cap + "</a>" : cap) + "</div>");
			}
		}
	}

	/**
	 * Writes the command sets and command lines of the form FormIdx (0: the application's ones),
	 * as whole elements with fulltree, else only what changed.
	 */
	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree, int FormIdx)
	{
		// The handler's own element ("cmh") goes out only with the application's commands.
		if (FormIdx == 0) {
			LinkedHashMap p = new LinkedHashMap();
			p.put("sup", iSuppressMenu ? "1" : "0");
			Glb.RD3Diff(pnode, "cmh", "cmh", p, RD3Sent, fulltree);
		}
		for (int i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null && CmdSets[i].IdxForm == FormIdx) {
				// Entries reach CmdSets through several paths, so SetObj is forced here to keep
				// every set rendering as "cms".
				CmdSets[i].SetObj = true;
				CmdSets[i].RD3RenderDifferences(pnode, fulltree);
			}
		}
		for (int i = 1; i < CmdLin.length; i++) {
			if (CmdLin[i] != null && CmdLin[i].IdxForm == FormIdx) CmdLin[i].RD3RenderDifferences(pnode, fulltree);
		}
	}

	private static int MapIdx(ArrayList l, int idx)
	{
		for (int i = 0; i < l.size(); i++) {
			int[] p = (int[])l.get(i);
			// The first pair with this old index wins. Index 0 is never recorded, so ParentIdx 0
			// maps to -1.
			if (p[0] == idx) return p[1];
		}
		return -1;
	}

	private static ACommand[] Grow(ACommand[] a, ArrayList add)
	{
		// With nothing to add, the same array is returned, not a copy.
		if (add.size() == 0) return a;
		ACommand[] n = new ACommand[a.length + add.size()];
		System.arraycopy(a, 0, n, 0, a.length);
		for (int i = 0; i < add.size(); i++) n[a.length + i] = (ACommand)add.get(i);
		return n;
	}
}
