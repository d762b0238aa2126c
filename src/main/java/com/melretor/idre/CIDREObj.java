package com.melretor.idre;

import com.melretor.IDVariant;
import com.melretor.is.OBook;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The report object of a form's book frame (Parent): it owns the book definition (Book) and
 * prints it to a pdf file.
 */
public class CIDREObj implements Serializable
{
	public OBook Parent;
	public CBook Book;
	public String iGuid = "";

	private String iOutputFileName = "";
	private String iWebFileName = "";
	// Boxes and spans of the last print, looked up by the client's ids
	ArrayList Boxes = new ArrayList();
	/**
	 * The position in these lists is the n of the client's ids. Both lists are cleared at each
	 * print, so an old id finds whatever now sits at n.
	 */
	ArrayList SpanInst = new ArrayList();

	public CIDREObj(OBook vParent)
	{
		Parent = vParent;
		Book = new CBook(this);
	}

	// Prepares the book for the web: the HTML print engine
	public void InitHTML()
	{
		Book.PE = new CPEHTML(Book);
	}

	public String GetName()
	{
		return Book.Name;
	}

	public String GetRTCGuid(int Idx)
	{
		return iGuid;
	}

	public String GetObjName(int ReportID)
	{
		// A report ID outside Reports gives "".
		return (ReportID >= 0 && ReportID < Book.Reports.size()) ? ((CReport) Book.Reports.get(ReportID)).Name : "";
	}

	// Reports keep the ID they were given when loaded
	public int GetNewID2OldID(int ReportID)
	{
		return ReportID;
	}

	/**
	 * Called before a report reads its IMDB table (tID); the application fills its tables before
	 * printing, so no event is raised here.
	 */
	public void Fire_OnIMDBUpdate(int tID)
	{
	}

	/**
	 * Sets the where clause of report ReportIdx (-1 = every report): it filters the query of a
	 * database data set; IMDB data sets take all the rows of their table.
	 */
	public void SetReportWhereClause(int ReportIdx, String WhereClause)
	{
		// The index i is the report ID, since AddReport gives each report its position.
		for (int i = 0; i < Book.Reports.size(); i++)
			if (ReportIdx == -1 || ReportIdx == i)
				((CReport) Book.Reports.get(i)).WhereClause = WhereClause;
	}

	// 3 = pdf file; the book is always printed as a pdf file
	public void set_PrintDestination(int Dest)
	{
	}

	/**
	 * Prints pages FromPage..ToPage (-1 = to the end) in a new pdf file of the temp folder,
	 * registered as a temp file of the session.
	 */
	public void PrintBook(int FromPage, int ToPage)
	{
		String Dir = Book.GetTempDir();
		String FileName;
		do
		{
			// Random names are drawn until one is not yet in the temp folder.
			FileName = "RPT" + (int) (Math.random() * Integer.MAX_VALUE) + ".pdf";
		} while (new File(Dir + File.separator + FileName).exists());
		Boxes.clear();
		SpanInst.clear();
		// A fresh engine prints whatever PE was set (the HTML one after InitHTML), and finally
		// puts the old one back even when the print throws.
		CPEBase OldPE = Book.PE;
		CPEBase pe = new CPEBase(Book);
		Book.PE = pe;
		try
		{
			pe.PrintPDF(Dir + File.separator + FileName, FromPage, ToPage);
			// The names are set only after the file is written. On failure both are "", while
			// Boxes and SpanInst keep what was laid out.
			iOutputFileName = Dir + File.separator + FileName;
			iWebFileName = "temp/" + FileName;
			Book.AddToTempFiles(iOutputFileName);
		}
		catch (Exception e)
		{
			iOutputFileName = "";
			iWebFileName = "";
			if (Book.DTTObj != null)
				Book.DTTObj.AddException(iGuid, "CIDREObj.PrintBook", "Can't print the book", e);
		}
		finally
		{
			Book.PE = OldPE;
		}
	}

	// Full path of the last printed file ("" if the print failed)
	public String OutputFileName()
	{
		return iOutputFileName;
	}

	// The last printed file as a url relative to the application
	public String GetWebFileName()
	{
		return iWebFileName;
	}

	// Adds an item to the value list of span SpanIdx: the span shows Name for Value
	public void SetSpanValueListItem(int SpanIdx, String Name, String Description, IDVariant Value, String ToolTip, String Image, int VisIdx)
	{
		// A span index outside Book.Spans is ignored.
		if (SpanIdx < 0 || SpanIdx >= Book.Spans.size())
			return;
		CRptSpanValItem it = new CRptSpanValItem();
		it.Name = Name;
		it.Description = Description;
		it.Value = Value;
		((CRptSpan) Book.Spans.get(SpanIdx)).ValueList.add(it);
	}

	// Ids are "box:<n>:<frame>" and "spn:<n>:<frame>", n the index in the last print
	private static Object FindInst(ArrayList List, String ID)
	{
		// "box:3:1", "box:3" and plain "3" all give 3. The prefix is not checked, and a non-number
		// gives null.
		int p1 = ID.indexOf(':');
		int p2 = ID.indexOf(':', p1 + 1);
		try
		{
			int n = Integer.parseInt(p2 == -1 ? ID.substring(p1 + 1) : ID.substring(p1 + 1, p2));
			return (n >= 0 && n < List.size()) ? List.get(n) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public ARptBox RD3FindBox(String BoxID)
	{
		return (ARptBox) FindInst(Boxes, BoxID);
	}

	public ARptSpan RD3FindSpan(String SpanID)
	{
		return (ARptSpan) FindInst(SpanInst, SpanID);
	}
}
