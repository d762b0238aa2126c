package com.melretor.idre;

import com.melretor.DTTEngine;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The definition of a book: master pages, reports and visual styles, with the services of the
 * application that prints it (MainFrm, its IMDB and DTT).
 */
public class CBook implements Serializable
{
	public CIDREObj Parent;
	public CPEBase PE = null;
	public VisAttrList VisualStyleList;
	public IMDBObj IMDB = null;
	public DTTEngine DTTObj = null;
	public IWebEntryPoint MainFrm = null;
	// Percent added to character widths by the HTML engine
	public int HtmlFontHStretch = 0;
	public String Name = "";

	/**
	 * Pages print in list order, and each one repeats while its report fills it.
	 */
	ArrayList Pages = new ArrayList();
	ArrayList Reports = new ArrayList();
	ArrayList Spans = new ArrayList();

	public CBook(CIDREObj vParent)
	{
		Parent = vParent;
		VisualStyleList = new VisAttrList();
		VisualStyleList.Parent = this;
	}

	public CRptPage AddPage(float Width, float Height)
	{
		CRptPage p = new CRptPage(this, Width, Height);
		Pages.add(p);
		return p;
	}

	public CReport AddReport(String ReportName)
	{
		// A report's ID is its index in Reports, and GetObjName and SetReportWhereClause depend on
		// that.
		CReport r = new CReport(this, Reports.size(), ReportName);
		Reports.add(r);
		return r;
	}

	// Folder of the files made for the session (the application's temp path)
	public String GetTempDir()
	{
		String t = (MainFrm != null) ? MainFrm.TempPath() : null;
		// A missing or empty temp path falls back to the JVM temp folder.
		if (t == null || t.length() == 0)
			t = System.getProperty("java.io.tmpdir");
		return t;
	}

	// Registers a file to be deleted at the end of the session
	public void AddToTempFiles(String FileName)
	{
		// Without MainFrm the file is not registered anywhere.
		if (MainFrm != null)
			MainFrm.AddTempFile(FileName);
	}
}
