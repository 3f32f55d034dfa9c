/*
 * Holds the names shared with SAMLHandler, which implements this interface and uses them
 * unqualified. They cover request parameter and attribute names, the SAML 2.0 assertion namespace,
 * the RSA key and response template file locations, and the placeholder tokens filled into a SAML
 * response template.
 */
package com.adventnet.servicedesk.saml;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public interface SAMLConstants {
	
	// Core & protocol elements
	public static final DateFormat SAML_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	public static final String SAML20_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	
	public static final String SAML_REQUEST = "SAMLRequest";
	
	public static final String SAML_RESPONSE = "SAML_RESPONSE";
	
	public static final String ISSUER = "Issuer";
	
	public static final String RELAY_STATE = "RelayState";
	
	public static final String CONSUMER_SERVICE_URL = "CONSUMER_SERVICE_URL";
	
	public static final String ASSERTION_CONSUMER_SER_URL = "AssertionConsumerServiceURL";
	
	public static final java.lang.String SEPARATOR = File.separator;
	
	
	/**
	 * Each path begins with the platform separator and names no root, so it is a suffix joined
	 * onto a base directory.
	 */
	public static final String PUBLIC_KEY_FILE = SEPARATOR + "conf" + SEPARATOR + "saml"+ SEPARATOR + "aa_rsapubkey.pem";
	
	public static final String PRIVATE_KEY_FILE = SEPARATOR + "conf" + SEPARATOR + "saml"+ SEPARATOR + "aa_rsaprivkey.der";
	
	public static final String RESPONSE_TEMPLATE = SEPARATOR + "conf" + SEPARATOR + "saml"+ SEPARATOR + "SAMLResponse.xml";
	
	public static final String ALGORITHM = "RSA";
	
	public static final String LOGIN_JSP = "/Login.jsp";
	
	//Values to be replace
	public static final String ISSUE_AUTH_INSTANT = "--IssueInstant--|--AuthnInstant--";
	/**
	 * Several values in this group list two or three placeholder tokens separated by a pipe.
	 */
	public static final String ISSUEER = "--Issuer--";
	public static final String RESPONSE_ASSERTION = "--ResponseID--|--AssertionID--";
	public static final String EMAIL_ID = "--EmailID--";
	public static final String IN_RESPONSE_TO = "--InResponseTo--";
	public static final String RECIPIENT_DEST_AUDIENCE = "--Recipient--|--Destination--|--AudienceRestriction--";
	public static final String CONDITIONSNOTBEFORE = "--ConditionsNotBefore--";
	public static final String CONDITION_SUB_NOTONORBEFORE = "--ConditionsNotOnOrAfter--|--SubjectNotOnOrAfter--";
	
}
