package com.melretor;

import java.util.ArrayList;

/**
 * An ordered list of objects, such as the nodes XMLNode.SelectNodes finds.
 */
public class Collection extends ArrayList
{
	/**
	 * A capitalised alias of add; the list is raw, so any object, null included, is accepted.
	 */
	public void Add(Object Item) {
		add(Item);
	}
}
