package com.melretor;

import java.io.File;
import java.io.Serializable;

/**
 * File helpers for the application code.
 */
public class VBFiles implements Serializable
{
	/** @return true when FileName names an existing file or directory. */
	public static boolean FileExists(IDVariant FileName) {
		// A relative name is resolved against the working directory of the JVM.
		return new File(FileName.stringValue()).exists();
	}
}
