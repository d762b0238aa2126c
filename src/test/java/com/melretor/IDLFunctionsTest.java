/*
 * Exercises the IDL function library on IDVariant values: arithmetic, dates, strings, formats and
 * file helpers in one test, and in a second, how Replace scans, date-times with seconds and
 * numbers beyond 32 bits. The number formats read the separator choice from an entry point, faked
 * here by a dynamic proxy.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDLFunctionsTest {

	static IDVariant v(String s) { return new IDVariant(s); }
	static IDVariant v(long n) { return new IDVariant(n); }

	/** An entry point that answers only UseDecimalDot, the one thing the number functions read from it. */
	static Object entryPoint(boolean decimalDot) {
		// The proxy answers every call: UseDecimalDot returns the flag, any other method null;
		// with false, '.' groups thousands and ',' marks decimals, as the Format and
		// StringToNumber asserts show.
		return Proxy.newProxyInstance(IWebEntryPoint.class.getClassLoader(), new Class[] { IWebEntryPoint.class },
				(p, m, a) -> m.getName().equals("UseDecimalDot") ? (Object) decimalDot : null);
	}

	@Test
	void functionLibrary(@TempDir Path tmp) throws Exception {
		// arithmetic and math
		assertEquals(3.5, IDL.Add(v(1), new IDVariant(2.5)).dblValue());
		// A string plus a number concatenates: "a" and 1 give "a1".
		assertEquals("a1", IDL.Add(v("a"), v(1)).stringValue());
		assertEquals(0, new BigDecimal("0.5").compareTo(IDL.Div(new IDVariant(new BigDecimal(1)), v(2)).decValue()));
		// A negative digit count rounds left of the point: 1234 to -2 digits gives 1200.
		assertEquals(1200.0, IDL.Round(new IDVariant(1234.0), v(-2)).dblValue());
		// Trunc goes toward zero: -1.7 gives -1, not -2.
		assertEquals(-1.0, IDL.Trunc(new IDVariant(-1.7), v(0)).dblValue());
		assertEquals(2, IDL.Mod(v(8), v(3)).intValue());
		// integers keep all 64 bits
		assertEquals(10000000000L, IDL.Mul(v(100000), v(100000)).longValue());
		assertEquals(3000000001L, IDL.Add(v(3000000000L), v(1)).longValue());
		// dates
		IDVariant d = IDL.ToDate(v(2021), v(1), v(31));
		// One month after 31 January 2021 lands on 28 February, the last day of that month, so the
		// two dates are 28 days apart; the tolerance allows a fraction of a day.
		IDVariant d2 = IDL.DateAdd(v("m"), v(1), d);
		assertEquals(2, IDL.Month(d2).intValue());
		assertEquals(28, IDL.Day(d2).intValue());
		assertEquals(28.0, IDL.Sub(d2, d).dblValue(), 0.05);
		// Adding a number to a date adds days: 31 January plus 1 is 1 February.
		assertEquals(1, IDL.Day(IDL.Add(d, v(1))).intValue());
		// In this format mm is the month and nn the minutes.
		IDVariant dt = IDL.ToDateTime(v("05.03.2021 14:07"), v("dd.mm.yyyy hh:nn"));
		assertEquals(3, IDL.Month(dt).intValue());
		assertEquals(14, IDL.Hour(dt).intValue());
		assertEquals(7, IDL.Minute(dt).intValue());
		assertEquals(2021, IDL.Year(IDL.ToDateTime(v("2021-03-05"))).intValue());
		// strings
		assertEquals(3, IDL.Find(v("abcabc"), v("c")).intValue());
		assertEquals(0, IDL.Find(v("abc"), v("x")).intValue());
		assertEquals("bcd", IDL.SubStr(v("abcdef"), v(2), v(3)).stringValue());
		// A start past the end gives an empty string, not an error.
		assertEquals("", IDL.SubStr(v("abc"), v(5), v(2)).stringValue());
		assertEquals("ef", IDL.Right(v("abcdef"), v(2)).stringValue());
		// With true the fill goes on the left: "7" padded to 3 with "0" gives "007".
		assertEquals("007", IDL.FillLR(v("7"), v(3), v("0"), true).stringValue());
		assertEquals("x-x-", IDL.Replace(v("x.x."), v("."), v("-")).stringValue());
		// Single quotes inside are doubled and the whole is wrapped in quotes.
		assertEquals("'it''s'", IDL.Quote(v("it's")));
		// formats
		assertEquals("1,234.50", IDL.Format(new IDVariant(1234.5), v("#,##0.00"), null).stringValue());
		// With a null entry point the result uses ',' for thousands and '.' for decimals; with
		// UseDecimalDot false the two swap.
		assertEquals("1.234,50", IDL.Format(new IDVariant(1234.5), v("#,##0.00"), entryPoint(false)).stringValue());
		assertEquals("2021-01-31", IDL.Format(d, v("yyyy-mm-dd"), null).stringValue());
		assertEquals("1.234,5", IDL.NumberToString(new IDVariant(1234.5), entryPoint(false)).stringValue());
		assertEquals(0, new BigDecimal("1234.5").compareTo(IDL.StringToNumber(v("1.234,5"), entryPoint(false)).decValue()));
		// Trailing letters make the whole string not a number, so the result is NULL rather than
		// 12.
		assertEquals(IDVariant.NULL, IDL.StringToNumber(v("12abc"), entryPoint(true)).Type);
		// |1 takes the first argument; |2 has none and becomes empty.
		assertEquals("Row 3 of ", IDL.FormatMessage(v("Row |1 of |2"), v(3)).stringValue());
		// file helpers
		String f = tmp.resolve("a.txt").toString();
		// A non-ASCII character through Base64 and a file checks that encoding and decoding agree
		// on the charset.
		IDL.Base64ToFile(IDL.Base64Encode("héllo"), f);
		assertEquals("héllo", IDL.readAllFileText(f));
		assertEquals("héllo", IDL.Base64Decode(IDL.Base64FromFile(f)));
	}

	@Test
	void replaceDateTimeAndLargeNumbers() {
		// Replace resumes after the inserted text
		assertEquals("bab", IDL.Replace(v("abb"), v("ab"), v("ba")).stringValue());
		// "abb" with "ab" replaced by "ba" gives "bab"; scanning again from the start would find
		// "ab" at position 2 and give "bba". Likewise "x---y" turns its first "--" into "-" and
		// goes on from the third dash, leaving "x--y".
		assertEquals("x--y", IDL.Replace(v("x---y"), v("--"), v("-")).stringValue());
		// the time right after a dd-MM-yy date keeps its seconds, as after dd/MM/yyyy
		assertEquals(15, IDL.Second(IDL.ToDateTime(v("31-12-2020 10:30:15"))).intValue());
		assertEquals(15, IDL.Second(IDL.ToDateTime(v("31/12/2020 10:30:15"))).intValue());
		// integers beyond 32 bits
		assertEquals("3,000,000,000", IDL.NumberToString(v(3000000000L), entryPoint(true)).stringValue());
	}
}
