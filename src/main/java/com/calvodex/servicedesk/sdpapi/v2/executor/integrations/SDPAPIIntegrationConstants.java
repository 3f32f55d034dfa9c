/*
 * JSON key names shared by the integrations executor for services, actions, their request and
 * response configuration, field parameters and status objects. Several constants share one string:
 * "id" (SERVICEID, ACTIONID, FIELDID), "name", "description", "actions" (ACTIONSARRAY, ACTIONS)
 * and "type" (PAYLOADTYPE, FIELDTYPE, STATUSTYPE). They are therefore interchangeable as map keys.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.integrations;

public class SDPAPIIntegrationConstants {
	
	//Constants related to Services
	public static final String INTEGRATIONS = "integrations";
	public static final String SERVICEID = "id";
	public static final String SERVICENAME = "name";
	public static final String SERVICEDESC = "description";
	public static final String ACTIONSARRAY = "actions";
	//Constants related to Actions
	public static final String ACTIONS = "actions";
	public static final String ACTIONID = "id";
	public static final String ACTIONNAME = "name";
	public static final String ACTIONDESC = "description";
	public static final String REQUESTCONFIGS = "request_configs";
	public static final String RESPONSECONFIGS = "response_configs";
	public static final String REQUESTHEADERS = "request_headers";
	public static final String REQUESTPARAMS = "request_params";
	public static final String URLPARAMS = "url_params";
	public static final String AUTHDETAILS = "auth_details";
	public static final String REQUESTPAYLOAD = "request_payload";
	public static final String REQUESTFIELDS = "request_fields";
	public static final String ENCRYPTME = "encrypt_me";
	public static final String RESPONSEFIELDS = "response_fields";
	public static final String RESPONSESCRIPT = "response_script";
	public static final String HTTP_METHOD = "http_method";
	//Apart from this, the following have been commonly used - id,name,description
	public static final String PAYLOADTYPE = "type";
	public static final String PAYLOADDATA = "data";
	
	//Constants related to Field Parameters
	public static final String FIELDID = "id";
	public static final String FIELDLABEL = "label";
	public static final String FIELDDEFAULTVALUE = "default_value";
	public static final String FIELDTYPE = "type";
	
	//Constants related to final status
	public static final String STATUS = "status";
	public static final String STATUSMSG = "message";
	public static final String STATUSTYPE = "type";
	
	public static final String URL = "url";
	public static final String PARAM_KEY = "param_key";
	public static final String PARAM_VALUE = "param_value";
	public static final String PARAM_TYPE = "param_type";
	public static final String IS_ENCRYPTED = "is_encrypted";	
	public static final String AUTH_MECHANISM = "auth_mechanism";
	public static final String PAYLOAD_PARAMS = "payload_params";	
	/**
	 * Key under which the executor wraps the result of an executed action.
	 */
	public static final String RESPONSE = "response";
        
        /**
         * An entity equal to this value is sent to executeActionHandler without the admin check
         * applied to every other entity.
         */
        public static final String EXECUTEACTION = "execute_actions";
	public static final String RESPONSE_FORMAT = "response_format";
}
