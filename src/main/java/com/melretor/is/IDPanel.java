package com.melretor.is;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;

import com.melretor.IDVariant;
import com.melretor.XMLNode;

/**
 * A panel: the fields (Fields) showing the rows of its queries (Queries), with an active row,
 * a scroll position, a page of NumRows rows, sorting, QBE values, multiple selection and groups.
 * Its RD3 ident is "pan:<frame>:<form>"; fields are "fld:<field>:<frame>:<form>" and values
 * "val:<row>:<field>:<frame>:<form>", row being the absolute row.
 */
public class IDPanel extends WebFrame
{
	/**
	 * A group of fields, shown collapsed or expanded ("grp:<group>:<frame>:<form>").
	 */
	public static class FieldGroup implements Serializable
	{
		public IDPanel Parent;
		public int Index;
		public String Caption = "";
		boolean iCollapsed = false;
		/**
		 * This is set only for changes made on the server, so the next RD3RenderDifferences sends
		 * the group as a "chg".
		 */
		boolean RD3Changed = false;

		public FieldGroup(IDPanel Parent, int Index)
		{
			this.Parent = Parent;
			this.Index = Index;
		}

		/**
		 * FromClient is true when the client changed it: then it is not sent back.
		 */
		public void set_Collapsed(boolean Value, boolean FromClient)
		{
			if (iCollapsed == Value)
				return;
			iCollapsed = Value;
			if (!FromClient)
				RD3Changed = true;
		}
	}

	/**
	 * The groups of the list rows ("grl:<frame>:<form>:<group>"): which groups are expanded.
	 */
	public static class ListGroup implements Serializable
	{
		public IDPanel Parent;
		HashMap<String, Boolean> Expanded = new HashMap<String, Boolean>();

		public ListGroup(IDPanel Parent)
		{
			this.Parent = Parent;
		}

		/**
		 * The client expanded or collapsed the group Id; Row is the row of the group header and
		 * TotRows the rows the client shows.
		 */
		public void RD3Expand(String Id, boolean Expand, int Row, boolean FromClient, int TotRows)
		{
			// The state is recorded for client changes too. Only server changes ask for the panel
			// to be validated.
			Expanded.put(Id, Expand);
			if (Row >= 0 && Parent != null)
				Parent.SetActualPosition(Row);
			if (!FromClient && Parent != null)
				Parent.RD3Validate = true;
		}
	}

	public PField[] Fields = new PField[0];
	public PQuery[] Queries = new PQuery[0];
	public FieldGroup[] Groups = new FieldGroup[0];
	public ListGroup GroupRoot = null;
	public boolean ShowGrouping = false;
	// Set when the panel must show its data again at the end of the request
	public boolean RD3Validate = false;
	public String Caption = "";
	public String iGuid = "";
	// Rows of a page
	public int NumRows = 10;
	// Rows added by RD3MoreRows (the first page size)
	int iPageRows = 0;
	// Absolute row of the active row and of the first shown row
	int iActualPosition = 0;
	int iScrollPos = 0;
	// Field the rows are sorted by (-1 none) and its direction
	int SortField = -1;
	boolean SortAsc = true;
	// Selected rows (multiple selection)
	BitSet Selected = new BitSet();
	// Fields by list order
	int[] ListOrder = new int[0];
	// The panel shows the QBE values (command "search") or an empty row to insert after the last
	// row (command "new")
	boolean QBEMode = false;
	boolean NewRow = false;
	// Values typed on the client and not yet saved (command "update"), by "<row>:<field>", and
	// the errors found saving them
	HashMap<String, String> Changed = new HashMap<String, String>();
	HashMap<String, String> Errors = new HashMap<String, String>();
	// What the client has: null sends the whole panel
	private transient HashMap<String, String> RD3Cache = null;
	/**
	 * These are the panel attributes last sent, which RD3Diff compares with. After a cache reset
	 * the whole panel is sent anyway.
	 */
	private LinkedHashMap<String, String> RD3Sent = new LinkedHashMap<String, String>();

	WebEntryPoint MainFrm()
	{
		return Parent != null ? Parent.MainFrm : null;
	}

	String RD3Suffix()
	{
		// A panel with no Parent uses form 0.
		return ":" + FrIndex + ":" + (Parent != null ? Parent.FormIdx : 0);
	}

	public String GetRD3Ident()
	{
		return "pan" + RD3Suffix();
	}

	public PField bFields(int Idx)
	{
		return Fields[Idx];
	}

	public FieldGroup bGroups(int Idx)
	{
		return Groups[Idx];
	}

	public PQuery bQueries(int Idx)
	{
		return Queries[Idx];
	}

	/**
	 * The caption shown in the debug and trace messages: the panel's, else its frame's.
	 */
	public String GetDTTCaption()
	{
		// The frame's caption is used only when FrIndex is a valid index of a non-null frame.
		if (Caption.length() == 0 && Parent != null && FrIndex >= 0 && FrIndex < Parent.Frames.length && Parent.Frames[FrIndex] != null)
			return Parent.Frames[FrIndex].Caption;
		return Caption;
	}

	/**
	 * The RTC guid of the panel (Fld -1) or of its field Fld; Sub is not used by panels.
	 */
	public String GetRTCGuid(int Fld, int Sub)
	{
		if (Fld >= 0 && Fld < Fields.length && Fields[Fld] != null)
			return iGuid + "." + Fields[Fld].Code;
		return iGuid;
	}

	public boolean IsShowingGrouping()
	{
		return ShowGrouping && GroupRoot != null;
	}

	// ------------------------------------------------------------------ rows

	PQuery MainQuery()
	{
		return Queries.length > 0 ? Queries[0] : null;
	}

	int RowCount()
	{
		PQuery q = MainQuery();
		return q != null ? q.RowCount() : 0;
	}

	/**
	 * Absolute row of the active row.
	 */
	public int ActualPosition()
	{
		return iActualPosition;
	}

	/**
	 * Makes Row the active row (the current row of the queries), scrolling it into the page.
	 */
	void SetActualPosition(int Row)
	{
		// With NewRow one extra row, the empty insert row, is reachable past the data. For
		// example, with 5 rows and no NewRow, Row 9 becomes 4. With no rows at all, the row
		// becomes 0.
		int n = RowCount() + (NewRow ? 1 : 0);
		if (Row >= n)
			Row = n - 1;
		if (Row < 0)
			Row = 0;
		iActualPosition = Row;
		// The page is scrolled only as far as needed. With NumRows 10, scroll 0 and Row 12, the
		// scroll becomes 3.
		if (Row < iScrollPos)
			SetScrollPos(Row);
		else if (Row >= iScrollPos + NumRows)
			SetScrollPos(Row - NumRows + 1);
		for (int i = 0; i < Queries.length; i++)
			Queries[i].SetCurrent(Row);
	}

	void SetScrollPos(int Pos)
	{
		int n = RowCount() + (NewRow ? 1 : 0);
		// The last page is kept full. With 25 rows and NumRows 10 the scroll stops at 15. With
		// fewer rows than a page it is 0.
		if (Pos > n - NumRows)
			Pos = n - NumRows;
		if (Pos < 0)
			Pos = 0;
		iScrollPos = Pos;
		for (int i = 0; i < Queries.length; i++)
			Queries[i].AttRecNumber = Pos;
	}

	// ------------------------------------------------------------------ value lists and lookups

	/**
	 * Adds an item to the value list of field Fld.
	 */
	public void SetValueListItem(int Fld, IDVariant Value, String Name, String Description, String Image, int VisIdx)
	{
		PVLItem it = new PVLItem();
		it.Value = new IDVariant(Value);
		it.Name = Name != null ? Name : "";
		it.Description = Description != null ? Description : "";
		it.Image = Image != null ? Image : "";
		it.VisIdx = VisIdx;
		Fields[Fld].ValueList.add(it);
		if (RD3Cache != null)
			RD3Cache.remove("vl" + Fld);
	}

	/**
	 * Empties the value lists of the fields whose lookup comes from the class or the table
	 * (every lookup when both are null), so that they are loaded again.
	 */
	public void RefreshLookup(String ClassName, String TableName)
	{
		for (int i = 0; i < Fields.length; i++)
		{
			PField f = Fields[i];
			// Fields without a lookup are never cleared, even when both arguments are null.
			if (f == null || (f.LookupClass.length() == 0 && f.LookupTable.length() == 0))
				continue;
			boolean match = (ClassName == null && TableName == null)
				|| (ClassName != null && f.LookupClass.equalsIgnoreCase(ClassName))
				|| (TableName != null && f.LookupTable.equalsIgnoreCase(TableName));
			if (match)
			{
				f.ValueList.clear();
				if (RD3Cache != null)
					RD3Cache.remove("vl" + i);
			}
		}
		RD3Validate = true;
	}

	// ------------------------------------------------------------------ client messages

	public void RD3ChangeRow(int Row, int AbsRow)
	{
		// Row is within the page. AbsRow wins when it is 0 or more.
		SetActualPosition(AbsRow >= 0 ? AbsRow : iScrollPos + Row);
	}

	public void RD3Scroll(int Pos)
	{
		SetScrollPos(Pos);
		if (!MainFrm().ParamsObj().PanelFixActiveRowWhenScrolled)
		{
			// The active row follows the page
			if (iActualPosition < iScrollPos)
				SetActualPosition(iScrollPos);
			else if (iActualPosition >= iScrollPos + NumRows)
				SetActualPosition(iScrollPos + NumRows - 1);
		}
	}

	/**
	 * A click on the caption of field Fld: sorts by it, ascending, then descending at the next
	 * click.
	 */
	public void RD3Sort(int Fld, int YPos)
	{
		if (Fld < 0 || Fld >= Fields.length || Fields[Fld] == null || Fields[Fld].Query == null || Fields[Fld].Column < 0)
			return;
		// A new field starts ascending, and the same field toggles its direction.
		SortAsc = SortField == Fld ? !SortAsc : true;
		SortField = Fld;
		try
		{
			Fields[Fld].Query.Sort(Fields[Fld].Column, SortAsc);
		}
		catch (Exception e)
		{
			MainFrm().DTTObj.AddException("", "IDPanel.RD3Sort", "Exception while sorting panel " + Caption, e);
		}
		// Row numbers change with the new order, so the selection would point at other rows.
		Selected.clear();
		SetActualPosition(0);
		RD3Validate = true;
	}

	/**
	 * Value changed on the client: Id is "val:<row>:<field>:...". The value is kept until the
	 * command "update" saves it (or "find" takes it as QBE value).
	 */
	public void RD3ValChange(String Id, String Value)
	{
		int[] rf = ParseValId(Id);
		if (rf == null)
			return;
		PField f = Fields[rf[1]];
		if (f.Query == null || f.Column < 0)
			return;
		// In QBE mode the row is the single QBE row, not a data row, so the active row stays.
		if (!QBEMode)
			SetActualPosition(rf[0]);
		String key = rf[0] + ":" + rf[1];
		// The key is "<absolute row>:<field>". Readers split it at the first ':'.
		Changed.put(key, Value);
		Errors.remove(key);
		RD3Validate = true;
		// The client has this value already
		if (RD3Cache != null)
			RD3Cache.put("v" + rf[1] + ":" + rf[0], Value);
	}

	/**
	 * Saves the changed values: when one fails its field's checks nothing is written and the
	 * errors are shown on the values.
	 */
	void SaveChanges() throws Exception
	{
		HashMap<String, IDVariant> vals = new HashMap<String, IDVariant>();
		// The insert row is addressed by the index just past the data rows.
		int newrow = RowCount();
		for (String key : Changed.keySet())
		{
			PField f = Fields[Integer.parseInt(key.substring(key.indexOf(':') + 1))];
			String s = Changed.get(key);
			// An empty text becomes an empty variant. Any other text is typed by the field's
			// DataType.
			IDVariant v = s.length() == 0 ? new IDVariant() : new IDVariant(s, f.DataType);
			// Every value is checked before anything is written. An error stays in Errors until
			// its value changes again or the panel is cancelled, and any error stops the save.
			String err = f.Check(s, v);
			if (err.length() > 0)
				Errors.put(key, err);
			vals.put(key, v);
		}
		// The fields left empty in a new row with values are checked too
		boolean newvals = NewRow && Changed.keySet().stream().anyMatch(k -> k.startsWith(newrow + ":"));
		for (int i = 0; i < Fields.length && newvals; i++)
		{
			PField f = Fields[i];
			String key = newrow + ":" + i;
			if (f != null && f.Query != null && f.Column >= 0 && !Changed.containsKey(key))
			{
				String err = f.Check("", new IDVariant());
				if (err.length() > 0)
					Errors.put(key, err);
			}
		}
		if (Errors.size() > 0)
			return;
		// The new row is added to the queries of its changed fields
		HashMap<PQuery, Integer> added = new HashMap<PQuery, Integer>();
		for (String key : vals.keySet())
		{
			int row = Integer.parseInt(key.substring(0, key.indexOf(':')));
			PField f = Fields[Integer.parseInt(key.substring(key.indexOf(':') + 1))];
			if (NewRow && row == newrow)
			{
				// AddRow runs once per query, so the fields of one query fill the same new row, at
				// the index that AddRow returns.
				if (!added.containsKey(f.Query))
					added.put(f.Query, f.Query.AddRow());
				row = added.get(f.Query);
			}
			f.Query.SetValue(row, f.Column, vals.get(key));
		}
		// Every query is saved only after all values are set.
		for (int i = 0; i < Queries.length; i++)
			Queries[i].Save();
		// Changed is cleared only on success. When errors are found it is kept so the values can
		// be corrected.
		Changed.clear();
		NewRow = false;
	}

	/**
	 * Deletes the selected rows, or the active row when none is selected.
	 */
	void DeleteRows() throws Exception
	{
		PQuery q = MainQuery();
		if (q == null)
			return;
		if (Selected.isEmpty() && iActualPosition < RowCount())
			Selected.set(iActualPosition);
		// Rows are deleted from the highest down, so the indexes still to delete stay valid. An
		// empty set has length 0, so the loop does not run.
		for (int i = Selected.length() - 1; i >= 0; i = Selected.previousSetBit(i - 1))
			if (i < RowCount())
				q.DeleteRow(i);
		q.Save();
		Selected.clear();
	}

	/**
	 * Click on a value: its row becomes the active row.
	 */
	public void RD3ValClick(String Id)
	{
		int[] rf = ParseValId(Id);
		if (rf != null)
			SetActualPosition(rf[0]);
	}

	// { row, field } of a value ident, or null
	private int[] ParseValId(String Id)
	{
		try
		{
			// "val:3:2:0:1" gives row 3 and field 2. Short or non-numeric idents give null.
			String[] t = Id.split(":");
			int row = Integer.parseInt(t[1]);
			int fld = Integer.parseInt(t[2]);
			if (fld < 0 || fld >= Fields.length || Fields[fld] == null)
				return null;
			return new int[] { row, fld };
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The client shows one more page of rows.
	 */
	public void RD3MoreRows()
	{
		// The first call fixes the page size, and each call adds it again: 10, then 20, then 30.
		if (iPageRows <= 0)
			iPageRows = NumRows > 0 ? NumRows : 10;
		NumRows += iPageRows;
		RD3Validate = true;
	}

	/**
	 * Click on the row selector of row Row (AbsRow absolute).
	 */
	public void RD3RowSel(int Row, int AbsRow)
	{
		RD3ChangeRow(Row, AbsRow);
	}

	/**
	 * The client checked or unchecked absolute row Row; -1 means every row.
	 */
	public void RD3MultiSel(int Row, boolean Check)
	{
		if (Row == -1)
		{
			if (Check)
				Selected.set(0, Math.max(RowCount(), 0));
			else
				Selected.clear();
		}
		else if (Row >= 0)
			Selected.set(Row, Check);
	}

	/**
	 * Commands of the panel toolbar, named as their images: moving through the rows (top, prev,
	 * next, bottom, prevpage, nextpage), refresh, new (an empty row to insert), update (saves the
	 * changed values), cancel (drops them), delete (the selected rows, else the active one),
	 * search (shows the QBE values to change) and find (selects the rows matching them).
	 */
	public void RD3PanelCommand(String Cmd)
	{
		try
		{
			PanelCommand(Cmd);
		}
		catch (Exception e)
		{
			MainFrm().DTTObj.AddException("", "IDPanel.RD3PanelCommand", "Exception while executing command " + Cmd + " of panel " + Caption, e);
		}
		// The panel is validated even when the command threw.
		RD3Validate = true;
	}

	private void PanelCommand(String Cmd) throws Exception
	{
		switch (Cmd)
		{
		case "top":
			SetActualPosition(0);
			break;
		case "prevpage":
			// SetActualPosition clamps the row, so prevpage on the first page goes to row 0.
			SetActualPosition(iActualPosition - NumRows);
			break;
		case "prev":
			SetActualPosition(iActualPosition - 1);
			break;
		case "next":
			SetActualPosition(iActualPosition + 1);
			break;
		case "nextpage":
			SetActualPosition(iActualPosition + NumRows);
			break;
		case "bottom":
			// On an empty panel -1 is clamped to 0.
			SetActualPosition(RowCount() - 1);
			break;
		case "refresh":
			for (int i = 0; i < Queries.length; i++)
				Queries[i].Filter();
			SetActualPosition(iActualPosition);
			ResetRD3Cache();
			break;
		case "update":
			// In QBE mode the typed values wait for "find".
			if (!QBEMode)
				SaveChanges();
			break;
		case "cancel":
			Changed.clear();
			Errors.clear();
			QBEMode = false;
			NewRow = false;
			SetActualPosition(iActualPosition);
			ResetRD3Cache();
			break;
		case "new":
			if (QBEMode)
				break;
			NewRow = true;
			// RowCount() is the index of the insert row, which becomes reachable only because
			// NewRow was set first.
			SetActualPosition(RowCount());
			break;
		case "delete":
			if (QBEMode)
				break;
			Changed.clear();
			Errors.clear();
			NewRow = false;
			DeleteRows();
			SetActualPosition(iActualPosition);
			ResetRD3Cache();
			break;
		case "search":
			// The panel shows one row with the QBE values of the fields
			Changed.clear();
			Errors.clear();
			NewRow = false;
			QBEMode = true;
			// These are set directly rather than through SetScrollPos because the panel now shows
			// one row regardless of the row count.
			iScrollPos = 0;
			iActualPosition = 0;
			ResetRD3Cache();
			break;
		case "find":
			if (QBEMode)
			{
				for (String key : Changed.keySet())
					Fields[Integer.parseInt(key.substring(key.indexOf(':') + 1))].QBEValue = new IDVariant(Changed.get(key));
				QBEMode = false;
			}
			Changed.clear();
			Errors.clear();
			NewRow = false;
			for (int i = 0; i < Queries.length; i++)
				Queries[i].Filter();
			Selected.clear();
			SetActualPosition(0);
			ResetRD3Cache();
			break;
		default:
			MainFrm().DTTObj.AddMsg(2, iGuid, 400, "IDPanel.RD3PanelCommand", "Panel command " + Cmd + " not handled");
			break;
		}
	}

	/**
	 * Page click in the paging bar: SelPage is the page number, from 1.
	 */
	public void RD3SelectPage(String SelPage)
	{
		try
		{
			int p = Integer.parseInt(SelPage);
			// Page 3 with NumRows 10 scrolls to row 20, clamped to the last full page. Page 0 or
			// lower gives 0.
			SetScrollPos((p - 1) * NumRows);
			// The first row of the page becomes the active row.
			SetActualPosition(iScrollPos);
		}
		catch (NumberFormatException e) { }
	}

	/**
	 * Moves the column of field SourceId before the column of field TargetId.
	 */
	public void RD3ReorderColumn(String SourceId, String TargetId)
	{
		int src = FieldIdx(SourceId);
		int dst = FieldIdx(TargetId);
		if (src == -1 || dst == -1 || src == dst)
			return;
		int[] order = GetListOrder();
		// ps and pd are positions in the list order, not field indexes.
		int ps = -1, pd = -1;
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == src) ps = i;
			if (order[i] == dst) pd = i;
		}
		int[] n = new int[order.length];
		int k = 0;
		// The source is removed and inserted before the target. With order {0,1,2,3}, moving 3
		// before 1 gives {0,3,1,2}, and moving 0 before 3 gives {1,2,0,3}.
		for (int i = 0; i < order.length; i++)
		{
			if (i == ps)
				continue;
			if (i == pd)
				n[k++] = src;
			n[k++] = order[i];
		}
		ListOrder = n;
	}

	int[] GetListOrder()
	{
		// When the field count changes, a custom order is discarded for the natural one.
		if (ListOrder.length != Fields.length)
		{
			ListOrder = new int[Fields.length];
			for (int i = 0; i < ListOrder.length; i++)
				ListOrder[i] = i;
		}
		return ListOrder;
	}

	// Index of the field with this ident ("fld:<field>:..."), or -1
	private int FieldIdx(String Id)
	{
		try
		{
			int i = Integer.parseInt(Id.split(":")[1]);
			return i >= 0 && i < Fields.length ? i : -1;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public void RD3ResizeColumn(int Fld, int Width)
	{
		if (Fld >= 0 && Fld < Fields.length && Fields[Fld] != null)
			Fields[Fld].ListWidth = Width;
	}

	/**
	 * The client set the QBE value of field Fld in the list: the rows are selected again.
	 */
	public void RD3ListQBE(int Fld, String QBE) throws Exception
	{
		PField f = Fields[Fld];
		f.QBEValue = new IDVariant(QBE);
		if (f.Query != null)
			f.Query.Filter();
		Selected.clear();
		SetActualPosition(0);
		RD3Validate = true;
	}

	public void RD3ClearAllListQBE()
	{
		for (int i = 0; i < Fields.length; i++)
			if (Fields[i] != null)
				Fields[i].QBEValue = new IDVariant();
		for (int i = 0; i < Queries.length; i++)
			Queries[i].Filter();
		Selected.clear();
		SetActualPosition(0);
		RD3Validate = true;
	}

	/**
	 * The client showed or hid the field in the list.
	 */
	public void RD3FldChangedShowList(PField Fld, boolean ShowInList)
	{
		Fld.ShowInList = ShowInList;
	}

	public void FieldTextSelectionChanged(int Fld, int Start, int End)
	{
		if (Fld >= 0 && Fld < Fields.length && Fields[Fld] != null)
		{
			Fields[Fld].iSelStart = Start;
			Fields[Fld].iSelEnd = End;
		}
	}

	/**
	 * Field Fld got or lost the focus on the client: the form remembers it as its active
	 * element.
	 */
	public void OnRD3ClientFocus(int Fld, boolean GotFocus)
	{
		if (GotFocus && Parent != null)
			Parent.ActiveElement = "F" + FrIndex + "C" + Fld + "R" + (iActualPosition - iScrollPos);
	}

	public void OnRD3ClientMouseOver(int Fld, int Row)
	{
	}

	/**
	 * Stores the file posted for the field named by the request parameter WCE into the active
	 * row.
	 */
	public void UploadBlob(WebForm Form)
	{
		WebEntryPoint w = MainFrm();
		try
		{
			PField f = w.RD3FindField(w.Request.getParameter("WCE"));
			if (f == null || f.Parent != this || f.Query == null || f.Column < 0)
				return;
			// MaxRequestSize is in kilobytes. Only the first posted file is used.
			MultipartRequest m = new MultipartRequest(w.Request, w.TempPath(), w.ParamsObj().MaxRequestSize * 1024, true);
			Enumeration files = m.getFileNames();
			if (!files.hasMoreElements())
				return;
			File fl = new File(w.TempPath() + File.separator + m.getFileSystemName((String)files.nextElement()));
			byte[] b = Files.readAllBytes(fl.toPath());
			// The temporary file is removed once its bytes are read.
			fl.delete();
			f.Query.SetValue(iActualPosition, f.Column, new IDVariant(b));
			// IWUpload replies at once, with no end of request: the values are read here
			LoadValues();
		}
		catch (Exception e)
		{
			w.DTTObj.AddException("", "IDPanel.UploadBlob", "Exception while uploading a file into panel " + Caption, e);
		}
	}

	// ------------------------------------------------------------------ RD2

	/**
	 * Writes the panel (RD2): its caption and a table of the shown rows, each value in an input
	 * named "F<frame>C<field>R<row>" (row within the page), as ActiveElement names them.
	 */
	public void Render()
	{
		WebEntryPoint w = MainFrm();
		LoadValues();
		w.WriteStr("<table class=Panel><caption>" + Glb.HTMLEncode(Caption, false, true) + "</caption><tr>");
		int[] order = GetListOrder();
		int n = 0;
		for (int k = 0; k < order.length; k++)
		{
			PField f = Fields[order[k]];
			if (f != null && f.ShowInList)
			{
				w.WriteStr("<th>" + Glb.HTMLEncode(f.Caption, false, true) + "</th>");
				// The row count is taken from a shown field. LoadValues gives every field the same
				// number of values.
				n = f.Values.length;
			}
		}
		w.WriteStr("</tr>");
		for (int r = 0; r < n; r++)
		{
			w.WriteStr("<tr>");
			for (int k = 0; k < order.length; k++)
			{
				PField f = Fields[order[k]];
				if (f != null && f.ShowInList)
					w.WriteStr("<td><input name=\"F" + FrIndex + "C" + f.Index + "R" + r + "\" value=\"" + Glb.HTMLEncode(f.Values[r].Value.stringValue(), false, true) + "\"></td>");
			}
			w.WriteStr("</tr>");
		}
		w.WriteStr("</table>");
	}

	/**
	 * Before the in-memory database is updated, the values posted for the inputs of the panel
	 * (RD2) that differ from the shown ones are taken as values changed on the client.
	 */
	public void ProcessRequest(boolean flBefore)
	{
		if (!flBefore)
			return;
		LoadValues();
		for (int i = 0; i < Fields.length; i++)
		{
			for (int r = 0; Fields[i] != null && r < Fields[i].Values.length; r++)
			{
				String v = MainFrm().GetParameter("F" + FrIndex + "C" + i + "R" + r);
				// Only values that differ from the shown ones become changes, and the page row is
				// turned into an absolute row.
				if (v != null && !v.equals(Fields[i].Values[r].Value.stringValue()))
					RD3ValChange("val:" + (iScrollPos + r) + ":" + i, v);
			}
		}
	}

	// ------------------------------------------------------------------ RD3

	public void ResetRD3Cache()
	{
		RD3Cache = null;
	}

	/**
	 * After the session is read back the client has nothing.
	 */
	public void afterSerializeRead()
	{
		RD3Cache = null;
	}

	/**
	 * At the end of the request a panel to validate (RD3Validate: its data changed, or its form
	 * is the active or a docked one) reads again the values of the shown rows and brings the
	 * active row into range.
	 */
	public void RD3EndRequest()
	{
		if (!RD3Validate)
			return;
		RD3Validate = false;
		LoadValues();
	}

	// Reads the values of the shown rows into the fields: the changed values over those of the
	// queries; in QBE mode one row with the QBE values
	void LoadValues()
	{
		// With 25 rows, scroll 20 and NumRows 10 this reads 5 rows, plus one with NewRow. QBE mode
		// always reads one row.
		int n = QBEMode ? 1 : Math.max(0, Math.min(NumRows, RowCount() + (NewRow ? 1 : 0) - iScrollPos));
		for (int i = 0; i < Fields.length; i++)
		{
			PField f = Fields[i];
			if (f == null)
				continue;
			PField.PValue[] old = f.Values;
			f.Values = new PField.PValue[n];
			for (int r = 0; r < n; r++)
			{
				// Existing PValue objects are reused, and only their Value is replaced.
				PField.PValue v = r < old.length ? old[r] : new PField.PValue();
				String chg = Changed.get((iScrollPos + r) + ":" + i);
				if (chg != null)
					v.Value = new IDVariant(chg);
				else if (QBEMode)
					v.Value = new IDVariant(f.QBEValue);
				else
					v.Value = f.Query != null && f.Column >= 0 ? f.Query.GetValue(iScrollPos + r, f.Column) : new IDVariant();
				f.Values[r] = v;
			}
		}
		if (!QBEMode)
			SetActualPosition(iActualPosition);
	}

	/**
	 * Writes the panel into the reply: the whole panel ("pan" with its "grp" groups and "fld"
	 * fields, each with its "vl" value list and "val" values) with fulltree or after a reset of
	 * the cache, otherwise "chg" elements with what the client does not have yet.
	 */
	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		// A full render also starts a new cache, so stale value keys cannot suppress values being
		// sent again.
		boolean all = fulltree || RD3Cache == null;
		if (all)
			RD3Cache = new HashMap<String, String>();
		LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
		p.put("cap", Caption);
		p.put("col", Collapsed ? "1" : "0");
		p.put("nr", Integer.toString(NumRows));
		p.put("tot", Integer.toString(RowCount()));
		p.put("act", Integer.toString(iActualPosition));
		p.put("scr", Integer.toString(iScrollPos));
		// For example "3" means field 3 ascending, "-3" field 3 descending, and "" no sorting.
		p.put("srt", SortField == -1 ? "" : (SortAsc ? "" : "-") + SortField);
		p.put("sel", SelectedList());
		// 0 data, 1 QBE values, 2 new row; mod 1: values changed and not saved
		p.put("sta", QBEMode ? "1" : NewRow ? "2" : "0");
		p.put("mod", Changed.size() > 0 ? "1" : "0");
		// mynode is null when nothing changed and not all. It is used only when all is true.
		XMLNode mynode = Glb.RD3Diff(pnode, "pan", GetRD3Ident(), p, RD3Sent, all);
		for (int g = 0; g < Groups.length; g++)
		{
			FieldGroup gr = Groups[g];
			if (gr != null && (all || gr.RD3Changed))
			{
				// In difference mode groups go as "chg" elements directly under pnode.
				XMLNode gn = all ? mynode.AddNewElement("grp") : pnode.AddNewElement("chg");
				gn.SetAttribute("id", "grp:" + g + RD3Suffix());
				gn.SetAttribute("cap", gr.Caption);
				gn.SetAttribute("col", gr.iCollapsed ? "1" : "0");
				gr.RD3Changed = false;
			}
		}
		int[] order = GetListOrder();
		for (int k = 0; k < order.length; k++)
		{
			PField f = Fields[order[k]];
			if (f == null)
				continue;
			XMLNode fn = null;
			if (all)
			{
				fn = mynode.AddNewElement("fld");
				fn.SetAttribute("id", f.GetRD3Ident());
				fn.SetAttribute("cap", f.Caption);
				// pos is the field's position in the list order.
				fn.SetAttribute("pos", Integer.toString(k));
				fn.SetAttribute("vis", f.ShowInList ? "1" : "0");
				fn.SetAttribute("wid", Integer.toString(f.ListWidth));
				fn.SetAttribute("qbe", f.QBEValue.stringValue());
			}
			String vlk = "vl" + f.Index;
			if (f.ValueList.size() > 0 && (all || !RD3Cache.containsKey(vlk)))
			{
				XMLNode vl = (fn != null ? fn : pnode).AddNewElement("vl");
				vl.SetAttribute("id", f.GetRD3Ident());
				for (PVLItem it : f.ValueList)
				{
					XMLNode in = vl.AddNewElement("it");
					in.SetAttribute("v", it.Value.stringValue());
					in.SetAttribute("n", it.Name);
					if (it.Image.length() > 0)
						in.SetAttribute("img", it.Image);
				}
				// The value is only a marker. The list is sent again only once the key is removed.
				RD3Cache.put(vlk, "");
			}
			for (int r = 0; r < f.Values.length; r++)
			{
				int row = iScrollPos + r;
				// Cache keys are "v<field>:<row>" for the value and the same key prefixed with "e"
				// for its error. Changed and Errors use "<row>:<field>" instead.
				String key = "v" + f.Index + ":" + row;
				String s = f.Values[r].Value.stringValue();
				String err = Errors.get(row + ":" + f.Index);
				err = err == null ? "" : err;
				// fn is never null here when all is true, since every field built its node above.
				if (all || !s.equals(RD3Cache.get(key)) || !err.equals(RD3Cache.getOrDefault("e" + key, "")))
				{
					XMLNode vn = all ? fn.AddNewElement("val") : pnode.AddNewElement("chg");
					vn.SetAttribute("id", "val:" + row + ":" + f.Index + RD3Suffix());
					vn.SetAttribute("v", s);
					// The error found saving the value ("" once it is gone)
					if (err.length() > 0 || RD3Cache.containsKey("e" + key))
						vn.SetAttribute("err", err);
					RD3Cache.put(key, s);
					if (err.length() > 0)
						RD3Cache.put("e" + key, err);
					else
						RD3Cache.remove("e" + key);
				}
			}
		}
	}

	// The selected rows, separated by commas
	private String SelectedList()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = Selected.nextSetBit(0); i >= 0; i = Selected.nextSetBit(i + 1))
		{
			if (sb.length() > 0)
				sb.append(',');
			// The result looks like "0,3,7", in ascending order.
			sb.append(i);
		}
		return sb.toString();
	}
}
