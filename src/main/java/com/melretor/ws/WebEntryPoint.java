package com.melretor.ws;

import com.melretor.is.RTCEngine;

/**
 * Entry point of a web service host: a service entry point that also shares its run-time
 * configuration with the components it owns (is.WebEntryPoint.SetOwner).
 */
public class WebEntryPoint extends com.melretor.svc.WebEntryPoint
{
	public RTCEngine RTCObj;
	public RTCEngine getRTCObj() { return RTCObj; }
}
