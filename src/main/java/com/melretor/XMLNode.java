package com.melretor;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Wrapper di Node.
 */
public class XMLNode  implements Serializable{

    /**
     * Wrapped DOM node; the navigation cursors below are per wrapper, so two XMLNode objects over
     * the same node navigate independently.
     */
    private Node XMLnode;
    // per le navigazioni
    private int ChildIndex = 0;
    /**
     * Counts only children that are not empty text nodes; GetNextNode advances it, RemoveNode may
     * step it back.
     */
    private int ChildNotEmptyIndex = 0;
    /**
     * Number of non-empty children, kept by RecalcNotEmpty; HasNextNode compares
     * ChildNotEmptyIndex against it.
     */
    private int ChildNotEmptyCount = 0;
    private int AttrIndex = 0;

	public XMLDoc OwnerDocument;
    

    public XMLNode(Node n, XMLDoc d) {
        XMLnode = n;
    	OwnerDocument = d;
        // The count must be ready before the first HasNextNode, otherwise a fresh wrapper would
        // report no children.
        RecalcNotEmpty();
    }
    
    /**
     * Ritorna il nodo del parser.
     * @return Node
     */
    public org.w3c.dom.Node GetNode() {
    	return XMLnode;
    }

    /**
     * Ritorna il nome del nodo.
     * @return String
     */
    public String Name() {
    	return OwnerDocument.AdaptNameFromXML(XMLnode.getNodeName());
    }

    /**
     * Ritorna il valore del nodo.
     * @return String
     *
     * Se è un elemento con un solo figlio non vuoto di tipo text o CDATA -> ne ritorna il textcontent
     * Tutti gli altri nodi -> nodevalue
     *
     * !!!il valore può essere null!!!
     */
    public String Value() {

        // The text shortcut applies only when exactly one child is non-empty; whitespace-only text
        // children around it are ignored by the count.
        if((XMLnode.getNodeType()==Node.ELEMENT_NODE) && (ChildNotEmptyCount==1)) {
            for(int i=0;i<XMLnode.getChildNodes().getLength();i++) {
                Node n=XMLnode.getChildNodes().item(i);
                if(!IsEmptyTextNode(n))
                    if((n.getNodeType()==Node.TEXT_NODE) || (n.getNodeType()==Node.CDATA_SECTION_NODE))
                        return XMLnode.getTextContent();
            }
        }
        // For elements this is null under DOM rules, so callers must handle a null result.
        return XMLnode.getNodeValue();
    }

	/**
	 * @nokwxmethod
	 * Imposta il valore del nodo
	 * @param NewValue Nuovo valore
	 *
	 * Se il nodo non ha figli imposta il TextContent
	 * Se il nodo ha un solo filgio che è TextNode o CDATASection imposta il valore nel figlio
	 * in tutti gli altri casi imposta il valore del nodo
	 *
	 */
	public void set_Value(String NewValue) {
	    // A childless node gets a text child through setTextContent (none for an empty value), so
	    // the non-empty count is recomputed to keep navigation in step.
	    if(XMLnode.getChildNodes().getLength()==0) {
	    	XMLnode.setTextContent(NewValue);
	    	RecalcNotEmpty();
	    }
	    else if(((XMLnode.getChildNodes().getLength()==1)) && ((XMLnode.getFirstChild().getNodeType()==Node.TEXT_NODE) || (XMLnode.getFirstChild().getNodeType()==Node.CDATA_SECTION_NODE)))
	    	XMLnode.getFirstChild().setNodeValue(NewValue);
	    else
	    	XMLnode.setNodeValue(NewValue);
	}

    
    /**
     * Ritorna il name space del nodo.
     * @return String
     */
    public String Namespace() {
    	return XMLnode.getNamespaceURI();
    }

    /**
     * Ritorna il tipo di nodo.
     * @return int
     */
    public int Type() {
    	return XMLnode.getNodeType();
    }
    public boolean IsElement() {
    	return Type()==Node.ELEMENT_NODE;
    }
    public boolean IsText() {
    	return Type()==Node.TEXT_NODE || Type()==Node.CDATA_SECTION_NODE;
    }

    /**
     * Aggiunge un nuovo elemento al nodo.
     * @param tag Nome del tag
     * @return XMLNode
     */
    public XMLNode AddNewElement(String tag) throws org.w3c.dom.DOMException {
    	return AddNewElement(tag, null);
    }

    /**
     * Aggiunge un nuovo elemento al nodo.
     * @param tag Nome del tag
     * @return XMLNode
     */
    public XMLNode AddNewElement(String tag,String Namespace) throws org.w3c.dom.DOMException {
    	Document d = XMLnode.getOwnerDocument();
    	// Document nodes have no owner document, so adding under the document itself yields null.
    	if(d==null) return null;
    	Element XMLEl;
    	if(Namespace==null)
    		XMLEl = d.createElement(tag);
    	else
    		XMLEl = d.createElementNS(Namespace,tag);
		XMLnode.appendChild(XMLEl);
		// The new element is non-empty, so the navigation count is recomputed for HasNextNode to
		// see it.
		RecalcNotEmpty();
		return new XMLNode(XMLEl,OwnerDocument);
    }

    /**
     * Aggiunge un nuovo nodo di testo al nodo attuale.
     * @param Name Nome del tag
     * @param Value Contenuto del tag
     * @return XMLNode
     */
    public XMLNode AddTextNode(String Name, String Value) {
    	return AddTextNode(Name, Value, null);
    }

    /**
     * Aggiunge un nuovo nodo di testo al nodo attuale.
     * @param Name Nome del tag
     * @param Value Contenuto del tag
     * @return XMLNode
     */
	public XMLNode AddTextNode(String Name, String Value,String Namespace) throws org.w3c.dom.DOMException{
    	Document d = XMLnode.getOwnerDocument();
        // A null Value gives a text node with null data, which IsEmptyTextNode treats as empty.
        Text XMLtext = d.createTextNode(Value);
        Element XMLEl;
    	if(Namespace==null)
    		XMLEl = d.createElement(Name);
    	else
    		XMLEl= d.createElementNS(Namespace,Name);
    	XMLEl.appendChild(XMLtext);
	    XMLnode.appendChild(XMLEl);
		RecalcNotEmpty();
        return new XMLNode(XMLEl,OwnerDocument);
    }

    /**
     * Aggiunge una CDATASection al nodo...
     * @param Value String
     * @return XMLNode
     */
    public XMLNode AddCDataNode(String Value) throws org.w3c.dom.DOMException{
    	Document d = XMLnode.getOwnerDocument();
        CDATASection XMLCdata = d.createCDATASection(Value);
	    XMLnode.appendChild(XMLCdata);
		RecalcNotEmpty();
        return new XMLNode(XMLCdata,OwnerDocument);
    }

    /**
     * Rimuove un nodo.
     * Potenzialmente lo fa anche mentre lo si naviga...
     * @param n Nodo da rimuovere
     */
    public void RemoveNode(XMLNode n) {
    	// Only children already visited (index below ChildIndex) shift the cursor; removing one of
    	// them moves every later child back by one position.
    	for(int i=0;i<ChildIndex;i++)
    		if(XMLnode.getChildNodes().item(i)==n.GetNode()) {
    			ChildIndex--;
    			// Empty text nodes were never counted in ChildNotEmptyIndex, so only non-empty
    			// ones step it back.
    			if(!IsEmptyTextNode(n.GetNode())) ChildNotEmptyIndex--;
    			break;
    		}
    	// Counters are adjusted before the DOM removal because the loop above compares positions
    	// in the still unchanged child list.
    	if(!IsEmptyTextNode(n.GetNode())) ChildNotEmptyCount--;
        XMLnode.removeChild(n.GetNode());
    }

    /**
     * Reset...
     * Resetta le variabili di stato per la navigazione.
     */
    public void Reset() {
        ChildIndex = 0;
        ChildNotEmptyIndex = 0;
        AttrIndex = 0;
        // Recounts because the children may have changed since the wrapper was built.
        RecalcNotEmpty();
    }

    /**
     * Verifica se esiste un altro nodo figlio (non vuoto) da recuperare.
     * @return boolean
     */
    public boolean HasNextNode() {
        return ChildNotEmptyIndex < ChildNotEmptyCount;
    }

    /**
     * Verifica se esiste un altro attributo da recuperare.
     * @return boolean
     */
    public boolean HasNextAttribute() {
    	// Only elements carry attributes here; other node kinds report none.
    	if(!(XMLnode instanceof org.w3c.dom.Element)) return false;
        return AttrIndex < XMLnode.getAttributes().getLength();
    }

    /**
     * Recupera il prossimo nodo dall'attuale.
     * @return XMLNode
     */
    public XMLNode GetNextNode() {
        if(HasNextNode()) {
            // Walks over empty text nodes; ChildIndex keeps the raw DOM position,
            // ChildNotEmptyIndex counts only the returned ones.
            while((ChildIndex<XMLnode.getChildNodes().getLength())) {
            	Node n = XMLnode.getChildNodes().item(ChildIndex++);
            	if(!IsEmptyTextNode(n)) {
            		ChildNotEmptyIndex++;
            		return new XMLNode(n,OwnerDocument);
            	}
            }
            // Reached when the counter claims more children than the DOM holds, for example after
            // changes made outside this wrapper.
            return null;
        }
        return null;
    }

    /**
     * Recupera il prossimo attributo dall'attuale.
     * I parametri sono in out e lasciano il valore a null se non c'è nulla da recuperare
     * Name e Value non possono essere null (e new).
     * @param Name IDVariant
     * @param Value IDVariant
     */
    public void GetNextAttribute(IDVariant Name, IDVariant Value) {
        GetNextAttribute(Name,Value,new IDVariant());
    }    

    /**
     * Recupera il prossimo attributo dall'attuale.
     * I parametri sono in out e lasciano il valore a null se non c'è nulla da recuperare
     * Name, Value e Namespace non possono essere null (e new).
     * @param Name IDVariant
     * @param Value IDVariant
     * @param Namespace IDVariant
     */
    public void GetNextAttribute(IDVariant Name, IDVariant Value,IDVariant Namespace) {
        if(HasNextAttribute()) {
        	Node n = XMLnode.getAttributes().item(AttrIndex++);
        	// The JSON array marker is internal and skipped; the recursion reads the next
        	// attribute or clears the outputs if none is left.
        	if(n.getNodeName().equals(XMLDoc.JSON_ISARRAYCHILD)) { // continua a cercare...
                GetNextAttribute(Name,Value,Namespace);
                return;
        	}
        	Name.set(new IDVariant(OwnerDocument.AdaptNameFromXML(n.getNodeName())));
        	Value.set(new IDVariant(n.getNodeValue()));
        	Namespace.set(new IDVariant(n.getNamespaceURI()));
        }
        else {
        	// Type 0 leaves the out parameters in the null state described in the method comment.
        	Name.changeType(IDVariant.NULL);
        	Value.changeType(IDVariant.NULL);
        	Namespace.changeType(IDVariant.NULL);
        }
    }

    /**
     * Verica se esiste un attributo nel nodo.
     * @param Name nome dell'attributo
     * @return boolean
     */
    public boolean HasAttribute(String Name) {
    	return HasAttribute(Name,null);
    }

    /**
     * Verica se esiste un attributo nel nodo (anche con namespace).
     * @param Name nome dell'attributo
     * @param Namespace può essere null. Se al null è lo stesso di HasAttribute(Name)
     * @return boolean
     */
    public boolean HasAttribute(String Name,String Namespace) {
    	// Attributes of a non-element give a null map.
    	Name = OwnerDocument.AdaptNameForXML(Name);
    	if(Namespace!=null)
    		return XMLnode.getAttributes().getNamedItemNS(Namespace, Name)!=null;
    	else
    		return XMLnode.getAttributes().getNamedItem(Name)!=null;
    }

    /**
     * Recupera il valore dell'attributo specificato
     * @param Name nome dell'attributo
     * @return String
     */
    public String GetAttribute(String Name) {
    	return GetAttribute(Name,null);
    }

    /**
     * Recupera il valore dell'attributo specificato (anche con namespace)
     * @param Name nome dell'attributo
     * @param Namespace può essere null. 
     * @return String
     */
    public String GetAttribute(String Name,String Namespace) {
    	// The caller's name is converted into the XML form before the lookup, mirroring
    	// AdaptNameFromXML on read.
    	Name = OwnerDocument.AdaptNameForXML(Name);
    	if(XMLnode instanceof org.w3c.dom.Element) {
        	if(Namespace==null)
        		return((org.w3c.dom.Element)XMLnode).getAttribute(Name);
        	else
        		return((org.w3c.dom.Element)XMLnode).getAttributeNS(Namespace,Name);
    	}
    	else
    		return null;
    }

    /**
     * Aggiunge/modifica l'attributo specificato.
     * @param Name nome dell'attributo
     * @param Value valore dell'attributo
     */
    public void SetAttribute(String Name,String Value) {
    	SetAttribute(Name,Value,null);
    }

    /**
     * Aggiunge/modifica l'attributo specificato (anche con Namespace)
     * @param Name nome dell'attributo
     * @param Value valore dell'attributo
     */
    public void SetAttribute(String Name,String Value,String Namespace) {
    	Name = OwnerDocument.AdaptNameForXML(Name);
    	// Nothing happens for non-element nodes, with no error raised.
    	if(XMLnode instanceof org.w3c.dom.Element) {
        	if(Namespace==null)
        		((org.w3c.dom.Element)XMLnode).setAttribute(Name,Value);
        	else
        		((org.w3c.dom.Element)XMLnode).setAttributeNS(Namespace,Name,Value);
    	}
    }

    /**
     * Rimuove l'attributo specificato.
     * @param Name nome dell'attributo
     */
    public void RemoveAttribute(String Name) {
    	RemoveAttribute(Name,null);
    }

    /**
     * Rimuove l'attributo specificato (anche con Namespace).
     * @param Name nome dell'attributo
     */
    public void RemoveAttribute(String Name,String Namespace) {
    	Name = OwnerDocument.AdaptNameForXML(Name);
    	if(XMLnode instanceof org.w3c.dom.Element) {
        	if(Namespace==null)
        		((org.w3c.dom.Element)XMLnode).removeAttribute(Name);
        	else
        		((org.w3c.dom.Element)XMLnode).removeAttributeNS(Namespace,Name);
    	}
    }
    
    /**
     * Try to format as a string.
     * Used for debugging puspose mainly, but can be used by the developer.
     * @return String
     */
    @Override
    public String toString() {
        String Name = OwnerDocument.AdaptNameFromXML(XMLnode.getNodeName());
        String Value = XMLnode.getNodeValue();
        if(IsElement()) {
            StringBuffer s = new StringBuffer(Name);
            NamedNodeMap n = XMLnode.getAttributes();
            String k = ": ";
            for(int i=0;i<n.getLength();i++) {
                String iname = OwnerDocument.AdaptNameFromXML(n.item(i).getNodeName());
                // The JSON array marker stays hidden from the text form, as in GetNextAttribute.
                if(!iname.equals(XMLDoc.JSON_ISARRAYCHILD)) {
                    s.append(k + iname + "=" + n.item(i).getNodeValue());
                    k = ", ";
                }
            }
            return s.toString();
        }
        else {
            // Non-elements print as "* name = value", with the value part left out when it is
            // null.
            return "* " + Name + (Value != null ? " = " + Value : "");
        }
    }
    
    /**
     * Verifica se un nodo è vuoto, cioè ignorabile.
     * È vuoto solo se è TEXT_NODE con valore nullo, pieno di spazi o a capo.
     * @param n Nodo da verificare
     */
    public static boolean IsEmptyTextNode(Node n) {
    	// Only plain text nodes can be empty; CDATA and comments always count as content.
    	if(n.getNodeType() != Node.TEXT_NODE) return false;
    	if(n.getNodeValue()==null) return true;
    	final char ASCII_LF = '\n'; // a capo
    	final char ASCII_CR = '\r'; // ritorno a capo
    	final char ASCII_TAB = '\t'; // tabulazione
    	String val = n.getNodeValue();
    	// LF, CR and TAB become spaces before trim; trim already strips them, so any value made
    	// only of these and spaces is empty.
    	val = val.replace(ASCII_LF, ' ');
    	val = val.replace(ASCII_CR, ' ');
    	val = val.replace(ASCII_TAB, ' ');
    	val = val.trim();
    	return val.length()==0;
    }
    
    /**
     * Identifica quanti sono i figli della navigazione (ovvero a non-vuoti).
     */
    private void RecalcNotEmpty() {
    	ChildNotEmptyCount = 0;
    	// A childless node keeps a count of zero.
    	if(!XMLnode.hasChildNodes()) return;
    	NodeList nl = XMLnode.getChildNodes();
    	for(int i=0;i<nl.getLength();i++) {
    		Node child = nl.item(i);
    		if(!IsEmptyTextNode(child)) ChildNotEmptyCount++;
    	}
    }
    
    /**
     * Metodo di conversione a formato alternativo
     * @param Format 0 = XML, 1 = JSON
     * @return String
     */
    public String SaveToString(int Format) {
    	switch(Format) { 
	    	case XMLDoc.FT_XML: 
	    		try {
	    			StringWriter b = new StringWriter();
	            	StreamResult XMLres = new StreamResult(b);
	            	// A default transformer adds an XML declaration in front of the element.
	            	Transformer XMLtrans = TransformerFactory.newInstance().newTransformer();
	            	XMLtrans.transform( new DOMSource(XMLnode), XMLres);
	            	String res = b.toString();
	            	// Skips the declaration by cutting at the first '<' after position 0; with no
	            	// such '<' the substring call throws and the catch returns "".
	            	return res.substring(res.indexOf("<",1));
	    		}
	    		catch(Exception e) {
	    			e.printStackTrace(System.err);
	    			// Failure gives an empty string rather than an exception.
	    			return "";
	    		}
	    	case XMLDoc.FT_JSON: 
	    		return SaveToJSON();

	    	default:
	    		return "";
    	}
    }
    
	/**
	 * Converte il nodo in stringa XML.
	 * @return String
	 */
	public String SaveToString() {	
		return SaveToString(XMLDoc.FT_XML);
	}
	
	/**
	 * Save to JSON string
	 * @return String
	 */
	private String SaveToJSON() {
		StringBuilder sbJSON = new StringBuilder();
		
		//spinge l'albero xml in un stream JSON
		OwnerDocument.XmlToJSONnode(sbJSON, (Element)this.GetNode(), false);

		return sbJSON.toString();
	}
	
	/**
	 * ritorna true se l'attributo "JSON_ISARRAYCHILD" dell'oggetto corrente vale "1"
	 * @return (boolean)
	 */
	public boolean IsArrayChild() {
        // A missing marker reads as "" and gives false.
        return (this.GetAttribute(XMLDoc.JSON_ISARRAYCHILD).equals("1"));
    }
	
	/**
	 * imposta (a "1") o rimuove l'attributo "JSON_ISARRAYCHILD" dell'oggetto corrente
	 */
	public void set_IsArrayChild(boolean newValue) {
		if (newValue) {
	        this.SetAttribute(XMLDoc.JSON_ISARRAYCHILD, "1");
        }
		else {
	        this.RemoveAttribute(XMLDoc.JSON_ISARRAYCHILD);
		}
    }
	
	/**
	 * evaluates an XPath query from the current node and returns the first result
	 * @param xpath query string
	 * @return first found node
	 * @throws XPathExpressionException
	 */
	public XMLNode SelectSingleNode(String xpath) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		// The query runs relative to this node; a fresh XPath object per call, with no namespace
		// context.
		Node n = (Node) xPath.compile(xpath).evaluate(this.GetNode(), XPathConstants.NODE);
		
		if (n!=null) {
			return new XMLNode(n, OwnerDocument);
		}

		return null;
	}
	
	/**
	 * evaluates an XPath query from the current node and returns a collection of XMLNode objects
	 * @param xpath query string
	 * @return collection of XMLNode results
	 * @throws XPathExpressionException
	 */
	public Collection SelectNodes(String xpath) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		NodeList l = (NodeList) xPath.compile(xpath).evaluate(this.GetNode(), XPathConstants.NODESET);
		
		Collection c = new Collection();
		
		for (int i=0; i<l.getLength(); i++) {
			// Result order follows the order of the returned NodeList.
			c.Add(new XMLNode(l.item(i), OwnerDocument));
		}
		
		return c;
	}
}
