package com.quavelio.ppwn.act.ord;

/**
 * The detail of an order awaiting payment, opened from its payment instructions: the order screen.
 */
public class orddetpayact extends ordetact {
}
