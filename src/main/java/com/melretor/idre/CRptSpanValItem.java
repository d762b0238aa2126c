package com.melretor.idre;

import com.melretor.IDVariant;

import java.io.Serializable;

/**
 * One item of a span's value list: a value shown as Name, with Description as tooltip.
 */
public class CRptSpanValItem implements Serializable
{
	/**
	 * The fields start empty rather than null.
	 */
	public IDVariant Value = new IDVariant();
	public String Name = "";
	public String Description = "";
}
