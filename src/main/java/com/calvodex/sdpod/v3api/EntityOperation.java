package com.calvodex.sdpod.v3api;

/**
 * The four operations of the v3 API. Each answers one HTTP method: GET reads, POST adds, PUT
 * updates and DELETE deletes.
 */
public enum EntityOperation {
	GET("GET"), ADD("POST"), UPDATE("PUT"), DELETE("DELETE");

	private final String httpMethod;

	EntityOperation(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	/**
	 * "post" gives ADD and "put" gives UPDATE, whatever the case. An unknown method gives null.
	 */
	public static EntityOperation getOperationForMethod(String method) {
		if (method == null) {
			return null;
		}
		for (EntityOperation operation : values()) {
			if (operation.httpMethod.equalsIgnoreCase(method)) {
				return operation;
			}
		}
		return null;
	}
}
