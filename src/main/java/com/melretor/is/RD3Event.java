package com.melretor.is;

import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * An event queued by RD3AddEvent and written into the rd3 reply as an element named after the
 * event (open, close, msgbox, focus, redirect, ...) with the ident in "id" and its attributes.
 */
public class RD3Event implements Serializable
{
	public String Name = "";
	public String Ident = "";
	/**
	 * Events are skipped when the whole tree is sent, unless this is set.
	 */
	public boolean CanSendInFulltree = false;
	public boolean DontSend = false;
	private ArrayList AttNames = new ArrayList();
	private ArrayList AttValues = new ArrayList();

	/**
	 * Setting the same attribute again replaces its value.
	 */
	public void SetAttribute(String AttName, String Value)
	{
		int i = AttNames.indexOf(AttName);
		if (i == -1) {
			AttNames.add(AttName);
			AttValues.add(Value);
		}
		else AttValues.set(i, Value);
	}

	/**
	 * Returns the new node, or null when the event is not sent.
	 */
	public XMLNode Send(XMLNode pnode, boolean fulltree)
	{
		if (DontSend || (fulltree && !CanSendInFulltree)) return null;
		XMLNode n = pnode.AddNewElement(Name);
		n.SetAttribute("id", Ident);
		for (int i = 0; i < AttNames.size(); i++)
			n.SetAttribute((String)AttNames.get(i), AttValues.get(i) == null ? "" : (String)AttValues.get(i));
		return n;
	}
}
