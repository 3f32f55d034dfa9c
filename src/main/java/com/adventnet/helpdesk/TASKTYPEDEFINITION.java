package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of TaskTypeDefinition table.
*/
public final class TASKTYPEDEFINITION
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private TASKTYPEDEFINITION () {}

	/**
	 * There are five columns at positions 1 to 5. DESCRIPTION is 4 here but 3 in
	 * TaskTemplateDetails. Always take an index from the class of the table being read, never from
	 * another class that has a column of the same name.
	 */
	public static final java.lang.String TABLE = "TaskTypeDefinition";

	/*
	* The name of the column TASKTYPEID.
	*/
	 public static final java.lang.String TASKTYPEID = "TASKTYPEID";

	/*
	* The index position of the column TASKTYPEID in the table.
	*/
	public static final int TASKTYPEID_IDX = 1;

	/*
	* The name of the column TASKTYPENAME.
	*/
	 public static final java.lang.String TASKTYPENAME = "TASKTYPENAME";

	/*
	* The index position of the column TASKTYPENAME in the table.
	*/
	public static final int TASKTYPENAME_IDX = 2;

	/*
	* The name of the column TASKTYPECOLOR.
	*/
	 public static final java.lang.String TASKTYPECOLOR = "TASKTYPECOLOR";

	/*
	* The index position of the column TASKTYPECOLOR in the table.
	*/
	public static final int TASKTYPECOLOR_IDX = 3;

	/*
	* The name of the column DESCRIPTION.
	*/
	 public static final java.lang.String DESCRIPTION = "DESCRIPTION";

	/*
	* The index position of the column DESCRIPTION in the table.
	*/
	public static final int DESCRIPTION_IDX = 4;

	/*
	* The name of the column ISDELETED.
	*/
	 public static final java.lang.String ISDELETED = "ISDELETED";

	/*
	* The index position of the column ISDELETED in the table.
	*/
	public static final int ISDELETED_IDX = 5;

}
