/*
 * Collects elements in the order they are added and formats them as a pdf array into Data. Each
 * Add overload wraps its value in a new PdfCollectionElem through NewElem. FormatObject has each
 * element write itself, separated by single spaces.
 */
package com.melretor.idre.pdf;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/*
	Pdf array: [ val1 val2 ... ]
*/
public class PdfArray extends PdfObject implements Serializable
{
	/**
	 * Duplicates are kept; callers that need unique names check Contains first.
	 */
	ArrayList Elems = new ArrayList();

	private PdfCollectionElem NewElem()
	{
		PdfCollectionElem el = new PdfCollectionElem();
		Elems.add(el);
		return el;
	}

	public void Add(int Value)
	{
		NewElem().SetData(Value);
	}

	public void Add(float Value)
	{
		NewElem().SetData(Value);
	}

	public void Add(String Value)
	{
		NewElem().SetData(Value);
	}

	public void Add(PdfObject Value)
	{
		NewElem().SetData(Value);
	}

	public void Add(byte[] Value, int Len)
	{
		NewElem().SetData(Value, Len);
	}

	// True if the array holds the string s
	boolean Contains(String s)
	{
		for (int i = 0; i < Elems.size(); i++)
		{
			PdfCollectionElem el = (PdfCollectionElem) Elems.get(i);
			// Only string elements are compared, using equals on s, so s must not be null.
			if (el.Type == PdfCollectionElem.VAL_STRING && s.equals(el.Value))
				return true;
		}
		return false;
	}

	@Override
	public void FormatObject()
	{
		ByteArrayOutputStream ar = new ByteArrayOutputStream();
		ar.write('[');
		for (int i = 0; i < Elems.size(); i++)
		{
			if (i > 0)
				ar.write(' ');
			((PdfCollectionElem) Elems.get(i)).WriteData(ar);
		}
		// An empty array formats as "[]".
		ar.write(']');
		Data = ar.toByteArray();
		DataSize = Data.length;
	}
}
