package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceCatalogUtil
{
	private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());

	/*
	 *  this method will return all service table names added for the service,
	 *  following the NEXT_TABLE chain from the first table
	 */
	public ArrayList getServiceTables(Long serviceID,boolean archiveTable,boolean isPMTaskTable) throws Exception
	{
		
		String tableName = null;
		ArrayList tables = new ArrayList();
		// Tables are returned in chain order, starting at the row flagged FIRST_TABLE and then
		// following NEXT_TABLE to the row with that META_ID. For example, if first table A has
		// NEXT_TABLE 5 and META_ID 5 is table B with NEXT_TABLE null, the result is [A, B].
		DataObject stDO = getServiceTablesDO();
		Join jDynaTbl = new Join("ServiceMetaTable","DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, Join.INNER_JOIN);
		Criteria cr = new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"), serviceID, QueryConstants.EQUAL);
		// archiveTable wins over isPMTaskTable. When neither is set, only tables that are neither
		// archive nor PM task tables qualify.
		if(archiveTable)
		{
			 cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"),true, QueryConstants.EQUAL));
		}
		else if(isPMTaskTable)
		{
			cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"),true, QueryConstants.EQUAL));
		}
		else
			{
				cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"),false, QueryConstants.EQUAL));
				cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"),false, QueryConstants.EQUAL));

			}
		Criteria ftcr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "FIRST_TABLE"), true, QueryConstants.EQUAL));
		Row serRow = stDO.getRow("ServiceMetaTable",ftcr);
		tableName = (String) stDO.getValue("DynamicTables", "TABLENAME", serRow, jDynaTbl);
		tables.add(tableName);

		// Every hop reuses the same service and archive/PM filter, so each row in the chain must
		// match it. The chain must end in a null NEXT_TABLE, because nothing here stops a loop.
		Long nextTable = (Long)serRow.get("NEXT_TABLE");
		while(nextTable!=null)
		{
			ftcr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "META_ID"), nextTable, QueryConstants.EQUAL));
			serRow = stDO.getRow("ServiceMetaTable",ftcr);
			tableName = (String) stDO.getValue("DynamicTables", "TABLENAME", serRow, jDynaTbl);
			tables.add(tableName);
			nextTable = (Long)serRow.get("NEXT_TABLE");	
		}
	

		return tables;
	}
	
	public DataObject getServiceTablesDO() throws Exception
	{
		DataObject stDO = null;
		ArrayList cachedTables = new ArrayList();
		cachedTables.add("ServiceMetaTable");
		cachedTables.add("DynamicTables");
		
		stDO = (DataObject)CacheUtil.getFromCache("DYNAMIC_SERVICE_TABLES_DO");
		// A cached object missing either table is treated like a cache miss, and the query is
		// rebuilt and re-cached.
		if(stDO==null || !stDO.containsTable("DynamicTables") || !stDO.containsTable("ServiceMetaTable"))
		{					 
			SelectQuery sql = getServiceTablesSQL();
			stDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("DYNAMIC_SERVICE_TABLES_DO",stDO,cachedTables);
		}
		return stDO;
	}

	private SelectQuery getServiceTablesSQL()throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceMetaTable"));
		// The inner join drops metadata rows that have no DynamicTables entry, so those tables
		// never appear in the chain walk.
		Join jDynaTbl = new Join("ServiceMetaTable","DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, Join.INNER_JOIN);
		sql.addJoin(jDynaTbl);
		sql.addSelectColumn(Column.getColumn("ServiceMetaTable", "*"));
		sql.addSelectColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"));
		sql.addSelectColumn(Column.getColumn("DynamicTables", "TABLENAME"));
		return sql;
	}
	
		public boolean checkUDFNameAvalability(String udfName,String serviceID) throws Exception
		{
			return checkUDFNameAvalability(udfName, serviceID, false);
		}

		/**
		 * Checks run in a fixed order and the first match wins. The returned map holds
		 * "availability" as a Boolean and "module" as the label of the place where the name is
		 * taken, or "-" when it is free. When fromIncident is true, the incident/service catalog
		 * common field checks are skipped.
		 */
		public HashMap<String, Object> getUDFNameMatchWithModule(String udfName,String serviceID,Boolean fromIncident) throws Exception
		{
			HashMap<String,Object> serviceUdfDetails = new HashMap<String,Object>();
			if(!fromIncident){
				// check this in incident/service catalog common fields
				if(WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(udfName,"WorkOrder_Fields",true,true))
				{
					serviceUdfDetails.put("availability", false);
					serviceUdfDetails.put("module", "Incident/Service Catalog Common Fields");
					return serviceUdfDetails;
				}

			    if(WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(udfName,"WorkOrder_Multi_Fields",true,true))
				{
					serviceUdfDetails.put("availability", false);
					serviceUdfDetails.put("module", "Incident/Service Catalog Common Fields");
					return serviceUdfDetails;
				}
				
			}

			// check this in service catalog common fields
			if(checkUDFNameMatches(udfName,"ServiceCatalog_Fields"))
			{
				serviceUdfDetails.put("availability", false);
				serviceUdfDetails.put("module", "Service Catalog Common Fields");
				return serviceUdfDetails;
			}
			
			//check in services
			if(serviceID.equals("0"))
			{
				// check in every service's dynamic table
				Iterator serviceIDs = getServiceMap().keySet().iterator();
				while (serviceIDs.hasNext()) {
					// A failure on one service is logged and the scan moves on to the next
					// service, so one bad service does not abort the check.
					try {
						Long serID = (Long) serviceIDs.next();
						String serviceTblName = getServiceTable(serID);
						if(checkUDFNameMatches(udfName, serviceTblName))
						{
							serviceUdfDetails.put("availability", false);
							serviceUdfDetails.put("module", getServiceInfo(serID).getName().toString());
							return serviceUdfDetails;
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while getting service Table name", e);
					}
				}
			}
			else
			{
				String serviceTblName = getServiceTable(new Long(serviceID));
				logger.log(Level.FINE, "in checkUDFNameAvalability for name : " + udfName
						+ "  serviceTblName is : " + serviceTblName);
				if (checkUDFNameMatches(udfName, serviceTblName))
				{
					serviceUdfDetails.put("availability", false);
					serviceUdfDetails.put("module", getServiceInfo(new Long(serviceID)).getName().toString());
					return serviceUdfDetails;
				}        			
			}
			
			serviceUdfDetails.put("availability", true);
			serviceUdfDetails.put("module", "-");
			return serviceUdfDetails;
		}
		
		public boolean checkUDFNameAvalability(String udfName,String serviceID, Boolean fromIncident) throws Exception
		{
			HashMap serviceDetails = getUDFNameMatchWithModule(udfName, serviceID, fromIncident);

			// This relies on the "availability" key being set on every return path of
			// getUDFNameMatchWithModule.
			boolean availability = Boolean.valueOf(serviceDetails.get("availability").toString());
			return availability;
		}

		private boolean checkUDFNameMatches(String udfName,String tableName) throws Exception {
			Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfName,
					QueryConstants.EQUAL, Boolean.FALSE);
			DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
			Row udfRow = udfDO.getRow("ColumnAliases", namePresent);
			logger.log(Level.FINE, "ColumnAliases udfRow " + udfRow);
			// A row counts as a match only if its alias equals the name ignoring case.
			if (udfRow != null && udfRow.get("ALIASNAME").toString().equalsIgnoreCase(udfName))
			{
				return true;
			} 
			else 
			{
				return false;
			}
		}
		
		public boolean isServiceCatalogModuleEnabled()
		{
			try
			{
				return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
			}
			catch(Exception e)
			{
				// Any failure while checking the module is reported as the module being disabled.
				e.printStackTrace();
			}
			return false;
		}

	
	    protected Long getEscalateToIdForTemplate(Long requestTemplate, Long requesterId) throws Exception
		{

	        SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
	        // requestTemplate must be non-null. If several mappings exist, only the first row's
	        // ESCALATETOID is used.
	        Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), new Long(requestTemplate.longValue()), QueryConstants.EQUAL);
            sq.setCriteria(criteria);

            sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
            sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
			
            DataObject dob=DataAccessUtil.getInstance().get(sq);	
			if(!dob.isEmpty())
			{
				Row row = dob.getRow("ServiceApproverMapping");
				return (Long) row.get("ESCALATETOID");
			}
	        return null;
	    }

	    private Long getDepartmentHeadConfigId() throws Exception
	    {
	    	// The "$DEPT_HEAD$" user is a placeholder approver that is replaced by the requester's
	    	// department head. The lookup is cached even when no such user exists, so adding one
	    	// later takes effect only once the cache entry is cleared.
	    	Object dobObj = SDCacheUtil.getFromCache("DOLLAR_DEPT_HEAD_DOLLAR_DO");
	    	DataObject dob = null;
	    	if (dobObj != null) {
	    		dob = (DataObject) dobObj;
	    	}
	    	if (dob == null) {
	    		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
	    		sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
	    		sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	    		Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),"$DEPT_HEAD$",QueryConstants.EQUAL);
	    		sqi.setCriteria(c);
	        	
	    		dob = DataAccessUtil.getInstance().get(sqi);
	    		SDCacheUtil.addToCache("DOLLAR_DEPT_HEAD_DOLLAR_DO", dob, new ArrayList());
	    	}
	    	if (dob == null) {
	    		return null;
	    	}
	    	Row r = dob.getRow("AaaUser");
	    	if(r==null)
        	{
        		return null;
        	}
	    	return (Long) r.get("USER_ID");
	    }
        public Long getDepartmentHeadId(Long departmentId) throws Exception
	    {
	    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTHEADID"));
			Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),departmentId,QueryConstants.EQUAL);
			sq.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sq);
			// Returns null when the department is not found or has no head recorded.
			if (dob == null) {
				return null;
			}
			 Row r = dob.getRow("DepartmentDefinition");
			 if (r == null) {
				 return null;
			 }
			 return (Long)r.get("DEPTHEADID");
		}
	    /**
		* isApprovalConfigured method will return true if approvals are
		* configured for the template.userIds list shall be filled with
		* approvers ids
		* 
		* @param requestTemplate
		* @param idsBuff
		* @param userIds
		* @param requesterId
		* @return boolean
		* @throws Exception
		*/
	    public boolean isApprovalConfigured(Long requestTemplate, StringBuffer idsBuff,ArrayList<Long> userIds,Long requesterId) throws Exception{

	    	boolean approvalConfigured= false;
	    	Long escalateToId = getEscalateToIdForTemplate(requestTemplate,requesterId);

	    	if(escalateToId!=null){
	    		SelectQuery sq = new SelectQueryImpl(Table.getTable("EscalateToN"));
	    		Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
	    		sq.setCriteria(criteria);

	    		sq.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
	    		sq.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));  
	    		sq.addSortColumn(new SortColumn(Column.getColumn("EscalateToN", "USERID"), true));

	    		DataObject dob=DataAccessUtil.getInstance().get(sq);
	    		// Rows are read in ascending USERID order, sorted before any placeholder is
	    		// substituted. For example, with rows 3 and 7, where 7 is the placeholder and the
	    		// department head is 12, userIds receives [3, 12] and idsBuff receives "3,12".
	    		Iterator ite = dob.getRows("EscalateToN");
	    		int i = 0;
	    		while(ite.hasNext())
	    		{
	    			Row r = (Row)ite.next();
	    			Long userId = (Long)r.get("USERID");

    				// The placeholder is skipped without counting when the requester has no
    				// department or the department has no head. Ids are appended to the caller's
    				// list and buffer without de-duplication.
    				if(userId.equals(getDepartmentHeadConfigId())){
    					Long deptId = DBUtilities.getInstance().getDepartmentOfRequester(requesterId);
    					if(deptId == null)
    					{
    						continue;
    					}
    					userId = getDepartmentHeadId(deptId);
    					if(userId == null)
						{
							continue;
						}
    				}

    				userIds.add(userId);
    				// The separator depends on the local count i, so nothing is inserted before
    				// the first id even if idsBuff already holds text.
    				if(i>0){
    					idsBuff.append(",");
    				}
    				idsBuff.append(userId.toString());
    				i++;
    			}

    			// Returns true only when at least one approver id was actually resolved.
    			if(i>0)
    			{
    				approvalConfigured = true;
    			}
    		}
    		return approvalConfigured;

	    }

	    public boolean isAutoApprovalEnabled(Long requestTemplate) throws Exception
		{
	        return isAutoApprovalEnabled(requestTemplate, null);
		}
	    
	    public boolean isAutoApprovalEnabled(Long requestTemplate,DataObject serviceApproverMappingDO) throws Exception
	    {
	    	return isAutoApprovalEnabled(requestTemplate, serviceApproverMappingDO,null);
	    }

		public boolean isAutoApprovalEnabled(Long requestTemplate,DataObject serviceApproverMappingDO,Long reqeusterId) throws Exception
		{
			boolean isAutoApproval = false;
			DataObject reqTemplateDo = getTemplatesDO();
			Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL );
			// Returns false when the template is not found.
			if (reqTemplateDo != null)
			{
				Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
				if (r != null)
				{
					isAutoApproval = (Boolean) r.get("AUTOAPPROVAL");
				}
			}
			return isAutoApproval;
		}

		public boolean isAllShouldApproveConfigured(Long requestTemplate,Long woId) throws Exception
	    {
	    	 DataObject allTemplatesDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
	 		Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL);
	 		// The template must exist in the cached templates, or row1 is null.
	 		Row  row1= allTemplatesDO.getRow("RequestTemplate_List",templateCrit);
	        return (Boolean)row1.get("ALLSHOULDAPPROVE");
	    }

	    public boolean isFirstResponse(Long requestTemplate,Long woId) throws Exception{
	    	Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL);
	    	DataObject templateDO = getTemplatesDO();
	    	Row template = templateDO.getRow("RequestTemplate_List",templateCriteria);
	    	return (Boolean)template.get("FIRSTRESPONSE");
	    }
	    
		/**
		 * isAssignTechIfApproved method will return true if AssignTechIfApproved
		 * is set for the template.
		 * 
		 * @param requestTemplate
		 * @param userId
		 * @return boolean
		 * @throws Exception
		 */
		public boolean isAssignTechIfApprovedEnabled(Long requestTemplate,Long userId) throws Exception
		{
			boolean isEnabled = false;
			DataObject reqTemplateDo = getTemplatesDO();
			Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL );
			if (reqTemplateDo != null)
			{
				Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
				if (r != null)
				{
					isEnabled = (Boolean) r.get("ASSIGNTECHIFAPPROVED");
				}
			}
			return isEnabled;
		}
		
		public boolean isAssignTechIfApprovedEnabled(Long requestTemplate,Long userId,Long accountId) throws Exception
		{
			boolean isEnabled = false;
			return isEnabled;
		}
	    
	    public Long getNotificationID(Long requestTemplate,Long requesterId) throws Exception{
	    	SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));

	    	Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"),new Long(requestTemplate.longValue()), QueryConstants.EQUAL);

	    	sq.setCriteria(criteria);

	    	sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "NOTIFICATIONID"));
	    	sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
	    	
	    	DataObject dob=DataAccessUtil.getInstance().get(sq);
	    	// Expects a mapping row for the template, and only the first one is used.
	    	Row row = dob.getRow("ServiceApproverMapping");
	    	return (Long) row.get("NOTIFICATIONID");

	    }


		public boolean isCatalogTemplate(Long templateID) throws Exception
		{
			boolean isCatalog = false;
			DataObject reqTemplateDo = getTemplatesDO();
			Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL );
			if (reqTemplateDo != null)
			{
				Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
				if (r != null)
				{
					isCatalog = (Boolean) r.get("IS_CATALOG_TEMPLATE");
				}
			}
			return isCatalog;
		}
		
		public boolean isServiceRequest(Long workOrderId) throws Exception
		{
			boolean isCatalog = false;
			// The stored flag must be non-null for the Boolean unboxing to succeed.
			isCatalog = (Boolean)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "IS_CATALOG_TEMPLATE", workOrderId.longValue(), "WORKORDERID");
			return isCatalog;
		}

		public Long saveQuestion(String question,String answerType,String referenceBy,ArrayList options,boolean isPII) throws Exception
		{
			DataObject qDO = DataAccessUtil.getInstance().constructDataObject();
			Row qrow = new Row("Questions");
			qrow.set("QUESTION", question);
			qrow.set("IS_PII", isPII);
			qrow.set("TYPE",answerType);
			qrow.set("FIELDNAME",getNextAvialableQuestionFieldName());
			qrow.set("CATEGORY", "ServiceCatalog");
			
			// referenceBy must parse as an Integer. When it is null, REFERENCED is left unset and
			// no options are stored.
			if(referenceBy!=null)
			{
				qrow.set("REFERENCED",new Integer(referenceBy));
				// The question row is added before the options because addQuestionOptions copies
				// QUESTIONID from this row.
				qDO.addRow(qrow);
				addQuestionOptions(referenceBy, options, qDO);
			}
			else
			{
				qDO.addRow(qrow);
			}
        	logger.log(Level.FINE,"qDO  before addition "+qDO);
			qDO = ResourcesUtil.getInstance().add(qDO);
			// The null criteria reads the single Questions row of the added object.
			Long qID = (Long)qDO.getValue("Questions", "QUESTIONID", (Criteria)null);
        	logger.log(Level.FINE,"qDO  after addition "+qDO);
			return qID;
		}
		
		public Long updateQuestion(Long questionID,String question,String answerType,String referenceBy,ArrayList options,boolean isPII) throws Exception
		{
        	logger.log(Level.FINE,"in updateQuestion :: question:"+question+" answerType:"+answerType+" referenceBy:"+referenceBy+" options:"+options);
			DataObject qDO = DataAccessUtil.getInstance().get("Questions", new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionID, QueryConstants.EQUAL));
			Row qrow = qDO.getRow("Questions");
			String answerTypeOld = (String)qrow.get("TYPE"); 
			Integer referenceByOld = (Integer)qrow.get("REFERENCED"); 
			// A null referenceBy is treated as 0, which means plain text options.
			Integer referenceByNew = referenceBy == null?new Integer(0):new Integer(referenceBy); 
			qrow.set("QUESTION", question);
			qrow.set("IS_PII", isPII);
			// TO_DELETE is cleared only when the question is no longer PII. It is left as stored
			// when the question stays PII.
			if(!isPII){
				qrow.set("TO_DELETE",false);
			}
			
			// When neither type nor reference changes, options are updated in place. When the
			// reference changes, the options under the old reference are deleted and new options
			// are added under the new one.
			if(answerTypeOld.equals(answerType))
			{
				if(referenceByNew.equals(referenceByOld))
				{
					updateQuestionOptions(questionID,referenceByNew.toString(),options,qDO);
				}
				else
				{
					qrow.set("REFERENCED",referenceByNew);
					deleteQuestionOptions(questionID, referenceByOld.toString());
					addQuestionOptions(referenceByNew.toString(), options, qDO);
				}
			}
			else
			{
				qrow.set("TYPE",answerType);				
				// Switching to "text" resets REFERENCED to 0 and removes all options.
				if("text".equals(answerType))
				{
					qrow.set("REFERENCED",0);
					deleteQuestionOptions(questionID, referenceByOld.toString());
				}
				else
				{	
					// Switching from "text" to a choice type adds options only, because a text
					// question had none to delete.
					if("text".equals(answerTypeOld))
					{
						qrow.set("REFERENCED",referenceByNew);
						addQuestionOptions(referenceByNew.toString(), options, qDO);
					}
					else
					{
						if(referenceByNew.equals(referenceByOld))
						{
							updateQuestionOptions(questionID,referenceByNew.toString(),options,qDO);
						}
						else
						{
							qrow.set("REFERENCED",referenceByNew);
							deleteQuestionOptions(questionID, referenceByOld.toString());
							addQuestionOptions(referenceByNew.toString(), options, qDO);		
						}
					}	
				}
			}
			
			// The row is marked updated only after all branches have set their columns, so one
			// update persists every change.
			qDO.updateRow(qrow);
        	logger.log(Level.FINE,"qDO  before updation "+qDO);
			qDO = ResourcesUtil.getInstance().update(qDO);
			Long qID = (Long)qDO.getValue("Questions", "QUESTIONID", (Criteria)null);
        	logger.log(Level.FINE,"qDO  after updation "+qDO);
			return qID;

		}
		

		private void addQuestionOptions(String referenceBy,ArrayList options,DataObject questionDO)throws Exception
		{
			logger.log(Level.FINE," in addQuestionOptions");
			// A null or empty list adds no option rows.
			if(options==null || options.isEmpty())
			{
				return;
			}
			Iterator iter = options.iterator();
			while(iter.hasNext())
			{
				String optVal = (String)iter.next();
				Row optRow = null;
				
				// A reference of "0" stores the option text as is. The software component type
				// stores SOFTWAREID, and any other reference stores PRODUCTID. In both of those
				// cases each option must parse as a Long.
				if("0".equals(referenceBy))
				{
					optRow = new Row("Question_Options"); 
					optRow.set("OPTIONS",optVal);
				}
				else if(AssetUtil.softwareComponentTypeID.toString().equals(referenceBy))
				{
					optRow = new Row("Question_Software_Options"); 
					optRow.set("SOFTWAREID",new Long(optVal));
				}
				else
				{
					optRow = new Row("Question_Component_Options"); 								
					optRow.set("PRODUCTID",new Long(optVal));
				}
				// The question row must already be in questionDO, since each option takes its
				// QUESTIONID from it.
				Row qrow = questionDO.getRow("Questions");
				optRow.set("QUESTIONID",qrow.get("QUESTIONID"));
            	logger.log(Level.FINE,"adding new option "+optRow);
				questionDO.addRow(optRow);	
			}	
				
		}

	

}
