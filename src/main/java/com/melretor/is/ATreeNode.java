package com.melretor.is;

import java.io.Serializable;

import com.melretor.doc.IDDocument;

/**
 * A node of a tree: its key (Key, in the RD3 ident "trn:<Key>:<frame>:<form>"), the key the
 * application gave it (HashKey), the document it shows in a document tree (Doc), its caption,
 * its level, and whether it is expanded or selected.
 */
public class ATreeNode implements Serializable
{
	public ATree TreeObj;
	public String Key = "";
	public String HashKey = "";
	public IDDocument Doc = null;
	public String Caption = "";
	public int Level = 0;
	public boolean Expanded = false;
	/**
	 * Set by ATree.RD3SelectNode when the client checks the node. It is read through Selected().
	 */
	boolean iSelected = false;

	public ATreeNode(ATree TreeObj, String Key, String HashKey, String Caption, int Level)
	{
		this.TreeObj = TreeObj;
		this.Key = Key;
		this.HashKey = HashKey;
		this.Caption = Caption;
		this.Level = Level;
	}

	public boolean Selected()
	{
		return iSelected;
	}

	public String GetRD3Ident()
	{
		// TreeObj must not be null. Key "a" in frame 2 of form 5 gives "trn:a:2:5".
		return "trn:" + Key + TreeObj.RD3Suffix();
	}
}
