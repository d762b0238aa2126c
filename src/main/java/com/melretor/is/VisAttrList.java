package com.melretor.is;

import com.melretor.XMLNode;

import java.io.Serializable;

/**
 * The application's visual styles, indexed from 1 (slot 0 is unused). The per-index getters and
 * setters reach the VisAttrObj at that index. A component's list is merged into its owner's with
 * SynchTo, after which GetTrueIdx maps the component's indexes to the owner's.
 */
public class VisAttrList implements Serializable {
	/**
	 * Slot 0 is never read by GetVS, SynchTo or RD3RenderDifferences; styles start at index 1.
	 */
	public VisAttrObj[] iVisAttrObj = new VisAttrObj[0];
	/**
	 * Null until SynchTo runs, so GetTrueIdx returns indexes unchanged for a list that was never
	 * merged.
	 */
	private int[] TrueIdx = null;

	public int Size() {
		return iVisAttrObj.length;
	}

	/**
	 * Resizes the list, keeping the styles that fit. New slots get empty styles with their Index set.
	 */
	public void set_Size(int Value) {
		// A smaller Value drops the styles past it. A negative Value throws
		// NegativeArraySizeException before the list changes.
		VisAttrObj[] a = new VisAttrObj[Value];
		for (int i = 0; i < Value; i++) {
			// Kept styles stay the same objects, with their Index unchanged.
			if (i < iVisAttrObj.length) a[i] = iVisAttrObj[i];
			else {
				// Growing from empty also fills slot 0, with an empty style whose Index is 0.
				a[i] = new VisAttrObj();
				a[i].Index = i;
			}
		}
		iVisAttrObj = a;
	}

	public VisAttrObj VisualAttribute(int IndVA) {
		return iVisAttrObj[IndVA];
	}

	public void set_VisualAttribute(int IndVA, VisAttrObj Value) {
		iVisAttrObj[IndVA] = Value;
		// Index always follows the last slot an object was put in. If one object sits in two
		// slots, its Index names only the later one.
		if (Value != null) Value.Index = IndVA;
	}

	public VisAttrObj Derived(int IndVA) {
		return iVisAttrObj[IndVA].Derived();
	}

	public void set_Derived(int IndVA, VisAttrObj Value) {
		iVisAttrObj[IndVA].set_Derived(Value);
	}

	public int Alignment(int IndVA, int Index) {
		return iVisAttrObj[IndVA].Alignment(Index);
	}

	public void set_Alignment(int IndVA, int Index, int Value) {
		iVisAttrObj[IndVA].set_Alignment(Index, Value);
	}

	public int ControlType(int IndVA) {
		return iVisAttrObj[IndVA].ControlType();
	}

	public void set_ControlType(int IndVA, int Value) {
		iVisAttrObj[IndVA].set_ControlType(Value);
	}

	public String Mask(int IndVA) {
		return iVisAttrObj[IndVA].Mask();
	}

	public void set_Mask(int IndVA, String Value) {
		iVisAttrObj[IndVA].set_Mask(Value);
	}

	public int RowOffset(int IndVA) {
		return iVisAttrObj[IndVA].RowOffset();
	}

	public void set_RowOffset(int IndVA, int Value) {
		iVisAttrObj[IndVA].set_RowOffset(Value);
	}

	public int BorderType(int IndVA, int Index) {
		return iVisAttrObj[IndVA].BorderType(Index);
	}

	public void set_BorderType(int IndVA, int Index, int Value) {
		iVisAttrObj[IndVA].set_BorderType(Index, Value);
	}

	public int Color(int IndVA, int Index) {
		return iVisAttrObj[IndVA].Color(Index);
	}

	public void set_Color(int IndVA, int Index, int Value) {
		iVisAttrObj[IndVA].set_Color(Index, Value);
	}

	public int GradCol(int IndVA, int Index) {
		return iVisAttrObj[IndVA].GradCol(Index);
	}

	public void set_GradCol(int IndVA, int Index, int Value) {
		iVisAttrObj[IndVA].set_GradCol(Index, Value);
	}

	public int GradDir(int IndVA, int Index) {
		return iVisAttrObj[IndVA].GradDir(Index);
	}

	public void set_GradDir(int IndVA, int Index, int Value) {
		iVisAttrObj[IndVA].set_GradDir(Index, Value);
	}

	public int Opacity(int IndVA, int Index) {
		return iVisAttrObj[IndVA].Opacity(Index);
	}

	public void set_Opacity(int IndVA, int Index, int Value) {
		iVisAttrObj[IndVA].set_Opacity(Index, Value);
	}

	public String Font(int IndVA, int Index) {
		return iVisAttrObj[IndVA].Font(Index);
	}

	public void set_Font(int IndVA, int Index, String Value) {
		iVisAttrObj[IndVA].set_Font(Index, Value);
	}

	public int Flags(int IndVA) {
		return iVisAttrObj[IndVA].Flags();
	}

	public void set_Flags(int IndVA, int Value) {
		iVisAttrObj[IndVA].set_Flags(Value);
	}

	public int CBorColor(int IndVA, int Index) {
		return iVisAttrObj[IndVA].CBorColor(Index);
	}

	public void set_CBorColor(int IndVA, int Index, int Value) {
		iVisAttrObj[IndVA].set_CBorColor(Index, Value);
	}

	public int CBorWidth(int IndVA, int Index) {
		return iVisAttrObj[IndVA].CBorWidth(Index);
	}

	public void set_CBorWidth(int IndVA, int Index, int Value) {
		iVisAttrObj[IndVA].set_CBorWidth(Index, Value);
	}

	public int CBorPadding(int IndVA, int Index) {
		return iVisAttrObj[IndVA].CBorPadding(Index);
	}

	public void set_CBorPadding(int IndVA, int Index, int Value) {
		iVisAttrObj[IndVA].set_CBorPadding(Index, Value);
	}

	public int CBorType(int IndVA, int Index) {
		return iVisAttrObj[IndVA].CBorType(Index);
	}

	public void set_CBorType(int IndVA, int Index, int Value) {
		iVisAttrObj[IndVA].set_CBorType(Index, Value);
	}

	public int LetterSpacing(int IndVA) {
		return iVisAttrObj[IndVA].LetterSpacing();
	}

	public int WordSpacing(int IndVA) {
		return iVisAttrObj[IndVA].WordSpacing();
	}

	public int HorizontalScale(int IndVA) {
		return iVisAttrObj[IndVA].HorizontalScale();
	}

	/**
	 * Index of the style with the given guid, or -1 when there is none.
	 */
	public int GetVS(String Guid) {
		// A style without a guid is never found here, so SynchTo can only share it by identity.
		// With duplicate guids the lowest index wins.
		if (Guid == null || Guid.length() == 0) return -1;
		for (int i = 1; i < iVisAttrObj.length; i++)
			if (iVisAttrObj[i] != null && Guid.equals(iVisAttrObj[i].iGuid)) return i;
		return -1;
	}

	/**
	 * The owner's index of a style index of this list once SynchTo has merged it, else idx itself.
	 */
	public int GetTrueIdx(int idx) {
		// Out-of-range indexes pass through unchanged. Slot 0 maps to 0, because the loop in
		// SynchTo leaves TrueIdx[0] at its default.
		if (TrueIdx == null || idx < 0 || idx >= TrueIdx.length) return idx;
		return TrueIdx[idx];
	}

	/**
	 * Merges this component's styles into the owner's list. A style the owner already holds (the
	 * same object, or one with the same guid) is shared: this list's slot then points to the
	 * owner's object. Any other style is appended to the owner's list, which gives it a new Index
	 * there. Running it again appends nothing more.
	 */
	public void SynchTo(VisAttrList Owner) {
		if (Owner == null || Owner == this) return;
		// Rebuilt on every call, so the mapping always reflects the last merge only.
		TrueIdx = new int[iVisAttrObj.length];
		for (int i = 1; i < iVisAttrObj.length; i++) {
			VisAttrObj vs = iVisAttrObj[i];
			TrueIdx[i] = i;
			if (vs == null) continue;
			int j = -1;
			// Identity is checked before the guid. A style already shared keeps its owner slot
			// even if an earlier owner style has the same guid.
			for (int k = 1; k < Owner.iVisAttrObj.length && j == -1; k++)
				if (Owner.iVisAttrObj[k] == vs) j = k;
			if (j == -1) j = Owner.GetVS(vs.iGuid);
			if (j == -1) {
				// The max with 1 keeps slot 0 unused in an empty owner. Owner length 0 gives j = 1
				// and size 2; owner length 5 gives j = 5 and size 6.
				j = Math.max(Owner.iVisAttrObj.length, 1);
				Owner.set_Size(j + 1);
				// This also sets vs.Index to j, so the object now carries the owner's index rather
				// than i.
				Owner.set_VisualAttribute(j, vs);
			}
			// On a guid match this drops this list's own object. On a later run the identity
			// search finds the shared object, so nothing is appended twice.
			iVisAttrObj[i] = Owner.iVisAttrObj[j];
			TrueIdx[i] = j;
		}
	}

	/**
	 * Writes the styles (from index 1) under pnode: every style with fulltree, else the changed ones.
	 */
	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree) {
		for (int i = 1; i < iVisAttrObj.length; i++)
			if (iVisAttrObj[i] != null) iVisAttrObj[i].RD3RenderDifferences(pnode, fulltree);
	}
}
