/*
 * Holds the string keys and fixed values shared by knowledge-base solution code: lowercase
 * snake_case field keys, capitalised approval status labels, two lists that group keys and
 * operation names, and a map of per-field length limits. Every member is static, so the class is
 * only read and never holds per-instance state.
 */
package com.calvodex.servicedesk.kbase.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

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
    public static final String APPROVAL_STATUS = "approval_status";
    public static final String IS_PUBLIC = "is_public";
    public static final String EXPIRY_DATE = "expiry_date";
    public static final String LAST_UPDATED_BY = "last_updated_by";
    public static final String LAST_UPDATED_TIME = "last_updated_time";
    public static final String CREATED_TIME = "created_time";
    public static final String CREATED_BY = "created_by";
    public static final String NO_OF_HITS = "no_of_hits";
    public static final String HAS_USER_GROUP = "has_user_group";
    /**
     * Unlike the keys around them, these five values are capitalised labels with mixed case or
     * spaces, such as "Approval Pending" and "UnApproved". Comparisons against them must match
     * that exact text.
     */
    public static final String APPROVED = "Approved";
    public static final String UNAPPROVED = "UnApproved";
    public static final String REJECTED = "Rejected";
    public static final String EXPIRED = "Expired";
    public static final String APPROVAL_PENDING = "Approval Pending";
    public static final String LIKES = "likes";
    public static final String DISLIKES = "dislikes";
    public static final String PUBLIC_COMMENT_COUNT = "public_comment_count";
    /**
     * The stored key text is total_comment_count, so any lookup through this constant uses that
     * name.
     */
    public static final String PRIVATE_COMMENT_COUNT = "total_comment_count";
    public static final String COMMENT_ISENABLED = "comment_isenabled";
    public static final String RELATION_ID = "relationid";

    public static final String USER_GROUP_MAPPING = "user_group_mapping";
    public static final String OPERATION_COMMENT = "operation_comment";
    public static final String ADVANCED_SEARCH_FILTER = "advanced_search_filter";
    public static final String LIST_VIEW_FILTER = "list_view_filter";
    public static final String REVIEW_DATE = "review_date";
    public static final String PROBLEM_RESOLUTION = "problem_resolution";
    public static final String DELETED_TIME = "deleted_time";
    public static final String ISDELETED = "isdeleted";
    public static final String NAME = "name";
    public static final String SOLUTION_COUNT = "solution_count";
    public static final String PARENT = "parent";
    public static final String APPROVER = "approver";
    public static final String SUPPORT_GROUP_MAPPING = "support_group_mapping";
    public static final String HAS_SUPPORT_GROUP = "has_support_group";

    /**
     * Groups the three comment-related keys. The list is an ArrayList copied from Arrays.asList,
     * so it can be changed, and because the field is static every reader sees any change.
     */
    public static final ArrayList<String> NON_LOGIN_UN_ALLOWED_FIELDS = new ArrayList<>(Arrays.asList(PUBLIC_COMMENT_COUNT, PRIVATE_COMMENT_COUNT, COMMENT_ISENABLED));
    /**
     * Holds ten lowercase operation names in the same kind of modifiable ArrayList. A contains
     * check on it is case-sensitive, so "Approve" would not match "approve".
     */
    public static final ArrayList<String> SOLUTION_CONVENIENCE_OPERATIONS = new ArrayList<>(Arrays.asList("approve", "reject", "expire", "active", "like", "dislike", "removelike", "resetratings", "update_comment_count", "enablecomment"));

    /**
     * Map.of builds an unmodifiable map from the capitalised keys Title, Content and Keywords to
     * 1000, 10,000 and 2000. get returns null for any other key, including lowercase "title", and
     * put throws UnsupportedOperationException.
     */
    public static final Map<String, Integer> AI_FIELD_LENGTH_MAP = Map.of(
            "Title", 1000, "Content", 10_000, "Keywords", 2000
    );
}
