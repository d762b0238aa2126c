package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RD3FormsTest
{
	static String rd3(WebTestServer.Browser b, int num, String msgs) throws Exception
	{
		HttpResponse<String> r = b.post("/?WCI=RD3", "<root num=\"" + num + "\">" + msgs + "</root>", "Content-Type", "application/xml");
		assertEquals(200, r.statusCode(), r.body());
		// The XML declaration is stripped so that replies can be compared as whole strings.
		return r.body().replaceFirst("^<\\?xml[^>]*>", "");
	}

	/**
	 * An application with a menu (File: HELLO, ASK, FX, OPEN), a timer on form 1 and one of the
	 * application, the keys of set 1
	 * and three forms: 1 with a frame that eats the next message after a raw click, 2 opened as a
	 * modal by OPEN, 3 docked.
	 */
	public static class App extends WebEntryPoint
	{
		public List<String> log = new ArrayList<>();

		public App()
		{
			RolObj = new Roles(this);
			set_UserRole(new IDVariant("user"));
			// Command and timer arrays start at index 1; slot 0 stays null.
			CmdObj.CmdSets = new ACommand[] { null, new ACommand() };
			CmdObj.CmdSets[1].Index = 1;
			String[] codes = { null, "HELLO", "ASK", "FX", "OPEN" };
			CmdObj.CmdLin = new ACommand[codes.length];
			for (int i = 1; i < codes.length; i++) {
				CmdObj.CmdLin[i] = new ACommand();
				CmdObj.CmdLin[i].Index = i;
				CmdObj.CmdLin[i].ParentIdx = 1;
				CmdObj.CmdLin[i].CmdCode = codes[i];
			}
			TimerObj.Timers = new ATimer[] { null, new ATimer(), new ATimer() };
			TimerObj.Timers[1].Index = 1;
			// Timer 1 belongs to form 1; timer 2 has no form and belongs to the application.
			TimerObj.Timers[1].IdxForm = 1;
			TimerObj.Timers[2].Index = 2;
			// Only keys of set 1 reach OnKeyPress; a key of set 2 is logged as a message but runs
			// no handler.
			set_KeyHandle(1);
			Show(3, 0);
			// Form 1 is shown last, so it is active at start and listed in the start reply.
			Show(1, 0);
		}

		public WebForm CreateFormByIndex(int FormIdx)
		{
			WebForm f = new WebForm() {
				public void EndModal(int Idx, boolean flRis) { log.add("endmodal" + Idx + flRis); }
			};
			f.InitMainFrm(this);
			f.FormIdx = FormIdx;
			f.Docked = FormIdx == 3;
			WebFrame fr = new WebFrame() {
				// Returning true makes the frame eat the next message: it is logged but not run.
				public boolean RD3RawClick(int Button, int X, int Y, int XB, int YB, boolean DoubleClick, XMLNode node) { return true; }
			};
			fr.Parent = f;
			fr.FrIndex = 1;
			f.Frames = new AFrame[] { null, new AFrame() };
			f.Frames[1].Content = fr;
			return f;
		}

		public void CmdClickCB(int CmdIdx)
		{
			log.add("cmd" + CmdIdx);
			if (CmdIdx == 2) {
				// The first call sends the box and returns false. After the answer the command
				// runs again from the top, and the call then returns the answer; InputBox behaves
				// the same way, first returning an empty name.
				if (!MessageConfirm(new IDVariant("Sure?"))) return;
				log.add("name:" + InputBox(new IDVariant("Name?")));
			}
			if (CmdIdx == 3) {
				ShowTooltip("Tip", "T", "cmd:3", -1, -1, 0, 750, 4000, false, -1, -1, "info", true);
				SoundAction("play", "beep");
				ExecuteOnClient("last()");
				// A leading "!" puts the code before every other effect in the reply; code without
				// it goes at the end.
				ExecuteOnClient("!first()");
				set_RedirectTo(new IDVariant("http://127.0.0.1/x"));
				set_AlertMessage(new IDVariant("Done"));
			}
			if (CmdIdx == 4) Show(2, 2);
		}

		public void TimerTickCB(int TimerIdx) { log.add("tick" + TimerIdx); }

		public void OnKeyPress(IDVariant KeySet, IDVariant KeyCode) { log.add("key" + KeyCode.stringValue()); }

		/**
		 * Every incoming message is logged by name before it is handled, so the log shows what was
		 * received and what ran.
		 */
		public void OnBrowserMessage(IDVariant Message, XMLNode Node, IDVariant Skip) { log.add(Message.stringValue()); }
	}

	static App start(WebTestServer srv, WebTestServer.Browser b) throws Exception
	{
		b.get("/");
		assertTrue(rd3(b, 1, "<start/>").contains("id=\"frm:1\""));
		App a = (App)srv.EntryPoint(b.SessionId());
		// The start itself logs messages, so the log is cleared before the tests check it.
		a.log.clear();
		return a;
	}

	// The example application's form: listed at start, resized, moved, minimized, closed
	@Test
	void formOfTheExampleApp() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			String r = rd3(b, 1, "<start/>");
			assertTrue(r.contains("act=\"frm:1\"") && r.contains("<frm bbt=\"\" cap=\"Cities\""), r);
			// the client's own changes are not sent back to it, but a new start shows them
			assertEquals("<rd3/>", rd3(b, 2, "<resize oid=\"frm:1\" par1=\"500\" par2=\"300\"/><repos oid=\"frm:1\" par1=\"10\" par2=\"20\"/><chgwst oid=\"frm:1\" par1=\"1\"/>"));
			r = rd3(b, 3, "<start/>");
			assertTrue(r.contains("hei=\"300\" hlp=\"\" id=\"frm:1\" lef=\"10\" opa=\"0\" own=\"\" top=\"20\" vis=\"1\" wid=\"500\" wst=\"1\""), r);
			assertEquals("<rd3><close id=\"frm:1\"/><chg act=\"\" id=\"wep\"/></rd3>", rd3(b, 4, "<close oid=\"frm:1\"/>"));
			assertTrue(srv.EntryPoint(b.SessionId()).StackForm.isEmpty());
		}
	}

	// A menu command clicked, sent as CMD=<code> in the URL and as a cmd message; a timer tick; a key
	@Test
	void commandsTimersKeys() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(App.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			App a = start(srv, b);
			rd3(b, 2, "<clk oid=\"cmd:1\"/>");
			b.get("/?CMD=hello");
			rd3(b, 3, "<cmd obn=\"HELLO\"/><timer oid=\"tim:1\"/><timer oid=\"tim:2\"/><keypress obn=\"13\" par1=\"1\"/><keypress obn=\"27\" par1=\"2\"/>");
			// "/?CMD=hello" matches the code HELLO regardless of case and runs the command with no
			// message logged. Key 27 in set 2 runs no handler.
			assertEquals(List.of("clk", "cmd1", "cmd1", "cmd", "cmd1", "timer", "tick1", "timer", "tick2", "keypress", "key13", "keypress"), a.log);
			// a disabled command or timer does not run, and the reply tells the client
			a.CmdObj.CmdLin[1].set_bEnabled(0, false);
			a.TimerObj.Timers[1].set_bEnabled(false);
			a.log.clear();
			// Disabled items are logged but not run, and the reply tells the client they are
			// disabled.
			assertEquals("<rd3><chg ena=\"0\" id=\"cmd:1\"/><chg ena=\"0\" id=\"tim:1\"/></rd3>", rd3(b, 4, "<clk oid=\"cmd:1\"/><timer oid=\"tim:1\"/>"));
			assertEquals(List.of("clk", "timer"), a.log);
		}
	}

	// A confirm and an input box answered with msgcfr; tooltip, sound, client code, redirect, alert
	@Test
	void dialogsAndClientEffects() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(App.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			App a = start(srv, b);
			assertEquals("<rd3><msgbox id=\"Sure?\" type=\"1\"/></rd3>", rd3(b, 2, "<clk oid=\"cmd:2\"/>"));
			assertEquals("<rd3><msgbox id=\"Name?\" type=\"2\"/></rd3>", rd3(b, 3, "<msgcfr obn=\"Sure?\" par1=\"Y\"/>"));
			rd3(b, 4, "<msgcfr obn=\"Name?\" par1=\"Ann\"/>");
			// Each answer reruns command 2 from the start, so "cmd2" appears three times. The
			// first InputBox call yields an empty name.
			assertEquals(List.of("clk", "cmd2", "msgcfr", "clk", "cmd2", "name:", "msgcfr", "clk", "cmd2", "name:Ann"), a.log);
			assertTrue(a.ConfStack.isEmpty());

			// Order in the reply: "!" code, sound, redirect, alert, tooltip, then plain client
			// code last.
			assertEquals("<rd3><exe cmd=\"first()\"/><sound action=\"play\" id=\"beep\"/><redirect fea=\"\" id=\"http://127.0.0.1/x\"/>"
				+ "<msgbox id=\"Done\" type=\"0\"/><tooltip id=\"cmd:3\" text=\"Tip\" title=\"T\"/><exe cmd=\"last()\"/></rd3>", rd3(b, 5, "<clk oid=\"cmd:3\"/>"));
		}
	}

	// NewAssistance redirects a new window to the report page, its texts encoded in the query
	@Test
	void assistanceRedirect()
	{
		WebEntryPoint w = new WebEntryPoint();
		w.NewAssistance("tw.example", "A & B #1 = 2", 1, "Bug");
		String url = w.RedirectTo().stringValue();
		// Texts are form-encoded: space becomes +, & becomes %26, # becomes %23 and = becomes %3D.
		assertTrue(url.endsWith("&TestoSegnalazione=A+%26+B+%231+%3D+2&MotivazioneUrgenza=&PrSegnalazione=1&TipoSegnalazione=Bug"), url);
		assertTrue(w.RedirectNewWindow());
	}

	// Form rules: a modal form returns to its owner; the form list activates; close all keeps docked forms
	@Test
	void formStackRules() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(App.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			App a = start(srv, b);
			String r = rd3(b, 2, "<clk oid=\"cmd:4\"/>");
			// The modal form 2 opens with openas 2, owned by form 1, and becomes active.
			assertTrue(r.contains("<open id=\"frm:2\" openas=\"2\"><frm") && r.contains("opa=\"2\" own=\"frm:1\"") && r.contains("<chg act=\"frm:2\""), r);
			// Confirm closes the modal, calls EndModal(2, true) and activates its owner again.
			assertEquals("<rd3><close id=\"frm:2\"/><chg act=\"frm:1\" id=\"wep\"/></rd3>", rd3(b, 3, "<confirm oid=\"frm:2\"/>"));
			assertTrue(a.log.contains("endmodal2true"), a.log.toString());
			assertEquals("<rd3><chg act=\"frm:3\" id=\"wep\"/></rd3>", rd3(b, 4, "<flclk oid=\"frm:3\"/>"));
			// Closing all forms keeps the docked form 3 only.
			rd3(b, 5, "<claclk/>");
			assertEquals(1, a.StackForm.size());
			assertTrue(((WebForm)a.StackForm.get(0)).Docked);
		}
	}

	// Message rules: keys after the last chg, the confirm queue, stale numbers, EatNextMessage, unknown ids
	@Test
	void messageRules() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(App.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			App a = start(srv, b);
			rd3(b, 2, "<keypress obn=\"13\" par1=\"1\"/><chg oid=\"x\" par1=\"\"/><clk oid=\"cmd:1\"/><chg oid=\"y\" par1=\"\"/>");
			// A keypress is handled after the last chg of the post, even though it was sent first.
			assertEquals(List.of("chg", "clk", "cmd1", "chg", "keypress", "key13"), a.log);

			// while the confirm waits, messages are kept and run after the answer
			a.log.clear();
			rd3(b, 3, "<clk oid=\"cmd:2\"/>");
			rd3(b, 4, "<clk oid=\"cmd:1\"/>");
			rd3(b, 5, "<timer oid=\"tim:1\"/><msgcfr obn=\"Sure?\" par1=\"N\"/>");
			// Messages that arrive while the confirm waits are held and run after the answer, in
			// arrival order.
			assertEquals(List.of("clk", "cmd2", "msgcfr", "clk", "cmd2", "clk", "cmd1", "timer", "tick1"), a.log);
			a.log.clear();
			rd3(b, 6, "<clk oid=\"cmd:2\"/>");
			rd3(b, 7, "<clk oid=\"cmd:1\"/><refresh/>");	// a refresh drops the kept messages
			assertEquals(List.of("clk", "cmd2", "clk", "cmd1", "refresh"), a.log);

			a.log.clear();
			// num 5 is not higher than the last num, 7, so the post is ignored: empty reply and
			// nothing logged.
			assertEquals("<rd3/>", rd3(b, 5, "<clk oid=\"cmd:1\"/>"));
			assertTrue(a.log.isEmpty());
			// A start is accepted even with a stale num.
			assertTrue(rd3(b, 5, "<start/>").contains("<start>"));

			a.log.clear();
			rd3(b, 6, "<rawclk oid=\"fra:1:1\" obn=\"0\" par1=\"1\" par2=\"1-2\" par3=\"3-4\"/><clk oid=\"cmd:1\"/><clk oid=\"cmd:1\"/>");
			// After the raw click, the first clk is eaten and only the second one runs command 1.
			assertEquals(List.of("rawclk", "clk", "clk", "cmd1"), a.log);

			String r = rd3(b, 7, "<resize oid=\"fra:5:1\" par1=\"1\" par2=\"1\"/><col oid=\"fra:0:1\" obn=\"col\"/><close oid=\"frm:9\"/><clk oid=\"cmd:99\"/>");
			// Unknown frame and form ids are dropped without a reply; only a click on an unknown
			// command is reported, and its text arrives escaped twice.
			assertEquals("<rd3><msgbox id=\"Click &amp;lt;cmd:99&amp;gt; non riconosciuto\" type=\"0\"/></rd3>", r);
		}
	}
}
