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
		Event = new IDVariant(evt == null ? "" : evt);
		String[] v = (pars == null ? "" : pars).split("\\|", -1);
		IDVariant[] f = { Latitude, Longitude, Accuracy, Altitude, AltitudeAccuracy, Heading, Speed, Timestamp };
		for (int i = 0; i < f.length && i < v.length; i++) {
			if (v[i].length() == 0) continue;
			try {
				f[i].set(new IDVariant(Double.parseDouble(v[i])));
			} catch (NumberFormatException e) {
				f[i].set(new IDVariant(v[i]));
			}
		}
	}
}
