package com.melretor.is;

import java.io.Serializable;

/**
 * Web API requests of an entry point. While a request is a web API request, the replies that
 * the entry point sends (SendHtml) are written here.
 */
public class WebApiHandler implements Serializable
{
	public boolean IsWebApiRequest = false;
	transient WebEntryPoint MainFrm;

	public WebApiHandler(WebEntryPoint MainFrm)
	{
		this.MainFrm = MainFrm;
	}

	/**
	 * Writes the reply: status (when above zero), content type (when given), then the text.
	 */
	public void WriteResponse(int StatusCode, String Text, String ContentType)
	{
		if (MainFrm == null || MainFrm.Response == null)
			return;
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
