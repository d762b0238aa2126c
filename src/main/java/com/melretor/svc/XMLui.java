package com.melretor.svc;

public class XMLui extends com.melretor.is.XMLui {}
