package com.melretor.idre;

import java.io.Serializable;

/**
 * A saved position in a data set (see CDSEBase.Next).
 */
public class ADSEState implements Serializable
{
	/**
	 * A position as read by GetCurrentPosition and given back to SetCurrentPosition.
	 */
	public int ActualPosition = 0;
}
