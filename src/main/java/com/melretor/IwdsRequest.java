package com.melretor;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A command for IDConnection.ExecuteRequest, sent by IDRemoteConnection.
 * Type: 0 execute SQLQuery (Parameters, then Blob as the last parameter), 2 open a rowset of at most
 * MaxRows rows (0 for all), 3 write the changes of InRS to TableName, 4 call the stored procedure
 * SQLQuery with Parameters, where the items of OutPar that are true mark the output ones.
 * ConnString, UserName and Password are the credentials of the serving side; Compress asks it to
 * gzip the response.
 */
public final class IwdsRequest implements Serializable
{
	/**
	 * Both sides must share this class's shape; adding a field keeps old streams readable, while
	 * removing a field or changing its type does not.
	 */
	private static final long serialVersionUID = 1L;

	public int Type = 0;
	public String SQLQuery = null;
	public LinkedList Parameters = null;
	public byte[] Blob = null;
	public int MaxRows = 0;
	public String TableName = null;
	public IDCachedRowSet InRS = null;
	/**
	 * The items go with Parameters by position.
	 */
	public LinkedList OutPar = null;
	public String ConnString = null;
	public String UserName = null;
	public String Password = null;
	public boolean Compress = false;
}
