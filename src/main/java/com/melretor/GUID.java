package com.melretor;

import java.util.UUID;

/**
 * A new random GUID; toString gives it as 36 characters of hex digits and dashes.
 */
public class GUID
{
	/**
	 * Fixed at construction, so toString gives the same value on every call.
	 */
	private final UUID id = UUID.randomUUID();

	@Override
	public String toString() {
		// UUID.toString is lower-case hex in 8-4-4-4-12 groups; it is upper-cased here.
		return id.toString().toUpperCase();
	}
}
