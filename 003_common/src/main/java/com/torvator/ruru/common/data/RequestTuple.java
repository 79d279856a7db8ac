/*
 * Pairs a URL with an order id. Both are set in the constructor, and this class only reads them
 * afterwards.
 */
package com.torvator.ruru.common.data;

public class RequestTuple {

    String url;
    String orderId;

    public RequestTuple(String url, String orderId) {
        this.url = url;
        this.orderId = orderId;
    }

    public String getUrl() {
        return this.url;
    }

    public String getOrderId() {
        return this.orderId;
    }
}
