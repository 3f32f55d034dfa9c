/*
 * Shared constants for the MDH code: status labels, session and request attribute keys, helpdesk
 * short names and a row cap; MDHFilter reads AUTHENTICATIONCREDENTIAL and PORTALID from here.
 */
package com.calvodex.mdh;

	/**
	 * Utility class to store constants for MDH
	 */
	public class MDHConstants {
		
		public static final String PRODUCTION = "Production",
					PREPRODUCTION = "Pre-Production",
					RETIRED = "Retired",
					AUTHENTICATIONCREDENTIAL = "com.adventnet.authentication.Credential",
					PORTALID = "PORTALID",
					NEW = "New";			
		/**
		 * The l suffixes make the product a long (1000 × 100000 = 100,000,000) so it can be boxed
		 * into the Long field; an int product would not compile here.
		 */
		public static final Long MAX_NO_OF_ROWS_PER_HELPDESK = 1000l*100000l;		
		public static final String LICENSE_EXPIRED = "License expired";
		public static final String CURRENT_PORTALID = "CURRENTLY_SELECTED_PORTALID";
		public static final String
						IT_SHORTNAME = "it",
						HR_SHORTNAME = "hr",
						FACILITY_SHORTNAME = "facility",
						BLANK_SHORTNAME = "blank";		
		public static final String HELPDESKID = "HELPDESKID";
		public static final String MDH = "ESM";
		public static final String SDORGADMIN = "SDOrgAdmin", ISUSERLOGGINGIN = "isUserLoggingIn";
		public static final String COMMON_ROLE = "Common_Role";
		
		public static final String MAX_HELPDESK_COUNT = "MAX_HELPDESK_COUNT";
		
		public static final String ESM = "ESM";
	}
