/*
 * Holds the settings for one table as public, mutable fields with no validation. Every field
 * starts as null or false except timeBound, which starts as true. Callers read and write the
 * fields directly.
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.ds.query.Join;

import java.util.Map;

public class TableDetails
{
	public String name = null;
	public String alias = null;
	public String parenttable = null;
	public String join = null;
	public String joinwith = null;
	public String customCriteria = null;
	public String jsonname = null;
	public String inverse_jsonname = null;
	public Map columns = null;
	public Map otherDetails = null;
	public Map updaterules = null;
	public boolean one2many = false;
	public boolean createsubset = false;
	public String subsetname = null;
	public boolean isDynamicTable = false;
	public boolean isLeastTable = false;
	public boolean isMandatoryJoin = false;
	public boolean hasAllowedValues = false;
	public Join joinObj = null;
	public String parentIDExists = null;
	public String pkColumn = null;
	public String regularSyncCriteria = null;
	public String fullSyncCriteria = null;
	public String isRecording = null;
	public String description = null;
	public String parentModule = null;
	public String createdTime = null;
	public String dependency = null;
	public String isTemplateTable = null;
	public String query = null;
	public String uniqueColumns = null;
	public Boolean hugeDataDump = null;
	public String nonAppTables = null;
	/**
	 * This is the only flag that starts as true, so a caller that never touches it leaves it on.
	 */
	public boolean timeBound = true;
	public String matchingCols = null;
	
	public String toString()
	{
		// Null fields print as the text null. For example, name "a" with nothing else set gives
		// "a-null-null-null" followed by a newline.
		return name + "-" + alias + "-" + parenttable + "-" + join + "\n";
	}
}
