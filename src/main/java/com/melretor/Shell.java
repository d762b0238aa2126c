package com.melretor;

import com.melretor.is.WebEntryPoint;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;

/**
 * The native shell client that can host the application: it names itself with "Shell/" in the
 * User-Agent and takes commands as RD3 "shell" events.
 */
public class Shell implements Serializable
{
	private final WebEntryPoint Main;
	private boolean InsideShell = false;

	public Shell(WebEntryPoint main) {
		Main = main;
	}

	/** Notes whether the request comes from the shell; a null request keeps what is known. */
	public void RD3Init(HttpServletRequest req) {
		if (req == null) return;
		String ua = req.getHeader("User-Agent");
		// Set again on every request, so a request without the marker clears it.
		InsideShell = ua != null && ua.indexOf("Shell/") != -1;
	}

	public boolean IsInsideShell() {
		return InsideShell;
	}

	/** Sends Cmd (e.g. "EXIT") to the shell with the next RD3 reply. */
	public void SendCmd(String Cmd) {
		// Nothing goes out now; the command travels only with the next RD3 reply.
		Main.RD3AddEvent("shell", Cmd);
	}

	/** The shell's answer to a command: nothing here waits for one. */
	public void RD3Reply(XMLNode node) {
	}
}
