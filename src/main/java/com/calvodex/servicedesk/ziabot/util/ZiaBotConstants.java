/*
 * Holds fixed values for the bot: its id, a separator, string ids of conversation nodes, the ids
 * of three buttons, and two integer limits. Node and button ids are kept as strings of digits
 * rather than numbers.
 */
package com.calvodex.servicedesk.ziabot.util;

public class ZiaBotConstants {	
	public static final String BOT_ID = "mainbot";
	public static final String SEPERATOR = ":::";
	public static final String START_NODE = "1";
	public static final String FURTHER_ASSISTANCE_NODE = "100";
	public static final String FEEDBACK_NODE = "200";
  	public static final String FEEDBACK_BUTTON_NODE = "202";
  	public static final String UPDATE_TASK_COMMENT_NODE = "42";
	public static final String PICKUP_TASK_NODE = "46";
	public static final String ASSIGN_TASK_NODE = "49";
	public static final String SOLUTION_SATISFIED_NODE = "4";
	public static final String SOLUTION_NOT_SATISFIED_NODE = "5";
	public static final String SERVICE_CATALOG_LIST_NODE = "6";
	public static final String SERVICE_TEMPLATE_LIST_NODE = "7";
	public static final String INCIDENT_CATALOG_LIST_NODE = "78";
	public static final String INCIDENT_TEMPLATE_LIST_NODE = "79";
	public static final String SOLUTION_TOPIC_LIST_NODE = "12";
	public static final String ANNOUNCEMENT_TYPE_LIST_NODE = "16";
	public static final String APPROVAL_LIST_NODE = "24";
	public static final String ADD_COMMENT_TASK_LIST_NODE = "40";
	public static final String UPDATE_COMMENT_TASK_LIST_NODE = "43";
	public static final String TASK_COMMENT_LIST_NODE = "44";
	public static final String PICKUP_TASK_LIST_NODE = "47";
	public static final String ASSIGN_TASK_LIST_NODE = "50";
	public static final String NOTES_LIST_NODE = "57";
	public static final String DETAIL_CATEGORY_LIST_NODE = "61";
  	public static final String DETAIL_STATUS_LIST_NODE = "62";
  	public static final String DETAIL_PRIORITY_LIST_NODE = "63";
  	public static final String DETAIL_MODE_LIST_NODE = "64";
  	public static final String COUNT_CATEGORY_LIST_NODE = "65";
  	public static final String COUNT_STATUS_LIST_NODE = "66";
  	public static final String COUNT_PRIORITY_LIST_NODE = "67";
  	public static final String COUNT_MODE_LIST_NODE = "68";
  	public static final String SITE_LIST_NODE = "77";
  	/**
  	 * These equal the id values MessageFormatter writes on summary cards: 33 for Yes, 34 for No
  	 * and 32 for take action. MessageFormatter writes them as literals rather than reading these
  	 * constants, so a change here must be matched there.
  	 */
  	public static final String YES_BUTTON_ID = "33";
	public static final String NO_BUTTON_ID = "34";
	public static final String TAKE_ACTION_BUTTON_ID = "32";
  	/**
  	 * Unlike the ids above, both limits are int values.
  	 */
  	public static final int MAX_MSG_LENGTH = 2000;
  	public static final int SELECT_2_MAX_LENGTH = 10;
}
