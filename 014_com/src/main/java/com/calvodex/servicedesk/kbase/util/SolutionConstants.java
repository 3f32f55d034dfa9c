/*
 * Holds string constants for solution records. Most are lowercase snake_case field keys such as
 * "title" or "no_of_hits". A group of capitalised values names approval states, and a last group,
 * after a blank line, holds keys for relations, names, counts and parents. Code that builds or
 * reads solution data can use these constants instead of string literals.
 */
package com.calvodex.servicedesk.kbase.util;

public class SolutionConstants {
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String TOPIC = "topic";
	public static final String TYPE = "type";
	public static final String KEYWORDS = "keywords";
	public static final String SHORT_DESCRIPTION = "short_description";
	public static final String DESCRIPTION = "description";
	public static final String OWNER = "owner";
	public static final String NOTIFICATION_TEMPLATES = "notification_templates";
	public static final String HAS_ATTACHMENTS = "has_attachments";
	public static final String ATTACHMENTS = "attachments";
	public static final String APPROVAL_STATUS= "approval_status";
	public static final String IS_PUBLIC = "is_public";
	public static final String EXPIRY_DATE = "expiry_date";
	public static final String LAST_UPDATED_BY = "last_updated_by";
	public static final String LAST_UPDATED_TIME = "last_updated_time";
	public static final String CREATED_TIME = "created_time";
	public static final String CREATED_BY = "created_by";
	public static final String NO_OF_HITS = "no_of_hits";
	public static final String HAS_USER_GROUP = "has_user_group";
	/**
	 * From here to APPROVAL_PENDING the values are capitalised words, one with a space, not
	 * snake_case field keys.
	 */
	public static final String APPROVED ="Approved";
	public static final String UNAPPROVED ="UnApproved";
	public static final String REJECTED ="Rejected";
	public static final String EXPIRED ="Expired";
	public static final String APPROVAL_PENDING ="Approval Pending";
	public static final String LIKES="likes";
	public static final String DISLIKES="dislikes";
	public static final String PUBLIC_COMMENT_COUNT="public_comment_count";
	/**
	 * The constant's name and value differ: lookups with PRIVATE_COMMENT_COUNT use the key
	 * "total_comment_count".
	 */
	public static final String PRIVATE_COMMENT_COUNT="total_comment_count";
	public static final String COMMENT_ISENABLED="comment_isenabled";

	public static final String RELATION_ID="relationid";
	public static final String  NAME="name";
	public static final String SOLUTION_COUNT="solution_count";
	public static final String PARENT="parent";

}
