/*
 * Wraps one DOM Document that can be built in code, loaded from or saved to a file or string as
 * XML or JSON, validated against an XML Schema, and walked child by child. JSON input is parsed by
 * IDL.ParseJSON and turned into elements under a Root_JSON wrapper by JSONtoXMLnode. JSON output
 * is produced by XmlToJSONnode, StoreChildNode and OutputNode, which group children by name and
 * map marker strings back to JSON literals. Loading JSON sets FromJSON, which makes
 * AdaptNameForXML and AdaptNameFromXML swap characters not allowed in XML names for marker
 * sequences and back. ChildIndex is a cursor over the document's top-level children, and loads
 * reset it so GetNextNode starts again from the first child.
 */
package com.melretor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Encapsulates XML processing. Creates, reads/writes and manipulates XML document
 *
 */
public class XMLDoc implements Serializable {
    /**
     * Format codes used by Save, Load, SaveToString and LoadFromString; LoadFromString also
     * accepts -1 to detect the format from the text.
     */
    public static final int FT_XML = 0;
    public static final int FT_JSON = 1;

    /**
     * Name of the wrapper element LoadFromJSON builds; SaveToJSON writes a document element with
     * this name (compared ignoring case) as an unnamed top-level value.
     */
    public static final String ROOT_JSON = "Root_JSON";
    public static final String JSON_IGNORENAME = "JSON_IGNORENAME";
    /**
     * Attribute set to "1" on elements that came from object items of a JSON array; XmlToJSONnode
     * then writes an array even for one such child, skips the attribute as a member, and
     * SaveToString strips it from XML output when FromJSON is set.
     */
    public static final String JSON_ISARRAYCHILD = "JSON_ISARRAYCHILD";

    // JSON date is specified as milliseconds ( JS Date.getTime() )
    // offset from Unix epoch start
    static final Date UNIX_EPOCH = new Date(0l);

    /**
     * Marker strings that OutputNode turns into the JSON literals null, true, false and an empty
     * array instead of quoted strings.
     */
    public static final String NULL_VALUE = "~~IOTNULL~~";
    public static final String TRUE_VALUE = "~~TRUE~~";
    public static final String FALSE_VALUE = "~~FALSE~~";
    public static final String EMPTY_ARRAY = "~~EMPTY~~";

    /**
     * The wrapped document; each successful load replaces it with a new instance.
     */
    private Document XMLdoc;
    /**
     * Cursor for HasNextNode and GetNextNode, counting top-level children of the Document already
     * returned.
     */
    private int ChildIndex = 0;         // Index into nodes

    // when true, XML might contain node names with chars disallowed by XML
    // and we need to use AdaptXXX functions
    public boolean FromJSON = false;

    /**
     * When true, documents containing a DOCTYPE declaration are rejected
     *  while parsing. External entities and DTDs are never read either way.
     */
    public boolean PreventXEE = false;

    /**
     * When true, XML is parsed with namespace support enabled
     */
    public boolean NamespaceAware = false;

    /**
     * Instantiates a new empty XML document
     */
    public XMLDoc() {
        // If the builder cannot be configured, the error is printed and XMLdoc stays null.
        try {
            // Using factory get an instance of document builder
            XMLdoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException p) {
            p.printStackTrace(System.err);
        }
    }

    /**
     * Instantiates a new XML document and assigns loaded XML document to it
     *
     * @param doc
     */
    public XMLDoc(Document doc) {
        // The caller's Document is kept by reference, so changes made through this object are seen
        // by the caller and the reverse.
        XMLdoc = doc;
    }

    public Document GetDocument() {
        return XMLdoc;
    }

    /**
     * Returns a new {@link XMLNode} object wrapping the root element
     *
     * @return a new {@link XMLNode} object
     */
    public XMLNode GetRootNode() {
        // getDocumentElement returns null for a document with no element yet, and that null is
        // what the new XMLNode wraps.
        return new XMLNode(XMLdoc.getDocumentElement(), this);
    }

    /**
     * Adds an element to the XML document. Sets element name.
     *
     * @param tag name of new element
     * @return initialized {@link XMLNode} object
     */
    public XMLNode AddNewElement(String tag) {
        return AddNewElement(tag, null);
    }

    /**
     * A null namespace selects createElement, any other value createElementNS; the element is
     * appended straight to the Document, and DOM allows only one document element, so a second
     * call throws a DOMException.
     */
    public XMLNode AddNewElement(String tag, String namespaceURI) {
        Element XMLEl;
        if (namespaceURI == null) {
            XMLEl = XMLdoc.createElement(tag);
        } else {
            XMLEl = XMLdoc.createElementNS(namespaceURI, tag);
        }
        XMLdoc.appendChild(XMLEl);
        return new XMLNode(XMLEl, this);
    }

    /**
     * Removes an element and its content
     *
     * @param n an initialized {@link XMLNode} object
     */
    public void RemoveNode(XMLNode n) {
        // If the node lies before the cursor, the cursor moves back one so the next sibling is not
        // skipped once the list shifts; with children A, B, C and ChildIndex 2, removing A leaves
        // B, C and ChildIndex 1, so the next call returns C.
        for (int i = 0; i < ChildIndex; i++)
            if (XMLdoc.getChildNodes().item(i) == n.GetNode()) {
                ChildIndex--;
                break;
            }
        // removeChild throws a DOMException when the node is not a direct child of the Document.
        XMLdoc.removeChild(n.GetNode());
    }

    /**
     * Saves content of XML document into file
     *
     * @param FileName the name of file into which write XML document
     * @throws TransformerConfigurationException
     * @throws TransformerException
     * @throws IOException
     */
    public void Save(String FileName) throws TransformerConfigurationException, TransformerException, IOException {
        Save(FileName, FT_XML);
    }
    
    /**
     * Format values other than FT_XML and FT_JSON match no case, so no file is opened or written.
     */
    public void Save(String FileName, int Format) throws TransformerConfigurationException, TransformerException, IOException {
        switch (Format) {
            case FT_XML:
                // The stream is closed in finally, so a failed transform still releases the file,
                // which may already hold partial output.
                FileOutputStream f = new FileOutputStream(FileName);
                try {
                    // prepare the DOM document for writing
                    Source XMLsource = new DOMSource(XMLdoc);
                    Result XMLres = new StreamResult(f);
                    // use the System Transformer
                    Transformer XMLtrans = TransformerFactory.newInstance().newTransformer();
                    XMLtrans.transform(XMLsource, XMLres);
                } finally {
                    f.close();
                }
                break;
            case FT_JSON:
                FileOutputStream outs = new FileOutputStream(FileName);
                try {
                    // The JSON text is encoded as UTF-8 and copied to the file through a 4096-byte
                    // buffer; read returns -1 at the end, which stops the loop.
                    ByteArrayInputStream s = new ByteArrayInputStream(SaveToJSON().getBytes("UTF-8"));
                    BufferedInputStream bs = new BufferedInputStream(s);
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = bs.read(buf, 0, buf.length)) > 0) {
                        outs.write(buf, 0, len);
                    }
                } finally {
                    outs.close();
                }
                break;
        }
    }

    /**
     * Loads content of file with XML document into current XML document
     *
     * @param FileName the name of file with XML document
     * @throws Exception
     */
    public void Load(String FileName) throws ParserConfigurationException, SAXException, Exception {
        Load(FileName, FT_XML);
    }
    
    /**
     * As with Save, unknown Format values do nothing; on an XML parse failure XMLdoc keeps its
     * previous document because assignment happens only after parse returns.
     */
    public void Load(String FileName, int Format) throws ParserConfigurationException, SAXException, Exception {
        switch (Format) {
            case FT_XML:
                FileInputStream fis = new FileInputStream(FileName);
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // external entities and DTDs are never read
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    // With PreventXEE set, any DOCTYPE makes parse throw, so the document is
                    // rejected rather than partially loaded.
                    if (PreventXEE) {
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    }
                    if (NamespaceAware) {
                        dbf.setNamespaceAware(true);
                    }
                    XMLdoc = 
                        dbf.newDocumentBuilder().parse(fis);
                } catch (Exception e) {
                    // The exception is rethrown unchanged; the finally block still resets the
                    // cursor and closes the stream.
                    throw e;
                } finally {
                    Reset();
                    fis.close();
                }
                break;
            case FT_JSON:
                // Each line gets the platform line separator appended, so the text passed to
                // LoadFromJSON is the whole file with separators normalised; unlike the XML
                // branch, Reset runs here only when loading succeeds.
                StringBuffer json = new StringBuffer();
                Scanner scanner = new Scanner(new FileInputStream(FileName), "utf-8");
                try { 
                    String newLine = System.getProperty("line.separator");
                    while (scanner.hasNextLine()) {
                        json.append(scanner.nextLine() + newLine);
                    }
                    LoadFromJSON(json.toString());
                    Reset();
                } catch (Exception e) {
                    throw e;
                } finally {
                    scanner.close();
                }
                break;
        }
    }

    public void Reset() {
        ChildIndex = 0;
    }

    /**
     * Counts every top-level node of the Document, so comments and processing instructions before
     * or after the document element are also returned.
     */
    public boolean HasNextNode() {
        return ChildIndex < XMLdoc.getChildNodes().getLength();
    }

    /**
     * Each call advances the cursor by one; once past the last child it returns null and keeps
     * returning null until Reset or a load.
     */
    public XMLNode GetNextNode() {
        if (HasNextNode())
            return new XMLNode(XMLdoc.getChildNodes().item(ChildIndex++), this);
        else
            return null;
    }

    public String SaveToString() {
        return SaveToString(FT_XML);
    }

    /**
     * Any exception is printed and turned into an empty string, which is also returned for an
     * unknown Format.
     */
    public String SaveToString(int Format) {
        try {
            switch (Format) {
                case FT_XML:
                    StringWriter b = new StringWriter();
                    Source XMLsource = new DOMSource(XMLdoc);
                    Result XMLres = new StreamResult(b);
                    // use the System Transformer
                    Transformer XMLtrans = TransformerFactory.newInstance().newTransformer();
                    XMLtrans.transform(XMLsource, XMLres);
                    // remove JSON keyword
                    if (FromJSON)
                        return b.toString().replaceAll(" " + JSON_ISARRAYCHILD + "=\"1\"", "");
                    else
                        return b.toString();
                case FT_JSON:
                    return SaveToJSON();
                default:
                    return "";
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return "";
        }
    }

    public boolean LoadFromString(String XML) {
        return LoadFromString(XML, -1);
    }

    /**
     * Exceptions are printed and reported as false; an XML parse failure leaves XMLdoc unchanged.
     */
    public boolean LoadFromString(String XML, int Format) {
        // Scans for whichever of '<' or '{' comes first; text with neither is treated as XML, so
        // "[1,2]" is parsed as XML while "[{\"a\":1}]" reaches '{' and is loaded as JSON.
        if (Format == -1) {
            Format = FT_XML;
            for(int i = 0; i < XML.length(); i++)
            {
                char ch = XML.charAt(i);
                // a tag is the first thing found
                if (ch == '<') {
                    break;
                }
                // a JSON object is the first thing found
                else if (ch == '{') {
                    Format = FT_JSON;
                    break;
                }
            }
        }
        try {
            switch (Format) {
                case FT_XML:
                    InputSource is = new InputSource(new StringReader(XML));
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // external entities and DTDs are never read
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    // Namespace awareness and the DOCTYPE ban are applied only when the matching
                    // public flags are set before loading.
                    if (NamespaceAware) {
                        dbf.setNamespaceAware(true);
                    }
                    if (PreventXEE) {
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    }
                    XMLdoc = dbf.newDocumentBuilder().parse(is);
                    // The cursor restarts so GetNextNode walks the new document from its first
                    // child.
                    Reset();
                    return true;
                case FT_JSON:
                    LoadFromJSON(XML);
                    Reset();
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * Serializes the current document and reparses it with a validating, namespace-aware parser
     * bound to an XML Schema, reporting through a Validator; a value starting with http: or https:
     * is used as a URL, anything else gets "file:" added, so "schemas/a.xsd" becomes
     * "file:schemas/a.xsd".
     */
    public void Validate(String XSD) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(true);
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                "http://www.w3.org/2001/XMLSchema");
        if (XSD.length() > 0 && (XSD.startsWith("http:") || XSD.startsWith("https:"))) {
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XSD);
        } else {
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", "file:" + XSD);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Validator handler = new Validator();
        builder.setErrorHandler(handler);
        String xml = SaveToString();
        builder.parse(new InputSource(new StringReader(xml)));
        // Only the last error the handler stored is thrown; warnings never reach it.
        if (handler.saxParseException != null)
            throw handler.saxParseException;
    }

    /**
     *
     * Class XMLDoc.Validator handles warning and error messages for the parser
     * Extends {@link DefaultHandler}
     *
     */
    private class Validator extends DefaultHandler {

        /**
         * Stores information if any error has occurred while parsing validate
         * XSD
         */
        public boolean validationError = false;
        /**
         * Stores main exception information description about error
         * while parsing XSD
         */
        public SAXParseException saxParseException = null;

        /**
         * adds error message to {@link Validator#saxParseException } and set
         * true to {@link Validator#validationError }
         *
         * @param exception stores error or warning message when parsing XSD
         * @throws SAXException
         */
        @Override
        public void error(SAXParseException exception) throws SAXException {
            // Each call overwrites the stored exception, so after parsing only the most recent
            // error remains.
            validationError = true;
            saxParseException = exception;
        }

        /**
         * adds fatal error message to {@link Validator#saxParseException } and
         * set true to {@link Validator#validationError }
         *
         * @param exception stores error or warning message when parsing XSD
         * @throws SAXException
         */
        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            // Stores the fatal error the same way as error instead of throwing it from the
            // handler.
            validationError = true;
            saxParseException = exception;
        }

        /**
         * Warnings are ignored
         *
         * @param exception stores warning message when parsing XSD
         * @throws SAXException
         */
        @Override
        public void warning(SAXParseException exception) throws SAXException {
        }
    }

    // JSON functions
    private String SaveToJSON() {
        // A document without an element gives an empty string; otherwise the root is named as the
        // single key, so <person><name>Ann</name></person> becomes { "person": {"name": "Ann" }}.
        StringBuilder sbJSON = new StringBuilder();
        if (XMLdoc.getDocumentElement() != null) {
            if (XMLdoc.getDocumentElement().getNodeName().compareToIgnoreCase(ROOT_JSON) == 0) {
                XmlToJSONnode(sbJSON, XMLdoc.getDocumentElement(), false);
            } else {
                sbJSON.append("{ ");
                XmlToJSONnode(sbJSON, XMLdoc.getDocumentElement(), true);
                sbJSON.append("}");
            }
        }
        return sbJSON.toString();
    }

    /**
     * Writes an element's value as JSON, either as an array of strings or as an object whose
     * members come from attributes and child nodes; it recurses through OutputNode for child
     * elements that were not collapsed to strings.
     */
    public void XmlToJSONnode(StringBuilder sbJSON, Element node, boolean showNodeName) {
        if (showNodeName) {
            sbJSON.append("\"" + SafeJSON(AdaptNameFromXML(node.getNodeName())) + "\": ");
        }

        {
            NodeList childs = node.getChildNodes();
            // Only an element with two or more children, all of them text nodes, is written as an
            // array of those strings.
            boolean onlyTextAsArray = (childs.getLength() > 1);
            for (int i = 0; i < childs.getLength(); i++) {
                if (childs.item(i).getNodeType() != Node.TEXT_NODE) {
                    onlyTextAsArray = false;
                    break;
                }
            }
            if (onlyTextAsArray) {
                sbJSON.append("[ ");
                for (int i = 0; i < childs.getLength(); i++) {
                    OutputNode("", childs.item(i).getNodeValue(), sbJSON, false);
                }
                // Drops the trailing ", " that OutputNode writes after every value.
                sbJSON.delete(sbJSON.length() - 2, sbJSON.length());
                sbJSON.append(" ]");
            } else {
                sbJSON.append("{");
                // Parallel lists: names in first-seen order and, at the same index, the list of
                // values for that name; attributes are stored first, so an attribute and a child
                // element with the same name share one array.
                ArrayList childNodeNames = new ArrayList();
                ArrayList childNodes = new ArrayList();
                // read attributes
                if (node.getAttributes() != null) {
                    NamedNodeMap attrs = node.getAttributes();
                    for (int i = 0; i < attrs.getLength(); i++) {
                        Node attr = attrs.item(i);
                        if (!attr.getNodeName().equals(JSON_ISARRAYCHILD)) {
                            StoreChildNode(childNodeNames, childNodes, attr.getNodeName(), attr.getNodeValue());
                        }
                    }
                }
                // parse child nodes
                for (int i = 0; i < childs.getLength(); i++) {
                    Node cnode = childs.item(i);
                    if (cnode.getNodeType() == Node.TEXT_NODE) {
                        // Text children are stored under the name "value", including whitespace
                        // text between elements of a parsed document.
                        StoreChildNode(childNodeNames, childNodes, "value", cnode.getNodeValue());
                    } else if (cnode.getNodeType() == Node.ELEMENT_NODE) {
                        StoreChildNode(childNodeNames, childNodes, cnode.getNodeName(), cnode);
                    }
                }

                // walk through the chidren
                for (int i = 0; i < childNodeNames.size(); i++) {
                    String childname = (String) childNodeNames.get(i);
                    ArrayList alChild = (ArrayList) childNodes.get(i);
                    // A name with a single value becomes a plain member unless that value is an
                    // element marked as an array child; two <item> children, or one marked child,
                    // give "item": [ ... ].
                    if ((alChild.size() == 1) &&
                            ((!(alChild.get(0) instanceof Element)) || (!((Element) alChild.get(0)).getAttribute(JSON_ISARRAYCHILD).equals("1")))
                    )
                        OutputNode(childname, alChild.get(0), sbJSON, true);
                    else {
                        sbJSON.append("\"" + SafeJSON(childname) + "\": [ ");
                        Iterator ali = alChild.iterator();
                        while (ali.hasNext()) {
                            OutputNode(childname, ali.next(), sbJSON, false);
                        }
                        sbJSON.delete(sbJSON.length() - 2, sbJSON.length());
                        sbJSON.append(" ], ");
                    }
                }
                // The trailing comma is removed only when members were written, so an element with
                // none becomes "{ }".
                if (childNodeNames.size() > 0)
                    sbJSON.delete(sbJSON.length() - 2, sbJSON.length()); // delete ending comma
                sbJSON.append(" }");
            }
        }
    }

    /**
     * Element values without attributes are shortened: no children gives null, written as JSON
     * null, and exactly one text child gives that text; marked array children carry an attribute
     * and so stay elements.
     */
    private void StoreChildNode(ArrayList childNodeNames, ArrayList childNodes, String nodeName, Object nodeValue) {
        nodeName = AdaptNameFromXML(nodeName);
        // try to shorten the value
        if (nodeValue instanceof Node) {
            Node cnode = (Node) nodeValue;
            if (cnode.getAttributes().getLength() == 0) {
                NodeList children = cnode.getChildNodes();
                if (children.getLength() == 0) {
                    nodeValue = null;
                } else if ((children.getLength() == 1) &&
                        (children.item(0).getNodeType() == Node.TEXT_NODE)) {
                    nodeValue = children.item(0).getNodeValue();
                }
            }
        }
        // Linear lookup by name groups repeated names into one value list, keeping the position
        // where the name first appeared.
        int idx = childNodeNames.indexOf(nodeName);
        ArrayList ValuesAL;
        if (idx == -1) {
            ValuesAL = new ArrayList();
            childNodeNames.add(nodeName);
            childNodes.add(ValuesAL);
        } else {
            ValuesAL = (ArrayList) childNodes.get(idx);
        }
        ValuesAL.add(nodeValue);
    }

    /**
     * Writes one value followed by ", ", which callers trim; null becomes null, strings go through
     * the checks below, and any other value is cast to Element and written by XmlToJSONnode.
     */
    private void OutputNode(String childname, Object childValue, StringBuilder sbJSON, boolean showNodeName) {
        childname = AdaptNameFromXML(childname);
        if (childValue == null) {
            if (showNodeName)
                sbJSON.append("\"" + SafeJSON(childname) + "\": ");
            sbJSON.append("null");
        } else if (childValue instanceof String) {
            if (showNodeName)
                sbJSON.append("\"" + SafeJSON(childname) + "\": ");
            String sChild = (String) childValue;
            // The "$asString$" prefix forces a quoted string with the prefix removed, so
            // "$asString$42" becomes "42" where "42" alone would be written as the number 42.
            if (sChild.startsWith("$asString$")) {
                sbJSON.append("\"" + SafeJSON(sChild.substring("$asString$".length())) + "\"");
            } else if (isJSONnumber(sChild)) {
                sbJSON.append(sChild);
            } else if (sChild.equals(NULL_VALUE)) {
                sbJSON.append("null");
            } else if (sChild.equals(TRUE_VALUE)) {
                sbJSON.append("true");
            } else if (sChild.equals(FALSE_VALUE)) {
                sbJSON.append("false");
            } else if (sChild.equals(EMPTY_ARRAY)) {
                sbJSON.append("[]");
            } else {
                sbJSON.append("\"" + SafeJSON(sChild) + "\"");
            }
        } else {
            XmlToJSONnode(sbJSON, (Element) childValue, showNodeName);
        }
        sbJSON.append(", ");
    }

    public static String SafeJSON(String sIn) {
        StringBuilder sbOut = new StringBuilder(sIn.length());
        for(int i = 0; i < sIn.length(); i++)
        {
            char ch = sIn.charAt(i);
            if (Character.isISOControl(ch) || (ch == '\'')) {
                sbOut.append("\\u" + String.format("%04x", (int) ch));
            } else {
                if ((ch == '"') || (ch == '\\')) {
                    sbOut.append('\\');
                }
                sbOut.append(ch);
            }
        }
        return sbOut.toString();
    }

    /**
     * Builds a new document from JSON text; a top-level array becomes an object with keys item1,
     * item2 and so on, one per element, before conversion.
     */
    private void LoadFromJSON(String json) throws Exception {
        try {
            Object obj = IDL.ParseJSON(json);
            if (obj instanceof Object[]) {
                HashMap newObj = new HashMap();
                for (int i = 0; i < ((Object[]) obj).length; i++) {
                    Object o = ((Object[]) obj)[i];
                    String key = "item" + (i + 1);
                    newObj.put(key, o);
                }
                obj = newObj;
            }
            // XMLdoc and FromJSON change before the tree is built, so a failure later in this
            // method leaves a new, partly built document in place.
            XMLdoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            FromJSON = true;
            // build document
            Element root = XMLdoc.createElement(ROOT_JSON);
            // Children are added to the wrapper before it is attached; JSONtoXMLnode walks HashMap
            // entries, whose iteration order is unspecified, so element order may differ from key
            // order in the text.
            JSONtoXMLnode((HashMap) obj, new XMLNode(root, this));
            // a single non-array child becomes the document element itself
            if (root.getNodeName().equals(ROOT_JSON) &&
                    (root.getChildNodes().getLength() == 1) &&
                    (root.getAttributes().getLength() == 0) &&
                    (root.getChildNodes().item(0) instanceof Element) &&
                    (!((Element) root.getChildNodes().item(0)).getAttribute(JSON_ISARRAYCHILD).equals("1"))
            )
                XMLdoc.appendChild(root.getChildNodes().item(0));
            else
                XMLdoc.appendChild(root);
        } catch (Exception e) {
            // The error is printed and then rethrown to the caller.
            e.printStackTrace(System.err);
            throw e;
        }
    }

    /**
     * Object values become child elements filled recursively; each array item becomes its own
     * child under the same key, with object items marked as array children after their content is
     * built and other items passed to AddTextNode; an empty array adds nothing for its key.
     */
    private void JSONtoXMLnode(HashMap jsonNode, XMLNode node) {

        Iterator it = jsonNode.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String key = AdaptNameForXML((String) pairs.getKey());
            Object value = pairs.getValue();
            if (value instanceof HashMap) {
                XMLNode child = node.AddNewElement(key);
                JSONtoXMLnode((HashMap) value, child);
            } else if (value instanceof Object[]) {
                Object[] arr = (Object[]) value;
                for (int i = 0; i < arr.length; i++) {
                    Object item = arr[i];
                    if (item instanceof HashMap) {
                        XMLNode child = node.AddNewElement(key);
                        JSONtoXMLnode((HashMap) item, child);
                        child.set_IsArrayChild(true);
                    } else {
                        node.AddTextNode(key, IDVariant.convertObject(item).stringValue());
                    }
                }
            } else if (value instanceof Date) {
                // Dates are stored in the "/Date(ms)/" form; all other scalars go through
                // IDVariant.convertObject and its stringValue.
                node.SetAttribute(key, SerializeJsonDate((Date) value));
            } else
            {
                node.SetAttribute(key, IDVariant.convertObject(value).stringValue());
            }
        }
    }

    /**
     * UNIX_EPOCH is at 0 ms, so the offset equals getTime(); new Date(1000) gives "/Date(1000)/".
     */
    public static String SerializeJsonDate(Date dt) {
        return "/Date(" + (dt.getTime() - UNIX_EPOCH.getTime()) + ")/";
    }

    /**
     * Takes the text from index 6, just after "/Date(", up to the first ')', so "/Date(1000)/"
     * yields 1000 and "/Date(-5)/" yields -5.
     */
    public static Date DeserializeJsonDate(String dt) {
        long ms = Long.valueOf(dt.substring(6, dt.indexOf(")")));
        return new Date(ms + UNIX_EPOCH.getTime());
    }

    /**
     * Decides whether OutputNode may write a string unquoted: only plain decimal integers or
     * fractions of at most 15 characters qualify, with no exponent, no leading zeros and no
     * trailing zero after the point.
     */
    public static boolean isJSONnumber(String str) {
        if ((str == null) || (str.length() == 0)) {
            return false;
        }
        // too long to be kept exactly as a JS Number
        if (str.length() > 15) return false;
        // test first char
        char c = str.charAt(0);
        // The first character must be a digit or a minus sign; "0" passes at once and a lone "-"
        // fails.
        if ((!Character.isDigit(c)) && (c != '-')) return false;
        if (str.equals("0")) return true;
        if (str.equals("-")) return false;
        // Rejects "-01" and "-.5" as well as "07", while "-0.5", "-0" and "0.5" go on to the loop.
        if ((str.length() > 2) && (c == '-') && (str.charAt(1) == '0') && (str.charAt(2) != '.')) return false;
        if ((str.length() > 1) && (c == '-') && (str.charAt(1) == '.')) return false;
        if ((str.length() > 1) && (c == '0') && (str.charAt(1) != '.')) return false;
        // rule out anything ending in a "."
        if (str.charAt(str.length() - 1) == '.') return false;

        // Set by the first '.', so a second one as in "1.2.3" fails.
        boolean isDecimalSeparatorFound = false;

        // test other characters
        for (int i = 1; i < str.length(); i++) {
            c = str.charAt(i);
            if (!Character.isDigit(c))
                if (c != '.') return false;
                else {
                    if (isDecimalSeparatorFound) return false;
                    isDecimalSeparatorFound = true;
                }
        }

        // rules out numbers that end in 0 after a decimal point
        if ((isDecimalSeparatorFound) && (str.length() > 0) && (str.charAt(str.length() - 1) == '0'))
            return false;

        // passed all tests
        return true;
    }

    /**
     * Only after a JSON load, replaces each character not allowed in an XML name with a fixed
     * marker; if the name starts with a digit, every occurrence of that digit gets a marker in
     * front, so "1a1" becomes "nNNNNNNNN1anNNNNNNNN1"; an empty name makes charAt(0) throw.
     */
    public String AdaptNameForXML(String name) {
        if (FromJSON) {
            // characters not allowed in XML names
            name = name.replaceAll("#", "cCCCCCCCC");
            name = name.replaceAll("\\+", "pPPPPPPPP");
            name = name.replaceAll("@", "aAAAAAAAA");
            name = name.replaceAll("\\.", "dDDDDDDDD");
            name = name.replaceAll("\\$", "lLLLLLLLL");
            name = name.replaceAll(" ", "sSSSSSSSS");

            if (Character.isDigit(name.charAt(0))) {
                String c = Character.toString(name.charAt(0));
                name = name.replaceAll(c, "nNNNNNNNN" + c);
            }
        }
        return name;

    }

    /**
     * Reverses AdaptNameForXML when FromJSON is set by replacing each marker with its character
     * and deleting digit markers; names are left as they are otherwise.
     */
    public String AdaptNameFromXML(String name) {
        if (FromJSON) {
            // restore characters not allowed in XML names
            name = name.replaceAll("cCCCCCCCC", "#");
            name = name.replaceAll("pPPPPPPPP", "+");
            name = name.replaceAll("nNNNNNNNN", "");
            name = name.replaceAll("aAAAAAAAA", "@");
            name = name.replaceAll("dDDDDDDDD", ".");
            name = name.replaceAll("lLLLLLLLL", "\\$");
            name = name.replaceAll("sSSSSSSSS", " ");
        }
        return name;
    }
}
