/*
 * Runs SQL commands, rowset queries, rowset updates and stored procedure calls by packing each one
 * into an IwdsRequest. DoCommands runs a batch either on an in-process IDConnection, after
 * SetLocal, or over HTTP as a gzip-compressed serialized array. In the HTTP case it reads back an
 * IwdsResponse array through a class filter. DoCommands never throws: errors go into LastError and
 * are printed, and only CallSP turns them into exceptions. DoCommands is synchronized, so each
 * instance runs one batch at a time.
 */
package com.melretor;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.naming.InitialContext;
import javax.sql.RowSetReader;
import javax.sql.RowSetWriter;

public final class IDRemoteConnection
  {
    public String iConnString;
    public String iUserName;
    public String iPassword;
    public String iIwdsUrl;
    public Exception LastError = null;
    /** Maximum number of rows of the next OpenRS (0 for all); OpenRS sets it back to 0 */
    public int MaxRows = 0;
    /**
     * Null until SetLocal is called; once set, every batch runs locally instead of over HTTP.
     */
    private IDConnection LocalDB = null;
    /**
     * The classes a response may hold: the rowsets with their values (those IDVariant converts),
     * the output parameters and the time zone of the server. Its exception, of any class the
     * server or its driver throws, is let through by DoRemoteCommands.
     */
    private static final ObjectInputFilter ResponseClasses = ObjectInputFilter.Config.createFilter(
        "com.melretor.IwdsResponse;com.melretor.IDCachedRowSet;com.melretor.IDVariant;com.melretor.IDRowSetReader;"
        + "com.melretor.IDRowSetWriter;sun.jdbc.rowset.*;javax.sql.rowset.**;java.lang.*;java.util.*;java.math.*;"
        + "java.sql.*;java.time.*;oracle.sql.TIMESTAMP;oracle.sql.Datum;microsoft.sql.DateTimeOffset*;sun.util.calendar.ZoneInfo;!*");

//--------------------
public IDRemoteConnection(String ConnString,
                          String IwdsUrl,
                          String UserName,
                          String Password)
  {
    iConnString = ConnString;
    iIwdsUrl = IwdsUrl;
    iUserName = UserName;
    iPassword = Password;
  }

//--------------------
IwdsResponse DoCommand(IwdsRequest req)
  {
    // Returns null when the whole batch failed before any responses were produced.
    IwdsRequest vreq[] = new IwdsRequest[1]; vreq[0] = req;
    IwdsResponse vres[] = DoCommands(vreq);
    if (vres == null)
      return null;
    else
      return vres[0];
  }

//--------------------
public synchronized IwdsResponse[] DoCommands(IwdsRequest[] req)
  {
    if (LocalDB != null)
      return DoLocalCommands(req);
    else
      return DoRemoteCommands(req);
  }

//--------------------
private IwdsResponse[] DoRemoteCommands(IwdsRequest[] req)
  {
    IwdsResponse[] res = null;
    LastError = null;
    try
      {
        URL iwds = new URL(iIwdsUrl);
        URLConnection con = iwds.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setRequestProperty("Content-Type",  "application/www.vendor.example-object");
        boolean Compress = true;
        ObjectOutputStream objout = new ObjectOutputStream(new GZIPOutputStream(con.getOutputStream()));
        for (int i = 0; i < req.length; i++)
          {
            // A request with its own ConnString keeps its credentials; only requests without one
            // get this connection's defaults, which PrepareRS already fills in.
            if (req[i].ConnString == null) // Fill In Default Credentials Where Missing
              {
                req[i].ConnString = iConnString;
                req[i].UserName = iUserName;
                req[i].Password = iPassword;
              }
            // Each request carries the same Compress flag, which also decides below whether the
            // reply is read through GZIP.
            req[i].Compress = Compress;
          }
        objout.writeObject(req);
        // Closing the stream writes the gzip trailer and finishes the request body before the
        // response is read.
        objout.close();
        ObjectInputStream objin;
        if (Compress)
          objin = new ObjectInputStream(new GZIPInputStream(con.getInputStream()));
        else
          objin = new ObjectInputStream(con.getInputStream());
        // Any Throwable subclass or enum is accepted whatever its package, so exceptions from the
        // server or its driver can be deserialized. Every other class must match ResponseClasses,
        // whose final !* rejects anything not listed.
        objin.setObjectInputFilter(f -> f.serialClass() != null
                                        && (Throwable.class.isAssignableFrom(f.serialClass()) || f.serialClass().isEnum())
                                        ? ObjectInputFilter.Status.ALLOWED : ResponseClasses.checkInput(f));
        res = (IwdsResponse[]) objin.readObject();
        objin.close();
        // Responses are matched to requests by index; LastError ends up holding the exception of
        // the last failing response.
        for (int i = 0; i < res.length; i++)
          {
            if (res[i].RetExc != null)
                LastError = res[i].RetExc;
            // The server's time zone becomes the default for the whole JVM, which affects all date
            // handling in the process.
            if (res[i].SrvTZ != null)
                TimeZone.setDefault(res[i].SrvTZ);
            if (res[i].RetExc != null)
              {
                System.err.println(req[i].SQLQuery);
                res[i].RetExc.printStackTrace(System.err);
              }
          }
      }
    catch (Exception e)
      { LastError = e; }
    if (LastError != null)
      LastError.printStackTrace(System.err);
    // res stays null when any step above threw before readObject succeeded.
    return res;
  }

//--------------------
private IwdsResponse[] DoLocalCommands(IwdsRequest[] req)
  {
    IwdsResponse[] res = new IwdsResponse[req.length];
    LastError = null;
    try
      {
        // The local connection is opened on first use with the stored credentials; requests here
        // are not given default credentials.
        if (!LocalDB.IsOpen())
          LocalDB.Open(iConnString, iUserName, iPassword, new InitialContext());
        for (int i = 0; i < req.length; i++)
          {
            res[i] = new IwdsResponse();
            LocalDB.ExecuteRequest(req[i], res[i]); 
            if (res[i].RetExc != null)
              {
                LastError = res[i].RetExc;
                System.err.println(req[i].SQLQuery);
                res[i].RetExc.printStackTrace(System.err);
              }
          }
      }
    catch (Exception e)
      { LastError = e; }
    if (LastError != null)
      LastError.printStackTrace(System.err);
    // After an exception, the entries of res from the failing request onward stay null.
    return res;
  }

//--------------------
public void SetLocal()
  {
    LocalDB = new IDConnection();
  }

//--------------------
public void Execute(StringBuffer SQL)
  {
    Execute(SQL.toString(), null, null);
  }

//--------------------
public void Execute(String SQL)
  {
    Execute(SQL, null, null);
  }

//--------------------
public IDCachedRowSet OpenRS(StringBuffer SQL)
  {
    return OpenRS(SQL.toString(), null);
  }

//--------------------
public IDCachedRowSet OpenRS(StringBuffer SQL, LinkedList Parameters)
  {
    return OpenRS(SQL.toString(), Parameters);
  }

//--------------------
public void Execute(String SQL, LinkedList params, byte[] blob)
  {
    IwdsRequest req = new IwdsRequest();
    req.Type = 0;
    req.SQLQuery = SQL;
    req.Parameters = params;
    req.Blob = blob;
    DoCommand(req);
  }
      
//--------------------
public IDCachedRowSet OpenRS(String SQL, LinkedList Parameters)
  {
    IwdsRequest req = new IwdsRequest();
    req.Type = 2;
    req.SQLQuery = SQL;
    req.Parameters = Parameters;
    // MaxRows applies to this one call. Example: MaxRows 50 sends 50 and resets the field to 0, so
    // the next OpenRS fetches all rows unless it is set again.
    req.MaxRows = MaxRows;
    MaxRows = 0;
    IwdsResponse res = DoCommand(req);
    if (res != null)
     return res.OutRS;
    else
     return null;
  }

//--------------------
public IwdsRequest PrepareRS(String SQL, LinkedList Parameters)
  {
    // Builds the request without sending it, with credentials already filled in, so it can be
    // batched through DoCommands.
    IwdsRequest req = new IwdsRequest();
    req.Type = 2;
    req.SQLQuery = SQL;
    req.Parameters = Parameters;
    req.ConnString = iConnString;
    req.UserName = iUserName;
    req.Password = iPassword;
    return req;
  }
      
//--------------------
public IDCachedRowSet UpdateRS(String TableName, IDCachedRowSet InRS)
  {
    InRS.PrepareForRemoteUpdate();
    IwdsRequest req = new IwdsRequest();
    req.Type = 3;
    req.TableName = TableName;
    req.InRS = InRS;
    IwdsResponse res = null;
    try
      {
        // The reader and writer of InRS are attached to the rowset that comes back.
        RowSetWriter writer = InRS.getWriter();
        RowSetReader reader = InRS.getReader();
        res = DoCommand(req);
        if (res != null && res.OutRS != null)
          {
            res.OutRS.setReader(reader);
            res.OutRS.setWriter(writer);
          }
      }
    catch (Exception e)
      { LastError = e; }
    // MergeRemoteUpdate gets the server's rowset only when the call succeeded and null otherwise;
    // InRS is returned in both cases.
    if (res != null && res.RetExc == null)
     InRS.MergeRemoteUpdate(res.OutRS);
    else
     InRS.MergeRemoteUpdate(null);
    return InRS;
  }

//--------------------
public void CallSP(String SPName, LinkedList SPParam, LinkedList OutPar) throws SQLException
  {
    IwdsRequest req = new IwdsRequest();
    req.Type = 4;
    req.SQLQuery = SPName;
    req.Parameters = SPParam;
    req.OutPar = OutPar;
    IwdsResponse res = null;
    try 
     {
      res = DoCommand(req);
      // DoCommand leaves a LastError whenever it returns null, so this throw guarantees that res
      // is non-null below.
      if (LastError != null)
        throw LastError;
      ListIterator i = SPParam.listIterator();
      ListIterator j = res.OutPar.listIterator();
      // Out values are copied back into SPParam by position; res.OutPar needs at least as many
      // entries, otherwise next() throws and the error becomes an SQLException.
      while (i.hasNext())
        {
          IDVariant s = (IDVariant)i.next();
          IDVariant r = (IDVariant)j.next();    
          s.set(r);
        }
     }
   catch (Exception e)
      { 
        LastError = e;
        // Every failure, including a server-side one, reaches the caller as an SQLException that
        // carries only the message.
        throw new SQLException(e.getMessage());
      }
  }

}
