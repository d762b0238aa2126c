package com.melretor.idre;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A master page of a book (sizes in points): its boxes are printed on every page made from it,
 * and a box bound to a report receives the report's sections.
 */
public class CRptPage implements Serializable
{
	public CBook Parent;
	public float Width, Height;
	ArrayList Boxes = new ArrayList();

	CRptPage(CBook vParent, float vWidth, float vHeight)
	{
		Parent = vParent;
		Width = vWidth;
		Height = vHeight;
	}

	public CRptBox AddBox(float Left, float Top, float Width, float Height, int VisAttrIdx)
	{
		// A master-page box has no section (null), so AddSpan cannot bind fields in it.
		CRptBox b = new CRptBox(null, this, Left, Top, Width, Height, VisAttrIdx);
		Boxes.add(b);
		return b;
	}
}
