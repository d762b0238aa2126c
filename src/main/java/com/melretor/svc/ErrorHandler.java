package com.melretor.svc;

import java.io.Serializable;

/**
 * Error handler of a service entry point (WebEntryPoint.ErrObj): a service has no user interface
 * to show errors in, so it holds nothing yet.
 */
public class ErrorHandler implements Serializable
{
}
