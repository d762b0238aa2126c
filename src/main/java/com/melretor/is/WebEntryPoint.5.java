package com.melretor.is;

import com.melretor.DTTEngine;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.Shell;
import com.melretor.doc.IDDocument;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;

public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint
{
	/************************************************************************************************/
	/**************************** Servlet, Session and URL handling *********************************/
	/**
	* Current servlet request and response
	*/
	public transient HttpServletRequest Request;
	public transient HttpServletResponse Response;

	/**
	* Application path and real path
	*/
	public String AppPath = "";
	public String RealPath = "";

	/**
	* Command Handler object
	*/
	public CmdHandler CmdObj;

	/**
	* Roles Handler object
	*/
	public Roles RolObj;

	/**
	* RTC Translation Engine object
	*/
	public RTCEngine RTCObj;

	/**
	* Debug Translation Engine object
	*/
	public DTTEngine DTTObj = new DTTEngine();

	/**
	* Timer Handler object
	*/
	public TimerHandler TimerObj;

	/**
	* ImdbInit object
	*/
	public ImdbInit IwImdb;

	/************************************************************************************************/
	/********************************** Application Loop Behaviour **********************************/
	/**
	* Array of open forms
	*/
	public LinkedList StackForm = new LinkedList();
	IDVariant iCaption = new IDVariant();
	String iImage = "";

	/**
	* Int Session Number
	*/
	public int IntSesNumber = 0;

	/**
	* Reflect that the next user click must refere the entire frame view
	*/
	public boolean RefreshNextClick = false;

	/**
	* Stack of temporary files to delete on session end
	*/
	private LinkedList TempFiles = new LinkedList();

	/**
	* Widget mode
	*/
	public boolean WidgetMode = false;

	/**
	* Additional URL data
	*/
	public String URLData = "";

	/**
	* Help file
	*/
	public String HelpFile = "";

	/**
	* Detected IE version times 100 (to allow decimal versions)
	*/
	public int IEVer = 0;

	/**
	* Behave as a Rich Desktop application
	*/
	public boolean UseRD = false;

	/**
	* Rich Desktop status
	*/
	public int RDStatus = 0;

	/**
	* Signal to refresh the entire Rich Desktop header
	*/
	public boolean RDHeader = false;

	/**
	* Signal to refresh the current Rich Desktop form
	*/
	public boolean RDForm = false;

	/**
	* Signal to refresh the docked Rich Desktop form
	*/
	public boolean RDDockForm = false;

	/**
	* Signal to refresh the alert label on Rich Desktop status bar
	*/
	public boolean RDSB = false;

	/**
	* Exit URL to be sent to the Rich Desktop client
	*/
	public String RDExitURL = "";

	/**
	* Signal to open pop-up page
	*/
	public boolean RDOpenPopup = false;

	/**
	* Signal to close pop-up page
	*/
	public boolean RDClosePopup = false;

	/**
	* Signal to delay the opening of the pop-up page
	*/
	public boolean RDDelayPopup = false;

	/**
	* Top most form Idx which is being closed
	*/
	public int ClosingForm = -1;

	/**
	* Discard Render call
	*/
	public boolean DisableRender = false;

	/**
	* List of updated Document Objects
	*/
	public LinkedList DOModifiedList = new LinkedList();

	/**
	* Shell object
	*/
	public Shell ShellObject = null;

	/**
	* Parent (or shell) component owning this component instance
	*/
	public WebEntryPoint CompOwner = null;

	/**
	* Desktop status of UseRD3 mode
	*/
	public boolean DesktopRendered = false; //true if desktop page has been rendered, false otherwise

	/**
	* Pending Rich Desktop events
	*/
	public ArrayList RD3Events = new ArrayList();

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

	private boolean RD3BlobUploaded = false;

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
				if (DTTObj.Level <= 0 && !DTTObj.TraceEnabled) SendHtml("Internal error", 500);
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
}
