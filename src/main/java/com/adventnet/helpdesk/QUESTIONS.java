/*
 * Names the Questions table and its ten columns, each as a string constant paired with a position
 * counted from 1 in declaration order. The class is final with a private constructor, so it is
 * reached only through static references.
 */
package com.adventnet.helpdesk;

public final class QUESTIONS 
{
private QUESTIONS() 
	{
	}
	public static final String TABLE="Questions";

	public static final String QUESTIONID="QUESTIONID";
	public static final int QUESTIONID_IDX=1;

	public static final String QUESTION="QUESTION";
	public static final int QUESTION_IDX=2;

	public static final String FIELDNAME="FIELDNAME";
	public static final int FIELDNAME_IDX=3;

	public static final String TYPE="TYPE";
	public static final int TYPE_IDX=4;

	public static final String ISDELETED="ISDELETED";
	public static final int ISDELETED_IDX=5;

	public static final String CATEGORY="CATEGORY";
	public static final int CATEGORY_IDX=6;

	public static final String REFERENCED="REFERENCED";
	public static final int REFERENCED_IDX=7;

	public static final String IS_PII="IS_PII";
	public static final int IS_PII_IDX=8;

	public static final String TO_DELETE="TO_DELETE";
	public static final int TO_DELETE_IDX=9;

	/**
	 * IS_ENCRYPTED at 10 is the last column and the highest position here.
	 */
	public static final String IS_ENCRYPTED="IS_ENCRYPTED";
	public static final int IS_ENCRYPTED_IDX=10;

}
