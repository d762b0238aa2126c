/*
 * Tests a WebEntryPoint that loads a component document from a library jar built by CompJar, reads
 * and saves settings in the servlet context, and still reaches its components after the session is
 * serialized and read back under another class loader. Each test gets its entry point from App,
 * which gives it roles, a servlet context attached to a server and initialized components, the
 * state a request finds. Loading from a jar changes the thread's context class loader, so
 * restoreLoader puts back the loader captured when the test instance was made.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.doc.IDDocument;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.ClassLoadingObjectInputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebEntryPointCompTest
{
	@TempDir Path dir;
	/**
	 * Taken when the test instance is built, before any test installs a jar's loader.
	 */
	final ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();

	@AfterEach
	void restoreLoader() { Thread.currentThread().setContextClassLoader(ctxLoader); }

	/** An application entry point as a request finds it. */
	static WebEntryPoint App(ServletContextHandler ctx)
	{
		WebEntryPoint w = new WebEntryPoint();
		w.RolObj = new Roles(w);
		// A handler already attached keeps its server, so the settings test can call App twice on
		// one context.
		if (ctx.getServer() == null) new Server().setHandler(ctx);
		w.set_Parent(ctx.getServletContext());
		w.InitComponents();	// as HandleRequest does on each request
		return w;
	}

	/**
	 * Reads a public field by reflection, because the component's class exists only inside the
	 * jar.
	 */
	static Object Field(Object o, String name) throws Exception { return o.getClass().getField(name).get(o); }

	@Test
	void componentFromLibraryJar() throws Exception
	{
		String jar = CompJar.Build(dir);
		WebEntryPoint w = App(new ServletContextHandler());
		IDDocument doc = (IDDocument)w.CreateObjFromLibrary(jar, "Doc");
		WebEntryPoint cmp = (WebEntryPoint)w.GetCompList().get(0);
		assertSame(cmp, doc.MainFrm);
		assertSame(w, cmp.CompOwner);
		assertSame(w.IMDB, cmp.IMDB);
		// the component's tables are appended to the owner's, with their fields
		assertEquals("COMP.QTY", w.IMDB.TblCode(0) + "." + w.IMDB.FldCode(0, 0));
		assertEquals(IDVariant.INTEGER, w.IMDB.GetFldDataType(0, 0));
		assertSame(w.RolObj, cmp.RolObj);
		assertEquals(1, Field(cmp, "Inits"));
		// One message sent by the owner and one sent from the component through its owner both
		// reach the component's Msgs, in that order.
		w.SendAppMessage(new IDVariant("hello"), null);
		cmp.DispatchToOwner("OnCommand", new Object[] { new IDVariant("back") });	// the owner dispatches it to its components
		assertEquals("[hello, back]", Field(cmp, "Msgs").toString());
		// Loading the same document from the same jar again adds no second component and does not
		// initialize the first one again.
		w.CreateObjFromLibrary(jar, "Doc");
		assertEquals(1, w.GetCompList().size());
		assertEquals(1, Field(cmp, "Inits"));
		assertEquals("[Doc]", w.GetLibraryObjList(jar, true).GetNative().toString());
	}

	// The jar is read for its entry names and closed: once its class loader is closed, nothing holds it
	@Test
	void libraryJarIsClosedAfterUse() throws Exception
	{
		String jar = CompJar.Build(dir);
		WebEntryPoint w = App(new ServletContextHandler());
		w.CreateObjFromLibrary(jar, "Doc");
		assertEquals("[Doc]", w.GetLibraryObjList(jar, true).GetNative().toString());
		((URLClassLoader)Thread.currentThread().getContextClassLoader()).close();
		String real = Path.of(jar).toRealPath().toString();
		// Each entry of /proc/self/fd links to a file the process holds open; the count of entries
		// resolving to the jar's real path must be 0.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			assertEquals(0, fds.map(WebEntryPointCompTest::Link).filter(real::equals).count());
		}
	}

	static String Link(Path fd)
	{
		// A descriptor can close between listing and reading; it maps to an empty string, which
		// never equals the jar path.
		try { return Files.readSymbolicLink(fd).toString(); } catch (IOException e) { return ""; }
	}

	@Test
	void applicationSettingsInTheServletContext()
	{
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setInitParameter("Theme", "dark");
		WebEntryPoint w = App(ctx);
		// The context's init parameter is the value read for section APP.
		assertEquals("dark", w.GetSetting(new IDVariant("APP"), new IDVariant("Theme")).stringValue());
		w.SaveSetting(new IDVariant("APP"), new IDVariant("Theme"), new IDVariant("light"));
		// A fresh entry point on the same context sees the saved value, so the value lives in the
		// context and not in the entry point.
		assertEquals("light", App(ctx).GetSetting(new IDVariant("APP"), new IDVariant("Theme")).stringValue());
		// Saving an empty string drops the saved value, and the init parameter shows through
		// again.
		w.SaveSetting(new IDVariant("APP"), new IDVariant("Theme"), new IDVariant(""));
		assertEquals("dark", w.GetSetting(new IDVariant("APP"), new IDVariant("Theme")).stringValue());
	}

	@Test
	void restoredSessionStillNotifiesItsComponents() throws Exception
	{
		WebEntryPoint w = App(new ServletContextHandler());
		w.CreateObjFromLibrary(CompJar.Build(dir), "Doc");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(w); }
		// A restart: the web application's class loader, a URLClassLoader, does not hold the jar. As
		// Jetty's session stores do, classes are resolved through the context loader taken before reading.
		ClassLoader webapp = new URLClassLoader(new URL[0], ctxLoader);
		Thread.currentThread().setContextClassLoader(webapp);
		WebEntryPoint r;
		try (ClassLoadingObjectInputStream in = new ClassLoadingObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			r = (WebEntryPoint)in.readObject(webapp);
		}
		// Nothing was sent before serialization, so Msgs holds only the command dispatched to the
		// component after the restore.
		r.OnCommand(new IDVariant("again"));
		assertEquals("[again]", Field(r.GetCompList().get(0), "Msgs").toString());
	}
}
