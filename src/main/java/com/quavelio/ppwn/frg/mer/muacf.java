package com.quavelio.ppwn.frg.mer;

/**
 * City picker of the address form (see muapf).
 */
public class muacf extends muapf {
    public muacf() {
        level = 1;
    }
}
