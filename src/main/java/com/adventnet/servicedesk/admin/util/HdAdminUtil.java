/*
 * Singleton helper for the admin lookup tables: stages, services, impact, urgency, request types,
 * leave types, modes, levels, closure codes and worklog types. getConfModelDetails maps each
 * forwardTo key to five strings: table, id column, name column, description column and a
 * resource-bundle key for the display name. The add, edit and bulk-delete methods look up that
 * array first and build every row, query and criteria from it, so an unknown key fails with a
 * NullPointerException before any database work. Writes go through the ResourcesUtil held in rUtil
 * and are followed by a system log entry. Further helpers move requests between categories, read a
 * service name, put a list-view model on the request and point template statuses at Open.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HdAdminUtil extends AdminUtil{

	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still build only
	 * one instance.
	 */
	private static HdAdminUtil util = null;
	private static Logger logger = Logger.getLogger(HdAdminUtil.class.getName());
	/**
	 * If the constructor throws, util stays null and the next call tries again.
	 */
	public static synchronized HdAdminUtil getInstance()throws Exception {
		if (util == null) {
			util = new HdAdminUtil();
		}
		return util;
	}
	/**
	 * Every add, update and delete in this class except updateDefaultStatusForDeletedStatus goes
	 * through this object.
	 */
	private ResourcesUtil rUtil=null;

    private HdAdminUtil() throws Exception{
		rUtil = ResourcesUtil.getInstance();
	}

    /**
     * Missing NAME or DESCRIPTION parameters arrive as null and are stored as such.
     */
    public DataObject addAdminConfiguration(String forwardTo, HttpServletRequest request)throws Exception
    {
    	String name = request.getParameter("NAME");
    	String description = request.getParameter("DESCRIPTION");
    	return addAdminConfiguration(forwardTo,name,description);
    }

    /**
     * The new row gets only the name and description columns; the id column is left for the add
     * call to fill. For example, forwardTo "mode" gives a ModeDefinition row with MODENAME and
     * MODEDESCRIPTION set.
     */
    public DataObject addAdminConfiguration(String forwardTo,String name,String description)throws Exception
	{
		DataObject confDO = rUtil.constructDataObject();
		HashMap details = this.getConfModelDetails();
		String[] detailsArray = (String[]) details.get(forwardTo);
		String tableName = detailsArray[0];
		Row confRow = new Row(tableName);
		confRow.set(detailsArray[2], name);
		confRow.set(detailsArray[3], description);
		confDO.addRow(confRow);
		// confDO is replaced by the object rUtil.add returns, and that is what the caller
		// receives.
		confDO = rUtil.add(confDO);
		// system log: module 2, operation 1 (add)
		if("requestclosurecode".equals(forwardTo))
			{
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Closure Code", "Name: \"" + name + "\", Description: \"" + description + "\"", "",2,1);
			}
		else
			{
			// Keys other than the closure code are logged under "IT " plus the raw key, e.g. "IT
			// urgency"; module 2, operation 1 marks an add.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "IT "+forwardTo, "Name: \"" + name + "\", Description: \"" + description + "\"", "",2,1);
			}
		return confDO;
	}

    public DataObject updateAdminConfiguration(String forwardTo, String commonId,HttpServletRequest request)throws Exception
    {
    	String name = request.getParameter("NAME");
    	String description = request.getParameter("DESCRIPTION");
    	String isDeleted = request.getParameter("ISDELETED");
    	return updateAdminConfiguration(forwardTo,commonId,name,description,isDeleted);
    }

    public DataObject updateAdminConfiguration(String forwardTo, String commonId,String name,String description,String isDeleted)throws Exception
	{
		// commonId must parse as a long, or a NumberFormatException is thrown before any query
		// runs.
		Long itemId = new Long(commonId);
		HashMap details = this.getConfModelDetails();
		String[] detailsArray = (String[]) details.get(forwardTo);
		String tableName = detailsArray[0];
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn(tableName,"*"));
                Column critColumn = Column.getColumn(tableName,detailsArray[1]);
		sql.setCriteria(new Criteria(critColumn,itemId,QueryConstants.EQUAL));
		DataObject confDO = DataAccessUtil.getInstance().get(sql);
		Row confRow = confDO.getRow(tableName);
		// No matching row means the item was removed, for instance by a hard delete in
		// deleteBulkAdminConfiguration; nothing is written or logged then.
		if (confRow == null) {
                    throw new Exception("ALREADY_DELETED");
                }
		confRow.set(detailsArray[2], name);
		confRow.set(detailsArray[3], description);
		// Boolean(String) is true only for "true" in any case, so a null or other ISDELETED value
		// stores false and clears a soft delete.
		confRow.set("ISDELETED",new Boolean(isDeleted));
		confDO.updateRow(confRow);
		confDO = rUtil.update(confDO);
		// system log: module 2, operation 2 (edit)
		if("requestclosurecode".equals(forwardTo))
			{
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Closure Code", "Name: \"" + name + "\", Description: \"" + description + "\", Id: \"" + itemId + "\", IsDeleted: \"" + isDeleted + "\"", "",2,2);
			}
		else
			{
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "IT "+forwardTo, "Name: \"" + name + "\", Description: \"" + description + "\", Id: \"" + itemId + "\", IsDeleted: \"" + isDeleted + "\"", "",2,2);
			}
		return confDO;
	}

    /**
	 * This method is used to get CommonDO to be edited
	 *
	 * @param forwardTo -
	 *            String
	 * @param commonId -
	 *            String
	 * @param bundle -
	 *            SDResourceBundle
	 * @return HashMap
	 * @throws Exception
	 */
	public HashMap editAdminConfiguration(String forwardTo, String commonId,SDResourceBundle bundle) throws Exception {

		// The map holds NAME, DESCRIPTION, ISDELETED and DISPLAY; DISPLAYNAME is added only when
		// editing an existing item.
		HashMap map = new HashMap();
		HashMap details = this.getConfModelDetails();
		String[] detailsArray = (String[]) details.get(forwardTo);
		String tableName = detailsArray[0];
		String colName = detailsArray[1];
		String displayName = detailsArray[4];
		// A null commonId means an add form, with blank fields and ISDELETED false; DISPLAY then
		// pairs the add label with the type's display name rather than an item name.
		if(commonId != null){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn(tableName,"*"));
			sql.setCriteria(new Criteria(com.adventnet.ds.query.Column.getColumn(tableName,colName),new Long(new Long(commonId).longValue()),QueryConstants.EQUAL));
			DataObject commonDO = DataAccessUtil.getInstance().get(sql);
			String operation = bundle.getString("sdp.common.update");
			String name = (String)commonDO.getFirstValue(tableName,detailsArray[2]);
			map.put("NAME", name);
			map.put("DESCRIPTION", commonDO.getFirstValue(tableName,detailsArray[3]));
			map.put("ISDELETED",commonDO.getFirstValue(tableName,"ISDELETED"));
			// DISPLAY is the localized update label, " - " and the stored name.
			map.put("DISPLAY",operation+" - "+name);
			// detailsArray[4] is a bundle key, resolved here to the localized type name.
			map.put("DISPLAYNAME", bundle.getString(displayName));
		}else{
			String operation = bundle.getString("sdp.common.add");
			map.put("NAME", "");
			map.put("DESCRIPTION","");
			map.put("ISDELETED", new Boolean(false));
			map.put("DISPLAY",operation+" - "+bundle.getString(displayName));
		}

		return map;
	}

    /**
	 * This method is used to get the name of the Service affected
	 *
	 * @param serviceId
	 *            String
	 * @return String
	 * @throws Exception
	 */
	public String getServiceAffectedName(String serviceId) throws Exception{
		// serviceId must parse as a long.
		Long itemId = new Long(serviceId);
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		sqImpl.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ServiceDefinition", "*"));
		Criteria cr = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), itemId, QueryConstants.EQUAL);
		sqImpl.setCriteria(cr);
		DataObject daob = DataAccessUtil.getInstance().get(sqImpl);
		// Reads NAME from the first ServiceDefinition row with that SERVICEID.
		Row serRow = daob.getRow("ServiceDefinition");
		String name = (String)serRow.get("NAME");
		return name;
	}

    /**
	 * This method deletes bulk CommonDO
	 *
	 * @param itemIds -
	 *            String[]
	 * @param forwardTo -
	 *            String
	 * @throws Exception
	 */
	public void deleteBulkAdminConfiguration(String[] itemIds,String forwardTo)throws Exception{

		HashMap details = this.getConfModelDetails();
		String[] detailsArray = (String[]) details.get(forwardTo);
		String tableName = detailsArray[0];
		String colName = detailsArray[1];
		String displayName = detailsArray[4];

		// Ids on this list are skipped with no delete, no soft delete and no log entry. The match
		// is on the raw id string, as the list holds Long.toString values.
		ArrayList defList = this.getNotToDeleteList(forwardTo);
		for (int i = 0; i < itemIds.length; i++) {
			// Each id gets its own try, so a DataAccessException on one id does not stop the rest.
			// Any other exception, including one thrown inside the catch block, ends the loop and
			// leaves later ids untouched.
			try{
				if(!defList.contains(itemIds[i])){
					Criteria crit = new Criteria(
							Column.getColumn(tableName, colName),
							new Long(itemIds[i]), QueryConstants.EQUAL);
					// Tries a hard delete of the row whose id column equals this id.
					rUtil.delete(crit);
					// system log: module 2, operation 3 (delete)
					if("requestclosurecode".equals(forwardTo))
						{
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Closure Code", "Id: \"" + itemIds[i] + "\"", "",2,3);
						}
					else
						{
						// Here the key is upper-cased, e.g. "IT URGENCY", unlike the add and
						// update log labels; operation 3 marks a delete.
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "IT "+forwardTo.toUpperCase(), "Id: \"" + itemIds[i] + "\"", "",2,3);
						}
					}
			}
			catch(DataAccessException e){
				// item still referenced: mark it deleted instead
				UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
				Criteria cri = new Criteria(
						Column.getColumn(tableName, colName),
						new Long(itemIds[i]), QueryConstants.EQUAL);
				uql.setCriteria(cri);
				// Soft delete: the row stays, flagged ISDELETED true.
				uql.setUpdateColumn("ISDELETED", new Boolean(true));
				this.rUtil.update(uql);
				// PriorityMatrix rows for a soft-deleted impact or urgency are removed, matched on
				// the same id column name (IMPACTID or URGENCYID).
				if("impact".equals(forwardTo) || "urgency".equals(forwardTo)){
					rUtil.delete(new Criteria(
							Column.getColumn("PriorityMatrix", colName),
							new Long(itemIds[i]), QueryConstants.EQUAL));
				}
			}
		}

	}

    /**
	 * A subcategory moved to another category: the requests filed under it and its old category
	 * now stand under the new category.
	 */
	public void updateNewCategory(Long oldCategoryId, Long newCategoryId, Long subCategoryId) throws Exception
	{
		// Example: subcategory 7 moves from category 3 to 9; WorkOrderStates rows with
		// SUBCATEGORYID 7 and CATEGORYID 3 get CATEGORYID 9.
		moveRequests("SUBCATEGORYID", subCategoryId, "CATEGORYID", oldCategoryId, newCategoryId);
	}

	/**
	 * An item moved to another subcategory: the requests filed under it and its old subcategory
	 * now stand under the new subcategory.
	 */
	public void updateNewSubCategory(Long oldSubCategoryId, Long newSubCategoryId, Long itemId) throws Exception
	{
		moveRequests("ITEMID", itemId, "SUBCATEGORYID", oldSubCategoryId, newSubCategoryId);
	}

	/**
	 * Both conditions are ANDed, so only rows holding the child under the old parent change. Rows
	 * with the same child under any other parent keep their value.
	 */
	private void moveRequests(String childColumn, Long childId, String parentColumn, Long oldParentId, Long newParentId) throws Exception
	{
		UpdateQueryImpl uql = new UpdateQueryImpl("WorkOrderStates");
		uql.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", childColumn), childId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WorkOrderStates", parentColumn), oldParentId, QueryConstants.EQUAL)));
		uql.setUpdateColumn(parentColumn, newParentId);
		this.rUtil.update(uql);
	}

    /**
	 * This method sets the CVModel along with other attributes to request.
	 *
	 * @param modelName -
	 *            String
	 * @param request -
	 *            HttpServletRequest
	 * @throws Exception
	 */
	public void setCVToRequest(String modelName, HttpServletRequest request) throws Exception
	{
		CVTableModelImpl model = null;
			model = (CVTableModelImpl)HdAdminSelectQueryUtil.getInstance().getCVModel(modelName);
			// The request attribute name is the model name plus "Model", e.g. "stage" becomes
			// "stageModel".
			modelName = modelName+"Model";
			if (model != null)
				{
					request.setAttribute(modelName, model);
					this.setListViewRange(request,model);
				}
			this.setViewOptionsList(request);

	}
	/**
	 * A new map is built on each call. Each array keeps the order table, id column, name column,
	 * description column, display-name bundle key, and the other methods index into it by
	 * position.
	 */
	public HashMap getConfModelDetails() {
		HashMap confModelDetails = new HashMap();
		confModelDetails.put("stage", new String[] { "StageDefinition",
				"STAGEID", "NAME", "DESCRIPTION", "sdp.change.stages" });
		confModelDetails.put("service", new String[] { "ServiceDefinition",
				"SERVICEID", "NAME", "DESCRIPTION", "sdp.itil.common.serviceaffected" });
		confModelDetails.put("impact",new String[] { "ImpactDefinition", "IMPACTID", "NAME", "DESCRIPTION", "sdp.problem.impact" });
		confModelDetails.put("urgency",new String[] { "UrgencyDefinition",
				"URGENCYID", "NAME", "DESCRIPTION", "sdp.itil.common.urgency" });
		confModelDetails.put("requestType", new String[] { "RequestTypeDefinition", "REQUESTTYPEID", "NAME", "DESCRIPTION", "sdp.requests.common.requesttype" });
		confModelDetails.put("leaveType", new String[] { "LeaveTypeDefinition", "LEAVETYPEID", "NAME", "DESCRIPTION", "sdp.common.leavetype" });
		confModelDetails.put("mode", new String[] { "ModeDefinition", "MODEID", "MODENAME", "MODEDESCRIPTION", "sdp.admin.leftpanel.helpdesk.mode" });
		confModelDetails.put("level", new String[] { "LevelDefinition", "LEVELID", "LEVELNAME", "LEVELDESCRIPTION", "sdp.admin.leftpanel.helpdesk.level" });
		confModelDetails.put("requestclosurecode", new String[] { "RequestClosureCode", "CLOSURECODEID", "NAME", "DESCRIPTION", "sdp.request.closurecode" });
		confModelDetails.put("worklogType", new String[] { "WorkLogTypeDefinition", "WORKLOGTYPEID", "NAME", "DESCRIPTION", "sdp.requests.common.worklogtype" });
		return confModelDetails;
	}
	/**
	 * Only "stage" has protected ids: those of the Completed, Requested and Rejected stages. Any
	 * other key gets an empty list, so every id may be deleted.
	 */
	private ArrayList getNotToDeleteList(String forwardTo) throws Exception {
		ArrayList array = new ArrayList();
		if ("stage".equals(forwardTo)) {
			array.add(SDUtil.getInstance().getStageID("Completed").toString());
			array.add(SDUtil.getInstance().getStageID("Requested").toString());
			array.add(SDUtil.getInstance().getStageID("Rejected").toString());
		}
		return array;
	}


	/**
	 * The request templates whose default status is the status being deleted take the Open
	 * status instead.
	 */
	public void updateDefaultStatusForDeletedStatus(Long statusId) throws Exception {
		// Finds the Open status by its INTERNALNAME.
		DataObject open = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Open", QueryConstants.EQUAL));
		// If no Open status exists, openId is null and the matching templates get a null STATUSID.
		Object openId = open.containsTable("StatusDefinition") ? open.getFirstValue("StatusDefinition", "STATUSID") : null;
		UpdateQueryImpl query = new UpdateQueryImpl("RequestTemplate_Fields");
		// Only templates whose default status is the given statusId are changed.
		query.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "STATUSID"), statusId, QueryConstants.EQUAL));
		query.setUpdateColumn("STATUSID", openId);
		ResourcesUtil.getInstance().update(query);
	}
}
