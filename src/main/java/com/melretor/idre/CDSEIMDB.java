package com.melretor.idre;

import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

/**
CDSEIMDB.
<hr>
*/
public class CDSEIMDB extends CDSEBase implements Serializable
{
  int IMDBTable = -1;
  boolean IsBOF = false;
  boolean IsFirstRow = false;

  /**
  Open.  
  <br>*/
  @Override
  public boolean Open()
  {
    int tID = Parent.Parent.Parent.GetNewID2OldID(Parent.ReportID);
    Parent.Parent.Parent.Fire_OnIMDBUpdate(tID);  //Fire Event
    MoveFirst();
    // The cursor is rewound before the base open runs, which counts positions from record 1.
    super.Open();
    if (Parent.Parent.DTTObj.Level>0)
    {
      Parent.Parent.DTTObj.AddQuery(iGuid,(Parent.ParentBox!=null?"Sub-Report '":"Report '")+Parent.Parent.Parent.GetObjName(Parent.ReportID)+"' loading data from IMDB", "CDSEIMDB.FindData", 1536, "");
      Parent.Parent.DTTObj.AddIMDBDataSource(IMDBTable,Parent.Parent.IMDB);
      Parent.Parent.DTTObj.EndQuery(iGuid);  
      if (Parent.Parent.IMDB.TblNumRows(IMDBTable)==0)
        Parent.Parent.DTTObj.AddMsg(2, iGuid, 422, "CDSEIMDB.Open", "Report '" + Parent.Parent.Parent.GetObjName(Parent.ReportID)+"': the query returned NO data");
    }
    
    return true;
  }  

  /**
  Close.  
  @param flRefresh flRefresh.
  <br>*/
  @Override
  public void Close(boolean flRefresh)
  {
    super.Close(flRefresh);
    MoveFirst();
  }

  /**
  IsEof.  
  @return Eof.
  <br>*/
  @Override
  public boolean IsEof()
  {
    // Eof is true once MaxRows rows have been read (position MaxRows+1, e.g. 11 when MaxRows is
    // 10) or when the IMDB table itself is exhausted; MaxRows of 0 or less means no row limit.
    return (MaxRows>0 && GetCurrentPosition()==MaxRows+1) || Parent.Parent.IMDB.Eof(IMDBTable,10);
  }

  /**
  GetFldIdx.  
  @param DBFieldName DBFieldName.
  @return int.
  <br>*/
  @Override
  public int GetFldIdx(String DBFieldName)
  {
    // Field indexes here are 1-based while the IMDB is 0-based; a field that FldByCode reports as
    // -1 therefore comes back as 0.
    return Parent.Parent.IMDB.FldByCode(IMDBTable,DBFieldName)+1;
  }
  
  /**
  FieldName.  
  @param FieldIdx FieldIdx.
  @return Field name.
  <br>*/
  @Override
  public String FieldName(int FieldIdx)
  {
    // Converts the 1-based field index back to the 0-based IMDB column.
    return Parent.Parent.IMDB.FldCode(IMDBTable,FieldIdx-1);
  }  

  /**
  GetFldParam.  
  @param FldIdx FldIdx.
  @param DataType DataType.
  @param MaxLength MaxLength.
  @param Scale Scale.
  <br>*/
  @Override
  public void GetFldParam(int FldIdx, IDVariant DataType, IDVariant MaxLength, IDVariant Scale)
  {
    DataType.set(new IDVariant(Parent.Parent.IMDB.GetFldDataType(IMDBTable,FldIdx-1)));
    MaxLength.set(new IDVariant(Parent.Parent.IMDB.GetFldMaxLength(IMDBTable,FldIdx-1)));
    Scale.set(new IDVariant(Parent.Parent.IMDB.GetFldScale(IMDBTable,FldIdx-1)));
  }
  
  /**
  GetFieldValue.  
  @param ris ris
  @param FldIdx FldIdx
  <br>*/
  @Override
  public void GetFieldValue(IDVariant ris, int FldIdx)
  {
    ris.set(Parent.Parent.IMDB.Value(IMDBTable,FldIdx-1, 10));
  }  

  /**
  SetFieldValue.  
  @param FieldIdx FieldIdx.
  @param Value Value.
  <br>*/
  @Override
  public void SetFieldValue(int FieldIdx, IDVariant Value)
  {
    Parent.Parent.IMDB.set_Value(IMDBTable,FieldIdx-1,10,Value);
   }  
   
  /**
  GetWEBBlobContent.  
  @param FldIdx FldIdx
  @param Text Text
  @param MimeType MimeType
  @param flDownloadAlways flDownloadAlways
  @param IsNative IsNative  
  <br>*/
  @Override
  public void GetWEBBlobContent(int FldIdx, IDVariant Text, IDVariant MimeType, boolean flDownloadAlways,boolean IsNative)
  {
    Text.set(new IDVariant(""));
    MimeType.set(new IDVariant(""));
    
    // BLOB is the only value type unpacked below; for any other type Text and MimeType stay as
    // the empty strings set above.
    IDVariant blob = Parent.Parent.IMDB.Value(IMDBTable,FldIdx-1, 10);
    
    // only blob values carry content
    if(blob.Type != IDVariant.BLOB)
      return;
    
    GetWEBBlobContent(new ByteArrayInputStream((byte[]) blob.Value), Text, MimeType, flDownloadAlways, IsNative, true);    
  }
  
  /**
  UpdateIMDB: closes the data source when the IMDB table was modified.
  @param ForceModified ForceModified.
  @return true if the table is considered modified.
  <br>*/
  @Override
  public boolean UpdateIMDB(boolean ForceModified)
  {
    if (Parent.Freezed)
    {
      IWebEntryPoint w =  Parent.Parent.MainFrm;
      if (w.getDTTObj()!=null)
        w.getDTTObj().AddMsg(3,iGuid,71,"CDSEIMDB.UpdateIMDB","Report "+Parent.Parent.Parent.GetObjName(Parent.ReportID)+": update not performed (the report is freezed)");
      return false;
    }  
    // A modified table, or ForceModified, closes an open source so that the next Open reloads the
    // data; a frozen report never reaches this point and always returns false.
    boolean Mod = Parent.Parent.IMDB.TblModified(IMDBTable,1) || ForceModified;
    if (Mod && IsOpen())
      Close();
    return Mod;
  }
   
  /**
  MoveFirst.  
  <br>*/
  @Override
  public void MoveFirst()
  {
    Parent.Parent.IMDB.TblMoveFirst(IMDBTable,10);
    IsFirstRow = true;
    IsBOF = false;
  }  

  /**
  MoveLast.  
  <br>*/  
  @Override
  public void MoveLast()
  {
    Parent.Parent.IMDB.TblMoveLast(IMDBTable,10);
    IsFirstRow = false;
    IsBOF = false;
  }  

  /**
  MoveNext.  
  <br>*/  
  @Override
  public void MoveNext()
  {
    Parent.Parent.IMDB.TblMoveNext(IMDBTable,10);
    IsFirstRow = false;
    IsBOF = false;
  }  
  
  /**
  MovePrevious.  
  <br>*/  
  @Override
  public void MovePrevious()
  {
    // stepping back from the first row only marks BOF
    if (!IsBOF && IsFirstRow) {
      IsFirstRow = false;
      IsBOF = true;
    }
    else {
      Parent.Parent.IMDB.TblMovePrev(IMDBTable,10);
      IsFirstRow = false;
      IsBOF = false; 
    }
  }
  
  /**
  RecordCount.  
  @return Number of records.
  <br>*/  
  @Override
  public int RecordCount()
  {
    return Parent.Parent.IMDB.TblNumRows(IMDBTable);
  }

  /**
  ColumnCount.  
  @return Number of columns.
  <br>*/    
  @Override
  public int ColumnCount()
  {
    return Parent.Parent.IMDB.TblNumField(IMDBTable);
  }

  /**
  GetFieldName.  
  @param FldIdx FldIdx.
  @return Field name.
  <br>*/    
  @Override
  public String GetFieldName(int FldIdx)
  {
    // Unlike FieldName, this passes FldIdx through unchanged, so callers must pass a 0-based
    // column index.
    return Parent.Parent.IMDB.FldCode(IMDBTable,FldIdx);
  }

  /**
  SortRecords.  
  @return true.
  <br>*/    
  @Override
  public boolean SortRecords()
  {
    Parent.Parent.IMDB.TblInitSort(IMDBTable);
    // GroupArray holds 1-based field indexes, so 1 is subtracted for the IMDB; every key sorts
    // ascending, in group order.
    for (int f=0; f<GroupArray.size(); f++)
      Parent.Parent.IMDB.TblSortBy(IMDBTable,(Integer)GroupArray.get(f)-1,true);
    Parent.Parent.IMDB.TblStartSort(IMDBTable);
    MoveFirst();
    return true;
  }
  
  /**
  GetRowId.
  Uses the IMDB 'HASH' column as row id when present.
  @return The ID of the row.
  <br>*/  
  @Override
  public String GetRowId()
  {
    int hashIdx;
    // A HASH column gives the row id; without one the base class row id is used.
    if ((hashIdx = Parent.Parent.IMDB.FldByCode(IMDBTable, "HASH"))!=-1)
      return Parent.Parent.IMDB.Value(IMDBTable, hashIdx, 10).stringValue();
    else
      return super.GetRowId();
  }
}
