package com.melretor.idre;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A section of a report: a band of Height points printed once (header, footer), for each record
 * (detail) or at the start and end of each group of level GroupLevel. Box positions are relative
 * to the band.
 */
public class CRptSection implements Serializable
{
	/**
	 * These are the values for Type; nothing here checks that Type is one of them.
	 */
	public static final int HEADER = 1;
	public static final int DETAIL = 2;
	public static final int FOOTER = 3;
	public static final int GROUPHEADER = 4;
	public static final int GROUPFOOTER = 5;

	public CReport Parent;
	public int Type;
	public int GroupLevel;
	public float Height;
	ArrayList Boxes = new ArrayList();

	CRptSection(CReport vParent, int vType, int vGroupLevel, float vHeight)
	{
		Parent = vParent;
		Type = vType;
		GroupLevel = vGroupLevel;
		Height = vHeight;
	}

	public CRptBox AddBox(float Left, float Top, float Width, float Height, int VisAttrIdx)
	{
		// The box has no master page (null), and AddSpan reaches the report's data set through
		// PSection.
		CRptBox b = new CRptBox(this, null, Left, Top, Width, Height, VisAttrIdx);
		Boxes.add(b);
		return b;
	}
}
