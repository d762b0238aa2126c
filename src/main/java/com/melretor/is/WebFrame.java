package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Base of the objects shown in the frames of a form (panels, trees, books, graphs, tabbed views,
 * button bars, sub forms). Parent is the form, FrIndex the index in Parent.Frames (-1 for a form's
 * preview book). The RD3 methods here are the defaults the subclasses override.
 */
public class WebFrame implements Serializable
{
	public WebForm Parent = null;
	public int FrIndex = -1;
	public boolean Collapsed = false;
	/**
	 * What a click on the collapse button does; 7 raises a frame change event when the state
	 * does not change.
	 */
	public int CollapseClickEventDef = 0;
	public int Width = 0;
	public int Height = 0;
	// What the client has: empty before the frame is first sent
	private LinkedHashMap<String, String> RD3Sent = new LinkedHashMap<String, String>();

	/**
	 * Prepares the toolbar zones shared by all frames; they have no default content yet.
	 */
	public static void InitTBZones()
	{
	}

	/**
	 * Writes the custom commands shared by all frames into the full tree; none are defined yet.
	 */
	public static void RenderCustomCommands(XMLNode pnode)
	{
	}

	public String GetRD3Ident()
	{
		// The form index keeps equal frame indexes in different forms apart: frame 2 of form 5 is
		// "fra:2:5". With no Parent the form part is 0.
		return "fra:" + FrIndex + ":" + (Parent != null ? Parent.FormIdx : 0);
	}

	public void set_Collapsed(boolean v)
	{
		// Not recorded in RD3Sent, so the next diff sends the new state.
		Collapsed = v;
	}

	/**
	 * Sub forms shown in this frame, with their own sub forms, are added to l.
	 */
	public void GetSubForm(LinkedList l)
	{
	}

	/**
	 * A key pressed in the frame; set Skip to stop the form and the application from handling it.
	 */
	public void FireKeyPress(int KeySet, int KeyCode, IDVariant Skip)
	{
	}

	/**
	 * The frame was dragged onto Drop (a frame or a command).
	 */
	public void GenericDrag(XMLNode node, Object Drop)
	{
	}

	public void OnSearchBox(String Text)
	{
	}

	/**
	 * Writes the HTML of the frame (RD2); frames with nothing to show write nothing.
	 */
	public void Render()
	{
	}

	/**
	 * Takes the values posted for the frame (RD2); flBefore: the pass made before the in-memory
	 * database is updated.
	 */
	public void ProcessRequest(boolean flBefore)
	{
	}

	public void RD3StartRequest()
	{
	}

	public void RD3EndRequest()
	{
	}

	/**
	 * A change of the frame state (2: collapse button clicked with no change).
	 */
	public void RD3FrameChange(int Type)
	{
	}

	/**
	 * A raw mouse click inside the frame. Returns true when the next client message must be
	 * ignored.
	 */
	public boolean RD3RawClick(int Button, int X, int Y, int XB, int YB, boolean DoubleClick, XMLNode node)
	{
		return false;
	}

	/**
	 * The client resized the frame.
	 */
	public void RD3Resize(int NewWidth, int NewHeight, String Type)
	{
		// Not recorded in RD3Sent. RD3RenderDifferences sends only the collapsed state, so the
		// size is never echoed.
		Width = NewWidth;
		Height = NewHeight;
	}

	/**
	 * Writes the collapsed state of the frame: the whole element with fulltree or the first time,
	 * else a "chg" element when it changed.
	 */
	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
		p.put("col", Collapsed ? "1" : "0");
		// An empty RD3Sent forces the whole element: before the first send the client has no
		// element that a "chg" could update.
		Glb.RD3Diff(pnode, "fra", GetRD3Ident(), p, RD3Sent, fulltree || RD3Sent.isEmpty());
	}
}
