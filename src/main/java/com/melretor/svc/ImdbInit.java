package com.melretor.svc;

import com.melretor.IMDBObj;

import java.io.Serializable;

/**
 * Holds the in-memory database of a service entry point (WebEntryPoint.IwImdb); the components
 * it owns share it through is.WebEntryPoint.SetOwner.
 */
public class ImdbInit implements Serializable
{
	/**
	 * Null until the entry point assigns it; nothing here creates it.
	 */
	public IMDBObj IMDB;
}
