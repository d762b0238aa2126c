package com.melretor.is;

import com.melretor.DTTEngine;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * Session-level entry point, linking an owner to its nested components. The request, response and
 * stream are transient and must be set again after deserialization.
 */
public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {
	
	public transient HttpServletRequest Request;
	public transient HttpServletResponse Response;
	public transient OutputStream OutStr;	

	public String RealPath = "";	

	public DTTEngine DTTObj = new DTTEngine();

	public boolean InitAppDone = false;	

	public LinkedList StackForm = new LinkedList();
	
	public LinkedList screenZones = new LinkedList(); 
	/**
	 * -1 means not computed yet. After the first check these hold 0 or 1.
	 */
	public int iIsMobile = -1;
	public int iIsBootsrap = -1;
	public int iIsIonic = -1;
	private LinkedList TempFiles = new LinkedList();						
	public int BInfo_Type = -1;
	public int BInfo_Ver = -1;

	public boolean UseRD = false;	

	private Hashtable WebServicesUrl = new Hashtable();	

	public WebEntryPoint CompOwner = null;	

	public IWebEntryPoint CompOwnerNT = null;	

	public boolean SharedInstance = true;  // When true, a component with the same namespace is notified only once
	
	private ArrayList CompList = new ArrayList();	
	
	public String CompNameSpace = null;

	
	private transient Map CompDispatchMethodsCache = new HashMap(512);	


	public LinkedList RD3CliExecute = new LinkedList(); 

	public boolean DeleteAfterDownload = false;

	public String FileToSend = "";

	public boolean SaveAttachment = false;	

	private int ListenKeys = 0;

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
				if (("ZIP;RAR;BIN;".indexOf(Extension.toUpperCase()) > -1) || SaveAttachment)	{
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
				while ((len = bs.read(buf, 0, buf.length)) != -1)	{
					OutStr.write(buf, 0, len);
					}
				bs.close();
				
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
						pos = s.indexOf("Edge/");}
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
		if (iIsBootsrap == -1)	{
			iIsBootsrap = 0;
			// Components take the owner's answer instead of reading their own theme.
			if (CompOwner != null)
				iIsBootsrap = (CompOwner.IsBootstrap()) ? 1 : 0;
			else if (ParamsObj().Theme.length() >= 9 && ParamsObj().Theme.substring(0, 9).compareToIgnoreCase("bootstrap") == 0)
				iIsBootsrap = 1;
			}
		return (iIsBootsrap == 1);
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

}
