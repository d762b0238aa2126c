package com.melretor.idre.pdf;

import java.io.Serializable;

/*
	Base of every pdf object: an object of the document has an ID (its object number),
	formats itself in Data (DataSize bytes) and, when HasStream is set, keeps the stream
	in Data and its dictionary in Dict.
*/
public class PdfObject implements Serializable
{
	public int ID = 0;
	public byte[] Data = null;
	/**
	 * DataSize stays -1 until the object is formatted. Save writes the first DataSize bytes of
	 * Data.
	 */
	public int DataSize = -1;
	public PdfDictionary Dict = null;
	public PdfDocument Doc = null;
	public boolean HasStream = false;

	// Formats the object: a stream object only has to format its dictionary
	public void FormatObject()
	{
		if (Dict != null)
		{
			// Dict takes the object's document before it is formatted.
			Dict.Doc = Doc;
			Dict.FormatObject();
		}
	}

	// Sets Data to the bytes of a formatted string
	void SetData(String s)
	{
		// Chars 0..255 become one byte each. Java replaces any other char with '?'.
		Data = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		DataSize = Data.length;
	}

	// Escapes a string to be written inside ( ) in a pdf file
	public static String AdaptString(String s)
	{
		StringBuffer sb = new StringBuffer(s.length() + 10);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\':
				case '(':
				case ')':
					// Escaping keeps a backslash or parenthesis in the text from ending or
					// altering the pdf string.
					sb.append('\\').append(c);
					break;
				// CR and LF are written as escapes, so line ends inside the string survive as
				// written.
				case '\r':
					sb.append("\\r");
					break;
				case '\n':
					sb.append("\\n");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
