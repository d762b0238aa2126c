package com.melretor.is;

import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * A side of the desktop (Position = a form's DockType) where docked forms are shown, one at a
 * time: SelectedForm.
 */
public class ScreenZone implements Serializable
{
	public WebEntryPoint MainFrm;
	private int iPosition;
	private int iSelectedForm = 0;
	private LinkedHashMap RD3Sent = new LinkedHashMap();

	public ScreenZone(WebEntryPoint w, int Position)
	{
		MainFrm = w;
		iPosition = Position;
	}

	public int Position() { return iPosition; }
	public int SelectedForm() { return iSelectedForm; }
	public void set_SelectedForm(int FormIdx) { iSelectedForm = FormIdx; }

	/**
	 * Selects another visible form docked in this zone, or none.
	 */
	public void ActivateNextForm()
	{
		// 0 means no selected form.
		int sel = 0;
		for (int i = 0; i < MainFrm.StackForm.size(); i++) {
			WebForm f = (WebForm)MainFrm.StackForm.get(i);
			// The current form is excluded, so with a single docked form the zone ends up with
			// none selected.
			if (f.Docked && f.Visible && f.DockType == iPosition && f.FormIdx != iSelectedForm) {
				sel = f.FormIdx;
				break;
			}
		}
		iSelectedForm = sel;
	}

	public String GetRD3Ident() { return "scz:" + iPosition; }

	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		LinkedHashMap p = new LinkedHashMap();
		p.put("pos", Integer.toString(iPosition));
		// 0 sends an empty sel. Otherwise form 5, for example, is sent as "frm:5".
		p.put("sel", iSelectedForm != 0 ? "frm:" + iSelectedForm : "");
		Glb.RD3Diff(pnode, "scz", GetRD3Ident(), p, RD3Sent, fulltree);
	}
}
