// Stand-in for the in-app billing helper's purchase: the product bought and the store's order id.
package com.solrirel.billing;

public class Purchase {
    private final String sku;
    private final String orderId;

    Purchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "Purchase(sku:" + sku + ", order:" + orderId + ")";
    }
}
