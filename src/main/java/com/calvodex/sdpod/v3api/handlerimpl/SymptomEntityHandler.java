/*
 * Adapts the default entity handler for problem symptoms so their changes are recorded against the
 * parent problem. History is written under the navigation parent id. Symptom add and edit rows are
 * then stripped from the new ProblemHistory data, and updated_on diffs are dropped. Attachment
 * children use problem-specific FK mappings and operation names from ProblemAPIUtil. After each
 * handled operation a problem sub-module audit log is written. Both new-entity conversion and edit
 * add a problem row for updated time.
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

public class SymptomEntityHandler extends DefaultEntityHandler
{

  private static Logger logger = Logger.getLogger(SymptomEntityHandler.class.getName());

  public SymptomEntityHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        // Passes the parent id from the navigation info instead of the given id, so history lands
        // on the parent record. The id argument itself is never used.
        List<FieldDiff> differingValues = super.addHistoryForOperation(info.getParentId(), operation, desc, newdo, olddo, info, oldBean, newBean);
        // Runs after the parent call. Any ProblemHistory rows in newdo whose operation is
        // symptoms_add or symptoms_edit are removed at that point, while the returned diffs are
        // kept.
        newdo.deleteRows("ProblemHistory", new Criteria(Column.getColumn("ProblemHistory", "OPERATION"), new String[]{"symptoms_add", "symptoms_edit"}, QueryConstants.IN));
        return differingValues;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
    {
        List<FieldDiff> list = super.getDiff(olddo, newdo);
        // The index steps back after each removal so the element that shifts into the freed slot
        // is still checked. For example, with updated_on at positions 1 and 2, both are removed.
        for (int i = 0; i < list.size(); i++) {
            FieldDiff diff = list.get(i);
            if (diff.getFieldOrColName().equals("updated_on")) {
                list.remove(diff);
                i--;
            }
        }
        return list;
    }

    @Override
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) 
	{
		// Attachments under a symptom take their FK mappings from the problem sub-module helper;
		// every other child entity uses the default mapping.
		if(childEntityName.equals("attachment"))
		{
			return ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap);
		}
        return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
    }
  
  /**
   * For the symptoms entity the operation gains a prefix, so "add" becomes "symptoms_add", the
   * same names addHistoryForOperation removes from ProblemHistory. Attachments get their name from
   * ProblemAPIUtil, and any other entity keeps the operation unchanged.
   */
  protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
    String entityName = entityObj.getName();
    if("symptoms".equals(entityName)){
      operation = "symptoms_" + operation;
    }
	if("attachment".equals(entityName))
	{
		operation = ProblemAPIUtil.getInstance().getOperationNameForProblemSubModuleAttachmentHistory(operation,entityIDMap);
	}
    return operation;
  }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
    {
      // Child history is skipped entirely when there is no child bean.
      if(childObj != null){
        super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
      }
    }

    @Override public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
      // The audit log is written only after the parent returns. If the parent throws, no audit
      // entry is added.
      APIResult result = super.handleOperation(apiRequest);
      ProblemAPIUtil.getInstance().addAuditLogsForProblemSubmoduleOperation(apiRequest);
    	return result;    
	}

    @Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject retDO = super.convertToDO(apiRequest);
		// The problem row for updated time is added after the default conversion, so it goes into
		// the same DataObject that is returned.
		ProblemAPIUtil.getInstance().addProblemRowForUpdatedTime(apiRequest,retDO);
		return retDO;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		// Edits get the same problem row as creation, added after the parent has applied the
		// changes to dobj.
		ProblemAPIUtil.getInstance().addProblemRowForUpdatedTime(apiRequest,dobj);
	}

  
  
    
}
