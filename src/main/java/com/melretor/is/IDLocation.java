package com.melretor.is;

import com.melretor.IDVariant;
import java.io.Serializable;

/**
 * Device location sent by the client ("chgloc" message) and passed to OnChangeLocation. The
 * values come as "latitude|longitude|accuracy|altitude|altitudeAccuracy|heading|speed|timestamp";
 * missing ones stay empty.
 */
public class IDLocation implements Serializable
{
	public IDVariant Event = new IDVariant();
	public IDVariant Latitude = new IDVariant();
	public IDVariant Longitude = new IDVariant();
	public IDVariant Accuracy = new IDVariant();
	public IDVariant Altitude = new IDVariant();
	public IDVariant AltitudeAccuracy = new IDVariant();
	public IDVariant Heading = new IDVariant();
	public IDVariant Speed = new IDVariant();
	public IDVariant Timestamp = new IDVariant();

	public void init(String evt, String pars)
	{
		// Event is replaced on every call.
		Event = new IDVariant(evt == null ? "" : evt);
		// This order must match the client's list. Values not sent keep those of an earlier init
		// on this object.
		Glb.SetFromList(pars, new IDVariant[] { Latitude, Longitude, Accuracy, Altitude, AltitudeAccuracy, Heading, Speed, Timestamp });
	}
}
