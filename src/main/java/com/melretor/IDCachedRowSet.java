/*
 * Wraps an inherited cached row set so that callers read and write fields as IDVariant values and
 * move through rows with named navigation calls. Field access adjusts values and column types to
 * the JDBC driver, which it detects from the connection's class name: SQLite, SQL Server, MySQL
 * and PostgreSQL each get a special case. The flOpen flag records whether the set holds a result;
 * execute, populate, AddRow and CopyFrom set it, and Close clears it. Edits to existing rows are
 * reported to an optional PQuery. The same rows and metadata (RowSetMD) can be written to and read
 * back from two XML layouts, and can be written to JSON.
 */
package com.melretor;

import com.melretor.is.PQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sun.jdbc.rowset.MyCachedRowSet;
import sun.jdbc.rowset.RowSetMetaDataImpl;

/**
 * Row data, the cursor, RowSetMD, SortCriteria and the insert-row state come from MyCachedRowSet;
 * this class adds typed access, parameter binding and the XML and JSON formats.
 */
public final class IDCachedRowSet extends MyCachedRowSet implements Serializable
{
    /**
     * True once a result is loaded. SaveToXMLNode writes nothing while it is false.
     */
    private boolean flOpen = false;
    /**
     * Optional listener. Set calls its OnValueChange when a field of a stored row changes; null
     * disables this.
     */
    public PQuery pQuery = null;

    /**
     * Installs IDRowSetReader and IDRowSetWriter as the reader and writer of each new instance.
     */
    public IDCachedRowSet()
    {
        super();
        try
        {
            setReader(new IDRowSetReader());
            setWriter(new IDRowSetWriter());
        }

        catch(SQLException se)
        {
        }
    }

    /**
     * Reads a field by column label and returns its value unconverted.
     */
    public IDVariant Get (String FldCode) throws SQLException
    {
        return Get(FldCode, IDVariant.IDVariantNone);
    }

    /**
     * findColumn matches the label without regard to case and returns -1 when no column has it.
     */
    public IDVariant Get (String FldCode, int DesiredType) throws SQLException
    {
        return Get ( findColumn (FldCode), DesiredType);
    }

    public IDVariant Get (int FldIdx) throws SQLException
    {
        return Get(FldIdx, IDVariant.IDVariantNone);
    }

    /**
     * Converts the object from the current row into an IDVariant, then either converts it to
     * DesiredType or leaves it in its natural type.
     */
    public IDVariant Get (int FldIdx, int DesiredType) throws SQLException
    {
        Object o = getObject(FldIdx);
        IDVariant v = IDVariant.convertObject(o);

        // Without a requested type, only the driver-specific BIT correction below applies; a null
        // value (type None) is never converted.
        if (DesiredType == IDVariant.IDVariantNone || v.Type == IDVariant.IDVariantNone)
        {
            // SQL Server and MySQL may return -1 for a true BIT value
            Connection c = getConnection();
            // The driver is identified by the exact class name of the connection. The inner test
            // v.Type != None means the correction runs only on the branch where DesiredType was
            // None.
            if (c != null && (c.getClass().getName().compareToIgnoreCase("com.microsoft.sqlserver.jdbc.SQLServerConnection") == 0||
                    c.getClass().getName().compareToIgnoreCase("com.mysql.cj.jdbc.ConnectionImpl") == 0)
                    && RowSetMD.getColumnType(FldIdx) == Types.BIT && v.Type != IDVariant.IDVariantNone)        
            {
                // Example: a BIT column read as Long -1 on one of these drivers becomes Long 1, so
                // callers see 0 or 1.
                if (v.Value instanceof Long && (Long)v.Value == (long)-1)
                    v.Value = (long)1;
            }
        }

        else
            v.changeType(DesiredType);

        return v;
    }

    public void Set (String FldCode, IDVariant v) throws SQLException
    {
        Set(findColumn (FldCode), v);
    }

    /**
     * Writes v into the current row, or into the insert row, choosing the typed update call from
     * v.Type. Afterwards it notifies pQuery when the value changed.
     */
    public void Set (int FldIdx, IDVariant v) throws SQLException
    {
        IDVariant oldv = null;
        // The old value must be read before the update so the change test further down can compare
        // against it; on the insert row no comparison is made.
        if ( !onInsertRow ) oldv = Get(FldIdx);

        Connection c = getConnection();
        // On SQLite, a column whose metadata type is still NULL receives a concrete type taken
        // from the first value written to it, so later reads and the writer know how to treat it.
        if (c != null && c.getClass().getName().indexOf(".sqlite.") != -1 &&
            RowSetMD.getColumnType(FldIdx) == Types.NULL)
        {
            switch (v.Type)
            {
                case IDVariant.IDVariantLong:
                    // Example: 3000000000 exceeds Integer.MAX_VALUE (2147483647), so the column
                    // becomes BIGINT; 42 makes it INTEGER.
                    if (v.longValue() > Integer.MAX_VALUE || v.longValue() < Integer.MIN_VALUE)
                        RowSetMD.setColumnType(FldIdx, Types.BIGINT);
                    else
                        RowSetMD.setColumnType(FldIdx, Types.INTEGER);
                    break;

                case IDVariant.IDVariantDate:
                    RowSetMD.setColumnType(FldIdx, Types.CHAR);
                    break;

                case IDVariant.IDVariantArrayByte:
                    RowSetMD.setColumnType(FldIdx, Types.BLOB);
                    break;
            }
        }

        switch (v.Type)
        {
            case IDVariant.IDVariantNone:
                updateNull(FldIdx);
                break;

            case IDVariant.IDVariantDate:
            {
                // SQLite receives dates as formatted text, which matches the CHAR type given to
                // such columns above; other drivers get a Timestamp built from the Date's
                // milliseconds.
                if (c != null && c.getClass().getName().indexOf(".sqlite.") != -1)
                {
                    updateObject(FldIdx, IDL.Format(v, new IDVariant("yyyy-mm-dd hh:nn:ss"), null ).stringValue());
                }

                else
                {
                    updateTimestamp(FldIdx, new java.sql.Timestamp(((java.util.Date)v.Value).getTime()));
                }
                break;
            }

            case IDVariant.IDVariantArrayByte:
            {
                updateBytes(FldIdx, (byte[])v.Value);
                break;
            }

            case IDVariant.IDVariantLong:
            {
            	// Longs that fit in 32 bits are written with updateInt, and larger ones with
            	// updateLong. The same split appears when parameters are bound in execute.
            	if (v.longValue() > Integer.MAX_VALUE || v.longValue() < Integer.MIN_VALUE)
            		updateLong(FldIdx, (Long)v.Value);
            	else
	                updateInt(FldIdx, ((Long)v.Value).intValue());
                break;
            }

            default:
                updateObject(FldIdx, v.Value);
        }

        // The row and column are passed zero-based: cursorPos 3 and FldIdx 2 are reported as 2 and
        // 1.
        if ( pQuery != null && !onInsertRow && !v.equals(oldv) )
            pQuery.OnValueChange (cursorPos - 1, FldIdx - 1, v);

        // For unbound columns the value just written is also stored as the original value.
        if (isColUnbound(FldIdx))
            setOriginalValue(FldIdx);
    }

    /**
     * Scans the labels from 1 to the column count and returns the first case-insensitive match.
     * With duplicate labels the lowest index wins, and -1 means no column matched.
     */
    @Override
    public int findColumn (String name) throws SQLException
    {
        int cc = RowSetMD.getColumnCount();

        for( int i = 1; i <= cc; i++ )
        {
            String colName = RowSetMD.getColumnLabel(i);
            if( colName != null && name.equalsIgnoreCase(colName) )
                return i;
        }

        return -1;
    }

    /**
     * Returns 0 when no metadata is available yet.
     */
    public int GetNumFields () throws SQLException
    {
        ResultSetMetaData d = getMetaData();
        if (d != null)
            return d.getColumnCount();
        else
            return 0;
    }

    public String GetName (int FldIdx) throws SQLException
    {
        ResultSetMetaData d = getMetaData();
        if (d != null)
            return d.getColumnLabel(FldIdx);
        else
            return "";
    }

    /**
     * Derives the prefix in front of the column name from the SQL command text. Example: in
     * "select t.name from tab t", the name "name" is found at the dot (p = 8); the last space
     * before it is at 6, so the result is " t.", including the leading space and the dot.
     */
    public String GetAlias (int FldIdx) throws SQLException
    {
        String alias = "";
        String fname = GetName (FldIdx);
        String IntCmd = getCommand();

        // A match at position 0 is ignored, as is a match with no space before it; both return "".
        int p = IntCmd.indexOf("." + fname + " ");
        if (p > 0)
        {
            int p1 = IntCmd.substring(0, p).lastIndexOf(" ");
            if (p1 > 0)
                alias = IntCmd.substring(p1, p+1);
        }

        return alias;
    }

    public int BookMark() throws SQLException
    {
        return getRow();
    }

    /**
     * An empty set counts as both EOF and BOF, so loops guarded by !EOF() do not run on it.
     */
    public boolean EOF() throws SQLException
    {
        return isAfterLast() || size() == 0;
    }

    public boolean Bof() throws SQLException
    {
        return isBeforeFirst() || size() == 0;
    }

    public void MoveNext() throws SQLException
    {
        next();
    }

    public void MovePrevious() throws SQLException
    {
        previous();
    }

    public void MoveLast() throws SQLException
    {
        last();
    }

    public void MoveFirst() throws SQLException
    {
        first();
    }

    public boolean IsOpen()
    {
        return flOpen;
    }

    public int RecordCount()
    {
        return size();
    }

    /**
     * flOpen is cleared only after close returns normally; if close throws, the flag stays true.
     */
    public void Close() throws SQLException
    {
        close();
        flOpen = false;
    }

    @Override
    public void execute() throws SQLException
    {
        super.execute();
        flOpen = true;
    }

    /**
     * Takes the query timeout from the IDConnection and then delegates with its JDBC connection.
     * If Con is null, the timeout line throws and the empty catch absorbs it, so the delegate runs
     * with a null connection and falls back to execute().
     */
    public void execute (LinkedList Params, IDConnection Con) throws SQLException
    {
        try
        {
            setQueryTimeout(Con.CommandTimeout().intValue());
        }

        catch (Exception e)
        {}

        execute(Params, Con == null ? null : Con.getConnection());
    }

    /**
     * Binds Params in list order to the ? placeholders, then runs the command on Con or on the
     * set's own connection, and marks the set open.
     */
    public void execute ( LinkedList Params, Connection Con ) throws SQLException
    {
        // Parameters are bound only when the command contains at least one '?'. Otherwise Params
        // is ignored.
        if ( Params != null && getCommand().indexOf("?") != -1 )
        {
            // Clearing first keeps bindings from a previous run from leaking into this one. ip is
            // pre-incremented, so the first list element binds to index 1.
            clearParameters();

            ListIterator p;
            int ip = 0;

            for(p = Params.listIterator(0); p.hasNext(); )
            {
                IDVariant v = (IDVariant)(p.next());
                switch (v.Type)
                {
                case IDVariant.IDVariantNone:
                    // PostgreSQL gets a NULL typed as Types.NULL, and every other driver gets one
                    // typed as VARCHAR.
                    if (Con != null &&  Con.getClass().getName().indexOf(".postgresql.") != -1)
                    {
                        setNull(++ip, Types.NULL);
                    }

                    else
                    {
                        setNull(++ip, Types.VARCHAR);
                    }
                    break;

                case IDVariant.IDVariantDate:
                {
                    // SQLite dates are bound as "yyyy-MM-dd HH:mm:ss" text, matching how Set
                    // stores them; other drivers get a Timestamp.
                    if (Con != null &&  Con.getClass().getName().indexOf(".sqlite.") != -1)
                    {
                        setString(++ip, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date)v.Value) );
                    }

                    else
                    {
                        setTimestamp(++ip, new java.sql.Timestamp(((java.util.Date)v.Value).getTime()));
                    }

                    break;
                }

                case IDVariant.IDVariantLong:
                {
                	if (v.longValue() > Integer.MAX_VALUE || v.longValue() < Integer.MIN_VALUE)
                	{
                        setLong(++ip, (long)v.Value);
                	}

	                else
	                {
                        setInt(++ip, ((Long)v.Value).intValue());
	                }
	                break;
                }

                default:
                    setObject(++ip, v.Value);
                    break;
                }
            }
        }
        // The connection passed in takes precedence over any connection the set already holds.
        if (Con != null)
            execute(Con);
        else
            execute();
        flOpen = true;
    }

    /**
     * Copies the inherited state and also the open flag, so a copy of an open set reports IsOpen.
     */
    public void CopyFrom (IDCachedRowSet src)
    {
        super.CopyFrom (src);
        flOpen = src.flOpen;
    }

    @Override
    public void populate(ResultSet resultset) throws SQLException
    {
        // A populate that yields no rows leaves flOpen as it was.
        super.populate(resultset);
        if (size() > 0)
            flOpen = true;
    }

    /**
     * Converts each IDVariant in r to the Java type matching its column's metadata type, then
     * hands the list to the inherited AddRow. The list r is modified in place, and idx runs from 1
     * to follow JDBC column numbering.
     */
    @Override
    public void AddRow(LinkedList r)
    {
        int idx = 1;

        for(ListIterator pos = r.listIterator(); pos.hasNext(); idx++ )
        {
            Object o = pos.next();

            try
            {
                // Null elements and elements of other types are passed through unchanged; a None
                // variant is stored as its raw value without conversion.
                if (o != null && o instanceof IDVariant)
                {
                    IDVariant v = new IDVariant((IDVariant)o);
                    if (v.Type != IDVariant.IDVariantNone)
                        v.changeType(IDVariant.GetIDVariantType (RowSetMD.getColumnType(idx)));

                    // The list element is replaced by the plain value, not the IDVariant, because
                    // the row storage holds raw objects.
                    pos.set(v.Value);
                }

                else if (o != null && o instanceof String && RowSetMD.getColumnType(idx) == 10)
                {
                    // A String bound for a column whose type code is 10 is converted to a byte
                    // array before it is stored.
                    IDVariant v = IDVariant.convertObject(o);
                    v.changeType(IDVariant.IDVariantArrayByte);
                    pos.set(v.Value);
                }
            }

            catch(SQLException e)
            { }
        }

        // A conversion failure in one column is swallowed, and that element keeps the value it had
        // at that point; the row is still added and the set marked open.
        super.AddRow(r);
        flOpen = true;
    }

    /**
     * Zero marks a free slot in SortCriteria, so clearing every slot removes all sort columns.
     */
    public void ClearSort()
    {
        for (int i = 0; i < SortCriteria.length; i++)
            SortCriteria[i] = 0;
    }

    /**
     * Stores one sort column in the first free (zero) slot; when every slot is taken the call
     * changes nothing. Text names a column by label, with optional " ASC" or " DESC", and any
     * other variant is stored as its integer value.
     */
    public void SortBy (IDVariant pn) throws SQLException
    {
        for (int i = 0; i < SortCriteria.length; i++)
        {
            if (SortCriteria[i] == 0)
            {
                if (pn.Type == IDVariant.IDVariantString)
                {
                    String colName = pn.stringValue().trim();
                    // Example: "price DESC" has 5 characters dropped (" DESC"), leaving "price".
                    // If price is column 3, the slot gets -3; a negative entry means descending.
                    if (colName.toUpperCase().endsWith(" ASC"))
                        SortCriteria[i] = findColumn(colName.substring(0, colName.length()-4).trim());
                    else
                    if (colName.toUpperCase().endsWith(" DESC"))
                        SortCriteria[i] = -findColumn(colName.substring(0, colName.length()-5).trim());
                    else
                        SortCriteria[i] = findColumn(colName);
                }
                else
                    SortCriteria[i] = pn.intValue();

                break;
            }
        }
    }

    /**
     * idx is one-based: GetSortCriteria(1) returns slot 0. Indexes outside 1..length return 0, the
     * same as an empty slot.
     */
    public int GetSortCriteria (int idx)
    {
        if (idx > 0 && idx <= SortCriteria.length)
            return SortCriteria[idx - 1];

        return 0;
    }

    public void EnableSort() throws SQLException
    {
        DoSort();
    }

    /**
     * Builds a text description of the set for debugging. Any exception yields an empty string,
     * because s is assigned only after the text has been built.
     */
    public String getDebugInfo (int detailLevel, String extra)
    {
        String s = "";
        IDVariant v;

        try
        {
            // A non-empty extra names a single field, which describes itself through its
            // IDVariant.
            if (extra.length() > 0)
            {
                v = Get(extra);
                s = v.getDebugInfo(detailLevel, "");
            }

            else
            {
                if (detailLevel == 1)
                {
                    StringBuffer sb = new StringBuffer();

                    sb.append("<recordset count=\""+RecordCount()+"\" position=\""+BookMark()+"\" >");

                    sb.append("<columns>");

                    int r;
                    int c;

                    // Detail level 1 lists every column with label, type and display size, and
                    // every row with attributes c1..cN; any other level gives only the count and
                    // position.
                    int ColCnt = RowSetMD==null ? 0 : RowSetMD.getColumnCount();
                    for (c = 1; c <= ColCnt; c++ )
                    {
                        sb.append("<column name=\""+RowSetMD.getColumnLabel(c)+"\" type=\""+RowSetMD.getColumnType(c)+"\" size=\""+RowSetMD.getColumnDisplaySize(c)+"\" />");
                    }                

                    sb.append("</columns>");

                    sb.append("<rows>");

                    for (r = 1; r <= size(); r++)
                    {
                        sb.append("<row");
                        for (c = 1; c <= RowSetMD.getColumnCount(); c++ )
                        {
                            v = IDVariant.convertObject(GetObjectDirect(r, c));
                            // Row values are read directly by row and column number, so the cursor
                            // is not moved. Each value is escaped for use inside an XML attribute.
                            sb.append(" c"+c+"=\"" + IDVariant.encodeTextForXml(v.toString()) + "\"");
                        }
                        sb.append(" />");
                    }

                    sb.append("</rows>");

                    sb.append("</recordset>");

                    s = sb.toString();
                }

                else
                {
                    s = "<recordset count=\""+RecordCount()+"\" position=\""+BookMark()+"\" />";
                }
            }
        }

        catch( Exception e )
        {
        }

        return s;
    }

    /**
     * Serializes the row set to an XML string in the "Table" format.
     *
     * @return the XML string, or an empty string on error
     */
    public String SaveToXML()
    {
        return SaveToXML(false);
    }

    /**
     * @param CrossLanguages If true, the row set is written as an 'RS' node through XMLDoc (see SaveToXMLNode);
     *  otherwise it is written in the "Table" format through the DOM classes.
     *
     * @return the XML string, or an empty string on error
     */
    public String SaveToXML( boolean CrossLanguages )
    {
        try
        {
            if( CrossLanguages )
            {
                XMLDoc XmlObj = new XMLDoc();

                XMLNode TableObj = XmlObj.AddNewElement("RS");

                SaveToXMLNode(TableObj);

                return XmlObj.SaveToString();
            }

            // Builds the "Table" layout: a TableSchema child with one Column per field, then a
            // TableData child with one Row per record. LoadFromXML expects exactly this shape.
            Document XmlObj = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            Element TableObj = XmlObj.createElement("Table");

            XmlObj.appendChild(TableObj);

            Element TableDataObj = XmlObj.createElement("TableSchema");
            TableDataObj.setAttribute("Columns", ""+(RowSetMD.getColumnCount() ));
            TableObj.appendChild(TableDataObj);

            int c;
            int r;
            int ColCnt = RowSetMD.getColumnCount();
            for (c = 1; c <= ColCnt; c++ )
            {
                Element XMLEl = XmlObj.createElement("Column");
                TableDataObj.appendChild(XMLEl);

                XMLEl.setAttribute("Name", RowSetMD.getColumnLabel(c));
                XMLEl.setAttribute("Type", ""+RowSetMD.getColumnType(c));
                if (size() > 0)//just one from the first row, as columns can contain null
                {
                    // A column whose first-row value is null records the IDType of that null, not
                    // of the column's other values.
                    IDVariant fval = IDVariant.convertObject(GetObjectDirect(1, c));
                    XMLEl.setAttribute("IDType", ""+fval.Type);
                }
            }

            TableDataObj = XmlObj.createElement("TableData");
            TableDataObj.setAttribute("Rows", ""+(size() ));
            TableObj.appendChild(TableDataObj);
            for (r = 1; r <= size(); r++ )
            {
                Element RowObj = XmlObj.createElement("Row");
                TableDataObj.appendChild(RowObj);

                for (c = 1; c <= RowSetMD.getColumnCount(); c++ )
                {
                    Object v = GetObjectDirect(r, c);
                    Element XMLEl = XmlObj.createElement(RowSetMD.getColumnLabel(c));
                    // A null value produces an empty element, which LoadFromXML reads back as
                    // null. Each row element is named after the column label, but the reader
                    // relies only on its position.
                    if (v != null)
                    {
                        // Binary values, as byte arrays or Blobs, are turned into text through
                        // IDVariant; everything else uses toString.
                        XMLEl.appendChild(XmlObj.createTextNode(v instanceof byte[] || v instanceof java.sql.Blob ? IDVariant.convertObject(v).stringValue() : v.toString()));
                    }
                    RowObj.appendChild(XMLEl);
                }
            }

            ByteArrayOutputStream b = new ByteArrayOutputStream();
            StreamResult XMLres = new StreamResult(b);
            Transformer XMLtrans = TransformerFactory.newInstance().newTransformer();
            XMLtrans.transform(new DOMSource(XmlObj), XMLres);

            // The bytes written by the transformer are decoded as UTF-8 to form the returned
            // string.
            return b.toString("UTF-8");
        }

        catch( Exception e )
        {
            e.printStackTrace(System.err);
            return "";
        }
    }

    /**
     * Writes the metadata ('MD') and the rows ('Rows') under the given node (see also LoadFromXMLNode).
     *
     * @param RSObj new 'RS' node
     * @throws SQLException
     *
     */
    public void SaveToXMLNode( XMLNode RSObj ) throws SQLException
    {
        // A set that is not open adds neither MD nor Rows, and the RS node stays empty.
        if( !IsOpen() )
            return;

        XMLNode MDObj = RSObj.AddNewElement("MD");

        int      c;
        int      r;
        int      ColCnt = GetNumFields();

        for( c=1; c<=ColCnt; c++ )
        {
            XMLNode ColObj = MDObj.AddNewElement("Column");

            ColObj.SetAttribute("Name", RowSetMD.getColumnLabel(c));
            ColObj.SetAttribute("Type", ""+IDL.Type2DT(RowSetMD.getColumnType(c)));
        }

        XMLNode RowsObj = RSObj.AddNewElement("Rows");

        for( r=1; r<=size(); r++ )
        {
            XMLNode RowObj = RowsObj.AddNewElement("Row");

            RowObj.set_IsArrayChild(true);


            for( c=1; c<=ColCnt; c++ )
            {
                // Values are read directly by position, so the cursor is not moved.
                IDVariant v = IDVariant.convertObject(GetObjectDirect(r, c));

                // Null values are written as no attribute at all. LoadFromXMLNode pre-fills every
                // column with an empty variant, so such a column reads back as empty.
                if( v.Type != IDVariant.IDVariantNone )
                {
                    if( v.Type == IDVariant.IDVariantDate )
                        RowObj.SetAttribute("c"+c, IDL.Format(v,new IDVariant("dd/mm/yyyy hh:nn:ss"), null).stringValue());
                    else
                        RowObj.SetAttribute("c"+c, v.stringValue());
                }
            }
        }
    }

    public boolean LoadFromXML( String XML )
    {
        return LoadFromXML(XML, false);
    }

    public boolean LoadFromXML( String XML, boolean CrossLanguages )
    {
        try
        {
            if( CrossLanguages )
            {
                XMLDoc XmlObj = new XMLDoc();

                // A document that fails to parse returns false at once; the structural errors
                // below are thrown and end in the catch, which also returns false.
                if( !XmlObj.LoadFromString(XML) )
                    return false;

                if( !XmlObj.HasNextNode() )
                    throw new Exception("Empty XML document");

                XMLNode RSObj = XmlObj.GetNextNode();
                // A leading node named "xml" is skipped, so the RS node may come first or second.
                if( RSObj.Name().equals("xml") )
                    RSObj = XmlObj.GetNextNode();

                if( !RSObj.Name().equals("RS") )
                    throw new Exception("Wrong node type: expected 'RS', got '"+RSObj.Name()+"'");

                LoadFromXMLNode(RSObj);

                return true;
            }

            RowSetMetaDataImpl RSMD = new RowSetMetaDataImpl();
            DocumentBuilderFactory XmlFactory = DocumentBuilderFactory.newInstance();
            // no DTDs, so no external entities are resolved
            XmlFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The text is parsed from its UTF-8 bytes.
            Document XmlObj = XmlFactory.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes("UTF-8")));

            if( !XmlObj.hasChildNodes() )
                throw new Exception("Empty XML document");

            // Whitespace between elements is kept as text nodes and counted as children, so this
            // check and the ones below hold only for XML without whitespace between elements.
            if( XmlObj.getChildNodes().getLength() != 1 )
                throw new Exception("Wrong number of root nodes: expected 1, got " + XmlObj.getChildNodes().getLength());

            Node TableObj = XmlObj.getFirstChild();
            if( !TableObj.getNodeName().equals("Table") )
                throw new Exception("Wrong node type: expected 'Table', got '" + TableObj.getNodeName() + "'");

            if( !TableObj.hasChildNodes() )
                throw new Exception("No data. Expected TableSchema node");

            // The Table node must have exactly two children: TableSchema first, then TableData.
            if( TableObj.getChildNodes().getLength() != 2 )
                throw new Exception("Wrong number of table nodes: expected 2, got " + TableObj.getChildNodes().getLength());

            Node TableDataObj = TableObj.getChildNodes().item(0);
            if( !TableDataObj.getNodeName().equals("TableSchema") )
                throw new Exception("Wrong node type: expected 'TableSchema', got '" + TableDataObj.getNodeName() + "'");

            // The Columns attribute sizes both the metadata and the ColTypes array. A schema with
            // more Column elements than this count throws when it indexes past the array.
            int ColNum = Integer.valueOf(TableDataObj.getAttributes().getNamedItem("Columns").getNodeValue());
            int[] ColTypes = new int[ColNum];
            RSMD.setColumnCount(ColNum);

            // Columns are numbered by position. A Column without an IDType attribute leaves its
            // ColTypes entry at 0.
            for( int i=0; i<TableDataObj.getChildNodes().getLength(); i++ )
            {
                Node XMLEl = TableDataObj.getChildNodes().item(i);
                String ColName = XMLEl.getAttributes().getNamedItem("Name").getNodeValue();
                String ColType = XMLEl.getAttributes().getNamedItem("Type").getNodeValue();

                RSMD.setColumnName( i+1, ColName );
                RSMD.setColumnType( i+1, Integer.parseInt(ColType) );

                if( XMLEl.getAttributes().getNamedItem("IDType") != null )
                {
                    ColType = XMLEl.getAttributes().getNamedItem("IDType").getNodeValue();
                    ColTypes[i] = Integer.valueOf(ColType);
                }
            }

            // The new metadata is applied before TableData is checked, so a later failure leaves
            // it in place with the previous rows.
            setMetaData(RSMD);

            TableDataObj = TableObj.getChildNodes().item(1);
            if( !TableDataObj.getNodeName().equals("TableData") )
                throw new Exception("Wrong node type: expected 'TableData', got '" + TableDataObj.getNodeName() + "'");

            // Existing rows are dropped only after the schema has been read successfully.
            RemoveAllRows();

            TableDataObj.getAttributes().getNamedItem("Rows").getNodeValue();

            for( int i=0; i<TableDataObj.getChildNodes().getLength(); i++ )
            {
                Node RowObj = TableDataObj.getChildNodes().item(i);

                if( !RowObj.getNodeName().equals("Row") )
                    throw new Exception("Wrong node type: expected 'Row', got '" + RowObj.getNodeName() + "'");

                LinkedList row = new LinkedList();
                // Child elements are matched to columns by position (j), not by their element
                // names.
                for( int j=0; j<RowObj.getChildNodes().getLength(); j++ )
                {
                    Node XMLEl = RowObj.getChildNodes().item(j);

                    if( XMLEl.getFirstChild() != null ) //take just the first child
                    {
                        // The text is typed with the IDType from the schema; AddRow then converts
                        // it again to the column's metadata type.
                        IDVariant v = new IDVariant(XMLEl.getFirstChild().getNodeValue(), ColTypes[j]);
                        row.add(v);
                    }

                    else
                        row.add(null);
                }

                AddRow (row);
            }

            // After loading, the cursor is on the first row.
            MoveFirst();

            return true;
        }

        catch( Exception e )
        {
            e.printStackTrace(System.err);
        }

        return false;
    }

    /**
     * Reads the metadata ('MD') and the rows ('Rows') from the given node (see also SaveToXMLNode).
     *
     * @param RSObj initial 'RS' node
     * @throws Exception
     *
     */
    public void LoadFromXMLNode( XMLNode RSObj ) throws Exception
    {
        RowSetMetaDataImpl RSMD = new RowSetMetaDataImpl();
        // Reads the first child of RS, which should be MD when present. Without it the metadata is
        // kept, ColNum stays 0 and rows start with no pre-filled columns.
        XMLNode   MDObj = RSObj.GetNextNode();
        int       ColNum = 0;
        if( MDObj != null )
        {
            if( !MDObj.Name().equals("MD") )
                throw new Exception("Wrong node type: expected 'MD', got '" + MDObj.Name() + "'");

            // Counts element children of MD, skipping whitespace-only text nodes, to size the
            // metadata before any column is read.
            for( Node n = MDObj.GetNode().getFirstChild(); n != null; n = n.getNextSibling() )
                if( !XMLNode.IsEmptyTextNode(n) )
                    ColNum++;
            int[] ColTypes = new int[ColNum];
            RSMD.setColumnCount(ColNum);

            // Column i+1 takes its name from the Name attribute and its SQL type from DT2Type
            // applied to the Type attribute, the reverse of Type2DT in SaveToXMLNode.
            for( int i=0; MDObj.HasNextNode(); i++ )
            {
                XMLNode ColObj = MDObj.GetNextNode();

                RSMD.setColumnName( i+1, ColObj.GetAttribute("Name") );
                ColTypes[i] = Integer.valueOf(ColObj.GetAttribute("Type"));
                RSMD.setColumnType(i+1, IDL.DT2Type(ColTypes[i]));
            }

            setMetaData(RSMD);
        }

        // Rows are cleared even when no Rows node follows, so an RS node holding only MD leaves an
        // empty set.
        RemoveAllRows();
        XMLNode RowsObj = RSObj.GetNextNode();
        if( RowsObj != null )
        {
            if( !RowsObj.Name().equals("Rows") )
                throw new Exception("Wrong node type: expected 'Rows', got '" + RowsObj.Name() + "'");

            while( RowsObj.HasNextNode() )
            {
                XMLNode RowObj = RowsObj.GetNextNode();

                if( !RowObj.Name().equals("Row") )
                    throw new Exception("Wrong node type: expected 'Row', got '" + RowObj.Name() + "'");

                LinkedList row = new LinkedList();
                // Each row starts with one empty variant per column; columns missing from the
                // Row's attributes keep that value.
                for(int i=0; i<ColNum; i++ )
                    row.add(new IDVariant());

                for( int i=0; RowObj.HasNextAttribute(); i++ )
                {
                    IDVariant v = new IDVariant();
                    IDVariant n = new IDVariant();

                    RowObj.GetNextAttribute(n, v);

                    // An attribute "c3" fills list index 2 (column 3). Attributes not starting
                    // with "c" are ignored.
                    if( n.stringValue().startsWith("c") )
                        row.set(Integer.valueOf(n.stringValue().substring(1))-1, v);
                }

                AddRow (row);
            }
        }

        MoveFirst();
    }

    /**
     * Walks the whole set from the first row and writes {"rows":[...]}, one object per row keyed
     * by column label. The cursor is left past the last row.
     */
    public String SaveToJSON () throws Exception
    {
        MoveFirst();

        // Cols is indexed 1..N to match column numbers; slot 0 stays unused.
        String Cols[] = new String[GetNumFields()+1];

        for (int i=1; i<=GetNumFields(); i++)
        {
            Cols[i] = GetName(i);
        }

        StringBuffer sb = new StringBuffer();

        sb.append("{\"rows\":[");

        while (!EOF())
        {
            // The prefix {"rows":[ is 9 characters, so any longer buffer means a row has already
            // been written and a separating comma is needed.
            if (sb.length() > 9)
                sb.append(",");

            sb.append ("{");

            for (int i=1; i<=GetNumFields(); i++)
            {
                if (i > 1)
                    sb.append (",");

                IDVariant value = Get (i);

                String sValue = "null";
                 switch (value.Type)
                 {
                     case IDVariant.IDVariantString:
                         sValue = value.stringValue();
                         // Backslashes are doubled first so the escapes added afterwards are not
                         // doubled again. Carriage returns are dropped, and newlines and tabs
                         // become \n and \t.
                         sValue = sValue.replace("\\", "\\\\");
                         sValue = sValue.replace("\"", "\\\"");
                         sValue = sValue.replace("\r", "");
                         sValue = sValue.replace("\n", "\\n");
                         sValue = sValue.replace("\t", "\\t");
                         sValue = "\"" + sValue +"\"";
                         break;

                     case IDVariant.IDVariantDate:
                         SimpleDateFormat f = new SimpleDateFormat();
                         f.applyPattern("yyyy-MM-dd HH:mm:ss");
                         sValue = "\"" + f.format((java.util.Date) value.Value) +"\"";
                         break;

                     // Numeric and boolean types are written as bare text, and types not listed
                     // here, including null, stay as the literal null.
                     case IDVariant.IDVariantBool:
                     case IDVariant.IDVariantByte:
                     case IDVariant.IDVariantLong:
                     case IDVariant.FLOAT:
                     case IDVariant.DECIMAL:
                         sValue = value.stringValue();
                         break;

                     case IDVariant.IDVariantArrayByte:
                         byte[] b = (byte[]) value.Value;
                         // The bytes are decoded with the platform default charset before being
                         // escaped by SafeJSON.
                         sValue = "\"" + XMLDoc.SafeJSON(new String (b)) + "\"";

                         break;
                 }


                sb.append("\"" + Cols[i] + "\": " + sValue);
            }

            sb.append ("}");

            MoveNext();
        }

        // An empty set yields {"rows":[]}.
        sb.append("]}");

        return sb.toString();
    }
}
