package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.example.ExampleApp;
import jakarta.servlet.http.HttpSession;
import java.io.*;
import java.net.http.HttpResponse;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SessionSettingsTest
{
	/** ?WCI=Set&WCE=section&v=value saves the form parameter v as the setting Color; ?WCI=Get&WCE=section writes it. */
	public static class SettingsApp extends ExampleApp
	{
		public void IWSet_UserEvent(String Section)
		{
			// The value is the request's form parameter v, read as the setting v of section FORM.
			SaveSetting(new IDVariant(Section), new IDVariant("Color"), GetSetting(new IDVariant("FORM"), new IDVariant("v")));
		}

		public void IWGet_UserEvent(String Section)
		{
			Out.print("[" + GetSetting(new IDVariant(Section), new IDVariant("Color")).stringValue() + "]");
		}
	}

	// Settings kept in the session and in a cookie, from one request of a browser to the next
	@Test
	void settingsInSessionAndCookie() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(SettingsApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser(), other = srv.NewBrowser();
			b.get("/?WCI=Set&WCE=SES&v=red");
			assertEquals("[red]", b.get("/?WCI=Get&WCE=SES").body());
			HttpResponse<String> r = b.get("/?WCI=Set&WCE=USR&v=blue");
			// Section USR goes to a cookie named after the section and the key.
			assertTrue(r.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("USRColor=blue")), r.headers().toString());
			assertEquals("[blue]", b.get("/?WCI=Get&WCE=USR").body());
			// The other browser has neither the session nor the cookie, so it reads empty values.
			assertEquals("[]", other.get("/?WCI=Get&WCE=SES").body());
			assertEquals("[]", other.get("/?WCI=Get&WCE=USR").body());
			// An empty value clears the setting, so Get writes "[]".
			b.get("/?WCI=Set&WCE=SES&v=");
			assertEquals("[]", b.get("/?WCI=Get&WCE=SES").body());
		}
	}

	// The entry point of a running session, written and read back, answers the next request
	@Test
	void restoredSessionAnswers() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			assertTrue(RD3FormsTest.rd3(b, 1, "<start/>").contains("cap=\"Cities\""));
			// The test server keeps its sessions in the context attribute "sessions", a map by
			// session id, with the entry point stored under "WEP".
			HttpSession s = (HttpSession)((Map)srv.context.getServletContext().getAttribute("sessions")).get(b.SessionId());
			ExampleApp w = (ExampleApp)s.getAttribute("WEP");
			w.IMDB.set_Value(w.TBL_CITIES, 0, 0, new IDVariant("Roma"));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The entry point is written and read back, and the copy replaces the session's one.
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(w); }
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				s.setAttribute("WEP", in.readObject());
			}
			String r = RD3FormsTest.rd3(b, 2, "");
			// only the differences: the panel of the open form, with the value changed before writing
			assertTrue(r.contains("id=\"pan:1:1\"") && r.contains("v=\"Roma\"") && !r.contains("id=\"frm:1\""), r);
			// The answer above came from the restored copy, not from the object that was written.
			assertNotSame(w, srv.EntryPoint(b.SessionId()));
		}
	}
}
