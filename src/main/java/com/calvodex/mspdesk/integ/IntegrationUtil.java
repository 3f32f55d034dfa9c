package com.calvodex.mspdesk.integ;

/**
 * The MSP edition's integrations with accounting products: the products that its integration logs name.
 */
public class IntegrationUtil {

	public enum IntegrationSoftware {
		QuickBooks
	}
}
