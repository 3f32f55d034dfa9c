/*
 * Maps the URL segment of a work order convenience operation to an enum constant, and checks
 * whether a given entity operation is allowed on it. Each constant holds its URL string, and
 * optionally a JSON key, and overrides isSupportedEntityOperation with its own allowed set. The
 * static initializer indexes every constant by URL string once, at class load. getOperation looks
 * the segment up in that index and returns the constant only when the operation is allowed;
 * otherwise it returns null.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * 
 * Responsible for getting respective convenience operation from the URL string
 */

public enum WOConvenienceOperations {

	/**
	 * This is the only constant built with a JSON key, and the only one that allows all four of
	 * ADD, UPDATE, DELETE and GET.
	 */
	LINK_REQUESTS("link_requests","linked_request") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
		
			return entityOperation == EntityOperation.ADD || entityOperation == EntityOperation.UPDATE || entityOperation == EntityOperation.DELETE || entityOperation == EntityOperation.GET;
		}
		
	},
	RESOLUTIONS("resolutions") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			return entityOperation == EntityOperation.ADD || entityOperation == EntityOperation.GET ;
		}

	},

	CLOSE("close") {

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			return entityOperation == EntityOperation.UPDATE;
		}

	},
	REOPEN("reopen") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
	
			return entityOperation == EntityOperation.UPDATE;
		}

	},
	ASSIGN("assign") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
	
			return entityOperation == EntityOperation.UPDATE;
		}

	},
	PICKUP("pickup") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
	
			return entityOperation == EntityOperation.UPDATE;
		}

	},
	MARK_FCR("mark_fcr") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
	
			return entityOperation == EntityOperation.UPDATE;
		}

	},
	UNMARK_FCR("unmark_fcr") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
	
			return entityOperation == EntityOperation.UPDATE;
		}

	},
	CLOSE_MANDATORY_FIELDS("close_mandatory_fields") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
	
			return entityOperation == EntityOperation.GET;
		}

	};

	private String urlString = null;

	WOConvenienceOperations(String urlString) {

		this.urlString = urlString;
	}

	public String getURLString() {
		return urlString;
	}

	/**
	 * Stays null for each constant made through the one-argument constructor, so getJSONKeyString
	 * returns null for all constants except LINK_REQUESTS.
	 */
	private String jsonKeyString = null; 
	
	private static final Map<String, WOConvenienceOperations> REQUEST_OPERATIONS;

	static {

		Map<String, WOConvenienceOperations> urlStrToOperationMap = new HashMap<>();

		for (WOConvenienceOperations op : values()) {

			// All URL strings differ, so no entry overwrites another; a HashMap keeps only the
			// later value for a repeated key.
			urlStrToOperationMap.put(op.urlString, op);
		}

		REQUEST_OPERATIONS = Collections.unmodifiableMap(urlStrToOperationMap);
	}
    
	
	WOConvenienceOperations(String urlString , String jsonKeyString) {

		this.urlString = urlString;

		this.jsonKeyString = jsonKeyString;		

	}
	
	public String getJSONKeyString() {
		
		return jsonKeyString;
		
	}
	
	
	public abstract boolean isSupportedEntityOperation(EntityOperation entityOperation);
	
	
	public static WOConvenienceOperations getOperation(String convenienceOperationURLString,EntityOperation entityOperation) {
		
		WOConvenienceOperations reqConvenienceOp = REQUEST_OPERATIONS.get(convenienceOperationURLString);
		
		// Example: "close" with UPDATE returns CLOSE, "close" with GET returns null, and a segment
		// that is not in the map also returns null.
		if (reqConvenienceOp != null && reqConvenienceOp.isSupportedEntityOperation(entityOperation)) {
		
			return reqConvenienceOp;
		}
		
		return null;
	}
	
}
