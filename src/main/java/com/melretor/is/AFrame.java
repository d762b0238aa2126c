package com.melretor.is;

import java.io.Serializable;

/**
 * A frame slot of a form (WebForm.Frames): its caption, the object shown in it (panel, tree,
 * book, graph, tabbed view, ...) and, for a frame shown as a page of a tabbed view, the index of
 * the frame holding that view.
 */
public class AFrame implements Serializable
{
	public String Caption = "";
	/**
	 * Null by default, so a slot can exist with no object in it.
	 */
	public WebFrame Content = null;
	public boolean InTabbed = false;
	public int TabIdx = 0;
}
