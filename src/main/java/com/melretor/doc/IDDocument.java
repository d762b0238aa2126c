package com.melretor.doc;

import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;

import java.io.Serializable;

/**
 * Base class of the application documents. The entry points create them by class name
 * (CreateObjFromLibrary) and hand them their entry point and in-memory database.
 * (package com.melretor.doc)
 */
public class IDDocument implements Serializable {
	
	public IWebEntryPoint MainFrm = null; // Entry point che possiede il documento
	
	public IMDBObj IMDB = null; // Database in memoria dell'entry point
	
	public boolean Locked = false; // Il documento detiene un lock (vedi MDOInit.ReleasePendingLocks)
	
	public boolean iSelected = false; // Il documento e' selezionato in un albero a selezione multipla
	
	/**
	 * The class name without its package.
	 */
	public String GetName() { return getClass().getSimpleName(); }
	
	public boolean Selected() { return iSelected; }
	
	/**
	 * Attaches the document to its entry point and to that entry point's in-memory database.
	 * @param MainFrm IWebEntryPoint
	 * @param IMDB IMDBObj
	 */
	public void SetMainFrm(IWebEntryPoint MainFrm, IMDBObj IMDB) {
		// The parameters share the fields' names, hence "this".
		this.MainFrm = MainFrm;
		this.IMDB = IMDB;
	}
	
	/**
	 * Called at the end of a request for each document left in the entry point's DOModifiedList.
	 * The base document holds no values of its own to report; the application documents redefine it.
	 * @param Immediate boolean
	 */
	public void ProcessChange(boolean Immediate) {
	}
	
	/**
	 * Releases the lock the document holds.
	 */
	public void ReleaseLock() {
		// The base document only clears the flag.
		Locked = false;
	}
}
