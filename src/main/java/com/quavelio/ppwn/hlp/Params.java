package com.quavelio.ppwn.hlp;

/**
 * Base server addresses as constants. Each can be pointed elsewhere by a setting (the Java system
 * properties ppwn.server, ppwn.server.app and ppwn.server.rtd); the addresses below are the defaults.
 */
public class Params {
    public static final String URL_SERVER                                   = System.getProperty("ppwn.server", "https://www.appserver.example/");
    public static final String URL_SERVER_APP                               = System.getProperty("ppwn.server.app", "https://app.appserver.example/");
    public static final String URL_SERVER_RTD                               = System.getProperty("ppwn.server.rtd", "https://rtd.appserver.example/");
}
