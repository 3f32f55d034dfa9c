/*
 * Project helpers for the v3 API. Templates are read by building an internal GET APIRequest,
 * running it through the entity's handler and taking the result JSON. A project template is merged
 * into the new project bean, and the milestones and tasks under it are queued as sub-requests on
 * the caller's request instead of being created directly. The class also adds the logged-in user
 * as a project member the same way. It builds per-project task and milestone counts for a list of
 * project ids, and supplies the notification variables and recipient ids that NotificationUtil
 * uses.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectEntityUtil {
    /**
     * Created lazily by getInstance and then shared by every later caller.
     */
    private static ProjectEntityUtil instance;
    public static ProjectEntityUtil getInstance(){
        if(instance != null){
            return instance;
        }
        instance = new ProjectEntityUtil();
        return instance;
    }

    /**
     * Fills the project bean with the values of the selected project template.
     * Values given in the request take precedence over the template values.
     *
     * @param currentBean : ProjectBean object
     * @param apiRequest :Project request object
     * @throws Exception
     * @throws SDPAPIException
     */
    public void addProjectFromTemplate(EntityBeanObject currentBean,APIRequest apiRequest) throws Exception, SDPAPIException {
    	try {
	    	if(currentBean.get("project_template") != null) {
	    		// The template is identified by the "id" inside the bean's project_template
	    		// object.
	    		Long templateId = ((JSONObject) currentBean.get("project_template")).getLong("id");
	    		String entityName = "project_template";
	    		JSONObject projectTempRespObj = invokeAPIForTemplate(entityName, templateId);
	            // Removing id and name of the template, they are not taken over into the project
	            projectTempRespObj.remove("id");
	            projectTempRespObj.remove("name");
	            // The template's fields are copied first so that the bean's own keys overwrite
	            // them below.
	            JSONObject merged = new JSONObject(projectTempRespObj, JSONObject.getNames(projectTempRespObj));
	    		// Iterate over the keys in the currentBean...
	    	    for(String key : JSONObject.getNames(currentBean)) {
                    // Bean values win, except a description of "-", which keeps the template's
                    // text; for example, a template description "Plan" with a bean description "-"
                    // yields "Plan", while a bean title always replaces the template's title.
                    if(!key.equals("description") || !currentBean.get(key).equals("-")) {
                        merged.put(key, currentBean.get(key));
                    }
        		}
    	    for (String key : JSONObject.getNames(merged)) {
        	    	currentBean.put(key, merged.get(key));
        	    }
    	    	}
    	    } catch (JSONException e) {
    	    	// On a JSON error, project_template is set to JSONObject.NULL, so
    	    	// addProjectsSubModuleFromTemplate treats the project as having no template.
    	    	currentBean.put("project_template", JSONObject.NULL);
    	    }
	   // Runs whether or not a template was applied, so the request always carries this bean.
	   apiRequest.inputData.setCurrentBeanObject(currentBean);
	   }

   public void addProjectsSubModuleFromTemplate(APIRequest apiRequest) throws Exception, SDPAPIException {
   		String parentEntityName = apiRequest.entity.getName();
   		JSONObject inputJson = apiRequest.inputData.getCurrentBeanObject();
	   	// Runs only when a real template reference is present; both Java null and JSONObject.NULL
	   	// mean none.
	   	if(inputJson.get("project_template") != null && JSONObject.NULL != inputJson.get("project_template") ) {
		   // If a Project is created from template, get the milestones from the corresponding template and create/insert milestones in the current project
		   String grandParentEntityName = null;
	       Long projectTemplateID = null,milestoneTemplateID = null;
	       String template = "_template", templates = "_templates";
		   ArrayList<String> subModules = new ArrayList<>();
		   // Finding the sub module based on the parent entity
		   if(parentEntityName.equals("project")) {
	   		   subModules.add("milestone");
	   		   projectTemplateID = inputJson.getJSONObject(parentEntityName+template).getLong("id");
		   } else if(parentEntityName.equals("milestone")){
			   grandParentEntityName = "project";
			   // For a milestone copied from a template, its own id is the milestone template id and
			   // its project_template names the project template.
			   projectTemplateID = inputJson.getJSONObject(grandParentEntityName+template).getLong("id");
			   // In the milestone case the request's own id serves as the milestone template id,
			   // and its non-null value later selects the nested navigation path.
			   milestoneTemplateID = inputJson.getLong("id");
		   }
		   // Added in every case, so a project yields [milestone, task] and a milestone yields
		   // [task]; any other parent yields [task] with no template id.
		   subModules.add("task"); // If the request is for project, tasks are also involved. Hence, adding task to the list
		   // Iterating over all sub entities based on the parent entity
		   for(String entityName: subModules) {
			   NavigationInfo navInfo = null, parentNavInfo = null;
			   Entity templateEntity = Entity.getByName(entityName+template);
			   Entity parentEntity = Entity.getByName(parentEntityName+template);
			   // Names are built by suffixing; for entityName "task" under a project this looks up
			   // the "task_templates" field of "project_template".
			   Field ChildField = EntityFields.getFieldByName(parentEntity, (entityName+templates));
			   // For a milestone, navigation runs project_template(id) → milestone_templates →
			   // milestone_template(id) → task_templates.
			   if(milestoneTemplateID != null) {
				   Entity grandParentEntity = Entity.getByName(grandParentEntityName+template);
				   Field field = EntityFields.getFieldByName(grandParentEntity, (parentEntityName+templates));
				   navInfo = new NavigationInfo(grandParentEntity, projectTemplateID, field, null);
				   parentNavInfo = new NavigationInfo(parentEntity, milestoneTemplateID, ChildField, navInfo);
			   } else {
				   // For a project there is no outer level, so navInfo stays null.
				   parentNavInfo = new NavigationInfo(parentEntity, projectTemplateID, ChildField, navInfo);
			   }
			   // Invoking get template api for the sub entity
			      JSONObject childListInfo = new JSONObject(); // Creating childlistinfo object for the inputata. Blank object is passed as there is no specific info needed to be given.
			      InputData inputdata = new InputData(templateEntity, childListInfo);
			      APIRequest templateRequest = APIRequest.getInstance(inputdata,parentNavInfo,true,EntityOperation.GET);
			      APIHandler templatehandler = EntityLocator.getEntityHandler(templateEntity);
			      templatehandler.handleAPICall(templateRequest);
			      JSONObject templateRespObj = templateRequest.er.getResultJSON(EntityOperation.GET);
			      // The listing comes back under the plural template key, such as
			      // "milestone_templates".
			      JSONArray templateRespArray = (JSONArray) templateRespObj.get(entityName+templates);
			   // Iterate over the template array to create subrequests for adding the sub entities.
			   for (int i = 0; i < templateRespArray.length(); i++) {
				   JSONObject respObj = templateRespArray.getJSONObject(i);
			       // Each template record is used as-is as the input for the real entity, such as
			       // "milestone" or "task".
			       InputData addMilesInputData = new InputData(respObj, Entity.getByName(entityName), null);
			       // Attached under the request entity's plural field (entity name plus "s"), so
			       // it is created together with the parent request.
			       apiRequest.addSubRequest(EntityFields.getFieldByName(apiRequest.entity ,(entityName+"s")), addMilesInputData,true);
			   }
		   }
	   }
   }

   public JSONObject invokeAPIForTemplate(String entityName, Long templateID) throws Exception, SDPAPIException {
       Entity templateEntity = Entity.getByName(entityName); //get corresponding template entity for requestTemplate

       // Input holds only the entity and record id, with no body, which makes this a single-record
       // GET.
       APIRequest templateRequest = APIRequest.getInstance(new InputData(null, Entity.getByName(entityName), templateID),null,true,EntityOperation.GET);
       APIHandler templatehandler = EntityLocator.getEntityHandler(templateEntity);
       templatehandler.handleAPICall(templateRequest);
       JSONObject templateRespObj = templateRequest.er.getResultJSON(EntityOperation.GET);
       // The record is unwrapped from the result, which keys it by the entity name.
       templateRespObj = (JSONObject) templateRespObj.get(entityName);
       return templateRespObj;
   	}

   /**
    *
    * @param module module name; milestone counts are added only for project
    * @return Summary map
    * @throws Exception
    */
   public HashMap<Long,JSONObject> getSummaryMapForProjects(String module) throws Exception{
	  // Project ids come from the transient value "projectList" on the current API request, which
	  // must be set before this call.
	  ArrayList<?> projectList  = (ArrayList<?>)APIContext.getAPIRequest().getTransientValue("projectList");
       HashMap<?, ?> unClosedTaskCount = TaskSummaryUtils.getInstance().getTaskDataCount(projectList, module, false);
       HashMap<?, ?> closedTaskCount = TaskSummaryUtils.getInstance().getTaskDataCount(projectList, module, true);
       HashMap<?, ?> unClosedMileStoneCount = null;
       HashMap<?, ?> closedMileStoneCount = null;
       // Milestone counts are fetched only for the "project" module; other modules report zero
       // milestones.
       if(module.equals("project")) {
    	   unClosedMileStoneCount = ProjectUtil.getInstance().getProjectMileCount(projectList, false);
           closedMileStoneCount = ProjectUtil.getInstance().getProjectMileCount(projectList, true);
       }
       HashMap<Long,JSONObject> returnHashMap = new HashMap<Long,JSONObject>();
       for(int i=0; i<projectList.size(); i++){
           JSONObject jsonObj = new JSONObject();
           Long projectId = (Long) projectList.get(i);
           // A project missing from a count map counts as 0; for example, 3 open and 2 closed
           // tasks give task_count 5 and task_completed 2.
           Long unClosedTaskC = unClosedTaskCount.get(projectId) != null ? (Long) unClosedTaskCount.get(projectId) : 0L;
           Long closedTaskC = closedTaskCount.get(projectId) != null ? (Long) closedTaskCount.get(projectId) : 0L;
           Long unClosedMileStoneC = 0L;
           Long closedMileStoneC = 0L;
           if(module.equals("project")) {
	           unClosedMileStoneC = unClosedMileStoneCount.get(projectId) != null ? (Long) unClosedMileStoneCount.get(projectId) : 0L;
	           closedMileStoneC = closedMileStoneCount.get(projectId) != null ? (Long) closedMileStoneCount.get(projectId) : 0L;
           }
           jsonObj.put("task_count", unClosedTaskC+closedTaskC);
           jsonObj.put("task_completed", closedTaskC);
           jsonObj.put("milestone_count", unClosedMileStoneC+closedMileStoneC);
           jsonObj.put("milestone_completed", closedMileStoneC);
           returnHashMap.put(projectId, jsonObj);
       }
       return returnHashMap;
   }

    public HashMap<String, Object> getProjectValuesMapForNotification(EntityBeanObject new_beanobj){
        // Keys are the variable names that notification templates reference with a leading `$`.
        HashMap<String, Object> variables = new HashMap<>();

        //Getting fieldnames from form and corresponding DBfield values if it doesn't exists we wil set value to " - "
        variables.put("ProjectID",new_beanobj.get("id"));
        variables.put("Title", new_beanobj.get("title"));
        variables.put("Status", new_beanobj.getJSONObject("status").get("id"));
        variables.put("ProjectCode",nullCheck("project_code",new_beanobj));
        variables.put("Description",nullCheck("description",new_beanobj));
        variables.put("Owner",nullCheck("owner",new_beanobj));
        variables.put("Priority",nullCheck("priority",new_beanobj));
        variables.put("ProjectType",nullCheck("project_type",new_beanobj));
        variables.put("ScheduleStart",nullCheck("scheduled_start_time",new_beanobj));
        variables.put("ScheduleEnd",nullCheck("scheduled_end_time",new_beanobj));
        variables.put("ProjectEnd",nullCheck("projected_end",new_beanobj));
        variables.put("ActualStart",nullCheck("actual_start_time",new_beanobj));
        variables.put("ActualEnd",nullCheck("actual_end_time",new_beanobj));
        variables.put("EstimatedHours",nullCheck("estimated_hours",new_beanobj));
        variables.put("ActualHours",nullCheck("actual_hours",new_beanobj));
        variables.put("EstimatedCost",nullCheck("estimated_cost",new_beanobj));
        variables.put("ActualCost",nullCheck("actual_cost",new_beanobj));
        variables.put("CreatedBy",nullCheck("created_by",new_beanobj));
        variables.put("CreatedTime",nullCheck("created_time",new_beanobj));
        variables.put("Site",nullCheck("site",new_beanobj));
        variables.put("Comments",nullCheck("comments", new_beanobj));
        variables.put("Owner",nullCheck("owner",new_beanobj));
        // The link variable is filled with the literal text "ProjectLink".
        variables.put("ProjectLink","ProjectLink");

        return variables;

    }
    public Object nullCheck(String variable, EntityBeanObject new_beanobj){
        // Both a missing key and JSONObject.NULL fall through to "-".
        if(new_beanobj.get(variable) != null && JSONObject.NULL != new_beanobj.get(variable)){
            if(variable.equals("owner") || variable.equals("priority") || variable.equals("project_type")  || variable.equals("priority") || variable.equals("created_by") || variable.equals("site")){
                // Reference fields hold an object, and the nested "name" is returned; for example,
                // owner {"id":"5","name":"Admin"} gives "Admin".
                return new_beanobj.getJSONObject(variable).get("name");
            }
            else if(variable.equals("created_time")){
                // For created_time the object's "display_value" is returned instead of the raw
                // value.
                return new_beanobj.getJSONObject(variable).get("display_value");
            } else {
            		return new_beanobj.get(variable);
            } 
        }
        return "-";
    }
    /**
     * "Ownerid" picks the new bean's owner and "PreviousOwner" the old bean's owner; any other
     * property returns an empty list, which getAddressesToNotify treats as no recipients.
     */
    public List<Long> getUsersForProjectNotification(EntityBeanObject newBean, EntityBeanObject oldBean,String formEmailProperty) {
        List<Long> userList = new ArrayList<Long>();
        if(formEmailProperty.equals("Ownerid")){
            if(newBean.get("owner") != null && JSONObject.NULL != newBean.get("owner")) {
                // The owner id is read as a String and parsed, so it must be a numeric string.
                userList.add(Long.parseLong((String)(((JSONObject)newBean.get("owner")).get("id"))));
            }
        } else if(formEmailProperty.equals("PreviousOwner")){
            if(oldBean.get("owner") != null && JSONObject.NULL != oldBean.get("owner")) {
                userList.add(Long.parseLong((String)(((JSONObject)oldBean.get("owner")).get("id"))));
            }
        }
        return userList;
    }
    public void addProjectMember(APIRequest apiRequest) throws Exception {
    	 // The member added is the logged-in user, made active with that user's default project
    	 // role.
    	 Long userId = APIContext.getLoggedInUserId();
    	 JSONObject addMemObj = new JSONObject();
    	 JSONObject userObj = new JSONObject();
    	 userObj.put("id", userId);
    	 JSONObject roleObj = new JSONObject();
    	 roleObj.put("id", HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId));
    	 addMemObj.put("user", userObj);
    	 addMemObj.put("role", roleObj);
    	 addMemObj.put("is_active", true);
    	 InputData addInputData = new InputData(addMemObj, Entity.getByName("project_member"), null);
    	 // Queued as a sub-request under the "project_members" field rather than inserted
    	 // immediately.
    	 apiRequest.addSubRequest(EntityFields.getFieldByName(apiRequest.entity ,("project_members")), addInputData,true);
	}
}
