/*
 * Tests the RD2 HTML protocol, in which the page is a frameset with a Main frame and an RD frame.
 * Every link or post is a WCI/WCE request. Plain GETs return whole pages. rd() instead posts to
 * WCI=RD, with ss naming the handler and pd carrying the posted values, and gets back script that
 * updates parts of the Main frame. Rd2App adds a menu, a second form with a tree, and a command
 * callback that queues a PDF print. Cities counts the ProcessRequest passes made before handling.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.example.ExampleApp;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

// The RD2 HTML protocol (?RD2): frames page, Main frame page, links, IWRD
class RD2ProtocolTest
{
	/**
	 * The example with a menu (File > Hello, which queues a PDF print), its Cities form counting the passes over posted
	 * data, and a second form, Places, with a tree (World > Europe), opened last.
	 */
	public static class Rd2App extends ExampleApp
	{
		public Rd2App()
		{
			ACommand cs = new ACommand(), c = new ACommand();
			cs.Caption = "File";
			// With the set expanded, the Hello link shows on the first page.
			cs.Expanded = true;
			c.Caption = "Hello";
			c.ParentIdx = 1;
			CmdObj.CmdSets = new ACommand[] { null, cs };
			CmdObj.CmdLin = new ACommand[] { null, c };
			// Places is opened in the constructor after Cities, so it is the active form when the
			// first page is built.
			Show(2, 0);
		}

		public WebForm CreateFormByIndex(int FormIdx)
		{
			// Only FRM_CITIES gets the counting Cities form; any other index builds Places.
			if (FormIdx == FRM_CITIES) return new Cities(this);
			WebForm f = new WebForm();
			f.InitMainFrm(this);
			f.FormIdx = 2;
			f.set_Caption(new IDVariant("Places"));
			ATree t = new ATree();
			t.Parent = f;
			t.FrIndex = 1;
			// Europe is listed only after World is expanded, as menuAndTree checks.
			t.Nodes.add(new ATreeNode(t, "w", "w", "World", 0));
			t.Nodes.add(new ATreeNode(t, "eu", "eu", "Europe", 1));
			f.Frames = new AFrame[] { null, new AFrame() };
			f.Frames[1].Content = t;
			return f;
		}

		public void CmdClickCB(int CmdIdx)
		{
			// The new caption shows in the page title as "Clicked 1 - Places".
			set_Caption(new IDVariant("Clicked " + CmdIdx));
			AddPDFPrint("temp/x.pdf", "Hello", 1, -1, true, false, false);
		}
	}

	public static class Cities extends ExampleApp.CitiesForm
	{
		int Before = 0;

		Cities(ExampleApp w) { super(w); }

		public void ProcessRequest(boolean flBefore)
		{
			// Only the pass made before handling is counted; iwrdRequests expects 1 after one post
			// of form data.
			if (flBefore) Before++;
			super.ProcessRequest(flBefore);
		}
	}

	static HttpResponse<String> rd(WebTestServer.Browser b, String ss, String pd) throws Exception
	{
		// Both fields are URL-encoded, because ss itself holds & and = characters.
		return b.post("/?WCI=RD", "ss=" + URLEncoder.encode(ss, StandardCharsets.UTF_8) + "&pd=" + URLEncoder.encode(pd, StandardCharsets.UTF_8),
			"Content-Type", "application/x-www-form-urlencoded");
	}

	@Test
	void framesAndMainPage() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			String s = b.get("/?RD2").body();
			// The & inside the frame's src attribute is written as &amp;.
			assertTrue(s.contains("<frameset") && s.contains("<frame name=\"Main\" src=\"/?WCI=App&amp;WCE=\"") && s.contains("<frame name=\"RD\""), s);
			s = b.get("/?WCI=App&WCE=").body();
			assertTrue(s.contains("<title>Example - Cities</title>") && s.contains("<div class=FormCaption>Cities</div>"), s);
			assertTrue(s.contains("href=\"/?WCI=FormList&amp;WCE=A1\"> Cities </a>"), s);
			// In the input names the digits after C and R follow column and row: Rome is column 0
			// row 0, Portugal column 1 row 2.
			assertTrue(s.contains("name=\"F1C0R0\" value=\"Rome\"") && s.contains("name=\"F1C1R2\" value=\"Portugal\""), s);
		}
	}

	@Test
	void formList() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(Rd2App.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/?RD2");
			// Places was opened last, so the Main page shows it first.
			assertTrue(b.get("/?WCI=App&WCE=").body().contains("<title>Example - Places</title>"));
			String s = b.get("/?WCI=FormList&WCE=A1").body();
			assertTrue(s.contains("<title>Example - Cities</title>") && s.contains("value=\"Rome\""), s);
			// WCE=X1 takes Cities off the stack: the page shows Places, no longer links A1, and
			// one form remains.
			s = b.get("/?WCI=FormList&WCE=X1").body();
			assertTrue(s.contains("<title>Example - Places</title>") && !s.contains("WCE=A1"), s);
			assertEquals(1, srv.EntryPoint(b.SessionId()).StackForm.size());
		}
	}

	@Test
	void menuAndTree() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(Rd2App.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/?RD2");
			String s = b.get("/?WCI=App&WCE=").body();
			assertTrue(s.contains("href=\"/?WCI=Menu&amp;WCE=M1\">Hello</a>"), s);
			// Before expansion the World node has a "+" link and Europe is hidden; after TreeExp
			// the link turns to "-" and Europe becomes a TreeClick link.
			assertTrue(s.contains("href=\"/?WCI=TreeExp&amp;WCE=01w\">+</a>") && s.contains(">World</a>") && !s.contains("Europe"), s);
			s = b.get("/?WCI=Menu&WCE=M1").body();
			assertTrue(s.contains("<title>Clicked 1 - Places</title>"), s);
			s = b.get("/?WCI=TreeExp&WCE=01w").body();
			assertTrue(s.contains("href=\"/?WCI=TreeExp&amp;WCE=01w\">-</a>") && s.contains("href=\"/?WCI=TreeClick&amp;WCE=01eu\">Europe</a>"), s);
		}
	}

	// IWRD: ss names the handler, pd the posted values; the reply fills the Main frame's elements.
	// Data posted for IWForm itself is handled once.
	@Test
	void iwrdRequests() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(Rd2App.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/?RD2");
			b.get("/?WCI=App&WCE=");
			String s = rd(b, "WCI=FormList&WCE=A1", "").body();
			assertTrue(s.contains("ApplyHTML('form','<form") && s.contains("value=\\\"Rome\\\""), s);
			// Posting a new value for Rome's cell stores Milan in the panel field, and the reply
			// carries the rebuilt rows.
			s = rd(b, "WCI=Form&WCE=", "F1C0R0:5:Milan").body();
			assertTrue(s.contains("value=\\\"Milan\\\"") && s.contains("value=\\\"Paris\\\""), s);
			Cities f = (Cities)srv.EntryPoint(b.SessionId()).ActiveForm();
			assertEquals("Milan", ((IDPanel)f.Frames[1].Content).Fields[0].Values[0].Value.stringValue());
			// The before-pass ran once for this post.
			assertEquals(1, f.Before);
			// S1 collapses command set 1, so its Hello command drops out of the menu HTML.
			s = rd(b, "WCI=Menu&WCE=S1", "").body();
			assertTrue(s.contains("ApplyHTML('menu','<div class=CmdSet>") && !s.contains("Hello"), s);
			// the print queued by the command goes to the client in the RD frame's script
			s = rd(b, "WCI=Menu&WCE=M1", "").body();
			// The callback queued a print, and the RD frame's reply carries it as a PrintPDF call.
			assertTrue(s.contains("PrintPDF('temp/x.pdf','Hello',1,-1,true,false);"), s);
			// A link after IWRD requests gets a whole page again
			s = b.get("/?WCI=App&WCE=").body();
			// A normal GET after the IWRD exchanges returns the whole page again, with the posted
			// value kept.
			assertTrue(s.startsWith("<html>") && s.contains("name=\"F1C0R0\" value=\"Milan\""), s);
		}
	}
}
