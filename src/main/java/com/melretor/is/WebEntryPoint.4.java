package com.melretor.is;
import com.melretor.DTTEngine;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.doc.MDOInit;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {
  /**
   * Transient fields are not serialized, so they are null after the session is restored until the
   * next request sets them.
   */
  transient public HttpServletRequest Request;
  transient public HttpServletResponse Response;
  transient public PrintWriter Out;
  public String AppName = "";
  public CmdHandler CmdObj;
  public Roles RolObj;
  public RTCEngine RTCObj;
  public DTTEngine DTTObj = new DTTEngine();
  public ErrorHandler ErrObj;
  /**
   * Holds WebForm entries in stack order.
   */
  public LinkedList StackForm = new LinkedList();
  public boolean RefreshNextClick = false;
  public String URLData = "";
  public int IEVer = 0;  // 0: not initialized, >0: IE version * 100, -1: other browser
  public int BrowserClass = 0;
  public int BrowserSubClass = 0;
  public String HostName = "";
  public boolean UseRD = false; 
  public StringBuffer ResBuf;
  public int ResIdx = 0;
  public boolean RDForm = false;
  /**
   * 1 asks for a gzip check on the next request, -1 means accepted and 0 means off.
   */
  public int GZipEnabled = 0;
  /**
   * Null marks the top-level instance. Only that instance flushes help, deletes the progress file
   * and releases locks in EndRequest.
   */
  public WebEntryPoint CompOwner = null;

	// ================================================================
	// begin_request, end_request
	// ================================================================
  public void BeginRequest() {
    if (Request!=null) {
      if (IEVer==0) {
        String s;
        s = Request.getHeader("User-Agent");
        if (s != null) {
          // ---------------------------------------
          // MSIE
          // ---------------------------------------
          int p1 = s.indexOf("MSIE");
          int p2=s.indexOf(";", p1+1);
          if (p1>-1 && p2>-1) {
            double d=0;
            try { 
              // Example: "MSIE 8.0;" yields " 8." (from after "MSIE" to one character before the
              // semicolon), which parses as 8.0 and gives IEVer 800. If parsing fails, d stays 0
              // and IEVer becomes 0.
              d=Double.valueOf(s.substring(p1+4,p2-1)); 
            } 
            catch (Exception exc) { }
            IEVer=(int)(d*100);
            // A failed parse with "Shell" in the user agent is treated as version 10.
            if (IEVer==0 && s.indexOf("Shell")!=-1) IEVer=1000;
            // IE7 with Trident/6.0 is treated as IE10
            if (IEVer==700 && s.indexOf("Trident/6.0")!=-1) IEVer=1000;
          	if (IEVer>=600 && ParamsObj().HtmlConstraints==1) { 
              BrowserClass=1; 
            }
            DTTObj.AddMsg(3, "", 160, "MainFrm.BeginRequest", "Detected IE Version "+IEVer+" (User Agent = "+s+", Host = "+HostName+")");
          }
          else if (s.indexOf("Trident/7.0") == -1 && s.indexOf("Trident/8.0") ==-1) {
            IEVer=-1;

            // Known non-IE browsers
            if (s.indexOf("Firefox") != -1 || s.indexOf("SymbianOS") != -1 || s.indexOf("Safari")!=-1 || s.indexOf("Opera")!=-1 || s.indexOf("iPhone")!=-1 || s.indexOf("iPad")!=-1  || s.indexOf("Android")!=-1) {
              BrowserClass=2;
              // Firefox
              if (s.indexOf("Firefox") != -1) {
                p1 = s.indexOf("Firefox/");
                p2 = s.indexOf(".",p1);
                int i=0;
                // Example: "Firefox/3.6" yields "3", giving IEVer 700. If the text is not
                // "Firefox/" or there is no dot, the parse fails and i stays 0.
                try {i=Integer.parseInt(s.substring(p1+8,p2));} catch (Exception e) {}
                if (i>=2) { IEVer=600; } // consider 6.0
                if (i>=3) { IEVer=700; } // consider 7.0
                DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected FFX Version "+i+" (User Agent = "+s+", Host = "+HostName+")");
              }
              // SymbianOS
              else if (s.indexOf("SymbianOS") != -1) {
                BrowserSubClass=1;
                DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected SymbianOS (User Agent = "+s+", Host = "+HostName+")");
              }
              // Safari
              else if (s.indexOf("Safari")!=-1 || s.indexOf("iPhone")!=-1 || s.indexOf("iPad")!=-1  || s.indexOf("Android")!=-1) {
                BrowserSubClass=2;
                // Safari
                p1 = s.indexOf("Version/");
                // Mobile devices are tested before Chrome, so Chrome on Android counts as a mobile
                // browser here.
                if (s.indexOf("iPhone")!=-1 || s.indexOf("iPad")!=-1 || s.indexOf("Android")!=-1) {
                  IEVer=700;
                  ParamsObj().TruePopup=false;
                  DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected iPhone/iPad/Android safari browser (User Agent = "+s+", Host = "+HostName+")");
                }
                // Chrome
                else if (p1==-1 && s.indexOf("Chrome")!=-1) { // non e' detto che non sia Safari
                  IEVer=700;
                  ParamsObj().TruePopup=false;
                  if (s.indexOf("Edge/")!=-1) {
                    DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected Microsoft Edge (User Agent = "+s+", Host = "+HostName+")");
                  }
                  else {
                    DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected Google Chrome (User Agent = "+s+", Host = "+HostName+")");
                  }
                }
                // Safari (real)
                else {
                  p2=s.indexOf(".",p1);
                  int i=0;
                  // Example: "Version/5.1.7" yields "5", giving IEVer 700. If the parse fails, i
                  // stays 0, IEVer stays -1 and is later raised to 600.
                  try {i=Integer.parseInt(s.substring(p1+8,p2));} catch (Exception e) {}
                  if (i>=3) {
                    if (i==4 && ParamsObj().UseRD && !ParamsObj().UseRD3) {
                      ParamsObj().UseIDTag = false;
                      DTTObj.AddMsg(2, "", 160, "MainFrm.BeginRequest", "IDTag disabled due to a Safari4 limitation");
                    }
                    IEVer=700; // consider 7.0
                    ParamsObj().TruePopup=false;
                  }
                  DTTObj.AddMsg(3,"",160,"MainFrm.BeginRequest","Detected Safari Version "+i+" (User Agent = "+s+", Host = "+HostName+")");
                }
              }
              // Opera
              else if (s.indexOf("Opera")!=-1) {
                p1 = s.indexOf("Version");
                double d=0;
                // This reads to the end of the string. "Version/10.63" gives 10.63, but any
                // trailing text makes the parse fail and leaves d at 0.
                try { d=Double.valueOf(s.substring(p1+8)); } catch (Exception exc) { }

                if (d>=10) { IEVer=700; } // consider 7.0
                // The IDTag is disabled for every Opera version, not only for version 10 and
                // later.
                ParamsObj().UseIDTag=false;
                DTTObj.AddMsg(2, "", 160, "MainFrm.BeginRequest", "IDTag disabled due to a Opera10 limitation");
                ParamsObj().TruePopup=false;			
                BrowserSubClass=3;
              }
              // Every recognized non-IE browser forces HtmlConstraints to 1.
              ParamsObj().HtmlConstraints=1;
            }
            // Other browsers
            else { 
              DTTObj.AddMsg(2,"",160,"MainFrm.BeginRequest","Browser not recognized (User Agent = "+s+", Host = "+HostName+")"); 
            }
          }
          else {
            // A user agent with Trident 7 or 8 and no "MSIE" counts as IE 11.
            IEVer=1100; // consider 11.0
            DTTObj.AddMsg(3, "", 160, "MainFrm.BeginRequest", "Detected IE Version "+IEVer+" (User Agent = "+s+", Host = "+HostName+")");
          }
        } // User-agent not null

        // This is the floor for every path: an unrecognized browser (-1), a failed parse (0) or an
        // old version all end as 600. So IEVer is never 0 after this point, and detection runs
        // only once per instance.
        if (IEVer < 600) { IEVer = 600; } // last resource
        DumpVersions(false);

        // HostName is set only after detection, so the detection messages above log the previous
        // value, which is empty on the first request.
        HostName = (Request.getRemoteHost() != null) ? Request.getRemoteHost() : Request.getRemoteAddr();

				// se abilita rd3 ma poi non serve, lo riporto a false
				if (ParamsObj().UseRD3 && IEVer<700) {
          boolean flDisableRD3 = true;
					// RD3 is kept only for non-class-2 browsers with IEVer from 600 to 699.
					if (BrowserClass!=2 && IEVer>=600) { flDisableRD3 = false; }
					if (flDisableRD3) {
					  DTTObj.AddMsg(3, "", 161, "MainFrm.BeginRequest", "RD3 disabled: this browser doesn't support it");
					  ParamsObj().UseRD3 = false;
					}
				}
        if (UseRD && IEVer<600) {
          UseRD = false; 
          DTTObj.AddMsg(3, "", 161, "MainFrm.BeginRequest", "RD has been disabled because your browser cannot support it"); 
        } 
        // disabilita fluid se non supportato
        if (ParamsObj().UseFluid && (IEVer<700 || BrowserInfo()==1)) { 
          DTTObj.AddMsg(2, "", 161, "MainFrm.HandleRequest", "FLUID has been disabled because your browser cannot support it");
          DTTObj.AddParameter("", "", "BrowserInfo", new IDVariant(BrowserInfo()));
          ParamsObj().UseFluid = false;
        }
      } // gestione versione browser

      // controlla se la request accetta il gzip
      if (GZipEnabled == 1) {
          // GZipEnabled 1 means the check is pending, -1 means gzip is accepted and 0 means it is
          // off. Once it is resolved, later requests skip the check.
          if (Request.getHeader("Accept-Encoding")!=null && Request.getHeader("Accept-Encoding").indexOf("gzip")!=-1) { GZipEnabled=-1; } 
          else { GZipEnabled=0; DTTObj.AddMsg(2, "", 161, "MainFrm.BeginRequest", "Your browser or proxy cannot accept GZIP communications"); } 
      } // check gzip

      // gestisci cache
      Response.setDateHeader("Expires", System.currentTimeMillis()-60000);
      if (UseRD || ParamsObj().IWCacheControl.equals("CACHE")) {
        Response.setHeader("Cache-Control", "no-cache");
      }

      // oauth come client
      if (GetSetting(new IDVariant("SES"), new IDVariant("IDCloud.OpenDrive")).stringValue().equals("oauth2") && Request.getQueryString()!=null && Request.getQueryString().indexOf("code")!=-1) {
        // The setting is cleared before dispatching, so a later query string containing "code"
        // does not start AUTH again. Note that "code" matches anywhere in the query.
        SaveSetting(new IDVariant("SES"), new IDVariant("IDCloud.OpenDrive"), new IDVariant());
        ExtractUrlParams2("CMD=AUTH&"+Request.getQueryString()); // crea le variabili partendo dal getQueryString()
        OnCommand(new IDVariant("AUTH"));
      }
    } // Request!=null
    else { IEVer = -1; DumpVersions(false); }

    // This runs whether or not a request is present.
    ErrObj.ClearError();
  } // BeginRequest

  public void EndRequest() throws SQLException {
    if (CompOwner==null) {
      // The captured page text up to ResIdx becomes the help source, is written out, and then the
      // buffer index is reset.
      if (DTTObj.HelpGenerationActive && Response != null) { String s = ResBuf.substring(0, ResIdx); DTTObj.SetHelpSrc(s); Out.print(s); ResIdx=0; }

      // delete eventuale progress bar se lasciato attivo 
      File f = new File(TempPath() + File.separator + ProgrBarFileName());
      if (f.exists()) { try { f.delete(); } catch (Exception e) { } }

      // rilascia i lock rimasti in sospeso
      MDOInit.ReleasePendingLocks(this); 

      DTTObj.EndRequest(); 
    } // comp non e' owner

    // Unlike the block above, this also runs for component instances.
    CloseAllDBConnections();
    
    DispatchToComp("EndRequest", new Object[] {});
  } // EndRequest

  public void CloseAllDBConnections() throws SQLException { } // overridable

  // ================================================================
  // render
  // ================================================================
  public void IWApp_Respond() {
    IWApp_UserEvent("");
  }

  public void IWApp_UserEvent(String EventName) {
    //============================================
    // DTT: control tags 
    //============================================
    //==========
    // SID
    //==========
    if (DTTObj != null && EventName.length()>3 && EventName.substring(0, 3).equals("SID")) {
      DTTObj.RecordRunning=true;
      EventName = EventName.substring(3);
      if (EventName.indexOf("-H") != -1) { // HelpMode
        if (DTTObj.HelpGeneration) {
          DTTObj.HelpGenerationActive=true; 
          DTTObj.CreateNewHelpItem();
        }
        EventName = IDL.Replace(new IDVariant(EventName), new IDVariant("-H"), new IDVariant("")).stringValue();
      }
      // SessionID 0 means no recording has started yet. A different ID ends the request here: the
      // session is invalidated and no page is rendered.
      if (DTTObj.SessionID != 0 && new IDVariant(EventName).intValue() != DTTObj.SessionID) {
        WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
        WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
				WriteStr("<body>");
        WriteStr("<b>La sessione corrente non è stata chiusa correttamente. Avviare una nuova registrazione</b><br>");
    		WriteStr("</body></html>");
  			Request.getSession().invalidate();
        return;
      }
      DTTObj.SessionID = new IDVariant(EventName).intValue();
    }

    // reset RD3 quando la richiesta non indica alcun WCI
    if (ParamsObj().UseRD3 && EventName.equals("") && Request.getParameter("WCI")==null) { RD3Reset(); }

    RenderPage();
  } // IWApp_UserEvent

  // questo se finisce in <title> non vuole tag
  public String GetPageTitle() { String s = Caption().stringValue(); if (ActiveForm()!=null) s += " - "+ActiveForm().Caption(); return Glb.HTMLEncode(s, false, true); }
  public void RenderPage() {}

	// ================================================================
	// form list
	// ================================================================
	public void RenderFormList() {
		WriteStr("<tr><td class=FLTitle>"+RTCObj.GetConst("BCEBD1D9-23E1-4087-9AE0-1FBE3143E84C","Videate Aperte",true)+"</td></tr>");
		WriteStr("<tr><td id=FormList>");
		RenderFormListInternal();
		WriteStr("</td></tr>");
    if (ParamsObj().HtmlConstraints == 1) {
      WriteStr("<tr><td class=FLBottom id=FLBottom style=\"vertical-align:bottom\">");
			WriteStr("<a id=ValImg onclick=\"return OpenDoc('"+UrlFor(Glb.ITEM_W3C)+"','ValidateHTML','')\" href=\"\"><img src=\"images/valid-html401.gif\" alt=\"Valid HTML 4.01 Strict\" style=\"border:none\"></a>");
		} else {
			WriteStr("<tr><td class=FLBottom id=FLBottom><span style=\"height:1px;overflow:hidden\">&nbsp;</span>");
		}
		WriteStr("</td></tr>");
	}

	public void RenderFormListInternal() {
		WriteStr("<table cellpadding=0 cellspacing=0 style=\"width:100%\">");
		if (StackForm.size() > 0) {
      WebForm f;
			ListIterator i = StackForm.listIterator(0);
			if (ParamsObj().Theme.equals("classic")) {
				while (i.hasNext()) {
          f = (WebForm)i.next();
					if (f.Visible && f.Caption().stringValue().length() > 0) {
						WriteStr("<tr><td class=FLItem><a "+DTTObj.GetDTTID(f.RTCGuid, "X")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "X"+f.FormIdx)+"\"><img style=\"border:none\" src=\"images/closex.gif\" alt=\"\"></a>");
						WriteStr("<a "+DTTObj.GetDTTID(f.RTCGuid, "sel")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "A"+f.FormIdx)+"\"> "+Glb.HTMLEncode(f.Caption().stringValue(), false, true)+(f.OpenAs!=0?"*":"") + " </a></td></tr>");      
					}
				}
				if (StackForm.size() > 0) {
					WriteStr("<tr><td class=FLBottom><a "+DTTObj.GetDTTID("XX")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "XX")+"\"><img style=\"border:none\" src=\"images/closex.gif\" alt=\"\"> "+RTCObj.GetConst("22771A06-0BFD-49B4-B853-FB17DD9E85D7","Chiudi Tutto",true)+"</a></td></tr>");
				}
			}
			else {
				WriteStr("<tr><td class=FLImg><img style=\"vertical-align:bottom\" src=\"images/trfl.gif\" alt=\"\"></td><td class=FLFirstItem>&nbsp;</td></tr>");
				while (i.hasNext()) {
          f = (WebForm)i.next();
					if (f.Visible && f.Caption().stringValue().length() > 0) {
						if (f==ActiveForm()) WriteStr("<tr><td class=FLImg><img style=\"vertical-align:top\" src=\"images/selfl.gif\" alt=\"\"></td><td class=FLSelItem>");
						else WriteStr("<tr><td class=FLImg><img style=\"vertical-align:top\" src=\"images/nofl.gif\" alt=\"\"></td><td class=FLItem style=\"width:100%\">");
						// Captions longer than 40 characters are wrapped in an FLDiv element.
						if (f.Caption().stringValue().length() > 40) { 
							WriteStr("<div class=\"FLDiv\"><a "+DTTObj.GetDTTID(f.RTCGuid, "sel")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "A"+f.FormIdx)+"\"> "+Glb.HTMLEncode(f.Caption().stringValue(), false, true)+(f.OpenAs!=0?"*":"") + " </a></div></td></tr>");
						}
						else {
							WriteStr("<a "+DTTObj.GetDTTID(f.RTCGuid, "sel")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "A"+f.FormIdx)+"\"> "+Glb.HTMLEncode(f.Caption().stringValue(), false, true)+(f.OpenAs!=0?"*":"") + " </a></td></tr>");
						}
					}
				}
				WriteStr("<tr><td class=FLImg></td><td class=FLBottom style=\"border-bottom:0\">");
				WriteStr("<a "+DTTObj.GetDTTID("XX")+"href=\""+UrlForEnc(Glb.ITEM_FORMLIST, "XX")+"\"><img style=\"vertical-align:middle;border:none; background-image:url(images/clall-bg.gif);\" src=\"images/clall.gif\" alt=\"\"> "+RTCObj.GetConst("22771A06-0BFD-49B4-B853-FB17DD9E85D7","Chiudi Tutto",true)+"</a>");
				WriteStr("</td></tr>");
			}
		}
		else {
			WriteStr("<tr><td class=FLNoItem style=\"width:100%\"><span style=\"overflow:hidden;height:1px\">&nbsp;</span></td></tr>");
		}
		WriteStr("</table>");
	}

  // ================================================================
	// menu
	// ================================================================
  public void IWMenu_UserEvent(String EventName) {
	  // While RefreshNextClick is set, the click is not processed and the page is only redrawn.
	  if (RefreshNextClick) { RenderPage(); return; }
    if (EventName.equals(".")) { RDForm = true; }
    else {
      if (EventName.equals("EXP")) {
        CmdObj.set_SuppressMenu(false); 
        DTTObj.AddMsg(3, "", 3, "MainFrm.MenuHandler", "Expand command detected");
        DTTObj.SetRequestName("Expand Menu", "Expand menu", 50);
        DTTObj.AddTestItem("EXP", 80, "Main expand menu", "", "");
        DTTObj.AddHelpItem(0,0,0,0,"Mostra il menu principale");
        OnExpandMenu();
      } else if (EventName.equals("CON")) {
        CmdObj.set_SuppressMenu(true);
        DTTObj.AddMsg(3, "", 4, "MainFrm.MenuHandler", "Collapse command detected");
        DTTObj.SetRequestName("Collapse Menu", "Collapse menu", 50);
        DTTObj.AddTestItem("CON", 80, "Main collapse menu", "", "");
        DTTObj.AddHelpItem(0,0,0,0,"Nascondi il menu principale");
        OnExpandMenu();
      } else {
        if (RolObj.CheckRole()) {
          CmdObj.UserEvent(EventName); 
        } else {
          DTTObj.AddMsg(2, "", 5, "MainFrm.MenuHandler", "Unhandled menu command: undefined session role");
        }
      }
    }
		// With RD3 the menu handler does not render the page itself.
		if (!ParamsObj().UseRD3) { RenderPage(); }
  } 
  
  // ================================================================
	// formlist : select, close
	// ================================================================
  public void IWFormList_UserEvent(String EventName) {
    if (RefreshNextClick) { RenderPage(); return; }
    if (RolObj.CheckRole()) {
      if (EventName.equals("XX")) {
        DTTObj.AddMsg(3, "", 151, "MainFrm.IWFormList", "Close All command detected");
        DTTObj.SetRequestName("Close All", "Close All", 50);
        DTTObj.AddTestItem("XX", 84, "Main close all", "");
        DTTObj.AddHelpItem(0,0,0,0,"Chiudi tutte le videate");
        // The loop iterates over a copy so that UnloadForm can change StackForm without
        // invalidating this iterator.
        LinkedList c = new LinkedList(StackForm);
        ListIterator i = c.listIterator(0);
        while (i.hasNext()) {
          WebForm f = (WebForm)i.next();
          UnloadForm(f.FormIdx, false);
        }
      } else {
        try {
          // Example: "A12" selects form 12 and "X12" closes it. A bad number or an empty name is
          // swallowed by the catch, and the page is still rendered.
          int idx=Integer.parseInt(EventName.substring(1)); 
          WebForm f=GetFormByIndex(idx);
          if (EventName.substring(0, 1).equals("A")) {
            if (f!=null) {
              DTTObj.AddTestItem(f.RTCGuid, 12, "Select form", "", "sel");
              DTTObj.AddHelpItem(0,0,0,0,"Attiva la videata "+f.Caption());
            }
            BringToFront(idx);
          } if (EventName.substring(0, 1).equals("X")) {
            if (f!=null) {
              DTTObj.AddTestItem(f.RTCGuid, 11, "Close form", "", "X");
              DTTObj.AddHelpItem(0,0,0,0,"Chiudi la videata "+f.Caption());
            }
            UnloadForm(idx, false);
          }
        }
        catch (Exception exc) {
        }
      } 
    }    
    RenderPage();
  }

  // ================================================================
	// infowindow bottoni
	// ================================================================
  public void IWSbInd_UserEvent(String EventName) {
  }
  
  // ================================================================
	// utils per valori da web  
	// ================================================================
  public String UrlFor(String WebItem) {return UrlFor(WebItem, "", false);}
  public String UrlFor(String WebItem, String Evn) {return UrlFor(WebItem, Evn, false);}
  public String UrlFor(String WebItem, String Evn, boolean NoWCU) {
    // Separators are written as &amp; because these URLs go into HTML attributes.
    String s=AppName + "?WCI=" + WebItem + "&amp;WCE=" + Evn;
    if (URLData.length()>0 && !NoWCU) s+="&amp;WCU=" + URLData;
    // SESSNAME is carried forward only on DTT URLs and is re-encoded as UTF-8.
    if (WebItem.equals(Glb.ITEM_DTT) && Request!=null && Request.getParameter("SESSNAME")!=null) s+="&amp;SESSNAME=" + URLEncoder.encode(Request.getParameter("SESSNAME"), StandardCharsets.UTF_8); 
    return s;
  }
  public String UrlFor(String WebItem, String Evn, int FrameIndex) {
    // Example: FrameIndex 2 appends "#F2".
    return UrlFor(WebItem, Evn) + "#F"+FrameIndex;
  }
  /**
   * Unlike UrlFor, this omits WCE when it is empty and never adds SESSNAME.
   */
  public String UrlForEnc(String WebItem, String Evn) {
    String s;
    s = AppName + "?WCI=" + WebItem;
    if (Evn.length()>0) s += "&amp;WCE=" + Evn;
    if (URLData.length()>0) s += "&amp;WCU=" + URLData;
    return s;
  }

  // ************ utenti
  public IDVariant UserRole() { return RolObj.glbRole; }
  public void set_UserRole(IDVariant v) {
    RolObj.glbRole = v; 
    // The role set is cleared before the new role is enabled, so only v stays active.
    RolObj.Clear();
    RolObj.EnableRole(v, true, false);
  } 
  @Override
  public IDVariant UserName() { return RolObj.glbUser; }
  public void set_UserName(IDVariant v) {
    RolObj.glbUser = v;
    // A numeric user name becomes the DTT UserID, any other becomes Name. HelpName is always set.
    try {DTTObj.UserID = Integer.valueOf(v.stringValue());}
    catch (Exception exc) {
      DTTObj.Name = v.stringValue(); 
    }
    DTTObj.HelpName=v.stringValue(); 
  } // set_UserName
}
