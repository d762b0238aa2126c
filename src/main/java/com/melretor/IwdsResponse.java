package com.melretor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * The result of an IwdsRequest: the rowset read or written (OutRS), the values of all the stored
 * procedure parameters (OutPar), the exception of a failed request (RetExc) and the time zone of
 * the serving side (SrvTZ).
 */
public final class IwdsResponse implements Serializable
{
	/**
	 * Both sides must share this class's shape for the response to be read back.
	 */
	private static final long serialVersionUID = 1L;

	public IDCachedRowSet OutRS = null;
	public LinkedList OutPar = null;
	/**
	 * Set when the request failed, so the failure reaches the caller as a value instead of being
	 * thrown.
	 */
	public Exception RetExc = null;
	public TimeZone SrvTZ = null;
}
