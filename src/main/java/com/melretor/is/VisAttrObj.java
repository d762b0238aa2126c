/*
 * Stores a visual style whose slots either hold their own value or fall through to a parent style,
 * and writes that style to XML for a renderer as either a full element or a change delta. Every
 * setter writes a slot and raises a change flag: one bit of RD3PropChg for scalar properties, or
 * one bit of a per-group Diff array for indexed ones, plus RD3Changed. RD3RenderDifferences reads
 * those flags, writes attributes through SetRD3Property and SetRD3GroupProperties, then clears
 * them, so each change is emitted once. set_Derived can copy inherited values into the object
 * before switching parents. AdaptWebRect shrinks a rectangle by the resolved border and padding
 * widths.
 */
package com.melretor.is;

import com.melretor.Rect;
import com.melretor.XMLNode;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds one set of visual attributes and can inherit from a parent through iDerived. Every slot
 * has a marker meaning "not set here", and the getters then defer to the parent. The marker is -1
 * for ints, -2 for iColor and CustColor, and null for strings (fonts: null or empty); the mask and
 * the cursor have an Assigned flag instead of a marker. The class also tracks which properties
 * changed, so that RD3RenderDifferences can emit only the deltas.
 */
final public class VisAttrObj implements Serializable {
    /**
     * Upper bounds of the 1-based indexed slots. Each array below is sized bound + 1, so index
     * bound is valid and slot 0 stays unused.
     */
    static final public int MAX_FONTS = 6;
    static final int MAX_COLORS = 23;
    static final int MAX_BORDERS = 6;
    static final int MAX_ALIGNMENTS = 3;
    static final int MAX_CUSTBORDERS = 4;
    int[] iAlignment = new int[MAX_ALIGNMENTS + 1];
    int iControlType;
    String iCursor;
    String iMask;
    /**
     * Mask and cursor use these flags instead of a marker value, so an explicitly set null still
     * blocks inheritance.
     */
    boolean iMaskAssigned;
    boolean iCursorAssigned;
    int iRowOffset;
    int iHeaderOffset;
    int[] iBorderType = new int[MAX_BORDERS + 1];
    int[] iColor = new int[MAX_COLORS + 1];
    String[] iFont = new String[MAX_FONTS + 1];
    int iFlags;
    public String iGuid;
    /**
     * Identifies this object in rendered XML. It forms the id "vis:Index", and a child writes its
     * parent's Index as its "der" attribute.
     */
    public int Index;
    int[] CustColor = new int[MAX_CUSTBORDERS + 1];
    int[] CustWidth = new int[MAX_CUSTBORDERS + 1];
    int[] CustType = new int[MAX_CUSTBORDERS + 1];
    int[] CustPadding = new int[MAX_CUSTBORDERS + 1];
    int[] iGradCol = new int[MAX_COLORS + 1];
    int[] iGradDir = new int[MAX_COLORS + 1];
    int[] iOpacity = new int[MAX_COLORS + 1];
    int iLetterSpacing;
    int iWordSpacing;
    int iHorizontalScale;
    public String iClassName;
    public String iClassHeader;
    /**
     * Consulted by every getter when the local slot holds its marker. Chains can be several levels
     * deep, because each getter recurses through the parent's getter.
     */
    VisAttrObj iDerived;
    /**
     * Set by every setter and cleared only by RD3RenderDifferences. It decides whether a delta
     * render emits anything at all.
     */
    private boolean RD3Changed = false;
    /**
     * One bit per scalar property, numbered 0 to 11 as the cases of SetRD3Property map them.
     * Indexed groups use the Diff arrays below instead.
     */
    private BitArray RD3PropChg = new BitArray(12);
    /**
     * Only set_Derived reads it here. When true, set_Derived pins inherited values before the
     * parent is switched.
     */
    protected boolean RD3NewObj = false;
    /**
     * Per-slot change bits for the indexed groups, sized like the arrays they track.
     * SetRD3GroupProperties reads these bits and then clears them.
     */
    protected BitArray AlignmentDiff = new BitArray(MAX_ALIGNMENTS + 1);
    protected BitArray BorderTypeDiff = new BitArray(MAX_BORDERS + 1);
    protected BitArray ColorDiff = new BitArray(MAX_COLORS + 1);
    protected BitArray FontDiff = new BitArray(MAX_FONTS + 1);
    protected BitArray CustColorDiff = new BitArray(MAX_CUSTBORDERS + 1);
    protected BitArray CustWidthDiff = new BitArray(MAX_CUSTBORDERS + 1);
    protected BitArray CustTypeDiff = new BitArray(MAX_CUSTBORDERS + 1);
    protected BitArray CustPaddingDiff = new BitArray(MAX_CUSTBORDERS + 1);
    protected BitArray GradColDiff = new BitArray(MAX_COLORS + 1);
    protected BitArray GradDirDiff = new BitArray(MAX_COLORS + 1);
    protected BitArray OpacityDiff = new BitArray(MAX_COLORS + 1);

    /**
     * Fills every slot with its "not set" marker, so a new object inherits everything once it is
     * given a parent. Strings keep Java's null default, which is their marker. Slot 0 of each
     * array keeps 0 because no loop or render step reads it.
     */
    public VisAttrObj() {
        iControlType = -1;
        iMaskAssigned = false;
        iCursorAssigned = false;
        iRowOffset = -1;
        iHeaderOffset = -1;
        iFlags = -1;
        // indexed arrays are 1-based, slot 0 is unused
        for (int i = 1; i <= MAX_ALIGNMENTS; i++)
            iAlignment[i] = -1;
        for (int i = 1; i <= MAX_BORDERS; i++)
            iBorderType[i] = -1;
        // Colors and custom border colors use -2 as their marker, so -1 is an ordinary stored
        // value for them.
        for (int i = 1; i <= MAX_COLORS; i++) {
            iColor[i] = -2;
        }
        for (int i = 1; i <= MAX_CUSTBORDERS; i++) {
            CustColor[i] = -2;
            CustWidth[i] = -1;
            CustType[i] = -1;
            CustPadding[i] = -1;
        }
        for (int i = 1; i <= MAX_COLORS; i++) {
            iGradCol[i] = -1;
            iGradDir[i] = -1;
            iOpacity[i] = -1;
        }
        iLetterSpacing = -1;
        iWordSpacing = -1;
        iHorizontalScale = -1;
    }

    /**
     * Returns the direct parent, not the resolved chain. It is null until set_Derived runs.
     */
    public VisAttrObj Derived() {
        return iDerived;
    }

    /**
     * Before the parent of an object with RD3NewObj set is replaced, each slot still at its marker
     * is pinned if the old and new parent disagree on it. The slot receives the old parent's
     * resolved value, or the new parent's value if there was no old parent. Example: own control
     * type -1, old parent resolves 3, new parent 5, so iControlType becomes 3 and the visible
     * value stays 3. Had both resolved 5, the slot would stay -1 and keep inheriting. Value must
     * be non-null in that branch, because each comparison calls into it.
     */
    public void set_Derived(VisAttrObj Value) {
        if (this.RD3NewObj) {
            if (this.iControlType == -1)
                if (this.iDerived == null || this.iDerived.ControlType() != Value.ControlType())
                    this.iControlType = this.iDerived != null ? this.iDerived.ControlType() : Value.ControlType();
            // Mask and cursor test the Assigned flag and compare with Objects.equals. Two null
            // masks therefore count as equal and leave the slot inheriting.
            if (!this.iMaskAssigned)
                if (this.iDerived == null || !Objects.equals(this.iDerived.Mask(), Value.Mask())) {
                    this.iMaskAssigned = true;
                    this.iMask = this.iDerived != null ? this.iDerived.Mask() : Value.Mask();
                }
            if (!this.iCursorAssigned)
                if (this.iDerived == null || !Objects.equals(this.iDerived.Cursor(), Value.Cursor())) {
                    this.iCursorAssigned = true;
                    this.iCursor = this.iDerived != null ? this.iDerived.Cursor() : Value.Cursor();
                }
            if (this.iRowOffset == -1)
                if (this.iDerived == null || this.iDerived.RowOffset() != Value.RowOffset())
                    this.iRowOffset = this.iDerived != null ? this.iDerived.RowOffset() : Value.RowOffset();
            if (this.iHeaderOffset == -1)
                if (this.iDerived == null || this.iDerived.HeaderOffset() != Value.HeaderOffset())
                    this.iHeaderOffset = this.iDerived != null ? this.iDerived.HeaderOffset() : Value.HeaderOffset();
            if (this.iFlags == -1)
                if (this.iDerived == null || this.iDerived.Flags() != Value.Flags())
                    this.iFlags = this.iDerived != null ? this.iDerived.Flags() : Value.Flags();
            for (int i = 1; i <= MAX_ALIGNMENTS; i++)
                if (this.iAlignment[i] == -1)
                    if (this.iDerived == null || this.iDerived.Alignment(i) != Value.Alignment(i))
                        this.iAlignment[i] = this.iDerived != null ? this.iDerived.Alignment(i) : Value.Alignment(i);
            for (int i = 1; i <= MAX_BORDERS; i++)
                if (this.iBorderType[i] == -1)
                    if (this.iDerived == null || this.iDerived.BorderType(i) != Value.BorderType(i))
                        this.iBorderType[i] = this.iDerived != null ? this.iDerived.BorderType(i) : Value.BorderType(i);
            for (int i = 1; i <= MAX_COLORS; i++)
                if (this.iColor[i] == -2)
                    if (this.iDerived == null || this.iDerived.Color(i) != Value.Color(i))
                        this.iColor[i] = this.iDerived != null ? this.iDerived.Color(i) : Value.Color(i);
            for (int i = 1; i <= MAX_CUSTBORDERS; i++) {
                if (this.CustColor[i] == -2)
                    if (this.iDerived == null || this.iDerived.CBorColor(i) != Value.CBorColor(i))
                        this.CustColor[i] = this.iDerived != null ? this.iDerived.CBorColor(i) : Value.CBorColor(i);
                if (this.CustWidth[i] == -1)
                    if (this.iDerived == null || this.iDerived.CBorWidth(i) != Value.CBorWidth(i))
                        this.CustWidth[i] = this.iDerived != null ? this.iDerived.CBorWidth(i) : Value.CBorWidth(i);
                if (this.CustType[i] == -1)
                    if (this.iDerived == null || this.iDerived.CBorType(i) != Value.CBorType(i))
                        this.CustType[i] = this.iDerived != null ? this.iDerived.CBorType(i) : Value.CBorType(i);
                if (this.CustPadding[i] == -1)
                    if (this.iDerived == null || this.iDerived.CBorPadding(i) != Value.CBorPadding(i))
                        this.CustPadding[i] = this.iDerived != null ? this.iDerived.CBorPadding(i) : Value.CBorPadding(i);
            }
            for (int i = 1; i <= MAX_COLORS; i++) {
                if (this.iGradCol[i] == -1)
                    if (this.iDerived == null || this.iDerived.GradCol(i) != Value.GradCol(i))
                        this.iGradCol[i] = this.iDerived != null ? this.iDerived.GradCol(i) : Value.GradCol(i);
                if (this.iGradDir[i] == -1)
                    if (this.iDerived == null || this.iDerived.GradDir(i) != Value.GradDir(i))
                        this.iGradDir[i] = this.iDerived != null ? this.iDerived.GradDir(i) : Value.GradDir(i);
                if (this.iOpacity[i] == -1)
                    if (this.iDerived == null || this.iDerived.Opacity(i) != Value.Opacity(i))
                        this.iOpacity[i] = this.iDerived != null ? this.iDerived.Opacity(i) : Value.Opacity(i);
            }
            if (this.iLetterSpacing == -1)
                if (this.iDerived == null || this.iDerived.LetterSpacing() != Value.LetterSpacing())
                    this.iLetterSpacing = this.iDerived != null ? this.iDerived.LetterSpacing() : Value.LetterSpacing();
            if (this.iWordSpacing == -1)
                if (this.iDerived == null || this.iDerived.WordSpacing() != Value.WordSpacing())
                    this.iWordSpacing = this.iDerived != null ? this.iDerived.WordSpacing() : Value.WordSpacing();
            if (this.iHorizontalScale == -1)
                if (this.iDerived == null || this.iDerived.HorizontalScale() != Value.HorizontalScale())
                    this.iHorizontalScale = this.iDerived != null ? this.iDerived.HorizontalScale() : Value.HorizontalScale();
            // Strings count as unset here when null or empty, while ClassName() and ClassHeader()
            // defer to the parent only on null.
            if (this.iClassName == null || this.iClassName.length() == 0)
                if (this.iDerived == null || !Objects.equals(this.iDerived.ClassName(), Value.ClassName()))
                    this.iClassName = this.iDerived != null ? this.iDerived.ClassName() : Value.ClassName();
            if (this.iClassHeader == null || this.iClassHeader.length() == 0)
                if (this.iDerived == null || !Objects.equals(this.iDerived.ClassHeader(), Value.ClassHeader()))
                    this.iClassHeader = this.iDerived != null ? this.iDerived.ClassHeader() : Value.ClassHeader();
            for (int i = 1; i <= MAX_FONTS; i++)
                if (this.iFont[i] == null || this.iFont[i].length() == 0)
                    if (this.iDerived == null || !Objects.equals(this.iDerived.Font(i), Value.Font(i)))
                        this.iFont[i] = this.iDerived != null ? this.iDerived.Font(i) : Value.Font(i);
        }
        // The parent is replaced and bit 7 raised even when RD3NewObj is false. In that case no
        // slot is pinned, and inherited values follow the new parent.
        this.iDerived = Value;
        this.RD3Change(7);
    }

    /**
     * Returns the local value unless it is -1 and a parent exists; in that case it returns the
     * parent's resolved value. With no parent the marker itself is returned, so callers can
     * receive -1. Index should be 1 to MAX_ALIGNMENTS: 0 reads the unused slot, and larger values
     * throw ArrayIndexOutOfBoundsException.
     */
    public int Alignment(int Index) {
        if (this.iAlignment[Index] == -1 && this.iDerived != null)
            return iDerived.Alignment(Index);
        return this.iAlignment[Index];
    }

    /**
     * Indexed setters flag their slot in the group's Diff array and set RD3Changed directly,
     * because RD3PropChg has no bits for indexed slots. Writing -1 makes the slot inherit again,
     * yet the slot is still marked changed, so a delta reports the reset.
     */
    public void set_Alignment(int Index, int Value) {
        this.iAlignment[Index] = Value;
        this.AlignmentDiff.set(Index, true);
        this.RD3Changed = true;
    }

    public int ControlType() {
        if (this.iControlType == -1 && this.iDerived != null)
            return iDerived.ControlType();
        return this.iControlType;
    }

    /**
     * Scalar setters raise their RD3PropChg bit. The number must match the case in SetRD3Property
     * that writes this property.
     */
    public void set_ControlType(int Value) {
        this.iControlType = Value;
        this.RD3Change(0);
    }

    public int LetterSpacing() {
        if (this.iLetterSpacing == -1 && this.iDerived != null)
            return iDerived.LetterSpacing();
        return this.iLetterSpacing;
    }

    public void set_LetterSpacing(int Value) {
        this.iLetterSpacing = Value;
        this.RD3Change(4);
    }

    public int WordSpacing() {
        if (this.iWordSpacing == -1 && this.iDerived != null)
            return iDerived.WordSpacing();
        return this.iWordSpacing;
    }

    public void set_WordSpacing(int Value) {
        this.iWordSpacing = Value;
        this.RD3Change(5);
    }

    public int HorizontalScale() {
        if (this.iHorizontalScale == -1 && this.iDerived != null)
            return iDerived.HorizontalScale();
        return this.iHorizontalScale;
    }

    public void set_HorizontalScale(int Value) {
        this.iHorizontalScale = Value;
        this.RD3Change(6);
    }

    /**
     * Defers only while no mask was ever set. Once set_Mask has run, even a null value is returned
     * as the local one.
     */
    public String Mask() {
        if (!this.iMaskAssigned && this.iDerived != null)
            return iDerived.Mask();
        return this.iMask;
    }

    public void set_Mask(String Value) {
        this.iMask = Value;
        this.iMaskAssigned = true;
        this.RD3Change(1);
    }

    /**
     * Follows the same rule as Mask: the Assigned flag, not the value, decides whether the parent
     * is asked.
     */
    public String Cursor() {
        if (!this.iCursorAssigned && this.iDerived != null)
            return iDerived.Cursor();
        return this.iCursor;
    }

    public void set_Cursor(String Value) {
        this.iCursor = Value;
        this.iCursorAssigned = true;
        this.RD3Change(8);
    }

    public int RowOffset() {
        if (this.iRowOffset == -1 && this.iDerived != null)
            return iDerived.RowOffset();
        return this.iRowOffset;
    }

    public void set_RowOffset(int Value) {
        this.iRowOffset = Value;
        this.RD3Change(2);
    }

    public int HeaderOffset() {
        if (this.iHeaderOffset == -1 && this.iDerived != null)
            return iDerived.HeaderOffset();
        return this.iHeaderOffset;
    }

    public void set_HeaderOffset(int Value) {
        this.iHeaderOffset = Value;
        this.RD3Change(9);
    }

    public int BorderType(int Index) {
        if (this.iBorderType[Index] == -1 && this.iDerived != null)
            return iDerived.BorderType(Index);
        return this.iBorderType[Index];
    }

    public void set_BorderType(int Index, int Value) {
        this.iBorderType[Index] = Value;
        this.BorderTypeDiff.set(Index, true);
        this.RD3Changed = true;
    }

    /**
     * Defers only on -2, so a stored -1 is returned as a color value rather than inherited.
     */
    public int Color(int Index) {
        if (this.iColor[Index] == -2 && this.iDerived != null)
            return iDerived.Color(Index);
        return this.iColor[Index];
    }

    public void set_Color(int Index, int Value) {
        this.iColor[Index] = Value;
        this.ColorDiff.set(Index, true);
        this.RD3Changed = true;
    }

    /**
     * While a parent exists, null and empty both defer. An empty font name therefore cannot
     * override a parent's font.
     */
    public String Font(int Index) {
        if ((this.iFont[Index] == null || this.iFont[Index].length() == 0) && this.iDerived != null)
            return iDerived.Font(Index);
        return this.iFont[Index];
    }

    public void set_Font(int Index, String Value) {
        this.iFont[Index] = Value;
        this.FontDiff.set(Index, true);
        this.RD3Changed = true;
    }

    public int Flags() {
        if (this.iFlags == -1 && this.iDerived != null)
            return iDerived.Flags();
        return this.iFlags;
    }

    public void set_Flags(int Value) {
        this.iFlags = Value;
        this.RD3Change(3);
    }

    /**
     * AdaptWebRect reads custom border slots 1 to 4 as top, right, bottom and left.
     */
    public int CBorColor(int Index) {
        if (this.CustColor[Index] == -2 && this.iDerived != null)
            return iDerived.CBorColor(Index);
        return CustColor[Index];
    }

    public void set_CBorColor(int Index, int Value) {
        this.CustColor[Index] = Value;
        this.CustColorDiff.set(Index, true);
        this.RD3Changed = true;
    }

    public int CBorWidth(int Index) {
        if (this.CustWidth[Index] == -1 && this.iDerived != null)
            return iDerived.CBorWidth(Index);
        return CustWidth[Index];
    }

    public void set_CBorWidth(int Index, int Value) {
        this.CustWidth[Index] = Value;
        this.CustWidthDiff.set(Index, true);
        this.RD3Changed = true;
    }

    public int CBorPadding(int Index) {
        if (this.CustPadding[Index] == -1 && this.iDerived != null)
            return iDerived.CBorPadding(Index);
        return CustPadding[Index];
    }

    public void set_CBorPadding(int Index, int Value) {
        this.CustPadding[Index] = Value;
        this.CustPaddingDiff.set(Index, true);
        this.RD3Changed = true;
    }

    public int CBorType(int Index) {
        if (this.CustType[Index] == -1 && this.iDerived != null)
            return iDerived.CBorType(Index);
        return CustType[Index];
    }

    public void set_CBorType(int Index, int Value) {
        this.CustType[Index] = Value;
        this.CustTypeDiff.set(Index, true);
        this.RD3Changed = true;
    }

    /**
     * Shrinks r to its content box. Left and Top move inward by the left or top border plus
     * padding, and Width and Height lose both sides. Padding comes from the custom padding slots
     * when the resolved border type of Index is 9. Otherwise it is a fixed 2 pixels, on left and
     * top only for Index 2. Example: border type 4 with Index 1 gives 1 border and 2 padding per
     * side, so Left 10 becomes 13 and Width 100 becomes 94.
     */
    public void AdaptWebRect(int Index, Rect r, int calcType, int browserClass, String optClassName, boolean getPadding,
            boolean getBorder) {
        int padl=0, padt=0, padr=0, padb=0;
        int bordl=0, bordt=0, bordr=0, bordb=0;
        if (getPadding)
            if (BorderType(Index) == 9) {
                // Custom padding is multiplied by 4 and by 96/72, then truncated by the cast. A
                // padding of 3 gives 3 × 4 / 72 × 96 = 16, and a padding of 1 gives 5.33, so 5.
                padl = (int)(CBorPadding(4) * 4.0f / 72f * 96f);
                padt = (int)(CBorPadding(1) * 4.0f / 72f * 96f);
                padr = (int)(CBorPadding(2) * 4.0f / 72f * 96f);
                padb = (int)(CBorPadding(3) * 4.0f / 72f * 96f);
            } 
			else {
                if (Index == 2) {
                    padl = 2;
                    padt = 2;
                    padr = 0;
                    padb = 0;
                } else {
                    padb = 2;
                    padt = 2;
                    padr = 2;
                    padl = 2;
                }
            }
        // Border types outside 1 to 9 match no case and leave every width at 0, the same result as
        // type 1.
        if (getBorder)
            switch (BorderType(Index)) {
            case 1:
                bordb = 0;
                bordr = 0;
                bordt = 0;
                bordl = 0;
                break;
            case 2:
                // For Index 3 or 5 only the top edge counts; other indexes count top and bottom.
                if (Index == 3 || Index == 5) {
                    bordt = 1;
                    bordb = 0;
                    bordr = 0;
                    bordl = 0;
                } 
				else {
                    bordb = 1;
                    bordt = 1;
                    bordr = 0;
                    bordl = 0;
                }
                break;
            case 3:
                // For Index 3 or 5 only the left edge counts; other indexes count left and right.
                if (Index == 3 || Index == 5) {
                    bordl = 1;
                    bordb = 0;
                    bordr = 0;
                    bordt = 0;
                } else {
                    bordr = 1;
                    bordl = 1;
                    bordb = 0;
                    bordt = 0;
                }
                break;
            case 4:
                bordb = 1;
                bordr = 1;
                bordt = 1;
                bordl = 1;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                bordb = 2;
                bordr = 2;
                bordt = 2;
                bordl = 2;
                break;
            case 9:
                // Uses the same scaling as custom padding: a width of 1 becomes 5, and a width of
                // 3 becomes 16.
                bordl = (int) (CBorWidth(4) * 4.0f / 72.0f * 96.0f);
                bordt = (int) (CBorWidth(1) * 4.0f / 72.0f * 96.0f);
                bordr = (int) (CBorWidth(2) * 4.0f / 72.0f * 96.0f);
                bordb = (int) (CBorWidth(3) * 4.0f / 72.0f * 96.0f);
                break;
            }
        // Each field equal to -999 is skipped on its own. Width can shrink, for example, while
        // Left stays at -999.
        if (r.Left != -999) {
            r.Left = r.Left + bordl + padl;
        }
        if (r.Top != -999) {
            r.Top = r.Top + bordt + padt;
        }
        if (r.Width != -999) {
            r.Width = r.Width - bordl - bordr - padl - padr;
        }
        if (r.Height != -999) {
            r.Height = r.Height - bordt - bordb - padt - padb;
        }
    }

    /**
     * Defers on -1 like the other plain integer slots. Gradient color, direction and opacity share
     * the MAX_COLORS indexing of iColor.
     */
    public int GradCol(int Index) {
        if (this.iGradCol[Index] == -1 && this.iDerived != null)
            return iDerived.GradCol(Index);
        return this.iGradCol[Index];
    }

    public void set_GradCol(int Index, int Value) {
        this.iGradCol[Index] = Value;
        this.GradColDiff.set(Index, true);
        this.RD3Changed = true;
    }

    public int GradDir(int Index) {
        if (this.iGradDir[Index] == -1 && this.iDerived != null)
            return iDerived.GradDir(Index);
        return this.iGradDir[Index];
    }

    public void set_GradDir(int Index, int Value) {
        this.iGradDir[Index] = Value;
        this.GradDirDiff.set(Index, true);
        this.RD3Changed = true;
    }

    public int Opacity(int Index) {
        if (this.iOpacity[Index] == -1 && this.iDerived != null)
            return iDerived.Opacity(Index);
        return this.iOpacity[Index];
    }

    public void set_Opacity(int Index, int Value) {
        this.iOpacity[Index] = Value;
        this.OpacityDiff.set(Index, true);
        this.RD3Changed = true;
    }

    /**
     * Defers only on null, so an empty string set locally is returned as is and hides the parent's
     * name.
     */
    public String ClassName() {
        if (this.iClassName == null && this.iDerived != null)
            return iDerived.ClassName();
        return this.iClassName;
    }

    /**
     * Setting the class name also overwrites the class header and flags both bits 10 and 11. Any
     * header set earlier is replaced, so set_ClassHeader must run afterwards to keep a different
     * header.
     */
    public void set_ClassName(String Value) {
        this.iClassName = Value;
        this.iClassHeader = Value;
        this.RD3Change(10);
        this.RD3Change(11);
    }

    public String ClassHeader() {
        if (this.iClassHeader == null && this.iDerived != null)
            return iDerived.ClassHeader();
        return this.iClassHeader;
    }

    public void set_ClassHeader(String Value) {
        this.iClassHeader = Value;
        this.RD3Change(11);
    }

    /**
     * Gives, for example, "vis:4" for Index 4. RD3RenderDifferences uses it as the id attribute of
     * the rendered element.
     */
    public String GetRD3Ident() {
        return GetRD3Name() + ":" + Index; //$NON-NLS-1$
    }

    private String GetRD3Name() {
        return "vis"; //$NON-NLS-1$
    }

    /**
     * Raises one RD3PropChg bit and sets RD3Changed. The two-argument form can also clear a bit,
     * but it still sets RD3Changed.
     */
    protected void RD3Change(int idx) {
        RD3Change(idx, true);
    }

    protected void RD3Change(int idx, boolean value) {
        RD3PropChg.set(idx, value);
        RD3Changed = true;
    }

    /**
     * In full mode a "vis" element is always added, and every locally set property is written.
     * Otherwise a "chg" element is added only if something changed, and only flagged properties
     * are written. If the render is neither full nor changed, nothing is added and no flags are
     * touched. The method returns whether changes were pending before the call, so a full render
     * of an unchanged object returns false.
     */
    protected boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree) {
        XMLNode mynode = null;
        if (fulltree) {
            mynode = pnode.AddNewElement(GetRD3Name());
        }
        // mynode stays null only when the render is not full and nothing changed. The writing
        // block below is then skipped, so the writers never receive a null node.
        if (mynode == null && RD3Changed) {
            mynode = pnode.AddNewElement("chg"); //$NON-NLS-1$
        }
        if (mynode != null) {
            mynode.SetAttribute("id", GetRD3Ident()); //$NON-NLS-1$
        }
        boolean diff = RD3Changed;
        if (fulltree || RD3Changed) {
            //normal properties
            for (int i = 0; i < RD3PropChg.length(); i++) {
                // fulltree forces a visit of every bit. SetRD3Property then drops unset values
                // itself, because fulltree is passed as nodef.
                if (RD3PropChg.get(i) || fulltree) {
                    SetRD3Property(i, mynode, fulltree);
                }
            }
            SetRD3GroupProperties(mynode, fulltree);
            // Flags are cleared only after both writers have run, so a render pass consumes every
            // pending change once.
            RD3Changed = false;
            RD3PropChg.set(0, RD3PropChg.length(), false);
        }
        return diff;
    }

    /**
     * With nodef true (full render), a property is written only if it is set locally, because a
     * marker means the receiver should inherit. With nodef false (delta), it is written even at
     * its marker, so a reset reaches the receiver as "-1". Mask and cursor test their Assigned
     * flags, and class name and header treat empty as unset.
     */
    private void SetRD3Property(int idx, XMLNode t, boolean nodef) {
        switch (idx) {
        case 0:
            if (iControlType != -1 || !nodef) 
                t.SetAttribute("con", Integer.toString(iControlType)); //$NON-NLS-1$
            break;
        case 1:
            if (iMaskAssigned || !nodef)
                t.SetAttribute("msk", iMask); //$NON-NLS-1$
            break;
        case 2:
            if (iRowOffset != -1 || !nodef) 
                t.SetAttribute("off", Integer.toString(iRowOffset)); //$NON-NLS-1$
            break;
        case 3:
            if (iFlags != -1 || !nodef) 
                t.SetAttribute("fla", Integer.toString(iFlags)); //$NON-NLS-1$
            break;
        case 4:
            if (iLetterSpacing != -1 || !nodef) 
                t.SetAttribute("les", Integer.toString(iLetterSpacing)); //$NON-NLS-1$
            break;
        case 5:
            if (iWordSpacing != -1 || !nodef) 
                t.SetAttribute("wos", Integer.toString(iWordSpacing)); //$NON-NLS-1$
            break;
        case 6:
            if (iHorizontalScale != -1 || !nodef) 
                t.SetAttribute("hor", Integer.toString(iHorizontalScale)); //$NON-NLS-1$
            break;
        // The parent link is written as the parent's Index in both modes and omitted when there is
        // no parent.
        case 7:
            if (iDerived != null) 
                t.SetAttribute("der", Integer.toString(iDerived.Index)); //$NON-NLS-1$
            break;
        case 8:
            if (iCursorAssigned || !nodef)
                t.SetAttribute("cur", iCursor); //$NON-NLS-1$
            break;
        case 9:
            if (iHeaderOffset != -1 || !nodef)
                t.SetAttribute("hof", Integer.toString(iHeaderOffset)); //$NON-NLS-1$
            break;
        case 10:
            if ((iClassName != null && iClassName.length() != 0) || !nodef)
                t.SetAttribute("cln", iClassName==null?"":iClassName); //$NON-NLS-1$ //$NON-NLS-2$
            break;
        case 11:
            if ((iClassHeader != null && iClassHeader.length() != 0) || !nodef)
                t.SetAttribute("clh", iClassHeader==null?"":iClassHeader); //$NON-NLS-1$ //$NON-NLS-2$
            break;
        }
    }

    /**
     * Each group walks its slots from 1, since slot 0 is unused. In full mode every slot is
     * visited and only non-marker values are written. In delta mode only flagged slots are
     * visited, and they are written even at their marker. Each group's Diff bits are cleared after
     * its loop in both modes.
     */
    private void SetRD3GroupProperties(XMLNode t, boolean nodef) {
        for (int i = 1; i < AlignmentDiff.length(); i++) {
            if (nodef || AlignmentDiff.get(i))
                if (iAlignment[i] != -1 || !nodef) {
                    t.SetAttribute("ali" + i, Integer.toString(iAlignment[i])); //$NON-NLS-1$
                }
        }
        AlignmentDiff.set(0, AlignmentDiff.length(), false);
        for (int i = 1; i < BorderTypeDiff.length(); i++) {
            if (nodef || BorderTypeDiff.get(i))
                if (iBorderType[i] != -1 || !nodef) {
                    t.SetAttribute("bor" + i, Integer.toString(iBorderType[i])); //$NON-NLS-1$
                }
        }
        BorderTypeDiff.set(0, BorderTypeDiff.length(), false);
        for (int i = 1; i < ColorDiff.length(); i++) {
            if (nodef || ColorDiff.get(i))
                if (iColor[i] != -2  || !nodef) {
                    // Colors go out through Glb.GetWebColor, except the -2 marker, which is sent
                    // as the literal "-2".
                    t.SetAttribute("col" + i, iColor[i] == -2 ? "-2" : Glb.GetWebColor(iColor[i])); //$NON-NLS-1$ //$NON-NLS-2$
                }
        }
        ColorDiff.set(0, ColorDiff.length(), false);
        for (int i = 1; i < FontDiff.length(); i++) {
            if (nodef || FontDiff.get(i))
                if (iFont[i] != null || ! nodef) {
                    t.SetAttribute("fon" + i, iFont[i] != null ? iFont[i] : "");  //$NON-NLS-1$//$NON-NLS-2$
                }
        }
        FontDiff.set(0, FontDiff.length(), false);
        for (int i = 1; i < CustColorDiff.length(); i++) {
            if (nodef || CustColorDiff.get(i))
                if ((CustColor[i] != -2 && (CustColor[i] != 13684944 || iDerived != null)) || !nodef) {
                    t.SetAttribute("ccl" + i, CustColor[i] == -2 ? "-2" : Glb.GetWebColor(CustColor[i])); //$NON-NLS-1$ //$NON-NLS-2$
                }
        }
        CustColorDiff.set(0, CustColorDiff.length(), false);
        for (int i = 1; i < CustWidthDiff.length(); i++) {
            if (nodef || CustWidthDiff.get(i))
                if ((CustWidth[i] != -1 && (CustWidth[i] != 1 || this.iDerived != null)) || !nodef) {
                    t.SetAttribute("cwd" + i, Integer.toString(CustWidth[i])); //$NON-NLS-1$
                }
        }
        CustWidthDiff.set(0, CustWidthDiff.length(), false);
        for (int i = 1; i < CustTypeDiff.length(); i++) {
            if (nodef || CustTypeDiff.get(i))
                if ((CustType[i] != -1 && (CustType[i] != 1 || this.iDerived != null)) || !nodef) {
                    t.SetAttribute("cty" + i, Integer.toString(CustType[i])); //$NON-NLS-1$
                }
        }
        CustTypeDiff.set(0, CustTypeDiff.length(), false);
        for (int i = 1; i < CustPaddingDiff.length(); i++) {
            if (nodef || CustPaddingDiff.get(i))
                if ((CustPadding[i] != -1 && (CustPadding[i] != 1 || this.iDerived != null)) || !nodef) {
                    t.SetAttribute("cpd" + i, Integer.toString(CustPadding[i])); //$NON-NLS-1$
                }
        }
        CustPaddingDiff.set(0, CustPaddingDiff.length(), false);
        for (int i = 1; i < GradColDiff.length(); i++) {
            if (nodef || GradColDiff.get(i))
                if ((iGradCol[i] != -1 && iGradDir[i] != 1) || !nodef) {
                    t.SetAttribute("gco" + i, iGradCol[i] == -1 ? "-1" : Glb.GetWebColor(iGradCol[i])); //$NON-NLS-1$ //$NON-NLS-2$
                }
        }
        GradColDiff.set(0, GradColDiff.length(), false);
        for (int i = 1; i < GradDirDiff.length(); i++) {
            if (nodef || GradDirDiff.get(i))
                if ((iGradDir[i] != -1 && (iGradDir[i] != 1 || this.iDerived != null)) || !nodef) {
                    t.SetAttribute("gdi" + i, Integer.toString(iGradDir[i])); //$NON-NLS-1$
                }
        }
        GradDirDiff.set(0, GradDirDiff.length(), false);
        for (int i = 1; i < OpacityDiff.length(); i++) {
            if (nodef || OpacityDiff.get(i))
                if ((iOpacity[i] != -1 && (iOpacity[i] != 100 || this.iDerived != null)) || !nodef) {
                    t.SetAttribute("opa" + i, Integer.toString(iOpacity[i])); //$NON-NLS-1$
                }
        }
        OpacityDiff.set(0, OpacityDiff.length(), false);
    }
}
