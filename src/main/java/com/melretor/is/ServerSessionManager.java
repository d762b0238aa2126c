package com.melretor.is;

import java.util.HashMap;

import com.melretor.IDArray;
import com.melretor.IDVariant;

/**
 * The server sessions of the application, by name.
 */
public class ServerSessionManager
{
	public HashMap<String, ServerSession> Sessions = new HashMap<String, ServerSession>();

	public synchronized ServerSession GetSessionByName(String Name)
	{
		return Sessions.get(Name);
	}

	/**
	 * Starts MainFrm as the server session Name: messages sent to Name go to it from now on.
	 */
	public synchronized void StartSession(String Name, WebEntryPoint MainFrm)
	{
		// A second start under the same name replaces the map entry. The previous entry point is
		// not terminated here.
		MainFrm.SessionName = Name;
		Sessions.put(Name, new ServerSession(Name, MainFrm));
	}

	public synchronized void RemoveSession(String Name)
	{
		Sessions.remove(Name);
	}

	/**
	 * Removes the session and terminates its entry point.
	 */
	public void EndSession(String Name)
	{
		ServerSession ss;
		synchronized (this)
		{
			// Removed under the manager's lock but terminated outside it, so lookups are not
			// blocked while the entry point shuts down.
			ss = Sessions.remove(Name);
		}
		if (ss != null && ss.MainFrm != null)
		{
			synchronized (ss.MainFrm)
			{
				ss.MainFrm.valueUnbound(null);
			}
		}
	}

	/**
	 * Hands a message to the named session. The returned variant is empty when the message was
	 * not accepted (no such session, or it is still handling another message); otherwise it is
	 * the result the sender polls (see ServerSession.Deliver).
	 */
	public IDVariant SendMessage(String From, String To, String Msg, IDArray Args)
	{
		ServerSession ss = GetSessionByName(To);
		if (ss == null || ss.MainFrm == null)
			return new IDVariant();
		IDVariant Result = new IDVariant(0L);
		// The busy check and Deliver happen under one lock on the session, so two senders cannot
		// both start a message.
		synchronized (ss)
		{
			if (ss.Pending != null)
				return new IDVariant();
			ss.Deliver(From, Msg, Args, Result);
		}
		return Result;
	}
}
