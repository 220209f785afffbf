/*
 * Holds one tax line, made up of its name, rate and amount. The values are set only through the
 * setters, with no JSON parsing, and CartTaxItem reuses the class unchanged.
 */
package com.taltevik.sale.data;

public class OrderTaxItem {

	private String taxName;
	private double taxRate;
	private double tax;

	public String getTaxName() {
		return taxName;
	}

	public double getTaxRate() {
		return taxRate;
	}

	public double getTax() {
		return tax;
	}

	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}

}
