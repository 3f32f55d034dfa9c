/*
 * Task handler limited to tasks whose MODULE is "general". Authorization and single-record fetches
 * both reject tasks from other modules. They also reject tasks that fail the owner-scope criteria
 * from generalTaskCriteria, which the two checks share. Lists are scoped through TaskScopeUtils,
 * and allowed values for reference fields are narrowed or refused depending on the resource_mgmt
 * context. System log entries are written for every operation except updates.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GeneralTaskHandler extends TaskHandler {

	public GeneralTaskHandler(Entity entity) {
		super(entity);
	}
	
    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob,
			APIRequest apiRequest) throws Exception
    {
    	boolean isTech = ServiceDeskUtil.getInstance().isTechnician();
    		
    	// The task row is checked only when the request targets another entity or a convenience
    	// operation and the bean has an id. Error 4002 means out of scope, and 4007 means not a
    	// general task.
    	if((apiRequest.entity != entity ||apiRequest.convenienceOperationName != null) &&  eob != null && eob.getId()!=null)
        {
    		DataObject taskDetailsDO = (DataObject) SDPAPIUtil.getFieldValueFromDB(entity.getName(), eob.getId(), null);
        	if(taskDetailsDO != null)
        	{
                // no row when the task is outside the user's task scope
                Row taskRow = taskDetailsDO.getRow("TaskDetails",generalTaskCriteria());
    			if(taskRow== null)
    			{
    				throw new SDPAPIException(4002);
    			}
                if(!taskRow.get("MODULE").equals("general"))
                {
                	throw new SDPAPIException(4007);
                }
        	}
        }
        // A non-technician with the ViewAllProjects permission is allowed only for list reads or
        // the allowed_values convenience operation. In every other case the result is simply
        // whether the user is a technician.
        if(!isTech  && ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAllProjects", null, null, null)
        		&& (authInfo.isGetList || (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values"))))
        {
        	return true;
        }
    	return isTech;
    }
    
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
    	DataObject dataObject = super.getEntityDO(id);
        APIRequest apiRequest = APIContext.getAPIRequest();
    	// Checks are skipped for an empty DataObject and for plain ADD requests.
    	if(!dataObject.isEmpty() && (!EntityOperation.ADD.equals(apiRequest.operation) || apiRequest.convenienceOperationName != null))
    	{
    		if (EntityOperation.UPDATE.equals(apiRequest.operation)) 
    		{
    			// During UPDATE, the transient key makes the checks run only on the first fetch of
    			// each id per request. For example, id 17 stores "firstTimeGet17", and any later
    			// fetch returns early.
    			if(apiRequest.getTransientValue("firstTimeGet" + id) != null)
                {
    				return dataObject;
                }
                apiRequest.setTransientValue("firstTimeGet" + id, "yes");	
    		}
    	    Row taskRow = dataObject.getRow("TaskDetails");
            if(!taskRow.get("MODULE").equals("general"))
            {
                throw new SDPAPIException(4001,"id");
            }
            // no row when the task is outside the user's task scope
            Row taskScopedRow = dataObject.getRow("TaskDetails",generalTaskCriteria());
			if(taskScopedRow== null)
			{
				throw new SDPAPIException(4002);
			}
    	}
    	return dataObject;
    }
    
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
    	String fieldName = referringField.getName();
    	if("resource_mgmt".equals(apiRequest.inputData.getContextParam())) 
    	{
    		// contains() matches any substring of "marked_group". So "group" also enters this
    		// branch, where it gets criteria back instead of the 4011 rejection below.
    		if(("marked_group").contains(fieldName)||"site".equals(fieldName))
    		{
    			if(!ServiceDeskUtil.getInstance().isTechnician()) {
    				throw new SDPAPIException(4011, fieldName);
    			}
    			
    	    	// For a technician with restricted SDP_REQUEST access, site choices are narrowed
    	    	// to the ORG_IDs that UserSiteMapping links to the user, using a subquery. This is
    	    	// ANDed with the incoming criteria, or used alone when there is none.
    	    	if(("site".equals(referringField.getName())) && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)  && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") ) 
    	        {
    	            SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
    	            Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, QueryConstants.EQUAL);
    	            siteSq.setCriteria(userCri);
    	            siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
    	            DerivedColumn column = new DerivedColumn("SITEID", siteSq);
    	            Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, QueryConstants.IN);
    	            if(cri != null) {
    	            	cri = cri.and(siteCrit);
    	            }
    	            else {
    	            	cri = siteCrit;
    	            }
    	        }
    	    	
    			return cri;
    		}
    		
    		// In the resource_mgmt context these three fields return null instead of the criteria
    		// that was passed in.
    		if(fieldName.equals("status") || fieldName.equals("priority") || fieldName.equals("task_type") )
    		{
    			return null;
    		}
    	}
    	
		// Outside resource_mgmt, group and marked_group are always rejected.
		if("group".equals(fieldName) || "marked_group".equals(fieldName) ) 
		{
			throw new SDPAPIException(4011, fieldName);
		}
    	return cri;
    }
    
    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON,  EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
    	// Update operations produce no system log entry.
    	if(!operation.equals(EntityOperation.UPDATE)) {		
    		super.populateSystemLog(resultJSON, operation, fieldDiff);
    	}
    }
    
    /**
     * Builds the message from the entity's partial fields that are present in the result. TASKID
     * is written as "TaskID : <number>". Other columns are title-cased, so TITLE with value "x"
     * becomes "Title : x". A ", " follows every present field except the last in the list, whether
     * or not any later field is present.
     */
    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
    	if (resultJSON == null) {
        	return null;
    	}
        List<Field> partialFields = EntityFields.getPartialFields(this.entity);
        int size = partialFields.size();
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < size; i++) {
        	Field field = partialFields.get(i);
            String fieldName = field.getName();
	    String  columnName=field.getColumnName();
            if (resultJSON.has(fieldName)) {
            	if(columnName.equals("TASKID") )
	            	msg.append("TaskID : "+resultJSON.getLong(fieldName)+" ");
	            else
	            	msg.append(columnName.substring(0,1).toUpperCase() ).append( columnName.substring(1).toLowerCase() ).append(" : ").append(resultJSON.optString(fieldName));
	            
            	if (i!=(size-1)) {
                    msg.append(", ");
                }
            }
        }
        HashMap<String, String> sysLogInfo = new HashMap<>();
        sysLogInfo.put("module", entity.getSysLogModule().toUpperCase());
        sysLogInfo.put("message", msg.toString());
        return sysLogInfo;
    }
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
    	// The query's criteria are replaced, not combined: the HomeAllTasks list criteria plus the
    	// trash criteria become the only filter.
    	Criteria criteria = TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks", null, null);
        query.setCriteria(TaskScopeUtils.getInstance().addRequestTrashCriteria(criteria));
    }
    
    /**
     * Returns null for an SDAdmin under an MSP license. Returns an owner-equals-current-user
     * criteria when task scoping is enabled and the user holds ViewScopedReq, ViewQueueReq or
     * ViewAssociatedSiteData. Returns null otherwise. Callers treat a TaskDetails row that does
     * not match this criteria as out of scope.
     */
    public Criteria generalTaskCriteria() throws Exception
    {
    	Credential cred = AuthUtil.getUserCredential();
        List roles=cred.getRoles();
        if(ServiceDeskUtil.isMSPLicense() && roles.contains("SDAdmin"))
        {
        return null;
        }
        Criteria scopeCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"),cred.getUserId(), QueryConstants.EQUAL);
        boolean scopingEnabled = TaskScopeUtils.getInstance().checkIfTaskScopingEnabled();
        if(scopingEnabled && (roles.contains("ViewScopedReq") || roles.contains("ViewQueueReq") || roles.contains("ViewAssociatedSiteData")))
        {
        	return scopeCriteria;
        }
        return null;
    }
}
