// Stands in for the token endpoint of the OAuth 2 sign-in service that IOTConnector talks to, which
// is not part of the project. It is NOT a sign-in service: it checks nothing and issues a token for
// any authorization code. A POST with grant_type=authorization_code and code=C (form encoded) is
// answered with {"access_token":"token-C","token_type":"Bearer","expires_in":3600,
// "refresh_token":"refresh-C"}; a request without a code gets 400 {"error":"invalid_request"}.
// It listens on 127.0.0.1 only, built on the JDK's HttpServer.
// Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.melretor.doc.OAuthTokenServer -Dexec.args="PORT"
package com.melretor.doc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class OAuthTokenServer
{
	final HttpServer Server;

	public OAuthTokenServer(int port) throws IOException
	{
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Server.createContext("/", this::Handle);
		Server.start();
	}

	public int Port()
	{
		return Server.getAddress().getPort();
	}

	public void Stop()
	{
		Server.stop(0);
	}

	void Handle(HttpExchange ex) throws IOException
	{
		String code = null;
		for (String p : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			if (p.startsWith("code=")) code = URLDecoder.decode(p.substring(5), StandardCharsets.UTF_8);
		// grant_type is never read, so any grant type gets a token here, while an OAuth 2 token
		// endpoint answers an unsupported one with 400 and "unsupported_grant_type".
		boolean ok = ex.getRequestMethod().equals("POST") && code != null && code.length() > 0;
		byte[] reply = (ok ? "{\"access_token\":\"token-" + code + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"refresh-" + code + "\"}"
			: "{\"error\":\"invalid_request\"}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(ok ? 200 : 400, reply.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(reply);
		}
	}

	public static void main(String[] args) throws Exception
	{
		OAuthTokenServer s = new OAuthTokenServer(Integer.parseInt(args[0]));
		System.out.println("OAuthTokenServer listening on http://127.0.0.1:" + s.Port() + "/");
		Thread.currentThread().join();
	}
}
