package com.melretor.is;

import com.melretor.IDVariant;
import java.io.Serializable;

/**
 * Device motion sent by the client ("chgmot" message) and passed to OnDeviceMotion. The values
 * come as "accelX|accelY|accelZ|rotAlpha|rotBeta|rotGamma|interval"; missing ones stay empty.
 */
public class IDDeviceMotion implements Serializable
{
	public IDVariant AccelX = new IDVariant();
	public IDVariant AccelY = new IDVariant();
	public IDVariant AccelZ = new IDVariant();
	public IDVariant RotAlpha = new IDVariant();
	public IDVariant RotBeta = new IDVariant();
	public IDVariant RotGamma = new IDVariant();
	public IDVariant Interval = new IDVariant();

	public void init(String pars)
	{
		// This order must match the client's list. A value left empty keeps whatever an earlier
		// init set on this object.
		Glb.SetFromList(pars, new IDVariant[] { AccelX, AccelY, AccelZ, RotAlpha, RotBeta, RotGamma, Interval });
	}
}
