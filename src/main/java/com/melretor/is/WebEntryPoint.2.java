package com.melretor.is;

import com.melretor.DTTEngine;
import com.melretor.IDArray;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.Shell;
import com.melretor.VBFiles;
import com.melretor.doc.IDDocument;
import com.melretor.doc.SyncService;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Application entry point held in the HTTP session. When used as a component inside another
 * application, SetOwner makes it share most handlers and lists with that owner, and CompList holds
 * the components it owns.
 */
public class WebEntryPoint extends Object implements Serializable, HttpSessionBindingListener, IWebEntryPoint {

    public transient HttpServletRequest Request;
    public transient HttpServletResponse Response;// the RESPONSE stream
    public transient PrintWriter Out; // the OUTPUT stream handler
    /**
     * hold the reference of the OutputStream in the beginning of the session
     */
    public transient OutputStream OutStr;
    public String AppPath = "";
    public String AppName = "";
    public String RealPath = "";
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
    public VBFiles VBFile = new VBFiles();
    public int RevNum = 0;
    public String IDVer = "";// InfoDesigner engine version (ex: (Beta 2)
    public String AppVersion = "";// the ID version that the APP was built
    public LinkedList StackForm = new LinkedList();
    public HashMap QwlRoles = new HashMap();
    /**
     * Files to delete at the end of the session
     */
    private LinkedList TempFiles = new LinkedList();
    //this is a place holder to keep all the linked objects that have report engine
    //  defined. This is used to keep those object to write them out to open a print view
    public LinkedList PDFPrints = new LinkedList();
    // the confirmation stack
    public HashMap ConfStack = new HashMap();
    //the variable to hold the url command line parameters
    public Hashtable UrlParams = new Hashtable();
    // to know if we are in report designer mode or not
    public boolean UseRD = false;
    // to check and find the entry point for each rd3url token
    HashMap RDToken = new HashMap();
    // List of preloaded images for a Shared Instance (will be copied to dest servlet)
    public LinkedList PrelImgs = new LinkedList();
    // List of Lookup caches
    public HashMap LookupCache = new HashMap();
    // List of Schema caches
    public HashMap SchemaCache = new HashMap();
    // List of Document books that have been modified
    public LinkedList DOModifiedList = new LinkedList();
    // The sync object
    public SyncService SyncObject = null;
    // Shell Object
    public Shell ShellObject = null;
    // Web Api Object
    public WebApiHandler WebApiObject = null;

    // List of Web services Urls
    private Hashtable WebServicesUrl = new Hashtable();
    // The progress bar object
    public ProgressBar ProgrBar;
    // If we use this app as inner to another who is the main owner
    public WebEntryPoint CompOwner = null;
    public IWebEntryPoint CompOwnerNT = null;
    /* the flag to identify if this application can be used as an object inside other application
     * Also with this flag we identify the object instance to be: shared= true, exclusive= false
     * The GetCompList() hold the list of all component objects used
     */
    public boolean SharedInstance = true;
    // The ARRAY list of inner applications are holding
    private ArrayList CompList = new ArrayList();
    public String CompNameSpace = null; // the name space of this app
    public ArrayList InitComps = null;
    public String SessionName = "";
    public String SessionQueryString = "";
    public ArrayList RD3Events = new ArrayList();
    ArrayList confirmNodes = new ArrayList();
    public LinkedList RD3CliExecute = new LinkedList();
    // state of the component creation: 0 = none, 1 = in progress, 2 = done
    public static byte cmpInited = 0;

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
                String tarcnt = ((ZipEntry) em1.nextElement()).getName();
                if (tarcnt.endsWith(".class")) {
                    String clsname = tarcnt.substring(0, tarcnt.length() - 6);
                    clsname = clsname.replaceAll("/", ".");
                    // critical. We check for the last 16characters their equalit with string .MyWebEntryPoint and we suppose has name spacing
                    if (clsname.length() > 16 && clsname.substring(clsname.length() - 16).equals(".MyWebEntryPoint")) {
                        tMyWebEntryPoint = clsname;
                        break;
                    }
                }
            }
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
                String tarcnt = ((ZipEntry) em1.nextElement()).getName();
                if (tarcnt.endsWith(".class")) {
                    String clsname = tarcnt.substring(0, tarcnt.length() - 6);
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
        }
        else {
            // Get the current used class loader fields
            Class cloaderClass;
            // Climbs to java.lang.ClassLoader to read its private "classes" vector by reflection.
            // Any failure leaves the list empty.
            for (cloaderClass = cloader.getClass(); cloaderClass != ClassLoader.class; cloaderClass = cloaderClass.getSuperclass()) {
                // iterate to find the ClassLoader in hierarchy
            }

            try {
                Package appPackage = this.getClass().getPackage();
                Field fldClasses = cloaderClass.getDeclaredField("classes");
                fldClasses.setAccessible(true);
                // Get the classes array of the current Class Loader
                Vector classes = (Vector) fldClasses.get(cloader);
                // Now lets run thru all loaded classes in current defined class loader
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
        // Roles count as empty when no role has any items. A null Roles array also counts as
        // empty.
        if (RolObj.Roles != null) {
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

}
