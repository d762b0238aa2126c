package com.melretor.is;

import com.melretor.IDVariant;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Application-wide monitor kept in the servlet context as "$TraceManager$". It queues the events
 * and the errors of the sessions, and the admin console reads them, with the list of the running
 * sessions, through the TRACE command (Update, then SaveToXML). Events are handed out once.
 */
public class TraceManager implements Serializable {
	static final int MAX_EVENTS = 500;
	static final int MAX_ERRORS = 20;

	private ArrayList<String[]> Events = new ArrayList<String[]>();	// time, name, description, mail flag, session
	private HashMap<String, SessStat> Stats = new HashMap<String, SessStat>();
	private int PollingTime = 0;
	private String SessList = "";

	static class SessStat implements Serializable {
		int NumErrors = 0;
		Date LastError = null;
		ArrayList<String[]> Errors = new ArrayList<String[]>();	// time, message, stack trace
	}

	public synchronized void TraceEvent(IDVariant Name, IDVariant Description, boolean SendMail) {
		AddEvent(Name.stringValue(), Description.stringValue(), SendMail, "");
	}

	/**
	 * Counts the error for the session (id "SS-name" for server sessions) and queues an ERROR event.
	 */
	public synchronized void TraceError(String SessionID, Exception e) {
		SessStat st = Stats.get(SessionID);
		if (st == null) {
			st = new SessStat();
			Stats.put(SessionID, st);
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		st.NumErrors++;
		st.LastError = new Date();
		st.Errors.add(new String[] { Format(st.LastError), e.toString(), sw.toString() });
		// The oldest error is dropped, so at most MAX_ERRORS are kept per session while NumErrors
		// keeps counting.
		if (st.Errors.size() > MAX_ERRORS) st.Errors.remove(0);
		AddEvent("ERROR", e.toString(), false, SessionID);
	}

	private void AddEvent(String Name, String Description, boolean SendMail, String SessionID) {
		Events.add(new String[] { Format(new Date()), Name, Description, SendMail ? "1" : "0", SessionID });
		// The oldest event is dropped, so at most MAX_EVENTS wait between two reads by the
		// console.
		if (Events.size() > MAX_EVENTS) Events.remove(0);
	}

	/**
	 * Stores the console's polling time (seconds) and the comma separated ids of the sessions it
	 * follows: their errors are written in full by SaveToXML.
	 */
	public synchronized void Update(int PollingTime, String SessList) {
		this.PollingTime = PollingTime;
		// Wrapping in commas lets WriteSession match whole ids. With "a,b", id "b" is found but
		// "ab" is not.
		this.SessList = "," + (SessList == null ? "" : SessList) + ",";
	}

	public synchronized void EndSession(String SessionID) {
		// Unlike ResetStat, this also queues an ENDSESSION event.
		Stats.remove(SessionID);
		AddEvent("ENDSESSION", "", false, SessionID);
	}

	public synchronized void ResetStat(String SessionID) {
		Stats.remove(SessionID);
	}

	/**
	 * The queued events (which are then dropped) and the sessions of the context's "sessions" map
	 * plus the ones with statistics, with their error counts. With FullDebug, or for sessions in
	 * the list given to Update, the recorded errors are included with their stack traces.
	 */
	public synchronized String SaveToXML(HttpServletRequest req, boolean FullDebug) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<trace time=\"").append(Format(new Date())).append("\" poll=\"").append(PollingTime).append("\">");
		sb.append("<events>");
		for (int i = 0; i < Events.size(); i++) {
			String[] ev = Events.get(i);
			sb.append("<event time=\"").append(Enc(ev[0])).append("\" name=\"").append(Enc(ev[1]))
				.append("\" mail=\"").append(ev[3]).append("\" session=\"").append(Enc(ev[4])).append("\">")
				.append(Enc(ev[2])).append("</event>");
		}
		// Events are dropped once written, so a later read, by any console, does not see them
		// again.
		Events.clear();
		sb.append("</events>");

		sb.append("<sessions>");
		ArrayList<String> done = new ArrayList<String>();
		ServletContext context = req.getSession().getServletContext();
		Map sessions = null;
		// The map is copied under the context's lock, so the loop below runs without holding it.
		synchronized (context) {
			Object o = context.getAttribute("sessions");
			if (o instanceof Map) sessions = new HashMap((Map)o);
		}
		if (sessions != null) {
			for (Object k : sessions.keySet()) {
				String id = (String)k;
				Object s = sessions.get(k);
				String extra = "";
				if (s instanceof HttpSession) {
					try {
						HttpSession hs = (HttpSession)s;
						extra = " created=\"" + Format(new Date(hs.getCreationTime())) + "\" lastaccess=\"" + Format(new Date(hs.getLastAccessedTime())) + "\"";
					} catch (IllegalStateException e) { continue; }	// invalidated meanwhile
				}
				WriteSession(sb, id, extra, FullDebug);
				done.add(id);
			}
		}
		// Sessions known only through their statistics come after the context's ones. The done
		// list keeps any session from being written twice.
		for (String id : Stats.keySet())
			if (!done.contains(id)) WriteSession(sb, id, "", FullDebug);
		sb.append("</sessions>");
		sb.append("</trace>");
		return sb.toString();
	}

	private void WriteSession(StringBuilder sb, String id, String extra, boolean FullDebug) {
		SessStat st = Stats.get(id);
		sb.append("<session id=\"").append(Enc(id)).append("\"").append(extra);
		sb.append(" errors=\"").append(st == null ? 0 : st.NumErrors).append("\"");
		if (st != null && st.LastError != null) sb.append(" lasterror=\"").append(Format(st.LastError)).append("\"");
		// Errors are written in full only with FullDebug or for a followed session. Otherwise the
		// element is closed empty.
		if (st != null && (FullDebug || SessList.indexOf("," + id + ",") != -1) && st.Errors.size() > 0) {
			sb.append(">");
			for (int i = 0; i < st.Errors.size(); i++) {
				String[] er = st.Errors.get(i);
				// er[0] comes from Format, which emits only digits, dashes, colons and a space, so
				// it is not encoded.
				sb.append("<error time=\"").append(er[0]).append("\" msg=\"").append(Enc(er[1])).append("\">")
					.append(Enc(er[2])).append("</error>");
			}
			sb.append("</session>");
		} else
			sb.append("/>");
	}

	private static String Format(Date d) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	// XML 1.0 allows no control characters but tab, line feed and carriage return
	private static String Enc(String s) {
		// Each such character becomes a space instead of being dropped.
		return s == null ? "" : Glb.HTMLEncode(s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", " "), false, true);
	}
}
