/*
 * Supplies GENVALUES ids for ReportColumnDetails column references during XML data loading. It
 * looks up the UVHValues row whose pattern is "ReportColumnDetails:" plus the XML attribute.
 * UVHValues rows matching the column_id pattern are cached in a static DataObject shared by all
 * instances. The cache is loaded on the first call and reloaded when a lookup misses. Before each
 * load, checkDuplicatePatterns rejects any pattern that occurs more than once, scoped to one
 * helpdesk's config files during migration or helpdesk creation. The reverse mapping,
 * getAttributeValue, always throws.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDReportColumnIDDynamicHandler implements DynamicValueHandler {

    private static final String CLASS_NAME = SDReportColumnIDDynamicHandler.class.getName();
	private static Logger logger= Logger.getLogger(CLASS_NAME);
	
	/**
	 * Public static cache of UVHValues rows whose pattern is like
	 * "ReportColumnDetails:column_id:*"; it is null until the first getColumnValue call.
	 */
	public static DataObject dob = null;
	/**
	 * Static, so every new instance overwrites it with the current migration setting for all
	 * instances.
	 */
	private static boolean isMigrationOperation=false;
	
	public SDReportColumnIDDynamicHandler(){
		isMigrationOperation = MDHSettings.getInstance().isMigrationOperationInvoked();
	}
	
	//Implementation of if you have set a property while configuring this ValueHandler
	public void set(Object arg0) {
	}

	//Implementation of if you have obtained a property while configuring this ValueHandler
	public DataObject get() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.persistence.xml.DynamicValueHandler#getColumnValue(java.lang.String, java.lang.String, java.util.Properties, java.lang.String)
	 */
	public Object getColumnValue(String tableName, String columnName,
			Properties configuredDHVP, String xmlAttribute)
			throws DynamicValueHandlingException {
		
		// Without configured properties the lookup returns null and touches no database.
		if (configuredDHVP == null) {
			return null;
		}
		Row row = null;
		try{
			// The duplicate check runs before the first load, so a duplicated pattern makes the
			// first lookup fail.
			if(dob == null){
				checkDuplicatePatterns();
				Criteria cri = new Criteria(Column.getColumn("UVHValues",
						"PATTERN"), "ReportColumnDetails:column_id:*", QueryConstants.LIKE,false);
				dob = DataAccessUtil.getInstance().get("UVHValues",cri);
			}
			// Exact pattern match; an attribute of "column_id:42" looks for the pattern
			// "ReportColumnDetails:column_id:42".
			Criteria crit = new Criteria(Column.getColumn("UVHValues", "PATTERN"),"ReportColumnDetails:"+xmlAttribute,QueryConstants.EQUAL,false);
			row = dob.getRow("UVHValues", crit);
			// A miss reloads the whole cache, picking up patterns stored since the last load, and
			// repeats the duplicate check first.
			if(row == null){
				checkDuplicatePatterns();
				Criteria cri = new Criteria(Column.getColumn(
						"UVHValues", "PATTERN"), "ReportColumnDetails:column_id:*",
						QueryConstants.LIKE);
				dob = DataAccessUtil.getInstance().get("UVHValues",cri);
			}
			if (isMigrationOperation) {
				//Sort rows by GENVALUES during migration
				dob.sortRows("UVHValues",new SortColumn[] { new SortColumn(Column.getColumn("UVHValues","GENVALUES"), true) });
			}
			row = dob.getRow("UVHValues", crit);
		}catch(Exception e){
			System.out.println("tableName---->"+tableName+"---columnName---->"+columnName+"-----xmlAttribute----"+xmlAttribute);
		    e.printStackTrace();
		    throw  new DynamicValueHandlingException("Error occured while Loading the patterns");
		}
		
		if ( row != null) {
			// GENVALUES is cast to Long, so the caller receives a Long id.
			return (Long) row.get("GENVALUES");
		}
		// Reached only when even the reloaded cache has no matching pattern.
		throw  new DynamicValueHandlingException("Pattern is not yet populated... Load that ReportColumnDetails for the column before refering the same");
	}

	/* (non-Javadoc)
	 * @see com.adventnet.persistence.xml.DynamicValueHandler#getAttributeValue(java.lang.String, java.lang.String, java.util.Properties, java.lang.Object)
	 */
	public String getAttributeValue(String tableName, String columnName,
			Properties configuredDHVP, Object columnValue)
			throws DynamicValueHandlingException {
		
		// Boolean.TRUE unboxes to true, so this method always throws and never returns a value.
		if(Boolean.TRUE){
			throw new DynamicValueHandlingException("This is not defined");
		}
		return "Not Defined";
	}
	
	/**
	 * Counts UVHValues rows per column_id pattern and throws if any pattern occurs more than once;
	 * otherwise returns false.
	 */
	private Boolean checkDuplicatePatterns() throws Exception{
		SelectQuery sql = new SelectQueryImpl(new Table("UVHValues"));
		sql.addSelectColumn(Column.getColumn("UVHValues", "PATTERN"));
		Criteria cri = new Criteria(Column.getColumn(
				"UVHValues", "PATTERN"), "ReportColumnDetails:column_id:*",
				QueryConstants.LIKE,false);
		// During helpdesk creation or migration, only rows whose FILEID belongs to that helpdesk's
		// config files in ConfFileToHelpdesk are counted.
		if(MDHSettings.getInstance().isHelpDeskCreationInProcess() || isMigrationOperation){
			Long helpdeskID = null;
			if(isMigrationOperation){
				helpdeskID = MDHThreadLocal.getHelpdesk();
				// Migration uses the helpdesk bound to the current thread, falling back to the
				// default helpdesk id when none is bound.
				helpdeskID = helpdeskID==null?MDHSettings.getInstance().getDefaultHelpdeskId():helpdeskID;
			}else{
				helpdeskID = MDHSettings.getInstance().getNewHelpDeskId();
			}
			// With no helpdesk id the whole table is checked.
			if(helpdeskID != null){
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ConfFileToHelpdesk"));
				subQuery.addSelectColumn(Column.getColumn("ConfFileToHelpdesk","CONFFILEID"));
				subQuery.setCriteria(new Criteria(Column.getColumn("ConfFileToHelpdesk", "HELPDESKID"),helpdeskID,QueryConstants.EQUAL));
				DerivedColumn derivedColumn = new DerivedColumn("CONFFILEID",subQuery);
				cri = cri.and(Column.getColumn("UVHValues", "FILEID"),derivedColumn,QueryConstants.IN);
			}
		}
		sql.setCriteria(cri);
		ArrayList arry = new ArrayList();
		arry.add(Column.getColumn("UVHValues", "PATTERN"));
		Column countCol = Column.getColumn("UVHValues", "PATTERN").count();
		countCol.setColumnAlias("COUNT_PATTERN");
		sql.addSelectColumn(countCol);
		// HAVING COUNT(PATTERN) > 1; a pattern stored in two rows within scope is returned, while
		// one stored once is not.
		Criteria grpCrit = new Criteria(countCol, new Integer("1"), QueryConstants.GREATER_THAN);
		GroupByClause grpClause = new GroupByClause(arry, grpCrit);
		sql.setGroupByClause(grpClause);
		List<String> patterns = new ArrayList<>();
    	Connection c = null;
    	DataSet ds = null;
		// The dataset and connection are closed in finally even when the query fails.
		try {
			c = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sql, c);
			while (ds.next()) {
				patterns.add(ds.getString(1));
			}
		} finally {
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(c);
		}
		if(patterns.size()>0){
			logger.log(Level.SEVERE, "Duplicated Patterns------>"+patterns.toString());
			throw new DynamicValueHandlingException("Pattern is duplicated");
		}
		return false;
	}
}
