package com.melretor.is;
import com.melretor.DTTEngine;
import com.melretor.IDArray;
import com.melretor.IDL;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.Shell;
import com.melretor.doc.MDOInit;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {

	/**
	 * Request and response are transient, so they are not serialised with the session and are set
	 * again per request.
	 */
	public transient HttpServletRequest Request;		//request passed by webserver
	public transient HttpServletResponse Response;		//response to send to webserver

	public transient PrintWriter Out;
	public transient OutputStream OutStr;
	public String RealPath="";		//application physical path

	public Roles RolObj; 		//ROLE object
	public DTTEngine DTTObj=new DTTEngine();

	public TimerHandler TimerObj;			//this is the object that controls the user timer

	//@ATTRIBUTES
	public Date StartRequestTS;			//when an HTTP requests was received the timestamp is set in this variable
	//@ENDATTRIBUTES

	public LinkedList StackForm=new LinkedList();	//list of open forms in the session
	public boolean RefreshNextClick=false;//when set, the next click only renders the page again
	private LinkedList TempFiles=new LinkedList();		//temporary files to be deleted at session termination

	public LinkedList PDFPrints=new LinkedList();		//PDF object storing list of prints

	public Hashtable UrlParams=new Hashtable();			//table with list of URL parameters
	public int IEVer=0;				//if different from zero, the IW currently processed is the TEST/HELP one
	public boolean UseRD=false;
	public int RDStatus=0;
	public Shell ShellObject=null;

	public String SessionName="";
	/**
	 * Static, so one manager is shared by every session in the JVM.
	 */
	public static ServerSessionManager SSManager;	//static object keeping track of currently open server sessions
	public boolean DesktopRendered=false;

	public boolean RD3CompressFiles=false;
	public boolean RD3UseManifest=false;
	private int iSideMenuWidth=160;
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//ON UNLOAD FRM.
	//  Terminate the application
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void valueUnbound(HttpSessionBindingEvent event) {
		//Cancel the timer thread
		TimerObj.ActivateTimers(0,false);

		//Log the end of the request
		DTTObj.SetRequestName("End Request","End Request",50);
		DTTObj.AddTestItem("",87,"Main terminate","");

		//Release all active locks
		LinkedList c=new LinkedList(StackForm); //create copy to avoid problem of concurrent map
		// UnloadForm may change StackForm, so the loop walks a snapshot.
		ListIterator i=c.listIterator(0);
		while (i.hasNext()) {
			WebForm f=(WebForm)i.next();
			UnloadForm(f.FormIdx, false); //no need to callback in this case since the session is terminated
			f.ReleaseLock();
		}
		if (DockedForm()!=null) {
			DockedForm().ReleaseLock();
			UnloadForm(DockedForm().FormIdx, false);
		}

		//Release objects locked at startup
		MDOInit.ReleasePendingLocks(this);

		//Delete all temporary files
		i=TempFiles.listIterator(0);
		while (i.hasNext()) {
			// Each file has its own try block so one failure does not stop the others; the result
			// of delete is ignored.
			try {
				String s=(String)i.next();
				File f=new File (s);
				f.delete();
			} catch (Exception e){}
		}

		//Delete PDF prints that are supposed to be autodeleted once used
		i=PDFPrints.listIterator(0);
		while (i.hasNext()) {
			try {
				PDFPrint p=(PDFPrint)i.next();
				if (p.AutoDelete) { 
					// The PDF path is resolved against the application path.
					File f=new File (RealPath+"/"+p.PDFFile);
					f.delete();
				}
			} catch (Exception e){}
		}

		//Stop generation of trace or test file
		DTTObj.EndRequest();
		//Stop recordings
		DTTObj.EndSession(this);

		if (IsServerSession()){	//session termination is due to server session?
			// The entry is removed only if this object still owns it, so a newer session
			// registered under the same name stays.
			ServerSession ss=SSManager.GetSessionByName(SessionName);
			if (ss!=null)		 //remove the server session only if it belongs to this object
				if (ss.MainFrm==this) SSManager.RemoveSession(SessionName);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	//ON START
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public synchronized void HandleRequest(HttpServletRequest req, HttpServletResponse resp) {
		StartRequestTS=new java.util.Date(); //Register once overall start of request

		// Application initialization
		if (IEVer==0) {	//if not in TEST/HELP mode
			// Files are compressed only when the DTT level is 0 or tracing is on.
			RD3CompressFiles=DTTObj.Level==0 || DTTObj.TraceEnabled;

			// Mobile and Bootstrap layouts get a side menu width of 0.
			if (IsMobile() || IsBootstrap()) iSideMenuWidth=0; //since no space for SideMenu

			if (req!=null)	{
				Request=req;		//cache servlet request in class
				BrowserInfo();	//compute browser vendor+version+platform

				String ua=Request.getHeader("User-Agent");
				// A User-Agent containing "Shell/" marks the shell client: other mobile browsers
				// get the manifest, the shell gets desktop rendering only when WCI=RD3; with no
				// User-Agent both flags keep their values.
				if (ua!=null && (ua.indexOf("Shell/")==-1))
					RD3UseManifest = (ua.indexOf("iPhone")!=-1 || ua.indexOf("iPad")!=-1 || ua.indexOf("Android")!=-1);
				if (ua!=null && (ua.indexOf("Shell/")!=-1) && ("RD3".equals(Request.getParameter("WCI")))) 
					DesktopRendered=true;

				// Each check is a substring test applied in order, so a later match wins:
				// "?RD2&RD3" ends with UseRD3 true, and "RD0" plus "RD3" leaves UseRD false but
				// UseRD3 true.
				if (req.getQueryString()!=null) { //permits to specify in URL if RD0, RD2 or RD3 must be used
					if (req.getQueryString().indexOf("RD0")!=-1) { UseRD=false; ParamsObj().UseRD3=false; }
					if (req.getQueryString().indexOf("RD2")!=-1) ParamsObj().UseRD3=false;
					if (req.getQueryString().indexOf("RD3")!=-1) ParamsObj().UseRD3=true;
				}
			} 
			else if (IsServerSession()) { UseRD=false; ParamsObj().UseRD3=false; }
			// Components are initialised only outside TEST/HELP mode, but RD3Init below runs on
			// every request, even with a null request.
			InitComponents();
		}

		ShellObject.RD3Init(req);
	}

	//@MSGID[39]
	public void ExtractUrlParams() { //extract from URL the command and its parameters
		try {
			// The table is emptied on every call, so without a CMD parameter no earlier values
			// survive.
			UrlParams.clear();
			if (Request.getParameter("CMD")!=null) {
				DTTObj.AddMsg(3,"",1,"MainFrm.ExtractUrlParams","Query string command detected");
				Enumeration Params=Request.getParameterNames(); //read all CGI parameters
				while (Params.hasMoreElements()) {
					String KeyName=(String)Params.nextElement(); //read current name
					if (!KeyName.startsWith("WC")) { //ignore parameters reserved to AJAX/IS
						String KeyValue=Request.getParameter(KeyName);
						UrlParams.put(KeyName,KeyValue);
						DTTObj.AddParameter("","",KeyName,new IDVariant(KeyValue));
					}
				}
			}
		} catch (Exception e) {
			if (Request==null) DTTObj.AddMsg(1,"",2,"MainFrm.ExtractUrlParams","Request = NULL!");
			else DTTObj.AddMsg(1,"",2,"MainFrm.ExtractUrlParams","Exception while parsing the URL string",e.getMessage());
		}
	}

	//@MSGID[55]
	public void ExtractUrlParams2(String cmd) { //extract from the given query string the command and its parameters
		// An empty or null command returns before UrlParams is cleared, so the previous parameters
		// stay readable.
		if (cmd==null || cmd.length()==0) return;
		try {	//retrieve information about URL parameters
			UrlParams.clear();
			// "CMD=" may appear anywhere in the string, not only as the first key.
			if (cmd.indexOf("CMD=")!=-1) {
				DTTObj.AddMsg(3,"",1,"MainFrm.ExtractUrlParams2","Query string command detected");

				while (!cmd.equals("")) {	//start reading one by one CGI parameters
					int p=cmd.indexOf("&");	//find parameter
					String c;
					if (p!=-1) {	//parameters are separated by '&'
						c=cmd.substring(0,p).trim();
						cmd=cmd.substring(p+1);
					} else {
						c=cmd.trim();
						cmd="";
					}
					p=c.indexOf("=");
					// Pieces with no '=' and keys starting with "WC" are dropped; only the value
					// goes through Glb.URLDecode, the key is kept as sent.
					if (p!=-1 && !c.startsWith("WC")) {	//ignore parameters reserved to AJAX/IS
						String KeyName=c.substring(0, p);
						String KeyValue=Glb.URLDecode(c.substring(p+1));
						UrlParams.put(KeyName,KeyValue);
						DTTObj.AddParameter("","",KeyName,new IDVariant(KeyValue));
					}
				}
			}
		} catch (Exception e) {
			DTTObj.AddMsg(1,"",2,"MainFrm.ExtractUrlParams2","Exception while parsing the URL string",e.getMessage());
		}
	}

	//@MSGID[141]
	public IDVariant GetUrlParam() { return GetUrlParam(new IDVariant("CMD")); }
	public IDVariant GetUrlParam(IDVariant UrlKey) {
		String Res=(String)UrlParams.get(UrlKey.stringValue());
		// A missing key yields an empty string, never null.
		if (Res==null) Res="";
		return new IDVariant(Res);
	}

	//@MSGID[147]
	//RHD MainFrm.GetRequestParams
	public IDMap GetRequestParams() {
		IDMap args=new IDMap();
		for (Enumeration params=Request.getParameterNames(); params.hasMoreElements();) {
			String key=(String)params.nextElement();
			// Only the first value of a repeated parameter is kept.
			args.set_Value(new IDVariant(key),new IDVariant(Request.getParameter(key)));
		}
		return args;
	} 

	//@MSGID[9]
	//RHD MainFrm.InitPanelGlbFLags Panel-specific initialization
	public void InitPanelGlbFlags() {
	}

	//@MSGID[6]
	public void IWDTT_UserEvent(String EventName) {
		// RDStatus is saved and put back after the DTT output so later requests keep their RD
		// mode.
		int o=RDStatus;	RDStatus=0; //RD cannot work during DTT
		DTTObj.CancelRequest();

		if (Request.getParameter("SESSNAME")!=null) { //DTT request for a server session named by the SESSNAME parameter
			IDArray args=new IDArray();
			args.add_Object(this); args.add_Value(new IDVariant(EventName));
			SendSessionMessage(Request.getParameter("SESSNAME"),Glb.ITEM_DTT,0,args);
		} else if (DTTObj.DTT2File) { //if DTT is written to file, redirect to it
			try { Response.sendRedirect(Glb.ToRelativeUrl(this,DTTObj.DTTFileName)); 
			} catch (IOException e) {}
		} else
			DTTObj.Render(this,EventName);
		RDStatus=o;
	}

	//@MSGID[1]
	//RHD MainFrm.IWFrames.Respond
	public void IWFrames_Respond() { IWFrames_UserEvent(""); }

	//@MSGID[2]
	//When form frame receives a request for dynamic content, the frames are rendered again
	public void IWFrames_UserEvent(String EventName) { RenderFrames(); }

	//@MSGID[4] 
	//RHD MainFrm.IWHelp.UserEvent
	public void IWHelp_UserEvent(String EventName) {
		int o=RDStatus;
		RDStatus=0; //RD cannot work during creation of help file
		DTTObj.CancelRequest();
		try {
			DTTObj.RenderHelp(this,EventName);
		} catch (Exception e) {	DTTObj.AddException("","MainFrm.IWHelp_UserEvent", "Exception while rendering HELP", e); }
		RDStatus=o;
	}

	//@MSGID[5]
	//RHD MainFrm.IWLogin.UserEvent
	public void IWLogin_UserEvent(String EventName) {
		//Insert your code here and call it from overridden method in subclass
	}

	//@MSGID[7]
	//If the BLOB is contained in a child form, the event name starts with "form_<index>:"
	public void IWBlob_UserEvent(String EventName) {
		if (RefreshNextClick) { // Display the current page again
			// Out is rebuilt on OutStr before rendering, so nothing written through an earlier
			// writer is reused.
			Out=new PrintWriter(OutStr);
			Response.setContentType("text/html");	// Direct put on OutStr
			RenderPage();
			return;
		}
		if (RolObj.CheckRole()) { //if user has access
			WebForm f=ActiveForm();
			String s=Request.getParameter("WCU");	//check if BLOB is located in docked frame
			// A "dock" marker switches to the docked form even if it is null, in which case no
			// download is tried.
			if (s!=null && s.indexOf("dock")>-1) f=DockedForm(); 

			if (EventName.indexOf("form_")!=-1) { //check if BLOB is located in a child form
				try {
					// "form_12:img" gives form index 12 and event "img"; on a parse failure
					// EventName is left unchanged and the form picked above is kept.
					int frmidx=Integer.parseInt(EventName.substring(5, EventName.indexOf(":")));
					EventName=EventName.substring(EventName.indexOf(":")+1);
					WebForm ff=GetFormByIndex(frmidx, GetLiveForms());
					if (ff!=null) f=ff;
				} catch (Exception e) { };
			}

			if (f!=null) {
				DTTObj.SetRequestName("Download","Download BLOB",10);
				if (!f.DownloadBlob(EventName)) { //try downloading the blob
					// A failed download falls back to a fresh HTML page written straight to
					// OutStr.
					Out=new PrintWriter(OutStr); // Restore Out, may have been set temporary into the OutStream
					Response.setContentType("text/html");	// Direct put on OutStr
					RenderPage();
					return;
				}
			}
		}
	}

	//@MSGID[10]
	//RHD MainFrm.IWLogoff.UserEvent
	public void IWLogoff_UserEvent(String EventName) {
		//Insert your code here and call it from overridden method in subclass
	}

	//@MSGID[13] 
	//A special "-H" flag in the event name makes the TEST to be rendered in help mode (HelpGenerationActive=True)
	//RHD MainFrm.IWTEST.UserEvent
	public void IWTest_UserEvent(String EventName) {
		int o=RDStatus;
		RDStatus=0; //RD cannot work during test

		if (EventName.indexOf("-H")!=-1) {	//in case of helpfile creation the -H flag is used
			if (DTTObj.HelpGeneration) DTTObj.HelpGenerationActive=true;	//if help generation is available, enable it now
			// Every "-H" in the name is removed, not only the first.
			EventName=IDL.Replace(new IDVariant(EventName),new IDVariant("-H"),new IDVariant("")).stringValue();
		}
		DTTObj.CancelRequest();
		try {
			DTTObj.RenderTest(this,EventName);
		} catch (Exception e) { DTTObj.AddException("","MainFrm.IWTest_UserEvent", "Exception while rendering TEST", e); }
		RDStatus=o;
		// Clearing IEVer lets the next HandleRequest run the normal initialisation again.
		IEVer=0;	//reset the test mode processing flag
	}

	//@MSGID[26]
	//RHD MainFrm.IWTreeDrop.UserEvent 
	public void IWTreeDrop_UserEvent(String EventName) {
		String s="",SrcKey="",DstKey="";
		boolean ShiftKey=false,AltKey=false,CtrlKey=false;
		AFrame f=null; ATree trsrc=null,trdst=null; ATreeNode tnsrc=null,tndst=null;

		// The event name has the form "N<tree>I<key>:N<tree>I<key>:<mods>", so
		// "N3Ikey1:N4Ikey2:SxC" gives source tree 3, key "key1", target tree 4, key "key2", with
		// Shift and Ctrl set.
		s=EventName.substring(0, EventName.indexOf(":")); //source node identification
		SrcKey=s.substring(s.indexOf("I")+1);
		s=s.substring(s.indexOf("N")+1);
		int SrcTreeIdx=Integer.parseInt(s.substring(0,s.indexOf("I")));
		EventName=EventName.substring(EventName.indexOf(":")+1);

		s=EventName.substring(0, EventName.indexOf(":")); //target node identification
		DstKey=s.substring(s.indexOf("I")+1);
		s=s.substring(s.indexOf("N")+1);
		int DstTreeIdx=Integer.parseInt(s.substring(0,s.indexOf("I")));
		EventName=EventName.substring(EventName.indexOf(":")+1);

		// The modifier part must have at least three characters; each position is tested only for
		// its own letter.
		if (EventName.charAt(0)=='S') ShiftKey=true;
		if (EventName.charAt(1)=='A') AltKey=true;
		if (EventName.charAt(2)=='C') CtrlKey=true;

		LinkedList forms=new LinkedList();	//retrieve reference to forms where node was dropped
		if (ActiveForm()!=null) forms.add(ActiveForm());
		if (DockedForm()!=null) forms.add(DockedForm());

		ListIterator p=forms.listIterator();
		while (p.hasNext()) {
			WebForm frm=(WebForm)p.next();	//retrieve reference to nodes explicitly
			// Frame 0 is never searched for trees.
			for (int i=1;i<frm.Frames.length;i++) {
				f=frm.Frames[i];
				if (f.Content!=null && f.Content instanceof ATree) {
					// The tnsrc==null guard keeps the first node found, so a matching tree in the
					// docked form cannot replace one already found in the active form.
					if (tnsrc==null && ((ATree)f.Content).FrIndex==SrcTreeIdx) {	//retrieve tree object and get the node to associate with source
						trsrc=(ATree)f.Content;
						ListIterator pos=trsrc.Nodes.listIterator();
						while (pos.hasNext()) {
							ATreeNode t=(ATreeNode)pos.next();
							if (t.Key.equals(SrcKey)) { tnsrc=t; break; }
						}
					}
					if (tndst==null && ((ATree)f.Content).FrIndex==DstTreeIdx) {	//retrieve tree object and get the node to associate with target
						trdst=(ATree)f.Content;
						ListIterator pos=trdst.Nodes.listIterator();
						while (pos.hasNext()) {
							ATreeNode t=(ATreeNode)pos.next();
							if (t.Key.equals(DstKey)) { tndst=t; break; }
						}
					}
				}
			}
		}
		TreeDropHelper(tnsrc,tndst,ShiftKey,AltKey,CtrlKey);
		RenderPage();
	}

	private void TreeDropHelper(ATreeNode tnsrc,ATreeNode tndst, boolean ShiftKey, boolean AltKey, boolean CtrlKey) {
		ATree trdst=null,trsrc=null;
		String SrcKey="",DstKey="";
		// HashKey, not Key, is what FireOnDrop receives as the node key.
		if (tnsrc!=null) { SrcKey=tnsrc.HashKey; trsrc=tnsrc.TreeObj; }
		if (tndst!=null) { DstKey=tndst.HashKey; trdst=tndst.TreeObj; }
		if (trdst!=null) {
			DTTObj.SetRequestName("Tree Drop","Node Tree dropped",10);
			boolean SameType=false;
			// Both trees must be of the same kind; the dragged node fires first, then every other
			// selected node, all sharing one Cancel variant.
			if (trdst.IsDO && trsrc.IsDO) {
				SameType=true;
				DTTObj.AddMsg(3,trdst.iGuid,182,"MainFrm.TreeDrop","Tree "+trdst.Code+": dropped node "+tnsrc.Doc.GetName()+(trdst==trsrc?"":" (from tree "+trsrc.Code)+" onto node "+tndst.Doc.GetName());
				IDVariant Cancel=new IDVariant(0L);
				trdst.FireOnDropDoc(tnsrc.Doc,tndst.Doc,ShiftKey,AltKey,CtrlKey,Cancel);
				if (trsrc.SelectMulti()) {
					ListIterator pos=trsrc.Nodes.listIterator();
					while (pos.hasNext()) {
						ATreeNode tn=(ATreeNode)pos.next();
						if (tn!=tnsrc && tn.Doc!=null && tn.Doc.Selected())
							trdst.FireOnDropDoc(tn.Doc,tndst.Doc,ShiftKey,AltKey,CtrlKey,Cancel);
					}
				}
			}
			if (!trdst.IsDO && !trsrc.IsDO) {
				SameType=true;
				DTTObj.AddMsg(3,trdst.iGuid,182,"MainFrm.TreeDrop","Tree "+trdst.Code+": dropped node "+tnsrc.Key+" (Hash Code = "+tnsrc.HashKey+(trdst==trsrc?"":" from tree "+trsrc.Code)+") onto node "+tndst.Key+" (Hash Code = "+tndst.HashKey+")");
				trdst.FireOnDrop(SrcKey,trsrc.FrIndex,DstKey,ShiftKey,AltKey,CtrlKey);
				if (trsrc.SelectMulti()) {
					ListIterator pos=trsrc.Nodes.listIterator();
					while (pos.hasNext()) {
						ATreeNode tn=(ATreeNode)pos.next();
						if (tn!=tnsrc && tn.Selected())
							trdst.FireOnDrop(tn.HashKey,trsrc.FrIndex,DstKey,ShiftKey,AltKey,CtrlKey);
					}
				}
			}
			// A drop between a DO tree and a non-DO tree fires nothing and is only logged.
			if (!SameType)
				DTTObj.AddMsg(3,trdst.iGuid,183,"MainFrm.TreeDrop","Tree "+trsrc.Code+" and Tree "+trdst.Code+" are of different type");
		}
	}

	//@MSGID[35]
	//RHD MainFrm.IW3C.UserEvent
	public void IW3C_UserEvent(String EventName)  {
		//Insert your code here and call it from overridden method in subclass
	}

	public void FatalErrorResponse(Exception e) {
		TraceError(e);
	}

}
