/*
 * Holds one row of an in-memory table: its field values, a bookmark from the table's counter, and
 * two-way links to rows of other tables. Rows order themselves by the table's SortFields, or by
 * bookmark when none are set. Deleting a row cascades through DeleteLink to every row that links
 * to it, and each of those is removed through its own table's AttPos[0] slot.
 */
package com.melretor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

final class IMDBTblRows implements Comparable, Serializable
{
	IMDBTable pTable;
	IMDBFldValue[] Values;
	int RowBookMark;
	transient IMDBTblRows Prev, Next;	// not written: IMDBTable writes its rows in order and links them again
	/**
	 * Rows this row links to; each of them lists this row in its LinkFromRows, so the two lists
	 * must be changed together.
	 */
	LinkedList LinkToRows  = new LinkedList();
	LinkedList LinkFromRows = new LinkedList();

	IMDBTblRows(IMDBTable parent) {
	    pTable = parent;

		Values = new IMDBFldValue[parent.NumFields];
		for (int i = 0; i < Values.length; i++) Values[i] = new IMDBFldValue();

		// Post-increment gives each row of a table a distinct bookmark, rising in creation order.
		RowBookMark = parent.NextBookMark++;
	}

	public int compareTo(Object v) {
		IMDBTblRows r = (IMDBTblRows) v;

		if (pTable.SortFields.size() == 0) {
			if (RowBookMark == r.RowBookMark) return 0;
			else if (RowBookMark > r.RowBookMark) return 1;
			else return -1;
		}

		for(ListIterator i = pTable.SortFields.listIterator(0); i.hasNext();) {
			IMDBFieldDef fd = (IMDBFieldDef)i.next();

			// The first sort field that differs decides the order, and a descending field negates
			// the result, so ascending 3 against 5 gives -1 and descending gives 1.
			if (!Values[fd.Index].equals(r.Values[fd.Index])) {
				int m = Values[fd.Index].compareTo(r.Values[fd.Index]);
				return fd.SortAsc ? m : -m;
			}
		}

		return 0;
	}

	/**
	 * True when the rows tie on every sort field, or have the same bookmark when there are none.
	 */
	boolean equals(IMDBTblRows r) {
		return compareTo(r) == 0;
	}

	boolean LinkRow(IMDBTable TblFrom, int CurIdxFrom) {
		// An empty slot in the source table's AttPos links nothing and returns false.
		if (TblFrom.AttPos[CurIdxFrom] == null) return false;

		IMDBTblRows RowFrom = TblFrom.AttPos[CurIdxFrom];
		LinkToRows.add(RowFrom);
		RowFrom.LinkFromRows.add(this);
		return true;
	}

	void DeleteLink() {
		ListIterator it = LinkToRows.listIterator(0);

		while (it.hasNext()) ((IMDBTblRows)it.next()).LinkFromRows.remove(this);

		// A copy is walked because LinkFromRows may change while the linking rows are deleted.
		LinkedList l = new LinkedList(LinkFromRows);

		it = l.listIterator(0);
		while (it.hasNext()) ((IMDBTblRows)it.next()).AutoDelete();
	}

	void SynchronizeRows(int SrcCurIdx) {
		ListIterator it = LinkToRows.listIterator(0);

		while (it.hasNext()) {
			IMDBTblRows r = (IMDBTblRows)it.next();
			// Makes each linked row the current row of its own table at slot SrcCurIdx.
			r.pTable.AttPos[SrcCurIdx] = r;
		}
	}

	void AutoDelete() {
		// Overwrites whatever row the table held in AttPos[0], since Delete removes the row found
		// in that slot.
		pTable.AttPos[0] = this;
		pTable.Delete(0);
	}

	boolean LinkField(int FldIdxTo, IMDBTable TblFrom, int FldIdxFrom, int CurIdxFrom) {
		if (TblFrom.AttPos[CurIdxFrom] == null) return false;

		IMDBTblRows RowFrom = TblFrom.AttPos[CurIdxFrom];
		Values[FldIdxTo].LinkTo(RowFrom.Values[FldIdxFrom]);

		return true;
	}

	void SetModified() {
		pTable.SetModified();
	}

	void SetPRows() {
		for (int i = 0; i < Values.length; i++) Values[i].pRow = this;
	}
}
