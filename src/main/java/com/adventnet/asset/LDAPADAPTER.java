package com.adventnet.asset;

/**
 * Names for the LDAPAdapter table. Thirteen columns fill positions 1 to 13, so ISIMPORTED_IDX
 * equals the column count, and a column inserted midway shifts every later index.
 */
public final class LDAPADAPTER
{
	private LDAPADAPTER()
	{
	}

	public static final java.lang.String TABLE = "LDAPAdapter";

	public static final java.lang.String LDAP_ID =  "LDAP_ID";

/**
* The index position of the column LDAP_ID in the table.
*/
	public static final int LDAP_ID_IDX = 1;

	public static final java.lang.String DOMAINCONTROLLER =  "DOMAINCONTROLLER";

/**
* The index position of the column DOMAINCONTROLLER in the table.
*/
	public static final int DOMAINCONTROLLER_IDX = 2;

	public static final java.lang.String INITIAL_CONTEXT_FACTORY =  "INITIAL_CONTEXT_FACTORY";

/**
* The index position of the column INITIAL_CONTEXT_FACTORY in the table.
*/
	public static final int INITIAL_CONTEXT_FACTORY_IDX = 3;

	public static final java.lang.String IS_SECURED =  "IS_SECURED";

/**
* The index position of the column IS_SECURED in the table.
*/
	public static final int IS_SECURED_IDX = 4;

	/**
	 * USERNAME is at 5 here and at 3 in INCOMINGMAILSERVER, so read each table with its own
	 * class's index.
	 */
	public static final java.lang.String USERNAME =  "USERNAME";

/**
* The index position of the column USERNAME in the table.
*/
	public static final int USERNAME_IDX = 5;

	public static final java.lang.String PASSWORDID = "PASSWORDID";

/**
* The index position of the column PASSWORDID in the table.
*/
	public static final int PASSWORDID_IDX = 6;

	/**
	 * BASE_DN at 7 and SEARCH_FILTER at 8 come before the three attribute columns.
	 */
	public static final java.lang.String BASE_DN =  "BASE_DN";

/**
* The index position of the column BASE_DN in the table.
*/
	public static final int BASE_DN_IDX = 7;

	public static final java.lang.String SEARCH_FILTER =  "SEARCH_FILTER";

/**
* The index position of the column SEARCH_FILTER in the table.
*/
	public static final int SEARCH_FILTER_IDX = 8;

	/**
	 * LOGIN_ATTRIBUTE, MAIL_ATTRIBUTE and DN_ATTRIBUTE are three separate columns at positions 9,
	 * 10 and 11.
	 */
	public static final java.lang.String LOGIN_ATTRIBUTE =  "LOGIN_ATTRIBUTE";

/**
* The index position of the column LOGIN_ATTRIBUTE in the table.
*/
	public static final int LOGIN_ATTRIBUTE_IDX = 9;

	public static final java.lang.String MAIL_ATTRIBUTE =  "MAIL_ATTRIBUTE";

/**
* The index position of the column MAIL_ATTRIBUTE in the table.
*/
	public static final int MAIL_ATTRIBUTE_IDX = 10;

	public static final java.lang.String DN_ATTRIBUTE =  "DN_ATTRIBUTE";

/**
* The index position of the column DN_ATTRIBUTE in the table.
*/
	public static final int DN_ATTRIBUTE_IDX = 11;

	public static final java.lang.String LDAPSERVER_TYPE =  "LDAPSERVER_TYPE";

/**
* The index position of the column LDAPSERVER_TYPE in the table.
*/
	public static final int LDAPSERVER_TYPE_IDX = 12;

	public static final java.lang.String ISIMPORTED =  "ISIMPORTED";

/**
* The index position of the column ISIMPORTED in the table.
*/
	public static final int ISIMPORTED_IDX = 13;

}
