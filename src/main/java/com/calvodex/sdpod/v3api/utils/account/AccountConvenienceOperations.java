/*
 * Resolves an account convenience operation from the URL segment of a request and admits it only
 * for the entity operations it supports. Every constant here accepts only GET. The lookup map is
 * built once at class initialization from values(), keyed by urlString. getOperation returns null
 * for an unknown segment or an unsupported operation, so callers must check for null.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AccountConvenienceOperations {
	GET_TECHNICIANS("get_technicians") {

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			return entityOperation == EntityOperation.GET;
		}
	}, GET_ACCOUNT_CONTRACTS("accountcontracts") {
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			return entityOperation == EntityOperation.GET;
		}
	}, GET_SITES("get_sites") {

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			return entityOperation == EntityOperation.GET;
		}
	}, GET_CONFFIELDS("get_conffields") {

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			return entityOperation == EntityOperation.GET;
		}
	}, SOLD_PRODUCTS("sold_products") {
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			return entityOperation == EntityOperation.GET;
		}
	};
	private AccountConvenienceOperations(String urlString) {
		this.urlString = urlString;
	}

	private AccountConvenienceOperations(String urlString, String jsonKeyString) {
		this.urlString = urlString;
		this.jsonKeyString = jsonKeyString;
	}

	public String getURLString() {
		return urlString;
	}

	private String urlString = null;
	private String jsonKeyString = null;

	/**
	 * Every constant uses the one-argument constructor, so this returns null for each of them.
	 */
	public String getJSONKeyString() {
		return jsonKeyString;
	}

	public abstract boolean isSupportedEntityOperation(EntityOperation entityOperation);

	private static final Map<String, AccountConvenienceOperations> ACCOUNT_OPERATIONS;

	static {
		// A repeated urlString would replace the earlier entry. All current segments are distinct,
		// so each constant is reachable.
		Map<String, AccountConvenienceOperations> urlStrToOperationMap = new HashMap<String, AccountConvenienceOperations>();
		for (AccountConvenienceOperations op : values()) {
			urlStrToOperationMap.put(op.urlString, op);
		}
		ACCOUNT_OPERATIONS = Collections.unmodifiableMap(urlStrToOperationMap);
	}

	/**
	 * For example, ("get_sites", GET) gives GET_SITES, while ("get_sites", any other operation) or
	 * ("unknown", GET) gives null.
	 */
	public static AccountConvenienceOperations getOperation(String convenienceOperationURLString,
			EntityOperation entityOperation) {
		AccountConvenienceOperations accConvenienceOp = ACCOUNT_OPERATIONS.get(convenienceOperationURLString);
		if (accConvenienceOp != null && accConvenienceOp.isSupportedEntityOperation(entityOperation)) {
			return accConvenienceOp;
		} else {
			return null;
		}
	}
}
