/*
 * Tests XMLDoc building, saving and reloading an order document, and moving through it by sibling
 * and by XPath. It converts between XML and JSON in both directions and validates against an XSD.
 * Further cases load text with a character outside ASCII, a document that names a DTD which does
 * not exist, and JSON keys that are not valid XML names.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLDocTest {

	@Test
	void loadSaveQueryConvertAndValidate(@TempDir Path tmp) throws Exception {
		XMLDoc doc = new XMLDoc();
		XMLNode root = doc.AddNewElement("order");
		root.SetAttribute("id", "7");
		root.AddTextNode("item", "pen");
		root.AddTextNode("item", "ink");
		String f = tmp.resolve("o.xml").toString();
		doc.Save(f);

		XMLDoc back = new XMLDoc();
		back.Load(f);
		XMLNode r = back.GetRootNode();
		assertEquals("7", r.GetAttribute("id"));
		// GetNextNode on the root reaches the first item element, whose value is "pen".
		assertEquals("pen", r.GetNextNode().Value());
		// item[2] is an XPath position counted from 1, so it picks the second item.
		assertEquals("ink", r.SelectSingleNode("item[2]").Value());
		assertEquals(2, r.SelectNodes("//item").size());
		// In the JSON output the id attribute becomes a member whose numeric text is unquoted, and
		// the repeated item elements merge into one array.
		assertEquals("{ \"order\": {\"id\": 7, \"item\": [ \"pen\", \"ink\" ] }}", back.SaveToString(XMLDoc.FT_JSON));

		XMLDoc j = new XMLDoc();
		// Scalar members become attributes of their element, and array entries become repeated
		// list elements that XPath can index.
		assertTrue(j.LoadFromString("{\"r\":{\"a.b\":\"x\",\"list\":[{\"v\":1},{\"v\":2}]}}"));
		assertEquals("x", j.GetRootNode().GetAttribute("a.b"));
		assertEquals("2", j.GetRootNode().SelectSingleNode("list[2]").GetAttribute("v"));
		XMLDoc j2 = new XMLDoc();
		// Writing to JSON and reading it back gives the same XML text, so the round trip loses
		// nothing for this document.
		j2.LoadFromString(j.SaveToString(XMLDoc.FT_JSON));
		assertEquals(j.SaveToString(), j2.SaveToString());

		Path xsd = tmp.resolve("o.xsd");
		Files.writeString(xsd, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='order'><xs:complexType>"
				+ "<xs:sequence><xs:element name='item' type='xs:string' maxOccurs='unbounded'/></xs:sequence>"
				+ "<xs:attribute name='id' type='xs:int'/></xs:complexType></xs:element></xs:schema>");
		back.Validate(xsd.toString());
		// r belongs to back, so setting id to text that is not an int breaks xs:int in that
		// document. Validate then throws the parser's exception.
		r.SetAttribute("id", "x");
		assertThrows(org.xml.sax.SAXParseException.class, () -> back.Validate(xsd.toString()));
	}

	@Test
	void validatesNonAsciiText(@TempDir Path tmp) throws Exception {
		Path xsd = Files.writeString(tmp.resolve("c.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='city' type='xs:string'/></xs:schema>");
		XMLDoc doc = new XMLDoc();
		// The text holds a character outside ASCII, and loading it from a string and validating it
		// must not fail.
		assertTrue(doc.LoadFromString("<city>Città</city>"));
		doc.Validate(xsd.toString());
	}

	@Test
	void loadsDocumentNamingAnAbsentDtd(@TempDir Path tmp) throws Exception {
		String xml = "<!DOCTYPE order SYSTEM \"order.dtd\"><order id=\"7\"/>";
		XMLDoc doc = new XMLDoc();
		// order.dtd does not exist, yet loading from a string and from a file both succeed and
		// read the attribute.
		assertTrue(doc.LoadFromString(xml));
		assertEquals("7", doc.GetRootNode().GetAttribute("id"));
		XMLDoc file = new XMLDoc();
		file.Load(Files.writeString(tmp.resolve("d.xml"), xml).toString());
		assertEquals("7", file.GetRootNode().GetAttribute("id"));
	}

	@Test
	void jsonAttributeNamesAndCDataNavigation() {
		XMLDoc j = new XMLDoc();
		// "a b" holds a space, which an XML name cannot contain, but GetAttribute and HasAttribute
		// still find it under the JSON key.
		j.LoadFromString("{\"r\":{\"a b\":1}}");
		XMLNode r = j.GetRootNode();
		assertEquals("1", r.GetAttribute("a b"));
		assertTrue(r.HasAttribute("a b"));

		XMLNode n = new XMLDoc().AddNewElement("n");
		// A CDATA section counts as a child node, and its text comes back as written, with the
		// angle brackets not escaped.
		n.AddCDataNode("<x>");
		assertTrue(n.HasNextNode());
		assertEquals("<x>", n.Value());
	}
}
