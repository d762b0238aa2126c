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
	boolean SortAsc = true;

	// A linked field shares its value with field LinkFld of the row of LinkTbl that is current
	// when a row is added; LinkTbl is null for a plain field.
	IMDBTable LinkTbl;
	int LinkFld = -1;

	IMDBFieldDef(String code, int index, int dataType, int maxLength, int scale) {
		Code = code;
		Index = index;
		DataType = dataType;
		MaxLength = maxLength;
		Scale = scale;
	}
}
