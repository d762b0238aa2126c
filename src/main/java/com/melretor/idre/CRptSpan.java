/*
 * Holds one report span's design-time settings (static text, bound field index, formatting and
 * flag bits) and turns them into a runtime ARptSpan through GetARptSpan. That method copies the
 * formatting and then fills the text from the data source: blob fields (DataType 10) go through
 * GetWEBBlobContent, other fields with an index of 1 or more go through GetFieldValue, and
 * anything else keeps the static Text. Flag bits 0x10000000 and 0x20000000 are gated by RoleFlag
 * bits 2 and 1, both when flags are read and when they are written.
 */
package com.melretor.idre;

import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.ArrayList;

/**
  CRptSpan.
<hr>
*/
public final class CRptSpan implements Serializable
{
  int SpanID;
  CRptBox Parent;
  String Text;
  String ToolTip;  
  int FldIdx;
  int VisAttrIdx;
    
  int DataType;  
  int Scale;
  int MaxLen;
  private int Flags;
  int RoleFlag;
  int Stretch;
  int BackColor;
  int ForeColor;
  String FontMod;
  String Mask;
  String Watermark;
  String ClassName;
  // Aggregate of the field printed instead of its value (CDSEBase.GetAggrFunct type), -1 none
  int AggrFunct = -1;
  ArrayList ValueList = new ArrayList<>();
  
  /**
  Constructor.
  */
  public CRptSpan() 
  {
    SpanID=0;
    Parent=null;
    Text="";
    
    FldIdx=-1;
    MaxLen=0;
    Scale=0;
    DataType=0;
    
    Flags=0;
    
    ToolTip="";  
    // -1 has every bit set, so by default neither role-gated flag is masked.
    RoleFlag=-1;
    Stretch = 1;
    BackColor = -1;
    ForeColor = -1;
    FontMod = "";
    Mask = "";
    Watermark = "";
    ClassName = "";
  }

  /**
  GetID.  
  @return The span ID.
  <br>*/
  public int GetID() 
  {
    return SpanID;
  }
  
  /**
   GetBook.  
   @return The book.
   <br>*/
  public CBook GetBook() 
  {
    // A span inside a section reaches its book through the section's grandparent; otherwise it
    // uses the PMastro's parent.
    return Parent.PSection != null ? Parent.PSection.Parent.Parent : Parent.PMastro.Parent;
  }
  
  /**
   GetARptSpan.  
   @return A report span.
   <br>*/
  public ARptSpan GetARptSpan(CDSEBase DSE) 
  {
    ARptSpan NewSpan=new ARptSpan();
    
    //cfr CRptSpan()
    NewSpan.ParentRptSpan = this;
    NewSpan.VisAttrIdx=(short)VisAttrIdx;
    NewSpan.Scale=(short)Scale;
    NewSpan.MaxLen=MaxLen;
    
    NewSpan.InitFlags(GetFlags());
    NewSpan.ToolTip=ToolTip;
    NewSpan.Stretch = Stretch;
    NewSpan.BackColor = BackColor;
    NewSpan.ForeColor = ForeColor;
    NewSpan.FontMod = FontMod;
    NewSpan.Mask = Mask;
    NewSpan.Watermark = Watermark;
    NewSpan.ClassName = ClassName;
    // A FldIdx of -1 or a null DSE leaves the span with the static Text.
    if ((FldIdx!=-1) && (DSE!=null)) {
      if (DataType==10) {
        CBook book = null;  
        if (Parent.PMastro!= null && Parent.PMastro.Parent!= null)
          book = Parent.PMastro.Parent;
        // When both parents are set, the section's book wins because it is assigned last.
        if (Parent.PSection!= null && Parent.PSection.Parent.Parent!= null)
          book = Parent.PSection.Parent.Parent;
        
        if (book.PE!=null) {
          boolean IsNative = book.MainFrm.NativeBlob();
          boolean DLalways = false;
          if ((book.VisualStyleList.Flags(VisAttrIdx) & 0x200000) != 0)
          {
            DLalways = true;
          }
          IDVariant NewText=new IDVariant("");
          IDVariant NewMime=new IDVariant("");
          
          DSE.GetWEBBlobContent(FldIdx,NewText,NewMime,DLalways,IsNative);
          NewSpan.Text=NewText.toString().replaceAll("\\\\","/"); //backslashes become forward slashes
          NewSpan.MimeType=NewMime.toString();      
        }
      }
      else
      {
        IDVariant v = new IDVariant();
      
        // Indexes below 1 other than -1 also fall back to the static Text.
        if (FldIdx >= 1)  {
          DSE.GetFieldValue(v,FldIdx); 

          NewSpan.SetNewValue(v);

        } else
          NewSpan.Text=Text;
      }
    }
    else
      NewSpan.Text=Text;

    return NewSpan;
  }  


  
  /**
   GetValueSourceVal.  
   @param ValList ValList.
   @param VisList VisList.
   @param Value Value.
   @param Text Text.
   @param ToolTip ToolTip.
   @return Index of the matching item, or -1.
   <br>*/
  public int GetValueSourceVal(ArrayList ValList,VisAttrList VisList,IDVariant Value,IDVariant Text,IDVariant ToolTip) 
  {  
    CRptSpanValItem ValObj=null;
    int im;
    // Only the first item whose Value equals the given value is used, and its index is returned;
    // with no match, Text and ToolTip are left untouched.
    for (im=0; im<ValList.size(); im++)
    {
      if (((CRptSpanValItem)ValList.get(im)).Value.equals(Value)) {
        ValObj=(CRptSpanValItem)ValList.get(im);
        break;
      }
    }
    
    if (ValObj==null)
      return -1;
    
    String NewText=ValObj.Name;
    // Flag 0x20000 prefixes the value, so value 3 with name "Open" displays as "3 - Open".
    if ((VisList.Flags(VisAttrIdx) & 0x20000) != 0)
    {
      IDVariant v = new IDVariant(ValObj.Value);
      NewText=v.stringValue()+" - "+NewText;
    }
    Text.set(new IDVariant(NewText));
    
    if ((VisList.Flags(VisAttrIdx) & 0x40000) != 0)
      ToolTip.set(new IDVariant(ValObj.Description));
    return im;
  }
  
  
  public void InitFlags(int vFlags) {
    Flags = vFlags;
  }
  
  public int GetFlags() {
    int r=Flags;
    // The stored Flags are not changed here; for example, RoleFlag 1 clears 0x10000000 from the
    // returned copy only.
    if ((RoleFlag & 2)==0)
      r&=0xEFFFFFFF;
    if ((RoleFlag & 1)==0)
      r&=0xDFFFFFFF;
    return r;
  }
  
  public boolean GetFlag(int FlagIdx) {
    if ((FlagIdx == 0x10000000) && ((RoleFlag & 2)==0))
      return false;
    if ((FlagIdx == 0x20000000) && ((RoleFlag & 1)==0))
      return false;
    return ((Flags & FlagIdx) != 0);
  }
  
  /**
   * 0xFFFFFFFF-FlagIdx equals the bitwise complement of FlagIdx in int arithmetic, so this line
   * clears just that bit.
   */
  public void SetFlag(int FlagIdx,boolean newVal) {
    if (newVal)
      Flags |= FlagIdx;
    else
      Flags &= 0xFFFFFFFF-FlagIdx;
    // Unlike GetFlags, this masking is written back, so a role-gated bit dropped here stays lost
    // after a later RoleFlag change.
    if ((RoleFlag & 2)==0)
      Flags&=0xEFFFFFFF;
    if ((RoleFlag & 1)==0)
      Flags&=0xDFFFFFFF;
  }
  
  /**
   * Stored Flags are not re-masked here; GetFlags and GetFlag apply the new role on their next
   * read.
   */
  public void SetRoleFlag(int newVal) {
    RoleFlag = newVal;
  }
}
