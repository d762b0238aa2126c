package com.melretor.ws;

import com.melretor.DTTEngine;
import com.melretor.IDArray;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import com.melretor.is.RTCEngine;
import com.melretor.is.Roles;
import com.melretor.is.WebForm;
import com.melretor.svc.ImdbInit;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Entry point of a web service host: it owns the components (is.WebEntryPoint.SetOwner) and
 * shares with them its debug engine, run-time configuration, temporary files, web service urls
 * and in-memory database.
 */
public class WebEntryPoint implements IWebEntryPoint
{
	public DTTEngine DTTObj = new DTTEngine();
	public RTCEngine RTCObj;
	public ImdbInit IwImdb = new ImdbInit();
	public Roles RolObj;
	public ArrayList InitComps = new ArrayList();
	public String RealPath = ".";
	String iTempPath = "";
	IDVariant iUserName = new IDVariant();
	public boolean UseDecimalDot = false;
	public boolean NativeBlob = false;

	LinkedList TempFiles = new LinkedList();
	public LinkedList GetTempFiles() { return TempFiles; }
	public void AddTempFile(String FilePath) { TempFiles.add(FilePath); }
	Hashtable WebServicesUrl = new Hashtable();
	public Hashtable GetWebServicesUrl() { return WebServicesUrl; }
	Hashtable ServiceConnectors = new Hashtable();
	public Hashtable GetServiceConnectors() { return ServiceConnectors; }

	ArrayList CompList = new ArrayList();
	public ArrayList GetCompList() { return CompList; }
	ArrayList CompAlreadyNotified = null;
	public ArrayList GetCompAlreadyNotified() { return CompAlreadyNotified; }
	public void SetCompAlreadyNotified(ArrayList list) { CompAlreadyNotified = list; }

	public IMDBObj getIMDB() { return IwImdb.IMDB; }
	public DTTEngine getDTTObj() { return DTTObj; }
	public RTCEngine getRTCObj() { return RTCObj; }
	public Roles getRolObj() { return RolObj; }
	public String getRealPath() { return RealPath; }
	public String TempPath() { return iTempPath; }
	public void set_TempPath(String newVal) { iTempPath = newVal; }
	public IDVariant UserName() { return iUserName; }
	public IDVariant Caption() { return new IDVariant(getClass().getName()); }
	public IWebEntryPoint GetApplication() { return this; }
	public boolean UseDecimalDot() { return UseDecimalDot; }
	public boolean NativeBlob() { return NativeBlob; }

	public void OpenConnection(IDConnection DB) { }
	public IDConnection GetDBByName(String Name) { return null; }
	public IDDocument CreateDocument(String ClassName) { return null; }
	public boolean CreateDocument(IDCollection IDColl, String ClassName) { return false; }

	// A bare file name is a jar under WEB-INF/lib of the application root.
	String LibPath(String LibName)
	{
		if (LibName.indexOf('\\')==-1 && LibName.indexOf('/')==-1) LibName = RealPath + "/WEB-INF/lib/" + LibName;
		return LibName.replaceAll("\\\\","/");
	}

	ClassLoader GetLoader(String LibName) throws Exception
	{
		ClassLoader cl = getClass().getClassLoader();
		if (LibName.equals("")) return cl;
		return new URLClassLoader(new URL[] { new File(LibPath(LibName)).toURI().toURL() }, cl);
	}

	public Object CreateObjFromLibrary(String LibName, String ClsName) throws Exception
	{
		Object obj = GetLoader(LibName).loadClass(ClsName).getDeclaredConstructor().newInstance();
		if (obj instanceof IDDocument) ((IDDocument)obj).SetMainFrm(this, getIMDB());
		return obj;
	}

	// Lists the public documents (flDocs) or forms of a library jar by simple name; with no library
	// the list is empty.
	public IDArray GetLibraryObjList(String LibName, boolean flDocs) throws Exception
	{
		IDArray arr = new IDArray();
		if (LibName.equals("")) return arr;
		ClassLoader cloader = GetLoader(LibName);
		Class searchType = flDocs ? IDDocument.class : WebForm.class;
		JarFile jarfile = new JarFile(LibPath(LibName));
		Enumeration em = jarfile.entries();
		while (em.hasMoreElements())
		{
			String tarcnt = ((ZipEntry)em.nextElement()).getName();
			if (!tarcnt.endsWith(".class")) continue;
			String clsname = tarcnt.substring(0, tarcnt.length()-6).replaceAll("/", ".");
			try
			{
				Class cls = cloader.loadClass(clsname);
				if ((cls.getModifiers() & Modifier.PUBLIC)!=0 && searchType.isAssignableFrom(cls) && clsname.indexOf("MyWebForm")==-1)
					arr.add_Value(new IDVariant(clsname.substring(clsname.lastIndexOf('.')+1)));
			}
			catch (Exception e) {}
			catch (NoClassDefFoundError e) {}
		}
		jarfile.close();
		return arr;
	}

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

	public void SendAppMessage(IDVariant message, Object param)
	{
		FireOnAppMessage(message, param, new ArrayList());
	}

	public void FireOnAppMessage(IDVariant message, Object param, ArrayList compAlreadyNotified)
	{
		OnAppMessage(message, param);
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) ((com.melretor.is.WebEntryPoint)pos.next()).FireOnAppMessage(message, param, compAlreadyNotified);
	}

	public void OnAppMessage(IDVariant message, Object param) { }

	// Reason 0 asks for the source table, any other reason for the join type.
	public String TableSubst(String PreviousTable, String JoinType, String SrcTable, int Reason, int QryType)
	{
		IDVariant JoinType1 = new IDVariant(JoinType);
		IDVariant SrcTable1 = new IDVariant(SrcTable);
		OnTableSubstitution(new IDVariant(PreviousTable), JoinType1, SrcTable1, new IDVariant(Reason), new IDVariant(QryType));
		return Reason == 0 ? SrcTable1.stringValue() : JoinType1.stringValue();
	}

	public void OnTableSubstitution(IDVariant PreviousTable, IDVariant JoinType, IDVariant SrcTable, IDVariant Reason, IDVariant QryType) { }
}
