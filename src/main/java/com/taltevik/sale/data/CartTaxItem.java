package com.taltevik.sale.data;

/**
 * A tax line of the cart: the same name, rate and amount as a tax line of an order.
 */
public class CartTaxItem extends OrderTaxItem {
}
