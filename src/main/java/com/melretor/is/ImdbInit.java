package com.melretor.is;

import java.io.Serializable;

import com.melretor.IMDBObj;

/**
 * Holds the in-memory database of an entry point (WebEntryPoint.IwImdb). A component appends its
 * tables to the database of its owner and then shares that database.
 */
public class ImdbInit implements Serializable
{
	public IMDBObj IMDB;

	public void AppendTo(ImdbInit Owner)
	{
		// Src is this component's database and Dest the owner's: this object ends up sharing the
		// owner's database, or keeps its own when the owner has none.
		IMDB = AppendTables(IMDB, Owner.IMDB);
	}

	public void AppendTo(com.melretor.svc.ImdbInit Owner)
	{
		IMDB = AppendTables(IMDB, Owner.IMDB);
	}

	/**
	 * Adds the tables of Src, with their fields, after the tables of Dest and returns Dest (Src
	 * when Dest is null). The component addresses its tables shifted by the number of tables
	 * Dest had (WebEntryPoint.IMDBOffset).
	 */
	static IMDBObj AppendTables(IMDBObj Src, IMDBObj Dest)
	{
		if (Dest == null)
			return Src;
		// Without the Src == Dest check, every added table would raise Src.NumTables() and the
		// loop would never end.
		if (Src == null || Src == Dest)
			return Dest;
		for (int t = 0; t < Src.NumTables(); t++)
		{
			// AddTable returns the new table's index in Dest, so the fields go under nt, not t.
			int nt = Dest.AddTable(Src.TblCode(t));
			for (int f = 0; f < Src.TblNumField(t); f++)
				Dest.AddField(nt, Src.FldCode(t, f), Src.GetFldDataType(t, f), Src.GetFldMaxLength(t, f), Src.GetFldScale(t, f));
		}
		return Dest;
	}
}
