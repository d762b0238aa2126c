/*
 * Acts as the base application object of a web application, holding session-wide services (message
 * engine, timers, error handler, parameters, roles, settings, temp files) and a list of child
 * components that are themselves application entry points. Child components receive the owner and
 * shared values through InitComponents and BeginCompRequest, then get application events by
 * reflection in DispatchToComp and app messages through the recursive FireOnAppMessage.
 * CreateObjFromLibrary and GetLibraryObjList load classes from a jar, by default under
 * RealPath/WEB-INF/lib, through a loader that GetLoader installs as the thread's context class
 * loader. Settings are a Properties file named by the section and cached until another section is
 * asked for. Hooks such as TerminateApp, GetDBObjByName and CreateDocument are empty or return
 * null or false here.
 */
package com.melretor.svc;

import com.melretor.DTTEngine;
import com.melretor.IDArray;
import com.melretor.IDBObject;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.VBFiles;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocHelper;
import com.melretor.doc.IDDocument;
import com.melretor.idre.CIDREObj;
import com.melretor.is.OBook;
import com.melretor.is.RTCEngine;
import com.melretor.is.Roles;
import com.melretor.is.VisAttrList;
import com.melretor.is.WebForm;
import com.melretor.is.XMLui;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class WebEntryPoint implements IWebEntryPoint
{
	public WebEntryPoint MainFrm = this;
	public DTTEngine DTTObj = new DTTEngine();	
	/**
	 * The timer handler receives this instance; init switches timers on and destroy switches them
	 * off through ActivateTimers(0, ...).
	 */
	public TimerHandler TimerObj = new TimerHandler(this);
	public ErrorHandler ErrObj = new ErrorHandler();
	public ImdbInit IwImdb = new ImdbInit();
	public IMDBObj IMDB;
	
	public VBFiles VBFile = new VBFiles();
	public String HelpFile = "";
	public VisAttrList VisualStyleList = new VisAttrList();
	public boolean Unloading = false;
	/**
	 * Settings caches the properties of the file named by SettingSection, and LoadSetting compares
	 * the requested section against SettingSection. The starting marker value is also restored
	 * after a failed load, so the next request tries to load again.
	 */
	Properties Settings = new Properties();
	String SettingSection = "§§§";
	public String RealPath = ".";
	public String iTempPath = "";
	public int RevNum = 0;
	public String IDVer = "";
	public String AppVersion="";

	// *********************************************************************
	// REGION: Server utilities 
	// *********************************************************************
	public int LastCheckIn = 0;
    public LinkedList LookupCache = new LinkedList();
	public boolean RefreshUI = false;	
	public HashMap SchemaCache = new HashMap();
	public IDDocument ActivedDocument = null;
	public DOMDProp ActivedProperty = null;
	public DOMDProp ActivedExtProperty = null;
	public IDDocHelper DocHelper = null;
	public LinkedList DOModifiedList = new LinkedList();
	 
	Hashtable WebServicesUrl = new Hashtable();
	public Hashtable GetWebServicesUrl() {return WebServicesUrl;}
	Hashtable ServiceConnectors = new Hashtable();
	public Hashtable GetServiceConnectors() {return ServiceConnectors;}
	public LinkedList PendingLocks = new LinkedList();
	public Params iParamsObj = new Params();
	public Roles RolObj = new Roles(null);
	IDVariant iUserName = new IDVariant();
    LinkedList TempFiles = new LinkedList();
	public LinkedList GetTempFiles() { return TempFiles; }
	
	
	// *********************************************************************
	// REGION: Base Init Session Variables
	// *********************************************************************		
	public IDVariant AlertMessage = new IDVariant("");
	public int BaseTimerIdx = 0;	
	public int BaseCmdSetIdx = 0;
	public int BaseCmdLinIdx = 0;				
		
	//Component management 
	ArrayList CompList = new ArrayList();
	public ArrayList GetCompList() {return CompList;}
	/**
	 * Holds the namespaces already reached during one DispatchToComp call and is null between
	 * calls.
	 */
	ArrayList CompAlreadyNotified = null;
	public ArrayList GetCompAlreadyNotified() {return CompAlreadyNotified;}
	public void SetCompAlreadyNotified(ArrayList list) {CompAlreadyNotified=list;}
	
	public ArrayList InitComps = new ArrayList();	
	public int IMDBOffset() {return 0;}
		
	/**
	 * Does nothing when there are no components; otherwise it makes this object the owner of each
	 * one before BeginCompRequest pushes the shared values down.
	 */
	public void InitComponents()
	{
		if (CompList.size()==0) return;
		// if components are present, passes the owner
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext())
		{
			com.melretor.is.WebEntryPoint cmp = ((com.melretor.is.WebEntryPoint)pos.next());
			cmp.SetOwner(this);
		}
		BeginCompRequest();
	}

	public void BeginCompRequest()
	{
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext())
		{
			com.melretor.is.WebEntryPoint cmp = ((com.melretor.is.WebEntryPoint)pos.next());	  
			//Shared Composite Init		   
		   if (RealPath.length()>0 && cmp.RealPath.length()==0) cmp.RealPath = RealPath;
		   // RevNum, IDVer and AppVersion are always overwritten with the owner's values, while
		   // RealPath is copied only when the component has none. Roles are created only if
		   // missing, and the recursive call then repeats this for the component's own children.
		   cmp.RevNum = RevNum;
		   cmp.IDVer = IDVer;		
		   cmp.AppVersion = AppVersion;		   
		   if (cmp.RolObj==null) cmp.CreateCompRoles();
		   cmp.BeginCompRequest();
		}
	}

	/**
	 * Builds the parameter type array from the runtime classes of the arguments and maps Integer
	 * to int.class, so handlers declared with int are found. For example, {"x", 5} looks up
	 * meth(String, int). getMethod matches exact parameter types, so a handler declared with a
	 * supertype parameter is not found.
	 */
	public void DispatchToComp(String meth, Object p[]) //notifies an application event to the components
	{ 
		 if (CompList.size()==0) return;
		 Class [] types = new Class[p.length];  
		 for (int i=0; i< p.length; i++) types[i] = p[i] instanceof Integer? int.class : p[i].getClass(); 
		 // Created lazily and reset to null at the end, so a shared instance is skipped only for
		 // the rest of the current dispatch.
		 if (CompAlreadyNotified == null) CompAlreadyNotified = new ArrayList();
		 
		 ListIterator pos = CompList.listIterator();
		 while (pos.hasNext())
		 {
				 com.melretor.is.WebEntryPoint cmp = ((com.melretor.is.WebEntryPoint)pos.next());
	
				 // per shared component
				 if (cmp.SharedInstance && CompAlreadyNotified.indexOf(cmp.CompNameSpace)!=-1) continue;
				 
				 // When a component lacks the method, getMethod throws NoSuchMethodException,
				 // which is caught and printed below, and the loop moves on to the next component.
				 try
				 {
						 Method m = (cmp.getClass()).getMethod(meth,types);
						 if (m!=null)
						 {
							 // The namespace is recorded before the invoke, so a handler that
							 // throws still counts as notified for the rest of this dispatch.
							 CompAlreadyNotified.add(cmp.CompNameSpace);
							 m.invoke(cmp,p);
						 }
						 else DTTObj.AddMsg(1, "", 200, "MainFrm.DispatchToComp", "Method " + (meth + " not found"));
				 }
				 catch (Exception e_in) {  e_in.printStackTrace(System.err); }
		 }
		 CompAlreadyNotified = null;
	}

	public void SendAppMessage(IDVariant message, Object param) 
	{
		FireOnAppMessage(message, param, new ArrayList());
	}
	
	/**
	 * The local OnAppMessage handler runs first, then each component repeats the same call
	 * depth-first. The compAlreadyNotified list is passed down unchanged and is not read here.
	 */
	public void FireOnAppMessage(IDVariant message, Object param, ArrayList compAlreadyNotified) 
	{
		OnAppMessage(message, param);
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext())
		{
			com.melretor.is.WebEntryPoint cmp = ((com.melretor.is.WebEntryPoint)pos.next());
			cmp.FireOnAppMessage(message, param, compAlreadyNotified);
		}
	}

	/**
	 * OnAppMessage has to be redefined by derived classes in order to manage
	 * messages sent by the application (for instance via SendAppMessage) from 
	 * any part of the component hierarchy.
	 * The "message" parameter specifies the type of the message.
	 */
	public void OnAppMessage(IDVariant message, Object param) 
	{
		
	}
	
	// *********************************************************************
	// 			Base Functions
	// *********************************************************************


	public void init() {
		// Starts the application timers that destroy stops.
		TimerObj.ActivateTimers(0,true);
	}

	/**
	 * Timers are stopped before TerminateApp runs, so no tick fires during termination.
	 */
	public void destroy() 
	{
		TimerObj.ActivateTimers(0,false) ;
		TerminateApp();
	}

	public void TimerTickCB(int TimerIdx) { }
	
	public void TerminateApp() { }

	/**
	 * Components are told first; Unloading is set only after every component's ExitApp has
	 * returned or failed.
	 */
	public void ExitApp(String d)
	{
		DispatchToComp("ExitApp", new Object[] {d});
		Unloading = true;
	}
		

	
	/**
	 * Reloads only when the section differs from the cached one, and an empty section means
	 * settings.ini. For example, two GetSetting calls on a.ini load the file once, and a later
	 * call on b.ini clears the cache and loads b.ini. It returns false only when the load threw.
	 */
	private boolean LoadSetting(String Section) {
		// scarica file di setting
		if (!Section.equals(SettingSection)) {
			SettingSection = Section;
			Settings.clear();
			if (SettingSection.length() == 0) SettingSection = "settings.ini";

			try {
				// A missing file holds no settings yet (the first SaveSetting creates it); an
				// unreadable one makes GetSetting return an empty variant and SaveSetting do nothing.
				if (new File(SettingSection).exists()) Settings.load(new FileInputStream(SettingSection));
			} catch (Exception e) {
				SettingSection = "§§§";
				return false;
			}
		}
		return true;
	}

	public IDVariant GetSetting(IDVariant VSection, IDVariant VKey) { // GetSetting

		if (!LoadSetting(VSection.stringValue())) return new IDVariant();

		return new IDVariant(Settings.getProperty(VKey.stringValue()));

	}

	/**
	 * After each key is set, the whole cached property set is written back to the section file, so
	 * keys loaded earlier are kept.
	 */
	public void SaveSetting(IDVariant VSection, IDVariant VKey, IDVariant VValue) {

		if (!LoadSetting(VSection.stringValue())) return;

		Settings.setProperty(VKey.stringValue(), VValue.stringValue());

		try {
			// Write errors are ignored.
			Settings.store(new FileOutputStream(SettingSection), null);
		}
		catch (Exception e) {
		}
	}
	
	
	// *********************************************************************
	// 			User options
	// *********************************************************************	
	public boolean UseDecimalDot()	{ return ParamsObj().UseDecimalDot; }
	public void set_UseDecimalDot(boolean b) { ParamsObj().UseDecimalDot=b; }
	public boolean NativeBlob()	{ return ParamsObj().NativeBlob;}
	public Params ParamsObj () { return iParamsObj; }
	
	// *********************************************************************
	// 			Report printing
	// *********************************************************************
   public IDVariant PrintReport(String RepFile) throws IOException
   {
	   // Each overload forwards with one more default: an empty string for the where clause, user,
	   // password and formulas, and true for NewWindow.
	   return PrintReport(RepFile,"");
   }
   public IDVariant PrintReport(String RepFile, String WhereClause) throws IOException
   {
	   return PrintReport(RepFile, WhereClause,"");
   }
   public IDVariant PrintReport(String RepFile, String WhereClause, String UserID) throws IOException
   {
	   return PrintReport(RepFile, WhereClause,UserID,"");
   }
   public IDVariant PrintReport(String RepFile, String WhereClause, String UserID, String Password) throws IOException
   {
	   return PrintReport(RepFile, WhereClause,UserID,Password,"");
   }
   public IDVariant PrintReport(String RepFile, String WhereClause, String UserID, String Password, String Formulas) throws IOException
   {
	   return PrintReport(RepFile, WhereClause,UserID,Password,Formulas,true);
   }
   /**
    * Only file names ending in .XML (any case) are processed; any other name returns an empty
    * IDVariant.
    */
   public IDVariant PrintReport(String RepFile, String WhereClause, String UserID, String Password, String Formulas, boolean NewWindow) throws IOException
   {
		   if (RepFile.toUpperCase().endsWith(".XML"))
		   {
			   // The book is tied to this object and initialised for HTML before the XML
			   // definition is loaded into it, and a load result of 0 means success.
			   CIDREObj book = new CIDREObj((OBook)null);
			   book.Book.MainFrm = this;
			   book.InitHTML();  
			   int res = XMLui.LoadFromXML(book, this, RepFile, true);
			   if (res == 0)
			   {
				   if (!WhereClause.equals("")) book.SetReportWhereClause(-1,WhereClause);
				   // Returns the output file name on success; on a load failure, returns the XMLui
				   // result code typed as a string.
				   book.set_PrintDestination(3);
				   book.PrintBook(1, -1);
				   return new IDVariant(book.OutputFileName());
			   }
			   else
			   {
				   return new IDVariant(res, IDVariant.STRING);
			   }
		   }

	   return new IDVariant();
   }
   

   public void OpenConnection(IDConnection DB) { }

   /**
    * Returns null when no database object matches, which is always the case here because
    * GetDBObjByName returns null.
    */
   public IDConnection GetDBByName(String Name) 
   {
	   IDBObject dbo = GetDBObjByName(Name);
	   return dbo!=null? dbo.GetDB(): null;
   }

    public IDBObject GetDBObjByName(String Name) { return null; }
	public IDVariant UserName() { return iUserName; }
	public void set_UserName(IDVariant v) { iUserName = v; }

	/**
	 * Returns null for an unregistered name, since Hashtable.get does so. Hashtable rejects null
	 * keys and values, so SetWebServiceURL with a null argument throws NullPointerException.
	 */
	public String GetWebServiceURL(String Name)
	{
	   return (String)WebServicesUrl.get(Name);
	}
	public void SetWebServiceURL(String Name, String Url)
	{
		WebServicesUrl.put(Name, Url);
	}
	
	/**
	 * With an empty name, the current loader is used. A bare file name is resolved under
	 * RealPath/WEB-INF/lib, so "x.jar" with RealPath "/app" becomes "/app/WEB-INF/lib/x.jar", and
	 * backslashes become slashes. The loader chain is searched case-insensitively for that jar's
	 * URL, and the current loader is reused if it is found. Otherwise a new child loader for the
	 * jar is installed on the thread, so a later call for the same jar finds it in the chain.
	 */
	private  ClassLoader GetLoader(String LibName) throws Exception
	{
						
		// A context class loader that is not a URLClassLoader (the application class loader since
		// Java 9) is wrapped in an empty one, so the parent delegation below still works.
		ClassLoader ctxCL = Thread.currentThread().getContextClassLoader();
		URLClassLoader currCL = ctxCL instanceof URLClassLoader ? (URLClassLoader)ctxCL : new URLClassLoader(new URL[0], ctxCL);
		if (LibName.equals("")) return currCL;

		if (LibName.indexOf('\\')==-1 && LibName.indexOf('/')==-1)
			LibName = RealPath + "/WEB-INF/lib/" + LibName;
	    LibName = LibName.replaceAll("\\\\","/"); 
	    ClassLoader cl = currCL;
	    while (cl != null) 
	    {
		   URL[] Urls = cl instanceof URLClassLoader ? ((URLClassLoader)cl).getURLs() : new URL[0];
		   for(int i=0; i< Urls.length; i++)
			   if (Urls[i].toString().compareToIgnoreCase(new File(LibName).toURL().toString()) == 0)  { return  currCL; }
		     
			cl = cl.getParent();
	    }
			   
	    URLClassLoader newCL = new URLClassLoader(new URL[] { new File(LibName).toURL() } , currCL);      
	    Thread.currentThread().setContextClassLoader(newCL);
	    return newCL;
	}

	/**
	 * Finds the first jar class whose name contains ".MyWebEntryPoint" and takes its package as
	 * the component namespace. It reuses a component of that class from CompList, or else a shared
	 * component with that namespace from the tree, and creates one only when neither exists.
	 * ClsName is then loaded inside that namespace, so entry a/b/MyWebEntryPoint.class and ClsName
	 * "Order" load a.b.Order.
	 */
	public Object CreateObjFromLibrary(String LibName, String ClsName) throws Exception
	{	
		ClassLoader cloader = GetLoader(LibName);
		com.melretor.is.WebEntryPoint pMain = null;
		Object obj = null;
		
		if (!LibName.equals(""))
		{
			String tMyWebEntryPoint = null;
			if (LibName.indexOf('\\')==-1 && LibName.indexOf('/')==-1)
				LibName = RealPath + "/WEB-INF/lib/" + LibName;
		    LibName = LibName.replaceAll("\\\\","/");
	                
		           JarFile jarfile = new JarFile(LibName);  
		           Enumeration em1 = jarfile.entries();
		           
			     while (em1.hasMoreElements())
			     {  	
			    	  ZipEntry ze = ((ZipEntry)em1.nextElement());
			    	  String entryName = ze.getName();
	        	      if (!entryName.endsWith(".class"))  continue;    				    	  
			    	  // Drops the six characters of ".class" and turns the path separators into
			    	  // package dots.
			    	  String clsname = entryName.substring(0,entryName.length()-6);
		        	  clsname = clsname.replaceAll("/",".");	                	  
		        	  
		        	  if (clsname.indexOf(".MyWebEntryPoint") != -1)
		        	  {
	                		   	tMyWebEntryPoint = clsname;	
	               		   	break;
		        	  }	
			     }
			     jarfile.close();
		        
				
		     // ricerca se l'oggetto esiste già
	          ListIterator pos = CompList.listIterator();
	
	          while (pos.hasNext()) 
	          {
	           	   com.melretor.is.WebEntryPoint cmp = ((com.melretor.is.WebEntryPoint)pos.next());
	           	   if (cmp.getClass().getName().equals(tMyWebEntryPoint))
	           	    {
	           		   pMain = cmp;
	           	       break;
	           	   }
	          }

			String ns = tMyWebEntryPoint.substring(0,tMyWebEntryPoint.lastIndexOf('.'));
			// riusa un componente condiviso con lo stesso namespace
			if (pMain == null)
			{
				pMain = GetApplication().GetCompFromNameSpace(ns);
				// A component found by namespace elsewhere in the tree is reused only when it is a
				// shared instance.
				if (pMain != null && !pMain.SharedInstance) pMain = null;
			}
	        			  
			if (pMain == null)  //non è mai stato creato quindi lo creo
	   		{
				Class cweb = cloader.loadClass(tMyWebEntryPoint);
				Method m;
				Constructor con = cweb.getConstructor(new Class[]{ServletContext.class});
		 	     pMain = (com.melretor.is.WebEntryPoint)con.newInstance(new Object[]{null});           	              	                
		
		         // A library in demo mode yields a warning and null, and the new component is
		         // never attached or started.
		         if (pMain.ParamsObj().DemoMode == 1)          			             		
		         { { DTTObj.AddMsg(1, "", 200, "MainFrm.CreateObjFromLibrary", "You can't create objects from a DEMO library"); } return null; }
		         pMain.CompNameSpace=ns;                
		         pMain.AttachCompTo(this);
	            
		         pMain.SetOwner(this);
		         pMain.TimerObj.ActivateTimers(0,true) ;

		         // BeginCompRequest runs over all components so the new one has RealPath, versions
		         // and roles before its InitApp is invoked.
		         BeginCompRequest();    	                		
		 	  m = cweb.getMethod("InitApp",(Class[])null);
		      m.invoke(pMain, (Object[])null);            
			}
			  
			if (pMain != null) 
			 {
				 obj = cloader.loadClass((pMain.CompNameSpace!=null? pMain.CompNameSpace + "." : "") + ClsName).newInstance();
				 	// Documents are bound to the library's component and its IMDB, not to this
				 	// owner.
				 	if (obj instanceof IDDocument)   
				 	{
				 		((IDDocument)obj).SetMainFrm(pMain, pMain.IMDB);
				 		return obj;
				 	}
			 }
			 return obj;
		}
		
        // Without a library, ClsName must be fully qualified, and documents are bound to this
        // object and its IMDB.
        obj = cloader.loadClass(ClsName).newInstance();
	 	if (obj instanceof IDDocument) ((IDDocument)obj).SetMainFrm(this, IMDB);
        return obj;
	}
	
	/**
	 * flDocs selects IDDocument subclasses, otherwise WebForm subclasses. Only public classes
	 * whose names do not contain "MyWebForm" are kept, each added by simple name, so "a.b.Order"
	 * adds "Order". In a jar, classes that fail to load are skipped silently.
	 */
	public IDArray GetLibraryObjList(String LibName, boolean flDocs) throws Exception
	{	
		ClassLoader cloader = GetLoader(LibName);
		IDArray arr = new IDArray();
		Class searchType = flDocs? IDDocument.class : WebForm.class;
				
		if (!LibName.equals(""))
		{
			if (LibName.indexOf('\\')==-1 && LibName.indexOf('/')==-1)
				LibName = RealPath + "/WEB-INF/lib/" + LibName;
		    LibName = LibName.replaceAll("\\\\","/");
	                
		           JarFile jarfile = new JarFile(LibName);  
		           Enumeration em1 = jarfile.entries();
		           
			     while (em1.hasMoreElements())
			     {	    	  
			    	  ZipEntry ze = ((ZipEntry)em1.nextElement());
			    	 
			    	  String entryName = ze.getName();
	        	      if (!entryName.endsWith(".class"))  continue;    				    	  
			    	  String clsname = entryName.substring(0,entryName.length()-6);
		        	  clsname = clsname.replaceAll("/",".");	                	  
		        	  try
		        	  {
			        	  Class cls = cloader.loadClass(clsname);
			        	  if ((cls.getModifiers() & Modifier.PUBLIC)!=0 
	          			   	&& searchType.isAssignableFrom(cls) 
	          			   	&& clsname.indexOf("MyWebForm")==-1) arr.add_Value(new IDVariant(clsname.substring(clsname.lastIndexOf('.')+1)));
		        	  }
		        	  catch (Exception e) {}
		        	  catch (java.lang.NoClassDefFoundError e) {}
			     }
			     jarfile.close();
		}
		else // select dei namespace di default
		{
			   // Without a library, candidates come from the application's own package, and
			   // classes from other packages are ignored.
			   Package appPackage = GetApplication().getClass().getPackage();
			   {
				   // Any failure leaves the list empty.
				   try {
					   ArrayList classes = com.melretor.is.WebEntryPoint.GetPackageClasses(cloader, appPackage);
					   for(Iterator pos = classes.iterator();pos.hasNext();)
					   {
						   Class cl = (Class)pos.next();
						   if ((cl.getPackage() == appPackage) && ((cl.getModifiers() & Modifier.PUBLIC)!=0))
						   {
							   String clsname = cl.getName();
		          			   if (searchType.isAssignableFrom(cl) && clsname.indexOf("MyWebForm")==-1)
		          				arr.add_Value(new IDVariant(clsname.substring(clsname.lastIndexOf('.')+1)));
						   }
					   }
				   }
				   catch (Exception e) {}
			   }
		}
		
		return arr;
	}
	
	/**
	 * Searches depth-first through each child's own lookup and returns the first match, or null;
	 * this base object never matches itself.
	 */
	public com.melretor.is.WebEntryPoint GetCompFromNameSpace(String ns)
	{
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext())
		{
			com.melretor.is.WebEntryPoint cmp = ((com.melretor.is.WebEntryPoint)pos.next()).GetCompFromNameSpace(ns);
			if (cmp!=null) return cmp;
		}
		return null;
	}
	
	public IDDocument CreateDocument(String ClassName) { return CreateDocument(ClassName,new ArrayList()); }	
	public IDDocument CreateDocument(String ClassName, ArrayList compAlreadyNotified)
	{
		return null;
	}

	public boolean CreateDocument(IDCollection IDColl, String ClassName) { return CreateDocument(IDColl,ClassName,new ArrayList()); }
	public boolean CreateDocument(IDCollection IDColl, String ClassName, ArrayList compAlreadyNotified)
	{	
		return false;
	}
	
	public IMDBObj getIMDB() { return IMDB; }
	public DTTEngine getDTTObj() { return DTTObj; }
	public RTCEngine getRTCObj() { return new RTCEngine(); }
	public Roles getRolObj() { return RolObj; }
	public String getRealPath() { return RealPath; }
	public String TempPath() { return iTempPath; }
	public void set_TempPath(String newVal) { iTempPath = newVal; }
	public IDVariant Caption() { return new IDVariant(Runtime.getRuntime().toString()); }
	public IWebEntryPoint GetApplication() { return this; }
	/**
	 * Only records the path; nothing in this object deletes the listed files.
	 */
	public void AddTempFile(String FilePath) { TempFiles.add(FilePath); }

	/**
	 * Wraps the arguments in variants so the handlers can change them, and reads them back after
	 * the handlers run. Reason 0 returns the possibly replaced source table; any other reason
	 * returns the join type. For example, with Reason 0 and a handler that sets SrcTable to "T2",
	 * the result is "T2".
	 */
	public String TableSubst(String PreviousTable, String JoinType, String SrcTable, int Reason, int QryType)
	{
		IDVariant PreviousTable1 = new IDVariant(PreviousTable);
		IDVariant JoinType1 = new IDVariant(JoinType);
		IDVariant SrcTable1 = new IDVariant(SrcTable);
		IDVariant Reason1 = new IDVariant(Reason);
		IDVariant QryType1 = new IDVariant(QryType);
		OnTableSubstitution(PreviousTable1,JoinType1,SrcTable1,Reason1,QryType1);
		if (Reason == 0) return SrcTable1.stringValue();
		return JoinType1.stringValue();
	}

	public void OnTableSubstitution(IDVariant PreviousTable, IDVariant JoinType, IDVariant SrcTable, IDVariant Reason, IDVariant QryType)
	{
		// All five arguments are IDVariant, so components are looked up for a method with five
		// IDVariant parameters.
		DispatchToComp("OnTableSubstitution", new Object[] { PreviousTable, JoinType, SrcTable, Reason, QryType });
	}
}
