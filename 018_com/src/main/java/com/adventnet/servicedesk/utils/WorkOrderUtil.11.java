package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

	private HdServiceDeskUtil sdUtil = null;
	
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());	

	public static String woCreatedAndEdited = "3";

	/**
	 * Applies one business rule's Rule_WOStates values to the request rows. With overrideWOValues
	 * set, rule values replace existing ones; otherwise only empty fields are filled. Any
	 * exception is logged and the remaining values are left unapplied.
	 */
	private void updateActionValues(DataObject woDO, Row ruleWOS, Row wosRow, Row woRow, Boolean overrideWOValues) {		
		try {

			Long statusID 		= (Long)ruleWOS.get("STATUSID");
			Long categoryID 	= (Long)ruleWOS.get("CATEGORYID");
			Long subcategoryID 	= (Long)ruleWOS.get("SUBCATEGORYID");
			Long itemcategoryID = (Long)ruleWOS.get("ITEMID");
			Long priorityID 	= (Long)ruleWOS.get("PRIORITYID");
			Long urgencyID 		= (Long)ruleWOS.get("URGENCYID");
			Long impactID 		= (Long)ruleWOS.get("IMPACTID");
			Long requestTypeID 	= (Long)ruleWOS.get("REQUESTTYPEID");
			Long levelID 		= (Long)ruleWOS.get("LEVELID");
			Long queueID 		= (Long)ruleWOS.get("QUEUEID");
			Long techID 		= (Long)ruleWOS.get("TECHNICIANID");
			Long serviceID      = (Long)ruleWOS.get("SERVICEID"); // No I18N
			Long templateID     = (Long)ruleWOS.get("TEMPLATEID");
			// A rule template that has since been deleted is ignored, so the request keeps its own
			// template.
			if(templateID !=null && (WOTemplateUtil.getInstance().isTemplateDeleted(templateID)))
			{
				templateID = null;
			}
			Long reqTemplateID = (Long)woRow.get("TEMPLATEID");
			Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
			// The rule template replaces the request's template only for non-catalog requests
			// still on the default template.
			if(isCatalogTemplate == false && templateID != null)
			{
				boolean isDefaultTemplateId = ((WOTemplateUtil.getInstance().getDefaultTemplateID().toString()).equals(reqTemplateID.toString()));
				if(isDefaultTemplateId)
				{
					reqTemplateID = templateID;
					if(overrideWOValues == false)
					{
						// Without override, the template defaults are applied to woDO. With
						// override, the new template's default values are set into woDO instead.
						applyRequestDefaultValues(woDO, templateID.toString());
					}
					else
					{
						WorkOrderOperationUtil.getInstance().setNewTemplateDefValuesInDO(woDO, reqTemplateID.toString());
					}
					// Re-read both rows after the defaults are applied so later writes land on the
					// rows now held by woDO. TEMPLATEID is set last so the defaults do not replace
					// it.
					woRow = woDO.getRow("WorkOrder");
					wosRow = woDO.getRow("WorkOrderStates");
					woRow.set("TEMPLATEID",templateID);
				}
			}
		
			
			// reqTemplateID may now be the rule's template. Only fields named in that template's
			// field set are touched below.
			String ReqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
			Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(ReqTemplateName);							
			logger.log(Level.FINE,"templateFieldSet : " + templateFieldSet);
			
			if(overrideWOValues) 
			{
				logger.log(Level.FINE,"Override workorder values is SET. Overriding with business rule values");
				// A status change also stamps the resolution timings. A RESOLVEDTIME of 0 means
				// the request was never resolved, so an earlier stamp is never moved.
				if(templateFieldSet.contains("status") && statusID != null){
					long createdTime = (Long) woRow.get("CREATEDTIME");
					long compTime = System.currentTimeMillis();
					long timeSpentOnReq = 0L;
					Long siteId = (Long) woRow.get("SITEID"); // No I18N
					//Setting the value for timespentonreq, resolvedtime and completedtime column while changing status through business rule.
					
					Long resolvedTime = (Long)woRow.get("RESOLVEDTIME");//No I18N
						Long completedTime = (Long)woRow.get("COMPLETEDTIME");//No I18N
						
						if(!sdUtil.getIsPending(new Long(statusID)) &&(resolvedTime ==0)){
							woRow.set("RESOLVEDTIME", new Long(compTime));
							// COMPLETEDTIME is also stamped only when the new status does not stop
							// the clock and no completion time exists yet.
							if(!(sdUtil.getStatusStopClock(new Long(statusID))) && (completedTime ==0)){
								woRow.set("COMPLETEDTIME", new Long(compTime));
							}
							Long timeSpent = ((Long)woRow.get("TIMESPENTONREQ")).longValue();
							// An existing time-spent value is kept. If the calculation throws, 0
							// is stored instead.
							if(timeSpent == 0){
								Long slaID = (Long) woRow.get("SLAID"); // No I18N
								try{
									Long requestID = (Long)woRow.get("WORKORDERID"); //No I18N
									timeSpentOnReq = (getInstance()).getTimeSpentOnReq(createdTime,compTime, requestID, siteId, slaID);
								}
								catch(Exception ex){
									timeSpentOnReq = 0L;
								}
								logger.log(Level.FINE,"timeSpentOnReq "+timeSpentOnReq);            				
								woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
							
						}			
					}
					wosRow.set("STATUSID", statusID);
				}
				if(templateFieldSet.contains("category") && categoryID != null)
				{
					wosRow.set("CATEGORYID", categoryID);
				}
				if(templateFieldSet.contains("subcategory") && subcategoryID != null)
				{
					// Use the category now on the row, which may be the one just set above, so the
					// subcategory is checked against the effective category.
					categoryID 			= (Long)wosRow.get("CATEGORYID");
					if(categoryID != null &&  checkParent(categoryID, subcategoryID))
					{
						wosRow.set("SUBCATEGORYID", subcategoryID);
					}
				}
				if(templateFieldSet.contains("item") && itemcategoryID != null)
				{
					// The item is accepted only under the category and subcategory now on the row.
					categoryID 			= (Long)wosRow.get("CATEGORYID");
					subcategoryID 		= (Long)wosRow.get("SUBCATEGORYID");
					if(categoryID != null && subcategoryID != null && checkParent(categoryID, subcategoryID, itemcategoryID))
					{
						wosRow.set("ITEMID", itemcategoryID);
					}
				}
				if(templateFieldSet.contains("priority") && priorityID != null)
				{
					wosRow.set("PRIORITYID", priorityID);
				}
				if(templateFieldSet.contains("level") && levelID != null)
				{
					wosRow.set("LEVELID", levelID); // No I18N
				}
				if(templateFieldSet.contains("urgency") && urgencyID != null)
				{
					wosRow.set("URGENCYID", urgencyID);
				}
				if(templateFieldSet.contains("impact") && impactID != null)
				{
					wosRow.set("IMPACTID", impactID);
				}
				// The template field set may spell this field either way, so both spellings are
				// checked.
				if( (templateFieldSet.contains("requestType") || templateFieldSet.contains("requesttype")) && requestTypeID != null)
				{
					wosRow.set("REQUESTTYPEID", requestTypeID);
				}
				if(templateFieldSet.contains("service") && serviceID != null)
				{
					woRow.set("SERVICEID",serviceID);
				}
				// Queue/technician rules with override. With no current owner, a lone queue or
				// lone technician is taken as is. When both are given, the queue is set only if
				// the technician belongs to it. With a current owner and only a queue given, the
				// queue is set only if that owner belongs to it.
				boolean setTech = false, setQueue = false;
				Long oldTechId = (Long)wosRow.get("OWNERID"); // No I18N
				if(oldTechId == null){
					if(queueID != null && techID == null) 
						setQueue = true;
					else if(queueID == null && techID != null) 
						setTech = true;
					else if(queueID != null && techID != null){
						setQueue = checkQueueTech(queueID, techID);
						setTech = true;
					}
				}
				else{
					if(queueID != null && techID != null) {
						setQueue = checkQueueTech(queueID, techID);
						setTech = true;
					}
					else if(queueID != null && techID == null) {
						setQueue = checkQueueTech(queueID, oldTechId);						
					}
					else if(queueID == null && techID != null){
						setTech = true;
					}
				}
				if(templateFieldSet.contains("group") && setQueue)
				{
					// Update this request's existing WorkOrder_Queue row if woDO holds one.
					// Otherwise add a new, non-escalated row.
					Criteria woQCrit=new Criteria(new Column("WorkOrder_Queue","WORKORDERID"),(Object)wosRow.get("WORKORDERID"),0);
					Row woQRow=woDO.getRow("WorkOrder_Queue",woQCrit);
					if(woQRow!=null)
					{
						woQRow.set("QUEUEID",queueID);
						woDO.updateRow(woQRow);
					}
					else
					{
						Row tempwoqRow=new Row("WorkOrder_Queue");
			      		tempwoqRow.set("WORKORDERID",wosRow.get("WORKORDERID"));
			      		tempwoqRow.set("QUEUEID",queueID); 
			      		tempwoqRow.set("CREATEDTIME",new Long(System.currentTimeMillis()));
			      		tempwoqRow.set("ISESCALATED",new Boolean(false));
			      		woDO.addRow(tempwoqRow);
					}
				}
				if(templateFieldSet.contains("technician") && setTech)
				{
					wosRow.set("OWNERID", techID);
				}
				
			} 
			else
			{
				logger.log(Level.FINE,"Override workorder values is NOT SET. Not overriding with business rule values");
				if(templateFieldSet.contains("status") && statusID != null)
				{
					if(wosRow.get("STATUSID") == null) {
						wosRow.set("STATUSID", statusID);
					}	
				}
				if(templateFieldSet.contains("category") && categoryID != null)
				{
					if(wosRow.get("CATEGORYID") == null) {
						wosRow.set("CATEGORYID", categoryID);
					}					
				}
				if(templateFieldSet.contains("subcategory") && subcategoryID != null)
				{
					if(wosRow.get("SUBCATEGORYID") == null) {
						categoryID 	=  (Long)wosRow.get("CATEGORYID");
						if((categoryID != null) && (checkParent(categoryID, subcategoryID))) {
							wosRow.set("SUBCATEGORYID", subcategoryID);
						}
					}
				}
				if(templateFieldSet.contains("item") && itemcategoryID != null)
				{
					if(wosRow.get("ITEMID") == null) {
						categoryID 		= (Long)wosRow.get("CATEGORYID");
						subcategoryID 	= (Long)wosRow.get("SUBCATEGORYID");
						if(categoryID != null && subcategoryID != null && checkParent(categoryID, subcategoryID, itemcategoryID)) {
							wosRow.set("ITEMID", itemcategoryID);
						}
					}
				}				
				if(templateFieldSet.contains("priority") && priorityID != null)
				{
					if(wosRow.get("PRIORITYID") == null) {
						wosRow.set("PRIORITYID", priorityID);
					}
				}
				if(templateFieldSet.contains("level") && levelID != null)
				{
					if(wosRow.get("LEVELID") == null) {
						wosRow.set("LEVELID", levelID); // No I18N
					}
				}
				if(templateFieldSet.contains("urgency") && urgencyID != null)
				{
					if(wosRow.get("URGENCYID") == null) {
						wosRow.set("URGENCYID", urgencyID);
					}
				}
				if(templateFieldSet.contains("impact") && impactID != null)
				{
					if(wosRow.get("IMPACTID") == null) {
						wosRow.set("IMPACTID", impactID);
					}
				}
				if((templateFieldSet.contains("requestType") || templateFieldSet.contains("requesttype")) && requestTypeID != null)
				{
					if(wosRow.get("REQUESTTYPEID") == null) {
						wosRow.set("REQUESTTYPEID", requestTypeID);
					}
				}
				if(templateFieldSet.contains("service") && serviceID != null)
				{
					if(woRow.get("SERVICEID") == null) {
						woRow.set("SERVICEID",serviceID);
					}
				}
				// Queue/technician rules without override. If both a queue and an owner exist,
				// nothing changes. With only a queue, the rule technician is set if they belong to
				// that queue. With only an owner, the rule queue is set if it contains that owner.
				// checkQueueTech returns false on a null id, so a missing rule value sets nothing.
				// With neither, the rules match the override case.
				boolean  setQueue=false , setTech=false;
				Long oldTechId = (Long)wosRow.get("OWNERID"); // No I18N
				Long oldQueueId = null;
				try {
					// A failed lookup leaves oldQueueId null and is treated as "no queue".
					if(woDO.containsTable("WorkOrder_Queue"))
					{
						oldQueueId = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");// No I18N
					}
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE," Exception while trying to get workorder_queue from the given workorder");
				}
	
				if((oldQueueId != null) && (oldTechId != null)) {
					setTech = setQueue = false;		
				}
				else if((oldQueueId != null) && (oldTechId == null)) {
					setTech = checkQueueTech(oldQueueId, techID);
				}
				else if((oldQueueId == null) && (oldTechId != null)) {					
					setQueue = checkQueueTech(queueID, oldTechId);
				}
				else if((queueID != null) && (techID == null)) {
					setQueue = true;
				}
				else if((queueID == null) && (techID != null)) {
					setTech = true;
				}
				else if((queueID != null) && (techID != null)) {
					setQueue = checkQueueTech(queueID, techID);
					setTech = true;
				}
				
				// setQueue is only true here when no existing queue was read, so a new row is
				// added rather than an existing one updated.
				if(templateFieldSet.contains("group") && setQueue)
				{
				
					Row woqRow=new Row("WorkOrder_Queue");
		      		woqRow.set("WORKORDERID",wosRow.get("WORKORDERID"));
		      		woqRow.set("QUEUEID",queueID);
		      		woqRow.set("CREATEDTIME",new Long(System.currentTimeMillis()));
		      		woqRow.set("ISESCALATED",new Boolean(false));
		      		woDO.addRow(woqRow);
					
				}
				if(templateFieldSet.contains("technician") && setTech)
				{
					wosRow.set("OWNERID", techID);
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," UpdateActionValues - Exception while trying to apply business rule on the request. ", e);
		}
	}

	/**
	 * True only when the query returns a CategoryDefinition row for the given category joined to
	 * the given subcategory and item. Any query failure returns false.
	 */
	private boolean checkParent(Long cat_id, Long subcat_id, Long item_id)
	{
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CategoryDefinition"));			
			String [] joinCol11 = {"CATEGORYID"};
			String [] joinCol12 = {"CATEGORYID"};	
			Join join1 = new Join("CategoryDefinition","SubCategoryDefinition",joinCol11,joinCol12, 2);
			sqi.addJoin(join1);
			
			String [] joinCol21 = {"SUBCATEGORYID"};
			String [] joinCol22 = {"SUBCATEGORYID"};		
			Join join2 = new Join("SubCategoryDefinition","ItemDefinition",joinCol21,joinCol22, 2);		
			sqi.addJoin(join2);
			
			
			Criteria criteria =  new Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"),cat_id,0);
			criteria = criteria.and(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"),subcat_id, 0);
			criteria = criteria.and(Column.getColumn("ItemDefinition","ITEMID"),item_id, 0);
			sqi.setCriteria(criteria);
		
			sqi.addSelectColumn(Column.getColumn("CategoryDefinition","*"));
			sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition","*"));
			sqi.addSelectColumn(Column.getColumn("ItemDefinition","*"));	
			logger.log(Level.FINE,"ITEMCATEGORYQUERY = "+RelationalAPI.getInstance().getSelectSQL(sqi));
			DataObject dObj = DataAccessUtil.getInstance().get(sqi);
			if(!dObj.containsTable("CategoryDefinition"))
			{
				return false;
			}
			Iterator rows = dObj.getRows("CategoryDefinition");
			if (!rows.hasNext()) 
			{
				return false;
			}
			Row row = (Row) rows.next();
			cat_id = (Long) row.get("CATEGORYID");
			if(cat_id == null)
			{
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE," Exception while trying to check the parent category. ", e);
			return false;
		}
	}

	/**
	 * True only when the query returns a CategoryDefinition row for the given category joined to
	 * the given subcategory. Any query failure returns false.
	 */
	private boolean checkParent(Long cat_id,Long subcat_id) {
		try{
			SelectQueryImpl sqi =  new SelectQueryImpl(Table.getTable("CategoryDefinition"));
			String [] joinCol11 = {"CATEGORYID"};
			String [] joinCol12 = {"CATEGORYID"};	
			Join join1 = new Join("CategoryDefinition","SubCategoryDefinition",joinCol11,joinCol12, 2);
			sqi.addJoin(join1);
			Criteria criteria =  new Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"),cat_id,0);
			criteria = criteria.and(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"),subcat_id, 0);
		
			sqi.setCriteria(criteria);
		
			sqi.addSelectColumn(Column.getColumn("CategoryDefinition","*"));
			sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition","*"));	
			logger.log(Level.FINE,"SUBCATEGORYQUERY = "+RelationalAPI.getInstance().getSelectSQL(sqi));
			DataObject dObj = DataAccessUtil.getInstance().get(sqi);
			if(!dObj.containsTable("CategoryDefinition")){
				return false;
			}
			Iterator rows = dObj.getRows("CategoryDefinition");
			if (!rows.hasNext()) {
				return false;
			}
			Row row = (Row) rows.next();
			cat_id = (Long) row.get("CATEGORYID");
			if(cat_id == null)
				return false;
		}
		catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying to check the parent category. ", e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * True only when a Queue_Technician row exists for both ids. A null id or a failed lookup
	 * gives false.
	 */
	public boolean checkQueueTech(Long queueID, Long techID) {
		boolean check = false;
		try {
			if(techID != null && queueID != null) {
			
			Criteria criteria =  new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),queueID,0);
			criteria = criteria.and(new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),techID,0));
			
			DataObject dObj = DataAccessUtil.getInstance().get("Queue_Technician", criteria);
			
			if(dObj.containsTable("Queue_Technician")) {
				check = true;
			}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception while trying checkQueueTech() ");
		}
		return check;
	}
	
	/**
	 * Evaluates a rule criteria tree against the request's DataObject. A null criteria matches
	 * everything.
	 */
	public boolean matchesRule(DataObject dataObject, Criteria criteria ) throws Exception {
		if(criteria == null){
			return true;
		}
		Criteria lc = criteria.getLeftCriteria();
		Criteria rc = criteria.getRightCriteria();
		if(lc == null && rc == null){
			String columnName = criteria.getColumn().getColumnName();
			// A lone TO_CC_BCC condition always matches. It is only checked together with
			// RECIPIENT_EMAIL, below.
			if(columnName.equals("TO_CC_BCC")){
				return true;
			}
			logger.log(Level.FINE,"  columnName: "+columnName);
			String tableName  = criteria.getColumn().getTableAlias();
			return isTableRowPresentForCriteria(dataObject, criteria, tableName);
		}else{
			// The operator string carries surrounding spaces. Anything other than " AND " is
			// evaluated as OR.
			String oper = criteria.getOperator();
			if(oper.equals(" AND ")){
				if(lc != null && rc != null && lc.getColumn() != null && rc.getColumn() != null){
					String lcColumnName = lc.getColumn().getColumnName();
					String rcColumnName = rc.getColumn().getColumnName();
					// A TO_CC_BCC/RECIPIENT_EMAIL pair is combined into one criteria and tested
					// against a single row. Both conditions must then hold on the same recipient
					// row, not on two different ones.
					if(
							(lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL")) 
							|| (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC"))
					){
						Criteria joinedCrit = lc.and(rc);
						String tableName  = lc.getColumn().getTableAlias();
						return isTableRowPresentForCriteria(dataObject, joinedCrit, tableName);
					}
					return (matches(dataObject, lc) && matches(dataObject, rc));
				}
				return (matches(dataObject, lc) && matches(dataObject, rc));
			}
			else{
				return (matches(dataObject, lc) || matches(dataObject, rc));
			}
		}	
	}

	/**
	 * True when at least one row of tableName in the DataObject satisfies the criteria.
	 */
	private boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception{
		logger.log(Level.FINE,"  tableName: "+tableName);
		logger.log(Level.FINE,"  dataObject {0}", dataObject);
		logger.log(Level.FINE,"  criteria {0}", criteria);
		logger.log(Level.FINE,"  getRow {0}", dataObject.getRow(tableName, criteria));
		return dataObject.getRow(tableName, criteria) != null;
	}

	/**
	 * Builds the query loading the site's rules for reqOperation, together with their
	 * Rule_WOStates, Rule_WOFields and Rule_SelectQuery rows. Rule_WOStates is joined to status,
	 * priority, category, level, queue and technician tables so these values arrive with the rule.
	 */
	private SelectQueryImpl createRuleSelectQuery(Long siteID, String reqOperation) {
		SelectQueryImpl sqi =  new SelectQueryImpl(Table.getTable("RuleDefinition"));
		//Join columns between Rule and Rule_WOStates
		String [] joinCol11 = {"RULEID"};
		String [] joinCol12 = {"RULEID"};	
		Join join1 = new Join("RuleDefinition","Rule_WOStates",joinCol11,joinCol12, 2);
		sqi.addJoin(join1);		

		//Join columns between Rule and Rule_WOFields
		String [] joinCol21 = {"RULEID"};
		String [] joinCol22 = {"RULEID"};	
		Join join2 = new Join("RuleDefinition","Rule_WOFields",joinCol21,joinCol22, 2);		
		sqi.addJoin(join2);

		//Join columns between Rule and Rule_SelectQuery
		String [] joinCol41 = {"RULEID"};
		String [] joinCol42 = {"RULEID"};	
		Join join4 = new Join("RuleDefinition","Rule_SelectQuery",joinCol41,joinCol42, 2);		
		sqi.addJoin(join4);

		// adding joins with StatusDefinition table.
		String [] joinCol51 = {"STATUSID"};
		String [] joinCol52 = {"STATUSID"};		
		Join join5 = new Join("Rule_WOStates","StatusDefinition",joinCol51,joinCol52, 1);		
		sqi.addJoin(join5);

		// adding joins with PriorityDefinition table.
		String [] joinCol61 = {"PRIORITYID"};
		String [] joinCol62 = {"PRIORITYID"};		
		Join join6 = new Join("Rule_WOStates","PriorityDefinition",joinCol61,joinCol62, 1);		
		sqi.addJoin(join6);		

		// adding joins with CategoryDefinition table.
		String [] joinCol71 = {"CATEGORYID"};
		String [] joinCol72 = {"CATEGORYID"};		
		Join join7 = new Join("Rule_WOStates","CategoryDefinition",joinCol71,joinCol72, 1);		
		sqi.addJoin(join7);

		// adding joins with LevelDefinition table.
		String [] joinCol81 = {"LEVELID"};
		String [] joinCol82 = {"LEVELID"};		
		Join join8 = new Join("Rule_WOStates","LevelDefinition",joinCol81,joinCol82, 1);		
		sqi.addJoin(join8);

		// adding joins with QueueDefinition table.
		String [] joinCol91 = {"QUEUEID"};
		String [] joinCol92 = {"QUEUEID"};		
		Join join9 = new Join("Rule_WOStates","QueueDefinition",joinCol91,joinCol92, 1);		
		sqi.addJoin(join9);	

		// adding joins with HelpDeskCrew table.
		String [] joinCol101 = {"TECHNICIANID"};
		String [] joinCol102 = {"TECHNICIANID"};		
		Join join10 = new Join("Rule_WOStates","HelpDeskCrew",joinCol101,joinCol102, 1);		
		sqi.addJoin(join10);

		// adding joins with AaaUser table.
		String [] joinCol111 = {"TECHNICIANID"};
		String [] joinCol112 = {"USER_ID"};		
		// Technician ids are user ids, so the technician's AaaUser row is joined through USER_ID.
		Join join11 = new Join("HelpDeskCrew","AaaUser",joinCol111,joinCol112, 1);		
		sqi.addJoin(join11);

		//select all the columns from tables.
		sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
		sqi.addSelectColumn(Column.getColumn("Rule_WOFields", "*"));             
		sqi.addSelectColumn(Column.getColumn("Rule_WOStates", "*"));
		sqi.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("LevelDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("HelpDeskCrew", "*"));
		sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));

		Criteria ct = new Criteria(Column.getColumn("RuleDefinition", "SITEID"),siteID,0);
		ct = ct.and(new Criteria(Column.getColumn("RuleDefinition", "ISDEACTIVATED"),"true",1));
		// The WHENTOEXEC filter is given both reqOperation and woCreatedAndEdited. Rules stored
		// with woCreatedAndEdited are therefore candidates for every reqOperation.
		ct = ct.and(new Criteria(Column.getColumn("RuleDefinition", "WHENTOEXEC"), new String[]{reqOperation, woCreatedAndEdited}, 8));
		sqi.setCriteria(ct);
		return sqi;
	}
	
}
