package com.melretor.is;

import java.util.LinkedList;
import java.util.ListIterator;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.IDDocument;

/**
 * A tree: its nodes (Nodes, in display order), a document tree when IsDO, multiple selection
 * when MultiSel. Clicks and expansions go to the form (WebForm.TreeClick and TreeExpand); drops
 * come to FireOnDrop and FireOnDropDoc, which the application's tree overrides.
 */
public class ATree extends WebFrame
{
	public String Code = "";
	public String iGuid = "";
	public boolean IsDO = false;
	public boolean MultiSel = false;
	public LinkedList Nodes = new LinkedList();
	// What the client has, null when nothing
	private transient String RD3Sent = null;

	String RD3Suffix()
	{
		// Shared with the node idents so they name their tree. Form 0 is used when the tree has no
		// parent form.
		return ":" + FrIndex + ":" + (Parent != null ? Parent.FormIdx : 0);
	}

	public String GetRD3Ident()
	{
		return "tre" + RD3Suffix();
	}

	public boolean SelectMulti()
	{
		return MultiSel;
	}

	/**
	 * The node with this key, or null.
	 */
	public ATreeNode GetNode(String Key)
	{
		ListIterator it = Nodes.listIterator();
		while (it.hasNext())
		{
			ATreeNode n = (ATreeNode)it.next();
			// Linear search; when keys repeat, the first node in display order wins.
			if (n.Key.equals(Key))
				return n;
		}
		return null;
	}

	/**
	 * The client checked or unchecked the node.
	 */
	public void RD3SelectNode(String Key, boolean Selected)
	{
		ATreeNode n = GetNode(Key);
		// Keys the tree does not have are ignored.
		if (n != null)
			n.iSelected = Selected;
	}

	/**
	 * Node SrcKey of tree SrcTreeIdx was dropped onto node DstKey of this tree.
	 */
	public void FireOnDrop(String SrcKey, int SrcTreeIdx, String DstKey, boolean Shift, boolean Alt, boolean Ctrl)
	{
	}

	/**
	 * Document Src was dropped onto document Dst of this tree; setting Cancel stops the drop.
	 */
	public void FireOnDropDoc(IDDocument Src, IDDocument Dst, boolean Shift, boolean Alt, boolean Ctrl, IDVariant Cancel)
	{
	}

	/**
	 * Writes the tree (RD2): the nodes whose parents are expanded, each with its caption as a
	 * link to IWTreeClick and, when it has children, a link to IWTreeExp that expands or
	 * collapses it; both event names are the frame index in two digits and the node key.
	 */
	public void Render()
	{
		// Parent must be set, since Render reads it without a check.
		WebEntryPoint w = Parent.MainFrm;
		// Two digits (frame 3 gives "03"), so the event name splits into frame and key at position
		// 2. This holds only for frames up to 99.
		String fr = (FrIndex < 10 ? "0" : "") + FrIndex;
		w.WriteStr("<div class=Tree>");
		// Nodes deeper than this are inside a collapsed node
		int hide = Integer.MAX_VALUE;
		for (int i = 0; i < Nodes.size(); i++)
		{
			ATreeNode n = (ATreeNode)Nodes.get(i);
			// Skipped nodes do not change hide, so a collapsed ancestor keeps hiding everything
			// below it.
			if (n.Level > hide)
				continue;
			hide = n.Expanded ? Integer.MAX_VALUE : n.Level;
			String ev = fr + Glb.URLEncode(n.Key);
			w.WriteStr("<div style=\"padding-left:" + n.Level * 16 + "px\">");
			// A node has children when the next node is deeper. The last node never gets the
			// toggle.
			if (i + 1 < Nodes.size() && ((ATreeNode)Nodes.get(i + 1)).Level > n.Level)
				w.WriteStr("<a href=\"" + w.UrlForEnc(Glb.ITEM_TREE_EXP, ev) + "\">" + (n.Expanded ? "-" : "+") + "</a> ");
			w.WriteStr("<a href=\"" + w.UrlForEnc(Glb.ITEM_TREE_CLICK, ev) + "\">" + Glb.HTMLEncode(n.Caption, false, true) + "</a></div>");
		}
		w.WriteStr("</div>");
	}

	/**
	 * The whole tree ("tre" with its "trn" nodes) with fulltree or when it or its nodes changed.
	 */
	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		StringBuilder sb = new StringBuilder();
		// The signature covers every attribute written below. A change to any node resends the
		// whole tree.
		sb.append(Collapsed ? 'c' : 'e').append(MultiSel ? 'm' : 's').append('\n');
		ListIterator si = Nodes.listIterator();
		while (si.hasNext())
		{
			ATreeNode n = (ATreeNode)si.next();
			sb.append(n.Key).append('\t').append(n.Caption).append('\t').append(n.Level).append(n.Expanded ? '+' : '-').append(n.iSelected ? '*' : ' ').append('\n');
		}
		String sig = sb.toString();
		if (!fulltree && sig.equals(RD3Sent))
			return;
		RD3Sent = sig;
		// Even as "chg", the element carries every node, not only the changed ones.
		XMLNode mynode = pnode.AddNewElement(fulltree ? "tre" : "chg");
		mynode.SetAttribute("id", GetRD3Ident());
		mynode.SetAttribute("col", Collapsed ? "1" : "0");
		mynode.SetAttribute("ms", MultiSel ? "1" : "0");
		ListIterator it = Nodes.listIterator();
		while (it.hasNext())
		{
			ATreeNode n = (ATreeNode)it.next();
			XMLNode nn = mynode.AddNewElement("trn");
			nn.SetAttribute("id", n.GetRD3Ident());
			nn.SetAttribute("cap", n.Caption);
			nn.SetAttribute("lev", Integer.toString(n.Level));
			nn.SetAttribute("exp", n.Expanded ? "1" : "0");
			nn.SetAttribute("sel", n.iSelected ? "1" : "0");
		}
	}
}
