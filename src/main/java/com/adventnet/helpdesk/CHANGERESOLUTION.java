/*
 * Holds static constants for a 20-column table: the mixed-case table name and each column name,
 * whose String equals its identifier, followed by an _IDX counting its position from 1.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeResolution" 
 */

public final class CHANGERESOLUTION {

	/**
	 * Private and empty, so no instance is created and all members are read statically.
	 */
	private CHANGERESOLUTION(){}
		
		public static final String TABLE = "ChangeResolution";
		/**
		 * CHANGEID alone takes position 1 before the triples begin.
		 */
		public static final String CHANGEID = "CHANGEID";
		public static final int CHANGEID_IDX = 1;
		/**
		 * From here columns come in triples of a name, its _BY and its _ON, so each triple starts
		 * three positions after the last: RESOLUTION 2, ROLLOUTPLAN 5, BACKOUTPLAN 8, CHECKLIST
		 * 11, REVIEW 14, IMPACTDESC 17.
		 */
		public static final String RESOLUTION = "RESOLUTION";
		public static final int RESOLUTION_IDX = 2;
		public static final String RESOLUTION_BY = "RESOLUTION_BY";
		public static final int RESOLUTION_BY_IDX = 3;
		public static final String RESOLUTION_ON = "RESOLUTION_ON";
		public static final int RESOLUTION_ON_IDX = 4;
		public static final String ROLLOUTPLAN = "ROLLOUTPLAN";
		public static final int ROLLOUTPLAN_IDX = 5;
		public static final String ROLLOUTPLAN_BY = "ROLLOUTPLAN_BY";
		public static final int ROLLOUTPLAN_BY_IDX = 6;
		public static final String ROLLOUTPLAN_ON = "ROLLOUTPLAN_ON";
		public static final int ROLLOUTPLAN_ON_IDX = 7;
		public static final String BACKOUTPLAN = "BACKOUTPLAN";
		public static final int BACKOUTPLAN_IDX = 8;
		public static final String BACKOUTPLAN_BY = "BACKOUTPLAN_BY";
		public static final int BACKOUTPLAN_BY_IDX = 9;
		public static final String BACKOUTPLAN_ON = "BACKOUTPLAN_ON";
		public static final int BACKOUTPLAN_ON_IDX = 10;
		public static final String CHECKLIST = "CHECKLIST";
		public static final int CHECKLIST_IDX = 11;
		public static final String CHECKLIST_BY = "CHECKLIST_BY";
		public static final int CHECKLIST_BY_IDX = 12;
		public static final String CHECKLIST_ON = "CHECKLIST_ON";
		public static final int CHECKLIST_ON_IDX = 13;
		public static final String REVIEW = "REVIEW";
		public static final int REVIEW_IDX = 14;
		public static final String REVIEW_BY = "REVIEW_BY";
		public static final int REVIEW_BY_IDX = 15;
		public static final String REVIEW_ON = "REVIEW_ON";
		public static final int REVIEW_ON_IDX = 16;
		public static final String IMPACTDESC = "IMPACTDESC";
		public static final int IMPACTDESC_IDX = 17;
		public static final String IMPACTDESC_BY = "IMPACTDESC_BY";
		public static final int IMPACTDESC_BY_IDX = 18;
		public static final String IMPACTDESC_ON = "IMPACTDESC_ON";
		public static final int IMPACTDESC_ON_IDX = 19;
		/**
		 * NEXT_REVIEW_ON stands outside the triples, taking the last position, 20, after
		 * IMPACTDESC_ON at 19.
		 */
		public static final String NEXT_REVIEW_ON = "NEXT_REVIEW_ON";
		public static final int NEXT_REVIEW_ON_IDX = 20;

}
