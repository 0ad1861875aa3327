package com.brabelor.http;

/**
 * The ad server's base addresses. They come from the setting brabelor.server.url (a system
 * property; the dev server from brabelor.server.url.dev, else the same), read once when this class
 * loads; without it, a server on this machine.
 */
public class CSyncApi
{
    public static final String API_HOST = System.getProperty("brabelor.server.url", "http://127.0.0.1:18090/");
    public static final String API_HOST_DEV = System.getProperty("brabelor.server.url.dev", API_HOST);
}
