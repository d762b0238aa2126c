package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The RTC rows of one form (iGuid), read once by RTCEngine.SelectForm and kept in its cache. Each
 * Configure method finds the rows of the object it is given and applies their labels; a missing
 * object is reported to the DTT by RTCEngine.SearchObject.
 */
public class RTCData implements Serializable {
	/**
	 * The per-form RTC tables, in the order RTCEngine lists them.
	 */
	static final String[] FORM_TABLES = { "Forms", "Panels", "PanelFields", "PanelGroups", "Books", "RptSpans",
		"Tabbeds", "Graphs", "ButtonBars", "Trees", "TreeItems" };

	RTCEngine Engine;
	public String iGuid;
	/**
	 * Holds only the tables that loaded. A missing key makes Find return false, so that object is
	 * not configured.
	 */
	private HashMap<String, IDCachedRowSet> Tables = new HashMap<String, IDCachedRowSet>();

	public RTCData(RTCEngine Engine, String FormGuid) {
		this.Engine = Engine;
		iGuid = FormGuid;
	}

	/**
	 * Reads the form's rows of every per-form table with the given where clause (see
	 * RTCEngine.GetWhereClause). A table that fails to load is left out; LoadRS has logged why.
	 */
	public void Load(String WhereClause) {
		// Cleared first so that a table failing now does not keep rows from an earlier read.
		Tables.clear();
		for (int i = 0; i < FORM_TABLES.length; i++) {
			IDCachedRowSet RS = Engine.LoadRS(FORM_TABLES[i], WhereClause);
			if (RS != null) Tables.put(FORM_TABLES[i], RS);
		}
	}

	/**
	 * Reads the form's PanelFields rows again, leaving the other tables as they are.
	 */
	public void ReloadFields(String WhereClause) {
		IDCachedRowSet RS = Engine.LoadRS("PanelFields", WhereClause);
		// On failure the old rows are dropped rather than kept, as Load does.
		if (RS != null) Tables.put("PanelFields", RS);
		else Tables.remove("PanelFields");
	}

	/**
	 * Rewinds every table, so cached data is searched again from its first row.
	 */
	public void Reset() {
		Iterator<IDCachedRowSet> it = Tables.values().iterator();
		while (it.hasNext()) {
			IDCachedRowSet RS = it.next();
			try {
				// MoveFirst runs only on a table with rows. An error skips just that table, so the
				// others are still rewound.
				if (RS.RecordCount() > 0) RS.MoveFirst();
			} catch (Exception e) { }
		}
	}

	// Positions the table on the object's row; false when the table is not loaded or has no such row
	private boolean Find(String Table, String Guid, String Name) {
		IDCachedRowSet RS = Tables.get(Table);
		if (RS == null) return false;
		return Engine.SearchObject(RS, Guid, Name);
	}

	/**
	 * A non-empty RTC_Name replaces the form caption.
	 */
	public void ConfigureForm(WebForm Frm, WebEntryPoint MainFrm) {
		try {
			// Find leaves the Forms table on the matching row, which the Get below reads.
			if (Find("Forms", Frm.RTCGuid, Frm.Caption().stringValue())) {
				String s = Tables.get("Forms").Get("RTC_Name").stringValue();
				if (s.length() > 0) Frm.set_Caption(new IDVariant(s));
			}
		} catch (Exception e) {
			// The error is logged to the DTT and not rethrown.
			MainFrm.DTTObj.AddMsg(1, Frm.RTCGuid, 132, "RTCData.ConfigureForm", "RTC: Error while configuring form (Error = " + e.getMessage() + ")");
		}
	}

	/**
	 * A non-empty RTC_Name replaces the panel caption; for each field with a row, a non-empty
	 * RTC_Name, then RTC_ListHeader, replaces the field caption (its header in the list).
	 */
	public void ConfigurePanel(WebForm Frm, IDPanel Panel, WebEntryPoint MainFrm) {
		try {
			if (Find("Panels", Panel.GetRTCGuid(-1, 0), Panel.GetDTTCaption()))
				Panel.Caption = Label("Panels", "RTC_Name", Panel.Caption);
			for (int i = 0; i < Panel.Fields.length; i++) {
				PField f = Panel.Fields[i];
				// RTC_Name is applied first, and a non-empty RTC_ListHeader then wins. For
				// example, Name "Qty" with ListHeader "Quantity" gives "Quantity". With both empty
				// the caption is kept.
				if (f != null && Find("PanelFields", Panel.GetRTCGuid(i, 0), f.Caption))
					f.Caption = Label("PanelFields", "RTC_ListHeader", Label("PanelFields", "RTC_Name", f.Caption));
			}
		} catch (Exception e) {
			MainFrm.DTTObj.AddMsg(1, Panel.GetRTCGuid(-1, 0), 131, "RTCData.ConfigurePanel", "RTC: Error while configuring panel (Error = " + e.getMessage() + ")");
		}
	}

	public void ConfigureBook(WebForm Frm, OBook Book, WebEntryPoint MainFrm) {
		ConfigureFrame(Frm, Book, "Books", Book.BookObj.GetRTCGuid(0), Book.BookObj.GetName(), 126, "ConfigureBook", MainFrm);
	}

	public void ConfigureTabbed(WebForm Frm, OTabView Tabbed, WebEntryPoint MainFrm) {
		ConfigureFrame(Frm, Tabbed, "Tabbeds", Tabbed.iGuid, null, 130, "ConfigureTabbed", MainFrm);
	}

	public void ConfigureGraph(WebForm Frm, AGraph Graph, WebEntryPoint MainFrm) {
		ConfigureFrame(Frm, Graph, "Graphs", Graph.iGuid, Graph.GraphCode, 129, "ConfigureGraph", MainFrm);
	}

	public void ConfigureButtonBar(WebForm Frm, OButBar ButBar, WebEntryPoint MainFrm) {
		ConfigureFrame(Frm, ButBar, "ButtonBars", ButBar.iGuid, null, 127, "ConfigureButtonBar", MainFrm);
	}

	public void ConfigureTree(WebForm Frm, ATree Tree, WebEntryPoint MainFrm) {
		ConfigureFrame(Frm, Tree, "Trees", Tree.iGuid, Tree.Code, 128, "ConfigureTree", MainFrm);
	}

	// Books, tab views, graphs, button bars and trees: a non-empty RTC_Name replaces the caption of
	// their frame (a graph outside a frame has none)
	private void ConfigureFrame(WebForm Frm, WebFrame Content, String Table, String Guid, String Name, int MsgId, String Method, WebEntryPoint MainFrm) {
		try {
			// Find runs before the FrIndex check, so an object missing from RTC is still reported
			// even when it has no frame (-1).
			if (Find(Table, Guid, Name) && Content.FrIndex != -1)
				Frm.Frames[Content.FrIndex].Caption = Label(Table, "RTC_Name", Frm.Frames[Content.FrIndex].Caption);
		} catch (Exception e) {
			MainFrm.DTTObj.AddMsg(1, Guid, MsgId, "RTCData." + Method, "RTC: Error while configuring " + Table + " (Error = " + e.getMessage() + ")");
		}
	}

	// The column of the table's found row when not empty, else Text
	private String Label(String Table, String Column, String Text) throws Exception {
		// Reached only after Find returned true, so the table is present and positioned on the
		// found row.
		String s = Tables.get(Table).Get(Column).stringValue();
		return s.length() > 0 ? s : Text;
	}

	/**
	 * Sub-forms have no per-form table of their own; there is nothing to apply.
	 */
	public void ConfigureSubForm(WebForm Frm, ASubForm SubForm, WebEntryPoint MainFrm) {
	}
}
