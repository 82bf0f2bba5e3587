package com.quavelio.ppwn.hlp;

/**
 * Base server addresses as constants.
 */
public class Params {
    public static final String URL_SERVER                                   = "https://www.appserver.example/";
    public static final String URL_SERVER_APP                               = "https://app.appserver.example/";
    public static final String URL_SERVER_RTD                               = "https://rtd.appserver.example/";
}
