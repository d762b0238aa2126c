package com.melretor;

import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Per-session debug, trace, test and help recorder. Every request collects its messages (AddMsg,
 * AddException, with their parameters and tokens), its trace of what the user sees (AddTraceItem,
 * AddTraceToken), its test steps (AddTestItem) and its help items; EndRequest closes it and keeps
 * the last MAX_REQUESTS requests (all of them while a recording runs). Render, RenderTest and
 * RenderHelp write them as HTML through the entry point's Out; with DTT2File the debug page is also
 * written to DTTFileName at the end of each request. A recording (RecordRunning) is saved at the
 * end of the session as an XML snapshot in DTTSessions.SessSnapshot, which LoadSnapshot reads back.
 *
 * Messages of level 1 (error), 2 (warning) and 3 (info) are kept when their level is not above
 * Level; errors are also kept while tracing or recording. ?DTTKO (DTTStarted false) stops all
 * recording until ?DTTOK.
 */
public class DTTEngine implements Serializable {
	/**
	 * Applies only while no recording runs; the first EndRequest after a recording trims back to
	 * this many.
	 */
	static final int MAX_REQUESTS = 50;

	public IDConnection DB;
	public boolean DTT2File = false;
	public String DTTFileName = "";
	public boolean DTTStarted = true;
	public boolean HelpEnabled = false;
	public boolean HelpGeneration = false;
	public boolean HelpGenerationActive = false;
	public String HelpName = "";
	public int Level = 0;
	public String Name = "";
	public boolean RecordRunning = false;
	public DTTEngine RefDTTObj = null;
	public int SessionID = 0;
	public boolean SnapshotLoaded = false;
	public boolean TraceEnabled = false;
	public int UserID = 0;

	private LinkedList<DTTRequest> Requests = new LinkedList<DTTRequest>();	// ended requests, oldest first
	private LinkedList<DTTRequest> SnapRequests = new LinkedList<DTTRequest>();	// requests of the loaded snapshot
	private DTTRequest CurReq = null;
	/**
	 * Set by CancelRequest and cleared only by EndRequest, so everything recorded in between is
	 * dropped.
	 */
	private boolean Cancelled = false;
	private boolean Skipped = false;	// the last message or query was not kept, so its tokens are dropped
	/**
	 * Numbers requests from 1; a request cancelled after its number was taken leaves a gap.
	 */
	private int ReqCounter = 0;

	static class DTTRequest implements Serializable {
		int Num;
		String Name = "";
		String Description = "";
		/**
		 * Starts below any priority a caller is expected to pass, so the first SetRequestName
		 * always takes effect.
		 */
		int Priority = -1;
		Date Start = new Date();
		long Duration = 0;
		ArrayList<DTTItem> Items = new ArrayList<DTTItem>();
		ArrayList<DTTHelpItem> HelpItems = new ArrayList<DTTHelpItem>();
		String HelpSrc = null;
	}

	/**
	 * Kind: M message, Q query, T trace, S test step. Tokens hold name, value, extra.
	 */
	static class DTTItem implements Serializable {
		String Kind = "M";
		int Level;
		String Guid = "";
		int MsgID;
		String Source = "";
		String Text = "";
		String Detail = "";
		ArrayList<String[]> Tokens = new ArrayList<String[]>();
	}

	/**
	 * Created lazily by the first thing recorded, so a request that records nothing is never kept.
	 * Start is that moment, not the start of the request.
	 */
	private DTTRequest GetCurReq() {
		if (CurReq == null) {
			CurReq = new DTTRequest();
			CurReq.Num = ++ReqCounter;
		}
		return CurReq;
	}

	/**
	 * Null after a skipped message or query, so its tokens are dropped rather than attached to an
	 * earlier item.
	 */
	private DTTItem LastItem() {
		if (Cancelled || Skipped || CurReq == null || CurReq.Items.size() == 0) return null;
		return CurReq.Items.get(CurReq.Items.size() - 1);
	}

	private DTTItem AddItem(String Kind, int MsgLevel, String Guid, int MsgID, String Source, String Text, String Detail) {
		DTTItem it = new DTTItem();
		it.Kind = Kind;
		it.Level = MsgLevel;
		it.Guid = Guid == null ? "" : Guid;
		it.MsgID = MsgID;
		it.Source = Source == null ? "" : Source;
		it.Text = Text == null ? "" : Text;
		it.Detail = Detail == null ? "" : Detail;
		GetCurReq().Items.add(it);
		// A kept item takes the tokens that follow it, even when the item before it was skipped.
		Skipped = false;
		return it;
	}

	/**
	 * Example: with Level 2, errors and warnings are kept. With Level 0, errors are kept only
	 * while tracing or recording.
	 */
	private boolean MsgEnabled(int MsgLevel) {
		if (!DTTStarted || Cancelled) return false;
		return MsgLevel <= Level || (MsgLevel == 1 && (TraceEnabled || RecordRunning));
	}

	// ================================================================
	// recording
	// ================================================================
	public void AddMsg(int MsgLevel, String Guid, int MsgID, String Source, String Text) {
		AddMsg(MsgLevel, Guid, MsgID, Source, Text, "");
	}

	public void AddMsg(int MsgLevel, String Guid, int MsgID, String Source, String Text, String Detail) {
		// Marking the skip makes the tokens that follow for this message get dropped.
		if (MsgEnabled(MsgLevel)) AddItem("M", MsgLevel, Guid, MsgID, Source, Text, Detail);
		else Skipped = true;
	}

	/**
	 * An error message with the exception and its stack trace as detail.
	 */
	public void AddException(String Guid, String Source, String Text, Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		// Always an error with MsgID 0; the exception's toString is appended to Text and its stack
		// trace becomes Detail.
		AddMsg(1, Guid, 0, Source, Text + ": " + e, sw.toString());
	}

	public void AddException(String Guid, String Source, String Text, SQLException e) {
		AddException(Guid, Source, Text, (Exception)e);
		// These tokens land only if the error above was kept; otherwise LastItem is null.
		AddMsgToken(Guid, "SQLState", new IDVariant(e.getSQLState() == null ? "" : e.getSQLState()));
		AddMsgToken(Guid, "ErrorCode", new IDVariant(e.getErrorCode()));
	}

	/**
	 * A named value attached to the last recorded message.
	 */
	public void AddMsgToken(String Guid, String TokenName, IDVariant Value) {
		DTTItem it = LastItem();
		// Guid is not used. The token goes to the last kept item of any kind, with an empty extra.
		if (it != null) it.Tokens.add(new String[] { TokenName, Value == null ? "" : Value.stringValue(), "" });
	}

	public void AddParameter(String Guid, String Source, String ParName, IDVariant Value) {
		AddMsgToken(Guid, ParName, Value);
	}

	public void AddParameter(String Guid, String Source, String ParName, XMLNode Value) {
		DTTItem it = LastItem();
		if (it != null) it.Tokens.add(new String[] { ParName, Value == null ? "" : Value.SaveToString(), "" });
	}

	/**
	 * A query run for a report (SQL in Detail); EndQuery closes it.
	 */
	public void AddQuery(String Guid, String Text, String Source, int MsgID, String SQL) {
		// A query counts as level 3, so it is kept only when Level is 3 or more.
		if (MsgEnabled(3)) AddItem("Q", 3, Guid, MsgID, Source, Text, SQL);
		else Skipped = true;
	}

	public void AddIMDBDataSource(int Table, IMDBObj IMDB) {
		DTTItem it = LastItem();
		// Only a query can take this token; IMDB itself is not read.
		if (it != null && it.Kind.equals("Q")) it.Tokens.add(new String[] { "IMDB table", Integer.toString(Table), "" });
	}

	public void EndQuery(String Guid) {
		DTTItem it = LastItem();
		// Records the clock time the query ended, not its duration.
		if (it != null && it.Kind.equals("Q")) it.Tokens.add(new String[] { "End", new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()), "" });
	}

	/**
	 * Starts a trace item of what the page shows; true when tracing or recording, and the caller
	 * then adds its tokens.
	 */
	public boolean AddTraceItem(String Guid, int Type, String Source, String Text) {
		// Ignores Level: while tracing or recording every trace item is kept. Type is stored as
		// MsgID.
		if (!DTTStarted || Cancelled || !(TraceEnabled || RecordRunning)) return false;
		AddItem("T", 3, Guid, Type, Source, Text, "");
		return true;
	}

	public void AddTraceToken(String Guid, int Type, String TokenName, IDVariant Value, String Extra) {
		DTTItem it = LastItem();
		if (it != null && it.Kind.equals("T"))
			it.Tokens.add(new String[] { TokenName, Value == null ? "" : Value.stringValue(), Extra == null ? "" : Extra });
	}

	/**
	 * A test step (the user's action on Guid) while a recording runs.
	 */
	public void AddTestItem(String Guid, int Type, String Description, String Value) {
		AddTestItem(Guid, Type, Description, Value, "");
	}

	public void AddTestItem(String Guid, int Type, String Description, String Value, String Extra) {
		if (!RecordRunning || !DTTStarted || Cancelled) return;
		// Description is stored as Text and Value as Detail. The Id token must stay first, because
		// RenderTest shows token 0.
		DTTItem it = AddItem("S", 3, Guid, Type, "", Description, Value);
		it.Tokens.add(new String[] { "Id", GetDTTKey(Guid, Extra), "" });
	}

	/**
	 * Names the current request. A name set with a lower priority than the one already set is
	 * ignored.
	 */
	public void SetRequestName(String ReqName, String Description, int Priority) {
		if (Cancelled) return;
		DTTRequest r = GetCurReq();
		// Only a lower priority is ignored; an equal one replaces the earlier name.
		if (Priority < r.Priority) return;
		r.Name = ReqName;
		r.Description = Description;
		r.Priority = Priority;
	}

	/**
	 * The current request (a DTT, test or help page) is not recorded.
	 */
	public void CancelRequest() {
		// Cancelled stays set until EndRequest, so later calls in this request create no new
		// CurReq.
		CurReq = null;
		Cancelled = true;
	}

	public void EndRequest() {
		// A cancelled request is thrown away here, and the flag is cleared so the next request
		// records again.
		if (Cancelled) {
			Cancelled = false;
			CurReq = null;
			return;
		}
		if (CurReq == null) return;
		// Milliseconds from the first recorded item to now.
		CurReq.Duration = new Date().getTime() - CurReq.Start.getTime();
		Requests.add(CurReq);
		CurReq = null;
		// While recording, every request is kept so the snapshot holds the whole session.
		if (!RecordRunning)
			while (Requests.size() > MAX_REQUESTS) Requests.removeFirst();
		// The file is rewritten whole after each request with all kept requests. A write failure
		// only goes to stderr.
		if (DTT2File && DTTFileName != null && DTTFileName.length() > 0) {
			try (PrintWriter o = new PrintWriter(new OutputStreamWriter(new FileOutputStream(DTTFileName), StandardCharsets.UTF_8))) {
				RenderRequests(o, Requests, "", "DTT");
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Closes the last request and, when a recording runs with a session id and a DTT database, saves
	 * its snapshot in DTTSessions.
	 */
	public void EndSession(WebEntryPoint w) {
		// Ends the current request first, so the last request is part of the snapshot.
		EndRequest();
		if (RecordRunning && SessionID != 0 && DB != null) {
			try {
				// With w null, DB must already be open.
				if (w != null) w.OpenConnection(DB);
				byte[] snap = SaveSnapshot(Requests);
				PreparedStatement ps = DB.getConnection().prepareStatement("update DTTSessions set SessSnapshot = ? where SessID = ?");
				try {
					ps.setBytes(1, snap);
					ps.setInt(2, SessionID);
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		// The recording stops even when saving the snapshot failed.
		RecordRunning = false;
		HelpGenerationActive = false;
	}

	// ================================================================
	// help
	// ================================================================
	/**
	 * Starts a new help item in the current request; AddHelpItem fills it.
	 */
	public void CreateNewHelpItem() {
		if (Cancelled) return;
		GetCurReq().HelpItems.add(new DTTHelpItem());
	}

	/**
	 * The help text of the user's action, with its balloon geometry when W and H are not 0. It
	 * fills the last item if that is still empty.
	 */
	public void AddHelpItem(int X, int Y, int W, int H, String Text) {
		// Only while help generation is active. HelpEnabled is not checked here.
		if (!HelpGenerationActive || Cancelled) return;
		DTTRequest r = GetCurReq();
		DTTHelpItem hi = r.HelpItems.size() > 0 ? r.HelpItems.get(r.HelpItems.size() - 1) : null;
		// The last item is reused only while it has no text, for example one from
		// CreateNewHelpItem; otherwise a new one is started.
		if (hi == null || hi.Text.length() > 0) {
			hi = new DTTHelpItem();
			r.HelpItems.add(hi);
		}
		// A zero width or height leaves the item's geometry as it was.
		if (W != 0 && H != 0) {
			hi.x = X;
			hi.y = Y;
			hi.w = W;
			hi.h = H;
		}
		hi.Text = Text == null ? "" : Text;
	}

	/**
	 * The page sent for the current request, shown by RenderHelp.
	 */
	public void SetHelpSrc(String Src) {
		if (Cancelled) return;
		GetCurReq().HelpSrc = Src;
	}

	/**
	 * True when help is enabled and help texts have been recorded: in the current request only
	 * when flCurrent, else in the whole session.
	 */
	public boolean CanSendHelpMail(boolean flCurrent) {
		if (!HelpEnabled) return false;
		// The current request is checked first whatever flCurrent is.
		if (CurReq != null && HasHelp(CurReq)) return true;
		if (flCurrent) return false;
		for (DTTRequest r : Requests)
			if (HasHelp(r)) return true;
		return false;
	}

	private static boolean HasHelp(DTTRequest r) {
		for (DTTHelpItem hi : r.HelpItems)
			if (hi.Text.length() > 0) return true;
		return false;
	}

	// ================================================================
	// ids for the recorder
	// ================================================================
	/**
	 * The attribute (with a trailing space) that marks an active element of the page for the
	 * recorder and the help generator; empty when neither runs.
	 */
	public String GetDTTID(String Guid) {
		return GetDTTID(Guid, "");
	}

	public String GetDTTID(String Guid, String Extra) {
		if (!RecordRunning && !HelpGenerationActive) return "";
		// The trailing space lets callers put it straight before another attribute.
		return "dttid=\"" + Glb.HTMLEncode(GetDTTKey(Guid, Extra), false, true) + "\" ";
	}

	private static String GetDTTKey(String Guid, String Extra) {
		String s = Guid == null ? "" : Guid;
		// Example: Guid "A" with Extra "2" gives "A:2"; an empty or null Extra gives "A".
		if (Extra != null && Extra.length() > 0) s += ":" + Extra;
		return s;
	}

	// ================================================================
	// snapshots
	// ================================================================
	private byte[] SaveSnapshot(LinkedList<DTTRequest> reqs) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("DTTSession");
		doc.appendChild(root);
		root.setAttribute("SessionID", "" + SessionID);
		root.setAttribute("UserID", "" + UserID);
		root.setAttribute("Name", Name == null ? "" : Name);
		// Priority and help flags are not written, so reloaded requests keep priority -1.
		for (DTTRequest r : reqs) {
			Element re = doc.createElement("Request");
			root.appendChild(re);
			re.setAttribute("Num", "" + r.Num);
			re.setAttribute("Name", r.Name);
			re.setAttribute("Description", r.Description);
			re.setAttribute("Start", "" + r.Start.getTime());
			re.setAttribute("Duration", "" + r.Duration);
			for (DTTItem it : r.Items) {
				Element ie = doc.createElement("Item");
				re.appendChild(ie);
				ie.setAttribute("Kind", it.Kind);
				ie.setAttribute("Level", "" + it.Level);
				ie.setAttribute("Guid", it.Guid);
				ie.setAttribute("MsgID", "" + it.MsgID);
				ie.setAttribute("Source", it.Source);
				ie.setAttribute("Text", it.Text);
				ie.setAttribute("Detail", it.Detail);
				for (String[] t : it.Tokens) {
					Element te = doc.createElement("Token");
					ie.appendChild(te);
					te.setAttribute("Name", t[0]);
					te.setAttribute("Value", t[1]);
					te.setAttribute("Extra", t[2]);
				}
			}
			// Help items and HelpSrc follow the Items of a request; ReadSnapshot tells them apart
			// by tag name.
			for (DTTHelpItem hi : r.HelpItems)
				hi.TakeSnapshot(doc, re, "Help");
			if (r.HelpSrc != null) {
				Element he = doc.createElement("HelpSrc");
				re.appendChild(he);
				// the serializer splits the section at a "]]>" of the page
				he.appendChild(doc.createCDATASection(r.HelpSrc));
			}
		}
		// Encoding is set explicitly to UTF-8 so that the bytes stored in SessSnapshot are UTF-8.
		Transformer tr = TransformerFactory.newInstance().newTransformer();
		tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		tr.transform(new DOMSource(doc), new StreamResult(bos));
		return bos.toByteArray();
	}

	private static LinkedList<DTTRequest> ReadSnapshot(Document doc) {
		LinkedList<DTTRequest> l = new LinkedList<DTTRequest>();
		NodeList rl = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < rl.getLength(); i++) {
			// Every element child of the root is read as a Request, whatever its tag.
			if (rl.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element re = (Element)rl.item(i);
			DTTRequest r = new DTTRequest();
			r.Num = new IDVariant(re.getAttribute("Num")).intValue();
			r.Name = re.getAttribute("Name");
			r.Description = re.getAttribute("Description");
			r.Start = new Date(new IDVariant(re.getAttribute("Start")).longValue());
			r.Duration = new IDVariant(re.getAttribute("Duration")).longValue();
			NodeList il = re.getChildNodes();
			for (int j = 0; j < il.getLength(); j++) {
				if (il.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
				Element ie = (Element)il.item(j);
				if (ie.getTagName().equals("Help")) {
					DTTHelpItem hi = new DTTHelpItem();
					hi.LoadSnapshot(ie);
					r.HelpItems.add(hi);
				} else if (ie.getTagName().equals("HelpSrc")) {
					r.HelpSrc = ie.getTextContent();
				} else if (ie.getTagName().equals("Item")) {
					DTTItem it = new DTTItem();
					it.Kind = ie.getAttribute("Kind");
					it.Level = new IDVariant(ie.getAttribute("Level")).intValue();
					it.Guid = ie.getAttribute("Guid");
					it.MsgID = new IDVariant(ie.getAttribute("MsgID")).intValue();
					it.Source = ie.getAttribute("Source");
					it.Text = ie.getAttribute("Text");
					it.Detail = ie.getAttribute("Detail");
					// Searches all descendants, but snapshots written here have Tokens only as
					// direct children of an Item.
					NodeList tl = ie.getElementsByTagName("Token");
					for (int k = 0; k < tl.getLength(); k++) {
						Element te = (Element)tl.item(k);
						it.Tokens.add(new String[] { te.getAttribute("Name"), te.getAttribute("Value"), te.getAttribute("Extra") });
					}
					r.Items.add(it);
				}
			}
			l.add(r);
		}
		return l;
	}

	/**
	 * Loads a snapshot file written at the end of a recording; Render, RenderTest and RenderHelp
	 * then show it (SnapshotLoaded) instead of the live requests.
	 */
	public void LoadSnapshot(String FileName) {
		try {
			// SnapshotLoaded is not set here; the caller must set it for the snapshot to be shown.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(FileName));
			SnapRequests = ReadSnapshot(doc);
		} catch (Exception e) {
			// On failure an empty snapshot is shown. The error goes to the live requests, and only
			// if errors are being kept.
			SnapRequests = new LinkedList<DTTRequest>();
			AddException("", "DTTEngine.LoadSnapshot", "Can't load snapshot " + FileName, e);
		}
	}

	/**
	 * Called for a session whose SessSnapshot is NULL: the session was not closed, so nothing of it
	 * was saved and an empty session is shown.
	 */
	public void LoadFromDB(int SessID) {
		SnapRequests = new LinkedList<DTTRequest>();
		// This warning is kept only when Level is 2 or more.
		AddMsg(2, "", 0, "DTTEngine.LoadFromDB", "Session " + SessID + " has no snapshot: it was not closed");
	}

	// Reads the snapshot of a recorded session from DTTSessions
	private LinkedList<DTTRequest> LoadSession(WebEntryPoint w, int SessID) throws Exception {
		w.OpenConnection(DB);
		PreparedStatement ps = DB.getConnection().prepareStatement("select SessSnapshot from DTTSessions where SessID = ?");
		try {
			ps.setInt(1, SessID);
			ResultSet rs = ps.executeQuery();
			// A missing row and a NULL snapshot both give an empty session.
			byte[] b = rs.next() ? rs.getBytes(1) : null;
			rs.close();
			if (b == null) return new LinkedList<DTTRequest>();
			return ReadSnapshot(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(b)));
		} finally {
			ps.close();
		}
	}

	private LinkedList<DTTRequest> Shown() {
		return SnapshotLoaded ? SnapRequests : Requests;
	}

	// ================================================================
	// rendering
	// ================================================================
	private static String Enc(String s) {
		return Glb.HTMLEncode(s == null ? "" : s, false, true);
	}

	/**
	 * The content type is set only when there is a Response; Out is used as it is.
	 */
	private static PrintWriter BeginPage(WebEntryPoint w) {
		if (w.Response != null) w.Response.setContentType("text/html; charset=UTF-8");
		return w.Out;
	}

	/**
	 * The debug page: every request, newest first, or only request number EventName.
	 */
	public void Render(WebEntryPoint w, String EventName) {
		PrintWriter o = BeginPage(w);
		RenderRequests(o, Shown(), EventName, "DTT");
		o.flush();
	}

	private void RenderRequests(PrintWriter o, LinkedList<DTTRequest> reqs, String EventName, String Title) {
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		o.print("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		o.print("<title>" + Title + "</title><link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head><body>");
		o.print("<h1>" + Title + " " + Enc(Name) + (UserID != 0 ? " (" + UserID + ")" : "") + (SnapshotLoaded ? " - snapshot" : "") + "</h1>");
		// 0 means every request, since request numbers start at 1.
		int only = EventName != null && EventName.length() > 0 ? new IDVariant(EventName).intValue() : 0;
		// Walks backwards, so the newest request comes first.
		for (int i = reqs.size() - 1; i >= 0; i--) {
			DTTRequest r = reqs.get(i);
			if (only != 0 && r.Num != only) continue;
			o.print("<table class=DTTReq width=\"100%\"><tr><th colspan=4 class=DTTReqHead>" + r.Num + ". " + Enc(r.Name) + " - " + Enc(r.Description));
			o.print(" (" + df.format(r.Start) + ", " + r.Duration + " ms)</th></tr>");
			for (DTTItem it : r.Items) {
				// Test steps and any unknown kind fall through to DTTTst.
				String cls = it.Kind.equals("M") ? (it.Level == 1 ? "DTTErr" : it.Level == 2 ? "DTTWrn" : "DTTInf") : it.Kind.equals("Q") ? "DTTQry" : it.Kind.equals("T") ? "DTTTrc" : "DTTTst";
				o.print("<tr class=" + cls + "><td>" + it.MsgID + "</td><td>" + Enc(it.Source) + "</td><td>" + Enc(it.Text) + "</td><td>" + Enc(it.Guid) + "</td></tr>");
				if (it.Detail.length() > 0) o.print("<tr class=" + cls + "><td></td><td colspan=3><pre>" + Enc(it.Detail) + "</pre></td></tr>");
				// The extra is shown in brackets only when not empty; snapshot tokens always have
				// one, because a missing attribute reads as "".
				for (String[] t : it.Tokens)
					o.print("<tr class=DTTTok><td></td><td>" + Enc(t[0]) + "</td><td colspan=2>" + Enc(t[1]) + (t[2].length() > 0 ? " [" + Enc(t[2]) + "]" : "") + "</td></tr>");
			}
			o.print("</table><br>");
		}
		o.print("</body></html>");
	}

	/**
	 * The test script of the session: for each request its steps and what the page showed. With
	 * EventName "TS<ref>-<check>" the two recorded sessions are read from DTTSessions and the trace
	 * of each step of the second is compared with the reference.
	 */
	public void RenderTest(WebEntryPoint w, String EventName) throws Exception {
		PrintWriter o = BeginPage(w);
		LinkedList<DTTRequest> reqs = Shown();
		LinkedList<DTTRequest> refs = RefDTTObj != null ? RefDTTObj.Shown() : null;
		// Example: "TS12-15" compares session 15 with reference 12. A dash after index 2 means at
		// least one character between "TS" and "-".
		if (EventName != null && EventName.startsWith("TS") && EventName.indexOf("-") > 2 && DB != null) {
			int p = EventName.indexOf("-");
			// This replaces RefDTTObj, so later calls without "TS" still compare against this
			// reference.
			RefDTTObj = new DTTEngine();
			RefDTTObj.SessionID = new IDVariant(EventName.substring(2, p)).intValue();
			RefDTTObj.Requests = LoadSession(w, RefDTTObj.SessionID);
			refs = RefDTTObj.Requests;
			reqs = LoadSession(w, new IDVariant(EventName.substring(p + 1)).intValue());
		}
		o.print("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		o.print("<title>TEST</title><link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head><body>");
		// refs is non-null only when RefDTTObj is set, so reading SessionID here cannot fail.
		o.print("<h1>TEST " + Enc(Name) + (refs != null ? " - compared with session " + RefDTTObj.SessionID : "") + "</h1>");
		int diffs = 0;
		for (int i = 0; i < reqs.size(); i++) {
			DTTRequest r = reqs.get(i);
			// Requests are paired by position, not by Num.
			DTTRequest rr = refs != null && i < refs.size() ? refs.get(i) : null;
			String tr = TraceText(r);
			// A step beyond the reference's count is a difference. Reference steps missing from
			// the check only show in the totals.
			boolean diff = refs != null && (rr == null || !tr.equals(TraceText(rr)));
			if (diff) diffs++;
			o.print("<table class=DTTReq width=\"100%\"><tr><th colspan=3 class=" + (diff ? "DTTDiff" : "DTTReqHead") + ">" + (i + 1) + ". " + Enc(r.Name) + " - " + Enc(r.Description) + "</th></tr>");
			for (DTTItem it : r.Items) {
				if (it.Kind.equals("S"))
					o.print("<tr class=DTTTst><td>" + it.MsgID + "</td><td>" + Enc(it.Text) + "</td><td>" + Enc(it.Tokens.size() > 0 ? it.Tokens.get(0)[1] : "") + (it.Detail.length() > 0 ? " = " + Enc(it.Detail) : "") + "</td></tr>");
			}
			o.print("<tr class=DTTTrc><td></td><td colspan=2><pre>" + Enc(tr) + "</pre></td></tr>");
			if (diff) o.print("<tr class=DTTDiff><td></td><td colspan=2><pre>" + Enc(rr != null ? TraceText(rr) : "") + "</pre></td></tr>");
			o.print("</table><br>");
		}
		// "No differences" also needs equal step counts, since extra reference steps are not
		// counted in diffs.
		if (refs != null) o.print("<p>" + (diffs == 0 && refs.size() == reqs.size() ? "No differences" : diffs + " different steps, " + reqs.size() + " steps against " + refs.size()) + "</p>");
		o.print("</body></html>");
		o.flush();
	}

	// What the page showed in a request: its trace tokens, one a line
	private static String TraceText(DTTRequest r) {
		// Only trace tokens count, as "name = value" lines; their extra is left out of the
		// comparison.
		StringBuilder sb = new StringBuilder();
		for (DTTItem it : r.Items) {
			if (!it.Kind.equals("T")) continue;
			for (String[] t : it.Tokens)
				sb.append(t[0]).append(" = ").append(t[1]).append('\n');
		}
		return sb.toString();
	}

	/**
	 * The help of the session: the help texts of each request, with a link to the page it showed.
	 * With EventName the number of a request, that page itself is sent.
	 */
	public void RenderHelp(WebEntryPoint w, String EventName) {
		PrintWriter o = BeginPage(w);
		LinkedList<DTTRequest> reqs = Shown();
		int only = EventName != null && EventName.length() > 0 ? new IDVariant(EventName).intValue() : 0;
		// A number with no HelpSrc, or one not found, falls through to the full help page.
		if (only != 0) {
			for (DTTRequest r : reqs)
				if (r.Num == only && r.HelpSrc != null) {
					// The recorded page is sent as it was, without encoding.
					o.print(r.HelpSrc);
					o.flush();
					return;
				}
		}
		o.print("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		o.print("<title>HELP</title><link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head><body>");
		o.print("<h1>" + Enc(HelpName) + "</h1>");
		for (DTTRequest r : reqs) {
			if (!HasHelp(r)) continue;
			o.print("<h2>" + Enc(r.Description) + "</h2>");
			for (DTTHelpItem hi : r.HelpItems)
				if (hi.Text.length() > 0) o.print("<p class=DTTHelp>" + Enc(hi.Text) + "</p>");
			if (r.HelpSrc != null) o.print("<p><a href=\"" + w.UrlFor("Help", "" + r.Num) + "\" target=\"_blank\">" + r.Num + "</a></p>");
		}
		o.print("</body></html>");
		o.flush();
	}
}
