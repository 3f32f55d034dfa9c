/*
 * Holds the table name and ten column constants, each a name string equal to its identifier,
 * paired with a position from 1 to 10 in declaration order.
 */
package com.adventnet.helpdesk;

public final class FORM_CUSTOMIZER
{
	/**
	 * Private and empty, so the final class is never instantiated; every member is a static
	 * constant.
	 */
	private FORM_CUSTOMIZER()
	{
	}
	public static final String TABLE = "Form_Customizer";

	public static final String CUSTOMIZER_ID = "CUSTOMIZER_ID";
	public static final int CUSTOMIZER_ID_IDX = 1;

	public static final String FORM_NAME = "FORM_NAME";
	public static final int FORM_NAME_IDX = 2;

	public static final String FIELD_NAME = "FIELD_NAME";
	public static final int FIELD_NAME_IDX = 3;

	public static final String MANDATORY = "MANDATORY";
	public static final int MANDATORY_IDX = 4;

	public static final String EDIT = "EDIT";
	public static final int EDIT_IDX = 5;

	public static final String VIEWABLE = "VIEWABLE";
	public static final int VIEWABLE_IDX = 6;

	public static final String INDEX_TECH = "INDEX_TECH";
	public static final int INDEX_TECH_IDX = 7;

	public static final String INDEX_REQ = "INDEX_REQ";
	public static final int INDEX_REQ_IDX = 8;

	public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
	/**
	 * DEFAULT_VALUE at 9 and HELP_TEXT at 10 close the sequence, so a new column would take
	 * position 11.
	 */
	public static final int DEFAULT_VALUE_IDX = 9;

	public static final String HELP_TEXT = "HELP_TEXT";
	public static final int HELP_TEXT_IDX = 10;

}
