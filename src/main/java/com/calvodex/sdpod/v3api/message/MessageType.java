package com.calvodex.sdpod.v3api.message;

/**
 * Kind of a response message, with the status code the response carries for it.
 */
public enum MessageType {
	SUCCESS(2000), FAILED(4000), WARNING(3000), INFO(2000);

	private final int statusCode;

	MessageType(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
