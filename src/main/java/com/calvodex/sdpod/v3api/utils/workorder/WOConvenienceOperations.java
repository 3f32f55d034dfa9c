/*
 * Lists the URL segments of work order convenience operations and, for each, which entity
 * operations it accepts. Each constant stores its URL string and, for link_requests and
 * status_mandatory_fields, a JSON key, and overrides isSupportedEntityOperation with its own
 * allowed set. A static map built from all constants resolves a URL string to its constant, and
 * getOperation combines that lookup with the support check, returning null when either fails. A
 * questions request whose parameter names options is redirected to the allowed-values operation.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Enum that contains the convenience operations that can be performed on a Workorder.
 * <ul>
 * <li>
 * URL String
 * </li>
 * <li>
 * Request type supported - ADD/ DELETE/ GET ...
 * </li>
 * <li>
 * JSON Key String
 * </li>
 * </ul> 
 */
public enum WOConvenienceOperations {
	
	/**
	 * Accepts ADD, UPDATE, DELETE and GET, the widest set here, and is one of the two constants
	 * with a JSON key.
	 */
	LINK_REQUESTS("link_requests", "linked_request") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.ADD || entityOperation == EntityOperation.UPDATE || 
					entityOperation == EntityOperation.DELETE || entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	/**
	 * Merging is offered only as an UPDATE.
	 */
	MERGE_REQUESTS("merge_requests"){

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	/**
	 * Resolutions can be added or read, but not updated or deleted.
	 */
	RESOLUTIONS("resolutions") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.ADD || entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	/**
	 * CLOSE and each constant after it down to UNMARK_FCR accept UPDATE and nothing else.
	 */
	CLOSE("close") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	}, 
	CANCEL("cancel") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	REQUEST_FOR_CANCEL("request_for_cancel") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	REVOKE_CANCEL_REQUESTED("revoke_cancel_requested") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	REOPEN("reopen") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	ASSIGN("assign") {
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	PICKUP("pickup") {
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	MARK_FCR("mark_fcr") {
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	UNMARK_FCR("unmark_fcr") {
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	/**
	 * This and the constants after it through GET_TRANSITIONS accept GET only; its JSON key equals
	 * its URL string.
	 */
	STATUS_MANDATORY_FIELDS("status_mandatory_fields", "status_mandatory_fields") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	GET_DESCRIPTION ("get_description") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	GET_CONNECTED_STATUSES("get_connected_statuses") {

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if (entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	/**
	 * Resolved by the URL string users, not by the constant name; GET_CONV_USER below likewise
	 * answers to notifications.
	 */
	GET_USER("users") {

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	GET_CONV_USER("notifications") {

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	GET_TRANSITIONS("get_transitions"){

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	EXECUTE_TRANSITION("execute_transition"){

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {


			return false;
		}
	},
	GET_SLA_ESCALATIONS("get_sla_escalations"){

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},

	/**
	 * Accepts no operation, so a bare questions lookup ends in null; getOperation serves questions
	 * requests with an options parameter through QUESTION_ALLOWED_VALUES instead.
	 */
	QUESTIONS("questions") {
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			return false;
		}
	},

	/**
	 * Also reachable directly by its own URL string, with GET only.
	 */
	QUESTION_ALLOWED_VALUES("question_allowed_values") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	
	/**
	 * Accepts UPDATE only, as does TAG below.
	 */
	MOVE("move") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if (entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	NEWFORM("newform") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if (entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	TAG("tag") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if (entityOperation == EntityOperation.UPDATE) {
				return true;
			}
			return false;
		}
	},
	/**
	 * ASSOCIATE_CHECKLISTS, SUBMIT_FOR_APPROVAL and SEND_FOR_REVIEW accept ADD and nothing else.
	 */
	ASSOCIATE_CHECKLISTS("associate_checklists") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.ADD) {
				return true;
			}
			return false;
		}
	},
	SUBMIT_FOR_APPROVAL("submit_for_approval") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.ADD) {
				return true;
			}
			return false;
		}
	},
	GET_APPROVAL_NOTIFICATION_CONTENT("get_approval_notification_content") {
		
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			
			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	CONVERSATIONS("conversations") {

		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
		
	},

	REPLY_TEMPLATES("reply_templates"){
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},
	
	NOTIFICATION_TEMPLATES("notification_templates"){
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	},

	SEND_FOR_REVIEW("send_for_review"){
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if(entityOperation == EntityOperation.ADD) {
				return true;
			}
			return false;
		}
	},

	GET_REVIEW_MAIL_CONTENT("get_review_mail_content"){
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {

			if(entityOperation == EntityOperation.GET) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Key of REQUEST_OPERATIONS, set by both constructors. Although declared after the constants,
	 * its null initializer runs before each constructor body, so the assignment made there is
	 * kept.
	 */
	private String urlString = null;
	
	private WOConvenienceOperations(String urlString) {
		this.urlString = urlString;
	}
	public String getURLString() {
		
		return this.urlString;
	}
	
	/**
	 * Set only by the two-argument constructor; for every other constant getJSONKeyString returns
	 * null.
	 */
	private String jsonKeyString = null;
	
	private WOConvenienceOperations(String urlString, String jsonKeyString) {
		this.urlString = urlString;
		this.jsonKeyString = jsonKeyString;
	}
	public String getJSONKeyString() {
		
		return this.jsonKeyString;
	}
	
	/**
	 * Each constant gives its own answer; getOperation checks it after resolving the name.
	 */
	public abstract boolean isSupportedEntityOperation(EntityOperation entityOperation);
		
	/**
	 * Maps URL string to constant and is read-only after class initialisation. It is filled in a
	 * static block because enum constants are built first and their constructors cannot write to a
	 * static map; a repeated URL string would keep only the later constant, and all shown strings
	 * differ.
	 */
	private static final Map<String, WOConvenienceOperations> REQUEST_OPERATIONS;
	static {
		Map<String, WOConvenienceOperations> urlStrToOperationMap = new HashMap<String, WOConvenienceOperations>();
		for (WOConvenienceOperations op : WOConvenienceOperations.values()) {
			urlStrToOperationMap.put(op.urlString, op);
		}
		
		REQUEST_OPERATIONS = Collections.unmodifiableMap(urlStrToOperationMap);
	}
	
	/**
	 * Resolves a URL segment and parameter to a constant that supports the requested entity
	 * operation, or null. For example, ("questions", "12,options", GET) and ("questions",
	 * "12,options,7", GET) give QUESTION_ALLOWED_VALUES; the same with UPDATE gives null;
	 * ("questions", "12", GET) falls to QUESTIONS and gives null; an unknown name gives null.
	 */
	public static WOConvenienceOperations getOperation(String operationName, String operationParam, EntityOperation entityOperation) {
		
		WOConvenienceOperations reqConvenienceOp = null;
		// "questions" with a param like "{id},options" or "{id},options,{id}" maps to the question allowed values
		if(WOConvenienceOperations.QUESTIONS.getURLString().equals(operationName) &&
				(operationParam.matches("\\d+,options") || operationParam.matches("\\d+,options,\\d+"))) {
			reqConvenienceOp = WOConvenienceOperations.QUESTION_ALLOWED_VALUES;
		} else {
			reqConvenienceOp = REQUEST_OPERATIONS.get(operationName);
		}
		// An operation that exists but does not accept entityOperation yields null, the same as an
		// unknown name, so the result cannot tell the two apart.
		if (reqConvenienceOp!= null && reqConvenienceOp.isSupportedEntityOperation(entityOperation)) {
			return reqConvenienceOp;
		}
		return null;
		
	}		
}
