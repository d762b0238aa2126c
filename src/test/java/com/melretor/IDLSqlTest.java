/*
 * Checks IDL's SQL helpers on the SQLite table built by IDConnectionTest.SQLite, and its in-memory
 * matching functions. Literals made by CSql and a LIKE pattern escaped by LikeEscape must each
 * find exactly the row they describe, while QbeMatch, SoundEx and Like are tried on plain values.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDLSqlTest
{
	static IDVariant v(String s)
	{
		return new IDVariant(s);
	}

	/** Literals made by CSql for SQLite find the row they describe */
	@Test
	void sqlLiteralsOnSQLite(@TempDir Path dir) throws Exception
	{
		IDConnection db = IDConnectionTest.SQLite(dir);
		// The apostrophe forces CSql to double the quote for the name to match.
		db.Execute("insert into T values (3, 'O''Hara', 0, '2021-05-06 07:08:09')");
		db.Unicode = true;
		IDVariant d = new IDVariant(IDConnectionTest.D("2021-05-06 07:08:09"));
		IDCachedRowSet rs = db.OpenRS("select ID from T where NAME = " + IDL.CSql(v("O'Hara"), IDL.FMT_CHAR, db)
			+ " and BORN = " + IDL.CSql(d, IDL.FMT_DAT4, db) + " and " + IDL.CSql(true, IDL.FMT_BOOL, db)
			+ " and PRICE = " + IDL.CSql(new IDVariant(0), IDL.FMT_NUM, db));
		assertEquals(1, rs.RecordCount());
		rs.MoveFirst();
		assertEquals(3, rs.Get(1).intValue());
		// An empty IDVariant becomes the word NULL, not a quoted string.
		assertEquals("NULL", IDL.CSql(new IDVariant(), IDL.FMT_CHAR, db));

		IDVariant pat = v("50%_a"), esc = new IDVariant();
		// LikeEscape rewrites pat and puts in esc the clause that follows the quoted pattern;
		// unescaped, "50%_a" would also match "50xya", so one row shows '%' and '_' are taken
		// literally.
		IDL.LikeEscape(db.DBType, pat, esc);
		db.Execute("insert into T (ID, NAME) values (4, '50%_a'), (5, '50xya')");
		rs = db.OpenRS("select ID from T where NAME like " + IDL.Quote(pat) + esc.stringValue());
		assertEquals(1, rs.RecordCount());
	}

	/** QBE criteria, SoundEx and Like */
	@Test
	void qbeAndLike()
	{
		IDVariant anna = v("Anna");
		// As asserted, plain text matches a prefix regardless of case, so "an" finds Anna but "nn"
		// does not, while "*nn*" matches anywhere.
		assertTrue(IDL.QbeMatch(anna, v("an"), null));
		assertFalse(IDL.QbeMatch(anna, v("nn"), null));
		assertTrue(IDL.QbeMatch(anna, v("*nn*"), null));
		assertTrue(IDL.QbeMatch(anna, v("Bob;ann"), null));
		assertTrue(IDL.QbeMatch(anna, v("=Anna"), null));
		assertFalse(IDL.QbeMatch(anna, v("#an"), null));
		assertTrue(IDL.QbeMatch(anna, v("Ana&"), null));
		// "!" matches an empty value, and the range "3:7" takes 5 but not an empty value.
		assertTrue(IDL.QbeMatch(new IDVariant(), v("!"), null));
		IDVariant five = new IDVariant(5);
		assertTrue(IDL.QbeMatch(five, v(">5"), null));
		assertTrue(IDL.QbeMatch(five, v("3:7"), null));
		assertFalse(IDL.QbeMatch(new IDVariant(), v("3:7"), null));

		// Robert and Rupert share the code R163.
		assertEquals("R163", IDL.SoundEx("Robert"));
		assertEquals("R163", IDL.SoundEx("Rupert"));

		assertTrue(IDL.Like(anna, v("A%a")));
		assertTrue(IDL.Like(anna, v("A?na")));
		// Like takes '%' and '?' as wildcards; '.' is a literal character.
		assertFalse(IDL.Like(anna, v("A.na")));
	}
}
