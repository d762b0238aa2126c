package com.melretor.is;

import jakarta.servlet.http.HttpServletResponse;
import java.io.Serializable;

/**
 * Web API requests of an entry point. While a request is a web API request, the replies that
 * the entry point sends (SendHtml) are written here.
 */
public class WebApiHandler implements Serializable
{
	public boolean IsWebApiRequest = false;
	WebEntryPoint MainFrm;

	public WebApiHandler(WebEntryPoint MainFrm)
	{
		this.MainFrm = MainFrm;
	}

	/**
	 * A request to <app>/api/<command> is a web API request: the command goes, with the query
	 * string parameters (GetUrlParam), to the URL command handling (HandleCommand, OnCommand), and
	 * what the application sends with SendHtml is the reply; 404 when it sends nothing. Returns
	 * false, doing nothing, for any other request.
	 */
	public boolean HandleRequest()
	{
		String p = MainFrm.Request.getPathInfo();
		// Needs at least one character after the slash. "/api/orders" gives path info "/orders"
		// and the command "orders"; "/api/" alone is not handled.
		if (!"/api".equals(MainFrm.Request.getServletPath()) || p == null || p.length() < 2)
			return false;
		String cmd = p.substring(1);
		String q = MainFrm.Request.getQueryString();
		// CMD comes first, and the raw query string follows it, not decoded here. A CMD inside the
		// query therefore comes after this one.
		MainFrm.ExtractUrlParams2("CMD=" + cmd + (q != null ? "&" + q : ""));
		IsWebApiRequest = true;
		// Reset for each request, so a reply written during an earlier request cannot hide the
		// 404.
		Sent = false;
		try
		{
			MainFrm.HandleCommand(cmd);
			if (!Sent)
				MainFrm.Response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
		finally
		{
			// Cleared in finally, so a command that throws does not leave later requests treated
			// as web API requests.
			IsWebApiRequest = false;
		}
		return true;
	}

	private boolean Sent = false;

	/**
	 * Writes the reply: status (when above zero), content type (when given), then the text.
	 */
	public void WriteResponse(int StatusCode, String Text, String ContentType)
	{
		if (MainFrm == null || MainFrm.Response == null)
			return;
		// Set even when Text is null, so a reply with only a status or content type still avoids
		// the 404.
		Sent = true;
		try
		{
			if (StatusCode > 0)
				MainFrm.Response.setStatus(StatusCode);
			if (ContentType != null && ContentType.length() > 0)
				MainFrm.Response.setContentType(ContentType);
			if (Text == null)
				return;
			// Written where the entry point writes its own replies
			if (MainFrm.Out != null)
			{
				MainFrm.Out.print(Text);
				MainFrm.Out.flush();
			}
			else
				MainFrm.Response.getOutputStream().write(Text.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			MainFrm.DTTObj.AddException("", "WebApiHandler.WriteResponse", "Exception while writing the web API response", e);
		}
	}
}
