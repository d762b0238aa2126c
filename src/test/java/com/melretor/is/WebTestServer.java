package com.melretor.is;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;

/**
 * For the tests through the servlet: starts the webapp of src/main/webapp (its web.xml, the classes on
 * the test class path) in an embedded Jetty on a free loopback port. The webapp folder is copied
 * first (RealPath), so what the application writes there (temp/, serviceWorker.json) goes away
 * with it. EntryPointClass, when given, replaces the servlet's WebEntryPoint class. Each Browser
 * is one browser session: it keeps its cookies.
 */
public class WebTestServer implements AutoCloseable
{
	public final Server server;
	public final WebAppContext context;
	public final String base;
	public final Path webapp;

	public WebTestServer() throws Exception
	{
		this(null);
	}

	public WebTestServer(String EntryPointClass) throws Exception
	{
		webapp = Files.createTempDirectory("webapp");
		Path src = Path.of("src/main/webapp");
		try (Stream<Path> files = Files.walk(src)) {
			// The cast lets the for loop use the stream. Files.copy throws a checked IOException,
			// which a lambda could not throw.
			for (Path p : (Iterable<Path>)files::iterator)
				if (!Files.isDirectory(p)) {
					// Only files are copied, so each parent folder is created here; empty folders
					// are not copied.
					Files.createDirectories(webapp.resolve(src.relativize(p)).getParent());
					Files.copy(p, webapp.resolve(src.relativize(p)));
				}
		}
		// With port 0 the system picks a free port, which is read back into base after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		context = new WebAppContext(webapp.toString(), "/");
		// The parent loader is searched first, so the webapp uses the same classes the tests cast
		// to, such as WidgetForm.
		context.setParentLoaderPriority(true);
		if (EntryPointClass != null) {
			Path o = webapp.resolve("override-web.xml");
			// The override sets only the init parameter of the servlet named app; the rest of its
			// definition in web.xml stays.
			Files.writeString(o, "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\"><servlet><servlet-name>app</servlet-name>"
				+ "<init-param><param-name>WebEntryPoint</param-name><param-value>" + EntryPointClass + "</param-value></init-param></servlet></web-app>");
			context.addOverrideDescriptor(o.toString());
		}
		server.setHandler(context);
		server.start();
		// The trailing slash is removed so that base + "/..." has a single slash.
		base = server.getURI().toString().replaceAll("/$", "");
	}

	/** The session entry point of the session with this id ("WEP"). */
	public WebEntryPoint EntryPoint(String SessionId)
	{
		// The sessions map is null until the application has made one.
		Map m = (Map)context.getServletContext().getAttribute("sessions");
		jakarta.servlet.http.HttpSession s = m == null ? null : (jakarta.servlet.http.HttpSession)m.get(SessionId);
		return s == null ? null : (WebEntryPoint)s.getAttribute("WEP");
	}

	public Browser NewBrowser()
	{
		return new Browser();
	}

	public void close() throws Exception
	{
		server.stop();
		try (Stream<Path> files = Files.walk(webapp)) {
			// Deepest paths come first, so each folder is already empty when it is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	public class Browser
	{
		public final CookieManager cookies = new CookieManager();
		public final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

		/** GET of path (e.g. "/?WCI=RD3&WCE=SW"), with header name/value pairs. */
		public HttpResponse<String> get(String path, String... headers) throws Exception
		{
			return send(HttpRequest.newBuilder(URI.create(base + path)).GET(), headers);
		}

		public HttpResponse<String> post(String path, String body, String... headers) throws Exception
		{
			return send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body)), headers);
		}

		public HttpResponse<String> send(HttpRequest.Builder b, String... headers) throws Exception
		{
			// A trailing name with no value after it is ignored.
			for (int i = 0; i + 1 < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
			return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
		}

		/** The id of this browser's session (JSESSIONID cookie), null before the first request. */
		public String SessionId()
		{
			// Jetty adds a node suffix after a dot. Cutting it makes the id match the key of the
			// sessions map.
			return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID")).map(c -> c.getValue().replaceAll("\\..*$", "")).findFirst().orElse(null);
		}
	}
}
