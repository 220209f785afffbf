/*
 * Describes a file attached to an order: the attachment id, the order id and the file name, parsed
 * from JSON.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderAttachmentItem implements Serializable {

	private String orderAttachmentId;
	private String orderId;
	private String filename;

	/**
	 * The file name comes from the "file_name" key. Keys are required and read in order, so a
	 * missing one is logged and leaves it and the later fields null.
	 */
	public OrderAttachmentItem(JSONObject jsonObject) {
		try {
			this.setOrderAttachmentId(jsonObject.getString("order_attachment_id"));
			this.setOrderId(jsonObject.getString("order_id"));
			this.setFilename(jsonObject.getString("file_name"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getFilename() {
		return filename;
	}

	public String getOrderAttachmentId() {
		return orderAttachmentId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setOrderAttachmentId(String orderAttachmentId) {
		this.orderAttachmentId = orderAttachmentId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

}
