package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil
{
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	public ArrayList getWOFieldDetails(HttpServletRequest request,String woID, String mode) throws Exception {
		boolean isArchiveMode = false;
		return getWOFieldDetails(request, woID, mode, isArchiveMode);
	}
	
	/**
	 * woID must parse as a long. Archive mode reads the template id from Arc_WorkOrder instead of
	 * WorkOrder.
	 */
	public ArrayList getWOFieldDetails(HttpServletRequest request,String woID, String mode, boolean isArchiveMode) throws Exception
	{
		DataObject woDO = null;
		Object templateId = null;
		if(!isArchiveMode) {
		woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
		templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID"); 
		}
		else {
			woDO = SDArchiveWOUtil.getInstance().getArchiveWorkOrder(new Long(woID));
			templateId = woDO.getFirstValue("Arc_WorkOrder", "TEMPLATEID");
		}
		
		String userType = HdServiceDeskUtil.getInstance().getUserType();

		// The last argument is always false on this path.
		return getWorkOrderFieldDetails(request,templateId, userType, woID, mode, woDO, isArchiveMode, false);
	}

	/**
	 * Returns the field names of the old template that are absent from the new one. For example,
	 * old {a, b, c} and new {b} give [a, c], in set iteration order.
	 */
	public ArrayList getRemovedTemplateFields(Long oldReqTemplateID, Long newReqTemplateID) throws Exception
	{
		ArrayList unUsedFields = new ArrayList(5);
		String oldReqTemplateName= getTemplateName(oldReqTemplateID);
		String newReqTemplateName= getTemplateName(newReqTemplateID);
		Set oldFieldSet = getTemplateFieldSet(oldReqTemplateName);
		Set newFieldSet = getTemplateFieldSet(newReqTemplateName);
		// The old set is reduced in place. Its remaining entries are the removed fields.
		oldFieldSet.removeAll(newFieldSet);
		Iterator setIter = oldFieldSet.iterator();
		while(setIter.hasNext()){
			unUsedFields.add(setIter.next().toString());
		}
		return unUsedFields;
	}
	
	/**
	 * This method resets the values of removedFields to null in the databases for the given list of workorders Ids. The values of standard and UDF fields, 
	 * multi select UDF fields included, will be reset to null.
	 * @param woIDs
	 * @param fieldNames
	 * @param dobj
	 * @throws Exception
	 */
	public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception {
		resetRemovedTemplateFields(woIDs, fieldNames, dobj, true);
	}
	/**
	 * This method resets the values of removedFields to null in the databases for the given list of workorders Ids. The values of standard fields will be reset to null.
	 * @param woIDs
	 * @param fieldNames
	 * @param dobj
	 * @param resetUDF, if true will also update the UDF and multi UDF table
	 * @throws Exception
	 */
	public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj, boolean resetUDF) throws Exception
	{
		logger.log(Level.INFO, "In resetRemovedTemplateFields for fields "+fieldNames);
		if(fieldNames==null || fieldNames.size() ==0){
			return;
		}
		// Missing tables are only logged, and the reset still goes ahead.
		if(dobj!=null && !( dobj.containsTable("WorkOrder") && dobj.containsTable("WorkOrderStates") && dobj.containsTable("WorkOrder_Fields"))){
			logger.log(Level.WARNING, "resetRemovedTemplateFields >> Data object does not contain all required tables "+dobj); 
		}
		// When dobj is null, the ids in woIDs are changed directly in the database. Otherwise only
		// the rows held in dobj are changed, and woIDs is not used.
		if(fieldNames.contains("group")){
			if(dobj==null){
				// Clearing the group means removing the queue rows themselves, not setting a
				// column to null.
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"), woIDs, 8));
			}else{
				Row groupRow = dobj.getRow("WorkOrder_Queue");
				if(groupRow!=null){
					dobj.deleteRow(groupRow);
				}
			}
		}
		if(fieldNames.contains("mode")){
			if(dobj==null){
			Criteria getWOs = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woIDs, 8);
			UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
			updateQuery.setCriteria(getWOs);
			updateQuery.setUpdateColumn("MODEID",null);
			ResourcesUtil.getInstance().update(updateQuery);
			}else{
				Row woRow = dobj.getRow("WorkOrder");
				woRow.set("MODEID",null);
				dobj.updateRow(woRow);
			}
		}
		// All standard state fields go into one update, or one row change, on WorkOrderStates.
		if(fieldNames.contains("category")|| fieldNames.contains("subcategory") || fieldNames.contains("item") || fieldNames.contains("priority") ||
				fieldNames.contains("level") || fieldNames.contains("technician") || fieldNames.contains("impact") || fieldNames.contains("impactdetails")
				|| fieldNames.contains("urgency") || fieldNames.contains("requesttype"))
		{
			if(dobj==null){
			Criteria getWOs = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woIDs, 8);
			UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderStates");
			updateQuery.setCriteria(getWOs);
			if(fieldNames.contains("category")){
			updateQuery.setUpdateColumn("CATEGORYID",null);
			}
			if(fieldNames.contains("subcategory")){
				updateQuery.setUpdateColumn("SUBCATEGORYID",null);
			}
			if(fieldNames.contains("item")){
				updateQuery.setUpdateColumn("ITEMID",null);
			}
			if(fieldNames.contains("priority")){
				updateQuery.setUpdateColumn("PRIORITYID",null);
			}
			if(fieldNames.contains("level")){
				updateQuery.setUpdateColumn("LEVELID",null);
			}
			if(fieldNames.contains("technician")){
				updateQuery.setUpdateColumn("OWNERID",null);
			}
			if(fieldNames.contains("impact")){
				updateQuery.setUpdateColumn("IMPACTID",null);
			}
			if(fieldNames.contains("impactdetails")){
				updateQuery.setUpdateColumn("IMPACTDETAILS",null);
			}
			if(fieldNames.contains("urgency")){
				updateQuery.setUpdateColumn("URGENCYID",null);
			}
			if(fieldNames.contains("requesttype")){
				updateQuery.setUpdateColumn("REQUESTTYPEID",null);
			}
			
			logger.log(Level.FINE, "resetRemovedTemplateFields >> update query for WORKORDERSTATES "+updateQuery);
			DataAccessUtil.getInstance().update(updateQuery);
			}else{
				Row wosRow = dobj.getRow("WorkOrderStates");
				if(fieldNames.contains("category")){
					wosRow.set("CATEGORYID", null);
				}
				if(fieldNames.contains("subcategory")){
					wosRow.set("SUBCATEGORYID", null);
				}
				if(fieldNames.contains("item")){
					wosRow.set("ITEMID", null);
				}
				if(fieldNames.contains("priority")){
					wosRow.set("PRIORITYID", null);
				}
				if(fieldNames.contains("level")){
					wosRow.set("LEVELID", null);
				}
				if(fieldNames.contains("technician")){
					wosRow.set("OWNERID", null);
				}
				if(fieldNames.contains("impact")){
					wosRow.set("IMPACTID", null);
				}
				if(fieldNames.contains("impactdetails")){
					wosRow.set("IMPACTDETAILS", null);
				}
				if(fieldNames.contains("urgency")){
					wosRow.set("URGENCYID", null);
				}
				if(fieldNames.contains("requesttype")){
					wosRow.set("REQUESTTYPEID", null);
				}

				logger.log(Level.FINE, "resetRemovedTemplateFields >> updated row for WORKORDERSTATES "+wosRow);
				dobj.updateRow(wosRow);
			}
		}
		// Passing false leaves the WorkOrder_Fields and WorkOrder_Multi_Fields values untouched.
		if(resetUDF){
			resetUDFFields(woIDs, fieldNames, dobj);
		}
	}
	
	protected void resetUDFFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception
	{
		logger.log(Level.FINE, "in resetUDFFields for fields : "+fieldNames);
		 // The alias keys are lowercased, so field names must be lowercase to match a UDF.
		 Map udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
		 udfMap = getUdfInLowerCase(udfMap);
		 Iterator fnIter = fieldNames.iterator();
		 if(dobj==null){
			 Criteria getWOs = new Criteria(Column.getColumn("WorkOrder_Fields","WORKORDERID"), woIDs, 8);
			 UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder_Fields");
			 updateQuery.setCriteria(getWOs);
			 
			 Criteria getWOMFields = new Criteria(Column.getColumn("WorkOrder_Multi_Fields","WORKORDERID"), woIDs, 8);
			 UpdateQuery updateMultiQuery = new UpdateQueryImpl("WorkOrder_Multi_Fields");
			 updateMultiQuery.setCriteria(getWOMFields);
			 boolean found = false;
			 boolean foundMultiFields = false;
			 while(fnIter.hasNext()){
				 String aliasName = (String) fnIter.next();
				 String colName = (String)udfMap.get(aliasName);
				 String tableName = WorkOrderUtil.getInstance().getIncidentUDFTableName(colName);
				 // Names that are not UDF aliases are skipped. Each column goes to the update for
				 // the table it belongs to.
				 if(colName!=null){
					 if(tableName.equals("WorkOrder_Fields"))
					 {
						 updateQuery.setUpdateColumn(colName, null);
						 found = true;
					 }else if(tableName.equals("WorkOrder_Multi_Fields")){
						 updateMultiQuery.setUpdateColumn(colName, null);
						 foundMultiFields = true;
					 }
				 }
			 }
	         // Each update runs only if at least one column was set on it, so an update with no
	         // columns is never sent.
	         if(found){
	        	 logger.log(Level.FINE, "resetUDFFields >> update query for WORKORDER_FIELDS "+updateQuery);
	        	 ResourcesUtil.getInstance().update(updateQuery);
	         }
	         if(foundMultiFields){
	        	 logger.log(Level.FINE, "resetUDFFields >> update query for WORKORDER_MULTI_FIELDS "+updateQuery);
	        	 ResourcesUtil.getInstance().update(updateMultiQuery);
	         }
		 }else{
			 Row wofRow = dobj.getRow("WorkOrder_Fields");
			 Row woMultiRow = dobj.getRow("WorkOrder_Multi_Fields");
			 // If neither UDF row is in dobj, nothing is changed.
			 if(wofRow!=null || woMultiRow!=null){
				 while(fnIter.hasNext()){
					 String aliasName = (String) fnIter.next();
					 String colName = (String)udfMap.get(aliasName);
					 String tableName = WorkOrderUtil.getInstance().getIncidentUDFTableName(colName);
					 if(colName!=null){
						 if(tableName.equals("WorkOrder_Fields") && wofRow!=null)
						 {
							 logger.log(Level.FINE,"setting WorkOrder_Fields."+colName+" to null");
							 wofRow.set(colName, null);
						 }else if(tableName.equals("WorkOrder_Multi_Fields") && woMultiRow!=null){
							 woMultiRow.set(colName, null);
						 }
					 }
				 }
				 if(wofRow!=null){
					 logger.log(Level.FINE, "resetUDFFields >> updated row for WORKORDER_FIELDS "+wofRow);
					 dobj.updateRow(wofRow);
				 }
				 if(woMultiRow!=null){
					 dobj.updateRow(woMultiRow);
				 }
			 }
		 }
	}
	// Resets the removed fields in batches of 100 work orders; fetches the next lot while the fetched count is a multiple of 100
	public void batchResetRemovedFields(String templateID, ArrayList removedFields) throws Exception{
		logger.log(Level.FINE, "in batchResetRemovedFields >>>  removedFields : "+removedFields);
		ArrayList<Long> woIDs = getWoidsToChange(templateID, removedFields);
		
		ArrayList<Long> processList = new ArrayList<Long>(101);
		int cnt = 0;
		int size = woIDs.size();
		int loops = 0;
		long t1 = System.currentTimeMillis();
		logger.log(Level.INFO, "batchResetRemovedFields >> fetched "+size+" items ");
		// An empty first fetch skips the loop entirely and nothing is reset.
		while(size>0){
			// The cursor runs over the whole current lot. It is set back to 0 only when a new lot
			// is fetched.
			for(; cnt< size; cnt++){
				Long woID = woIDs.get(cnt);
				processList.add(woID);
				// Ids are flushed in groups of exactly 100. Any remainder waits in processList
				// until the final branch below.
				if(processList.size()==100){
					logger.log(Level.FINE, "processList size is "+processList.size()+" processList first is "+processList.get(0));
					long t2 = System.currentTimeMillis();
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
					logger.log(Level.FINE, "resetRemovedTemplateFields took "+(System.currentTimeMillis()-t2));
					processList.clear();
					loops++;
				}
			}
			// Re-querying from offset 0 only moves forward because the work orders just reset
			// should no longer match the fetch criteria. A full lot is taken to mean more may
			// remain. With 50000 ids, 500 batches run and the query repeats. With 300 ids it also
			// repeats, and the loop ends only when a fetch returns zero ids or a count that is not
			// a multiple of 100.
			if(size % 100 ==0){
				logger.log(Level.FINE, "batchResetRemovedFields :: get next lot of data");
				woIDs = getWoidsToChange(templateID, removedFields);
				size = woIDs.size();
				logger.log(Level.INFO, "batchResetRemovedFields >> fetched "+size+" items ");
				cnt = 0;
				
			}else{
				logger.log(Level.FINE, "batchResetRemovedFields >> not divisible by 100");
				if(processList.size()>0){
				resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
				}
				logger.log(Level.INFO, "batchResetRemovedFields >> Exiting. All data processed");
				break;
			}
		}
		logger.log(Level.INFO, "batchResetRemovedFields took "+(System.currentTimeMillis()-t1)+" in "+loops+" loops");
		logger.log(Level.FINE, "batchResetRemovedFields >> processList last batch size is "+processList.size());
		woIDs = null;
	}
	
	private ArrayList<Long> getWoidsToChange(String templateID, ArrayList removedFields) throws Exception{
		logger.log(Level.FINE, "in getWoidsToChange");
		long t1 = System.currentTimeMillis();
		int FETCH_SIZE = 50000;
		SelectQuery woSql = getOptimizedFetchListquery(templateID, removedFields);
		// The range always starts at 0, so every call reads from the top of the current matching
		// set.
		Range range = new Range(0, FETCH_SIZE);
		woSql.setRange(range);
		CVTableModel mdl = HdAdminSelectQueryUtil.getInstance().getCVModel(woSql);
		long t4 = System.currentTimeMillis();
		long totalCnt = mdl.getTotalRecordsCount();
		boolean allFetched = false;
		int loop = 0;
		ArrayList<Long> woIDs = new ArrayList<Long>(new Integer(FETCH_SIZE));
		
		int cnt = 0;
		logger.log(Level.FINE, "range is "+range);
		long t2 = System.currentTimeMillis();
		// At most FETCH_SIZE ids are read from the first page. The first null id ends the list
		// early.
		for(; cnt< FETCH_SIZE ; cnt++){
			Long id = (Long)mdl.getValueAt(cnt, 0);
			if(id==null){
				logger.log(Level.INFO, "id is null breaking loop at "+cnt);
				break;
			}
			woIDs.add(id);
		}
		logger.log(Level.INFO, "added "+(loop*FETCH_SIZE+cnt)+" wo till now to list in "+(System.currentTimeMillis()-t2)+" ms");
		allFetched = loop*FETCH_SIZE+cnt >= totalCnt;
		 logger.log(Level.FINE, "time taken set list of length :"+(loop*FETCH_SIZE+cnt)+" time: "+(System.currentTimeMillis()-t1));
		 logger.log(Level.FINE, "first data set fetched in "+(t4-t1)+" ms");
		logger.log(Level.FINE, " all data fetched in "+loop+" loops. ");
		logger.log(Level.INFO, " woids to change "+woIDs.size());
		return woIDs;
	}
	
	// switch between join for 1 removed field vs several
	private SelectQuery getOptimizedFetchListquery(String templateID, ArrayList removedFields) throws Exception{
		SelectQuery woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		woSql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		Criteria crit = null;
		Join joinWos = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2 );
		// join for 1 removed field
		Join joinWOQ_inner = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2 );
		// join for several removed fields
		Join joinWOQ_left = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1 );
		
		// With one removed field, only the single matching branch sets a criterion.
		if(removedFields.size()==1){
			if(removedFields.contains("category")|| removedFields.contains("subcategory") || removedFields.contains("item") || removedFields.contains("priority") 
					|| removedFields.contains("level") || removedFields.contains("technician") || removedFields.contains("impact") 
					|| removedFields.contains("impactdetails") || removedFields.contains("urgency") || removedFields.contains("requesttype"))
				{
				woSql.addJoin(joinWos);
				String colName = null;
				
				if(removedFields.contains("category")){
					colName = "CATEGORYID";
				}
				if(removedFields.contains("subcategory")){
					colName = "SUBCATEGORYID";
				}
				if(removedFields.contains("item")){
					colName = "ITEMID";
				}
				if(removedFields.contains("priority")){
					colName = "PRIORITYID";
				}
				if(removedFields.contains("level")){
					colName = "LEVELID";
				}
				if(removedFields.contains("technician")){
					colName = "OWNERID";
				}
				if(removedFields.contains("impact")){
					colName = "IMPACTID";
				}
				if(removedFields.contains("impactdetails")){
					colName = "IMPACTDETAILS";
				}
				if(removedFields.contains("urgency")){
					colName = "URGENCYID";
				}
				if(removedFields.contains("requesttype")){
					colName = "REQUESTTYPEID";
				}
				crit = new Criteria(Column.getColumn("WorkOrderStates", colName), null, 1);
				}else if(removedFields.contains("mode")){
					crit = new Criteria(Column.getColumn("WorkOrder","MODEID"), null, 1);
				}else if(removedFields.contains("group")){
					woSql.addJoin(joinWOQ_inner);
				}
		}else
		{
			// several removed fields, standard and UDF
			woSql.addJoin(joinWos);
			if(removedFields.contains("group"))
			{
				// The left join keeps work orders that have no queue row, so the other criteria
				// can still match them.
				woSql.addJoin(joinWOQ_left);
				if(crit==null){
					crit = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"), null, 1);
				}else{
					crit = crit.or(Column.getColumn("WorkOrder_Queue","QUEUEID"), null, 1);
				}
			}
			if(removedFields.contains("mode")){
				if(crit==null){
					crit = new Criteria(Column.getColumn("WorkOrder","MODEID"), null, 1);
				}else{
					crit = crit.or(Column.getColumn("WorkOrder","MODEID"), null, 1);
				}
			}
			Iterator iter = removedFields.iterator();
			while(iter.hasNext()){
				String fldName = (String)iter.next();
				// An unrecognised name, such as a UDF alias, keeps the empty column name and adds
				// no criterion. UDF aliases are handled in addUDFQuerytoFetchList.
				String colName = "";
				if(fldName.equals("category")){
					colName = "CATEGORYID";
				}
				if(fldName.equals("subcategory")){
					colName = "SUBCATEGORYID";
				}
				if(fldName.equals("item")){
					colName = "ITEMID";
				}
				if(fldName.equals("priority")){
					colName = "PRIORITYID";
				}
				if(fldName.equals("level")){
					colName = "LEVELID";
				}
				if(fldName.equals("technician")){
					colName = "OWNERID";
				}
				if(fldName.equals("impact")){
					colName = "IMPACTID";
				}
				if(fldName.equals("impactdetails")){
					colName = "IMPACTDETAILS";
				}
				if(fldName.equals("urgency")){
					colName = "URGENCYID";
				}
				if(fldName.equals("requesttype")){
					colName = "REQUESTTYPEID";
				}
				logger.log(Level.FINE,"getOptimizedFetchListquery >> fldName : "+fldName+" colName : "+colName);
				if(!colName.equals("")){
					if(crit==null){
					crit = new Criteria(Column.getColumn("WorkOrderStates", colName), null, 1);
					}else{
						crit = crit.or(Column.getColumn("WorkOrderStates", colName), null, 1);
					}
				}
			}
		}
		// This also runs for standard fields. In the single-field case it still adds the inner
		// WorkOrder_Fields join even when no UDF column matches.
		crit = addUDFQuerytoFetchList(removedFields, woSql, crit);
		// templateID must parse as a long, or Long.valueOf throws. When no field adds a criterion,
		// only the template filter applies.
		Criteria finalCrit = new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), Long.valueOf(templateID), 0);
		if(crit!=null){
			logger.log(Level.FINE, "1112224344 criteria is "+crit);
		finalCrit = finalCrit.and(crit);
		}
		woSql.setCriteria(finalCrit);
		// The generated SQL is used only for logging.
		String query = RelationalAPI.getInstance().getSelectSQL(woSql);
		logger.log(Level.FINE, "optimized select obj " +woSql); 
		logger.log(Level.FINE, "getOptimizedFetchListquery >> optimized select query "+query);
		return woSql;
	}
	/**
	 * Only the keys are lowercased, and the values are kept. Aliases that differ only in case
	 * collapse into one entry, and the surviving value depends on HashMap iteration order.
	 */
	private Map getUdfInLowerCase(Map udfMap) {
		Map newMap = new HashMap();
		Set keySet = udfMap.keySet();
		Iterator iter = keySet.iterator();
		while(iter.hasNext()){
			String key = (String)iter.next();
			Object value = udfMap.get(key);
			key = key.toLowerCase();
			newMap.put(key, value);
		}
		return newMap;
	}
	
	
	protected Criteria addUDFQuerytoFetchList(ArrayList removedFields, SelectQuery woSql,
			Criteria crit) throws Exception {
		Join joinWOF_inner = new Join("WorkOrder", "WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2 );
		Join joinWOF_left = new Join("WorkOrder", "WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1 );
		// one removed field uses the inner join, several use the left join
		Map udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
		udfMap = getUdfInLowerCase(udfMap);

		 // A single removed field gets the inner join. Several get the left join, so work orders
		 // without a WorkOrder_Fields row are not dropped.
		 if(removedFields.size()==1){
			 woSql.addJoin(joinWOF_inner);
			 String aliasName = (String)removedFields.get(0);
			 String colName = (String)udfMap.get(aliasName);
			 // A name that is not a UDF alias adds no criterion, and crit is returned unchanged.
			 if(colName!=null){
			 if(crit==null){
		        	 crit = new Criteria(Column.getColumn("WorkOrder_Fields",colName), null, 1);
		         }else{
		        	 Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Fields",colName), null, 1);
		        	 crit = crit.or(crit1);
		         }
			 }
		 }else{
		 woSql.addJoin(joinWOF_left);
	        Iterator fnIter = removedFields.iterator();
	        while(fnIter.hasNext()){
	        	String aliasName = (String) fnIter.next();
	        	String colName = (String)udfMap.get(aliasName);
	        	if(colName!=null){
	        		if(crit==null){
	        	crit = new Criteria(Column.getColumn("WorkOrder_Fields",colName), null, 1);
	        		}else{
	        			crit = crit.or(Column.getColumn("WorkOrder_Fields",colName), null, 1);
	        		}
	        	}
	        }
		 	}
		 
		 logger.log(Level.FINE,"addUDFQuerytoFetchList >> criteria is "+crit);
		 logger.log(Level.FINE,"addUDFQuerytoFetchList >> SQL is "+woSql);
		return crit;
	}
	
}
