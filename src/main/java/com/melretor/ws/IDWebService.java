/*
 * Wraps a SOAP endpoint through Apache Axis calls: one generic remote method execution, plus
 * upload and download of whole files as base64. Each remote operation builds a fresh Call against
 * Url, turns off multi-ref and xsi:type output, declares its parameters and invokes an operation
 * in NameSpace. SendFile and ReceiveFile handle the local files and delegate to ID_ReceiveFile and
 * ID_SendFile, so Url and NameSpace must be set first.
 */
package com.melretor.ws;

import com.melretor.GUID;
import com.melretor.IDVariant;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.XMLType;

public class IDWebService
{
	/**
	 * Endpoint address every Call is created with; the empty default must be replaced before any
	 * call.
	 */
	public String Url = "";
	public String NameSpace = "";

	/**
	 * Params is changed in place, with IDVariant entries replaced by their SOAP objects. Any
	 * exception or missing class prints a stack trace and returns null, so null can also mean
	 * failure.
	 */
	public Object ID_DOExecute(String DOXML, String MethodName, String ClassName, Object[] Params, boolean RetDoc, IDVariant RetDocXML)
	{
	try
	{
		// mapping IDvariants to SOAP obj
		for (int i = 0; i < Params.length; i++)
		  if (Params[i] instanceof IDVariant) Params[i] = ((IDVariant)Params[i]).GetSOAPobj();

		Call call = new Call(Url);
		call.setOption("sendMultiRefs", false); // to switch _refs_* off
		call.setOption("sendXsiTypes", false); // to switch xsitypes off

		call.addParameter("DOXML", XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
		call.addParameter("MethodName", XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
		call.addParameter("ClassName", XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
		call.addParameter("Params", new QName("http://jaxb.dev.java.net/array", "anyTypeArray"), Object[].class, javax.xml.rpc.ParameterMode.IN);
		// Elements of the fourth declared parameter (index 3, Params) are serialized as
		// unqualified "item" elements.
		call.getOperation().getParameter(3).setItemQName(new javax.xml.namespace.QName("","item"));
		call.addParameter("RetDoc", XMLType.XSD_INT, javax.xml.rpc.ParameterMode.IN);

		call.setReturnType(new QName("http://jaxb.dev.java.net/array", "anyTypeArray"), Object[].class);
		call.getOperation().getReturnParamDesc().setItemQName(new javax.xml.namespace.QName("","item"));

		// RetDoc is sent as an integer: true becomes -1 and false becomes 0.
		Object[] Res = (Object[]) call.invoke(NameSpace, "ID_DOExecute", new Object[] {DOXML, MethodName, ClassName, Params, RetDoc?-1:0} );
		// RetDocXML is an out-parameter filled only when RetDoc is true, from the second element
		// of the reply.
		if (RetDoc) RetDocXML.set(new IDVariant((String)Res[1]));

		return Res[0];
	}
	catch (Exception e) { e.printStackTrace(System.err); return null; }
	catch (NoClassDefFoundError e) { e.printStackTrace(System.err); return null; }
	}

	public String ID_ReceiveFile(byte[] FileData, String Extension) throws Exception
	{
			Call call = new Call(Url);
			call.setOption("sendMultiRefs", false); // to switch _refs_* off
			call.setOption("sendXsiTypes", false); // to switch xsitypes off
			call.addParameter("FileData", XMLType.XSD_BASE64, javax.xml.rpc.ParameterMode.IN);
			call.addParameter("Extension", XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			call.setReturnType(XMLType.XSD_STRING);
			// Unlike ID_DOExecute, failures here propagate as exceptions.
			return (String)call.invoke(NameSpace, "ID_ReceiveFile", new Object[] {FileData, Extension} );
	}

	public IDVariant SendFile(IDVariant FileName) throws Exception
	{
		java.io.FileInputStream fs = new java.io.FileInputStream(FileName.stringValue());
		byte[] FileData;
		try
		{
			FileData = new byte[fs.available()];
			fs.read(FileData, 0, fs.available());
		}
		finally { fs.close(); }

		String Name = new java.io.File(FileName.stringValue()).getName();
		// The extension is the text after the last dot: "report.pdf" gives "pdf", while "README"
		// gives "".
		String Ext = (Name.lastIndexOf(".") != -1) ? Name.substring(Name.lastIndexOf(".") + 1) : "";

		String resp = ID_ReceiveFile(FileData, Ext);
		// An empty server reply becomes an IDVariant wrapping null.
		return new IDVariant(resp.length() > 0 ? resp : null);
	}

	public byte[] ID_SendFile(String FileName) throws Exception
	{
			Call call = new Call(Url);
			call.setOption("sendMultiRefs", false); // to switch _refs_* off
			call.setOption("sendXsiTypes", false); // to switch xsitypes off
			call.addParameter("FileName", XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			call.setReturnType(XMLType.XSD_BASE64);
			return (byte[])call.invoke(NameSpace, "ID_SendFile", new Object[] {FileName} );
	}

	public IDVariant ReceiveFile(IDVariant DestFile, IDVariant SrcFile) throws Exception
	{
		byte[] FileData = ID_SendFile(SrcFile.stringValue());
		// An empty download returns a default IDVariant and writes no file.
		if (FileData.length == 0) return new IDVariant();

		String LocalFileName = DestFile.stringValue();
		// a directory as destination gets a unique file name with the source extension
		if ((new java.io.File(LocalFileName)).isDirectory())
		{
			String Name = new java.io.File(SrcFile.stringValue()).getName();
			String Ext= (Name.lastIndexOf(".") != -1) ? Name.substring(Name.lastIndexOf(".") + 1) : "";
			// A directory "out" and a source "a.txt" give out/<guid>.txt. A source name without a
			// dot leaves a trailing ".".
			LocalFileName += java.io.File.separator + (new GUID()).toString() + "." + Ext;
		}

		java.io.FileOutputStream fs = new java.io.FileOutputStream(LocalFileName);
		try { fs.write(FileData, 0, FileData.length); }
		finally { fs.close(); }

		// Returns the path actually written, which differs from DestFile when DestFile named a
		// directory.
		return new IDVariant(LocalFileName);
	}
};
