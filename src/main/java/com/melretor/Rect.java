package com.melretor;

/**
 * A rectangle in pixels; -999 in a field means "leave unchanged" to VisAttrObj.AdaptWebRect.
 */
public class Rect
{
	/**
	 * Fields start at 0; each field to be kept must be set to -999.
	 */
	public int Left, Top, Width, Height;
}
