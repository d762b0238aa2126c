package com.melretor;

import java.io.Serializable;

/**
 * The value of one field in one row. A linked value reads and writes the value it is linked to.
 */
final class IMDBFldValue implements Serializable
{
	private IDVariant Value = new IDVariant();
	private IMDBFldValue Link;
	transient IMDBTblRows pRow;		// set by IMDBTblRows.SetPRows, again by IMDBObj.Reset after a read

	IDVariant Get() {
		// A chain of links is followed to its end, so every linked value reads the same one.
		return Link != null ? Link.Get() : Value;
	}

	void Set(IDVariant v) {
		// The row is marked modified on every write, even one that does not change the value or
		// goes through a link.
		if (pRow != null) pRow.SetModified();
		if (Link != null) Link.Set(v);
		else Value = v;
	}

	void LinkTo(IMDBFldValue v) {
		Link = v;
	}

	public int compareTo(IMDBFldValue v) {
		// Values are compared as resolved, so a linked value compares as the value it is linked
		// to.
		return Get().compareTo(v.Get());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IMDBFldValue && compareTo((IMDBFldValue)o) == 0;
	}
}
