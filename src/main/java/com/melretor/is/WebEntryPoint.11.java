package com.melretor.is;
import com.melretor.DTTEngine;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Request, Response and OutStr are transient, so they are not kept with a serialized session and
 * must be set for each request before IWRD3_UserEvent runs.
 */
public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint{

    /**
     * The HTTP request.
     * <BR>
     * It is transient, so it is not saved with the session.
     * */
    public transient HttpServletRequest Request;
    /**
     * The HTTP response object.
     * <BR>
     * As the Request, it is transient.
     * */
    public transient HttpServletResponse Response;
    /**
     * This variable contains the stream to send data to the client browser.
     * <BR>
     * As the Request, it is transient.
     * */
    public transient OutputStream OutStr;     // Used to send data to the client

    /**
     * This variable contains the server path in which the application is running.
     * <BR>
     * It is used to locate the files required by the application.
     * */
    public String RealPath = "";
    /**
     * This variable contains the information about the user logged in.
     * */
    public Roles RolObj;
    /**
     * This variable references the RTC engine being used for this session.
     * */
    public RTCEngine RTCObj;
    /**
     * Contains the instance of the DTT engine utilized by this session.
     * */
    public DTTEngine DTTObj = new DTTEngine();

    /**
     * Stack containing the forms that are currently open.
     * */
    public LinkedList StackForm = new LinkedList();
    /** Contains the subclass of the client browser (3 is the OWA AJAX client). */
    public int BrowserSubClass = 0;
    
    /**
     * List of lookups to refresh, as "ClassName|TableName" entries.
     * */
    public ArrayList RefreshLookups = new ArrayList();
    public boolean DesktopRendered = false;
    public boolean RD3PanRevalidate = false;       // If true, the panels are refreshed before the next message that is not a chg

    private boolean EatNextMessage = false;        // If true, the next message is to be skipped
    private boolean ShouldEatNextMessage = false;            // If true, EatNextMessage is set after the current message
    private String LastRD3Reply = null;                // Last RD3 reply (sent again when "resend" msg is received)
    private int RD3LastRequest = 0; // Request number of the last received RD3 request
    /**
     * Messages kept while a confirmation is pending, in arrival order; they may belong to the
     * document of an earlier request, so they are imported before being replayed.
     */
    ArrayList confirmNodes = new ArrayList();

    
    

    /**
     * This is the main method of the thin client protocol (RD3).
     * <BR>
     * The "SW" event sends the service worker script, the "GZ" event sends one of the allowed static files
     * and the "IMG" event renders all the images.
     * <p>
     * Otherwise the XML request is read from the body, its request number is checked and every message it contains
     * is passed to the OnBrowserMessage event and then dispatched to its <code>HandleXXX</code> method.
     * <p>
     * The request is started with {@link RD3StartRequest} and ended with {@link RD3EndRequest}; then the page is
     * rendered, or {@link IWRD_UserEvent} is called if a message was not handled successfully.
     * @throws Exception 
     * */
    public void IWRD3_UserEvent(String EventName) throws Exception {

        // Event names are compared case-insensitively, so "sw", "Sw" and "SW" all serve the
        // service worker.
        if(EventName.length() > 0 && EventName.toUpperCase().equals("SW")) {
            
            String fnJson = RealPath + "/serviceWorker.json";
            File fJson = new File(fnJson);
            
            // Creates serviceWorker.json if not already present
            if(!fJson.exists() || fJson.length() == 0)
                CreateServiceWorker();
            
            fJson = new File(fnJson);
            
            if(fJson.exists()) {
                
                StringBuilder res = new StringBuilder();
                res.append("const precachingItems = ");
                res.append(IDL.readAllFileText(fnJson, "UTF-8"));
                res.append(";\n");
                // The cache name is the application GUID, so the worker cache follows AppGuid.
                res.append("const cacheName = \"" + RTCObj.AppGuid + "\";\n");
                res.append("\n");
                String fnJs = RealPath + "/serviceWorker.js";
                File fJs = new File(fnJs);
                res.append(IDL.readAllFileText(fnJs, "UTF-8"));
                
                Response.setContentType("text/javascript");
                Response.setHeader("Cache-Control", "public");
                
                // The five second Expires makes browsers revalidate the worker script almost at
                // once.
                Response.setDateHeader("Expires", System.currentTimeMillis() + 5000L);
                
                long lm = Math.min(fJson.lastModified(), fJs.lastModified());
                Response.setDateHeader("Last-Modified", lm);
                // The ETag covers the whole assembled script, so it changes when either file or
                // AppGuid changes.
                String etag = CalculateETag(res.toString().getBytes("UTF-8"));
                Response.setHeader("ETag", etag);
                String oldEtag = Request.getHeader("If-None-Match");
                // A matching If-None-Match, compared case-insensitively, gets 304 with no body;
                // the ETag header is sent in both cases.
                if(oldEtag != null && etag.compareToIgnoreCase(oldEtag) == 0)
                    Response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                else {
                    WriteStr(res.toString());
                    
                }
                DesktopRendered = true;
            } else {
                // Reached only if serviceWorker.json still does not exist after
                // CreateServiceWorker; serviceWorker.js is not checked.
                Response.setStatus(404);
                return;
            }
            return;
        } else if (EventName.length() > 0 && EventName.toUpperCase().equals("GZ")) {
            try {
                // Get the file to be sent
                String fn=GetParameter("FN");
                // Only these names and patterns may be served; every name is resolved under
                // RealPath.
                boolean ok=fn!=null
                        && (fn.equals("rd3_sm.css") 
                            || fn.equals("RD3/full.js")
                            || fn.equals("fluid/appclient.min.js")
                            || fn.equals("RD4/full.js")  
                            || fn.equals("JScript/full.js")
                            || fn.equals("rtcconst.ini") 
                            || fn.endsWith(".ttf") 
                            || fn.endsWith(".idf")
			    || fn.startsWith("voice_")
                            || fn.equals("prjVoice.xml"));
                // Rejecting ".." keeps the pattern-matched names (.ttf, .idf, voice_) from leaving
                // the application folder.
                if(ok && fn.indexOf("..")!=-1)
                    ok=false;                        
		// Voice files are read from WEB-INF; the allow-list check above runs on the name without
		// this prefix.
		if(fn!=null && (fn.startsWith("voice_") || fn.equals("prjVoice.xml")))
		    fn="WEB-INF/"+fn;
                if(!ok || !new File(RealPath+"/"+fn).exists()) {
                    Response.setStatus(404);
                    DTTObj.AddMsg(2, "", 100, "MainFrm.IWRD3_UserEvent", "Invalid RD3-GZ request: file "+(fn!=null?fn:"<NULL>"));
                    return;
                }

                // Adds the caching headers
                Response.setHeader("Cache-Control", "public");
                // JScript/full.js gets no Expires header and relies on its ETag and Last-Modified;
                // the other files are cached for one day (86400000 ms).
                if(!fn.equals("JScript/full.js"))
                    Response.setDateHeader("Expires", System.currentTimeMillis()+86400000L);
        
                // Reads and sends the static file, converting its encoding into UTF-8
                FileInputStream infile=new FileInputStream(RealPath+"/"+fn);
                int flen=(int)(new File(RealPath+"/"+fn).length());
                byte[] buffer=null;

                String fenc=System.getProperty("file.encoding");
                
                // Fonts are always sent as stored, and so is every file when the default encoding
                // is UTF-8 or not set; other files are decoded with the default encoding and
                // re-encoded as UTF-8.
                if(fenc==null || fenc.compareToIgnoreCase("UTF-8")==0 || fn.endsWith(".ttf") || fn.endsWith(".idf"))
                {
                    BufferedInputStream bs=new BufferedInputStream(infile);
                    buffer=new byte[flen];
                    bs.read(buffer,0,buffer.length);
                    bs.close();
                }
                else
                {
                    InputStreamReader bs=new InputStreamReader(infile, fenc);
                    char[] buf=new char[flen];
                    bs.read(buf,0,buf.length);
                    bs.close();
                    buffer=(new String(buf)).getBytes("UTF-8");
                }
                infile.close();

                // Checks the extension of the file to set the proper HTTP Content-Type
                String ext = fn.substring(fn.lastIndexOf('.'));
                ext = ext.toUpperCase();
                if(ext.equals(".CSS"))
                    Response.setContentType("text/css");
                else if(ext.equals(".JS"))
                    Response.setContentType("application/x-javascript");
                else if(ext.equals(".TTF") || ext.equals(".IDF"))
                    Response.setContentType("application/octet-stream");
                else if(ext.equals(".XML"))
                    Response.setContentType("application/xml");

                // The ETag is computed on the bytes actually sent, after any re-encoding.
                String et=CalculateETag(buffer);
                 // Verifies the If-None-Match header
                Response.setDateHeader("Last-Modified", new File(RealPath+"/"+fn).lastModified());
                String oldEtag=Request.getHeader("If-None-Match");
                // On a match the reply is 304 with no body and no ETag header.
                if(oldEtag!=null && et.compareToIgnoreCase(oldEtag)==0) {
                    Response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
                else
                    Response.setHeader("ETag", et);

                // Sends the file
                OutStr.write(buffer,0,buffer.length);
            }
            catch(Exception ex) {
                // Errors are only logged; the status already set on the response is left as it is.
                DTTObj.AddException("", "MainFrm.IWRD3_UserEvent", "Exception while sending RD3-GZ file", ex);
            }
            return;
        } else if (EventName.length() > 0 && EventName.toUpperCase().equals("IMG")) {
            RenderAllImages(false);
            return;
        }
        
        // Role check failed: resets the client
        if (!RolObj.CheckRole()) {
            // A failed role check resets the client instead of processing any message.
            RD3Reset();
            RenderPage();
            return;
        }
        
        // Reads the request body
        StringBuffer sb = new StringBuffer();
        // Read errors are ignored, so whatever was read before the error is parsed.
        try {
            ServletInputStream r = Request.getInputStream();
            BufferedReader breader = new BufferedReader(new InputStreamReader(r,"UTF-8"));
            String l = "";
            // The first pass appends the initial empty string; each later pass appends the line
            // read in the previous one, so the final null is never appended.
            while (l != null) {
                sb.append(l);
                l = breader.readLine();
                // Strips the byte order mark
                if(l != null && l.length() > 0 && l.charAt(0) == '\ufeff') {  
                    l = l.substring(1);
                }
                // Keeps the line break of the lines that do not end with a tag
                if(l != null && (l.length() == 0 || (l.length() != 0 && l.charAt(l.length() - 1) != '>')))
                    l += "&#13;&#10;";
            }
        }
        catch(Exception ex) { }

        // The OWA client may send two XML headers: keeps only what follows the first tag
        if(BrowserSubClass == 3) {
            String s = sb.toString();
            int p1 = s.indexOf("<?xml");
            // p2 is relative to p1 + 1 and is only tested against -1; when p1 is -1 the whole
            // string is searched, so the p1 test below is what guards the cut.
            int p2 = s.substring(p1+1).indexOf("<?xml");
            if(p1 != -1 && p2 != -1) {
                // Everything up to and including the first '>' in the body is dropped.
                int p = s.indexOf(">");
                sb = new StringBuffer(s.substring(p + 1));
            }
        }
        
        // Removes the characters that are not valid in XML
        for(int i=0; i < sb.length(); i++) {
            char ch=sb.charAt(i);
            // Keeps tab, LF, CR and the ranges 0x20-0xD7FF and 0xE000-0xFFFD; other control
            // characters, all surrogates (so any character above 0xFFFF) and 0xFFFE/0xFFFF are
            // removed.
            if(ch!='\t' && ch!='\n' && ch!='\r' && !(ch>=0x20 & ch<=0xD7FF) && !(ch>=0xE000 & ch<=0xFFFD)) {
                sb.deleteCharAt(i);
                // Steps back so the character that shifted into position i is tested too.
                i--;
            }
        }
            
        // Loads the request into the XML document
        XMLDoc req = new XMLDoc();
        req.PreventXEE=true;
        req.LoadFromString(sb.toString());
        
        XMLNode root = req.GetNextNode();
        // A first node named "xml" is skipped and its next node taken as the root; with nothing
        // after it the request counts as empty and the client is reset.
        if(root!=null && root.Name().equals("xml")) {
            if(req.HasNextNode())
                root=req.GetNextNode();
            else
                root=null;
        }

        if (root == null) {
            RD3Reset();
            RenderPage();
            return;
        }

        // Gets and checks the message number (to discard out of sequence msgs)
        int reqNum= 0;
        try {
            reqNum=Integer.parseInt(root.GetAttribute("num"));
            // An older request number is skipped unless the request carries a "start" message:
            // with RD3LastRequest 5, request 4 is dropped, but request 4 with "start" is processed
            // and sets RD3LastRequest to 4. An equal number is accepted.
            if(reqNum < RD3LastRequest) {
                Node rootn = root.GetNode();
                org.w3c.dom.Document docn = rootn.getOwnerDocument();
                Node n = null;
                NodeList nl = docn.getElementsByTagName("start");
                if(nl.getLength() > 0) 
                    n = nl.item(0);
                if(n == null) {
                    DTTObj.AddMsg(2, "", 200, "MainFrm.IWRD3_UserEvent", "Request number "+reqNum+" is arrived after request number "+RD3LastRequest+" : Skipping request");
                    RenderPage();
                    return;
                }
            } else if(RD3LastRequest == 0 && reqNum > 1) {
                RD3Reset();
                RenderPage();
                return;
            }                
            RD3LastRequest = reqNum;
        } catch (Exception ex) {
            // A non-numeric "num" resets the client unless it is "owa"; in that case
            // RD3LastRequest is left unchanged.
            if(!root.GetAttribute("num").equals("owa")) {
                DTTObj.AddMsg(2, "", 100, "MainFrm.IWRD3_UserEvent", "Request number not found");
                RD3Reset();
                RenderPage();
                return;
            }
        }

        // Gets ready to process the individual messages 
        // First of all moves keypress messages after the last chg message
        Node rootNode = root.GetNode();
        NodeList listKeys = rootNode.getOwnerDocument().getElementsByTagName("keypress");
        if(listKeys.getLength() > 0) {
            NodeList listChg = rootNode.getOwnerDocument().getElementsByTagName("chg");
            if(listChg.getLength() > 0) {
                Node lastChg = listChg.item(listChg.getLength() - 1);
                // Walking the keypress list backwards and inserting each right after the last chg
                // keeps their order: k1, k2, chg becomes chg, k1, k2. A null next sibling makes
                // insertBefore append.
                for(int i = listKeys.getLength()-1; i >= 0; i--)
                    rootNode.insertBefore(listKeys.item(i), lastChg.getNextSibling());
                // Restarts the child iteration of root so the loop below sees the moved nodes.
                root.Reset();
            }
        }
        
        // Resets the FocusPriority of the active form, of the docked forms and of their subforms
        LinkedList ResetFP = new LinkedList();
        // FocusPriority is cleared before messages are handled; only forms still at 0 take their
        // ActiveElement from the "ace" attribute below. A form listed twice is simply cleared
        // twice.
        if(ActiveForm() != null) {
            ResetFP.add(ActiveForm());
            ActiveForm().GetSubForm(ResetFP);
        }
        for(int t=0; t < StackForm.size(); t++) {
            WebForm f = (WebForm)StackForm.get(t);
            if(!f.Docked)
                continue;
            ResetFP.add(f);
            f.GetSubForm(ResetFP);
        }
        for(int t=0; t < ResetFP.size(); t++) {
            WebForm f = (WebForm)ResetFP.get(t);
            f.FocusPriority = 0;
        }
        
        // Runs before the pending-confirmation replay, so replayed messages are handled within
        // this request.
        RD3StartRequest();

        // Replays the messages kept while a confirmation was pending
        if(hasConfirm()) {
            Node rootn = root.GetNode();
            org.w3c.dom.Document docn = rootn.getOwnerDocument();
            Node n = null;
            NodeList nl = docn.getElementsByTagName("msgcfr");
            if(nl.getLength() > 0) 
                n = nl.item(0);
            if(n == null) {
                nl = docn.getElementsByTagName("start");
                if(nl.getLength() > 0) 
                    n = nl.item(0);
            }
            if(n != null) {                
                // The node is moved only when it is not already first, so it is never inserted
                // before itself.
                if(rootn.getFirstChild() != n)
                    rootn.insertBefore(n, rootn.getFirstChild());
                Node oldn = n;
                for(int i=0; i < confirmNodes.size(); i++) {
                    // Each queued node is deep-imported into this request's document and placed
                    // right after the previous one, so the replay keeps the queued order after the
                    // msgcfr or start node.
                    Node newn1 = ((XMLNode)confirmNodes.get(i)).GetNode();
                    Node newn2 = docn.importNode(newn1, true);
                    Node nnode = oldn.getNextSibling();
                    if(nnode != null)
                        rootn.insertBefore(newn2, nnode);
                    else
                        rootn.appendChild(newn2);
                    oldn = newn2;
                }
                // Adding and removing "tmp" leaves the children as arranged above; Reset then
                // restarts iteration from the first child.
                XMLNode tmp = root.AddNewElement("tmp");
                root.RemoveNode(tmp);
                root.Reset();
                set_hasConfirm(false);
                confirmNodes.clear();
            } else {
                // Without msgcfr or start, only a "refresh" drops the queued messages and the
                // pending confirmation; otherwise every message of this request is queued below.
                boolean refreshfound = false;
                
                nl = docn.getElementsByTagName("refresh");
                if(nl.getLength() > 0) 
                    refreshfound = true;
                
                if(refreshfound) {
                    set_hasConfirm(false);
                    confirmNodes.clear();
                }
            }
        }
        
        // Processes incoming events (messages from the browser)
        RD3PanRevalidate = false;
        boolean okall = true;
        while(root.HasNextNode()) {
            XMLNode evnode = root.GetNextNode();
            boolean ok = true;
            if(hasConfirm()) {
                // While a confirmation is pending, messages are queued for replay and not
                // dispatched.
                confirmNodes.add(evnode);
                continue;
            }
            // The client sends "-1" for a pressed modifier key; any other value counts as
            // released.
            set_ShiftKey(evnode.GetAttribute("shp").equals("-1"));
            set_CtrlKey(evnode.GetAttribute("ctp").equals("-1"));
            set_AltKey (evnode.GetAttribute("atp").equals("-1"));
            // Sets the active element to the current element
            String ace = evnode.GetAttribute("ace");
            if(ace != null && ace.length() > 0) {
                PField pf = RD3FindField(ace);
                if(pf != null) {
                    WebForm f = ((IDPanel)pf.Parent).Parent;
                    // ActiveElement has the form "F<frame>C<field>R0", e.g. frame 2, field 5 gives
                    // "F2C5R0"; it changes only if nothing earlier in this request raised the
                    // form's FocusPriority.
                    if(f.FocusPriority == 0)
                        f.ActiveElement = "F" + pf.Parent.FrIndex + "C" + pf.Index + "R0";
                } else {
                    WebFrame fr = FindWebFrame(ace);
                    if(fr != null && fr instanceof IDPanel) {
                        WebForm f = fr.Parent;
                        f.ActiveElement = "F" + fr.FrIndex + "C0R0";
                    }
                }
            }
        
            // Refreshes the panels of the live forms before the first message that is not a chg
            if(RD3PanRevalidate && !evnode.Name().equals("chg")) {
                ArrayList JustNotify = new ArrayList();
                boolean ancora = true;
                // Repeats until a pass finds no live form not yet refreshed, since refreshing
                // panels may change the set of live forms; JustNotify keeps each form to one
                // refresh.
                while(ancora) {
                    ancora = false;
                    LinkedList lf = GetLiveForms();
                    for(int fi = 0; fi < lf.size(); fi++) {
                        WebForm f = (WebForm)lf.get(fi);
                        if(!JustNotify.contains(f)) {
                            JustNotify.add(f);
                            ancora = true;
                            for(int i=0; i<f.Frames.length; i++) {
                                WebFrame frm = (f.Frames[i] != null) ? f.Frames[i].Content : null;
                                if(frm != null) {
                                    if(frm instanceof IDPanel)
                                        frm.RD3EndRequest(); // Uses RD3EndRequest in the role of panel range refresher
                                }
                            }
                        }
                    }
                }
                // The refresh runs once per setting of RD3PanRevalidate, before the first non-chg
                // message after it was set.
                RD3PanRevalidate = false;
            }
            
            // Fires the OnBrowserMessage event and dispatches the message to its handler
            String evname = evnode.Name();
            // With OWABackOnline every message goes only to OnBrowserMessage with an "owa_" prefix
            // and is never dispatched below.
            if(EventName.equals("OWABackOnline"))
                evname = "owa_" + evname;
            
        
            IDVariant Skip = new IDVariant();
            DTTObj.AddMsg(3, "", 400, "MainFrm.OnBrowserMessage", "Firing OnBrowserMessage event");
            DTTObj.AddParameter("", "", "Message", new IDVariant(evname));
            DTTObj.AddParameter("", "", "Node", evnode);
            OnBrowserMessage(new IDVariant(evname), evnode, Skip);

            // Skipped messages also bypass okall, the EatNextMessage hand-over, UpdateIMDBState
            // and the confirmation queue.
            if (Skip.isTrue() || EventName.equals("OWABackOnline"))
                continue;

            switch (evname) {
            case "start":
                ok=HandleStartEvent(evnode);
                break;
            case "refresh":
                ok=HandleRefreshEvent();
                break;
            case "chg":
                ok=HandleChgEvent(evnode); 
                break;
            case "clk":
                ok=HandleClkEvent(evnode); 
                break;
            case "close":
                ok=HandleFormCloseEvent(evnode); 
                break;
            case "confirm":
                ok=HandleFormConfirmEvent(evnode); 
                break;
            case "timer":
                ok=HandleTimerEvent(evnode); 
                break;
            case "trnexp": 
                ok=HandleExpansionEvent(evnode); 
                break;
            case "flclk": 
                ok=HandleFlClkEvent(evnode); 
                break;
            case "claclk": 
                ok=HandleCloseAllEvent(evnode); 
                break;
            case "col": 
                ok=HandleCollapseEvent(evnode); 
                break;
            case "btb":
                ok=HandleButtonBarEvent(evnode); 
                break;
            case "panscr": 
                ok=HandlePanelScrollEvent(evnode); 
                break;
            case "graclk": 
                ok=HandleGraphClick(evnode); 
                break;
            case "pdfprint":
                ok=HandlePdfPrint(evnode);
                break;
            case "tab":
                ok=HandleTabClick(evnode);
                break;
            case "drp":
                ok=HandleDrop(evnode);
                break;
            case "trasf":
                ok=HandleTransform(evnode);
                break;
            case "rclk":
                ok=HandleTreeRightClkEvent(evnode);
                break;
            case "booktb":
                ok=HandleBookToolbarEvent(evnode);
                break;
            case "pantb":
                ok=HandlePanelToolbarEvent(evnode);
                break;
            case "srcbox":
                ok=HandleSearchBox(evnode);
                break;
            case "more":
                ok=HandlePanelMoreRows(evnode);
                break;
            case "panpg":
                ok=HandlePageClick(evnode);
                break;
            case "panrs":
                ok=HandlePanelRowSelector(evnode);
                break;
            case "panms":
                ok=HandlePanelMultiSel(evnode);
                break;
            case "chgrow":
                ok = HandlePanelChangeRow(evnode);
                break;
            case "msgcfr":
                ok = HandleMessageConfirm(evnode); 
                break;
            case "resize":
                ok = HandleResize(evnode);
                break;
            case "cmd":
                ok = HandleCommand(evnode);
                break;
            case "repos":
                ok = HandleRepositioning(evnode);
                break;
            case "chgwst":
                ok = HandleChangeWindowState(evnode);
                break;
            case "rawclk":
                ok = HandleRawClick(evnode);
                break;
            case "sound":
                ok = HandleSound(evnode);
                break;
            case "rdcol":
                ok=HandleReorderColumn(evnode);
                break;
            case "rescol":
                ok=HandleResizeColumn(evnode);
                break;
            case "gdd":
                ok=HandleGenericDragDrop(evnode);
                break;
            case "grlexp": 
                ok=HandleExpandListGroup(evnode); 
                break;
            case "grpcol": 
                ok=HandleGroupCollapseEvent(evnode); 
                break;
            case "txtsel":
                ok=HandleTextSelection(evnode);
                break;
            case "fev":
                ok=HandleClientFocus(evnode); 
                break;
            case "keypress":
                ok = HandleKeyPress(evnode);
                break;
            case "chgloc":
                ok = HandleChangeLocation(evnode); 
                break;
            case "chgmot":
                ok = HandleDeviceMotion(evnode); 
                break;
            case "menures":
                ok = HandleSideMenuResize(evnode); 
                break;
            case "shell":
                ok = HandleShellReply(evnode);                
                break;
            case "voice":
                ok = HandleVoice(evnode);                
                break;
            case "sczsel":
                ok = HandleScreenZoneSel(evnode); 
                break;
            case "graopt":
                ok = HandleGraphOptions(evnode); 
                break;
            case "qbeset":
                ok = HandleListQBE(evnode);
                break;
            case "qbecombo":
                ok = HandleListQBECombo(evnode);
                break;
            case "qbeclall":
                ok = HandleClearAllListQBE(evnode);
                break;
            case "moev":
                ok = HandleClientMouseOver(evnode);
                break;
            case "rfi":
                // "rfi" messages are ignored, including the steps after the switch.
                continue;
            case "fldlistvis":
                ok = HandleFieldListShow(evnode);
                break;
            case "cseev":
                ok = HandleCustomElementEvent(evnode);
                break;
            case "resend":
                // "resend" replies with the last stored reply and ends the request at once,
                // without RD3EndRequest and without handling the remaining messages; nothing is
                // written if no reply is stored.
                Response.setContentType("application/xml;charset=UTF-8");
                if(LastRD3Reply != null)
                    WriteStr(LastRD3Reply);
                return;
            default:
                break;
            }
            
            // One failed message makes the whole request end with IWRD_UserEvent instead of
            // RenderPage.
            okall &= ok;
            
            EatNextMessage = false;
            // A ShouldEatNextMessage raised while handling this message becomes EatNextMessage for
            // the next message only.
            if(ShouldEatNextMessage) {
                EatNextMessage = true;
                ShouldEatNextMessage = false;
            }
            
            UpdateIMDBState();
            
            // The message that raised the confirmation is queued as well, so it is replayed once
            // the answer arrives.
            if(hasConfirm())
                confirmNodes.add(evnode);
        }

        // Refresh lookups
        while(RefreshLookups.size() > 0) {
            // Entry 0 is never removed here, so RefreshAllLookups must take it out of
            // RefreshLookups for this loop to end.
            String entry = (String)RefreshLookups.get(0);
            String[] names = entry.split("\\|");
            // "Cls|Tab" gives both names; "|Tab" gives a null class; "Cls" and "Cls|" give a null
            // table, since split drops trailing empty strings.
            String ClassName = (names[0].length() > 0) ? names[0] : null;
            String TableName = (names.length > 1 && names[1].length() > 0) ? names[1] : null;
            
            RefreshAllLookups(ClassName, TableName, false);
        }

        if(EventName.equals("OWABackOnline")) {
            // Once all offline messages are passed on, a final "owa_final" message goes to
            // OnBrowserMessage with a new OWA_FINAL node.
            OnBrowserMessage(new IDVariant("owa_final"), root.AddNewElement("OWA_FINAL"), new IDVariant());
        }
        
        // Renders the response
        RD3EndRequest();
        if(EventName.equals("OWABackOnline")) {
            DesktopRendered = true;                
            // The OWA client gets "OK" instead of a rendered page.
            WriteStr("OK");
            return;
        }
        
        if(okall)
            RenderPage();
        else
            IWRD_UserEvent("");
        
    }

    
}
