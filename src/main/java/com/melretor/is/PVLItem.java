package com.melretor.is;

import java.io.Serializable;

import com.melretor.IDVariant;

/**
 * One item of a value list (also used by RTCEngine for the application constants): the value,
 * its name and description, an image, a visual style index, the guid and the guid of its parent
 * list.
 */
public class PVLItem implements Serializable
{
	/**
	 * Never null, so callers can read the value of an item even when none was set.
	 */
	public IDVariant Value = new IDVariant();
	public String Name = "";
	public String Description = "";
	public String Image = "";
	public int VisIdx = 0;
	public String iGuid = "";
	public String Parent = "";
}
