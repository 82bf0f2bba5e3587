package com.quavelio.ppwn.act.crt;

/**
 * The payment point purchase screen: the same payment type picker as the service purchase screen.
 */
public class CartPPOBAct extends csact {
}
