/*
 * Runs IDL.HttpRequest against a JDK HttpServer started before each test on a free local port and
 * stopped after it. The /echo path answers the method, raw query, body and X-Test header on one
 * line, so a test sees how the option map became a request; any other path answers three bytes
 * typed image/png, used to check the header HttpRequest puts before binary replies.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.is.Params;
import com.melretor.is.WebEntryPoint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IDLHttpRequestTest
{
	HttpServer server;
	String base;
	WebEntryPoint wep = new WebEntryPoint();

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the bound address once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// echoes what it got as text
		server.createContext("/echo", ex -> answer(ex, 200, "text/plain; charset=utf-8", (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery()
				+ " [" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "] " + ex.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8)));
		// any other path answers a picture
		server.createContext("/", ex -> answer(ex, 200, "image/png", new byte[] { 1, 2, 3 }));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// A default Params is the only state given to the entry point.
		wep.iParamsObj = new Params();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	static void answer(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// The length is sent before the body, so the reply has exactly that many bytes.
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@Test
	void getAndPostSendParametersAndHeaders() throws Exception {
		IDMap p = new IDMap();
		// ID_TYPE GET sends the other entries as the query, with a space encoded as '+' and '&' as
		// %26; ID_HEADERS "name:value" adds a header; after the call ID_RESPONSECODE holds the
		// status.
		p.set_Value(new IDVariant("ID_TYPE"), new IDVariant("GET"));
		p.set_Value(new IDVariant("city"), new IDVariant("Bolzano & co"));
		p.set_Value(new IDVariant("ID_HEADERS"), new IDVariant("X-Test:one"));
		assertEquals("GET city=Bolzano+%26+co [] one", IDL.HttpRequest(wep, new IDVariant(base + "/echo"), p).stringValue());
		assertEquals(200, p.get_Value(new IDVariant("ID_RESPONSECODE")).intValue());

		// Without ID_TYPE the same entries go as a POST body, so the echoed query is null and the
		// body holds them.
		p.Remove(new IDVariant("ID_TYPE"));
		p.set_Value(new IDVariant("ID_HEADERS"), new IDVariant("X-Test:two"));
		assertEquals("POST null [city=Bolzano+%26+co] two", IDL.HttpRequest(wep, new IDVariant(base + "/echo"), p).stringValue());
		assertEquals(200, p.get_Value(new IDVariant("ID_RESPONSECODE")).intValue());
	}

	@Test
	void blobHeaderHoldsTheBareExtension() throws Exception {
		// from the MIME type when the URL's path has none, else from the path
		assertEquals("png", blobExtension(base + "/get?id=1"));
		// The path's extension wins over the MIME type, and the "1.5" in the query is not taken
		// for one.
		assertEquals("jpeg", blobExtension(base + "/pics/photo.jpeg?v=1.5"));
	}

	String blobExtension(String url) throws Exception {
		// A binary reply comes back as bytes: "BLOB", then 12 bytes holding the extension padded
		// with NUL characters, then the body from offset 16.
		byte[] b = (byte[]) IDL.HttpRequest(wep, new IDVariant(url)).Value;
		assertEquals("BLOB", new String(b, 0, 4, StandardCharsets.US_ASCII));
		assertArrayEquals(new byte[] { 1, 2, 3 }, java.util.Arrays.copyOfRange(b, 16, b.length));
		return new String(b, 4, 12, StandardCharsets.US_ASCII).replace("\0", "");
	}
}
