package com.melretor.idre.pdf;

import java.io.Serializable;

/*
	The graphics state last written in a content stream. Reset gives the pdf initial state,
	so a setter writes its operator only when the value differs from what the viewer has.
*/
public class t_GRState implements Serializable, Cloneable
{
	public double LineWidth;
	public int LineCap;
	public int LineJoin;
	public double LineMiterLimit;
	public int DashPhase;
	public double DashOn;
	public double DashOff;
	public int LineColorRGB;
	public int LineColorGray;
	public int FillColorRGB;
	public int FillColorGray;
	public int TextMode;
	public String TextFont;
	public double Rotation;

	public void Reset()
	{
		LineWidth = 1;
		LineCap = PdfGraphics.LINE_CAP_BUTTCAP;
		LineJoin = PdfGraphics.LINE_JOIN_MITER;
		LineMiterLimit = 10;
		DashPhase = 0;
		// -1 is no dash length a caller sets, so the first dash call always differs from it and
		// writes its operator.
		DashOn = -1;
		DashOff = -1;
		LineColorRGB = 0;
		LineColorGray = 0;
		FillColorRGB = 0;
		FillColorGray = 0;
		TextMode = PdfGraphics.TEXT_FILL;
		TextFont = "";
		Rotation = 0;
	}

	public t_GRState Copy()
	{
		try
		{
			// A shallow copy is enough: every field is a primitive or an immutable String.
			return (t_GRState) clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Not reached, since the class implements Cloneable.
			return null;
		}
	}
}
