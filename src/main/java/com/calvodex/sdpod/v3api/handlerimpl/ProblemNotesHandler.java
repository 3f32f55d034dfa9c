/*
 * Customizes the generic notes handling for notes on problems. The inherited check is extended so
 * that only a note's author can edit or delete it. History for note changes is written under the
 * parent problem id, and its diff rows are adjusted first. Propagation to the parent is turned
 * off, because the record already sits on the problem. Attachment children get problem-specific
 * foreign-key mappings and a "noteId:fileName" name in history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemNotesHandler extends NotesHandler
{
    private static Logger logger = Logger.getLogger(ProblemNotesHandler.class.getName());

    public ProblemNotesHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
    		// The marker is stored before the inherited check runs, so it is present throughout
    		// that check.
    		apiRequest.setTransientValue("fromNotes",true);
    		boolean isAuthorised = super.isAuthorized(info, definedRoles, eob, apiRequest);
    		EntityOperation oper = info.originalEntityOperation;

        // Only DELETE and UPDATE carry the author rule. The note's added_by id must equal the
        // caller's user id as a string, or access is denied whatever the inherited check said.
        // Other operations return the inherited result unchanged.
        if(oper.equals(EntityOperation.DELETE) || oper.equals(EntityOperation.UPDATE))
        {
            String convOpr = apiRequest.convenienceOperationName;
            // An upload convenience operation is checked against the incoming bean, and every
            // other case against the stored old bean.
            EntityBeanObject beanObject = (convOpr != null && convOpr.equals("upload")) ? eob : info.oldBean;
            if(!beanObject.getJSONObject("added_by").get("id").equals(apiRequest.userId.toString()))
            {
                return false;
            }

        }
        return isAuthorised;
    }
    @Override
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap)
    {
        // Attachment children of a note use the problem sub-module mapping, and any other child
        // name falls back to the inherited mapping.
        if(childEntityName.equals("attachment"))
        {
            return ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap);
        }
        return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
    }
    
    @Override
	protected java.util.List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    		// The parent id from the navigation info is passed instead of the note's own id, so
    		// the history lands on the problem.
    		List<FieldDiff> differingValues = super.addHistoryForOperation(info.getParentId(), operation, desc, newdo, olddo, info, oldBean, newBean); 
		if(newdo.containsTable("ProblemHistoryDiff"))
		{
	        	// DESCRIPTION diff rows are relabelled problem_note and UPDATEDTIME diff rows are
	        	// removed, so the problem history shows the note text change without the
	        	// timestamp.
	        	Criteria crit_edit = new Criteria(Column.getColumn("ProblemHistoryDiff", "COLUMNNAME"), "DESCRIPTION", QueryConstants.EQUAL);
            	newdo.set("ProblemHistoryDiff","COLUMNNAME", "problem_note", crit_edit);
	        	Criteria crit_del = new Criteria(Column.getColumn("ProblemHistoryDiff", "COLUMNNAME"), "UPDATEDTIME", QueryConstants.EQUAL);
            	newdo.deleteRows("ProblemHistoryDiff", crit_del);
		}
    		// Without a diff table, the ProblemHistory row is removed from the data object, so no
    		// history header is left without diffs.
    		if(!newdo.containsTable("ProblemHistoryDiff"))
    		{
    			Row r1= newdo.getRow("ProblemHistory");
    			newdo.deleteRow(r1);
    		}
    		return differingValues;
    }
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
    {
        // For an operation string op, the history operation name is notes_op.
        return "notes_"+operation;
    }
    
    /**
     * Together with the next flag, this makes adds and deletes of notes produce diff rows and
     * makes deletes recorded in history.
     */
    @Override
    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
    		return true;
    }
    
    @Override
    protected boolean isHistoryToBeCapturedForDelete() {
    		return true;
    }
    
    @Override
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
    {
        // For example, a parent id of 42 and an ATTACHMENTNAME diff of "log.txt" give
        // "42:log.txt". With no navigation info the id part is empty, with no such diff the name
        // part is empty, and if several diffs match, the last one wins.
        if(entityObj.getName().equals("attachment"))
        {
        	NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
        	String notesID = "";
        	if(navInfo != null) {
        		notesID = String.valueOf(navInfo.getParentId());
        	}
        	String attachName = "";
        	for(FieldDiff fd : historyDiffValues) {
        		if(fd.getFieldOrColName().equals("ATTACHMENTNAME")) {
        			attachName = fd.getNewValue().toString();
        		}
        	}
            return notesID+":"+attachName;
        }
        // Any other entity is named by its description field, read from the row of that field's
        // table in the data object.
        Field field = EntityFields.getFieldByName(entityObj, "description");
        Row newRow = dataObject.getRow(field.getTableName());
        return (String) newRow.get(field.getColumnName());
    }
    
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,EntityBeanObject childObj,DataObject childDO, Map<String,Long> entityIDMap ) throws Exception
    {
            // Child history is added only when a child bean is supplied, so a null bean records
            // nothing.
            if(childObj != null ) {
                super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);

            }
            
    }
}
