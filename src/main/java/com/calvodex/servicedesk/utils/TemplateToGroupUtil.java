/*
 * Keeps the links between request templates and technician groups (queues) as
 * TemplateToGroupMapping rows that hold a TEMPLATEID and a QUEUENAME. The links refer to a group
 * by name, not by id. Query builders feed the read methods, which turn rows into queue-id-to-name
 * maps and put them on the servlet request as the groups a template can still take and the groups
 * it already has. handleTechnicianGroups turns a submitted list of queue ids into rows to add and
 * rows to delete, and keeps the HAS_GROUP flag on RequestTemplate_List in step with whether any
 * rows remain. Because the links are by name, a queue rename must be copied into the mapping rows
 * through renameTemplateToGroupMapping.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TemplateToGroupUtil {
	
	private static java.util.logging.Logger logger  = java.util.logging.Logger.getLogger(TemplateToGroupUtil.class.getName());
	
	/**
	 * Shared instance, created on the first call to getInstance and then reused.
	 */
	private static TemplateToGroupUtil util = null; 
	
	/**
	 * Synchronized so concurrent first calls set the field only once. It takes whatever object
	 * ServiceDeskUtil returns for the key "TEMPLATE_UTIL" and falls back to a plain instance when
	 * that is null.
	 */
	public static synchronized TemplateToGroupUtil getInstance() throws Exception{
		if(util == null){
			ServiceDeskUtil.getInstance();
			util = (TemplateToGroupUtil) ServiceDeskUtil.getUtilClassInstance("TEMPLATE_UTIL",null);
			if(util == null){
				util = new TemplateToGroupUtil();
			}
		}	
		return util;
	}
	/* getting the groups list for the services request  */

	public SelectQueryImpl getGroupsListToRequestQuery() throws Exception {

		// Lists non-deleted queues, one row per QUEUENAME, sorted by name in ascending order.
		// Grouping by name means that if two live queues share a name, only the highest QUEUEID
		// for that name is returned.
		SelectQueryImpl sqiG = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		SortColumn sc = new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"),Boolean.TRUE);
 		sqiG.addSortColumn(sc);
		Column col1 = Column.getColumn("QueueDefinition", "QUEUEID");
		// The aggregate is needed because of the GROUP BY on name. Resetting the column name and
		// alias lets callers still read the value as QueueDefinition.QUEUEID.
		col1 = col1.maximum();
		col1.setColumnName("QUEUEID");
		col1.setTableAlias("QueueDefinition");
 		sqiG.addSelectColumn(col1);

		Column col2 = Column.getColumn("QueueDefinition", "QUEUENAME");
		col2 = col2.maximum();
		col2.setColumnName("QUEUENAME");
		col2.setTableAlias("QueueDefinition");
 		sqiG.addSelectColumn(col2);

		sqiG.addGroupByColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
		sqiG.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
 		return sqiG;
	}

	/**
	 * Puts on the request every live group that is not yet mapped to the given template, under the
	 * attribute name "GroupsList".
	 */
	public void setGroupsListToRequest(HttpServletRequest request,String templateId) throws Exception{
		SelectQueryImpl sqiG = getGroupsListToRequestQuery();
		DataObject gDO = DataAccessUtil.getInstance().get(sqiG);
		logger.log(Level.FINE," tgDO  >>> {0}",gDO);
		Iterator it1 = gDO.getRows("QueueDefinition");
		TreeMap hash = new TreeMap(new CompareImpl());
		TreeMap selectedHash = new TreeMap();
		// A null or blank id skips the lookup, so every group is offered. A non-numeric id throws
		// inside the try, is logged, and also leaves selectedHash empty.
		if (templateId != null && !(templateId.trim().equals(""))){
			try {   
			    	selectedHash = getSelectedGroupsList(Long.valueOf(Long.parseLong(templateId)));
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception in setGroupsListToRequest",e);
			}
		}     
		while (it1.hasNext()) {
			Row row = (Row) it1.next();
			String gId = ((Long) row.get("QUEUEID")).toString();
			String gName = (String) row.get("QUEUENAME");
 			// The match is by name, not id, because the mapping table stores names. So a queue
 			// whose name is already mapped is left out even if its id differs.
 			if(!selectedHash.containsValue(gName)){
				hash.put(gId,gName);
			}
		}
		logger.log(Level.FINE,"Associated Groups >>>> {0}",selectedHash);
		logger.log(Level.FINE,"Available Groups >>>>> {0}",hash);
		// When every group is already mapped, nothing is passed on, and "GroupsList" is not set by
		// this method.
		if(hash.size()>0){
		HdServiceDeskUtil.getAsArrayListTM(hash,request,"GroupsList");      
		}
  	}

	/* getting the selected groups for the service requests */

	public void setSelectedGroupsListToRequest(HttpServletRequest request,Long templateId) throws Exception{
		// Same shape as the list above, but these are the groups already mapped to the template,
		// passed on as "SelectedGroupsList" only when there is at least one.
		TreeMap hash = getSelectedGroupsList(templateId);
        logger.log(Level.INFO," hash {0}",hash);
         if(hash.size()>0){
            HdServiceDeskUtil.getAsArrayListTM(hash,request,"SelectedGroupsList");
         }
	}

	/**
	 * Although the join is a LEFT_JOIN on QUEUENAME, the criterion TEMPLATEID = templateId
	 * discards queue rows with no mapping. The result therefore holds only the live queues mapped
	 * to this template. Every column is wrapped in MAX because rows are grouped by queue name. For
	 * example, if template 5 is mapped to "Network" and two live queues named "Network" have ids 3
	 * and 7, one row comes back with QUEUEID 7.
	 */
	public SelectQueryImpl getSelectGroupQuery(Long templateId) throws Exception {
		String tableName = "TemplateToGroupMapping";
		String columnName = "TEMPLATEID";
		SelectQueryImpl sqiG = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		
		Join gJoin = new Join("QueueDefinition", tableName, new String[] { "QUEUENAME" }, new String[] { "QUEUENAME" }, Join.LEFT_JOIN);
		sqiG.addJoin(gJoin);
		Column col1 = Column.getColumn("QueueDefinition", "QUEUEID");
		col1 = col1.maximum();
		col1.setColumnName("QUEUEID");
		col1.setTableAlias("QueueDefinition");
 		sqiG.addSelectColumn(col1);

		Column col2 = Column.getColumn("QueueDefinition", "QUEUENAME");
		col2 = col2.maximum();
		col2.setColumnName("QUEUENAME");
		col2.setTableAlias("QueueDefinition");
 		sqiG.addSelectColumn(col2);

		Column col3 = Column.getColumn("TemplateToGroupMapping", "MAPPINGID");
		col3 = col3.maximum();
		col3.setColumnName("MAPPINGID");
		col3.setTableAlias("TemplateToGroupMapping");
 		sqiG.addSelectColumn(col3);

		Column col4 = Column.getColumn("TemplateToGroupMapping", "QUEUENAME");
		col4 = col4.maximum();
		col4.setColumnName("QUEUENAME");
		col4.setTableAlias("TemplateToGroupMapping");
 		sqiG.addSelectColumn(col4);

		Column col5 = Column.getColumn("TemplateToGroupMapping", "TEMPLATEID");
		col5 = col5.maximum();
		col5.setColumnName("TEMPLATEID");
		col5.setTableAlias("TemplateToGroupMapping");
 		sqiG.addSelectColumn(col5);

		SortColumn sc = new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"),Boolean.TRUE);
 		sqiG.addSortColumn(sc);

		Criteria criteria = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), templateId, QueryConstants.EQUAL));
		sqiG.setCriteria(criteria);
		sqiG.addGroupByColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
 		return sqiG;
	}

	/**
	 * The array argument is ignored; this overload simply calls the single-argument version.
	 */
	public TreeMap getSelectedGroupsList(Long templateId,String [] temp) throws Exception {
 		return getSelectedGroupsList(templateId);
	}

	public TreeMap getSelectedGroupsList(Long templateId) throws Exception {
 		SelectQueryImpl sqiG = getSelectGroupQuery(templateId);
		DataObject gDO = DataAccessUtil.getInstance().get(sqiG);
		logger.log(Level.FINE," gDO {0}",gDO);
		return getGFromDO(gDO);
	}

	/**
	 * Reads QUEUEID and QUEUENAME from each QueueDefinition row into a map from id string to name,
	 * ordered by CompareImpl. If the object has no rows, the map is empty, never null.
	 */
	public TreeMap getGFromDO(DataObject gDO) throws Exception{
		TreeMap hash = null;
		Iterator it1 = gDO.getRows("QueueDefinition");
		hash = new TreeMap(new CompareImpl());
		while (it1.hasNext()) {
			Row row = (Row) it1.next();
			String gId = ((Long) row.get("QUEUEID")).toString();
			String gName = (String) row.get("QUEUENAME");
			hash.put(gId,gName);
		}
		return hash;
	}

	/**
	 * Takes TEMPLATEID from the RequestTemplate_List row of the given object.
	 */
	public Long getRequestTemplateId(DataObject rtDO) throws Exception{
		String tableName = "RequestTemplate_List";
		String columnName = "TEMPLATEID";
		Row rtlist = rtDO.getRow(tableName);
		Long templateId = (Long) rtlist.get(columnName);
        return templateId;
	}

	public void handleTechnicianGroups(DataObject rtDO, String [] technicianGroups,String mode) throws Exception{
		handleTechnicianGroups(rtDO, technicianGroups,null,mode);
	}

	/**
	 * technicianGroups holds queue ids as strings, which addTechnicianGroups and
	 * removeTechnicianGroups resolve to names. "add" inserts every selected id. "edit" compares
	 * the selection with the old ids: old {3,7} and new {7,9} give toDelete {3} and toAdd {9}. A
	 * mode other than "add" or "edit" does nothing.
	 */
	public void handleTechnicianGroups(DataObject rtDO, String [] technicianGroups,Set oldTechnicianGroups,String mode) throws Exception{
			Long templateId = getRequestTemplateId(rtDO);
			Set selectedTechnicianGroups = null;

			logger.log(Level.INFO,"INSIDE handleTechnicianGroups ");
			if(technicianGroups != null && technicianGroups.length > 0){
				selectedTechnicianGroups = new HashSet(10);

				for(int i =0 ; i < technicianGroups.length; i++) {
					selectedTechnicianGroups.add(technicianGroups[i]);
					logger.log(Level.INFO,"selected Tech Grop {0}",technicianGroups[i]);
				}

				logger.log(Level.INFO,"handleTechnicianGroups >> selected technicianGroups are {0}",selectedTechnicianGroups);


				if("add".equals(mode)){
					addTechnicianGroups(selectedTechnicianGroups,templateId);	
				}
				else if("edit".equals(mode)){
					// When the caller gives no old set, the ids currently mapped are read from the
					// database. A caller-given set must hold the same id strings, or removeAll
					// will not match them.
					if(oldTechnicianGroups == null){
						oldTechnicianGroups = new HashSet(getSelectedGroupsList(templateId).keySet());
					}

					Set toDelete = new HashSet(oldTechnicianGroups);
					toDelete.removeAll(selectedTechnicianGroups);


					Set toAdd = new HashSet(selectedTechnicianGroups);
					toAdd.removeAll(oldTechnicianGroups);

					if(toAdd.size() > 0){
						logger.log(Level.FINE,"handleTechnicianGroups >> technicianGroups to be added {0}",toAdd);
						addTechnicianGroups(toAdd,templateId);	
					}
					if(toDelete.size() > 0){
						logger.log(Level.FINE,"handleTechnicianGroups >> technicianGroups to be removed {0}",toDelete);
						// A failed removal is printed and rethrown, so the HAS_GROUP check below
						// does not run.
						try
						{
							removeTechnicianGroups(toDelete,templateId);
						}
						catch(Exception e)
						{
							e.printStackTrace();
							throw e;
						}
						// Reads the mapping back after the delete and clears HAS_GROUP only when
						// no rows are left for the template. If toAdd was non-empty,
						// addTechnicianGroups has already set the flag to true.
						if (getSelectedGroupsList(templateId).size() == 0)
						{
							logger.log(Level.FINE,"To update the requesttemplatelist only if there is no entry in the templatetogroupmapping table for the given templateid");
							updateRequestTemplateForGroupMapping(templateId,false);     
						}
					}

				}

			}
			else if("edit".equals(mode)){
				// In edit mode, an empty or null selection deletes every mapping for the template.
				// In add mode, the same input writes nothing.
				logger.log(Level.FINE,"removing all technicianGroups for service {0}",templateId);
				removeTechnicianGroups(null,templateId);

				if (getSelectedGroupsList(templateId).size() == 0)
				{
					logger.log(Level.FINE,"Update the requesttemplatelist only if there is no entry in the templatetogroupmapping table for the given templateid");
					updateRequestTemplateForGroupMapping(templateId,false);     
				}
			}


	}

	/**
	 * Each key is parsed as a Long and looked up in the queue table to find the name that is
	 * stored. All rows are collected first and written in a single add call, so a non-numeric key
	 * throws before anything is written.
	 */
	public void addTechnicianGroups(Collection technicianGroups,Long templateId) throws Exception{
		    logger.log(Level.INFO,"Inside addTechnicianGroups for {0}",technicianGroups);

			String tableName = "RequestTemplate_List";
			String gtableName = "TemplateToGroupMapping";
			String gcolumnName = "TEMPLATEID";
			String queueColumnName = "QUEUENAME";

			Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
			logger.log(Level.FINE,"groupHash {0}",groupHash);

			DataObject gDO = DataAccessUtil.getInstance().constructDataObject();

			String queueName = "";

 			if (technicianGroups != null){
				Iterator itrr = technicianGroups.iterator();
				String key = "";
				while (itrr.hasNext()) {
					key = (String) itrr.next();
  					queueName = (String) groupHash.get(new Long(key));
					Row gRow = new Row(gtableName);
					gRow.set(gcolumnName, templateId);
					gRow.set(queueColumnName, queueName);
					gDO.addRow(gRow);
  				}
				ResourcesUtil.getInstance().add(gDO);
 			}
			// This runs even when the collection is null, so HAS_GROUP becomes true in that case
			// as well.
			updateRequestTemplateForGroupMapping(templateId,true);

	}

	/**
	 * Deletes mapping rows for the template, limited to the named groups when a collection is
	 * given, or all of them when it is null.
	 */
	public void removeTechnicianGroups(Collection technicianGroups,Long templateId) throws Exception{

			String gtableName = "TemplateToGroupMapping";
			String gcolumnName = "TEMPLATEID";
			String queueColumnName = "QUEUENAME";

		// A null template id returns without touching the database.
		if(templateId == null){ //No Need for further processing if templateID is null
			logger.log(Level.INFO,"templateID is null. returning from removeTechnicianGroups.");
			return;
	    }

			Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
			logger.log(Level.INFO,"groupHash {0}",groupHash);


			Criteria delCrit = null;
	    // Ids are translated to names through getAllQueues. An id with no name, or an empty name,
	    // is skipped, so it plays no part in the IN list.
	    if(technicianGroups != null){ //getting criteria for deleting technicianGroups
			List<String> gToRemove = new ArrayList<String>(10);

			String queueName = "";
			Iterator itrr = technicianGroups.iterator();
			String key = "";
			while (itrr.hasNext()) {
				key = (String) itrr.next();
				queueName = (String) groupHash.get(new Long(key));
				if(!"".equals(queueName) && queueName != null){
					gToRemove.add(queueName);
			    }
			}
			delCrit = new Criteria(Column.getColumn(gtableName, gcolumnName), templateId, QueryConstants.EQUAL);
			// The IN on queue names is combined with the template id, so rows of other templates
			// that use the same group name are kept.
			delCrit = delCrit.and( new Criteria(Column.getColumn(gtableName,queueColumnName),gToRemove.toArray(new String[0]) , QueryConstants.IN));
		}else{//delete all technician groups for the template ID
			delCrit = new Criteria(Column.getColumn(gtableName, gcolumnName), templateId, QueryConstants.EQUAL);
		}
		 ResourcesUtil.getInstance().delete(delCrit);		
	}

	/**
	 * Sets HAS_GROUP on the RequestTemplate_List row or rows whose TEMPLATEID matches. It does not
	 * check the mapping table itself.
	 */
	public void updateRequestTemplateForGroupMapping(Long templateId,boolean hasGroup) throws Exception{
		UpdateQueryImpl uql = new UpdateQueryImpl("RequestTemplate_List");
		Criteria ucrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
		uql.setCriteria(ucrit);
		uql.setUpdateColumn("HAS_GROUP", hasGroup);
		ResourcesUtil.getInstance().update(uql);
	}

	/**
	 * Returns null for a user of type "Requester". Otherwise it returns the logged-in technician's
	 * distinct queue names, read from an LRU cache keyed by user id and filled on a cache miss.
	 */
	public ArrayList<String> getTechnicianGroupsForLoggedInUser(){
		Long techId = null;
		ArrayList<String> techIdToDistinctQueueName = null;
		
		String userType;
		try {
			userType = HdServiceDeskUtil.getInstance().getUserType();
			if("Requester".equals(userType)) {
				return null;
			}
			techId = HdServiceDeskUtil.getInstance().getUserId();
		} catch (Exception e1) {
			logger.log(java.util.logging.Level.SEVERE, "Unable to get user permission", e1);
		}
		
		try{
			// These table names are stored with the cache entry when it is added through
			// addToLRUCache.
			List tableNames = new ArrayList();
		     	tableNames.add("SDUser");
		     	tableNames.add("AaaUser");
			tableNames.add("Queue_Technician");
			tableNames.add("QueueDefinition");
			techIdToDistinctQueueName = (ArrayList)CacheUtil.getFromLRUCache("TECHID_DISTINCT_QUEUENAME",techId);
			if(techIdToDistinctQueueName == null){
				techIdToDistinctQueueName = new ArrayList();
				DataObject queueTechDO = ServiceDeskUtil.getInstance().getTechnicianQueueDO(techId);
				if(!queueTechDO.isEmpty()){
					Iterator iter = queueTechDO.get("QueueDefinition", "QUEUENAME");
					while(iter.hasNext()){
						String queueName = (String) iter.next();
						// Names are de-duplicated by hand because the same queue name can appear
						// in more than one row.
						if(!techIdToDistinctQueueName.contains(queueName)){
							techIdToDistinctQueueName.add(queueName);
						}
					}
				}
				CacheUtil.addToLRUCache("TECHID_DISTINCT_QUEUENAME",techId,techIdToDistinctQueueName, tableNames);
			}
		}
		catch(Exception techQueueEx){
			logger.log(Level.SEVERE,"Exception while getting the QueueNames for loggedin technician {0}",new Object[]{techQueueEx.getMessage()});
			techQueueEx.printStackTrace();
			// After a failure, the caller gets an empty list, or whatever had been gathered, and
			// nothing is cached.
			if(techIdToDistinctQueueName == null){
				techIdToDistinctQueueName = new ArrayList<String>();
			}
		}
		logger.log(Level.FINE,"Distinct Technicians Queue for logged in technician {0}",techIdToDistinctQueueName);
		// Returns a shallow copy so that a caller changing the list does not change the cached
		// one.
		return (ArrayList<String>)techIdToDistinctQueueName.clone();
	}
	/**
	 * The old name comes from the first QueueDefinition row of the state before the save.
	 */
	public void renameTemplateToGroupMapping(QueueDefForm form, DataObject queueDO_before) throws Exception{
		String oldQueueName = null;
		if(queueDO_before != null){
		 	oldQueueName = queueDO_before.getFirstValue("QueueDefinition", "QUEUENAME").toString();
		}
		String newQueueName = form.getQueueName();
			// The update runs only when a before-state exists, the build is not an asset build,
			// and the names differ ignoring case. A case-only rename such as "network" to
			// "Network" leaves the mapping rows as they are.
			if(!ServiceDeskUtil.getInstance().isAssetBuild() && queueDO_before != null && !newQueueName.equalsIgnoreCase(oldQueueName)){
				UpdateQueryImpl templateToGroupUQ = new UpdateQueryImpl("TemplateToGroupMapping");
				Criteria oldQueueNameCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), oldQueueName, QueryConstants.EQUAL);
				templateToGroupUQ.setCriteria(oldQueueNameCriteria);
				templateToGroupUQ.setUpdateColumn("QUEUENAME", newQueueName);
				ResourcesUtil.getInstance().update(templateToGroupUQ);
				logger.log(Level.FINE,"renameTemplateToGroupMapping ends - templateToGroupUQ:"+templateToGroupUQ);
			} 
	}

	/**
	 * A group renamed through the API (its new name, then its old one): the mapping rows that use the old
	 * name take the new one, as the form's rename does.
	 */
	public void renameTemplateToGroupMapping(String newQueueName, String oldQueueName) throws Exception {
		// The new name must not be null, because equalsIgnoreCase is called on it. As with the
		// form version, a case-only change updates nothing.
		if (!ServiceDeskUtil.getInstance().isAssetBuild() && oldQueueName != null && !newQueueName.equalsIgnoreCase(oldQueueName)) {
			UpdateQueryImpl templateToGroupUQ = new UpdateQueryImpl("TemplateToGroupMapping");
			templateToGroupUQ.setCriteria(new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), oldQueueName, QueryConstants.EQUAL));
			templateToGroupUQ.setUpdateColumn("QUEUENAME", newQueueName);
			ResourcesUtil.getInstance().update(templateToGroupUQ);
		}
	}

	/**
	 * Every non-deleted group, queue id (as a String) to queue name.
	 */
	public TreeMap getGroupsTreeMap() throws Exception {
		// Uses the same grouped query as the available-groups list, so each name maps from its
		// highest QUEUEID.
		return getGFromDO(DataAccessUtil.getInstance().get(getGroupsListToRequestQuery()));
	}
}
