package com.melretor;

import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import com.melretor.is.RTCEngine;
import com.melretor.is.Roles;
import com.melretor.is.WebEntryPoint;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Services a running application gives to runtime helpers such as IDZip.
 */
public interface IWebEntryPoint
{
	IMDBObj getIMDB();

	DTTEngine getDTTObj();

	RTCEngine getRTCObj();

	Roles getRolObj();

	String getRealPath();

	String TempPath();

	void set_TempPath(String v);

	IDVariant UserName();

	IDVariant Caption();

	public void OpenConnection(IDConnection Conn);

	IWebEntryPoint GetApplication();

	Object CreateObjFromLibrary(String LibName, String ClsName) throws Exception;

	IDArray GetLibraryObjList(String LibName, boolean flDocs) throws Exception;

	WebEntryPoint GetCompFromNameSpace(String WebNameSpace);

	IDDocument CreateDocument(String DocId);

	boolean CreateDocument(IDCollection Docs, String DocId);

	IDConnection GetDBByName(String Name);

	String TableSubst(String PreviousTable, String JoinType, String SrcTable, int Reason, int QryType);

	/**
	 * Registers a file created during the session as temporary; IDZip registers archives here when
	 * it picks their name.
	 */
	void AddTempFile(String FileName);

	ArrayList GetCompAlreadyNotified();
	void SetCompAlreadyNotified(ArrayList Notified);

	Hashtable GetWebServicesUrl();
	Hashtable GetServiceConnectors();

	ArrayList GetCompList();

	/**
	 * Returns the files registered through AddTempFile.
	 */
	LinkedList GetTempFiles();

	boolean UseDecimalDot();

	boolean NativeBlob();
	
	/**
	 * Sends an application message; FireOnAppMessage delivers it to this entry point and then to each
	 * of its components, depth first (compAlreadyNotified keeps a shared component from getting it
	 * twice), and OnAppMessage handles it on the receiver.
	 */
	void SendAppMessage(IDVariant AppMessageId, Object Data);
	void FireOnAppMessage(IDVariant AppMessageId, Object Data, ArrayList compAlreadyNotified);
	void OnAppMessage(IDVariant AppMessageId, Object Data);
	 
	/**
	 * Notifies the IWebEntryPoint to react on table substitution.
	 */
	public void OnTableSubstitution(IDVariant PreviousTable, IDVariant JoinType, IDVariant SrcTable, IDVariant Reason, IDVariant QryType);
}
