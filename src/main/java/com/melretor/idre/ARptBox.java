package com.melretor.idre;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A box as printed on a page (position and size in points), with its spans and the record of the
 * data set it was printed from.
 */
public class ARptBox implements Serializable
{
	public CRptBox ParentRptBox;
	public int Page;
	public double X, Y, Width, Height;
	public CDSEBase DSE = null;
	public ADSEState State = null;
	public ArrayList Spans = new ArrayList();

	// A click on the box makes its record the current one of the data set
	public void RD3Activate()
	{
		// A box printed without a data set has no State, so a click on it moves no cursor.
		if (DSE != null && State != null)
		{	// From 0, as in ARptSpan.ProcessRequest
			DSE.SetCurrentPosition(0);
			DSE.SetCurrentPosition(State.ActualPosition);
		}
	}

	// Another box dropped on this one: the application gets no event for it, it is only traced
	public void RD3Drop(ARptBox Source)
	{
		Trace("box dropped on a box of page " + Page);
	}

	// A click on a graph in the box: boxes hold no graphs here, it is only traced
	public void RD3GraphClick(String Name)
	{
		Trace("graph click '" + Name + "' on a box of page " + Page);
	}

	// The client moved or resized the box
	public void RD3Transform(double vX, double vY, double vWidth, double vHeight)
	{
		// Only the stored values change, and the printed file stays as it was.
		X = vX;
		Y = vY;
		Width = vWidth;
		Height = vHeight;
	}

	private void Trace(String Msg)
	{
		// The book is reached through PSection when the box is in a section, else through PMastro,
		// so one of the two must be set.
		CBook book = ParentRptBox.PSection != null ? ParentRptBox.PSection.Parent.Parent : ParentRptBox.PMastro.Parent;
		if (book.DTTObj != null)
			book.DTTObj.AddMsg(3, "", 0, "ARptBox", Msg);
	}
}
