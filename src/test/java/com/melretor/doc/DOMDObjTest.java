package com.melretor.doc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.melretor.IDVariant;

class DOMDObjTest
{
	static DOMDProp prop(String tag, String dbCode) {
		DOMDProp p = new DOMDProp();
		p.ObjTag = tag;
		p.DBCode = dbCode;
		return p;
	}

	/** As an application describes a document class: properties, a collection, a query. */
	@Test
	void describeAndReadBackJob() {
		DOMDObj md = new DOMDObj();
		md.ObjTag = "Order";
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
		assertNull(md.GetQuery(2));
	}

	@Test
	void baseClassIndexesTagsAndQueryDefaults() {
		DOMDObj base = new DOMDObj();
		base.SetNumProp(2);
		base.SetProp(1, prop("ID", "ID"));
		base.SetProp(2, prop("Name", "NAME"));
		base.SetNumColl(1);
		base.SetColl(1, new DOMDColl());
		base.DBType = 3;

		DOMDObj md = new DOMDObj();
		md.BaseMD = base;
		md.BaseProps = 2;
		md.BaseColls = 1;
		md.SetNumProp(2);
		md.SetProp(1, prop("Extra", "EXTRA"));
		md.SetProp(2, prop("Name", "NAME2"));
		md.SetNumColl(0);

		// indexes are global: the base's first, a name here hides the base's
		assertEquals(4, md.GetNumProp());
		assertEquals("ID", md.GetProp(1).ObjTag);
		assertEquals("EXTRA", md.GetProp(3).DBCode);
		assertNull(md.GetProp(5));
		assertEquals(4, md.GetPropIndex("Name"));
		assertEquals(1, md.GetPropIndex("ID"));
		assertEquals(2, md.GetDBCodeIndex("NAME"));
		assertEquals(-1, md.GetPropIndex("Nope"));
		assertSame(base.GetColl(1), md.GetColl(1));
		assertNull(md.GetColl(2));
		assertEquals(3, md.GetDBType());

		// tags by their text; an absent tag reads as an empty value
		md.SetTag(new IDVariant("k"), new IDVariant(7L));
		assertEquals(7, md.GetTag(new IDVariant("k")).intValue());
		assertEquals("", md.GetTag(new IDVariant("x")).stringValue());

		md.AddQuery("Q", null, null, null, 0);
		assertEquals("", md.GetQuery(1).Tag);
		assertEquals("", md.GetQuery(1).Query);
	}
}
