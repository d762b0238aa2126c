package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.XMLNode;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds the error raised during the current request and the error message texts that the RTC
 * ErrorMessages table overrides. WebEntryPoint clears the error at the start of each request and
 * writes it into the "error" RD3 event with Render3.
 */
public class ErrorHandler implements Serializable {
	public String ErrGuid = "";
	public String ErrHeader = "";
	public String ErrDescription = "";
	public String ErrEffect = "";
	public String ErrActions = "";
	private boolean flError = false;
	// RTC guid -> {header, description, effect, actions}
	private HashMap<String, String[]> RTCMessages = new HashMap<String, String[]>();

	public void ClearError() {
		flError = false;
		ErrGuid = "";
		ErrHeader = "";
		ErrDescription = "";
		ErrEffect = "";
		ErrActions = "";
	}

	public boolean IsError() {
		return flError;
	}

	/**
	 * Raises an error. When the RTC ErrorMessages table holds texts for Guid, its non-empty texts
	 * replace the given ones.
	 */
	public void SetError(String Guid, String Header, String Description, String Effect, String Actions) {
		// A null Guid skips the lookup and is stored as "", so ErrGuid is never null after this
		// call.
		String[] m = Guid != null ? RTCMessages.get(Guid) : null;
		ErrGuid = Guid != null ? Guid : "";
		// Only a non-empty RTC text replaces the caller's text. An empty RTC column keeps the
		// given one, which may itself be null.
		ErrHeader = m != null && m[0].length() > 0 ? m[0] : Header;
		ErrDescription = m != null && m[1].length() > 0 ? m[1] : Description;
		ErrEffect = m != null && m[2].length() > 0 ? m[2] : Effect;
		ErrActions = m != null && m[3].length() > 0 ? m[3] : Actions;
		flError = true;
	}

	/**
	 * Writes the current error into the node of the "error" RD3 event.
	 */
	public void Render3(XMLNode n) {
		if (!flError) return;
		// hdr and des are always written, as "" when null. eff and act are written only when they
		// are non-empty.
		n.SetAttribute("hdr", ErrHeader == null ? "" : ErrHeader);
		n.SetAttribute("des", ErrDescription == null ? "" : ErrDescription);
		if (ErrEffect != null && ErrEffect.length() > 0) n.SetAttribute("eff", ErrEffect);
		if (ErrActions != null && ErrActions.length() > 0) n.SetAttribute("act", ErrActions);
	}

	/**
	 * Reads the texts of the RTC ErrorMessages rows (RTC_Guid, RTC_Header, RTC_Description,
	 * RTC_Effect, RTC_Actions), replacing the ones read before.
	 */
	public void ConfigureErrorMessages(IDCachedRowSet RS) throws Exception {
		// Clearing first means a guid missing from the new rows no longer overrides anything.
		RTCMessages.clear();
		// The set is rewound only when it has rows, and the loop then reads until EOF.
		if (RS.RecordCount() > 0) RS.MoveFirst();
		while (!RS.EOF()) {
			String[] m = new String[] {
				RS.Get("RTC_Header").stringValue(),
				RS.Get("RTC_Description").stringValue(),
				RS.Get("RTC_Effect").stringValue(),
				RS.Get("RTC_Actions").stringValue() };
			// With a duplicate RTC_Guid, the texts of the last row read win.
			RTCMessages.put(RS.Get("RTC_Guid").stringValue(), m);
			RS.MoveNext();
		}
	}
}
