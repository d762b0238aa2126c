package com.melretor;

import java.io.Serializable;

/**
 * A field of an in-memory table: its code, column index, type and the direction it sorts in.
 */
final class IMDBFieldDef implements Serializable
{
	String Code;
	int Index;
	int DataType, MaxLength, Scale;
	/**
	 * TblSortBy sets this every time the field is added to the sort; a new field sorts ascending.
	 */
	boolean SortAsc = true;

	IMDBFieldDef(String code, int index, int dataType, int maxLength, int scale) {
		Code = code;
		Index = index;
		DataType = dataType;
		MaxLength = maxLength;
		Scale = scale;
	}
}
