/*
 * Builds an in-memory table in the constructor, with three cities in two string columns, then
 * gives every session the role "user" and shows form 1. CreateFormByIndex turns that index into a
 * CitiesForm, whose single panel reads the table through one PQuery and shows both columns as
 * fields in frame 1.
 */
package com.melretor.example;

import com.melretor.IDVariant;
import com.melretor.is.AFrame;
import com.melretor.is.IDPanel;
import com.melretor.is.PField;
import com.melretor.is.PQuery;
import com.melretor.is.Roles;
import com.melretor.is.WebEntryPoint;
import com.melretor.is.WebForm;

/**
 * The example application that web.xml starts: each session opens one form, "Cities", whose panel
 * shows an in-memory table of cities.
 */
public class ExampleApp extends WebEntryPoint
{
	public static final int FRM_CITIES = 1;
	public int TBL_CITIES;

	public ExampleApp()
	{
		set_Caption(new IDVariant("Example"));
		// The table index is kept in a field because CitiesForm reads it from the application to
		// bind its query and its field codes.
		TBL_CITIES = IMDB.AddTable("CITIES");
		IMDB.AddField(TBL_CITIES, "NAME", IDVariant.STRING, 50, 0);
		IMDB.AddField(TBL_CITIES, "COUNTRY", IDVariant.STRING, 50, 0);
		String[][] rows = { { "Rome", "Italy" }, { "Paris", "France" }, { "Lisbon", "Portugal" } };
		for (int i = 0; i < rows.length; i++) {
			IMDB.TblAddNew(TBL_CITIES, 0);
			// Column 0 is NAME and column 1 is COUNTRY, in the order the fields were added.
			IMDB.set_Value(TBL_CITIES, 0, 0, new IDVariant(rows[i][0]));
			IMDB.set_Value(TBL_CITIES, 1, 0, new IDVariant(rows[i][1]));
		}
		// No login: every session has the role "user"
		RolObj = new Roles(this);
		set_UserRole(new IDVariant("user"));
		Show(FRM_CITIES, 0);
	}

	public String GetAppLanguage()
	{
		return "ENG";
	}

	public WebForm CreateFormByIndex(int FormIdx)
	{
		return FormIdx == FRM_CITIES ? new CitiesForm(this) : null;
	}

	/**
	 * One frame: a panel listing the CITIES table.
	 */
	public static class CitiesForm extends WebForm
	{
		public CitiesForm(ExampleApp w)
		{
			InitMainFrm(w);
			FormIdx = FRM_CITIES;
			set_Caption(new IDVariant("Cities"));
			IDPanel p = new IDPanel();
			p.Parent = this;
			p.FrIndex = 1;
			p.Caption = "Cities";
			PQuery q = new PQuery(p);
			q.IMDB = IMDB;
			q.IMDBTbl = w.TBL_CITIES;
			p.Queries = new PQuery[] { q };
			String[] caps = { "Name", "Country" };
			p.Fields = new PField[caps.length];
			// Field i shows query column i and takes the code of table field i, so caps must
			// follow the table's column order.
			for (int i = 0; i < caps.length; i++) {
				PField f = new PField(p, i);
				f.Code = IMDB.FldCode(w.TBL_CITIES, i);
				f.Caption = caps[i];
				f.Query = q;
				f.Column = i;
				p.Fields[i] = f;
			}
			// The frame goes in slot 1 to match the panel's FrIndex, and slot 0 stays null.
			Frames = new AFrame[2];
			Frames[1] = new AFrame();
			Frames[1].Caption = "Cities";
			Frames[1].Content = p;
		}
	}
}
