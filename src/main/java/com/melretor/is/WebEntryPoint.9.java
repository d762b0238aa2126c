package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLNode;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

@SuppressWarnings({"rawtypes", "unchecked"})

public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {

  // This field is transient, so it is not kept when the object is serialized.
  public transient HttpServletRequest Request;
  public String iLogoffURL = "";

  public CmdHandler CmdObj;
  public IndHandler IndObj;
  public TimerHandler TimerObj;

  public ErrorHandler ErrObj;
  public VoiceHandler VoiceObj;
  public VisAttrList VisualStyleList = new VisAttrList();

  public LinkedList StackForm = new LinkedList();

  public LinkedList screenZones = new LinkedList();

  public LinkedList PDFPrints = new LinkedList();

  boolean VoiceCommandExecuted=false;

  String TrayletRefreshCommand="";
  
  public String RDExitURL="";
  public boolean RD3CanOWA=false;
  public boolean RD3EnableOWA=false;
  public ArrayList RD3Events = new ArrayList();
  private boolean RD3Changed=false;
  // There is one change flag per property index, 0 to 27, matching the loop in
  // RD3RenderDifferences.
  private BitArray RD3PropChg=new BitArray(28);
  public int CloseAllEvent=6;
  public int CloseAppEvent=6;
  // A leading '!' means the command is sent before events. Other commands are sent after them.
  public LinkedList RD3CliExecute = new LinkedList();
  public boolean DeleteAfterDownload=false;
  public String FileToSend="";
  public boolean SaveAttachment=false;

  private static final String DEFAULT_SEP="; ";
  public String StartAnimationDef=null;
  public String ExpandCmdSetAnimationDef=null;
  public String PopupMenuAnimationDef=null;
  public String ShowFormAnimationDef=null;
  public String OpenModalAnimationDef=null;
  public String MessageAnimationDef=null;
  public String LastMessageAnimationDef=null;
  public String CollapseFrameAnimationDef=null;
  public String ExpandTreeAnimationDef=null;
  public String ChangeLayoutAnimationDef=null;
  public String QBETipAnimationDef=null;
  public String ChangeTabPageAnimationDef=null;
  public String ShowGraphAnimationDef=null;
  public String ChangeBookPageAnimationDef=null;
  public String RedirectAnimationDef=null;
  public String PreviewAnimationDef=null;
  public String DockedAnimationDef=null;
  public String PopupResizeAnimationDef=null;
  public String TooltipAnimationDef=null;
  public String TaskbarAnimationDef=null;
  public String ComboAnimationDef=null;
  public String ComboNameSep=DEFAULT_SEP;
  private int ListenKeys=0;

  // Writes the pending changes (events, properties, forms, zones and commands) into the XML response
  private void RD3RenderDifferences(XMLNode pnode, boolean fulltree) {
    if(RD3EnableOWA) fulltree=true;
    RD3Event ErrorEvent=null;
    // Commands starting with '!' go out before any event, with the '!' stripped. The rest are sent
    // last.
    for(int i=0;i<RD3CliExecute.size();i++) {
      String cmd = (String)RD3CliExecute.get(i);
      if(cmd.length()==0 || cmd.charAt(0)!='!')
        continue;
      XMLNode exe=pnode.AddNewElement("exe");
      exe.SetAttribute("cmd",cmd.substring(1));
    }
    if(TrayletRefreshCommand.length()>0) {
      RD3AddEvent("traylet",TrayletRefreshCommand);
      TrayletRefreshCommand="";
    }
    if(RedirectTo().stringValue().length()>0) {
      // When the target file exists, the redirect is replaced by the stream URL and FileToSend
      // keeps its absolute path. If path resolution throws, the original redirect is sent
      // unchanged.
      if(DeleteAfterDownload || SaveAttachment) {
        try {
          File f = new File(Glb.ToAbsolutePath(this,RedirectTo().stringValue()));
          if(f.exists()) {
            set_RedirectTo(new IDVariant(UrlFor(Glb.ITEM_STREAM)));
            FileToSend=f.getAbsolutePath();
          }
        }catch(Exception e){}
      }
      RD3Event ev = RD3AddEvent(RedirectNewWindow() ? "opendoc" : "redirect", RedirectTo().stringValue());
      ev.CanSendInFulltree=true;
      ev.SetAttribute("fea", RedirectFeatures().toString());
      // The redirect is cleared so it is sent only once.
      set_RedirectTo(new IDVariant());
    }
    if(RDExitURL.length()>0) {
      RD3AddEvent("redirect",RDExitURL);
      RDExitURL="";
    }
    for(int pi=0;pi<PDFPrints.size();pi++) {
      PDFPrint p = (PDFPrint)PDFPrints.get(pi);
      // The Rendered flag keeps each print from being sent twice, since PDFPrints is not cleared
      // here.
      if(!p.Rendered) {
        RD3Event ev = RD3AddEvent("printpdf", p.PDFFile);
        ev.SetAttribute("msg", p.MsgText.toString());
        ev.SetAttribute("from", Integer.toString(p.FromPage));
        ev.SetAttribute("to", Integer.toString(p.ToPage));
        ev.SetAttribute("fit", p.FitToPaper ? "1" : "0");
        ev.SetAttribute("dlg", p.PrintDlg ? "1" : "0");
        p.Rendered=true;
      }
    }
    ArrayList RD3Tooltips = new ArrayList();
    // Sending an event or rendering a form can queue new events, so each pass takes a snapshot and
    // clears the list, and the loop repeats until a pass adds nothing.
    while(RD3Events.size()>0) {
      ArrayList evlist = new ArrayList();
      evlist.addAll(RD3Events);
      RD3Events.clear();
      for(int rdi=0;rdi<evlist.size();rdi++) {
        RD3Event ev = (RD3Event)evlist.get(rdi);
        // Only the last error event of all passes is kept. It is held back and sent after every
        // other queued event.
        if(ev.Name.equals("error")) {
          ErrorEvent=ev;
        } else if(ev.Name.equals("tooltip")) {
          RD3Tooltips.add(ev);
        } else if(ev.Name.equals("searchval")) {
          RD3Tooltips.add(ev);
        } else if(ev.Name.equals("msgbox") && fulltree && ev.CanSendInFulltree) {
          RD3Tooltips.add(ev);
        } else {
          XMLNode n = ev.Send(pnode,fulltree);
          if(n!=null && ev.Name.equals("open")){
            //Ora cerco la form e si fa il send della form sul nodo.
            WebForm frm = null;
            for(int fnum=0; fnum<StackForm.size(); fnum++){
              WebForm f = (WebForm)StackForm.get(fnum);
              if(f.GetRD3Ident().equals(ev.Ident)){
                f.RD3RenderDifferences(n, true);
                frm = f;
              }
            }

            //rcache and rstgrp events of the opened form or of its subforms
            //are already covered by the full render above and are not sent
            if(frm!=null){
              for(int rdev=0; rdev<evlist.size(); rdev++){
                RD3Event ef = (RD3Event)evlist.get(rdev);
                if(ef.Name.equals("rcache") || ef.Name.equals("rstgrp")){
                  // The form index is the text after the last ':' in Ident. For example, "x:3"
                  // gives 3. Without a ':' the whole Ident is parsed, and on failure the event is
                  // still sent.
                  int p = ef.Ident.lastIndexOf(":");
                  int fi = 0;
                  try{
                    fi = Integer.parseInt(ef.Ident.substring(p+1));
                    if(fi==frm.FormIdx){
                      ef.DontSend = true;
                    }else{
                      //Sotto Frame della last open
                      LinkedList sf = new LinkedList();
                      frm.GetSubForm(sf);
                      for(int i=0; i<sf.size(); i++){
                        WebForm f = (WebForm)sf.get(i);
                        if(f.FormIdx==fi){
                          ef.DontSend = true;
                          break;
                        }
                      }
                    }
                  }catch(Exception e){}
                }
              }
            }
          }
        }
      }
    }
    RD3Events.clear();

    XMLNode mynode=null;
    if(fulltree) {
      XMLNode rnode=pnode.AddNewElement("start");
      if(RD3EnableOWA) rnode.SetAttribute("owa","1");
      mynode=rnode.AddNewElement(GetRD3Ident());
    }
    // Outside a full tree, the "chg" node is created only when something changed. Otherwise mynode
    // stays null and the property block below is skipped.
    if(mynode==null && RD3Changed) {
      mynode=pnode.AddNewElement("chg");
    }
    if(mynode!=null) mynode.SetAttribute("id",GetRD3Ident());
    if(fulltree || RD3Changed) {
      for(int i=0;i<RD3PropChg.length();i++) {
        // A full tree sends all 28 properties, while a partial render sends only the flagged ones.
        // All flags are then reset.
        if(!RD3PropChg.get(i) && !fulltree) continue;
        SetRD3Property(i, mynode, fulltree);
      }
      RD3Changed=false;
      RD3PropChg.set(0,RD3PropChg.length(),false);
    }
    if(fulltree) {
      mynode.SetAttribute("sid", Request.getSession().getId());
      mynode.SetAttribute("lan", GetAppLanguage());
      if(RD3CanOWA) mynode.SetAttribute("owa","1");
      // 6 is the default for both close events and is not sent.
      if(CloseAllEvent!=6) mynode.SetAttribute("clo",Integer.toString(CloseAllEvent));
      if(CloseAppEvent!=6) mynode.SetAttribute("cla", Integer.toString(CloseAppEvent));
      if(StartAnimationDef!=null) mynode.SetAttribute("sta",StartAnimationDef);
      if(ExpandCmdSetAnimationDef!=null) mynode.SetAttribute("eca",ExpandCmdSetAnimationDef);
      if(PopupMenuAnimationDef!=null) mynode.SetAttribute("pma",PopupMenuAnimationDef);
      if(ShowFormAnimationDef!=null) mynode.SetAttribute("sfa",ShowFormAnimationDef);
      if(OpenModalAnimationDef!=null) mynode.SetAttribute("oma",OpenModalAnimationDef);
      if(MessageAnimationDef!=null) mynode.SetAttribute("msa",MessageAnimationDef);
      if(LastMessageAnimationDef!=null) mynode.SetAttribute("lma",LastMessageAnimationDef);
      if(CollapseFrameAnimationDef!=null) mynode.SetAttribute("cfa",CollapseFrameAnimationDef);
      if(ExpandTreeAnimationDef!=null) mynode.SetAttribute("eta",ExpandTreeAnimationDef);
      if(ChangeLayoutAnimationDef!=null) mynode.SetAttribute("cya",ChangeLayoutAnimationDef);
      if(QBETipAnimationDef!=null) mynode.SetAttribute("qta",QBETipAnimationDef);
      if(ChangeTabPageAnimationDef!=null) mynode.SetAttribute("cta",ChangeTabPageAnimationDef);
      if(ShowGraphAnimationDef!=null) mynode.SetAttribute("sga",ShowGraphAnimationDef);
      if(ChangeBookPageAnimationDef!=null) mynode.SetAttribute("cba",ChangeBookPageAnimationDef);
      if(RedirectAnimationDef!=null) mynode.SetAttribute("rda",RedirectAnimationDef);
      if(PreviewAnimationDef!=null) mynode.SetAttribute("pra",PreviewAnimationDef);
      if(DockedAnimationDef!=null) mynode.SetAttribute("dka",DockedAnimationDef);
      if(PopupResizeAnimationDef!=null) mynode.SetAttribute("ppr",PopupResizeAnimationDef);
      if(TooltipAnimationDef!=null) mynode.SetAttribute("ttp",TooltipAnimationDef);
      if(TaskbarAnimationDef!=null) mynode.SetAttribute("tsk",TaskbarAnimationDef);
      if(ComboAnimationDef!=null) mynode.SetAttribute("cmb",ComboAnimationDef);
      // The attribute is written only when rich tooltips are disabled, so its value is always "0".
      if(!ParamsObj().EnableRichTooltip) mynode.SetAttribute("tme", ParamsObj().EnableRichTooltip ?"1" : "0");
      if(ComboNameSep!=null && !ComboNameSep.equals(DEFAULT_SEP)) mynode.SetAttribute("cns", ComboNameSep);
      if(!"AUTO".equals(ParamsObj().IonicDarkMode)) mynode.SetAttribute("dmt",ParamsObj().IonicDarkMode);
      if(ListenKeys!=0) mynode.SetAttribute("hks",Integer.toString(ListenKeys));
    }
    // In a full tree, children nest under the application node; otherwise they go straight under
    // the response node.
    XMLNode pn = fulltree ? mynode : pnode;
    CmdObj.RD3RenderDifferences(pn, fulltree, 0);
    VisualStyleList.RD3RenderDifferences(pn, fulltree);
    IndObj.RD3RenderDifferences(pn, fulltree);
    TimerObj.RD3RenderDifferences(pn, fulltree, 0);
    VoiceObj.RD3RenderDifferences(pn, fulltree);
    if(fulltree) WebFrame.RenderCustomCommands(pn);
    if(UseZones()) {
      for (ListIterator si = screenZones.listIterator();si.hasNext();) {
        ScreenZone sz = (ScreenZone)si.next();
        sz.RD3RenderDifferences(pn, fulltree);
      }
    }
    // Forms are rendered from the end of StackForm back to its start.
    for(int i=StackForm.size()-1; i>=0; i--) {
      WebForm f = (WebForm)StackForm.get(i);
      f.RD3RenderDifferences(pn, fulltree);
    }
    if(fulltree) RD3ServerParams(pn);
    // Forms that may hold the focus: the active one and the docked ones
    LinkedList formsToCheck = new LinkedList();
    if (ActiveForm()!=null) {
      formsToCheck.add(ActiveForm());
    }
    for(int t=0; t<StackForm.size(); t++) {
      WebForm f = (WebForm)StackForm.get(t);
      if (f.Docked) {
        formsToCheck.add(f);
      }
    }
    // If any candidate has FocusPriority zero, the first subform with a positive priority may take
    // the focus instead.
    boolean flCheckSubForms = false;
    for(int t=0; t<formsToCheck.size(); t++) {
      WebForm f = (WebForm)formsToCheck.get(t);
      if (f.FocusPriority==0) {
        flCheckSubForms = true;
      }
    }
    WebForm SubFormFocus = null;
    if (flCheckSubForms) {
      LinkedList al = new LinkedList();
      for(int t=0; t<formsToCheck.size(); t++) {
        WebForm f = (WebForm)formsToCheck.get(t);
        f.GetSubForm(al);
      }
      for(ListIterator pos = al.listIterator(); pos.hasNext();) {
        WebForm wf = (WebForm)pos.next();
        if (wf.FocusPriority > 0) {
          SubFormFocus = wf;
          break;
        }
      }
    }
    boolean flCheckFocus = false;
    for(int t=0; t<formsToCheck.size(); t++) {
      WebForm f = (WebForm)formsToCheck.get(t);
      if (f.FocusPriority > 0) {
        flCheckFocus = true;
      }
    }
    if (flCheckFocus || fulltree || SubFormFocus != null) {
      WebForm f = null;
      if (ActiveForm() != null && ActiveForm().FocusPriority > 0) {
        f = ActiveForm();
      } else {
        for(int t=0; t<formsToCheck.size(); t++) {
          WebForm fc = (WebForm)formsToCheck.get(t);
          if (fc.Docked && fc.FocusPriority > 0) {
            f = fc;
            break;
          }
        }
      }
      if(fulltree && f == null) {
        if(ActiveForm() == null) {
          for (int t = 0; t < formsToCheck.size(); t++) {
            WebForm fc = (WebForm) formsToCheck.get(t);
            if (fc.Docked) {
              f = fc;
              break;
            }
          }
        } else {
          f = ActiveForm();
        }
      }
      // A subform with FocusPriority above zero takes the focus. So does a chosen form whose
      // FocusPriority is zero; in that case f may become null.
      if ((f!=null && f.FocusPriority==0) || SubFormFocus != null) {
        f=SubFormFocus;
      }
      // ActiveElement is read as "F<frame>C<field>R<row>". For example, "F2C15R3" gives frame 2,
      // field 15, row 3. A bad number or a missing C or R throws, the catch swallows it, and no
      // focus event is sent.
      if ((f!=null) && (f.ActiveElement.length()>5) && (f.ActiveElement.startsWith("F"))) {
        int p1 = f.ActiveElement.indexOf("C");
        int p2 = f.ActiveElement.indexOf("R");
        try {
          int fridx = Integer.parseInt(f.ActiveElement.substring(1,p1));
          int fldidx = Integer.parseInt(f.ActiveElement.substring(p1+1,p2));
          int rownr = Integer.parseInt(f.ActiveElement.substring(p2+1));
          IDPanel p = (IDPanel)f.Frames[fridx].Content;
          PField fld = p.bFields(fldidx);
          RD3Event ev=RD3AddEvent("focus",fld.GetRD3Ident());
          ev.SetAttribute("row",Integer.toString(rownr));
          ev.CanSendInFulltree=true;
          // The selection is sent once; the flag is cleared after use.
          if(fld.sendSelection) {
            ev.SetAttribute("sels",Integer.toString(fld.SelStart()));
            ev.SetAttribute("sele",Integer.toString(fld.SelEnd()));
            fld.sendSelection=false;
          }
          // Grouped panel: also send the absolute row
          if(p.IsShowingGrouping() && p.GroupRoot!=null) {
            ev.SetAttribute("absrow", Integer.toString(p.ActualPosition()));
          }
        } catch(Exception e) { }
      }
    }
    if(AlertMessage().stringValue().length()>0) {
      RD3Event ev=RD3AddEvent("msgbox",AlertMessage().stringValue());
      ev.SetAttribute("type","0");
      if(VoiceCommandExecuted) ev.SetAttribute("voice","1");
      ev.CanSendInFulltree=true;
      set_AlertMessage(new IDVariant());
    }
    // This is appended after the focus and msgbox events queued above, so it is the last event in
    // the list.
    if(ErrorEvent!=null) {  // Error should be sent at the very end
      RD3Events.add(ErrorEvent);
    }
    for(int rdi=0;rdi<RD3Events.size();rdi++) {
      RD3Event ev = (RD3Event)RD3Events.get(rdi);
      XMLNode n=ev.Send(pnode,fulltree);
      if(ev.Name.equals("error") && n!=null) {
        ErrObj.Render3(n);
      }
    }
    for(int i=0; i<RD3Tooltips.size(); i++) {
      RD3Event ev = (RD3Event)RD3Tooltips.get(i);
      ev.Send(pnode,fulltree);
    }
    // Commands without the '!' prefix are emitted after all events.
    for(int i=0;i<RD3CliExecute.size();i++) {
      String cmd = (String)RD3CliExecute.get(i);
      if(cmd.length()==0 || cmd.charAt(0)=='!')
        continue;
      XMLNode exe=pnode.AddNewElement("exe");
      exe.SetAttribute("cmd",cmd);
    }
    // These are reset so the next render starts without stale commands or voice flags.
    RD3CliExecute.clear();
    VoiceCommandExecuted=false;
    VoiceObj.VoiceCommandExecuted=false;
    // With OWA enabled, the application exits after rendering. Any exception from ExitApp is
    // ignored.
    if(RD3EnableOWA) {
      try { ExitApp(iLogoffURL); } catch(Exception e) { }
    }
  }

}
