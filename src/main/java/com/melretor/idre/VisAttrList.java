package com.melretor.idre;

import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.idre.pdf.PdfFont;
import com.melretor.is.VisAttrObj;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Wrapper class to hold visual attributes. This class wraps {@link com.melretor.is.VisAttrList} in order to provide convenient
 * methods which might need the {@link CBook} containing the visual attributes for proper use.
 */
public final class VisAttrList implements Serializable
{
	//////////////////////////////
	//	Static initialization.
	//////////////////////////////
	static
	{
		// Font directories are scanned once when the class loads, before any font is built; a path
		// that does not exist just contributes no fonts.
		PdfFont.scanFontDirectory("c:/windows/fonts");
		PdfFont.scanFontDirectory("c:/winnt/fonts");
	}

	//////////////////////////////
	//	Private variables
	//////////////////////////////
	private com.melretor.is.VisAttrList IVSlist = null;
	private Hashtable[][] CachedFonts = null;
	private Hashtable[][] CachedFonts2 = null;
	
	public CBook Parent = null;
		
	//////////////////////////////
	//	Public methods
	//////////////////////////////

	/**
	 * Sets the underlying {@link com.melretor.is.VisAttrList} object
	 * @param AttrList Visual attribute list to be used by this object.
	 */
	public void set_VisualStyleList(com.melretor.is.VisAttrList AttrList)
	{
		IVSlist = AttrList;
		// The caches are rebuilt from the list size at this moment; set_Size does not resize them,
		// so indexes beyond this size fail in Font, set_Font and ResetFonts.
		CachedFonts = new Hashtable[AttrList.Size()][7];
		for(int i=0; i<AttrList.Size(); i++)
			for(int j=0; j<CachedFonts[i].length; j++)
				CachedFonts[i][j] = new Hashtable();
		CachedFonts2 = new Hashtable[AttrList.Size()][7];
		for(int i=0; i<AttrList.Size(); i++)
			for(int j=0; j<CachedFonts2[i].length; j++)
				CachedFonts2[i][j] = new Hashtable();
	}
	
	/**
	 * @return int	The number of available elements on the visual attributes list.
	 */
	public int Size()
	{
		return IVSlist.Size();
	}

	/**
	 * Sets the list size.
	 * @param Value The new list size.
	 */
	public void set_Size(int Value)
	{
		IVSlist.set_Size(Value);
	}

	/**
	 * @param IndVA Element's index.
	 * @return Object	The element at the specified index.
	 */
	public Object VisualAttribute(int IndVA)
	{
		return IVSlist.VisualAttribute(IndVA);
	}

	/**
	 * Sets an element in the list.
	 * @param IndVA	Element's index.
	 * @param Value	New object to be inserted at the specified index.
	 */
	public void set_VisualAttribute(int IndVA, VisAttrObj Value)
	{
		IVSlist.set_VisualAttribute(IndVA, Value);
	}

	/**
	 * @param IndVA Element's index.
	 * @return Object	The derived element at the specified index.
	 */
	public Object Derived(int IndVA)
	{
		return IVSlist.Derived(IndVA);
	}

	/**
	 * Sets a derived element in the list.
	 * @param IndVA	Element's index.
	 * @param Value	New object to be inserted at the specified index.
	 */
	public void set_Derived(int IndVA, VisAttrObj Value)
	{
		IVSlist.set_Derived(IndVA, Value);
	}

	/**
	 * @param IndVA Element's index.
	 * @param Index	Position in the array.
	 * @return int	The alignment at the specified index.
	 */
	public int Alignment(int IndVA, int Index)
	{
		return IVSlist.Alignment(IndVA, Index);
	}

	/**
	 * Sets an alignment in the list.
	 * @param IndVA	Element's index.
	 * @param Value	Alignment value.
	 */
	public void set_Alignment(int IndVA, int Index, int Value)
	{
		IVSlist.set_Alignment(IndVA, Index, Value);
	}

	/**
	 * @param IndVA Element's index.
	 * @return int	The control type at the specified index.
	 */
	public int ControlType(int IndVA)
	{
		return IVSlist.ControlType(IndVA);
	}

	/**
	 * Sets the control type at the specified index.
	 * @param IndVA	Element's index.
	 * @param Value	Control type value.
	 */
	public void set_ControlType(int IndVA, int Value)
	{
		IVSlist.set_ControlType(IndVA, Value);
	}

	/**
	 * @param IndVA Element's index.
	 * @return String	The mask at the specified index.
	 */
	public String Mask(int IndVA)
	{
		return IVSlist.Mask(IndVA);
	}

	/**
	 * Sets the mask at the specified index.
	 * @param IndVA	Element's index.
	 * @param Value	Mask value.
	 */
	public void set_Mask(int IndVA, String Value)
	{
		IVSlist.set_Mask(IndVA, Value);
	}


	/**
	 * @param IndVA Element's index.
	 * @return int	The row offset at the specified index.
	 */
	public int RowOffset(int IndVA)
	{
		return IVSlist.RowOffset(IndVA);
	}

	/**
	 * Sets the row offset at the specified index.
	 * @param IndVA	Element's index.
	 * @param Value	Row offset value.
	 */
	public void set_RowOffset(int IndVA, int Value)
	{
		IVSlist.set_RowOffset(IndVA, Value);
	}


	/**
	 * @param IndVA Element's index.
	 * @param Idx	Index of the border type.
	 * @return int	The border type at the specified index.
	 */
	public int BorderType(int IndVA, int Idx)
	{
		return IVSlist.BorderType(IndVA, Idx);
	}

	/**
	 * Sets the border type at the specified index.
	 * @param IndVA Element's index.
	 * @param Idx	Index of the border type.
	 * @param Value	New value of the border type at the specified index.
	 */
	public void set_BorderType(int IndVA, int Idx, int Value)
	{
		IVSlist.set_BorderType(IndVA, Idx, Value);
	}




	/**
	 * @param IndVA		Element's index.
	 * @param Index	Index of the color
	 * @return int	The color at the specified index.
	 */
	public int Color(int IndVA, int Index)
	{
		return IVSlist.Color(IndVA, Index);
	}

	/**
	 * Sets the color at the specified index in the list.
	 * @param IndVA	Element's index.
	 * @param Value	Color value.
	 */
	public void set_Color(int IndVA, int Index, int Value)
	{
		IVSlist.set_Color(IndVA, Index, Value);
	}


	/**
	 * @param IndVA		Element's index.
	 * @param Index	Index of the gradient pt color
	 * @return int	The gradient color of the specified record.
	 */
	public int GradCol(int IndVA, int Index)
	{
		return IVSlist.GradCol(IndVA, Index);
	}

	/**
	 * Sets the gradient color at the specified index in the list.
	 * @param IndVA	Element's index.
	 * @param Value	Gradient color value.
	 */
	public void set_GradCol(int IndVA, int Index, int Value)
	{
		IVSlist.set_GradCol(IndVA, Index, Value);
	}


	/**
	 * @param IndVA		Element's index.
	 * @param Index	Index of the gradient direction
	 * @return int	The gradient direction at the specified index.
	 */
	public int GradDir(int IndVA, int Index)
	{
		return IVSlist.GradDir(IndVA, Index);
	}

	/**
	 * Sets the gradient direction at the specified index in the list.
	 * @param IndVA	Element's index.
	 * @param Value	Gradient direction value.
	 */
	public void set_GradDir(int IndVA, int Index, int Value)
	{
		IVSlist.set_GradDir(IndVA, Index, Value);
	}


	/**
	 * @param IndVA		Element's index.
	 * @param Index	Index of the opacity
	 * @return int	The opacity at the specified index.
	 */
	public int Opacity(int IndVA, int Index)
	{
		return IVSlist.Opacity(IndVA, Index);
	}

	/**
	 * Sets the opacity at the specified index in the list.
	 * @param IndVA	Element's index.
	 * @param Value	Opacity value.
	 */
	public void set_Opacity(int IndVA, int Index, int Value)
	{
		IVSlist.set_Opacity(IndVA, Index, Value);
	}


	public Object Font(int IndVA, int Index)
	{
		// An empty style string keeps the stored font name and uses the first cache.
		return Font(IndVA, Index, "");
	}

	public Object Font(int IndVA, int Index, String BIUS)
	{
		return Font(IndVA, Index, BIUS, 1);
	}
	
	/**
	 * @param IndVA		Element's index.
	 * @param Index	Index of the font.
	 * @param BIUS	String containing B, I, U chars.
	 * @param WhichCache	2 selects the second font cache, any other value the first one.
	 * @return Object	A cached or newly created MyFont.
	 */
	public Object Font(int IndVA, int Index, String BIUS, int WhichCache)
	{	
		Hashtable[][] Cache;
		// Both caches have the same shape, so one element index can hold two independent font
		// instances for the same name.
		if(WhichCache == 2)
			Cache = CachedFonts2;
		else
			Cache = CachedFonts;
		
		String FontName = IVSlist.Font(IndVA, Index);
		// An empty BIUS keeps the stored font name unchanged; otherwise the name must have at
		// least three comma-separated parts, or indexing part 2 throws.
		if(BIUS.length() != 0)
		{
			// The second part of the stored name is replaced by BIUS, and any parts after the
			// third are dropped from the rebuilt name.
			String[] FontNameParts = FontName.split(",");
			FontNameParts[1] = BIUS;
			FontName = FontNameParts[0] + "," + FontNameParts[1] + "," + FontNameParts[2];
		}
		
		// The key includes the B/I/U override, so each style variant of the same font is cached
		// separately per element and font index.
		if(Cache[IndVA][Index].get(FontName) != null)
			return Cache[IndVA][Index].get(FontName);
		
		// Embedding and Unicode are read from the element's flags only when the font is first
		// built; a later flag change does not affect a font already cached.
		boolean EmbedFont = (IVSlist.Flags(IndVA) & 0x400000) != 0;
		boolean UnicodeFont = (IVSlist.Flags(IndVA) & 0x800000) != 0;
	
		MyFont newFont = new MyFont(FontName, EmbedFont, UnicodeFont);
		newFont.LetterSpacing = IVSlist.LetterSpacing(IndVA);
		newFont.HorizontalScale = IVSlist.HorizontalScale(IndVA);
		newFont.WordSpacing = IVSlist.WordSpacing(IndVA);
		
		// A later call with the same element, index and name returns this same instance, so
		// callers share it and its spacing fields.
		Cache[IndVA][Index].put(FontName, newFont);
		
		return newFont;
	}
	
	/**
	 * Sets the font at the specified index in the list.
	 * @param IndVA	Element's index.
	 * @param Index	Index of the font to set.
	 * @param Value	Font value.
	 */
	public void set_Font(int IndVA, int Index, String Value)
	{
		IVSlist.set_Font(IndVA, Index, Value);
		
		//!!!: similar fonts could be uncached too, depending on the modified Value string
		// for example editing bold, italic, serif of the very same font does not uncache
		CachedFonts[IndVA][Index].remove(Value);
	}

			public int Flags(int IndVA)
			{
				return IVSlist.Flags(IndVA);
			}
		
			public void set_Flags(int IndVA, int Value)
			{
				IVSlist.set_Flags(IndVA, Value);
			}
		

			public int CBorColor(int IndVA, int Index)
			{
				return IVSlist.CBorColor(IndVA, Index);
			}
		
			public void set_CBorColor(int IndVA, int Index, int Value)
			{
				IVSlist.set_CBorColor(IndVA, Index, Value);
			}
		

			public int CBorWidth(int IndVA, int Index)
			{
				return IVSlist.CBorWidth(IndVA, Index);
			}
		
			public void set_CBorWidth(int IndVA, int Index, int Value)
			{
				IVSlist.set_CBorWidth(IndVA, Index, Value);
			}
		

			public int CBorPadding(int IndVA, int Index)
			{
				return IVSlist.CBorPadding(IndVA, Index);
			}
		
			public void set_CBorPadding(int IndVA, int Index, int Value)
			{
				IVSlist.set_CBorPadding(IndVA, Index, Value);
			}
		

			public int CBorType(int IndVA, int Index)
			{
				return IVSlist.CBorType(IndVA, Index);
			}
		
			public void set_CBorType(int IndVA, int Index, int Value)
			{
				IVSlist.set_CBorType(IndVA, Index, Value);
			}
		
	
	
	/**
	 * Applies the mask of the visual attribute at the specified index in the list to the selected variant.
	 * @param VisStyle	Index of the attribute to apply.
	 * @param Value		Variant to format.
	 * @param Text		Receives the formatted text.
	 * @param w 		Context passed to IDL.Format.
	 * @return true if the attribute has a mask.
	 */
	public boolean ApplyMask(int VisStyle, IDVariant Value, IDVariant Text, Object w)
	{		
		String m = IVSlist.Mask(VisStyle);
		
		// A null or empty mask leaves Text unchanged and reports that no mask applies.
		if((m == null) || (m.length()== 0))
			return false;

		// A mask of exactly "=" copies the value through unformatted.
		if(m.equals("="))
		{
			Text.set(Value);
		}
		else
		{
			Text.set(IDL.Format(Value, new IDVariant(m), w));
		}
		return true;
	}



	/**
	 * @param IndVA		Element's index.
	 * @param TopPadding	top padding
	 * @param LeftPadding	left padding
	 * @param BottomPadding	bottom padding
	 * @param RightPadding	right padding
	 */
	public void GetPaddings(int IndVA, IDVariant TopPadding, IDVariant LeftPadding, IDVariant BottomPadding, IDVariant RightPadding)
	{		
		GetPaddings(IndVA, TopPadding, LeftPadding, BottomPadding, RightPadding, -1);
	}	



	/**
	 * @param IndVA		Element's index.
	 * @param TopPadding	top padding
	 * @param LeftPadding	left padding
	 * @param BottomPadding	bottom padding
	 * @param RightPadding	right padding
	 * @param Units	units (-1 = no conversion)
	 */
	public void GetPaddings(int IndVA, IDVariant TopPadding, IDVariant LeftPadding, IDVariant BottomPadding, IDVariant RightPadding, int Units)
	{		
		GetPaddings(IndVA, TopPadding, LeftPadding, BottomPadding, RightPadding, Units, null);
	}	



	/**
	 * @param IndVA		Element's index.
	 * @param TopPadding	top padding
	 * @param LeftPadding	left padding
	 * @param BottomPadding	bottom padding
	 * @param RightPadding	right padding
	 * @param Units	units (-1 = no conversion)
	 * @param PE	print engine
	 */
	public void GetPaddings(int IndVA, IDVariant TopPadding, IDVariant LeftPadding, IDVariant BottomPadding, IDVariant RightPadding, int Units, CPEBase PE)
	{		
		int vBorderType = BorderType(IndVA, 1);

		float Top=0.0f;
		float Left=0.0f;
		float Bottom=0.0f;
		float Right=0.0f;
		
		// 9 is the custom border type with per-side values
		switch(vBorderType)
		{


			// Type 1 has no padding; types not listed here also fall through with zero on every
			// side.
			case 1:
				Top=0.0f;
				Left=0.0f;
				Bottom=0.0f;
				Right=0.0f;
				break;

			case 2:
				Top=12.0f;
				Left=0.0f;
				Bottom=12.0f;
				Right=0.0f;
				break;

			case 3:
				Top=0.0f;
				Left=12.0f;
				Bottom=0.0f;
				Right=12.0f;
				break;

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				Top=12.0f;
				Left=12.0f;
				Bottom=12.0f;
				Right=12.0f;
				break;
			case 9:
				// Per-side values are read in the order 1 top, 2 right, 3 bottom, 4 left.
				Top=  CBorPadding(IndVA, 1);
				Left=  CBorPadding(IndVA, 4);
				Bottom=  CBorPadding(IndVA, 3);
				Right=  CBorPadding(IndVA, 2);
				break;
		}

		if(Units != -1)
		{
			if(Units == 1)
			{
				// Both conversions truncate to int after scaling, so a padding of 12 in unit 1
				// becomes 105 and in other units becomes 41.
				Top *= 8.819445f;
				Left *= 8.819445f;
				Bottom *= 8.819445f;
				Right *= 8.819445f;
			}
			else
			{
				Top *= 3.4722223f;
				Left *= 3.4722223f;
				Bottom *= 3.4722223f;
				Right *= 3.4722223f;
			}
		}






		// For the HTML engine, the method returns here without writing to the output variants, so
		// they keep whatever values the caller gave them.
		if( PE instanceof CPEHTML)
			return;

		// Border widths are added to the paddings.


               IDVariant TopBrdWidth=new IDVariant(0L);
               IDVariant LeftBrdWidth=new IDVariant(0L);
               IDVariant BottomBrdWidth=new IDVariant(0L);
               IDVariant RightBrdWidth=new IDVariant(0L);



		// Border widths are converted with the same Units and engine as the paddings, so the sums
		// are in matching units.
		GetBorderWidths(IndVA,TopBrdWidth,LeftBrdWidth,BottomBrdWidth,RightBrdWidth,Units,PE);

		// Padding and border width are each truncated to int before they are added, so fractional
		// parts of both are lost separately.
		TopPadding.set(  new IDVariant( ((int) Top) + TopBrdWidth.intValue()) );
		LeftPadding.set(  new IDVariant(((int) Left) + LeftBrdWidth.intValue()) );
		BottomPadding.set(  new IDVariant(((int) Bottom)+BottomBrdWidth.intValue()) );
		RightPadding.set(  new IDVariant(((int) Right)+RightBrdWidth.intValue()) );

		return;
	}


	/**
	 * Gets the border widths without unit conversion.
	 * @param IndVA		Element's index.
	 * @param TopBrdWidth	top Border
	 * @param LeftBrdWidth	left Border
	 * @param BottomBrdWidth	bottom Border
	 * @param RightBrdWidth	right Border
	 */
	public void GetBorderWidths	(int IndVA, IDVariant TopBrdWidth, IDVariant LeftBrdWidth, IDVariant BottomBrdWidth, IDVariant RightBrdWidth)
	{
		GetBorderWidths(IndVA, TopBrdWidth, LeftBrdWidth, BottomBrdWidth, RightBrdWidth, -1);
	}	





	/**
	 * Gets the border widths using the specified units.
	 * @param IndVA		Element's index.
	 * @param TopBrdWidth	top Border
	 * @param LeftBrdWidth	left Border
	 * @param BottomBrdWidth	bottom Border
	 * @param RightBrdWidth	right Border
	 * @param Units	units (-1 = no conversion)
	 */
	public void GetBorderWidths	(int IndVA, IDVariant TopBrdWidth, IDVariant LeftBrdWidth, IDVariant BottomBrdWidth, IDVariant RightBrdWidth, int Units)
	{		
		GetBorderWidths(IndVA, TopBrdWidth, LeftBrdWidth, BottomBrdWidth, RightBrdWidth, Units, null);
	}	

	/**
	 * Gets the border widths using the specified units.
	 * @param IndVA		Element's index.
	 * @param TopBrdWidth	top Border
	 * @param LeftBrdWidth	left Border
	 * @param BottomBrdWidth	bottom Border
	 * @param RightBrdWidth	right Border
	 * @param Units	units (-1 = no conversion)
	 * @param PE		engine to calculate the default width of the borders.
	 */
	public void GetBorderWidths	(int IndVA, IDVariant TopBrdWidth, IDVariant LeftBrdWidth, IDVariant BottomBrdWidth, IDVariant RightBrdWidth, int Units, CPEBase PE)
	{		
		int vBorderType = BorderType(IndVA, 1);

		float Top=0.0f;
		float Left=0.0f;
		float Bottom=0.0f;
		float Right=0.0f;

		// Without an engine the default border width is 1, so in unit 1 a full border becomes 8
		// after truncation of 8.819445.
		float DefaultWidth = (PE != null)? PE.GetBorderSize(): 1.0f;


		// 9 is the custom border type with per-side values
		switch(vBorderType)
		{


			case 1:
				Top=0.0f;
				Left=0.0f;
				Bottom=0.0f;
				Right=0.0f;
				break;

			case 2:
				Top=DefaultWidth;
				Left=0.0f;
				Bottom=DefaultWidth;
				Right=0.0f;
				break;

			case 3:
				Top=0.0f;
				Left=DefaultWidth;
				Bottom=0.0f;
				Right=DefaultWidth;
				break;

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				Top=DefaultWidth;
				Left=DefaultWidth;
				Bottom=DefaultWidth;
				Right=DefaultWidth;
				break;
			case 9:
				// Custom widths use the same side order as the custom paddings: 1 top, 2 right, 3
				// bottom, 4 left.
				Top=  CBorWidth(IndVA, 1);
				Left=  CBorWidth(IndVA, 4);
				Bottom=  CBorWidth(IndVA, 3);
				Right=  CBorWidth(IndVA, 2);
				break;
		}

		// Any Units value other than -1 and 1 uses the second factor.
		if(Units != -1)
		{
			if(Units == 1)
			{
				Top *= 8.819445f;
				Left *= 8.819445f;
				Bottom *= 8.819445f;
				Right *= 8.819445f;
			}
			else
			{
				Top *= 3.4722223f;
				Left *= 3.4722223f;
				Bottom *= 3.4722223f;
				Right *= 3.4722223f;
			}
		}



        
		// The widths are written as int, so a default width below 1 with no conversion becomes 0.
		TopBrdWidth.set( new IDVariant( (int) Top) );
		LeftBrdWidth.set(new IDVariant( (int) Left));
		BottomBrdWidth.set( new IDVariant((int) Bottom) );
		RightBrdWidth.set(new IDVariant( (int) Right));

		return;
	}

	/**
	 * Reset cached Fonts.
	 */
	public void ResetFonts()
	{
		ResetFonts(1);
	}	

	public void ResetFonts(int WhichCache )
	{		
		Hashtable[][] Cache;
		if(WhichCache== 2)
			Cache = CachedFonts2;
		else
			Cache = CachedFonts;
		
		
		// Fonts are reset in place rather than removed, so cached instances stay shared with their
		// current holders.
		for(int i=0; i<Cache.length; i++)
			for(int j=0; j<Cache[i].length; j++)
			{
				Enumeration ide = Cache[i][j].elements();
				while(ide.hasMoreElements())
				{
					MyFont f = (MyFont)ide.nextElement();
					// Hashtable never stores null values, so this check never skips an entry.
					if(f!= null)
						f.Reset();
				}
			}
	}	


	/**
	 * Calls {@link com.melretor.is.VisAttrList#GetTrueIdx}
	 * @param idx
	 */	
	public int GetTrueIdx(int idx)
	{
		return IVSlist.GetTrueIdx(idx);
	}	
	
}
