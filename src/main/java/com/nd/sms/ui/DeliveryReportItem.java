/*
 * Holds the recipient and status text of one delivery report row.
 */
package com.nd.sms.ui;

public class DeliveryReportItem {
	String recipient;
	String status;

	public DeliveryReportItem(String recipient, String status) {
		this.recipient = recipient;
		this.status = status;
	}
}
