/*
 * Keeps the status bar indicators in an array indexed from 1. AppendTo moves a component's
 * indicators after the owner's, renumbering them and flagging them as new. RD3RenderDifferences
 * passes each indicator's properties to Glb.RD3Diff along with the record kept in RD3Sent.
 */
package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The status bar indicators of an application (index 0 not used).
 */
public class IndHandler implements Serializable
{
	public WebEntryPoint MainFrm;
	public AIndicator[] Indicators = new AIndicator[1];

	public IndHandler(WebEntryPoint w)
	{
		MainFrm = w;
	}

	/**
	 * A component's indicators are appended to the owner's.
	 */
	public void AppendTo(IndHandler Owner)
	{
		// b is the owner's highest index. Example: owner length 3 and component length 3 give a
		// merged length of 5, and component slots 1 and 2 become 3 and 4.
		int b = Owner.Indicators.length - 1;
		AIndicator[] n = new AIndicator[Owner.Indicators.length + Indicators.length - 1];
		System.arraycopy(Owner.Indicators, 0, n, 0, Owner.Indicators.length);
		for (int i = 1; i < Indicators.length; i++) {
			// Index changes the RD3 ident, so RD3NewObj is set to force a full render.
			if (Indicators[i] != null) { Indicators[i].Index = i + b; Indicators[i].RD3NewObj = true; }
			n[i + b] = Indicators[i];
		}
		// Only the owner receives the merged array; this handler's own array stays as it was.
		Owner.Indicators = n;
	}

	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		for (int i = 1; i < Indicators.length; i++)
			if (Indicators[i] != null) Indicators[i].RD3RenderDifferences(pnode, fulltree);
	}

	/**
	 * A status bar indicator; IdxForm is the form it belongs to (0: always shown). Clicking it
	 * sends its Code to IWSbInd_UserEvent.
	 */
	public static class AIndicator implements Serializable
	{
		public int Index = 0;
		public int IdxForm = 0;
		public String iGuid = "";
		public String Code = "";
		public String ToolTip = "";
		public int Style = 0;
		public int Width = 0;
		public int Alignment = 0;
		public boolean RD3NewObj = true;
		private IDVariant iText = new IDVariant("");
		private String iImage = "";
		private boolean iVisible = true;
		private boolean iEnabled = true;
		private LinkedHashMap RD3Sent = new LinkedHashMap();

		/**
		 * FormIdx is ignored, so all forms share one text, visibility, enabled state and image.
		 */
		public IDVariant bText(int FormIdx) { return iText; }
		public boolean bVisible(int FormIdx) { return iVisible; }
		public void set_bVisible(int FormIdx, boolean v) { iVisible = v; }
		public void set_bEnabled(int FormIdx, boolean v) { iEnabled = v; }
		public void set_bImage(int FormIdx, String v) { iImage = v; }

		public String GetRD3Ident() { return "ind:" + Index; }

		public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
		{
			LinkedHashMap p = new LinkedHashMap();
			p.put("txt", iText.stringValue());
			p.put("tip", ToolTip);
			p.put("img", iImage);
			p.put("vis", iVisible ? "1" : "0");
			p.put("ena", iEnabled ? "1" : "0");
			p.put("sty", Integer.toString(Style));
			p.put("wid", Integer.toString(Width));
			p.put("ali", Integer.toString(Alignment));
			p.put("frm", IdxForm != 0 ? "frm:" + IdxForm : "");
			Glb.RD3Diff(pnode, "ind", GetRD3Ident(), p, RD3Sent, fulltree || RD3NewObj);
			// Cleared so that only the first render after creation or AppendTo passes true for an
			// unchanged tree.
			RD3NewObj = false;
		}
	}
}
