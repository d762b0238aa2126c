package com.melretor.idre;

import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of the group tree of a data set: the records Start..End (1-based) that share the values
 * of the group fields up to Level. The root (Level -1) holds all the records; its children split
 * them where the field of group 0 changes value, and so on.
 */
public class CDSEGroup implements Serializable
{
	int Level = -1;
	int Start = 1;
	int End = 0;
	ArrayList Children = new ArrayList();
	CDSEBase DSE = null;

	/**
	 * Builds the subgroups of this group. The records must be ordered by the group fields; the
	 * data set cursor is restored afterwards.
	 */
	public void AddGroup(int GroupLevel, CDSEBase vDSE)
	{
		Level = GroupLevel;
		DSE = vDSE;
		if (Level == -1)
		{
			Start = 1;
			// Only the root takes its range from the data set; children get theirs from the split
			// above.
			End = DSE.GetNumRecords();
		}
		int Sub = Level + 1;
		if (Sub >= DSE.GroupArray.size())
			return;
		int Fld = (Integer) DSE.GroupArray.get(Sub);
		// A group field index below 1 stops the split at this level.
		if (Fld < 1)
			return;
		int SavePos = DSE.GetCurrentPosition();
		CDSEGroup g = null;
		IDVariant Prev = null;
		for (int r = Start; r <= End; r++)
		{
			DSE.SetCurrentPosition(r);
			IDVariant v = new IDVariant();
			DSE.GetFieldValue(v, Fld);
			// A new child starts at every change from the previous record. Values A, A, B, A give
			// groups 1-2, 3-3 and 4-4, so unsorted records split one value.
			if (g == null || !v.equals(Prev))
			{
				g = new CDSEGroup();
				g.Start = r;
				Children.add(g);
			}
			g.End = r;
			Prev = v;
		}
		for (int i = 0; i < Children.size(); i++)
			((CDSEGroup) Children.get(i)).AddGroup(Sub, DSE);
		DSE.SetCurrentPosition(SavePos);
	}

	// Returns the group of level GroupLevel that holds record RecIdx
	private CDSEGroup Find(int RecIdx, int GroupLevel)
	{
		if (RecIdx < Start || RecIdx > End)
			return null;
		if (Level == GroupLevel)
			return this;
		for (int i = 0; i < Children.size(); i++)
		{
			CDSEGroup g = ((CDSEGroup) Children.get(i)).Find(RecIdx, GroupLevel);
			if (g != null)
				return g;
		}
		return null;
	}

	/**
	 * True if RecIdx is the first (header) or the last (footer) record of its group of level
	 * GroupLevel.
	 */
	public boolean IsMyGroupTime(int RecIdx, boolean flGroupHeader, int GroupLevel)
	{
		CDSEGroup g = Find(RecIdx, GroupLevel);
		if (g == null)
			return false;
		// In a group 3..5, record 3 is header time and 5 footer time; a one-record group is both.
		return flGroupHeader ? g.Start == RecIdx : g.End == RecIdx;
	}

	/**
	 * Aggregate over the group of level GroupLevel holding RecIdx. FunctType: 0 record number in
	 * the group, 1 count, 2 sum, 3 average, 4 minimum, 5 maximum of FieldName.
	 */
	public void GetAggrFunct(int RecIdx, int FunctType, int GroupLevel, String FieldName, IDVariant RetVal)
	{
		CDSEGroup g = Find(RecIdx, GroupLevel);
		// With no such group, RetVal keeps its value.
		if (g == null)
			return;
		if (FunctType == 0)
		{
			// Record 4 in a group starting at 3 is number 2.
			RetVal.set(new IDVariant(RecIdx - g.Start + 1));
			return;
		}
		if (FunctType == 1)
		{
			RetVal.set(new IDVariant(g.End - g.Start + 1));
			return;
		}
		int Fld = DSE.GetFldIdx(FieldName);
		int SavePos = DSE.GetCurrentPosition();
		double Sum = 0;
		IDVariant Res = null;
		for (int r = g.Start; r <= g.End; r++)
		{
			DSE.SetCurrentPosition(r);
			IDVariant v = new IDVariant();
			DSE.GetFieldValue(v, Fld);
			Sum += v.dblValue();
			// Res keeps the first value unless a lower one (type 4) or higher one (type 5) comes.
			// Any FunctType above 5 returns the first value.
			if (Res == null || (FunctType == 4 && v.compareTo(Res) < 0) || (FunctType == 5 && v.compareTo(Res) > 0))
				Res = v;
		}
		DSE.SetCurrentPosition(SavePos);
		if (FunctType == 2)
			RetVal.set(new IDVariant(Sum));
		else if (FunctType == 3)
			RetVal.set(new IDVariant(Sum / (g.End - g.Start + 1)));
		else if (Res != null)
			RetVal.set(Res);
	}
}
