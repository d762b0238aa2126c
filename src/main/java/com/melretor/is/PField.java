package com.melretor.is;

import java.io.Serializable;
import java.util.LinkedList;

import com.melretor.IDVariant;
import com.melretor.XMLNode;

/**
 * A field of a panel: the column of its query it shows, its value list, its QBE value and its
 * values in the rows the panel shows (Values, from row PQuery.GetAttRecNumber()).
 */
public class PField implements Serializable
{
	/**
	 * The value of the field in one shown row.
	 */
	public static class PValue implements Serializable
	{
		public IDVariant Value = new IDVariant();
		public CustomElement iCustomElement;
	}

	public IDPanel Parent;
	public int Index;
	public String Code = "";
	public String Caption = "";
	public int DataType = IDVariant.STRING;
	public PQuery Query;
	// Column of the query, from 0; -1 for a field that is not bound to the query
	public int Column = -1;
	public PValue[] Values = new PValue[0];
	public LinkedList<PVLItem> ValueList = new LinkedList<PVLItem>();
	public IDVariant QBEValue = new IDVariant();
	// The lookup the value list comes from (RefreshLookup)
	public String LookupClass = "";
	public String LookupTable = "";
	public boolean ShowInList = true;
	// False when the field needs a value
	public boolean Optional = true;
	public int ListWidth = 0;
	public int Width = 0;
	public int Height = 0;
	public boolean sendSelection = false;
	int iSelStart = 0;
	int iSelEnd = 0;

	public PField(IDPanel Parent, int Index)
	{
		this.Parent = Parent;
		this.Index = Index;
	}

	public String GetRD3Ident()
	{
		// The ident is "fld:<Index>" followed by the panel's suffix; Parent must not be null.
		return "fld:" + Index + Parent.RD3Suffix();
	}

	public int SelStart()
	{
		return iSelStart;
	}

	public int SelEnd()
	{
		return iSelEnd;
	}

	/**
	 * Checks the value S typed in the field (V: S converted to the field's type): returns the
	 * error to show, "" when the value is good.
	 */
	String Check(String S, IDVariant V)
	{
		// Empty text is checked first, so an empty value in an optional field is accepted whatever
		// V holds.
		if (S.length() == 0)
			return Optional ? "" : Parent.MainFrm().RTCObj.GetConst("A61E8784-7812-44E2-9001-937ED881302F", "E' necessario inserire un valore");
		if (V.Type == IDVariant.NULL)
			return "Valore non valido";
		// The length is known only for in-memory tables, since MaxLength returns 0 otherwise, and
		// it is enforced only on strings.
		int max = Query != null ? Query.MaxLength(Column) : 0;
		if (DataType == IDVariant.STRING && max > 0 && S.length() > max)
			return "Il valore supera la lunghezza massima (" + max + ")";
		return "";
	}

	/**
	 * The client resized the field: par1 and par2 give the new width and height.
	 */
	public void RD3Resize(XMLNode Node)
	{
		try
		{
			// If par1 parses and par2 does not, Width changes while Height keeps its old value.
			Width = Integer.parseInt(Node.GetAttribute("par1"));
			Height = Integer.parseInt(Node.GetAttribute("par2"));
		}
		catch (Exception e) { }
	}

	/**
	 * The client asks the items of the value list that match Text for the QBE combo of the
	 * list: they are sent back in a "qbecombo" event for the popup PopupId.
	 */
	public void ExecuteLISTQBECombo(String Text, String PopupId)
	{
		WebEntryPoint w = Parent.MainFrm();
		if (w == null)
			return;
		RD3Event ev = w.RD3AddEvent("qbecombo", GetRD3Ident());
		ev.SetAttribute("popup", PopupId);
		StringBuilder sb = new StringBuilder();
		// The match is a case-insensitive substring of Name; empty or null Text lists every item.
		String t = Text == null ? "" : Text.toLowerCase();
		for (PVLItem it : ValueList)
		{
			if (t.length() > 0 && it.Name.toLowerCase().indexOf(t) == -1)
				continue;
			if (sb.length() > 0)
				sb.append('|');
			// Items are joined as value|name pairs, for example 1 "Red" and 2 "Blue" give
			// "1|Red|2|Blue".
			sb.append(it.Value.stringValue()).append('|').append(it.Name);
		}
		ev.SetAttribute("items", sb.toString());
	}
}
