/*
 * Tests the service-side WebEntryPoint: settings saved in a file named by the section argument,
 * components loaded from a library jar, table substitution through OnTableSubstitution, and a
 * timer started by init and stopped by destroy. Jar loading changes the thread's context class
 * loader, so restoreLoader puts back the one captured when the test instance was made.
 */
package com.melretor.svc;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.doc.IDDocument;
import com.melretor.is.CompJar;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceEntryPointTest
{
	@TempDir Path dir;
	final ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();

	@AfterEach
	void restoreLoader() { Thread.currentThread().setContextClassLoader(ctxLoader); }

	@Test
	void settingsRoundTripInTheSectionFile()
	{
		String file = dir.resolve("app.ini").toString();
		// A section file that does not exist reads as an empty string.
		assertEquals("", new WebEntryPoint().GetSetting(new IDVariant(dir.resolve("none.ini").toString()), new IDVariant("Lang")).stringValue());
		new WebEntryPoint().SaveSetting(new IDVariant(file), new IDVariant("Lang"), new IDVariant("it"));
		// Each call uses a new entry point, so the value can only come from the file.
		assertEquals("it", new WebEntryPoint().GetSetting(new IDVariant(file), new IDVariant("Lang")).stringValue());
	}

	@Test
	void eachSectionFileKeepsOnlyItsOwnKeys()
	{
		WebEntryPoint w = new WebEntryPoint();
		w.SaveSetting(new IDVariant(dir.resolve("app.ini").toString()), new IDVariant("Theme"), new IDVariant("dark"));
		IDVariant other = new IDVariant(dir.resolve("other.ini").toString());
		w.SaveSetting(other, new IDVariant("Lang"), new IDVariant("it"));
		// other.ini got only Lang; the Theme saved in app.ini does not appear in it.
		assertEquals("", new WebEntryPoint().GetSetting(other, new IDVariant("Theme")).stringValue());
	}

	@Test
	void unreadableSectionFileIsLeftAsItIs() throws Exception
	{
		Path file = Files.writeString(dir.resolve("app.ini"), "Theme=dark\nDir=C:\\users\\me\n");
		WebEntryPoint w = new WebEntryPoint();
		// Saving twice into this file leaves its text unchanged, with no Lang added and the
		// backslashes kept.
		for (int i = 0; i < 2; i++) w.SaveSetting(new IDVariant(file.toString()), new IDVariant("Lang"), new IDVariant("it"));
		assertEquals("Theme=dark\nDir=C:\\users\\me\n", Files.readString(file));
	}

	/**
	 * A document class on the test class path, found by GetLibraryObjList when the library name is
	 * empty.
	 */
	public static class Doc extends IDDocument { }

	@Test
	void componentFromLibraryJar() throws Exception
	{
		String jar = CompJar.Build(dir);
		WebEntryPoint w = new WebEntryPoint();
		// The IMDB is set on the entry point and on IwImdb before loading, and the component then
		// shares it.
		w.IwImdb.IMDB = w.IMDB = new IMDBObj();
		IDDocument doc = (IDDocument)w.CreateObjFromLibrary(jar, "Doc");
		com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)w.GetCompList().get(0);
		assertSame(cmp, doc.MainFrm);
		assertSame(w.DTTObj, cmp.DTTObj);
		assertSame(w.IMDB, cmp.IMDB);
		assertEquals("COMP", w.IMDB.TblCode(0));
		assertEquals(1, cmp.getClass().getField("Inits").get(cmp));
		w.SendAppMessage(new IDVariant("hello"), null);
		assertEquals("[hello]", cmp.getClass().getField("Msgs").get(cmp).toString());
		// Reloading the same document must add no component, not initialize it again, and keep the
		// thread's context loader.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		w.CreateObjFromLibrary(jar, "Doc");
		assertEquals(1, w.GetCompList().size());
		assertEquals(1, cmp.getClass().getField("Inits").get(cmp));
		assertSame(loader, Thread.currentThread().getContextClassLoader());
		assertEquals("[Doc]", w.GetLibraryObjList(jar, true).GetNative().toString());
		// An empty library name lists documents on the current class path, which includes this
		// test's Doc.
		assertTrue(w.GetLibraryObjList("", true).GetNative().toString().contains("ServiceEntryPointTest$Doc"));
	}

	@Test
	void tableSubstitutionAndTimers() throws Exception
	{
		int[] ticks = { 0, 0 };
		WebEntryPoint w = new WebEntryPoint() {
			public void OnTableSubstitution(IDVariant PreviousTable, IDVariant JoinType, IDVariant SrcTable, IDVariant Reason, IDVariant QryType)
			{
				// Appends _2024 to the source table and turns the join into a LEFT JOIN.
				SrcTable.set(new IDVariant(SrcTable.stringValue() + "_2024"));
				JoinType.set(new IDVariant("LEFT JOIN"));
			}
			public void TimerTickCB(int TimerIdx) { ticks[0]++; }
			public void TerminateApp() { ticks[1]++; }
		};
		// With no previous table the call returns the substituted table name; with ORDERS before
		// LINES it returns the join type.
		assertEquals("ORDERS_2024", w.TableSubst("", "JOIN", "ORDERS", 0, 1));
		assertEquals("LEFT JOIN", w.TableSubst("ORDERS", "JOIN", "LINES", 1, 1));
		// Timer 1 fires every 10 ms; slot 0 is left at 0.
		w.TimerObj.Interval = new int[] { 0, 10 };
		w.init();
		// Waits up to 200 x 10 ms = 2 s for the first tick.
		for (int i = 0; i < 200 && ticks[0] == 0; i++) Thread.sleep(10);
		w.destroy();
		// After destroy and a 20 ms settle, the count must not grow over the next 50 ms, and
		// destroy has called TerminateApp exactly once.
		Thread.sleep(20);
		int n = ticks[0];
		Thread.sleep(50);
		assertTrue(n > 0);
		assertEquals(n, ticks[0]);
		assertEquals(1, ticks[1]);
	}
}
