package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.XMLDoc;
import com.melretor.XMLNode;

import org.junit.jupiter.api.Test;

class VisAttrObjTest {

	// The attributes written by one RD3 pass of the style list, as "name=value;" in document order
	static String render(VisAttrList l, boolean fulltree) {
		XMLNode n = new XMLDoc().AddNewElement("r");
		l.RD3RenderDifferences(n, fulltree);
		StringBuilder s = new StringBuilder();
		org.w3c.dom.NodeList c = n.GetNode().getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			org.w3c.dom.NamedNodeMap a = c.item(i).getAttributes();
			s.append(c.item(i).getNodeName()).append(':');
			for (int j = 0; j < a.getLength(); j++) s.append(a.item(j).getNodeName()).append('=').append(a.item(j).getNodeValue()).append(';');
		}
		return s.toString();
	}

	// A derived style reads what its base sets, also later, until it sets its own; RD3 sends only the change
	@Test
	void derivedStyleAndDifferences() {
		VisAttrList l = new VisAttrList();
		l.set_Size(3);
		l.set_Derived(2, l.VisualAttribute(1));
		l.set_Color(1, 4, 0x0000FF);
		assertEquals(0x0000FF, l.Color(2, 4));
		// The full-tree pass runs first and its output is dropped, so the differences pass after
		// it has nothing left to send.
		render(l, true);
		assertEquals("", render(l, false));

		l.set_Color(2, 4, 0x00FF00);
		assertEquals(0x00FF00, l.Color(2, 4));
		assertEquals(0x0000FF, l.Color(1, 4));
		// Only style 2 changed, so only its own color goes out; style 1 keeps its color and sends
		// nothing.
		assertEquals("chg:col4=#00ff00;id=vis:2;", render(l, false));
		assertEquals("", render(l, false));
	}

	// A new style moves to another base also where the old base leaves mask, cursor, class or font unset
	@Test
	void newStyleChangesBase() {
		VisAttrObj a = new VisAttrObj(), b = new VisAttrObj();
		b.set_Mask("#,##0");
		b.set_ClassName("big");
		// On the first pass the old base sets nothing. On the second pass a and b agree on mask
		// and cursor, which were set at the end of pass one.
		for (int k = 0; k < 2; k++) {
			VisAttrObj o = new VisAttrObj();
			o.set_Derived(a);
			// Style o counts as new here, and the test expects it to change base on the next
			// set_Derived.
			o.RD3NewObj = true;
			o.set_Derived(b);
			assertSame(b, o.Derived());
			assertEquals(k == 0 ? null : "#,##0", o.Mask());	// the mask it showed stays
			assertEquals("big", o.ClassName());
			a.set_Mask("#,##0");	// then the old base agrees on the mask and cursor
			a.set_Cursor("hand");
			b.set_Cursor("hand");
		}
	}
}
