package com.melretor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * An in-memory table: field definitions, the rows in a doubly linked list, one current row per
 * cursor (AttPos) and one modified flag per reader.
 */
final class IMDBTable implements Serializable
{
	/**
	 * Length of AttPos and Modified: cursor and reader indexes must stay from 0 to 31.
	 */
	static final int NUM_CURSORS = 32;

	String Code;
	int NumFields;
	ArrayList Fields = new ArrayList();			// IMDBFieldDef, by index
	LinkedList SortFields = new LinkedList();	// IMDBFieldDef, in sort order
	int NextBookMark;
	int NumRows;
	/**
	 * Not saved by default; readObject links the rows again, in saved order, with Append.
	 */
	transient IMDBTblRows First, Last;
	IMDBTblRows[] AttPos = new IMDBTblRows[NUM_CURSORS];	// null when the cursor is past the end
	boolean[] Modified = new boolean[NUM_CURSORS];

	IMDBTable(String code) {
		Code = code;
	}

	IMDBFieldDef Field(int Idx) {
		return (IMDBFieldDef)Fields.get(Idx);
	}

	void Append(IMDBTblRows r) {
		r.Prev = Last;
		r.Next = null;
		if (Last != null) Last.Next = r;
		else First = r;
		Last = r;
		NumRows++;
	}

	/**
	 * Removes the current row of cursor CurIdx; every cursor on it moves to the next row. Rows
	 * linked to it are deleted too.
	 */
	void Delete(int CurIdx) {
		IMDBTblRows r = AttPos[CurIdx];
		if (r == null) return;

		if (r.Prev != null) r.Prev.Next = r.Next;
		else First = r.Next;
		if (r.Next != null) r.Next.Prev = r.Prev;
		else Last = r.Prev;
		// Every cursor on the removed row moves to the next one; when it was the last row, they go
		// to Eof.
		for (int i = 0; i < AttPos.length; i++) if (AttPos[i] == r) AttPos[i] = r.Next;
		NumRows--;

		SetModified();
		r.DeleteLink();
	}

	void SetModified() {
		// All 32 flags are set, so every reader sees the change until it resets its own flag.
		Arrays.fill(Modified, true);
	}

	// The rows are written one after the other: following Next row by row would nest one call
	// per row and overflow the stack on a table of a few thousand rows.
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The rows follow the default fields in the stream; readObject reads them back in the same
		// order.
		for (IMDBTblRows r = First; r != null; r = r.Next) out.writeObject(r);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// NumRows comes back from the default fields and gives the number of rows to read. It is
		// set to 0 because Append counts them again.
		int n = NumRows;
		NumRows = 0;
		// One stream keeps shared references, so AttPos, read with the default fields, points to
		// these same row objects.
		for (int i = 0; i < n; i++) Append((IMDBTblRows)in.readObject());
	}
}
