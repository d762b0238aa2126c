package com.melretor.is;
import com.melretor.DTTEngine;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.Shell;
import com.melretor.XMLNode;
import com.melretor.idre.ARptBox;
import com.melretor.idre.ARptSpan;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

///<remarks>Object instatiated once per session for every user, entry point for application execution</remarks>
public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {

  //Session objects:
  public CmdHandler CmdObj;
  public Roles RolObj;
  public DTTEngine DTTObj = new DTTEngine();
  public VoiceHandler VoiceObj;

  //Members:
  public LinkedList StackForm = new LinkedList(); //Stack of all live forms

  public LinkedList screenZones = new LinkedList(); //Stack of screen zones

  public int IntSesNumber = 0; //Sessions counter, cleared after a command is handled
  public HashMap ConfStack = new HashMap(); //Answers to confirm messages, keyed by message text
  public Shell ShellObject = null;

  //*************************** IMPLEMENTATION OF Rich Desktop support ************************************
  public boolean DesktopRendered = false; //Rich desktop has already rendered
  public ArrayList RD3Events = new ArrayList(); //Pending RD3 events
  private boolean EatNextMessage = false; //When set, some client messages are ignored
  private boolean HandleTabClick(XMLNode node) {
    // While EatNextMessage is set, the event is reported as handled without acting.
    if (EatNextMessage) return true;
    String tabframe = node.GetAttribute("obn");
    String seltab = node.GetAttribute("oid");
    OTabView t = (OTabView)this.FindWebFrame(tabframe);
    if (t != null) t.RD3SelectTab(seltab);
    return true;
  }

  private boolean HandleDrop(XMLNode drp) {
    String target = drp.GetAttribute("oid");
    String source = drp.GetAttribute("obn");
    if (target.startsWith("trn:")) {
      //Tree Node drop
      ATreeNode srcnode = this.RD3FindNode(source);
      ATreeNode dstnode = this.RD3FindNode(target);
      // Tree drops pass the current Shift, Alt and Ctrl state. Box drops need both boxes to be
      // found.
      TreeDropHelper(srcnode, dstnode, this.ShiftKey(), this.AltKey(), this.CtrlKey());
    } else
    if (target.startsWith("box:")) {
      //Box drop
      ARptBox srcbox = this.RD3FindBox(source);
      ARptBox dstbox = this.RD3FindBox(target);
      if (srcbox != null && dstbox != null) {
        this.DTTObj.SetRequestName("Box Drop", "Box Drop", 50);
        dstbox.RD3Drop(srcbox);
        };
    };
    return true;
  }

  private boolean HandleTransform(XMLNode node) {
    String boxid = node.GetAttribute("oid");
    String xs = node.GetAttribute("par1");
    String ys = node.GetAttribute("par2");
    String ws = node.GetAttribute("par3");
    String hs = node.GetAttribute("par4");
    // A parameter that fails to parse drops the whole transform silently.
    try {
      double x = Double.parseDouble(xs);
      double y = Double.parseDouble(ys);
      double w = Double.parseDouble(ws);
      double h = Double.parseDouble(hs);
      ARptBox box = this.RD3FindBox(boxid);
      if (box != null) {
        this.DTTObj.SetRequestName("Box Transform", "Box Transform", 50);
        box.RD3Transform(x, y, w, h);
        };
    } catch (Exception e) { };
    return true;
  }

  private boolean HandleTreeRightClkEvent(XMLNode node) {
    if (EatNextMessage) return true;
    String nodeid = node.GetAttribute("oid");
    String csetid = node.GetAttribute("par1");
    int csetidx = 0;
    int p1  = nodeid.indexOf(':');
    int p2 = nodeid.indexOf(':', p1 + 1);
    // The node id is read the same way as in RD3FindNode.
    String nid = nodeid.substring(p1 + 1, p2);
    ATreeNode tn = this.RD3FindNode(nodeid);
    ATree tr = tn.TreeObj;
    WebForm f = tr.Parent;
    //Service the popup command set
    for (int i = 0; i < this.CmdObj.CmdSets.length; i++) {
      ACommand cms = this.CmdObj.CmdSets[i];
      if (cms != null && cms.GetRD3Ident().equals(csetid)) {
        csetidx = cms.Index;
        break;
      };
    };
    //Force tree single click
    f.TreeClick(this, IDL.Format(new IDVariant(tr.FrIndex), new IDVariant("00"),this).stringValue() + nid);
    // Index 0 means no command set matched csetid, so no popup is shown.
    if (csetidx > 0) {
      this.CmdObj.ShowPopup(csetidx, nodeid, f.FormIdx, 1);
    };
    return true;
  }

  private boolean HandleBookToolbarEvent(XMLNode tlb) {
    String id = tlb.GetAttribute("oid");
    String cmd = tlb.GetAttribute("obn");
    String par1 = tlb.GetAttribute("par1");
    int pag = 0;
    // An empty or non-numeric page gives page 0.
    if (par1.length() > 0) try { pag = Integer.parseInt(par1); } catch (Exception e) { };
    OBook b = (OBook)this.FindWebFrame(id);
    if (b != null) {
      b.RD3ToolbarHandler(cmd, pag);
    };
    return true;
  }

  private boolean HandlePanelToolbarEvent(XMLNode tlb) {
    String id = tlb.GetAttribute("oid");
    String cmd = tlb.GetAttribute("obn");
    IDPanel p = (IDPanel)this.FindWebFrame(id);
    if (p != null) p.RD3PanelCommand(cmd);
    return true;
  }

  private boolean HandleSearchBox(XMLNode tlb) {
    String id = tlb.GetAttribute("oid");
    String txt = tlb.GetAttribute("obn");
    WebFrame f = this.FindWebFrame(id);
    if (f != null) f.OnSearchBox(txt);
    return true;
  }

  private boolean HandlePanelMoreRows(XMLNode tlb) {
    String id = tlb.GetAttribute("oid");
    IDPanel p = (IDPanel)this.FindWebFrame(id);
    if (p != null) p.RD3MoreRows();
    return true;
  }

  private boolean HandlePanelRowSelector(XMLNode node) {
    if (EatNextMessage) return true;
    String id = node.GetAttribute("oid");
    int row = Integer.parseInt(node.GetAttribute("obn"));
    int absrow = Integer.parseInt(node.GetAttribute("par1"));
    IDPanel p = (IDPanel)this.FindWebFrame(id);
    if (p != null) p.RD3RowSel(row, absrow);
    return true;
  }

  private boolean HandlePanelMultiSel(XMLNode node) {
    String id = node.GetAttribute("oid");
    int row = Integer.parseInt(node.GetAttribute("obn"));
    // The client sends "-1" for checked; every other value counts as unchecked.
    boolean check = node.GetAttribute("par1").equals("-1");
    IDPanel p = (IDPanel)this.FindWebFrame(id);
    if (p != null) p.RD3MultiSel(row, check);
    return true;
  }

  private boolean HandleFieldListShow(XMLNode node) {
    //A field has been shown or hidden in the list
    String idf = node.GetAttribute("oid");
    // "-1" means the field is shown in the list.
    boolean showInList = node.GetAttribute("par1").equals("-1");
    PField f = this.RD3FindField(idf);
    IDPanel p = null;
    if (f != null) p = f.Parent;
    if (p != null) p.RD3FldChangedShowList(f, showInList);
    return true;
  }

  private boolean HandlePanelChangeRow(XMLNode node) {
    String id = node.GetAttribute("oid");
    int row = Integer.parseInt(node.GetAttribute("par1"));
    int absrow = Integer.parseInt(node.GetAttribute("par2"));
    IDPanel p = (IDPanel)this.FindWebFrame(id);
    if (p != null) p.RD3ChangeRow(row, absrow);
    return true;
  }

  private boolean HandlePageClick(XMLNode node) {
    String panel = node.GetAttribute("obn");
    String selPage = node.GetAttribute("oid");
    IDPanel p = (IDPanel)this.FindWebFrame(panel);
    if (p != null) p.RD3SelectPage(selPage);
    return true;
  }

  private boolean HandleMessageConfirm(XMLNode node) {
    String msg = node.GetAttribute("obn");
    // CRLF must be replaced before lone CR. The other order would turn CRLF into two newlines, and
    // the key would no longer match the message text.
    msg = msg.replaceAll("\r\n", "\n");
    msg = msg.replaceAll("\r", "\n");
    String ris = node.GetAttribute("par1");
    // The answer is cut to 6 characters in the request name: "Yes please" becomes "Yes pl...".
    this.DTTObj.SetRequestName("User Response (" + (ris.length() > 6 ? ris.substring(0,6) + "..." : ris) + ")",
      "User has answered " + ris, 50);
    // Answers are keyed by message text, so a repeated message overwrites the earlier answer.
    this.ConfStack.put(msg, ris);
    this.set_AlertType(0);
    return true;
  }

  private boolean HandleResize(XMLNode node) {
    String id = node.GetAttribute("oid");
    String t =  node.GetAttribute("obn");
    int w = Integer.parseInt(node.GetAttribute("par1"));
    int h = Integer.parseInt(node.GetAttribute("par2"));
    if (id.equals("wep")) {
      // Screen size and MDI position are optional. If any of them fails to parse they are skipped,
      // but the client width and height are still applied.
      try {
        int left = Integer.parseInt(node.GetAttribute("par3"));
        int top = Integer.parseInt(node.GetAttribute("par4"));
        int sw = Integer.parseInt(node.GetAttribute("par5"));
        int sh = Integer.parseInt(node.GetAttribute("par6"));
        this.set_ScreenHeight(sh);
        this.set_ScreenWidth(sw);
        this.set_MDILeft(left);
        this.set_MDITop(top);
      } catch (Exception e) { };
      this.set_ScreenW(w);
      this.set_ScreenH(h);
      this.OnWepResize();
      return true;
    };
    // Forms and fields are matched by prefix first; any other id is tried as a frame.
    if (id.startsWith("frm")) {
      WebForm f = this.FindWebForm(id);
      if (f != null) f.RD3Resize(new IDVariant(w), new IDVariant(h), false);
      return true;
    };
    if (id.startsWith("fld")) {
      PField f = this.RD3FindField(id);
      if (f != null) f.RD3Resize(node);
      return true;
    };
    WebFrame fr = this.FindWebFrame(id);
    if (fr != null) {
      fr.RD3Resize(w, h, t);
      return true;
    };
    return true;
  }

  private boolean HandleRepositioning(XMLNode node) {
    String id = node.GetAttribute("oid");
    int l = Integer.parseInt(node.GetAttribute("par1"));
    int t = Integer.parseInt(node.GetAttribute("par2"));
    if (id.startsWith("frm")) {
      WebForm f = this.FindWebForm(id);
      if (f != null) f.RD3Reposition(new IDVariant(l), new IDVariant(t), false);
      return true;
    };
    return true;
  }

  private boolean HandleChangeWindowState(XMLNode node) {
    String id = node.GetAttribute("oid");
    int v = Integer.parseInt(node.GetAttribute("par1"));
    if (id.startsWith("frm")) {
      WebForm f = this.FindWebForm(id);
      if (f != null) f.RD3ChangeWindowState(new IDVariant(v));
      return true;
    };
    return true;
  }
  public boolean HandleCommand(XMLNode node) throws Exception {
    String cmd = node.GetAttribute("obn");
    // The command is wrapped as a query string so GetUrlParam decodes it. A literal '+' is escaped
    // first, since URL decoding would turn it into a space.
    this.ExtractUrlParams2("CMD=" + cmd.replaceAll("\\+", "%2b"));
    cmd = this.GetUrlParam().stringValue();
    this.HandleCommand(cmd);
    return true;
  }
  public void HandleCommand(String cmd) {
    this.DTTObj.SetRequestName("Command " + cmd, "Query String Command Detected", 30);
    boolean ro = this.RolObj.CheckRole();
    boolean cr = false;
    if (ro) cr = this.CmdObj.ExecCmdCode(cmd);
    // OnCommand fires when no role is set or no command object handled the code. The built-in
    // commands below run in every case.
    if (!ro || !cr) {
      this.DTTObj.AddMsg(3, "", 152, "MainFrm.BeginRequest", "Fire OnCommand(" + cmd + ") event");
      this.OnCommand(new IDVariant(cmd));
      //Check if after login is fired
      if (!ro && this.RolObj.CheckRole()) {
        this.DTTObj.AddMsg(3, "", 114, "OnCommand", "Bypass login (Session Role set while handling a command)");
        this.FireAfterLogin();
      };
    };
    //Handle built-in commands
    switch (cmd) {
      case "?IDVER" :
        this.DumpVersions(true);  //Dump version file on command if requested
        break;
      case "?DEBUG" :
        this.OpenDebugWindow();
        break;
      case "?DTTOK" :
        this.DTTObj.DTTStarted = true;
        this.set_AlertMessage(new IDVariant("DTT Started"));
        break;
      case "?DTTKO" :
        this.DTTObj.DTTStarted = false;
        this.set_AlertMessage(new IDVariant("DTT Stopped"));
        break;
      case "FLUID+" :
        this.ParamsObj().UseFluid = true;
        // Clearing DesktopRendered makes the desktop render again with the new fluid setting.
        this.DesktopRendered = false;
        break;
      case "FLUID-" :
        this.ParamsObj().UseFluid = false;
        this.DesktopRendered = false;
        break;
      default :
        break;
    };
    // The session counter is cleared after every command, built-in or not.
    this.IntSesNumber = 0;
  }
  private boolean HandleExpandListGroup(XMLNode node) {
    String id = node.GetAttribute("oid");
    String nm = node.GetAttribute("obn");
    String rws = node.GetAttribute("par1");
    int totrw = Integer.parseInt(node.GetAttribute("par2"));
    if (!id.startsWith("grl:")) return true;
    int p0 = -1;
    int p1 = id.indexOf(':', p0 + 1);
    int p2 = id.indexOf(':', p1 + 1);
    int p3 = id.indexOf(':', p2 + 1);
    if (p1 == -1 || p2 == -1 || p3 == -1) return true;
    // "grl:2:5:x" gives frame id "grl:2:5", i.e. frame 2 of form 5. Ids with fewer than three
    // colons are ignored.
    String frid = id.substring(0, p3);
    WebFrame fr = this.FindWebFrame(frid);
    if (fr != null && (fr instanceof IDPanel)) {
      IDPanel pan = (IDPanel)fr;
      int rw = Integer.parseInt(rws);
      if (pan.GroupRoot != null) pan.GroupRoot.RD3Expand(id, nm.equals("1"), rw, true, totrw);
    };
    return true;
  }
  private boolean HandleGroupCollapseEvent(XMLNode node) {
    String id = node.GetAttribute("oid");
    String nm = node.GetAttribute("obn");
    if (!id.startsWith("grp")) return true;
    int p1 = id.indexOf(":");
    int p2 = id.indexOf(":", p1+1);
    int p3 = id.indexOf(":", p2+1);
    if (p1 == -1 || p2 == -1 || p3 == -1) return true;
    // "grp:g:f:n": group index g, frame id ":f:n". "col" collapses and any other value expands.
    WebFrame fr = this.FindWebFrame(id.substring(p2));
    if (fr != null && (fr instanceof IDPanel)) {
      IDPanel pan = (IDPanel)fr;
      int grpIndex = Integer.parseInt(id.substring(p1 + 1, p2));
      pan.bGroups(grpIndex).set_Collapsed(nm.equals("col"), true);
    };
    return true;
  }

  private boolean HandleTextSelection(XMLNode node) {
    String id = node.GetAttribute("oid");
    int start = Integer.parseInt(node.GetAttribute("par1"));
    int end = Integer.parseInt(node.GetAttribute("par2"));
    PField f = this.RD3FindField(id);
    if (f != null && f.Parent != null) f.Parent.FieldTextSelectionChanged(f.Index, start, end);
    return true;
  }

  private boolean HandleClientFocus(XMLNode node) {
    String id = node.GetAttribute("oid");
    int fldid = Integer.parseInt(node.GetAttribute("obn"));
    boolean gotfocus = node.GetAttribute("par1").equals("1");
    WebFrame fr = this.FindWebFrame(id);
    if (fr != null && (fr instanceof IDPanel)) {
      IDPanel pan = (IDPanel)fr;
      pan.OnRD3ClientFocus(fldid, gotfocus);
    };
    return true;
  }
  private boolean HandleClientMouseOver(XMLNode node) {
    try {
      String id = node.GetAttribute("oid");
      int fldid = Integer.parseInt(node.GetAttribute("obn"));
      int row = Integer.parseInt(node.GetAttribute("par1"));
      WebFrame fr = this.FindWebFrame(id);
      if (fr != null && (fr instanceof IDPanel)) {
        IDPanel pan = (IDPanel)fr;
        pan.OnRD3ClientMouseOver(fldid, row);
      };
    } catch (Exception e) { };
    return true;
  }
  private boolean HandleKeyPress(XMLNode node) {
    try {
      int KeyCode = Integer.parseInt(node.GetAttribute("obn"));
      int KeySet = Integer.parseInt(node.GetAttribute("par1"));
      String id = node.GetAttribute("oid");
      node.GetAttribute("ace");
      WebForm form = null;
      WebFrame fr = null;
      if (id != null && !id.equals("")) {
        // Any id containing "frm:" is taken as a form; other ids resolve to a frame and its form.
        if (id.indexOf("frm:") != -1) {
          form = this.FindWebForm(id);
        } else {
          fr = this.FindWebFrame(id);
          if (fr != null) form = fr.Parent;
        };
      };
      // The frame, then the form, then the application get the key, each only while Skip is still
      // false. The form receives -1 as the frame index when no frame is known.
      IDVariant Skip = new IDVariant(false);
      if (fr != null) fr.FireKeyPress(KeySet, KeyCode, Skip);
      if (form != null && Skip.isFalse()) {
        form.FireKeyPress(fr != null ? fr.FrIndex : -1, KeySet, KeyCode, Skip);
      };
      if (Skip.isFalse()) this.FireKeyPress(KeySet, KeyCode);
    } catch (Exception e) { };
    return true;
  }
  private boolean HandleShellReply(XMLNode node) {
    try {
      // Any exception from the shell reply is dropped, including a null ShellObject.
      this.ShellObject.RD3Reply(node);
    } catch (Exception e) { };
    return true;
  }
  private boolean HandleVoice(XMLNode node) {
    try {
      this.VoiceObj.HandleVoice(node);
    } catch (Exception e) { };
    return true;
  }

  private boolean HandleScreenZoneSel(XMLNode node) {
    try {
      String zoneId = node.GetAttribute("oid");
      int FrmSelected = Integer.parseInt(node.GetAttribute("obn"));
      ListIterator si = this.screenZones.listIterator();
      while (si.hasNext()) {
        ScreenZone sz = (ScreenZone)si.next();
        // Only the first zone with a matching ident is updated.
        if (sz.GetRD3Ident().equals(zoneId)) {
          sz.set_SelectedForm(FrmSelected);
          break;
        };
      };
    } catch (Exception e) { };
    return true;
  }

  private boolean HandleCustomElementEvent(XMLNode node) throws Exception {
    String id = node.GetAttribute("oid");
    CustomElement ce = this.FindCustomElement(id);
    if (ce != null) ce.HandleRD3Event(node);
    return true;
  }

  public RD3Event RD3AddEvent(String Name, String Ident) {
    RD3Event ev = new RD3Event();
    ev.Name = Name;
    ev.Ident = Ident;
    // The event is always returned to the caller but queued only when RD3 is in use.
    if (this.ParamsObj().UseRD3) this.RD3Events.add(ev);
    return ev;
  }
  public LinkedList GetLiveForms() {
    LinkedList al = new LinkedList();
    ListIterator i = this.StackForm.listIterator(0);
    while (i.hasNext()) {
      WebForm of = (WebForm)i.next();
      al.add(of);
      // Each stacked form is followed by its subforms, so parents come before their children.
      of.GetSubForm(al);
    };
    return al;
  }
  //This function processes an ID compatible with RD3 concept and returns the WebForm object
  protected WebForm FindWebForm(String frid) {
    // Form index sits between the first and second colon, or runs to the end: "frm:5", "frm:5:x"
    // and ":5" all give 5. Anything not numeric gives null.
    int p1 = frid.indexOf(':');
    int p2 = frid.indexOf(':', p1 + 1);
    if (p1 == -1) return null;
    String fs = p2 == -1 ? frid.substring(p1 + 1) : frid.substring(p1 + 1, p2);
    int formidx = 0;
    try {
      formidx = Integer.parseInt(fs);
    } catch(Exception e) {
      return null;
    };
    WebForm f = null;
    //First try active form
    if (this.ActiveForm() != null && this.ActiveForm().FormIdx == formidx) {
      f = this.ActiveForm();
    };
    if (f == null) {
      LinkedList lf = this.GetLiveForms();
      for (int i = 0; i < lf.size(); i++) {
        WebForm of = (WebForm)lf.get(i);
        if (of.FormIdx == formidx) {
          f = of;
          break;
        };
      };
    };
    return f;
  }
  //This function processes an ID compatible with RD3 concept and preview, panels, groups and trees for every form
  protected WebFrame FindWebFrame(String frid) {
    int p0 = -1;
    if (frid.startsWith("fld:") || frid.startsWith("trn:") ||
      frid.startsWith("box:") || frid.startsWith("ppg:") ||
      frid.startsWith("grp:")) {
      p0 = frid.indexOf(':');
    };
    int p1 = frid.indexOf(':', p0 + 1);
    int p2 = frid.indexOf(':', p1 + 1);
    int frameidx;
    if (p1 == -1 || p2 == -1) return null;
    try {
      frameidx = Integer.parseInt(frid.substring(p1+1, p2));
    } catch (Exception e) { return null; };
    // The form part is passed with its leading colon, e.g. ":5". FindWebForm then reads the digits
    // after that first colon.
    WebForm f = this.FindWebForm(frid.substring(p2));

    if (f == null) return null;
    if (frameidx == -1) return f.PreviewBook;
    return f.Frames[frameidx].Content;
  }
  //This function treat a span id
  protected ARptSpan RD3FindSpan(String spanid) {
    int p1 = spanid.indexOf(':');
    int p2 = spanid.indexOf(':', p1 + 1);
    OBook b = (OBook)this.FindWebFrame("book" + spanid.substring(p2));
    if (b != null) return b.BookObj.RD3FindSpan(spanid);
    return null;
  }
  //This function treat a box id
  protected ARptBox RD3FindBox(String boxid) {
    int p1 = boxid.indexOf(':');
    int p2 = boxid.indexOf(':', p1 + 1);
    // The part from the second colon names the owning book frame: "box:7:2:5" looks up "book:2:5".
    OBook b = (OBook)this.FindWebFrame("book" + boxid.substring(p2));
    if (b != null) return b.BookObj.RD3FindBox(boxid);
    return null;
  }
  //This function treat a field id
  protected PField RD3FindField(String fldid) {
    if (!fldid.startsWith("fld")) return null;
    int p1 = fldid.indexOf(':');
    int p2 = fldid.indexOf(':', p1 + 1);
    if (p1 > 0 && p2 > 0) {
      // "fld:4:2:5" gives field 4 of panel frame "pan:2:5". An out-of-range field index is caught
      // and yields null.
      String bid = fldid.substring(p1+1, p2);
      IDPanel p = (IDPanel)this.FindWebFrame("pan" + fldid.substring(p2));
      if (p != null) {
        int fid = 0;
        try {
          fid = Integer.parseInt(bid);
          return p.Fields[fid];
        } catch (Exception e) { return null; }
      };
    };
    return null;
  }
  //This function finds a tree node from its RD3 id
  protected ATreeNode RD3FindNode(String nodeid) {
    int p1 = nodeid.indexOf(':');
    int p2 = nodeid.indexOf(':', p1 + 1);
    // "trn:n7:2:5" gives node "n7" in the tree frame ":2:5".
    String nid = nodeid.substring(p1 + 1, p2);
    ATree t = (ATree)this.FindWebFrame(nodeid.substring(p2));
    if (t != null) return t.GetNode(nid);
    return null;
  }
  public ACommand RD3FindCommand(String nodeid) {
    int p0 = nodeid.indexOf(':');
    int p1 = nodeid.indexOf(':', p0 + 1);
    // With no second colon the index runs to the end: "cmd:7" gives 7. An index past the end, or
    // any parse failure, gives null.
    if (p1 == -1) p1 = nodeid.length();
    try {
      int cmdidx = Integer.parseInt(nodeid.substring(p0 + 1, p1));
      if (this.CmdObj.CmdLin.length <= cmdidx) return null;
      return this.CmdObj.CmdLin[cmdidx];
    } catch (Exception e) {
      return null;
    }
  }
  //This function searches for CustomElements on Objects
  protected CustomElement FindCustomElement(String ceid) {
    // Tokens are read from the end: form, frame, then field and value row. "x:12:4:2:5" means form
    // 5, frame 2, field 4, row 12. Exactly three tokens mean a subform element.
    String[] tokens = ceid.split(":");
    WebForm f = this.FindWebForm("frm:"+tokens[tokens.length-1]);
    if (f == null) return null;
    try {
      int frameidx = Integer.parseInt(tokens[tokens.length-2]);
      WebFrame wf = f.Frames[frameidx].Content;

      if (tokens.length == 3) {
        // Subform custom element
        return ((ASubForm)wf).GetCustomElem();
      };
      // Panel field custom element
      int fieldidx = Integer.parseInt(tokens[tokens.length - 3]);
      PField pf = ((IDPanel)wf).Fields[fieldidx];

      int valueidx = Integer.parseInt(tokens[tokens.length - 4]);
      // The row index is shifted by GetAttRecNumber() of the first query before indexing Values.
      return pf.Values[valueidx - ((IDPanel)wf).bQueries(0).GetAttRecNumber()].iCustomElement;
    } catch (Exception e) {
      return null;
    }
  }
}
