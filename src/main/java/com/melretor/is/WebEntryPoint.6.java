package com.melretor.is;

import com.melretor.DTTEngine;
import com.melretor.GUID;
import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Per-session application entry point. Request, Response and Out are transient, so after the
 * session is deserialized they are null until they are assigned again for the next request.
 */
public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {

	//<####################>
	//<#####> SERVICE <#####>
	//<####################>

	transient public HttpServletRequest Request;
	transient public HttpServletResponse Response;

	public CmdHandler CmdObj;
	public IndHandler IndObj;
	public Roles RolObj;
	public RTCEngine RTCObj;
	public DTTEngine DTTObj = new DTTEngine();
	public ErrorHandler ErrObj;
	transient public PrintWriter Out;
	public LinkedList StackForm = new LinkedList();
	public boolean RefreshNextClick = false;
	public String URLData = "";
	public String iActiveHelpFile = "";
	public int IEVer = 0;
	public boolean UseRD = false;
	public StringBuffer ResBuf;
	public int ResIdx = 0;
	public int ResCount = 0;
	public int ResTotal = 0;
	public int RDStatus = 0; // 1=Frames, 2=output buffered in ResBuf
	public boolean RDHeader = false;
	public boolean RDForm = false;
	public boolean RDDockForm = false;
	public boolean RDSB = false;
	HashMap RDToken = new HashMap();
	public boolean DisableRender = false;
	public HashMap LookupCache = new HashMap();
	public ArrayList RefreshLookups = new ArrayList();
	/**
	 * When set, log, SetHelpFile and WriteStr pass through to this owner instead of acting on this
	 * instance.
	 */
	public WebEntryPoint CompOwner = null;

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
		GUID NewGUID = new GUID();
		return new IDVariant(NewGUID.toString());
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
				if (RS.Get(1).Type == 0) {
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
			URLData = "" + (Math.random() * 2147483647);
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

	public void RenderDifferences(boolean onlyform) {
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

}
