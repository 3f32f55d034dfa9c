/*
 * Holds one table's SQL-builder configuration as public mutable fields. These cover naming, join
 * and parent links, a string-keyed ColumnDetails map, sync criteria and behaviour flags. toString
 * joins name, alias, parent table and join with hyphens and ends with a newline, so concatenated
 * instances print one per line.
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.ds.query.Join;

import java.io.Serializable;
import java.util.Map;

public class TableDetails implements Serializable{

	public String name = null;
	public String alias = null;
	public String parenttable = null;
	public String join = null;
	public String joinwith = null;
	public String customCriteria = null;
	public String jsonname = null;
	public String inverse_jsonname = null;
	public Map<String, ColumnDetails> columns = null;
	public Map<String, String> otherDetails = null;
	public Map<String, String> updaterules = null;
	public boolean one2many = false;
	public boolean isMultiSelectTable = false;
	public boolean esmCriteriaAllTables = false;
	public String concatQuery = null;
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
	public boolean isUniquePK = false;
	public String query = null;
	public String uniqueColumns = null;
	/**
	 * This is a boxed Boolean that starts null, so it has three states, and unboxing it while
	 * still unset throws NullPointerException.
	 */
	public Boolean hugeDataDump = null;
	public String nonAppTables = null;
	/**
	 * timeBound starts true, while every other primitive boolean here starts false.
	 */
	public boolean timeBound = true;
	public String matchingCols= null;
	@Override
	public String toString() {
		return name+"-"+alias+"-"+parenttable+"-"+join+"\n";
	}
}
