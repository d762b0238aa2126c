package com.melretor.idre;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A report of a book: its data set (DSE), its groups and its sections. ParentBox is the box of
 * the report that holds it when it is a sub-report.
 */
public class CReport implements Serializable
{
	public CBook Parent;
	public CRptBox ParentBox = null;
	public int ReportID;
	public boolean Freezed = false;
	public String Name;
	public String WhereClause = "";
	CDSEBase DSE = null;
	ArrayList Sections = new ArrayList();

	CReport(CBook vParent, int vReportID, String vName)
	{
		Parent = vParent;
		ReportID = vReportID;
		Name = vName;
	}

	// Reads the records of the in-memory database table Table
	public void SetIMDBSource(int Table)
	{
		CDSEIMDB d = new CDSEIMDB();
		d.Parent = this;
		d.IMDBTable = Table;
		// This replaces any earlier data set, and the groups added to that data set go with it.
		DSE = d;
	}

	// Reads the rows of query SQL on the application's database DBName, filtered by WhereClause
	public void SetDBSource(String DBName, String SQL)
	{
		CDSEDB d = new CDSEDB();
		d.Parent = this;
		d.DBName = DBName;
		d.SQL = SQL;
		DSE = d;
	}

	// Groups the records by a field (groups are nested in the order they are added); -1 if the
	// data set has no such field
	public int AddGroup(String FieldName)
	{
		// Field indexes are taken to start at 1, so any lower value means there is no such field.
		// A report without a data set can take no group.
		if (DSE == null || DSE.GetFldIdx(FieldName) < 1)
			return -1;
		DSE.OrderGroups();
		return DSE.AddGroup(FieldName);
	}

	public CRptSection AddSection(int Type, int GroupLevel, float Height)
	{
		// Sections are kept in the order they are added.
		CRptSection s = new CRptSection(this, Type, GroupLevel, Height);
		Sections.add(s);
		return s;
	}
}
