package com.melretor;

import java.io.Serializable;

/**
 * A database of the application, with its connection.
 */
public class IDBObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * One connection for the object's whole lifetime; GetDB always returns this same instance.
	 */
	private final IDConnection DB = new IDConnection();

	public IDConnection GetDB()
	{
		return DB;
	}
}
