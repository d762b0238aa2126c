package com.melretor.svc;

import java.io.Serializable;

/**
 * Options of a service entry point (WebEntryPoint.ParamsObj()).
 */
public class Params implements Serializable
{
	/**
	 * Both options stay off unless the entry point sets them.
	 */
	public boolean UseDecimalDot = false;	// numbers written and read with '.' as decimal separator
	public boolean NativeBlob = false;		// blobs handled by the database driver as native types
}
