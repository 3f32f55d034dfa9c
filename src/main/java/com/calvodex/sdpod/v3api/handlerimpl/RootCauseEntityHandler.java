/*
 * Handles root causes under problems, writing history against the parent problem and hooking
 * problem bookkeeping into each operation. After history is recorded, root cause add and edit
 * entries are dropped from the new data object, and updated_on changes are left out of diffs.
 * Attachment history gets problem-specific foreign-key mappings and operation names. Handled
 * operations are audited, and converted or edited data objects get a problem row for the updated
 * time.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RootCauseEntityHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(RootCauseEntityHandler.class.getName());

	public RootCauseEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception 
	{
		// The id argument is not used; the parent problem's id from the navigation info is passed
		// instead, so history lands on the problem.
		List<FieldDiff> differingValues = super.addHistoryForOperation(info.getParentId(), operation, desc, newdo, olddo, info, oldBean, newBean);
		// delete Root Cause add/edit history
		newdo.deleteRows("ProblemHistory", new Criteria(Column.getColumn("ProblemHistory", "OPERATION"), new String[]{"root_cause_add","root_cause_edit"}, QueryConstants.IN));
		return differingValues;
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
	{
		List<FieldDiff> list = super.getDiff(olddo, newdo);
		// Removing an element shifts later ones left, so i steps back to recheck the same index.
		// For example, with [updated_on, status], removal at 0 leaves status at 0, and i-- makes
		// the next pass read it.
		for (int i = 0; i < list.size(); i++) 
		{
			FieldDiff diff = list.get(i);
			if(diff.getFieldOrColName().equals("updated_on"))
			{
				list.remove(diff);
				i--;
			}
		}
		return list;
	}

	@Override
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName,Map<String, Long> entityIDMap) 
	{
		if (childEntityName.equals("attachment"))
		{
			return ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap);
		}
		return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
	}

	/**
	 * Prefixes root cause operations, so add becomes root_cause_add, matching the names filtered
	 * out of ProblemHistory above. Attachment operations are renamed by ProblemAPIUtil. At most
	 * one of the two renames applies.
	 */
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) 
	{
		String entityName = entityObj.getName();
		if ("root_cause".equals(entityName))
		{
			operation = "root_cause_" + operation;
		}
		if ("attachment".equals(entityName))
		{
			operation = ProblemAPIUtil.getInstance().getOperationNameForProblemSubModuleAttachmentHistory(operation, entityIDMap);
		}
		return operation;
	}

	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
	{
		// Child history is skipped entirely when there is no child bean.
		if (childObj != null) 
		{
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		// The audit entry is written only after the parent's handling returns, so an exception
		// there skips the audit.
		APIResult result = super.handleOperation(apiRequest);
		ProblemAPIUtil.getInstance().addAuditLogsForProblemSubmoduleOperation(apiRequest);
		return result;
	}
	
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception 
	{
		DataObject retDO = super.convertToDO(apiRequest);
		ProblemAPIUtil.getInstance().addProblemRowForUpdatedTime(apiRequest, retDO);
		return retDO;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception 
	{
		super.updateDOForEdit(apiRequest, dobj);
		ProblemAPIUtil.getInstance().addProblemRowForUpdatedTime(apiRequest, dobj);
	}
}
