/*
 * Holds one tagged PDF value (int, float, string, PdfObject or byte buffer), chosen by Type and
 * set through the SetData overloads. WriteData writes that value into a byte stream as PDF text or
 * raw bytes. ChangeToArray wraps the current value in a new PdfArray, which becomes this element's
 * value. The typed getters log a type mismatch to stderr and then cast Value anyway.
 */
package com.melretor.idre.pdf;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Locale;

/*
	A little class to store pdf objects records.

	A pdf object is like this: <key> value ; for function calls and arrays,
	it's like this: <key> [ val1 val2 val3 val4 ... ] ;

*/
public final class PdfCollectionElem implements Serializable
{
	public static final int VAL_NULL = 0;
	public static final int VAL_INT = 1;	
	public static final int VAL_FLOAT = 2;	
	public static final int VAL_STRING = 3;	
	public static final int VAL_PDFOBJ = 4;
	public static final int VAL_BYTEBUFF = 5;
	
	public int Type;	// Type of value
	public Object Value;

	/**
	 * Number of bytes of the buffer to write, used only for VAL_BYTEBUFF. The other SetData
	 * overloads leave it unchanged, so a stale length can remain.
	 */
	public int ValueLen;

	public PdfCollectionElem()
	{
		Type = VAL_NULL;
		Value = null;
		ValueLen = -1;
	}

	public void SetData(int NewValue)
	{
		Type = VAL_INT;
		Value = Integer.valueOf(NewValue);
	}
	public void SetData(float NewValue)
	{
		Type = VAL_FLOAT;
		Value = Float.valueOf(NewValue);
	}
	public void SetData(String NewValue)
	{
		Type = VAL_STRING;
		Value = NewValue;
	}
	public void SetData(PdfObject NewValue)
	{
		Type = VAL_PDFOBJ;
		Value = NewValue;
	}
	public void SetData(byte[] NewValue, int Len)
	{
		Type = VAL_BYTEBUFF;
		Value = NewValue;
		ValueLen = Len;
	}
	/**
	 * Moves rather than copies: the source keeps its Type but loses its Value, so the same object
	 * is referenced by this element only.
	 */
	public void SetData(PdfCollectionElem NewValue)
	{
		Type = NewValue.Type;
		Value = NewValue.Value;
		ValueLen = NewValue.ValueLen;
		NewValue.Value = null;
	}
	
	// Writes the value in a Pdf file
	public void WriteData(ByteArrayOutputStream ar)
	{
		String s = "";
		switch (Type)
		{
			case VAL_NULL:
				return;
			case VAL_INT:
				s = ((Integer)Value).toString();
				break;
			case VAL_FLOAT:
				// The US locale forces a dot as decimal separator whatever the default locale, and
				// "0.00" always gives two decimals, e.g. 3.14159f writes "3.14" and 2f writes
				// "2.00".
				DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
				df.applyPattern("0.00");
				s = df.format(((Float)Value).floatValue());
				break;
			case VAL_STRING:
				s = (String)Value;
				break;
			case VAL_PDFOBJ:
				PdfObject o = (PdfObject)Value;
				// The object is formatted first so that Data and DataSize hold its current
				// serialized bytes before they are copied.
				o.FormatObject();
				ar.write(o.Data, 0, o.DataSize);
				return;
			case VAL_BYTEBUFF:
				ar.write((byte[])Value, 0, ValueLen);
				return;
		}
		// Pdf text is cp1252, one byte a char
		byte[] b = s.getBytes(java.nio.charset.Charset.forName("cp1252"));
		ar.write(b, 0, b.length);
	}

	// Converts this element to an array.
	// A string or variable may be converted into an array
	public PdfArray ChangeToArray()
	{
		// The old value is saved in locals because SetData below overwrites Type and Value. A
		// VAL_NULL element ends up as an empty array.
		int OldType = Type;
		int OldValueInt = 0;
		float OldValueFloat = 0;
		String OldValueStr = "";
		PdfObject OldValueObj = null;
		byte[] OldValueBuff = null;
		int OldValueBuffLen = 0;
		switch(OldType)
		{
			case VAL_INT:		OldValueInt = ((Integer) Value).intValue(); break;
			case VAL_FLOAT:		OldValueFloat = ((Float) Value).floatValue(); break;
			case VAL_STRING:	OldValueStr = (String) Value; break;
			case VAL_PDFOBJ:	OldValueObj = (PdfObject) Value; break;
			case VAL_BYTEBUFF:	OldValueBuff = (byte[]) Value; OldValueBuffLen = ValueLen; break;
		}
			
		if (OldType != VAL_PDFOBJ && OldType != VAL_STRING)
			Value = null;
			
		PdfArray NewValue = new PdfArray();
		// The new array becomes this element's value first, and the saved old value is then added
		// as its single entry.
		SetData(NewValue);
		switch(OldType)
		{
			case VAL_INT:		NewValue.Add(OldValueInt); break;
			case VAL_FLOAT:		NewValue.Add(OldValueFloat); break;
			case VAL_STRING:	NewValue.Add(OldValueStr); break;
			case VAL_PDFOBJ:	NewValue.Add(OldValueObj); break;
			case VAL_BYTEBUFF:	NewValue.Add(OldValueBuff, OldValueBuffLen); break;
		}
		return NewValue;
	}	
	
	int intValue()
	{
		if (Type != VAL_INT)
			System.err.println("[PdfCollectionElem::intValue] wrong type (" + Type + ")");
		return ((Integer) Value).intValue();		
	}

	float floatValue()
	{
		if (Type != VAL_FLOAT)
			System.err.println("[PdfCollectionElem::floatValue] wrong type (" + Type + ")");
		return ((Float) Value).floatValue();		
	}

	String stringValue()
	{
		if (Type != VAL_STRING)
			System.err.println("[PdfCollectionElem::stringValue] wrong type (" + Type + ")");
		return (String) Value;		
	}

	PdfObject pdfObjectValue()
	{
		if (Type != VAL_PDFOBJ)
			System.err.println("[PdfCollectionElem::pdfObjectValue] wrong type (" + Type + ")");
		return (PdfObject) Value;		
	}
}
