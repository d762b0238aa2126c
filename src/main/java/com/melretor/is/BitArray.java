package com.melretor.is;

import java.io.Serializable;

/**
 * Fixed-size array of flags. Unlike java.util.BitSet, length() is the size given to the
 * constructor, so loops over it pair bit i with slot i of an array of the same size.
 */
public class BitArray implements Serializable {
	private boolean[] Bits;

	public BitArray(int Size) {
		Bits = new boolean[Size];
	}

	public int length() {
		return Bits.length;
	}

	public boolean get(int Index) {
		// An index outside 0..length()-1 throws ArrayIndexOutOfBoundsException. The array never
		// grows, unlike BitSet.
		return Bits[Index];
	}

	public void set(int Index, boolean Value) {
		Bits[Index] = Value;
	}

	// Sets the bits from FromIndex (inclusive) to ToIndex (exclusive).
	public void set(int FromIndex, int ToIndex, boolean Value) {
		// When FromIndex >= ToIndex, nothing changes.
		for (int i = FromIndex; i < ToIndex; i++)
			Bits[i] = Value;
	}
}
