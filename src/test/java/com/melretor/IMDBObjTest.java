package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import com.melretor.is.ImdbInit;

class IMDBObjTest
{
	/**
	 * Field indexes in the order of AddField.
	 */
	static final int NAME = 0, QTY = 1;

	/** As an application defines its in-memory tables. */
	static class AppImdb extends ImdbInit
	{
		AppImdb(String tbl) {
			IMDB = new IMDBObj();
			// The first table gets index 0, which the tests use as a literal.
			int t = IMDB.AddTable(tbl);
			IMDB.AddField(t, "NAME", IDVariant.STRING, 20, 0);
			IMDB.AddField(t, "QTY", IDVariant.INTEGER, 0, 0);
		}
	}

	static IMDBObj filled() {
		IMDBObj db = new AppImdb("ORDERS").IMDB;
		String[] names = { "a", "b", "c" };
		long[] qty = { 5, 9, 1 };
		for (int i = 0; i < 3; i++) {
			// Table 0, cursor 0. The new row becomes current on cursor 0, so the set_Value calls
			// fill it.
			db.TblAddNew(0, 0);
			db.set_Value(0, NAME, 0, new IDVariant(names[i]));
			db.set_Value(0, QTY, 0, new IDVariant(qty[i]));
		}
		return db;
	}

	static String names(IMDBObj db, int cur) {
		StringBuilder sb = new StringBuilder();
		// Walks cursor cur from the first row to Eof and joins the NAME values.
		for (db.TblMoveFirst(0, cur); !db.Eof(0, cur); db.TblMoveNext(0, cur))
			sb.append(db.Value(0, NAME, cur).stringValue());
		return sb.toString();
	}

	@Test
	void fillSortDelete() throws Exception {
		IMDBObj db = filled();
		assertEquals(3, db.TblNumRows(0));
		assertEquals(QTY, db.FldByCode(0, "qty"));

		db.TblInitSort(0);
		// false sorts descending: QTY 9, 5, 1 gives "bac".
		db.TblSortBy(0, QTY, false);
		db.TblStartSort(0);
		assertEquals("bac", names(db, 0));

		// cursor 0 and 1 on "a" (second row); deleting it moves both to "c"
		db.TblMoveFirst(0, 0);
		db.TblMoveNext(0, 0);
		db.TblMoveLast(0, 1);
		db.TblMovePrev(0, 1);
		db.TblDelete(0, 0);
		assertEquals(2, db.TblNumRows(0));
		assertEquals("c", db.Value(0, NAME, 0).stringValue());
		assertEquals("c", db.Value(0, NAME, 1).stringValue());
		assertEquals("bc", names(db, 0));

		// two sort fields: QTY ascending, then NAME descending where QTY is equal
		db.TblAddNew(0, 0);
		db.set_Value(0, NAME, 0, new IDVariant("d"));
		db.set_Value(0, QTY, 0, new IDVariant(1L));
		db.TblInitSort(0);
		// QTY 1 holds "c" and "d", put in descending NAME order, and QTY 9 comes last: "dcb".
		db.TblSortBy(0, QTY, true);
		db.TblSortBy(0, NAME, false);
		db.TblStartSort(0);
		assertEquals("dcb", names(db, 0));

		// past either end: Eof, NULL values, writes ignored
		db.set_Value(0, NAME, 0, new IDVariant("x"));
		assertEquals(IDVariant.NULL, db.Value(0, NAME, 0).Type);
		db.TblMoveFirst(0, 0);
		// Moving back from the first row also ends at Eof.
		db.TblMovePrev(0, 0);
		assertTrue(db.Eof(0, 0));

		// without sort fields the rows go back to the order they were added in (their bookmarks)
		db.TblInitSort(0);
		db.TblStartSort(0);
		assertEquals("bcd", names(db, 0));

		// a session read back: a long table is written without overflowing the stack; Reset marks
		// every table modified, and an edit marks it again
		for (int i = 0; i < 20000; i++) db.TblAddNew(0, 2);
		db.ResetModified(1);
		assertTrue(!db.IsModified(1) && db.TblModified(0, 10));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		new ObjectOutputStream(bo).writeObject(db);
		IMDBObj back = (IMDBObj)new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
		back.Reset();
		assertTrue(back.IsModified(1));
		back.ResetModified(1);
		back.TblMoveFirst(0, 0);
		back.set_Value(0, NAME, 0, new IDVariant("z"));
		assertTrue(back.IsModified(1));
		assertEquals(20003, back.TblNumRows(0));
		// "z" replaced "b", the first row in bookmark order.
		assertEquals("zcd", names(back, 0));
	}
}
