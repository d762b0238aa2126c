package com.melretor.idre;

import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A box of a section (PSection) or of a master page (PMastro), in points. It holds spans of text
 * or field values; a page box may instead receive the sections of a report.
 */
public class CRptBox implements Serializable
{
	public CRptSection PSection;
	public CRptPage PMastro;
	public float Left, Top, Width, Height;
	public int VisAttrIdx;
	public CReport Report = null;
	ArrayList Spans = new ArrayList();

	CRptBox(CRptSection vSection, CRptPage vMastro, float vLeft, float vTop, float vWidth, float vHeight, int vVisAttrIdx)
	{
		PSection = vSection;
		PMastro = vMastro;
		Left = vLeft;
		Top = vTop;
		Width = vWidth;
		Height = vHeight;
		VisAttrIdx = vVisAttrIdx;
	}

	/**
	 * Adds a span showing Text or, when FieldName is given, the value of that field of the
	 * section's report data set (formatted with Mask if not empty). AggrFunct (see
	 * CDSEBase.GetAggrFunct, -1 none) shows an aggregate of the field over the section's group.
	 * @return the span index in the book, or -1 if the field does not exist.
	 */
	public int AddSpan(String Text, String FieldName, int vVisAttrIdx, String Mask, int AggrFunct)
	{
		CRptSpan sp = new CRptSpan();
		sp.Parent = this;
		sp.AggrFunct = AggrFunct;
		sp.Text = Text;
		sp.VisAttrIdx = vVisAttrIdx;
		sp.Mask = Mask;
		// An empty FieldName makes a plain text span. FieldName must not be null.
		if (FieldName.length() > 0)
		{
			// Master-page boxes have no section, so a field span on them always gets -1.
			CDSEBase DSE = (PSection != null) ? PSection.Parent.DSE : null;
			// FldIdx is assigned inside the test. On failure the span is dropped before it reaches
			// the book, so no span index is used up.
			if (DSE == null || (sp.FldIdx = DSE.GetFldIdx(FieldName)) < 1)
				return -1;
			IDVariant DataType = new IDVariant(), MaxLen = new IDVariant(), Scale = new IDVariant();
			DSE.GetFldParam(sp.FldIdx, DataType, MaxLen, Scale);
			sp.DataType = DataType.intValue();
			sp.MaxLen = MaxLen.intValue();
			sp.Scale = Scale.intValue();
		}
		CBook book = sp.GetBook();
		// The span index is its position in the book's list, e.g. the fourth span added to the
		// book gets 3.
		sp.SpanID = book.Spans.size();
		book.Spans.add(sp);
		Spans.add(sp);
		return sp.SpanID;
	}
}
