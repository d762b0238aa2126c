package com.melretor.is;

import java.io.Serializable;

import com.melretor.IDArray;
import com.melretor.IDVariant;

/**
 * A session that runs on the server without a browser, known by its name to the
 * ServerSessionManager. Messages sent to it are handled one at a time by its entry point.
 */
public class ServerSession implements Serializable
{
	public WebEntryPoint MainFrm;
	public String SessionName;
	// Result of the message being handled, null when the session is free
	IDVariant Pending = null;

	public ServerSession(String SessionName, WebEntryPoint MainFrm)
	{
		this.SessionName = SessionName;
		this.MainFrm = MainFrm;
	}

	/**
	 * Handles a message in its own thread. The result variant is the one the sender polls:
	 * integer 0 while queued, -1 while the recipient handles it, then the recipient's answer, or
	 * integer 1 when there is no answer.
	 */
	void Deliver(final String From, final String Msg, final IDArray Args, final IDVariant Result)
	{
		// Set while SendMessage holds this session's lock, so a second message sees the session
		// busy before the thread starts.
		Pending = Result;
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				IDVariant Answer = new IDVariant();
				try
				{
					// Handling under the entry point's lock serialises it with EndSession, which
					// terminates the entry point under the same lock.
					synchronized (MainFrm)
					{
						// -1 is set only once the lock is held, so 0 means the message is still
						// waiting for the entry point.
						synchronized (Result) { Result.set(new IDVariant(-1L)); }
						MainFrm.OnSessionMessage(new IDVariant(From), new IDVariant(Msg), Args, Answer);
					}
				}
				catch (Exception e)
				{
					MainFrm.DTTObj.AddException("", "ServerSession.Deliver", "Exception while handling a session message", e);
				}
				finally
				{
					synchronized (Result)
					{
						// Null, or an integer of 0 or below, would read as the queued or running
						// marker, so it becomes 1.
						if (Answer.Type == IDVariant.NULL || (Answer.Type == IDVariant.INTEGER && Answer.intValue() <= 0))
							Result.set(new IDVariant(1L));
						else
							Result.set(Answer);
					}
					// Cleared only after the final result is set. Until then the session refuses
					// new messages.
					synchronized (ServerSession.this) { Pending = null; }
				}
			}
		}, "ServerSession-" + SessionName);
		// Daemon thread, so a running handler does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}
}
