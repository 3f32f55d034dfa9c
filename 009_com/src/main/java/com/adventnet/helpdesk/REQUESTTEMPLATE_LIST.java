/*
 * Names the RequestTemplate_List table and its 23 columns as string constants, each paired with an
 * int giving its position, counted from 1 in declaration order. Callers refer to the table through
 * TABLE and to a column either by name or by index. The two constants for one column are paired
 * only by their shared name, so nothing checks that an index matches its column. All members are
 * static final compile-time constants, so the compiler copies their values into calling classes,
 * which must be recompiled after any value changes.
 */
package com.adventnet.helpdesk;

public final class REQUESTTEMPLATE_LIST 
{
/**
 * Private and empty, so the class serves only as a namespace for its constants and no instance can
 * be created.
 */
private REQUESTTEMPLATE_LIST() 
	{
	}
	public static final String TABLE="RequestTemplate_List";

	/**
	 * Index 1 marks the first column; the numbering has no index 0.
	 */
	public static final String TEMPLATEID="TEMPLATEID";
	public static final int TEMPLATEID_IDX=1;

	public static final String TEMPLATENAME="TEMPLATENAME";
	public static final int TEMPLATENAME_IDX=2;

	public static final String COMMENTS="COMMENTS";
	public static final int COMMENTS_IDX=3;

	public static final String CREATEDBY="CREATEDBY";
	public static final int CREATEDBY_IDX=4;

	public static final String CREATEDTIME="CREATEDTIME";
	public static final int CREATEDTIME_IDX=5;

	public static final String SHOWTOREQUESTER="SHOWTOREQUESTER";
	public static final int SHOWTOREQUESTER_IDX=6;

	public static final String ISDELETED="ISDELETED";
	public static final int ISDELETED_IDX=7;

	public static final String PARENT_SERVICE="PARENT_SERVICE";
	public static final int PARENT_SERVICE_IDX=8;

	public static final String IS_CATALOG_TEMPLATE="IS_CATALOG_TEMPLATE";
	public static final int IS_CATALOG_TEMPLATE_IDX=9;

	public static final String STATUS="STATUS";
	public static final int STATUS_IDX=10;

	public static final String SORTINDEX="SORTINDEX";
	public static final int SORTINDEX_IDX=11;

	public static final String SLAID="SLAID";
	public static final int SLAID_IDX=12;

	public static final String ASSIGNTECHIFAPPROVED="ASSIGNTECHIFAPPROVED";
	public static final int ASSIGNTECHIFAPPROVED_IDX=13;

	public static final String AUTOAPPROVAL="AUTOAPPROVAL";
	public static final int AUTOAPPROVAL_IDX=14;

	public static final String ALLSHOULDAPPROVE="ALLSHOULDAPPROVE";
	public static final int ALLSHOULDAPPROVE_IDX=15;

	public static final String FIRSTRESPONSE="FIRSTRESPONSE";
	public static final int FIRSTRESPONSE_IDX=16;

	public static final String TOTAL_COST="TOTAL_COST";
	public static final int TOTAL_COST_IDX=17;

	public static final String COST_DESRIPTION="COST_DESRIPTION";
	public static final int COST_DESRIPTION_IDX=18;

	public static final String HAS_USER_GROUP="HAS_USER_GROUP";
	public static final int HAS_USER_GROUP_IDX=19;

	public static final String HAS_GROUP="HAS_GROUP";
	public static final int HAS_GROUP_IDX=20;

	public static final String RESOURCE_VIEW="RESOURCE_VIEW";
	public static final int RESOURCE_VIEW_IDX=21;

	public static final String TRIGGERTASKONCREATE="TRIGGERTASKONCREATE";
	public static final int TRIGGERTASKONCREATE_IDX=22;

	/**
	 * The last index, 23, equals the column count, so a column appended after this one would take
	 * 24.
	 */
	public static final String TRIGGERTASKONAPPROVE="TRIGGERTASKONAPPROVE";
	public static final int TRIGGERTASKONAPPROVE_IDX=23;

}
