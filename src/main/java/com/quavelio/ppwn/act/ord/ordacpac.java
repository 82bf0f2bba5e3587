package com.quavelio.ppwn.act.ord;

import com.quavelio.ppwn.act.crt.chcact;

/**
 * After an order the seller accepted at once: the new-order notice.
 */
public class ordacpac extends chcact {
}
