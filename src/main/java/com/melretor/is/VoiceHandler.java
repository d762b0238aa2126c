package com.melretor.is;

import com.melretor.XMLNode;
import java.io.Serializable;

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
	private boolean Sent = false;
	private boolean SentValue = false;

	public VoiceHandler(WebEntryPoint w)
	{
		MainFrm = w;
	}

	public void HandleVoice(XMLNode node)
	{
		String id = node.GetAttribute("oid");
		String code = node.GetAttribute("obn");
		VoiceCommandExecuted = true;
		MainFrm.DTTObj.AddMsg(3, "", 401, "VoiceHandler.HandleVoice", "Voice command " + id + " " + code);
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
		boolean v = MainFrm.ParamsObj().EnableVoice;
		if (fulltree || !Sent || v != SentValue) {
			XMLNode n = pnode.AddNewElement(fulltree ? "voi" : "chg");
			n.SetAttribute("id", "voi");
			n.SetAttribute("ena", v ? "1" : "0");
			Sent = true;
			SentValue = v;
		}
	}
}
