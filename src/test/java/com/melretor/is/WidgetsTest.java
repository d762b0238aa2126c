/*
 * Runs WidgetApp in the embedded test server, posts RD3 XML messages as a browser would, and
 * checks the returned markup and the effects recorded in Log or in the session's live form.
 * WidgetApp builds WidgetForm for the CITIES form index and logs command clicks; the form, its
 * LogTree, the inner sub-form and the custom element all append to the static Log, which the tests
 * clear before each batch they compare as a whole. WriteBook must run before the server creates
 * the form, because the form's constructor loads its book from Rpt.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.example.ExampleApp;
import com.melretor.idre.CIDREObj;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One form holding a tree, a book, a graph, a tabbed view with a button bar and a sub-form
 * (which shows a custom element), driven by RD3 messages posted to the started application.
 */
class WidgetsTest
{
	/**
	 * Set by WriteBook and static, so the form the servlet constructs can find the file.
	 */
	static Path Rpt;
	/**
	 * Synchronized because request threads append while the test thread reads and clears it.
	 */
	static final List<String> Log = Collections.synchronizedList(new ArrayList<String>());

	public static class WidgetApp extends ExampleApp
	{
		public WebForm CreateFormByIndex(int FormIdx)
		{
			// Any other form index gets no form.
			return FormIdx == FRM_CITIES ? new WidgetForm(this) : null;
		}

		public void CmdClickCB(int CmdIdx)
		{
			Log.add("cmd" + CmdIdx);
		}
	}

	public static class LogTree extends ATree
	{
		public void FireOnDrop(String SrcKey, int SrcTreeIdx, String DstKey, boolean Shift, boolean Alt, boolean Ctrl)
		{
			Log.add("drop " + SrcKey + " " + SrcTreeIdx + " " + DstKey);
		}
	}

	public static class WidgetForm extends WebForm
	{
		ATree tree = new LogTree();
		OBook book = new OBook(this);
		AGraph graph = new AGraph();
		OTabView tabs = new OTabView();
		OButBar bar = new OButBar();
		ASubForm sub = new ASubForm();

		public WidgetForm(ExampleApp w)
		{
			InitMainFrm(w);
			FormIdx = ExampleApp.FRM_CITIES;
			set_Caption(new IDVariant("Widgets"));
			// Roots are given 0 as last argument; the children TreeExpand adds are given 1.
			tree.Nodes.add(new ATreeNode(tree, "a", "A", "Fruit", 0));
			tree.Nodes.add(new ATreeNode(tree, "b", "B", "Vegetables", 0));
			book.BookObj = new CIDREObj(book);
			// The test requires 0 from LoadFromXML; PrintBook then lays out the pages before the
			// first response is sent.
			assertEquals(0, XMLui.LoadFromXML(book.BookObj, w, Rpt.toString(), true));
			book.BookObj.PrintBook(1, -1);
			ACommand cs = new ACommand(), c = new ACommand();
			// The chained assignment puts bar, command set and command's parent on set 1; both
			// command arrays leave slot 0 null, so index 1 is the first entry.
			cs.Index = c.ParentIdx = bar.CmdSet = 1;
			cs.SetObj = true;
			c.Index = 1;
			c.Caption = "Go";
			w.CmdObj.CmdSets = new ACommand[] { null, cs };
			w.CmdObj.CmdLin = new ACommand[] { null, c };
			// The inner form logs activation and deactivation, which shows in the first response
			// whether the sub-form was activated.
			WebForm inner = new WebForm()
			{
				public void Form_Activate() { Log.add("sub on"); }
				public void Form_Deactivate(IDVariant Cancel) { Log.add("sub off"); }
			};
			inner.InitMainFrm(w);
			inner.FormIdx = 2;
			sub.Form = inner;
			sub.CustomElem = new CustomElement()
			{
				public void HandleRD3Event(XMLNode Node) { Log.add("cse " + Node.GetAttribute("par1")); }
			};
			// Slot 0 stays null so FrIndex equals the number in each client id: tree 1, book 2,
			// graph 3, tabs 4, bar 5, sub 6. Frames 5 and 6 are the pages of tabbed view 4, and
			// page 5 starts selected.
			WebFrame[] content = { null, tree, book, graph, tabs, bar, sub };
			Frames = new AFrame[content.length];
			for (int i = 1; i < content.length; i++) {
				Frames[i] = new AFrame();
				Frames[i].Content = content[i];
				content[i].Parent = this;
				content[i].FrIndex = i;
				Frames[i].InTabbed = i >= 5;
				Frames[i].TabIdx = 4;
			}
			tabs.SelectedPage = 5;
		}

		public void TreeExpand(WebEntryPoint w, String EventName)
		{
			// EventName holds the two-digit frame index before the key, as in "01a", so
			// substring(2) leaves the node key.
			ATreeNode n = tree.GetNode(EventName.substring(2));
			n.Expanded = true;
			int at = tree.Nodes.indexOf(n);
			// The children go right after their parent, keys and hash keys suffixed 1 and 2, so
			// node b follows them in the list.
			tree.Nodes.add(at + 1, new ATreeNode(tree, n.Key + "1", n.HashKey + "1", "Apple", 1));
			tree.Nodes.add(at + 2, new ATreeNode(tree, n.Key + "2", n.HashKey + "2", "Pear", 1));
		}

		public void TreeClick(WebEntryPoint w, String EventName) { Log.add("click " + EventName); }
		public void GraphClick(WebEntryPoint w, String EventName) { Log.add("graph " + EventName); }
		public void OnGraphOptions(AGraph Graph, IDVariant Options) { Log.add("options " + Options.stringValue()); }
	}

	/**
	 * Builds one RD3 event element; oid names the target and obn and par1 carry arguments, empty
	 * when the event has none.
	 */
	static String Msg(String name, String oid, String obn, String par1)
	{
		return "<" + name + " oid=\"" + oid + "\" obn=\"" + obn + "\" par1=\"" + par1 + "\"/>";
	}

	// Book of the CITIES rows, two a page: Rome and Paris on page 1, Lisbon on page 2
	static void WriteBook(Path dir) throws Exception
	{
		// The report box is 50 high and a detail row 20, so two rows (40) fit a page while a third
		// (60) would not.
		Rpt = dir.resolve("Cities.XML");
		Files.writeString(Rpt, "<book name=\"Cities\"><style font=\"Helvetica,,10\"/><report name=\"R\" table=\"CITIES\">"
			+ "<section type=\"detail\" height=\"20\"><box left=\"0\" top=\"0\" width=\"100\" height=\"20\"><span field=\"NAME\" style=\"1\"/></box></section></report>"
			+ "<page width=\"200\" height=\"100\"><box left=\"0\" top=\"0\" width=\"200\" height=\"50\" report=\"R\"/></page></book>");
	}

	@Test
	void widgetMessages(@TempDir Path dir) throws Exception
	{
		WriteBook(dir);
		Log.clear();
		// WidgetApp replaces the servlet's entry point class, so the session runs this test's
		// form.
		try (WebTestServer srv = new WebTestServer(WidgetApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			// The first GET opens the session, whose JSESSIONID cookie the later posts carry.
			b.get("/");
			String r = b.post("/?WCI=RD3", "<root num=\"1\"><start/></root>").body();
			assertTrue(r.contains("<tre ") && r.contains("id=\"trn:a:1:1\"") && r.contains("id=\"book:2:1\"") && r.contains("id=\"gra:3:1\"")
				&& r.contains("<tbv ") && r.contains("<btb ") && r.contains("<sbf "), r);
			assertTrue(r.matches("(?s).*<ppg id=\"ppg:1:2:1\">.*txt=\"Rome\".*txt=\"Paris\".*") && !r.contains("Lisbon"), r);
			assertTrue(Log.contains("sub on"), Log.toString());
			// The live form of this session, so the test can read state the markup does not show.
			WidgetForm f = (WidgetForm)srv.EntryPoint(b.SessionId()).GetFormByIndex(1);

			// Tree: expansion returns the children, a drop reaches FireOnDrop, right click clicks the node
			r = b.post("/?WCI=RD3", "<root num=\"2\">" + Msg("trnexp", "trn:a:1:1", "", "") + "</root>").body();
			// The expanded parent comes marked exp="1", then its two new children, then node b, in
			// list order.
			assertTrue(r.matches("(?s).*exp=\"1\" id=\"trn:a:1:1\".*cap=\"Apple\"[^>]*id=\"trn:a1:1:1\".*id=\"trn:a2:1:1\".*id=\"trn:b:1:1\".*"), r);
			// The drop's obn is the source and oid the target, so FireOnDrop logs A2 dropped on B;
			// the right click on b arrives as a click with event "01b".
			b.post("/?WCI=RD3", "<root num=\"3\">" + Msg("drp", "trn:b:1:1", "trn:a2:1:1", "") + Msg("rclk", "trn:b:1:1", "", "") + "</root>");
			assertEquals(List.of("sub on", "drop A2 1 B", "click 01b"), Log);

			// Book: next page sends page 2; print queues the pdf for the client's printer, pdfprint takes it off
			r = b.post("/?WCI=RD3", "<root num=\"4\">" + Msg("booktb", "book:2:1", "next", "") + Msg("booktb", "book:2:1", "next", "") + "</root>").body();
			// Two "next" messages from page 1 stop at 2, the last page of this book.
			assertEquals(2, f.book.CurPage);
			assertTrue(r.contains("pag=\"2\"") && r.contains("id=\"ppg:2:2:1\"") && r.contains("txt=\"Lisbon\""), r);
			// A click on box 1 and a drop of box 0 on it, then trasf, whose par1 and par3 become
			// the box's X and Width.
			b.post("/?WCI=RD3", "<root num=\"5\">" + Msg("clk", "box:1:2:1", "", "") + Msg("drp", "box:1:2:1", "box:0:2:1", "")
				+ "<trasf oid=\"box:1:2:1\" par1=\"5\" par2=\"6\" par3=\"70\" par4=\"20\"/></root>");
			com.melretor.idre.ARptBox paris = f.book.BookObj.RD3FindBox("box:1");
			// The data source under box 1 stands on row 2, Paris's row, and X and Width hold 5 and
			// 70.
			assertEquals(List.of(2, 5.0, 70.0), List.of(paris.DSE.GetCurrentPosition(), paris.X, paris.Width));
			r = b.post("/?WCI=RD3", "<root num=\"6\">" + Msg("booktb", "book:2:1", "print", "") + "</root>").body();
			PDFPrint p = (PDFPrint)srv.EntryPoint(b.SessionId()).PDFPrints.getFirst();
			// The PDF is written under temp/ in the copied webapp, queued in PDFPrints and named
			// in a printpdf element of the response.
			assertTrue(p.PDFFile.matches("temp/RPT\\d+\\.pdf") && r.contains("<printpdf ") && r.contains("id=\"" + p.PDFFile + "\""), r);
			Path pdf = srv.webapp.resolve(p.PDFFile);
			assertTrue(Files.exists(pdf));
			// The client's pdfprint answer takes the file off the queue and deletes it.
			b.post("/?WCI=RD3", "<root num=\"7\">" + Msg("pdfprint", p.PDFFile, "", "") + "</root>");
			assertTrue(srv.EntryPoint(b.SessionId()).PDFPrints.isEmpty() && !Files.exists(pdf));

			// Graph click and options, tab click, button bar, custom element, screen zone
			Log.clear();
			// A zone registered by hand on the main form gives sczsel a target; it selects form 1
			// in zone 1.
			ScreenZone zone = new ScreenZone(srv.EntryPoint(b.SessionId()), 1);
			zone.MainFrm.screenZones.add(zone);
			r = b.post("/?WCI=RD3", "<root num=\"8\">" + Msg("graclk", "gra:3:1", "S1:P2", "") + Msg("graopt", "gra:3:1", "stacked", "line")
				+ Msg("tab", "tab:6:1", "tbv:4:1", "") + Msg("btb", "btb:5:1", "cmd:1", "") + Msg("cseev", "sbf:6:1", "", "hi")
				+ Msg("sczsel", "scz:1", "1", "") + "</root>").body();
			// graclk reaches GraphClick with the frame index "03" before its obn, and graopt hands
			// obn "stacked" to OnGraphOptions.
			assertEquals(List.of("graph 03S1:P2", "options stacked", "cmd1", "cse hi"), Log);
			assertEquals(List.of(6, 1), List.of(f.tabs.SelectedPage, zone.SelectedForm()));
			assertTrue(r.contains("<rd3") && !r.contains("typ=\"line\""), r);
			// Changing SelectedPage on the server is enough for an otherwise empty request to send
			// the new selection.
			f.tabs.SelectedPage = 5;
			assertTrue(b.post("/?WCI=RD3", "<root num=\"9\"/>").body().contains("sel=\"tab:5:1\""));

			// Absent nodes are reported and the request still answers
			ArrayList<String> dtt = new ArrayList<String>();
			// Collects the text of every reported message, so the missing node shows up in dtt.
			srv.EntryPoint(b.SessionId()).DTTObj = new com.melretor.DTTEngine()
			{
				public void AddMsg(int MsgLevel, String Guid, int MsgID, String Source, String Text) { dtt.add(Text); }
			};
			Log.clear();
			// Node zz does not exist: the right click and the drop onto it are reported, nothing
			// is logged, and the answer is still a 200 rd3 body.
			HttpResponseCheck(b.post("/?WCI=RD3", "<root num=\"10\">" + Msg("rclk", "trn:zz:1:1", "", "") + Msg("drp", "trn:b:1:1", "trn:zz:1:1", "") + "</root>"));
			assertTrue(dtt.contains("Tree node trn:zz:1:1 not found") && Log.isEmpty(), dtt.toString());

			// A tree without nodes still sends the change of its collapsed state
			f.tree.Nodes.clear();
			// Sends the emptied node list first, so the next response carries only the collapsed
			// change.
			b.post("/?WCI=RD3", "<root num=\"11\"/>");
			f.tree.set_Collapsed(true);
			r = b.post("/?WCI=RD3", "<root num=\"12\"/>").body();
			assertTrue(r.contains("col=\"1\""), r);
		}
	}

	// A span edit and a box click reach the record the span or box was printed from
	@Test
	void bookEditsTheRecordOfTheSpan(@TempDir Path dir) throws Exception
	{
		WriteBook(dir);
		try (WebTestServer srv = new WebTestServer(WidgetApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			b.post("/?WCI=RD3", "<root num=\"1\"><start/></root>");
			ExampleApp w = (ExampleApp)srv.EntryPoint(b.SessionId());
			// spn:1 is the span printed from row 2 and spn:0 from row 1; each chg writes par1 into
			// NAME of its own row, so Rome becomes Y and Paris X.
			b.post("/?WCI=RD3", "<root num=\"2\"><chg oid=\"spn:1:2:1\" par1=\"X\"/><chg oid=\"spn:0:2:1\" par1=\"Y\"/></root>");
			String names = "";
			// Walks CITIES from the first row to Eof, collecting column 0 of each row.
			for (w.IMDB.TblMoveFirst(w.TBL_CITIES, 0); !w.IMDB.Eof(w.TBL_CITIES, 0); w.IMDB.TblMoveNext(w.TBL_CITIES, 0))
				names += w.IMDB.Value(w.TBL_CITIES, 0, 0).stringValue() + ",";
			assertEquals("Y,X,Lisbon,", names);
			// After printing, a click on box 1 brings back the record it was printed from, so the
			// value then read is X.
			b.post("/?WCI=RD3", "<root num=\"3\">" + Msg("booktb", "book:2:1", "print", "") + Msg("clk", "box:1:2:1", "", "") + "</root>");
			assertEquals("X", w.IMDB.Value(w.TBL_CITIES, 0, 10).stringValue());
		}
	}

	/**
	 * Checks only that the request answered normally, with status 200 and an rd3 body.
	 */
	static void HttpResponseCheck(java.net.http.HttpResponse<String> r)
	{
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("<rd3"), r.body());
	}
}
