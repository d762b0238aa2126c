package com.melretor;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Splits a string on a delimiter into IDVariant string tokens. Unlike java.util.StringTokenizer it
 * keeps empty tokens: "a,,b" gives "a", "" and "b".
 */
public class StringTokenizer implements Iterator
{
	private String[] Tokens = new String[0];
	private int Pos = 0;

	public void setString(IDVariant Text, IDVariant Delimiter) {
		// Pattern.quote makes the delimiter literal, so "." or "|" split as written. The limit -1
		// keeps trailing empty tokens: "a,b," gives "a", "b" and "". Empty text gives one empty
		// token.
		Tokens = Text.stringValue().split(Pattern.quote(Delimiter.stringValue()), -1);
		Pos = 0;
	}

	@Override
	public boolean hasNext() {
		return Pos < Tokens.length;
	}

	/** @return the next token as a string IDVariant. */
	@Override
	public Object next() {
		if (Pos >= Tokens.length) throw new NoSuchElementException();
		return new IDVariant(Tokens[Pos++]);
	}
}
