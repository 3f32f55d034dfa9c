/*
 * Associates projects with changes through the v2 API. The entity decides the direction:
 * initiated_changes works from a project toward its changes, and any other entity works from a
 * change toward its projects. getSingularModuleName also reshapes bare id inputs into nested
 * entity objects. performOperation gathers every input's id into one array on the first input,
 * wraps that input as a request and runs ProjectChangeAssociationUtil.commonExecute.
 * invokeServerLogic turns the returned projectlist or changelist into the output.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.project;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIProjectChangeExecutor extends SDPAPIV2ModuleExecutor {

  public SDPAPIProjectChangeExecutor(SDPAPIForm apiForm) {
    super(apiForm);
  }

  @Override
  public List getMandatoryInputFields() throws Exception {
    // Add and delete need both sides. A GET on initiated_changes (viewAssociatedChanges) needs
    // projects, and any other GET needs changes. Any other operation gets a null submit action,
    // which matches neither branch, so no fields are required.
    List mandatoryFields = new ArrayList();
    String submitAction = getSubmitAction();
    if (("add".equals(this.apiForm.getOperationName())) || "delete".equals(this.apiForm.getOperationName())) {
      mandatoryFields.add("projects");
      mandatoryFields.add("changes");
    }
    else if ("viewAssociatedProjects".equals(submitAction)) {
      mandatoryFields.add("changes");
    }
    else if("viewAssociatedChanges".equals(submitAction))
    {
      mandatoryFields.add("projects");
    }
    return mandatoryFields;
  }

  @Override
  public Map getFieldTypeMap() throws Exception {

    Map attributeToType = new HashMap();
    attributeToType.put("id", "Integer");
    attributeToType.put("changes", "Entity_Change");
    attributeToType.put("projects", "Entity_Project");
    attributeToType.put("title", "String");
    attributeToType.put("status", "ReferEntity_ChangeStatus");
    attributeToType.put("stage", "ReferEntity_ChangeStage");
    attributeToType.put("roles", SDPAPIFieldTypeConstants.OBJECT);
    attributeToType.put("type", "ReferEntity_ChangeType");
    attributeToType.put("priority", "ReferEntity_Priority");
    attributeToType.put("category", "ReferEntity_Category");
    attributeToType.put("reason_for_change", "ReferEntity_ReasonForChange");
    attributeToType.put("scheduled_start_time", "DateTime");
    attributeToType.put("scheduled_end_time", "DateTime");
    attributeToType.put("task_completed", "Integer");
    attributeToType.put("task_count", "Integer");
    return attributeToType;
  }
  

  @Override
  public Map getClientToServerParamMappings() {
    // Client names map to the server names changeid and projectid, which performOperation reads
    // from each input object.
    HashMap clientToServerParamMap = new HashMap();
    clientToServerParamMap.put("changes", "changeid");
    clientToServerParamMap.put("projects", "projectid");
    return clientToServerParamMap;
  }

  @Override
  public String[] getDefaultFields() {

    String[] defaultFields = new String[] { "id", "title", "status", "stage", "roles", "type", "priority", "category", "reason_for_change", "scheduled_start_time", "scheduled_end_time", "task_completed", "task_count" };
    return defaultFields;
  }

  @Override
  public String getSingularModuleName() throws Exception {
    String singularModuleName = "";
    // The match on initiated_changes ignores case, as it does in getSubmitAction and
    // performOperation.
    if("initiated_changes".equalsIgnoreCase(this.apiForm.getEntity()))
    {
      singularModuleName = "changes";
    }
    else
    {
      singularModuleName = "projects";
    }
    // This getter changes the input as a side effect when raw input exists but no entity input
    // array has been built, as in {"projects":[{"id":2}]}.
    if(this.apiForm.getAPIInputData().length() != 0 && this.apiForm.getEntityInputArray().length() == 0)
    {
      replaceIDInInputArray(singularModuleName);
    }

    return singularModuleName;
  }
  
  /**
   * This is a private method:that creates json in following format
   * "projects":{
        "id":2
     } and place it in the input json and remove id
   * @param entity
   * @throws Exception
   */
  private void replaceIDInInputArray(String entity) throws Exception
  {
    JSONObject APIInputData = this.apiForm.getAPIInputData();
    // Only array input is rewritten; a single object under the entity key is left as it is.
    if(APIInputData.has(entity) && APIInputData.get(entity) instanceof JSONArray)
    {
      JSONArray inputDataArray = (JSONArray) APIInputData.get(entity);
      for(int i=0;i<inputDataArray.length();i++)
      {
        JSONObject inputData = inputDataArray.getJSONObject(i);
        if(inputData.has("id"))
        {
          JSONObject entityJson = new JSONObject();
          entityJson.put("id", inputData.get("id"));
          // {"id":2} becomes {"projects":{"id":2}}; the new key is added before id is removed.
          inputData.put(entity, entityJson);
          inputData.remove("id");
        }
      }
    }
  }
  
  @Override
  public String getSubmitAction() throws Exception {
    // This map is never filled, so an unmatched operation name returns null.
    Map apiOperation = new HashMap();
    if ("add".equals(this.apiForm.getOperationName())) {
     if("initiated_changes".equalsIgnoreCase(this.apiForm.getEntity()))
     {
       return "associateChangeToProject";
     }
      return "associateProjectToChange";
    }
    else if ("delete".equals(this.apiForm.getOperationName())) {
      if("initiated_changes".equalsIgnoreCase(this.apiForm.getEntity()))
      {
        return "dissociateChangeFromProject";
      }
       return "dissociateProjectFromChange";
    }
    else if ("GET".equals(this.apiForm.getOperationName()) || "GET_ALL".equals(this.apiForm.getOperationName())) {
      if("initiated_changes".equalsIgnoreCase(this.apiForm.getEntity()))
      {
        return "viewAssociatedChanges";
      }
      return "viewAssociatedProjects"; 
    }
    return (String) apiOperation.get(this.apiForm.getOperationName());
  }

  @Override
  public Object performOperation() throws SDPAPIException, Exception {
    JSONArray entityInputArray = this.apiForm.getEntityInputArray();
    String attributeName = null;
    // For add and delete, every input object must carry the server-side id attribute, or
    // JSONObject.get throws. The input array must also be non-empty, because the first object is
    // read directly.
    if(("add".equals(this.apiForm.getOperationName())) || "delete".equals(this.apiForm.getOperationName()))
    {
      if("initiated_changes".equalsIgnoreCase(this.apiForm.getEntity()))
      {
        attributeName = "changeid";
      }
      else
      {
        attributeName = "projectid";
      }
      String[] ids = new String[entityInputArray.length()];
      for(int i=0;i<entityInputArray.length();i++)
      {
        JSONObject entityInputJson = entityInputArray.getJSONObject(i);
        ids[i] = entityInputJson.get(attributeName).toString();
      }
      // The first object's single id is replaced by all the IDs; for example,
      // [{"changeid":4},{"changeid":9}] leaves changeid ["4","9"] on the first object.
      entityInputArray.getJSONObject(0).remove(attributeName);
      entityInputArray.getJSONObject(0).put(attributeName, ids);
    }
    // Only the first input map is wrapped, so it must already hold the collected IDs.
    SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(0), this.apiForm);
    this.invokeServerLogic(sdRequest);
    return null;
  }
  /**
   * This method invokes the server logic for various submodules
   * @param sdRequest
   * @throws Exception
   */
  private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception{
    JSONObject outPutJson = new JSONObject(); 
    ProjectChangeAssociationUtil.getInstance().commonExecute(sdRequest);
    // projectlist takes precedence over changelist. When it is present, the form is handed to the
    // projects module executor if one is returned.
    if((JSONArray) sdRequest.getAttribute("projectlist") != null)
    {
      outPutJson.put("projects", (JSONArray) sdRequest.getAttribute("projectlist"));
      this.apiForm.addOutput(outPutJson);
      SDPAPIV2ModuleExecutor moduleExecutor = SDPAPIV2Util.getInstance().getV2APIModuleExecutor("projects", this.apiForm);
      if(moduleExecutor != null)
      {
        this.apiForm.setModuleExecutor(moduleExecutor); 
      }
    }
    else if((JSONArray) sdRequest.getAttribute("changelist") != null)
    {
      outPutJson.put("changes", (JSONArray) sdRequest.getAttribute("changelist"));
      this.apiForm.addOutput(outPutJson);
    }
    // List info is turned off for both outputs, and the status is taken from the StatusMessage
    // attribute.
    this.apiForm.setListInfoRequired(false);
    this.apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));      
  }
}
