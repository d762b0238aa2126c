/*
 * Keeps keys and values in two parallel lists that share an index. GetOrAdd finds a key or appends
 * it, so each key appears once, and Add on an existing key overwrites the value in place, keeping
 * its first position. FormatObject writes each pair on its own line.
 */
package com.melretor.idre.pdf;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/*
	Pdf dictionary: << /Key value ... >>. Keys keep the order in which they were added;
	adding an existing key replaces its value.
*/
public class PdfDictionary extends PdfObject implements Serializable
{
	/**
	 * Keys and Values always have the same length; entries are never removed.
	 */
	ArrayList Keys = new ArrayList();
	ArrayList Values = new ArrayList();

	public PdfCollectionElem Get(String Key)
	{
		// indexOf compares with equals, so keys are case-sensitive: "/Type" and "/type" are two
		// keys.
		int i = Keys.indexOf(Key);
		return i == -1 ? null : (PdfCollectionElem) Values.get(i);
	}

	private PdfCollectionElem GetOrAdd(String Key)
	{
		PdfCollectionElem el = Get(Key);
		if (el == null)
		{
			el = new PdfCollectionElem();
			Keys.add(Key);
			Values.add(el);
		}
		return el;
	}

	public PdfCollectionElem Add(String Key, int Value)
	{
		PdfCollectionElem el = GetOrAdd(Key);
		el.SetData(Value);
		return el;
	}

	public PdfCollectionElem Add(String Key, float Value)
	{
		PdfCollectionElem el = GetOrAdd(Key);
		el.SetData(Value);
		return el;
	}

	public PdfCollectionElem Add(String Key, String Value)
	{
		PdfCollectionElem el = GetOrAdd(Key);
		el.SetData(Value);
		return el;
	}

	public PdfCollectionElem Add(String Key, PdfObject Value)
	{
		PdfCollectionElem el = GetOrAdd(Key);
		el.SetData(Value);
		return el;
	}

	@Override
	public void FormatObject()
	{
		ByteArrayOutputStream ar = new ByteArrayOutputStream();
		ar.write('<');
		ar.write('<');
		for (int i = 0; i < Keys.size(); i++)
		{
			// The key is written exactly as given, so callers pass the leading slash.
			byte[] k = ("\n" + Keys.get(i) + " ").getBytes();
			ar.write(k, 0, k.length);
			((PdfCollectionElem) Values.get(i)).WriteData(ar);
		}
		// An empty dictionary formats as "<<", a line end and ">>".
		ar.write('\n');
		ar.write('>');
		ar.write('>');
		Data = ar.toByteArray();
		DataSize = Data.length;
	}
}
