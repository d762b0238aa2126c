/*
 * Base class for a report data set: a record cursor whose moves go through MoveFirst, MoveNext,
 * MovePrevious and MoveLast, which do nothing here and are overridden for a real source. Open
 * reads the record and column counts, caches field names, builds the group tree from names
 * registered with AddGroup, and leaves the cursor before the first record. Next and
 * SetCurrentPosition keep iAbsolutePosition in step with the move calls. Group breaks and
 * aggregates are passed to Root. Blob columns are turned into text or into a temp file under the
 * report's temp directory.
 */
package com.melretor.idre;

import com.melretor.IDVariant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Generic container Data Set Element
 */

public class CDSEBase implements Serializable {
    /**
     * Owning report; the blob code reaches through its Parent chain for the main frame, temp
     * directory, temp file list and error log, so it must be set before GetWEBBlobContent runs.
     */
    CReport Parent;
    /**
     * Built by CreateGroups and cleared by Close; while null, IsMyGroupTime returns false and
     * GetAggrFunct answers only the record-number request.
     */
    CDSEGroup Root;
    public String iGuid = "";

    /**
     * 1-based cursor: 0 is before the first record, 1 to iRecordCount is a record, and
     * iRecordCount + 1 is past the end.
     */
    protected int iAbsolutePosition;
    /**
     * Cached by Open from RecordCount(); GetNumRecords reads this cache, not the hook.
     */
    protected int iRecordCount;
    protected int iColumnCount;

    boolean OpenState;

    /**
     * Filled by Open only when there are records, with index i holding FieldName(i + 1), so
     * GetFieldName is 0-based while FieldName is 1-based.
     */
    protected ArrayList FieldNames = new ArrayList();

    /**
     * Distinct grouping field names in the order added; a name's index is its group slot.
     */
    ArrayList GroupStringArray = new ArrayList();
    /**
     * Per slot, the column index GetFldIdx returns for the name in the same slot of
     * GroupStringArray.
     */
    ArrayList GroupArray = new ArrayList();

    int MaxRows;
    boolean flOrderData;

    public CDSEBase() {
        Parent = null;
        Root = null;
        iAbsolutePosition = 0;
        iRecordCount = 0;
        iColumnCount = 0;
        MaxRows = 0;
        flOrderData = false;
        OpenState = false;
    }

    /**
     * The default knows no fields and answers -1, which CreateGroups stores as it is.
     */
    public int GetFldIdx(String DBFieldName) {
        return -1;
    }

    public String FieldName(int FieldIdx) {
        return null;
    }

    // Get Field metadata
    public void GetFldParam(int FldIdx, IDVariant DataType, IDVariant MaxLength, IDVariant Scale) {
        return;
    }

    /**
     * Uses the caller's saved position when given, else the shared cursor; position 0 or end of
     * data is never a group break. With a saved position, end of data is a position past the
     * last record, whatever the shared cursor does.
     */
    public boolean IsMyGroupTime(int GroupLevel, boolean flGroupHeader, ADSEState DSEState) {
        int RecIdx = (DSEState != null) ? DSEState.ActualPosition : iAbsolutePosition;

        if (Root == null) {
            return false;
        }
        if (RecIdx == 0 || (DSEState != null ? RecIdx > GetNumRecords() : IsEof()))
            return false;
        return Root.IsMyGroupTime(RecIdx, flGroupHeader, GroupLevel);
    }

    public ADSEState Next(ADSEState State) {
        return Next(State, false);
    }

    public ADSEState Next() {
        return Next(null, false);
    }

    /**
     * A saved state first moves the shared cursor to its record, and a state already past the end
     * yields null. From position 0, or at end with no state, the cursor restarts at record 1. A
     * state comes back only when flRetValue is true, so null alone does not mean end of data.
     */
    public ADSEState Next(ADSEState State, boolean flRetValue) {
        if (State != null) {
            SetCurrentPosition(State.ActualPosition);
        }

        if (State != null && IsEof())
            return null;
        if (!IsOpen())
            return null;

        if (iAbsolutePosition != 0 && (!IsEof() || State != null)) {
            MoveNext();
            iAbsolutePosition++;
        } else {
            MoveFirst();
            iAbsolutePosition = 1;
        }

        ADSEState currstate = null;

        if (flRetValue) {
            currstate = new ADSEState();
            currstate.ActualPosition = GetCurrentPosition();
        }

        return currstate;
    }

    public int GetCurrentPosition() {
        return iAbsolutePosition;
    }

    /**
     * Steps one record at a time until iAbsolutePosition equals NewPosition. Example: from 2 to 5
     * makes three MoveNext calls; from 0 to 3 makes MoveFirst and then two MoveNext calls.
     */
    public void SetCurrentPosition(int NewPosition) {

        // MovePrevious after MoveFirst steps off the front, parking the cursor before record 1.
        if (NewPosition == 0) {
            MoveFirst();
            MovePrevious();
            iAbsolutePosition = NewPosition;
            return;
        }

        // Any target beyond the count is clamped to count + 1.
        if (NewPosition > GetNumRecords()) {
            MoveLast();
            MoveNext();
            iAbsolutePosition = GetNumRecords() + 1;
            return;
        }

        if (NewPosition > iAbsolutePosition) {
            if (iAbsolutePosition == 0) {
                MoveFirst();
                iAbsolutePosition = 1;
            }
            while (iAbsolutePosition < NewPosition) {
                iAbsolutePosition++;
                MoveNext();
            }
        } else if (NewPosition < iAbsolutePosition) {
            // Coming back from past the end, realign on the last record first so the backward step
            // count is right.
            if (iAbsolutePosition > GetNumRecords()) {
                MoveLast();
                iAbsolutePosition = GetNumRecords();
            }
            while (iAbsolutePosition > NewPosition) {
                iAbsolutePosition--;
                MovePrevious();
            }
        }
        // else do nothing
    }

    public int GetNumRecords() {
        return iRecordCount;
    }

    public int RecordCount() {
        return 0;
    }

    /**
     * Always true here, so Next without a state always restarts at record 1, and IsMyGroupTime
     * without a state always answers false.
     */
    public boolean IsEof() {
        return true;
    }

    public boolean IsOpen() {
        return OpenState;
    }

    public void GetFieldValue(IDVariant ris, int FieldIdx) {
        ris.set(new IDVariant(0L));
        return;
    }

    public void SetFieldValue(int FieldIdx, IDVariant Value) {
        return;
    }

    public int GetNumColumns() {
        return iColumnCount;
    }

    /**
     * Throws for an index Open did not fill, for example after opening with no records.
     */
    public String GetFieldName(int FldIdx) {
        return (String) FieldNames.get(FldIdx);
    }

    public int ColumnCount() {
        return 0;
    }

    /**
     * An equal name returns its existing slot, so duplicates share it: adding A, B, A gives 0, 1,
     * 0. Names added after Open count only from the next Open with records.
     */
    public int AddGroup(String DBFieldName) {
        for (int i = 0; i < GroupStringArray.size(); i++) {
            String gs = (String) GroupStringArray.get(i);
            if (gs != null && gs.equals(DBFieldName))
                return i;
        }
        GroupStringArray.add(DBFieldName);
        return GroupStringArray.size() - 1;
    }

    /**
     * Names and groups are set up only when there is at least one record, so an empty set leaves
     * Root null. Open ends at position 0, so the first Next lands on record 1.
     */
    public boolean Open() {
        OpenState = true;
        iAbsolutePosition = 1;
        iRecordCount = RecordCount();
        iColumnCount = ColumnCount();
        if (iRecordCount > 0) {
            IDREGlb.SetArraySize(FieldNames, iColumnCount);
            for (int i = 0; i < iColumnCount; i++) {
                FieldNames.set(i, FieldName(i + 1));
            }
            CreateGroups();
        }
        SetCurrentPosition(0);
        return true;
    }

    public void Close() {
        Close(false);
    }

    public void Close(boolean flRefresh) {
        OpenState = false;

        Root = null;
    }

    /**
     * Columns are resolved and records sorted before the new Root is given this data set.
     */
    public void CreateGroups() {
        IDREGlb.SetArraySize(GroupArray, GroupStringArray.size());
        for (int i = 0; i < GroupStringArray.size(); i++) {
            GroupArray.set(i, GetFldIdx((String) GroupStringArray.get(i)));
        }
        if (flOrderData) {
            SortRecords();
        }
        Root = new CDSEGroup();
        Root.AddGroup(-1, this);
    }

    /**
     * The cursor hooks do nothing here; iAbsolutePosition follows them only through the calls this
     * class makes.
     */
    public void MoveFirst() {
        return;
    }

    public void MoveLast() {
        return;
    }

    public void MoveNext() {
        return;
    }

    public void MovePrevious() {
        return;
    }

    public void GetWEBBlobContent(int FldIdx, IDVariant Text, IDVariant MimeType, boolean flDownloadAlways,
                                  boolean IsNative) {
        return;
    }

    /**
     * For non-native data, fewer than 16 available bytes means nothing is set. Text types become
     * Text directly unless flDownloadAlways is set. Anything else is copied to a temp file with a
     * random name, and Text gets its "temp/" path.
     */
    public void GetWEBBlobContent(InputStream is, IDVariant Text, IDVariant MimeType, boolean flDownloadAlways,
                                  boolean IsNative, boolean IsUnicode) {
        try {
            if (!IsNative) {
                if (is.available() < 16) {
                    return;
                }
            }
            byte[] v = new byte[16];
            if (!IsNative)
                is.read(v);
            // Non-native content starts with a "BLOB" header followed by the file extension
            if (IsNative || (v[0] == 'B' && v[1] == 'L' && v[2] == 'O' && v[3] == 'B')) {
                String Extension;
                if (IsNative)
                    Extension = "bin";
                else {
                    StringBuffer ext = new StringBuffer();
                    // The extension is the header bytes after the 4-byte tag, up to a zero byte,
                    // so it has at most 12 characters.
                    for (int i = 4; i < 16; i++) {
                        if (v[i] == 0)
                            break;
                        ext.append((char) v[i]);
                    }
                    Extension = ext.toString();
                }
                // The book's application: a service entry point has no servlet context to ask
                String strMimTyp = Parent.Parent.MainFrm instanceof com.melretor.is.WebEntryPoint
                        ? ((com.melretor.is.WebEntryPoint) Parent.Parent.MainFrm).GetMimeType(Extension) : com.melretor.IDL.GetMimeType(Extension);
                MimeType.set(new IDVariant(strMimTyp));

                // Only the major type decides the branch; "text/plain" becomes "text".
                if (strMimTyp != null && strMimTyp.indexOf('/') != -1) {
                    strMimTyp = strMimTyp.substring(0, strMimTyp.indexOf('/'));
                }

                BufferedInputStream bs = new BufferedInputStream(is);
                int len;
                if ("text".equals(strMimTyp) && !flDownloadAlways) {
                    byte[] buf = new byte[bs.available()];
                    bs.read(buf, 0, bs.available());
                    // When IsUnicode is set, a leading 0xFF 0xFE byte order mark selects UTF-16;
                    // otherwise the platform default charset decodes the bytes.
                    if (IsUnicode && buf.length > 2 && buf[0] == -1 && buf[1] == -2)
                        Text.set(new IDVariant(new String(buf, "UTF-16")));
                    else
                        Text.set(new IDVariant(new String(buf)));
                } else {
                    // A separator in the extension would put the file outside the temp directory,
                    // so nothing is written.
                    if (Extension.indexOf('/') != -1 || Extension.indexOf('\\') != -1
                            || Extension.indexOf(File.separatorChar) != -1) {
                        return;
                    }
                    String FullFileName = "";
                    String FileName = "";
                    // Draws new random names until no readable file exists at that path.
                    do {
                        FileName = "BLOB" + (int) (Math.random() * Integer.MAX_VALUE) + "." + Extension;
                        FullFileName = Parent.Parent.Parent.Book.GetTempDir() + File.separator + FileName;
                    } while (new File(FullFileName).canRead());

                    try (FileOutputStream out = new FileOutputStream(FullFileName)) {
                        byte[] buf = new byte[4096];
                        while ((len = bs.read(buf, 0, buf.length)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }
                    Text.set(new IDVariant("temp/" + FileName));
                    Parent.Parent.AddToTempFiles(FullFileName);
                }
            }
        } catch (Exception e) {
            // Any failure is logged against iGuid instead of thrown; Text and MimeType keep
            // whatever was set before it.
            Parent.Parent.DTTObj.AddException(iGuid, "CDSEBase.GetWebBlobContent",
                    "Can't get Web-BLOB content", e);
        }
    }

    /**
     * Type 0 at level -1 answers the current record number directly; every other request goes to
     * Root.
     */
    public void GetAggrFunct(int FunctType, int GroupLevel, String FieldName, IDVariant RetVal) {
        int RecIdx = GetCurrentPosition();

        if (FunctType == 0 && GroupLevel == -1) {
            RetVal.set(new IDVariant(RecIdx));
            return;
        }

        if (Root != null)
            Root.GetAggrFunct(RecIdx, FunctType, GroupLevel, FieldName, RetVal);
    }

    public boolean UpdateIMDB(boolean ForceModified) {
        return false;
    }

    /**
     * Takes effect only at the next CreateGroups, which runs on the next Open with records.
     */
    public void OrderGroups() {
        flOrderData = true;
    }

    public boolean SortRecords() {
        return false;
    }

    /**
     * The row id is the cursor position as text, for example "3".
     */
    public String GetRowId() {
        return "" + GetCurrentPosition();
    }
}
