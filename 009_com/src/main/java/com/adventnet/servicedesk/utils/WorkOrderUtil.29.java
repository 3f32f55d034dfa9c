package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	/**
	 * Maps each parent id to the number of child work orders whose LINKEDWORKORDERID points to it.
	 * Children listed in woIdList are left out, and the base request criteria also apply. Example:
	 * parent 10 has children 11, 12 and 13, and woIdList is {11}, so the result is {10=2}.
	 */
	public HashMap getChildRequestCount(Long[] parentIdArr, Long[] woIdList) throws Exception {
		SelectQuery sqlImpl = getBaseSelectQueryForRequest();

		HashMap hm = new HashMap();
		Criteria c = sqlImpl.getCriteria();
		// 8 = IN
		Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentIdArr, 8);
		// The exclusion is added only for a non-empty list. A null or empty woIdList counts every
		// child.
		if(woIdList != null && woIdList.length > 0)
		{
			// 9 = NOT IN
			Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdList, 9);
			c1 = c1.and(c2);
		}
		if(c != null)
		{
			c1 = c1.and(c);
		}
		// This replaces the base criteria, which is why they were ANDed in above.
		sqlImpl.setCriteria(c1);
		Column col1 = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID");
		sqlImpl.addSelectColumn(col1);
		Column col2 = Column.getColumn("WorkOrderStates", "WORKORDERID").count();
		col2.setColumnName("Count");
		sqlImpl.addSelectColumn(col2);

		// Grouping by the parent column gives one row per parent. Column 0 is the parent id and
		// column 1 is the count, in the order the columns were added.
		List list = new ArrayList(1);
		list.add(col1);
		GroupByClause gbc = new GroupByClause(list);

		sqlImpl.setGroupByClause(gbc);
		
		CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
		logger.log(Level.FINE,"CV Table for getting the child request count for parent : {0}",model);
		if(model != null)
		{
			int count = model.getRowCount();
			if(count > 0)
			{
				for(int i=0;i<count;i++)
				{
					Long tempId = (Long)model.getValueAt(i,0);
					Integer total = (Integer)model.getValueAt(i, 1);
					// Null or zero counts are skipped, so only parents with at least one child
					// appear.
					if(total != null && total > 0)
					{
						hm.put(tempId, total);
					}
				}
			}
		}
		return hm;
    }
		
	/**
	 * Returns the distinct parent ids linked from the given work orders. It returns null, not an
	 * empty array, when none are found, so callers must check for null. Example: 5 and 6 both link
	 * to 2 and 7 has no link, so {5,6,7} gives {2}.
	 */
	public Long[] getParentRequests(Long[] woIdList) throws Exception {
		Long[] parentIdArr = null;
		SelectQuery sqlImpl = getBaseSelectQueryForRequest();

		Criteria c = sqlImpl.getCriteria();
		Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdList, 8);
		// 1 = NOT EQUAL, i.e. linked work order is not null
		Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), null, 1);
		c1 = c1.and(c2);
		if(c != null)
		{
			c1 = c1.and(c);
		}
		sqlImpl.setCriteria(c1);
		Column col = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID").distinct();
		// The alias keeps the distinct column under its plain name.
		col.setColumnName("LINKEDWORKORDERID");
		sqlImpl.addSelectColumn(col);
		CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
		logger.log(Level.FINE,"CV Table for getting the parent request list : {0}",model);
		if(model != null)
		{
			int count = model.getRowCount();
			if(count > 0)
			{
				parentIdArr = new Long[count];
				for(int i=0;i<count;i++)
				{
					parentIdArr[i] = (Long)model.getValueAt(i,0);
			}
		}
	}
	return parentIdArr;
	}

	/**
	 * Returns exactly the close-confirmation flag.
	 */
	public Boolean isCloseCommentsMandatory() throws Exception {
	Boolean saveCommentsOnClose = isCloseConfirmationEnabled();
	
             return saveCommentsOnClose;
    }

    
    /**
     * Sets RESPONDEDTIME to the current time only while it is not positive. A time already
     * recorded is kept on later calls.
     */
    public void updateWOResponseTime( Long woID ) throws Exception
    {
        logger.log( Level.FINE," Inside WorkOrderUtil >> updateWOResponseTime ");
     SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
	
     String joinCol21[] = { "WORKORDERID" };
     String joinCol22[] = { "WORKORDERID" };
     Join join2 = new Join( "WorkOrder", "WorkOrderStates", joinCol21, joinCol22, 2 );
     sql.addJoin (join2);
     sql.addSelectColumn( Column.getColumn("WorkOrder", "*"));
     sql.addSelectColumn( Column.getColumn("WorkOrderStates", "*"));
     sql.setCriteria(new Criteria( Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
     DataObject woDO = DataAccessUtil.getInstance().get(sql);
     logger.log( Level.FINE,"woDO--->"+woDO);
     if( woDO.containsTable("WorkOrder"))
        {
  
    Row woRow= woDO.getRow("WorkOrder");
    Long resTime = (Long)woRow.get("RESPONDEDTIME");
    boolean isCatalogTemplate =((Boolean)woRow.get("IS_CATALOG_TEMPLATE")).booleanValue();
    if ( resTime <= 0 )
         {
           woRow.set("RESPONDEDTIME",new Long(System.currentTimeMillis()));    
           woDO.updateRow(woRow);
           // The change is written through ResourcesUtil, so it is not left only in the in-memory
           // DataObject.
           woDO = ResourcesUtil.getInstance().update( woDO );
        }
    
    }
    }

	/**
	 * True when at least one Notification is linked to the work order through Notify_WorkOrder.
	 */
	public boolean isWODetailsAvailable(Long woID) throws Exception 
	{
		boolean isReqDtlsAvl = false;
		int size = 0;
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));	
		Join join1 = new Join("Notification","Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
		sqlImpl.addJoin(join1);
		sqlImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woID,0));
		Column c = Column.getColumn("Notification", "NOTIFICATIONID").count();
		c.setColumnName("NOTIFICATIONTYPE");
		sqlImpl.addSelectColumn(c);		
		CVTableModelImpl  model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
		
		if(model != null)
		{
			// The count has no grouping, so the single result row holds the total at (0,0).
			Object obj = model.getValueAt(0,0);
			size = (Integer)obj;			
		}
		if(size>0)
			isReqDtlsAvl = true;
		return isReqDtlsAvl;
	}

	/**
	 * The id may be any object whose string form is a long. The requester id is read from the
	 * first matching WorkOrder row.
	 */
	public Long getReqIDforWorkorder(Object workorderID) throws Exception {
		Long woID = null;
		Long requesterID = null;
		try {
			woID = Long.parseLong(workorderID.toString());
		} catch (NumberFormatException nfe){
			if(workorderID != null && !workorderID.toString().equals(""))
				woID = new Long(workorderID.toString());
		}
		if (woID != null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
			sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID,0));
			DataObject wodo = DataAccessUtil.getInstance().get(sql);
			requesterID = (Long) wodo.getFirstValue("WorkOrder", "REQUESTERID");
		}
		return requesterID;

	}
	
	/**
	 * The default site is the SiteDefinition row with a null REGIONID. If several match, the first
	 * one's SITEID is used. The result is null when none match.
	 */
	public Long getDefaultSiteId() throws Exception {
		
		Long siteId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sql.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "REGIONID"),null, 0));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		DataObject siteDO = DataAccessUtil.getInstance().get(sql);
		if(siteDO.getFirstValue("SiteDefinition", "SITEID") != null){
			siteId = (Long)siteDO.getFirstValue("SiteDefinition", "SITEID");
			return siteId;	
		}
		logger.log(Level.FINE, "defaultsiteId== "+siteId);
		return siteId;		
	}
    
    
  
   /**
    * Only impact, urgency and priority definitions are cached, each under its own key with the
    * table itself as the dependency. Any other table is queried on every call.
    */
   public ArrayList getDeletedIdsFromCache(String tableName,String columnId) throws Exception{
		
		String cacheName = null;
		ArrayList list = null;
		ArrayList dependentTables = new ArrayList();	
		dependentTables.add(tableName);		
		if(tableName.equals("ImpactDefinition") || tableName.equals("ImpactDefinition")){
			cacheName = "DELETED_IMPACT_ID";
		}else if(tableName.equals("UrgencyDefinition") || tableName.equals("UrgencyDefinition")){
			cacheName = "DELETED_URGENCY_ID";
		}else if(tableName.equals("PriorityDefinition") || tableName.equals("PriorityDefinition")){
			cacheName = "DELETED_PRIORITY_ID";
		}
		if(cacheName != null){
			list = (ArrayList)CacheUtil.getFromCache(cacheName,dependentTables,false);
			if(list != null){
				return list;
			}
			list = getDeletedIds(tableName, columnId);
			// A null result is not cached, so the next call queries again.
			if(list != null){
				CacheUtil.addToCache(cacheName, list, dependentTables);
			}
			return list;
		}
		return getDeletedIds(tableName, columnId);				 		
	}
		
	/**
	 * Returns the columnId values of rows flagged ISDELETED. The list is empty, never null, when
	 * there are none.
	 */
	public ArrayList getDeletedIds(String tableName,String columnId) throws Exception {		
		ArrayList list = new ArrayList();		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName,columnId));
		Criteria c1= new Criteria(Column.getColumn(tableName,"ISDELETED"), Boolean.TRUE, 0);		
		sql.setCriteria(c1);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);		
		if (!dataObject.isEmpty()) {
			if(dataObject.containsTable(tableName)){
				Iterator rows = dataObject.getRows(tableName);
				Row row = null;
				while (rows.hasNext()) {
					row = (Row) rows.next();
					list.add(row.get(columnId));
				}
			}
		}
		return list;
	}
	
    /**
     * Builds keys of the form "impactId##urgencyId" that map to a priorityId, all as strings.
     * Example: impact 2, urgency 3 and priority 4 give "2##3" -> "4". Any exception is logged, and
     * the map built so far is returned, so the map may be empty or partial.
     */
    public Hashtable getPriorityMatrix() throws Exception {               
		Hashtable priorityMatrix = new Hashtable();		
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix","IMPACTID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix","URGENCYID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix","PRIORITYID"));    
			Criteria criteria = null;
			Criteria criteria1 = null;
			Criteria criteria2 = null;
			Criteria criteria3 = null;
			ArrayList temp = getDeletedIdsFromCache("PriorityDefinition","PRIORITYID"); 
			// Each NOT IN filter is added only when there are deleted ids for it, so rows that use
			// a deleted priority, impact or urgency are excluded. The filters present are ANDed
			// together.
			if(!temp.isEmpty()){												
				criteria1 = new Criteria(Column.getColumn("PriorityMatrix", "PRIORITYID"), temp.toArray(), 9);
				criteria = criteria1;
			}						
			temp = getDeletedIdsFromCache("ImpactDefinition","IMPACTID");
			if(!temp.isEmpty()){							
				criteria2 = new Criteria(Column.getColumn("PriorityMatrix", "IMPACTID"), temp.toArray(), 9);
				if(criteria == null){
					criteria = criteria2;
				}
				else{
					criteria = criteria.and(criteria2);										
				}
			}				
			temp = getDeletedIdsFromCache("UrgencyDefinition","URGENCYID");			
			if(!temp.isEmpty()){					
				criteria3 = new Criteria(Column.getColumn("PriorityMatrix", "URGENCYID"), temp.toArray(), 9);
				if(criteria == null){
					criteria = criteria3;
				}
				else{
							
					criteria = criteria.and(criteria3);										
				}                        	
			}			
			if(criteria !=null){
				sql.setCriteria(criteria);
			}            
			// The matrix DataObject is cached under PRIORITYMATRIX, with the matrix and the three
			// definition tables registered as its dependent tables.
			DataObject pmDO = (DataObject)CacheUtil.getFromCache("PRIORITYMATRIX");		                
			if(pmDO == null){                    
				ArrayList dependentTables = new ArrayList();            
				dependentTables.add("PriorityMatrix");
				dependentTables.add("PriorityDefinition");
				dependentTables.add("ImpactDefinition");
				dependentTables.add("UrgencyDefinition");                                
				pmDO = DataAccessUtil.getInstance().get(sql);            
				if(pmDO != null){
					CacheUtil.addToCache("PRIORITYMATRIX",pmDO,dependentTables);
				}
			}
			Iterator rows = pmDO.getRows("PriorityMatrix");
			Row row = null;
			String impactId = null;
			String urgencyId = null;
			String priorityId = null;
			while(rows.hasNext()){
				row = (Row) rows.next();
				impactId = ((Long)row.get("IMPACTID")).toString();
				urgencyId = ((Long)row.get("URGENCYID")).toString();
				priorityId =((Long)row.get("PRIORITYID")).toString();     		
				priorityMatrix.put(impactId+"##"+urgencyId, priorityId);
			}                
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception Occured while retriving Priority From matrix",e);            
		}
		return priorityMatrix;
	}
	    
	/**
	 * Returns the PRIORITYID for the exact impact and urgency pair. It returns -1 when no row
	 * matches or the lookup fails, and applyPriorityMatrix relies on that value.
	 */
	public Long getPriorityFromMatrix(Long impact,Long urgency) {
		Long priorityId  = null;
		try{			
			SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix","IMPACTID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix","URGENCYID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix","PRIORITYID"));			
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
        	}catch(Exception e){
			logger.log(Level.SEVERE,"Exception Occured while retriving Priority From matrix",e);
        }
		priorityId = new Long("-1");
        return priorityId;
    }
	
	/**
	 * Reads PriorityMatrix/TechOverride from the cached GlobalConfig. When that row is absent, it
	 * inserts it with the value "true". In every path that has no stored value, including errors,
	 * it returns "true".
	 */
	public String getTechOverridePriority() {
        try{
           SelectQuery  sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
           sql.addSelectColumn(Column.getColumn("GlobalConfig","*"));
           Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"PriorityMatrix",0);
           Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"TechOverride",0);
           criteria = criteria.and(criteria1);
           ArrayList dependentTables = new ArrayList();

            dependentTables.add("GlobalConfig");               
            DataObject pmDO1 = ServiceDeskUtil.getInstance().getGlobalConfigCache();               
        	if(!pmDO1.containsTable("GlobalConfig"))
        	{
        		return "true";
        	}
      // The criteria are applied to the cached DataObject, so this lookup makes no database query.
      Row row1 = pmDO1.getRow("GlobalConfig",criteria);
            logger.log(Level.FINE,"PriorityMatrix TechOverride row :"+row1);
            if ( row1 != null ) 
            {
                String dbTechOverride = (String) row1.get("PARAMVALUE");
                return dbTechOverride;
            }else{
                DataObject pmDO = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("GlobalConfig");
                row.set("CATEGORY","PriorityMatrix");
                row.set("PARAMETER","TechOverride");
                row.set("PARAMVALUE","true");
                pmDO.addRow(row);                   
                ResourcesUtil.getInstance().add(pmDO);
                return "true";
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception occured while updating GlobalConfig",e);            
        }       
        return "true";

    }
	
	
	/**
	 * Changes only woDO and never saves it, so the caller must persist the row. woDO must hold a
	 * WorkOrderStates row. If impact or urgency is unset, the priority is left as it is.
	 */
	public void applyPriorityMatrix(DataObject woDO) throws Exception {
  		Row wosRow = woDO.getFirstRow("WorkOrderStates");
         Long priorityID = (Long)wosRow.get("PRIORITYID");
         if(wosRow.get("IMPACTID") != null && wosRow.get("URGENCYID") != null){
             	Long temp =getPriorityFromMatrix((Long)wosRow.get("IMPACTID"),(Long)wosRow.get("URGENCYID"));				
             	if(temp.intValue() != -1){        		
            		// An unset priority always takes the matrix value. A different priority is
            		// replaced only when technicians may not override the matrix.
            		if(priorityID == null || (!priorityID.equals(temp) && !canOverRidePriorityMatrix()))
            		{
              			wosRow.set("PRIORITYID", temp);
               			woDO.updateRow(wosRow);
            		}				
            	}else if(!canOverRidePriorityMatrix()){            
                		wosRow.set("PRIORITYID", null);
                		woDO.updateRow(wosRow);
            	}		
		}
        }	
    
}
