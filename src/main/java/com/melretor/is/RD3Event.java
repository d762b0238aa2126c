package com.melretor.is;

import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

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
	/**
	 * Insertion order is kept, so attributes are written in the order they were first set.
	 * Replacing a value keeps its place.
	 */
	private LinkedHashMap<String, String> Atts = new LinkedHashMap<String, String>();

	/**
	 * Setting the same attribute again replaces its value.
	 */
	public void SetAttribute(String AttName, String Value)
	{
		Atts.put(AttName, Value);
	}

	/**
	 * Returns the new node, or null when the event is not sent.
	 */
	public XMLNode Send(XMLNode pnode, boolean fulltree)
	{
		if (DontSend || (fulltree && !CanSendInFulltree)) return null;
		XMLNode n = pnode.AddNewElement(Name);
		n.SetAttribute("id", Ident);
		// A null value is written as an empty attribute rather than skipped.
		for (Map.Entry<String, String> a : Atts.entrySet())
			n.SetAttribute(a.getKey(), a.getValue() == null ? "" : a.getValue());
		return n;
	}
}
