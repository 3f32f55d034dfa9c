/*
 * Handles create, edit and delete of project statuses on top of the cached entity handler. On
 * conversion, a missing internal name is filled from the display name. Editing reads the stored
 * row before the parent applies the request, then restores the internal name of the Open, Closed
 * and Canceled statuses and rejects changes to the completed or deleted flag on Open and Closed.
 * Deleting a status that projects or milestones still reference flags it as deleted instead of
 * removing it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;

public class ProjectStatusHandler extends CachedEntityHandler {
	public ProjectStatusHandler(Entity entity) {
		super(entity);
	}

	/**
	 * When opt finds no internal_name, the display name is copied into it before the parent builds
	 * the DataObject, so a status sent as {"name":"Review"} is stored with internal name Review.
	 */
	protected DataObject convertToDO(APIRequest request) throws Exception {
		EntityBeanObject bob = request.inputData.getCurrentBeanObject();
		Object internalName = bob.opt("internal_name");
		Object name = bob.opt("name");
		if(internalName==null)
		{
			bob.put("internal_name",name);
		}
		return super.convertToDO(request);
	}

	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// These values are read before super runs so they hold the stored row, not the request.
		// Unboxing requires both flag columns to hold values.
		Row row = dobj.getFirstRow("ProjectStatus");
		String internalName = (String) row.get("INTERNALNAME");
		boolean isCompletedInDB = (Boolean) row.get("ISCOMPLETED");
		boolean isDeletedInDB = (Boolean) row.get("ISDELETED");
		super.updateDOForEdit(apiRequest, dobj);
		// Built-in statuses keep their internal name and flags
		if (internalName != null && ("Open".equals(internalName) || "Closed".equals(internalName)
				|| "Canceled".equals(internalName))) {
			// Rewritten after super, so any internal name sent in the request is discarded for
			// these three statuses.
			dobj.set("ProjectStatus", "INTERNALNAME", (Object) internalName);
			// Canceled keeps only its internal name, while Open and Closed also lock both flags.
			// Sending a flag equal to the stored value passes, for example completed=false on a
			// status stored with false. A different value fails with 4009, naming the field.
			if (!"Canceled".equals(internalName)) {
                EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
                if (inputJSON.has("completed")) {
                    final boolean isCompletedInJSON = inputJSON.optBoolean("completed");
                    if (isCompletedInDB != isCompletedInJSON) {
                        throw new SDPAPIException(4009, "completed");
                    }
                }
                if (inputJSON.has("deleted")) {
                    final boolean isDeletedInJSON = inputJSON.optBoolean("deleted");
                    if (isDeletedInDB != isDeletedInJSON) {
                        throw new SDPAPIException(4009, "deleted");
                    }
                }
            }
		}
	}

	/**
	 * Only DELETE reaches the parent's write-protection check. Every other operation skips it.
	 */
	protected void checkWriteProtection(DataObject doToEdit, EntityOperation operation) throws Exception {
		if (operation == EntityOperation.DELETE) {
			super.checkWriteProtection(doToEdit, operation);
		}
	}

	/**
	 * Empty override, so a call here changes nothing for project statuses.
	 */
	protected void markAsDeleted(final Entity entity, final Long[] entityIds) throws SDPAPIException {

	}

	protected void handleDelete(final DataObject entityDO, final APIRequest apiRequest, final EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// Only the first ProjectStatus row is handled. Both lookups run before the test, so a
		// status used by a project and by a milestone is flagged through each. The ISDELETED
		// tested is the value loaded before the flagging. A referenced status that was already
		// flagged fails with 4001. A referenced status not yet flagged stays in the table, now
		// flagged. A status with no references is deleted by the parent.
		final Iterator itr = entityDO.getRows("ProjectStatus");
		if (itr.hasNext()) {
			final Row row = (Row) itr.next();
			final Long id = (Long) row.get("STATUSID");
			Boolean isAssoToProj = removeAssoStatuses(id, "ProjectStatus", "ProjectDetails",new String[]{"STATUSID"},new String[]{"STATUSID"},"STATUSID");
			Boolean isAssoToMilestone = removeAssoStatuses(id, "ProjectStatus", "MileStoneDetails",new String[]{"STATUSID"},new String[]{"STATUSID"},"STATUSID");
			if(isAssoToProj || isAssoToMilestone){
				Boolean isDeleted = (Boolean) row.get("ISDELETED");
            	if(isDeleted){
            		throw new SDPAPIException(4001);
            	}
			}else{
				super.handleDelete(entityDO, apiRequest, entityJSON);
			}
		}
	}

	// Statuses still referenced elsewhere are flagged as deleted instead of being removed
	private Boolean removeAssoStatuses(final Long id, String baseTableName, String refTableName, String[] baseTableColumns,String[] referencedTableColumns,String idCheckColumnName) throws Exception {
		final Boolean isAsso = false;
		// Reads the base table's columns for reference-table rows whose id column meets the
		// criteria below, joined through the given column pairs.
		final SelectQueryImpl sql = new SelectQueryImpl(new Table(refTableName));
		final Join join = new Join(refTableName, baseTableName, referencedTableColumns, baseTableColumns, 1);
		sql.addJoin(join);
		final Criteria crit = new Criteria(Column.getColumn(refTableName, idCheckColumnName), (Object) id, 0);
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn(baseTableName, "*"));
		final DataObject assoStatusDataObject = DataAccessUtil.getInstance().get(sql);
		// The check and the update name ProjectStatus directly, so the base table passed must be
		// ProjectStatus. Any fetched status rows are flagged and written back through
		// ResourcesUtil, and true reports that a reference exists.
		if (assoStatusDataObject.containsTable("ProjectStatus")) {
			assoStatusDataObject.set("ProjectStatus", "ISDELETED", (Object) true);
			ResourcesUtil.getInstance().update(assoStatusDataObject);
			return true;
		}
		return isAsso;
	}

	
}
