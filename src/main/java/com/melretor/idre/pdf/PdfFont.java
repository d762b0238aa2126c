package com.melretor.idre.pdf;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;

/*
	Pdf font. The standard Type1 fonts (Helvetica, Times, Courier with their bold and italic
	faces) are used with WinAnsiEncoding, so no font file is needed: getFont maps any font
	name to the nearest of them. Widths are in 1/1000 of the font size.
*/
public class PdfFont extends PdfObject implements Serializable
{
	/**
	 * This is an entry of EncodingTable: the font's glyph and its width.
	 */
	public static class t_Glyph implements Serializable
	{
		public int glyph;
		public int width;
	}

	// Widths of WinAnsi codes 32..255 of Helvetica, Helvetica-Bold, Times-Roman, Times-Bold,
	// Times-Italic, Times-BoldItalic (oblique Helvetica faces share the upright widths)
	private static final String[] WIDTHS = {
		"278,278,355,556,556,889,667,191,333,333,389,584,278,333,278,278,556,556,556,556,556,556,556,556,556,556,278,278,584,584,584,556,1015,667,667,722,722,667,611,778,722,278,500,667,556,833,722,778,667,778,722,667,611,722,667,944,667,667,611,278,278,278,469,556,333,556,556,500,556,556,278,556,556,222,222,500,222,833,556,556,556,556,333,500,278,556,500,722,500,500,500,334,260,334,584,0,556,0,222,556,333,1000,556,556,333,1000,667,333,1000,0,611,0,0,222,222,333,333,350,556,1000,333,1000,500,333,944,0,500,667,278,333,556,556,556,556,260,556,333,737,370,556,584,333,737,333,400,584,333,333,333,578,537,278,333,333,365,556,834,834,834,611,667,667,667,667,667,667,1000,722,667,667,667,667,278,278,278,278,722,722,778,778,778,778,778,584,778,722,722,722,722,667,667,611,556,556,556,556,556,556,889,500,556,556,556,556,278,278,278,278,556,556,556,556,556,556,556,584,611,556,556,556,556,500,556,500",
		"278,333,474,556,556,889,722,238,333,333,389,584,278,333,278,278,556,556,556,556,556,556,556,556,556,556,333,333,584,584,584,611,975,722,722,722,722,667,611,778,722,278,556,722,611,833,722,778,667,778,722,667,611,722,667,944,667,667,611,333,278,333,584,556,333,556,611,556,611,556,333,611,611,278,278,556,278,889,611,611,611,611,389,556,333,611,556,778,556,556,500,389,280,389,584,0,556,0,278,556,500,1000,556,556,333,1000,667,333,1000,0,611,0,0,278,278,500,500,350,556,1000,333,1000,556,333,944,0,500,667,278,333,556,556,556,556,280,556,333,737,370,556,584,333,737,333,400,584,333,333,333,611,556,278,333,333,365,556,834,834,834,611,722,722,722,722,722,722,1000,722,667,667,667,667,278,278,278,278,722,722,778,778,778,778,778,584,778,722,722,722,722,667,667,611,556,556,556,556,556,556,889,556,556,556,556,556,278,278,278,278,611,611,611,611,611,611,611,584,611,611,611,611,611,556,611,556",
		"250,333,408,500,500,833,778,180,333,333,500,564,250,333,250,278,500,500,500,500,500,500,500,500,500,500,278,278,564,564,564,444,921,722,667,667,722,611,556,722,722,333,389,722,611,889,722,722,556,722,667,556,611,722,722,944,722,722,611,333,278,333,469,500,333,444,500,444,500,444,333,500,500,278,278,500,278,778,500,500,500,500,333,389,278,500,500,722,500,500,444,480,200,480,541,0,500,0,333,500,444,1000,500,500,333,1000,556,333,889,0,611,0,0,333,333,444,444,350,500,1000,333,980,389,333,722,0,444,722,250,333,500,500,500,500,200,500,333,760,276,500,564,333,760,333,400,564,300,300,333,510,453,250,333,300,310,500,750,750,750,444,722,722,722,722,722,722,889,667,611,611,611,611,333,333,333,333,722,722,722,722,722,722,722,564,722,722,722,722,722,722,556,500,444,444,444,444,444,444,667,444,444,444,444,444,278,278,278,278,500,500,500,500,500,500,500,564,500,500,500,500,500,500,500,500",
		"250,333,555,500,500,1000,833,278,333,333,500,570,250,333,250,278,500,500,500,500,500,500,500,500,500,500,333,333,570,570,570,500,930,722,667,722,722,667,611,778,778,389,500,778,667,944,722,778,611,778,722,556,667,722,722,1000,722,722,667,333,278,333,581,500,333,500,556,444,556,444,333,500,556,278,333,556,278,833,556,500,556,556,444,389,333,556,500,722,500,500,444,394,220,394,520,0,500,0,333,500,500,1000,500,500,333,1000,556,333,1000,0,667,0,0,333,333,500,500,350,500,1000,333,1000,389,333,722,0,444,722,250,333,500,500,500,500,220,500,333,747,300,500,570,333,747,333,400,570,300,300,333,601,540,250,333,300,330,500,750,750,750,500,722,722,722,722,722,722,1000,722,667,667,667,667,389,389,389,389,722,722,778,778,778,778,778,570,778,722,722,722,722,722,611,556,500,500,500,500,500,500,722,444,444,444,444,444,278,278,278,278,500,556,500,500,500,500,500,570,500,556,556,556,556,500,556,500",
		"250,333,420,500,500,833,778,214,333,333,500,675,250,333,250,278,500,500,500,500,500,500,500,500,500,500,333,333,675,675,675,500,920,611,611,667,722,611,611,722,722,333,444,667,556,833,667,722,611,722,611,500,556,722,611,833,611,556,556,389,278,389,422,500,333,500,500,444,500,444,278,500,500,278,278,444,278,722,500,500,500,500,389,389,278,500,444,667,444,444,389,400,275,400,541,0,500,0,333,500,556,889,500,500,333,1000,500,333,944,0,556,0,0,333,333,556,556,350,500,889,333,980,389,333,667,0,389,556,250,389,500,500,500,500,275,500,333,760,276,500,675,333,760,333,400,675,300,300,333,514,523,250,333,300,310,500,750,750,750,500,611,611,611,611,611,611,889,667,611,611,611,611,333,333,333,333,722,667,722,722,722,722,722,675,722,722,722,722,722,556,611,500,500,500,500,500,500,500,667,444,444,444,444,444,278,278,278,278,500,500,500,500,500,500,500,675,500,500,500,500,500,444,500,444",
		"250,389,555,500,500,833,778,278,333,333,500,570,250,333,250,278,500,500,500,500,500,500,500,500,500,500,333,333,570,570,570,500,832,667,667,667,722,667,667,722,778,389,500,667,611,889,722,722,611,722,667,556,611,722,667,889,667,611,611,333,278,333,570,500,333,500,500,444,500,444,333,500,556,278,278,500,278,778,556,500,500,500,389,389,278,556,444,667,500,444,389,348,220,348,570,0,500,0,333,500,500,1000,500,500,333,1000,556,333,944,0,611,0,0,333,333,500,500,350,500,1000,333,1000,389,333,722,0,389,611,250,389,500,500,500,500,220,500,333,747,266,500,606,333,747,333,400,570,300,300,333,532,500,250,333,300,300,500,750,750,750,500,667,667,667,667,667,667,944,667,667,667,667,667,389,389,389,389,722,722,722,722,722,722,722,570,722,722,722,722,722,611,611,500,500,500,500,500,500,500,722,444,444,444,444,444,278,278,278,278,500,556,500,500,500,500,500,570,500,556,556,556,556,444,500,444",
	};
	/**
	 * The tables are parsed once in the static block. WidthTables[i][c - 32] is the width of
	 * WinAnsi code c in face i, out of 224 values per face.
	 */
	private static final int[][] WidthTables = new int[WIDTHS.length][];
	// Unicode chars of the WinAnsi codes 128..159
	private static final int[] Win128 = new int[32];
	private static final HashMap UnicodeToWin = new HashMap();
	// Font files found by scanFontDirectory (lowercase base name -> path)
	private static final HashMap FontFiles = new HashMap();

	static
	{
		for (int i = 0; i < WIDTHS.length; i++)
		{
			String[] p = WIDTHS[i].split(",");
			WidthTables[i] = new int[p.length];
			for (int j = 0; j < p.length; j++)
				WidthTables[i][j] = Integer.parseInt(p[j]);
		}
		Charset cs = Charset.forName("windows-1252");
		for (int c = 128; c < 160; c++)
		{
			// Decoding the single byte with windows-1252 gives its unicode char. A code the
			// charset leaves undefined yields U+FFFD, and that code then stands for itself.
			int u = new String(new byte[] { (byte) c }, cs).charAt(0);
			Win128[c - 128] = (u == 0xFFFD) ? c : u;
			// This is the reverse map for ToWinAnsi. Only 128..159 needs one, because the other
			// codes equal their unicode chars.
			UnicodeToWin.put(Integer.valueOf(Win128[c - 128]), Integer.valueOf(c));
		}
	}

	public String FontName = "";
	public String FamilyName = "";
	public String FullName = "";
	public String FontPath = "";
	public boolean IsBold = false;
	public boolean IsItalic = false;
	public boolean iIsUnicode = false;
	// The standard font this one stands for (fonts with the same SrcFont are the same font)
	public Object SrcFont = null;
	// Glyphs by unicode char, used for two-byte encoded fonts
	public HashMap EncodingTable = new HashMap();

	private int[] Widths = null;	// null = fixed pitch (Courier)
	/**
	 * These are fractions of the font size, set only by getFont. A font made with new PdfFont()
	 * keeps 0.
	 */
	private float Ascent, Descent;

	// Returns the unicode char of a WinAnsi (Windows-1252) code
	public static int WinAnsiEncode(int Code)
	{
		// Outside 128..159, WinAnsi codes equal their unicode chars.
		if (Code >= 128 && Code < 160)
			return Win128[Code - 128];
		return Code;
	}

	/**
	 * Returns a new font object for the standard font nearest to Name: names with courier or
	 * mono give Courier, names with times, serif (not sans), roman, georgia or garamond give
	 * Times, any other Helvetica.
	 */
	public static PdfFont getFont(String Name, boolean Bold, boolean Italic)
	{
		// Matching uses the lowercased name, so "Times New Roman" and "TIMES" both give Times.
		// Name must not be null.
		String n = Name.toLowerCase();
		PdfFont f = new PdfFont();
		f.IsBold = Bold;
		f.IsItalic = Italic;
		String style;
		// Courier is tested first, so "Courier Serif" gives Courier. Courier sets no Widths, which
		// makes every char 600 wide.
		if (n.indexOf("courier") != -1 || n.indexOf("mono") != -1)
		{
			f.FamilyName = "Courier";
			style = Bold ? (Italic ? "-BoldOblique" : "-Bold") : (Italic ? "-Oblique" : "");
			f.Ascent = 0.629f;
			f.Descent = -0.157f;
		}
		else if (n.indexOf("times") != -1 || (n.indexOf("serif") != -1 && n.indexOf("sans") == -1)
				|| n.indexOf("roman") != -1 || n.indexOf("georgia") != -1 || n.indexOf("garamond") != -1)
		{
			// Names holding "sans serif" fail the serif test and fall through to Helvetica.
			f.FamilyName = "Times";
			style = Bold ? (Italic ? "-BoldItalic" : "-Bold") : (Italic ? "-Italic" : "-Roman");
			// The Times tables follow the WIDTHS order: Roman 2, Bold 3, Italic 4, BoldItalic 5.
			f.Widths = WidthTables[2 + (Bold ? 1 : 0) + (Italic ? 2 : 0)];
			f.Ascent = 0.683f;
			f.Descent = -0.217f;
		}
		else
		{
			f.FamilyName = "Helvetica";
			style = Bold ? (Italic ? "-BoldOblique" : "-Bold") : (Italic ? "-Oblique" : "");
			// Helvetica uses table 0 or 1, and the oblique faces reuse the upright widths.
			f.Widths = WidthTables[Bold ? 1 : 0];
			f.Ascent = 0.718f;
			f.Descent = -0.207f;
		}
		// For example, Times with -BoldItalic gives "Times-BoldItalic", and FullName becomes
		// "Times BoldItalic".
		f.FontName = f.FamilyName + style;
		f.FullName = f.FontName.replace('-', ' ');
		// SrcFont is the base font name, so two getFont results for the same face match through it
		// though they are separate objects.
		f.SrcFont = f.FontName;
		// The lookup key is the lowercased name without spaces, e.g. "Times New Roman" looks for
		// "timesnewroman". FormatObject does not use FontPath.
		String path = (String) FontFiles.get(n.replace(" ", ""));
		if (path != null)
			f.FontPath = path;
		return f;
	}

	// Registers the font files (.ttf, .otf) of a directory; a missing directory adds nothing
	public static void scanFontDirectory(String Dir)
	{
		// listFiles gives null for a missing or unreadable directory.
		File[] files = new File(Dir).listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			String fn = files[i].getName().toLowerCase();
			// Both extensions are four chars long, so cutting 4 leaves the base name, e.g.
			// "arial.ttf" gives "arial". A later file with the same base name replaces the earlier
			// one.
			if (fn.endsWith(".ttf") || fn.endsWith(".otf"))
				synchronized (FontFiles)
				{
					FontFiles.put(fn.substring(0, fn.length() - 4), files[i].getAbsolutePath());
				}
		}
	}

	// Converts a char to its WinAnsi code, or -1 if the encoding has no such char
	private static int ToWinAnsi(char ch)
	{
		// Chars below 128 and from 160 to 255 are their own codes. Other chars go through the
		// table, giving -1 if absent.
		if (ch < 128 || (ch >= 160 && ch < 256))
			return ch;
		Integer c = (Integer) UnicodeToWin.get(Integer.valueOf(ch));
		return c != null ? c.intValue() : -1;
	}

	public int GetCharWidth(char ch)
	{
		if (Widths == null)
			return 600;
		int c = ToWinAnsi(ch);
		// Control chars, and chars with no WinAnsi code (-1), are measured as '?'.
		if (c < 32)
			c = '?';
		// c is 32..255 here, so c - 32 falls in 0..223.
		return Widths[c - 32];
	}

	// The text is written without kerning (Tj), so measures use no kerning either
	public float GetKerning(char ch1, char ch2)
	{
		return 0;
	}

	// Ascent, descent (negative) and line gap as fractions of the font size
	public float getAscent()
	{
		return Ascent;
	}

	public float getDescent()
	{
		return Descent;
	}

	public float getLeading()
	{
		// Leading is the gap left when lines are 1.15 sizes apart, e.g. Helvetica gives 1.15 -
		// 0.718 - 0.207 = 0.225.
		return 1.15f - Ascent + Descent;
	}

	// The standard fonts have one-byte WinAnsi codes only
	public boolean IsUnicode()
	{
		return false;
	}

	// Called with the text drawn: the standard fonts are not embedded, so nothing is kept
	public void AddedText(String Text)
	{
	}

	// Detaches the font from the document it was used in, so the next document adds it again
	public void Reset()
	{
		Doc = null;
		// ID 0 marks the font as not numbered in any document.
		ID = 0;
	}

	@Override
	public void FormatObject()
	{
		// Only the base font and encoding are written. The standard fonts need no font file and no
		// /Widths entry.
		SetData("<<\n/Type /Font\n/Subtype /Type1\n/BaseFont /" + FontName + "\n/Encoding /WinAnsiEncoding\n>>");
	}

	/**
	 * Writes the font metrics file of the client: the font name, ascent, descent and leading
	 * (1/1000 of the size) and the widths of the codes 32..255, one "key=value" a line.
	 */
	public boolean CreateIDF(String FileName)
	{
		try
		{
			// Missing parent directories are created. A bare file name has no parent and is
			// written in the working directory.
			File f = new File(FileName);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			StringBuffer sb = new StringBuffer();
			sb.append("name=").append(FontName).append('\n');
			// Metrics are written in thousandths, e.g. a Helvetica ascent of 0.718 becomes 718.
			sb.append("ascent=").append(Math.round(Ascent * 1000)).append('\n');
			sb.append("descent=").append(Math.round(Descent * 1000)).append('\n');
			sb.append("leading=").append(Math.round(getLeading() * 1000)).append('\n');
			sb.append("widths=");
			for (int c = 32; c < 256; c++)
				sb.append(c > 32 ? "," : "").append(GetCharWidth((char) WinAnsiEncode(c)));
			sb.append('\n');
			FileWriter w = new FileWriter(f);
			try
			{
				w.write(sb.toString());
			}
			finally
			{
				w.close();
			}
			return true;
		}
		catch (IOException e)
		{
			// Failures are reported on stderr and returned as false, never thrown.
			System.err.println("[PdfFont::CreateIDF] " + FileName + ": " + e.getMessage());
			return false;
		}
	}
}
