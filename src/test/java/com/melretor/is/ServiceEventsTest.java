package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.doc.IOTConnector;
import com.melretor.doc.OAuthTokenServer;
import com.melretor.example.ExampleApp;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** The sync service, the OAuth callback and the debug and trace pages, through the started servlet */
class ServiceEventsTest
{
	static String Enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Accepts user "ann" only; command "sum" answers one row: the sum of its parameters and the client domain. */
	public static class SyncApp extends ExampleApp
	{
		public void OnSynchronize(IDVariant Username, IDVariant Password, IDVariant ClientDomain, IDVariant TS, IDVariant Cancel)
		{
			// Setting Cancel refuses the whole document, so the answer carries res 1 and no Query.
			if (!Username.stringValue().equals("ann")) Cancel.set(true);
		}

		public void OnSyncQuery(IDVariant Command, IDArray Params, IDVariant ClientDomain, IDCachedRowSet Result)
		{
			if (!Command.stringValue().equals("sum")) return;
			int sum = 0;
			// With the parameters 2 and 40 the row carries 42.
			for (int i = 0; i < Params.Size(); i++) sum += Params.get_Value(new IDVariant(i)).intValue();
			// The attributes c1 and c2 fill the declared columns in order.
			Result.LoadFromXML("<RS><MD><Column Name=\"TOTAL\" Type=\"1\"/><Column Name=\"DOM\" Type=\"5\"/></MD><Rows><Row c1=\"" + sum + "\" c2=\"" + ClientDomain.stringValue() + "\"/></Rows></RS>", true);
		}
	}

	// A posted SYNCDATA document goes through OnSynchronize and OnSyncQuery and is answered in JSON or XML
	@Test
	void syncService() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(SyncApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			String req = "<Sync usr=\"ann\" pwd=\"x\" dom=\"shop1\" ts=\"\"><Query id=\"1\" cmd=\"sum\"><Par>2</Par><Par>40</Par></Query></Sync>";
			// FTR=1 asks for a JSON answer, and FTR=0 asks for XML.
			HttpResponse<String> r = b.post("/?WCI=Sync&SYNCDATA=" + Enc(req) + "&FTR=1", "");
			assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/json"));
			assertTrue(r.body().contains("\"res\": 0") && r.body().contains("\"Row\": [ {\"c1\": 42, \"c2\": \"shop1\" } ]"), r.body());
			r = b.post("/?WCI=Sync&SYNCDATA=" + Enc(req) + "&FTR=0", "");
			assertTrue(r.body().contains("<Sync res=\"0\"") && r.body().contains("c1=\"42\""), r.body());
			r = b.post("/?WCI=Sync&SYNCDATA=" + Enc(req.replace("ann", "bob")) + "&FTR=0", "");
			assertTrue(r.body().contains("res=\"1\"") && !r.body().contains("<Query"), r.body());
		}
	}

	/**
	 * This is static because the server builds OAuthApp from its class name with no arguments. It
	 * must be set before the server starts.
	 */
	static String Endpoint;

	/** Sets up its connector for the sign-in service at Endpoint, as an application does before sending the user there. */
	public static class OAuthApp extends ExampleApp
	{
		public OAuthApp()
		{
			// The connector is registered under Endpoint, the same key the callback's state
			// decodes to.
			IOTConnector.ServiceConnector(this, Endpoint).TokenUrl = Endpoint + "token";
		}
	}

	// The provider's callback (code, state = Base64 of the endpoint) gets the token into the session's connector
	@Test
	void oauthCallback() throws Exception
	{
		// Port 0 lets the token server take any free port, which is then read back into Endpoint.
		OAuthTokenServer auth = new OAuthTokenServer(0);
		Endpoint = "http://127.0.0.1:" + auth.Port() + "/";
		try (WebTestServer srv = new WebTestServer(OAuthApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			// The callback finds the session's connector by this state, the Base64 of the
			// endpoint.
			String state = Base64.getEncoder().encodeToString(Endpoint.getBytes(StandardCharsets.UTF_8));
			assertEquals(200, b.get("/?WCI=OAuth&code=c1&state=" + Enc(state)).statusCode());
			IOTConnector c = IOTConnector.ServiceConnector(srv.EntryPoint(b.SessionId()), Endpoint);
			assertEquals("token-c1", c.AccessToken);
			assertEquals("refresh-c1", c.RefreshToken);
		} finally {
			// The token server is stopped even when the web server or an assertion fails.
			auth.Stop();
		}
	}

	/** Records errors and warnings; WCI=Boom fails; WCI=Note adds a warning, an info message and a parameter. */
	public static class TraceApp extends ExampleApp
	{
		public TraceApp()
		{
			// With this level a message of kind 2 is kept and one of kind 3 is dropped.
			DTTObj.Level = 2;
		}

		public void IWBoom_UserEvent(String EventName)
		{
			throw new IllegalStateException("boom");
		}

		public void IWNote_UserEvent(String EventName)
		{
			DTTObj.AddMsg(2, "", 0, "Note", "kept");
			DTTObj.AddMsg(3, "", 0, "Note", "skipped");
			// The parameter belongs to the last message added, the dropped one, so it is dropped
			// too.
			DTTObj.AddParameter("", "", "Param", new IDVariant("v"));
		}
	}

	// the admin console's message: AES/GCM with the SHA-256 of the password (see SimpleCrypter)
	static String Console(String Password, String Message) throws Exception
	{
		byte[] iv = new byte[12];
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// The SHA-256 of the password gives the 32-byte AES key, and doFinal appends the 128-bit
		// tag.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Password.getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, iv));
		byte[] ct = c.doFinal(Message.getBytes(StandardCharsets.UTF_8));
		// The layout is a 12-byte IV in front of the ciphertext and its tag.
		byte[] all = new byte[12 + ct.length];
		System.arraycopy(ct, 0, all, 12, ct.length);
		return "/?$$Message$$=" + Enc(Base64.getEncoder().encodeToString(all));
	}

	// The DTT page shows the session's messages; TraceEvent and a failed request's TraceError reach the console's TRACE
	@Test
	void debugAndTrace() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(TraceApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser(), console = srv.NewBrowser();
			b.get("/");
			b.get("/?WCI=Nothing");
			b.get("/?WCI=Note");
			HttpResponse<String> r = b.get("/?WCI=DTT");
			assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/html"));
			assertTrue(r.body().contains("<title>DTT</title>") && r.body().contains("No handler for WCI=Nothing"), r.body());
			// the parameter of a message below the level is dropped with it, not given to the one before
			assertTrue(r.body().contains("kept") && !r.body().contains("skipped") && !r.body().contains("Param"), r.body());
			assertTrue(b.get("/?WCI=Test").body().contains("<title>TEST</title>"));
			assertTrue(b.get("/?WCI=Help").body().contains("<title>HELP</title>"));

			// ComPassword is static and shared by every server in the JVM, so it is set back to
			// empty afterwards.
			WebEntryPoint.set_ComPassword("pw");
			try {
				console.get(Console("pw", "TRACE,10,1"));	// the console's first TRACE starts the trace manager
				srv.EntryPoint(b.SessionId()).TraceEvent(new IDVariant("LOWSTOCK"), new IDVariant("2 left"), false);
				// The exception thrown by IWBoom_UserEvent ends in status 500 and is recorded as
				// an ERROR trace.
				assertEquals(500, b.get("/?WCI=Boom").statusCode());
				// This second TRACE answers the events recorded since the first one.
				r = console.get(Console("pw", "TRACE,10,1"));
				assertTrue(r.body().contains("name=\"LOWSTOCK\"") && r.body().contains(">2 left</event>"), r.body());
				assertTrue(r.body().contains("name=\"ERROR\"") && r.body().contains("<session id=\"" + b.SessionId() + "\"") && r.body().contains("boom"), r.body());
			} finally {
				WebEntryPoint.set_ComPassword("");
			}
		}
	}
}
