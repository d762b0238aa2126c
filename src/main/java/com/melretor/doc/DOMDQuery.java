package com.melretor.doc;

import java.io.Serializable;

/**
 * A query of a document class, added by DOMDObj.AddQuery.
 * (package com.melretor.doc)
 */
public final class DOMDQuery implements Serializable {
	
	public String ID; // Identificativo della query
	
	public String Tag; // Tag della query
	
	public String Query; // Testo della query
	
	public String MsgText; // Messaggio associato
	
	public int QryType = 0; // Tipo di query
	
	/**
	 * Called once all the fields are set: fields left null become empty strings.
	 */
	public void Init() {
		// After Init these four fields are not null, so they can be compared without a null check;
		// values already set are left as they are.
		if(ID==null) ID = "";
		if(Tag==null) Tag = "";
		if(Query==null) Query = "";
		if(MsgText==null) MsgText = "";
	}
}
