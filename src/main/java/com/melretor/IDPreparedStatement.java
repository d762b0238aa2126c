/*
 * Holds an SQL command with its ordered IDVariant parameters and, optionally, a JDBC
 * PreparedStatement for it. SetCommand and Close release that statement when it no longer applies,
 * and toString lists the command followed by its parameters.
 */
package com.melretor;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

public final class IDPreparedStatement implements Serializable
  {
    PreparedStatement IntPS = null;
    LinkedList Parameters = new LinkedList();
    String Cmd = null;
    String IntCmd = null;
    public boolean AutoClose = false;
    public int MaxRows = 0;

//--------------------
public IDPreparedStatement()
  {
  }

//--------------------
public IDPreparedStatement(boolean ac)
  {
    AutoClose = ac;
  }

//--------------------
public IDPreparedStatement(PreparedStatement p)
  {
    IntPS = p;
  }

//--------------------
public void ClearParameters()
  { 
    Parameters.clear();
  }
 
//--------------------
public void AddParameter(IDVariant p)
  { Parameters.add(p); }

//--------------------
public void SetCommand(String sql)
  { 
    Cmd = sql;
    // The statement is closed and dropped only when IntCmd is known and differs from the new text;
    // setting the same text keeps it.
    if (IntPS != null && IntCmd != null && !IntCmd.equals(Cmd))
      {
        try { IntPS.close(); } catch (SQLException e) { /* Nothing. Ok */ } 
        IntPS = null;
      }
  }

//--------------------
public String GetCommand()
  { 
    return Cmd;
  }

//--------------------
public int ParameterCount()
  { return Parameters.size(); }

//--------------------
public IDVariant GetParameter(int ParIdx)
  { return (IDVariant)Parameters.get(ParIdx); }

//--------------------
public void SetParameter(int ParIdx, IDVariant NewValue)
  { Parameters.set(ParIdx, NewValue); }

//--------------------
public void Close()
  {
    if (IntPS != null)
      {
        // Close errors are ignored and IntPS is cleared either way, so calling Close twice is
        // harmless.
        try { IntPS.close(); } catch (Exception e) {/* Nothing. Ok */}
      }
    IntPS = null;
  }

//--------------------
@Override
public String toString()
  {
  String s = Cmd + "\n";
  int i = 0;
  ListIterator pos = Parameters.listIterator();
  while (pos.hasNext())
    {
      i++;
      IDVariant ParValue = (IDVariant) pos.next();
      s += ("Par" + i + " = " + ParValue + "\n");
    }
  return s + "\n";
  }

}
