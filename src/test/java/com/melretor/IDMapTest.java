/*
 * Checks that IDL.JSON_Parse builds IDMap and IDArray trees whose entries can be read as values,
 * nested objects or type codes. It also checks that IDL.JSON_Stringify writes them back, escapes
 * quotes, repeats a shared subtree in every place it appears, and throws on a container that holds
 * itself.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IDMapTest {

	@Test
	void jsonParseAndStringify() throws Exception {
		IDMap m = (IDMap) IDL.JSON_Parse("{\"n\":1.5,\"s\":\"x\",\"a\":[true,2,{\"k\":null}]}");
		assertEquals(1.5, m.get_Value(new IDVariant("n")).dblValue());
		assertEquals(5, m.GetDataType(new IDVariant("s")).intValue());
		IDArray a = (IDArray) m.get_Object(new IDVariant("a"));
		assertEquals(3, a.Size());
		assertEquals(11, a.GetDataType(new IDVariant(0L)).intValue());
		assertEquals(13, a.GetDataType(new IDVariant(2L)).intValue());
		// The 2 read in is written back as 2, not in a decimal form.
		assertEquals("[true,2,{\"k\":null}]", IDL.JSON_Stringify(a));

		m.set_Value(new IDVariant("s"), new IDVariant("y\"z"));
		m.Remove(new IDVariant("a"));
		m.Remove(new IDVariant("n"));
		assertEquals("{\"s\":\"y\\\"z\"}", IDL.JSON_Stringify(m));
		// the same map or array twice, without a cycle, is written twice
		IDArray shared = new IDArray();
		shared.add_Object(IDL.JSON_Parse("{\"k\":1}"));
		shared.add_Object(shared.get_Object(new IDVariant(0L)));
		IDMap both = new IDMap();
		both.set_Object(new IDVariant("x"), shared);
		both.set_Object(new IDVariant("y"), shared);
		assertEquals("{\"x\":[{\"k\":1},{\"k\":1}],\"y\":[{\"k\":1},{\"k\":1}]}", IDL.JSON_Stringify(both));
		// Adding the array to itself makes a cycle, and the test expects Stringify to throw on it.
		a.add_Object(a);
		assertThrows(Exception.class, () -> IDL.JSON_Stringify(a));
	}

	@Test
	void nestedValuesAndKeyTypes() throws Exception {
		IDMap m = (IDMap) IDL.JSON_Parse("{\"o\":{\"k\":1},\"a\":[1]}");
		// A key that holds a map or an array gives a NULL variant through get_Value; the nested
		// object is reached through get_Object, as done for key a above.
		assertEquals(IDVariant.NULL, m.get_Value(new IDVariant("o")).Type);
		assertEquals(IDVariant.NULL, m.get_Value(new IDVariant("a")).Type);
		// A numeric key is accepted, and the stored string reports the same type code as the entry
		// under key s.
		m.set_Value(new IDVariant(5L), new IDVariant("x"));
		assertEquals(5, m.GetDataType(new IDVariant(5L)).intValue());
	}
}
