/*
 * Tests the session services of the entry point through a WebTestServer. These are server-session
 * commands posted as JSON to WCI=SSCmd, messages from a web session to a named server session, the
 * admin console's encrypted messages, and the progress file a phase writes with the kill file that
 * stops it. Steps within a test depend on state left by earlier ones. Static state that a test
 * changes, the ComPassword and the sessions registered with SSManager, is put back at its end.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDArray;
import com.melretor.IDVariant;
import com.melretor.example.ExampleApp;
import static java.nio.charset.StandardCharsets.UTF_8;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class SessionsTest
{
	// IWSSCmd keeps the remote server sessions: start, message, progress, result, removal
	@Test
	void serverSessionCommands() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			// Each step is session name, command, JSON data and expected body, run in order on
			// shared state; for example, B's second SendMessage to S1 expects false while S1 has
			// not yet handled the first, and HandleMessage expects false once the message is gone.
			String[][] steps = {
				{ "S1", "StartSession", "", "" }, { "B", "StartSession", "", "" }, { "S1", "ExistsSession", "", "true" },
				{ "B", "SendMessage", "{\"to\":\"S1\"}", "true" }, { "B", "SendMessage", "{\"to\":\"S1\"}", "false" },
				{ "S1", "HandleMessage", "{}", "true" }, { "S1", "SetProgress", "{\"progress\":\"40%\"}", "false" },
				{ "S1", "GetProgress", "{\"aborted\":true}", "40%" }, { "S1", "SetProgress", "{}", "true" },
				{ "S1", "SetResult", "{\"result\":\"done\"}", "true" }, { "S1", "GetResult", "{\"from\":\"X\"}", "" },
				{ "S1", "GetResult", "{\"from\":\"B\"}", "\"done\"" }, { "S1", "ResetResult", "{\"from\":\"B\"}", "" },
				{ "S1", "HandleMessage", "{}", "false" }, { "S1", "RemoveSession", "", "" }, { "S1", "ExistsSession", "", "false" },
				{ "S1", "GetProgress", "{}", "" } };
			for (String[] s : steps) {
				// For the SetProgress step this gives
				// {"ssname":"S1","cmd":"SetProgress","data":{"progress":"40%"}}; data is left out
				// when empty.
				String msg = "{\"ssname\":\"" + s[0] + "\",\"cmd\":\"" + s[1] + "\"" + (s[2].length() > 0 ? ",\"data\":" + s[2] : "") + "}";
				java.net.http.HttpResponse<String> r = b.post("/?WCI=SSCmd", msg, "Content-Type", "application/json");
				// Body and status are compared together, so a failure shows both, labelled with
				// the message sent.
				assertEquals(s[3] + " 200", r.body() + " " + r.statusCode(), msg);
			}
		}
	}

	public static class AskApp extends ExampleApp
	{
		public void OnCommand(IDVariant Cmd)
		{
			// The answer is wrapped in brackets so that an empty reply, from a name with no
			// session, shows as "[]".
			SendHtml("[" + SendSessionMessage(GetUrlParam(new IDVariant("to")).stringValue(), Cmd.stringValue(), 300).stringValue() + "]");
		}
	}

	public static class Worker extends WebEntryPoint
	{
		public void OnSessionMessage(IDVariant From, IDVariant Message, IDArray Args, IDVariant Result)
		{
			// The expected replies show From as empty when a web session is the sender.
			Result.set(new IDVariant(SessionName + " got " + Message + " from " + From + "."));
		}
	}

	// A web session's SendSessionMessage is answered by the named server session's OnSessionMessage
	@Test
	void sessionMessages() throws Exception
	{
		Worker wk = new Worker();
		// SSManager is static, so W stays registered beyond this server; valueUnbound removes it
		// and the last line checks that.
		WebEntryPoint.SSManager.StartSession("W", wk);
		try (WebTestServer srv = new WebTestServer(AskApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			assertEquals("[W got hello from .]", b.get("/?CMD=hello&to=W").body());
			assertEquals("[W got again from .]", b.get("/?CMD=again&to=W").body());
			assertEquals("[]", b.get("/?CMD=hello&to=nobody").body());
		}
		wk.valueUnbound(null);
		assertNull(WebEntryPoint.SSManager.GetSessionByName("W"));
	}

	// The console's side of SimpleCrypter: AES-256/GCM, key SHA-256(password), Base64(IV + ciphertext + tag)
	static String encrypt(String Password, String Message) throws Exception
	{
		// A random 12-byte IV is written first and doFinal appends the 16-byte GCM tag to the
		// ciphertext; the Base64 result is URL-encoded because it can contain +, / and =.
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Password.getBytes(UTF_8)), "AES"), new GCMParameterSpec(128, iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(iv);
		out.write(c.doFinal(Message.getBytes(UTF_8)));
		return URLEncoder.encode(Base64.getEncoder().encodeToString(out.toByteArray()), UTF_8);
	}

	// Console messages encrypted with the ComPassword: NUMSES counts the live sessions, a wrong
	// password is refused; SHUT schedules the restart that CheckRestartWarning announces
	@Test
	void adminConsole() throws Exception
	{
		// Set before the server starts and cleared in finally so other tests see no console
		// password.
		WebEntryPoint.set_ComPassword("s3cret");
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b1 = srv.NewBrowser(), b2 = srv.NewBrowser(), console = srv.NewBrowser();
			b1.get("/");
			b2.get("/");
			// Each of the two browsers opened a session, so NUMSES answers 2.
			assertEquals("2", console.get("/?$$Message$$=" + encrypt("s3cret", "NUMSES")).body());
			// A message encrypted with another password is refused with an empty body.
			assertEquals("", console.get("/?$$Message$$=" + encrypt("wrong", "NUMSES")).body());

			// Five minutes ahead, in the ddMMyyyy HHmmss form that follows SHUT, which matches the
			// five minutes in the warning checked below.
			String at = new SimpleDateFormat("ddMMyyyy HHmmss").format(new Date(System.currentTimeMillis() + 300000));
			assertTrue(console.get("/?$$Message$$=" + encrypt("s3cret", "SHUT" + at)).body().startsWith("ShutDown scheduled at"));
			String r = RD3FormsTest.rd3(b1, 1, "<start/>");
			assertTrue(r.contains("riavviata tra 5 minuti"), r);
			assertEquals("Undo ShutDown completed", console.get("/?$$Message$$=" + encrypt("s3cret", "SHUTUNDO")).body());
		} finally {
			WebEntryPoint.set_ComPassword("");
		}
	}

	// StartPhase writes the progress file in the temp folder, TrackPhase updates it until a
	// kill file beside it aborts the phase
	@Test
	void progressKillFile() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			WebEntryPoint w = srv.EntryPoint(b.SessionId());
			// Holds the entry point's lock while the test drives it directly.
			synchronized (w) {
				File prg = new File(w.TempPath(), w.ProgrBarFileName());
				w.StartPhase(10, "Working", true);
				// Writes 3 of 10 to the progress file and answers true while the phase goes on.
				assertTrue(w.TrackPhase(3, -1));
				String x = Files.readString(prg.toPath());
				assertTrue(x.contains("<PRESENT>3</PRESENT>") && x.contains("<TOTAL>10</TOTAL>") && x.contains("<MESSAGE>Working</MESSAGE>"), x);
				// The kill file is the progress file's path with ".kill" added.
				File kill = new File(prg.getPath() + ".kill");
				Files.writeString(kill.toPath(), "");
				// Seeing the kill file, TrackPhase answers false and removes both files.
				assertFalse(w.TrackPhase(-1, -1));
				assertFalse(kill.exists() || prg.exists());
			}
		}
	}
}
