/*
 * Drives the entry servlet end to end through WebTestServer. Each test opens a server in
 * try-with-resources so it is closed afterwards. It creates Browser clients whose session cookie
 * ties each one to a WebEntryPoint, then checks the status, headers and body of each reply.
 * Between requests the tests look at server state in two ways: through the session map kept as the
 * servlet context attribute "sessions", and through the entry point looked up by session id. The
 * last test builds a WebEntryPoint with no server, using a proxy request and a StringWriter
 * output.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.example.ExampleApp;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntryServletTest
{
	/**
	 * Minimal RD3 start message, numbered as the first batch; FilesTest reuses it to open the
	 * example form before addressing its fields.
	 */
	static final String START = "<root num=\"1\"><start/></root>";

	// The servlet starts a session per browser, serves it and ends it
	@Test
	void startAndServeSessions() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			// Two browsers keep separate cookies, so each GET of "/" creates its own session and
			// its own entry point.
			WebTestServer.Browser b1 = srv.NewBrowser(), b2 = srv.NewBrowser();
			HttpResponse<String> r = b1.get("/");
			assertEquals(200, r.statusCode());
			assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/html"));
			assertTrue(r.body().contains("onload=\"InitRD3()\"") && r.body().contains("id=\"BckImgList\""), r.body());
			assertEquals(200, b2.get("/").statusCode());
			// Comparing w1 and w2 by reference proves the servlet builds one application object
			// per session rather than sharing one.
			WebEntryPoint w1 = srv.EntryPoint(b1.SessionId()), w2 = srv.EntryPoint(b2.SessionId());
			assertTrue(w1 instanceof ExampleApp && w2 instanceof ExampleApp && w1 != w2);
			assertEquals("/", w1.AppName);
			// The temp folder is "temp" under the webapp root, reported as an absolute path.
			assertEquals(new File(srv.webapp.toFile(), "temp").getAbsolutePath(), w1.TempPath());

			File tmp = new File(w1.TempPath(), "t.txt");
			Files.writeString(tmp.toPath(), "x");
			// Registering the file with the entry point is what makes it go away once the session
			// is invalidated, as the next assertions check.
			w1.AddTempFile(tmp.getPath());
			// The attribute is typed Object, so it is cast to a raw Map keyed by session id.
			Map sessions = (Map)srv.context.getServletContext().getAttribute("sessions");
			((HttpSession)sessions.get(b1.SessionId())).invalidate();
			assertFalse(tmp.exists());
			// Only the invalidated session leaves the map; the other browser's session stays.
			assertFalse(sessions.containsKey(b1.SessionId()));
			assertTrue(sessions.containsKey(b2.SessionId()));
		}
	}

	// The RD3 protocol: start message, static files, service worker
	@Test
	void rd3Protocol() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			// The GET of "/" before this post creates the session the RD3 message is sent to.
			HttpResponse<String> r = b.post("/?WCI=RD3", START);
			assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/xml"));
			assertTrue(r.body().contains("<rd3>") && r.body().contains("id=\"frm:1\"") && r.body().contains("cap=\"Cities\""), r.body());
			assertTrue(r.body().contains("v=\"Rome\"") && r.body().contains("v=\"Portugal\""), r.body());

			r = b.get("/?WCI=RD3&WCE=GZ&FN=rd3_sm.css");
			assertEquals(200, r.statusCode());
			assertTrue(r.body().startsWith("body {"));
			// Sending the ETag back as If-None-Match must give 304 with no body, so the client can
			// keep its cached copy.
			String etag = r.headers().firstValue("ETag").get();
			assertEquals(304, b.get("/?WCI=RD3&WCE=GZ&FN=rd3_sm.css", "If-None-Match", etag).statusCode());
			// A file name reaching into WEB-INF, or leaving the webapp through "..", is answered
			// with 404 instead of the file.
			assertEquals(404, b.get("/?WCI=RD3&WCE=GZ&FN=WEB-INF/web.xml").statusCode());
			assertEquals(404, b.get("/?WCI=RD3&WCE=GZ&FN=../webapp/x.ttf").statusCode());

			r = b.get("/?WCI=RD3&WCE=SW");
			assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/javascript"));
			assertTrue(r.body().startsWith("const precachingItems = [") && r.body().contains("self.addEventListener"), r.body());

			// old IE over http gets the preloaded images as MHTML parts at the URLs its page names
			Files.createDirectories(srv.webapp.resolve("images"));
			// The image has to exist in the webapp for the IMG reply to include it as a part.
			Files.writeString(srv.webapp.resolve("images/empty.gif"), "GIF89a");
			WebTestServer.Browser ie = srv.NewBrowser();
			String ua = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)";
			ie.get("/", "User-Agent", ua);
			// The MHTML body is split at blank lines. In this reply part 3 holds the base64
			// encoded page and part 4 the headers of the image part, so these indexes depend on
			// that layout.
			String[] parts = ie.get("/?WCI=RD3&WCE=IMG", "User-Agent", ua).body().split("\n\n");
			// 18 is the length of "Content-Location: ", so the substring starts at the URL itself.
			String img = parts[4].substring(parts[4].indexOf("Content-Location: ") + 18);
			assertTrue(img.endsWith("/images/empty.gif"), img);
			assertTrue(new String(java.util.Base64.getDecoder().decode(parts[3])).contains("src=\"" + img + "\""), parts[3]);
		}
	}

	// Under a multibyte default encoding a static file is decoded with it and sent as UTF-8, without padding
	@Test
	void staticFileReencoded() throws Exception
	{
		// System properties are shared by the whole JVM, so the old value is kept and restored in
		// finally to keep other tests unaffected.
		String enc = System.getProperty("file.encoding");
		try (WebTestServer srv = new WebTestServer()) {
			// The file's bytes are Shift_JIS while the property still has its old value; only the
			// property change below makes the server read them as Shift_JIS.
			Files.writeString(srv.webapp.resolve("rd3_sm.css"), "body { font-family: \"メイリオ\"; }", java.nio.charset.Charset.forName("Shift_JIS"));
			System.setProperty("file.encoding", "Shift_JIS");
			// An exact match shows the text arrived decoded and re-sent as UTF-8, with nothing
			// padded at the end.
			assertEquals("body { font-family: \"メイリオ\"; }", srv.NewBrowser().get("/?WCI=RD3&WCE=GZ&FN=rd3_sm.css").body());
		}
		finally {
			System.setProperty("file.encoding", enc);
		}
	}

	// The example's language: the RD3 start sends it, and a date mask is applied with it
	@Test
	void exampleLanguage() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			assertTrue(b.post("/?WCI=RD3", START).body().contains("lan=\"ENG\""));
			// The input is day first; formatting it with the mm/dd/yyyy mask under the session's
			// entry point must give 12/31/2020.
			IDVariant d = new IDVariant("31/12/2020", IDVariant.DATETIME);
			assertEquals("12/31/2020", IDL.Format(d, new IDVariant("mm/dd/yyyy"), srv.EntryPoint(b.SessionId())).stringValue());
		}
	}

	// The offline file list of the manifest, in serviceWorker.json and in IWOwa FLIST
	@Test
	void offlineFileList() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			b.get("/?WCI=RD3&WCE=SW");
			// Serving the service worker script also writes serviceWorker.json into the webapp
			// root, listing the offline files as relative RD3 URLs.
			String json = Files.readString(srv.webapp.resolve("serviceWorker.json"));
			assertTrue(json.contains("{\"url\": \"?WCI=RD3&WCE=GZ&FN=rd3_sm.css\""), json);
			WebEntryPoint w = srv.EntryPoint(b.SessionId());
			// A second direct call must leave the same content, which the next line compares; it
			// runs holding the entry point's monitor.
			synchronized (w) { w.CreateServiceWorker(); }
			assertEquals(json, Files.readString(srv.webapp.resolve("serviceWorker.json")));	// written again, not appended
			HttpResponse<String> r = b.get("/?WCI=Owa&WCE=FLIST");
			assertTrue(r.body().contains("Type=\"3\""), r.body());
			// Inside the XML reply, the & of the URL appears escaped as &amp;.
			assertTrue(r.body().contains("name=\"RD3/full.js\"") && r.body().contains("url=\"?WCI=RD3&amp;WCE=GZ&amp;FN=RD3/full.js\""), r.body());
			assertNull(srv.EntryPoint(b.SessionId()));	// FLIST ends the session
		}
	}

	/**
	 * Answers only the "hello" command and sends nothing for any other, which webApiRequest
	 * expects to become a 404.
	 */
	public static class ApiApp extends ExampleApp
	{
		public void OnCommand(IDVariant Cmd)
		{
			if (Cmd.stringValue().equals("hello"))
				SendHtml("{\"hello\":\"" + GetUrlParam(new IDVariant("name")).stringValue() + "\"}", 201, "application/json");
		}
	}

	// <app>/api/<command> is answered by what OnCommand sends
	@Test
	void webApiRequest() throws Exception
	{
		// Passing a class name makes the server create ApiApp as the session's application instead
		// of the default example.
		try (WebTestServer srv = new WebTestServer(ApiApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			// The path segment after /api/ becomes the command, and the query parameter name is
			// read through GetUrlParam.
			HttpResponse<String> r = b.get("/api/hello?name=Ann");
			assertEquals(201, r.statusCode());
			assertEquals("{\"hello\":\"Ann\"}", r.body());
			assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/json"));
			assertEquals(404, b.get("/api/nothing").statusCode());
		}
	}

	// Edge and its version are told from the user agent; the desktop template's ##EMULATEIE## marker
	// becomes the X-UA-Compatible meta tag
	@Test
	void browserInfoAndDesktopTemplate(@TempDir Path dir) throws Exception
	{
		// Without a server, the request is a dynamic proxy: getHeader returns this user agent
		// whatever header is asked for, and every other method returns null.
		WebEntryPoint w = new WebEntryPoint();
		w.Request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
			(p, m, a) -> m.getName().equals("getHeader") ? "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.102 Safari/537.36 Edge/18.17763" : null);
		// Without an argument BrowserInfo reports 11 for this agent; with true it reports the
		// version 18 taken from the agent's last token.
		assertEquals(11, w.BrowserInfo());
		assertEquals(18, w.BrowserInfo(true));

		Path t = dir.resolve("Desktop_sm.htm");
		Files.writeString(t, "<head>##EMULATEIE##<title>");
		StringWriter sw = new StringWriter();
		w.Out = new PrintWriter(sw);
		// The expected output ends with the line separator, so the template is written out line by
		// line with the marker replaced by the meta tag.
		w.StreamFile(t.toString());
		w.Out.flush();
		assertEquals("<head><meta http-equiv='X-UA-Compatible' content='IE=Edge,chrome=1' /><title>" + System.lineSeparator(), sw.toString());
	}
}
