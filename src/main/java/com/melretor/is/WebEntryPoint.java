package com.melretor.is;
import com.melretor.Base64;
import com.melretor.DTTEngine;
import com.melretor.GUID;
import com.melretor.IDArray;
import com.melretor.IDBObject;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDConnectionPool;
import com.melretor.IDL;
import com.melretor.IDMailer;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.Shell;
import com.melretor.SimpleCrypter;
import com.melretor.VBFiles;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocHelper;
import com.melretor.doc.IDDocument;
import com.melretor.doc.IOTConnector;
import com.melretor.doc.MDOInit;
import com.melretor.doc.SyncService;
import com.melretor.idre.ARptBox;
import com.melretor.idre.ARptSpan;
import com.melretor.idre.CIDREObj;
import com.melretor.idre.pdf.PdfFont;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import javax.naming.InitialContext;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


/**
 * Per-session entry point of the web application. When CompOwner is set, this instance is a
 * component and most accessors below forward to the owner, so owner and component share one state.
 * CompOwnerNT never triggers that forwarding.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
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
	public int iIsBootstrap = -1;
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
			// 0x100 and value 0x100 gives 4095 (0xFFF).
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
 public StringBuffer ResBuf = new StringBuffer();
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
 * A transient field's initializer does not run on deserialization: readObject creates it again.
 */
transient private Map CompDispatchMethodsCache = new HashMap(512);

public String SessionName = "";           
public String SessionQueryString = "";           
/**
 * Static, so it is shared by every session in the class loader.
 */
public static ServerSessionManager SSManager = new ServerSessionManager();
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
 * built. A component gets them too: SetOwner appends its commands, timers, indicators and tables
 * to its owner's. RolObj is left to the application (the servlet creates it for a session; a
 * component takes its owner's in CreateCompRoles).
 */
public WebEntryPoint()
{
	iParamsObj = new Params();
	UseRD = iParamsObj.UseRD;
	CmdObj = new CmdHandler(this);
	IndObj = new IndHandler(this);
	TimerObj = new TimerHandler(this);
	ErrObj = new ErrorHandler();
	VoiceObj = new VoiceHandler(this);
	RTCObj = new RTCEngine(this);
	IwImdb = new ImdbInit();
	IwImdb.IMDB = IMDB = new IMDBObj();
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



    public void SetOwner(WebEntryPoint own) {
        // Only the first owner is kept. On a later call the argument is ignored and everything
        // below is copied again from that first owner.
        if (CompOwner == null) {
            CompOwner = own;
        }

        // Copy all the objects from the main owner of this application

        // Set object handlers;
        DTTObj = CompOwner.DTTObj;

        ErrObj = CompOwner.ErrObj;
        RTCObj = CompOwner.RTCObj;
        StackForm = CompOwner.StackForm;
        ConfStack = CompOwner.ConfStack;
        confirmNodes = CompOwner.confirmNodes;
        UrlParams = CompOwner.UrlParams;
        RDToken = CompOwner.RDToken;
        PrelImgs = CompOwner.PrelImgs;
        TempFiles = CompOwner.GetTempFiles();
        PDFPrints = CompOwner.PDFPrints;
        RD3Events = CompOwner.RD3Events;

        ParamsObj().UseRD3 = CompOwner.ParamsObj().UseRD3;
        ParamsObj().DefaultDateMask = CompOwner.ParamsObj().DefaultDateMask;
        ParamsObj().DefaultTimeMask = CompOwner.ParamsObj().DefaultTimeMask;
        ParamsObj().UseDecimalDot = CompOwner.ParamsObj().UseDecimalDot;
        ParamsObj().AutoDynRows = CompOwner.ParamsObj().AutoDynRows;
        ParamsObj().UseFluid = CompOwner.ParamsObj().UseFluid;
        UseRD = CompOwner.UseRD;
        RD3CliExecute = CompOwner.RD3CliExecute;
        ProgrBar = CompOwner.ProgrBar;
        SessionName = CompOwner.SessionName;
        SessionQueryString = CompOwner.SessionQueryString;
        LookupCache = CompOwner.LookupCache;
        DOModifiedList = CompOwner.DOModifiedList;
        // Merges this component's web service URLs into the owner's table, then shares that table.
        // The identity check skips the merge once both already point at the same table.
        if (CompOwner.GetWebServicesUrl() != this.WebServicesUrl) {
            CompOwner.GetWebServicesUrl().putAll(this.WebServicesUrl);
            this.WebServicesUrl = CompOwner.GetWebServicesUrl();
        }
        SchemaCache = CompOwner.SchemaCache;
        ShellObject = CompOwner.ShellObject;
        VoiceObj = CompOwner.VoiceObj;
        WebApiObject = CompOwner.WebApiObject;
        // A zero in the owner does not clear a non-zero demo mode that the component already has.
        if (CompOwner.ParamsObj().DemoMode != 0) {
            ParamsObj().DemoMode = CompOwner.ParamsObj().DemoMode;
        }

        InitComps = CompOwner.InitComps;
        // InitComps is shared down the owner chain and keyed by class name, so a second instance
        // of the same component class reuses the owner's handlers instead of appending its own
        // again.
        boolean AlreadyInit = InitComps.indexOf(this.getClass().getName()) != -1;

        boolean flFrmShifted = false;
        // Shift the forms constants of this application to avoid conflict with all other parent applications
        if (!AlreadyInit) {
            // The result is needed further down: FilledTo is only advanced when the form constants
            // were really shifted.
            flFrmShifted = ShiftFrmConst();
        }
        // the command handler
        if (!AlreadyInit) {
            // The append must happen before CmdObj is replaced. Swapping the two lines would
            // append the owner's handler to itself. TimerObj, IndObj and SyncObject follow the
            // same order.
            CmdObj.AppendTo(CompOwner.CmdObj);
        }
        CmdObj = CompOwner.CmdObj;
        // the timers handler
        if (!AlreadyInit) {
            TimerObj.AppendTo(CompOwner.TimerObj);
        }
        TimerObj = CompOwner.TimerObj;
        // the Indicators
        if (!AlreadyInit) {
            IndObj.AppendTo(CompOwner.IndObj);
        }
        IndObj = CompOwner.IndObj;
        // Set the IMDB pointer of this component to the IMDB pointer of the parent component
        if (!AlreadyInit) {
            IwImdb.AppendTo(CompOwner.IwImdb);
        } else {
            // Already initialised: only the database pointer is shared and nothing is appended.
            IwImdb.IMDB = CompOwner.IwImdb.IMDB;
        }
        IMDB = IwImdb.IMDB;
        VisualStyleList.SynchTo(CompOwner.GetVisualStyleList());
        if (!AlreadyInit) {
            SyncObject.AppendTo(CompOwner.SyncObject);
        }
        SyncObject = CompOwner.SyncObject;
        VBFile = CompOwner.VBFile;

        // make room for the forms of this application
        if (flFrmShifted) {
            // Reserves this application's block of form numbers. For example, FilledTo 100 with
            // MAX_FORMS 50 becomes 150.
            Glb.FilledTo = Glb.FilledTo + ParamsObj().MAX_FORMS;
        }
        if (!AlreadyInit) {
            // The class name is recorded before InitComponents runs, so any later SetOwner for the
            // same class takes the AlreadyInit path.
            InitComps.add(this.getClass().getName());
        }

        if (!AlreadyInit) {
            InitComponents();
        }

    }

    /**
     * Owner of the ws kind. Fewer objects are shared here than with a WebEntryPoint of this
     * package, and InitComponents runs even when the class is already recorded.
     */
    public void SetOwner(com.melretor.ws.WebEntryPoint own) {
        if (CompOwnerNT == null) {
            CompOwnerNT = own;
        }

        // Copy all the objects from the main owner of this application

        // Set object handlers;
        DTTObj = own.DTTObj;
        RTCObj = own.RTCObj;
        TempFiles = own.GetTempFiles();
        if (CompOwnerNT.GetWebServicesUrl() != this.WebServicesUrl) {
            CompOwnerNT.GetWebServicesUrl().putAll(this.WebServicesUrl);
            this.WebServicesUrl = CompOwnerNT.GetWebServicesUrl();
        }
        // Init Components
        InitComps = own.InitComps;
        boolean AlreadyInit = InitComps.indexOf(this.getClass().getName()) != -1;

        // Set the IMDB pointer of this component to the IMDB pointer of the parent component
        if (!AlreadyInit) {
            IwImdb.AppendTo(own.IwImdb);
        } else {
            IwImdb.IMDB = own.IwImdb.IMDB;
        }
        IMDB = IwImdb.IMDB;
        if (!AlreadyInit) {
            InitComps.add(this.getClass().getName());
        }
        InitComponents();

    }

    /**
     * Same as the overload above for an svc owner, except that RTCObj is not shared.
     */
    public void SetOwner(com.melretor.svc.WebEntryPoint own) {
        if (CompOwnerNT == null) {
            CompOwnerNT = own;
        }

        // Copy all the objects from the main owner of this application

        // Set object handlers;
        DTTObj = own.DTTObj;
        TempFiles = own.GetTempFiles();
        if (CompOwnerNT.GetWebServicesUrl() != this.WebServicesUrl) {
            CompOwnerNT.GetWebServicesUrl().putAll(this.WebServicesUrl);
            this.WebServicesUrl = CompOwnerNT.GetWebServicesUrl();
        }
        // Init Components
        InitComps = own.InitComps;
        boolean AlreadyInit = InitComps.indexOf(this.getClass().getName()) != -1;

        // Set the IMDB pointer of this component to the IMDB pointer of the parent component
        if (!AlreadyInit) {
            IwImdb.AppendTo(own.IwImdb);
        } else {
            IwImdb.IMDB = own.IwImdb.IMDB;
        }
        IMDB = IwImdb.IMDB;
        if (!AlreadyInit) {
            InitComps.add(this.getClass().getName());
        }
        InitComponents();

    }

    public void BeginCompRequest() {
        BeginCompRequest(null);
    }

    /**
     * Walks the component tree depth first. Exclusive instances are always notified, while shared
     * ones are notified once per walk, matched by CompNameSpace. The same list is passed to every
     * recursive call.
     */
    public void BeginCompRequest(ArrayList compAlreadyNotified) {
        if (compAlreadyNotified == null) {
            compAlreadyNotified = new ArrayList(); // the list of componments that already set up
        }
        ListIterator pos = CompList.listIterator();
        while (pos.hasNext()) {
            // Get the component object
            WebEntryPoint cmp = (WebEntryPoint) pos.next();
            if (!cmp.SharedInstance || compAlreadyNotified.indexOf(cmp.CompNameSpace) == -1) {
                // Add as notified
                compAlreadyNotified.add(cmp.CompNameSpace);
                // Copy all important params to the cmp
                if (RealPath.length() > 0 && cmp.RealPath.length() == 0) {
                    cmp.AppPath = AppPath;
                    cmp.AppName = AppName;
                    cmp.RealPath = RealPath;
                }
                cmp.Request = Request;
                cmp.Response = Response;
                cmp.Out = Out;
                cmp.OutStr = OutStr;
                cmp.RevNum = RevNum;
                cmp.IDVer = IDVer;
                cmp.AppVersion = AppVersion;
                // Component roles are built only once, on the first request that finds RolObj set
                // here and still null in the component.
                if (RolObj != null && cmp.RolObj == null) {
                    cmp.CreateCompRoles();
                }
                // Go recursive
                cmp.BeginCompRequest(compAlreadyNotified);
            }

        }
    }

    public void EndCompRequest() {
        EndCompRequest(null);
    }

    /**
     * Mirror of BeginCompRequest with the same once-per-namespace rule for shared instances.
     */
    public void EndCompRequest(ArrayList compAlreadyNotified) {
        if (compAlreadyNotified == null) {
            compAlreadyNotified = new ArrayList(); // the list of componments that already set up
        }
        ListIterator pos = CompList.listIterator();
        while (pos.hasNext()) {
            // Get the component object
            WebEntryPoint cmp = (WebEntryPoint) pos.next();
            if (!cmp.SharedInstance || compAlreadyNotified.indexOf(cmp.CompNameSpace) == -1) {
                // Add as notified
                compAlreadyNotified.add(cmp.CompNameSpace);
                // Only Request and Response are cleared. Out and OutStr keep the values set by the
                // last BeginCompRequest.
                cmp.Request = null;
                cmp.Response = null;
                // Go recursive
                cmp.EndCompRequest(compAlreadyNotified);
            }
        }
    }

    // If a session can be serialised (no _DontSerialize variables declared)
    public boolean isSessionSerializable() {
        // check to see if there are any variables of type MyWebEntryPoint$_DontSerialize
        Field[] fldList = this.getClass().getDeclaredFields();
        for (int i = 0; i < fldList.length; i++) {
            // The type name must match exactly, so only a nested _DontSerialize of a class named
            // MyWebEntryPoint in the default package counts. getDeclaredFields does not include
            // inherited fields.
            if (fldList[i].getType().getName().equals("MyWebEntryPoint$_DontSerialize")) {
                return false;
            }
        }
        // Serializable
        return true;
    }

    //Returns the URLClassLoader of the LibName jar file
    private ClassLoader GetLoader(String LibName) throws Exception {

        URLClassLoader currCL = null;
        HashMap currCLMap = null;

        // we search for the library from the main app
        if (!LibName.equals("")) {
            // Loaders are cached in the Parent() attribute "$ID_CLS$". The lookup uses LibName as
            // passed, while the put further down uses the resolved path.
            currCLMap = (HashMap) Parent().getAttribute("$ID_CLS$");
            currCL = currCLMap != null ? (URLClassLoader) (currCLMap.get(LibName)) : null;
        }

        // A context loader that is not a URLClassLoader is wrapped in an empty one so the chain
        // scan and parent delegation below still work.
        if (currCL == null) {
            // Always get the current thread class loader as context.
            // Get current context class loader.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Add the current one if it is a URLClassLoader.
            if (cl instanceof URLClassLoader) {
                currCL = (URLClassLoader) cl;
            } else {
                // If not use a new one, setting the parent
                currCL = new URLClassLoader(new URL[0], cl);
            }
        }

        // Based on the current context
        if (LibName.equals("")) {
            return currCL;
        }

        // Get the absolute path of the library
        if (LibName.indexOf('\\') == -1 && LibName.indexOf('/') == -1) {
            // A bare file name is resolved under WEB-INF/lib. For example, "x.jar" with RealPath
            // "/srv/app" gives "/srv/app/WEB-INF/lib/x.jar". Backslashes are then turned into
            // forward slashes.
            LibName = this.RealPath + "/WEB-INF/lib/" + LibName;
        }
        LibName = LibName.replaceAll("\\\\", "/");

        // Get the URI of the new lib
        URI uLibName = new File(LibName).toURI();
        String suLibName = uLibName.toString();

        // Now check if current class loader includes this library
        for (ClassLoader cl = currCL; cl != null; cl = cl.getParent()) {
            if (cl instanceof URLClassLoader) {
                URL[] Urls = ((URLClassLoader) cl).getURLs();
                if (Urls != null) { // we have libs
                    for (int i = 0; i < Urls.length; i++) {
                        if (Urls[i].toString().compareToIgnoreCase(suLibName) == 0) {
                            return currCL;
                        }
                    }
                }
            }
        }

        // Create an URL class loader
        URLClassLoader newCL = new URLClassLoader(new URL[]{uLibName.toURL()}, currCL);
        // The new loader becomes the thread's context loader, so the next GetLoader call builds on
        // top of it.
        Thread.currentThread().setContextClassLoader(newCL);

        // Add the new loader to the list on the app
        if (currCLMap == null) {
            currCLMap = new HashMap();
        }
        // Put this class loader for future uses
        currCLMap.put(LibName, newCL);
        Parent().setAttribute("$ID_CLS$", currCLMap);
        return newCL;
    }

    // Create an componentfrom a library
    @Override
    public Object CreateObjFromLibrary(String LibName, String ClsName) throws Exception {

        ClassLoader cloader = null;
        WebEntryPoint pMain = null;

        if (!LibName.equals("")) {
            String tMyWebEntryPoint = null;
            // Get the absolute path of the library
            if (LibName.indexOf('\\') == -1 && LibName.indexOf('/') == -1) {
                LibName = this.RealPath + "/WEB-INF/lib/" + LibName;
            }
            LibName = LibName.replaceAll("\\\\", "/");

            // First get the name of the application class and check if it has already been loaded
            JarFile jarfile = new JarFile(LibName);
            jarfile.entries();
            Enumeration em1 = jarfile.entries();
            while (em1.hasMoreElements()) {
                String entryName = ((ZipEntry) em1.nextElement()).getName();
                if (entryName.endsWith(".class")) {
                    String clsname = entryName.substring(0, entryName.length() - 6);
                    clsname = clsname.replaceAll("/", ".");
                    // critical. We check for the last 16characters their equalit with string .MyWebEntryPoint and we suppose has name spacing
                    if (clsname.length() > 16 && clsname.substring(clsname.length() - 16).equals(".MyWebEntryPoint")) {
                        tMyWebEntryPoint = clsname;
                        break;
                    }
                }
            }
            jarfile.close();
            // First check it was already loaded at startup
            ListIterator pos = CompList.listIterator();
            while (pos.hasNext()) {
                // Get the component object
                WebEntryPoint cmp = (WebEntryPoint) pos.next();
                if (cmp.getClass().getName().equals(tMyWebEntryPoint)) {
                    pMain = cmp;
                    break;
                }
            }

            String ns = tMyWebEntryPoint.substring(0, tMyWebEntryPoint.lastIndexOf('.'));
            // Search in the name spaces already loaded
            if (pMain == null) {
                pMain = GetApplication().GetCompFromNameSpace(ns);
                // An exclusive instance found by namespace is not reused, so a new instance gets
                // created.
                if (pMain != null && !pMain.SharedInstance) {
                    pMain = null;  // This is not a shared instance
                }
            }
            // Loading the first time for the inner app
            if (pMain == null) {

                // flag to wait for creation of objects
                if (cmpInited == 1) {
                    long dt = System.currentTimeMillis();
                    while (true) {
                        if (cmpInited == 2) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                        if ((System.currentTimeMillis() - dt) > 5000) {
                            cmpInited = 2;
                        }

                    }
                }
                Class cweb;
                // to avoid multithreaded create of component
                synchronized (WebEntryPoint.class) {
                    try {
                        cmpInited = 1; // flag we are in a critical region
                        // Create the Class loader for application jar file
                        cloader = GetLoader(LibName);
                        cweb = cloader.loadClass(tMyWebEntryPoint);
                        Constructor con = cweb.getConstructor(new Class[]{ServletContext.class});
                        // Create the applicaiton instance with a null servlet context
                        pMain = (WebEntryPoint) (con.newInstance(new Object[]{null}));
                        // check demo mode before continue
                        if (pMain.ParamsObj().DemoMode == 1) {
                            // A demo library yields null after queuing the message in DTTObj.
                            DTTObj.AddMsg(1, "", 200, "MainFrm.CreateObjFromLibrary", "You can't create objects from a DEMO library");
                            cmpInited = 2;
                            return null;
                        }

                        pMain.CompNameSpace = ns;
                        // Set the component object
                        pMain.AttachCompTo(this);
                        // Flag all UI as new
                        pMain.FlagAllUIAsNew();
                        pMain.SetOwner(this);
                        cmpInited = 2;
                    }
                    catch (Exception ex) {
                        // pMain is null if the failure came before construction.
                        // NoClassDefFoundError is rethrown as the checked ClassNotFoundException.
                        GetCompList().remove(pMain);
                        cmpInited = 2;
                        throw ex;
                    } catch (NoClassDefFoundError ne) {
                        GetCompList().remove(pMain);
                        cmpInited = 2;
                        throw new ClassNotFoundException(ne.getMessage(), ne);
                    }
                }
                // Activate timers
                pMain.TimerObj.ActivateTimers(0, true);
                // Propagate the request to the components
                this.BeginCompRequest();
                // run initailization
                Method m = cweb.getMethod("InitApp", (Class[]) null);
                m.invoke(pMain, (Object[]) null);

            } else {
                // We have the application already loagded
                // now get the class loader of it
                cloader = pMain.getClass().getClassLoader();
            }
        } else {
            pMain = this;
            cloader = this.getClass().getClassLoader();
        }

        // Now let's load the class item in the list
        Object obj;
        try {
            // Looks first for the class inside the component's namespace, then falls back to the
            // bare name in the catch.
            obj = cloader.loadClass((pMain.CompNameSpace != null ? (pMain.CompNameSpace + ".") : "") + ClsName).newInstance();

            // Stoe the class loader
            if (!LibName.equals("") && pMain.CompNameSpace != null) {

                // Loaders are also recorded by namespace under "$ID_CLS_BY_NS$", only for
                // components loaded from a library.
                HashMap currCLMap = (HashMap) Parent().getAttribute("$ID_CLS_BY_NS$");
                if (currCLMap == null) {
                    currCLMap = new HashMap();
                    Parent().setAttribute("$ID_CLS_BY_NS$", currCLMap);
                }
                // Put this class loader for future uses
                currCLMap.put(pMain.CompNameSpace, cloader);
            }

        } catch (ClassNotFoundException e) {
            obj = cloader.loadClass(ClsName).newInstance();
        }
        // Init the returned object using the found component
        if (obj instanceof WebForm) // if it is an WebForm object
        {
            ((WebForm) obj).InitMainFrm(pMain);
        } else if (obj instanceof IDDocument) // if it is a document object
        {
            ((IDDocument) obj).SetMainFrm(pMain, pMain.IMDB);
        }

        return obj;
    }

    // List the public forms or documents of a library
    @Override
    public IDArray GetLibraryObjList(String LibName, boolean flDocs) throws Exception {
        // Lists the simple names of public forms (or of documents when flDocs is set) in a jar, or
        // in the current loader when LibName is empty.
        ClassLoader cloader = GetLoader(LibName);
        IDArray arr = new IDArray();
        Class searchType = flDocs ? IDDocument.class : WebForm.class;

        if (!LibName.equals("")) {
            // Get the absolute path of the library
            if (LibName.indexOf('\\') == -1 && LibName.indexOf('/') == -1) {
                LibName = this.RealPath + "/WEB-INF/lib/" + LibName;
            }
            LibName = LibName.replaceAll("\\\\", "/");

            // Run thru all the classes of the library
            JarFile jarfile = new JarFile(LibName);
            jarfile.entries();
            Enumeration em1 = jarfile.entries();
            while (em1.hasMoreElements()) {
                String entryName = ((ZipEntry) em1.nextElement()).getName();
                if (entryName.endsWith(".class")) {
                    String clsname = entryName.substring(0, entryName.length() - 6);
                    clsname = clsname.replaceAll("/", ".");
                    try {
                        Class cls = cloader.loadClass(clsname);
                        // Non-public classes are skipped. Classes that fail to load are silently
                        // left out. Names containing "MyWebForm" are never listed.
                        if ((cls.getModifiers() & Modifier.PUBLIC) == 0) {
                            continue;
                        }
                        if (searchType.isAssignableFrom(cls) && clsname.indexOf("MyWebForm") == -1) {
                            arr.add_Value(new IDVariant(clsname.substring(clsname.lastIndexOf('.') + 1)));
                        }
                    } catch (Exception | NoClassDefFoundError ex) {
                    }
                }
            }
            jarfile.close();
        }
        else {
            // Any failure leaves the list empty.
            try {
                Package appPackage = this.getClass().getPackage();
                ArrayList classes = GetPackageClasses(cloader, appPackage);
                // Now lets run thru the classes of the package that the class loader finds
                Iterator pos = classes.iterator();
                while (pos.hasNext()) {
                    Class cls = (Class) pos.next();
                    // Only public classes whose Package is the very same object as this
                    // application's package are listed.
                    if (cls.getPackage() == appPackage && (cls.getModifiers() & Modifier.PUBLIC) != 0) {
                        String clsname = cls.getName();
                        if (searchType.isAssignableFrom(cls) && clsname.indexOf("MyWebForm") == -1) {
                            arr.add_Value(new IDVariant(clsname.substring(clsname.lastIndexOf('.') + 1)));
                        }
                    }
                }
            } catch (Exception e) {
            }

        }
        return arr;
    }

    /**
     * The classes of package Pkg found by Loader in the folders and jars of its class path (Java 9
     * and later close the private ClassLoader.classes field that listed the loaded ones). Classes
     * that fail to load are left out.
     */
    public static ArrayList GetPackageClasses(ClassLoader Loader, Package Pkg) throws Exception {
        ArrayList classes = new ArrayList();
        String path = Pkg.getName().replace('.', '/') + "/";
        for (Enumeration en = Loader.getResources(path); en.hasMoreElements();) {
            URL u = (URL) en.nextElement();
            ArrayList names = new ArrayList();
            if (u.getProtocol().equals("jar")) {
                for (Enumeration je = ((java.net.JarURLConnection) u.openConnection()).getJarFile().entries(); je.hasMoreElements();)
                    names.add(((ZipEntry) je.nextElement()).getName());
            } else if (u.getProtocol().equals("file")) {
                String[] fl = new File(u.toURI()).list();
                for (int i = 0; fl != null && i < fl.length; i++) names.add(path + fl[i]);
            }
            for (int i = 0; i < names.size(); i++) {
                String n = (String) names.get(i);
                if (n.startsWith(path) && n.endsWith(".class") && n.indexOf('/', path.length()) == -1) {
                    try { classes.add(Loader.loadClass(n.substring(0, n.length() - 6).replace('/', '.'))); }
                    catch (Exception | NoClassDefFoundError ex) { }
                }
            }
        }
        return classes;
    }

    /**
     * Marks every command set, command line, timer and indicator of this component as new. Empty
     * slots are skipped.
     */
    public void FlagAllUIAsNew() {
        // Set All UI componenst as new
        for (int i = 0; i < this.CmdObj.CmdSets.length; i++) {
            if (this.CmdObj.CmdSets[i] != null) {
                this.CmdObj.CmdSets[i].RD3NewObj = true;
            }
        }
        for (int i = 0; i < this.CmdObj.CmdLin.length; i++) {
            if (this.CmdObj.CmdLin[i] != null) {
                this.CmdObj.CmdLin[i].RD3NewObj = true;
            }
        }
        for (int i = 0; i < this.TimerObj.Timers.length; i++) {
            if (this.TimerObj.Timers[i] != null) {
                this.TimerObj.Timers[i].RD3NewObj = true;
            }
        }
        for (int i = 0; i < this.IndObj.Indicators.length; i++) {
            if (this.IndObj.Indicators[i] != null) {
                this.IndObj.Indicators[i].RD3NewObj = true;
            }
        }
    }

    public void CreateCompRoles() {
        // Now check if we have roles to check from the list
        // Check for Roles
        boolean EmptyRoles = true;
        // Roles count as empty when no role has any items. A null Roles array, or no Roles
        // object at all (the case BeginCompRequest calls this for), also counts as empty.
        if (RolObj != null && RolObj.Roles != null) {
            for (int i = 0; i < RolObj.Roles.length && EmptyRoles; i++) {
                ARole r = RolObj.Roles[i];
                if (r != null && r.Items.length > 0) {
                    EmptyRoles = false;
                } // if not empty
            }
        }

        // The owner's roles replace the component's when it has none or when RTCObj is enabled.
        // With a non-package owner only RolObj is taken and QwlRoles is left unchanged.
        if (EmptyRoles || RTCObj.Enabled) {
            // Copy the roles from the main owner of this application
            if (CompOwner != null) {
                RolObj = CompOwner.RolObj;
                QwlRoles = CompOwner.QwlRoles;
            } else if (CompOwnerNT != null) {
                RolObj = CompOwnerNT.getRolObj();
            }
        } // if RTCObj enabled
    }

    public void valueBound(HttpSessionBindingEvent event) {
    }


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
		if (trdst!=null && trsrc!=null) {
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



	// ================================================================
	// begin_request, end_request
	// ================================================================
  public void BeginRequest() {
    if (Request!=null) {
      if (IEVer==0) {
        String s;
        s = Request.getHeader("User-Agent");
        if (s != null) {
          // ---------------------------------------
          // MSIE
          // ---------------------------------------
          int p1 = s.indexOf("MSIE");
          int p2=s.indexOf(";", p1+1);
          if (p1>-1 && p2>-1) {
            double d=0;
            try { 
              // Example: "MSIE 8.0;" yields " 8." (from after "MSIE" to one character before the
              // semicolon), which parses as 8.0 and gives IEVer 800. If parsing fails, d stays 0
              // and IEVer becomes 0.
              d=Double.valueOf(s.substring(p1+4,p2-1)); 
            } 
            catch (Exception exc) { }
            IEVer=(int)(d*100);
            // A failed parse with "Shell" in the user agent is treated as version 10.
            if (IEVer==0 && s.indexOf("Shell")!=-1) IEVer=1000;
            // IE7 with Trident/6.0 is treated as IE10
            if (IEVer==700 && s.indexOf("Trident/6.0")!=-1) IEVer=1000;
          	if (IEVer>=600 && ParamsObj().HtmlConstraints==1) { 
              BrowserClass=1; 
            }
            DTTObj.AddMsg(3, "", 160, "MainFrm.BeginRequest", "Detected IE Version "+IEVer+" (User Agent = "+s+", Host = "+HostName+")");
          }
          else if (s.indexOf("Trident/7.0") == -1 && s.indexOf("Trident/8.0") ==-1) {
            IEVer=-1;

            // Known non-IE browsers
            if (s.indexOf("Firefox") != -1 || s.indexOf("SymbianOS") != -1 || s.indexOf("Safari")!=-1 || s.indexOf("Opera")!=-1 || s.indexOf("iPhone")!=-1 || s.indexOf("iPad")!=-1  || s.indexOf("Android")!=-1) {
              BrowserClass=2;
              // Firefox
              if (s.indexOf("Firefox") != -1) {
                p1 = s.indexOf("Firefox/");
                p2 = s.indexOf(".",p1);
                int i=0;
                // Example: "Firefox/3.6" yields "3", giving IEVer 700. If the text is not
                // "Firefox/" or there is no dot, the parse fails and i stays 0.
                try {i=Integer.parseInt(s.substring(p1+8,p2));} catch (Exception e) {}
                if (i>=2) { IEVer=600; } // consider 6.0
                if (i>=3) { IEVer=700; } // consider 7.0
                DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected FFX Version "+i+" (User Agent = "+s+", Host = "+HostName+")");
              }
              // SymbianOS
              else if (s.indexOf("SymbianOS") != -1) {
                BrowserSubClass=1;
                DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected SymbianOS (User Agent = "+s+", Host = "+HostName+")");
              }
              // Safari
              else if (s.indexOf("Safari")!=-1 || s.indexOf("iPhone")!=-1 || s.indexOf("iPad")!=-1  || s.indexOf("Android")!=-1) {
                BrowserSubClass=2;
                // Safari
                p1 = s.indexOf("Version/");
                // Mobile devices are tested before Chrome, so Chrome on Android counts as a mobile
                // browser here.
                if (s.indexOf("iPhone")!=-1 || s.indexOf("iPad")!=-1 || s.indexOf("Android")!=-1) {
                  IEVer=700;
                  ParamsObj().TruePopup=false;
                  DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected iPhone/iPad/Android safari browser (User Agent = "+s+", Host = "+HostName+")");
                }
                // Chrome
                else if (p1==-1 && s.indexOf("Chrome")!=-1) { // non e' detto che non sia Safari
                  IEVer=700;
                  ParamsObj().TruePopup=false;
                  if (s.indexOf("Edge/")!=-1) {
                    DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected Microsoft Edge (User Agent = "+s+", Host = "+HostName+")");
                  }
                  else {
                    DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected Google Chrome (User Agent = "+s+", Host = "+HostName+")");
                  }
                }
                // Safari (real)
                else {
                  p2=s.indexOf(".",p1);
                  int i=0;
                  // Example: "Version/5.1.7" yields "5", giving IEVer 700. If the parse fails, i
                  // stays 0, IEVer stays -1 and is later raised to 600.
                  try {i=Integer.parseInt(s.substring(p1+8,p2));} catch (Exception e) {}
                  if (i>=3) {
                    if (i==4 && ParamsObj().UseRD && !ParamsObj().UseRD3) {
                      ParamsObj().UseIDTag = false;
                      DTTObj.AddMsg(2, "", 160, "MainFrm.BeginRequest", "IDTag disabled due to a Safari4 limitation");
                    }
                    IEVer=700; // consider 7.0
                    ParamsObj().TruePopup=false;
                  }
                  DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected Safari Version "+i+" (User Agent = "+s+", Host = "+HostName+")");
                }
              }
              // Opera
              else if (s.indexOf("Opera")!=-1) {
                p1 = s.indexOf("Version");
                double d=0;
                // This reads to the end of the string. "Version/10.63" gives 10.63, but any
                // trailing text makes the parse fail and leaves d at 0.
                try { d=Double.valueOf(s.substring(p1+8)); } catch (Exception exc) { }

                if (d>=10) { IEVer=700; } // consider 7.0
                // The IDTag is disabled for every Opera version, not only for version 10 and
                // later.
                ParamsObj().UseIDTag=false;
                DTTObj.AddMsg(2, "", 160, "MainFrm.BeginRequest", "IDTag disabled due to a Opera10 limitation");
                ParamsObj().TruePopup=false;			
                BrowserSubClass=3;
              }
              // Every recognized non-IE browser forces HtmlConstraints to 1.
              ParamsObj().HtmlConstraints=1;
            }
            // Other browsers
            else { 
              DTTObj.AddMsg(2,"",160,"MainFrm.BeginRequest","Browser not recognized (User Agent = "+s+", Host = "+HostName+")"); 
            }
          }
          else {
            // A user agent with Trident 7 or 8 and no "MSIE" counts as IE 11.
            IEVer=1100; // consider 11.0
            DTTObj.AddMsg(3, "", 160, "MainFrm.BeginRequest", "Detected IE Version "+IEVer+" (User Agent = "+s+", Host = "+HostName+")");
          }
        } // User-agent not null

        // This is the floor for every path: an unrecognized browser (-1), a failed parse (0) or an
        // old version all end as 600. So IEVer is never 0 after this point, and detection runs
        // only once per instance.
        if (IEVer < 600) { IEVer = 600; } // last resource
        DumpVersions(false);

        // HostName is set only after detection, so the detection messages above log the previous
        // value, which is empty on the first request.
        HostName = (Request.getRemoteHost() != null) ? Request.getRemoteHost() : Request.getRemoteAddr();

				// se abilita rd3 ma poi non serve, lo riporto a false
				if (ParamsObj().UseRD3 && IEVer<700) {
          boolean flDisableRD3 = true;
					// RD3 is kept only for non-class-2 browsers with IEVer from 600 to 699.
					if (BrowserClass!=2 && IEVer>=600) { flDisableRD3 = false; }
					if (flDisableRD3) {
					  DTTObj.AddMsg(3, "", 161, "MainFrm.BeginRequest", "RD3 disabled: this browser doesn't support it");
					  ParamsObj().UseRD3 = false;
					}
				}
        if (UseRD && IEVer<600) {
          UseRD = false; 
          DTTObj.AddMsg(3, "", 161, "MainFrm.BeginRequest", "RD has been disabled because your browser cannot support it"); 
        } 
        // disabilita fluid se non supportato
        if (ParamsObj().UseFluid && (IEVer<700 || BrowserInfo()==1)) { 
          DTTObj.AddMsg(2, "", 161, "MainFrm.HandleRequest", "FLUID has been disabled because your browser cannot support it");
          DTTObj.AddParameter("", "", "BrowserInfo", new IDVariant(BrowserInfo()));
          ParamsObj().UseFluid = false;
        }
      } // gestione versione browser

      // controlla se la request accetta il gzip
      if (GZipEnabled == 1) {
          // GZipEnabled 1 means the check is pending, -1 means gzip is accepted and 0 means it is
          // off. Once it is resolved, later requests skip the check.
          if (Request.getHeader("Accept-Encoding")!=null && Request.getHeader("Accept-Encoding").indexOf("gzip")!=-1) { GZipEnabled=-1; } 
          else { GZipEnabled=0; DTTObj.AddMsg(2, "", 161, "MainFrm.BeginRequest", "Your browser or proxy cannot accept GZIP communications"); } 
      } // check gzip

      // gestisci cache
      Response.setDateHeader("Expires", System.currentTimeMillis()-60000);
      if (UseRD || ParamsObj().IWCacheControl.equals("CACHE")) {
        Response.setHeader("Cache-Control", "no-cache");
      }

      // oauth come client
      if (GetSetting(new IDVariant("SES"), new IDVariant("IDCloud.OpenDrive")).stringValue().equals("oauth2") && Request.getQueryString()!=null && Request.getQueryString().indexOf("code")!=-1) {
        // The setting is cleared before dispatching, so a later query string containing "code"
        // does not start AUTH again. Note that "code" matches anywhere in the query.
        SaveSetting(new IDVariant("SES"), new IDVariant("IDCloud.OpenDrive"), new IDVariant());
        ExtractUrlParams2("CMD=AUTH&"+Request.getQueryString()); // crea le variabili partendo dal getQueryString()
        OnCommand(new IDVariant("AUTH"));
      }
    } // Request!=null
    else { IEVer = -1; DumpVersions(false); }

    // This runs whether or not a request is present.
    ErrObj.ClearError();
  } // BeginRequest

  public void EndRequest() throws SQLException {
    if (CompOwner==null) {
      // The captured page text up to ResIdx becomes the help source, is written out, and then the
      // buffer index is reset.
      if (DTTObj.HelpGenerationActive && Response != null) { String s = ResBuf.substring(0, ResIdx); DTTObj.SetHelpSrc(s); Out.print(s); ResIdx=0; }

      // delete eventuale progress bar se lasciato attivo 
      File f = new File(TempPath() + File.separator + ProgrBarFileName());
      if (f.exists()) { try { f.delete(); } catch (Exception e) { } }

      // rilascia i lock rimasti in sospeso
      MDOInit.ReleasePendingLocks(this); 

      DTTObj.EndRequest(); 
    } // comp non e' owner

    // Unlike the block above, this also runs for component instances.
    CloseAllDBConnections();
    
    DispatchToComp("EndRequest", new Object[] {});
  } // EndRequest

  public void CloseAllDBConnections() throws SQLException { } // overridable

  // ================================================================
  // render
  // ================================================================
  public void IWApp_Respond() {
    IWApp_UserEvent("");
  }

  public void IWApp_UserEvent(String EventName) {
    //============================================
    // DTT: control tags 
    //============================================
    //==========
    // SID
    //==========
    if (DTTObj != null && EventName.length()>3 && EventName.substring(0, 3).equals("SID")) {
      DTTObj.RecordRunning=true;
      EventName = EventName.substring(3);
      if (EventName.indexOf("-H") != -1) { // HelpMode
        if (DTTObj.HelpGeneration) {
          DTTObj.HelpGenerationActive=true; 
          DTTObj.CreateNewHelpItem();
        }
        EventName = IDL.Replace(new IDVariant(EventName), new IDVariant("-H"), new IDVariant("")).stringValue();
      }
      // SessionID 0 means no recording has started yet. A different ID ends the request here: the
      // session is invalidated and no page is rendered.
      if (DTTObj.SessionID != 0 && new IDVariant(EventName).intValue() != DTTObj.SessionID) {
        WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
        WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
				WriteStr("<body>");
        WriteStr("<b>La sessione corrente non è stata chiusa correttamente. Avviare una nuova registrazione</b><br>");
    		WriteStr("</body></html>");
  			Request.getSession().invalidate();
        return;
      }
      DTTObj.SessionID = new IDVariant(EventName).intValue();
    }

    // reset RD3 quando la richiesta non indica alcun WCI
    if (ParamsObj().UseRD3 && EventName.equals("") && Request.getParameter("WCI")==null) { RD3Reset(); }

    RenderPage();
  } // IWApp_UserEvent

  // questo se finisce in <title> non vuole tag
  public String GetPageTitle() { String s = Caption().stringValue(); if (ActiveForm()!=null) s += " - "+ActiveForm().Caption(); return Glb.HTMLEncode(s, false, true); }
  /**
   * RD3: the desktop page until it has been sent, then the <rd3> reply. RD2: the frames page
   * first and for a request with no WCI; the differences for the RD frame in reply to IWRD.
   * Otherwise (and without RD) the page of the Main frame: header, menu, form list, the active
   * and docked forms and the status bar, in the elements RenderDifferences fills again.
   */
  public void RenderPage() {
    // Text sent by SendHtml stands for the page once (as in RenderFrames)
    if (DisableRender) { DisableRender = false; return; }
    if (ParamsObj().UseRD3) {
      if (DesktopRendered) RenderDifferences3();
      else ShowDesktop();
      return;
    }
    String wci = Request != null ? Request.getParameter("WCI") : null;
    if (RDStatus == 2 && Glb.ITEM_RD.equals(wci)) RenderDifferences();
    else if (UseRD && (RDStatus == 0 || wci == null)) RenderFrames();
    else {
      // A page asked by a link after IWRD requests is written out, not buffered
      if (RDStatus == 2) RDStatus = 1;
      WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>" + GetPageTitle() + "</title></head><body>");
      WriteStr("<div id=header>");
      RenderHeader();
      WriteStr("</div><table><tr><td id=menu style=\"vertical-align:top\">");
      CmdObj.Render();
      WriteStr("</td><td style=\"vertical-align:top\"><table>");
      RenderFormList();
      WriteStr("</table></td><td id=form style=\"vertical-align:top\">");
      if (ActiveForm() != null && ActiveForm().Visible) ActiveForm().Render();
      WriteStr("</td></tr></table><div id=dock>");
      RenderDockedForm();
      WriteStr("</div><div id=sb>");
      RenderStatusBar();
      WriteStr("</div></body></html>");
      ResetRD();
    }
  }

  // The application caption and the button that shows or hides the menu (RD2)
  void RenderHeader() {
    WriteStr("<b>" + Glb.HTMLEncode(Caption().stringValue(), false, true) + "</b> " + MenuButton());
  }

  // The text of the visible indicators of the application and of the active form (RD2)
  void RenderStatusBar() {
    for (int i = 1; i < IndObj.Indicators.length; i++) {
      IndHandler.AIndicator ind = IndObj.Indicators[i];
      if (ind != null && (ind.IdxForm == 0 || ind.IdxForm == ActiveFormIdx()) && ind.bVisible(ind.IdxForm))
        WriteStr("<span class=SBInd>" + Glb.HTMLEncode(ind.bText(ind.IdxForm).stringValue(), false, true) + "</span> ");
    }
  }

	// ================================================================
	// form list
	// ================================================================
	public void RenderFormList() {
		WriteStr("<tr><td class=FLTitle>"+RTCObj.GetConst("BCEBD1D9-23E1-4087-9AE0-1FBE3143E84C","Videate Aperte",true)+"</td></tr>");
		WriteStr("<tr><td id=FormList>");
		RenderFormListInternal();
		WriteStr("</td></tr>");
    if (ParamsObj().HtmlConstraints == 1) {
      WriteStr("<tr><td class=FLBottom id=FLBottom style=\"vertical-align:bottom\">");
			WriteStr("<a id=ValImg onclick=\"return OpenDoc('"+UrlFor(Glb.ITEM_W3C)+"','ValidateHTML','')\" href=\"\"><img src=\"images/valid-html401.gif\" alt=\"Valid HTML 4.01 Strict\" style=\"border:none\"></a>");
		} else {
			WriteStr("<tr><td class=FLBottom id=FLBottom><span style=\"height:1px;overflow:hidden\">&nbsp;</span>");
		}
		WriteStr("</td></tr>");
	}

	public void RenderFormListInternal() {
		WriteStr("<table cellpadding=0 cellspacing=0 style=\"width:100%\">");
		if (StackForm.size() > 0) {
      WebForm f;
			ListIterator i = StackForm.listIterator(0);
			if (ParamsObj().Theme.equals("classic")) {
				while (i.hasNext()) {
          f = (WebForm)i.next();
					if (f.Visible && f.Caption().stringValue().length() > 0) {
						WriteStr("<tr><td class=FLItem><a "+DTTObj.GetDTTID(f.RTCGuid, "X")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "X"+f.FormIdx)+"\"><img style=\"border:none\" src=\"images/closex.gif\" alt=\"\"></a>");
						WriteStr("<a "+DTTObj.GetDTTID(f.RTCGuid, "sel")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "A"+f.FormIdx)+"\"> "+Glb.HTMLEncode(f.Caption().stringValue(), false, true)+(f.OpenAs!=0?"*":"") + " </a></td></tr>");      
					}
				}
				if (StackForm.size() > 0) {
					WriteStr("<tr><td class=FLBottom><a "+DTTObj.GetDTTID("XX")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "XX")+"\"><img style=\"border:none\" src=\"images/closex.gif\" alt=\"\"> "+RTCObj.GetConst("22771A06-0BFD-49B4-B853-FB17DD9E85D7","Chiudi Tutto",true)+"</a></td></tr>");
				}
			}
			else {
				WriteStr("<tr><td class=FLImg><img style=\"vertical-align:bottom\" src=\"images/trfl.gif\" alt=\"\"></td><td class=FLFirstItem>&nbsp;</td></tr>");
				while (i.hasNext()) {
          f = (WebForm)i.next();
					if (f.Visible && f.Caption().stringValue().length() > 0) {
						if (f==ActiveForm()) WriteStr("<tr><td class=FLImg><img style=\"vertical-align:top\" src=\"images/selfl.gif\" alt=\"\"></td><td class=FLSelItem>");
						else WriteStr("<tr><td class=FLImg><img style=\"vertical-align:top\" src=\"images/nofl.gif\" alt=\"\"></td><td class=FLItem style=\"width:100%\">");
						// Captions longer than 40 characters are wrapped in an FLDiv element.
						if (f.Caption().stringValue().length() > 40) { 
							WriteStr("<div class=\"FLDiv\"><a "+DTTObj.GetDTTID(f.RTCGuid, "sel")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "A"+f.FormIdx)+"\"> "+Glb.HTMLEncode(f.Caption().stringValue(), false, true)+(f.OpenAs!=0?"*":"") + " </a></div></td></tr>");
						}
						else {
							WriteStr("<a "+DTTObj.GetDTTID(f.RTCGuid, "sel")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "A"+f.FormIdx)+"\"> "+Glb.HTMLEncode(f.Caption().stringValue(), false, true)+(f.OpenAs!=0?"*":"") + " </a></td></tr>");
						}
					}
				}
				WriteStr("<tr><td class=FLImg></td><td class=FLBottom style=\"border-bottom:0\">");
				WriteStr("<a "+DTTObj.GetDTTID("XX")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "XX")+"\"><img style=\"vertical-align:middle;border:none; background-image:url(images/clall-bg.gif);\" src=\"images/clall.gif\" alt=\"\"> "+RTCObj.GetConst("22771A06-0BFD-49B4-B853-FB17DD9E85D7","Chiudi Tutto",true)+"</a>");
				WriteStr("</td></tr>");
			}
		}
		else {
			WriteStr("<tr><td class=FLNoItem style=\"width:100%\"><span style=\"overflow:hidden;height:1px\">&nbsp;</span></td></tr>");
		}
		WriteStr("</table>");
	}

  // ================================================================
	// menu
	// ================================================================
  public void IWMenu_UserEvent(String EventName) {
	  // While RefreshNextClick is set, the click is not processed and the page is only redrawn.
	  if (RefreshNextClick) { RenderPage(); return; }
    if (EventName.equals(".")) { RDForm = true; }
    else {
      if (EventName.equals("EXP")) {
        CmdObj.set_SuppressMenu(false); 
        DTTObj.AddMsg(3, "", 3, "MainFrm.MenuHandler", "Expand command detected");
        DTTObj.SetRequestName("Expand Menu", "Expand menu", 50);
        DTTObj.AddTestItem("EXP", 80, "Main expand menu", "", "");
        DTTObj.AddHelpItem(0,0,0,0,"Mostra il menu principale");
        OnExpandMenu();
      } else if (EventName.equals("CON")) {
        CmdObj.set_SuppressMenu(true);
        DTTObj.AddMsg(3, "", 4, "MainFrm.MenuHandler", "Collapse command detected");
        DTTObj.SetRequestName("Collapse Menu", "Collapse menu", 50);
        DTTObj.AddTestItem("CON", 80, "Main collapse menu", "", "");
        DTTObj.AddHelpItem(0,0,0,0,"Nascondi il menu principale");
        OnExpandMenu();
      } else {
        if (RolObj.CheckRole()) {
          CmdObj.UserEvent(EventName); 
        } else {
          DTTObj.AddMsg(2, "", 5, "MainFrm.MenuHandler", "Unhandled menu command: undefined session role");
        }
      }
    }
		// With RD3 the menu handler does not render the page itself.
		if (!ParamsObj().UseRD3) { RenderPage(); }
  } 
  
  // ================================================================
	// formlist : select, close
	// ================================================================
  public void IWFormList_UserEvent(String EventName) {
    if (RefreshNextClick) { RenderPage(); return; }
    if (RolObj.CheckRole()) {
      if (EventName.equals("XX")) {
        DTTObj.AddMsg(3, "", 151, "MainFrm.IWFormList", "Close All command detected");
        DTTObj.SetRequestName("Close All", "Close All", 50);
        DTTObj.AddTestItem("XX", 84, "Main close all", "");
        DTTObj.AddHelpItem(0,0,0,0,"Chiudi tutte le videate");
        // The loop iterates over a copy so that UnloadForm can change StackForm without
        // invalidating this iterator.
        LinkedList c = new LinkedList(StackForm);
        ListIterator i = c.listIterator(0);
        while (i.hasNext()) {
          WebForm f = (WebForm)i.next();
          UnloadForm(f.FormIdx, false);
        }
      } else {
        try {
          // Example: "A12" selects form 12 and "X12" closes it. A bad number or an empty name is
          // swallowed by the catch, and the page is still rendered.
          int idx=Integer.parseInt(EventName.substring(1)); 
          WebForm f=GetFormByIndex(idx);
          if (EventName.substring(0, 1).equals("A")) {
            if (f!=null) {
              DTTObj.AddTestItem(f.RTCGuid, 12, "Select form", "", "sel");
              DTTObj.AddHelpItem(0,0,0,0,"Attiva la videata "+f.Caption());
            }
            BringToFront(idx);
          } if (EventName.substring(0, 1).equals("X")) {
            if (f!=null) {
              DTTObj.AddTestItem(f.RTCGuid, 11, "Close form", "", "X");
              DTTObj.AddHelpItem(0,0,0,0,"Chiudi la videata "+f.Caption());
            }
            UnloadForm(idx, false);
          }
        }
        catch (Exception exc) {
        }
      } 
    }    
    RenderPage();
  }

  // ================================================================
	// infowindow bottoni
	// ================================================================
  public void IWSbInd_UserEvent(String EventName) {
  }
  
  // ================================================================
	// utils per valori da web  
	// ================================================================
  public String UrlFor(String WebItem) {return UrlFor(WebItem, "", false);}
  public String UrlFor(String WebItem, String Evn) {return UrlFor(WebItem, Evn, false);}
  public String UrlFor(String WebItem, String Evn, boolean NoWCU) {
    // Separators are written as &amp; because these URLs go into HTML attributes.
    String s=AppName + "?WCI=" + WebItem + "&amp;WCE=" + Evn;
    if (URLData.length()>0 && !NoWCU) s+="&amp;WCU=" + URLData;
    // SESSNAME is carried forward only on DTT URLs and is re-encoded as UTF-8.
    if (WebItem.equals(Glb.ITEM_DTT) && Request!=null && Request.getParameter("SESSNAME")!=null) s+="&amp;SESSNAME=" + URLEncoder.encode(Request.getParameter("SESSNAME"), StandardCharsets.UTF_8); 
    return s;
  }
  public String UrlFor(String WebItem, String Evn, int FrameIndex) {
    // Example: FrameIndex 2 appends "#F2".
    return UrlFor(WebItem, Evn) + "#F"+FrameIndex;
  }
  /**
   * Unlike UrlFor, this omits WCE when it is empty and never adds SESSNAME.
   */
  public String UrlForEnc(String WebItem, String Evn) {
    String s;
    s = AppName + "?WCI=" + WebItem;
    if (Evn.length()>0) s += "&amp;WCE=" + Evn;
    if (URLData.length()>0) s += "&amp;WCU=" + URLData;
    return s;
  }

  // ************ utenti
  public IDVariant UserRole() { return RolObj.glbRole; }
  public void set_UserRole(IDVariant v) {
    RolObj.glbRole = v; 
    // The role set is cleared before the new role is enabled, so only v stays active.
    RolObj.Clear();
    RolObj.EnableRole(v, true, false);
  } 
  @Override
  public IDVariant UserName() { return RolObj.glbUser; }
  public void set_UserName(IDVariant v) {
    RolObj.glbUser = v;
    // A numeric user name becomes the DTT UserID, any other becomes Name. HelpName is always set.
    try {DTTObj.UserID = Integer.valueOf(v.stringValue());}
    catch (Exception exc) {
      DTTObj.Name = v.stringValue(); 
    }
    DTTObj.HelpName=v.stringValue(); 
  } // set_UserName


	/**
	* Caption get handler
	*/
	@Override
	public IDVariant Caption()
	{
		return (CompOwner != null) ? CompOwner.Caption() : new IDVariant(iCaption);
	}

	/**
	* Caption set handler
	*/
	public void set_Caption(IDVariant v)
	{
		if (CompOwner != null) CompOwner.set_Caption(v);
		else
		{
			if (!v.equals(iCaption))
			{
				iCaption.set(v);
				RDHeader = true;
				RD3Change(0);
			}
		}
	}

	/**
	* Image get handler
	*/
	public String Image()
	{
		return (CompOwner != null) ? CompOwner.Image() : iImage;
	}

	/**
	* Image set handler
	*/
	public void set_Image(String img)
	{
		if (CompOwner != null) CompOwner.set_Image(img);
		else
		{
			if (!img.equals(iImage))
			{
				iImage = img;
				RD3Change(8);
			}
		}
	}

	/**
	* Returns a Form given his index
	*/
	public WebForm GetFormByIndex(int FormIdx)
	{
		return GetFormByIndex(FormIdx, null);
	}

	public WebForm GetFormByIndex(int FormIdx, LinkedList FormList)
	{
		if (DockedForm() != null && DockedForm().FormIdx == FormIdx) return DockedForm();
		if (ActiveForm() != null && ActiveForm().FormIdx == FormIdx) return ActiveForm();
		ListIterator i = (FormList != null) ? FormList.listIterator(0) : StackForm.listIterator(0);
		while (i.hasNext())
		{
			WebForm f = (WebForm)i.next();
			if (f.FormIdx == FormIdx) return f;
		}
		return null;
	}

	/**
	* Returns a Form, instanciating it if it has not been already
	*/
	public WebForm CreateFormByIndex(int FormIdx)
	{
		return null;
	}

	/**
	* Bring to front a Form given his index
	*/
	public void BringToFront(int FormIdx)
	{
		if (FormIdx == -1)
		{
			//Unselect active form
			IDVariant Cancel = new IDVariant();
			if (ActiveForm() != null)
			{
				WebForm af = ActiveForm();
				af.Form_Deactivate(Cancel);
				af.SubForm_Deactivate(Cancel);
			}
			set_ActiveForm(null);
			SetHelpFile(HelpFile);
			RD3Change(3);
		}
		WebForm f = GetFormByIndex(FormIdx);
		if (f != null)
		{
			if (f.Visible)
			{
				IDVariant Cancel = new IDVariant();
				if (ActiveForm() != null)
				{
					WebForm af = ActiveForm();
					af.Form_Deactivate(Cancel);
					af.SubForm_Deactivate(Cancel);
					if (ActiveForm() != null && !ActiveForm().Visible) Cancel = IDVariant.FALSE;
				}
				if (Cancel.isFalse())
				{
					if (ActiveForm() != f || IsMobile())
					{
						RDForm = true;
						RD3Change(3);
					}
					set_ActiveForm(f);
					SetHelpFile(ActiveForm().HelpFile);
					WebForm af = ActiveForm();
					af.Form_Activate();
					af.SubForm_Activate();
					if (ParamsObj().Theme.equals("classic"))
					{
						//Z-Order
						StackForm.remove(f);
						StackForm.addFirst(f);
					}
				}
				else
				{
					DTTObj.AddMsg(3, "", 13, "MainFrm.BringToFront", "Form " + ActiveForm().Caption() + " refuses to deactivate (cancel := true)");
					RD3Change(3);
				}
			}
			else DTTObj.AddMsg(2, "", 172, "MainFrm.BringToFront", "Form " + f.Caption() + " is not visible and I cannot bring it to front");
		}
	}

	/**
	* Return the next visible form of stack
	*/
	public WebForm GetFormToFocus()
	{
		WebForm n = null;
		ListIterator i = StackForm.listIterator();
		while (i.hasNext())
		{
			WebForm f = (WebForm)i.next();
			if (f.Visible && !f.Docked && f.WindowState() != 2 && (n == null || f.ActivedTick > n.ActivedTick)) n = f;
		}
		return n;
	}

	/**
	* Unload a Form given his index
	*/
	public void UnloadForm(int FormIdx)
	{
		UnloadForm(FormIdx, false);
	}

	public void UnloadForm(int FormIdx, boolean flRis)
	{
		boolean oldop = RDOpenPopup; //track if the client needs delay popup
		WebForm f = GetFormByIndex(FormIdx);
		if (DockedForm() != null && DockedForm().FormIdx == FormIdx)
		{
			f = DockedForm();
			RDDockForm = true;
		}
		if (f != null)
		{
			ClosingForm = FormIdx;
			IDVariant Cancel = new IDVariant();
			f.UnloadForm(Cancel, flRis);
			if (Cancel.intValue() != 0)
			{
				DTTObj.AddMsg(3, "", 153, "MainFrm.UnloadForm", "Form " + f.Caption() + " refuses to close (cancel := true)");
				ClosingForm = -1;
				return;
			}
			if (ActiveForm() == f)
			{
				set_ActiveForm(null);
				RDForm = true;
			}
			TimerObj.ActivateTimers(FormIdx, false);
			if (f.IsMultiple()) CmdObj.CloseMultipleForm(FormIdx);
			LinkedList subformlist = new LinkedList();
			f.GetSubForm(subformlist);
			ListIterator subpos = subformlist.listIterator();
			while (subpos.hasNext())
			{
				WebForm wf = (WebForm)(subpos.next());
				CmdObj.CloseMultipleForm(wf.FormIdx);
			}
			if (DockedForm() == f)
			{
				set_DockedForm(null);
				if (f.DockType != 2 && f.DockType != 3) ResizeClient(ScreenW(), ScreenH() + f.OrgHeight - f.GetPadding(true) - 1, false);
				else ResizeClient(ScreenW() + f.OrgWidth - f.GetPadding(false) - 1, ScreenH(), false);
			}
			else StackForm.remove(f);
			RD3Event clev = RD3AddEvent("close", f.GetRD3Ident());
			for (int i = RD3Events.size() - 2; i >= 0; i--)
			{
				RD3Event e = (RD3Event)(RD3Events.get(i));
				if (e.Name.equals("open"))
				{
					RD3Events.remove(RD3Events.size() - 1);
					RD3Events.add(i, clev);
					break;
				}
			}
			if (f.OpenAs != 0 && UseRD && ParamsObj().TruePopup && IEVer >= 600)
			{
				if (RDOpenPopup && ActiveForm() == null)
				{
					//Closes an alert opened in the same request
					RDOpenPopup = false;
					RDClosePopup = false;
					RDDelayPopup = false;
				}
				else
				{
					RDClosePopup = true;
					if (!oldop && RDOpenPopup) RDDelayPopup = true; //Reopen page after close event
				}
			}
			if (UseZones() && f.Docked && ScreenZone(f.DockType) != null && ScreenZone(f.DockType).SelectedForm() == f.FormIdx) ScreenZone(f.DockType).ActivateNextForm();
			//return control (or focus) to owner form if this is modal
			WebForm of = GetFormByIndex(f.Owner, GetLiveForms());
			if (of != null)
			{
				if (ActiveForm() == null || f.OpenAs == 0) BringToFront(of.FormIdx);
				of.EndModal(FormIdx, flRis);
				RDSB = true;
				if (UseRD && ParamsObj().TruePopup && ActiveForm() == of && IEVer >= 600) RDForm = false;
			}
			if (ActiveForm() == null) ActivateNextForm();
			if (WidgetMode && StackForm.size() == 0)
			{
				try
				{
					ExitApp("");
				}
				catch (Exception e)
				{
				}
			}
			ClosingForm = -1;
		}
		//Maintain pending subforms
		else
		{
			f = GetFormByIndex(FormIdx, GetLiveForms());
			if (f != null) f.UnloadForm(new IDVariant(), false);
		}
	}

	/**
	* Activate the next form
	*/
	public void ActivateNextForm()
	{
		if (ActiveForm() != null)
		{
			IDVariant Cancel = new IDVariant();
			ActiveForm().Form_Deactivate(Cancel);
			ActiveForm().SubForm_Deactivate(Cancel);
			if (Cancel.isTrue()) return;
		}
		set_ActiveForm(GetFormToFocus());
		if (ActiveForm() != null)
		{
			ActiveForm().Form_Activate();
			ActiveForm().SubForm_Activate();
		}
		RD3Change(3);
		if (ActiveForm() != null) SetHelpFile(ActiveForm().HelpFile);
		else SetHelpFile(HelpFile);
	}

	/**
	* Function to request a form and/or to check if it is already opened
	*/
	public WebForm GetForm(int FormIdx)
	{
		return GetForm(FormIdx, 0, true, null);
	}

	public WebForm GetForm(int FormIdx, int flModal)
	{
		return GetForm(FormIdx, flModal, true, null);
	}

	public WebForm GetForm(int FormIdx, int flModal, boolean flOpen)
	{
		return GetForm(FormIdx, flModal, flOpen, null);
	}

	public WebForm GetForm(int FormIdx, int flModal, boolean flOpen, Object ctxObject)
	{
		WebForm f = GetFormByIndex(FormIdx);
		if (f == null && flOpen) Show(FormIdx, flModal, ctxObject);
		return GetFormByIndex(FormIdx);
	}

	/**
	* Return if a form is active
	*/
	public boolean FormIsActive(int FormIdx)
	{
		return (ActiveForm() != null && ActiveForm().FormIdx == FormIdx);
	}

	/**
	* Show a Form given his index
	*/
	public void Show(int FormIdx, int flModal)
	{
		Show(FormIdx, flModal, null);
	}

	/**
	* Show a Form given his index, specifying the parent object for reposition
	*/
	public void Show(int FormIdx, int flModal, Object ParentObj)
	{
		WebForm f = GetFormByIndex(FormIdx);
		if (f == null)
		{
			f = CreateFormByIndex(FormIdx);
			if (f == null) return;
			StackForm.addFirst(f);
			RD3AddEvent("open", f.GetRD3Ident());
		}
		ShowMultipleForm(f, flModal, ParentObj);
	}

	/**
	* Show a Form given his name
	*/
	public boolean Show(String FormName, int flModal)
	{
		return Show(FormName, flModal, null);
	}

	/**
	* Show a Form given his name, specifying the parent object for reposition
	*/
	public boolean Show(String FormName, int flModal, Object ParentObj)
	{
		return false;
	}

	/*____________________________________ Services _______________________________________________ */
	/**
	* Restore the Session and handle forms pages router and CG server events
	*/
	public void IWForm_UserEvent(String EventName)
	{
		if (RefreshNextClick) { RenderPage(); return; }
		if (RolObj.CheckRole())
		{
			WebForm f = ActiveForm();
			if (URLData.indexOf("dock") > -1) f = DockedForm();
			if (f != null)
			{
				int isn = -1;
				try { isn = Integer.parseInt(Request.getParameter("IntSesNumber")); }
				catch (Exception e) {}
				if (isn != IntSesNumber && IntSesNumber != 0 && RDStatus != 2 && !ParamsObj().UseRD3) DTTObj.AddMsg(2, "", 154, "MainFrm.FormEvent", "Form event handling failed (session numbers do not match)");
				else
				{
					if (RDStatus == 2 || ParamsObj().UseRD3) f.ScrollTop = -1;
					else f.ScrollTop = new IDVariant(GetParameter("SCT")).intValue();
					String ace = GetParameter("ACE");
					if (ace != null && ace.length() > 0) f.ActiveElement = ace;
					f.FocusPriority = 0;
					//Find Event and Process it
					f.ProcessRequest(true);
					UpdateIMDBState();
					if (f != null && !EventName.equals(".")) f.ProcessRequest(false);
				}
			}
		}
		else DTTObj.AddMsg(2, "", 24, "MainFrm.FormEvent", "Form event handling failed (undefined session role)");
		if (!EventName.equals(".")) RenderPage();
	}

	/**
	* Restore the Session and handle file upload
	*/
	public void IWUpload_UserEvent(String EventName)
	{
		RD3BlobUploaded = true;
		if (RefreshNextClick) { RenderPage(); return; }
		if (RolObj.CheckRole())
		{
			WebForm f = ActiveForm();
			String s = Request.getParameter("WCU");
			if (s != null && s.indexOf("dock") > -1) f = DockedForm();
			if (ParamsObj().UseRD3)
			{
				int pos = 0;
				if (EventName.indexOf("fld:") > -1) pos = EventName.lastIndexOf(":");
				try
				{
					int fidx = Integer.parseInt(EventName.substring(pos + 1));
					if (f == null || f.FormIdx != fidx) f = GetFormByIndex(fidx, GetLiveForms());
				}
				catch (Exception e) {}
			}
			DTTObj.AddMsg(3, "", 155, "MainFrm.IWUpload", "Upload BLOB request detected");
			DTTObj.SetRequestName("Upload", "Upload BLOB", 10);
			if (f != null)
			{
				String fldID = Request.getParameter("WCE");
				PField fld = null;
				if (fldID != null) fld = RD3FindField(fldID);
				if (fld == null) f.ProcessRequest(true);
				else fld.Parent.UploadBlob(f);
			}
		}
		RenderPage();
	}

	/**
	* Multiple files Upload
	*/
	public void IWFiles_UserEvent(String EventName)
	{
		WebForm Form = null;
		IDPanel Panel = null;
		IDVariant Field = new IDVariant();
		try
		{
			DTTObj.AddMsg(3, "", 155, "MainFrm.IWFiles", "Upload Files request detected");
			DTTObj.SetRequestName("Upload Files", "Upload Files", 10);
			String Command = EventName;
			if (EventName != null && EventName.length() > 0)
			{
				if (EventName.startsWith("frm:")) Form = FindWebForm(EventName);
				else if (EventName.startsWith("fld:"))
				{
					PField f = RD3FindField(EventName);
					if (f != null)
					{
						Field = new IDVariant(f.Index);
						Panel = f.Parent;
						Form = Panel.Parent;
					}
				}
				if (Form != null) Command = "";
			}
			String fileUrl = "";
			//Create a multipart request limited to the maximum request size
			MultipartRequest m = new MultipartRequest(Request, TempPath(), ParamsObj().MaxRequestSize * 1024, true);
			//Get the uploaded parts
	  		Enumeration files = m.getFileNames();
	  		if (files.hasMoreElements())
	  		{
				while (files.hasMoreElements())
				{
		    			String name = (String)files.nextElement();
		    			String FileName = TempPath() + File.separator + m.getFileSystemName(name);
		    			File f = new File(FileName);
		    			IDVariant SaveTo = new IDVariant(FileName);
		   	 			OnFileUploaded(new IDVariant(Command), new IDVariant(m.getFileSystemName(name)), new IDVariant(f.length()), new IDVariant(m.getContentType(name)), SaveTo, Form, Panel, Field);
		    			String s = SaveTo.stringValue();
		    			if (s.length() > 0)
		    			{
		    				if (s.equals(FileName) && !RolObj.CheckRole()) f.delete();
		    				else
		    				{
		    					if (s.indexOf("/") == -1 && s.indexOf("\\") == -1) s = TempPath() + File.separator + s;
		    					else if (s.indexOf(":") == -1 && s.charAt(0) != '/') s = RealPath + File.separator + s;
		    					f.renameTo(new File(s));
		    					if (Form != null)
		    					{
		    						//Store the file to delete it on session end
		    						if (s.equals(FileName)) TempFiles.add(s);
		    					}
		    					else
		    					{
		    						//Locate client deployed file
		    						if (s.indexOf(RealPath) > -1 && Command.indexOf("EditIMG") > -1)
		    						{
		    							try { fileUrl = Request.getScheme() + "://" + Request.getServerName() + ":" + Request.getServerPort() + AppPath + "/"; } catch (Exception e) {}
		    							fileUrl = fileUrl + s.replace(RealPath + "/", "");
		    							fileUrl = fileUrl.replace(RealPath + "\\", "");
		    						}
		    					}
		    				}
		    			}
		    			else f.delete();
				}
			}
			else OnFileUploaded(new IDVariant(Command), new IDVariant(), new IDVariant(-1L), new IDVariant(), new IDVariant(), Form, Panel, Field);
			if (Form == null && !DisableRender)
			{
				if (Command.indexOf("EditIMG") > -1) SendHtml(fileUrl);
				else SendHtml("ok");
			}
		}
		catch (Exception e)
		{
			DTTObj.AddException("", "MainFrm.IWFiles_UserEvent", "Exception while handling files", e);
			if (Form == null)
			{
				if (DTTObj.Level <= 0 && !DTTObj.TraceEnabled) SendHtml("Internal error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				else SendHtml(e.getMessage());
			}
		}
		RenderPage();
	}

	/**
	* Rise the FileUploaded event
	*/
	public void OnFileUploaded(IDVariant EventName, IDVariant FileName, IDVariant ContentLength, IDVariant ContentType, IDVariant SaveTo, WebForm Form, IDPanel Panel, IDVariant Field)
	{
		DispatchToComp("OnFileUploaded", new Object[] { EventName, FileName, ContentLength, ContentType, SaveTo, Form, Panel, Field });
	}

	@Override
	public void OpenConnection(IDConnection DB)
	{
	}

	public void CmdClickCB(int CmdIdx)
	{
		DispatchToComp("CmdClickCB", new Object[] { CmdIdx });
	}

	public void TimerTickCB(int TimerIdx)
	{
		DispatchToComp("TimerTickCB", new Object[] { TimerIdx });
	}

	public void UpdateIMDBState()
	{
		ListIterator li = DOModifiedList.listIterator();
		while (li.hasNext())
		{
			IDDocument doc = (IDDocument)(li.next());
			doc.ProcessChange(false);
		}
		DOModifiedList.clear();
		if (IwImdb.IMDB.IsModified(1) || RefreshUI())
		{
			DTTObj.AddMsg(3, "", 7, "MainFrm.UpdateIMDBState", "IMDB is changed: Updating Controls");
			UpdateControls();
		}
		LinkedList sf = GetLiveForms();
		ListIterator i = sf.listIterator(0);
		while (i.hasNext())
		{
			WebForm f = (WebForm)i.next();
			if (IwImdb.IMDB.IsModified(1) || RefreshUI() || (f.IsMultiple() && f.IMDB.IsModified(1))) f.UpdateControls();
		}
		if (IwImdb.IMDB.IsModified(1) || RefreshUI())
		{
			if (DockedForm() != null) DockedForm().UpdateControls();
			IwImdb.IMDB.ResetModified(1);
			set_RefreshUI(false);
		}
	}

	public void ExitApp(String NewURL) throws IOException
	{
		if (CompOwner != null) CompOwner.ExitApp(NewURL);
		else
		{
			if (NewURL.length() == 0)
			{
				if (ShellObject.IsInsideShell())
				{
					ShellObject.SendCmd("EXIT");
					return; //Request close of instance
				}
				NewURL = "about:blank";
			}
			if (NewURL.equals("???"))
			{
				if (UseRD)
				{
					if (ParamsObj().UseRD3) NewURL = GetAppUrl();
					else NewURL = UrlFor(Glb.ITEM_FRAMES);
				}
				else NewURL = UrlFor(Glb.ITEM_APP);
			}
			Request.getSession().invalidate();
			if (!DisableRender)
			{
				if (RDStatus == 2 || (ParamsObj().UseRD3 && DesktopRendered)) RDExitURL = NewURL;
				else Response.sendRedirect(NewURL);
			}
		}
	}

	public void Redirect(String NewURL) throws IOException
	{
		if (RDStatus == 2 || (ParamsObj().UseRD3 && DesktopRendered)) RDExitURL = NewURL;
		else Response.sendRedirect(NewURL);
	}

	public String LogoffButton()
	{
		return null;
	}

	public String MenuButton()
	{
		//The button to show/hide the components menu
		if (CmdObj.SuppressMenu()) return "<a " + DTTObj.GetDTTID("EXP") + "href=\"" + UrlForEnc(Glb.ITEM_MENU, "EXP") + "\"><img style=\"border:none; background-image:url(images/btn_bk.gif);\" alt=\"" + RTCObj.GetConst("EDBD7ED0-0DA7-4877-968F-04F500C68009", "Mostra il menù", true) + "\" src=\"images/showmenu.gif\"></a>";
		else return "<a " + DTTObj.GetDTTID("CON") + "href=\"" + UrlForEnc(Glb.ITEM_MENU, "CON") + "\"><img style=\"border:none; background-image:url(images/btn_bk.gif);\" alt=\"" + RTCObj.GetConst("673FEFC1-2B3E-4FAA-A203-2AE4A0BFF4EA", "Nasconde il menù", true) + "\" src=\"images/hidemenu.gif\"></a>";
	}

/*--------------------- Tree Explorer ----------------------------*/
	public void IWTreeExp_UserEvent(String EventName)
	{
		if (RefreshNextClick) { RenderPage(); return; }
		WebForm f = ActiveForm();
		if (URLData.indexOf("dock") > -1) f = DockedForm();
		if (RolObj.CheckRole() && f != null) f.TreeExpand(this, EventName);
		RenderPage();
	}


	//<####################>
	//<#####> EVENT HANDLER <#####>
	//<####################>

	public void IWTreeClick_UserEvent(String EventName) {
		// While a refresh is pending the click is dropped and the page is only redrawn.
		if (RefreshNextClick) {
			RenderPage();
			return;
		}
		// A leading '+' has the form +CmdSetIdx:?FormIdxNFrIndexI node, where the character after
		// the colon is skipped. Example: "+3:F5N2I17" gives 3, 5, 2 and "17".
		if (EventName.charAt(0) == '+') {
			String s = EventName.substring(1);
			int CmdSetIdx = new IDVariant(s.substring(0, s.indexOf(":"))).intValue();
			s = s.substring(s.indexOf(":") + 1 + 1);
			int FormIdx = new IDVariant(s.substring(0, s.indexOf("N"))).intValue();
			s = s.substring(s.indexOf("N") + 1);
			int FrIndex = new IDVariant(s.substring(0, s.indexOf("I"))).intValue();

			WebForm f = ActiveForm();
			// A URL containing "dock" sends the event to the docked form instead of the active
			// one.
			if (URLData.indexOf("dock") > -1)
				f = DockedForm();
			if (RolObj.CheckRole() && f != null) {
				if (this.ParamsObj().UseRD3) {
					// l is the length of the node id between "I" and the last "#"
					int l = s.lastIndexOf("#") - s.indexOf("I") - 1;
					s = s.substring(s.indexOf("I") + 1, s.indexOf("I") + 1 + l);
				} else {
					s = s.substring(s.indexOf("I") + 1);
				}
				// The frame index, formatted with mask "00", is prefixed to the node id.
				f.TreeClick(this, IDL.Format(new IDVariant(FrIndex), new IDVariant("00"), this).stringValue() + s);

				String objid = "";
				// objid comes from the whole EventName: after the last '#' under RD3, otherwise
				// everything after the first ':'.
				if (this.ParamsObj().UseRD3)
					objid = "" + EventName.substring(EventName.lastIndexOf("#") + 1);
				else
					objid = EventName.substring(EventName.indexOf(":") + 1);

				CmdObj.ShowPopup(CmdSetIdx, objid, FormIdx, 1);
			}
			RenderPage();
			return;
		}
		WebForm f = ActiveForm();
		if (URLData.indexOf("dock") > -1)
			f = DockedForm();
		if (RolObj.CheckRole() && f != null)
			f.TreeClick(this, EventName);
		RenderPage();
	}

	public void IWGraphClick_UserEvent(String EventName) {
		if (RefreshNextClick) {
			RenderPage();
			return;
		}

		WebForm f = ActiveForm();
		if (URLData.indexOf("dock") > -1)
			f = DockedForm();
		if (RolObj.CheckRole() && f != null)
			f.GraphClick(this, EventName);
		RenderPage();
	}

	//<####################>
	//<#####> APPLICATION <#####>
	//<####################>

	public void log(String Message) {
		if (CompOwner != null)
			CompOwner.log(Message);
		else {
			// Only an instance without an owner writes to the context log and stderr.
			Parent().log(Message);
			System.err.println(Message);
		}
	}

	// Get the mime type from an extension.
	public String GetMimeType(String ext) {
		// first test if mime is recognized by IDL.GetMimeType()
		// -----------------------------------------------------------
		String mime = IDL.GetMimeType(ext);
		if (mime != null && mime.length() > 0)
			return mime;

		// then ask the servlet context
		// --------------------------------------------------------
		mime = Parent().getMimeType("pippo." + ext);
		if (mime != null && mime.length() > 0)
			return mime;

		mime = Parent().getMimeType("pippo." + ext.toLowerCase());
		if (mime != null && mime.length() > 0)
			return mime;

		// nothing found, try the mime extension list
		// ------------------------------------------------------------------------------------------------
		mime = GetMimeFromExtension(ext);

		// An unknown extension is reported but still returns the empty result.
		if (mime.length() == 0)
			DTTObj.AddMsg(
				2,
				"",
				400,
				"MainFrm.GetMimeType",
				"Unknown MIME-TYPE for extension " + ext);

		return mime;
	}

	public IDVariant GetSetting(IDVariant Section, IDVariant Key) {
		if (Section.stringValue().equals("FORM"))
			return IDVariant.convertObject(GetParameter(Key.stringValue()));
		// Session values are never read for a server session and come back empty.
		if (Section.stringValue().equals("SES")) {
			if (IsServerSession())
				return new IDVariant();
			return IDVariant.convertObject(Request.getSession().getAttribute(Key.stringValue()));
		}
		if (Section.stringValue().equals("APP")) {
			Object o = Parent().getAttribute(Key.stringValue());
			// An application attribute takes precedence over a context init parameter of the same
			// name.
			if (o == null)
				o = Parent().getInitParameter(Key.stringValue());
			return IDVariant.convertObject(o);
		}
		// Any other section is read from a cookie named Section+Key. If nothing is found, an empty
		// IDVariant is returned.
		if (!IsServerSession()) {
			//Cookie
			String ak = Section.stringValue() + Key.stringValue();
			Cookie[] c = Request.getCookies();
			for (int i = 0; (c != null && i < c.length); i++)
				if (c[i].getName().equals(ak))
					return new IDVariant(c[i].getValue());
		}
		return new IDVariant();
	}

	public void SaveSetting(IDVariant Section, IDVariant Key, IDVariant Value) {
		if (Section.stringValue().equals("SES")) {
			if (!IsServerSession()) {
				// An empty value removes the attribute instead of storing it.
				if (Value.stringValue().length() == 0)
					Request.getSession().removeAttribute(Key.stringValue());
				else
					Request.getSession().setAttribute(Key.stringValue(), Value.Value);
			}
			return;
		}
		if (Section.stringValue().equals("APP")) {
			if (Value.stringValue().length() == 0)
				Parent().removeAttribute(Key.stringValue());
			else
				Parent().setAttribute(Key.stringValue(), Value.Value);
			return;
		}
		// Every section other than SES and APP, FORM included, is stored as a cookie.
		if (!IsServerSession()) {
			//Cookie
			String ak = Section.stringValue() + Key.stringValue();
			Cookie c = new Cookie(ak, Value.stringValue());
			// 2000000000 seconds is about 63 years, so the cookie effectively never expires.
			c.setMaxAge(2000000000);
			Response.addCookie(c);
		}
	}

	public void OpenResponse(boolean flNoCompr) {
	}

	public void ShowLogin() {
	}

	public void UpdateControls() {
		DispatchToComp("UpdateControls", new Object[0]);
	}

	public void SetWaitCursor(int n) {
	}

	public void RefreshAllLookups() {
		RefreshAllLookups(null, null);
	}

	public void RefreshAllLookups(String ClassName, String TableName) {
		RefreshAllLookups(ClassName, TableName, true);
	}

	public void RefreshAllLookups(String ClassName, String TableName, boolean ClearCache) {
		// With both names null, every lookup is refreshed and the pending refresh list is emptied.
		if (ClassName == null && TableName == null) {
			// Refresh all
			RefreshLookups.clear();
			if (ClearCache)
				LookupCache.clear();
		} else {
			// Cache the ClassName | TableName in a String
			String entry = (ClassName != null ? ClassName : "") + "|" + (TableName != null ? TableName : "");
			// Remove from the list
			RefreshLookups.remove(entry);
			if (ClearCache) {
				// Remove from the cache
				ArrayList<String> keys = new ArrayList<String>(LookupCache.keySet());
				for (String key : keys) {
					String[] keyParts = key.split("\\|");
					// Cache keys are "class|table" and are compared ignoring case. A class match
					// removes only the first key found, while table matches remove every key.
					// RefreshLookups.remove needs an exact, case-sensitive entry.
					if (ClassName != null && keyParts[0].compareToIgnoreCase(ClassName) == 0) {
						LookupCache.remove(key);
						break;
					} else if (
						TableName != null && keyParts.length > 1 && keyParts[1].compareToIgnoreCase(TableName) == 0)
						LookupCache.remove(key);
				}
			}
		}
		ListIterator i = StackForm.listIterator();
		while (i.hasNext()) {
			WebForm f = (WebForm) i.next();
			// Every form on the stack is refreshed, and null names are passed through to the
			// panels.
			for (int j = 0; j < f.Frames.length; j++) {
				if (f.Frames[j] != null && (f.Frames[j].Content instanceof IDPanel)) {
					((IDPanel) f.Frames[j].Content).RefreshLookup(ClassName, TableName);
				}
			}
		}
	}

	public IDVariant GetNewGuid() {
		return new IDVariant(new GUID().toString());
	}

	/**
	 *	OnCommand event is forwarded to the compiled application.
	 *  @param  Cmd command name
	 */
	public void OnCommand(IDVariant Cmd) {
		DispatchToComp("OnCommand", new Object[] { Cmd });
	}

	/**
	 * OnWepResize is called when the browser window is resized.
	 */
	public void OnWepResize() {
		DispatchToComp("OnWepResize", new Object[0]);
	}

	/**
	 * OnChangeLocation is called when the device location changed.
	 * @param  loc new location
	 */
	public void OnChangeLocation(IDLocation loc) {
		DispatchToComp("OnChangeLocation", new Object[] { loc });
	}

	/**
	 *   OnDeviceMotion occurs when the device motion changes.
	 *   @param  mot ( IDDeviceMotion ) new motion data
	 */
	public void OnDeviceMotion(IDDeviceMotion mot) {
		DispatchToComp("OnDeviceMotion", new Object[] { mot });
	}

	/**
	 *   Change the active helpfile.
	 *   @param  hf helpfile
	 */
	public void SetHelpFile(String hf) {
		if (CompOwner != null) {
			CompOwner.SetHelpFile(hf);
			return;
		}
		// A null or unchanged help file causes no header update.
		if (hf != null && !hf.equals(iActiveHelpFile)) {
			iActiveHelpFile = hf;
			RDHeader = true;
			RD3Change(7);
		}
	}

	// Traces caption, indicators and messages to the DTT
	public void DTTTrace() {
		if (DTTObj.AddTraceItem("", 1, "MainFrm.Render", "")) {
			DTTObj.AddTraceToken(RTCObj.AppGuid, 1, "Caption", Caption(), "");
			// Index 0 is never traced. Indicators with IdxForm 0 are traced for every form, and
			// the others only when they belong to the active form.
			for (int i = 1; i < IndObj.Indicators.length; i++) {
				if (IndObj.Indicators[i] != null) {
					if (IndObj.Indicators[i].IdxForm == 0 && IndObj.Indicators[i].bVisible(0)) {
						DTTObj.AddTraceToken(
							IndObj.Indicators[i].iGuid,
							2,
							"Indicator " + IndObj.Indicators[i].Code,
							IndObj.Indicators[i].bText(0),
							"");
					}
					if (ActiveForm() != null && IndObj.Indicators[i].IdxForm == ActiveForm().FormIdx) {
						if (IndObj.Indicators[i].bVisible(IndObj.Indicators[i].IdxForm)) {
							DTTObj.AddTraceToken(
								IndObj.Indicators[i].iGuid,
								3,
								"Indicator " + IndObj.Indicators[i].Code,
								IndObj.Indicators[i].bText(ActiveForm().FormIdx),
								"");
						}
					}
				}
			}
			if (ActiveForm() != null) {
				ListIterator pos = ActiveForm().Messages.listIterator();
				while (pos.hasNext()) {
					AMessage Msg = (AMessage) pos.next();
					DTTObj.AddTraceToken(ActiveForm().RTCGuid, 5, "Message", Msg.Text, "");
				}
			}
		}
	}

	public void OpenDebugWindow() {
		OpenDebugWindow(0, "");
	}

	public void OpenDebugWindow(int SessionID) {
		OpenDebugWindow(SessionID, "");
	}

	public void OpenDebugWindow(String FileName) {
		OpenDebugWindow(0, FileName);
	}

	public void OpenDebugWindow(int SessionID, String FileName) {
		OpenDebugWindow(SessionID, FileName, "");
	}

	public void OpenDebugWindow(int SessionID, String FileName, String SessionName) {
		try {
			boolean toKill = false;
			if (SessionID != 0 && DTTObj.DB != null) {
				IDCachedRowSet RS = new IDCachedRowSet();
				// Open connection if needed
				OpenConnection(DTTObj.DB);

				RS.setCommand("select SessSnapshot from DTTSessions where SessID = " + SessionID);
				RS.setConcurrency(ResultSet.CONCUR_READ_ONLY);
				RS.execute(new LinkedList(), DTTObj.DB);
				if (!RS.EOF())
					RS.MoveFirst();
				// A Type 0 snapshot column means the session is loaded straight from the database.
				// Otherwise the blob is saved to a file that is deleted once it has been loaded.
				if (RS.Get(1).Type == IDVariant.NULL) {
					FileName = "";
					DTTObj.LoadFromDB(SessionID);
				} else {
					FileName = Glb.SaveBlob(this, RS.Get(1)).stringValue();
					toKill = true;
				}
				DTTObj.RefDTTObj = null;
			}
			if (!FileName.equals("")) {
				DTTObj.LoadSnapshot(FileName);
				// toKill ensures that only the file created here is deleted, never a FileName
				// passed in by the caller.
				if (toKill)
					new File(FileName).delete();
			}
			DTTObj.SnapshotLoaded = true;
			if (!SessionName.equals(""))
				set_RedirectTo(new IDVariant(UrlFor(Glb.ITEM_DTT, "") + "&SESSNAME=" + SessionName));
			else
				set_RedirectTo(new IDVariant(UrlFor(Glb.ITEM_DTT, "")));
			set_RedirectNewWindow(true);
		} catch (Exception e) {
			DTTObj.AddException("", "MainFrm.OpenDebugWindow", "Can't open debug window", e);
		}
	}

	public void CheckDTTDiff(int RefSessID, int CheckSessID) {
		set_RedirectTo(
			new IDVariant(
				UrlFor(Glb.ITEM_TEST, "TS" + IDL.FormatMessage(new IDVariant("|1-|2"), new IDVariant(RefSessID), new IDVariant(CheckSessID)).stringValue())));
		set_RedirectNewWindow(true);
	}

	public void SetUrlData(String UD) {
		URLData = "";
		if (ParamsObj().IWCacheControl.equals("URL"))
			URLData = "" + (Math.random() * Integer.MAX_VALUE);
		URLData += UD;
	}

	//<###########################>
	//<#####> RENDER DIFFERENCES <#####>
	//<###########################>

	public void WriteStr(String s) {
		if (CompOwner != null) {
			CompOwner.WriteStr(s);
			return;
		}
		if (RDStatus == 2 || DTTObj.HelpGenerationActive) {
			// Grows the buffer by doubling until the text fits. Example: capacity 16, ResIdx 10
			// and 20 new characters take one doubling, to length 32.
			while (ResIdx + s.length() > ResBuf.capacity())
				ResBuf.setLength(ResBuf.capacity() * 2);
			// This overwrites from ResIdx rather than appending, because setLength pads the
			// buffer. Only the first ResIdx characters are valid output.
			ResBuf.replace(ResIdx, ResIdx + s.length(), s);
			ResIdx += s.length();
		} else
			Out.print(s);
	}

	public void RenderDifferences() {
		RenderDifferences(false);
	}

	/**
	 * The reply to IWRD, loaded in the RD frame: a script that puts again into their elements of
	 * the Main frame page the header and status bar when they changed, the menu, the form list and
	 * the forms (onlyform: the forms only), and the next queued PDF print; then it goes to
	 * RDExitURL if set.
	 */
	public void RenderDifferences(boolean onlyform) {
		Out.print("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body><script type=\"text/javascript\">");
		Out.print("function ApplyHTML(id,h){var e=parent.Main.document.getElementById(id);if(e)e.innerHTML=h;}");
		if (!onlyform) {
			if (RDHeader) { ResIdx = 0; RenderHeader(); SendRenderCmd("header"); }
			ResIdx = 0;
			CmdObj.Render();
			SendRenderCmd("menu");
			ResIdx = 0;
			RenderFormListInternal();
			SendRenderCmd("FormList");
			if (RDSB) { ResIdx = 0; RenderStatusBar(); SendRenderCmd("sb"); }
		}
		ResIdx = 0;
		if (ActiveForm() != null && ActiveForm().Visible) ActiveForm().Render();
		SendRenderCmd("form");
		ResIdx = 0;
		RenderDockedForm();
		SendRenderCmd("dock");
		ResIdx = 0;
		RenderPDFPrints();
		if (RDExitURL.length() > 0) { Out.print("top.location.href=" + Glb.JSEncode(RDExitURL) + ";"); RDExitURL = ""; }
		Out.print("</script></body></html>");
		ResetRD();
	}

	public void SendRenderCmd(String ID) {
		SendRenderCmd(ID, "ApplyHTML");
	}

	public void SendRenderCmd(String ID, String Method) {
		ResCount++;
		ResTotal += ResIdx;
		// Emits Method('ID', encoded buffer). ResCount and ResTotal total the commands and
		// characters sent since the last ResetRD.
		Out.print(Method + "('" + ID + "',");
		Out.print(Glb.JSEncode(ResBuf.substring(0, ResIdx)));
		Out.print(");");
	}

	public void RenderFrames() {
		boolean flpopup = false;
		// DisableRender suppresses exactly one render and then clears itself.
		if (DisableRender) {
			DisableRender = false;
			return;
		}
		RDStatus = 1;
		// Popup forms shown with TruePopup on IEVer 600 and above get a main frame without
		// scrolling.
		if (ParamsObj().TruePopup && ActiveForm() != null && IEVer >= 600 && ActiveForm().OpenAs != 0)
			flpopup = true;

		WriteStr("<html>");
		WriteStr("<head>");
		WriteStr("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		WriteStr("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE7\" />");
		if (ParamsObj().IWCacheControl.equals("CACHE") || UseRD) {
			WriteStr("<meta http-equiv=\"Pragma\" CONTENT=\"no-cache\">");
			WriteStr("<meta http-equiv=\"Expires\" CONTENT=\"-1\">");
		}
		WriteStr("<title>");
		WriteStr(GetPageTitle());
		WriteStr("</title>");
		// ShowRD gives the RD frame a visible 20-pixel row. Otherwise its row is 0.
		if (ParamsObj().ShowRD) {
			WriteStr("<frameset rows=\"*, 20\">");
			WriteStr(
				"<frame name=\"Main\" src=\""
					+ UrlFor(Glb.ITEM_APP, "")
					+ "\" FRAMEBORDER=0 "
					+ (flpopup ? "SCROLLING=NO" : "")
					+ ">");
			WriteStr("<frame name=\"RD\" FRAMEBORDER=1>");
		} else {
			WriteStr("<frameset rows=\"*, 0\">");
			WriteStr(
				"<frame name=\"Main\" src=\""
					+ UrlFor(Glb.ITEM_APP, "")
					+ "\" NORESIZE FRAMEBORDER=0 "
					+ (flpopup ? "SCROLLING=NO" : "")
					+ ">");
			WriteStr("<frame name=\"RD\" NORESIZE FRAMEBORDER=0 SCROLLING=NO>");
		}
		WriteStr("</frameset></html>");
		ResetRD();
	}

	public void RenderDockedForm() {
		if (DockedForm() != null && DockedForm().Visible)
			DockedForm().Render();
	}

	public void ResetRD() {
		RDHeader = false;
		RDForm = false;
		RDDockForm = false;
		RDSB = false;
		ResCount = 0;
		ResTotal = 0;
		// Tokens are kept while an alert is pending.
		if (AlertType() == 0)
			RDToken.clear();
		CmdObj.ResetRD();
		if (ActiveForm() != null)
			ActiveForm().ResetRD();
		if (DockedForm() != null)
			DockedForm().ResetRD();
		// A pending error forces the form to be rendered again.
		if (ErrObj.IsError())
			RDForm = true;
	}

	public void IWRD_Respond() {
		IWRD_UserEvent("");
	}



    public void IWRD_UserEvent(String EventName) {
        // Before any RD request has been seen, and without RD3, the page can only be refreshed by
        // a full reload.
        if ((RDStatus == 0) && !ParamsObj().UseRD3) {
            Out.print("<html>");
            Out.print("<head>");
            Out.print("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
            Out.print("<script language=\"javascript\" type=\"text/javascript\">");
            Out.print("top.location.reload(true);");
            Out.print("</script></head></html>");
            return;
        }

        // Status 2 marks that RD requests are arriving, which CanUseIDTag requires.
        if (RDStatus != 0) {
            RDStatus = 2;
        }

        if (AlertType() == 0) {
            iwrd_ss = Request.getParameter("ss");
            iwrd_ace = Request.getParameter("ace");
            iwrd_pd = Request.getParameter("pd");
            if (iwrd_ss == null) {
                iwrd_ss = "";
            }
            if (iwrd_ace == null) {
                iwrd_ace = "";
            }
            if (iwrd_pd == null) {
                iwrd_pd = "";
            }

            iwrd_wci = GetToken(iwrd_ss, "WCI");
            iwrd_wce = GetToken(iwrd_ss, "WCE");
            iwrd_wcu = GetToken(iwrd_ss, "WCU");

            String iwrd_keys = Request.getParameter("keys");
            if (iwrd_keys != null && iwrd_keys.length() >= 3) {
                set_ShiftKey(iwrd_keys.charAt(0) == '1');
                set_CtrlKey(iwrd_keys.charAt(1) == '1');
                set_AltKey(iwrd_keys.charAt(2) == '1');
            } else {
                set_ShiftKey(false);
                set_CtrlKey(false);
                set_AltKey(false);
            }

            int sh = 0, sw = 0, mw = 0;

            // If a size field fails to parse, it and the fields after it stay 0, and a 0 size
            // leaves that dimension as it is.
            if (iwrd_keys != null) {
                try {
                    sh = new Integer(GetToken(iwrd_keys, "sh")).intValue();
                    sw = new Integer(GetToken(iwrd_keys, "sw")).intValue();
                    mw = new Integer(GetToken(iwrd_keys, "mw")).intValue();
                } catch (NumberFormatException e) {
                }
            }

            // A menu width of 10 or less is ignored.
            if (mw > 10) {
                MenuW = mw;
            }

            if (((sw != 0) && (sw != ScreenW())) || ((sh != 0) && (sh != ScreenH()))) {
                ResizeClient(sw, sh, true);
            }

            GetAllTokens(iwrd_pd);
            // ACE and the drag-and-drop tokens are added only after GetAllTokens, which clears
            // RDToken.
            RDToken.put("ACE", iwrd_ace);
            String s;
            if ((iwrd_wce.length() > 3) && iwrd_wce.substring(0, 3).equals("DD:")) {
                // Skips the "DD:" prefix, the kind letter and one separator. For "DD:D:12:34" s
                // becomes "12:34", giving source "12" and destination "34".
                s = iwrd_wce.substring(5);
                if (iwrd_wce.charAt(3) == 'D') {
                    RDToken.put("DDSrcID", s.substring(0, s.indexOf(":")));
                    s = s.substring(s.indexOf(":") + 1);
                    RDToken.put("DDDstID", s);
                    DTTObj.SetRequestName("Box Drop", "Box Drop", 50);
                } else if (iwrd_wce.charAt(3) == 'T') {
                    RDToken.put("DDTrID", s.substring(0, s.indexOf(":")));
                    s = s.substring(s.indexOf(":") + 1);
                    if (!s.substring(0, s.indexOf(":")).equals("")) {
                        RDToken.put("DDNewX", s.substring(0, s.indexOf(":")));
                    }
                    s = s.substring(s.indexOf(":") + 1);
                    if (!s.substring(0, s.indexOf(":")).equals("")) {
                        RDToken.put("DDNewY", s.substring(0, s.indexOf(":")));
                    }
                    s = s.substring(s.indexOf(":") + 1);
                    if (!s.substring(0, s.indexOf(":")).equals("")) {
                        RDToken.put("DDNewW", s.substring(0, s.indexOf(":")));
                    }
                    s = s.substring(s.indexOf(":") + 1);
                    if (!s.equals("")) {
                        RDToken.put("DDNewH", s);
                    }
                    DTTObj.SetRequestName("Box Transform", "Box Transform", 50);
                }
            }
        } else {
            String ris = Request.getParameter("ss");

            if (ris == null) {
                ris = "";
            }

            ris = Glb.HTMLDecode(ris);

            // The request name shows at most 6 characters of the answer. "Yes, proceed" becomes
            // "User Response (Yes, p...)".
            DTTObj.SetRequestName("User Response (" + (ris.length() > 6 ? ris.substring(0, 6) + "..." : ris) + ")", "User has answered " + ris, 50);

            // The answer is stored under the alert text, so the code that raised that alert can
            // look it up later. Clearing AlertMessage stops the same alert from being answered
            // twice.
            ConfStack.put(AlertMessage().stringValue(), ris);
            set_AlertMessage(new IDVariant());
        }

        set_AlertType(0);
        SetUrlData(iwrd_wcu);

        // When data was posted for a target other than the form, the form handler runs first with
        // ".", ahead of the dispatch below.
        if (!iwrd_pd.equals("") && !iwrd_wci.equals(Glb.ITEM_FORM) && ((ActiveForm() != null) || (DockedForm() != null))) {
            IWForm_UserEvent(".");
        }

        if (iwrd_wci.equals(Glb.ITEM_APP)) {
            IWApp_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_MENU)) {
            IWMenu_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_SBIND)) {
            IWSbInd_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_FORM)) {
            IWForm_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_BLOB)) {
            IWBlob_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_UPLOAD)) {
            IWUpload_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_FILES)) {
            IWFiles_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_FORMLIST)) {
            IWFormList_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_TREE_EXP)) {
            IWTreeExp_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_TREE_CLICK)) {
            IWTreeClick_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_TREE_DROP)) {
            IWTreeDrop_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_GRAPH_CLICK)) {
            IWGraphClick_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_DTT)) {
            IWDTT_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_TEST)) {
            IWTest_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_LOGOFF)) {
            IWLogoff_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_W3C)) {
            IW3C_UserEvent(iwrd_wce);
        } else if (iwrd_wci.equals(Glb.ITEM_RD)) {
            // The flag is true only while UnloadForm runs, so unload handlers can tell that the
            // browser closed the popup. The pending popup flags are then reset.
            RDPopupClosedForcibly = true;
            UnloadForm(new IDVariant(iwrd_wce).intValue());
            RDPopupClosedForcibly = false;

            RDClosePopup = false;
            RDDelayPopup = false;
            IWApp_Respond();
        } else {
            IWApp_Respond();
        }
    }

    /**
     * Returns the text after "tk=" up to the next "&" or the end of the string. It returns "" when
     * the token is absent. GetToken("WCI=x&WCE=y", "WCE") gives "y".
     */
    String GetToken(String s, String tk) {
        int p;
        int p2;
        p = s.indexOf(tk + "=");
        if (p != -1) {
            p2 = s.substring(p).indexOf("&");
            if (p2 == -1) {
                p2 = s.length();
            } else {
                p2 += p;
            }
            return s.substring(p + tk.length() + 1, p2);
        } else {
            return "";
        }

    }

    /**
     * Rebuilds RDToken from the pd payload, a run of key:length:value entries. Callers that add
     * their own tokens must do so after this, because the map is cleared first.
     */
    void GetAllTokens(String s) {
        int p;
        int p2;
        RDToken.clear();
        p = 0;
        s = Glb.HTMLDecode(s);

        // Remap characters in the 128-159 range to their Windows ANSI encoding
        StringBuffer sb;
        int ch;
        sb = new StringBuffer(s);
        for (int i = 0; i < s.length(); i++) {
            ch = sb.charAt(i);
            // Characters 128 to 159 are control codes in Latin-1, so they are mapped to their
            // Windows ANSI values.
            if ((ch >= 128) && (ch <= 159)) {
                sb.setCharAt(i, (char) PdfFont.WinAnsiEncode(ch));
            }
        }
        s = sb.toString();

        // Browser class 2: normalize line endings before parsing, restored per value below
        if (BrowserClass == 2) {
            s = s.replaceAll("\r\n", "\n");
        }

        if (s.length() < 1) {
            return;
        }

        // Tokens are encoded as key:length:value
        while (p != -1) {
            p = s.indexOf(":");
            if (p != -1) {
                p2 = s.substring(p + 1).indexOf(":") + p + 1;

                if (p2 > 0) {
                    int n = new IDVariant(s.substring(p + 1, p2)).intValue();
                    String k = s.substring(0, p);
                    // A value is exactly n characters long and may itself contain colons. For
                    // "ab:3:x:y" the key is "ab", n is 3, the value is "x:y", and parsing resumes
                    // after it. On browser class 2 the length counts "\n" line endings, and the
                    // value then gets "\r\n" back.
                    String v = s.substring(p2 + 1, p2 + n + 1);
                    if (BrowserClass == 2) {
                        v = v.replaceAll("\n", "\r\n");
                    }
                    RDToken.put(k, v);
                    p = p2 + n + 1;
                    s = s.substring(p);
                } else {
                    s = "";
                }
            }
        }
    }

    public String GetParameter(String s) {
        String p;

        // While RD tokens are present, only they are consulted. A name missing from them gives
        // null, with no fallback to the request.
        if (RDToken.size() > 0) {
            return (String) RDToken.get(s);
        }

        // Look in the request parameters first, then in the request attributes
        p = Request.getParameter(s);
        if (p == null) {
            Object po = Request.getAttribute(s);
            if (po != null && po instanceof String) {
                p = (String) po;
            }
        }

        if (p != null) {
            if (UTF8Encode) {
                try {
                    // Reinterprets the Latin-1 bytes of the raw parameter as UTF-8. Any decoding
                    // failure is reported as null.
                    return new String(p.getBytes("8859_1"), "UTF-8");
                } catch (Exception e) {
                    return null;
                }
            } else {
                return p;
            }
        } else {
            return null;
        }
    }

    public boolean CanUseIDTag() {
        if (ParamsObj().UseIDTag && RDStatus == 2 && IEVer > 550) {
            return true;
        } else {
            return false;
        }
    }

    public void AddMultipleForm(WebForm f, boolean flSubForm) {
        int i = 0x10000;
        WebForm ff = null;
        LinkedList formList = GetLiveForms();
        int nfi;
        int fi = f.FormIdx;

        // Find the first free form index in steps of 0x10000
        do {
            nfi = fi + i;
            ff = GetFormByIndex(nfi, formList);
            i = i + 0x10000;
        } while (!(ff == null));
        f.FormIdx = nfi;
        f.ActivedTick = ClickCounter() + 1;

        // Subforms are neither stacked nor announced with an RD3 "open" event.
        if (!flSubForm) {
            StackForm.addFirst(f);
        }

        f.BaseTimerIdx = TimerObj.OpenMultipleForm(nfi);

        java.util.ArrayList l = new java.util.ArrayList();
        f.BaseCmdSetIdx = CmdObj.OpenMultipleFormCS(nfi, l);
        f.BaseCmdLinIdx = CmdObj.OpenMultipleFormCL(nfi, l);
        if (!flSubForm) {
            RD3AddEvent("open", "frm:" + f.FormIdx);
        }
    }

    public void ShowMultipleForm(WebForm f, int OpenAs) {
        ShowMultipleForm(f, OpenAs, null);
    }

    public void ShowMultipleForm(WebForm f, int OpenAs, Object parentObj) {
        if (f.IMDB == null) {
            f.SetMainFrm(f.MainFrm, IMDB);
        }

        int Owner = 0;
        // Opening mode 2 needs RD level 3 or higher. Below that it falls back to a normal open.
        if ((OpenAs == 2) && (RDLevel() < 3)) {
            OpenAs = 0;
        }

        WebForm fow = null;
        if ((OpenAs != 0) || IsMobile()) {
            fow = (OpenAs != 0 ? ActiveForm() : null);
            if ((parentObj != null) && (parentObj instanceof WebForm)) {
                fow = (WebForm) parentObj;
            }

            // For a normal open, a docked owner is kept only on smartphones.
            if ((fow != null) && fow.Docked && (OpenAs == 0) && !this.IsSmartPhone()) {
                fow = null;
            }
            if (fow != null) {
                Owner = fow.FormIdx;
            } else if (OpenAs != 0) {
                // A popup or modal with no owner form gets the owner value 0x7FFF.
                Owner = 0x7FFF;
            }
        }
        if (OpenAs != 0) {
            // Records the final opening mode on the pending RD3 "open" event for this form.
            for (int num = 0; num < RD3Events.size(); num++) {
                RD3Event ev = (RD3Event) RD3Events.get(num);
                if (ev.Name.equals("open") && ev.Ident.equals(f.GetRD3Ident())) {
                    ev.SetAttribute("openas", Integer.toString(OpenAs));
                }
            }

        }

        f.OpenAs = OpenAs;
        f.Owner = Owner;
        f.Visible = true;
        TimerObj.ActivateTimers(f.FormIdx, true);

        // The back button text is set only between two non-docked forms opened normally.
        if ((fow != null) && (fow.OpenAs == 0) && (OpenAs == 0) && !f.Docked && !fow.Docked) {
            f.set_BackButTxt(fow.Caption().stringValue());
        }
        if (((OpenAs == 0) && f.Docked && this.UseZones()) && ScreenZone(f.DockType) != null) {
            ScreenZone(f.DockType).set_SelectedForm(f.FormIdx);
        }

        BringToFront(f.FormIdx);

        if (ParamsObj().TruePopup && UseRD) {
            // A true popup is requested only for IE 6 or later. If a popup close is already
            // pending, the open is delayed.
            if ((OpenAs != 0) && (IEVer >= 600)) {
                RDOpenPopup = true;
            }
            if (RDClosePopup) {
                RDDelayPopup = true;
            }
        }
    }

    //--------------------------------- Events ----------------------

    public void OnSendHelpMail(IDMailer Mailer, IDVariant AutoEmail, IDVariant Cancel) {
        DispatchToComp("OnSendHelpMail", new Object[]{Mailer, AutoEmail, Cancel});
    }

    public void AfterHelpSession(IDVariant SessionID, IDVariant RunMode, IDVariant HelpErrors, IDVariant UserID, IDVariant OutputStr) {
        DispatchToComp("AfterHelpSession", new Object[]{SessionID, RunMode, HelpErrors, UserID, OutputStr});
    }

    public void OnExpandMenu() {
        DispatchToComp("OnExpandMenu", new Object[]{});
    }

    public void OnOpenPopup(ACommand SrcObj, IDVariant Direction, IDVariant Cancel) {
        DispatchToComp("OnOpenPopup", new Object[]{SrcObj, Direction, Cancel});
    }

    public void OnCmdSetCommand(ACommand SrcObj, IDVariant CmdIdx, IDVariant ChildIdx, IDVariant Cancel) {
        DispatchToComp("OnCmdSetCommand", new Object[]{SrcObj, CmdIdx, ChildIdx, Cancel});
    }

    public void GlobalCmdSetCommand(ACommand CmdSet, ACommand Cmd, IDVariant Cancel) {
        DispatchToComp("GlobalCmdSetCommand", new Object[]{CmdSet, Cmd, Cancel});
    }

    public void OnGetDBByName(IDVariant DBName) {
    }

    @Override
    public IDConnection GetDBByName(String Name) {
        IDBObject dbo = GetDBObjByName(Name);
        // Gives null when no DB object matches the name. The base GetDBObjByName always returns
        // null.
        return dbo != null ? dbo.GetDB() : null;
    }

    public IDBObject GetDBObjByName(String Name) {
        return null;
    }

    public void OnCmdSetChangeExpand(ACommand SrcObj, IDVariant Expand, IDVariant Cancel) {
        DispatchToComp("OnCmdSetChangeExpand", new Object[]{SrcObj, Expand, Cancel});
    }

    public void OnKeyPress(IDVariant KeySet, IDVariant KeyCode) {
        DispatchToComp("OnKeyPress", new Object[]{KeySet, KeyCode});
    }

    public void OnCmdSetGeneralDrag(ACommand SrcObj, IDVariant DragInfo, IDVariant CmdIdx, IDVariant ChildIdx) {
        DispatchToComp("OnCmdSetGeneralDrag", new Object[]{SrcObj, DragInfo, CmdIdx, ChildIdx});
    }

    public void OnCmdSetGeneralDrop(ACommand SrcObj, IDVariant DragInfo, IDVariant CmdIdx, IDVariant ChildIdx) {
        DispatchToComp("OnCmdSetGeneralDrop", new Object[]{SrcObj, DragInfo, CmdIdx, ChildIdx});
    }

    public void OnSynchronize(IDVariant Username, IDVariant Password, IDVariant ClientDomain, IDVariant TS, IDVariant Cancel) {
        DispatchToComp("OnSynchronize", new Object[]{Username, Password, ClientDomain, TS, Cancel});
    }

    public void OnSyncQuery(IDVariant Command, IDArray Params, IDVariant ClientDomain, IDCachedRowSet Result) {
        DispatchToComp("OnSyncQuery", new Object[]{Command, Params, ClientDomain, Result});
    }

    public void OnSyncFilter(IDVariant ClientDomain, IDVariant Filter) {
        DispatchToComp("OnSyncFilter", new Object[]{ClientDomain, Filter});
    }

    public void OnEndSynchronization(IDVariant Success, IDVariant SkipRefreshUI, IDArray TablesChanged) {
        DispatchToComp("OnEndSynchronization", new Object[]{Success, SkipRefreshUI, TablesChanged});
    }

    @Override
    public String TableSubst(String PreviousTable, String JoinType, String SrcTable, int Reason, int QryType) {
        // Returns the table name only
        if (LateDBTableSubstitution() && InitializingQueries) { // while queries are initializing, emit a placeholder resolved later by HandleTableSubst
            // QryType is not in the placeholder. HandleTableSubst supplies it when the query is
            // resolved.
            return "$$(" + PreviousTable + "," + JoinType + "," + SrcTable + "," + Integer.toString(Reason) + ")$$";
        } else {
            IDVariant previousTable = new IDVariant(PreviousTable);
            IDVariant joinType = new IDVariant(JoinType);
            IDVariant srcTable = new IDVariant(SrcTable);
            IDVariant reason = new IDVariant(Reason);
            IDVariant qryType = new IDVariant(QryType);
            this.GetApplication().OnTableSubstitution(previousTable, joinType, srcTable, reason, qryType);
            // Reason 0 asks for the source table, and any other reason asks for the join text.
            // Both may have been changed by OnTableSubstitution.
            return (Reason == 0) ? srcTable.stringValue() : joinType.stringValue();
        }
    }
    public boolean InitializingQueries = false;

    private boolean iLateDBTableSubstitution = false;

    public boolean LateDBTableSubstitution() {
        // A component defers to its owner, so the flag is shared with the owning entry point.
        return (CompOwner != null) ? CompOwner.LateDBTableSubstitution() : iLateDBTableSubstitution;
    }

    public void set_LateDBTableSubstitution(boolean newVal) {
        if (CompOwner != null) {
            CompOwner.set_LateDBTableSubstitution(newVal);
        } else {
            iLateDBTableSubstitution = newVal;
        }
    }

    public String HandleTableSubst(String Qry, int QryType) {
        if (LateDBTableSubstitution()) {
            int p1, p2;
            p1 = Qry.indexOf("$$(");
            // Each placeholder runs from "$$(" to the next ")$$". For "$$(,,T,0)$$" the arguments
            // are "", "", "T" and "0".
            p2 = (p1 != -1) ? Qry.indexOf(")$$", p1) : -1;
            while ((p1 != -1) && (p2 != -1)) {
                String call, res;
                call = Qry.substring(p1, p2 + 1);
                call = call.substring(3, call.length() - 1);
                String[] pars = call.split(",");
                String PreviousTable = pars[0];
                String JoinType = pars[1];
                String SrcTable = pars[2];
                int Reason = Integer.parseInt(pars[3]);
                // Clearing the flag makes TableSubst resolve now instead of emitting another
                // placeholder. The caller's value is restored afterwards.
                boolean oldIQ = InitializingQueries;
                InitializingQueries = false;
                res = TableSubst(PreviousTable, JoinType, SrcTable, Reason, QryType);
                InitializingQueries = oldIQ;
                Qry = Qry.substring(0, p1) + res + Qry.substring(p2 + 3);
                // The search restarts at p1 because the replacement text now begins there.
                p1 = Qry.indexOf("$$(", p1);
                p2 = (p1 != -1) ? Qry.indexOf(")$$", p1) : -1;
            }

        }
        return Qry;
    }

    @Override
    public void OnTableSubstitution(IDVariant PreviousTable, IDVariant JoinType, IDVariant SrcTable, IDVariant Reason, IDVariant QryType) {
        DispatchToComp("OnTableSubstitution", new Object[]{PreviousTable, JoinType, SrcTable, Reason, QryType});
    }

    public void NewAssistance(String TWServer, String Text, int AssistPriority, String AssistType) {
        NewAssistance(TWServer, Text, AssistPriority, AssistType, "", "", "");
    }

    public void NewAssistance(String TWServer, String Text, int AssistPriority, String AssistType, String MotivazioneUrgenza) {
        NewAssistance(TWServer, Text, AssistPriority, AssistType, MotivazioneUrgenza, "", "");
    }

    public void NewAssistance(String TWServer, String Text, int AssistPriority, String AssistType, String MotivazioneUrgenza, String NomeCognome) {
        NewAssistance(TWServer, Text, AssistPriority, AssistType, MotivazioneUrgenza, NomeCognome, "");
    }

    public void NewAssistance(String TWServer, String Text, int AssistPriority, String AssistType, String MotivazioneUrgenza, String NomeCognome, String Telefono) {
        String sUrl = "";
        String Module = "";
        // The module is the active form's caption, with its RTC guid appended when it has one.
        if (ActiveForm() != null) {
            Module = ActiveForm().Caption().stringValue();
            if (!ActiveForm().RTCGuid.equals("")) {
                Module += " - " + ActiveForm().RTCGuid;
            }
        }
        sUrl = "http://" + TWServer;
        sUrl += "?CMD=TeamWorks";
        sUrl += "&Panel=Segnalazione";
        sUrl += "&PrjGUID=" + RTCObj.PrjGuid;
        sUrl += "&Modulo=" + Glb.URLEncode(Module);
        sUrl += "&Versione=" + RevNum;
        sUrl += "&NomeCognome=" + Glb.URLEncode(NomeCognome);
        sUrl += "&Telefono=" + Glb.URLEncode(Telefono);
        sUrl += "&TestoSegnalazione=" + Glb.URLEncode(Text);
        sUrl += "&MotivazioneUrgenza=" + Glb.URLEncode(MotivazioneUrgenza);
        sUrl += "&PrSegnalazione=" + AssistPriority;
        sUrl += "&TipoSegnalazione=" + Glb.URLEncode(AssistType);
        set_RedirectTo(new IDVariant(sUrl));
        // The report page opens through a redirect in a new window.
        set_RedirectNewWindow(true);
    }


    public Params ParamsObj() {
        return iParamsObj;
    }

    public void SendHtml(String Text) {
        SendHtml(Text, -1);
    }

    public void SendHtml(String Text, int StatusCode) {
        SendHtml(Text, StatusCode, "");
    }

    public void SendHtml(String Text, int StatusCode, String ContentType) {
        // WebApiObject is created in the constructor (a component shares its owner's). A web API
        // request writes its reply through it and skips the owner, Out and Response.
        if (WebApiObject.IsWebApiRequest) {
            WebApiObject.WriteResponse(StatusCode, Text, ContentType);
            return;
        }

        // Components forward to their owner so that the text reaches the one response the root
        // entry point holds.
        if (CompOwner != null) {
            CompOwner.SendHtml(Text, StatusCode, ContentType);
        } else if (Out == null) {
            DTTObj.AddMsg(1, "", 210, "MainFrm.SendToBrowser", "Cannot use when initializing, use it when handling OnCommand event");
        } else {
            Response.addHeader("Access-Control-Allow-Origin", "*");
            Out.print(Text);
            // Once custom text is written, the default form HTML must not follow it in the same
            // response.
            DisableRender = true; //to bypass default html form generation
            // The default of -1, or any value of zero or less, leaves the response status
            // unchanged.
            if (StatusCode > 0) {
                Response.setStatus(StatusCode);
            }
            // A null or empty content type keeps whatever the response already has.
            if (ContentType != null && ContentType.length() > 0) {
                Response.setContentType(ContentType);
            }
        }
    }

    public void FireAfterLogin() {
        //Insert here code to execute after login is done
    }

    public boolean MessageConfirm(IDVariant Text) {
        return MessageConfirmEx(Text).booleanValue();
    }

    //normally I cannot put a brawser object here, it cannot manage modality, but this type of select is used when you cannot
    //adapt code to multipage situation
    public IDVariant MessageConfirmEx(IDVariant Text) {
        return MessageConfirmEx(Text, new IDVariant());
    }

    public IDVariant MessageConfirmEx(IDVariant Text, IDVariant Options) {
        String msg = Text.stringValue();
        // Line endings are normalized so the ConfStack lookup matches whatever the browser sends
        // back. For example, "a\r\nb" and "a\rb" both become "a\nb".
        msg = msg.replaceAll("\r\n", "\n");
        msg = msg.replaceAll("\r", "\n");
        // ConfStack holds answers keyed by the normalized text. "Y" maps to true, "N" maps to
        // false, and any other string is returned as it is.
        String ris = (String) ConfStack.get(msg);
        if (ris != null) {
            if (ris.equals("Y")) {
                return (new IDVariant(true));
            }
            if (ris.equals("N")) {
                return (new IDVariant(false));
            }
            return (new IDVariant(ris));
        }
        set_AlertMessage(new IDVariant(msg));
        set_AlertType(1);
        if (ParamsObj().UseRD3) {
            set_hasConfirm(true);
            boolean alreadySent = false;
            // The same msgbox text is queued at most once per event list, so repeated calls do not
            // stack dialogs.
            for (int num = 0; num < RD3Events.size() && !alreadySent; num++) {
                RD3Event ev = (RD3Event) RD3Events.get(num);
                if (ev.Name.equals("msgbox") && ev.Ident.equals(AlertMessage().stringValue()))
                    alreadySent = true;
            }
            if (!alreadySent) {
                RD3Event ev = RD3AddEvent("msgbox", AlertMessage().stringValue());
                ev.CanSendInFulltree = true;
                ev.SetAttribute("type", "1");
                if (VoiceCommandExecuted) {
                    ev.SetAttribute("voice", "1");
                }
                if (Options != null && Options.Type != IDVariant.NULL) {
                    ev.SetAttribute("opts", Options.stringValue());
                }
            }
            // After the RD3 event is queued the alert text is cleared. Only the non-RD3 path
            // leaves it in AlertMessage.
            set_AlertMessage(new IDVariant());
        }
        // With no stored answer yet, the caller always gets an empty variant on this pass.
        return (new IDVariant()); //unused alert result value for Alert Box
    }

    //you cant use prompt for HTML, it cannot be ended before the end of the cgi request
    public IDVariant InputBox(IDVariant Text) {
        return (InputBox(Text, new IDVariant()));
    }


    public IDVariant InputBox(IDVariant Text, IDVariant DefValue) {
        String msg = Text.stringValue();
        msg = msg.replaceAll("\r\n", "\n");
        msg = msg.replaceAll("\r", "\n");
        {
            // A stored answer is always returned as a string; there is no Y/N mapping here. Unlike
            // MessageConfirmEx, each call queues a new event without checking for duplicates.
            String iRead = (String) ConfStack.get(msg);
            if (iRead != null) {
                return (new IDVariant(iRead));
            }
        }
        set_AlertMessage(new IDVariant(msg));
        set_AlertType(2);
        if (ParamsObj().UseRD3) {
            set_hasConfirm(true);
            RD3Event ev = RD3AddEvent("msgbox", AlertMessage().stringValue());
            ev.CanSendInFulltree = true;
            ev.SetAttribute("type", "2");
            if (DefValue.stringValue().length() > 0) {
                ev.SetAttribute("opts", DefValue.stringValue());
            }
            if (VoiceCommandExecuted) {
                ev.SetAttribute("voice", "1");
            }
            set_AlertMessage(new IDVariant());
        }
        return (new IDVariant()); //unused alert result value for Alert Box
    } //end InputBox


    // Torna una stringa contenente le versioni di application e libreria
    public IDVariant DumpVersions(boolean flCmd) {
        String ijlibver = "22.5.8700";
        // The versions must match exactly as strings. The result is logged as level 3 when they
        // match and level 2 when they do not.
        boolean ok = IDVer.equals(ijlibver);
        String vs = (ok ? "OK - " : "WARNING - ");
        vs += "ID Version: " + IDVer
                + ", IJLIB Version: " + ijlibver;
        DTTObj.AddMsg(ok ? 3 : 2, "", 220, "MainFrm.DumpVersions", vs);
        System.out.println(IDL.Now().stringValue() + " [" + AppPath + "]: " + vs);
        IDVariant ris = new IDVariant(vs);
        if (flCmd) {
            set_AlertMessage(ris);
        }
        return ris;
    }

    // resize webform in browser
    public void ResizeClient(int NewWidth, int NewHeight, boolean flDocked) {
        if (ParamsObj().UseRD3) {
            return;
        }
        // A zero width or height means there is nothing to resize.
        if (NewWidth == 0 || NewHeight == 0) {
            return;
        }

        // check with trueopen
        if (ParamsObj().TruePopup && ActiveForm() != null && ActiveForm().OpenAs != 0) {
            // resize activeform
            int sw = ScreenW();
            int sh = ScreenH();
            set_ScreenW(NewWidth);
            set_ScreenH(NewHeight);
            ActiveForm().Resize(NewWidth, NewHeight);
            set_ScreenW(sw);
            set_ScreenH(sh);
            if (!ParamsObj().UseRD3) {
                set_ScreenHeight(ScreenH());
                set_ScreenWidth(ScreenW());
            }
            return;
        }

        // resize stack
        {
            ListIterator i = StackForm.listIterator(0);
            while (i.hasNext()) {
                WebForm f = (WebForm) i.next();
                f.Resize(NewWidth, NewHeight);
            } //while
        }

        // resize docked form
        if (DockedForm() != null && flDocked) {
            // Dock types 2 and 3 are resized by height only. All other dock types are resized by
            // width only.
            if (DockedForm().DockType != 2 && DockedForm().DockType != 3) {
                DockedForm().Resize(NewWidth, 0);
            } else {
                DockedForm().Resize(0, NewHeight);
            }
        }

        set_ScreenW(NewWidth);
        set_ScreenH(NewHeight);
        if (!ParamsObj().UseRD3) {
            set_ScreenHeight(ScreenH());
            set_ScreenWidth(ScreenW());
        }

    } // end Resize

    public IDVariant PrintReport(String RepFile) {
        return PrintReport(RepFile, "");
    }

    public IDVariant PrintReport(String RepFile, String WhereClause) {
        return PrintReport(RepFile, WhereClause, "");
    }

    public IDVariant PrintReport(String RepFile, String WhereClause, String UserID) {
        return PrintReport(RepFile, WhereClause, UserID, "");
    }

    public IDVariant PrintReport(String RepFile, String WhereClause, String UserID, String Password) {
        return PrintReport(RepFile, WhereClause, UserID, Password, "");
    }

    public IDVariant PrintReport(String RepFile, String WhereClause, String UserID, String Password, String Formulas) {
        return PrintReport(RepFile, WhereClause, UserID, Password, Formulas, true);
    }

    //create a anonimous book with MainFrm Container and prints using that
    public IDVariant PrintReport(String RepFile, String WhereClause, String UserID, String Password, String Formulas, boolean NewWindow) {
        // Only report files ending in .XML (in any case) are handled. Any other file returns an
        // empty variant.
        if (RepFile.toUpperCase().endsWith(".XML")) {
            WebForm wform = new WebForm();
            wform.MainFrm = this;
            OBook ob = new OBook(wform);
            CIDREObj book = new CIDREObj(ob);
            ob.BookObj = book;
            book.InitHTML();
            int res = XMLui.LoadFromXML(book, this, RepFile, true);
            // Zero means the XML loaded. Any other load result is returned to the caller in place
            // of an output file name.
            if (res == 0) {
                // An empty WhereClause leaves the report's own clause untouched.
                if (!WhereClause.equals("")) {
                    book.SetReportWhereClause(-1, WhereClause);
                }
                book.set_PrintDestination(3);
                book.PrintBook(1, -1);
                set_RedirectTo(new IDVariant(book.GetWebFileName()));
                set_RedirectNewWindow(NewWindow);
                return (new IDVariant(book.OutputFileName()));
            } else {
                return (new IDVariant(res, IDVariant.STRING));
            }
        }
        return (new IDVariant());
    } //end PrintReport

    public void RenderPDFPrints() {
        //only autodelete documents can be removed from the linkedlist
        while (PDFPrints.size() > 0) {
            PDFPrint p = (PDFPrint) PDFPrints.getFirst();
            if (!p.Printed || !p.AutoDelete) {
                break;
            }
            File f = new File(Glb.ToAbsolutePath(this, p.PDFFile));
            f.delete();
            PDFPrints.removeFirst();
        }
        // At most one PrintPDF call is written per render. A kept file is removed from the list at
        // once. An auto-delete entry stays until a later call deletes its file.
        if (PDFPrints.size() > 0) {
            PDFPrint p = (PDFPrint) PDFPrints.getFirst();
            Out.print("PrintPDF(" + Glb.JSEncode(p.PDFFile) + "," + Glb.JSEncode2(p.MsgText) + "," + p.FromPage + "," + p.ToPage + "," + (p.FitToPaper ? "true" : "false") + "," + (p.PrintDlg ? "true" : "false") + ");");
            p.Printed = true;
            if (!p.AutoDelete) {
                PDFPrints.removeFirst();
            }
        }
    }

    public void AddPDFPrint(String FilePDF, String MsgText, int FromPage, int ToPage, boolean FitToPaper, boolean AutoDelete, boolean PrintDlg) {
        PDFPrint p = new PDFPrint();
        // The object is added before its fields are filled. Because the list holds the same
        // object, the values set below are still seen.
        PDFPrints.add(p);
        p.PDFFile = FilePDF;
        p.MsgText = MsgText;
        p.FromPage = FromPage;
        p.ToPage = ToPage;
        p.FitToPaper = FitToPaper;
        p.AutoDelete = AutoDelete;
        p.PrintDlg = PrintDlg;
    }

    void RTCReset() {
        RDHeader = true;
        // Everything is marked for redraw and the roles are reapplied before each form is reset.
        CmdObj.RDAll = true;
        RDSB = true;
        RDForm = true;
        RDDockForm = true;
        RolObj.ApplyRoles(0, null);
        ListIterator i = StackForm.listIterator(0);
        while (i.hasNext()) {
            WebForm f = (WebForm) i.next();
            f.RTCReset();
        }
        if (DockedForm() != null) {
            DockedForm().RTCReset();
        }
        // Index 27 is the last bit of the 28-bit RD3PropChg array.
        RD3Change(27);
    }

    @Override
    public boolean UseDecimalDot() {
        return (ParamsObj().UseDecimalDot);
    }

    public void set_UseDecimalDot(boolean b) {
        // Redraw is requested only when the setting actually changes.
        if (ParamsObj().UseDecimalDot != b) {
            ParamsObj().UseDecimalDot = b;
            RDHeader = true;
            CmdObj.RDAll = true;
            RDSB = true;
            RDForm = true;
            RDDockForm = true;
            RD3Change(4);
        }
    }

    @Override
    public boolean NativeBlob() {
        return (ParamsObj().NativeBlob);
    }

    public void RefreshTraylet(String Params) {
        TrayletRefreshCommand = Params;
    }

    public void RenderTrayletCommand() {
        if (TrayletRefreshCommand.length() > 0) {
            // The refresh command is written once and then cleared, so later renders emit nothing
            // until RefreshTraylet is called again.
            Out.print("<iframe id=traylet style=\"width:1px;height:1px\" src=\"" + TrayletRefreshCommand + "\"></iframe>");
            TrayletRefreshCommand = "";
        }
    }

    public void SetGlobalMenuStatus(boolean CommandSet1, boolean CommandSet2, boolean Commands) {
        GlbRoleCmdSetEnabled = CommandSet1;
        GlbRoleCmdLinEnabled = CommandSet2;
        GlbRoleCommandEnabled = Commands;
    }

    public void RenderPageTable() throws Exception {
        // Subclasses must override this. The base version always throws.
        throw new Exception("RenderPageTable not overridden!");
    }

    public String ProgrBarFileName() {
        return (ProgrBar.FileName);
    }

    public void StartPhase(int Total, String Msg, boolean CanAbort) throws TransformerConfigurationException, TransformerException, IOException {
        ProgrBar.StartPhase(Total, Msg, CanAbort);
    }

    public boolean TrackPhase(int Present, int Total) {
        return (ProgrBar.TrackPhase(Present, Total));
    } //end TrackPhase

    @Override
    public IMDBObj getIMDB() {
        return IMDB;
    }

    @Override
    public DTTEngine getDTTObj() {
        return DTTObj;
    }    //to avoid casting

    @Override
    public RTCEngine getRTCObj() {
        return RTCObj;
    }

    @Override
    public Roles getRolObj() {
        return RolObj;
    }

    @Override
    public String getRealPath() {
        return RealPath;
    }

    @Override
    public String TempPath() {
        // An owner of another kind (CompOwnerNT, e.g. a ws or svc entry point) takes precedence
        // over a WebEntryPoint owner (CompOwner). Only a root entry point uses its own iTempPath.
        if (CompOwnerNT != null) {
            return (CompOwnerNT.TempPath());
        } else if (CompOwner != null) {
            return (CompOwner.TempPath());
        } else {
            return (iTempPath);
        }
    }

    @Override
    public void set_TempPath(String newVal) {
        if (CompOwnerNT != null) {
            CompOwnerNT.set_TempPath(newVal);
        } else if (CompOwner != null) {
            CompOwner.set_TempPath(newVal);
        } else {
            iTempPath = newVal;
        }
    }

    public String GetRD3Ident() {
        return (GetRD3Ident(-1));
    }

    /**
     * Any id not listed returns an empty string.
     */
    public String GetRD3Ident(int ObjID) {
        switch (ObjID) {
            case -1: {
                return ("wep");
            }
            case 1: {
                return ("header-suppress-menu");
            }
            case 2: {
                return ("header-main-caption");
            }
            case 3: {
                return ("header-help-button");
            }
            case 4: {
                return ("header-debug-image");
            }
            case 5: {
                return ("header-close-app");
            }
            case 6: {
                return ("taskbar-start-cell");
            }
            case 7: {
                return ("header-command-input");
            }
            case 8: {
                return ("form-list-header");
            }
            case 9: {
                return ("form-list-close-all-box");
            }
        }
        return ("");
    }

    public void RD3Change(int idx) {
        RD3Change(idx, true);
    }

    public void RD3Change(int idx, boolean value) {
        // Components record RD3 changes on their owner, so only the root's bit array is set. idx
        // must be within 0..27 to fit RD3PropChg.
        if (CompOwner != null) {
            CompOwner.RD3Change(idx, value);
            return;
        }
        RD3PropChg.set(idx, value);
        RD3Changed = true;
    }


  private static final String DEFAULT_SEP="; ";

  // Writes the pending changes (events, properties, forms, zones and commands) into the XML response
  private void RD3RenderDifferences(XMLNode pnode, boolean fulltree) {
    if(RD3EnableOWA) fulltree=true;
    RD3Event ErrorEvent=null;
    // Commands starting with '!' go out before any event, with the '!' stripped. The rest are sent
    // last.
    for(int i=0;i<RD3CliExecute.size();i++) {
      String cmd = (String)RD3CliExecute.get(i);
      if(cmd.length()==0 || cmd.charAt(0)!='!')
        continue;
      XMLNode exe=pnode.AddNewElement("exe");
      exe.SetAttribute("cmd",cmd.substring(1));
    }
    if(TrayletRefreshCommand.length()>0) {
      RD3AddEvent("traylet",TrayletRefreshCommand);
      TrayletRefreshCommand="";
    }
    if(RedirectTo().stringValue().length()>0) {
      // When the target file exists, the redirect is replaced by the stream URL and FileToSend
      // keeps its absolute path. If path resolution throws, the original redirect is sent
      // unchanged.
      if(DeleteAfterDownload || SaveAttachment) {
        try {
          File f = new File(Glb.ToAbsolutePath(this,RedirectTo().stringValue()));
          if(f.exists()) {
            set_RedirectTo(new IDVariant(UrlFor(Glb.ITEM_STREAM)));
            FileToSend=f.getAbsolutePath();
          }
        }catch(Exception e){}
      }
      RD3Event ev = RD3AddEvent(RedirectNewWindow() ? "opendoc" : "redirect", RedirectTo().stringValue());
      ev.CanSendInFulltree=true;
      ev.SetAttribute("fea", RedirectFeatures().toString());
      // The redirect is cleared so it is sent only once.
      set_RedirectTo(new IDVariant());
    }
    if(RDExitURL.length()>0) {
      RD3AddEvent("redirect",RDExitURL);
      RDExitURL="";
    }
    for(int pi=0;pi<PDFPrints.size();pi++) {
      PDFPrint p = (PDFPrint)PDFPrints.get(pi);
      // The Rendered flag keeps each print from being sent twice, since PDFPrints is not cleared
      // here.
      if(!p.Rendered) {
        RD3Event ev = RD3AddEvent("printpdf", p.PDFFile);
        ev.SetAttribute("msg", p.MsgText.toString());
        ev.SetAttribute("from", Integer.toString(p.FromPage));
        ev.SetAttribute("to", Integer.toString(p.ToPage));
        ev.SetAttribute("fit", p.FitToPaper ? "1" : "0");
        ev.SetAttribute("dlg", p.PrintDlg ? "1" : "0");
        p.Rendered=true;
      }
    }
    ArrayList LateEvents = new ArrayList();
    // Sending an event or rendering a form can queue new events, so each pass takes a snapshot and
    // clears the list, and the loop repeats until a pass adds nothing.
    while(RD3Events.size()>0) {
      ArrayList evlist = new ArrayList();
      evlist.addAll(RD3Events);
      RD3Events.clear();
      for(int rdi=0;rdi<evlist.size();rdi++) {
        RD3Event ev = (RD3Event)evlist.get(rdi);
        // Only the last error event of all passes is kept. It is held back and sent after every
        // other queued event.
        if(ev.Name.equals("error")) {
          ErrorEvent=ev;
        } else if(ev.Name.equals("tooltip")) {
          LateEvents.add(ev);
        } else if(ev.Name.equals("searchval")) {
          LateEvents.add(ev);
        } else if(ev.Name.equals("msgbox") && fulltree && ev.CanSendInFulltree) {
          LateEvents.add(ev);
        } else {
          XMLNode n = ev.Send(pnode,fulltree);
          if(n!=null && ev.Name.equals("open")){
            //Ora cerco la form e si fa il send della form sul nodo.
            WebForm frm = null;
            for(int fnum=0; fnum<StackForm.size(); fnum++){
              WebForm f = (WebForm)StackForm.get(fnum);
              if(f.GetRD3Ident().equals(ev.Ident)){
                f.RD3RenderDifferences(n, true);
                frm = f;
              }
            }

            //rcache and rstgrp events of the opened form or of its subforms
            //are already covered by the full render above and are not sent
            if(frm!=null){
              for(int rdev=0; rdev<evlist.size(); rdev++){
                RD3Event ef = (RD3Event)evlist.get(rdev);
                if(ef.Name.equals("rcache") || ef.Name.equals("rstgrp")){
                  // The form index is the text after the last ':' in Ident. For example, "x:3"
                  // gives 3. Without a ':' the whole Ident is parsed, and on failure the event is
                  // still sent.
                  int p = ef.Ident.lastIndexOf(":");
                  int fi = 0;
                  try{
                    fi = Integer.parseInt(ef.Ident.substring(p+1));
                    if(fi==frm.FormIdx){
                      ef.DontSend = true;
                    }else{
                      //Sotto Frame della last open
                      LinkedList sf = new LinkedList();
                      frm.GetSubForm(sf);
                      for(int i=0; i<sf.size(); i++){
                        WebForm f = (WebForm)sf.get(i);
                        if(f.FormIdx==fi){
                          ef.DontSend = true;
                          break;
                        }
                      }
                    }
                  }catch(Exception e){}
                }
              }
            }
          }
        }
      }
    }
    RD3Events.clear();

    XMLNode mynode=null;
    if(fulltree) {
      XMLNode rnode=pnode.AddNewElement("start");
      if(RD3EnableOWA) rnode.SetAttribute("owa","1");
      mynode=rnode.AddNewElement(GetRD3Ident());
    }
    // Outside a full tree, the "chg" node is created only when something changed. Otherwise mynode
    // stays null and the property block below is skipped.
    if(mynode==null && RD3Changed) {
      mynode=pnode.AddNewElement("chg");
    }
    if(mynode!=null) mynode.SetAttribute("id",GetRD3Ident());
    if(fulltree || RD3Changed) {
      for(int i=0;i<RD3PropChg.length();i++) {
        // A full tree sends all 28 properties, while a partial render sends only the flagged ones.
        // All flags are then reset.
        if(!RD3PropChg.get(i) && !fulltree) continue;
        SetRD3Property(i, mynode, fulltree);
      }
      RD3Changed=false;
      RD3PropChg.set(0,RD3PropChg.length(),false);
    }
    if(fulltree) {
      mynode.SetAttribute("sid", Request.getSession().getId());
      mynode.SetAttribute("lan", GetAppLanguage());
      if(RD3CanOWA) mynode.SetAttribute("owa","1");
      // 6 is the default for both close events and is not sent.
      if(CloseAllEvent!=6) mynode.SetAttribute("clo",Integer.toString(CloseAllEvent));
      if(CloseAppEvent!=6) mynode.SetAttribute("cla", Integer.toString(CloseAppEvent));
      if(StartAnimationDef!=null) mynode.SetAttribute("sta",StartAnimationDef);
      if(ExpandCmdSetAnimationDef!=null) mynode.SetAttribute("eca",ExpandCmdSetAnimationDef);
      if(PopupMenuAnimationDef!=null) mynode.SetAttribute("pma",PopupMenuAnimationDef);
      if(ShowFormAnimationDef!=null) mynode.SetAttribute("sfa",ShowFormAnimationDef);
      if(OpenModalAnimationDef!=null) mynode.SetAttribute("oma",OpenModalAnimationDef);
      if(MessageAnimationDef!=null) mynode.SetAttribute("msa",MessageAnimationDef);
      if(LastMessageAnimationDef!=null) mynode.SetAttribute("lma",LastMessageAnimationDef);
      if(CollapseFrameAnimationDef!=null) mynode.SetAttribute("cfa",CollapseFrameAnimationDef);
      if(ExpandTreeAnimationDef!=null) mynode.SetAttribute("eta",ExpandTreeAnimationDef);
      if(ChangeLayoutAnimationDef!=null) mynode.SetAttribute("cya",ChangeLayoutAnimationDef);
      if(QBETipAnimationDef!=null) mynode.SetAttribute("qta",QBETipAnimationDef);
      if(ChangeTabPageAnimationDef!=null) mynode.SetAttribute("cta",ChangeTabPageAnimationDef);
      if(ShowGraphAnimationDef!=null) mynode.SetAttribute("sga",ShowGraphAnimationDef);
      if(ChangeBookPageAnimationDef!=null) mynode.SetAttribute("cba",ChangeBookPageAnimationDef);
      if(RedirectAnimationDef!=null) mynode.SetAttribute("rda",RedirectAnimationDef);
      if(PreviewAnimationDef!=null) mynode.SetAttribute("pra",PreviewAnimationDef);
      if(DockedAnimationDef!=null) mynode.SetAttribute("dka",DockedAnimationDef);
      if(PopupResizeAnimationDef!=null) mynode.SetAttribute("ppr",PopupResizeAnimationDef);
      if(TooltipAnimationDef!=null) mynode.SetAttribute("ttp",TooltipAnimationDef);
      if(TaskbarAnimationDef!=null) mynode.SetAttribute("tsk",TaskbarAnimationDef);
      if(ComboAnimationDef!=null) mynode.SetAttribute("cmb",ComboAnimationDef);
      // The attribute is written only when rich tooltips are disabled, so its value is always "0".
      if(!ParamsObj().EnableRichTooltip) mynode.SetAttribute("tme", ParamsObj().EnableRichTooltip ?"1" : "0");
      if(ComboNameSep!=null && !ComboNameSep.equals(DEFAULT_SEP)) mynode.SetAttribute("cns", ComboNameSep);
      if(!"AUTO".equals(ParamsObj().IonicDarkMode)) mynode.SetAttribute("dmt",ParamsObj().IonicDarkMode);
      if(ListenKeys!=0) mynode.SetAttribute("hks",Integer.toString(ListenKeys));
    }
    // In a full tree, children nest under the application node; otherwise they go straight under
    // the response node.
    XMLNode pn = fulltree ? mynode : pnode;
    CmdObj.RD3RenderDifferences(pn, fulltree, 0);
    VisualStyleList.RD3RenderDifferences(pn, fulltree);
    IndObj.RD3RenderDifferences(pn, fulltree);
    TimerObj.RD3RenderDifferences(pn, fulltree, 0);
    VoiceObj.RD3RenderDifferences(pn, fulltree);
    if(fulltree) WebFrame.RenderCustomCommands(pn);
    if(UseZones()) {
      for (ListIterator si = screenZones.listIterator();si.hasNext();) {
        ScreenZone sz = (ScreenZone)si.next();
        sz.RD3RenderDifferences(pn, fulltree);
      }
    }
    // Forms are rendered from the end of StackForm back to its start.
    for(int i=StackForm.size()-1; i>=0; i--) {
      WebForm f = (WebForm)StackForm.get(i);
      f.RD3RenderDifferences(pn, fulltree);
    }
    if(fulltree) RD3ServerParams(pn);
    // Forms that may hold the focus: the active one and the docked ones
    LinkedList formsToCheck = new LinkedList();
    if (ActiveForm()!=null) {
      formsToCheck.add(ActiveForm());
    }
    for(int t=0; t<StackForm.size(); t++) {
      WebForm f = (WebForm)StackForm.get(t);
      if (f.Docked) {
        formsToCheck.add(f);
      }
    }
    // If any candidate has FocusPriority zero, the first subform with a positive priority may take
    // the focus instead.
    boolean flCheckSubForms = false;
    for(int t=0; t<formsToCheck.size(); t++) {
      WebForm f = (WebForm)formsToCheck.get(t);
      if (f.FocusPriority==0) {
        flCheckSubForms = true;
      }
    }
    WebForm SubFormFocus = null;
    if (flCheckSubForms) {
      LinkedList al = new LinkedList();
      for(int t=0; t<formsToCheck.size(); t++) {
        WebForm f = (WebForm)formsToCheck.get(t);
        f.GetSubForm(al);
      }
      for(ListIterator pos = al.listIterator(); pos.hasNext();) {
        WebForm wf = (WebForm)pos.next();
        if (wf.FocusPriority > 0) {
          SubFormFocus = wf;
          break;
        }
      }
    }
    boolean flCheckFocus = false;
    for(int t=0; t<formsToCheck.size(); t++) {
      WebForm f = (WebForm)formsToCheck.get(t);
      if (f.FocusPriority > 0) {
        flCheckFocus = true;
      }
    }
    if (flCheckFocus || fulltree || SubFormFocus != null) {
      WebForm f = null;
      if (ActiveForm() != null && ActiveForm().FocusPriority > 0) {
        f = ActiveForm();
      } else {
        for(int t=0; t<formsToCheck.size(); t++) {
          WebForm fc = (WebForm)formsToCheck.get(t);
          if (fc.Docked && fc.FocusPriority > 0) {
            f = fc;
            break;
          }
        }
      }
      if(fulltree && f == null) {
        if(ActiveForm() == null) {
          for (int t = 0; t < formsToCheck.size(); t++) {
            WebForm fc = (WebForm) formsToCheck.get(t);
            if (fc.Docked) {
              f = fc;
              break;
            }
          }
        } else {
          f = ActiveForm();
        }
      }
      // A subform with FocusPriority above zero takes the focus. So does a chosen form whose
      // FocusPriority is zero; in that case f may become null.
      if ((f!=null && f.FocusPriority==0) || SubFormFocus != null) {
        f=SubFormFocus;
      }
      // ActiveElement is read as "F<frame>C<field>R<row>". For example, "F2C15R3" gives frame 2,
      // field 15, row 3. A bad number or a missing C or R throws, the catch swallows it, and no
      // focus event is sent.
      if ((f!=null) && (f.ActiveElement.length()>5) && (f.ActiveElement.startsWith("F"))) {
        int p1 = f.ActiveElement.indexOf("C");
        int p2 = f.ActiveElement.indexOf("R");
        try {
          int fridx = Integer.parseInt(f.ActiveElement.substring(1,p1));
          int fldidx = Integer.parseInt(f.ActiveElement.substring(p1+1,p2));
          int rownr = Integer.parseInt(f.ActiveElement.substring(p2+1));
          IDPanel p = (IDPanel)f.Frames[fridx].Content;
          PField fld = p.bFields(fldidx);
          RD3Event ev=RD3AddEvent("focus",fld.GetRD3Ident());
          ev.SetAttribute("row",Integer.toString(rownr));
          ev.CanSendInFulltree=true;
          // The selection is sent once; the flag is cleared after use.
          if(fld.sendSelection) {
            ev.SetAttribute("sels",Integer.toString(fld.SelStart()));
            ev.SetAttribute("sele",Integer.toString(fld.SelEnd()));
            fld.sendSelection=false;
          }
          // Grouped panel: also send the absolute row
          if(p.IsShowingGrouping() && p.GroupRoot!=null) {
            ev.SetAttribute("absrow", Integer.toString(p.ActualPosition()));
          }
        } catch(Exception e) { }
      }
    }
    if(AlertMessage().stringValue().length()>0) {
      RD3Event ev=RD3AddEvent("msgbox",AlertMessage().stringValue());
      ev.SetAttribute("type","0");
      if(VoiceCommandExecuted) ev.SetAttribute("voice","1");
      ev.CanSendInFulltree=true;
      set_AlertMessage(new IDVariant());
    }
    // This is appended after the focus and msgbox events queued above, so it is the last event in
    // the list.
    if(ErrorEvent!=null) {  // Error should be sent at the very end
      RD3Events.add(ErrorEvent);
    }
    for(int rdi=0;rdi<RD3Events.size();rdi++) {
      RD3Event ev = (RD3Event)RD3Events.get(rdi);
      XMLNode n=ev.Send(pnode,fulltree);
      if(ev.Name.equals("error") && n!=null) {
        ErrObj.Render3(n);
      }
    }
    for(int i=0; i<LateEvents.size(); i++) {
      RD3Event ev = (RD3Event)LateEvents.get(i);
      ev.Send(pnode,fulltree);
    }
    // Commands without the '!' prefix are emitted after all events.
    for(int i=0;i<RD3CliExecute.size();i++) {
      String cmd = (String)RD3CliExecute.get(i);
      if(cmd.length()==0 || cmd.charAt(0)=='!')
        continue;
      XMLNode exe=pnode.AddNewElement("exe");
      exe.SetAttribute("cmd",cmd);
    }
    // These are reset so the next render starts without stale commands or voice flags.
    RD3CliExecute.clear();
    VoiceCommandExecuted=false;
    VoiceObj.VoiceCommandExecuted=false;
    // With OWA enabled, the application exits after rendering. Any exception from ExitApp is
    // ignored.
    if(RD3EnableOWA) {
      try { ExitApp(iLogoffURL); } catch(Exception e) { }
    }
  }


	// Write an attribute to an RD3 node; with nodef set, default values are skipped
	private void SetRD3Property(int idx, XMLNode node, boolean nodef) {
		// An index with no case, such as 9, writes nothing.
		switch(idx) {
			case 0: node.SetAttribute("cap", iCaption.stringValue()); break;
			case 1: {
				int rfi = RefreshInterval().intValue();
				// -1 maps to 0 and 0 maps to 20. Any other value is multiplied by 1000, so 5
				// becomes 5000.
				switch(rfi) {
					case -1: rfi = 0; break;
					case 0: rfi = 20; break;
					default: rfi *= 1000; break;
				}
				node.SetAttribute("rfi", ""+rfi); break;
			}
			case 2: if (WidgetMode || !nodef) node.SetAttribute("wid", WidgetMode ? "1" : "0"); break;
			case 3: if (ActiveForm() != null || !nodef) node.SetAttribute("act", ActiveForm() != null ? ActiveForm().GetRD3Ident() : ""); break;
			case 4: if (ParamsObj().UseDecimalDot || !nodef) node.SetAttribute("dec", ParamsObj().UseDecimalDot ? "1" : "0"); break;
			case 5: node.SetAttribute("wel", iWelcomeURL); break;
			case 6: {
				int dbt = 0;
				if (DTTObj.Level > 0 && !DTTObj.TraceEnabled) dbt = 1;
				// Evaluated after the level check, so help mail (2) wins over level (1). Enabled
				// tracing leaves both at 0.
				if (DTTObj.HelpEnabled && !DTTObj.TraceEnabled && DTTObj.CanSendHelpMail(false)) dbt = 2;
				if (dbt != 0 || !nodef) node.SetAttribute("dbi", Integer.toString(dbt));
				break;
			}
			case 7: if (ActiveHelpFile().length() != 0 || !nodef) node.SetAttribute("hlp", ActiveHelpFile()); break;
			case 8: if (iImage.length() != 0 || !nodef) node.SetAttribute("img", iImage); break;
			case 10: node.SetAttribute("prg", ProgrBarFileName()); break;
			case 11: node.SetAttribute("ent", RD3EntryPoint); break;
			// Graphics and sound are written with nodef only when disabled, since
			// enabled is the default.
			case 12: if (!ParamsObj().EnableGFX || !nodef) node.SetAttribute("ena", ParamsObj().EnableGFX ? "1" : "0"); break;
			case 13: node.SetAttribute("met", ""+MenuType); break;
			case 14: if (!ParamsObj().EnableSound || !nodef) node.SetAttribute("snd", ParamsObj().EnableSound ? "1" : "0"); break;
			// The flag is "1" when a logoff URL is set. With nodef only the "0" case is written,
			// so "1" is the default.
			case 15: if (iLogoffURL.equals("") || !nodef) node.SetAttribute("shl", iLogoffURL.equals("") ? "0" : "1"); break;
			case 16: node.SetAttribute("rlo", RefreshLocation().stringValue()); break;
			// 160 matches the initial width and counts as the default.
			case 17: if (iSideMenuWidth != 160 || !nodef) node.SetAttribute("smw", Integer.toString(iSideMenuWidth)); break;
			// Colors are stored as 0xBBGGRR, so the low byte is red. The default 0xC28100 is sent
			// as "rgb(0, 129, 194)", and only when it differs or nodef is false.
			case 18: if ((iAccentColor != 0xC28100) || !nodef) node.SetAttribute("acc", "rgb(" + (iAccentColor & 0xFF) + ", " + ((iAccentColor & 0xFF00) >> 8) + ", " + ((iAccentColor & 0xFF0000) >> 16) + ")"); break;
			case 19: node.SetAttribute("mth", iAccelMotionThreshold.stringValue() + "|" + iRotMotionThreshold.stringValue()); break;
			// 0xEFF equals the initial 3839, so an unchanged value is skipped with nodef.
			case 20: if (iVisualFlags != 0xEFF || !nodef) node.SetAttribute("vfl", Integer.toString(iVisualFlags)); break;
			case 21: if ((iSecondaryColor != 0x64DB32) || !nodef) node.SetAttribute("scl", "rgb(" + (iSecondaryColor & 0xFF) + ", " + ((iSecondaryColor & 0xFF00) >> 8) + ", " + ((iSecondaryColor & 0xFF0000) >> 16) + ")"); break;
			case 22: if ((iDangerColor != 0x3D3DF5) || !nodef) node.SetAttribute("dcl", "rgb(" + (iDangerColor & 0xFF) + ", " + ((iDangerColor & 0xFF00) >> 8) + ", " + ((iDangerColor & 0xFF0000) >> 16) + ")"); break;
			case 23: if ((iLightColor != 0xF4F4F4) || !nodef) node.SetAttribute("lcl", "rgb(" + (iLightColor & 0xFF) + ", " + ((iLightColor & 0xFF00) >> 8) + ", " + ((iLightColor & 0xFF0000) >> 16) + ")"); break;
			case 24: if ((iDarkColor != 0x222222) || !nodef) node.SetAttribute("dcd", "rgb(" + (iDarkColor & 0xFF) + ", " + ((iDarkColor & 0xFF00) >> 8) + ", " + ((iDarkColor & 0xFF0000) >> 16) + ")"); break;
			case 25: if ((iBrightColor != 0x25C1FF) || !nodef) node.SetAttribute("bcl", "rgb(" + (iBrightColor & 0xFF) + ", " + ((iBrightColor & 0xFF00) >> 8) + ", " + ((iBrightColor & 0xFF0000) >> 16) + ")"); break;
			case 26: if ((iVibrantColor != 0x993366) || !nodef) node.SetAttribute("vcl", "rgb(" + (iVibrantColor & 0xFF) + ", " + ((iVibrantColor & 0xFF00) >> 8) + ", " + ((iVibrantColor & 0xFF0000) >> 16) + ")"); break;
			// Language, the "par" flag and the server parameters are written only on a full write,
			// never with nodef.
			case 27: if (!nodef) {
				node.SetAttribute("lan", GetAppLanguage());
				node.SetAttribute("par", "1");
				RD3ServerParams(node);
			}
			break;
		}
	}

	/**
	 * Sends the desktop page (Desktop_sm.htm with its images); the next RenderPage sends RD3
	 * replies.
	 */
	public void ShowDesktop() {
		RenderAllImages(true);
		DesktopRendered = true;
	}
	public void OnBrowserMessage(IDVariant Message, XMLNode Node, IDVariant Skip) {
		DispatchToComp("OnBrowserMessage", new Object[] { Message, Node, Skip });
	}
	public void OnException(IDVariant Header, IDVariant Number, IDVariant Description, IDVariant Effects, IDVariant Actions, IDVariant Source, IDVariant Skip) {
		DispatchToComp("OnException", new Object[] { Header, Number, Description, Effects, Actions, Source, Skip });
	}


    
    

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
                
                long lm = Math.max(fJson.lastModified(), fJs.lastModified());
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
                Response.setStatus(HttpServletResponse.SC_NOT_FOUND);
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
                    Response.setStatus(HttpServletResponse.SC_NOT_FOUND);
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
                    int n=bs.read(buf,0,buf.length);
                    bs.close();
                    buffer=(new String(buf,0,n)).getBytes("UTF-8");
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
                    WebForm f = pf.Parent.Parent;
                    // ActiveElement has the form "F<frame>C<field>R0", e.g. frame 2, field 5 gives
                    // "F2C5R0"; it changes only if nothing earlier in this request raised the
                    // form's FocusPriority.
                    if(f.FocusPriority == 0)
                        f.ActiveElement = "F" + pf.Parent.FrIndex + "C" + pf.Index + "R0";
                } else {
                    WebFrame fr = FindWebFrame(ace);
                    if(fr != null && fr instanceof IDPanel) {
                        WebForm f = fr.Parent;
                        if(f.FocusPriority == 0)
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

    


    /**
     * Builds a quoted ETag from the MD5 of the buffer, laid out as 8-4-4-4-12 hex digits (38
     * characters with the quotes and dashes). The same bytes always give the same tag.
     */
    public String CalculateETag(byte[] buffer) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(buffer);
        byte md5_array[] = md5.digest();
        StringBuffer gbuff = new StringBuffer();

        gbuff.append('"');

        // Each byte becomes exactly two hex digits. toHexString drops the leading zero, so 0x0a
        // would print as "a" without this padding.
        if ((md5_array[3] & 0xff) < 0x10)
            gbuff.append('0');
        // The first three groups take their bytes in reverse order (3,2,1,0 / 5,4 / 7,6). Bytes 8
        // to 15 follow in natural order. Changing this order changes every tag already sent to
        // clients.
        gbuff.append(Integer.toHexString(md5_array[3] & 0xff));
        if ((md5_array[2] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[2] & 0xff));
        if ((md5_array[1] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[1] & 0xff));
        if ((md5_array[0] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[0] & 0xff));
        gbuff.append('-');
        if ((md5_array[5] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[5] & 0xff));
        if ((md5_array[4] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[4] & 0xff));
        gbuff.append('-');
        if ((md5_array[7] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[7] & 0xff));
        if ((md5_array[6] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[6] & 0xff));
        gbuff.append('-');
        if ((md5_array[8] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[8] & 0xff));
        if ((md5_array[9] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[9] & 0xff));
        gbuff.append('-');
        if ((md5_array[10] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[10] & 0xff));
        if ((md5_array[11] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[11] & 0xff));
        if ((md5_array[12] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[12] & 0xff));
        if ((md5_array[13] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[13] & 0xff));
        if ((md5_array[14] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[14] & 0xff));
        if ((md5_array[15] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[15] & 0xff));
        gbuff.append('"');
        return gbuff.toString();
    }

    /**
     * Writes the rd3 XML reply and then resets the per-request state. The reset comes after
     * rendering because RD3RenderDifferences reads RD3CreateFullTree.
     */
    public void RenderDifferences3() {
        XMLDoc res = new XMLDoc();
        XMLNode root = res.AddNewElement("rd3");
        RD3RenderDifferences(root, RD3CreateFullTree);
        String xml;
        // After a blob upload the body is not pure XML, because 256 filler characters come before
        // it. That is why an XML content type is not used in this case.
        if (RD3BlobUploaded) {
            String s = Request.getHeader("User-Agent");
            if (s != null && s.indexOf("MSIE") != -1) {
                Response.setContentType("application/octet-stream;charset=UTF-8");
            } else {
                Response.setContentType("text/plain;charset=UTF-8");
            }
            //riempitivo scritto prima della risposta dopo il caricamento di un blob
            for (int i = 0; i < 256; i++)
                Out.print("p");
        } else
            Response.setContentType("application/xml;charset=UTF-8");
        xml = res.SaveToString();
        Out.print(xml);
        RD3BlobUploaded = false;

        // The full tree is sent once per start event. The queued events belong only to this reply.
        RD3CreateFullTree = false;
        RD3Events.clear();
        //per questo tipo di browser conserviamo l'ultima risposta inviata
        if (BrowserInfo() == 2)
            LastRD3Reply = xml;
    }

    /**
     * Sets the flag so that the next RenderDifferences3 sends the complete tree instead of
     * differences.
     */
    private boolean HandleStartEvent(XMLNode node) {
        RD3CreateFullTree = true;
        return true;
    }

    private boolean HandleRefreshEvent() {
        return true;
    }

    /**
     * Each id is looked up as a frame first and then as a command. If either side is not found,
     * the drop is ignored.
     */
    private boolean HandleGenericDragDrop(XMLNode node) {
        String dropid = node.GetAttribute("oid");//id del target
        String dragid = node.GetAttribute("obn");//id della sorgente dragged
        Object dragObj = FindWebFrame(dragid);
        if (dragObj == null)
            dragObj = RD3FindCommand(dragid);
        Object dropObj = FindWebFrame(dropid);
        if (dropObj == null)
            dropObj = RD3FindCommand(dropid);
        if (dragObj != null && dropObj != null) {
            if (dragObj instanceof ACommand)
                CmdObj.GenericDrag(node, (ACommand) dragObj, dropObj);
            if (dragObj instanceof WebFrame) {
                WebFrame wf = (WebFrame) dragObj;
                // A drag that starts on a tab of a tabbed frame is handled by the OTabView that
                // hosts the tab, not by the frame itself.
                if (dragid.startsWith("tab") && wf.Parent != null && wf.FrIndex > -1 && wf.Parent.Frames[wf.FrIndex].InTabbed && wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx] != null) {
                    OTabView tw = (OTabView) wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx].Content;
                    tw.GenericDrag(node, dropObj);
                } else
                    wf.GenericDrag(node, dropObj);
            }
        }
        return true;
    }

    private boolean HandleChgEvent(XMLNode chg) {
        String id = chg.GetAttribute("oid");
        String value = chg.GetAttribute("par1");
        if (id.startsWith("spn")) {
            ARptSpan sp = RD3FindSpan(id);
            if (sp != null)
                sp.ProcessRequest(new IDVariant(value));
        }
        // The id has the form trn:key:frameid, and the frame lookup gets everything from the
        // second colon onward. A value of "on" selects the node, and any other value deselects it.
        if (id.startsWith("trn")) {
            int p1 = id.indexOf(":");
            int p2 = id.indexOf(":", p1 + 1);
            if (p1 > -1 && p2 > -1) {
                String key = id.substring(p1 + 1, p2);
                ATree t = (ATree) FindWebFrame(id.substring(p2));
                if (t != null)
                    t.RD3SelectNode(key, value.equals("on"));
            }
        }
        // Value changes need three colons in the id. Any change found here marks the panel for
        // revalidation.
        if (id.startsWith("val")) {
            int p1 = id.indexOf(":");
            int p2 = id.indexOf(":", p1 + 1);
            int p3 = id.indexOf(":", p2 + 1);
            if (p1 > -1 && p2 > -1 && p3 > -1) {
                IDPanel p = (IDPanel) FindWebFrame(id.substring(p3));
                if (p != null) {
                    p.RD3ValChange(id, value);
                    RD3PanRevalidate = true;
                }
            }
        }
        return true;
    }

    private boolean HandleClkEvent(XMLNode clk) {
        // While EatNextMessage is set, every click is acknowledged but not processed.
        if (EatNextMessage)
            return true;
        String id = clk.GetAttribute("oid");
        clk.GetAttribute("obn");
        String par = clk.GetAttribute("par1");
        clk.GetAttribute("xck");
        String YValue = clk.GetAttribute("yck");
        // A click on a field caption sorts by that field. If the index or the y value cannot be
        // parsed, it falls back to 0.
        if (id.startsWith("fld") && par.equals("cap")) {
            int p1 = id.indexOf(":");
            int p2 = id.indexOf(":", p1 + 1);
            String flidx = id.substring(p1 + 1, p2);
            int idx = 0;
            try {
                idx = Integer.parseInt(flidx);
            } catch (Exception ex) {
            }
            IDPanel p = (IDPanel) FindWebFrame(id.substring(p2));
            if (p != null) {
                int yp;
                yp = 0;
                try {
                    yp = Integer.parseInt(YValue);
                } catch (Exception ex1) {
                }
                p.RD3Sort(idx, yp);
            }
            return true;
        }

        if (id.startsWith("box:")) {
            ARptBox box = RD3FindBox(id);
            if (box != null)
                box.RD3Activate();
            return true;
        } else if (id.equals("cloapp")) {
            IWLogoff_UserEvent("");
            return true;
        } else if (id.equals("cmh.con")) {
            IWMenu_UserEvent("CON");
            return true;
        } else if (id.equals("cmh.exp")) {
            IWMenu_UserEvent("EXP");
            return true;
        } else if (id.startsWith("cmd:")) {
            // A cmd:, cms: or ind: id that matches no entry falls through to the "not recognised"
            // alert at the end.
            for (int cmi = 0; cmi < CmdObj.CmdLin.length; cmi++) {
                ACommand c = CmdObj.CmdLin[cmi];
                if (c != null) {
                    if (id.equals(c.GetRD3Ident())) {
                        IWMenu_UserEvent("M" + c.Index);
                        return true;
                    }
                }
            }
        } else if (id.startsWith("cms:")) {
            for (int cmi = 0; cmi < CmdObj.CmdSets.length; cmi++) {
                ACommand c = CmdObj.CmdSets[cmi];
                if (c != null && id.equals(c.GetRD3Ident())) {
                    // With menu type 3, a command set opens as a popup instead of being raised as
                    // a menu event.
                    if (MenuType == 3) {
                        CmdObj.FireOnOpenPopup(c.Index, 0, new IDVariant(1L), new IDVariant());
                    }
                    else {
                        IWMenu_UserEvent("S" + c.Index);
                    }
                    return true;
                }
            }
        } else if (id.startsWith("ind:")) {
            // The loop starts at 1, so indicator 0 is never matched.
            for (int i = 1; i < IndObj.Indicators.length; i++) {
                if (IndObj.Indicators[i] != null) {
                    if (id.equals(IndObj.Indicators[i].GetRD3Ident())) {
                        IWSbInd_UserEvent(IndObj.Indicators[i].Code);
                        return true;
                    }
                }
            }
        } else if (id.startsWith("trn:")) {
            ATreeNode tn = RD3FindNode(id);
            if (tn != null) {
                ATree tr = tn.TreeObj;
                WebForm f = tr.Parent;
                int p1 = id.indexOf((':'));
                int p2 = id.indexOf((':'), p1 + 1);
                String nid = id.substring(p1 + 1, p2);
                // The event name is the frame index padded to two digits followed by the node id.
                f.TreeClick(this, IDL.Format(new IDVariant(tr.FrIndex), new IDVariant("00"), this).stringValue() + nid);
            }
            return true;
        } else if (id.startsWith("val:")) {
            int p1 = id.indexOf(":");
            int p2 = id.indexOf(":", p1 + 1);
            int p3 = id.indexOf(":", p2 + 1);
            if (p1 > -1 && p2 > -1 && p3 > -1) {
                IDPanel p = (IDPanel) FindWebFrame(id.substring(p3));
                if (p != null)
                    p.RD3ValClick(id);
            }
            return true;
        }

        // Any unrecognised click ends up here and is reported to the user as an alert.
        set_AlertMessage(new IDVariant("Click &lt;" + id + "&gt; non riconosciuto"));
        return true;
    }

    private boolean HandleRawClick(XMLNode node) {
        String id = node.GetAttribute("oid");
        // Only "0" or "false" (in any case) mean a single click. Any other value, including an
        // empty one, counts as a double click.
        boolean dbl = !node.GetAttribute("obn").equals("0") && !node.GetAttribute("obn").toLowerCase().equals("false");
        int btn = Integer.parseInt(node.GetAttribute("par1"));
        // par2 and par3 carry coordinate pairs as "x-y". A malformed value throws instead of being
        // ignored.
        int p = node.GetAttribute("par2").indexOf("-");
        int xb = Integer.parseInt(node.GetAttribute("par2").substring(0, p));
        int yb = Integer.parseInt(node.GetAttribute("par2").substring(p + 1));
        p = node.GetAttribute("par3").indexOf("-");
        int x = Integer.parseInt(node.GetAttribute("par3").substring(0, p));
        int y = Integer.parseInt(node.GetAttribute("par3").substring(p + 1));
        WebFrame f = FindWebFrame(id);
        if (f != null)
            ShouldEatNextMessage = f.RD3RawClick(btn, x, y, xb, yb, dbl, node);

        return true;
    }

    private boolean HandleSound(XMLNode node) {
        String soundname = node.GetAttribute("oid");
        String evento = node.GetAttribute("obn");
        // Only the "finish" and "progress" media events are handled. Any other value is ignored.
        if (evento.equals("finish")) {
            DTTObj.SetRequestName("Media Finish", "Media Finish", 10);
            OnMediaFinish(new IDVariant(soundname));
        }
        if (evento.equals("progress")) {
            DTTObj.SetRequestName("Media Progress", "Media Progress", 10);
            int pos = Integer.parseInt(node.GetAttribute("par1"));
            int dur = Integer.parseInt(node.GetAttribute("par2"));
            OnMediaProgress(new IDVariant(soundname), new IDVariant(pos), new IDVariant(dur));
        }
        return true;
    }

    public void OnMediaFinish(IDVariant medianame) {
        DispatchToComp("OnMediaFinish", new Object[]{medianame});
    }

    public void OnMediaProgress(IDVariant medianame, IDVariant pos, IDVariant dur) {
        DispatchToComp("OnMediaProgress", new Object[]{medianame, pos, dur});
    }


    private boolean HandleReorderColumn(XMLNode node) {
        String id = node.GetAttribute("oid");
        String sourceid = node.GetAttribute("par1");
        String targetid = node.GetAttribute("par2");
        IDPanel p = (IDPanel) FindWebFrame(id);
        if (p != null)
            p.RD3ReorderColumn(sourceid, targetid);
        return true;
    }

    private boolean HandleResizeColumn(XMLNode node) {
        String id = node.GetAttribute("oid");
        int nwidth = Integer.parseInt(node.GetAttribute("par1"));
        PField f = RD3FindField(id);
        if (f != null) {
            f.Parent.RD3ResizeColumn(f.Index, nwidth);
        }
        return true;
    }

    private boolean HandleChangeLocation(XMLNode node) {
        String evt = node.GetAttribute("obn");
        String pars = node.GetAttribute("par1");
        IDLocation loc = new IDLocation();
        loc.init(evt, pars);
        OnChangeLocation(loc);
        return true;
    }

    private boolean HandleDeviceMotion(XMLNode node) {
        String pars = node.GetAttribute("par1");
        IDDeviceMotion mot = new IDDeviceMotion();
        mot.init(pars);
        OnDeviceMotion(mot);
        return true;
    }

    private boolean HandleSideMenuResize(XMLNode node) {
        try {
            // A width that is not numeric leaves the previous side menu width in place.
            iSideMenuWidth = Integer.parseInt(node.GetAttribute("obn"));
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * The id has the form x:nodekey:frameidx:formidx. For example, node "k7" in frame 5 of form 2
     * becomes event "05k7" on form "frm:2".
     */
    private boolean HandleExpansionEvent(XMLNode trn) {
        String id = trn.GetAttribute("oid");
        int p1 = id.indexOf(":");
        int p2 = id.indexOf(":", p1 + 1);
        String nkey = id.substring(p1 + 1, p2);
        p1 = p2;
        p2 = id.indexOf(":", p1 + 1);
        String sframeidx = id.substring(p1 + 1, p2);
        if (sframeidx.length() == 1)
            sframeidx = "0" + sframeidx;
        String sformidx = id.substring(p2 + 1);
        String evname = sframeidx + nkey;
        WebForm f = FindWebForm("frm:" + sformidx);
        if (f != null)
            f.TreeExpand(this, evname);
        return true;
    }

    private boolean HandleFlClkEvent(XMLNode clk) {
        String id = clk.GetAttribute("oid");
        WebForm f = FindWebForm(id);
        if (f != null) {
            DTTObj.AddTestItem(f.RTCGuid, 12, "Select form", "", "sel");
            DTTObj.AddHelpItem(0, 0, 0, 0, "Attiva la videata " + f.Caption());
            BringToFront(f.FormIdx);
        }
        return true;
    }

    private boolean HandleFormCloseEvent(XMLNode node) {
        String id = node.GetAttribute("oid");
        WebForm f = FindWebForm(id);
        if (f != null)
            f.RD3Close(false);
        return true;
    }

    private boolean HandleFormConfirmEvent(XMLNode node) {
        String id = node.GetAttribute("oid");
        WebForm f = FindWebForm(id);
        if (f != null)
            f.RD3Close(true);
        return true;
    }

    public boolean HandleCloseAllEvent(XMLNode node) {
        DTTObj.AddMsg(3, "", 151, "MainFrm.IWFormList", "Close All command detected");
        DTTObj.SetRequestName("Close All", "Close All", 50);
        DTTObj.AddTestItem("XX", 84, "Main close all", "");
        DTTObj.AddHelpItem(0, 0, 0, 0, "Chiudi tutte le videate");

        // The loop runs over a copy, so unloading forms can change StackForm without disturbing
        // the iteration. Docked forms are never unloaded here.
        LinkedList c = new LinkedList(StackForm);
        for (ListIterator i = c.listIterator(); i.hasNext(); ) {
            WebForm f = (WebForm) i.next();
            if (!f.Docked)
                UnloadForm(f.FormIdx, false);
            boolean sentMsg = false;
            for (int num = 0; num < RD3Events.size() && !sentMsg; num++) {
                //controlliamo se è stato accodato il messaggio "Salvare le modifiche alla videata <b>|1</b>?"
                RD3Event ev = (RD3Event) RD3Events.get(num);
                // The check matches the queued message box text against the localized "save
                // changes" prompt for this form. Once that prompt is found, closing stops, and the
                // remaining forms stay open until the user answers.
                if (ev.Name.equals("msgbox") && ev.Ident.equals(IDL.FormatMessage(new IDVariant(RTCObj.GetConst("46C4490C-6369-4da4-ACE1-2AFDF7D9A877", "Salvare le modifiche alla videata <b>|1</b>?")), f.Caption()).stringValue())) {
                    sentMsg = true;
                }
            }
            if (sentMsg)
                break;//siamo dentro al ciclo delle forms
        }
        return true;
    }

    private boolean HandlePanelScrollEvent(XMLNode node) {
        // A bad scroll position, or any failure in the panel, is silently ignored.
        try {
            int ap = Integer.parseInt(node.GetAttribute("par1"));
            IDPanel p = (IDPanel) FindWebFrame(node.GetAttribute("oid"));
            if (p != null)
                p.RD3Scroll(ap);
        } catch (Exception ex) {
        }
        return true;
    }

    private boolean HandleTimerEvent(XMLNode t) {
        String id = t.GetAttribute("oid");
        int pos = id.lastIndexOf(":");
        // The timer index is the text after the last colon. Indexes past the end of the table are
        // ignored.
        int idx = Integer.parseInt(id.substring(pos + 1));
        if (idx < TimerObj.Timers.length) {
            ATimer tm = TimerObj.Timers[idx];
            if (tm != null) {
                tm.RD3Tick(this);
            }
        }

        return true;
    }

    private boolean HandleCollapseEvent(XMLNode node) {
        String id = node.GetAttribute("oid");
        String nm = node.GetAttribute("obn");
        WebFrame fr = FindWebFrame(id);
        if (fr != null) {
            boolean old = fr.Collapsed;
            // "col" collapses the frame, and any other value expands it. If the state did not
            // change and CollapseClickEventDef is 7, a frame change event is raised instead.
            fr.set_Collapsed(nm.equals("col"));
            if (fr.Collapsed == old) {
                if (fr.CollapseClickEventDef == 7)
                    fr.RD3FrameChange(2);
            }
        }
        return true;
    }

    private boolean HandleButtonBarEvent(XMLNode node) {
        String cmd = node.GetAttribute("obn");
        cmd.indexOf(":");
        int cmdidx = 0;
        try {
            // Skips a four-character prefix, so "cmd:12" gives 12. If the value is unparsable or
            // 0, no command is clicked.
            cmdidx = Integer.parseInt(cmd.substring(4));
        } catch (Exception ex) {
        }
        if (cmdidx > 0)
            CmdObj.CmdClick(cmdidx);
        return true;
    }

    private boolean HandlePdfPrint(XMLNode node) {
        String id = node.GetAttribute("oid");
        // Only the first entry for this file is removed. The break keeps the index valid after the
        // removal.
        for (int i = 0; i < PDFPrints.size(); i++) {
            PDFPrint p = (PDFPrint) PDFPrints.get(i);
            if (p.PDFFile.equals(id)) {
                p.Printed = true;
                // The PDF file is deleted only for prints marked AutoDelete. Entries without
                // AutoDelete keep their file on disk.
                if (p.AutoDelete) {
                    File f = new File(Glb.ToAbsolutePath(this, p.PDFFile));
                    if (f.exists())
                        f.delete();
                }
                PDFPrints.remove(i);//cancelliamo subito il report appena stampato dalla coda delle stampe pdf
                break;
            }
        }
        return true;
    }

    private boolean HandleGraphClick(XMLNode node) {
        if (EatNextMessage)
            return true;
        String id = node.GetAttribute("oid");
        String nm = node.GetAttribute("obn");
        if (id.startsWith("box")) {
            ARptBox box = RD3FindBox(id);
            if (box != null)
                box.RD3GraphClick(nm);
        } else {
            AGraph g = (AGraph) FindWebFrame(id);
            if (g != null) {
                // The graph key is the frame index padded to two digits plus the clicked name. For
                // example, frame 3 and name "A" give "03A".
                String key = Integer.toString(g.FrIndex);
                if (key.length() == 1)
                    key = "0" + key;
                key = key + nm;
                WebForm f = g.Parent;
                f.GraphClick(this, key);
            }
        }
        return true;
    }

    private boolean HandleGraphOptions(XMLNode node) {
        String id = node.GetAttribute("oid");
        String nm = node.GetAttribute("obn");
        String par1 = node.GetAttribute("par1");
        AGraph g = (AGraph) FindWebFrame(id);
        if (g != null) {
            g.set_GraphOptions(nm, true);
            int chartType = g.getChartTypeCode(par1);
            // A chart type code of -1 means par1 named no known type, so the current chart type is
            // kept.
            if (chartType != -1) {
                g.set_ChartType(chartType, true);
            }
            IDVariant options = new IDVariant(nm);
            WebForm f = g.Parent;
            f.OnGraphOptions(g, options);
        }
        return true;
    }

    private boolean HandleListQBE(XMLNode node) throws Exception{
        String id = node.GetAttribute("oid");
        node.GetAttribute("obn");
        String newQBE = node.GetAttribute("par1");
        PField f = RD3FindField(id);
        if (f != null) {
            f.Parent.RD3ListQBE(f.Index, newQBE);
        }
        return true;
    }

    private boolean HandleClearAllListQBE(XMLNode node) {
        String id = node.GetAttribute("oid");
        node.GetAttribute("obn");
        IDPanel f = (IDPanel) FindWebFrame(id);
        if (f != null) {
            f.RD3ClearAllListQBE();
        }
        return true;
    }

    /**
     * Returns true like every handler here, whether or not the field was found.
     */
    private boolean HandleListQBECombo(XMLNode node) {
        String id = node.GetAttribute("oid");
        String popupIdentifier = node.GetAttribute("obn");
        String textVal = node.GetAttribute("par1");
        PField f = RD3FindField(id);
        if (f != null) {
            f.ExecuteLISTQBECombo(textVal, popupIdentifier);
        }
        return true;
    }
  private boolean HandleTabClick(XMLNode node) {
    // While EatNextMessage is set, the event is reported as handled without acting.
    if (EatNextMessage) return true;
    String tabframe = node.GetAttribute("obn");
    String seltab = node.GetAttribute("oid");
    OTabView t = (OTabView)this.FindWebFrame(tabframe);
    if (t != null) t.RD3SelectTab(seltab);
    return true;
  }

  private boolean HandleDrop(XMLNode drp) {
    String target = drp.GetAttribute("oid");
    String source = drp.GetAttribute("obn");
    if (target.startsWith("trn:")) {
      //Tree Node drop
      ATreeNode srcnode = this.RD3FindNode(source);
      ATreeNode dstnode = this.RD3FindNode(target);
      // Tree drops pass the current Shift, Alt and Ctrl state. Box drops need both boxes to be
      // found.
      TreeDropHelper(srcnode, dstnode, this.ShiftKey(), this.AltKey(), this.CtrlKey());
    } else
    if (target.startsWith("box:")) {
      //Box drop
      ARptBox srcbox = this.RD3FindBox(source);
      ARptBox dstbox = this.RD3FindBox(target);
      if (srcbox != null && dstbox != null) {
        this.DTTObj.SetRequestName("Box Drop", "Box Drop", 50);
        dstbox.RD3Drop(srcbox);
        };
    };
    return true;
  }

  private boolean HandleTransform(XMLNode node) {
    String boxid = node.GetAttribute("oid");
    String xs = node.GetAttribute("par1");
    String ys = node.GetAttribute("par2");
    String ws = node.GetAttribute("par3");
    String hs = node.GetAttribute("par4");
    // A parameter that fails to parse drops the whole transform silently.
    try {
      double x = Double.parseDouble(xs);
      double y = Double.parseDouble(ys);
      double w = Double.parseDouble(ws);
      double h = Double.parseDouble(hs);
      ARptBox box = this.RD3FindBox(boxid);
      if (box != null) {
        this.DTTObj.SetRequestName("Box Transform", "Box Transform", 50);
        box.RD3Transform(x, y, w, h);
        };
    } catch (Exception e) { };
    return true;
  }

  private boolean HandleTreeRightClkEvent(XMLNode node) {
    if (EatNextMessage) return true;
    String nodeid = node.GetAttribute("oid");
    String csetid = node.GetAttribute("par1");
    int csetidx = 0;
    int p1  = nodeid.indexOf(':');
    int p2 = nodeid.indexOf(':', p1 + 1);
    // The node id is read the same way as in RD3FindNode.
    String nid = nodeid.substring(p1 + 1, p2);
    ATreeNode tn = this.RD3FindNode(nodeid);
    if (tn == null) return true;
    ATree tr = tn.TreeObj;
    WebForm f = tr.Parent;
    //Service the popup command set
    for (int i = 0; i < this.CmdObj.CmdSets.length; i++) {
      ACommand cms = this.CmdObj.CmdSets[i];
      if (cms != null && cms.GetRD3Ident().equals(csetid)) {
        csetidx = cms.Index;
        break;
      };
    };
    //Force tree single click
    f.TreeClick(this, IDL.Format(new IDVariant(tr.FrIndex), new IDVariant("00"),this).stringValue() + nid);
    // Index 0 means no command set matched csetid, so no popup is shown.
    if (csetidx > 0) {
      this.CmdObj.ShowPopup(csetidx, nodeid, f.FormIdx, 1);
    };
    return true;
  }

  private boolean HandleBookToolbarEvent(XMLNode tlb) {
    String id = tlb.GetAttribute("oid");
    String cmd = tlb.GetAttribute("obn");
    String par1 = tlb.GetAttribute("par1");
    int pag = 0;
    // An empty or non-numeric page gives page 0.
    if (par1.length() > 0) try { pag = Integer.parseInt(par1); } catch (Exception e) { };
    OBook b = (OBook)this.FindWebFrame(id);
    if (b != null) {
      b.RD3ToolbarHandler(cmd, pag);
    };
    return true;
  }

  private boolean HandlePanelToolbarEvent(XMLNode tlb) {
    String id = tlb.GetAttribute("oid");
    String cmd = tlb.GetAttribute("obn");
    IDPanel p = (IDPanel)this.FindWebFrame(id);
    if (p != null) p.RD3PanelCommand(cmd);
    return true;
  }

  private boolean HandleSearchBox(XMLNode node) {
    String id = node.GetAttribute("oid");
    String txt = node.GetAttribute("obn");
    WebFrame f = this.FindWebFrame(id);
    if (f != null) f.OnSearchBox(txt);
    return true;
  }

  private boolean HandlePanelMoreRows(XMLNode node) {
    String id = node.GetAttribute("oid");
    IDPanel p = (IDPanel)this.FindWebFrame(id);
    if (p != null) p.RD3MoreRows();
    return true;
  }

  private boolean HandlePanelRowSelector(XMLNode node) {
    if (EatNextMessage) return true;
    String id = node.GetAttribute("oid");
    int row = Integer.parseInt(node.GetAttribute("obn"));
    int absrow = Integer.parseInt(node.GetAttribute("par1"));
    IDPanel p = (IDPanel)this.FindWebFrame(id);
    if (p != null) p.RD3RowSel(row, absrow);
    return true;
  }

  private boolean HandlePanelMultiSel(XMLNode node) {
    String id = node.GetAttribute("oid");
    int row = Integer.parseInt(node.GetAttribute("obn"));
    // The client sends "-1" for checked; every other value counts as unchecked.
    boolean check = node.GetAttribute("par1").equals("-1");
    IDPanel p = (IDPanel)this.FindWebFrame(id);
    if (p != null) p.RD3MultiSel(row, check);
    return true;
  }

  private boolean HandleFieldListShow(XMLNode node) {
    //A field has been shown or hidden in the list
    String idf = node.GetAttribute("oid");
    // "-1" means the field is shown in the list.
    boolean showInList = node.GetAttribute("par1").equals("-1");
    PField f = this.RD3FindField(idf);
    IDPanel p = null;
    if (f != null) p = f.Parent;
    if (p != null) p.RD3FldChangedShowList(f, showInList);
    return true;
  }

  private boolean HandlePanelChangeRow(XMLNode node) {
    String id = node.GetAttribute("oid");
    int row = Integer.parseInt(node.GetAttribute("par1"));
    int absrow = Integer.parseInt(node.GetAttribute("par2"));
    IDPanel p = (IDPanel)this.FindWebFrame(id);
    if (p != null) p.RD3ChangeRow(row, absrow);
    return true;
  }

  private boolean HandlePageClick(XMLNode node) {
    String panel = node.GetAttribute("obn");
    String selPage = node.GetAttribute("oid");
    IDPanel p = (IDPanel)this.FindWebFrame(panel);
    if (p != null) p.RD3SelectPage(selPage);
    return true;
  }

  private boolean HandleMessageConfirm(XMLNode node) {
    String msg = node.GetAttribute("obn");
    // CRLF must be replaced before lone CR. The other order would turn CRLF into two newlines, and
    // the key would no longer match the message text.
    msg = msg.replaceAll("\r\n", "\n");
    msg = msg.replaceAll("\r", "\n");
    String ris = node.GetAttribute("par1");
    // The answer is cut to 6 characters in the request name: "Yes please" becomes "Yes pl...".
    this.DTTObj.SetRequestName("User Response (" + (ris.length() > 6 ? ris.substring(0,6) + "..." : ris) + ")",
      "User has answered " + ris, 50);
    // Answers are keyed by message text, so a repeated message overwrites the earlier answer.
    this.ConfStack.put(msg, ris);
    this.set_AlertType(0);
    return true;
  }

  private boolean HandleResize(XMLNode node) {
    String id = node.GetAttribute("oid");
    String t =  node.GetAttribute("obn");
    int w = Integer.parseInt(node.GetAttribute("par1"));
    int h = Integer.parseInt(node.GetAttribute("par2"));
    if (id.equals("wep")) {
      // Screen size and MDI position are optional. If any of them fails to parse they are skipped,
      // but the client width and height are still applied.
      try {
        int left = Integer.parseInt(node.GetAttribute("par3"));
        int top = Integer.parseInt(node.GetAttribute("par4"));
        int sw = Integer.parseInt(node.GetAttribute("par5"));
        int sh = Integer.parseInt(node.GetAttribute("par6"));
        this.set_ScreenHeight(sh);
        this.set_ScreenWidth(sw);
        this.set_MDILeft(left);
        this.set_MDITop(top);
      } catch (Exception e) { };
      this.set_ScreenW(w);
      this.set_ScreenH(h);
      this.OnWepResize();
      return true;
    };
    // Forms and fields are matched by prefix first; any other id is tried as a frame.
    if (id.startsWith("frm")) {
      WebForm f = this.FindWebForm(id);
      if (f != null) f.RD3Resize(new IDVariant(w), new IDVariant(h), false);
      return true;
    };
    if (id.startsWith("fld")) {
      PField f = this.RD3FindField(id);
      if (f != null) f.RD3Resize(node);
      return true;
    };
    WebFrame fr = this.FindWebFrame(id);
    if (fr != null) {
      fr.RD3Resize(w, h, t);
      return true;
    };
    return true;
  }

  private boolean HandleRepositioning(XMLNode node) {
    String id = node.GetAttribute("oid");
    int l = Integer.parseInt(node.GetAttribute("par1"));
    int t = Integer.parseInt(node.GetAttribute("par2"));
    if (id.startsWith("frm")) {
      WebForm f = this.FindWebForm(id);
      if (f != null) f.RD3Reposition(new IDVariant(l), new IDVariant(t), false);
      return true;
    };
    return true;
  }

  private boolean HandleChangeWindowState(XMLNode node) {
    String id = node.GetAttribute("oid");
    int v = Integer.parseInt(node.GetAttribute("par1"));
    if (id.startsWith("frm")) {
      WebForm f = this.FindWebForm(id);
      if (f != null) f.RD3ChangeWindowState(new IDVariant(v));
      return true;
    };
    return true;
  }
  public boolean HandleCommand(XMLNode node) throws Exception {
    String cmd = node.GetAttribute("obn");
    // The command is wrapped as a query string so GetUrlParam decodes it. A literal '+' is escaped
    // first, since URL decoding would turn it into a space.
    this.ExtractUrlParams2("CMD=" + cmd.replaceAll("\\+", "%2b"));
    cmd = this.GetUrlParam().stringValue();
    this.HandleCommand(cmd);
    return true;
  }
  public void HandleCommand(String cmd) {
    this.DTTObj.SetRequestName("Command " + cmd, "Query String Command Detected", 30);
    boolean ro = this.RolObj.CheckRole();
    boolean cr = false;
    if (ro) cr = this.CmdObj.ExecCmdCode(cmd);
    // OnCommand fires when no role is set or no command object handled the code. The built-in
    // commands below run in every case.
    if (!ro || !cr) {
      this.DTTObj.AddMsg(3, "", 152, "MainFrm.BeginRequest", "Fire OnCommand(" + cmd + ") event");
      this.OnCommand(new IDVariant(cmd));
      //Check if after login is fired
      if (!ro && this.RolObj.CheckRole()) {
        this.DTTObj.AddMsg(3, "", 114, "OnCommand", "Bypass login (Session Role set while handling a command)");
        this.FireAfterLogin();
      };
    };
    //Handle built-in commands
    switch (cmd) {
      case "?IDVER" :
        this.DumpVersions(true);  //Dump version file on command if requested
        break;
      case "?DEBUG" :
        this.OpenDebugWindow();
        break;
      case "?DTTOK" :
        this.DTTObj.DTTStarted = true;
        this.set_AlertMessage(new IDVariant("DTT Started"));
        break;
      case "?DTTKO" :
        this.DTTObj.DTTStarted = false;
        this.set_AlertMessage(new IDVariant("DTT Stopped"));
        break;
      case "FLUID+" :
        this.ParamsObj().UseFluid = true;
        // Clearing DesktopRendered makes the desktop render again with the new fluid setting.
        this.DesktopRendered = false;
        break;
      case "FLUID-" :
        this.ParamsObj().UseFluid = false;
        this.DesktopRendered = false;
        break;
      default :
        break;
    };
    // The session counter is cleared after every command, built-in or not.
    this.IntSesNumber = 0;
  }
  private boolean HandleExpandListGroup(XMLNode node) {
    String id = node.GetAttribute("oid");
    String nm = node.GetAttribute("obn");
    String rws = node.GetAttribute("par1");
    int totrw = Integer.parseInt(node.GetAttribute("par2"));
    if (!id.startsWith("grl:")) return true;
    int p0 = -1;
    int p1 = id.indexOf(':', p0 + 1);
    int p2 = id.indexOf(':', p1 + 1);
    int p3 = id.indexOf(':', p2 + 1);
    if (p1 == -1 || p2 == -1 || p3 == -1) return true;
    // "grl:2:5:x" gives frame id "grl:2:5", i.e. frame 2 of form 5. Ids with fewer than three
    // colons are ignored.
    String frid = id.substring(0, p3);
    WebFrame fr = this.FindWebFrame(frid);
    if (fr != null && (fr instanceof IDPanel)) {
      IDPanel pan = (IDPanel)fr;
      int rw = Integer.parseInt(rws);
      if (pan.GroupRoot != null) pan.GroupRoot.RD3Expand(id, nm.equals("1"), rw, true, totrw);
    };
    return true;
  }
  private boolean HandleGroupCollapseEvent(XMLNode node) {
    String id = node.GetAttribute("oid");
    String nm = node.GetAttribute("obn");
    if (!id.startsWith("grp")) return true;
    int p1 = id.indexOf(":");
    int p2 = id.indexOf(":", p1+1);
    int p3 = id.indexOf(":", p2+1);
    if (p1 == -1 || p2 == -1 || p3 == -1) return true;
    // "grp:g:f:n": group index g, frame id ":f:n". "col" collapses and any other value expands.
    WebFrame fr = this.FindWebFrame(id.substring(p2));
    if (fr != null && (fr instanceof IDPanel)) {
      IDPanel pan = (IDPanel)fr;
      int grpIndex = Integer.parseInt(id.substring(p1 + 1, p2));
      pan.bGroups(grpIndex).set_Collapsed(nm.equals("col"), true);
    };
    return true;
  }

  private boolean HandleTextSelection(XMLNode node) {
    String id = node.GetAttribute("oid");
    int start = Integer.parseInt(node.GetAttribute("par1"));
    int end = Integer.parseInt(node.GetAttribute("par2"));
    PField f = this.RD3FindField(id);
    if (f != null && f.Parent != null) f.Parent.FieldTextSelectionChanged(f.Index, start, end);
    return true;
  }

  private boolean HandleClientFocus(XMLNode node) {
    String id = node.GetAttribute("oid");
    int fldid = Integer.parseInt(node.GetAttribute("obn"));
    boolean gotfocus = node.GetAttribute("par1").equals("1");
    WebFrame fr = this.FindWebFrame(id);
    if (fr != null && (fr instanceof IDPanel)) {
      IDPanel pan = (IDPanel)fr;
      pan.OnRD3ClientFocus(fldid, gotfocus);
    };
    return true;
  }
  private boolean HandleClientMouseOver(XMLNode node) {
    try {
      String id = node.GetAttribute("oid");
      int fldid = Integer.parseInt(node.GetAttribute("obn"));
      int row = Integer.parseInt(node.GetAttribute("par1"));
      WebFrame fr = this.FindWebFrame(id);
      if (fr != null && (fr instanceof IDPanel)) {
        IDPanel pan = (IDPanel)fr;
        pan.OnRD3ClientMouseOver(fldid, row);
      };
    } catch (Exception e) { };
    return true;
  }
  private boolean HandleKeyPress(XMLNode node) {
    try {
      int KeyCode = Integer.parseInt(node.GetAttribute("obn"));
      int KeySet = Integer.parseInt(node.GetAttribute("par1"));
      String id = node.GetAttribute("oid");
      node.GetAttribute("ace");
      WebForm form = null;
      WebFrame fr = null;
      if (id != null && !id.equals("")) {
        // Any id containing "frm:" is taken as a form; other ids resolve to a frame and its form.
        if (id.indexOf("frm:") != -1) {
          form = this.FindWebForm(id);
        } else {
          fr = this.FindWebFrame(id);
          if (fr != null) form = fr.Parent;
        };
      };
      // The frame, then the form, then the application get the key, each only while Skip is still
      // false. The form receives -1 as the frame index when no frame is known.
      IDVariant Skip = new IDVariant(false);
      if (fr != null) fr.FireKeyPress(KeySet, KeyCode, Skip);
      if (form != null && Skip.isFalse()) {
        form.FireKeyPress(fr != null ? fr.FrIndex : -1, KeySet, KeyCode, Skip);
      };
      if (Skip.isFalse()) this.FireKeyPress(KeySet, KeyCode);
    } catch (Exception e) { };
    return true;
  }
  private boolean HandleShellReply(XMLNode node) {
    try {
      // Any exception from the shell reply is dropped, including a null ShellObject.
      this.ShellObject.RD3Reply(node);
    } catch (Exception e) { };
    return true;
  }
  private boolean HandleVoice(XMLNode node) {
    try {
      this.VoiceObj.HandleVoice(node);
    } catch (Exception e) { };
    return true;
  }

  private boolean HandleScreenZoneSel(XMLNode node) {
    try {
      String zoneId = node.GetAttribute("oid");
      int FrmSelected = Integer.parseInt(node.GetAttribute("obn"));
      ListIterator si = this.screenZones.listIterator();
      while (si.hasNext()) {
        ScreenZone sz = (ScreenZone)si.next();
        // Only the first zone with a matching ident is updated.
        if (sz.GetRD3Ident().equals(zoneId)) {
          sz.set_SelectedForm(FrmSelected);
          break;
        };
      };
    } catch (Exception e) { };
    return true;
  }

  private boolean HandleCustomElementEvent(XMLNode node) throws Exception {
    String id = node.GetAttribute("oid");
    CustomElement ce = this.FindCustomElement(id);
    if (ce != null) ce.HandleRD3Event(node);
    return true;
  }

  public RD3Event RD3AddEvent(String Name, String Ident) {
    RD3Event ev = new RD3Event();
    ev.Name = Name;
    ev.Ident = Ident;
    // The event is always returned to the caller but queued only when RD3 is in use.
    if (this.ParamsObj().UseRD3) this.RD3Events.add(ev);
    return ev;
  }
  public LinkedList GetLiveForms() {
    LinkedList al = new LinkedList();
    ListIterator i = this.StackForm.listIterator(0);
    while (i.hasNext()) {
      WebForm of = (WebForm)i.next();
      al.add(of);
      // Each stacked form is followed by its subforms, so parents come before their children.
      of.GetSubForm(al);
    };
    return al;
  }
  //This function processes an ID compatible with RD3 concept and returns the WebForm object
  protected WebForm FindWebForm(String frid) {
    // Form index sits between the first and second colon, or runs to the end: "frm:5", "frm:5:x"
    // and ":5" all give 5. Anything not numeric gives null.
    int p1 = frid.indexOf(':');
    int p2 = frid.indexOf(':', p1 + 1);
    if (p1 == -1) return null;
    String fs = p2 == -1 ? frid.substring(p1 + 1) : frid.substring(p1 + 1, p2);
    int formidx = 0;
    try {
      formidx = Integer.parseInt(fs);
    } catch(Exception e) {
      return null;
    };
    WebForm f = null;
    //First try active form
    if (this.ActiveForm() != null && this.ActiveForm().FormIdx == formidx) {
      f = this.ActiveForm();
    };
    if (f == null) {
      LinkedList lf = this.GetLiveForms();
      for (int i = 0; i < lf.size(); i++) {
        WebForm of = (WebForm)lf.get(i);
        if (of.FormIdx == formidx) {
          f = of;
          break;
        };
      };
    };
    return f;
  }
  //This function processes an ID compatible with RD3 concept and preview, panels, groups and trees for every form
  protected WebFrame FindWebFrame(String frid) {
    int p0 = -1;
    if (frid.startsWith("fld:") || frid.startsWith("trn:") ||
      frid.startsWith("box:") || frid.startsWith("ppg:") ||
      frid.startsWith("grp:")) {
      p0 = frid.indexOf(':');
    };
    int p1 = frid.indexOf(':', p0 + 1);
    int p2 = frid.indexOf(':', p1 + 1);
    int frameidx;
    if (p1 == -1 || p2 == -1) return null;
    try {
      frameidx = Integer.parseInt(frid.substring(p1+1, p2));
    } catch (Exception e) { return null; };
    // The form part is passed with its leading colon, e.g. ":5". FindWebForm then reads the digits
    // after that first colon.
    WebForm f = this.FindWebForm(frid.substring(p2));

    if (f == null) return null;
    if (frameidx == -1) return f.PreviewBook;
    if (frameidx < 0 || frameidx >= f.Frames.length || f.Frames[frameidx] == null) return null;
    return f.Frames[frameidx].Content;
  }
  //This function treat a span id
  protected ARptSpan RD3FindSpan(String spanid) {
    int p1 = spanid.indexOf(':');
    int p2 = spanid.indexOf(':', p1 + 1);
    OBook b = (OBook)this.FindWebFrame("book" + spanid.substring(p2));
    if (b != null) return b.BookObj.RD3FindSpan(spanid);
    return null;
  }
  //This function treat a box id
  protected ARptBox RD3FindBox(String boxid) {
    int p1 = boxid.indexOf(':');
    int p2 = boxid.indexOf(':', p1 + 1);
    // The part from the second colon names the owning book frame: "box:7:2:5" looks up "book:2:5".
    OBook b = (OBook)this.FindWebFrame("book" + boxid.substring(p2));
    if (b != null) return b.BookObj.RD3FindBox(boxid);
    return null;
  }
  //This function treat a field id
  protected PField RD3FindField(String fldid) {
    if (!fldid.startsWith("fld")) return null;
    int p1 = fldid.indexOf(':');
    int p2 = fldid.indexOf(':', p1 + 1);
    if (p1 > 0 && p2 > 0) {
      // "fld:4:2:5" gives field 4 of panel frame "pan:2:5". An out-of-range field index is caught
      // and yields null.
      String bid = fldid.substring(p1+1, p2);
      IDPanel p = (IDPanel)this.FindWebFrame("pan" + fldid.substring(p2));
      if (p != null) {
        int fid = 0;
        try {
          fid = Integer.parseInt(bid);
          return p.Fields[fid];
        } catch (Exception e) { return null; }
      };
    };
    return null;
  }
  //This function finds a tree node from its RD3 id
  protected ATreeNode RD3FindNode(String nodeid) {
    int p1 = nodeid.indexOf(':');
    int p2 = nodeid.indexOf(':', p1 + 1);
    // "trn:n7:2:5" gives node "n7" in the tree frame ":2:5".
    String nid = nodeid.substring(p1 + 1, p2);
    ATree t = (ATree)this.FindWebFrame(nodeid.substring(p2));
    ATreeNode n = t != null ? t.GetNode(nid) : null;
    if (n == null) DTTObj.AddMsg(2, "", 0, "MainFrm.RD3FindNode", "Tree node " + nodeid + " not found");
    return n;
  }
  public ACommand RD3FindCommand(String nodeid) {
    int p0 = nodeid.indexOf(':');
    int p1 = nodeid.indexOf(':', p0 + 1);
    // With no second colon the index runs to the end: "cmd:7" gives 7. An index past the end, or
    // any parse failure, gives null.
    if (p1 == -1) p1 = nodeid.length();
    try {
      int cmdidx = Integer.parseInt(nodeid.substring(p0 + 1, p1));
      if (this.CmdObj.CmdLin.length <= cmdidx) return null;
      return this.CmdObj.CmdLin[cmdidx];
    } catch (Exception e) {
      return null;
    }
  }
  //This function searches for CustomElements on Objects
  protected CustomElement FindCustomElement(String ceid) {
    // Tokens are read from the end: form, frame, then field and value row. "x:12:4:2:5" means form
    // 5, frame 2, field 4, row 12. Exactly three tokens mean a subform element.
    String[] tokens = ceid.split(":");
    WebForm f = this.FindWebForm("frm:"+tokens[tokens.length-1]);
    if (f == null) return null;
    try {
      int frameidx = Integer.parseInt(tokens[tokens.length-2]);
      WebFrame wf = f.Frames[frameidx].Content;

      if (tokens.length == 3) {
        // Subform custom element
        return ((ASubForm)wf).GetCustomElem();
      };
      // Panel field custom element
      int fieldidx = Integer.parseInt(tokens[tokens.length - 3]);
      PField pf = ((IDPanel)wf).Fields[fieldidx];

      int valueidx = Integer.parseInt(tokens[tokens.length - 4]);
      // The row index is shifted by GetAttRecNumber() of the first query before indexing Values.
      return pf.Values[valueidx - ((IDPanel)wf).bQueries(0).GetAttRecNumber()].iCustomElement;
    } catch (Exception e) {
      return null;
    }
  }

	
	/**
	 * Clears the rendered-desktop flag and the RD3 caches of every IDPanel and OBook frame in
	 * every open form. It also clears each form's preview book.
	 */
	public void RD3Reset()
	{
		// reset panel cache
		DesktopRendered = false;
		for (int k=0; k<StackForm.size(); k++)
		{
			WebForm f = (WebForm)StackForm.get(k);
			// Entries in Frames may be null, and a frame's Content may be null, so both are
			// checked.
			for (int i=0; i<f.Frames.length; i++)
			{
				if (f.Frames[i] != null && f.Frames[i].Content != null && f.Frames[i].Content instanceof IDPanel)
				{
					((IDPanel)f.Frames[i].Content).ResetRD3Cache();				
				}
				if (f.Frames[i] != null && f.Frames[i].Content != null && f.Frames[i].Content instanceof OBook)
				{
					((OBook)f.Frames[i].Content).RD3ResetPageCache(true);				
				}
			}
			if (f.PreviewBook != null) f.PreviewBook.RD3ResetPageCache(true);	
				
		}
	}

	/**
	 * Notifies the content of every non-null frame, in every open form, that a request is
	 * starting.
	 */
	public void RD3StartRequest()
	{
		for (int k=0; k<StackForm.size(); k++)
		{
			WebForm f = (WebForm)StackForm.get(k);
			for (int i=0; i<f.Frames.length; i++)
			{
				if (f.Frames[i] != null && f.Frames[i].Content != null)
				{
					f.Frames[i].Content.RD3StartRequest();
				}
			}
		}
	}

	public void RD3EndRequest()
	{
		// Iterate over a snapshot, because the frame callbacks below may open or close forms.
		// Forms added during the loop are not visited, and forms removed during it are still
		// visited.
		LinkedList stack = (LinkedList)(StackForm.clone());
		for (int k=0; k<stack.size(); k++)
		{
			WebForm f = (WebForm)stack.get(k);
			for (int i=0; i<f.Frames.length; i++)
			{
				if (f.Frames[i] != null && f.Frames[i].Content != null)
				{
					// The validate flag is set before the frame's own RD3EndRequest runs, and only
					// for panels in the active form or in a docked form. Panels in other forms
					// keep whatever value they already had.
					if (f == ActiveForm() || f.Docked)
					{
						if (f.Frames[i].Content instanceof IDPanel)
							((IDPanel)f.Frames[i].Content).RD3Validate = true;
					}
					f.Frames[i].Content.RD3EndRequest();
				}
			}
		}
		// ConfStack survives the end of a request only while AlertType() is nonzero. It is emptied
		// as soon as a request ends with AlertType() equal to 0.
		if (AlertType() == 0)
			ConfStack.clear();
	}	
	
	public String WelcomeUrl() { return CompOwner != null ? CompOwner.WelcomeUrl() : iWelcomeURL; }
	/**
	 * The shared-setting accessors below all follow this pattern. With an owner, the call is
	 * forwarded, and a chain of owners resolves to the last one. Only the object that actually
	 * stores the value updates its field and raises RD3Change, so a component's own field stays
	 * untouched and can go stale.
	 */
	public void set_WelcomeUrl(String w) { if (CompOwner != null) CompOwner.set_WelcomeUrl(w); else { iWelcomeURL = w; RD3Change(5); } }
	
	public boolean Widget()
	{
		return CompOwner != null ? CompOwner.Widget() : WidgetMode;
	}
	public void set_Widget(boolean widg)
	{
		if (CompOwner != null)
			CompOwner.set_Widget(widg);
		else
		{
			WidgetMode = widg;
			RD3Change(2);
		}
	}
	
	public int AutoCollapseMenu() { return CompOwner != null ? CompOwner.AutoCollapseMenu() : MenuAutoCollapse; }
	/**
	 * Nothing happens when the value is unchanged. A positive value prepares the command sets for
	 * auto-collapse, while zero or a negative value only stores it. CmdObj must already be set.
	 */
	public void set_AutoCollapseMenu(int v) 
	{ 
		if (CompOwner != null)
			CompOwner.set_AutoCollapseMenu(v); 
		else if(v != MenuAutoCollapse)
		{
			MenuAutoCollapse = v;
			if(MenuAutoCollapse > 0)
			{
				// The loop starts at 1, so CmdSets[0] is never prepared here.
				for (int i=1; i<CmdObj.CmdSets.length; i++) 
				{ 
					CmdObj.CmdSets[i].PrepareForAutocollapse(MenuAutoCollapse);
				}
			}
		}
	}
	
	public String LogoffURL() 
	{ 
		if (CompOwner != null) 
			return CompOwner.LogoffURL(); 
		else 
	    	return iLogoffURL; 
	}
	
	public void set_LogoffURL(String logoff) 
	{ 
	    if (CompOwner != null) 
	    	CompOwner.set_LogoffURL(logoff); 
	    else
	    { 
	    	iLogoffURL = logoff; 
	    	RD3Change(15); 
	    }
	}
	public int SideMenuWidth() { return CompOwner != null ? CompOwner.SideMenuWidth() : iSideMenuWidth; }
	public void set_SideMenuWidth(int w) { if (CompOwner != null) CompOwner.set_SideMenuWidth(w); else { iSideMenuWidth = w; RD3Change(17); } }

	public int AccentColor() { return CompOwner != null ? CompOwner.AccentColor() : iAccentColor; }
	public void set_AccentColor(int c) { if (CompOwner != null) CompOwner.set_AccentColor(c); else { iAccentColor = c; RD3Change(18); } }
	public int SecondaryColor() { return CompOwner != null ? CompOwner.SecondaryColor() : iSecondaryColor; }
	public void set_SecondaryColor(int c) { if (CompOwner != null) CompOwner.set_SecondaryColor(c); else { iSecondaryColor = c; RD3Change(21); } }
	public int DangerColor() { return CompOwner != null ? CompOwner.DangerColor() : iDangerColor; }
	public void set_DangerColor(int c) { if (CompOwner != null) CompOwner.set_DangerColor(c); else { iDangerColor = c; RD3Change(22); } }
	public int LightColor() { return CompOwner != null ? CompOwner.LightColor() : iLightColor; }
	public void set_LightColorColor(int c) { if (CompOwner != null) CompOwner.set_LightColorColor(c); else { iLightColor = c; RD3Change(23); } }
	public int DarkColor() { return CompOwner != null ? CompOwner.DarkColor() : iDarkColor; }
	public void set_DarkColor(int c) { if (CompOwner != null) CompOwner.set_DarkColor(c); else { iDarkColor = c; RD3Change(24); } }
	public int BrightColor() { return CompOwner != null ? CompOwner.BrightColor() : iBrightColor; }
	public void set_BrightColor(int c) { if (CompOwner != null) CompOwner.set_BrightColor(c); else { iBrightColor = c; RD3Change(25); } }
	public int VibrantColor() { return CompOwner != null ? CompOwner.VibrantColor() : iVibrantColor; }
	public void set_VibrantColor(int c) { if (CompOwner != null) CompOwner.set_VibrantColor(c); else { iVibrantColor = c; RD3Change(26); } }
	
	public IDVariant RefreshInterval() { return CompOwner != null? CompOwner.RefreshInterval(): iRefreshInterval; }
	/**
	 * The new IDVariant instance is stored as given, and later reads return that same object.
	 */
	public void set_RefreshInterval(IDVariant rf) { if (CompOwner != null) CompOwner.set_RefreshInterval(rf); else { iRefreshInterval = rf; RD3Change(1); } }
	public boolean RefreshUI() { return CompOwner != null? CompOwner.RefreshUI(): iRefreshUI; }
	/**
	 * Unlike the other setters, this one stores the flag without calling RD3Change.
	 */
	public void set_RefreshUI(boolean refresh) { if (CompOwner != null) CompOwner.set_RefreshUI(refresh); else { iRefreshUI = refresh; } }
	
	/**
	 * Adds one "par" child to node. Flags are sent as "1"/"0", numeric settings as decimal
	 * strings, and the M-keys as text resolved through RTCObj. ParamsObj() is called for every
	 * attribute, so each value is read at the moment it is written.
	 */
	public void RD3ServerParams(XMLNode node)
	{
		XMLNode parn;
		parn = node.AddNewElement("par");
		
		parn.SetAttribute("thm",ParamsObj().Theme);
		parn.SetAttribute("sli",ParamsObj().SmartLookupIcon);
		parn.SetAttribute("shd",ParamsObj().ShowDisabledIcons?"1":"0");
		parn.SetAttribute("rai",ParamsObj().RightAlignedIcons?"1":"0");
		parn.SetAttribute("sfi",ParamsObj().ShowFieldImageInValue?"1":"0");
		parn.SetAttribute("sda",ParamsObj().ShowDisabledFieldActivator?"1":"0");
		parn.SetAttribute("tem",Integer.toString(ParamsObj().TooltipErrorMode));
		parn.SetAttribute("frs",ParamsObj().EnableFrameResize?"1":"0");
		parn.SetAttribute("jsu",ParamsObj().UseHTML5Upload?"1":"0");
    	parn.SetAttribute("cpb",ParamsObj().CompletePanelBorders?"1":"0");
       	parn.SetAttribute("uzn",ParamsObj().UseZones ? "1" : "0");
       	parn.SetAttribute("brt",Integer.toString(ParamsObj().BorderType));
        parn.SetAttribute("ued",ParamsObj().UseIDEditor ? "1" : "0");
        parn.SetAttribute("ent",ParamsObj().EnterChangeFocus ? "1" : "0");
        parn.SetAttribute("ars",ParamsObj().PanelFixActiveRowWhenScrolled ? "1" : "0");
        parn.SetAttribute("pls",ParamsObj().PanelsLikeSearch ? "1" : "0");
        parn.SetAttribute("plm",Integer.toString(ParamsObj().PanelsLikeMode));
        parn.SetAttribute("gtp",Integer.toString(ParamsObj().GlobalToolbarPosition));
       	// Concatenating with "" turns a null mask into the text "null" rather than throwing.
       	parn.SetAttribute("cmk",""+ParamsObj().DefaultCurrencyMask);
       	parn.SetAttribute("dmk",""+ParamsObj().DefaultDateMask);
       	parn.SetAttribute("tmk",""+ParamsObj().DefaultTimeMask);
       	parn.SetAttribute("fmk",""+ParamsObj().DefaultFloatMask);
       	
		// Keep the M-numbers stable, because each key is tied to its id. Some keys share an id and
		// therefore always carry the same text: M062 with M003, M055 with M029, and M056 with
		// M030.
		parn.SetAttribute("M001",RTCObj.GetConst("9320F18C-116E-4788-9D72-408754B7414D","Aggiorna la visualizzazione",false));
		parn.SetAttribute("M002",RTCObj.GetConst("B9659CF1-1CF2-43f1-A8B8-BC093C796877","I criteri di ricerca sono stati azzerati",false));
		parn.SetAttribute("M003",RTCObj.GetConst("40309EDE-81DD-407F-8F25-B9C39B01055F","Torna all'applicazione",false));
		parn.SetAttribute("M004",RTCObj.GetConst("A61E8784-7812-44E2-9001-937ED881302F","E' necessario inserire un valore",false));
		parn.SetAttribute("M005",RTCObj.GetConst("E98B1F3C-C3D2-4202-8AE6-539A2CF24551","Cancella Documento",false));
		parn.SetAttribute("M006",RTCObj.GetConst("169C7BE9-A5B4-40E7-AE1B-92B4FE344A5A","Carica Documento",false));
		parn.SetAttribute("M007",RTCObj.GetConst("78F371EA-E7F4-4F30-A3F0-6F7E6924F157","Chiude la videata",false));
		parn.SetAttribute("M008",RTCObj.GetConst("2E8B0CC4-B9E8-4579-906D-8A4E9109CF32","Chiude la videata",false));
		parn.SetAttribute("M009",RTCObj.GetConst("38ABB688-409C-43A8-BA9F-1ECACD08D957","Chiude l'applicazione",false));
		parn.SetAttribute("M010",RTCObj.GetConst("22771A06-0BFD-49B4-B853-FB17DD9E85D7","Chiudi Tutto",false));
		parn.SetAttribute("M011",RTCObj.GetConst("677C7F88-80DD-4483-9003-1268B5852F5C","Gestisci Allegati",false));
		parn.SetAttribute("M012",RTCObj.GetConst("ADCA4013-3CA1-4D6A-AB95-FEFE161F1CA2","Gestisci Commenti",false));
		parn.SetAttribute("M013",RTCObj.GetConst("8B4A3A38-94D6-4FB0-AC8C-E954025FFE75","Confermi la cancellazione?",false));
		parn.SetAttribute("M014",RTCObj.GetConst("CD813F50-12CE-4DDF-AFC1-30B5EB8D85A7","Conferma la scelta",false));
		parn.SetAttribute("M015",RTCObj.GetConst("F4DD1CE8-BF24-43AF-9753-1302DFDFE68E","Crea un file PDF per la stampa",false));
		parn.SetAttribute("M016",RTCObj.GetConst("58BF840D-5DA5-4667-B34C-403F3BE24CA0","Confermi?",false));
		parn.SetAttribute("M017",RTCObj.GetConst("AAE29D7E-7545-4115-9945-5CD74D125325","Stampa il report",false));
		parn.SetAttribute("M018",RTCObj.GetConst("B1AC743E-369F-4F50-A80C-F0ABE2850DDF","Click per aprire il documento (|1)",false));
		parn.SetAttribute("M019",RTCObj.GetConst("BAA77E7E-38E7-44C5-A3DD-243896EA653E","Scegli un documento da caricare (max dim. |1):",false));
		parn.SetAttribute("M020",RTCObj.GetConst("EDBD7ED0-0DA7-4877-968F-04F500C68009","Mostra il men\u00f9",false));
		parn.SetAttribute("M021",RTCObj.GetConst("07F7A1CE-D5F3-415C-B18B-221D2A53B11B","Mostra il riquadro",false));
		parn.SetAttribute("M022",RTCObj.GetConst("673FEFC1-2B3E-4FAA-A203-2AE4A0BFF4EA","Nasconde il men\u00f9",false));
		parn.SetAttribute("M023",RTCObj.GetConst("F947D8CD-BBBB-408A-8BCD-F8FE88172649","Nasconde il riquadro",false));
		parn.SetAttribute("M024",RTCObj.GetConst("44F06A32-2D4F-41F5-805A-151C0C38BF1E","Pagina |1 di |2",false));
		parn.SetAttribute("M025",RTCObj.GetConst("6980AD68-ED7B-4072-AA7B-0D6E0601E0D3","Pagina precedente",false));
		parn.SetAttribute("M026",RTCObj.GetConst("3948B6AB-6CC2-487B-BFC7-43E3703F8409","Pagina precedente",false));
		parn.SetAttribute("M027",RTCObj.GetConst("1E96B37D-935E-490B-9D33-BB8644B53528","Pagina successiva",false));
		parn.SetAttribute("M028",RTCObj.GetConst("3B623495-689F-4581-B23B-EA5DE94FDC90","Pagina successiva",false));
		parn.SetAttribute("M029",RTCObj.GetConst("156D9D40-97F9-461C-B8E5-347E75C471FB","Riga |1",false));
		parn.SetAttribute("M030",RTCObj.GetConst("A681B53C-BE95-4FEC-8BBE-99A4C3C27576","Riga |1 di |2",false));
		parn.SetAttribute("M031",RTCObj.GetConst("6ABFFB5D-2E2C-40EF-AD39-9FADA6B96563","Nuova Riga",false));
		parn.SetAttribute("M032",RTCObj.GetConst("B04012F8-21CC-45C3-9879-B32D52AF4061","Inserisci criteri di ricerca",false));
		parn.SetAttribute("M033",RTCObj.GetConst("C3123089-8533-472D-91BC-F394F71B4FEF","DATI MODIFICATI",false));
		parn.SetAttribute("M034",RTCObj.GetConst("198FC43B-3EFC-4326-9E28-3077DD5C4107","Annulla le modifiche",false));
		parn.SetAttribute("M035",RTCObj.GetConst("27745E44-6434-4FD9-97FD-8A38D1B51D57","Cerca i dati tramite i criteri di ricerca",false));
		parn.SetAttribute("M036",RTCObj.GetConst("3C3FA079-82BB-4F79-8352-A38E00BE0E4C","Cancella la riga selezionata",false));
		parn.SetAttribute("M037",RTCObj.GetConst("7A5319D1-4527-4248-8274-938516E162A0","Deseleziona tutte le righe",false));
		parn.SetAttribute("M038",RTCObj.GetConst("CABC5476-EF69-4F9D-AC4A-11B26625A963","Duplica la riga",false));
		parn.SetAttribute("M039",RTCObj.GetConst("2652029A-73A8-4CB0-BF89-3D0820FEF165","Visualizza la lista o il dettaglio",false));
		parn.SetAttribute("M040",RTCObj.GetConst("894F3A97-E470-4524-AC63-6761FF30FEC8","Vai ad una riga vuota per inserire un nuovo dato",false));
		parn.SetAttribute("M041",RTCObj.GetConst("47E3DDC3-8074-42FD-9388-5227AF374A5D","Blocca i dati",false));
		parn.SetAttribute("M042",RTCObj.GetConst("25B0C66D-51F0-44BB-9B3E-B5C4604D4D0A","Mostra i checkbox per la selezione multipla delle righe",false));
		parn.SetAttribute("M043",RTCObj.GetConst("0396E047-4630-4059-B451-DE792393929F","Mostra i bottoni per la selezione delle righe",false));
		parn.SetAttribute("M044",RTCObj.GetConst("BF8E9457-11AB-4EAA-889E-9477F2380097","Ricarica i dati dal database",false));
		parn.SetAttribute("M045",RTCObj.GetConst("59DD9DD1-1E4E-47DF-B2B2-61A28E85D98F","Seleziona tutte le righe",false));
		parn.SetAttribute("M046",RTCObj.GetConst("B5D47A63-66DA-49F6-BF37-0D5762173EDE","Trova i dati nel database",false));
		parn.SetAttribute("M047",RTCObj.GetConst("CC63539D-2E1F-46CB-AEF9-F1DD14EEFDBA","Permetti di modificare i dati",false));
		parn.SetAttribute("M048",RTCObj.GetConst("2769ADE5-2860-4F74-907C-57F84D893EAE","Registra le modifiche",false));
		parn.SetAttribute("M049",RTCObj.GetConst("E86FAD7D-D471-4BAB-A551-B7D348CF8F20","Vai alla fine",false));
		parn.SetAttribute("M050",RTCObj.GetConst("45ED1144-48EE-4B32-852C-91FCCDF88930","Vai alla fine",false));
		parn.SetAttribute("M051",RTCObj.GetConst("E94579CB-4078-4A7d-803F-55E270FCACCD","Vai all'inizio",false));
		parn.SetAttribute("M052",RTCObj.GetConst("146D7307-76B5-4252-A762-B9CBF88F7C57","Vai all'inizio",false));
		parn.SetAttribute("M053",RTCObj.GetConst("BCEBD1D9-23E1-4087-9AE0-1FBE3143E84C","Videate Aperte",false));
		parn.SetAttribute("M054",RTCObj.GetConst("FAD9E562-D3CF-41C4-A548-F06997EC3C4A","Visualizza Documento",false));
		parn.SetAttribute("M055",RTCObj.GetConst("156D9D40-97F9-461C-B8E5-347E75C471FB","Riga |1",false));
		parn.SetAttribute("M056",RTCObj.GetConst("A681B53C-BE95-4FEC-8BBE-99A4C3C27576","Riga |1 di |2",false));
		parn.SetAttribute("M057",RTCObj.GetConst("58C9F7B6-E6E6-4BAB-B184-2D0C18569BF8","Esporta i dati in Excel",false));
		parn.SetAttribute("M058",RTCObj.GetConst("0D21AD28-8DEB-47F5-B216-CF09387064EE","Errore:",false));
		parn.SetAttribute("M059",RTCObj.GetConst("664A0C65-7966-4B99-9A34-197D66E43498","Effetti:",false));
		parn.SetAttribute("M060",RTCObj.GetConst("6DB549C8-7FD6-4079-B725-96F50670CA0D","Cosa fare:",false));
		parn.SetAttribute("M061",RTCObj.GetConst("81CAF4C5-9473-4217-A80D-3A65F53692D7","Causa:",false));
		parn.SetAttribute("M062",RTCObj.GetConst("40309EDE-81DD-407F-8F25-B9C39B01055F","Torna all'applicazione",false));
		parn.SetAttribute("M063",RTCObj.GetConst("43A079DF-1B3F-4A4C-A5EB-C82B52ABD31A","Attendere prego...",false));
		
		parn.SetAttribute("M064",RTCObj.GetConst("25FDAC1D-F960-45F2-883E-2076D96D2715","Mostra/Nasconde i raggruppamenti",false));
		parn.SetAttribute("M065",RTCObj.GetConst("8D797BA1-E282-44a2-BD8B-586378B96186","Mostra i comandi per la selezione delle righe",false));
	}

		//images to be preloaded 
	
	//Renders the images to be preloaded (names starting with '-' are loaded in the background)
	//If flDesktop is true streams the desktop file with the background images, then renders the other images inline or through an iframe (old IE)
	//If flDesktop is false renders the other images as data urls, or as an MHTML document for old IE
	public void RenderAllImages(boolean flDesktop)
	{
		try
		{
			//read all images to be preloaded
			LinkedList Images=new LinkedList();
			// Work on a copy so the fixed lists added below never end up in PrelImgs.
			Images.addAll(PrelImgs);
			if(IsMobile())		//Mobile
			{
				// Ionic loads only its app icon beyond PrelImgs.
				if(IsIonic())
					Images.add("-images/appiconm.png");		//load the app icon on mobile
				else
				{
					Images.add("-images/detail.png");
					Images.add("-images/detailw.png");
					Images.add("-images/soter.gif");
					Images.add("-images/sotwa.gif");
					Images.add("-images/ajload.gif");
					Images.add("images/cancel.png");
					Images.add("images/delete.png");
					Images.add("images/lock.png");
					Images.add("images/mno.png");
					Images.add("images/myes.png");
					Images.add("images/new.png");
					Images.add("images/refresh.png");
					Images.add("images/search.png");
					Images.add("images/sortdn.png");
					Images.add("images/sortno.png");
					Images.add("images/sortup.png");
					Images.add("images/update.png");
					Images.add("-images/appiconm.png");
					Images.add("images/attach.png");
					Images.add("images/blob.gif");
					Images.add("-images/chk0.png");
					Images.add("-images/chk1.png");
					Images.add("images/info_16.png");
					Images.add("images/info_24.png");
					Images.add("images/mulsel.png");
					if(ParamsObj().Theme.compareToIgnoreCase("mobile")==0)
					{
						Images.add("-images/noform.png");
						Images.add("-images/notback.jpg");
					}
					Images.add("images/stop_16.png");
					Images.add("images/stop_24.png");
					Images.add("-images/tabsel.png");
					Images.add("-images/tabunsel.png");
					Images.add("images/warn_16.png");
					Images.add("images/warn_24.png");		
					if(ParamsObj().Theme.compareToIgnoreCase("mobile7")==0)
					{
						Images.add("images/cancel-i.png");
						Images.add("images/delete-i.png");
						Images.add("images/lock-i.png");
						Images.add("images/mno-i.png");
						Images.add("images/myes-i.png");
						Images.add("images/new-i.png");
						Images.add("images/refresh-i.png");
						Images.add("images/update-i.png");
						Images.add("images/attach-i.png");
						Images.add("images/mulsel-i.png");
						Images.add("-images/tabsel-i.png");
						Images.add("-images/tabunsel-i.png");
						Images.add("images/appiconie.png");		//load the app icon of the mobile7 theme
					}
					else if(ParamsObj().Theme.compareToIgnoreCase("quadro")==0)		//load extra images on mobile quadro
					{
						Images.add("-images/appicons.png");
						Images.add("-images/backbtn.png");
					}
				}
			}
			else		//Desktop or bootstrap
			{
				// Bootstrap adds nothing, so only PrelImgs are preloaded.
				if(!IsBootstrap())		//Not bootstrap
				{
					if(ParamsObj().Theme.compareToIgnoreCase("zen")!=0)		//not on zen theme
					{
						Images.add("-images/applhdr.gif");
						Images.add("-images/cmdslev1bg.gif");
						Images.add("-images/cmdslev1bg_hl.gif");
						Images.add("-images/flitembg.gif");
						Images.add("-images/flselitembg.gif");
						Images.add("-images/msgbg.gif");
						Images.add("-images/frmcaptionbg.gif");
						Images.add("-images/btnhover.gif");
						Images.add("-images/btnhover_sm.gif");
						Images.add("-images/btndown.gif");
						Images.add("-images/btndown_sm.gif");
						Images.add("-images/btn_bk.gif");
						Images.add("-images/pancapbg.gif");
						Images.add("-images/prgbarbg.gif");
						Images.add("-images/prgbarfx.gif");
						Images.add("-images/wbottom.gif");
						Images.add("-images/wright.gif");
						Images.add("-images/wleft.gif");
						Images.add("-images/wtop.gif");
						Images.add("-images/tabbg.gif");
						Images.add("-images/wbl.gif");
						Images.add("-images/wbr.gif");
						Images.add("-images/wtl.gif");
						Images.add("-images/wtr.gif");
						Images.add("-images/clall-bg.gif");
						Images.add("-images/noflrd3.gif");
						Images.add("-images/captionbg17.gif");
						Images.add("-images/captionmodbg.gif");
						Images.add("-images/dlgbgl.gif");
						Images.add("-images/selflrd3.gif");
					}
					Images.add("-images/captionbg.gif");		//these images are loaded on every theme
					Images.add("-images/scrdx.gif");		
					Images.add("-images/scrsx.gif");
					Images.add("-images/btn.gif");
					Images.add("-images/btn_sm.gif");
					Images.add("-images/soter.gif");
					Images.add("-images/sotwa.gif");
					Images.add("-images/scrdn.gif");
					Images.add("-images/scrup.gif");
					Images.add("-images/t.gif");
					Images.add("-images/blob.gif");
					Images.add("-images/find_sm.gif");
					Images.add("-images/cancel_sm.gif");
					Images.add("-images/lock_sm.gif");
					Images.add("-images/update_sm.gif");
					Images.add("-images/myes_sm.gif");
					Images.add("-images/unlk_sm.gif");
					Images.add("-images/tooltip_error.gif");
					Images.add("-images/tooltip_info.gif");
					Images.add("-images/tooltip_warning.gif");
					if(MenuType==4)
					{
						Images.add("-images/start.gif");
						Images.add("-images/tbfl.gif");
					}
					Images.add("images/empty.gif");
					Images.add("images/ajload.gif");
					Images.add("images/help.gif");
					Images.add("images/menusep.gif");
					Images.add("images/sfmenu.gif");
					Images.add("images/nofl.gif");
					Images.add("images/trfl.gif");
					Images.add("images/clall.gif");
					Images.add("images/sfcap.gif");
					Images.add("images/closef.gif");
					Images.add("images/hidemenu.gif");
					Images.add("images/showmenu.gif");
					Images.add("images/errpg.gif");
					Images.add("images/errbk.gif");
					Images.add("images/flitembg_hl.gif");
					Images.add("images/openedslev1.gif");
					Images.add("images/closedslev1.gif");
					Images.add("images/openedslev2.gif");
					Images.add("images/closedslev2.gif");
					Images.add("images/openedslev3.gif");
					Images.add("images/closedslev3.gif");
					Images.add("images/cmdmlev2.gif");
					Images.add("images/cmdmlev3.gif");
					Images.add("images/cmdmlev4.gif");
					Images.add("images/cmdmlev2end.gif");
					Images.add("images/cmdmlev3end.gif");
					Images.add("images/cmdmlev4end.gif");
					Images.add("images/dlg_warn.gif");
					Images.add("images/dlg_ask.gif");
					Images.add("images/dlg_input.gif");
					Images.add("images/opened.gif");
					Images.add("images/closed.gif");
					Images.add("images/phr.gif");
					Images.add("images/closex.gif");
					Images.add("images/mno.gif");
					Images.add("images/myes.gif");
					Images.add("images/refresh.gif");
					Images.add("images/refresh_sm.gif");
					Images.add("images/bottom.gif");
					Images.add("images/bottom_sm.gif");
					Images.add("images/top.gif");
					Images.add("images/top_sm.gif");
					Images.add("images/next.gif");
					Images.add("images/next_sm.gif");
					Images.add("images/prev.gif");
					Images.add("images/prev_sm.gif");
					Images.add("images/sortno.gif");
					Images.add("images/sortdn.gif");
					Images.add("images/sortup.gif");
					Images.add("images/cancel.gif");
					Images.add("images/cancel_sm.gif");
					Images.add("images/delete.gif");
					Images.add("images/delete_sm.gif");
					Images.add("images/delbl.gif");
					Images.add("images/dupl.gif");
					Images.add("images/dupl_sm.gif");
					Images.add("images/find.gif");
					Images.add("images/find_sm.gif");
					Images.add("images/find_sprite.gif");
					Images.add("images/list.gif");
					Images.add("images/list_sm.gif");
					Images.add("images/listf.gif");
					Images.add("images/listf_sm.gif");
					Images.add("images/new.gif");
					Images.add("images/new_sm.gif");
					Images.add("images/search.gif");
					Images.add("images/search_sm.gif");
					Images.add("images/update.gif");
					Images.add("images/update_sm.gif");
					Images.add("images/pgleft.gif");
					Images.add("images/pgright.gif");
					Images.add("images/upload.gif");
					Images.add("images/upload_sprite.gif");
					Images.add("images/zoom.gif");
					Images.add("images/tnf.gif");	
					Images.add("images/tpf.gif");
					Images.add("images/tmf.gif");
					Images.add("images/tml.gif");
					Images.add("images/tnl.gif");
					Images.add("images/tpl.gif");
					Images.add("images/tp.gif");
					Images.add("images/tn.gif");
					Images.add("images/tm.gif");
					Images.add("images/tmfl.gif");
					Images.add("images/nn.gif");
					Images.add("images/rs.gif");
					Images.add("images/rsm.gif");
					Images.add("images/rse.gif");
					Images.add("images/print.gif");
					Images.add("images/print_sm.gif");
					Images.add("images/csv.gif");
					Images.add("images/csv_sm.gif");
					Images.add("images/clip.gif");
					Images.add("images/clip_sm.gif");
					Images.add("images/error.gif");
					Images.add("images/expand.gif");
					Images.add("images/expand_sm.gif");
					Images.add("images/collapse.gif");
					Images.add("images/collapse_sm.gif");
					Images.add("images/unlk.gif");
					Images.add("images/unlk_sm.gif");
					Images.add("images/lock.gif");
					Images.add("images/lock_sm.gif");
					Images.add("images/qbef.gif");
					Images.add("images/mstop.gif");
					Images.add("images/mstop_sm.gif");
					Images.add("images/mwarn.gif");
					Images.add("images/mwarn_sm.gif");
					Images.add("images/minfo.gif");
					Images.add("images/minfo_sm.gif");
					Images.add("images/bug.gif");
					Images.add("images/dtthelp.gif");
					Images.add("images/prgbar.gif");
					Images.add("images/prgbar1.gif");
					Images.add("images/prgbar2.gif");
					Images.add("images/aeco.gif");
					Images.add("images/adco.gif");
					Images.add("images/aelo.gif");
					Images.add("images/adlo.gif");
					Images.add("images/aeda.gif");
					Images.add("images/adda.gif");
					Images.add("images/inde.gif");
					Images.add("images/pansel.gif");
					Images.add("images/pansel0.gif");
					Images.add("images/pansel1.gif");
					Images.add("images/ppl.gif");
					Images.add("images/ppr.gif");
					Images.add("images/fmax.gif");
					Images.add("images/fmin.gif");
					Images.add("images/fnor.gif");
					Images.add("images/sep.gif");
					Images.add("images/trnload.gif");
					Images.add("images/tsubmit.gif");
					Images.add("images/grxp.gif");
					Images.add("images/grcl.gif");
					Images.add("images/grpdis.gif");
					Images.add("images/grpdis_sm.gif");
					Images.add("images/grpen.gif");
					Images.add("images/grpen_sm.gif");
				}
			}
			// The IE7 path is taken for browser class 0 or 1 with IEVer below 800, e.g. IEVer 700
			// qualifies and 800 does not.
			boolean IsIE7=((BrowserClass==0||BrowserClass==1)&&IEVer<800);		//IE below version 8
			if(flDesktop)		//DESKTOP FILE
			{
				StreamFile(RealPath+"/Desktop_sm.htm");		//get the file
				// The div is placed off-screen and hidden, so the browser fetches the images
				// without showing them.
				WriteStr("  <div id=\"BckImgList\" style=\"position:absolute;top:9999px;visibility:hidden\">\n");
				for(int i=0; i<Images.size(); i++)		//for every image filename
				{
					String FN=(String)Images.get(i);
				    if(FN.length()==0) continue;		//skip empty names
					if(FN.charAt(0)=='-')		//background images only, written without the leading '-'
						WriteStr("    <img src=\""+FN.substring(1)+"\">\n");
				}
				WriteStr("  </div>\n");
	            if(IsIE7)
	            {
	            	// Old IE fetches the non-background images through a separate iframe request,
	            	// not inline.
	            	WriteStr("  <iframe id=\"ImgFrm\" src=\"?WCI=RD3&WCE=IMG\" style=\"position:absolute;top:9999px;visibility:hidden\">\n");
					WriteStr("    <p>Your browser does not support iframes.</p>\n");
					WriteStr("  </iframe>\n");
					WriteStr("  </body>\n");
					WriteStr("</html>");
	            }
	            else RenderAllImages(false);		//preload all the others
				Response.setHeader("Cache-Control","no-cache");
				return;
			}

			//IMAGE PRELOAD
            if(IsIE7)
            {
            	// Old IE may cache this page for 15000 ms, i.e. 15 seconds.
            	Response.setHeader("Cache-Control","public");		//let old IE cache the page
				Response.setDateHeader("Expires",System.currentTimeMillis()+15000);
            }
			String BaseAddress=Request.getScheme()+"://"+Request.getServerName()+":"+Request.getServerPort();
			String RawUrl=Request.getRequestURI();
			// ApplicationPath is the request URI with the servlet path cut off its end, e.g.
			// "/app/rd" with servlet path "/rd" gives "/app". It works by length only, so the
			// servlet path must be the URI's suffix.
			String ApplicationPath=RawUrl.substring(0,RawUrl.length()-Request.getServletPath().length());
			StringBuffer sDesk=new StringBuffer();
			if(IsIE7)
			{
				sDesk.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n");
				sDesk.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
				sDesk.append("<body>\n");
			}
			sDesk.append("  <div id=\"ImgList\" style=\"position:absolute;top:9999px;visibility:hidden\">\n");
			for(int i=0; i<Images.size(); i++)		//for every file
			{
				String FN=(String)Images.get(i);
				if(FN.length()==0) continue;		//skip empty names
				// Background images were already listed by the desktop file, so only the others
				// are inlined here.
				if(FN.charAt(0)!='-')		//only images not loaded in the background
				{
					String FileName = RealPath+"/"+FN;
					// Images whose file is missing are skipped without notice.
					if(!new File(FileName).exists()) continue;		//no file
					if(IsIE7)
						sDesk.append("<img id=\""+FN+"\" src=\"" + BaseAddress + ApplicationPath + "/" + URLEncoder.encode(FN).replaceAll("%2F","/") + "\">\n");		//mhtml use url links
					else
					{
						sDesk.append("    <img id=\""+FN+"\" src=\"data:image/gif;base64,");
						FileInputStream in = new FileInputStream(FileName);	// Read image file
						BufferedInputStream bs=new BufferedInputStream(in);
						byte[]data=new byte[bs.available()];
						bs.read(data, 0, data.length);
						in.close();
						sDesk.append(new String(Base64.encode(data)));
						sDesk.append("\">\n");
					}
				}
			}
			sDesk.append("  </div>\n");
			sDesk.append("  </body>\n</html>");
			StringBuffer resp=new StringBuffer();
			// Over https, old IE gets the plain HTML with url links, not the MHTML wrapper.
			if(IsIE7&&!Request.getScheme().equals("https"))		//only send an MHTML file if we are not in https
			{
				Response.setContentType("message/rfc822");
				resp.append("From: <Saved by Sample Vendor>\n");
				resp.append("Subject: Desktop\n");
				resp.append("Date: Tue, 01 Mar 2009 12:00:00 +0100\n");
				resp.append("MIME-Version: 1.0\n");
				resp.append("Content-Type: multipart/related;\n");
				resp.append("  type=\"text/html\";\n");
				// Every part below must start with "--" followed by this boundary, and the last
				// line adds a trailing "--". The boundary text must match in all of them.
				resp.append("  boundary=\"----=_NextPart_000_0000_01C9A727.206DA6F0\"\n\n");
				resp.append("This is a multi-part message in MIME format.\n\n");
				resp.append("------=_NextPart_000_0000_01C9A727.206DA6F0\n");
				resp.append("Content-Type: text/html;\n");
				resp.append("  charset=\"utf-8\"\n");
				resp.append("Content-Transfer-Encoding: base64\n");
				resp.append("Content-Location: "+BaseAddress+RawUrl+"\n\n");
				resp.append(new String(Base64.encode(sDesk.toString().getBytes())));
				resp.append("\n\n");
				for(int i=0; i<Images.size(); i++)		//for every image
				{
					String FN=(String)Images.get(i);
					if(FN.length()==0) continue;		//skip empty names
					// These parts cover the same images as the HTML part: non-background and
					// present on disk.
					if(FN.charAt(0)=='-')	continue; 	//skip images loaded in the background
					if(!new File(RealPath+"/"+FN).exists()) continue;		//no file
	                resp.append( "------=_NextPart_000_0000_01C9A727.206DA6F0\n");
	                resp.append( "Content-Type: image/gif\n");
	                resp.append( "Content-Transfer-Encoding: base64\n");
	                resp.append( "Content-Location: "+BaseAddress+ApplicationPath+"/"+URLEncoder.encode(FN).replaceAll("%2F","/")+"\n\n");
					FileInputStream in = new FileInputStream(RealPath+"/"+FN);	// Read image file
					BufferedInputStream bs=new BufferedInputStream(in);
					byte[]data=new byte[bs.available()];
					bs.read(data, 0, data.length);
					in.close();
					resp.append(new String(Base64.encode(data)));
					resp.append("\n\n");
				}
	            resp.append("------=_NextPart_000_0000_01C9A727.206DA6F0--\n");
			}
			else resp.append(sDesk.toString());
			//Check if the file is not changed
			byte[]buffer3=resp.toString().getBytes();
			// The ETag covers the whole generated body, so any change to the image list or file
			// contents yields a new tag.
			String et=CalculateETag(buffer3);
			// Last-Modified always comes from Desktop_sm.htm, even when only images are rendered.
			Response.setDateHeader("Last-Modified", new File(RealPath+"/Desktop_sm.htm").lastModified());
			String oldEtag=Request.getHeader("If-None-Match");
			// The match ignores case. On a match only 304 is sent, with no ETag header and no
			// body.
			if(oldEtag!=null&&et.compareToIgnoreCase(oldEtag)==0)
				Response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);		//send not changed
			else		//send full
			{
				Response.setHeader("ETag", et);
				WriteStr(new String(buffer3));
			}
		}
		catch (Exception e)
		{
			// Exceptions, including those rethrown by StreamFile, are logged and not propagated,
			// so the response may be incomplete.
			DTTObj.AddException("","MainFrm.RenderAllImages","Exception while rendering all images",e);
		}
	}

	public void AddToPreload(String ImgPath, boolean ForBackGround)
	{
		// Without a Request, e.g. after the session is restored, no size check is done and
		// ForBackGround is kept as passed.
		if(!ForBackGround&&Request!=null)
			try
			{
				int brw=BrowserInfo();
				int brw_ver=BrowserInfo(true);
				// Precedence reads as (IE and version 8) or any browser class above 1. IE below 8
				// never has images moved to the background here.
				if(brw==1&&brw_ver==8||brw>1)		//on IE8 and other browsers if the file size > 24k load it in background
				{
					// A missing file has length 0, so it stays in the foreground.
					int fsize=(int)(new File(RealPath+File.separator+ImgPath).length());
					// 24*1024 = 24576 bytes. The logged size is whole KB rounded down, e.g. 30000
					// bytes is logged as 29.
					if(fsize>24*1024)
					{
						ForBackGround=true;
						DTTObj.AddMsg(2,"",119,"MainFrm.AddToPreload","Image "+ImgPath+" has been added ForBackground because its size ("+fsize/1024+" KB) exceedes 24KB");
					}
				}
			}
			catch(Exception ex){}		//errors are ignored
		// Background entries are stored with a leading '-', which RenderAllImages strips when
		// writing the src.
		PrelImgs.add((ForBackGround?"-":"")+ImgPath);		//concats '-' if to be loaded in the background
	}


	//Streams a file replacing its ## markers
	public void StreamFile(String FileName) throws RuntimeException
	{
		try (BufferedReader sr=new BufferedReader(new FileReader(FileName)))
		{
			String line;
			while((line=sr.readLine())!=null)		//read a file line by line
			{
				int p;
				if((p=line.indexOf("##"))!=-1)		//if there is a ## marker
				{
					// Only the first marker on a line is examined. StrReplace then replaces every
					// copy of that marker on the line, but other markers on that line stay.
					String mname = line.substring(p,line.indexOf("##",p+2)+2);
					//Replace variables, but only useful ones
					switch(mname)
					{
						case "##SERVICEWORKER##":
						{
							line=StrReplace(line,mname,RD3UseManifest?"true":"false");
							break;
						}
						case "##INITAPP##":
						{
							if(ParamsObj().UseFluid)
								line=StrReplace(line,mname,"Client.initFluid("+(ParamsObj().UseRD4?"true":"false")+")"); 
							else
								line=StrReplace(line,mname,"InitRD"+(ParamsObj().UseRD4?"4":"3")+"()"); 
							break;
						}
						case "##LOADCOMP##":
						{
							line=StrReplace(line,mname,RTCObj.GetConst("A969B933-E562-4106-A2FC-7ACF0F5ACC73","Caricamento componenti..."));
							break;
						}
						case "##STARTAPP##":
						{
							line=StrReplace(line,mname,RTCObj.GetConst("AC242281-5AD7-429b-8ABD-09066BF18073","Avvio applicazione..."));
							break;
						}
						case "##APPLANGUAGE##":
						{
							line=StrReplace(line,mname,GetAppLanguage());
							break;
						}
						case "##ACCENTCOLOR##":
						{
							// The low byte is red and the high byte is blue. The default 0xC28100
							// gives "rgb(0, 129, 194)".
							String acc="rgb("+(iAccentColor&0xff)+", "+((iAccentColor&0xff00)>>8)+", "+((iAccentColor&0xff0000)>>16)+")";
							line=StrReplace(line,mname,acc);
							break;
						}
						case "##IONDARKMODE##":
						{
							line=StrReplace(line,mname,ParamsObj().IonicDarkMode);
							break;
						}
						case "##EMULATEIE##":
						{
							// IE below 10, or any browser when RD3 is off, gets IE7 emulation.
							if((BrowserInfo(false)==1&&BrowserInfo(true)<10)||!ParamsObj().UseRD3)		//emulate IE7 for IE < 10 and when not using RD3
								line=StrReplace(line,mname,"<meta http-equiv='X-UA-Compatible' content='IE=EmulateIE7' />");
							else
								line=StrReplace(line,mname,"<meta http-equiv='X-UA-Compatible' content='IE=Edge,chrome=1' />");		//use latest mode
							break;
						}
					}
				}
				WriteStr(line);
				// Every line, including the last one, ends with the platform line separator.
				WriteStr(System.getProperty("line.separator"));
			}
		}		
		catch(Exception e)
		{
			// Any read or marker failure reaches the caller as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	//String replace helper function
	private static String StrReplace(String strin,String strsearch,String strreplace)
	{
		StringBuffer result=new StringBuffer(strin);
		int pos=0;
		while(true)
		{
			// strsearch must not be empty. Each pass resumes after the inserted text, so a
			// replacement that contains the search string is not scanned again.
			pos=result.indexOf(strsearch,pos);
			if(pos<0) break;
			result.delete(pos,pos+strsearch.length());
			result.insert(pos,strreplace);
			pos+=strreplace.length();
		}
		return result.toString();
	}


	public void IWStream_UserEvent(String EventName)
	{
		if (FileToSend.length() == 0)	{
			DTTObj.AddMsg(1, "", 610, "MainFrm.IWStream", "Empty file name");
			return;
			}
		
		java.io.File f = new java.io.File(FileToSend);
		if (f.exists())	{
			try	{
				DTTObj.SetRequestName("Open Document", "Open Document", 10);
				DTTObj.AddMsg(3, "", 655, "MainFrm.IWStream", "Open document request detected");
				Response.setHeader("Cache-Control", "private");
				String FileName = f.getName();
				String Extension = "";
				int dotPos = FileName.lastIndexOf('.');
				if (dotPos > -1)
					Extension = FileName.substring(dotPos+1);
			
				String MimeType = "";
				// Used only as a logged parameter. A 1024-byte file gives "1024.0".
				String Size = Double.toString(f.length());
				if (Extension.length() > 0)	{
					MimeType = GetMimeType(Extension);
					if (MimeType.length() > 0)
						Response.setContentType(MimeType);
					}

				// Archives and explicit attachments are downloaded, anything else is shown inline
				if ((";ZIP;RAR;BIN;".indexOf(";" + Extension.toUpperCase() + ";") > -1) || SaveAttachment)	{
					if (FileName.length() == 0)	
						FileName = "document" + ((Extension.length() > 0) ? "." + Extension : "");
					Response.setHeader("Content-Disposition", "attachment;filename=\"" + FileName + "\"");
					}
				else
					Response.setHeader("Content-Disposition", "inline;filename=\"" + FileName + "\"");

				DTTObj.AddMsg(3, "", 657, "MainFrm.IWStream", "About to download blob");
				DTTObj.AddParameter("", "", "File Name", new IDVariant(FileName));
				DTTObj.AddParameter("", "", "Mime Type", new IDVariant(MimeType));
				DTTObj.AddParameter("", "", "Size", new IDVariant(Size));

				java.io.BufferedInputStream bs = new java.io.BufferedInputStream(new java.io.FileInputStream(f.getAbsolutePath()));

				Response.setContentLength(bs.available());
				try	{
					// The buffer is sized to the whole file so the response is not flushed part
					// way. The container may refuse this once output has started, so the failure
					// is ignored.
					Response.setBufferSize(bs.available());	
					}
				catch (Exception x)
					{}

				byte[] buf = new byte[4096];
				int len;
				try (bs)	{
					while ((len = bs.read(buf, 0, buf.length)) != -1)	{
						OutStr.write(buf, 0, len);
						}
					}
				
				// The file is deleted, and SaveAttachment reset, only after the whole file was
				// written. On an exception both stay as they were.
				if (DeleteAfterDownload)
					f.delete();
				
				SaveAttachment = false;
				}
			catch (Exception e)	{
				DTTObj.AddMsg(1, "", 600, "MainFrm.IWStream", "Error sending file " + f.getAbsolutePath() + " in streaming: " + e);
				}
			}
		else
			DTTObj.AddMsg(1, "", 610, "MainFrm.IWStream", "File \"" + f.getAbsolutePath() + "\" not found");
			
		// This is cleared on every path, so a failed send is not retried by the next event.
		FileToSend = "";
	}
	
	/**
	 * 0 means RD is off, 2 means RD without RD3, 3 means RD3.
	 */
	public int RDLevel()
	{
		if (!UseRD)
			return 0;

		if (!ParamsObj().UseRD3)
			return 2;

		return 3;
	}

	
	public int BrowserInfo()
	{
		return BrowserInfo(false);
	}

	
	public int BrowserInfo(boolean flVersion)
	{
		// The result is cached once computed. With no User-Agent header it stays -1 and is worked
		// out again on each call. With a header and no match it stays 0.
		if (BInfo_Type != -1)
			return ((flVersion) ? BInfo_Ver : BInfo_Type);

		if (Request == null)
			return -1;

		final String[] types = new String[] { "MSIE ", "Chrome/", "Safari/", "Firefox/", "iPhone", "iPad", "Android", "Android" };
		
		String s = Request.getHeader("User-Agent");
		if(s!=null)
		{
			BInfo_Type = 0;
			int i = 1;
			for(; i <= types.length; i++)
			{
				String t = types[i - 1];
				int pos = s.indexOf(t); 
				// Chrome, Android and iOS agents also contain "Safari/", and Windows Phone agents
				// also name iPhone or Android, so these tokens are skipped in those cases. MSIE
				// and Chrome come before Safari in the list for the same reason. The type code is
				// the list index plus one.
				if(pos == -1 || (t.equals("Safari/") && (s.indexOf("iPhone") >= 0 || s.indexOf("iPad") >= 0 || s.indexOf("Android") >= 0 || s.indexOf("IEMobile") >= 0)) || (t.equals("Chrome/") && s.indexOf("Android") >= 0) || ((t.equals("iPhone") || t.equals("Android")) && s.indexOf("IEMobile") >= 0))
					continue;

				BInfo_Type = i;
				if(t.equals("Chrome/") && s.indexOf("Edge/") >= 0){
						BInfo_Type = (s.indexOf("Windows Phone") >= 0 ? 10 : 11);
						t = "Edge/";
						pos = s.indexOf(t);}
				if(t.equals("Android") && s.indexOf("Mobile") != -1)
					BInfo_Type = 8;
				if(t.equals("Safari/"))
				{
					t = "Version/";
					pos = s.indexOf(t);
					if(pos == -1)
						break;}
				if(t.equals("iPhone") || t.equals("iPad") || t.equals("Android"))
				{
					BInfo_Ver = 3;
					break;}
				if(t.equals("MSIE ") && s.indexOf(" ARM") != -1)
					BInfo_Type = 9;
				// The version is the digits between the token and the next dot. For example, in
				// "Firefox/115.0", pos moves past "Firefox/" and "115" is parsed. A parse failure
				// leaves BInfo_Ver at -1.
				int posP = s.indexOf('.', pos);
				if(posP != -1)
					try	{
						pos += t.length();
						BInfo_Ver = Integer.parseInt(s.substring(pos, posP));}
					catch(Exception e) {}
				break;}
			// No token matched. IE 11 has no "MSIE " token, so it is recognised by Trident 7 or 8
			// and always gets version 11.
			if(BInfo_Type == 0)
				if(s.indexOf("Trident/7.0") != -1 || s.indexOf("Trident/8.0") != -1)	{
					if(s.indexOf(" ARM") != -1)
						if(s.indexOf("Phone ") != -1)
							BInfo_Type = 10;
						else
							BInfo_Type = 9;
					else
						BInfo_Type = 1;
					BInfo_Ver = 11;}}
		return ((flVersion) ? BInfo_Ver : BInfo_Type);
	}

	
   public void set_EnableGFX(boolean enabled) 
   {
		if ( ParamsObj().EnableGFX != enabled )
		{
			ParamsObj().EnableGFX = enabled;		
			RD3Change( 12 );
		}
	}

   
   public boolean EnableSound()
   {
	   return ParamsObj().EnableSound;
   }

   
   public void set_EnableSound(boolean enabled) 
   {
		if ( ParamsObj().EnableSound !=enabled )
		{
			ParamsObj().EnableSound = enabled;		
			RD3Change( 14 );
		}
	}

   
   public String GetAppLanguage()
   {
	   return null;    
   }   
	
	public String GetAppUrl()
	{
		return GetAppUrl(true);
	}

	public String GetAppUrl(boolean defDoc)
	{
		return GetAppUrl(defDoc, false);
	}

	
	public String GetAppUrl(boolean defDoc, boolean defPort)
	{
		return null;    
	}
	
	@Override
	public IWebEntryPoint GetApplication()
	{
		// This walks the owner chain up to the root. An untyped owner ends the walk.
		if (CompOwnerNT != null)	
			return CompOwnerNT;

		return (CompOwner == null) ? this : CompOwner.GetApplication();
	}

	public String UserAgent()
	{
		return (Request != null) ? Request.getHeader("User-Agent") : "";
	}

	public String GetWebServiceURL(String Name)
	{
		return (String) WebServicesUrl.get(Name);
	}

	public void SetWebServiceURL(String Name, String Url)
	{
		WebServicesUrl.put(Name, Url);
	}

	@Override
	public void AddTempFile(String FilePath)	
	{
		TempFiles.add(FilePath);
	}

	public void ExecuteOnClient(String Command)	
	{
		RD3CliExecute.add(Command);	  
	}

	public int OpenFormsCount()
	{
		return StackForm.size();
	}

	public WebForm GetOpenForm(int Index)
	{
		return (WebForm) StackForm.get(Index);
	}

	public void SoundAction(String Action, String SoundName)
	{
		SoundAction(Action, SoundName, -1, -1, -1, false, false, null);
		}
	
	public void SoundAction(String Action, String SoundName, int volume, int t1, int t2, boolean notify, boolean progress, String videodiv)
	{
		RD3Event ev = RD3AddEvent("sound", SoundName);
		ev.SetAttribute("action", Action);		
		if (volume != -1)
			ev.SetAttribute("volume", Integer.toString(volume));
		if (t1 != -1)
			ev.SetAttribute("t1", Integer.toString(t1));
		if (t2 != -1)
			ev.SetAttribute("t2", Integer.toString(t2));
		if (notify)
			ev.SetAttribute("notify", "1");
		if (progress)
			ev.SetAttribute("progress", "1");
		if (videodiv != null && videodiv.length() > 0)
			ev.SetAttribute("video", videodiv);
		}	

	
	public void ShowTooltip(String Text, String Title, String ObjID, int AnchorX, int AnchorY, int Position, int ShowDelay, int HideDelay, boolean ShowOnInactivity, int Width, int Height, String Style, boolean HasWhisker)
	{
		ShowTooltip( Text,  Title,  ObjID,  AnchorX,  AnchorY,  Position,  ShowDelay,  HideDelay,  ShowOnInactivity,  Width,  Height,  Style,  HasWhisker, null);
	}

	public void ShowTooltip(String Text, String Title, String ObjID, int AnchorX, int AnchorY, int Position, int ShowDelay, int HideDelay, boolean ShowOnInactivity, int Width, int Height, String Style, boolean HasWhisker, String Image)
	{
		RD3Event ev = RD3AddEvent("tooltip", ObjID);

		ev.CanSendInFulltree = true;

		ev.SetAttribute("title", Title);
		ev.SetAttribute("text", Text);
		if (AnchorX != -1)
			ev.SetAttribute("anchorx", Integer.toString(AnchorX));
		if (AnchorY != -1)
			ev.SetAttribute("anchory", Integer.toString(AnchorY));
		if (Position != 0)
			ev.SetAttribute("position", Integer.toString(Position));
		// Only non-default values are sent: 750 and 4000 are the defaults assumed here, as are
		// style "info" and a whisker being shown.
		if (ShowDelay != 750)
			ev.SetAttribute("showdelay", Integer.toString(ShowDelay));
		if (HideDelay != 4000)
			ev.SetAttribute("hidedelay", Integer.toString(HideDelay));
		if (ShowOnInactivity)
			ev.SetAttribute("showoninactivity", "1");
		if (Width != -1)
			ev.SetAttribute("width", Integer.toString(Width));
		if (Height != -1)
			ev.SetAttribute("height", Integer.toString(Height));
		if( Style != null && !Style.equals("info") )
			ev.SetAttribute("style", Style);
		if (!HasWhisker)
			ev.SetAttribute("haswhisker", "0");
		if (Image != null)
			ev.SetAttribute("image", Image);
	}


	public void DispatchToComp(String meth, Object[] par)	
	{
		if (CompList.size() == 0)
			return;

		// OnGetDBByName is never forwarded to components.
		if (meth.equals("OnGetDBByName"))	
			return;

		boolean listCreated = false;
		
		// The notified list lives on the root application, so dispatches nested anywhere in the
		// component tree share it. A shared namespace is therefore notified only once per
		// top-level dispatch.
		IWebEntryPoint main = GetApplication();

		ArrayList compAlreadyNotified = main.GetCompAlreadyNotified();
		if (compAlreadyNotified == null)
		{
			compAlreadyNotified = new ArrayList();
			main.SetCompAlreadyNotified(compAlreadyNotified);
			listCreated = true;   
		}
		
		
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext())
		{
			WebEntryPoint cmp = (WebEntryPoint) pos.next();
			if (cmp.SharedInstance && compAlreadyNotified.indexOf(cmp.CompNameSpace) != -1)
				continue;
			
		
			try
			{
				// The cache key is namespace plus method name. All components under one namespace
				// reuse the first method found.
				String metKey = cmp.CompNameSpace + "." + meth;
				java.lang.reflect.Method cmpMet = (java.lang.reflect.Method) CompDispatchMethodsCache.get(metKey);
				if (cmpMet == null)
				{
					// The match is by name only, so with overloads the first declared one wins.
					// Only the class and its direct superclass are searched.
					java.lang.reflect.Method[] mets = cmp.getClass().getDeclaredMethods();
					for (int i = 0; i < mets.length && cmpMet == null; i++)
						if (mets[i].getName().equals(meth))
							cmpMet = mets[i];

					if (cmpMet == null)
					{
						mets = cmp.getClass().getSuperclass().getDeclaredMethods();
						for (int i = 0; i < mets.length && cmpMet == null; i++)
							if (mets[i].getName().equals(meth))
								cmpMet = mets[i];
					}
					
					if (cmpMet != null)
						CompDispatchMethodsCache.put(metKey, cmpMet);
				}
				
				if (cmpMet != null)
				{
					// The namespace is recorded before the InitApp check, so a component that is
					// already initialised still blocks other instances of its namespace.
					compAlreadyNotified.add(cmp.CompNameSpace);   
					if (meth.equals("InitApp"))	
					{
						if (cmp.InitAppDone)	
							continue;

						cmp.InitAppDone = true;
					}
					
					cmpMet.invoke(cmp, par);
				}
			}
			catch (Exception ignore) {}
		}
		
		// Only the call that created the list clears it. Nested calls reuse the outer call's list.
		if (listCreated)
			main.SetCompAlreadyNotified(null);   
	   
	}

	
	public void DispatchToOwner(String meth, Object[] par)
	{
		if ((CompOwner == null) && (CompOwnerNT == null))
			return;
		
		try
		{
			java.lang.reflect.Method ownMet = null;
			java.lang.reflect.Method[] mets = (CompOwner != null) ? CompOwner.getClass().getDeclaredMethods() : CompOwnerNT.getClass().getDeclaredMethods();
			for (int i = 0; i < mets.length && ownMet == null; i++)
				if (mets[i].getName().equals(meth))
					ownMet = mets[i];

			if (ownMet == null)
			{
				mets = (CompOwner != null) ? CompOwner.getClass().getSuperclass().getDeclaredMethods() : CompOwnerNT.getClass().getSuperclass().getDeclaredMethods();
				for (int i = 0; i < mets.length && ownMet == null; i++)
					if (mets[i].getName().equals(meth))
						ownMet = mets[i];
			}

			if (ownMet != null)
				ownMet.invoke((CompOwner != null) ? CompOwner : CompOwnerNT, par);
		}
		catch (Exception ignore) {}
	}
	
	@Override
	public void SendAppMessage(IDVariant message, Object param)
	{
		// Messages always climb to the top owner. The broadcast then starts there with a fresh
		// list, notifying each node before its children, depth first.
		if (CompOwner != null) 		
			CompOwner.SendAppMessage(message, param);
		else if (CompOwnerNT != null)	
			CompOwnerNT.SendAppMessage(message, param);
		else		
			FireOnAppMessage(message, param, new ArrayList());
	}

	
	@Override
	public void FireOnAppMessage(IDVariant message, Object param, ArrayList compAlreadyNotified)
	{
		if (SharedInstance && compAlreadyNotified.indexOf(CompNameSpace) != -1)
			return;
		
		compAlreadyNotified.add(CompNameSpace);
		OnAppMessage(message, param);

		ListIterator pos = CompList.listIterator();
		while (pos.hasNext())
		{
			WebEntryPoint cmp = (WebEntryPoint) pos.next();
			cmp.FireOnAppMessage(message, param, compAlreadyNotified);
		}
	}

	
	@Override
	public void OnAppMessage(IDVariant message, Object param)
	{
		
	}

	public int KeyHandle()
	{
		// Key handling state lives only in the top WebEntryPoint owner. CompOwnerNT is not
		// consulted.
		return (CompOwner != null) ? CompOwner.KeyHandle() : ListenKeys;
	}

	public void set_KeyHandle(int keys)
	{
	    if (CompOwner != null)
	        CompOwner.set_KeyHandle(keys);
	    else
	        ListenKeys = keys;
	}
	
	public ScreenZone ScreenZone(int position)
	{
		ScreenZone sz;
		ListIterator si;
		
		si = screenZones.listIterator();
		while(si.hasNext()){
			sz = (ScreenZone)si.next();
			if (sz.Position() == position)
				return sz;
			}
		return null;	
		}

	public void FireKeyPress(int KeySet, int KeyCode)
	{
	    // KeySet is a bit mask. For example, with KeyHandle 5 (binary 101), KeySet 4 fires and
	    // KeySet 2 does not.
	    if ((KeyHandle() & KeySet) == 0)	
	        return;
	    OnKeyPress(new IDVariant(KeySet), new IDVariant(KeyCode));
	}

	public boolean IsMobile()
	{
		// The value is computed once from the theme prefix, ignoring case. Later theme changes are
		// not seen. Unlike IsBootstrap, it does not defer to the owner.
		if (iIsMobile == -1)	{
			iIsMobile = 0;
			if (ParamsObj().Theme.length() >= 6 && ParamsObj().Theme.substring(0, 6).compareToIgnoreCase("mobile") == 0)
				iIsMobile = 1;
			else if (ParamsObj().Theme.length() >= 6 && ParamsObj().Theme.substring(0, 6).compareToIgnoreCase("quadro") == 0)
				iIsMobile = 1;
			else if (ParamsObj().Theme.length() >= 5 && ParamsObj().Theme.substring(0, 5).compareToIgnoreCase("ionic") == 0)
				iIsMobile = 1;
			}
		return (iIsMobile == 1);
		}

	public boolean IsBootstrap()
	{
		if (iIsBootstrap == -1)	{
			iIsBootstrap = 0;
			// Components take the owner's answer instead of reading their own theme.
			if (CompOwner != null)
				iIsBootstrap = (CompOwner.IsBootstrap()) ? 1 : 0;
			else if (ParamsObj().Theme.length() >= 9 && ParamsObj().Theme.substring(0, 9).compareToIgnoreCase("bootstrap") == 0)
				iIsBootstrap = 1;
			}
		return (iIsBootstrap == 1);
		}

	public boolean IsIonic()
	{
		if (iIsIonic == -1)	{
			iIsIonic = 0;
			if (CompOwner != null)
				iIsIonic = (CompOwner.IsIonic()) ? 1 : 0;
			else if (ParamsObj().Theme.length() >= 5 && ParamsObj().Theme.substring(0, 5).compareToIgnoreCase("ionic") == 0)
				iIsIonic = 1;
			}
		return (iIsIonic == 1);
		}
	
	public boolean UseZones()	{
		return ((ParamsObj().UseZones) && (!IsSmartPhone()));
		}

	public boolean IsSmartPhone()	{
		if (!IsMobile())
			return false;

		// If the screen size is unknown, the browser type decides: 5 (iPhone), 8 (Android with
		// "Mobile") or 10 (Windows Phone).
		if (ScreenHeight() == 0 || ScreenWidth() == 0)	
			return (BrowserInfo() == 5 || BrowserInfo() == 8 || BrowserInfo() == 10);

		// Both sides must be at most 930, so 412x915 counts as a smartphone and 1024x768 does not.
		return ((ScreenHeight() <= 930) && (ScreenWidth() <= 930));
		}
	
	public boolean IsTablet()	{
		// This is true for any non-smartphone, including non-mobile themes.
		return (!IsSmartPhone());
	}

	
	public void AddCustomToManifest(ArrayList CachedFiles) {
		try {
			String fn = RealPath + "/application.manifest.custom";
			if (new java.io.File(fn).exists()) {
				java.io.BufferedReader sr = new java.io.BufferedReader(new java.io.FileReader(fn));
				String line;
				while ((line = sr.readLine()) != null) {
					// Empty lines and lines starting with ';' are skipped as comments.
					if ((line.length() > 0)	&& (line.charAt(0) != ';'))
						AddCaseInsensitive(CachedFiles, line);
					}
				sr.close();
				}
			}
		catch (Exception e) 	{
			DTTObj.AddException("", "MainFrm.AddCustomToManifest", "Exception while adding custom to manifest", e);
			}		
		}

	public void AddCaseInsensitive(ArrayList List, String txt)	{
		// The custom manifest never lists itself, and entries are kept unique ignoring case.
		if (txt.indexOf("application.manifest.custom") != -1)
			return;
		for(int i = 0; i < List.size(); i++)
			if ((((String) List.get(i)).compareToIgnoreCase(txt) == 0))
				return;
		List.add(txt);
		}


	
	
	/**
	 * Builds the list of URLs the client caches for offline use. The order is: UI scripts and css,
	 * RD4 scripts, the welcome URL, custom files, images, rtcconst.ini, voice files, fonts, then
	 * custom additions. Entries are paths relative to the application or "?WCI=RD3&WCE=GZ&FN=..."
	 * query URLs. CreateServiceWorker relies on the FN= part to find the file on disk. The list is
	 * not deduplicated.
	 */
	public ArrayList GetManifestFileList () {
		ArrayList CachedFiles = new ArrayList();
		
		if (ParamsObj().UseFluid) {
			// A nonzero ICDebug lists every script separately. Zero lists the single combined
			// script instead.
			if (ParamsObj().ICDebug != 0) {
				// separate files
				CachedFiles.add("fluid/app.js");
				CachedFiles.add("fluid/view.js");
				CachedFiles.add("fluid/element.js");
				CachedFiles.add("fluid/utils.js");
				CachedFiles.add("fluid/widget.js");
				CachedFiles.add("fluid/objects/animation/clientanimation.js");
				CachedFiles.add("fluid/objects/base/container.js");
				CachedFiles.add("fluid/objects/base/span.js");
				CachedFiles.add("fluid/objects/base/meter.js");
				CachedFiles.add("fluid/objects/base/button.js");
				CachedFiles.add("fluid/objects/base/device.js");
				CachedFiles.add("fluid/objects/base/shellEmulator/shellEmulator.js");
				CachedFiles.add("fluid/objects/base/input.js");
				CachedFiles.add("fluid/objects/base/link.js");
				CachedFiles.add("fluid/objects/base/image.js");
				CachedFiles.add("fluid/objects/base/iframe.js");
				CachedFiles.add("fluid/objects/base/altcontainer.js");
				CachedFiles.add("fluid/objects/base/splitview.js");
				CachedFiles.add("fluid/objects/base/svg.js");
				CachedFiles.add("fluid/objects/base/video.js");
				CachedFiles.add("fluid/objects/base/dialog.js");
				CachedFiles.add("fluid/objects/base/menulist.js");
				CachedFiles.add("fluid/objects/base/menuitem.js");
				CachedFiles.add("fluid/objects/base/autocomplete.js");
				CachedFiles.add("fluid/objects/base/headerlist.js");
				CachedFiles.add("fluid/objects/maskedinput/maskedinp.js");
				CachedFiles.add("fluid/objects/fluid/idfMessagesPump.js");
				CachedFiles.add("fluid/objects/fluid/idfShell.js");
				CachedFiles.add("fluid/objects/fluid/bundles/resources.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfControl.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfCustomElement.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfFrame.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfMessage.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfProgressDialog.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfView.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfVisualStyle.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfWebEntryPoint.js");
				CachedFiles.add("fluid/objects/fluid/widgets/book/idfBook.js");
				CachedFiles.add("fluid/objects/fluid/widgets/book/idfBookPage.js");
				CachedFiles.add("fluid/objects/fluid/widgets/book/idfSection.js");
				CachedFiles.add("fluid/objects/fluid/widgets/book/idfBox.js");
				CachedFiles.add("fluid/objects/fluid/widgets/book/idfSpan.js");
				CachedFiles.add("fluid/objects/fluid/widgets/buttonbar/idfButtonBar.js");
				CachedFiles.add("fluid/objects/fluid/widgets/chart/idfChart.js");
				CachedFiles.add("fluid/objects/fluid/widgets/command/idfCommandList.js");
				CachedFiles.add("fluid/objects/fluid/widgets/command/idfCommand.js");
				CachedFiles.add("fluid/objects/fluid/widgets/indicator/idfIndicator.js");
				CachedFiles.add("fluid/objects/fluid/widgets/indicator/idfIndicatorList.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfPanel.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfPanelPage.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfGroup.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfField.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfFieldValue.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfFilterPopup.js");
				CachedFiles.add("fluid/objects/fluid/widgets/tabbedview/idfTabbedView.js");
				CachedFiles.add("fluid/objects/fluid/widgets/tabbedview/idfTab.js");
				CachedFiles.add("fluid/objects/fluid/widgets/timer/idfTimerList.js");
				CachedFiles.add("fluid/objects/fluid/widgets/timer/idfTimer.js");
				CachedFiles.add("fluid/objects/fluid/widgets/tree/idfTree.js");
				CachedFiles.add("fluid/objects/fluid/widgets/tree/idfTreeNode.js");
			}
			else {
				// combined client script
				CachedFiles.add("?WCI=RD3&WCE=GZ&FN=fluid/appclient.min.js");
			}
			
			
			// third party scripts
			CachedFiles.add("fluid/objects/fluid/fluid.js");
			// These scripts are cached in both debug and combined mode.
			CachedFiles.add("fluid/objects/animation/shifty.min.js");
			CachedFiles.add("fluid/objects/base/autosize.min.js");
			CachedFiles.add("fluid/objects/hammer/Hammer.min.js");
			CachedFiles.add("fluid/objects/moment/moment-with-locales.min.js");
			CachedFiles.add("fluid/objects/moment/moment-timezone-with-data.min.js");
			CachedFiles.add("fluid/objects/tippy/popper.min.js");
			CachedFiles.add("fluid/objects/tippy/tippy.min.js");

			
		}
		else {
			
			// css
			if (ParamsObj().ICDebug != 0) {
				// separate css file
				CachedFiles.add("rd3.css");
			}
			else {
				// Same FN= query form as the combined scripts.
				CachedFiles.add("?WCI=RD3&WCE=GZ&FN=rd3_sm.css");
			}
			
			
			// js1
			if (ParamsObj().ICDebug != 0) {
				// separate js files
				CachedFiles.add("RD3/ClientMessages.js");
				CachedFiles.add("RD3/ClientParams.js");
				CachedFiles.add("RD3/DDManager.js");
				CachedFiles.add("RD3/Desktop.js");
				CachedFiles.add("RD3/GlobalObject.js");
				CachedFiles.add("RD3/HashTable.js");
				CachedFiles.add("RD3/KBManager.js");
				CachedFiles.add("RD3/MessagePump.js");
				CachedFiles.add("RD3/MessagePumpRD4.js");
				CachedFiles.add("RD3/OWAMessagePump.js");
				CachedFiles.add("RD3/ServerParams.js");
				CachedFiles.add("RD3/Shell.js");
				CachedFiles.add("RD3/TooltipManager.js");
				// debug
				CachedFiles.add("RD3/Debug/DebuggerItem.js");
				CachedFiles.add("RD3/Debug/DebuggerManager.js");
				// events
				CachedFiles.add("RD3/Events/ClientEvents.js");
				CachedFiles.add("RD3/Events/IDEvent.js");
				// gfx
				CachedFiles.add("RD3/GFX/GFX.js");
				CachedFiles.add("RD3/GFX/GFXManager.js");
				CachedFiles.add("RD3/GFX/IDScroll.js");
				// objects
				CachedFiles.add("RD3/Objects/ATimer.js");
				CachedFiles.add("RD3/Objects/Book.js");
				CachedFiles.add("RD3/Objects/BookBox.js");
				CachedFiles.add("RD3/Objects/BookPage.js");
				CachedFiles.add("RD3/Objects/BookSection.js");
				CachedFiles.add("RD3/Objects/BookSpan.js");
				CachedFiles.add("RD3/Objects/ButtonBar.js");
				CachedFiles.add("RD3/Objects/CmdList.js");
				CachedFiles.add("RD3/Objects/Command.js");
				CachedFiles.add("RD3/Objects/Graph.js");
				CachedFiles.add("RD3/Objects/IDCombo.js");
				CachedFiles.add("RD3/Objects/IDEditor.js");
				CachedFiles.add("RD3/Objects/IDPanel.js");
				CachedFiles.add("RD3/Objects/IndHandler.js");
				CachedFiles.add("RD3/Objects/Indicator.js");
				CachedFiles.add("RD3/Objects/Message.js");
				CachedFiles.add("RD3/Objects/MessageBox.js");
				CachedFiles.add("RD3/Objects/MessageTooltip.js");
				CachedFiles.add("RD3/Objects/PCell.js");										
				CachedFiles.add("RD3/Objects/PDFPrint.js");
				CachedFiles.add("RD3/Objects/PField.js");
				CachedFiles.add("RD3/Objects/PGroup.js");
				CachedFiles.add("RD3/Objects/PListGroup.js");
				CachedFiles.add("RD3/Objects/PopupControl.js");
				CachedFiles.add("RD3/Objects/PopupDelay.js");
				CachedFiles.add("RD3/Objects/PopupError.js");
				CachedFiles.add("RD3/Objects/PopupFilter.js");
				CachedFiles.add("RD3/Objects/PopupFrame.js");
				CachedFiles.add("RD3/Objects/PopupPreview.js");
				CachedFiles.add("RD3/Objects/PPage.js");
				CachedFiles.add("RD3/Objects/PValue.js");
				CachedFiles.add("RD3/Objects/ScreenZone.js");
				CachedFiles.add("RD3/Objects/SubForm.js");
				CachedFiles.add("RD3/Objects/Tab.js");
				CachedFiles.add("RD3/Objects/TabbedView.js");
				CachedFiles.add("RD3/Objects/Tree.js");
				CachedFiles.add("RD3/Objects/TreeNode.js");
				CachedFiles.add("RD3/Objects/TimerHandler.js");
				CachedFiles.add("RD3/Objects/ValueList.js");
				CachedFiles.add("RD3/Objects/ValueListItem.js");
				CachedFiles.add("RD3/Objects/VisAttrList.js");
				CachedFiles.add("RD3/Objects/VisAttrObj.js");
				CachedFiles.add("RD3/Objects/VoiceHandler.js");
				CachedFiles.add("RD3/Objects/WebEntryPoint.js");
				CachedFiles.add("RD3/Objects/WebForm.js");
				CachedFiles.add("RD3/Objects/WebFrame.js");
				// masked input plugin
				CachedFiles.add("maskedinp.js");

				CachedFiles.add("calpopup.js");
			}
			else {
				// combined script => ?FN=RD3/full.js
				CachedFiles.add("?WCI=RD3&WCE=GZ&FN=RD3/full.js");
			}
		}
		
		
		
		// js2
		if (ParamsObj().UseRD4) {
			//RD4
			CachedFiles.add("?WCI=RD3&WCE=GZ&FN=RD4/full.js");
			// RTC dynamic code
			CachedFiles.add("?WCI=RD3&WCE=GZ&FN=JScript/full.js");
		}
		
		
		
		// welcome page, custom js and css files
		
		
		if (iWelcomeURL.length()>0) {
			CachedFiles.add(iWelcomeURL);
		}
		
		// Fluid and non-fluid applications each have their own pair of custom css and js files.
		if (ParamsObj().UseFluid) {  
			CachedFiles.add("customf.css");
			CachedFiles.add("customf.js");
		}
		else {
			CachedFiles.add("custom.css");
			CachedFiles.add("custom3.js");
		}
		
		// Images, fonts and theme files are only listed for non-fluid applications.
		if (!ParamsObj().UseFluid) {
			// img

			if (IsMobile()) {
				if (IsIonic()) {
					CachedFiles.add("images/appiconm.png");

					// css
					CachedFiles.add("res/css/extra.css"); 
					CachedFiles.add("res/css/ionic.ios.min.css");
					CachedFiles.add("res/css/ionic.md.min.css");

					// fonts
					CachedFiles.add("res/fonts/ionicons.ttf");
					CachedFiles.add("res/fonts/ionicons.woff");
					CachedFiles.add("res/fonts/ionicons.woff2");
					CachedFiles.add("res/fonts/roboto-bold.ttf");
					CachedFiles.add("res/fonts/roboto-bold.woff");
					CachedFiles.add("res/fonts/roboto-light.ttf");
					CachedFiles.add("res/fonts/roboto-light.woff");
					CachedFiles.add("res/fonts/roboto-medium.ttf");
					CachedFiles.add("res/fonts/roboto-medium.woff");
					CachedFiles.add("res/fonts/roboto-regular.ttf");
					CachedFiles.add("res/fonts/roboto-regular.woff");
				}
				else {
					CachedFiles.add("images/detail.png");
					CachedFiles.add("images/detailw.png");
					CachedFiles.add("images/soter.gif");
					CachedFiles.add("images/sotwa.gif");
					CachedFiles.add("images/appiconm.png");
					CachedFiles.add("images/chk0.png");
					CachedFiles.add("images/chk1.png");
					CachedFiles.add("images/tabsel.png");
					CachedFiles.add("images/tabunsel.png");
					CachedFiles.add("images/ajload.gif");
					CachedFiles.add("images/lock.png");
					CachedFiles.add("images/cancel.png");
					CachedFiles.add("images/refresh.png");
					CachedFiles.add("images/delete.png");
					CachedFiles.add("images/new.png");
					CachedFiles.add("images/update.png");
					CachedFiles.add("images/mulsel.png");
					CachedFiles.add("images/info_24.png");
					CachedFiles.add("images/warn_24.png");
					CachedFiles.add("images/stop_24.png");
					CachedFiles.add("images/sortno.png");
					CachedFiles.add("images/sortdn.png");
					CachedFiles.add("images/sortup.png");
					// css
					CachedFiles.add("chrome.css");
					CachedFiles.add("safari.css");
					CachedFiles.add("iphone.css");
					CachedFiles.add("android.css");
					CachedFiles.add("ie10.css");
					CachedFiles.add("kitkat.css");
					// The theme is matched case-insensitively. Any theme other than these three
					// adds no theme images.
					if (ParamsObj().Theme.compareToIgnoreCase("mobile") == 0) {
						//theme
						CachedFiles.add("images/noform.png");
						CachedFiles.add("images/notback.jpg");
						CachedFiles.add("images/ss1.jpg");
						CachedFiles.add("images/ss2.jpg");
						CachedFiles.add("images/ss3.jpg");
						CachedFiles.add("images/ss4.jpg");
						CachedFiles.add("images/ss5.jpg");
						CachedFiles.add("images/ss6.jpg");
						CachedFiles.add("images/ss7.jpg");
					} 
					else if ( ParamsObj().Theme.compareToIgnoreCase("mobile7") == 0) {
						//theme
						CachedFiles.add("images/appiconie.png");

						CachedFiles.add("images/tabsel-i.png");
						CachedFiles.add("images/tabunsel-i.png");
						CachedFiles.add("images/lock-i.png");
						CachedFiles.add("images/cancel-i.png");
						CachedFiles.add("images/refresh-i.png");
						CachedFiles.add("images/delete-i.png");
						CachedFiles.add("images/new-i.png");
						CachedFiles.add("images/update-i.png");
						CachedFiles.add("images/mulsel-i.png");
					} 
					else if (ParamsObj().Theme.compareToIgnoreCase("quadro") == 0) {
						//theme
						CachedFiles.add("images/appicons.png");
						CachedFiles.add("images/backbtn.png");
					}
				}
			}
			else {
				// Desktop applications list either the bootstrap resources or the classic image
				// set, never both.
				if (IsBootstrap()) {
					//images
					CachedFiles.add("qhelp1.gif");
					CachedFiles.add("qhelp2.gif");
					CachedFiles.add("qhelp3.jpg");
					// css
					CachedFiles.add("res/css/bootstrap-datetimepicker.min.css");
					CachedFiles.add("res/css/bootstrap-theme.min.css");
					CachedFiles.add("res/css/bootstrap.min.css");
					CachedFiles.add("res/css/font-awesome.min.css");

					//js
					CachedFiles.add("res/js/jquery.min.js");
					CachedFiles.add("res/js/bootstrap.min.js");
					CachedFiles.add("res/js/ie10-viewport-bug-workaround.js");
					CachedFiles.add("res/js/moment-with-locales.min.js");
					CachedFiles.add("res/js/bootstrap-datetimepicker.min.js");
				}
				else {
					CachedFiles.add("images/warn2.gif");
					CachedFiles.add("images/inde.gif");
					CachedFiles.add("images/applhdr.gif");
					CachedFiles.add("images/cmdslev1bg.gif");
					CachedFiles.add("images/cmdslev1bg_hl.gif");

					CachedFiles.add("images/flitembg.gif");
					CachedFiles.add("images/flselitembg.gif");
					CachedFiles.add("images/captionbg.gif");
					CachedFiles.add("images/msgbg.gif");
					CachedFiles.add("images/frmcaptionbg.gif");
					// scroll images
					CachedFiles.add("images/scrdx.gif");
					CachedFiles.add("images/scrsx.gif");

					CachedFiles.add("images/btnhover.gif");
					CachedFiles.add("images/btn.gif");
					CachedFiles.add("images/btn_sm.gif");
					CachedFiles.add("images/btnhover_sm.gif");
					CachedFiles.add("images/btndown_sm.gif");
					CachedFiles.add("images/btndown.gif");
					CachedFiles.add("images/btn_bk.gif");
					CachedFiles.add("images/pancapbg.gif");
					CachedFiles.add("images/soter.gif");
					CachedFiles.add("images/sotwa.gif");
					CachedFiles.add("images/prgbarbg.gif");
					CachedFiles.add("images/wbottom.gif");
					CachedFiles.add("images/wright.gif");
					CachedFiles.add("images/prgbarfx.gif");
					CachedFiles.add("images/tabbg.gif");
					CachedFiles.add("images/wleft.gif");
					CachedFiles.add("images/wtop.gif");
					CachedFiles.add("images/wbl.gif");
					CachedFiles.add("images/wbr.gif");
					CachedFiles.add("images/wtl.gif");
					CachedFiles.add("images/wtr.gif");
					CachedFiles.add("images/clall-bg.gif");
					CachedFiles.add("images/scrdn.gif");
					CachedFiles.add("images/scrup.gif");

					CachedFiles.add("images/captionbg17.gif");
					CachedFiles.add("images/captionmodbg.gif");
					CachedFiles.add("images/noflrd3.gif");
					CachedFiles.add("images/dlgbgl.gif");
					CachedFiles.add("images/blob.gif");
					CachedFiles.add("images/t.gif");
					CachedFiles.add("images/selflrd3.gif");
					CachedFiles.add("images/find_sm.gif");
					CachedFiles.add("images/cancel_sm.gif");
					CachedFiles.add("images/lock_sm.gif");
					CachedFiles.add("images/update_sm.gif");
					CachedFiles.add("images/myes_sm.gif");
					CachedFiles.add("images/unlk_sm.gif");
					CachedFiles.add("images/tooltip_error.gif");
					CachedFiles.add("images/tooltip_info.gif");
					CachedFiles.add("images/tooltip_warning.gif");
					CachedFiles.add("images/rs.gif");
					CachedFiles.add("images/ppl.gif");
					CachedFiles.add("images/upload.gif");
					CachedFiles.add("images/delete_sm.gif");
					CachedFiles.add("images/top_sm.gif");
					CachedFiles.add("images/prev_sm.gif");
					CachedFiles.add("images/next_sm.gif");
					CachedFiles.add("images/bottom_sm.gif");
					CachedFiles.add("images/search_sm.gif");
					CachedFiles.add("images/new_sm.gif");
					CachedFiles.add("images/dupl_sm.gif");


					// calendar images
					CachedFiles.add("calimages/prev.gif");
					CachedFiles.add("calimages/next.gif");
					CachedFiles.add("calimages/blank.gif");
					CachedFiles.add("calimages/seldt.gif");
					CachedFiles.add("calimages/close.gif");
					CachedFiles.add("calimages/background.gif");
					CachedFiles.add("calimages/up.gif");
					CachedFiles.add("calimages/down.gif");
					CachedFiles.add("calpopup.htm");
					CachedFiles.add("qhelp1.gif");
					CachedFiles.add("qhelp2.gif");
					CachedFiles.add("qhelp3.jpg");
					CachedFiles.add("calpopupip.htm");
					// upload
					CachedFiles.add("swfupload/swfupload.js");

					//sound files
					CachedFiles.add("soundman/soundmanager2-nodebug-jsmin.js");

					CachedFiles.add("images/appicon.png");  // image for the app icon
					CachedFiles.add("images/startup.png");
					CachedFiles.add("iphone.css"); 
				}
			}
		}



		// RTC symbol definitions
		CachedFiles.add("?WCI=RD3&WCE=GZ&FN=rtcconst.ini");

		// voice configuration and translation files
		if (ParamsObj().EnableVoice) {
			CachedFiles.add("?WCI=RD3&WCE=GZ&FN=prjVoice.xml");
			// The language is lowercased, so "EN" gives "voice_en.xml". CreateServiceWorker looks
			// for this file under WEB-INF.
			CachedFiles.add("?WCI=RD3&WCE=GZ&FN=voice_" + GetAppLanguage().toLowerCase() + ".xml");
		}

		// Font and custom entries are appended last, after every built-in entry.
		AddFontsFileList(CachedFiles);

		AddCustomToManifest(CachedFiles);
		return CachedFiles;
	}
	
	
	/**
	 * Writes RealPath/serviceWorker.json as a JSON array with one {"url", "lastModified"} object
	 * per manifest entry. Absolute http(s) URLs get no object because there is no local file to
	 * take a date from.
	 */
	public void CreateServiceWorker() {
		ArrayList CachedFiles;
		String FileName;
		FileOutputStream fos;
		PrintStream Ret;
		File f;
		int p;
		String s;
		String fname;
		DateFormat df;
		String DateStr;

		CachedFiles = GetManifestFileList();
		FileName = RealPath + File.separator + "serviceWorker.json";

		try {
			// The stream replaces what the file held, so a new call writes a new array.
			fos = new FileOutputStream(FileName);
			// Autoflush plus UTF-8. An unsupported encoding throws here and is caught below like
			// any other failure.
			Ret = new PrintStream(fos, true, "UTF-8");
			Ret.println("[");
			for (int i=0;i<CachedFiles.size();i++) {
				s = (String)CachedFiles.get(i);

				fname = s;

				// absolute urls are not listed
				if (fname.startsWith("http://") || fname.startsWith("https://")) {
				}
				else {
					// For a query entry such as "?WCI=RD3&WCE=GZ&FN=RD3/full.js", p points at
					// "FN=" and fname becomes "RD3/full.js", the path of the file on disk. Plain
					// paths have no "FN=", so p is -1 and they are used as they are. p>0 means an
					// entry that starts with "FN=" is also left as it is.
					p = fname.indexOf("FN=");
					if (p>0) {
						fname = fname.substring(p+3);
						// Voice files are read from under WEB-INF, so their modification time has
						// to be taken from there.
						if (fname.startsWith("voice_") || fname.equals("prjVoice.xml")) {
							fname = "WEB-INF/"+fname;
						}
					}

					// If the file is missing, File.lastModified returns 0 and the entry is dated
					// at the epoch instead of failing.
					f = new File(RealPath + "/" + fname);

					// Formats the date as an HTTP-style day, date, time and zone string forced to
					// GMT. Day and month names come from the JVM default locale.
					df = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
					df.setTimeZone(TimeZone.getTimeZone("GMT"));
					DateStr = df.format(new Date(f.lastModified()));

					// The url written is the original entry s, not the stripped fname, so the
					// client caches the same URL it will later request.
					Ret.print("  {\"url\": \"" + s + "\", \"lastModified\": \"" + DateStr + "\"}");
					// A comma follows every entry except the one at the last index of CachedFiles.
					Ret.println( (i==CachedFiles.size()-1) ? "" : ",");
				}
			}
			Ret.print("]");

			fos.close();

		}
		catch (Exception e) {
			// Any failure, such as an unwritable path, is only recorded on DTTObj. The method then
			// returns, and the file can be left partly written.
			DTTObj.AddException("", "MainFrm.IWRD3_UserEvent", "Error while creating serviceWorker.js", e);
		}		
	}
	
		
	/**
	 * Enabling offline mode sets both flags together and clears the welcome URL.
	 */
	public void EnableOffline() {
		RD3EnableOWA  = true;
		RD3CanOWA     = true;
		set_WelcomeUrl("");
	}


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
    int ResponseFormat = XMLDoc.FT_XML;
    try {
      ResponseFormat = Integer.valueOf(GetParameter("FTR"));
    } catch (Exception e) {
    }

    XMLDoc req = new XMLDoc();
    req.LoadFromString(GetParameter("SYNCDATA"));

    XMLDoc ris = SyncObject.SyncToLocal(req,ResponseFormat);

    //requested XML or JSON?
    switch (ResponseFormat) {
    case XMLDoc.FT_XML:
      Response.setContentType("text/xml");
      break;
    case XMLDoc.FT_JSON:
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
            try (InputStream is = new FileInputStream(fil)) {
              byte[] buf = new byte[8192];
              int read = 0;
              while ((read=is.read(buf))>0) {
                // update digester
                dig.update(buf,0,read);
              }
            }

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
    msg.LoadFromString(msgText, XMLDoc.FT_JSON);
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
        String op=data.trim().split("\\s",2)[0].toLowerCase();

        // null rs for errors
        IDCachedRowSet rs=null;
        if (!op.equals("select")) {
          db.Execute(data);

          // create fake rs
          StringBuffer sb=new StringBuffer();
          sb.append("{\"rowsAffected\": "+db.RecordsAffected());
          if (op.equals("insert")) {
            IDVariant liv=Glb.GetLIV(db,65536,"","");
            if (liv.Type!=IDVariant.NULL) {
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
          if (ss==null) {
            // send blank response
            SendHtml("");
            return;
          }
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


	/**
	 * @return true solamente se il browser permette l'upload di file multipli
	 * oppure l'upload di file in modalita' drag & drop
	 */
	public boolean SupportsHTML5Upload() {
		boolean useHTML5 = false;
		if (ParamsObj().UseHTML5Upload) {
			int browserType = BrowserInfo(false);
			int browserVer = BrowserInfo(true); 
			if (browserType == 2 || browserType == 11)
				useHTML5 = true;
			if (browserType == 3)
				if (browserVer >= 6)  
					useHTML5 = true;
			if (browserType == 4)
				if (browserVer >= 4)  
					useHTML5 = true;
			if (browserType == 1)
				if (browserVer >= 10)  
					useHTML5 = true;
		}
		return useHTML5;
	}

	/**
	 * Restituisce la mappa degli headers associati alla request HTTP
	 */
	public IDMap GetRequestHeaders() {
		IDMap headers = new IDMap();
		if (Request != null) {
			Enumeration hh = Request.getHeaderNames();
			while (hh.hasMoreElements()) {
				String hn = (String)hh.nextElement();
				if (hn != null) 
					headers.set_Value(new IDVariant(hn), new IDVariant(Request.getHeader(hn)));
			}
		}
		return headers;
	}

	public String GetRequestBody() throws Exception {
		String encoding = Request.getCharacterEncoding();
		StringBuilder sb = new StringBuilder();
		ServletInputStream inputStream = Request.getInputStream();
		if (inputStream != null) {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding == null ? "UTF-8" : encoding));
			char[] charBuffer = new char[128];
			int bytesRead;
			while ((bytesRead = bufferedReader.read(charBuffer)) > 0)
				sb.append(charBuffer, 0, bytesRead);	
		}
		return sb.toString();
	}

	private synchronized void readObject(ObjectInputStream in) throws Exception {
		boolean SkipDynCmpSave = System.getProperty("inde.custom.session.save", "").compareToIgnoreCase("false") == 0;

		if (!SkipDynCmpSave) {
			//Processo i componenti presenti in sessione che non sono nella codebase
			int nComp = in.readInt();
			if (nComp != 0){
				// The jars are added to the context class loader, the one that resolves the classes
				// being read; addURL needs --add-opens java.base/java.net=ALL-UNNAMED.
				URLClassLoader cl = (URLClassLoader)Thread.currentThread().getContextClassLoader();
				Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] {URL.class});
				addURL.setAccessible(true);

				for (int j = 0; j < nComp; j++){
					String cmpJarPath = in.readUTF();
					addURL.invoke(cl, new Object[] {new File(cmpJarPath).toURI().toURL()});
				}
			}
		}

		in.defaultReadObject();
		CompDispatchMethodsCache = new HashMap(512);

		IMDB.Reset();

		//Processo i forms che hanno componenti derivati da Panel (IDPanel)
		ListIterator i = StackForm.listIterator();
		while (i.hasNext()){
			WebForm f = (WebForm)i.next();
			for (int j = 0; j < f.Frames.length; j++)
				if (f.Frames[j] != null && f.Frames[j].Content instanceof IDPanel)
					((IDPanel)f.Frames[j].Content).afterSerializeRead();
		}

		if (!Glb.ClassWithPackage(getClass())) {
			IDVariant.ConvertNullToValue = ParamsObj().ConvertNullToValue;
			IDVariant.InitDefaultMasks(ParamsObj().DefaultDateMask, ParamsObj().DefaultTimeMask);
		}
	}

	private synchronized void writeObject(ObjectOutputStream out) throws Exception {
		boolean SkipDynCmpSave = System.getProperty("inde.custom.session.save", "").compareToIgnoreCase("false") == 0;
		
		if (!SkipDynCmpSave) {
			//Memorizzo i Jar che contengono componenti specifici che non stanno in WEB-INF/lib
			ArrayList JarList = new ArrayList();
			String WebInfLibDir = RealPath + "/WEB-INF/lib/";
			ListIterator pos = CompList.listIterator();
			while (pos.hasNext()) {
				WebEntryPoint cmp = (WebEntryPoint)pos.next();
				ClassLoader cl = cmp.getClass().getClassLoader();
				if (cl instanceof URLClassLoader) {
					URL[] urls = ((URLClassLoader)cl).getURLs();
					String clUrl = (urls.length == 1 ? new File(urls[0].toURI()).getAbsolutePath() : null);
					if (clUrl != null) {
						if ((clUrl.length() <= WebInfLibDir.length() || clUrl.substring(0, WebInfLibDir.length()).compareToIgnoreCase(WebInfLibDir) != 0)) 
							//Il componente e' nella chiave solo se il suo Jar non sta nella WEB-INF/lib
							JarList.add(clUrl);
					}
				}
			}
			out.writeInt(JarList.size());
			for (int i = 0; i < JarList.size(); i++)
				out.writeUTF((String)JarList.get(i));
		}
		out.defaultWriteObject();
	}

	public static java.util.Date ShutDownTime = new java.util.Date(0);
	private static final Object ShutDownLock = new Object();
	private int ShutDownMessage = 0;
	private static String iComPassword = ""; 
	public static String ComPassword() {
		synchronized (iComPassword) {
			return iComPassword;
		}
	}

	public static void set_ComPassword(String NewVal) {
		synchronized (iComPassword) {
			iComPassword = NewVal;
		}
	}

	public static void HandleComRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			String message = req.getParameter("$$Message$$");
			if (message == null) {
				//Analizzo il QueryString per recuperare il parametro $$Message$$
				String query = req.getQueryString();
				if (query != null && query.length() > 1) { //Analizzo solo se c'e' qualcosa oltre il ?
					String[] params = query.split("&");
					for (int i = 0; i < params.length; i++) {
						String[] par = params[i].split("=");
						String key = URLDecoder.decode(par[0], "UTF-8");
						String value = par.length > 1 ? URLDecoder.decode(par[1], "UTF-8") : "";
						if (key.equals("$$Message$$")) {
							message = value;
							break;
						}
					}
				}
			}

			if (message == null)
				return;

			if (WebEntryPoint.ComPassword().length() == 0) 
				return; //Il servizio viene abilitato solo se e' settata la password

			SimpleCrypter sc = new SimpleCrypter();
			try {
				message = sc.Decrypt(WebEntryPoint.ComPassword(), message);
			} catch (Exception e) {
				message = null;
			}

			if (message == null || message.length() == 0)
				return;

			if (message.length() > 4 && message.substring(0,4).equals("SHUT")) {
				if (message.substring(4).equals("UNDO")) {
					synchronized (ShutDownLock) {
						WebEntryPoint.ShutDownTime = new java.util.Date(0);
					}
					resp.getOutputStream().print("Undo ShutDown completed");
					return;
				}

				//Data e ora dello shutdown nel formato ddMMyyyy HHmmss
				java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("ddMMyyyy HHmmss");
				java.util.Date sdt = df.parse(message.substring(4), new java.text.ParsePosition(0));
				long sdtt = sdt.getTime();
				long nowt = (new java.util.Date()).getTime();
				if (nowt > sdtt && nowt - sdtt <= 30000) //Se l'orario della richiesta e' gia' stato superato da non piu' di 30 sec 
					sdtt = nowt + 1000; //lo considero valido come se fosse tra un secondo

				if (sdtt > nowt && sdtt - nowt <= 1800000) {
					synchronized (ShutDownLock) {
						ShutDownTime = sdt;
					}
					resp.getOutputStream().print("ShutDown scheduled at " + sdt.toString());
				} else {
					resp.getOutputStream().print("ShutDown not scheduled. Invalid date/time: " + sdt.toString());
				}
				return;
			}

			if (message.length() > 5 && message.substring(0, 5).equals("TRACE")) {
				TraceManager tm = null;
				synchronized (req.getSession().getServletContext()) {
					tm = (TraceManager)req.getSession().getServletContext().getAttribute("$TraceManager$");
					if (tm == null) {
						tm = new TraceManager();
						req.getSession().getServletContext().setAttribute("$TraceManager$", tm);
						tm.TraceEvent(new IDVariant("APPRESTART"), new IDVariant("L'applicazione e' stata riavviata"), false);
					}
				} 
				message = message.substring(6);
				String[] tk = message.split(",");
				int PollingTime = Integer.parseInt(tk[0]);
				int FullDebug = Integer.parseInt(tk[1]);
				String SessList = tk.length == 3 ? tk[2] : "";
				tm.Update(PollingTime, SessList);
				resp.setContentType("application/xml;charset=UTF-8"); 
				resp.getWriter().write(tm.SaveToXML(req, FullDebug != 0));
				return;
			}

			String sessID = req.getParameter("$$SessID$$");
			//Genero un vettore con gli oggetti sessione (Servlet oppure ServerSession) su cui eseguire un action richiesta alla console
			ArrayList SessToNotify = new ArrayList();

			if (sessID != null && sessID.length() > 0) {
				//Recupera la sessione relativa al sessionID dato
				Object sess = null;
				ServletContext context = req.getSession().getServletContext();
				synchronized (context) {
					java.util.Map sessions = (java.util.Map)context.getAttribute("sessions");
					sess = sessions.get(sessID);
				}
				if (sess == null && sessID.startsWith("SS-")) {
					//Cerco la ServerSession con il nome dato
					sess = SSManager.GetSessionByName(sessID.substring(3));
				}
				
				if (sess == null){
					resp.getOutputStream().print("Session with ID = " + sessID + " not found");
					return;
				}
				if (sess instanceof HttpSession) {
					WebEntryPoint wep = (WebEntryPoint)((HttpSession)sess).getAttribute("WEP");
					if (wep == null){
						resp.getOutputStream().print("Session with ID = " + sessID + " not yet initialized");
						return;
					}
				}
				SessToNotify.add(sess);
			} else {
				//Mette nella lista tutte le sessioni servlet attive
				ServletContext context = req.getSession().getServletContext();
				synchronized (context){
					java.util.Map sessions = (java.util.Map)context.getAttribute("sessions");
					java.util.Iterator pos = sessions.entrySet().iterator();
					while (pos.hasNext()) {
						java.util.Map.Entry de = (java.util.Map.Entry)pos.next();
						HttpSession sess = (HttpSession)de.getValue();
						WebEntryPoint wep = (WebEntryPoint)sess.getAttribute("WEP");
						if (wep == null) {
							continue;
						}
						SessToNotify.add(sess);
					}
				}
			}

			if (message.equals("NUMSES")) {
				resp.getOutputStream().print(SessToNotify.size());
				return;
			}

			if (message.equals("ABANDON") && SessToNotify.size() == 0){
				resp.getOutputStream().print("No session running");
				return;
			}

			for (int i = 0; i < SessToNotify.size(); i++) {
				Object sess = SessToNotify.get(i);
				WebEntryPoint wep = null;
				if (sess instanceof HttpSession) 
					wep = (WebEntryPoint)((HttpSession)sess).getAttribute("WEP");
				else if (sess instanceof ServerSession)
					wep = ((ServerSession)sess).MainFrm;
				if (message.equals("ABANDON")){
					if (sess instanceof HttpSession) {
						HttpSession ss = (HttpSession)sess;
						ServletContext context = ss.getServletContext();
						synchronized (context) {
							java.util.Map sessions = (java.util.Map)context.getAttribute("sessions");
							sessions.remove(ss.getId());
						}
						TraceManager tm = null;
						synchronized (req.getSession().getServletContext()) {
							tm = (TraceManager)req.getSession().getServletContext().getAttribute("$TraceManager$");
						}
						if (tm != null)
							tm.EndSession(ss.getId());
						try {
							ss.setAttribute("WEP", null);
							ss.invalidate();
						} catch (Exception ee){
						}
					} else if (sess instanceof ServerSession) {
						ServerSession ss = (ServerSession)sess;
						SSManager.EndSession(ss.SessionName);
					}
				} else if (message.length() > 6 && message.substring(0, 6).equals("MSGBOX")) {
					wep.set_AlertMessage(new IDVariant(message.substring(6)));
				} else if (message.equals("RESSTAT")){
					TraceManager tm = null;
					synchronized (req.getSession().getServletContext()) {
						tm = (TraceManager)req.getSession().getServletContext().getAttribute("$TraceManager$");
					}
					if (tm != null) {
						if (sess instanceof HttpSession) {
							HttpSession ss = (HttpSession)sess;
							tm.ResetStat(ss.getId());
						} else if (sess instanceof ServerSession) {
							ServerSession ss = (ServerSession)sess;
							tm.ResetStat("SS-" + ss.SessionName);
						}
					}
				} else {
					XMLNode root = null;
					XMLDoc xml = new XMLDoc();
					if (xml.LoadFromString(message)) {
						while (xml.HasNextNode() && root == null) {
							XMLNode n = xml.GetNextNode();
							if (n.Type() == Node.ELEMENT_NODE)
								root = n;
						}
					}

					if (sess instanceof HttpSession) {
						synchronized (wep) {
							if (root != null) 
								wep.OnBrowserMessage(new IDVariant("AppMessage"), root, new IDVariant());
							else 
								wep.OnBrowserMessage(new IDVariant(message), null, new IDVariant());
						}
					} else if (sess instanceof ServerSession) {
						ServerSession ss = (ServerSession)sess;
						SSManager.SendMessage("COM", ss.SessionName, message, null);
					}
				}
			}
			resp.getOutputStream().print("OK");
		} catch (Exception e) {
			e.printStackTrace(System.err);
			resp.getOutputStream().print("EXCEPTION\n\n");
			if (e.getMessage() != null)
				resp.getOutputStream().print(e.getMessage());
		}
	}

	public void CheckRestartWarning() {
		synchronized (ShutDownLock) {
			if (ShutDownTime.getTime() > 0) {
				//Se e' attiva la prenotazione per il restart
				int deltaMin = (int)Math.ceil((ShutDownTime.getTime() - System.currentTimeMillis()) / 60000.0);
				if (deltaMin >= 0 && ShutDownMessage == 0 && deltaMin <= 1)
					ShutDownMessage = 1;

				IDVariant msg = new IDVariant();
				if (deltaMin >= 0 && ShutDownMessage == 0) {
					ShutDownMessage = 1;
					msg = IDL.FormatMessage(new IDVariant(RTCObj.GetConst("09FBCD44-0100-47DE-BC87-6A33FB5AFC1C", "L'applicazione è in fase di aggiornamento e verrà riavviata tra |1 minuti. Si consiglia di terminare la sessione di lavoro e chiudere il browser")), new IDVariant(deltaMin));
					if (iLogoffURL.length() > 0)
						msg = IDL.Add(msg, new IDVariant(RTCObj.GetConst("2CCC6E02-DBC6-441f-BDCB-8BC7CC9B0D2D", " cliccando sull'icona X in alto a destra")));
				} else if (deltaMin >= 0 && ShutDownMessage == 1 && deltaMin <= 1) {
					ShutDownMessage = 2;
					msg = new IDVariant(RTCObj.GetConst("CFDACC16-E400-468E-A8E5-315D7AF44EF5", "L'applicazione è in fase di aggiornamento e verrà riavviata tra 1 minuto. Salvare i dati e chiudere il browser prima possibile"));
				} 
				this.set_AlertMessage(msg);
			}
		}
	}

	public WebEntryPoint CreateWEP() {
		return null;
	}

	/**
	 * Dispatcher di eventi provenienti da altre sessioni tramite l'oggetto ServerSession
	 */
	public void OnSessionMessage(IDVariant SessionName, IDVariant Message, IDArray Args, IDVariant Result) {
		DispatchToComp("OnSessionMessage", new Object[] { SessionName, Message, Args, Result});
	}

	public boolean IsServerSession() {
		return !this.SessionName.equals(""); 
	}

	/**
	 * Invia un messaggio ad un'altra sessione. Equivale a fare 'SendSessionMessage(ToSessionName, Msg, 5000)'
	 */
	public IDVariant SendSessionMessage(String ToSessionName, String Msg) {
		return SendSessionMessage(ToSessionName, Msg, 5000); 
	}

	
	/**
	 * Invia un messaggio ad un'altra sessione
	 * @param ToSessionName: Nome della sessione destinataria
	 * @param Msg: Messaggio inviato all'oggetto sessione destinatario (vedi l'override onSessionMessage)
	 * @param Timeout: millisecondi di attesa; se <= 0 si attendono 30 sec, se 0 l'attesa della risposta si allunga di 24 ore
	 */
	public IDVariant SendSessionMessage(String ToSessionName, String Msg, int Timeout) {
		return SendSessionMessage(ToSessionName, Msg, Timeout, new IDArray()); 
	}

	/**
	 * Invia un messaggio ad un'altra sessione
	 * @param Args: Array passato come argomento dell'evento, si tratta di un vettore di IDVariant
	 */
	public IDVariant SendSessionMessage(String ToSessionName, String Msg, int Timeout, IDArray Args) {
		long end = System.currentTimeMillis() + (Timeout <= 0 ? 30000 : Timeout);

		for (int i = 0; i < Args.Size(); i++) {
			Object arg = Args.GetNative().get(i);
			if (arg != null && !(arg instanceof IDVariant)) 
				DTTObj.AddMsg(2, "", 400, "MainFrm.SendSessionMessage", "It's not recommended to pass objects as arguments of a message to avoid problems of concurrent memory access");			
		}

		IDVariant result = new IDVariant();
		try {
			//Aspetto fino al timeout per vedere se il messaggio viene accettato
			boolean send = false;
			while (System.currentTimeMillis() < end) {
				result = SSManager.SendMessage(this.SessionName, ToSessionName, Msg, Args);
				synchronized (result) {
					send = result.Type != IDVariant.NULL;
				}
				if (send)
					break;
				Thread.sleep(50);
			}

			if (!send) //timeout di notifica raggiunto
				return new IDVariant();

			//Se Timeout == 0 allungo l'attesa della risposta di 24 ore
			if (Timeout == 0)
				end += 3600 * 24 * 1000;

			while (System.currentTimeMillis() < end) {
				synchronized (result) {
					if (Timeout == -1 && result.Type == IDVariant.INTEGER && result.intValue() == -1) {
						result.set(new IDVariant());
						return new IDVariant(0L); //Ritorna che non c'e' risposta ma c'era il destinatario
					} else if (result.Type != IDVariant.INTEGER || result.intValue() > 0) {
						IDVariant r = result.Type == IDVariant.INTEGER ? new IDVariant() : new IDVariant(result);
						result.set(new IDVariant());
						return r;
					}
				}
				Thread.sleep(50);
			}
			synchronized (result) {
				result.set(new IDVariant());
				return new IDVariant();
			}
		} catch (InterruptedException e) {
			return result;
		}
	}

	class ProgressBar implements java.io.Serializable
	{
		int m_Present = 0;
		int m_Total = 1;
		String m_Message = "";

		public String FileName;
		WebEntryPoint MainFrm = null;
		boolean Abortable = false; 
		boolean Aborted = false;

		public ProgressBar(WebEntryPoint w){
			MainFrm = w;
			FileName = "PRG" + (int)(Math.random() * Integer.MAX_VALUE) + ".xml";
			MainFrm.AddTempFile(w.TempPath() + File.separator + FileName);
		}

		public void StartPhase(int Total, String Msg, boolean CanAbort) throws javax.xml.transform.TransformerConfigurationException, javax.xml.transform.TransformerException, java.io.IOException {
			if (MainFrm.IsServerSession()) {
				synchronized (this) {
					if (Total != 0)
						m_Total = Total;
					m_Present = 0;
					Abortable = CanAbort;
					Aborted = false;
				}
			} else {
				if (Total != 0)
					m_Total = Total;
				m_Present = 0;
				m_Message = Msg;

				XMLDoc XmlObj = new XMLDoc();
				XMLNode XmlChild = XmlObj.AddNewElement("ROOT");
				XmlChild.AddTextNode("PRESENT", Integer.toString(m_Present));
				XmlChild.AddTextNode("TOTAL", Integer.toString(m_Total));
				XmlChild.AddTextNode("CANABORT", (CanAbort ? "-1" : "0")); //La variabile diventa un intero assegnando -1 (true) o 0 (false)
				XmlChild.AddTextNode("MESSAGE", m_Message);
				XmlObj.Save(MainFrm.TempPath() + File.separator + FileName);
			}
		}

		/**
		 * Verifica se continuare nella fase corrente. Se la barra di progressione viene abortita si ottiene false
		 */
		public boolean TrackPhase(int Present,int Total){
			if (MainFrm.IsServerSession()) {
				synchronized (this) {
					//Aggiorno i contatori
					if (Present == -1)
						m_Present++;
					else
						m_Present = Present;
					if (Total != -1)
						m_Total = Total;
					//Limito la posizione al totale
					if (m_Present > m_Total)
						m_Present = m_Total;
					return !Aborted; 
				}
			} 
			
			//Aggiorno i contatori
			if (Present == -1)
				m_Present++;
			else
				m_Present = Present;
			if (Total != -1)
				m_Total = Total;
			//Limito la posizione al totale
			if (m_Present > m_Total)
				m_Present = m_Total;
			try{
				//Controllo se mi e' stato chiesto di abortire ricercando il file di trigger '.kill'
				File f = new File(MainFrm.TempPath() + File.separator + FileName + ".kill");
				if (f.exists()){
					//Era stato attivato il kill
					try{
						//cancello il trigger
						f.delete();
					}catch (Exception ee){
						;}
					try{
						//cancello il file corrente
						f = new File(MainFrm.TempPath() + File.separator + FileName);
						f.delete();
						return false;
					}catch (Exception ee){
						return false;}
				}

				XMLDoc XmlObj = new XMLDoc();
				XmlObj.Load(MainFrm.TempPath() + File.separator + FileName);
				if (!XmlObj.HasNextNode()) 
					return false;
				XMLNode XmlChild = XmlObj.GetNextNode();
				while (XmlChild.HasNextNode()) {
					XMLNode XmlText = XmlChild.GetNextNode();
					if (XmlText.Name().equals("PRESENT")) 
						XmlText.GetNextNode().set_Value(Integer.toString(m_Present));
					if (XmlText.Name().equals("TOTAL")) 
						XmlText.GetNextNode().set_Value(Integer.toString(m_Total));
				}
				XmlObj.Save(MainFrm.TempPath() + File.separator + FileName);
				return true;
			}catch (Exception ee){
				return false;
			}
		}

		public float GetProgress(boolean Abort) {
			synchronized (this) {
				if (Abort && Abortable) 
					Aborted = true; 
				return (float)m_Present / (float)m_Total;
			}
		}

	}
}
