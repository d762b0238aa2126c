package com.melretor.is;
import com.melretor.DTTEngine;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.idre.CIDREObj;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

//////////////////////////////////////////////////////////////////////////////
//WebEntryPoint is the MainFrm object of the application
public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint
//////////////////////////////////////////////////////////////////////////////
{
    public transient HttpServletResponse Response; //place where to write answer
    public transient PrintWriter Out; //writer of the current answer
    //holds configuration file location root path
    public String AppPath = "";
    //physical location of appPath on disk
    public String RealPath = "";
    //place which can be used to obtain a temporary file, for example when uploading files
    public String iTempPath = "";
    public CmdHandler CmdObj;

    public Roles RolObj;
    public RTCEngine RTCObj;
    public DTTEngine DTTObj = new DTTEngine();
    public IMDBObj IMDB;

    public String IDVer = ""; //id version string
    public LinkedList StackForm = new LinkedList(); //user opened forms
    public LinkedList PDFPrints = new LinkedList(); //PDF which have to be displayed
    boolean VoiceCommandExecuted = false;
    String TrayletRefreshCommand = ""; //traylet refresh command

    //holds confirmation values of a program
    public HashMap ConfStack = new HashMap();
    //enable disable entire mainmenu for cmdset1 level
    public boolean GlbRoleCmdSetEnabled = true;
    //enable disable entire mainmenu for cmdset2 level
    public boolean GlbRoleCmdLinEnabled = true;
    public boolean GlbRoleCommandEnabled = true;

    public boolean RDHeader = false;      //needRedraw Header
    public boolean RDForm = false;        //needRedraw Form
    public boolean RDDockForm = false;    //needRedraw Docked FORM
    public boolean RDSB = false;     //needRedraw statusBar
    public boolean DisableRender = false;  //true if custom code generated alone the browser output

    public WebApiHandler WebApiObject = null;

    public Params iParamsObj;

    public Params ParamsObj() {
        return iParamsObj;
    }

    public ProgressBar ProgrBar;

    public WebEntryPoint CompOwner = null; //owner component
    public IWebEntryPoint CompOwnerNT = null; //nativetable interface

    public ArrayList RD3Events = new ArrayList();
    private boolean RD3Changed = false;
    private BitArray RD3PropChg = new BitArray(28);

    public void SendHtml(String Text) {
        SendHtml(Text, -1);
    }

    public void SendHtml(String Text, int StatusCode) {
        SendHtml(Text, StatusCode, "");
    }

    public void SendHtml(String Text, int StatusCode, String ContentType) {
        // WebObject starts as null, so it must be assigned before any SendHtml call. A web API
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
                if (Options != null && Options.Type != 0) {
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
                return (new IDVariant(res, 5));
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
        // A native table owner takes precedence over a component owner. Only a root entry point
        // uses its own iTempPath.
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
}//end WebEntryPoint
