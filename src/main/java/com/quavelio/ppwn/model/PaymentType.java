package com.quavelio.ppwn.model;

/**
 * A way to pay for an order, as the server lists it.
 */
public class PaymentType {
    public int id;
    public String title;
    public String detail;
}
