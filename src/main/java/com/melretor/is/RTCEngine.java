/*
 * Applies runtime configuration rows, read from RTC tables over the DB connection, to the live
 * application object MainFrm: application settings, visual styles, command sets, commands,
 * indicators, timers, constants, error messages, roles and global parameters. ConfigureMain runs
 * these steps once, in order, and ResetData can clear the caches and run them again. Per-form data
 * is kept in RTCData objects. SelectForm loads them, or takes them from a bounded
 * most-recently-used list, and the Configure* delegates for each form piece act on the form chosen
 * by the last SelectForm call. Constants are cached by upper-cased GUID, and ConfigureConstants
 * also groups them into value lists. The Label methods read, count and save translated texts
 * across a fixed set of 16 RTC tables.
 */
package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDPreparedStatement;
import com.melretor.IDVariant;
import com.melretor.StringTokenizer;
import com.melretor.idre.CIDREObj;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Two kinds of state are held here: the per-form RTCData list with the current selection, and
 * application-wide constant and value-list caches that last until ResetData clears them.
 */
public class RTCEngine implements Serializable {
  /**
   * Master switch. When false, most public methods return at once, and constants stay reachable
   * only if LoadRTCConst has set ConstLoaded.
   */
  public boolean            Enabled   = false;
  public IDConnection       DB;
  /**
   * Selects the SQL dialect in LoadRS, GetNvl and the label query builders. ConfigureMain does
   * nothing while this is 0.
   */
  public int                DBClass;
  /**
   * Application GUID passed to GetWhereClause for application-level tables. ConfigureMain(String)
   * overwrites it only when given a non-empty value.
   */
  public String             AppGuid;
  public String             PrjGuid;
         /**
          * Receives every setting and every log message. Almost every method dereferences it.
          */
         WebEntryPoint      MainFrm;

  /**
   * Holds RTCData entries ordered from least to most recently selected. SelectForm keeps it at
   * MAX_QUEUE entries or fewer by dropping the head.
   */
  LinkedList DataCache             = new LinkedList();

   /**
    * Form data that ConfigureBook, ConfigurePanel and the other delegates act on. SelectForm and
    * ResetData set it to null before anything else.
    */
   private RTCData           AttData;
   /**
    * Maps an upper-cased constant GUID to its item. ConfigureConstants and LoadRTCConst fill it,
    * and GetConstItem and ConfigureParameters read it.
    */
   private HashMap<String, com.melretor.is.PVLItem> ConstCache       = new HashMap<String, com.melretor.is.PVLItem>();
   /**
    * Maps a parent GUID to the ordered list of constants that make up that value list. It is only
    * cleared by a full ResetData.
    */
   private HashMap<String, LinkedList> ValueListCache  = new HashMap<String, LinkedList>();
   /**
    * Set once ConfigureMain has run, so later calls return early. ConfigureRoles requires it to be
    * true.
    */
   private boolean           AlreadyInit;
   /**
    * True once at least one constant line was read from rtcconst.ini. It lets constants and
    * parameters work even while Enabled is false.
    */
   private boolean           ConstLoaded;
   
   /**
    * Largest number of forms kept in DataCache. The 101st distinct form selected evicts the least
    * recently selected one.
    */
   final static int          MAX_QUEUE = 100;
   
   public RTCEngine(WebEntryPoint theWE) {
    AlreadyInit = false;
    ConstLoaded = false;
    MainFrm = theWE;
  }
  
  /**
   * Leaves MainFrm unset. It is package-visible and must be assigned before any method that logs
   * or configures is called.
   */
  public RTCEngine() {
    AlreadyInit = false;
    ConstLoaded = false;
  }

  /**
   * Makes FormGuid's RTCData the current AttData. A cache hit is moved to the tail and reset; a
   * miss is loaded from the database and appended.
   */
  public void SelectForm(String FormGuid) {
    if (!Enabled) return;
     boolean   flFound      = false;
    AttData = null;

    // Linear search by GUID. idx tracks the position of the match so it can be removed below.
    ListIterator it = DataCache.listIterator(0);
    int idx = -1;
    while (it.hasNext()) {
      RTCData data = (RTCData)it.next();
      idx += 1;
      if (FormGuid.equals(data.iGuid)) {
        flFound = true;
        AttData = data;
        break;
      }
    }

    // Cache miss: the connection is opened before Load so that RTCData can query using the same
    // where-clause tokens as LoadRS.
    if (!flFound) {
      MainFrm.DTTObj.AddMsg(3, FormGuid, 125, "RTCEngine.SelectForm", "RTC: Loading form RTC data");
      AttData = new RTCData(this, FormGuid);
      MainFrm.OpenConnection(DB);
      AttData.Load(GetWhereClause(FormGuid));
      DataCache.add(AttData);
      // Eviction happens after the append. With 100 entries, adding one makes 101, and index 0
      // (the least recently selected) is removed.
      if (DataCache.size() > MAX_QUEUE) DataCache.remove(0);
    }
    else {
      MainFrm.DTTObj.AddMsg(3, FormGuid, 125, "RTCEngine.SelectForm", "RTC: Loading form RTC data from cache");
      // Removing and re-appending moves the hit to the tail. This keeps the most recently used
      // form farthest from eviction.
      DataCache.remove(idx);
      DataCache.add(AttData);
      // Cached data is reused but reset, so state left over from the previous use of this form
      // does not carry into the new configuration pass.
      AttData.Reset();
    }
  }

  /**
   * Copies each item of the value list ListGuid into field FldIdx of the panel, in list order.
   * Returns false if disabled, if the list is unknown, or if any item throws.
   */
  public boolean PanelValueList(IDPanel Panel, int FldIdx, String ListGuid) { 
    
    if (!Enabled) return false; 
                 
    try {
      LinkedList c = GetValueList(ListGuid);
      if (c == null) return false;
      
      ListIterator it = c.listIterator(0);
      while (it.hasNext()) {
        com.melretor.is.PVLItem   pvl;
        
        pvl = (com.melretor.is.PVLItem)it.next();
        // Argument order for the panel is value, name, description, image, style index.
        // BookValueList passes the same items in a different order.
        Panel.SetValueListItem(FldIdx, pvl.Value, pvl.Name, pvl.Description, pvl.Image, pvl.VisIdx);
      }
       
    } catch (Exception e) {
      return false;
    }

    return true;
  }
 
   /**
    * Same as PanelValueList but targets a report span. Any exception stops the copy part-way and
    * returns false.
    */
   public boolean BookValueList(CIDREObj book, int SpanIdx, String ListGuid) { 
    
    if (!Enabled) return false;
                 
    try {
      LinkedList c = GetValueList(ListGuid);
      if (c == null) return false;
      
      ListIterator it = c.listIterator(0);
      while (it.hasNext()) {
        com.melretor.is.PVLItem   pvl;
        
        pvl = (com.melretor.is.PVLItem)it.next();
        // For spans the name comes first, then description and value. The slot after the value is
        // given null.
        book.SetSpanValueListItem(SpanIdx, pvl.Name, pvl.Description, pvl.Value, null, pvl.Image, pvl.VisIdx);
                
      }
       
    } catch (Exception e) {
      return false;
    }
    
    return true;
  }



   /**
    * Each Configure* delegate logs a level-3 trace and then forwards to AttData. AttData must
    * already hold the data for this form, via SelectForm with the form's RTC GUID.
    */
   public void ConfigureBook(WebForm Frm, OBook Book) {  if (!Enabled) return;
    
    MainFrm.DTTObj.AddMsg(3, Book.BookObj.GetRTCGuid(0), 126, "RTCEngine.ConfigureBook", "RTC: Configuring book " + Frm.Caption() + "." + Book.BookObj.GetName());

     AttData.ConfigureBook(Frm, Book, MainFrm);
  }
  
  public void ConfigureButtonBar(WebForm Frm, OButBar ButBar) {  if (!Enabled) return;
   
    MainFrm.DTTObj.AddMsg(3, ButBar.iGuid, 127, "RTCEngine.ConfigureButtonBar", "RTC: Configuring button bar " + Frm.Caption() + "." + Frm.Frames[ButBar.FrIndex].Caption);
   
    AttData.ConfigureButtonBar(Frm, ButBar, MainFrm);
  }
  
  public void ConfigureTree(WebForm Frm, ATree Tree) {  if (!Enabled) return;
   
    MainFrm.DTTObj.AddMsg(3, Tree.iGuid, 128, "RTCEngine.ConfigureTree", "RTC: Configuring tree " + Frm.Caption() + "." + Frm.Frames[Tree.FrIndex].Caption);
   
    AttData.ConfigureTree(Frm, Tree, MainFrm);
  }
  
  public void ConfigureGraph(WebForm Frm, AGraph Graph) {  if (!Enabled) return;
   
    // Graphs that are not inside a frame have FrIndex -1. The trace then uses GraphCode instead of
    // indexing Frames.
    MainFrm.DTTObj.AddMsg(3, Graph.iGuid, 129, "RTCEngine.ConfigureGraph", "RTC: Configuring graph " + Frm.Caption() + "." + (Graph.FrIndex != -1 ? Frm.Frames[Graph.FrIndex].Caption : Graph.GraphCode));
   
    AttData.ConfigureGraph(Frm, Graph, MainFrm);
  }
  
  public void ConfigureTabbed(WebForm Frm, OTabView Tabbed) {  if (!Enabled) return;
   
    MainFrm.DTTObj.AddMsg(3, Tabbed.iGuid, 130, "RTCEngine.ConfigureTabbed", "RTC: Configuring tabbed " + Frm.Caption() + "." + Frm.Frames[Tabbed.FrIndex].Caption);
   
    AttData.ConfigureTabbed(Frm, Tabbed, MainFrm);
  }
  
  public void ConfigurePanel(WebForm Frm, IDPanel Panel) {  if (!Enabled) return;
   
    MainFrm.DTTObj.AddMsg(3, Panel.GetRTCGuid(-1,0), 131, "RTCEngine.ConfigurePanel", "RTC: Configuring panel " + Frm.Caption() + "." + Panel.GetDTTCaption());
   
    AttData.ConfigurePanel(Frm, Panel, MainFrm);
  }
  
  public void ConfigureSubForm(WebForm Frm, ASubForm SubForm) {  if (!Enabled) return;
   
    MainFrm.DTTObj.AddMsg(3, SubForm.iGuid, 131, "RTCEngine.ConfigureSubForm", "RTC: Configuring SubForm " + SubForm.Code);
   
    AttData.ConfigureSubForm(Frm, SubForm, MainFrm);
  }

  /**
   * Passes this engine's MainFrm explicitly. The other delegates pass MainFrm as well, so AttData
   * does not need its own reference.
   */
  public void ConfigureForm(WebForm frm) {  if (!Enabled) return;
   
    MainFrm.DTTObj.AddMsg(3, frm.RTCGuid, 132, "RTCEngine.ConfigureForm", "RTC: Configuring form " + frm.Caption());
   
    AttData.ConfigureForm(frm, this.MainFrm);
  }
  
  public String GetConst(String Name, String Default) {
    return GetConst(Name, Default, false);
  }
  
  /**
   * Every typed overload wraps its default in an IDVariant, calls the IDVariant form, and converts
   * the result back with stringValue, intValue or booleanValue.
   */
  public String GetConst(String Name, String Default, boolean flEncode) {
    return GetConst(Name, new IDVariant(Default), flEncode).stringValue();
  }

  public int GetConst(String Name, int Default) {
    return GetConst(Name, Default, false);
  }
  
  public int GetConst(String Name, int Default, boolean flEncode) {
    return GetConst(Name, new IDVariant(Default), flEncode).intValue();
  }

  public boolean GetConst(String Name, boolean Default) {
    return GetConst(Name, Default, false);
  }
  
  public boolean GetConst(String Name, boolean Default, boolean flEncode) {
    return GetConst(Name, new IDVariant(Default), flEncode).booleanValue();
  }
  
  public IDVariant GetConst(String Name, IDVariant Default) {
     return GetConst(Name, Default, false);
  }
   
  /**
   * Returns the cached value for Name, or Default if no constant is found. Because Default is
   * replaced by the cached IDVariant itself, callers receive the cached object rather than a new
   * one.
   */
  public IDVariant GetConst(String Name, IDVariant Default, boolean flEncode) {
	    com.melretor.is.PVLItem val = GetConstItem(Name);
	    if(val != null) {
	      Default = val.Value;
	    }
	      
	    // With flEncode the string form is HTML-encoded, passing true to Glb.HTMLEncode, and
	    // rewrapped. A numeric constant therefore comes back as a string IDVariant.
	    return (flEncode ? new IDVariant(Glb.HTMLEncode(Default.stringValue(), true)) : Default);
	  }

  
  /**
   * Returns the constant's display name rather than its value. It uses the same key lookup and the
   * same disabled rule as GetConst.
   */
  public IDVariant GetConstName(String Name, IDVariant Default) {
    com.melretor.is.PVLItem val = GetConstItem(Name);
    if(val != null) {
      return new IDVariant(val.Name);
    }
      
    return Default;
  }
  
  private com.melretor.is.PVLItem GetConstItem(String Name) {
    // A lookup succeeds when either Enabled or ConstLoaded is true. Constants loaded from
    // rtcconst.ini therefore work with the engine disabled.
    if (!Enabled && !ConstLoaded) return null;
    // Keys are stored upper-cased, so the lookup ignores letter case. A null Name throws here.
    return ConstCache.get(Name.toUpperCase());
  }

  public void ConfigureMain() {
    ConfigureMain("");
  }
  
  /**
   * One-time setup of all application-level RTC data. Later calls do nothing until ResetData
   * clears AlreadyInit.
   */
  public void ConfigureMain(String AppGuid)  {

    // When DBClass is 0 this returns without setting AlreadyInit, so a later call made once
    // DBClass is set still performs the setup.
    if (AlreadyInit || DBClass == 0) return;

    if (AppGuid.length() > 0)  {
      this.AppGuid = AppGuid;
    }

    // The order matters. ConfigureApplication sets MenuType, which CmdSets and Commands read for
    // Accel. ConfigureConstants fills ConstCache, which ConfigureParameters then scans.
    if (Enabled) {
       MainFrm.OpenConnection(DB);
       ConfigureApplication();
       ConfigureVStyles();
      // An empty GUID makes GetWhereClause end with the literal NULL instead of a quoted GUID.
      // CmdSets, Commands, Indicators and Timers are queried that way.
      ConfigureCmdSets("");
      ConfigureCommands("");
      ConfigureIndicators("");
      ConfigureTimers("");
      ConfigureConstants(this.AppGuid);
      ConfigureErrorMessages(this.AppGuid);
      ConfigureParameters(this.AppGuid);
    }

    // Set even when Enabled is false, so a disabled engine also counts as initialised and
    // ConfigureRoles may proceed to its own Enabled check.
    AlreadyInit = true;
  }
  
  /**
   * Reads the application row for AppGuid and copies the help file and menu type onto MainFrm. If
   * no row matches, MainFrm keeps its previous values.
   */
  public void ConfigureApplication() {
    IDCachedRowSet  RS;
    
    MainFrm.DTTObj.AddMsg(3, AppGuid, 133, "RTCEngine.ConfigureApplication", "RTC: Configuring application");
    
    try {
      RS = LoadRS("Applications",GetWhereClause(AppGuid));
    
      
      // The two-argument SearchObject logs a level-1 message when the GUID is missing.
      if (SearchObject(RS, AppGuid)) {
        MainFrm.HelpFile = RS.Get("RTC_HelpFile").stringValue();
        MainFrm.MenuType = RS.Get("RTC_MenuType").intValue();
      }
      
    } catch (Exception e) {
      MainFrm.DTTObj.AddMsg(1, AppGuid, 134, "RTCEngine.ConfigureApplication", "RTC: Error while configuring application (Error = " + e.getMessage() + ")");
    }                    
    
  }
  
  /**
   * Overlays database settings on each visual style held in MainFrm.VisualStyleList. Only columns
   * that are non-empty change a property, so blank columns keep the style's built-in values.
   */
  public void ConfigureVStyles() {
    IDCachedRowSet  RS;
    VisAttrObj      vs;
    int             i, j, fl;
    String          cursor;
    
    MainFrm.DTTObj.AddMsg(3, AppGuid, 135, "RTCEngine.ConfigureVStyles", "RTC: Configuring application visual styles");
    
    try {
      RS = LoadRS("VStyles", GetWhereClause(""));
      
      // Index 0 of iVisAttrObj is skipped; styles start at 1.
      for (i = 1; i < MainFrm.VisualStyleList.iVisAttrObj.length; i++) {
        vs = MainFrm.VisualStyleList.iVisAttrObj[i];
        // The style index is passed as the name, so a "not found" message names the index when the
        // style has no GUID.
        if (SearchObject(RS, vs.iGuid, Integer.toString(vs.Index))) {
          // The same non-empty test is used throughout this method. An empty column means "keep
          // the current value", so no style property is ever reset to a blank.
          if(RS.Get("RTC_Control").stringValue().length() > 0)
            vs.set_ControlType(RS.Get("RTC_Control").intValue());
          if(RS.Get("RTC_Offset1").stringValue().length() > 0)
            vs.set_RowOffset(RS.Get("RTC_Offset1").intValue());
          if(RS.Get("RTC_Offset2").stringValue().length() > 0)
            vs.set_HeaderOffset(RS.Get("RTC_Offset2").intValue());
          if(RS.Get("RTC_Cursor").stringValue().length() > 0) {
            // Codes 2 to 13 map to CSS cursor keywords. Any other code leaves cursor null, and
            // set_Cursor receives null.
            cursor = null;
            switch (RS.Get("RTC_Cursor").intValue()) {
              case 2:
                cursor = "default";
                break;
              case 3:
                cursor = "pointer";
                break;
              case 4:
                cursor = "progress";
                break;
              case 5:
                cursor = "wait";
                break;
              case 6:
                cursor = "help";
                break;
              case 7:
                cursor = "crosshair";
                break;
              case 8:
                cursor = "move";
                break;
              case 9:
                cursor = "e-resize";
                break;
              case 10:
                cursor = "n-resize";
                break;
              case 11:
                cursor = "ne-resize";
                break;
              case 12:
                cursor = "sw-resize";
                break;
              case 13:
                cursor = "text";
                break;
            }
            vs.set_Cursor(cursor);
          }
          if(RS.Get("RTC_Mask").stringValue().length() > 0)
            vs.set_Mask(RS.Get("RTC_Mask").stringValue());
            
          if(RS.Get("RTC_FontCar1").stringValue().length() > 0)
            vs.set_LetterSpacing(RS.Get("RTC_FontCar1").intValue());
          if(RS.Get("RTC_FontCar2").stringValue().length() > 0)
            vs.set_WordSpacing(RS.Get("RTC_FontCar2").intValue());
          if(RS.Get("RTC_FontCar3").stringValue().length() > 0)
            vs.set_HorizontalScale(RS.Get("RTC_FontCar3").intValue());
            
          // Each Y/N column clears its bit in a copy of iFlags and sets it again only for "Y". For
          // example, fl 0x10000 with RTC_Password "N" becomes 0. The result is written back once,
          // at the end.
          fl = vs.iFlags;
          if(RS.Get("RTC_Password").stringValue().length() > 0)
            fl = (fl & ~0x10000)|(RS.Get("RTC_Password").stringValue().equals("Y") ? 0x10000 : 0);
          if(RS.Get("RTC_ShowDescr").stringValue().length() > 0)
            fl = (fl & ~0x40000)|(RS.Get("RTC_ShowDescr").stringValue().equals("Y") ? 0x40000 : 0);
          if(RS.Get("RTC_ShowImage").stringValue().length() > 0)
            fl = (fl & ~0x80000)|(RS.Get("RTC_ShowImage").stringValue().equals("Y") ? 0x80000 : 0);
          if(RS.Get("RTC_ShowValue").stringValue().length() > 0)
            fl = (fl & ~0x20000)|(RS.Get("RTC_ShowValue").stringValue().equals("Y") ? 0x20000 : 0);
          if(RS.Get("RTC_HyperLink").stringValue().length() > 0)
            fl = (fl & ~0x200000)|(RS.Get("RTC_HyperLink").stringValue().equals("Y") ? 0x200000 : 0);
          vs.iFlags = fl;
            
          // Numbered columns run from 1 to the VisAttrObj MAX_ constants, for example RTC_Align1
          // up to RTC_Align<MAX_ALIGNMENTS>. The same index j is passed to each setter.
          for (j = 1; j <= VisAttrObj.MAX_ALIGNMENTS; j++)
            if(RS.Get("RTC_Align" + j).stringValue().length() > 0)
              vs.set_Alignment(j, RS.Get("RTC_Align" + j).intValue());
          
          for (j = 1; j <= VisAttrObj.MAX_BORDERS; j++)
            if(RS.Get("RTC_Border" + j).stringValue().length() > 0)
              vs.set_BorderType(j, RS.Get("RTC_Border" + j).intValue());
          
          for (j = 1; j <= VisAttrObj.MAX_FONTS; j++)
            if(RS.Get("RTC_Font" + j).stringValue().length() > 0)
              vs.set_Font(j, RS.Get("RTC_Font" + j).stringValue());
          
          for (j = 1; j <= VisAttrObj.MAX_COLORS; j++) {
            if(RS.Get("RTC_Color" + j).stringValue().length() > 0)
              vs.set_Color(j, RS.Get("RTC_Color" + j).intValue());
            if(RS.Get("RTC_GradCol" + j).stringValue().length() > 0)
              vs.set_GradCol(j, RS.Get("RTC_GradCol" + j).intValue());
            if(RS.Get("RTC_GradDir" + j).stringValue().length() > 0)
              vs.set_GradDir(j, RS.Get("RTC_GradDir" + j).intValue());
            if(RS.Get("RTC_Opacity" + j).stringValue().length() > 0)
              vs.set_Opacity(j, RS.Get("RTC_Opacity" + j).intValue());
          }
          
          for (j = 1; j <= VisAttrObj.MAX_CUSTBORDERS; j++) {
            if(RS.Get("RTC_CBorCol" + j).stringValue().length() > 0)
              vs.set_CBorColor(j, RS.Get("RTC_CBorCol" + j).intValue());
            if(RS.Get("RTC_CBorWidth" + j).stringValue().length() > 0)
              vs.set_CBorWidth(j, RS.Get("RTC_CBorWidth" + j).intValue());
            if(RS.Get("RTC_CBorTyp" + j).stringValue().length() > 0)
              vs.set_CBorType(j, RS.Get("RTC_CBorTyp" + j).intValue());
            if(RS.Get("RTC_CBorPad" + j).stringValue().length() > 0)
              vs.set_CBorPadding(j, RS.Get("RTC_CBorPad" + j).intValue());
          }
        }
      }
      
    } catch (Exception e) {
      // Logged at level 3, like the other style and command errors, while application and
      // command-set errors use level 1.
      MainFrm.DTTObj.AddMsg(3, AppGuid, 136, "RTCEngine.ConfigureVStyles", "RTC: Error while configuring visual styles (Error = " + e.getMessage() + ")");
    } 
  }
  
 /**
  * Configures command sets by matching each CmdSets entry, and each command line flagged IsCmdSet,
  * against the CmdSets rows. Uses ButtonBars rows only to decide whether a missing entry should be
  * reported.
  */
 public void ConfigureCmdSets(String AppGuid) {
    IDCachedRowSet      RS;
    IDCachedRowSet      RSButBar;
    int         i;
    boolean     IsButtonBar;

    MainFrm.DTTObj.AddMsg(3, AppGuid, 133, "RTCEngine.ConfigureCmdSets", "RTC: Configuring application command sets");

    try {
      // This parameter shadows the AppGuid field, and ConfigureMain passes "" for it. The query
      // therefore uses a NULL object GUID, and log entries carry an empty GUID.
      RS = LoadRS("CmdSets", GetWhereClause(AppGuid));
      RSButBar = LoadRS("ButtonBars", GetWhereClause(""));

      for (i = 1; i < MainFrm.CmdObj.CmdSets.length; i++) {
        if (MainFrm.CmdObj.CmdSets[i] != null) {
          // The search does not log here because a miss may be a button bar. The else branch
          // decides whether to report it.
          if (SearchObject(RS, MainFrm.CmdObj.CmdSets[i].iGuid, null, false)) {
            MainFrm.CmdObj.CmdSets[i].set_bCaption(RS.Get("RTC_Name").stringValue());
            MainFrm.CmdObj.CmdSets[i].set_bToolTip(RS.Get("RTC_Description").stringValue());
            MainFrm.CmdObj.CmdSets[i].set_bVisible(0, RS.Get("RTC_Visible").stringValue().equals("Y"));
            MainFrm.CmdObj.CmdSets[i].set_bEnabled(0, RS.Get("RTC_Enabled").stringValue().equals("Y"));
            MainFrm.CmdObj.CmdSets[i].IsToolbar = RS.Get("RTC_Toolbar").stringValue().equals("Y");
            MainFrm.CmdObj.CmdSets[i].IsMenu = RS.Get("RTC_Menubar").stringValue().equals("Y");
            MainFrm.CmdObj.CmdSets[i].ShowNames = RS.Get("RTC_Toolnames").stringValue().equals("Y");
            MainFrm.CmdObj.CmdSets[i].Expanded = RS.Get("RTC_Expanded").stringValue().equals("Y");
            MainFrm.CmdObj.CmdSets[i].set_bImage(RS.Get("RTC_Icon").stringValue());
            // Accelerators are kept only when MenuType is 3; with any other menu type Accel
            // becomes null.
            MainFrm.CmdObj.CmdSets[i].Accel = (MainFrm.MenuType == 3 ? RS.Get("RTC_Accel").stringValue() : null);
            MainFrm.CmdObj.CmdSets[i].CanDrag = RS.Get("RTC_CanDrag").stringValue().equals("Y");
            MainFrm.CmdObj.CmdSets[i].CanDrop = RS.Get("RTC_CanDrop").stringValue().equals("Y");
          } else {
            // A command set with no CmdSets row is reported only if no ButtonBars row has the same
            // RTC_Guid. The scan restarts from the first row for each miss.
            IsButtonBar = false;
            RSButBar.MoveFirst();
            while (!RSButBar.EOF()) {
              if (RSButBar.Get("RTC_Guid").stringValue().equals(MainFrm.CmdObj.CmdSets[i].iGuid)) {
                IsButtonBar = true;
                break;
              }
              RSButBar.MoveNext();
            }

            if (!IsButtonBar) {
              // Known GUIDs are logged at level 1 under the GUID. Null GUIDs are logged at level 2
              // under the caption.
              if (MainFrm.CmdObj.CmdSets[i].iGuid != null) 
                MainFrm.DTTObj.AddMsg(1, MainFrm.CmdObj.CmdSets[i].iGuid, 123, "RTCEngine.SearchObject", "RTC: Object " + MainFrm.CmdObj.CmdSets[i].iGuid + " not found");
              else
                MainFrm.DTTObj.AddMsg(2, MainFrm.CmdObj.CmdSets[i].iGuid, 123, "RTCEngine.SearchObject", "RTC: Object " + MainFrm.CmdObj.CmdSets[i].Caption + " not found");
              
            }
          }
        }
      }

      // Command lines that represent command sets take the same attributes from the CmdSets
      // rowset. SearchObject continues from wherever the first loop left the cursor.
      for (i = 1; i < MainFrm.CmdObj.CmdLin.length; i++) {
        if (MainFrm.CmdObj.CmdLin[i] != null && MainFrm.CmdObj.CmdLin[i].IsCmdSet) {
          if (SearchObject(RS, MainFrm.CmdObj.CmdLin[i].iGuid, MainFrm.CmdObj.CmdLin[i].Caption)) {
            MainFrm.CmdObj.CmdLin[i].set_bCaption(RS.Get("RTC_Name").stringValue());
            MainFrm.CmdObj.CmdLin[i].set_bToolTip(RS.Get("RTC_Description").stringValue());
            MainFrm.CmdObj.CmdLin[i].set_bVisible(0, RS.Get("RTC_Visible").stringValue().equals("Y"));
            MainFrm.CmdObj.CmdLin[i].set_bEnabled(0, RS.Get("RTC_Enabled").stringValue().equals("Y"));
            MainFrm.CmdObj.CmdLin[i].IsToolbar = RS.Get("RTC_Toolbar").stringValue().equals("Y");
            MainFrm.CmdObj.CmdLin[i].IsMenu = RS.Get("RTC_Menubar").stringValue().equals("Y");
            MainFrm.CmdObj.CmdLin[i].ShowNames = RS.Get("RTC_Toolnames").stringValue().equals("Y");
            MainFrm.CmdObj.CmdLin[i].Expanded = RS.Get("RTC_Expanded").stringValue().equals("Y");
            MainFrm.CmdObj.CmdLin[i].set_bImage(RS.Get("RTC_Icon").stringValue());
            MainFrm.CmdObj.CmdLin[i].Accel = (MainFrm.MenuType == 3 ? RS.Get("RTC_Accel").stringValue() : null);
            MainFrm.CmdObj.CmdLin[i].CanDrag = RS.Get("RTC_CanDrag").stringValue().equals("Y");
            MainFrm.CmdObj.CmdLin[i].CanDrop = RS.Get("RTC_CanDrop").stringValue().equals("Y");
          } 
        }
      }

    } catch (Exception e) {
      MainFrm.DTTObj.AddMsg(1, AppGuid, 134, "RTCEngine.ConfigureCmdSets", "RTC: Error while configuring command sets (Error = " + e.getMessage() + ")");
    } 
  }

  
  /**
   * Applies Commands rows to every non-null command line that is not a command set. The row's
   * RTC_Guid is matched against the line's GUID.
   */
  public void ConfigureCommands(String AppGuid) {
    IDCachedRowSet        RS;
    int         i;

    MainFrm.DTTObj.AddMsg(3, AppGuid, 135, "RTCEngine.ConfigureCommands", "RTC: Configuring application commands");
    
    try {
      RS = LoadRS("Commands", GetWhereClause(AppGuid));
      
      for (i = 1; i < MainFrm.CmdObj.CmdLin.length; i++) {
        if(MainFrm.CmdObj.CmdLin[i] != null && MainFrm.CmdObj.CmdLin[i].IsCmdSet == false)
          if (SearchObject(RS, MainFrm.CmdObj.CmdLin[i].iGuid, MainFrm.CmdObj.CmdLin[i].Caption)) {
            // A line with an empty caption takes only its visibility from the row. All other
            // attributes stay as they are.
            if(MainFrm.CmdObj.CmdLin[i].Caption.length() == 0) {
              MainFrm.CmdObj.CmdLin[i].set_bVisible(0, RS.Get("RTC_Visible").stringValue().equals("Y"));
            }  
            else {
              MainFrm.CmdObj.CmdLin[i].set_bCaption(RS.Get("RTC_Name").stringValue());
              MainFrm.CmdObj.CmdLin[i].set_bToolTip(RS.Get("RTC_Description").stringValue());
              // The icon is replaced only when the column is non-empty, and it is trimmed of
              // spaces.
              if (RS.Get("RTC_Icon").stringValue().length() > 0) MainFrm.CmdObj.CmdLin[i].set_bImage(RS.Get("RTC_Icon").stringValue().trim());
              MainFrm.CmdObj.CmdLin[i].set_bToolName(RS.Get("RTC_ToolName").stringValue());
              MainFrm.CmdObj.CmdLin[i].set_bVisible(0, RS.Get("RTC_Visible").stringValue().equals("Y"));
              MainFrm.CmdObj.CmdLin[i].set_bEnabled(0, RS.Get("RTC_Enabled").stringValue().equals("Y"));
              MainFrm.CmdObj.CmdLin[i].RequireConfirmation = RS.Get("RTC_ReqConf").stringValue().equals("Y");
              MainFrm.CmdObj.CmdLin[i].IsToolbar = RS.Get("RTC_Toolbar").stringValue().equals("Y");
              MainFrm.CmdObj.CmdLin[i].IsMenu = RS.Get("RTC_Menubar").stringValue().equals("Y");
              MainFrm.CmdObj.CmdLin[i].set_bChecked(0, RS.Get("RTC_Checked").stringValue().equals("Y"));
              MainFrm.CmdObj.CmdLin[i].UseHilight = RS.Get("RTC_Hilight").stringValue().equals("Y");
              MainFrm.CmdObj.CmdLin[i].Accel = (MainFrm.MenuType == 3 ? RS.Get("RTC_Accel").stringValue() : null);
              // io encodes the modifiers: Shift adds 1 and Ctrl adds 2, so both together give 3.
              int io = (RS.Get("RTC_Fkshift").stringValue().equals("Y") ? 1 : 0) + (RS.Get("RTC_Fkctrl").stringValue().equals("Y") ? 2 : 0);
              // Each modifier combination shifts the key number by a block of 12. For example,
              // FKey 5 with Ctrl gives 5 + 2*12 = 29, and with Shift and Ctrl it gives 5 + 36 =
              // 41.
              MainFrm.CmdObj.CmdLin[i].FKNum = RS.Get("RTC_FKey").intValue() + io * 12;
              // An empty command code is stored as null rather than "".
              MainFrm.CmdObj.CmdLin[i].CmdCode = (RS.Get("RTC_CmdCode").stringValue().length()>0 ? RS.Get("RTC_CmdCode").stringValue() : null);
            }
          }
      }
      
      
    } catch (Exception e) {
      MainFrm.DTTObj.AddMsg(3, AppGuid, 136, "RTCEngine.ConfigureCommands", "RTC: Error while configuring commands (Error = " + e.getMessage() + ")");
    }
      
  }

  
  /**
   * Applies tooltip, icon, visibility, enabled state, style, width and alignment from the
   * Indicators rows. Entries are matched by GUID, and the indicator code is used only in "not
   * found" messages.
   */
  public void ConfigureIndicators(String AppGuid) {
    IDCachedRowSet    RS;
    int               i;
    
    MainFrm.DTTObj.AddMsg(3, AppGuid, 137, "RTCEngine.ConfigureIndicators", "RTC: Configuring application indicators");
    
    try {
      RS = LoadRS("Indicators", GetWhereClause(AppGuid));
    
      for (i = 1; i < MainFrm.IndObj.Indicators.length; i++) {
        if (MainFrm.IndObj.Indicators[i] != null)
          if (SearchObject(RS, MainFrm.IndObj.Indicators[i].iGuid, MainFrm.IndObj.Indicators[i].Code)) {
            MainFrm.IndObj.Indicators[i].ToolTip = RS.Get("RTC_Description").stringValue();
            MainFrm.IndObj.Indicators[i].set_bImage(0, RS.Get("RTC_Icon").stringValue());
            MainFrm.IndObj.Indicators[i].set_bVisible(0, RS.Get("RTC_Visible").stringValue().equals("Y"));
            MainFrm.IndObj.Indicators[i].set_bEnabled(0, RS.Get("RTC_Enabled").stringValue().equals("Y"));
            MainFrm.IndObj.Indicators[i].Style = RS.Get("RTC_Style").intValue();
            MainFrm.IndObj.Indicators[i].Width = RS.Get("RTC_Width").intValue();
            MainFrm.IndObj.Indicators[i].Alignment = RS.Get("RTC_Alignment").intValue();
            // When RTC_WType is 1, the width read just above is replaced with 1.
            if (RS.Get("RTC_WType").intValue() == 1)
              MainFrm.IndObj.Indicators[i].Width = 1;
          }
      }
      
    } catch (Exception e) {
      MainFrm.DTTObj.AddMsg(3, AppGuid, 138, "RTCEngine.ConfigureIndicators", "RTC: Error while configuring indicators (Error = " + e.getMessage() + ")");
    }
  }

  
  /**
   * Configures each timer's period, tick count and flags. RTC_UM picks the unit of RTC_Interval.
   */
  public void ConfigureTimers(String AppGuid) {
    IDCachedRowSet  RS;
    int             i;
    
    MainFrm.DTTObj.AddMsg(3, AppGuid, 139, "RTCEngine.ConfigureTimers", "RTC: Configuring application timers");
    
    try {
      RS = LoadRS("Timers", GetWhereClause(AppGuid));
    
      for (i = 1; i < MainFrm.TimerObj.Timers.length; i++) {
        if (MainFrm.TimerObj.Timers[i] != null)
          if (SearchObject(RS, MainFrm.TimerObj.Timers[i].iGuid, MainFrm.TimerObj.Timers[i].Code)) {
            // Unit 1 stores milliseconds in MilliSec. Units 2 to 5 store whole seconds in
            // Interval, scaled by 1, 60, 3600 or 86400. Any other unit leaves both fields
            // unchanged.
            switch (RS.Get("RTC_UM").intValue()) 
            {
            case 1: 
                MainFrm.TimerObj.Timers[i].MilliSec = RS.Get("RTC_Interval").intValue();
                MainFrm.TimerObj.Timers[i].Interval = 0;
                break;
            case 2: 
                MainFrm.TimerObj.Timers[i].Interval = RS.Get("RTC_Interval").intValue();
                MainFrm.TimerObj.Timers[i].MilliSec = 0;
                break;
            case 3: 
                // For example, RTC_Interval 5 with unit 3 gives Interval 300 and MilliSec 0.
                MainFrm.TimerObj.Timers[i].Interval = RS.Get("RTC_Interval").intValue() * 60;
                MainFrm.TimerObj.Timers[i].MilliSec = 0;
                break;
            case 4: 
                MainFrm.TimerObj.Timers[i].Interval = RS.Get("RTC_Interval").intValue() * 3600;
                MainFrm.TimerObj.Timers[i].MilliSec = 0;
                break;
            case 5: 
                MainFrm.TimerObj.Timers[i].Interval = RS.Get("RTC_Interval").intValue() * 86400;
                MainFrm.TimerObj.Timers[i].MilliSec = 0;
                break;
            }
            // Ticks and the enabled and permanent flags are applied whatever RTC_UM held.
            MainFrm.TimerObj.Timers[i].NumTicks = RS.Get("RTC_Ticks").intValue();
            MainFrm.TimerObj.Timers[i].set_bEnabled(RS.Get("RTC_Enabled").stringValue().equals("Y"));
            MainFrm.TimerObj.Timers[i].set_bPermanent(RS.Get("RTC_Permanent").stringValue().equals("Y"));
          }
      }
      
    } catch (Exception e) {
      MainFrm.DTTObj.AddMsg(3, AppGuid, 140, "RTCEngine.ConfigureTimers", "RTC: Error while configuring timers (Error = " + e.getMessage() + ")");
    }
  }


  /**
   * Rebuilds ConstCache from the Constants rows and, from the same rows, appends each constant
   * that has a parent to the value list stored under that parent GUID.
   */
  public void ConfigureConstants(String AppGuid) {
    IDCachedRowSet            RS;
    com.melretor.is.PVLItem           pvl;
    LinkedList c = null;
    String    vls = "";
    IDVariant                 v;
    int                       vs;
    
    MainFrm.DTTObj.AddMsg(3, AppGuid, 141, "RTCEngine.ConfigureConstants", "RTC: Configuring application constants");
    
    // ConstCache is emptied first, so constants read earlier from rtcconst.ini are dropped.
    // ValueListCache is not emptied here.
    ConstCache.clear();
    
    // This call is outside the try. If LoadRS returns null, the failure appears at RS.EOF() inside
    // the try and is logged as a constants error.
    RS = LoadRS("Constants", GetWhereClause(AppGuid));
    
    try {
      while (!RS.EOF()) {
        pvl = new com.melretor.is.PVLItem();
        
        // A constant flagged IsNull gets an empty IDVariant, whatever RTC_Value holds.
        if (RS.Get("RTC_IsNull").stringValue().equals("Y")) {
          v = new IDVariant();
        }
        else {
          v = RS.Get("RTC_Value");
          // RTC_DataType picks the IDVariant type the stored text is converted to. Codes not
          // listed keep the type the rowset returned.
          switch (RS.Get("RTC_DataType").intValue()) 
          {
          case 1:
              v.changeType(IDVariant.INTEGER);
              break;
          case 2:
              v.changeType(IDVariant.FLOAT);
              break;
          case 3:
          case 4:
              v.changeType(IDVariant.DECIMAL);
              break;
          case 6:
          case 7:
          case 8:
              v.changeType(IDVariant.DATETIME);
              break;
          case 11:
              v.changeType(IDVariant.INTEGER);
              break;
          }
        }
        pvl.Value = v;
        pvl.Description = RS.Get("RTC_Description").stringValue();
        pvl.Image = RS.Get("RTC_Icon").stringValue();
        pvl.Name = RS.Get("RTC_Name").stringValue();
        pvl.iGuid = RS.Get("RTC_Guid").stringValue();
        pvl.Parent = RS.Get("RTC_Parent").stringValue();
        // The visual style name is resolved to an index. Only a positive index is stored, so an
        // unknown style leaves VisIdx unchanged.
        if (RS.Get("RTC_VStyle").stringValue().length() > 0) {
          vs = MainFrm.VisualStyleList.GetVS(RS.Get("RTC_VStyle").stringValue());
          if (vs > 0) {
            pvl.VisIdx = vs;
          }
        }
        
        // Stored under the upper-cased GUID, which is the form GetConstItem looks up.
        ConstCache.put(pvl.iGuid.toUpperCase(), pvl);
        
        if (RS.Get("RTC_Parent").stringValue().length() > 0)
        { 
          // A new list is started whenever the parent differs from the previous row's parent. Rows
          // must therefore arrive grouped by RTC_Parent for each list to gather all its items.
          if (!RS.Get("RTC_Parent").stringValue().equals(vls)) {
            vls = RS.Get("RTC_Parent").stringValue();
            c = new LinkedList();
            ValueListCache.put(vls, c);
          }
          
          c.add(pvl);
        }
        
        // The cursor moves only after a successful row, so an exception ends the loop with the
        // constants read so far kept.
        RS.MoveNext();
      }
      
    } catch (Exception e) {
      MainFrm.DTTObj.AddMsg(3, AppGuid, 142, "RTCEngine.ConfigureConstants", "RTC: Error while configuring constants (Error = " + e.getMessage() + ")");
    }
  }  
  
  /**
   * Fills ConstCache from rtcconst.ini in MainFrm.RealPath. It does so only when the cache is
   * empty and no file has been loaded yet.
   */
  public void LoadRTCConst() {
    if (ConstCache.size() > 0 || ConstLoaded) return;
    try {
      if(!new File(MainFrm.RealPath + "/rtcconst.ini").exists())
        return;
      
      BufferedReader br = new BufferedReader(new FileReader(MainFrm.RealPath + "/rtcconst.ini"));
      
      String line;
      PVLItem pvl;
      
      while(br.ready()) {
        line = br.readLine();

        // Lines shorter than a 36-character GUID, and lines starting with '/', are skipped.
        if(line.length() < 36 || line.charAt(0) == '/') 
          continue;
        
        pvl = new PVLItem();
        // The first 36 characters are the key. Character 36 is a separator, and the value starts
        // at 37. For example, a GUID, one separator and "abc" gives value "abc". A line of 36 or
        // 37 characters gives an empty value.
        pvl.iGuid = line.substring(0, 36);
        if(line.length() > 37)
          pvl.Value = new IDVariant(line.substring(37));
        else
          pvl.Value = new IDVariant();
        
        ConstCache.put(pvl.iGuid.toUpperCase(), pvl);
        
        // Set for each accepted line, so a file with only comments or short lines leaves
        // ConstLoaded false.
        ConstLoaded = true;
      }
      
      br.close();

      if(ConstLoaded)
        MainFrm.DTTObj.AddMsg(3, "", 100, "RTCEngine.LoadRTCConst", "RTC Constants loaded from " + MainFrm.RealPath + "/rtcconst.ini");
    } catch (IOException e) {
    }
  }
  
  /**
   * Copies every constant whose parent equals ConstGuid onto MainFrm parameters or flags, chosen
   * by constant name. Names not listed in the switch are ignored.
   */
  public void ConfigureParameters(String ConstGuid) {
    com.melretor.is.PVLItem     pvl;
    
    // Runs when the engine is enabled or when constants were loaded from rtcconst.ini.
    if (!Enabled && !ConstLoaded) return;
    
    Iterator it = ConstCache.values().iterator();
    while (it.hasNext()) {
      pvl = (com.melretor.is.PVLItem)it.next();
      
      // Calls equals on pvl.Parent, so every cached constant reached here must have a non-null
      // Parent.
      if (!pvl.Parent.equals(ConstGuid)) continue;
      
      // Matching is by exact, case-sensitive name. Most boolean settings are true only for the
      // exact value "YES".
      switch(pvl.Name)
      {
      case "HtmlConstraints":
          // Any value other than "NONE" sets 1.
          MainFrm.ParamsObj().HtmlConstraints = (pvl.Value.stringValue().equals("NONE") ? 0 : 1);
          break;
      case "ChangeRowDelay":
          MainFrm.ParamsObj().ChangeRowDelay = pvl.Value.intValue();
          break;
      case "_ICD_ActImgWidth":
          MainFrm.ParamsObj().ActImgWidth = pvl.Value.intValue();
          break;
      case "_ICD_DefaultDateMask":
          MainFrm.ParamsObj().DefaultDateMask = pvl.Value.stringValue();
          break;
      case "_ICD_DefaultFloatMask":
          MainFrm.ParamsObj().DefaultFloatMask = pvl.Value.stringValue();
          break;
      case "_ICD_DefaultCurrencyMask":
          MainFrm.ParamsObj().DefaultCurrencyMask = pvl.Value.stringValue();
          break;
      case "_ICD_DefaultTimeMask":
          MainFrm.ParamsObj().DefaultTimeMask = pvl.Value.stringValue();
          break;
      case "SelectAllOnlyVisible":
          MainFrm.ParamsObj().SelectAllOnlyVisible = pvl.Value.stringValue().equals("YES");
          break;
      case "PanelsSortAlways":
          // Panel flags are only ever added here: a value other than "YES" leaves bits set earlier
          // unchanged.
          if(pvl.Value.stringValue().equals("YES"))
            MainFrm.GlbPanelFlags |= 0x1000;
          break;
      case "AutoSaveType":
          MainFrm.ParamsObj().AutoSaveType = pvl.Value.stringValue();
          break;
      case "CompletePanelBorders":
          MainFrm.ParamsObj().CompletePanelBorders = pvl.Value.stringValue().equals("YES");
          break;
      case "ToolbarPosition":
          if(pvl.Value.stringValue().equals("NONE"))
            MainFrm.ParamsObj().ToolbarPosition = 0;
          if(pvl.Value.stringValue().equals("LEFT"))
            MainFrm.ParamsObj().ToolbarPosition = 1;
          if(pvl.Value.stringValue().equals("RIGHT"))
            MainFrm.ParamsObj().ToolbarPosition = 2;
          if(pvl.Value.stringValue().equals("DISTRIBUTED"))
            MainFrm.ParamsObj().ToolbarPosition = 3;
          break;
      case "GlobalToolbarPosition":
          if(pvl.Value.stringValue().equals("INSIDE"))
            MainFrm.ParamsObj().GlobalToolbarPosition = 1;
          if(pvl.Value.stringValue().equals("UNDER"))
            MainFrm.ParamsObj().GlobalToolbarPosition = 2;
          break;
      case "BorderType":
          // The theme sets the default first: "seattle" gives 3, anything else gives 2. NONE,
          // THICK and THIN then override it with 1, 3 and 2.
          MainFrm.ParamsObj().BorderType = (MainFrm.ParamsObj().Theme.equals("seattle") ? 3 : 2);
          if(pvl.Value.stringValue().equals("NONE"))
            MainFrm.ParamsObj().BorderType = 1;
          if(pvl.Value.stringValue().equals("THICK"))
            MainFrm.ParamsObj().BorderType = 3;
          if(pvl.Value.stringValue().equals("THIN"))
            MainFrm.ParamsObj().BorderType = 2;
          break;
      case "TooltipErrorMode":
          MainFrm.ParamsObj().TooltipErrorMode = pvl.Value.intValue();
          break;
      case "PanelsLikeMode":
          // Values other than STARTSWITH and CONTAINS leave PanelsLikeMode unchanged.
          if(pvl.Value.stringValue().equals("STARTSWITH"))
            MainFrm.ParamsObj().PanelsLikeMode = Glb.PAN_LIKESTARTS;
          else if(pvl.Value.stringValue().equals("CONTAINS"))
            MainFrm.ParamsObj().PanelsLikeMode = Glb.PAN_LIKECONTAINS;
          break;
      case "PanelsLikeSearch":
          MainFrm.ParamsObj().PanelsLikeSearch = pvl.Value.stringValue().equals("YES");
          break;
      case "QBETrueLessThan":
          MainFrm.ParamsObj().QBETrueLessThan = pvl.Value.stringValue().equals("YES");
          break;
      case "PanelRefreshOnSort":
          MainFrm.ParamsObj().PanelRefreshOnSort = pvl.Value.stringValue().equals("YES");
          break;
      case "InfoMessages":
          MainFrm.ParamsObj().InfoMessages = pvl.Value.stringValue().equals("YES");
          break;
      case "PanelNewInsertMode":
          if(pvl.Value.stringValue().equals("YES"))
            MainFrm.GlbPanelFlags |= 0x200;
          break;
      case "PanelQBEEmpty":
          MainFrm.ParamsObj().PanelQBEEmpty = pvl.Value.stringValue().equals("YES");
          break;
      case "PanelConfirmDelete":
          MainFrm.ParamsObj().PanelConfirmDelete = pvl.Value.stringValue().equals("YES");
          break;
      case "LKEDOAllProperties":
          MainFrm.ParamsObj().LKEDOAllProperties = pvl.Value.stringValue().equals("YES");
          break;
      case "NativeBlob":
          MainFrm.ParamsObj().NativeBlob = pvl.Value.stringValue().equals("YES");
          break;
      case "MultiSelectionComboBox":
          MainFrm.ParamsObj().MultiSelectionComboBox = pvl.Value.stringValue().equals("YES");
          break;
      case "PanelFreezeWhenHidden":
          if(pvl.Value.stringValue().equals("YES"))
            MainFrm.GlbPanelFlags |= 0x100;
          break;
      case "PanelIsLockable":
          MainFrm.ParamsObj().PanelIsLockable = pvl.Value.stringValue().equals("YES");
          break;
      case "PullToRefresh":
          MainFrm.ParamsObj().PullToRefresh = pvl.Value.stringValue().equals("YES");
          break;
      case "PanelEnableInsertWhenLocked":
          MainFrm.ParamsObj().PanelEnableInsertWhenLocked = pvl.Value.stringValue().equals("YES");
          break;
      case "PanelsUseTab":
        if(pvl.Value.stringValue().equals("YES"))
          MainFrm.GlbPanelFlags |= 0x4000;
        break;
      case "TruePopup":
          MainFrm.ParamsObj().TruePopup = pvl.Value.stringValue().equals("YES");
          break;
      case "EnableFrameResize":
          MainFrm.ParamsObj().EnableFrameResize = pvl.Value.stringValue().equals("YES");
          break;
      // Matched only so that it falls into no other case. It changes nothing.
      case "_ICD_MAINCAPTION":
          break;
      case "_ICD_ACCENT_COLOR":
        // Parses the value as hexadecimal text. A value that does not parse is ignored and the
        // colour keeps its previous value.
        try {
          MainFrm.iAccentColor = Integer.parseInt(pvl.Value.stringValue(), 16);
          // Swaps the first and third bytes. For example, 0xFF8000 becomes 0x0080FF, because 0xFF
          // moves down, 0x80 stays in the middle, and 0x00 moves to the top.
          MainFrm.iAccentColor = ((MainFrm.iAccentColor & 0xFF0000) >> 16) + (MainFrm.iAccentColor & 0xFF00) + ((MainFrm.iAccentColor & 0xFF) << 16);
        }
        catch(Exception ex) {}
          break;
      case "_ICD_DANGER_COLOR":
        try {
          MainFrm.iDangerColor = Integer.parseInt(pvl.Value.stringValue(), 16);
          MainFrm.iDangerColor = ((MainFrm.iDangerColor & 0xFF0000) >> 16) + (MainFrm.iDangerColor & 0xFF00) + ((MainFrm.iDangerColor & 0xFF) << 16);
        }
        catch(Exception ex) {}
          break;
      case "_ICD_LIGHT_COLOR":
        try {
          MainFrm.iLightColor = Integer.parseInt(pvl.Value.stringValue(), 16);
          MainFrm.iLightColor = ((MainFrm.iLightColor & 0xFF0000) >> 16) + (MainFrm.iLightColor & 0xFF00) + ((MainFrm.iLightColor & 0xFF) << 16);
        }
        catch(Exception ex) {}
          break;
      case "_ICD_DARK_COLOR":
        try {
          MainFrm.iDarkColor = Integer.parseInt(pvl.Value.stringValue(), 16);
          MainFrm.iDarkColor = ((MainFrm.iDarkColor & 0xFF0000) >> 16) + (MainFrm.iDarkColor & 0xFF00) + ((MainFrm.iDarkColor & 0xFF) << 16);
        }
        catch(Exception ex) {}
          break;
      case "_ICD_BRIGHT_COLOR":
        try {
          MainFrm.iBrightColor = Integer.parseInt(pvl.Value.stringValue(), 16);
          MainFrm.iBrightColor = ((MainFrm.iBrightColor & 0xFF0000) >> 16) + (MainFrm.iBrightColor & 0xFF00) + ((MainFrm.iBrightColor & 0xFF) << 16);
        }
        catch(Exception ex) {}
          break;
      case "_ICD_SECONDARY_COLOR":
        try {
          MainFrm.iSecondaryColor = Integer.parseInt(pvl.Value.stringValue(), 16);
          MainFrm.iSecondaryColor = ((MainFrm.iSecondaryColor & 0xFF0000) >> 16) + (MainFrm.iSecondaryColor & 0xFF00) + ((MainFrm.iSecondaryColor & 0xFF) << 16);
        }
        catch(Exception ex) {}
          break;
      case "_ICD_VIBRANT_COLOR":
        try {
          MainFrm.iVibrantColor = Integer.parseInt(pvl.Value.stringValue(), 16);
          MainFrm.iVibrantColor = ((MainFrm.iVibrantColor & 0xFF0000) >> 16) + (MainFrm.iVibrantColor & 0xFF00) + ((MainFrm.iVibrantColor & 0xFF) << 16);
        }
        catch(Exception ex) {}
          break;
      case "_ICD_PanelExtendedCommandMask":
          MainFrm.ParamsObj().PanelExtendedCommandMask = pvl.Value.intValue();
          break;
      case "_ICD_PanelCommandMask":
          MainFrm.ParamsObj().PanelCommandMask = pvl.Value.intValue();
          break;
      case "PanelHighlightDelete":
          MainFrm.ParamsObj().PanelHighlightDelete = pvl.Value.stringValue().equals("YES");
          break;
      case "EnablePanelMultiSelection":
          MainFrm.ParamsObj().EnablePanelMultiSelection = pvl.Value.stringValue().equals("YES");
          break;
      case "ActivePanelMultiSelection":
          MainFrm.ParamsObj().ActivePanelMultiSelection = pvl.Value.stringValue().equals("YES");
          break;
      case "ShowPanelMultiSelection":
          MainFrm.ParamsObj().ShowPanelMultiSelection = pvl.Value.stringValue().equals("YES");
          break;
      case "_ICD_PanelEditInsertErrorMode":
          MainFrm.ParamsObj().EditInsErrorMode = pvl.Value.intValue();
          break;
      case "_ICD_PanelEditUpdateErrorMode":
          MainFrm.ParamsObj().EditUpdErrorMode = pvl.Value.intValue();
          break;
      case "_ICD_PanelFinalInsertErrorMode":
          MainFrm.ParamsObj().FinalInsErrorMode = pvl.Value.intValue();
          break;
      case "_ICD_PanelFinalUpdateErrorMode":
          MainFrm.ParamsObj().FinalUpdErrorMode = pvl.Value.intValue();
          break;
      case "UseIDTag":
          MainFrm.ParamsObj().UseIDTag = pvl.Value.stringValue().equals("YES");
          break;
      case "RightAlignedIcons":
          MainFrm.ParamsObj().RightAlignedIcons = pvl.Value.stringValue().equals("YES");
          break;
      case "SmartLookupIcon":
          MainFrm.ParamsObj().SmartLookupIcon = pvl.Value.stringValue();
          break;
      case "ShowDisabledIcons":
          MainFrm.ParamsObj().ShowDisabledIcons = pvl.Value.stringValue().equals("YES");
          break;
      case "ShowDisabledFieldActivator":
          MainFrm.ParamsObj().ShowDisabledFieldActivator = pvl.Value.stringValue().equals("YES");
          break;
      case "UseDoubleClick":
          MainFrm.ParamsObj().UseDoubleClick = pvl.Value.stringValue().equals("YES");
          break;
      case "TooltipOnEachRow":
          MainFrm.ParamsObj().TooltipOnEachRow = pvl.Value.stringValue().equals("YES");
          break;
      case "AllowMasterPanelNav":
          MainFrm.ParamsObj().AllowMasterPanelNav = pvl.Value.stringValue().equals("YES");
          break;
      case "ConvertNullToValue":
          // Sets a static flag on IDVariant, so it affects every IDVariant in the JVM, not only
          // this application.
          com.melretor.IDVariant.ConvertNullToValue = pvl.Value.stringValue().equals("YES");
          break;
      case "UseFastRowSelector":
          MainFrm.ParamsObj().UseFastRowSelector = pvl.Value.stringValue().equals("YES");
          break;
      case "UseRD3":
          // Applied only when MainFrm.SessionName is empty.
          if(MainFrm.SessionName.length() == 0)
            MainFrm.ParamsObj().UseRD3 = pvl.Value.stringValue().equals("YES");
          break;
      case "UseRD":
          MainFrm.ParamsObj().UseRD = pvl.Value.stringValue().equals("YES");
          break;
      case "UseCollapsableFrames":
          MainFrm.ParamsObj().UseCollapsableFrames = pvl.Value.stringValue().equals("YES");
          break;
      case "UseCollapsableGroups":
          MainFrm.ParamsObj().UseCollapsableGroups = pvl.Value.stringValue().equals("YES");
          break;
      case "LoadingPolicy":
          // MANUAL, AUTO and CONTINUOUS map to 0, 1 and 2. Any other value leaves the policy
          // unchanged.
          if(pvl.Value.stringValue().equals("MANUAL"))
            MainFrm.ParamsObj().LoadingPolicy = 0;
          if(pvl.Value.stringValue().equals("AUTO"))
            MainFrm.ParamsObj().LoadingPolicy = 1;
          if(pvl.Value.stringValue().equals("CONTINUOUS"))
            MainFrm.ParamsObj().LoadingPolicy = 2;
          break;
      case "UseHTML5Upload":
          MainFrm.ParamsObj().UseHTML5Upload = pvl.Value.stringValue().equals("YES");
          break;
      case "UseZones":
          MainFrm.ParamsObj().UseZones = pvl.Value.stringValue().equals("YES");
          break;
      case "UseFK":
          MainFrm.ParamsObj().UseFK = pvl.Value.stringValue().equals("YES");
          break;
      case "_ICD_WELCOME_URL":
          MainFrm.set_WelcomeUrl(pvl.Value.stringValue());
          break;
      case "UseDecimalDot":
          MainFrm.ParamsObj().UseDecimalDot = pvl.Value.stringValue().equals("YES");
          break;
      case "_ICD_LOGOFF_URL":
          MainFrm.set_LogoffURL(pvl.Value.stringValue());
          break;
      case "EnterChangeFocus":
          MainFrm.ParamsObj().EnterChangeFocus = pvl.Value.stringValue().equals("YES");
          break;
      case "_ICD_UseSmallIcon":
          MainFrm.ParamsObj().UseSmallIcon = pvl.Value.stringValue().equals("YES");
          break;
      case "_ICD_HELPFEATURES":
          MainFrm.ParamsObj().HelpFeatures = pvl.Value.stringValue();
          break;
      case "ShowRD":
          MainFrm.ParamsObj().ShowRD = pvl.Value.stringValue().equals("YES");
          break;
      case "_ICD_AutoDynRows":
          MainFrm.ParamsObj().AutoDynRows = pvl.Value.intValue();
          break;
      case "ShowFieldImageInValue":
          MainFrm.ParamsObj().ShowFieldImageInValue = pvl.Value.stringValue().equals("YES");
          break;
      case "UseClientMask":
          MainFrm.ParamsObj().UseClientMask = pvl.Value.stringValue().equals("YES");
          break;
      case "EnableGFX":
          MainFrm.ParamsObj().EnableGFX = pvl.Value.stringValue().equals("YES");
          break;
      case "EnableRichTooltip":
          MainFrm.ParamsObj().EnableRichTooltip = pvl.Value.stringValue().equals("YES");
          break;
      case "EnableSound":
          MainFrm.ParamsObj().EnableSound = pvl.Value.stringValue().equals("YES");
          break;
      case "EnableVoice":
          MainFrm.ParamsObj().EnableVoice = pvl.Value.stringValue().equals("YES");
          break;
      case "UseIDEditor":
          MainFrm.ParamsObj().UseIDEditor = pvl.Value.stringValue().equals("YES");
          break;
      }
    }
    
    // Runs after the loop, so the date and time masks set above take effect in the IDVariant
    // defaults.
    IDVariant.InitDefaultMasks(MainFrm.ParamsObj().DefaultDateMask, MainFrm.ParamsObj().DefaultTimeMask);
  }
  
  /**
   * A non-empty FormGuid drops only that form's cached data. An empty one discards all RTC state
   * and reconfigures the whole application.
   */
  public void ResetData(String FormGuid) {
    
    AttData = null;
    
    // Removal goes through the iterator, so the list is not changed behind the loop. Later
    // selections of this form load it again from the database.
    if (FormGuid.length() > 0) {
      ListIterator it = DataCache.listIterator(0);
      int idx = -1;
      while (it.hasNext()) {
        RTCData data = (RTCData)it.next();
        idx += 1;
        if (FormGuid.equals(data.iGuid)) {
          it.remove();
          break;
        }
      }
    }
    else {
      // Full reload: clearing AlreadyInit lets ConfigureMain run again. ConfigureRoles must come
      // after it, because ConfigureRoles requires AlreadyInit to be set again.
      MainFrm.DTTObj.AddMsg(3, FormGuid, 143,"RTCEngine.ResetData","RTC: re-reading all RTC data");
      DataCache.clear();
      AlreadyInit = false;
      ValueListCache.clear();
      MainFrm.QwlRoles.clear();
      // ConfigureConstants rebuilds ConstCache on this call, and ValueListCache has just been
      // cleared, so the value lists are rebuilt from scratch.
      ConfigureMain();
      ConfigureRoles();
      MainFrm.RTCReset();
    }
  }
  
  /**
   * Loads the rows of one RTC table for the where-clause tokens produced by GetWhereClause, using
   * the SQL form DBClass selects. Returns a rowset positioned on its first row, or null after
   * logging an SQL error.
   */
  IDCachedRowSet LoadRS (String TableName, String WhereClause) {
    IDCachedRowSet r;
    CallableStatement call = null;
    String    SQL = "";
    
    try
    {
      // Classes 3590, 12288 and 32768 call a stored procedure with bound parameters; 16384 selects
      // from a table function; 65536 builds a plain select; any other class runs an execute
      // statement with the tokens inline.
      switch(DBClass) 
      {
      case 3590:
      case 12288:
      case 32768:
          // With 12288, if the driver's class name contains ".odbc.", a plain CALL is used with
          // the tokens inlined instead of bound parameters.
          if(DBClass == 12288 && DB.getConnection().getClass().getName().indexOf(".odbc.") != -1) {
            SQL = "CALL RTCP_" + TableName + "(" + WhereClause + ")";
            r = DB.OpenRS(SQL);

            if(!r.EOF())
              r.MoveFirst();
            return r;
          }
          
          // Class 3590 needs a fifth placeholder for the output cursor. The other two procedure
          // classes take only the four where-clause values.
          if(DBClass == 3590)
            SQL = "{call RTCP_" + TableName + " (?, ?, ?, ?, ?)}";
          else if(DBClass == 32768 || DBClass  == 12288)
            SQL = "{call RTCP_" + TableName + " (?, ?, ?, ?)}";
          
          call = DB.getConnection().prepareCall(SQL);
          if(DBClass == 3590)
            call.registerOutParameter(5, -10); // cursor returned as output parameter
          
          // Splits the comma-joined where clause back into language, user, group and object GUID,
          // then binds them by position.
          StringTokenizer tokenizer;
          tokenizer = new StringTokenizer();
          tokenizer.setString(new IDVariant(WhereClause), new IDVariant(","));
          int index = 0;
          while(tokenizer.hasNext()) {
            IDVariant value = (IDVariant)tokenizer.next();
            String param = value.stringValue();
            // On Unicode connections the N prefix of a national literal is dropped, leaving a
            // plain quoted string.
            if(DB.Unicode && param.startsWith("N'"))
              param = param.substring(1);
            // Strips the surrounding quotes that CSql added to character values, so the bound
            // string carries only the text.
            if(param.charAt(0) == '\'')
              param = param.substring(1, param.length() - 1);
            
            // Position 0 is the language (string), 1 and 2 are user and group (int from the
            // IDVariant), and 3 is the object GUID.
            switch(index)
            {
            case 0:
                call.setString(index + 1, param);
                break;
            case 1:
                call.setInt(index + 1, value.intValue());
                break;
            case 2:
                call.setInt(index + 1, value.intValue());
                break;
            case 3:
                // The literal NULL from GetWhereClause becomes a SQL NULL of type VARCHAR,
                // not the text "NULL".
                if(param.equals("NULL"))
                  call.setNull(index + 1, java.sql.Types.VARCHAR);
                else
                  call.setString(index + 1, param);
                break;
            }
            index++;
          }
            
          // For 3590 the rows come from the cursor in output parameter 5. The other classes run
          // executeQuery on the call.
          call.execute();
            
          ResultSet rs = null;
          if(DBClass == 3590)
            rs = (ResultSet)call.getObject(5);
          else if(DBClass == 32768 || DBClass == 12288)
            rs = call.executeQuery();
          // The rows are copied into a cached rowset, so the JDBC result set and call can be
          // closed before returning.
          r = new IDCachedRowSet();
          r.populate(rs);

          if(!r.EOF())
            r.MoveFirst();

          rs.close();
          call.close();
          break;
      // The where-clause tokens are inlined unchanged as the function's arguments.
      case 16384:
          SQL = "select * from RTCP_" + TableName + "(" + WhereClause + ")";
          r = DB.OpenRS(SQL);
          
          if(!r.EOF()) r.MoveFirst();
          
          break;
      // No procedures here: the four tokens are turned into a where clause on RTCP_ rows. Empty
      // tokens become NULL.
      case 65536:
          StringTokenizer st;
            
          st = new StringTokenizer();
          st.setString(new IDVariant(WhereClause), new IDVariant(","));
          IDVariant v_LANG = (IDVariant)st.next();
          IDVariant v_USER = (IDVariant)st.next();
          IDVariant v_GROUP = (IDVariant)st.next();
          IDVariant v_FORM = (IDVariant)st.next();
          
          String p_LANG = v_LANG.stringValue().length() !=0 ? v_LANG.stringValue() : "NULL";
          String p_USER = v_USER.stringValue().length() !=0 ? v_USER.stringValue() : "NULL";
          String p_GROUP = v_GROUP.stringValue().length() !=0 ? v_GROUP.stringValue() : "NULL";
          String p_FORM = v_FORM.stringValue().length() !=0 ? v_FORM.stringValue() : "NULL";
          
          StringBuffer    wc = new StringBuffer();
              

          // Each filter also accepts the shared value: user or group 0 or NULL, and language '.'
          // or NULL.
          wc.append("where (RTC_User     = " + p_USER + " or RTC_User     = 0   or RTC_User     is NULL) ");
          wc.append("and   (RTC_Group    = " + p_GROUP + " or RTC_Group    = 0   or RTC_Group    is NULL) ");
          wc.append("and   (RTC_Language = " + p_LANG + " or RTC_Language = '.' or RTC_Language is NULL) ");
          // Only Constants also accept rows with a NULL form. A NULL form token matches every row
          // for every table.
          if(TableName.equals("Constants"))
            wc.append("and (RTC_Form = " + p_FORM + " or " + p_FORM + " is NULL or RTC_Form is NULL) ");
          else
            wc.append("and (RTC_Form = " + p_FORM + " or " + p_FORM + " is NULL) ");

          SQL = "select * from RTCP_" + TableName + " " + wc;
          // Sorting by parent and sequence keeps value-list items together, as ConfigureConstants
          // requires. ErrorMessages rows are left unsorted.
          if(TableName.equals("ErrorMessages") == false)
            SQL += " order by RTC_Parent, RTC_Sequence";
          r = DB.OpenRS(SQL);
          if(!r.EOF()) r.MoveFirst();
          
          break;
          
        default:
          SQL = "execute RTCP_" + TableName + " " + WhereClause;
          r = DB.OpenRS(SQL);
          
          if(!r.EOF()) r.MoveFirst();
          
      }
    } catch (SQLException e)
    {
      MainFrm.DTTObj.AddMsg(1, "", 122, "RTCEngine.LoadRS", "RTC: Error while loading data for " + TableName + " (Error = " + e.getMessage() + ")");
      MainFrm.DTTObj.AddMsgToken("", "SQL", new IDVariant(SQL));
      // Closing the statement closes its result set too.
      try { if(call != null) call.close(); } catch (SQLException ce) { }
      // Callers dereference the result inside their own try blocks, so a null here becomes an
      // exception that they log under their own message.
      return null;
    }
    
    return r;
  }

  /**
   * Both short overloads log when the object is missing. Only ConfigureCmdSets uses the quiet
   * form.
   */
  boolean SearchObject(IDCachedRowSet RS, String Guid) {
    return SearchObject(RS, Guid, null, true);
  }
  
  boolean SearchObject(IDCachedRowSet RS, String Guid, String Name) {
    return SearchObject(RS, Guid, Name, true);
  }
  
   /**
    * Finds the row whose RTC_Guid equals Guid and leaves the cursor on it, so the caller can read
    * its columns next. On a miss it returns false.
    */
   boolean SearchObject(IDCachedRowSet RS, String Guid, String Name, boolean flShowError) {
    int startRow;
    
    try {
      // The search starts at the current row and wraps around. Callers that walk objects in the
      // same order as the rows usually match on the first read.
      startRow = RS.getRow();
      
      while (!RS.EOF()) {
        if (RS.Get("RTC_Guid").stringValue().equals(Guid)) return true;
        RS.MoveNext();
      }
      // For example, with five rows, a start at row 4 and a match at row 2, the search reads rows
      // 4 and 5, then row 1, then row 2. On a miss the cursor ends back at the start row.
      RS.MoveFirst();
      while (RS.getRow() < startRow) {
        if (RS.Get("RTC_Guid").stringValue().equals(Guid)) { return true; }
        RS.MoveNext();
      }
      // A known GUID is reported at level 1. A null GUID is reported at level 2 under Name
      // instead.
      if (flShowError) {
        if (Guid != null) {
          MainFrm.DTTObj.AddMsg(1, Guid, 123, "RTCEngine.SearchObject", "RTC: Object " + Guid + " not found");
        }
        else MainFrm.DTTObj.AddMsg(2, Guid, 123, "RTCEngine.SearchObject", "RTC: Object " + Name + " not found");
      }
      
    } catch (Exception e) {
      MainFrm.DTTObj.AddMsg(1, Guid, 124, "RTCEngine.SearchObject", "RTC: Error while searching object " + (Guid != null ? Guid : Name) + " (Error = " + e.getMessage() + ")");
    }
    
    return false;
  }

 /**
  * Builds " lang,user,group,guid" from the current role's language, user ID and group, each
  * formatted for DB by IDL.CSql. LoadRS either inlines this string or splits it on commas.
  */
 private String GetWhereClause(String Guid) {
    StringBuffer    wc = new StringBuffer(" ");
    
    wc.append(IDL.CSql(new IDVariant(MainFrm.RolObj.glbLanguage), IDL.FMT_CHAR, DB) + ",");
    wc.append(IDL.CSql(new IDVariant(MainFrm.RolObj.glbUserID), IDL.FMT_NUM, DB) + ",");
    wc.append(IDL.CSql(new IDVariant(MainFrm.RolObj.glbGroup), IDL.FMT_NUM, DB) + ",");
    
    // An empty GUID yields the bare token NULL. LoadRS binds it as a SQL NULL or places it in the
    // SQL unchanged.
    if (Guid.length() == 0) {
      wc.append("NULL");
    }
    else {
      wc.append(IDL.CSql(new IDVariant(Guid), IDL.FMT_CHAR, DB));
    }
    
    return wc.toString();
  }

  /**
   * Returns null for a GUID that ConfigureConstants has not filled. The callers treat that as "no
   * list".
   */
  private LinkedList GetValueList(String ListGuid) { return ValueListCache.get(ListGuid); }

  /**
   * Hands the ErrorMessages rows to MainFrm.ErrObj, but only when at least one row exists.
   */
  public void ConfigureErrorMessages(String AppGuid) {
    IDCachedRowSet          RS;

    MainFrm.DTTObj.AddMsg(3, AppGuid, 144, "RTCEngine.ConfigureErrorMessages", "RTC: Configuring application error messages");

    try {
      RS = LoadRS("ErrorMessages",GetWhereClause(AppGuid));
      
      if (!RS.EOF())
        MainFrm.ErrObj.ConfigureErrorMessages(RS); 
      
    } catch (Exception e) {
      MainFrm.DTTObj.AddMsg(3, AppGuid, 145, "RTCEngine.ConfigureErrorMessages", "RTC: Error while configuring error messages (Error = " + e.getMessage() + ")");
    }                    
   }

   /**
    * Loads Roles and, only when that returns rows, RoleItems too, then passes both to
    * MainFrm.RolObj.
    */
   public void ConfigureRoles() {
    IDCachedRowSet            RS, RS2;
    
    // Does nothing before ConfigureMain has finished, so role setup depends on the application
    // data already being in place.
    if (!AlreadyInit) return;
    
    if (Enabled ) {
      MainFrm.DTTObj.AddMsg(3,"",146, "RTCEngine.ConfigureRoles", "RTC: Configuring application roles");
      
      try {
        RS = LoadRS("Roles",GetWhereClause(AppGuid));
        
        if (!RS.EOF()) {
          RS2 = LoadRS("RoleItems",GetWhereClause(AppGuid));
          
          MainFrm.RolObj.ConfigureRoles(RS, RS2);
        }
        
      } catch (Exception e) {
        MainFrm.DTTObj.AddMsg(3, "", 147, "RTCEngine.ConfigureRoles", "RTC: Error while configuring roles (Error = " + e.getMessage() + ")");
      }
    }
  }
   
   /**
    * The four RTCLabelFields methods name the columns holding a table's translatable texts. The
    * first two always return a column; the last two return "" when the table has no third or
    * fourth text.
    */
   private String RTCLabelFields1(String RTCTbl) {
     if (RTCTbl .equals("ErrorMessages")) return "RTC_Header"; 
     if (RTCTbl .equals("RptSpans"))      return "RTC_SpanValue";
     return "RTC_Name";
   }
   
   private String RTCLabelFields2 (String RTCTbl) {
     if (RTCTbl .equals("RptSpans"))      return "RTC_SpanTooltip";
     return "RTC_Description";
   }
   
   private String RTCLabelFields3 (String RTCTbl) {
     if (RTCTbl .equals("PanelFields")) return "RTC_ListHeader";
     if (RTCTbl .equals("Commands"))    return "RTC_ToolName";
     if (RTCTbl .equals("Constants"))   return "RTC_Value";
     if (RTCTbl .equals("ErrorMessages")) return "RTC_Effect";
     return "";
   }
   private String RTCLabelFields4 (String RTCTbl) {
     if (RTCTbl .equals("PanelFields")) return "RTC_FormHeader";
     if (RTCTbl .equals("ErrorMessages")) return "RTC_Actions";
     return "";
   }



   /**
    * Wraps a column so NULL compares equal to a fixed value: '' for classes 65, 408 and 65536, and
    * '.' for 3590.
    */
   private String GetNvl (String column) {
     String nvl = "";
     if (DBClass==65) nvl = "iif(" + column + " is null, '', " + column + ")";
     if (DBClass==408   ) nvl = "isnull("+ column + ",'')";
     if (DBClass==3590   ) nvl ="nvl("  + column + ",'.')";
     if (DBClass==65536  ) nvl = "ifnull(" + column + ",'')";
     return nvl;
   }

   /**
    * Builds the query listing labels to translate from FromLang to ToLang for one table. Each row
    * carries the source texts, the base originals, and (for DBClass other than 65) any current
    * ToLang texts.
    */
   private String SqlRTCLabels (String FromLang, String ToLang, String LMask, String RTCTbl, boolean flAll) {
     StringBuffer    SQL = new StringBuffer();
     String l1 = RTCLabelFields1(RTCTbl);
     String l2 = RTCLabelFields2(RTCTbl);
     String l3 = RTCLabelFields3(RTCTbl);
     String l4 = RTCLabelFields4(RTCTbl);
     // With FromLang "." the source texts are the base texts in A. Otherwise they come from B, the
     // FromLang rows in RTCU_.
     String al = (FromLang.equals(".")?"A":"B");
     String Key = "where";
  
     SQL.append("select distinct ");
     SQL.append("  "+ al +"." + l1 + " as LABEL, ");
     SQL.append("  "+ al +"." + l1 + " as NAME, ");
     SQL.append("  "+ al +"." + l2 + " as DESCRIPTION, ");
     SQL.append("  A." + l1 + " as NAMEORG, ");
     SQL.append("  A." + l2 + " as DESCRIPTIONORG ");
     if (l3.length() > 0) {
       SQL.append(",  "+ al +"." + l3 + " as L3, ");
       SQL.append("  A." + l3 + " as L3ORG ");
     }
     if (l4.length() > 0) {
       SQL.append(",  "+ al +"." + l4 + " as L4, ");
       SQL.append("  A." + l4 + " as L4ORG ");
     }
     // D is the existing ToLang row. Its columns are left out for class 65, where the join to D is
     // also skipped.
     if (DBClass!=65 ) {
       SQL.append(",  D." + l1 + " as TONAME ");
       SQL.append(",  D." + l2 + " as TODESCR ");
       if (l3.length() > 0) { SQL.append(",  D." + l3 + " as TOL3 "); }
       if (l4.length() > 0) { SQL.append(",  D." + l4 + " as TOL4 "); }
     }
     SQL.append("from ");
     // Class 3590 uses outer joins written with (+) in the where clause. Later conditions
     // therefore start with "and" instead of "where".
     if (DBClass==3590 ) {
       Key = "and  ";
       SQL.append(" RTC_" + RTCTbl + " A");
       if (! FromLang.equals(".") ) {
         SQL.append(", RTCU_" + RTCTbl + " B ");
       }
       SQL.append(", RTCU_" + RTCTbl + " D ");
       SQL.append("where (A.RTC_Guid = D.RTC_Guid(+)) ");
       SQL.append("and   (D.RTC_Group(+) = 0) ");
       SQL.append("and   (D.RTC_User(+) = 0) ");
       SQL.append("and   (D.RTC_Language(+) = " + IDL.CSql(new IDVariant(ToLang), IDL.FMT_CHAR, DB) + ") ");
       if (! FromLang.equals(".")) {
         SQL.append("and (A.RTC_Guid = B.RTC_Guid) ");
       }
     }
     else {
       // Other classes use explicit joins in parentheses. Class 65 closes the group without
       // joining D.
       SQL.append(" ((RTC_" + RTCTbl + " A ");
       if (! FromLang.equals(".")) {
         SQL.append("inner join RTCU_" + RTCTbl + " B on A.RTC_Guid = B.RTC_Guid) ");
       }
       if (DBClass==65 ) {
         SQL.append(") ");
       }
       else {
         SQL.append("left join RTCU_" + RTCTbl +
           " D on A.RTC_Guid = D.RTC_Guid and D.RTC_Group = 0 and D.RTC_User = 0 and D.RTC_Language = " +
           IDL.CSql(new IDVariant(ToLang), IDL.FMT_CHAR, DB)  + ") ");
      }
      if (FromLang.equals(".")) {
        SQL.append(") ");
      }
    }
    
    // The operator used to append '%' to the mask differs by class: "+" for 65 and 408, "||" for
    // 3590 and 65536.
    String Concat = "";
    if (DBClass==65)    Concat = "+";
    if (DBClass==408  ) Concat = "+";
    if (DBClass==3590 || DBClass==65536)  Concat = "||";
    
    // Class 3590 lower-cases both sides, so the match ignores case. For example, mask "Cust"
    // matches names starting with "cust" in any case. Other classes compare as stored.
    if (DBClass==3590 ) {
      SQL.append(Key + " (lower(" + al +"." + l1 + ") LIKE lower(" + IDL.CSql(new IDVariant(LMask), IDL.FMT_CHAR, DB) + ") " + Concat + " '%') ");
    }
    else {
      SQL.append(Key + " (" + al +"." + l1 + " LIKE " + IDL.CSql(new IDVariant(LMask), IDL.FMT_CHAR, DB) + " " + Concat + " '%') ");
    }
    
    if (!FromLang.equals(".")) {
      
      SQL.append("and   (B.RTC_Language = " + IDL.CSql(new IDVariant(FromLang), IDL.FMT_CHAR, DB) + ") ");
      SQL.append("and   (B.RTC_Group = 0) ");
      SQL.append("and   (B.RTC_User = 0) ");
      // A FromLang translation is used only if its _old columns still equal the current base
      // texts, i.e. it was made from the same source text. GetNvl lets NULL compare equal to NULL
      // for classes 65, 408, 3590 and 65536.
      SQL.append("and   (" + GetNvl("A." + l1) + " = " + GetNvl("B." + l1 + "_old") + ") ");
      SQL.append("and   (" + GetNvl("A." + l2) + " = " + GetNvl("B." + l2 + "_old") + ") ");
      if (l3.length() > 0) {SQL.append("and   (" + GetNvl("A." + l3) + " = "+ GetNvl("B." + l3 + "_old") + ") ");}
      if (l4.length() > 0) {SQL.append("and   (" + GetNvl("A." + l4) + " = "+ GetNvl("B." + l4 + "_old") + ") ");}
    }
    // Without flAll, labels that already have a ToLang translation made from the current base
    // texts are excluded, leaving only missing or outdated ones.
    if (!flAll) {
      SQL.append("and   (NOT (EXISTS ");
      SQL.append("( ");
      SQL.append("select ");
      SQL.append("  C.RTC_Guid ");
      SQL.append("from ");
      SQL.append("  RTCU_" + RTCTbl + " C ");
      SQL.append("where (C.RTC_Guid = A.RTC_Guid) ");
      SQL.append("and   (C.RTC_Language = " + IDL.CSql(new IDVariant(ToLang), IDL.FMT_CHAR, DB) + ") ");
      SQL.append("and   (C.RTC_Group = 0) ");
      SQL.append("and   (C.RTC_User = 0) ");
      SQL.append("and   (" + GetNvl("A." + l1) + " = " + GetNvl("C." + l1 + "_old") + ") ");
      SQL.append("and   (" + GetNvl("A." + l2) + " = " + GetNvl("C." + l2 + "_old") + ") ");
      if (l3.length() > 0) {SQL.append("and   (" + GetNvl("A." + l3) + " = " + GetNvl("C." + l3 + "_old") + ") ");}
      if (l4.length() > 0) {SQL.append("and   (" + GetNvl("A." + l4) + " = " + GetNvl("C." + l4 + "_old") + ") ");}
      SQL.append("))) ");
    }
    return SQL.toString();
  }


   /**
    * The fixed list of 16 tables that the label load, save, count and total methods walk, in this
    * order.
    */
   private void AddRTCTables(LinkedList c) {
    c.add("CmdSets");
    c.add("Commands");
    c.add("Indicators");
    c.add("Constants");
    c.add("ErrorMessages");
    c.add("Forms");
    c.add("Panels");
    c.add("PanelFields");
    c.add("PanelGroups");
    c.add("Books");
    c.add("RptSpans");
    c.add("Tabbeds");
    c.add("Graphs");
    c.add("ButtonBars");
    c.add("Trees");
    c.add("TreeItems");
   }


   /**
    * Appends one IMDB row to table IMDBTbl for each translatable label found in the 16 RTC tables.
    * Each row has FromLang in field 0, the selected texts in the following fields, and any current
    * ToLang texts in fields 10 to 13.
    */
   public void LoadRTCLabels(String FromLang, String ToLang, String LMask, int IMDBTbl, boolean flAll) {
     String    SQL;
     IDCachedRowSet   RS;
     LinkedList    c;
     ListIterator  it;
     String    v;

     try {
       // "." means no mask. The empty mask plus '%' then matches every label.
       if (LMask.equals(".")) {
         LMask = "";
       }

       c = new LinkedList();
       AddRTCTables(c);

       MainFrm.OpenConnection(DB);
       for (it=c.listIterator(0); it.hasNext();) {
         v = (String)it.next();
         SQL = SqlRTCLabels(FromLang, ToLang, LMask, v, flAll);
         RS = DB.OpenRS(SQL);
         if (!RS.EOF()) RS.MoveFirst();
         while (!RS.EOF()) {
           MainFrm.IwImdb.IMDB.TblAddNew(IMDBTbl, 0);
           MainFrm.IwImdb.IMDB.set_Value(IMDBTbl, 0, 0, new IDVariant(FromLang));

           // Fields are copied by their 1-based position in the result, except the four TO*
           // columns, which go to fixed fields 10 to 13. For example, LABEL in result column 1
           // goes to field 1.
           for (int i =1; i<= RS.GetNumFields(); i ++) {
            v = RS.GetName(i);
            if(v .equals("TONAME"))    { MainFrm.IwImdb.IMDB.set_Value(IMDBTbl, 10, 0, RS.Get(i) ); }
            else
            if(v .equals("TODESCR"))   { MainFrm.IwImdb.IMDB.set_Value(IMDBTbl, 11, 0, RS.Get(i) ); }
            else
            if(v .equals("TOL3"))      { MainFrm.IwImdb.IMDB.set_Value(IMDBTbl, 12, 0, RS.Get(i) );}
            else
            if(v .equals("TOL4"))      { MainFrm.IwImdb.IMDB.set_Value(IMDBTbl, 13, 0, RS.Get(i) )  ;}
            else { MainFrm.IwImdb.IMDB.set_Value(IMDBTbl, i, 0, RS.Get(i) ); }
          }
          RS.MoveNext();
        }
      }

    } catch (SQLException e) {
      MainFrm.DTTObj.AddException( "", "RTCEngine.LoadRTCLabels", "Exception while loading RTC Labels", e);
    }
  }

  /**
   * Builds the query that finds base rows whose texts equal the given originals. For each one it
   * returns the base GUID, the translation GUID and UCOUNT, the number of translation rows already
   * in ToLang.
   */
  private String SqlSaveRTCLabels(String ToLang, String NameOrg, String DescrOrg, String l3org, String l4org, String RTCTbl, boolean flOnlyName, boolean flOnlyDescr)
  {
    StringBuffer      SQL = new StringBuffer();
    String l1 = RTCLabelFields1(RTCTbl);
    String l2 = RTCLabelFields2(RTCTbl);
    String l3 = RTCLabelFields3(RTCTbl);
    String l4 = RTCLabelFields4(RTCTbl);
    String Key = "where";


    SQL.append("select ");
    SQL.append("  A.RTC_Guid as IGUID, ");
    SQL.append("  B.RTC_Guid as UGUID, ");
    // UCOUNT is 0 when no ToLang row exists, and SaveRTCLabels then inserts instead of updating.
    if (DBClass==65) {
      SQL.append("  sum(iif(B.RTC_Language = " + IDL.CSql(new IDVariant(ToLang), IDL.FMT_CHAR, DB) + ", 1, 0)) as UCOUNT ");
    }
    else {
      SQL.append("  sum(case when B.RTC_Language = " + IDL.CSql(new IDVariant(ToLang), IDL.FMT_CHAR, DB) + " then 1 else 0 end) as UCOUNT ");
    }
    
    SQL.append("from ");
    if (DBClass==3590 ) {
      SQL.append(" RTC_" + RTCTbl + " A, RTCU_" + RTCTbl + " B where (A.RTC_Guid = B.RTC_Guid(+)) ");
      Key = "and  ";
    }
    else {
      SQL.append("(RTC_" + RTCTbl + " A left join RTCU_" + RTCTbl + " B on (A.RTC_Guid = B.RTC_Guid)) ");
    }
    
    // flOnlyName matches on the name column alone and flOnlyDescr on the description alone. An
    // empty original also matches NULL.
    if (!flOnlyDescr) {
      SQL.append(Key + " (A." + l1 + " = "  + IDL.CSql(new IDVariant(NameOrg),  IDL.FMT_CHAR, DB));
      if(NameOrg.length() == 0) SQL.append(" or A." + l1 + " is null");
      SQL.append(") ");
      Key = "and  ";
    }
    if (!flOnlyName) {
      SQL.append(Key + "   (A." + l2 + " = "  + IDL.CSql(new IDVariant(DescrOrg), IDL.FMT_CHAR, DB));
      if(DescrOrg.length() == 0) SQL.append(" or A." + l2 + " is null");
      SQL.append(") ");
      Key = "and  ";
    }
    // The third and fourth texts are compared only when both flags are false, which is the
    // full-match pass.
    if (l3.length() > 0 && !flOnlyDescr && !flOnlyName) {
      SQL.append("and   (A." + l3 + " = " + IDL.CSql(new IDVariant(l3org),    IDL.FMT_CHAR, DB));
      if(l3org.length() == 0) SQL.append(" or A." + l3 + " is null");
      SQL.append(") ");
    }
    if (l4.length() > 0 && !flOnlyDescr && !flOnlyName) {
      SQL.append("and   (A." + l4 + " = " + IDL.CSql(new IDVariant(l4org),    IDL.FMT_CHAR, DB));
      if(l4org.length() == 0) SQL.append(" or A." + l4 + " is null");
      SQL.append(") ");
    }
    // NULL is accepted because the outer join yields NULL group and user for base rows that have
    // no translation.
    SQL.append("and   (B.RTC_Group = 0 OR B.RTC_Group is null) ");
    SQL.append("and   (B.RTC_User = 0 OR B.RTC_User is null) ");
    SQL.append("group by A.RTC_Guid, B.RTC_Guid ");
    return SQL.toString();
  }




  /**
   * Prepares cmd as an insert into RTCU_ for one table. Language, texts and _old originals are
   * bound now; the GUID is left empty for the caller to fill for each row.
   */
  private int SqlSaveRTCLabelsIns(String ToLang,
                        String NameOrg,
                        String DescrOrg,
                        String l3org,
                        String l4org,
                        String Name,
                        String Descr,
                        String l3,
                        String l4,
                        String RTCTbl,
                        com.melretor.IDPreparedStatement   cmd,
                        boolean flOnlyName,
                        boolean flOnlyDescr)
  {
    StringBuffer      SQL = new StringBuffer();
    String      l1 = RTCLabelFields1(RTCTbl);
    String      l2 = RTCLabelFields2(RTCTbl);
    String      l3b = RTCLabelFields3(RTCTbl);
    String      l4b = RTCLabelFields4(RTCTbl);
    int       nparam = 0;

    SQL.append("insert into RTCU_" + RTCTbl + " ");
    SQL.append("( ");
    SQL.append("  RTC_Guid, ");
    SQL.append("  RTC_Language, ");
    SQL.append("  RTC_Group, ");
    SQL.append("  RTC_User, ");
    if (!flOnlyDescr) {
      SQL.append("  " + l1 +  ", ");
      SQL.append("  " + l1 +  "_old, ");
    }
    if (!flOnlyName) {
      SQL.append("  " + l2 + ", ");
      SQL.append("  " + l2 + "_old ");
    }
    if (l3b.length() > 0 && !flOnlyDescr && !flOnlyName) {
      SQL.append(",  " + l3b + ", ");
      SQL.append("  " + l3b + "_old ");
    }
    if (l4b.length() > 0 && !flOnlyDescr && !flOnlyName) {
      SQL.append(",  " + l4b + ", ");
      SQL.append("  " + l4b + "_old ");
    }
    
    // In the name-only pass the name block ends with ", ". That trailing separator is cut before
    // the closing parenthesis.
    if (SQL.substring(SQL.length() - 2, SQL.length()).equals(", ")) {
      SQL.delete(SQL.length() - 2, SQL.length()); // remove trailing comma
    }
    
    SQL.append(") ");
    SQL.append("values ");
    SQL.append("( ");
    SQL.append("  ?, ");
    SQL.append("  ?, ");
    SQL.append("  0, ");
    SQL.append("  0, ");
    if (!flOnlyDescr) {
      SQL.append("  ?, ");
      SQL.append("  ?, ");
    }
    if (!flOnlyName) {
      SQL.append("  ?, ");
      SQL.append("  ? ");
    }
    if (l3b.length() > 0 && !flOnlyDescr && !flOnlyName) {
      SQL.append(",  ?, ");
      SQL.append("  ? ");
    }
    if (l4b.length() > 0 && !flOnlyDescr && !flOnlyName) {
      SQL.append(",  ?, ");
      SQL.append("  ? ");
    }
    
    if (SQL.substring(SQL.length() - 2, SQL.length()).equals(", ")) {
      SQL.delete(SQL.length() - 2, SQL.length()); // remove trailing comma
    }
    
    SQL.append(") ");

    cmd.SetCommand(SQL.toString());
    cmd.ClearParameters();
    
    // The GUID placeholder is added first, so it is parameter index 0. That is the value nparam
    // still holds when it is returned.
    cmd.AddParameter(new IDVariant());    // RTC_GUID
    cmd.AddParameter(new IDVariant(ToLang)); // TOLANG
    if (!flOnlyDescr) {
      cmd.AddParameter(new IDVariant(Name));    // RTC_NAME
      cmd.AddParameter(new IDVariant(NameOrg)); // RTC_NAME_OLD
    }
    if (!flOnlyName) {
      cmd.AddParameter(new IDVariant(Descr));    // RTC_DESCRIPTION
      cmd.AddParameter(new IDVariant(DescrOrg)); // RTC_DESCRIPTION_OLD
    }
    if (l3b.length() > 0 && !flOnlyDescr && !flOnlyName) {
      cmd.AddParameter(new IDVariant(l3));    // L3
      cmd.AddParameter(new IDVariant(l3org)); // L3_OLD
    }
    if (l4b.length() > 0 && !flOnlyDescr && !flOnlyName) {
      cmd.AddParameter(new IDVariant(l4));    // L4
      cmd.AddParameter(new IDVariant(l4org)); // L4_OLD
    }
    return nparam;
  }


  /**
   * Prepares cmd as an update of the shared ToLang row (group 0, user 0) with the chosen texts and
   * originals. Returns the index of the GUID parameter, which the caller fills for each row.
   */
  private int SqlSaveRTCLabelsUpd(String ToLang,
                        String NameOrg,
                        String DescrOrg,
                        String l3org,
                        String l4org,
                        String Name,
                        String Descr,
                        String l3,
                        String l4,
                        String RTCTbl,
                        com.melretor.IDPreparedStatement cmd,
                        boolean flOnlyName,
                        boolean flOnlyDescr)
  {
    StringBuffer    SQL = new StringBuffer();
    String      l1 = RTCLabelFields1(RTCTbl);
    String      l2 = RTCLabelFields2(RTCTbl);
    String      l3b = RTCLabelFields3(RTCTbl);
    String      l4b = RTCLabelFields4(RTCTbl);
    int       nparam=0;


    SQL.append("update RTCU_" + RTCTbl +" set ");
    if (!flOnlyDescr) {
      SQL.append("  " + l1 +  " = ?, ");
      SQL.append("  " + l1 +  "_old = ?, ");
    }
    if (!flOnlyName) {
      SQL.append("  " + l2 + " = ?, ");
      SQL.append("  " + l2 + "_old = ? ");
    }
    if (l3b.length() > 0 && !flOnlyDescr && !flOnlyName) {
      SQL.append(",  " + l3b + " = ?, ");
      SQL.append("  " + l3b + "_old = ? ");
    }
    if (l4b.length() > 0 && !flOnlyDescr && !flOnlyName) {
      SQL.append(",  " + l4b + " = ?, ");
      SQL.append("  " + l4b + "_old = ? ");
    }
    
    if (SQL.substring(SQL.length() - 2, SQL.length()).equals(", ")) {
      SQL.delete(SQL.length() - 2, SQL.length()); // remove trailing comma
    }
    
    SQL.append(" where (RTC_Guid = ?) ");
    SQL.append("and   (RTC_Language = ?) ");
    SQL.append("and   (RTC_Group = 0) ");
    SQL.append("and   (RTC_User = 0) ");

    cmd.SetCommand(SQL.toString());
    cmd.ClearParameters();
    if (!flOnlyDescr) {
      cmd.AddParameter(new IDVariant(Name));     // RTC_NAME
      cmd.AddParameter(new IDVariant(NameOrg)); // RTC_NAME_OLD
    }
    if (!flOnlyName) {
      cmd.AddParameter(new IDVariant(Descr));       // RTC_DESCRIPTION
      cmd.AddParameter(new IDVariant(DescrOrg));   // RTC_DESCRIPTION_OLD
    }
    if (l3b.length() > 0 && !flOnlyDescr && !flOnlyName) {
      cmd.AddParameter(new IDVariant(l3));       // L3
      cmd.AddParameter(new IDVariant(l3org));   // L3_OLD
    }
    if (l4b.length() > 0 && !flOnlyDescr && !flOnlyName) {
      cmd.AddParameter(new IDVariant(l4));       // L4
      cmd.AddParameter(new IDVariant(l4org));   // L4_OLD
    }
    // The GUID comes after all SET values. For example, in the name-only pass the parameters are
    // name, original, GUID, language, so nparam is 2.
    cmd.AddParameter(new IDVariant());    // RTC_GUID
    nparam = cmd.ParameterCount() -1;
    cmd.AddParameter(new IDVariant(ToLang)); // TOLANG

    return nparam;
  }


  /**
   * Stores a translation into ToLang for every base row of the 16 tables whose texts equal the
   * given originals, inserting or updating each matching row.
   */
  public void SaveRTCLabels(String ToLang,
              String NameOrg,
              String DescrOrg,
              String l3org,
              String l4org,
              String Name,
              String Descr,
              String l3,
              String l4)
  {
    LinkedList                    c;
  
    IDPreparedStatement     SQLIns = new IDPreparedStatement(true);
    IDPreparedStatement     SQLUpd = new IDPreparedStatement(true);

    try {
      c = new LinkedList();
      AddRTCTables(c);

      MainFrm.OpenConnection(DB);
      // Pass 1 matches all texts together, pass 2 the name alone and pass 3 the description alone.
      // A pass is skipped when its original text is empty.
      for (int j =1; j<4; j++) {
        if ((j == 2 && NameOrg.length() == 0) || (j == 3 && DescrOrg.length() == 0)) continue;
        for (ListIterator it=c.listIterator(0); it.hasNext();) {
          String SQL;
          int n,m;
          IDCachedRowSet RS;
          String v = (String)it.next();

          // Both statements are rebuilt for each table and pass, because column names and
          // parameter layouts differ between tables.
          SQL = SqlSaveRTCLabels(ToLang, NameOrg, DescrOrg, l3org, l4org, v, j==2, j==3);
          n = SqlSaveRTCLabelsIns(ToLang, NameOrg, DescrOrg, l3org, l4org, Name, Descr, l3, l4, v,  SQLIns, j==2, j==3);
          m = SqlSaveRTCLabelsUpd(ToLang, NameOrg, DescrOrg, l3org, l4org, Name, Descr, l3, l4, v,  SQLUpd, j==2, j==3);
      
          RS = DB.OpenRS(SQL);
                    
          if (!RS.EOF()) RS.MoveFirst();
          while (!RS.EOF()) {
            // Column 3 is UCOUNT and column 1 is the base GUID, which is bound into the prepared
            // insert or update before it runs.
            if (RS.Get(3).intValue()==0) { SQLIns.SetParameter(n, RS.Get(1)); DB.ExecuteIDPS(SQLIns, false);  }
            else                         { SQLUpd.SetParameter(m, RS.Get(1)); DB.ExecuteIDPS(SQLUpd, false); }
            RS.MoveNext();
          }
        }
      }

    } catch (SQLException e) {
      MainFrm.DTTObj.AddException( "", "RTCEngine.SaveRTCLabels", "Exception while saving RTC Labels", e);
    }
  }

   /**
    * Counts base rows for each translation language where the translation is missing or was made
    * from the current texts. Rows with no translation at all group under a NULL language.
    */
   private String SqlCountRTCLabels (String RTCTbl) {
     StringBuffer    SQL = new StringBuffer();
     String l1 = RTCLabelFields1(RTCTbl);
     String l2 = RTCLabelFields2(RTCTbl);
     String l3 = RTCLabelFields3(RTCTbl);
     String l4 = RTCLabelFields4(RTCTbl);

     SQL.append("select B.RTC_Language, count(*) ");
     SQL.append("from ");
     
     if (DBClass==3590 ) {
       SQL.append("RTC_" + RTCTbl + " A, RTCU_" + RTCTbl + " B where (A.RTC_Guid = B.RTC_Guid(+)) ");
       SQL.append("and   (" + GetNvl("A." + l1) + " = " + GetNvl("B." + l1 + "_old") + " or B." + l1 + "_old is null) ");
     }
     else {
       SQL.append("(RTC_" + RTCTbl + " A left join RTCU_" + RTCTbl + " B on (A.RTC_Guid = B.RTC_Guid)) ");
       SQL.append("where (" + GetNvl("A." + l1) + " = " + GetNvl("B." + l1 + "_old") + " or B." + l1 + "_old is null) ");
     }
     
     SQL.append("and   (" + GetNvl("A." + l2) + " = " + GetNvl("B." + l2 + "_old") + " or B." + l2 + "_old is null) ");
     if (l3.length() > 0)      {SQL.append("and   (" + GetNvl("A." + l3) + " = " + GetNvl("B." + l3 + "_old") + " or B." + l3 + "_old is null) ");}
     if (l4.length() > 0)  {SQL.append("and   (" + GetNvl("A." + l4) + " = " + GetNvl("B." + l4 + "_old") + " or B." + l4 + "_old is null) ");}
     SQL.append(" group by B.RTC_Language");
    
     return SQL.toString();
  }


  /**
   * Adds one IMDB row per language and table, with the language in field 0 and the count in field
   * 1.
   */
  public void CountRTCLabels (int IMDBTbl) {
     
    String    SQL;
    LinkedList     c;
    ListIterator it; 
    IDCachedRowSet   RS;
    String    v;
    
    try {
      c = new LinkedList();
      AddRTCTables(c);
      
      MainFrm.OpenConnection(DB);
      for (it=c.listIterator(0); it.hasNext(); ) {
        v = (String)it.next();
        SQL = SqlCountRTCLabels(v);
        RS = DB.OpenRS(SQL);
        if (!RS.EOF()) RS.MoveFirst();
        while (!RS.EOF()) {
          MainFrm.IwImdb.IMDB.TblAddNew(IMDBTbl, 0);
          for (int i =1; i<= RS.GetNumFields(); i ++) {
            MainFrm.IwImdb.IMDB.set_Value(IMDBTbl, i - 1, 0, RS.Get(i));
          }
          RS.MoveNext();
        }
      }
      
    } catch (SQLException e) {
      MainFrm.DTTObj.AddException( "", "RTCEngine.CountRTCLabels", "Exception while counting RTC Labels", e);
    }
  }


  /**
   * Sums the row counts of the 16 base RTC_ tables. If a table fails, the total gathered so far is
   * returned.
   */
  public int TotalRTCLabels() {
    String    SQL;
    LinkedList             
              c;
    ListIterator   it; 
    IDCachedRowSet RS;
    String    v;
    int total  = 0;
    
    try {
      c = new LinkedList();
      AddRTCTables(c);
      
      MainFrm.OpenConnection(DB);
      for (it=c.listIterator(0); it.hasNext(); ) {
        v = (String)it.next();
        SQL = "select count(*) from RTC_" + v;
        RS = DB.OpenRS(SQL);
        if (!RS.EOF()) RS.MoveFirst();
        if (!RS.EOF()) total += RS.Get(1).intValue();
      }
      
    } catch (SQLException e) {
      MainFrm.DTTObj.AddException( "", "RTCEngine.TotalRTCLabels", "Exception while computing RTC Label's total count", e);
    }
    
    return total;
  }

  /**
   * Selects the form's RTC data first, so that AttData is the cached or freshly loaded entry for
   * frm before its fields are reloaded.
   */
  protected void ReloadFields(WebForm frm) {
    SelectForm(frm.RTCGuid);
    AttData.ReloadFields(GetWhereClause(frm.RTCGuid));
  }

  public void Sync() {
  }

  /**
   * Returns a new empty IDVariant on every call.
   */
  public IDVariant GetTimestamp() {
    return new IDVariant();
  }

}
