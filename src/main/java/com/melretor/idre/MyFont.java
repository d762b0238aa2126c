package com.melretor.idre;

import com.melretor.idre.pdf.PdfFont;

import java.io.Serializable;
import java.util.ArrayList;

/**
MyFont
<hr>
*/
public final class MyFont implements Serializable
{
  String Name="";
  boolean Bold=false;
  boolean Italic=false;
  boolean Underline=false;
  boolean StrikeOut=false;
  boolean EmbedFont=false;
  boolean UnicodeFont=false;
  float Size=0;

  float Ascent=0;
  float Height=0;
  float LineGap=0;
  
  int LetterSpacing=-1;
  int WordSpacing=-1;
  int HorizontalScale=-1;
  
  PdfFont Font=null; 
  
  /**
  Constructor.
  @param FullFontName Font name in the form "name,styles,size".
  */
  MyFont(String FullFontName, boolean vEmbedFont, boolean vUnicodeFont)
  {
    //init
    Name=FullFontName.substring(0,FullFontName.indexOf(","));
    FullFontName=FullFontName.substring(FullFontName.indexOf(",")+1);
    String Styles=FullFontName.substring(0,FullFontName.indexOf(","));
    EmbedFont = vEmbedFont;
    UnicodeFont = vUnicodeFont;
    Bold=(Styles.indexOf("B")!=-1);
    Italic=(Styles.indexOf("I")!=-1);
    Underline=(Styles.indexOf("U")!=-1);
    StrikeOut=(Styles.indexOf("S")!=-1);
    FullFontName=FullFontName.substring(FullFontName.indexOf(",")+1);
    try
    {
      // An unparsable size is only logged and leaves Size at 0, so every metric and width computed
      // later is 0.
      Size=Float.valueOf(FullFontName).floatValue();
    }
    catch (NumberFormatException e) {
      System.err.println("[MyFont::<Init>] NumberFormatException: "+e.getMessage());
    }
    
    //find servlet font
    Font = PdfFont.getFont(Name,Bold,Italic);
    Font.iIsUnicode = UnicodeFont;
    
    //adjust metrics
    Ascent=(Font.getAscent()*Size);
    // Descent is negative, so subtracting it adds its magnitude to the leading; Height is the
    // ascent plus this gap.
    LineGap=(Font.getLeading()*Size)-(Font.getDescent()*Size);  //Descent is negative, therefore I have -
    Height=Ascent+LineGap;
  }  

  /**
  ServletFont.  
  @return Font.
  <br>*/
  public PdfFont ServletFont()
  {
    return Font;
  }

  
  
  /**
  GetCharacterPlacement.  
  @param TextLine The text line.
  @param StrLen The length of the text.
  @param CharPos CharPos.
  @param Parent CPE.
  <br>*/
  public void GetCharacterPlacement(String TextLine,int StrLen,ArrayList CharPos,CPEBase Parent)
  {
    CharPos.clear();
    if (Font!=null) {
      for (int i=0; i<StrLen; i++)
      {
        // Glyph widths come in 1/1000 of the font size, e.g. 500 at size 10 gives 5 points.
        float attw=Font.GetCharWidth(TextLine.charAt(i))/1000f*Size;
        if (i>0) 
          attw+=Font.GetKerning(TextLine.charAt(i-1),TextLine.charAt(i))*Size;
        
        // A HorizontalScale of 0, 100 or -1 (unset) leaves the width unchanged; other values scale
        // it as a percentage, e.g. 80 shrinks 5 points to 4.
        if ((HorizontalScale>0) && (HorizontalScale!=100))
          attw=(attw*HorizontalScale)/100f;
        
        // LetterSpacing and WordSpacing are in hundredths of a point; -1 (unset) adds nothing.
        if ((LetterSpacing!=0) && (LetterSpacing!=-1))
          attw+=LetterSpacing/100f;
        if ((WordSpacing!=0) && (WordSpacing!=-1) && (TextLine.charAt(i)==' '))
          attw+=WordSpacing/100f;
        
        if (Parent != null && Parent instanceof CPEHTML && Parent.Parent.HtmlFontHStretch != 0)
          attw = attw * (1 + Parent.Parent.HtmlFontHStretch / 100f);
        
        // Parent is dereferenced here even though the check above allows null, so a null Parent
        // throws whenever StrLen is greater than 0.
        CharPos.add(Parent.FromPointsToPhysical(attw));
      }
    }
  }

  
  /**
  GetStringWidth.  
  @param Str The text to check.
  @param Parent CPE.
  @return The string width.
  <br>*/
  public int GetStringWidth(String Str,CPEBase Parent)
  {
    int wid=0;
    if (Font!=null) {
      for (int i=0; i<Str.length(); i++)
      {
        float attw=Font.GetCharWidth(Str.charAt(i))/1000f*Size;
        if (i>0) 
          attw+=Font.GetKerning(Str.charAt(i-1),Str.charAt(i))*Size;
        
        if ((HorizontalScale>0) && (HorizontalScale!=100))
          attw=(attw*HorizontalScale)/100f;
        
        if ((LetterSpacing!=0) && (LetterSpacing!=-1))
          attw+=LetterSpacing/100f;
        if ((WordSpacing!=0) && (WordSpacing!=-1) && (Str.charAt(i)==' '))
          attw+=WordSpacing/100f;
        
        // Each character is converted to physical units before summing, so rounding adds up
        // character by character; unlike GetCharacterPlacement, the HTML stretch is not applied.
        wid+=Parent.FromPointsToPhysical(attw);
      }
    }
    return wid;
  }

  
  /**
  Reset.  
  <br>*/
  public void Reset()
  {
    if (Font!=null)
      Font.Reset();
      
  }
  
  
  @Override
  public String toString()
  {
    StringBuffer sb=new StringBuffer();
    sb.append("Name = " + Name + ",");
    sb.append(Bold?"B":"");
    sb.append(Italic?"I":"");
    sb.append(", "+Size);
    sb.append("\nHeight = "+Height);
    sb.append("\nAscent = "+Ascent);
    sb.append("\nLineGap = "+LineGap);
    sb.append("\nEMBED = "+EmbedFont);
    sb.append("\nUNICODE = "+UnicodeFont);
    if (Font!=null) {
      sb.append("\nServlet");
      sb.append("   FontName = "+Font.FontName);
      sb.append("   FontPath = "+Font.FontPath);
      sb.append("   FamilyName = "+Font.FamilyName);
      sb.append("   FullName = "+Font.FullName);
      sb.append("   IsBold = "+Font.IsBold);
      sb.append("   IsItalic = "+Font.IsItalic);
    }
    return sb.toString();
  }
}
