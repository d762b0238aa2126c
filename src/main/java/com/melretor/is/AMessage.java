package com.melretor.is;

import com.melretor.IDVariant;

import java.io.Serializable;

/**
 * A message shown in a form (its Messages list); the DTT traces its Text.
 */
public class AMessage implements Serializable {
	/**
	 * Starts as a fresh IDVariant, so Text is not null on a new message.
	 */
	public IDVariant Text = new IDVariant();
}
