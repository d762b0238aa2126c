package com.melretor.is;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the session entry point in a servlet container. The init-param "WebEntryPoint" names the
 * application's WebEntryPoint subclass: one instance is made for each HttpSession (session
 * attribute "WEP"; the context attribute "sessions" maps session ids to sessions) and serves every
 * request of that session. WCI=&lt;item&gt; goes to IW&lt;item&gt;_UserEvent(WCE), with
 * IWApp_UserEvent when no such handler exists. Registered as a listener too, it drops ended
 * sessions from "sessions".
 */
public class EntryServlet extends HttpServlet implements HttpSessionListener
{
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Admin console message ($$Message$$), answered without a session entry point
		String q = req.getQueryString();
		// The marker is accepted either as a parameter or anywhere in the query string.
		if (req.getParameter("$$Message$$") != null || (q != null && q.indexOf("$$Message$$") != -1)) {
			WebEntryPoint.HandleComRequest(req, resp);
			return;
		}
		HttpSession s = req.getSession();
		WebEntryPoint w;
		// Locked on the session so that two first requests of one session cannot each create an
		// entry point.
		synchronized (s) {
			w = (WebEntryPoint)s.getAttribute("WEP");
			if (w == null) {
				w = NewEntryPoint(req);
				s.setAttribute("WEP", w);
				// Locked on the context because sessionDestroyed changes the same map.
				synchronized (getServletContext()) {
					Sessions(getServletContext()).put(s.getId(), s);
				}
			}
		}
		// The entry point holds per-request state (Request, Response, Out), so requests of one
		// session are served one at a time.
		synchronized (w) {
			Serve(w, req, resp);
		}
	}

	WebEntryPoint NewEntryPoint(HttpServletRequest req) throws ServletException
	{
		WebEntryPoint w;
		try {
			// The named class needs a public constructor with no arguments.
			w = (WebEntryPoint)Class.forName(getInitParameter("WebEntryPoint")).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ServletException("Cannot create the entry point " + getInitParameter("WebEntryPoint"), e);
		}
		if (w.RolObj == null) w.RolObj = new Roles(w);
		ServletContext ctx = getServletContext();
		w.set_Parent(ctx);
		// getRealPath can return null; RealPath is then "".
		String rp = ctx.getRealPath("/");
		w.RealPath = rp != null ? new File(rp).getAbsolutePath() : "";
		w.AppPath = req.getContextPath();
		w.AppName = req.getContextPath() + "/";
		File tmp = new File(w.RealPath, "temp");
		tmp.mkdirs();
		w.set_TempPath(tmp.getAbsolutePath());
		// The application's timers (form 0) are activated as soon as the entry point exists.
		w.TimerObj.ActivateTimers(0, true);
		return w;
	}

	/**
	 * One request: the request objects, the Begin..Request calls, the URL command, the dispatch of
	 * WCI (or the web API request), then the End..Request calls.
	 */
	void Serve(WebEntryPoint w, HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		resp.setContentType("text/html;charset=UTF-8");
		// Set again on every request, since the entry point outlives a single request.
		w.set_Parent(getServletContext());
		w.Request = req;
		w.Response = resp;
		w.OutStr = resp.getOutputStream();
		// The output is in place before the Begin..Request calls, which may write to it.
		w.Out = new PrintWriter(new OutputStreamWriter(w.OutStr, StandardCharsets.UTF_8));
		try {
			w.HandleRequest(req, resp);
			w.BeginRequest();
			w.CheckRestartWarning();
			w.BeginCompRequest();
			w.ExtractUrlParams();
			String cmd = w.GetUrlParam().stringValue();
			if (cmd.length() > 0) w.HandleCommand(cmd);
			String wci = req.getParameter("WCI");
			String wce = req.getParameter("WCE");
			String wcu = req.getParameter("WCU");
			w.SetUrlData(wcu != null ? wcu : "");
			// A web API request takes precedence. WCI is dispatched only when HandleRequest
			// returns false.
			if (!w.WebApiObject.HandleRequest())
				Dispatch(w, wci != null ? wci : "", wce != null ? wce : "");
			w.EndRequest();
			w.EndCompRequest();
		} catch (Exception e) {
			w.DTTObj.AddException("", "EntryServlet.Serve", "Exception while serving the request", e);
			w.FatalErrorResponse(e);
			// The status is changed only when nothing has been committed, because headers cannot
			// change after output has started.
			if (!resp.isCommitted()) resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			w.Out.flush();
			// Cleared so that the entry point kept in the session holds no request objects between
			// requests.
			w.Request = null;
			w.Response = null;
		}
	}

	static void Dispatch(WebEntryPoint w, String wci, String wce) throws Exception
	{
		Method m = null;
		if (wci.length() > 0) {
			try {
				// getMethod finds only public methods, and the handler must take a single String.
				m = w.getClass().getMethod("IW" + wci + "_UserEvent", String.class);
			} catch (NoSuchMethodException e) {
				w.DTTObj.AddMsg(2, "", 100, "EntryServlet.Dispatch", "No handler for WCI=" + wci);
			}
		}
		if (m == null) {
			w.IWApp_UserEvent(wce);
			return;
		}
		try {
			m.invoke(w, wce);
		} catch (InvocationTargetException e) {
			// The handler's own exception is rethrown. A cause that is not an Exception stays
			// wrapped in InvocationTargetException.
			throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
		}
	}

	static Map Sessions(ServletContext ctx)
	{
		// Created on first use. Callers hold the context lock while using it.
		Map m = (Map)ctx.getAttribute("sessions");
		if (m == null) {
			m = new HashMap();
			ctx.setAttribute("sessions", m);
		}
		return m;
	}

	public void sessionDestroyed(HttpSessionEvent se)
	{
		ServletContext ctx = se.getSession().getServletContext();
		synchronized (ctx) {
			// Runs only when the servlet is also registered as a session listener.
			Sessions(ctx).remove(se.getSession().getId());
		}
	}
}
