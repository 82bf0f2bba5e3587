package com.quavelio.ppwn.act.ord;

import com.quavelio.ppwn.act.crt.chcact;

/**
 * The payment screen of an order awaiting payment: the checkout instructions.
 */
public class ordcpact extends chcact {
}
