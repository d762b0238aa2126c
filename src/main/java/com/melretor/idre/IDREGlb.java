package com.melretor.idre;

import java.util.ArrayList;

/**
 * Helpers shared by the report engine.
 */
final class IDREGlb
{
	// Grows (with nulls) or shrinks a list to Size elements
	static void SetArraySize(ArrayList List, int Size)
	{
		while (List.size() < Size)
			List.add(null);
		// Elements are removed from the end, so the first Size elements keep their places.
		while (List.size() > Size)
			List.remove(List.size() - 1);
	}
}
