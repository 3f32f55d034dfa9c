package com.adventnet.servicedesk.query.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HdSelectQueryUtil extends SelectQueryUtil
{
	private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());
	
	/**
	 * Bounds the column between the CURRENTTIME and ENDTIME entries of values. The query must
	 * alias its work-order table as "wo" and, when isOD is set, its status table as "wos".
	 */
	private Criteria getDayCriteria(HttpServletRequest request, HashMap values, String column) {
		Criteria crit_end_time = new Criteria(Column.getColumn("wo", column), values.get("ENDTIME"), 6);
		Criteria crit_curr_time = new Criteria(Column.getColumn("wo", column), values.get("CURRENTTIME"), 4);
		Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
		/*
		 * If we have raised a criteria for isoverdue in the dashboard, we also have to add 
		 * a criteria to consider the value of isOverDue
		 */
		String isOD = (String) request.getAttribute("isOD");
		// Only the exact strings "true" and "false" add an overdue filter; any other value adds
		// none.
		if(isOD != null && "true".equals(isOD)){
			crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"), true, 0));
		}else if(isOD != null && "false".equals(isOD)){
			crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"), false, 0));
		}
		return crr_timefactor;
	}
	
	private Criteria addFilterCriteriaBasedOnRequest(HttpServletRequest request, Criteria theCrit, boolean isAllRequests, boolean shouldAddStatusCriteria) throws Exception
	{
		return addFilterCriteriaBasedOnRequest(request, theCrit, isAllRequests, shouldAddStatusCriteria, false);
	}
	
	/**
	 * Precedence: an explicit "column" attribute wins and suppresses both status filters. The open
	 * status filter applies only without it, and the pending status filter only when neither
	 * applies. A column without a "table" attribute adds nothing.
	 */
	private Criteria addFilterCriteriaBasedOnRequest(HttpServletRequest request, Criteria theCrit, boolean isAllRequests, boolean shouldAddStatusCriteria, boolean shouldApplyOpenCriteria) throws Exception
	{
		String crit_col = (String) request.getAttribute("column");
		if(crit_col != null)
		{
			String crit_val = (String) request.getAttribute("value");
			String crit_table = (String) request.getAttribute("table");
			if(crit_table != null)
			{
				Long  accountID= HdServiceDeskUtil.getInstance().getAccountId();
				String dashBoardSite = HdServiceDeskUtil.getInstance().getUserPreference(accountID, "DASHBOARD-SITE");
				// Only in the all-requests view with no dashboard site chosen (null or "0"): the
				// selected queue id is turned into its name, and every queue id sharing that name
				// is matched. If no ids are found, no queue filter is added.
				if(isAllRequests && crit_table.equals("wo_queue") && crit_val != null && (dashBoardSite == null ||dashBoardSite.equals("0")) && crit_col.equals("QUEUEID")){
				  Hashtable allQueuestable = QueueUtil.getInstance().getAllQueues();
				  String queueName = (String) allQueuestable.get(Long.parseLong(crit_val));
				  ArrayList queueIds = QueueUtil.getInstance().getQueuesOfName(queueName);
				  if(queueIds.size()>0){
					  // theCrit is and-ed without a null check here and below, so it must be
					  // non-null whenever a column filter applies.
					  theCrit = theCrit.and(new Criteria(Column.getColumn(crit_table, crit_col), queueIds.toArray(), 8));
				  }
				}else{
					Criteria colCri = null;
					// A value must parse as a Long or NumberFormatException is thrown; with no
					// value the column is matched against null.
					if(crit_val != null){
						colCri = new Criteria(Column.getColumn(crit_table, crit_col), new Long(crit_val), 0);
					}
					else{
						colCri =new Criteria(Column.getColumn(crit_table, crit_col), null, 0);
					}
					theCrit = theCrit.and(colCri);
				}
			}
		}
		else if(shouldApplyOpenCriteria)
		{
			Long opid = getStatusID("Open");
			Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
			if(open_c != null)
			{
				if(theCrit == null)
					theCrit = open_c;
				else
					theCrit = theCrit.and(open_c);
			}
		}
		else if(shouldAddStatusCriteria)
		{
			Criteria open_c = getStatusCriteria("pending");
			if(open_c != null)
			{
				if(theCrit == null)
					theCrit = open_c;
				else
					theCrit = theCrit.and(open_c);
			}
		}
		return theCrit;
	}
	
	
	/**
	 * Non-technicians get finalCrit back unchanged. For technicians the incoming finalCrit is
	 * discarded and rebuilt from origCrit plus the dashboard site filter, if any.
	 */
	private Criteria getSiteDashBoradSC(HttpServletRequest request, Criteria origCrit, Criteria finalCrit) throws Exception
	{
		if(UserAdminUtil.getInstance().isTechnician(ServiceDeskUtil.getInstance().getUserId()))
		{
			Criteria siteCr = HdDashBoardQueryUtil.getInstance().getDashBoardSiteCriteria("wo", "SITEID", request);
			if(siteCr != null)
			{
				finalCrit = origCrit.and(siteCr);
			}
			else
			{
				finalCrit = origCrit;
			}
		}
		return finalCrit;
	}
	
	/**
	 * subSearchStr must be non-null. Any value other than the two handled returns the query
	 * untouched.
	 */
	private SelectQuery doAppropriateAdditionsToSQuery(SelectQuery woSqImp,String subSearchStr,Criteria theCrit,String searchStr)throws Exception{
			
		Criteria crit= new Criteria(Column.getColumn("wo","ISPARENT"),Boolean.TRUE,0);
				
		if(subSearchStr.equals("Resolution")){
			searchStr = "*" + searchStr + "*";
			woSqImp.addSelectColumn(Column.getColumn("resoln", "*"));
			String[] baseColWO={"WORKORDERID"};
			String[] derivedResolution={"REQUESTID"};
			Join joResolution= new Join("WorkOrder","RequestResolution",baseColWO,derivedResolution,"wo","resoln",1);
			woSqImp.addJoin(joResolution);
			Criteria critResDesc=new Criteria(Column.getColumn("resoln","RESOLUTION"),searchStr, 2,false);
			// Replaces the caller's theCrit rather than adding to it, so only parent requests with
			// a matching resolution are found.
			theCrit= crit.and(critResDesc);
			woSqImp.setCriteria(theCrit);
		}else if(subSearchStr.equals("RequestId")){
			Criteria cReqId=null;
			try{
				Long requestId = new Long(searchStr);
				 cReqId=new Criteria(Column.getColumn("wo","WORKORDERID"),requestId,0);
			}catch(Exception nume){
				logger.log(Level.INFO, "Search is not numeric. {0}",searchStr); 
			}
			if(cReqId != null){
				 theCrit= crit.and(cReqId);
			}
			// Non-numeric input leaves cReqId null, so the caller's theCrit is set unchanged.
			woSqImp.setCriteria(theCrit);
		}
		return woSqImp;
	}
	
	
	/**
	 * Returns distinct work order ids whose notes or work logs match by author first name or by
	 * text. Any other subSearchStr yields an empty list.
	 */
	private ArrayList doAppropriateAdditionsToSQuery(String subSearchStr,String searchStr)throws Exception{
			
		ArrayList retArrList =new ArrayList();
		if(subSearchStr.equals("Notes")){
			ArrayList notesList =new ArrayList();
			searchStr = "*" + searchStr + "*";
			
			String tableNameNotes = "Notes";
			Table tbNotes=Table.getTable(tableNameNotes, "notes");
			SelectQuery woSqImpNo= new SelectQueryImpl(tbNotes);
			Column woNotesCol=Column.getColumn("notes","WORKORDERID");
			woNotesCol=woNotesCol.distinct();
			woNotesCol.setColumnAlias("Notes_WOID");
			woSqImpNo.addSelectColumn(woNotesCol);
			
			String[] baseColNTech={"USERID"};
			String[] derivedColTNotes={"USER_ID"};
			Join joNotesOwner= new Join("Notes","AaaUser",baseColNTech,derivedColTNotes,"notes","aun",1);
			
			Criteria critNOName=new Criteria(Column.getColumn("aun","FIRST_NAME"),searchStr, 2,false);
			Criteria critNOText=new Criteria(Column.getColumn("notes","NOTESTEXT"),searchStr, 2,false);
			Criteria theCritNotes=critNOName.or(critNOText);
			woSqImpNo.setCriteria(theCritNotes);
			woSqImpNo.addJoin(joNotesOwner);
			
			Connection cnNotes=null;
			DataSet dsNotes=null;
			try{
				cnNotes = DBUtilities.getInstance().getConnection("Notes Search Operation");
				dsNotes = RelationalAPI.getInstance().executeQuery(woSqImpNo,cnNotes);  
				while(dsNotes.next()){
					notesList.add(dsNotes.getValue(1));
				}
				retArrList = notesList;
			}
			finally
			{
				// The dataset is closed before its connection, also when the query throws.
				if (dsNotes!=null) dsNotes.close();
				if (cnNotes!=null) DBUtilities.getInstance().closeConnection(cnNotes);
			}
		}else if(subSearchStr.equals("WorkLog")){
			ArrayList woLogList =new ArrayList();
			searchStr = "*" + searchStr + "*";
			
			Table tbRChrg=Table.getTable("ChargesTable");
			
			SelectQuery woSqImpwoLog= new SelectQueryImpl(tbRChrg);

			String[] baseRCID={"CHARGEID"};
			String[] derivedRCID={"CHARGEID"};
			// These tables carry no alias, so the columns below use the table names themselves.
			Join joRCID= new Join("ChargesTable","WorkOrderToCharge",baseRCID,derivedRCID,1);
			woSqImpwoLog.addJoin(joRCID);
			
			Column woLogCol=Column.getColumn("WorkOrderToCharge","WORKORDERID");
			woLogCol=woLogCol.distinct();
			woLogCol.setColumnAlias("RCHRG_WOID");
			woSqImpwoLog.addSelectColumn(woLogCol);
			
			String[] baseColRCTech={"TECHNICIANID"};
			String[] derivedColRCTech={"USER_ID"};
			Join joRCTech= new Join("ChargesTable","AaaUser",baseColRCTech,derivedColRCTech,1);
			woSqImpwoLog.addJoin(joRCTech);
			
			Criteria critRCTechName=new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),searchStr, 2,false);
			Criteria critRCDesc=new Criteria(Column.getColumn("ChargesTable","DESCRIPTION"),searchStr, 2,false);
			Criteria theCritWoLog=critRCTechName.or(critRCDesc);
			woSqImpwoLog.setCriteria(theCritWoLog);
			
			Connection cnWoLog=null;
			DataSet dsWoLog=null;
			try{
				cnWoLog = DBUtilities.getInstance().getConnection("Worklog search operation");
				dsWoLog = RelationalAPI.getInstance().executeQuery(woSqImpwoLog,cnWoLog);  
				while(dsWoLog.next()){
					woLogList.add(dsWoLog.getValue(1));
				}
				retArrList = woLogList;
			}
			finally{
				if (dsWoLog!=null) dsWoLog.close();
				if (cnWoLog!=null) DBUtilities.getInstance().closeConnection(cnWoLog);
			}
		}
		return retArrList;
	}
	
	private Criteria getSearchCriteria(String searchStr) throws Exception { 
		Long numericVal = null;
		Double decimalVal = null;
		// actSearchStr keeps the unwrapped text; decimal UDF columns are matched against it rather
		// than the wrapped form.
		String actSearchStr = searchStr;
		try{
			// Both parses run on the raw text before the "*" wrapping below, which would make them
			// fail. Non-numeric input leaves the values null.
			numericVal = new Long(searchStr);
		}
		catch(Exception ex){
			numericVal = null;
		}
		try{
			decimalVal = new Double(searchStr);
		}
		catch(Exception exx){
			decimalVal = null;
		}
		// For example, "printer" becomes "*printer*" for every text comparison below.
		searchStr = "*" + searchStr + "*";
		Boolean searchShortDescription = true;
		DataObject daob=HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria crt1 =new Criteria(new Column("GlobalConfig","CATEGORY"), "SearchShortDescription", 0, false);
		Criteria crt2 =new Criteria(new Column("GlobalConfig","PARAMETER"), "Status", 0, false);
		crt1=crt1.and(crt2);
		// Short description is searched unless the GlobalConfig row holds "false" in any letter
		// case; a missing row keeps it on.
		Row r1=daob.getRow("GlobalConfig",crt1);
		if(r1!=null){
			String value = (String)r1.get("PARAMVALUE");
			if("false".equalsIgnoreCase(value)){
				searchShortDescription = false;
			}
		}
		Criteria c1 = new Criteria(Column.getColumn("std", "STATUSNAME"), searchStr, 2, false);
		Criteria c2 = new Criteria(Column.getColumn("wo", "TITLE"), searchStr, 2, false);
		Criteria c3 = null;
		if(searchShortDescription){
			c3 = new Criteria(Column.getColumn("wo", "DESCRIPTION"), searchStr, 2, false);
		}
		Criteria c4 = new Criteria(Column.getColumn("cd", "CATEGORYNAME"), searchStr, 2, false);
		Criteria c5 = new Criteria(Column.getColumn("ti", "FIRST_NAME"), searchStr, 2, false);
		Criteria c6 = new Criteria(Column.getColumn("aau", "FIRST_NAME"), searchStr, 2, false);
		Criteria c7 = new Criteria(Column.getColumn("lvd", "LEVELNAME"), searchStr, 2, false);
		Criteria c8 = new Criteria(Column.getColumn("pd", "PRIORITYNAME"), searchStr, 2, false);
		Criteria c9 = new Criteria(Column.getColumn("qd", "QUEUENAME"), searchStr, 2, false);
		Criteria c10 = new Criteria(Column.getColumn("serdef", "NAME"), searchStr, 2, false);
		Criteria c22 = new Criteria(Column.getColumn("dpt", "DEPTNAME"), searchStr, 2, false);
		Criteria c23 = new Criteria(Column.getColumn("ACI1", "EMAILID"), searchStr, 2, false);
		// For input that is not a whole number, numericVal is null, so this compares WORKORDERID
		// with null.
		Criteria c24 = new Criteria(Column.getColumn("wo", "WORKORDERID"), numericVal, 0, false);

		
		Criteria theCrit = c1;
		theCrit = theCrit.or(c2);
		if(searchShortDescription){
			theCrit = theCrit.or(c3);
		}
		theCrit = theCrit.or(c4);
		theCrit = theCrit.or(c5);
		theCrit = theCrit.or(c6);
		theCrit = theCrit.or(c7);
		theCrit = theCrit.or(c8);
		theCrit = theCrit.or(c9);
		theCrit = theCrit.or(c10);
		theCrit = theCrit.or(c22);
		theCrit = theCrit.or(c23);
		theCrit = theCrit.or(c24);
		
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("ColumnAliases");
		
		// UDF criteria
		DataObject udfDO = (DataObject)CacheUtil.getFromCache("UDF","WorkOrder_Fields",tableNames,false);
		// On a cache miss the aliases are read from ColumnAliases and cached, so later searches
		// skip the query.
		if(udfDO == null){
			udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", 0));
			CacheUtil.addToCache("UDF","WorkOrder_Fields",udfDO,tableNames);
		}
		if(udfDO.containsTable("ColumnAliases"))
		{
			Iterator iter = udfDO.getRows("ColumnAliases");
			while(iter.hasNext())
			{
				Criteria cDynUDF = null;
				Row caRow = (Row)iter.next();
				String colName = (String)caRow.get("COLUMNNAME");
				// Column type is read from its name. A column matching none of the three patterns
				// adds no criterion, and numeric columns are skipped when the input is not a
				// number.
				if(colName.indexOf("UDF_LONG") >= 0){
					if(numericVal != null){
						cDynUDF = new Criteria(Column.getColumn("wof", colName), numericVal, 2);
					}
				}
				else if(colName.indexOf("UDF_DOUBLE") >= 0){
					// The dot test runs on the wrapped text but gives the same answer as on the
					// raw text, since the added "*" characters hold no dot. "12.5" parses only as
					// a Double and is matched by its raw text; "12" parses as both and is matched
					// as the Long 12.
					if( searchStr.indexOf(".") >= 0 ){
						if(decimalVal != null)
							cDynUDF = new Criteria(Column.getColumn("wof", colName), actSearchStr, 2);
					}	
					else if(numericVal != null){
						cDynUDF = new Criteria(Column.getColumn("wof", colName), numericVal, 2);
					}			
				}
				else if(colName.indexOf("UDF_CHAR") >= 0){
					cDynUDF = new Criteria(Column.getColumn("wof", colName), searchStr, 2);
				}
				if(cDynUDF != null)
				{
					theCrit = theCrit.or(cDynUDF);
				}
			}
		}
		
		/**
		 * Adding Multiselect UDF criteria where search by string only.
		 */
		DataObject multiUDFDO = (DataObject)CacheUtil.getFromCache("UDF","WorkOrder_Multi_Fields",tableNames,false);
		if(multiUDFDO == null){
		multiUDFDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields", 0));
		CacheUtil.addToCache("UDF","WorkOrder_Multi_Fields",multiUDFDO,tableNames);
		}
		if(multiUDFDO.containsTable("ColumnAliases"))
		{
			Iterator iter = multiUDFDO.getRows("ColumnAliases");
			while(iter.hasNext())
			{
				Criteria cDynUDF = null;
				Row caRow = (Row)iter.next();
				String colName = (String)caRow.get("COLUMNNAME");
				// Multi-select columns are always matched by the wrapped text, whatever the input.
				cDynUDF = new Criteria(Column.getColumn("WorkOrder_Multi_Fields", colName), searchStr,2);
				if(cDynUDF != null)
				{
					theCrit = theCrit.or(cDynUDF);
				}
			}
		}
		

		// Service catalog UDF criteria
		DataObject serviceCatalogUDFDO = (DataObject)CacheUtil.getFromCache("UDF","ServiceCatalog_Fields",tableNames,false);
		if(serviceCatalogUDFDO == null){
			serviceCatalogUDFDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields", 0));
			CacheUtil.addToCache("UDF","ServiceCatalog_Fields",serviceCatalogUDFDO,tableNames);
		}
		if(serviceCatalogUDFDO.containsTable("ColumnAliases"))
		{
			Iterator iter = serviceCatalogUDFDO.getRows("ColumnAliases");
			while(iter.hasNext())
			{
				Criteria cDynGUDF = null;
				Row caRow = (Row)iter.next();
				String colName = (String)caRow.get("COLUMNNAME");
				// Same type rules as the work-order UDFs above, applied to service catalog columns
				// under alias "scf".
				if(colName.indexOf("GUDF_LONG") >= 0){
					if(numericVal != null){
						cDynGUDF = new Criteria(Column.getColumn("scf", colName),numericVal,2);
					}
				}else if(colName.indexOf("GUDF_DOUBLE") >= 0){
					if( searchStr.indexOf(".") >= 0 ){
						if(decimalVal != null)
							cDynGUDF = new Criteria(Column.getColumn("scf", colName), actSearchStr, 2);
					}	
					else if(numericVal != null){
						cDynGUDF = new Criteria(Column.getColumn("scf", colName), numericVal, 2);
					}			
				}else if(colName.indexOf("GUDF_CHAR") >= 0){
					cDynGUDF = new Criteria(Column.getColumn("scf", colName), searchStr, 2,false);
				}
				if(cDynGUDF != null)
				{
					theCrit = theCrit.or(cDynGUDF);
				}
			}
		}
		return theCrit;
		
	}
	
	/**
	 * OR of every status flagged ISPENDING. Returns null when none exists, so callers must handle
	 * a missing criterion.
	 */
	public Criteria getOpenRequestCriteria(String tableName,String colName) throws Exception {
		
		Criteria c = new Criteria (Column.getColumn("StatusDefinition","ISPENDING"),true,0);
		DataObject dObject = DataAccessUtil.getInstance().get("StatusDefinition", c);
		if(dObject.isEmpty()){
			return null;
		}
		
		Iterator sdRows = dObject.getRows("StatusDefinition");
	    Criteria openCriteria = null;
		while(sdRows.hasNext())
		{
			Row row = (Row)sdRows.next();
			Long statusId = (Long)row.get("STATUSID");
			Criteria c1 = new Criteria(Column.getColumn(tableName, colName), statusId, 0);
			if(openCriteria==null){
				openCriteria = c1;
			}
			else{
				openCriteria = openCriteria.or(c1);
			}
		}
		return openCriteria; 
	}
    
    /**
     * Same as getOpenRequestCriteria, for statuses that are not pending.
     */
    public Criteria getClosedRequestCriteria(String tableName,String colName) throws Exception {
		
		Criteria c = new Criteria (Column.getColumn("StatusDefinition","ISPENDING"),false,0);
		DataObject dObject = DataAccessUtil.getInstance().get("StatusDefinition", c);
		if(dObject.isEmpty()){
			return null;
		}
		
		Iterator sdRows = dObject.getRows("StatusDefinition");
	    Criteria openCriteria = null;
		while(sdRows.hasNext())
		{
			Row row = (Row)sdRows.next();
			Long statusId = (Long)row.get("STATUSID");
			Criteria c1 = new Criteria(Column.getColumn(tableName, colName), statusId, 0);
			if(openCriteria==null){
				openCriteria = c1;
			}
			else{
				openCriteria = openCriteria.or(c1);
			}
		}
		return openCriteria; 
	}
}
