package com.melretor.is;

import com.melretor.DTTEngine;
import com.melretor.IDArray;
import com.melretor.IDBObject;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDMailer;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.idre.pdf.PdfFont;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Request and Out are transient, so they are not serialized with the session and must be set again
 * for each request.
 */
public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {

    public transient HttpServletRequest Request;
    public transient PrintWriter Out;
    public CmdHandler CmdObj;
    public RTCEngine RTCObj;
    public DTTEngine DTTObj = new DTTEngine();
    public TimerHandler TimerObj;
    public IMDBObj IMDB;
    public int RevNum = 0;

    public LinkedList StackForm = new LinkedList();

    public boolean UTF8Encode = true;
    public HashMap ConfStack = new HashMap();

    String iwrd_ss = "";
    String iwrd_ace = "";
    String iwrd_pd = "";
    public String iwrd_wci = "";
    public String iwrd_wce = "";
    public String iwrd_wcu = "";
    public int IEVer = 0;
    public int BrowserClass = 0;
    public boolean UseRD = false;
    public int RDStatus = 0;
    public boolean RDOpenPopup = false;
    public boolean RDClosePopup = false;
    public boolean RDDelayPopup = false;
    public boolean RDPopupClosedForcibly = false;
    HashMap RDToken = new HashMap();
    public int MenuW;
    public WebEntryPoint CompOwner = null;

    public ArrayList RD3Events = new ArrayList();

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
        if (!iwrd_pd.equals("") && !iwrd_wci.equals("IWForm") && ((ActiveForm() != null) || (DockedForm() != null))) {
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
        String Value;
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
            Value = s.substring(p + tk.length() + 1, p2);
            return Value;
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
        sUrl += "&Modulo=" + Module;
        sUrl += "&Versione=" + RevNum;
        sUrl += "&NomeCognome=" + NomeCognome;
        sUrl += "&Telefono=" + Telefono;
        sUrl += "&TestoSegnalazione=" + Text;
        sUrl += "&MotivazioneUrgenza=" + MotivazioneUrgenza;
        sUrl += "&PrSegnalazione=" + AssistPriority;
        sUrl += "&TipoSegnalazione=" + AssistType;
        set_RedirectTo(new IDVariant(sUrl));
        // The report page opens through a redirect in a new window.
        set_RedirectNewWindow(true);
    }
}
