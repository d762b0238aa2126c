package com.melretor.doc;

import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Main directive class to describe a property.
 * (package com.melretor.doc)
 */

public final class DOMDProp implements Serializable {
	/**
	 * Index of the property.
	 */
	public int Index=0;
	public String ObjTag; // Identificativo di riferimento
	 
	public String DBCode=""; // Codice del campo sul DB
	public int RemoteIndex=0; // Indice remoto del campo
	
	public boolean PK = false; // Flag per le PKey
	public boolean FK = false; // Flag per le FKey
	public DOMDLinkedDoc LinkedDoc = null; // Collezione linkata (FKey o ChainedDoc)
	public boolean Nullable = true; // Flag per AllowNull
	public boolean Counter = false; // Flag per AutoIncrement
	public boolean DescribeRow = false; // Flag per DescribeRow
	/**
	 * Transient properties are described as not kept in the workspace.
	 */
	public boolean Transient = false; // Flag per Transient (se non nel Workspace)
	public boolean Visible = false; // Flag per Visual
	public boolean ReadOnly = false; // Flag per ReadOnly
	public boolean HasDefault = false; // Flag per Default
	public boolean Private=false;
	public int IsUnicode=0;
	public int DataType=0; // Tipo intero corrispondente
	public String DataTypeName;
	public String ChildrenName;
	
	public int MaxLength=0; // Lunghezza
	public int vScale=0; // Scala
	public String Name; // Nome interno
	public String UIName; // Nome di visualizzazione
	public String Description; // Descrizione
	public String GUID;
	public String Concept; // Concetto aziendale
	public int ExtPropIdx=0;
	public String Mask; // Maschera
	public String IDList; // Identificativo Dizionario
	public String Lookup; // Oggetto di lookup
	public String DTString;
	public String Domain; // Dominio
	public String Group; // Gruppo
	public int Transformation=0;
	public String TrFormat=null;
	public int TrOffset=0;
	public int RecordIdxProp=0; // Proprieta usata come contatore record
	/**
	 * Created lazily on the first SetTag; the accessors are synchronized because several callers
	 * may share the metadata.
	 */
	private HashMap TagMap=null;
	
	public String IOTData = "";
	public String IOTCode = "";
	
	/* OData support 
	 * Add the possibility to store the OData type of the property.
	 *  */
	public String ODataType = "";
	
	
	/**
	 * Permette di associare valori aggiuntivi non previsti dalla classe
	 * @param tag IDVariant
	 * @param valore IDVariant
	 */
	public synchronized void SetTag(IDVariant tag, IDVariant valore) {
		if(TagMap==null) TagMap = new HashMap();
		// The key is the tag's string value, so tags with equal text overwrite one another.
		TagMap.put(tag.stringValue(), valore);
	}

	/**
	 * Permette di recuperare valori aggiuntivi non previsti dalla classe, precedentemente presettati.
	 * @param tag IDVariant
	 * @return IDVariant
	 */
	public synchronized IDVariant GetTag(IDVariant tag) {
		if(TagMap!=null) {
			IDVariant v=(IDVariant)TagMap.get(tag.stringValue());
			if(v!=null) return v;
		}
		// An unset tag gives a fresh empty IDVariant, never null, so changes to it are not stored.
		return new IDVariant();
	}

}
