package com.melretor.idre;

import com.melretor.IDL;
import com.melretor.IDVariant;

import java.io.Serializable;

/**
 * A span as printed: the text of its CRptSpan (ParentRptSpan) for one record of the data set.
 */
public class ARptSpan implements Serializable
{
	public CRptSpan ParentRptSpan = null;
	public String Text = "";
	public String ToolTip = "";
	public String MimeType = "";
	public int VisAttrIdx = 0;
	public int Scale = 0;
	public int MaxLen = 0;
	public int Stretch = 1;
	public int BackColor = -1;
	/**
	 * -1 means no color of its own, and PrintText then takes the style's color.
	 */
	public int ForeColor = -1;
	public String FontMod = "";
	public String Mask = "";
	public String Watermark = "";
	public String ClassName = "";
	public IDVariant Value = null;
	// Data set and record the span was printed from
	public CDSEBase DSE = null;
	public ADSEState State = null;

	// The printed span keeps no flags: they stay on its CRptSpan
	public void InitFlags(int vFlags)
	{
	}

	/**
	 * Sets the value shown: the value list item's name if the value is in the span's list, else
	 * the value formatted with the span's mask or, without one, the style's mask.
	 */
	public void SetNewValue(IDVariant v)
	{
		Value = v;
		CBook book = ParentRptSpan.GetBook();
		// Without a list item or a mask the text is the value as a string, and tt starts from the
		// current tooltip.
		IDVariant t = new IDVariant(v.stringValue());
		IDVariant tt = new IDVariant(ToolTip);
		// -1 means the value is not in the list; otherwise t and tt stay as the lookup left them.
		if (ParentRptSpan.GetValueSourceVal(ParentRptSpan.ValueList, book.VisualStyleList, v, t, tt) == -1)
		{
			// The span's mask wins over the style's. A style index of 0 or out of range means no
			// style mask.
			if (Mask.length() > 0)
				t = IDL.Format(v, new IDVariant(Mask), book.MainFrm);
			else if (VisAttrIdx >= 1 && VisAttrIdx < book.VisualStyleList.Size())
				book.VisualStyleList.ApplyMask(VisAttrIdx, v, t, book.MainFrm);
		}
		Text = t.stringValue();
		ToolTip = tt.stringValue();
	}

	/**
	 * A value sent by the client for this span: it is written in the span's field at the record
	 * the span was printed from, then shown.
	 */
	public void ProcessRequest(IDVariant NewValue)
	{
		// FldIdx below 1 means the span has no field, so the value is only shown.
		if (DSE != null && State != null && ParentRptSpan.FldIdx >= 1)
		{
			// From 0, so the walk starts on record 1 wherever the cursor was left since the print
			DSE.SetCurrentPosition(0);
			DSE.SetCurrentPosition(State.ActualPosition);
			DSE.SetFieldValue(ParentRptSpan.FldIdx, NewValue);
		}
		SetNewValue(NewValue);
	}
}
