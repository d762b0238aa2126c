package com.melretor.is;

import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Voice commands recognised by the client ("voice" message): oid names a command ("cmd:12") or is
 * empty, obn is the recognised command code, run as a URL command.
 */
public class VoiceHandler implements Serializable
{
	public WebEntryPoint MainFrm;
	/**
	 * Set while the request was started by a voice command, so the replies can be spoken.
	 */
	public boolean VoiceCommandExecuted = false;
	/**
	 * The values last sent to the client, which RD3Diff compares against.
	 */
	private LinkedHashMap RD3Sent = new LinkedHashMap();

	public VoiceHandler(WebEntryPoint w)
	{
		MainFrm = w;
	}

	public void HandleVoice(XMLNode node)
	{
		String id = node.GetAttribute("oid");
		String code = node.GetAttribute("obn");
		// Set before the command runs so that its replies see it. Nothing here sets it back to
		// false.
		VoiceCommandExecuted = true;
		MainFrm.DTTObj.AddMsg(3, "", 401, "VoiceHandler.HandleVoice", "Voice command " + id + " " + code);
		// A command id that names a command wins over code. If the id names no command, code is
		// used instead.
		if (id != null && id.startsWith("cmd:")) {
			ACommand c = MainFrm.RD3FindCommand(id);
			if (c != null) {
				MainFrm.CmdObj.CmdClick(c.Index);
				return;
			}
		}
		if (code != null && code.length() > 0) MainFrm.HandleCommand(code);
	}

	/**
	 * Sends whether voice commands are enabled (Params.EnableVoice).
	 */
	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		LinkedHashMap p = new LinkedHashMap();
		p.put("ena", MainFrm.ParamsObj().EnableVoice ? "1" : "0");
		Glb.RD3Diff(pnode, "voi", "voi", p, RD3Sent, fulltree);
	}
}
