package com.quavelio.ppwn.hlp;

/**
 * Switches for the features of the web pages' WebView.
 */
public class SmartWebView {
    public static boolean ASWP_JSCRIPT  = true;   // JavaScript
    public static boolean ASWP_MULFILE  = false;  // several files in one upload
    public static boolean ASWP_LOCATION = false;  // geolocation
    public static boolean ASWP_RATINGS  = false;  // ask for a rating
    public static boolean ASWP_PBAR     = true;   // progress bar
    public static boolean ASWP_ZOOM     = false;  // zoom
    public static boolean ASWP_SFORM    = false;  // keep form data
    public static boolean ASWP_OFFLINE  = false;  // offline pages (JavaScript left as it is)
    public static boolean ASWP_EXTURL   = true;   // external links
}
