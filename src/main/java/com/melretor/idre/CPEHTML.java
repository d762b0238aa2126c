package com.melretor.idre;

import java.io.Serializable;

/**
 * Print engine of the web preview (see CIDREObj.InitHTML); character widths are stretched by the
 * book's HtmlFontHStretch percent.
 */
public class CPEHTML extends CPEBase implements Serializable
{
	/**
	 * The class adds no behaviour of its own; everything comes from CPEBase.
	 */
	public CPEHTML(CBook vParent)
	{
		super(vParent);
	}
}
