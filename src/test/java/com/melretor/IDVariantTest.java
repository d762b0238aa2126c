/*
 * Checks IDVariant conversions between strings, numbers, dates, booleans and byte arrays. It also
 * checks how variants compare, match and hash across types, how JDBC driver objects are converted,
 * and the JSON and SOAP forms a variant writes.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.Test;

class IDVariantTest {

	@Test
	void convertsBetweenTypesAndCompares() {
		// The string is read with a period grouping thousands and a comma as the decimal
		// separator, so "1.234,5" becomes 1234.5.
		assertEquals(new BigDecimal("1234.5"), new IDVariant("1.234,5", IDVariant.DECIMAL).decValue());
		// Converting 2.9 to an integer drops the fraction and gives 2.
		assertEquals(2, new IDVariant(2.9).intValue());
		// Trailing zeros are dropped from the text, so 0.50 reads as "0.5".
		assertEquals("0.5", new IDVariant(new BigDecimal("0.50")).stringValue());
		IDVariant bad = new IDVariant("abc");
		// Text that is not a number turns NULL when changed to INTEGER; no exception is raised.
		bad.changeType(IDVariant.INTEGER);
		assertEquals(IDVariant.NULL, bad.Type);
		IDVariant d = new IDVariant("31/12/2020", IDVariant.DATETIME);
		assertEquals(2020, IDL.Year(d).intValue());
		assertEquals("31/12/2020", d.stringValue());
		assertTrue(new IDVariant(1L).equals(new IDVariant("1")));
		// 10 compares below "9". This matches their order as text, where "1" comes before "9", and
		// not as numbers.
		assertTrue(new IDVariant(10L).compareTo(new IDVariant("9")) < 0);
		// An empty variant sorts before zero.
		assertTrue(new IDVariant().compareTo(new IDVariant(0L)) < 0);
		assertTrue(new IDVariant(true).booleanValue());
		// a number turned into a BLOB does not stay a number, so the two simply differ
		assertNotEquals(new IDVariant("abc".getBytes()), new IDVariant(5L));
		// equal variants hash alike
		assertTrue(new java.util.HashSet<>(java.util.List.of(new IDVariant(1L))).contains(new IDVariant("1")));
		// the day serial of an afternoon before 1970 is that of its own day
		IDVariant noon = new IDVariant(new Date(69, 11, 31, 12, 0));
		assertEquals(Math.floor(noon.dblValue()), noon.longValue());
	}

	@Test
	void booleanOfAFailedConversionIsFalse() {
		assertFalse(new IDVariant("").booleanValue());
		assertFalse(new IDVariant("abc").booleanValue());
	}

	@Test
	void convertsJdbcObjectsAndWritesThem() throws Exception {
		Timestamp ts = new Timestamp(1600000000000L);
		assertEquals(ts.getTime(), IDVariant.convertObject(ts).dateValue().getTime());
		assertEquals(ts.getTime(), IDVariant.convertObject(new oracle.sql.TIMESTAMP(ts)).dateValue().getTime());
		assertEquals(IDVariant.INTEGER, IDVariant.convertObject(Integer.valueOf(7)).Type);
		// Boolean.TRUE converts to -1, not 1.
		assertEquals(-1, IDVariant.convertObject(Boolean.TRUE).intValue());
		assertEquals("abc", new String((byte[]) IDVariant.convertObject(new sun.jdbc.rowset.SerialBlob("abc".getBytes())).Value));
		assertEquals("text", IDVariant.convertObject(new javax.sql.rowset.serial.SerialClob("text".toCharArray())).stringValue());
		// An object of a class the converter does not know becomes its class name between question
		// marks.
		assertEquals("?java.lang.Object?", IDVariant.convertObject(new Object()).stringValue());
		assertEquals("YWJj", new IDVariant("abc".getBytes()).stringValue());

		StringBuilder sb = new StringBuilder();
		// ToJSON appends to the builder and returns it, which lets the last call chain the closing
		// bracket. Decimals lose trailing zeros, and dates are written in UTC as ISO 8601 with
		// milliseconds.
		IDVariant.TRUE.ToJSON(sb.append('['));
		new IDVariant(new BigDecimal("2.50")).ToJSON(sb.append(','));
		new IDVariant("a\"b").ToJSON(sb.append(','));
		new IDVariant(new Date(0)).ToJSON(sb.append(','));
		new IDVariant().ToJSON(sb.append(',')).append(']');
		assertEquals("[true,2.5,\"a\\\"b\",\"1970-01-01T00:00:00.000Z\",null]", sb.toString());

		// GetSOAPobj narrows the value: a long becomes an Integer, a double a Float, and an empty
		// variant gives null.
		assertEquals(Integer.valueOf(5), new IDVariant(5L).GetSOAPobj());
		assertEquals(Float.valueOf(1.5f), new IDVariant(1.5).GetSOAPobj());
		assertNull(new IDVariant().GetSOAPobj());
	}
}
