package com.melretor.doc;

import com.melretor.IDConnection;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Main class to describe a table...
 * (package com.melretor.doc)
 */
public final class DOMDObj implements Serializable {
	
	public String ObjTag; // Identificativo dell'oggetto
	
	public String ObjGUID; // Identificativo GUID
	
	public String ObjIcon; // Icona di riferimento del dominio
	
	public String DBCode; // Codice con il quale si identifica sul DB remoto
	
	public String SequenceCode; // Codice della sequenza del DB remoto
	
	public String RemoteType; // Tipo remoto
	
	public String UIName; // Nome di visualizzazione

	public String FormName; // Codice nell'UIDF del form di gestione

	public String Concept; // Codice di concetto aziendale
	
	/**
	 * Number of services.
	 */
	public int Services = 0; // Numero Servizi
    /**
     * @ignore
     */
	public int BaseProps = 0; // Numero di proprietà ereditate dalla classe base
    /**
     * @ignore
     */
	public int BaseOtherProps = 0; // Numero di altre proprietà ereditate dalla classe base
    /**
     * @ignore
     */
	public int BaseColls = 0; // Numero di collection ereditate dalla classe base
    /**
     * @ignore
     */
	public DOMDObj BaseMD = null; // Classe base
    /**
     * @ignore
     */
	public int DocIDIdx = 0; // Indice proprietà DocID
	
	public boolean NotifyOnChange = false; // Flag per ritorno Notifica se vi sono cambiamenti
    /**
     * @ignore
     */
	public boolean FastResync = false; // Riallineamento rapido
    /**
     * @ignore
     */
	public boolean TableSubst = false; // Tabella mutabile
	
	public transient IDConnection DBObj;
	
	public int DBType = 0;
	
	public String DBSchema;
	
	private HashMap TagMap = null;
	private HashMap FieldMap = null;
	/**
	 * Holds only this class's own properties, with 1-based indexes shifted by BaseProps; it stays
	 * null until SetNumProp, and the getters need it set.
	 */
	DOMDProp[] PropList;
	DOMDProp[] OtherPropList;
	DOMDColl[] CollList;
	LinkedList QueryList = new LinkedList();
	public String WebApiMethods="";

    public String ServiceEndpoint=null;
	
	public String IOTCode = "";
	public String IOTMethods = "";

    /**
     * OData EntitySet name
     * Used mainly to identify the entity set for OData connections
     */
    public String ODataEntitySet = "";
    
    /**
     * OData Namespace
     * Used mainly to identify the namespace for OData connections
     */
    public String ODataNamespace = "";
    
    /**
     * OData "eTag" supporto ETag
     * Used mainly to identify if the ETag is supported for OData connections
     */
    public boolean ODataWithEtag = false;	
    
    
    
	/**
	 * Segna il numero di proprietà della classe
	 * @param n int
	 */
	public void SetNumProp (int n) {
		// Replaces any earlier array, which drops the properties set so far.
		PropList = new DOMDProp[n];
	}
	
	/**
	 * Segna il numero di altre proprietà della classe
	 * @param n int
	 */
	public void SetNumOtherProp (int n) {
		OtherPropList = new DOMDProp[n];
	}
	
	/**
	 * @nokwxmethod
	 * Ritorna il numero di proprietà della classe.
	 * @return int
	 */
	public int GetNumProp() {
		return PropList.length+BaseProps;
	}
	
	/**
	 * Ritorna il numero di altre proprietà della classe.
	 * @return int
	 */
	public int GetNumOtherProp() {
		return OtherPropList.length+BaseOtherProps;
	}
	
	/**
	 * Segna la proprietà di indice n nella classe
	 * @param n int
	 * @param MDP DOMDProp
	 */
	public void SetProp (int n,DOMDProp MDP) {
		// Uses a local 1-based index with no BaseProps offset, unlike GetProp; 0 or beyond the
		// array size throws.
		PropList[n-1] = MDP;
	}
	
	/**
	 * Segna l'altra proprietà di indice n nella classe
	 * @param n int
	 * @param MDP DOMDProp
	 */
	public void SetOtherProp (int n,DOMDProp MDP) {
		OtherPropList[n-1] = MDP;
	}
	
	/**
	 * Ritorna la proprietà di indice n nella classe.
	 * @param n int n e' un indice che parte da 1
	 * @return DOMDProp
	 */
	public DOMDProp GetProp (int n) {
		// Global 1-based index: with BaseProps 3, n 1..3 goes to the base class and n 5 reads
		// PropList[1].
		if(BaseMD!=null && (n-BaseProps)<1) return BaseMD.GetProp(n);
		n-=BaseProps;
		// Out of range gives null instead of throwing.
		if(n<1 || n>PropList.length) return null;
		return PropList[n-1];
	}
	
	/**
	 * Ritorna l'altra proprietà di indice n nella classe.
	 * @param n int n e' un indice che parte da 1
	 * @return DOMDProp
	 */
	public DOMDProp GetOtherProp (int n) {
		if(BaseMD!=null && (n-BaseOtherProps)<1) return BaseMD.GetOtherProp(n);
		n-=BaseOtherProps;
		if(n<1 || n>OtherPropList.length) return null;
		return OtherPropList[n-1];
	}
	
	/**
	 * Ritorna l'indice della proprietà con quel nome, 
	 * in ambito "classe e base", gli indici sono globali
	 * @param PropName String
	 * @return int
	 */
	public int GetPropIndex (String PropName) {
		// Own properties are searched first, so a name in this class hides one in the base; every
		// entry of PropList must be set.
		for(int i=0;i<PropList.length;i++)
			if(PropList[i].ObjTag!=null && PropList[i].ObjTag.equals(PropName)) {
				// Converts the array position to a global index: with i 0 and BaseProps 2 the
				// result is 3.
				return(i+1+BaseProps);
			}
		if(BaseMD!=null) return BaseMD.GetPropIndex(PropName);
		// -1 means not found in this class or any base.
		return -1;
	}
	
	/**
	 * Ritorna l'indice della proprietà con quel Codice,
	 * in ambito "classe e base", gli indici sono globali
	 * @param DBCode String
	 * @return int
	 */
	public int GetDBCodeIndex (String DBCode) {
		for(int i=0;i<PropList.length;i++)
			if(PropList[i].DBCode!=null && PropList[i].DBCode.equals(DBCode)) {
				return(i+1+BaseProps);
			}
		if(BaseMD!=null) return BaseMD.GetDBCodeIndex(DBCode);
		return -1;
	}

	/**
	 * Ritorna l'indice della proprietà con quel Codice IOT,
	 * in ambito "classe e base", gli indici sono globali
	 * @param IOTCode String
	 * @return int
	 */
	public int GetIOTCodeIndex (String IOTCode) {
		for(int i=0;i<PropList.length;i++)
			if(PropList[i].IOTCode!=null && PropList[i].IOTCode.equals(IOTCode)) {
				return(i+1+BaseProps);
			}
		if(BaseMD!=null) return BaseMD.GetIOTCodeIndex(IOTCode);
		return -1;
	}
	
	/**
	 * Segna il numero di collection della classe
	 * @param n int
	 */
	public void SetNumColl (int n) {
		CollList = new DOMDColl[n];
	}
	
	/**
	 * @nokwxmethod
	 * Ritorna il numero di collection della classe, comprese quelle della base.
	 * @return int
	 */
	public int GetNumColl() {
		return CollList.length+BaseColls;
	}
	
	/**
	 * Segna la collection di indice n nella classe
	 * @param n int
	 * @param MDC DOMDColl
	 */
	public void SetColl (int n,DOMDColl MDC) {
		CollList[n-1] = MDC;
	}
	
	/**
	 * Ritorna la collection di indice n nella classe.
	 * @return DOMDColl
	 */
	public DOMDColl GetColl (int n) {
		// Same global 1-based indexing as GetProp, using BaseColls.
		if(BaseMD!=null && (n-BaseColls)<1) return BaseMD.GetColl(n);
		n-=BaseColls;
		if(n<1 || n>CollList.length) return null;
		return CollList[n-1];
	}
	
	/**
	 * Permette di associare valori aggiuntivi non previsti dalla classe
	 * @param tag IDVariant
	 * @param valore IDVariant
	 */
	public synchronized void SetTag(IDVariant tag, IDVariant valore) {
		if(TagMap==null) TagMap = new HashMap();
		// The key is the string form of the tag, so tags with equal text share one slot.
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
		// A missing tag gives a new empty IDVariant, never null.
		return new IDVariant();
	}
	
	/**
	 * Ritorna il tipo di DB associato alla classe/tabella.
	 * @return int
	 */
	public int GetDBType() {
		// A positive local type overrides the base; 0 means inherited, or unknown if there is no
		// base.
		if(DBType>0) return DBType;
		if(BaseMD!=null) return BaseMD.GetDBType();
		return 0;
	}
	
	/**
     * @ignore
     */
	public void AddQuery(String ID, String Tag, String Query, String MsgText, int QryType) {
		DOMDQuery q = new DOMDQuery();
		q.ID = ID;
		q.Tag = Tag;
		q.Query = Query;
		q.MsgText = MsgText;
		q.QryType = QryType;
		// Init runs only after all fields are set.
		q.Init();
		QueryList.add(q);
	}

	/**
     * Ritorna il numero di query attive sulla classe
     * @return int
     */
	public int GetNumQueries() {
		return QueryList.size();
	}
	
	/**
	 * Ritorna la query associata alla classe
	 * @param n int
	 * @return DOMDQuery
	 */
	public DOMDQuery GetQuery(int n) {
		// 1-based index; out of range gives null.
		if(n<1 || n>QueryList.size()) return null;
		return ((DOMDQuery)(QueryList.get(n-1)));
	}


	/**
	 * Imposta il nome del campo di database per l'indice indicato.
	 * @param Idx int
	 * @param FieldName String
	 */
	public void AddFieldConversion(int Idx, String FieldName) {
		if(FieldMap==null) FieldMap = new HashMap();
		// Idx is autoboxed to Integer; the lookup below must also use an int to hit the same key.
		FieldMap.put(Idx,FieldName);
	}
	
	/**
	 * Restituisce il nome del campo di database dell'indice indicato.
	 * @param Idx int
	 * @return String
	 */
	public String GetFieldConversion(int Idx) {
		if(FieldMap==null) return null;
		return (String)FieldMap.get(Idx);
	}

}
