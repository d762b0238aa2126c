package com.melretor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The in-memory database: tables of typed fields, addressed by index. Each table has one current
 * row per cursor index (CurIdx, 0 to 31; reports use 10) and one modified flag per reader index
 * (1 is the user interface).
 */
public class IMDBObj implements Serializable
{
	private final ArrayList Tables = new ArrayList();	// IMDBTable, by index

	private IMDBTable Tbl(int Tbl) {
		return (IMDBTable)Tables.get(Tbl);
	}

	// ------------------------------------------------------------------ definition

	/** @return the index of the new table. */
	public int AddTable(String Code) {
		Tables.add(new IMDBTable(Code));
		return Tables.size() - 1;
	}

	/** @return the index of the new field in table Tbl. */
	public int AddField(int Tbl, String Code, int DataType, int MaxLength, int Scale) {
		IMDBTable t = Tbl(Tbl);
		t.Fields.add(new IMDBFieldDef(Code, t.NumFields, DataType, MaxLength, Scale));
		// The new field's index is the count before the increment: the first field is 0, the next
		// 1.
		return t.NumFields++;
	}

	// ------------------------------------------------------------------ tables and fields

	public int NumTables() {
		return Tables.size();
	}

	/** @return the index of the table with this code, or -1. */
	public int TblByCode(String Code) {
		// Codes are matched ignoring case; when two tables share a code, the first one is
		// returned.
		for (int i = 0; i < Tables.size(); i++)
			if (Tbl(i).Code.equalsIgnoreCase(Code)) return i;
		return -1;
	}

	public String TblCode(int Tbl) {
		return Tbl(Tbl).Code;
	}

	/** @return the index of the field with this code in table Tbl, or -1. */
	public int FldByCode(int Tbl, String Code) {
		IMDBTable t = Tbl(Tbl);
		for (int i = 0; i < t.NumFields; i++)
			if (t.Field(i).Code.equalsIgnoreCase(Code)) return i;
		return -1;
	}

	public String FldCode(int Tbl, int Fld) {
		return Tbl(Tbl).Field(Fld).Code;
	}

	public int GetFldDataType(int Tbl, int Fld) {
		return Tbl(Tbl).Field(Fld).DataType;
	}

	public int GetFldMaxLength(int Tbl, int Fld) {
		return Tbl(Tbl).Field(Fld).MaxLength;
	}

	public int GetFldScale(int Tbl, int Fld) {
		return Tbl(Tbl).Field(Fld).Scale;
	}

	public int TblNumField(int Tbl) {
		return Tbl(Tbl).NumFields;
	}

	public int TblNumRows(int Tbl) {
		return Tbl(Tbl).NumRows;
	}

	// ------------------------------------------------------------------ rows and values

	/** Appends an empty row to table Tbl and makes it the current row of cursor CurIdx. */
	public void TblAddNew(int Tbl, int CurIdx) {
		IMDBTable t = Tbl(Tbl);
		IMDBTblRows r = new IMDBTblRows(t);
		r.SetPRows();
		t.Append(r);
		// Only cursor CurIdx moves to the new row; the other cursors stay where they are.
		t.AttPos[CurIdx] = r;
		t.SetModified();
	}

	/** Deletes the current row of cursor CurIdx, and the rows linked to it. */
	public void TblDelete(int Tbl, int CurIdx) {
		Tbl(Tbl).Delete(CurIdx);
	}

	/** @return the value of field Fld in the current row of cursor CurIdx; NULL past the end. */
	public IDVariant Value(int Tbl, int Fld, int CurIdx) {
		IMDBTblRows r = Tbl(Tbl).AttPos[CurIdx];
		if (r == null) return new IDVariant();
		// A copy is returned, so changing it does not change the table.
		return new IDVariant(r.Values[Fld].Get());
	}

	/** Stores a copy of v in field Fld of the current row of cursor CurIdx; nothing past the end. */
	public void set_Value(int Tbl, int Fld, int CurIdx, IDVariant v) {
		IMDBTblRows r = Tbl(Tbl).AttPos[CurIdx];
		// A copy is stored, so later changes to v do not reach the table.
		if (r != null) r.Values[Fld].Set(new IDVariant(v));
	}

	// ------------------------------------------------------------------ cursors

	private void MoveTo(IMDBTable t, int CurIdx, IMDBTblRows r) {
		t.AttPos[CurIdx] = r;
		if (r != null) r.SynchronizeRows(CurIdx);
	}

	public void TblMoveFirst(int Tbl, int CurIdx) {
		IMDBTable t = Tbl(Tbl);
		// On an empty table First and Last are null, so the cursor lands at Eof.
		MoveTo(t, CurIdx, t.First);
	}

	public void TblMoveLast(int Tbl, int CurIdx) {
		IMDBTable t = Tbl(Tbl);
		MoveTo(t, CurIdx, t.Last);
	}

	/** Past the last row the cursor is at Eof and stays there. */
	public void TblMoveNext(int Tbl, int CurIdx) {
		IMDBTable t = Tbl(Tbl);
		// At Eof the cursor does not move, so calling this again never wraps to the first row.
		if (t.AttPos[CurIdx] != null) MoveTo(t, CurIdx, t.AttPos[CurIdx].Next);
	}

	/** Before the first row the cursor is at Eof and stays there. */
	public void TblMovePrev(int Tbl, int CurIdx) {
		IMDBTable t = Tbl(Tbl);
		if (t.AttPos[CurIdx] != null) MoveTo(t, CurIdx, t.AttPos[CurIdx].Prev);
	}

	public boolean Eof(int Tbl, int CurIdx) {
		return Tbl(Tbl).AttPos[CurIdx] == null;
	}

	// ------------------------------------------------------------------ sort

	/** Clears the sort fields; sorting with none restores the order the rows were added in. */
	public void TblInitSort(int Tbl) {
		Tbl(Tbl).SortFields.clear();
	}

	public void TblSortBy(int Tbl, int Fld, boolean Asc) {
		IMDBTable t = Tbl(Tbl);
		IMDBFieldDef fd = t.Field(Fld);
		// The direction is stored on the field itself: a field added twice sorts in the last
		// direction given, in both places.
		fd.SortAsc = Asc;
		t.SortFields.add(fd);
	}

	/** Reorders the rows by the sort fields; cursors stay on their rows. */
	public void TblStartSort(int Tbl) {
		IMDBTable t = Tbl(Tbl);
		// NumRows must equal the number of linked rows; the array is sized by it.
		IMDBTblRows[] a = new IMDBTblRows[t.NumRows];
		int n = 0;
		for (IMDBTblRows r = t.First; r != null; r = r.Next) a[n++] = r;
		// Arrays.sort on objects is stable, so rows equal on every sort field keep their current
		// order.
		Arrays.sort(a);

		// Append sets Prev and Next again and counts NumRows again; AttPos still holds the same
		// row objects, so cursors keep their rows.
		t.First = t.Last = null;
		t.NumRows = 0;
		for (int i = 0; i < a.length; i++) t.Append(a[i]);
	}

	// ------------------------------------------------------------------ modified flags

	/** @return true when table Tbl changed since reader Idx last reset its flag. */
	public boolean TblModified(int Tbl, int Idx) {
		// Idx runs from 0 to 31, the length of Modified.
		return Tbl(Tbl).Modified[Idx];
	}

	/** @return true when any table changed since reader Idx last reset its flag. */
	public boolean IsModified(int Idx) {
		for (int i = 0; i < Tables.size(); i++)
			if (Tbl(i).Modified[Idx]) return true;
		return false;
	}

	public void ResetModified(int Idx) {
		for (int i = 0; i < Tables.size(); i++) Tbl(i).Modified[Idx] = false;
	}

	/**
	 * Called after the session is read back: sets again the row of every value, which is not
	 * saved, and marks every table modified so that every reader shows the data again.
	 */
	public void Reset() {
		for (int i = 0; i < Tables.size(); i++) {
			IMDBTable t = Tbl(i);
			// pRow is transient, so each value must get its row back before writes can mark the
			// row modified.
			for (IMDBTblRows r = t.First; r != null; r = r.Next) r.SetPRows();
			t.SetModified();
		}
	}
}
