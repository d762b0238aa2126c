/*
 * Holds a rectangle's four edges as floats, set once by the constructor and read through the
 * lower-case getters.
 */
package com.melretor.idre;

import java.io.Serializable;

/**
 * A rectangle with float coordinates (points).
 */
public class CFloatRect implements Serializable
{
	float Left, Top, Right, Bottom;

	public CFloatRect(float l, float t, float r, float b)
	{
		Left = l;
		Top = t;
		Right = r;
		Bottom = b;
	}

	public float left()
	{
		return Left;
	}

	public float top()
	{
		return Top;
	}

	public float right()
	{
		return Right;
	}

	public float bottom()
	{
		return Bottom;
	}
}
