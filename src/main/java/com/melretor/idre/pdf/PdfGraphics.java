package com.melretor.idre.pdf;

import com.melretor.idre.CFloatRect;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;

/*
	Pdf graphics objects : This object is associated to the streams that appear
	in pages.

*/
public final class PdfGraphics extends PdfObject implements Serializable
{
	public static final int LINE_CAP_BUTTCAP = 0;
	public static final int LINE_CAP_ROUND = 1;
	public static final int LINE_CAP_SQUARE = 2;

	public static final int LINE_JOIN_MITER = 0;
	public static final int LINE_JOIN_ROUND = 1;
	public static final int LINE_JOIN_BEVEL = 2;

	public static final int TEXT_FILL = 0;
	public static final int TEXT_STRO = 1;
	public static final int TEXT_FILL_STRO = 2;
	public static final int TEXT_NONE = 3;
	public static final int TEXT_FILL_CLIP = 4;
	public static final int TEXT_STRO_CLIP = 5;
	public static final int TEXT_FILL_STRO_CLIP = 6;
	public static final int TEXT_CLIP = 7;


    PdfDictionary ParentPage;
    /**
     * All numbers go through this US-locale "0.00" format, so they use a dot and are rounded to
     * two decimals.
     */
    DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    LinkedList Fonts = new LinkedList();
    double CursTx, CursTy;
    /**
     * CurrState caches the last graphics state written, so setters emit an operator only when a
     * value actually changes.
     */
    t_GRState CurrState = new t_GRState();
    // The cached state when SetFillPattern wrote its q, given back when CloseFillPattern writes Q
    t_GRState PatternState = null;

    /**
     * CurrentLen counts the bytes used so far, while DataSize is the allocated capacity until
     * FormatObject sets it to CurrentLen.
     */
    private int CurrentLen;

    public PdfGraphics()
    {
        CursTx = CursTy = 0;
        ParentPage = null;
        HasStream = true;
        CurrentLen = 0;
        CurrState.Reset();

        df.applyPattern("0.00");
    }

    /**
     * Appends one content-stream line, separated from earlier content by PdfDocument.EOL_LEN
     * newline bytes, and grows the buffer by at least doubling.
     */
    public void Add(String Str)
    {
        // DataSize of -1 means no buffer yet; the first buffer is 200 bytes, or larger if the
        // first string needs it.
        if (DataSize == -1)
        {
            DataSize = 200;
            if (PdfDocument.EOL_LEN + Str.length() > DataSize)
                DataSize = PdfDocument.EOL_LEN + Str.length() + 10;
            Data = new byte[DataSize];
        }
        if (PdfDocument.EOL_LEN + CurrentLen + Str.length() > DataSize)
        {
            DataSize = Math.max(DataSize*2, PdfDocument.EOL_LEN + CurrentLen + Str.length());
            byte[] OldPtr = Data;
            Data = new byte[DataSize];

            for (int i = 0; i < CurrentLen; ++i)
                Data[i] = OldPtr[i];
            OldPtr = null;
        }
        try
        {
            if (CurrentLen > 0)
            {
                for (int i = 0; i < PdfDocument.EOL_LEN; ++i)
                    Data[i+CurrentLen] = "\n".getBytes("cp1252")[i];
                CurrentLen += PdfDocument.EOL_LEN;
            }

            for (int i = 0; i < Str.length(); ++i)
                Data[i+CurrentLen] = Str.getBytes("cp1252")[i];
            CurrentLen += Str.length();
        }
        catch (UnsupportedEncodingException e)
            { System.err.println("PdfGraphics::Add - Unsupported encoding"); }

    }

    // Formats the PdfGraphics object
    public void FormatObject()
    {
        // From here DataSize is the real content length, which /Length must equal.
        DataSize = CurrentLen;
        if (Dict == null)
        {
            Dict = new PdfDictionary();
            Dict.Doc = Doc;
        }
        PdfCollectionElem el = Dict.Get("/Length");
        if (el == null)
            el = Dict.Add("/Length", 0);
        el.Value = Integer.valueOf(DataSize);

        // Adds the pdf fonts used to the resources of this stream's page (ParentPage)
        if (Fonts.size() > 0)
        {
            // Every font used on this page is registered in the parent page's resources under /F
            // plus its ID, which is the name AddText writes in Tf.
            for (ListIterator pos = Fonts.listIterator(); pos.hasNext();)
            {
                PdfFont f = (PdfFont) pos.next();
                String fontID = "/F" + f.ID;
                Doc.AddToResource(ParentPage, "/Font", fontID, f);
            }
            Doc.AddToResource(ParentPage, "/ProcSet", "/Text");
            // The parent page is formatted again so it includes the resources just added.
            ParentPage.FormatObject();
        }

        super.FormatObject();
    }

    /**
     * Reuses an ExtGState with the same alpha when the document has one, so each alpha value is
     * stored only once.
     */
    public PdfDictionary AddExtGS(double Alpha)
    {
        PdfDictionary ExtGState = Doc.GetExtGS(Alpha);
        if (ExtGState == null)
        {
            ExtGState = new PdfDictionary();
            ExtGState.Add("/Type", "/ExtGState");
            ExtGState.Add("/ca", (float) (Alpha));
            ExtGState.Add("/CA", (float) (Alpha));
            Doc.AddChild(ExtGState);
            Doc.ExtGStates.add(ExtGState);
        }
        String stname = "/GS" + ExtGState.ID;
        Doc.AddToResource(Doc.CurrPage, "/ExtGState", stname, ExtGState);
        return ExtGState;
    }

    public void SetLineWidth(double w)
    {
        if (CurrState.LineWidth != w)
        {
            CurrState.LineWidth = w;
            Add(df.format(w)+" w");
        }
    }

    public void SetLineCap(int c)
    {
        if (CurrState.LineCap != c)
        {
            CurrState.LineCap = c;
            Add(c + " J");
        }
    }

    public void SetLineJoin(int lj)
    {
        if (CurrState.LineJoin != lj)
        {
            CurrState.LineJoin = lj;
            Add(lj + " j");
        }
    }

    public void SetLineMiterLimit(double ml)
    {
        if (CurrState.LineMiterLimit != ml)
        {
            CurrState.LineMiterLimit = ml;
            Add(df.format(ml) + " M");
        }
    }

    public void SetLineDashPattern(int phase, double on, double off)
    {
        if (CurrState.DashPhase != phase || CurrState.DashOn != on || CurrState.DashOff != off)
        {
            CurrState.DashPhase = phase;
            CurrState.DashOn = on;
            CurrState.DashOff = off;

            String s;
            if (on != -1)
                if (off != -1) s = "["+df.format(on)+" "+df.format(off);
                        else s = "["+df.format(on);
            else
                s = "[";
            String s1 = "] " + phase + " d";
            Add(s+s1);
        }
    }

    public void SetLineColor(int r, int g, int b)
    {
        // We store the colors in the format 0x00RRGGBB
        if (CurrState.LineColorRGB != ((r<<16) | (g<<8) | b))
        {
            CurrState.LineColorRGB = (r<<16) | (g<<8) | b;
            // Components are divided by 256, so 255 gives 0.996 and prints as "1.00" only after
            // rounding.
            Add(df.format(r/256.0)+" "+df.format(g/256.0)+" "+df.format(b/256.0)+" RG");
        }
    }

    public void SetLineColor(int gr)
    {
        if (CurrState.LineColorGray != gr)
        {
            CurrState.LineColorGray = gr;
            Add(df.format(gr/256.0)+" G");
        }
    }

    public void SetFillColor(int r, int g, int b)
    {
        // We store the colors in the format 0x00BBGGRR
        if (CurrState.FillColorRGB != ((b<<16) | (g<<8) | r))
        {
            CurrState.FillColorRGB = (b<<16) | (g<<8) | r;
            Add(df.format(r/256.0)+" "+df.format(g/256.0)+" "+df.format(b/256.0)+" rg");
        }
    }

    public void SetFillColor(int gr)
    {
        if (CurrState.FillColorGray != gr)
        {
            CurrState.FillColorGray = gr;
            Add(df.format(gr/256.0)+" g");
        }
    }

    public void SetFillPattern(PdfDictionary Pattern)
    {
        // Opens a saved state with q that CloseFillPattern must close with Q.
        Add("q\n/Pattern cs\n/P" + Pattern.ID + " scn");
        PatternState = CurrState;
        CurrState = CurrState.Copy();
    }

    public void CloseFillPattern()
    {
        Add("Q");
        CurrState = PatternState;
    }

    public void SetColor(int r, int g, int b)
    {
        SetLineColor(r, g, b);
        SetFillColor(r, g, b);
    }

    public void SetColor(int gr)
    {
        SetLineColor(gr);
        SetFillColor(gr);
    }

    public void SetTextMode(int m)
    {
        if (CurrState.TextMode != m)
        {
            CurrState.TextMode = m;
            Add(m + " Tr");
        }
    }

    public void SetTextFont(PdfFont Font, double FontHeight)
    {
        String s = "/F" + Font.ID + " " + df.format(FontHeight) + " Tf";
        if (!CurrState.TextFont.equals(s))
        {
            CurrState.TextFont = s;
            Add(s);
        }
    }

    public void SetTextPosition(double x, double y)
    {
        Add(df.format(x) + " " + df.format(y) + " Td");
    	
    }

    /**
     * The rotation is about point (x, y): move to it, rotate, then move back. This opens a q that
     * UndoRotation must close.
     */
    public void SetRotation(double a, double x, double y)
    {
        if (CurrState.Rotation != a)
        {
            CurrState.Rotation = a;
            double alpha = CurrState.Rotation * Math.PI / 180.0;
            float cos = (float) Math.cos(alpha);
            float sin = (float) Math.sin(alpha);
            Add("q");
            Add("1 0 0 1 "+df.format(x)+" "+df.format(y)+" cm");
            Add(df.format(cos)+" "+df.format(sin)+" "+df.format(-sin)+" "+df.format(cos)+" 0 0 cm");
            Add("1 0 0 1 "+df.format(-x)+" "+df.format(-y)+" cm");
        }
    }

    public void UndoRotation()
    {
        Add("Q");
        // Q brings back the earlier state in the viewer, so the cached state is reset and later
        // setters write their values again.
        CurrState.Reset();
    }
    
// 1. Add text to a pdf document
	
	// AddText : Adds text to a document.

	// Add text with a font.
	public void AddText(String txt, final double x, final double y, double w, final double h, int tm, final int FontID)
    {
        AddText(txt, x, y, w, h, tm, FontID, false, false, -1.0, 100, 0, 0, 100);
    }

    public void AddText(String txt, final double x, final double y, double w, final double h, int tm, final int FontID, boolean flForceBold)
    {
        AddText(txt, x, y, w, h, tm, FontID, flForceBold, false, -1.0, 100, 0, 0, 100);
    }
    
    public void AddText(String txt, final double x, final double y, double w, final double h, int tm, final int FontID, boolean flForceBold, boolean flForceItalic)
    {
        AddText(txt, x, y, w, h, tm, FontID, flForceBold, flForceItalic, -1.0, 100, 0, 0, 100);
    }

    public void AddText(String txt, final double x, final double y, double w, final double h, int tm, final int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace)
    {
        AddText(txt, x, y, w, h, tm, FontID, flForceBold, flForceItalic, EmptySpace, 100, 0, 0, 100);
    }

    public void AddText(String txt, final double x, final double y, double w, final double h, int tm, final int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc)
    {
        AddText(txt, x, y, w, h, tm, FontID, flForceBold, flForceItalic, EmptySpace, Alpha, LettSpc, 0, 100);
    }

    public void AddText(String txt, final double x, final double y, double w, final double h, int tm, final int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
    {
        AddText(txt, x, y, w, h, tm, FontID, flForceBold, flForceItalic, EmptySpace, Alpha, LettSpc, WordSpc, 100);
    }

    /**
     * Adds text to the document
     * @param txt text to add to document
     * @param x x position of text
     * @param y y position of text
     * @param w line width used to draw the text
     * @param h font height (-1 to use the document's current font height)
     * @param tm the text drawing mode
     * @param FontID the PDF font id to use
     * @param flForceBold if text should be forced to bold
     * @param flForceItalic if text should be forced to italic
     * @param EmptySpace Defines how much blank space is left unused on each line of text, used for justify and
     * right/center aligns.  This blank space will be distributed among spaces between words, and to
     * a lesser extent, between characters.
     * 
     * @param Alpha text alpha-transparency (currently not applied)
     * @param LettSpc value to add or remove from normal spacing between each character (to fit text to a given
     * width for example)
     * @param WordSpc value to add or remove from normal spacing between each word (to fit text to a given
     * width for example)
     * @param HorizScale percent value of normal width to be applied to each character in order to fill the 
     * width of a block, for example
     */
    public void AddText(String txt, final double x, final double y, double w, final double h, int tm, final int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc, int HorizScale)
    {
        StringBuffer s = new StringBuffer("BT");

        // Defines Text Rendering Mode, Line Width and Font
        double h1 = h;
        if (h1 == -1)
            h1 = Doc.CurrFontHeight;

        double Tx = 0, Ty = 0;
        String s1;
        // Passing -1 for both x and y means the text is placed below the cursor left by
        // AddRectangle, one font height under its top, and the cursor is then cleared.
        if (x != -1 && y != -1)
        {
            s1 = "\n" + df.format(x) + " " + df.format(y) + " Td";
            Tx = x;
            Ty = y;
            s.append(s1);
        }
        else if (CursTx != 0 || CursTy - h1 != 0)
        {
            s1 = "\n" + df.format(CursTx) + " " + df.format(CursTy - h1) + " Td";
            s.append(s1);
            Tx = CursTx;
            Ty = CursTy - h1;
            CursTx = CursTy = 0;
        }
        if (w != -1 && CurrState.LineWidth != w)
        {
            CurrState.LineWidth = w;
            s1 = "\n" + df.format(w) + " w";
            s.append(s1);
        }
        if (tm != -1 && CurrState.TextMode != tm)
        {
            CurrState.TextMode = tm;
            s1 = "\n" + tm + " Tr";
            s.append(s1);
        }

        PdfFont fnt = null;
        if (FontID != -1)
        {
            PdfObject po = Doc.GetObjectByID(FontID);
            if (po instanceof PdfFont)
                fnt = (PdfFont) po;
        }
        else
            fnt = Doc.CurrFont;

        if (fnt != null)
        {
            if (!Fonts.contains(fnt))
                Fonts.add(fnt);
            s1 = "\n/F" + fnt.ID + " " + df.format(h1) + " Tf";
            if (!CurrState.TextFont.equals(s1))
            {
                CurrState.TextFont = s1;
                s.append(s1);
            }
        }

        if (flForceBold)
        {
            // Bold is simulated by stroking and filling the glyphs (mode 2) with an outline width
            // of one thirtieth of the font height.
            s.append("\n" + df.format(h1/30.0) + " w");
            s.append("\n2 Tr");
        }
        if (flForceItalic)
            s.append("\n1 0 0.21256 1 "+df.format(Tx)+" "+df.format(Ty)+" Tm");
        
        // Handles case where spacing problems exist, like for right- and center-justified text lines
        if (EmptySpace > 0 && HorizScale != 100)
        {
            // The leftover space is divided by the horizontal scale because Tz also stretches the
            // spacing; for example 10 at 50% becomes 20.
            EmptySpace = EmptySpace / HorizScale * 100;
        }
        
        if (EmptySpace > 0)
        {
            int NumSpc = 0, NumCh = 0;

            boolean StartCount = false;

            // Ignore spaces at end of string to calculate space widths
            for (int i = txt.length()-1; i >= 0; i--)
            {
                if (txt.charAt(i) != ' ')
                    StartCount = true;

                if (StartCount)
                {
                    if (txt.charAt(i) == ' ')
                        NumSpc++;
                    NumCh++;
                }
            }

            double WordSpacing = -1, CharSpacing = -1;

            if (NumSpc > 0)
            {
                // Glyph widths are in thousandths of the font size, so a width of 250 at height 12
                // gives 3.0.
                double SpcWidth = (double) fnt.GetCharWidth(' ') / 1000.0 * h1;

                // Check if spaces add a minimum amount to the blank spacing.
                // (Hack: we use a comparison with the width of a space to see if the range given might be too small).
                if (EmptySpace / SpcWidth > 4.0)
                {
                    // Spaces embedded in text do provide justification, but they don't provide enough
                    // We'll add 60% of the required spacing in individual letters, and 40% in spaces.
                    WordSpacing = EmptySpace * 0.4 / NumSpc;
                    CharSpacing = EmptySpace * 0.6 / (NumCh-1);
                }
                else
                {
                // It's not worth adding a character space everywhere.
                // Let's just add spaces
                    WordSpacing = EmptySpace / NumSpc;
                }
            }
            else if (NumCh > 1)
            // No justification for words, only letters (a single character gets no spacing)
                CharSpacing = EmptySpace / (NumCh-1);
            
            // If word spacing or letter spacing params were set, adds to existing spacing
            if (WordSpc != 0)
                WordSpacing = (WordSpacing == -1 ? 0 : WordSpacing) + (WordSpc / 100.0f);
            if (LettSpc != 0)
                CharSpacing = (CharSpacing == -1 ? 0 : CharSpacing) + (LettSpc / 100.0f);

            if (WordSpacing != -1)
                s.append("\n" + df.format(WordSpacing) + " Tw");
            if (CharSpacing != -1)
                s.append("\n" + df.format(CharSpacing) + " Tc");
        }
        else
        // If no justification present (ex: left-aligned text), adds char and word spacing if given
        {
            if (WordSpc != 0)
                s.append("\n" + df.format(WordSpc / 100.0f) + " Tw");
            if (LettSpc != 0)
                s.append("\n" + df.format(LettSpc / 100.0f) + " Tc");
        }
        
        if(HorizScale != 100)
            s.append("\n" + HorizScale + " Tz");
        

        // fnt is used here without a null check, so a font must be found by FontID or be current
        // in the document.
        if (!fnt.IsUnicode())
            s.append("\n(" + AdaptString(txt) + ")Tj");
        else
        {
            s.append("\n(");
            for (int i = 0; i < txt.length(); ++i)
            {
                char ch = txt.charAt(i);
                PdfFont.t_Glyph gl = (PdfFont.t_Glyph) fnt.EncodingTable.get((int) ch);
                if (gl != null)
                {
                    // Unicode encoding : charcode must be coded in 2 bytes format
                    s1 = "" + (char) (PdfFont.WinAnsiEncode(gl.glyph >> 8))
                             + (char) (PdfFont.WinAnsiEncode(gl.glyph & 255));
                    s.append(PdfObject.AdaptString(s1));
                }
                else System.err.println("[PdfGraphics::AddText] Can't find encoding for glyph '"+ch+"' ("+((int) ch)+")");
            }
            s.append(")Tj");
        }

        if (flForceBold)
        {
            s.append("\n" + df.format(CurrState.LineWidth) + " w");
            s.append("\n" + CurrState.TextMode + " Tr");
        }
        if (flForceItalic)
            s.append("\n1 0 0 1 " + df.format(Tx) + " " + df.format(Ty) + " Tm");

        // Tc and Tw are reset to zero after the text so that spacing does not carry over to the
        // next text object.
        if (EmptySpace != -1)
        {
            s.append("\n0 Tc\n0 Tw");
        }
        else
        {
            if (WordSpc != 0)
                s.append("\n0 Tw");
            if (LettSpc != 0)
                s.append("\n0 Tc");
        }

        if(HorizScale != 100)
            s.append("\n100 Tz");

        s.append("\nET");
        Add(s.toString());
        // The font is told which chars were drawn.
        fnt.AddedText(txt);
    }



//
// 2. Add vectorial objects
//


//
// AddRectangle : Adds a rectangle to a document.
//
    public void AddRectangle(double x, double y, double cx, double cy)
        { AddRectangle(x, y, cx, cy, false, 100); }

    public void AddRectangle(double x, double y, double cx, double cy, boolean flFill)
        { AddRectangle(x, y, cx, cy, flFill, 100); }

    public void AddRectangle(double x, double y, double cx, double cy, boolean flFill, int Alpha)
            {
                if (Alpha < 100)
                {
                    PdfDictionary ExtGState = AddExtGS(Alpha / 100.0);
                    // Transparency is set inside q/Q so it affects only this rectangle.
                    Add("q\n/GS" + ExtGState.ID + " gs");
                }

		String s = df.format(x) + " " + df.format(y) + " "
                           + df.format(cx) + " " + df.format(cy) + " re"
                           + "\n" + (flFill ? "f" : "s");
		
		Add(s);
                if (Alpha < 100)
                    Add("Q");
		// The cursor accumulates from each rectangle's left edge and top (y + cy); AddText uses
		// and clears it.
		CursTx += x;
		CursTy += (y + cy);
            }

    
    
//
// AddBezier : Adds a bezier to a document.
//

    public void AddBezier(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4)
        { AddBezier(x1, y1, x2, y2, x3, y3, x4, y4, false); }
		
    public void AddBezier(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, boolean flFill)
    {
        String s = df.format(x1)+" "+df.format(y1)+" m"+"\n"+df.format(x2)+" "+df.format(y2)+" "+df.format(x3)+" "+df.format(y3)+" "+df.format(x4)+" "+df.format(y4)+" c"+
                                                                                                "\n";
        if (flFill) s += "b"; else s+= "s";
        Add(s);
    }


    
//
// AddCircle : Adds a circle / an ellipsis to a document.
//

    static double KAPPA = 0.5522847498;

    public void AddCircle(double x, double y, double r)
        {
                AddCircle(x, y, r, false);
        }

    public void AddCircle(double x, double y, double r, boolean flFill)
        {
                StringBuffer s = new StringBuffer();
		String s1 = "";
		
		s1 = df.format(x - r)+" "+ df.format(y)+" m"+"\n";
		s.append(s1);
		
		s1 = df.format(x - r)+" "+df.format(y + KAPPA*r)+" "+df.format(x - KAPPA*r)+" "+df.format(y + r) + " "+
						df.format(x)+" "+df.format(y + r)+" c"+"\n";
		s.append(s1);
		
		s1 = df.format(x + KAPPA*r)+" "+ df.format(y + r)+" "+df.format(x + r)+" "+df.format(y + KAPPA*r) + " "+
						df.format(x + r)+" "+df.format(y)+" c"+"\n";
		s.append(s1);
		
		s1 = df.format(x + r)+" "+df.format(y - KAPPA*r)+" "+df.format(x + KAPPA*r)+" "+df.format(y - r) + " "+
						df.format(x)+" "+df.format(y - r)+" c"+"\n";
		s.append (s1);
		
		s1 = df.format(x - KAPPA*r)+" "+df.format(y - r)+" "+df.format(x - r)+" "+df.format(y - KAPPA*r) + " "+
						df.format(x - r)+" "+df.format(y)+" c"+"\n";
		s.append(s1);
		
		if (flFill)
                    s.append("b");
		else
                    s.append("s");

                Add(s.toString());
        }


    
//
// AddLine : Adds a line to a document.
//

    public void AddLine(double x1, double y1, double x2, double y2)
        {
                String s = df.format(x1) + " " + df.format(y1) + " m" + "\n" +
                           df.format(x2) + " " + df.format(y2) + " l" + "\n" + "S";
		Add(s);
        }


    
//
// AddImage : Adds an image to a document.
//

    public void AddImage(double x, double y, PdfObject ImgData, double w, double h, CFloatRect ClipRect)
        {
            if (ClipRect != null)
            {
                String s = "q"+"\n"+df.format(ClipRect.left())+" "+df.format(ClipRect.top())+
                            " "+df.format(ClipRect.right()-ClipRect.left())+" "+df.format(ClipRect.bottom()-ClipRect.top())+" re"+"\n"+"W n";
                Add(s);
            }
            // The cm scales the unit image square to w by h and places it at (x, y).
            String s = "q"+"\n"+df.format(w)+" 0 0 "+
                    df.format(h)+" "+df.format(x)+" "+df.format(y)+" cm" + "\n" +
                    "/Image" + ImgData.ID + " Do" + "\n" + "Q";
            Add(s);
            if (ClipRect != null)
                Add("Q");
        }
}
