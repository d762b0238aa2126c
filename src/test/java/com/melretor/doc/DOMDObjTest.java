/*
 * Checks DOMDObj metadata for a document class. Properties and collections are set by index from 1
 * after their counts are fixed, and lookups by tag or database code return -1 when nothing
 * matches. Queries are added by name, and a derived class numbers its own members after those of
 * its base.
 */
package com.melretor.doc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DOMDObjTest
{
	/**
	 * Sets only the tag and database code, the two fields that GetPropIndex and GetDBCodeIndex
	 * compare.
	 */
	static DOMDProp prop(String tag, String dbCode) {
		DOMDProp p = new DOMDProp();
		p.ObjTag = tag;
		p.DBCode = dbCode;
		return p;
	}

	/** As an application describes a document class: properties, a collection, a query. */
	@Test
	void describeAndReadBack() {
		DOMDObj md = new DOMDObj();
		md.ObjTag = "Order";
		// SetNumProp sizes the property table before SetProp fills it by index from 1.
		md.SetNumProp(2);
		md.SetProp(1, prop("ID", "ORD_ID"));
		md.SetProp(2, prop("Name", "ORD_NAME"));
		md.SetNumColl(1);
		DOMDColl lines = new DOMDColl();
		md.SetColl(1, lines);
		md.AddQuery("Q1", "ByName", "select * from ORD where ORD_NAME = ?", "Not found", 2);

		assertEquals(2, md.GetNumProp());
		assertEquals("ORD_NAME", md.GetProp(2).DBCode);
		assertEquals(2, md.GetPropIndex("Name"));
		assertEquals(1, md.GetDBCodeIndex("ORD_ID"));
		assertEquals(-1, md.GetPropIndex("Nope"));
		assertEquals(-1, md.GetDBCodeIndex("NOPE"));
		assertSame(lines, md.GetColl(1));
		assertEquals(1, md.GetNumQueries());
		DOMDQuery q = md.GetQuery(1);
		assertEquals("ByName", q.Tag);
		assertEquals(2, q.QryType);
		// A query index past the count gives null rather than an error.
		assertNull(md.GetQuery(2));

		// a derived class: indexes are global, the base's first, and a name here hides the base's
		DOMDObj sub = new DOMDObj();
		sub.BaseMD = md;
		// BaseProps and BaseColls give how many base members come first, so the derived class's
		// own first property gets global index 3.
		sub.BaseProps = 2;
		sub.BaseColls = 1;
		sub.SetNumProp(1);
		sub.SetProp(1, prop("Name", "NAME2"));
		sub.SetNumColl(0);
		assertEquals(3, sub.GetNumProp());
		assertEquals("ID", sub.GetProp(1).ObjTag);
		assertEquals(3, sub.GetPropIndex("Name"));
		// ORD_NAME still resolves to the base's index 2, because the derived Name maps to NAME2.
		assertEquals(2, sub.GetDBCodeIndex("ORD_NAME"));
		assertSame(lines, sub.GetColl(1));
		// The derived class adds no collections, so index 2 is past the end and gives null.
		assertNull(sub.GetColl(2));
	}
}
