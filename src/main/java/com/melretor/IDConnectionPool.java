package com.melretor;

/**
 * Pool of database connections. WebEntryPoint only declares a static reference to it; nothing
 * uses it yet.
 */
public final class IDConnectionPool
{
}
