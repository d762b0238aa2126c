package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Base of the forms of an application. The entry point keeps the open forms in StackForm and
 * opens, activates, docks and closes them; the application's form classes fill Frames and
 * override the event methods (Form_Activate, UnloadForm, TreeClick, ...), whose defaults here do
 * nothing more than what is written.
 */
public class WebForm implements Serializable
{
	public WebEntryPoint MainFrm = null;
	public IMDBObj IMDB = null;
	/**
	 * Form number; the instances of a form opened more times get FormIdx + n * 0x10000.
	 */
	public int FormIdx = 0;
	public String RTCGuid = "";
	public AFrame[] Frames = new AFrame[0];
	/**
	 * The book used to preview a report of the form (frame index -1).
	 */
	public OBook PreviewBook = null;
	public boolean Visible = false;
	/**
	 * 0 normal, else opened as a popup or modal (2) form.
	 */
	public int OpenAs = 0;
	/**
	 * FormIdx of the form that opened this one as popup/modal (0x7FFF: none, 0: not owned).
	 */
	public int Owner = 0;
	public boolean Docked = false;
	public int DockType = 0;
	public String HelpFile = "";
	/**
	 * Messages shown in the form (AMessage).
	 */
	public LinkedList Messages = new LinkedList();
	/**
	 * The element having the focus: "F<frame>C<field>R<row>".
	 */
	public String ActiveElement = "";
	public int FocusPriority = 0;
	public int ActivedTick = 0;
	public int ScrollTop = 0;
	public int OrgWidth = 0;
	public int OrgHeight = 0;
	public int BaseTimerIdx = 0;
	public int BaseCmdSetIdx = 0;
	public int BaseCmdLinIdx = 0;
	protected IDVariant iCaption = new IDVariant("");
	protected int iWindowState = 0;
	protected int iLeft = 0;
	protected int iTop = 0;
	protected int iWidth = 0;
	protected int iHeight = 0;
	protected String iBackButTxt = "";
	private LinkedHashMap RD3Sent = new LinkedHashMap();

	public IDVariant Caption() { return iCaption; }
	public void set_Caption(IDVariant v) { iCaption = v; }

	/**
	 * 0 normal, 1 minimized... as sent by the client; 2 is skipped by GetFormToFocus.
	 */
	public int WindowState() { return iWindowState; }

	/**
	 * Owner in RD3RenderDifferences builds the same "frm:" + FormIdx form, so the client can link
	 * a popup to its owner.
	 */
	public String GetRD3Ident() { return "frm:" + FormIdx; }

	/**
	 * The form belongs to the application MainFrm and reads its in-memory database.
	 */
	public void InitMainFrm(WebEntryPoint w)
	{
		// The form shares the entry point's in-memory database, not a copy made here.
		SetMainFrm(w, w.IMDB);
	}

	public void SetMainFrm(WebEntryPoint w, IMDBObj db)
	{
		MainFrm = w;
		IMDB = db;
	}

	/**
	 * An instance of a form opened more times (FormIdx above 0xFFFF).
	 */
	public boolean IsMultiple()
	{
		// 0xFFFF is 65535. The first extra instance of form 5 is 5 + 0x10000 = 65541.
		return FormIdx > 0xFFFF;
	}

	/**
	 * The text of the back button, shown when the form was opened from another one.
	 */
	public void set_BackButTxt(String v)
	{
		// Null is stored as "", so the diff always compares strings.
		iBackButTxt = v == null ? "" : v;
	}

	/**
	 * Adds to l the sub forms shown in the frames of this form, each followed by its own.
	 */
	public void GetSubForm(LinkedList l)
	{
		for (int i = 0; i < Frames.length; i++)
			if (Frames[i] != null && Frames[i].Content != null) Frames[i].Content.GetSubForm(l);
	}

	/**
	 * The form becomes the active one: it is marked as the last activated (GetFormToFocus).
	 */
	public void Form_Activate()
	{
		if (MainFrm != null) {
			// ClickCounter only increases here, so the form with the highest ActivedTick is the
			// one activated last.
			MainFrm.set_ClickCounter(MainFrm.ClickCounter() + 1);
			ActivedTick = MainFrm.ClickCounter();
		}
	}

	/**
	 * Set Cancel to true to keep the form active.
	 */
	public void Form_Deactivate(IDVariant Cancel)
	{
	}

	public void SubForm_Activate()
	{
		LinkedList l = new LinkedList();
		GetSubForm(l);
		// The list is built first and then activated in its order: each sub form comes before its
		// own sub forms.
		for (int i = 0; i < l.size(); i++) ((WebForm)l.get(i)).Form_Activate();
	}

	public void SubForm_Deactivate(IDVariant Cancel)
	{
		LinkedList l = new LinkedList();
		GetSubForm(l);
		// All sub forms share one Cancel. One that sets it does not stop the loop, so the later
		// ones are still deactivated.
		for (int i = 0; i < l.size(); i++) ((WebForm)l.get(i)).Form_Deactivate(Cancel);
	}

	/**
	 * The form is closing (flRis: the user confirmed). Set Cancel to true to keep it open;
	 * otherwise it becomes not visible and its locks are released.
	 */
	public void UnloadForm(IDVariant Cancel, boolean flRis)
	{
		// A cancelled close leaves Visible and the locks untouched.
		if (Cancel.isTrue()) return;
		Visible = false;
		ReleaseLock();
	}

	/**
	 * The popup/modal form FormIdx opened by this one was closed (flRis: confirmed).
	 */
	public void EndModal(int FormIdx, boolean flRis)
	{
	}

	/**
	 * Releases the locks held by the form.
	 */
	public void ReleaseLock()
	{
	}

	/**
	 * Handles the posted data of the form (RD2); flBefore is true for the pass made before the
	 * in-memory database is updated. Each frame takes its own values.
	 */
	public void ProcessRequest(boolean flBefore)
	{
		for (int i = 0; i < Frames.length; i++)
			if (Frames[i] != null && Frames[i].Content != null) Frames[i].Content.ProcessRequest(flBefore);
	}

	/**
	 * Values of the in-memory database changed: the form shows them again.
	 */
	public void UpdateControls()
	{
	}

	/**
	 * Writes the HTML of the form (RD2): its caption and its frames, in an HTML form that posts
	 * their values to IWForm.
	 */
	public void Render()
	{
		// All frames render inside this one HTML form, so their values post together. The caption
		// is HTML-encoded.
		MainFrm.WriteStr("<form method=post action=\"" + MainFrm.UrlFor(Glb.ITEM_FORM, "") + "\"><div class=FormCaption>" + Glb.HTMLEncode(iCaption.stringValue(), false, true) + "</div>");
		for (int i = 0; i < Frames.length; i++)
			if (Frames[i] != null && Frames[i].Content != null) Frames[i].Content.Render();
		MainFrm.WriteStr("<input type=submit value=\"OK\"></form>");
	}

	/**
	 * Clears the RD2 redraw state.
	 */
	public void ResetRD()
	{
	}

	/**
	 * The run-time configuration changed: the whole form is sent again.
	 */
	public void RTCReset()
	{
		// Forgets every value recorded as sent for the form.
		RD3Sent.clear();
	}

	/**
	 * Sends a blob of the form to the client; false when EventName names no blob. EventName is
	 * the RD3 id of a panel field of the form (as for IWUpload): its value in the active row is
	 * written to the response, with the content type its first bytes tell.
	 */
	public boolean DownloadBlob(String EventName)
	{
		PField f = MainFrm.RD3FindField(EventName);
		// A field of a frame in another form is refused, even when its id resolves.
		if (f == null || f.Parent.Parent != this || f.Query == null)
			return false;
		// Only the value in the panel's active row is sent.
		IDVariant v = f.Query.GetValue(f.Parent.ActualPosition(), f.Column);
		if (v.Type == IDVariant.NULL)
			return false;
		try
		{
			// A value that is not a byte array is sent as its UTF-8 text.
			byte[] b = v.Value instanceof byte[] ? (byte[])v.Value : v.stringValue().getBytes("UTF-8");
			// This reads the leading bytes, which a ByteArrayInputStream can mark and reset. It
			// returns null for content it does not recognise, and that falls back to octet-stream.
			String mime = java.net.URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(b));
			MainFrm.Response.setContentType(mime != null ? mime : "application/octet-stream");
			// The length is in bytes and is set before the body is written.
			MainFrm.Response.setContentLength(b.length);
			MainFrm.OutStr.write(b);
			return true;
		}
		catch (java.io.IOException e)
		{
			MainFrm.DTTObj.AddException("", "WebForm.DownloadBlob", "Exception while sending a blob", e);
			return false;
		}
	}

	/**
	 * Space taken by the borders and caption of a docked form, vertical or horizontal.
	 */
	public int GetPadding(boolean flVertical)
	{
		return 0;
	}

	/**
	 * A tree node clicked: EventName is the frame index in two digits and the node key.
	 */
	public void TreeClick(WebEntryPoint w, String EventName)
	{
	}

	/**
	 * A tree node expanded: EventName is the frame index in two digits and the node key. The
	 * node of the tree in that frame is expanded, or collapsed when it was expanded.
	 */
	public void TreeExpand(WebEntryPoint w, String EventName)
	{
		if (EventName.length() < 2) return;
		// The first two characters are the frame index: "03K12" means frame 3, key "K12".
		// Out-of-range indexes and non-tree frames are ignored.
		int fr = new IDVariant(EventName.substring(0, 2)).intValue();
		if (fr >= 0 && fr < Frames.length && Frames[fr] != null && Frames[fr].Content instanceof ATree) {
			ATreeNode n = ((ATree)Frames[fr].Content).GetNode(EventName.substring(2));
			// This toggles the node, so a repeated event undoes the previous one.
			if (n != null) n.Expanded = !n.Expanded;
		}
	}

	/**
	 * A graph clicked: EventName is the frame index in two digits and the clicked item.
	 */
	public void GraphClick(WebEntryPoint w, String EventName)
	{
	}

	public void OnGraphOptions(AGraph Graph, IDVariant Options)
	{
	}

	/**
	 * A key pressed in the form (FrIndex -1: not in a frame); set Skip to stop the application
	 * from handling it.
	 */
	public void FireKeyPress(int FrIndex, int KeySet, int KeyCode, IDVariant Skip)
	{
	}

	/**
	 * The size of the desktop changed; 0 keeps the current value.
	 */
	public void Resize(int NewWidth, int NewHeight)
	{
		// Zero means unchanged, so a size of exactly 0 can never be set this way.
		if (NewWidth != 0) iWidth = NewWidth;
		if (NewHeight != 0) iHeight = NewHeight;
	}

	/**
	 * New size of the form; with flChg the change is sent back to the client.
	 */
	public void RD3Resize(IDVariant NewWidth, IDVariant NewHeight, boolean flChg)
	{
		iWidth = NewWidth.intValue();
		iHeight = NewHeight.intValue();
		// Without flChg the values are recorded as already sent, so the client that reported them
		// does not get them back. With flChg they differ from RD3Sent and are sent.
		if (!flChg) { RD3Sent.put("wid", Integer.toString(iWidth)); RD3Sent.put("hei", Integer.toString(iHeight)); }
	}

	/**
	 * New position of the form; with flChg the change is sent back to the client.
	 */
	public void RD3Reposition(IDVariant NewLeft, IDVariant NewTop, boolean flChg)
	{
		iLeft = NewLeft.intValue();
		iTop = NewTop.intValue();
		if (!flChg) { RD3Sent.put("lef", Integer.toString(iLeft)); RD3Sent.put("top", Integer.toString(iTop)); }
	}

	/**
	 * The client changed the window state of the form.
	 */
	public void RD3ChangeWindowState(IDVariant NewState)
	{
		iWindowState = NewState.intValue();
		// Always recorded as sent: the client reported the state itself, so it is never echoed
		// back.
		RD3Sent.put("wst", Integer.toString(iWindowState));
	}

	/**
	 * The user closed the form on the client (flConfirm: by confirming it).
	 */
	public void RD3Close(boolean flConfirm)
	{
		if (MainFrm != null) MainFrm.UnloadForm(FormIdx, flConfirm);
	}

	/**
	 * Writes the form: a "frm" element with all its properties, its commands, timers and frames
	 * when fulltree; else a "chg" element with what changed, followed by the changes of its
	 * commands, timers and frames.
	 */
	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		LinkedHashMap p = new LinkedHashMap();
		p.put("cap", iCaption.stringValue());
		p.put("vis", Visible ? "1" : "0");
		p.put("opa", Integer.toString(OpenAs));
		// Both 0 and 0x7FFF send an empty owner.
		p.put("own", Owner != 0 && Owner != 0x7FFF ? "frm:" + Owner : "");
		p.put("dck", Docked ? "1" : "0");
		p.put("dkt", Integer.toString(DockType));
		p.put("wst", Integer.toString(iWindowState));
		p.put("lef", Integer.toString(iLeft));
		p.put("top", Integer.toString(iTop));
		p.put("wid", Integer.toString(iWidth));
		p.put("hei", Integer.toString(iHeight));
		p.put("hlp", HelpFile);
		p.put("bbt", iBackButTxt);
		XMLNode n = Glb.RD3Diff(pnode, "frm", GetRD3Ident(), p, RD3Sent, fulltree);
		// In a full tree the commands, timers and frames nest inside the form element. For changes
		// they go beside the "chg" element under pnode.
		XMLNode cn = fulltree ? n : pnode;
		if (MainFrm != null) {
			// FormIdx selects only this form's commands and timers.
			if (MainFrm.CmdObj != null) MainFrm.CmdObj.RD3RenderDifferences(cn, fulltree, FormIdx);
			if (MainFrm.TimerObj != null) MainFrm.TimerObj.RD3RenderDifferences(cn, fulltree, FormIdx);
		}
		for (int i = 0; i < Frames.length; i++)
			if (Frames[i] != null && Frames[i].Content != null) Frames[i].Content.RD3RenderDifferences(cn, fulltree);
	}
}
