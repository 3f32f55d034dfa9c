/*
 * Resolves dynamic column values while XML data is loaded into the database. When a helpdesk is
 * being created or a migration is running, and the referred table is an MDH table, the value is
 * looked up in that table by a configured column and comparator instead of by the inherited logic.
 * The lookup first checks the DataObject returned by the inherited get(), then falls back to a
 * database fetch. In every other case the call goes to the superclass unchanged.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.SQLDynamicValueHandler;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.Properties;

public class CommonMDHDynamicHandler extends SQLDynamicValueHandler {
	
	/**
	 * Static, so every instance shares it, and each new instance overwrites it with the current
	 * migration setting.
	 */
	private static boolean isMigrationOperation = false;
	public CommonMDHDynamicHandler() {
		isMigrationOperation = MDHSettings.getInstance().isMigrationOperationInvoked();
	}

	@Override
	public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String xmlAttribute) throws DynamicValueHandlingException {
		try {
			// With no handler properties there is nothing to resolve, so the column stays null.
			if(configuredDHVP == null) {
				return null;
			}
			String masterTableName = configuredDHVP.getProperty("referred-table");
			if((MDHSettings.getInstance().isHelpDeskCreationInProcess() || isMigrationOperation) && MDHSettings.getInstance().isMDHTable(masterTableName)) {
				// For these three table and column pairs, the lookup key is tied to one helpdesk:
				// attribute "X" with helpdesk id 3 becomes "X_3". During migration the id comes
				// from the thread's helpdesk; otherwise it is the helpdesk being created.
				if(("ServiceMetaTable".equals(tableName) && "TABLE_ID".equals(columnName))
						|| ("EntityCategoryConfig".equals(tableName) && ("CURRENT_TABLE".equals(columnName) || "CURRENT_MULTISELECT_TABLE".equals(columnName)))
				) {
					if(isMigrationOperation) {
						xmlAttribute = xmlAttribute+"_" + MDHThreadLocal.getHelpdesk();
					} else {
						xmlAttribute = xmlAttribute+"_" + MDHSettings.getInstance().getNewHelpDeskId();
					}
				}
				String masterColumnName = configuredDHVP.getProperty("referred-column");
				String comparator = configuredDHVP.getProperty("criteria-comparator");
				if(comparator == null || comparator.isEmpty()){
					throw new DynamicValueHandlingException("Comparator not configured, unable to generate Dynamic values for "+ columnName + " in table " + tableName);
				}
				String criteriaColumn = configuredDHVP.getProperty("criteria-column");
				// Any comparator string the mapping does not recognise becomes EQUAL.
				int int_comapator = getIntValueForComparator(comparator);
				Criteria cri = new Criteria(Column.getColumn(masterTableName, criteriaColumn), xmlAttribute, int_comapator, false);
				Object result = null;
				DataObject dObj = get();
				if(dObj!=null){
					// A non-null match in the DataObject being processed wins, which avoids a
					// database read for rows inserted in the same load.
					result = dObj.getValue(masterTableName, masterColumnName, cri);
					if(result != null){
						return result;
					}
				}
				dObj = PersistenceUtil.getPurePersistenceLite().get(masterTableName, cri);
				if(dObj.containsTable(masterTableName)) {
					// The cast means the referred column is expected to hold a Long; with no
					// matching row the result stays null.
					result = (Long)dObj.getFirstRow(masterTableName).get(masterColumnName);
				}
				return result;
			}
			return super.getColumnValue(tableName, columnName, configuredDHVP, xmlAttribute);
		} catch(DynamicValueHandlingException e) {
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			DynamicValueHandlingException dvhe = new DynamicValueHandlingException("Error occured while Loading the patterns");
			dvhe.initCause(e);
			throw dvhe;
		}
	}

	/**
	 * Matching is case-insensitive, so "not_in" maps the same as "NOT_IN".
	 */
	private int getIntValueForComparator(String comparator){
		comparator = comparator.toUpperCase();
		if(comparator.equals("EQUAL"))
		{
			return com.adventnet.ds.query.QueryConstants.EQUAL;
		} else if(comparator.equals("NOT_EQUAL"))
		{
			return com.adventnet.ds.query.QueryConstants.NOT_EQUAL;
		} else if(comparator.equals("LIKE"))
		{
			return com.adventnet.ds.query.QueryConstants.LIKE;
		} else if(comparator.equals("NOT_LIKE"))
		{
			return com.adventnet.ds.query.QueryConstants.NOT_LIKE;
		} else if(comparator.equals("GREATER_EQUAL"))
		{
			return com.adventnet.ds.query.QueryConstants.GREATER_EQUAL;
		} else if(comparator.equals("GREATER_THAN"))
		{
			return com.adventnet.ds.query.QueryConstants.GREATER_THAN;
		} else if(comparator.equals("LESS_EQUAL"))
		{
			return com.adventnet.ds.query.QueryConstants.LESS_EQUAL;
		} else if(comparator.equals("LESS_THAN"))
		{
			return com.adventnet.ds.query.QueryConstants.LESS_THAN;
		} else if(comparator.equals("IN"))
		{
			return com.adventnet.ds.query.QueryConstants.IN;
		} else if(comparator.equals("NOT_IN"))
		{
			return com.adventnet.ds.query.QueryConstants.NOT_IN;
		}
		return com.adventnet.ds.query.QueryConstants.EQUAL;
	}
}
