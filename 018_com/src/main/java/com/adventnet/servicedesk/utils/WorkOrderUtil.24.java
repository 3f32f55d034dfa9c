package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderUtil {
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	/**
	 * Returns the distinct linked parent ids of the given requests, so the result can be shorter
	 * than the input. Returns null rather than an empty array when nothing is found.
	 */
	public Long[] getParentRequests(Long[] woIdList) throws Exception{
		Long[] parentIdArr = null;
		SelectQuery sqlImpl = getBaseSelectQueryForRequest();
		Criteria c=sqlImpl.getCriteria();

		Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),woIdList,8);
		Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),null,1);
		c1 = c1.and(c2);
		// The base query's own criteria are kept by ANDing them with the new ones instead of
		// replacing them.
		if (c!=null) {
			c1=c1.and(c);
		}
		sqlImpl.setCriteria(c1);
		Column col=Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID").distinct();
		// The distinct column is given back its plain name so the model exposes it as
		// LINKEDWORKORDERID.
		col.setColumnName("LINKEDWORKORDERID");
		sqlImpl.addSelectColumn(col);
		CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
		logger.log(Level.FINE,"CV Table for getting the parent request list : {0}",model);
		if(model!=null){
			int count= model.getRowCount();
			if (count>0) {
				parentIdArr=new Long[count];
				for (int i = 0; i < count; i++) {
					parentIdArr[i] = (Long)model.getValueAt(i, 0);	
				}
			}
		}
		return parentIdArr;
	}

	/*
	 * Method to check whether comments should be enabled while close a request 
	 * or not. 	
	 */

	public Boolean isCloseCommentsMandatory() throws Exception{
		// Close comments are mandatory exactly when close confirmation is enabled; both read the
		// same setting.
		return isCloseConfirmationEnabled();
	}
	
	public void updateWOResponseTime(Long woID) throws Exception{
		logger.log(Level.FINE, " Inside WorkOrderUtil >> updateWOResponseTime ");
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] joinCol21 = {"WORKORDERID"};
		String[] joinCol22 = {"WORKORDERID"};
		Join join2 = new Join("WorkOrder", "WorkOrderStates", joinCol21, joinCol22, 2);
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woID, 0));
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"woDO--->"+woDO);
		if(woDO.containsTable("WorkOrder")){
			Row woRow = woDO.getRow("WorkOrder");
			Long resTime = (Long) woRow.get("RESPONDEDTIME");
			boolean isServiceTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE") ;
			Long resDueByTime = null;
			// The responded time is set only once, while it is still zero or less, and never for
			// service catalog templates.
			if(!isServiceTemplate && resTime <= 0l){ //Set the responded time only if it is not set yet.
				woRow.set("RESPONDEDTIME",new Long(System.currentTimeMillis()));
				woDO.updateRow(woRow);
				resTime = (Long)woRow.get("RESPONDEDTIME");
				resDueByTime = (Long)woRow.get("FR_DUETIME"); 
				// A due time of zero or less never marks the request overdue. With a due time of
				// 1000 and a responded time of 1500, IS_FR_OVERDUE becomes true.
				if((resDueByTime>0) && (resTime > resDueByTime)){
					Row wosRow = woDO.getRow("WorkOrderStates");
					wosRow.set("IS_FR_OVERDUE",Boolean.TRUE);
					woDO.updateRow(wosRow);
				}
				// Persists only inside this branch; when the responded time is already set nothing
				// is written.
				woDO= ResourcesUtil.getInstance().update(woDO);
			}
		}
	}

	/**
	 * True when at least one notification is linked to the request.
	 */
	public boolean isWODetailsAvailable(Long woID) throws Exception {
		boolean isReqDtlsAvl = false;
		int size=0;
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
		Join join1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
		sqlImpl.addJoin(join1);
		sqlImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"),woID,0));
		Column c = Column.getColumn("Notification", "NOTIFICATIONID").count();
		// The count column is aliased so the model has a named column to read.
		c.setColumnName("NOTIFICATIONTYPE");
		sqlImpl.addSelectColumn(c);
		CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
		if(model != null){
			// The aggregate without grouping yields a single row, read at row 0, column 0.
			Object obj = model.getValueAt(0, 0);
			size=((Integer)(obj)).intValue();
		}
		if(size > 0){
			isReqDtlsAvl = true;
		}
		return isReqDtlsAvl;
	}
	
	/**
	 * Accepts any object whose toString() is a number. Returns null when no id could be parsed.
	 */
	public Long getReqIDforWorkorder(Object workorderID) throws Exception{
		Long woID = null;
		Long requesterID = null;
		try{
			woID = Long.parseLong(workorderID.toString());
		}
		catch(NumberFormatException nfe){
			if( (workorderID!=null && !workorderID.toString().equals(""))){
				woID=new Long( workorderID.toString() );
			}
		}
		if(woID != null){
			SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
			sql.setCriteria(new Criteria( Column.getColumn("WorkOrder","WORKORDERID"), woID, 0 ));
			DataObject wodo=DataAccessUtil.getInstance().get(sql);
			requesterID = (Long) wodo.getFirstValue("WorkOrder", "REQUESTERID");
		}
		return requesterID;
	}
	/**
	 * @Method To get default site id from SiteDefinition table
	 *  
	 * @throws java.lang.Exception
	 */
	public Long getDefaultSiteId() throws Exception {
		// The default site is the SiteDefinition row selected by a null REGIONID; null is returned
		// when none matches.
		Long siteId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sql.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "REGIONID"), null, 0));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		DataObject siteDO = DataAccessUtil.getInstance().get(sql);
		
		if(siteDO.getFirstValue("SiteDefinition", "SITEID") != null)
		{
			siteId = (Long) siteDO.getFirstValue("SiteDefinition", "SITEID");
			return siteId;
		}
		logger.log(Level.FINE,"defaultsiteId== "+siteId);
		return siteId;
	}
	
	public ArrayList getDeletedIdsFromCache(String tableName,String columnId) throws Exception{
		String cacheName = null;
		ArrayList list = null;	
		ArrayList dependentTables = new ArrayList();
		dependentTables.add(tableName);
		// Only the impact, urgency and priority definition tables have a cache name; any other
		// table is queried on every call.
		if(tableName.equals("ImpactDefinition") || tableName.equals("ImpactDefinition")){
			cacheName = "DELETED_IMPACT_ID";	
		}else if(tableName.equals("UrgencyDefinition") || tableName.equals("UrgencyDefinition")){
			cacheName = "DELETED_URGENCY_ID";	
		}else if(tableName.equals("PriorityDefinition") || tableName.equals("PriorityDefinition")){
			cacheName = "DELETED_PRIORITY_ID";	
		}
		
		if(cacheName != null)
		{
			list = (ArrayList)CacheUtil.getFromCache(cacheName,dependentTables,false);
			if(list != null){
				return list;
			}
			list = getDeletedIds(tableName, columnId);
			
			// getDeletedIds never returns null, so an empty list is cached too and later calls
			// skip the query.
			if(list != null)
			{
				CacheUtil.addToCache(cacheName, list,dependentTables);
			}
			return list;
		}else{
			return getDeletedIds(tableName, columnId);
		}
	}
	
	/**
	 * Returns the given column's values from rows whose ISDELETED is true, or an empty list when
	 * there are none.
	 */
	public ArrayList getDeletedIds(String tableName,String columnId) throws Exception{
		ArrayList list = new ArrayList();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName,columnId));
		Criteria c1 = new Criteria(Column.getColumn(tableName,"ISDELETED"),Boolean.TRUE,0);
		sql.setCriteria(c1);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		if(!dataObject.isEmpty() && dataObject.containsTable(tableName) ){
			Iterator rows = dataObject.getRows(tableName);
			Row row = null;
			while(rows.hasNext()){
				row = (Row)rows.next();
				list.add(row.get(columnId));
			}
		}	
		return list;
	}
	
	public Hashtable getPriorityMatrix()throws Exception{
		Hashtable priorityMatrix = new Hashtable();
		try {
			DataObject pmDO = null;
			SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "IMPACTID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "URGENCYID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "PRIORITYID"));
			
			Criteria criteria = null;
			Criteria criteria1 = null;
			Criteria criteria2 = null;
			Criteria criteria3 = null;
			
			ArrayList temp = this.getDeletedIdsFromCache("PriorityDefinition","PRIORITYID");
			if(!temp.isEmpty()){
				criteria1 = new Criteria(Column.getColumn("PriorityMatrix", "PRIORITYID"),temp.toArray(),9);
				criteria = criteria1;
			}
			
			temp = this.getDeletedIdsFromCache("ImpactDefinition","IMPACTID");
			if(!temp.isEmpty()){
				criteria2 = new Criteria(Column.getColumn("PriorityMatrix", "IMPACTID"),temp.toArray(),9);
				if(criteria == null){
					criteria = criteria2;
				}else{
					criteria = criteria.and(criteria2);
				}
			}
			
			temp = this.getDeletedIdsFromCache("UrgencyDefinition","URGENCYID");
			if(!temp.isEmpty()){
				criteria3 = new Criteria(Column.getColumn("PriorityMatrix", "URGENCYID"),temp.toArray(),9);
				if(criteria == null){
					criteria = criteria3;
				}else{
					criteria = criteria.and(criteria3);
				}
			}
			
			if(criteria != null){
				sql.setCriteria(criteria);
			}
			
			// Criteria built from deleted ids above apply only when the matrix is loaded from the
			// database; a DataObject already in the "PRIORITYMATRIX" cache is used as it is.
			pmDO = (DataObject)CacheUtil.getFromCache("PRIORITYMATRIX");
			if(pmDO == null){
				ArrayList dependentTables = new ArrayList();
				dependentTables.add("PriorityMatrix");dependentTables.add("PriorityDefinition");dependentTables.add("ImpactDefinition");dependentTables.add("UrgencyDefinition");
				pmDO = DataAccessUtil.getInstance().get(sql);
				if(pmDO!=null)
				{
					CacheUtil.addToCache("PRIORITYMATRIX", pmDO, dependentTables);
				}
			}
			
			Iterator rows = pmDO.getRows("PriorityMatrix");
			Row row = null;String impactId=null;String urgencyId=null;String priorityId=null;
			
			while (rows.hasNext()){
				row = (Row)rows.next();
				impactId = ((Long)row.get("IMPACTID")).toString();
				urgencyId = ((Long)row.get("URGENCYID")).toString();
				priorityId = ((Long)row.get("PRIORITYID")).toString();
				
				// Keys join impact and urgency ids with "##", so impact 3 and urgency 2 mapping to
				// priority 5 is stored as "3##2" -> "5"; all three parts are strings.
				priorityMatrix.put(impactId+"##"+urgencyId, priorityId);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception Occured while retriving Priority From matrix",e);
		}
		return priorityMatrix;
	}
	
	public Long getPriorityFromMatrix(Long impact, Long urgency) {
		Long priorityId = null;
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "IMPACTID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "URGENCYID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "PRIORITYID"));
			
			Criteria criteria = new Criteria(Column.getColumn("PriorityMatrix", "IMPACTID"),impact,0);
			Criteria criteria1 = new Criteria(Column.getColumn("PriorityMatrix", "URGENCYID"),urgency,0);
			Criteria criteria2 = criteria.and(criteria1);
			
			sql.setCriteria(criteria2);
			DataObject pmDO = DataAccessUtil.getInstance().get(sql);
			if(pmDO.containsTable("PriorityMatrix")){
				Row row = pmDO.getRow("PriorityMatrix");
				priorityId = (Long)row.get("PRIORITYID");
				return priorityId;
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception Occured while retriving Priority From matrix",e);
		}
		
		// -1 is returned both when no matrix row matches and when the lookup throws;
		// applyPriorityMatrix tests for this value.
		priorityId = new Long("-1");
		return priorityId;
	}

	public String getTechOverridePriority() {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));

            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"PriorityMatrix",0);
            Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
                    "TechOverride", 0);
            Criteria criteria2 = criteria.and(criteria1);
            ArrayList dependentTables = new ArrayList();
            dependentTables.add("GlobalConfig");
            DataObject pmDO1 = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            // "true" is also the answer when GlobalConfig is not in the cache and when anything
            // throws.
            if (!pmDO1.containsTable("GlobalConfig")) {
                return "true";
            }
            Row row1 = pmDO1.getRow("GlobalConfig", criteria2);
            logger.log(Level.FINE,"PriorityMatrix TechOverride row :" + row1);
            if (row1  != null) {
                String dbTechOverride = (String) row1.get("PARAMVALUE");
                return dbTechOverride;
            } else {
                // When the TechOverride row is absent it is added with value "true", so the
                // default is stored once and found on later reads.
                DataObject pmDO = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("GlobalConfig");
                row.set("CATEGORY", "PriorityMatrix");
                row.set("PARAMETER", "TechOverride");
                row.set("PARAMVALUE", "true");
                pmDO.addRow(row);
                ResourcesUtil.getInstance().add(pmDO);
                return "true";
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occured while updating GlobalConfig", e);
            return "true";
        }    
    }
	
	/**
	 * The matrix is applied only when both impact and urgency are set. A matched priority is
	 * written when none is set, or when it differs and canOverRidePriorityMatrix() is false. With
	 * no match the priority is cleared unless canOverRidePriorityMatrix() is true.
	 */
	public void applyPriorityMatrix(DataObject woDO) throws Exception{
		
        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        Long priorityID = (Long)wosRow.get("PRIORITYID");
        if (wosRow.get("IMPACTID") != null && wosRow.get("URGENCYID") != null) {
            Long temp = this.getPriorityFromMatrix((Long)wosRow.get("IMPACTID"), (Long)wosRow.get("URGENCYID"));
            if (temp.intValue() != -1) {
                if (priorityID == null || (!priorityID.equals(temp) && this.canOverRidePriorityMatrix() == false)) {
                    wosRow.set("PRIORITYID", temp);
                    woDO.updateRow(wosRow);
                }
            } else if (this.canOverRidePriorityMatrix() == false) {
                wosRow.set("PRIORITYID", null);
                woDO.updateRow(wosRow);
            }
	    }
	}
	
	
	 public JSONObject getCSIModel() throws Exception {
	        ArrayList tableNames = new ArrayList();
	        tableNames.add("CategoryDefinition");
	        tableNames.add("SubCategoryDefinition");
	        tableNames.add("ItemDefinition");

	        JSONObject csiJSON = null;
	        csiJSON = (JSONObject) com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache("CSI_MODEL", tableNames, true);
	        if (csiJSON == null) {
	            // Checks the cache again under the lock so that only one caller per instance
	            // builds the model after a miss.
	            synchronized (this) {
	                csiJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("CSI_MODEL", tableNames, true);
	                if (csiJSON == null) {
	                    SelectQuery catSQL = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
	                    catSQL.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
	                    catSQL.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), Boolean.TRUE));
	                    DataObject catDO = DataAccess.get(catSQL);
	                    SelectQuery subCatSQL = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
	                    subCatSQL.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
	                    subCatSQL.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), Boolean.TRUE));
	                    DataObject sCatDO = DataAccess.get(subCatSQL);
	                    SelectQuery itemSQL = new SelectQueryImpl(Table.getTable("ItemDefinition"));
	                    itemSQL.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
	                    itemSQL.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), Boolean.TRUE));
	                    DataObject itemDO = DataAccess.get(itemSQL);
	                    csiJSON = new JSONObject();
	                    // Each level maps an id string to [name, children, isDeleted] at positions
	                    // 0, 1 and 2. Items use an empty JSONObject at position 1 so all three
	                    // levels share that shape. Deleted entries are kept and only flagged.
	                    for (Iterator catIter = catDO.getRows("CategoryDefinition"); catIter.hasNext();) {
	                        Row catRow = (Row) catIter.next();
	                        Long ckey = (Long) catRow.get("CATEGORYID");
	                        String cvalue = (String) catRow.get("CATEGORYNAME");
	                    	Boolean isCatDeleted = (Boolean) catRow.get("ISDELETED");
	                        JSONObject subCatJSON = new JSONObject();
	                        // Subcategories are picked from the one preloaded DataObject by
	                        // category id, and items below by subcategory id, so only three
	                        // queries run however many categories exist.
	                        Criteria sCatCR = new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), ckey, 0);
	                        for (Iterator sCatIter = sCatDO.getRows("SubCategoryDefinition", sCatCR); sCatIter.hasNext();) {
	                            Row sCatRow = (Row) sCatIter.next();
	                            Long scKey = (Long) sCatRow.get("SUBCATEGORYID");
	                            String scValue = (String) sCatRow.get("NAME");
	                        	Boolean isSubCatDeleted = (Boolean) sCatRow.get("ISDELETED");
	                            JSONObject itemJSON = new JSONObject();
	                            Criteria itemCR = new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), scKey, 0);
	                            for (Iterator itemIter = itemDO.getRows("ItemDefinition", itemCR); itemIter.hasNext();) {
	                                Row itemRow = (Row) itemIter.next();
	                                Long itemKey = (Long) itemRow.get("ITEMID");
	                                String itemValue = (String) itemRow.get("NAME");
	                       		Boolean isItemDeleted = (Boolean) itemRow.get("ISDELETED");
	                                ArrayList itemArray = new ArrayList();
	                                itemArray.add(itemValue);//0
	                                itemArray.add(new JSONObject());//1
	                                itemArray.add(isItemDeleted);//2
	                                itemJSON.put(itemKey.toString(), itemArray);
	                            }
	                            ArrayList subCatItemArray = new ArrayList();
	                            subCatItemArray.add(scValue);//0
	                            subCatItemArray.add(itemJSON);//1
	                            subCatItemArray.add(isSubCatDeleted);//2
	                            subCatJSON.put(scKey.toString(), subCatItemArray);
	                        }
	                        ArrayList catSubCatArray = new ArrayList();
	                        catSubCatArray.add(cvalue);//0
	                        catSubCatArray.add(subCatJSON);//1
	                        catSubCatArray.add(isCatDeleted);//2
	                        csiJSON.put(ckey.toString(), catSubCatArray);
	                    }

	                    CacheManager.getCacheRepository().addToCache("CSI_MODEL", csiJSON, tableNames);
	                }
	            }
	        }
	        return csiJSON;
	    }
	
	 public JSONObject getGroupTechModel() throws Exception {
	    	logger.log(Level.FINE,"1--->MODIFIED WOUtil.getGroupTechModel"+System.currentTimeMillis());
	        ArrayList tableNames = new ArrayList();
	        tableNames.add("HelpDeskCrew");
	        tableNames.add("Queue_Technician");
	        JSONObject grpTechJSON = null;
	        grpTechJSON = (JSONObject) com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache("GRP_TECH_MODEL", tableNames, true);
	        if (grpTechJSON == null) {
	            synchronized (this) {
	                grpTechJSON = (JSONObject) CacheUtil.getFromCache("GRP_TECH_MODEL", tableNames, true);
	                if (grpTechJSON == null) {
	                    grpTechJSON = new JSONObject();
	                    // Key "0" holds every technician id from the technician tree; every other
	                    // key is a queue id whose list holds the technician ids in that queue.
	                    grpTechJSON.put("0", ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());
	                    logger.log(Level.FINE,"2--->getGroupTechModel"+System.currentTimeMillis());
	                    
	                    DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
	                    Iterator grpIter = techGroupDO.getRows("Queue_Technician");
	                    Hashtable queueIDHash = new Hashtable();
	                    while( grpIter.hasNext() ){
	                        Row grpRow = (Row) grpIter.next();
	                        Long gkey = (Long) grpRow.get("QUEUEID");
	                        Long gvalue = (Long) grpRow.get("TECHNICIANID");
	                        // Groups technician ids by queue, creating the list on a queue's first
	                        // row.
	                        if(queueIDHash.get(gkey) != null)
	                        {
	                            ((ArrayList)queueIDHash.get(gkey)).add(gvalue);
	                        }
	                        else{
	                            ArrayList temp = new ArrayList();
	                            temp.add(gvalue);   
	                            queueIDHash.put(gkey,temp);
	                        }
	                    }
	                    logger.log(Level.FINE,"3--->getGroupTechModel"+System.currentTimeMillis());
	                    Enumeration e=queueIDHash.keys();
	                    while(e.hasMoreElements()){
	                        Object id=e.nextElement();
	                        ArrayList techArray=(ArrayList)queueIDHash.get(id);
	                        grpTechJSON.put(id.toString(),techArray);
	                    }
	                    logger.log(Level.FINE,"4--->getGroupTechModel"+System.currentTimeMillis());
	                    CacheUtil.addToCache("GRP_TECH_MODEL", grpTechJSON, tableNames);
	                }
	            }
	        }
	        return grpTechJSON;
	    }

}
