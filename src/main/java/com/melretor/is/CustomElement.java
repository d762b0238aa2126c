package com.melretor.is;

import java.io.Serializable;

import com.melretor.XMLNode;

/**
 * A custom element shown in a panel field value or in a sub-form. The application's element
 * overrides HandleRD3Event to handle the messages its client part sends ("cseev").
 */
public class CustomElement implements Serializable
{
	/**
	 * Handles a message sent by the client part of the element; the base element ignores it.
	 */
	public void HandleRD3Event(XMLNode Node) throws Exception
	{
	}
}
