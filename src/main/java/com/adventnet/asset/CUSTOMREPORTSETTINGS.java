package com.adventnet.asset;

/**
 * Names for the CustomReportSettings table. Its eighteen positions run from 1 to 18 in declaration
 * order, so a column inserted anywhere forces every later _IDX to be raised by one.
 */
public final class CUSTOMREPORTSETTINGS
{
	private CUSTOMREPORTSETTINGS()
	{
	}

	public static final java.lang.String TABLE = "CustomReportSettings";

	public static final java.lang.String SETID =  "SETID";

/**
* The index position of the column SETID in the table.
*/
	public static final int SETID_IDX = 1;

	/**
	 * The five size columns from FSTEXTSIZE to FNUMBERSIZE occupy positions 2 through 6 in a row.
	 */
	public static final java.lang.String FSTEXTSIZE =  "FSTEXTSIZE";

/**
* The index position of the column FSTEXTSIZE in the table.
*/
	public static final int FSTEXTSIZE_IDX = 2;

	public static final java.lang.String FTEXTSIZE =  "FTEXTSIZE";

/**
* The index position of the column FTEXTSIZE in the table.
*/
	public static final int FTEXTSIZE_IDX = 3;

	public static final java.lang.String FDATESIZE =  "FDATESIZE";

/**
* The index position of the column FDATESIZE in the table.
*/
	public static final int FDATESIZE_IDX = 4;

	public static final java.lang.String FTIMESIZE =  "FTIMESIZE";

/**
* The index position of the column FTIMESIZE in the table.
*/
	public static final int FTIMESIZE_IDX = 5;

	public static final java.lang.String FNUMBERSIZE =  "FNUMBERSIZE";

/**
* The index position of the column FNUMBERSIZE in the table.
*/
	public static final int FNUMBERSIZE_IDX = 6;

	/**
	 * CELLWIDTH and CELLHEIGHT are adjacent at positions 7 and 8.
	 */
	public static final java.lang.String CELLWIDTH =  "CELLWIDTH";

/**
* The index position of the column CELLWIDTH in the table.
*/
	public static final int CELLWIDTH_IDX = 7;

	public static final java.lang.String CELLHEIGHT =  "CELLHEIGHT";

/**
* The index position of the column CELLHEIGHT in the table.
*/
	public static final int CELLHEIGHT_IDX = 8;

	/**
	 * DATEFORMAT at 9 and GROUPDATEFORMAT at 10 are separate columns with separate indexes.
	 */
	public static final java.lang.String DATEFORMAT =  "DATEFORMAT";

/**
* The index position of the column DATEFORMAT in the table.
*/
	public static final int DATEFORMAT_IDX = 9;

	public static final java.lang.String GROUPDATEFORMAT =  "GROUPDATEFORMAT";

/**
* The index position of the column GROUPDATEFORMAT in the table.
*/
	public static final int GROUPDATEFORMAT_IDX = 10;

	/**
	 * The columns from REPLACENULLAS through GROUPPERPAGE fill positions 11 to 14.
	 */
	public static final java.lang.String REPLACENULLAS =  "REPLACENULLAS";

/**
* The index position of the column REPLACENULLAS in the table.
*/
	public static final int REPLACENULLAS_IDX = 11;

	public static final java.lang.String REMOVETITLE =  "REMOVETITLE";

/**
* The index position of the column REMOVETITLE in the table.
*/
	public static final int REMOVETITLE_IDX = 12;

	public static final java.lang.String DISABLELINK =  "DISABLELINK";

/**
* The index position of the column DISABLELINK in the table.
*/
	public static final int DISABLELINK_IDX = 13;

	public static final java.lang.String GROUPPERPAGE =  "GROUPPERPAGE";

/**
* The index position of the column GROUPPERPAGE in the table.
*/
	public static final int GROUPPERPAGE_IDX = 14;

	/**
	 * The four columns from REQUESTHANDLERCLASS to REPORTSCHEDULERCLASS hold the last positions,
	 * 15 to 18. REPORTSCHEDULERCLASS_IDX therefore equals the column count.
	 */
	public static final java.lang.String REQUESTHANDLERCLASS =  "REQUESTHANDLERCLASS";

/**
* The index position of the column REQUESTHANDLERCLASS in the table.
*/
	public static final int REQUESTHANDLERCLASS_IDX = 15;

	public static final java.lang.String REPORTUTILCLASS =  "REPORTUTILCLASS";

/**
* The index position of the column REPORTUTILCLASS in the table.
*/
	public static final int REPORTUTILCLASS_IDX = 16;

	public static final java.lang.String REPORTDESIGNERCLASS =  "REPORTDESIGNERCLASS";

/**
* The index position of the column REPORTDESIGNERCLASS in the table.
*/
	public static final int REPORTDESIGNERCLASS_IDX = 17;

	public static final java.lang.String REPORTSCHEDULERCLASS =  "REPORTSCHEDULERCLASS";

/**
* The index position of the column REPORTSCHEDULERCLASS in the table.
*/
	public static final int REPORTSCHEDULERCLASS_IDX = 18;

}
