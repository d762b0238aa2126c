package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DTTHelpItemTest {

	@Test
	void snapshotRoundTrip() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element top = doc.createElement("Help");
		doc.appendChild(top);
		DTTHelpItem src = new DTTHelpItem();
		src.x = 10; src.y = 20; src.w = 300; src.h = 40;
		src.Delay = 1.5; src.Text = "Hello <b>"; src.Hide = true;
		src.TakeSnapshot(doc, top, "Item1");

		DTTHelpItem dst = new DTTHelpItem();
		dst.LoadSnapshot((Element) top.getElementsByTagName("Item1").item(0));
		assertEquals(10, dst.x);
		assertEquals(20, dst.y);
		assertEquals(300, dst.w);
		assertEquals(40, dst.h);
		assertEquals(1.5, dst.Delay);
		assertEquals("Hello <b>", dst.Text);
		assertTrue(dst.Hide);
	}
}
