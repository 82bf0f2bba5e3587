package com.quavelio.ppwn.model;

/**
 * The courier trip chosen on the item page for a courier expedition: its points and services, as
 * the page returns them.
 */
public class Courrier {
    public String originLat, originLng, originAddress;
    public String destinationLat, destinationLng, destinationAddress;
    public String customerLat, customerLng;
    public String services;
}
