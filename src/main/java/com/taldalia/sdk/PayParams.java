/*
 * An immutable order handed to IPay.pay. price is an int in cents, so 600 stands for 6.00.
 */
package com.taldalia.sdk;

public class PayParams {
    private final String orderID;
    /**
     * In cents.
     */
    private final int price;
    private final String extension;

    public PayParams(String orderID, int price, String extension) {
        this.orderID = orderID;
        this.price = price;
        this.extension = extension;
    }

    public String getOrderID() {
        return orderID;
    }

    public int getPrice() {
        return price;
    }

    public String getExtension() {
        return extension;
    }
}
