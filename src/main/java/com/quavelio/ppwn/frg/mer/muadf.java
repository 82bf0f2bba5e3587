package com.quavelio.ppwn.frg.mer;

/**
 * District picker of the address form (see muapf).
 */
public class muadf extends muapf {
    public muadf() {
        level = 2;
    }
}
