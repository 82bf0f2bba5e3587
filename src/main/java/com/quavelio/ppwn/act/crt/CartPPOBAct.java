package com.quavelio.ppwn.act.crt;

/**
 * The payment point purchase screen: the same purchase of one item as the service purchase screen.
 */
public class CartPPOBAct extends csact {
}
