/*
 * Lays out the book on pdf pages. PrintPDF starts each master page with NewPage, which draws the
 * page's unbound boxes, then runs PrintReport for each box bound to a report. PrintReport walks
 * the data set and hands sections to PrintSections, which breaks to a repeated master page when
 * the flow box is full. PrintBox records every box and span in the report object's lists, then
 * draws fills, borders, images and wrapped text. Doc, Gr, PageHeight and PageNo belong to the
 * print in progress, so PrintPDF must run first; Gr is null on pages outside the requested range.
 */
package com.melretor.idre;

import com.melretor.IDVariant;
import com.melretor.idre.pdf.PdfDocument;
import com.melretor.idre.pdf.PdfGraphics;
import com.melretor.idre.pdf.images.PdfImage;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Print engine: lays out the book and writes it as a pdf file. Book coordinates are points from
 * the top left corner of the page; physical units are 1/250 inch.
 */
public class CPEBase implements Serializable
{
	/**
	 * Points are 1/72 inch and physical units 1/250 inch, so this is 250/72: 72 points make 250
	 * physical units.
	 */
	private static final float PHYS_PER_POINT = 3.4722223f;

	public CBook Parent;

	private PdfDocument Doc;
	private PdfGraphics Gr;
	private float PageHeight;
	private int PageNo, FromPage, ToPage;
	private MyFont DefFont;

	public CPEBase(CBook vParent)
	{
		Parent = vParent;
	}

	/**
	 * Rounds to the nearest unit: 10 points give 34.72, which rounds to 35.
	 */
	public int FromPointsToPhysical(float Points)
	{
		return Math.round(Points * PHYS_PER_POINT);
	}

	// Default border width, in points
	public float GetBorderSize()
	{
		return 1.0f;
	}

	/**
	 * Prints the book: each master page is printed, and repeated while the report bound to one of
	 * its boxes fills it. Only pages FromPage..ToPage (1-based, -1 = to the end) are written.
	 */
	public boolean PrintPDF(String FileName, int vFromPage, int vToPage) throws java.io.IOException
	{
		// A new document per call, so each print starts empty; PageNo starts at 0 because NewPage
		// increments it before use.
		Doc = new PdfDocument();
		FromPage = vFromPage;
		ToPage = vToPage;
		PageNo = 0;
		DefFont = new MyFont("Helvetica,,10", false, false);
		for (int i = 0; i < Parent.Pages.size(); i++)
		{
			CRptPage pg = (CRptPage) Parent.Pages.get(i);
			// NewPage leaves out boxes bound to a report; they are printed here, after the unbound
			// ones, each report flowing from its own box's top.
			NewPage(pg);
			for (int b = 0; b < pg.Boxes.size(); b++)
			{
				CRptBox box = (CRptBox) pg.Boxes.get(b);
				if (box.Report != null)
					PrintReport(box.Report, box, pg);
			}
		}
		Doc.Save(FileName);
		return true;
	}

	private void NewPage(CRptPage pg)
	{
		PageNo++;
		// Pages are counted even when skipped: with FromPage 2 and ToPage 3, pages 1 and 4 get no
		// graphics and nothing is drawn on them.
		boolean Out = PageNo >= FromPage && (ToPage == -1 || PageNo <= ToPage);
		Gr = Out ? Doc.AddPage(pg.Width, pg.Height) : null;
		PageHeight = pg.Height;
		for (int b = 0; b < pg.Boxes.size(); b++)
		{
			CRptBox box = (CRptBox) pg.Boxes.get(b);
			if (box.Report == null)
				PrintBox(box, box.Left, box.Top, null);
		}
	}

	// Prints the sections of a report in the box Flow, going to a new page when it is full
	private void PrintReport(CReport Rep, CRptBox Flow, CRptPage pg)
	{
		// A one-element array, so PrintSections can move the vertical position shared by the whole
		// flow.
		float[] y = { Flow.Top };
		CDSEBase DSE = Rep.DSE;
		if (DSE != null)
		{
			DSE.Open();
			DSE.Next();
		}
		// The header is printed on the first record, the footer on the last one
		CDSEBase Rec = (DSE != null && DSE.GetNumRecords() > 0) ? DSE : null;
		PrintSections(Rep, CRptSection.HEADER, -1, Flow, pg, y, Rec);
		if (DSE != null)
		{
			int NumGroups = DSE.GroupStringArray.size();
			// For each record: headers of the groups starting here, from outer to inner level,
			// then the detail, then footers of the groups ending here, from inner to outer.
			while (!DSE.IsEof())
			{
				for (int l = 0; l < NumGroups; l++)
					if (DSE.IsMyGroupTime(l, true, null))
						PrintSections(Rep, CRptSection.GROUPHEADER, l, Flow, pg, y, DSE);
				PrintSections(Rep, CRptSection.DETAIL, -1, Flow, pg, y, DSE);
				for (int l = NumGroups - 1; l >= 0; l--)
					if (DSE.IsMyGroupTime(l, false, null))
						PrintSections(Rep, CRptSection.GROUPFOOTER, l, Flow, pg, y, DSE);
				DSE.Next();
			}
			// The cursor goes back to the last record so the footer reads its values; with no
			// records Rec is null and the footer's spans get no data set.
			if (Rec != null)
				DSE.SetCurrentPosition(DSE.GetNumRecords());
		}
		else
			PrintSections(Rep, CRptSection.DETAIL, -1, Flow, pg, y, null);
		PrintSections(Rep, CRptSection.FOOTER, -1, Flow, pg, y, Rec);
		if (DSE != null)
			DSE.Close();
	}

	private void PrintSections(CReport Rep, int Type, int Level, CRptBox Flow, CRptPage pg, float[] y, CDSEBase DSE)
	{
		for (int i = 0; i < Rep.Sections.size(); i++)
		{
			CRptSection s = (CRptSection) Rep.Sections.get(i);
			// Header, detail and footer sections match on type alone; group sections must also
			// have the requested group level.
			if (s.Type != Type || (Type != CRptSection.HEADER && Type != CRptSection.DETAIL && Type != CRptSection.FOOTER && s.GroupLevel != Level))
				continue;
			// The break happens only when the flow already holds something, so a section taller
			// than the box prints once at the top instead of breaking forever. The new page
			// repeats the same master page, unbound boxes included.
			if (y[0] + s.Height > Flow.Top + Flow.Height && y[0] > Flow.Top)
			{
				NewPage(pg);
				y[0] = Flow.Top;
			}
			for (int b = 0; b < s.Boxes.size(); b++)
			{
				CRptBox box = (CRptBox) s.Boxes.get(b);
				// Section boxes are placed relative to the flow's left edge and the current y.
				PrintBox(box, Flow.Left + box.Left, y[0] + box.Top, DSE);
			}
			y[0] += s.Height;
		}
	}

	private void PrintBox(CRptBox box, float x, float y, CDSEBase DSE)
	{
		// Every box is built and added to the report object's Boxes and SpanInst, drawn or not, so
		// the client's ids index the same lists.
		ARptBox ab = new ARptBox();
		ab.ParentRptBox = box;
		ab.Page = PageNo;
		ab.X = x;
		ab.Y = y;
		ab.Width = box.Width;
		ab.Height = box.Height;
		if (DSE != null)
		{
			ab.DSE = DSE;
			ab.State = new ADSEState();
			// The record position is saved so a later click or edit can move the data set back to
			// it.
			ab.State.ActualPosition = DSE.GetCurrentPosition();
		}
		Parent.Parent.Boxes.add(ab);
		for (int i = 0; i < box.Spans.size(); i++)
		{
			CRptSpan sp = (CRptSpan) box.Spans.get(i);
			ARptSpan as = sp.GetARptSpan(DSE);
			// Aggregate spans get the function over the group of the box's section, taken at the
			// current record.
			if (sp.AggrFunct != -1 && DSE != null)
			{
				IDVariant v = new IDVariant();
				DSE.GetAggrFunct(sp.AggrFunct, box.PSection.GroupLevel, sp.FldIdx >= 1 ? DSE.FieldName(sp.FldIdx) : "", v);
				as.SetNewValue(v);
			}
			as.DSE = ab.DSE;
			as.State = ab.State;
			ab.Spans.add(as);
			Parent.Parent.SpanInst.add(as);
		}
		// On a skipped page the box is recorded but not drawn.
		if (Gr == null)
			return;

		VisAttrList vl = Parent.VisualStyleList;
		if (IsStyle(box.VisAttrIdx))
		{
			int Back = vl.Color(box.VisAttrIdx, 2);
			if (Back >= 0)
			{
				SetColor(Back, true);
				// Book y grows downward and pdf y upward: a 20 point box at y 100 on an 842 point
				// page has its bottom at 842 - 100 - 20 = 722.
				Gr.AddRectangle(x, PageHeight - y - box.Height, box.Width, box.Height, true);
			}
			int Brd = vl.BorderType(box.VisAttrIdx, 1);
			// Only border types 4 to 8 draw an outline; the color falls back to black (0) when the
			// style gives none.
			if (Brd >= 4 && Brd <= 8)
			{
				int c = vl.Color(box.VisAttrIdx, 3);
				SetColor(c >= 0 ? c : 0, false);
				Gr.SetLineWidth(GetBorderSize());
				Gr.AddRectangle(x, PageHeight - y - box.Height, box.Width, box.Height, false);
			}
		}
		ArrayList Text = new ArrayList();
		for (int i = 0; i < ab.Spans.size(); i++)
		{
			ARptSpan as = (ARptSpan) ab.Spans.get(i);
			// Image spans are drawn apart from the text; all the other spans go to PrintText
			// together.
			if (as.MimeType.startsWith("image/"))
				PrintImage(as.Text, x, y, box.Width, box.Height);
			else
				Text.add(as);
		}
		// Alignment 1 (left) is used when the box has no style.
		PrintText(Text, x, y, box.Width, box.Height, IsStyle(box.VisAttrIdx) ? vl.Alignment(box.VisAttrIdx, 1) : 1);
	}

	// Draws the image file of a blob span ("temp/<name>", in the temp folder) fitted in the box
	private void PrintImage(String File, float x, float y, float w, float h)
	{
		// Only the name after the last '/' is kept, and the file is read from the temp folder.
		PdfImage img = new MyImage().LoadServletImage(Parent.GetTempDir() + java.io.File.separator + File.substring(File.lastIndexOf('/') + 1));
		if (img == null)
			return;
		// One scale for both sides keeps the proportions: a 200x200 image in a 100x50 box gets s =
		// 0.25 and is drawn 50x50 at the box's top left.
		float s = Math.min(w / img.Width, h / img.Height);
		// The image is registered as a resource of the current page before the page draws it.
		Doc.AddToResource(Doc.CurrPage, "/XObject", "/Image" + img.ID, img);
		Gr.AddImage(x, PageHeight - y - img.Height * s, img, img.Width * s, img.Height * s, null);
	}

	private boolean IsStyle(int Idx)
	{
		// Index 0 and indexes past the end of the list count as no style.
		return Idx >= 1 && Idx < Parent.VisualStyleList.Size();
	}

	// Colors are 0x00BBGGRR
	private void SetColor(int c, boolean Fill)
	{
		// Example: 0x0000FF gives red 255, green 0, blue 0.
		if (Fill)
			Gr.SetFillColor(c & 255, (c >> 8) & 255, (c >> 16) & 255);
		else
			Gr.SetLineColor(c & 255, (c >> 8) & 255, (c >> 16) & 255);
	}

	private MyFont SpanFont(ARptSpan as)
	{
		MyFont f = IsStyle(as.VisAttrIdx) ? (MyFont) Parent.VisualStyleList.Font(as.VisAttrIdx, 1, as.FontMod) : DefFont;
		// Each font is added to the document before any text refers to it.
		Doc.AddFont(f.Font, f.Size);
		return f;
	}

	private float Width(String s, MyFont f)
	{
		// The font measures in physical units; dividing by the same factor brings the width back
		// to points.
		return f.GetStringWidth(s, this) / PHYS_PER_POINT;
	}

	/**
	 * Writes the spans' text in the box, word wrapped at the box width and aligned by Align
	 * (2 center, 3 right, else left); lines that do not fit in the box height are dropped.
	 */
	private void PrintText(ArrayList Spans, float x, float y, float w, float h, int Align)
	{
		ArrayList Lines = new ArrayList();
		ArrayList Line = new ArrayList();
		float LineW = 0;
		for (int i = 0; i < Spans.size(); i++)
		{
			ARptSpan as = (ARptSpan) Spans.get(i);
			MyFont f = SpanFont(as);
			// The span's own color comes first, then the style's color, then black.
			int Color = as.ForeColor >= 0 ? as.ForeColor : (IsStyle(as.VisAttrIdx) ? Parent.VisualStyleList.Color(as.VisAttrIdx, 1) : 0);
			// Limit -1 keeps trailing empty paragraphs, so a text ending in a newline still closes
			// its last line.
			String[] Paras = as.Text.split("\n", -1);
			for (int p = 0; p < Paras.length; p++)
			{
				if (p > 0)
				{
					Lines.add(Line);
					Line = new ArrayList();
					LineW = 0;
				}
				// The lookbehind splits after each space and keeps it on the word: "to be" gives
				// "to " and "be", so the measured widths include the spaces.
				String[] Words = Paras[p].replace("\r", "").split("(?<= )");
				for (int k = 0; k < Words.length; k++)
				{
					if (Words[k].length() == 0)
						continue;
					float ww = Width(Words[k], f);
					// A word wider than the box is never broken: it takes a line of its own.
					if (LineW + ww > w && !Line.isEmpty())
					{
						Lines.add(Line);
						Line = new ArrayList();
						LineW = 0;
					}
					// Negative colors are drawn black.
					Integer c = Integer.valueOf(Color < 0 ? 0 : Color);
					// Each run is {text, font, color, width}; merging compares fonts by identity,
					// so equal fonts from different lookups stay separate runs.
					Object[] Last = Line.isEmpty() ? null : (Object[]) Line.get(Line.size() - 1);
					// Words of the same font and color are written as one run
					if (Last != null && Last[1] == f && Last[2].equals(c))
					{
						Last[0] = (String) Last[0] + Words[k];
						Last[3] = Float.valueOf(((Float) Last[3]).floatValue() + ww);
					}
					else
						Line.add(new Object[] { Words[k], f, c, Float.valueOf(ww) });
					LineW += ww;
				}
			}
		}
		// The line in progress is always added, even when it is empty.
		Lines.add(Line);

		float ly = y;
		for (int i = 0; i < Lines.size(); i++)
		{
			Line = (ArrayList) Lines.get(i);
			float lh = 0, asc = 0;
			LineW = 0;
			for (int k = 0; k < Line.size(); k++)
			{
				Object[] r = (Object[]) Line.get(k);
				MyFont f = (MyFont) r[1];
				// Line height and ascent are the largest of the line's fonts, so mixed sizes share
				// one baseline.
				lh = Math.max(lh, f.Height);
				asc = Math.max(asc, f.Ascent);
				LineW += ((Float) r[3]).floatValue();
			}
			// There is half a point of tolerance; the first line that overflows the box ends the
			// drawing, so the remaining lines are dropped.
			if (ly + lh > y + h + 0.5f)
				break;
			float lx = x;
			// Example: w 100 and LineW 60 give an offset of 20 points when centered and 40 when
			// right aligned.
			if (Align == 2)
				lx += (w - LineW) / 2;
			else if (Align == 3)
				lx += w - LineW;
			// The baseline sits at the line's top plus the ascent, flipped into pdf coordinates.
			float Base = PageHeight - (ly + asc);
			for (int k = 0; k < Line.size(); k++)
			{
				Object[] r = (Object[]) Line.get(k);
				MyFont f = (MyFont) r[1];
				float ww = ((Float) r[3]).floatValue();
				SetColor(((Integer) r[2]).intValue(), true);
				// A letter or word spacing of -1 becomes 0, and a horizontal scale of 0 or less
				// becomes 100 percent.
				Gr.AddText((String) r[0], lx, Base, -1, f.Size, -1, f.Font.ID, false, false, -1.0, 100,
						f.LetterSpacing == -1 ? 0 : f.LetterSpacing, f.WordSpacing == -1 ? 0 : f.WordSpacing, f.HorizontalScale > 0 ? f.HorizontalScale : 100);
				if (f.Underline || f.StrikeOut)
				{
					SetColor(((Integer) r[2]).intValue(), false);
					Gr.SetLineWidth(f.Size / 20);
					// For a 10 point font the line is 0.5 thick and lies 1 point below the
					// baseline for an underline, or 2.5 above it for a strikeout; underline wins
					// when both are set.
					float ly2 = f.Underline ? Base - f.Size / 10 : Base + f.Size / 4;
					Gr.AddLine(lx, ly2, lx + ww, ly2);
				}
				lx += ww;
			}
			ly += lh;
		}
	}
}
