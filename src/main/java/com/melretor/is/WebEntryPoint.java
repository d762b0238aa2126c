package com.melretor.is;
import com.melretor.DTTEngine;
import com.melretor.IDConnectionPool;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.Shell;
import com.melretor.VBFiles;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocHelper;
import com.melretor.doc.IDDocument;
import com.melretor.doc.SyncService;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * Per-session entry point of the web application. When CompOwner is set, this instance is a
 * component and most accessors below forward to the owner, so owner and component share one state.
 * CompOwnerNT never triggers that forwarding.
 */
public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint
{
	/**
	 * These request-scoped fields are transient and are null after the session is deserialized.
	 * They must be set again for each request.
	 */
	public transient HttpServletRequest Request;
	public transient HttpServletResponse Response;
	public transient PrintWriter Out;
	public transient OutputStream OutStr;

	transient ServletContext iParent;
	public ServletContext Parent() { return CompOwner != null ? CompOwner.Parent() : iParent; }
	public void set_Parent(ServletContext newVal) {
		if (CompOwner != null) CompOwner.set_Parent(newVal);
		else {
			ServletContext oldPar = iParent;
			iParent = newVal;
			// On WildFly the real path is not usable: reset it when the context changes
			if (iParent != null && oldPar != iParent && iParent.getServerInfo().indexOf("WildFly")!=-1) RealPath = "";
		}
	}

	public String iWelcomeURL = "";
	public String iLogoffURL = "";
	public String AppPath = "";
	public String AppName = "";
	public String RealPath = "";
	public String iTempPath = "";

	public CmdHandler CmdObj;
	public IndHandler IndObj;
	public Roles RolObj;
	public RTCEngine RTCObj; 
	public DTTEngine DTTObj = new DTTEngine();
	public TimerHandler TimerObj;
	public ErrorHandler ErrObj;
	public VoiceHandler VoiceObj;			
	public ImdbInit IwImdb;

	public IMDBObj IMDB;

	public VisAttrList VisualStyleList = new VisAttrList(); 
	public VisAttrList GetVisualStyleList() { return CompOwner != null ? CompOwner.GetVisualStyleList() : VisualStyleList;}

	
	public VBFiles VBFile = new VBFiles();
	public int RevNum = 0;
	public String IDVer = "";
	public String AppVersion = "";
	public int LastCheckIn = 0;

	public Date StartRequestTS; 

	public IDMap remoteSQLite = null;
	public IDMap remoteSS = null;

	public boolean InitAppDone = false;

	WebForm iActiveForm = null; 
	public WebForm ActiveForm() { return CompOwner != null ? CompOwner.ActiveForm() : iActiveForm;}
	public void set_ActiveForm(WebForm newVal) {
		if (CompOwner != null) CompOwner.set_ActiveForm(newVal);
		else iActiveForm = newVal;
	}

	/**
	 * Returns 0 when no form is active.
	 */
	public int ActiveFormIdx() { return ActiveForm() != null ? ActiveForm().FormIdx : 0; }
	public LinkedList StackForm = new LinkedList();
	WebForm iDockedForm = null; 
	/**
	 * When UseRD3 is on, no docked form is reported, whatever iDockedForm holds.
	 */
	public WebForm DockedForm() {  
		return CompOwner != null ? CompOwner.DockedForm() :
															 ParamsObj().UseRD3 ? null : iDockedForm;
	}
	public void set_DockedForm(WebForm newVal) {
		if (CompOwner != null) CompOwner.set_DockedForm(newVal);
		else iDockedForm = newVal;
	}

	public LinkedList screenZones = new LinkedList();
	public HashMap QwlRoles = new HashMap();

	IDVariant iCaption = new IDVariant();
	String iImage = "";

	public int GlbPanelFlags = 0;
	public int IntSesNumber = 0;
	public IDVariant iRefreshInterval = new IDVariant(-1L); 
	public boolean RefreshNextClick = false;
	public int iClickCounter = 0;
	public int ClickCounter() { return CompOwner != null ? CompOwner.ClickCounter() : iClickCounter; }
	public void set_ClickCounter(int val) {
		if (CompOwner != null) CompOwner.set_ClickCounter(val);
		else iClickCounter = val;
	}

	public int TreeScrollTop = 0;
	public int iIsMobile = -1;

	public int iAccentColor = 0xc28100;
	public int iIsBootsrap = -1;
	public int iIsIonic = -1;

	public int iSecondaryColor = 0x64db32;
	public int iDangerColor = 0x3d3df5;
	public int iLightColor = 0xf4f4f4;
	public int iDarkColor = 0x222222;
	public int iBrightColor = 0x25c1ff;
	public int iVibrantColor = 0x993366;

	private LinkedList TempFiles = new LinkedList();
	/**
	 * Returns the list itself, so callers' changes affect this session's list.
	 */
	public LinkedList GetTempFiles() { return TempFiles; }
	public LinkedList PDFPrints = new LinkedList();

	IDVariant iRedirectTo = new IDVariant();
	public IDVariant RedirectTo() { return CompOwner != null ? CompOwner.RedirectTo() : iRedirectTo; }
	public void set_RedirectTo(IDVariant newVal) {
		if (CompOwner != null) CompOwner.set_RedirectTo(newVal);
		else {
			iRedirectTo = newVal;
			// Only checked when RealPath is known. An absolute URL under the application or temp
			// path is rewritten as relative and a warning is logged. Any other URL is stored
			// unchanged.
			if (RealPath.length() > 0) {
				String url = iRedirectTo.stringValue();
				if (url.startsWith(RealPath) || url.startsWith(TempPath())) {
					url = Glb.ToRelativeUrl(this, iRedirectTo.stringValue());
					DTTObj.AddMsg(2,"",225,"MainFrm.set_RedirectTo","The redirect url must be a relative path: changed to '" + url + "'");
					iRedirectTo = new IDVariant(url);
				}
			}
		}
	}

	IDVariant iRedirectFeatures = new IDVariant();
	public IDVariant RedirectFeatures() { return CompOwner != null ? CompOwner.RedirectFeatures() : iRedirectFeatures; }
	public void set_RedirectFeatures(IDVariant newVal) {
		if (CompOwner != null) CompOwner.set_RedirectFeatures(newVal);
		else {
			// Reset on every call, so any value other than "save" clears a previous request to
			// save.
			SaveAttachment = false;
			// "save" (any case) is a flag, not a window feature. It is stored as an empty string
			// and only sets SaveAttachment.
			if (newVal.CompareToIgnoreCase(new IDVariant("save"))==0) { newVal = new IDVariant("");SaveAttachment = true;}
			iRedirectFeatures = newVal;
		}
	}

	boolean VoiceCommandExecuted = false;

	IDVariant iAlertMessage = new IDVariant();
	public IDVariant AlertMessage() { return CompOwner != null ? CompOwner.AlertMessage() : iAlertMessage; }
	public void set_AlertMessage(IDVariant newVal) {
		if (CompOwner != null) CompOwner.set_AlertMessage(newVal);
		else iAlertMessage = newVal;
		// Runs on both paths, including for components, so VoiceObj must be non-null before this
		// setter is called.
		VoiceCommandExecuted = VoiceObj.VoiceCommandExecuted;
	}

	IDVariant iRefreshLocation = new IDVariant(0L);
	public IDVariant RefreshLocation() { return CompOwner != null ? CompOwner.RefreshLocation() : iRefreshLocation;}
	public void set_RefreshLocation(IDVariant newVal) {
		if (CompOwner != null) CompOwner.set_RefreshLocation(newVal);
		else { iRefreshLocation = newVal; RD3Change(16); }
	}

	/**
	 * 3839 is 0xEFF: bits 0 to 11 are all set except 0x100.
	 */
	protected int iVisualFlags = 3839;
	/**
	 * Returns the masked bits, not a boolean. VisualFlag(0x100) yields 256 when the bit is set.
	 */
	public int VisualFlag(int flag) { return CompOwner != null ? CompOwner.VisualFlag(flag) :iVisualFlags & flag; }
	public void set_VisualFlag(int value, int flag) {
		if (CompOwner != null) CompOwner.set_VisualFlag(value,flag);
		else { 
			// Clears the bits in flag, then ORs in value without masking it. Value should be 0 or
			// a subset of flag, or bits outside flag get set too. Example: 3839 (0xEFF) with flag
			// 0x100 and value 0 gives 3583.
			iVisualFlags = (iVisualFlags & ~flag) 
									 | value;
			RD3Change(20);
		}
	}

	IDVariant iAccelMotionThreshold = new IDVariant(999L);
	IDVariant iRotMotionThreshold = new IDVariant(999L);

	public void SetMotionThreshold(IDVariant accel, IDVariant rot)
	{
		if (CompOwner != null) CompOwner.SetMotionThreshold(accel,rot);
		else if (!iAccelMotionThreshold.equals(accel) || !iRotMotionThreshold.equals(rot)) {
			iAccelMotionThreshold = accel;
			iRotMotionThreshold = rot;
			RD3Change(19);
		}
	}	
	String TrayletRefreshCommand = "";

	public boolean WidgetMode = false;

	boolean iRedirectNewWindow = false;
	public boolean RedirectNewWindow() { return CompOwner != null ? CompOwner.RedirectNewWindow() : iRedirectNewWindow;}
	public void set_RedirectNewWindow(boolean newVal) {
		if (CompOwner != null) CompOwner.set_RedirectNewWindow(newVal);
		else iRedirectNewWindow = newVal;
	}

	public String LoginMessage = "";
	public String LoginMsg() { return CompOwner != null ? CompOwner.LoginMsg() : LoginMessage; }
	public void set_LoginMsg(String newVal) {
		if (CompOwner != null) CompOwner.set_LoginMsg(newVal);
		else LoginMessage = newVal;
	}

  public boolean UTF8Encode = true;
  public HashMap ConfStack = new HashMap();

	int iAlertType = 0;
	public int AlertType() { return CompOwner != null ? CompOwner.AlertType() : iAlertType;}
	public void set_AlertType(int newVal) {
		if (CompOwner != null) CompOwner.set_AlertType(newVal);
		else iAlertType = newVal;
	}

	String iwrd_ss = "";
	String iwrd_ace = "";
	String iwrd_pd = "";
	public String iwrd_wci = "";
	public String iwrd_wce = "";
	public String iwrd_wcu = "";

  /**
   * Static, so it is shared by every session in the class loader.
   */
  public static IDConnectionPool Pool;

 public String URLData = "";           
 public Hashtable UrlParams = new Hashtable(); 
 public boolean ShowCalendar;           
 public boolean GlbRoleCmdSetEnabled = true;
 public boolean GlbRoleCmdLinEnabled = true;
 public boolean GlbRoleCommandEnabled = true;

 public String HelpFile = "";           

 public String iActiveHelpFile = "";           
 public String ActiveHelpFile() { return CompOwner != null ? CompOwner.ActiveHelpFile() : iActiveHelpFile;}

 public int MenuType = 1;

 public int IEVer = 0;
 public int BrowserClass = 0;

 public int BrowserSubClass = 0;

 public String HostName = "";

 public int BInfo_Type  = -1;   
 public int BInfo_Ver   = -1;  
 boolean iShiftKey = false;
 public boolean ShiftKey() { return CompOwner != null ? CompOwner.ShiftKey() : iShiftKey;}
 public void set_ShiftKey(boolean newVal) {
	 if (CompOwner != null) CompOwner.set_ShiftKey(newVal);
	 else iShiftKey = newVal;
 }
 boolean iCtrlKey = false;
 public boolean CtrlKey() { return CompOwner != null ? CompOwner.CtrlKey() : iCtrlKey;}
 public void set_CtrlKey(boolean newVal) {
	 if (CompOwner != null) CompOwner.set_CtrlKey(newVal);
	 else iCtrlKey = newVal;
 }
 boolean iAltKey = false;
 public boolean AltKey() { return CompOwner != null ? CompOwner.AltKey() : iAltKey;}
 public void set_AltKey(boolean newVal) {
	 if (CompOwner != null) CompOwner.set_AltKey(newVal);
	 else iAltKey = newVal;
 }

 public int MenuAutoCollapse = 0;

 public IDMap MimeMap = null;
 public boolean UseRD = false; 
 public StringBuffer ResBuf;    
 public int ResIdx = 0;         
 public int ResCount = 0;       
 public int ResTotal = 0;       
 public int RDStatus = 0;       
 public boolean RDHeader = false;               
 public boolean RDForm = false;                 
 public boolean RDDockForm = false;             
 public boolean RDSB = false;                   
 public String RDExitURL = "";                  
 public boolean RDOpenPopup = false;            
 public boolean RDClosePopup = false;           
 public boolean RDDelayPopup = false;           
 public boolean RDPopupClosedForcibly = false;  
 public int ClosingForm = -1;                   
 HashMap RDToken = new HashMap();   
 public int GZipEnabled = 0;    
 public boolean DisableRender = false;
 public String MenuIdx = "";           

 public int LastDockType = 0;
 public LinkedList PrelImgs = new LinkedList();
 public HashMap LookupCache = new HashMap();
 public boolean iRefreshUI=false;
 public HashMap SchemaCache = new HashMap();
 public IDDocument ActivedDocument = null;   
 public DOMDProp ActivedProperty = null;   
 public DOMDProp ActivedExtProperty = null;   
 public IDDocHelper  DocHelper = null;                
 public LinkedList DOModifiedList = new LinkedList();
 public SyncService SyncObject = null;	
 public Shell ShellObject = null;	
 public WebApiHandler WebApiObject = null;	
 
int iScreenW; 
int iScreenH; 

public int ScreenW() { return CompOwner != null ? CompOwner.ScreenW() : iScreenW; }
public void set_ScreenW(int newVal) {
	if (CompOwner != null) CompOwner.set_ScreenW(newVal);
	else iScreenW = newVal;
}
public int ScreenH() { return CompOwner != null ? CompOwner.ScreenH() : iScreenH; }
public void set_ScreenH(int newVal) {
	if (CompOwner != null) CompOwner.set_ScreenH(newVal);
	else iScreenH = newVal;
}

public int  MenuW;  

private Hashtable WebServicesUrl = new Hashtable();
public Hashtable GetWebServicesUrl() { return WebServicesUrl; }

private Hashtable ServiceConnectors = new Hashtable();
public Hashtable GetServiceConnectors() { return ServiceConnectors; }

public LinkedList PendingLocks = new LinkedList();
public ArrayList RefreshLookups = new ArrayList();

public Params iParamsObj;

public ProgressBar ProgrBar; 

public int BaseTimerIdx = 0;
public int BaseCmdSetIdx = 0;  
public int BaseCmdLinIdx = 0;  



public WebEntryPoint CompOwner = null;	
public IWebEntryPoint CompOwnerNT = null;
public boolean SharedInstance = true;
private ArrayList CompList = new ArrayList();
public ArrayList GetCompList() { return CompList; }
private ArrayList CompAlreadyNotified = null;
public ArrayList GetCompAlreadyNotified() { return CompAlreadyNotified; }
public void SetCompAlreadyNotified(ArrayList list) {CompAlreadyNotified = list; }
public String CompNameSpace = null; 
public ArrayList InitComps = null;
/**
 * A transient field's initializer does not run on deserialization, so after a session is restored
 * this cache is null until reassigned.
 */
transient private Map CompDispatchMethodsCache = new HashMap(512);

public String SessionName = "";           
public String SessionQueryString = "";           
/**
 * Static, so it is shared by every session in the class loader.
 */
public static ServerSessionManager SSManager;
 public boolean DesktopRendered=false;                  
 public boolean RD3CreateFullTree = false;              
 public boolean RD3CompressFiles = false;               
 public boolean RD3PanRevalidate = false;               
 public boolean RD3UseManifest = false;                 
 public boolean RD3CanOWA = false;                      
 public boolean RD3EnableOWA = false;                   
 public ArrayList RD3Events = new ArrayList();         

private String LastRD3Reply = null;             
private int RD3LastRequest = 0;                 
private boolean RD3Changed = false;             
/**
 * Holds 28 change bits.
 */
private BitArray RD3PropChg = new BitArray(28);   
private boolean RD3BlobUploaded = false;        
private int iSideMenuWidth = 160;

 public int CloseAllEvent = 6;
 public int CloseAppEvent = 6;

 

 boolean iHasConfirm = false;
 
 public boolean hasConfirm() {return CompOwner != null ? CompOwner.hasConfirm() : iHasConfirm;}
 public void set_hasConfirm(boolean newVal) {
     if (CompOwner != null) CompOwner.set_hasConfirm(newVal);
     else iHasConfirm = newVal;
 }
ArrayList confirmNodes = new ArrayList();  
public String RD3EntryPoint = "";
public LinkedList	 RD3CliExecute =  new LinkedList();
public boolean DeleteAfterDownload=false;              
public String  FileToSend= "";                         
public boolean SaveAttachment = false;  


int iMDITop=0;
 public int MDITop() { return CompOwner != null ? CompOwner.MDITop() : iMDITop; }
 public void set_MDITop(int newVal) {
	 if (CompOwner != null) CompOwner.set_MDITop(newVal);
	 else iMDITop = newVal;
 }
int iMDILeft=0;
 public int MDILeft() { return CompOwner != null ? CompOwner.MDILeft() : iMDILeft; }
 public void set_MDILeft(int newVal) {
	 if (CompOwner != null) CompOwner.set_MDILeft(newVal);
	 else iMDILeft = newVal;
 }

int iScreenHeight=0;
 public int ScreenHeight() { return CompOwner != null ? CompOwner.ScreenHeight() : iScreenHeight; }
 public void set_ScreenHeight(int newVal) {
	 if (CompOwner != null) CompOwner.set_ScreenHeight(newVal);
	 else iScreenHeight = newVal;
 }
int iScreenWidth=0;
 public int ScreenWidth() { return CompOwner != null ? CompOwner.ScreenWidth() : iScreenWidth; }
 public void set_ScreenWidth(int newVal) {
	 if (CompOwner != null) CompOwner.set_ScreenWidth(newVal);
	 else iScreenWidth = newVal;
 }


public String StartAnimationDef = null;        
public String ExpandCmdSetAnimationDef = null; 
public String PopupMenuAnimationDef = null;    
public String ShowFormAnimationDef = null;     
public String OpenModalAnimationDef = null;    
public String MessageAnimationDef = null;      
public String LastMessageAnimationDef = null;  
public String CollapseFrameAnimationDef = null;
public String ExpandTreeAnimationDef = null;   
public String ChangeLayoutAnimationDef = null; 
public String QBETipAnimationDef = null;       
public String ChangeTabPageAnimationDef = null;
public String ShowGraphAnimationDef = null;    
public String ChangeBookPageAnimationDef = null;
public String RedirectAnimationDef = null;     
public String PreviewAnimationDef = null;      
public String DockedAnimationDef = null;       
public String PopupResizeAnimationDef = null;  
public String TooltipAnimationDef = null;      
public String TaskbarAnimationDef = null;      
public String ComboAnimationDef = null;        
private boolean ShouldEatNextMessage = false;
private boolean EatNextMessage = false;
public String ComboNameSep = "; ";

 private int ListenKeys = 0;

/**
 * Each helper receives this instance, which therefore is not fully constructed while they are
 * built.
 */
public WebEntryPoint()
{
	ProgrBar = new ProgressBar(this); 
	SyncObject = new SyncService(this); 
	ShellObject = new Shell(this);
	WebApiObject = new WebApiHandler(this);
	// Static call repeated on every construction.
	WebFrame.InitTBZones();
}

public boolean ShiftFrmConst(){
	return false;
}

public int IMDBOffset(){ 
	return 0;
}
public IDDocument CreateDocument(String ClassName){return CreateDocument(ClassName,new ArrayList());}
/**
 * This implementation never creates a document and always returns null, so callers must handle
 * null.
 */
public IDDocument CreateDocument(String ClassName, ArrayList compAlreadyNotified){
	return null;  
}
public boolean CreateDocument(IDCollection IDColl, String ClassName){return CreateDocument(IDColl,ClassName,new ArrayList());}
/**
 * This implementation always returns false.
 */
public boolean CreateDocument(IDCollection IDColl, String ClassName, ArrayList compAlreadyNotified){
	return false;  
}

public IDDocument GetFromDNA(IDVariant DNA, boolean FromCache, int NumLevel){return GetFromDNA(DNA,FromCache,NumLevel,false);}
/**
 * This implementation always returns null, whatever the cache and level arguments.
 */
public IDDocument GetFromDNA(IDVariant DNA, boolean FromCache, int NumLevel, boolean SkipLoad){
	return null;  
}


public void AttachCompTo(IWebEntryPoint Owner)
{
	// The component is added to the owner's list on every call, even if it was attached before.
	ArrayList list = Owner.GetCompList();
	list.add(this);
	// A shared instance keeps its first owner. Later attaches only register it and do not create
	// its components again.
	if (SharedInstance && (CompOwner != null || CompOwnerNT != null)) return;
	// Shared instances are owned by the application object, not by the component that attached
	// them.
	if (SharedInstance) Owner = Owner.GetApplication();
	// Only a WebEntryPoint owner enables accessor forwarding. Any other owner is kept in
	// CompOwnerNT.
	if (Owner instanceof WebEntryPoint) CompOwner = (WebEntryPoint)Owner;
	else CompOwnerNT = Owner;
	// The owner is already set when CompOwner-based components are created here.
	CreateComponents();
}

public WebEntryPoint GetCompFromNameSpace(String ns) { return GetCompFromNameSpace(ns, null);}
/**
 * Depth-first search through the component tree that returns the first match, or null. compHandled
 * is shared by the whole recursion, so each shared namespace is searched once. Non-shared
 * components are searched every time they appear.
 */
public WebEntryPoint GetCompFromNameSpace(String ns, ArrayList compHandled)
{
	if (CompNameSpace != null && CompNameSpace.equals(ns)) return this;
	if (compHandled == null) compHandled = new ArrayList();
	WebEntryPoint foundComp = null;
	ListIterator pos = CompList.listIterator();
	while(pos.hasNext()) {
		WebEntryPoint cmp = (WebEntryPoint) pos.next();
		// shared components are visited only once
		if (cmp.SharedInstance && compHandled.indexOf(cmp.CompNameSpace) != -1) continue;
		// A null namespace is recorded as well, so later shared components without a namespace are
		// skipped.
		compHandled.add(cmp.CompNameSpace);
		WebEntryPoint cmp1 = cmp.GetCompFromNameSpace(ns, compHandled);
		if (cmp1 != null) {foundComp = cmp1; break;}
	}
	return foundComp;
}

public static byte cmpInited=0;
public void CreateComponents() {}

public void InitComponents() {
	// Only a top-level instance with no components yet creates them here. Attached components got
	// theirs in AttachCompTo.
	if (CompOwner == null && CompOwnerNT == null && CompList.size()==0) {
		CreateComponents();  
    }
	// InitComps is created only on the top-level instance.
	if (CompOwner == null && InitComps == null) InitComps = new ArrayList();
	ListIterator pos = CompList.listIterator();
	while (pos.hasNext()) {
		WebEntryPoint cmp = (WebEntryPoint) pos.next();
		cmp.SetOwner(this);
	}
	// cmpInited is static, so this step from 1 to 2 is seen by all sessions. Only a top-level
	// instance performs it.
	if (CompOwner == null && cmpInited == 1) cmpInited = 2;
} 

}
