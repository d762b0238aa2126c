package com.melretor.is;

import com.melretor.DTTEngine;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.VBFiles;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.doc.IOTConnector;
import com.melretor.doc.SyncService;
import com.melretor.idre.pdf.PdfFont;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

import javax.naming.InitialContext;

public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {

  public transient HttpServletRequest Request;

  public transient HttpServletResponse Response;

  public transient PrintWriter Out;

  public String RealPath = "";

  public RTCEngine RTCObj;

  public DTTEngine DTTObj = new DTTEngine();

  // IDE version used for the build
  public String IDVer = "";

  // Remote SQLite connections
  public IDMap remoteSQLite = null;

  // Remote Server Session message buses
  public IDMap remoteSS = null;

  public IDMap MimeMap = null;

  // Sync service handler
  public SyncService SyncObject = null;

  // owning entry point
  public WebEntryPoint CompOwner = null;

  // name of the server session
  public String SessionName = "";

  // this is the entry point file for RD3
  public String RD3EntryPoint = "";

  public String GetMimeFromExtension(String ext) {
    if (CompOwner != null) {
      return CompOwner.GetMimeFromExtension(ext);
    }
    if (MimeMap == null) {
      FillMimeMap();
    }
    return MimeMap.get_Value(new IDVariant(ext.toLowerCase())).stringValue();
  }

  public String GetExtensionFromMime(String mime) {
    if (CompOwner != null) {
      return CompOwner.GetExtensionFromMime(mime);
    }
    if (MimeMap == null) {
      FillMimeMap();
    }
    String k;
    Iterator pos = MimeMap.GetNative().keySet().iterator();
    while (pos.hasNext()) {
      k = (String) pos.next();
      if (MimeMap.get_Value(new IDVariant(k)).stringValue().equals(mime)) {
        return k;
      }
    }
    return "";
  }

  public void FillMimeMap() {
    MimeMap = new IDMap();
    MimeMap.set_Value(new IDVariant("txt"),new IDVariant("text/plain"));
    MimeMap.set_Value(new IDVariant("htm"),new IDVariant("text/html"));
    MimeMap.set_Value(new IDVariant("html"),new IDVariant("text/html"));
    MimeMap.set_Value(new IDVariant("css"),new IDVariant("text/css"));
    MimeMap.set_Value(new IDVariant("bmp"),new IDVariant("image/bmp"));
    MimeMap.set_Value(new IDVariant("png"),new IDVariant("image/png"));
    MimeMap.set_Value(new IDVariant("gif"),new IDVariant("image/gif"));
    MimeMap.set_Value(new IDVariant("jpe"),new IDVariant("image/jpeg"));
    MimeMap.set_Value(new IDVariant("jpg"),new IDVariant("image/jpeg"));
    MimeMap.set_Value(new IDVariant("jpeg"),new IDVariant("image/jpeg"));
    MimeMap.set_Value(new IDVariant("tif"),new IDVariant("image/tiff"));
    MimeMap.set_Value(new IDVariant("tiff"),new IDVariant("image/tiff"));
    MimeMap.set_Value(new IDVariant("mp3"),new IDVariant("audio/mpeg"));
    MimeMap.set_Value(new IDVariant("wav"),new IDVariant("audio/wav"));
    MimeMap.set_Value(new IDVariant("avi"),new IDVariant("video/avi"));
    MimeMap.set_Value(new IDVariant("mpeg"),new IDVariant("video/mpeg"));
    MimeMap.set_Value(new IDVariant("asf"),new IDVariant("video/x-ms-asf"));
    MimeMap.set_Value(new IDVariant("qt"),new IDVariant("video/quicktime"));
    MimeMap.set_Value(new IDVariant("csv"),new IDVariant("application/vnd.ms-excel"));
    MimeMap.set_Value(new IDVariant("xls"),new IDVariant("application/vnd.ms-excel"));
    MimeMap.set_Value(new IDVariant("doc"),new IDVariant("application/msword"));
    MimeMap.set_Value(new IDVariant("rtf"),new IDVariant("application/msword"));
    MimeMap.set_Value(new IDVariant("pps"),new IDVariant("application/vnd.ms-powerpoint"));
    MimeMap.set_Value(new IDVariant("ppt"),new IDVariant("application/vnd.ms-powerpoint"));
    MimeMap.set_Value(new IDVariant("gz"),new IDVariant("application/x-gzip"));
    MimeMap.set_Value(new IDVariant("gzip"),new IDVariant("application/x-gzip"));
    MimeMap.set_Value(new IDVariant("js"),new IDVariant("application/x-javascript"));
    MimeMap.set_Value(new IDVariant("swf"),new IDVariant("application/x-shockwave-flash"));
    MimeMap.set_Value(new IDVariant("zip"),new IDVariant("application/x-zip-compressed"));
    MimeMap.set_Value(new IDVariant("pdf"),new IDVariant("application/pdf"));
    MimeMap.set_Value(new IDVariant("xlsx"),new IDVariant("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
    MimeMap.set_Value(new IDVariant("ppsx"),new IDVariant("application/vnd.openxmlformats-officedocument.presentationml.slideshow"));
    MimeMap.set_Value(new IDVariant("pptx"),new IDVariant("application/vnd.openxmlformats-officedocument.presentationml.presentation"));
    MimeMap.set_Value(new IDVariant("docx"),new IDVariant("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
    MimeMap.set_Value(new IDVariant("dotx"),new IDVariant("application/vnd.openxmlformats-officedocument.wordprocessingml.template"));
  }

  // Function used by others to send a message
  public void TraceEvent(IDVariant Name, IDVariant Description, boolean SendMail) {
    if (CompOwner != null) {
      CompOwner.TraceEvent(Name,Description,SendMail);
    } else {
      TraceManager tm = null;
      synchronized (Parent()) {
        tm = (TraceManager) (Parent().getAttribute("$TraceManager$"));
      }
      if (tm != null) {
        tm.TraceEvent(Name, Description, SendMail);
      }
    }
  }

  // Function used by others to send an error
  public void TraceError(Exception e) {
    if (CompOwner != null) {
      CompOwner.TraceError(e);
    } else {
      TraceManager tm = null;
      synchronized (Parent()) {
        tm = (TraceManager) (Parent().getAttribute("$TraceManager$"));
      }
      if (tm != null) {
        if (IsServerSession())
          tm.TraceError("SS-"+SessionName, e);
        else
          tm.TraceError(Request.getSession().getId(), e);
      }
    }
  }

    // request to get changes
  public void IWSync_UserEvent(String EventName) throws  Exception {
    int ResponseFormat = 0;
    try {
      ResponseFormat = Integer.valueOf(GetParameter("FTR"));
    } catch (Exception e) {
    }

    XMLDoc req = new XMLDoc();
    req.LoadFromString(GetParameter("SYNCDATA"));

    XMLDoc ris = SyncObject.SyncToLocal(req,ResponseFormat);

    //requested XML or JSON?
    switch (ResponseFormat) {
    case 0:
      Response.setContentType("text/xml");
      break;
    case 1:
      Response.setContentType("application/json");
      break;
    }

    // allow cross origin requests
    Response.setHeader("Access-Control-Allow-Origin", "*");

    // send response
    Out.print(ris.SaveToString(ResponseFormat));
  }

  public void OnOwaMessage(IDVariant Message, XMLNode Root,IDVariant Skip) {
  }

    // request for OWA file list
  public void IWOwa_UserEvent(String EventName) {
    // prepare response for owa base project and return
    XMLDoc resp = new XMLDoc();
    XMLNode root = resp.AddNewElement("Root");
    if (EventName.equals("FLIST")) {
      if (ParamsObj().UseRD4) {
        root.SetAttribute("Type", "4");
      }
      else if (ParamsObj().UseRD3) {
        root.SetAttribute("Type", "3");
      }
      else if (ParamsObj().UseRD) {
        root.SetAttribute("Type", "2");
      }
      else {
        root.SetAttribute("Type", "1");
      }
      root.SetAttribute("ID",RTCObj.AppGuid);
      root.SetAttribute("Name", Caption().stringValue());
      root.SetAttribute("IDEVersion",IDVer);
    }

    IDVariant Skip = new IDVariant();
    OnOwaMessage(new IDVariant(EventName),root,Skip);
    if (Skip.isFalse() && EventName.equals("FLIST")) {

      ArrayList CachedFiles=GetManifestFileList();
      // add first entry point (not overwritable by user)
      CachedFiles.add(0,RD3EntryPoint);
      for (int i=0; i<CachedFiles.size();i++) {
        String fname=(String)CachedFiles.get(i);

        // perform any adjustments here
        if (fname.startsWith("http://") || fname.startsWith("https://")) {
          // skip
          continue;
        }

        // remove parameters to get file (the real one is used, not the one for cache)
        // get file filename
        int p=fname.indexOf("FN=");
        if (p>0) {
          fname=fname.substring(p+3);
          if (fname.startsWith("voice_") || fname.equals("prjVoice.xml")) {
            // fix path for voice files... they are into WEB-INF folder
            fname="WEB-INF/"+fname;
          }
        }
        File f=new File (RealPath+"/"+fname);

        // ignore files that not exists
        // first entry is not a file so it can be ignored
        if (!f.exists() && i!=0) {
          continue;
        }

        // calculate md5 value
        try {
          // create a digester
          MessageDigest dig=MessageDigest.getInstance("MD5");

          Long flen;
          if (i==0) {
            // read desktop html code
            PrintWriter oldOut = Out;
            ByteArrayOutputStream mem = new ByteArrayOutputStream();
            Out = new PrintWriter(mem);
            ShowDesktop();
            Out.flush();
            byte[] desktopData = mem.toByteArray();

            // update digester
            dig.update(desktopData);

            Out=oldOut;
            //len
            flen=(long)desktopData.length;
          }
          else {
            // file
            File fil = new File(RealPath + "/" + fname);

            // read the file in blocks through a stream
            InputStream is = new FileInputStream(fil);
            byte[] buf = new byte[8192];
            int read = 0;
            while ((read=is.read(buf))>0) {
              // update digester
              dig.update(buf,0,read);
            }
            is.close();

            // len
            flen=f.length();
          }

          // get hash from digest
          BigInteger bigInt = new BigInteger(1,dig.digest());
          StringBuffer hash = new StringBuffer(bigInt.toString(16).toUpperCase());
          while (hash.length()!=32) {
            hash.insert(0,"0");
          }

          // final url
          String furl=(String)CachedFiles.get(i);
          if (p==-1)
            furl=Glb.URLEncode(furl);
          else
            furl=furl.substring(0,p+3)+Glb.URLEncode(furl.substring(p+3));
          furl=furl.replaceAll("%2F","/").replaceAll("\\+","%20");

          XMLNode fnode=root.AddNewElement("File"+(i+1));
          if (fname.startsWith("WEB-INF/voice_") || fname.equals("WEB-INF/prjVoice.xml")) {
            // remove "WEB-INF/"
            fname=fname.substring(8);
          }
          fnode.SetAttribute("name",fname);
          fnode.SetAttribute("url",furl);
          fnode.SetAttribute("hash",hash.toString().toUpperCase());
          fnode.SetAttribute("size",flen.toString());
        }
        catch (Exception e) {
          throw new RuntimeException("Unable to calculate MD5 for file "+RealPath+"/"+fname+(e.getMessage()!=null?" ("+e.getMessage()+")":""),e);
        }
      }
    }

    // set utf-8 content to avoid problems with characters
    Response.setContentType("text/xml;charset=UTF-8");

    // allow cross origin requests
    Response.setHeader("Access-Control-Allow-Origin", "*");

    // send response
    String xout = resp.SaveToString();
    Out.print("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    Out.print(xout.substring(xout.indexOf('>') + 1));

    // invalidate session
    Request.getSession().invalidate();
  }

  /**
   * Handles the OAuth request
   * @param EventName String
   */
  public void IWOAuth_UserEvent(String EventName) {
    DTTObj.AddMsg(3, "", 100, "MainFrm.OAuth_UserEvent", "OAuth request detected");
    DTTObj.SetRequestName("OAuth", "OAuth", 10);
    String state = Request.getParameter("state");
    if (state != null && state.length() != 0) {
      try {
        String serviceEndpoint = IDL.Base64Decode(state);
        IOTConnector conn = IOTConnector.ServiceConnector(this, serviceEndpoint);
        if (conn == null) {
          DTTObj.AddMsg(1, "", 100,
                        "MainFrm.OAuth_UserEvent", "Connector not found");
        }
        else {
          conn.RequestAccessToken();
        }
      }
      catch (Exception e) {
        DTTObj.AddMsg(1, "", 100,
                      "MainFrm.OAuth_UserEvent", "Unable to decode state parameter");
      }
    }
    else {
      DTTObj.AddMsg(1, "", 100,
                    ("MainFrm.OAuth_UserEvent") , "State parameter not found");
    }
    // reset RD3 connection to reload the page
    RD3Reset();
    RenderPage();
  }

  // manage SQL query for local storage in RD4
  public void IWQuery_UserEvent(String EventName) throws Exception {
    if (!ParamsObj().UseRD4 ||
        !Request.getRemoteAddr().equals("127.0.0.1")) {
      // send refusal
      SendHtml("Not allowed",HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    // read message from stream
    BufferedReader breader = new BufferedReader(new InputStreamReader(Request.getInputStream(),"UTF-8"));
    StringBuffer sbody = new StringBuffer();
    String l = "";
    while (l!=null) {
      sbody.append(l);
      l=breader.readLine();
      if (l!=null&&l.length()>0&&l.charAt(0)=='\ufeff') {
        l = l.substring(1);
      }
    }

    // convert to xml
    String msgText=sbody.toString();
    XMLDoc msg = new XMLDoc();
    msg.LoadFromString(msgText,1);
    XMLNode root=msg.GetRootNode();
    String name=root.GetAttribute("name");
    String cmd=root.GetAttribute("cmd");
    String data=root.GetAttribute("data");

    // remove dangerous characters from file name
    name=name.replace('\\','_');
    name=name.replace('/','_');
    name=name.replaceAll("\\.\\.","_");

    // find database connection
    if (remoteSQLite==null)
      remoteSQLite=new IDMap();
    IDConnection db=(IDConnection)remoteSQLite.get_Object(new IDVariant(name));
    if (db==null) {
      // create connection and open it

      // create new database object
      db=new IDConnection();
      db.DBType=65536;

      // open database: connection params
      String dbParams="driver=org.sqlite.JDBC\nurl=jdbc:sqlite:"+RealPath.replace("\\","/")+"/WEB-INF/"+name;
      InitialContext jndiContext = new InitialContext();
      db.Open(dbParams,"","",jndiContext);

      // add database to objects list
      remoteSQLite.set_Object(new IDVariant(name),db);
    }
    if (cmd.equals("BEGINTRANS")) {
      db.BeginTrans();

      // send blank response
      SendHtml("{}");
    }
    else if (cmd.equals("COMMITTRANS")) {
      db.CommitTrans();

      // send blank response
      SendHtml("{}");
    }
    else if (cmd.equals("ROLLBACKTRANS")) {
      db.RollbackTrans();

      // send blank response
      SendHtml("{}");
    }
    else if (cmd.equals("CLOSE")) {
      db.Close(true);
      // remove it from database list
      remoteSQLite.Remove(new IDVariant(name));

      // send "something"
      SendHtml("{}");
    }
    else if (cmd.equals("QUERY")) {
      try {
        // get operation
        String op=data.trim().substring(0,data.trim().indexOf(" ")).toLowerCase();

        // null rs for errors
        IDCachedRowSet rs=null;
        if (!op.equals("select")) {
          db.Execute(data);

          // create fake rs
          StringBuffer sb=new StringBuffer();
          sb.append("{\"rowsAffected\": "+db.RecordsAffected());
          if (op.equals("insert")) {
            IDVariant liv=Glb.GetLIV(db,65536,"","");
            if (liv.Type!=0) {
              sb.append(", \"insertId\": "+liv.intValue());
            }
          }
          sb.append("}");

          // send statement
          SendHtml(sb.toString());
        }
        else {
          rs=db.OpenRS(data);

          // send results to client
          SendHtml(rs.SaveToJSON());
        }
      }
      catch (Exception e) {
        SendHtml(e.getMessage());
      }
    }
    else {
      SendHtml("Invalid command: "+data);
    }
  }

  // request from remote (or local) server session used to run every command
  public void IWSSCmd_UserEvent(String EventName) throws Exception {
    // read message from stream
    BufferedReader breader = new BufferedReader(new InputStreamReader(Request.getInputStream(),"UTF-8"));
    StringBuffer sbody = new StringBuffer();
    String l = "";
    while (l!=null) {
      sbody.append(l);
      l=breader.readLine();
      if (l!=null&&l.length()>0&&l.charAt(0)=='\ufeff') {
        l = l.substring(1);
      }
    }

    // parse JSON message
    String msgText=sbody.toString();
    IDMap msg=(IDMap)IDL.JSON_Parse(msgText);
    String ssname=msg.get_Value(new IDVariant("ssname")).stringValue();
    String cmd=msg.get_Value(new IDVariant("cmd")).stringValue();
    IDMap data=(IDMap)msg.get_Object(new IDVariant("data"));

    // initialize remoteSS code
    if (remoteSS==null)
      remoteSS=new IDMap();

    synchronized (remoteSS) {
      IDMap ss=(IDMap)remoteSS.get_Object(new IDVariant(ssname));
      switch (cmd) {
        case "StartSession":
          // create a list of variables for the server session
          if (ssname.length()==0) {
            // remove everything (in this case the name is not needed)
            remoteSS.Clear();
          }
          remoteSS.set_Object(new IDVariant(ssname),new IDMap());

          // send blank response
          SendHtml("");
          return;
        case "RemoveSession":
          // remover server session from list (used to correct expired sessions)
          remoteSS.Remove(new IDVariant(ssname));

          // send blank response
          SendHtml("");
          return;
        case "ExistsSession":
          // check if session exists or not

          boolean exists=remoteSS.ContainsKey(new IDVariant(ssname));

          // send exists
          SendHtml(exists?"true":"false");
          return;
        case "SendMessage":
          // send message to server session (use == 1;0 to allow sending)
          String to=data.get_Value(new IDVariant("to")).stringValue();
          IDMap ssto=(IDMap)remoteSS.get_Object(new IDVariant(to));
          if (ssto!=null && !ssto.ContainsKey(new IDVariant("from"))) {
            ssto.set_Value(new IDVariant("result"),new IDVariant("1;0"));
            ssto.set_Value(new IDVariant("from"),new IDVariant(ssname));

            //message transferred correctly
            SendHtml("true");
          }
          else {
            //message not transferred
            SendHtml("false");
          }
          return;
        case "GetProgress":
          // check if session progress
          String progress=ss.get_Value(new IDVariant("progress")).stringValue();

          // get abort flag
          ss.set_Value(new IDVariant("aborted"),data.get_Value(new IDVariant("aborted")));

          // send result (as JSON)
          SendHtml(progress);
          return;
        case "HandleMessage":
          if (ss!=null) {
            if (ss.get_Value(new IDVariant("result")).equals(new IDVariant("1;0"))) {
              // lock result for 'to' requests
              ss.set_Value(new IDVariant("result"),new IDVariant("1;-1"));

              // handle message
              SendHtml("true");
            }
            else {
              // send blank response
              SendHtml("false");
            }
          }
          else {
            // send blank response
            SendHtml("false");
          }
          return;
        case "SetResult":
          // store result of the server session
          if (ss!=null) {
            if (ss.get_Value(new IDVariant("result")).equals(new IDVariant("1;-1"))) {
              // store result for 'to' requests
              ss.set_Value(new IDVariant("result"),data.get_Value(new IDVariant("result")));

              // set result
              SendHtml("true");
            }
            else {
              // send blank response
              SendHtml("false");
            }
          }
          else {
            // send blank response
            SendHtml("false");
          }
          return;
        case "GetResult":
          if (ss!=null) {
            if (ss.get_Value(new IDVariant("from")).equals(data.get_Value(new IDVariant("from")))) {
              // get the result
              SendHtml(IDL.JSON_Stringify(ss.get_Value(new IDVariant("result"))));
            }
            else {
              // send blank response
              SendHtml("");
            }
          }
          else {
            // send blank response
            SendHtml("");
          }
          return;
        case "ResetResult":
          if (ss != null && ss.get_Value(new IDVariant("from")).equals(data.get_Value(new IDVariant("from")))) {
            // reset result
            ss.Remove(new IDVariant("result"));
            ss.Remove(new IDVariant("from"));
          }
          // send blank response
          SendHtml("");
          return;
        case "SetProgress":
          // update progress of the server session
          if (ss!=null) {
            // check if new progress is present
            if (data.ContainsKey(new IDVariant("progress"))) {
              // set new progress
              ss.set_Value(new IDVariant("progress"), data.get_Value(new IDVariant("progress")));
            }

            // check if new phase is present
            if (data.ContainsKey(new IDVariant("phase"))) {
              // set new phase
              ss.set_Value(new IDVariant("phase"), data.get_Value(new IDVariant("phase")));
            }

            // check if aborted is present
            if (data.ContainsKey(new IDVariant("aborted"))) {
              ss.set_Value(new IDVariant("aborted"), data.get_Value(new IDVariant("aborted")));
            }

            // send result
            boolean aborted=ss.get_Value(new IDVariant("aborted")).booleanValue();
            SendHtml(aborted?"true":"false");
          }
          else {
            // send blank response
            SendHtml("false");
          }
          return;
        default:
          return;
      }
    }
  }

  //by default no fonts are listed
  public void GetFontsList(ArrayList Fonts) {
  }

  // add file for fonts to the list
  public void AddFontsFileList(ArrayList CachedFiles) {
    ArrayList Fonts=new ArrayList();

    // get fonts list
    GetFontsList(Fonts);
    if (Fonts.size()==0) {
      // no need to progress
      return;
    }

    new com.melretor.idre.VisAttrList();

    // fill fonts list
    ArrayList AddedFonts = new ArrayList();
    for (int i = 0; i < Fonts.size(); i++) {
      String fName = (String) Fonts.get(i);

      boolean fEmbedded = false, fBold = false, fItalic = false;
      if ((fName.length() > 0) && (fName.charAt(0) == '+')) {
        fEmbedded = true;
        fName = fName.substring(1);
      }
      if (fName.indexOf('|') != -1) {
        String mod = fName.substring(fName.indexOf('|') + 1);
        fName = fName.substring(0, fName.indexOf('|'));
        fBold = mod.indexOf('B') != -1;
        fItalic = mod.indexOf('I') != -1;
      }

      try {
        PdfFont fnt = PdfFont.getFont(fName, fBold, fItalic);
        if (fnt != null && AddedFonts.indexOf(fnt.SrcFont) == -1) {
          // prepare font name to be searched on the filesystem
          String fontName = fName;
          if (fBold || fItalic) {
            fontName+="_"+(fBold?"B":"")+(fItalic?"I":"");
          }

          String fname_IDF="fonts/" + fontName + ".idf";
          boolean fontExists=VBFiles.FileExists(new IDVariant(RealPath + File.separator + fname_IDF));
          if (!fontExists) {
            // create font metric file if not found in the filesystem
            fontExists=fnt.CreateIDF(RealPath+File.separator+fname_IDF);
          }

          if (fontExists) {
            CachedFiles.add("?WCI=RD3&WCE=GZ&FN="+fname_IDF);

            if (fEmbedded) {
              // copy also ttf file
              String fname_TTF="fonts/" + fontName + ".ttf";
              Glb.CopyFile(RealPath+File.separator+fname_TTF, fnt.FontPath);
              CachedFiles.add("?WCI=RD3&WCE=GZ&FN="+fname_TTF);
            }
          }
          AddedFonts.add(fnt.SrcFont);
        }
      }
      catch (Exception ex) {
        DTTObj.AddException("", "MainFrm.AddFontsFileList", "Exception while adding fonts file to list", ex);
      }
    }
  }
}
