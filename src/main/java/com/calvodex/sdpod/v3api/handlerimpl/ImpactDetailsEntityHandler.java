/*
 * Handles a problem's impact details with the default handler, tying history, audit logs and
 * updated-time bookkeeping to the parent problem through ProblemAPIUtil. History is recorded under
 * the parent problem id, with operation names given an impact_details prefix and attachment
 * operations mapped by problem submodule helpers. Add and edit put a problem row for the updated
 * time into the DataObject being saved. Each handled operation is followed by a problem submodule
 * audit log.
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

public class ImpactDetailsEntityHandler extends DefaultEntityHandler {
  private static Logger logger = Logger.getLogger(com.calvodex.sdpod.v3api.handlerimpl.ImpactDetailsEntityHandler.class.getName());
  
  public ImpactDetailsEntityHandler(Entity entity) {
    super(entity);
  }
  
  @Override
  protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String tag, DataObject newDataObject, DataObject olddo, NavigationInfo moreData, EntityBeanObject olddata, EntityBeanObject newdata) throws Exception {
    // History is written against the parent id from NavigationInfo, not the impact details id
    // passed in.
    List<FieldDiff> fieldsDiff = super.addHistoryForOperation(moreData.getParentId(), operation, tag, newDataObject, olddo, moreData, olddata, newdata);
    // Once the parent has added its history rows, ProblemHistory rows named impact_details_add or
    // impact_details_edit are removed from newDataObject, so those two operations leave no such
    // row in it.
    newDataObject.deleteRows("ProblemHistory", new Criteria(Column.getColumn("ProblemHistory", "OPERATION"), (Object[])new String[] { "impact_details_add", "impact_details_edit" }, QueryConstants.IN));
    return fieldsDiff;
  }
  
  @Override
  protected List<FieldDiff> getDiff(DataObject oldDo, DataObject newDo) throws Exception {
    List<FieldDiff> fieldsDiff = super.getDiff(oldDo, newDo);
    // Walks backwards so removing an entry does not shift entries still to be visited; an
    // updated_on change never appears as a diff.
    for (int i = fieldsDiff.size() - 1; i >= 0; i--) {
      FieldDiff fieldDiff = fieldsDiff.get(i);
      if (fieldDiff.getFieldOrColName().equals("updated_on"))
        fieldsDiff.remove(fieldDiff);
    } 
    return fieldsDiff;
  }
  
  @Override
  protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
    // Attachment history uses the problem-specific foreign key mapping; other children use the
    // parent's.
    if (childEntityName.equals("attachment"))
      return ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap); 
    return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
  }
  
  /**
   * An "add" on impact_details becomes "impact_details_add", one of the names removed from
   * ProblemHistory in addHistoryForOperation. Attachment operations are renamed by ProblemAPIUtil
   * from the key map. Other entities keep the operation as given.
   */
  protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> keyColTableNameIdMap) {
    String entityName = entityObj.getName();
    if ("impact_details".equals(entityName))
      operation = "impact_details_" + operation; 
    if ("attachment".equals(entityName))
      operation = ProblemAPIUtil.getInstance().getOperationNameForProblemSubModuleAttachmentHistory(operation, keyColTableNameIdMap); 
    return operation;
  }
  
  @Override
  protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
    // A null child object skips child history without error.
    if (childObj != null)
      super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap); 
  }
  
  @Override
  public APIResult handleOperation(APIRequest apiRequest) throws Exception {
    APIResult result = super.handleOperation(apiRequest);
    // Runs only after the parent returns, so an operation that throws writes no audit log.
    ProblemAPIUtil.getInstance().addAuditLogsForProblemSubmoduleOperation(apiRequest);
    return result;
  }
  
  @Override
  protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
    DataObject retDO = super.convertToDO(apiRequest);
    // Adds the problem row for the updated time to the DataObject built for the request.
    ProblemAPIUtil.getInstance().addProblemRowForUpdatedTime(apiRequest, retDO);
    return retDO;
  }
  
  @Override
  protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
    super.updateDOForEdit(apiRequest, dobj);
    // Edits get the same problem updated-time row as adds do in convertToDO.
    ProblemAPIUtil.getInstance().addProblemRowForUpdatedTime(apiRequest, dobj);
  }
}
