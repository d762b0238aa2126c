package com.melretor.idre;

import com.melretor.IDCachedRowSet;

import java.util.Comparator;

/**
SortRS.
<hr>
*/
class SortRS implements Comparator {

  int [] SortColumns=null;
  boolean [] SortAscending=null;
  int NumSort=0;
  IDCachedRowSet RS=null;
  
  /**
  Constructor.  
  @param cols Columns.
  @param asc Ascending order.
  @param n Size.
  @param rs The IDCachedRowSet.
  <br>*/
  SortRS(int [] cols,boolean [] asc,int n,IDCachedRowSet rs) {
    SortColumns=cols;
    SortAscending=asc;
    NumSort=n;
    RS=rs;
  }
  
  /**
  Compares two row indexes by the sort columns; null values sort first.
  <br>*/
  @Override
  public int compare(Object o1, Object o2)
  {
    int r1 = (Integer)o1;
    int r2 = (Integer)o2;
    
    int ris=0;
    for (int i=0; i<NumSort && ris==0; i++)
    {
      try
      {
        // Both values must be Comparable; a failure is only logged, so that column leaves ris as
        // it was and the next column decides the order.
        Comparable z1 = (Comparable)RS.GetObjectDirect(r1,SortColumns[i]);
        Comparable z2 = (Comparable)RS.GetObjectDirect(r2,SortColumns[i]);
        // Null sorts before any value in ascending order and after it when the order is reversed.
        if (z1==null)
          ris = (z2==null)?0:-1;
        else if (z2==null)
          ris = (z1==null)?0:1;
        else
          ris = z1.compareTo(z2);
        // Descending order negates the result of each column separately.
        if (!SortAscending[i])
          ris=-ris;
      }
      catch (Exception ex) {
        ex.printStackTrace(System.err);
      }
    }
    return ris;
  }
}
