/*
 * Manages project templates for the service desk. commonExecute reads the submitaction request
 * parameter and routes it to handlers that add, update, delete, view or summarise a template,
 * build a project from a template, or build a template from a project. Handlers check permissions
 * and move data between request parameters, ProjectTemplateForm and DataObjects through two
 * field-mapping tables. They save through ResourcesUtil and report success or failure as messages
 * on the request. The handlers use the static messageUtil, which only getInstance assigns, so the
 * object should be obtained through getInstance.
 */
package com.calvodex.servicedesk.project_template.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TemplateTaskProjectUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.project_template.form.ProjectTemplateForm;
import com.calvodex.servicedesk.framework.util.SDInputValidations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProjectTemplateUtil
{

    private static Logger logger = Logger.getLogger(ProjectTemplateUtil.class.getName());

    /**
     * Lazily created singleton; it may hold whatever object ServiceDeskUtil has registered under
     * "PROJECTTEMP_UTIL", so overridden methods such as getModifiedTemplateDO can take effect.
     */
    private static ProjectTemplateUtil projectTemplateUtil = null;
    /**
     * Shared by every handler for building messages and exceptions; it stays null until
     * getInstance runs.
     */
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized so only one thread builds the instance. It first asks ServiceDeskUtil for a
     * registered implementation and falls back to a plain ProjectTemplateUtil when that returns
     * null. On any exception in the try block, including one from MessageUtil.getInstance after
     * the instance was set, the catch replaces the instance with a plain ProjectTemplateUtil and
     * loads messageUtil again.
     */
    public static synchronized ProjectTemplateUtil getInstance() throws Exception
    {
        try
        {
            if (projectTemplateUtil == null)
            {
                projectTemplateUtil = (ProjectTemplateUtil) ServiceDeskUtil.getUtilClassInstance("PROJECTTEMP_UTIL", null);
                if (projectTemplateUtil == null)
                {
                    projectTemplateUtil = new ProjectTemplateUtil();
                }
                messageUtil = MessageUtil.getInstance();
            }
        }
        catch(Exception e)
        {
            projectTemplateUtil = new ProjectTemplateUtil();
            messageUtil = MessageUtil.getInstance();
        }
        return projectTemplateUtil;
    }

    /**
     * Builds the map from request parameter names to form property names that
     * SDFormUtil.loadEntityhtmlTOJForm uses. LinkedHashMap keeps the fixed fields in insertion
     * order, ahead of the user-defined ones. The UDF set comes from Project_Fields, the same
     * definitions projects use, and every UDF name maps to the single property "UDFValue".
     */
    public Map getProjectTemplatehtmlTOJForm() throws Exception {
        Map htmlTOJForm = new LinkedHashMap();
        htmlTOJForm.put("id", "ProjectTemplateID");
        htmlTOJForm.put("title", "Title");
        htmlTOJForm.put("name", "TemplateName");
        htmlTOJForm.put("description", "Description");
        htmlTOJForm.put("status", "StatusID");
        htmlTOJForm.put("priority", "PriorityID");
        htmlTOJForm.put("estimated_hours", "EstimatedHours");
        htmlTOJForm.put("project_type", "ProjectTypeID");
        htmlTOJForm.put("site", "SiteID");
        htmlTOJForm.put("estimated_cost", "EstimatedCost");
        htmlTOJForm.put("comments", "Comments");
        htmlTOJForm.put("created_by", "CreatedBy");
        htmlTOJForm.put("created_time", "Createdtime");
        Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap("Project_Fields");
        Iterator iter = udfMap.keySet().iterator();
        while (iter.hasNext()) {
            String udfName = (String)iter.next();
            htmlTOJForm.put(udfName, "UDFValue");
        }
        return htmlTOJForm;
    }
    
     /**
      * Builds the map between "Table:COLUMN" keys and form properties, used in both directions:
      * loadFormToDO and updateFormToDO write to the DataObject, and updateDOTOForm reads from it.
      * The "uvhPKColumn" and "uvhFKList" entries name ProjectTemplate's id column and the
      * ProjectTemplate_Fields column that shares it.
      */
     public Hashtable getProjectTemplateDBTOJForm() throws Exception
    {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("ProjectTemplate:" + "PROJECTTEMPLATEID","ProjectTemplateID");
        dbToJForm.put("ProjectTemplate:" + "TITLE","Title");
        dbToJForm.put("ProjectTemplate:" + "TEMPLATENAME","TemplateName");
        dbToJForm.put("ProjectTemplate:" + "DESCRIPTION","Description");
        dbToJForm.put("ProjectTemplate:" + "STATUSID","StatusID");
        dbToJForm.put("ProjectTemplate:" + "PRIORITYID","PriorityID");
        dbToJForm.put("ProjectTemplate:" + "ESTIMATEDHOURS","EstimatedHours");
        dbToJForm.put("ProjectTemplate:" + "PROJECTTYPEID","ProjectTypeID");
        dbToJForm.put("ProjectTemplate:" + "SITEID","SiteID");
        dbToJForm.put("ProjectTemplate:" + "ESTIMATEDCOST","EstimatedCost");
        dbToJForm.put("ProjectTemplate:" + "COMMENTS","Comments");
        dbToJForm.put("ProjectTemplate:" + "CREATEDBY","CreatedBy");
        dbToJForm.put("ProjectTemplate:" + "CREATEDTIME","Createdtime");
        dbToJForm.put("ProjectTemplate_Fields:" + "PROJECTTEMPLATEID","ProjectTemplateID");
        dbToJForm.put("uvhFKList", new String[] {"ProjectTemplate_Fields:"+"PROJECTTEMPLATEID"});
        dbToJForm.put("uvhPKColumn", "ProjectTemplate:"+"PROJECTTEMPLATEID");
        Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap("Project_Fields");
        Iterator iter = udfMap.keySet().iterator();
        while(iter.hasNext())
         {
             String udfName = (String) iter.next();
             Map udfValueMap = (Map) udfMap.get(udfName);
             // Keys UDFs by their stored column_name rather than their display name, so a UDF
             // whose column_name is X appears as "ProjectTemplate_Fields:X".
             dbToJForm.put("ProjectTemplate_Fields:"+udfValueMap.get("column_name"), "UDFValue");
          }
        return dbToJForm;
    }
        
    /**
     * Copies the template's project-level fields onto a fresh ProjectForm and marks it as built
     * from a template. Template-only data such as the name, comments and creator is not carried
     * over. The project id is left unset here, because addProjectToDB is expected to supply it.
     */
    public ProjectForm loadProjectForm(ProjectTemplateForm form) throws Exception
    {
        ProjectForm projectForm = ProjectUtil.getInstance().getProjectForm();
        projectForm.setStatusid(form.getStatusID());
        projectForm.setEstimatedcost(form.getEstimatedCost());
        projectForm.setEstimatedhours(form.getEstimatedHours());
        projectForm.setPriorityid(form.getPriorityID());
        projectForm.setTitle(form.getTitle());
        projectForm.setDescription(form.getDescription());
        projectForm.setSiteID(form.getSiteID());
        projectForm.setProjecttypeid(form.getProjectTypeID());
        projectForm.setIsFromTemplate(true);
        projectForm.setUdfMap(form.getUdfMap());
        return projectForm;
    }
    
    /**
     * Builds the reverse form, used by createTemplateFromProject. The status is always the project
     * status ID for "Open", whatever the source project's current status is, and the template name
     * comes from the caller rather than the project.
     */
    private ProjectTemplateForm loadProjectTemplateForm(ProjectForm form , String templateName) throws Exception
    {
        ProjectTemplateForm projectTemplateForm = new ProjectTemplateForm();  
        projectTemplateForm.setStatusID(ProjectConfigUtil.getInstance().getProjectStatusID("Open"));
        projectTemplateForm.setEstimatedCost(form.getEstimatedcost());
        projectTemplateForm.setEstimatedHours(form.getEstimatedhours());
        projectTemplateForm.setPriorityID(form.getPriorityid());
        projectTemplateForm.setTitle(form.getTitle());
        projectTemplateForm.setDescription(form.getDescription());
        projectTemplateForm.setSiteID(form.getSiteID());
        projectTemplateForm.setProjectTypeID(form.getProjecttypeid());
        projectTemplateForm.setTemplateName(templateName);
        projectTemplateForm.setUdfMap(form.getUdfMap());
        return projectTemplateForm;
    }
    
    /**
     * A missing or unrecognised submitaction matches no branch and does nothing, with no message
     * added to the request.
     */
    public void commonExecute(SDRequestWrapper request) throws Exception
    {
        String submit=request.getParameter("submitaction");
        if("AddProjectTemplate".equals(submit))
        {
            addProjectTemplate(request);
        }
        else if("UpdateProjectTemplate".equals(submit))
        {
            updateProjectTemplate(request);
        }
        else if("DeleteProjectTemplate".equals(submit))
        {
            deleteProjectTemplate(request);
        }
        else if ("ViewProjectTemplate".equals(submit))
        {
            viewProjectTemplate(request);
        }
        else if ("CreateProjectFromTemplate".equals(submit))
        {
            createProjectFromTemplate(request);
        }
        else if ("ProjectTemplateOverview".equals(submit))
        {
            getProjectTemplateOverview(request);
        }
        else if ("CreateTemplateFromProject".equals(submit))
        {
            createTemplateFromProject(request);
        }
    }
    /**
     * Any failure, whether from permission, validation, a duplicate name or the insert, is logged
     * and turned into request messages rather than rethrown. The form is set on the request only
     * when the add succeeds.
     */
    public void addProjectTemplate(SDRequestWrapper request) throws Exception
    {        
        ProjectTemplateForm projectTemplateForm = new ProjectTemplateForm();
        try
        {
            ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(projectTemplateForm, request, getProjectTemplatehtmlTOJForm());
            addProjectTemplateToDB(projectTemplateForm);
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.project.template.addnew.successmessage"));
            request.setAttribute("ProjectTemplateForm", projectTemplateForm);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error Occuered While Adding new Project Template" + e);
            e.printStackTrace();            
            messageUtil.handleServiceDeskException(request, e);
        }
    }
    /**
     * A missing or non-numeric id parameter makes new Long throw, and that exception is reported
     * through handleServiceDeskException like any other failure.
     */
    public void viewProjectTemplate(SDRequestWrapper request) throws Exception 
    {
        try
        {
            checkProjectTemplateViewPermission(request);
            Long projectTemplateId = new Long(request.getParameter("id"));
            ProjectTemplateForm form = getProjectTemplateDetails(projectTemplateId);
            request.setAttribute("ProjectTemplateForm", form);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.template.view.successmessage"));
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error Occuered While Viewing Project Template" + e);
            e.printStackTrace();            
            messageUtil.handleServiceDeskException(request, e);
        }
    }
    /**
     * Loads the stored row into the form before applying the request parameters, so the form
     * starts from the saved values. The same DataObject is then modified and written back instead
     * of a new one being built.
     */
    public void updateProjectTemplate(SDRequestWrapper request) throws Exception 
    {
        ProjectTemplateForm presentForm = new ProjectTemplateForm();
        try
        {
            ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
            Long projectTemplateId = new Long(request.getParameter("id"));
            DataObject dob = getProjectTemplateDetailsDO(projectTemplateId);
            SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectTemplateDBTOJForm());
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(presentForm, request, getProjectTemplatehtmlTOJForm());
            updateProjectTemplateToDB(dob, presentForm);
            request.setAttribute("ProjectTemplateForm", presentForm);
            // The final argument to populateSystemLog differs per operation in this class: 1 on
            // add, 2 on update and 3 on delete.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Project Template", presentForm.toString(), "", 2, 2);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.project.template.update.successmessage"));
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error Occuered While Updating Project Template" + e);
            e.printStackTrace();            
            messageUtil.handleServiceDeskException(request, e);
        }
    }
        
    /**
     * Checks permission outside any try block, so a denial propagates to the caller instead of
     * becoming a request message.
     */
    public void deleteProjectTemplate(SDRequestWrapper request) throws Exception 
    {
        ArrayList failedList = new ArrayList();
        ArrayList successList = new ArrayList();        
        ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
        // IDs come from the "ids" request attribute first. Only when that is absent or empty is
        // the single "id" parameter used, and the literal text "null" is treated as no id.
        ArrayList  projectTemplateIds =(ArrayList) request.getAttribute("ids");
        if(projectTemplateIds==null)
        {
            projectTemplateIds = new ArrayList();
        }
        if(projectTemplateIds.size()==0)
        {
            if(request.getParameter("id")!=null && !"null".equals(request.getParameter("id")))
            {
                projectTemplateIds.add(new Long(request.getParameter("id")));
            }
        }
        // Each element goes through toString before becoming a Long, so the list can hold Longs or
        // numeric strings. A failure on one id is recorded and the loop continues. For ids [5, 7]
        // where 7 fails, one success message carries "[5]" and one error message carries "[7]".
        for (int i=0;i<projectTemplateIds.size();i++)
        {
            Long projectTemplateId = new Long(projectTemplateIds.get(i).toString());
            try
            {
                deleteProjectTemplate(projectTemplateId);
                successList.add(projectTemplateId+"");
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Error Occuered While Deleting Project Template" + e);
                e.printStackTrace();               
                messageUtil.handleServiceDeskException(request, e);
                failedList.add(projectTemplateId+"");
            }
        }
        if(successList.size() > 0)
        {
            String[] projTempStr = {successList.toString()};
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.project.template.delete.successmessage", projTempStr));  
        }
        if(failedList.size() > 0)
        {
            String[] projTempStr = {failedList.toString()};
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error","sdp.project.template.delete.failed", projTempStr));
        }        
    }
    
    /**
     * Works like viewProjectTemplate but also attaches the template's milestone and task templates
     * to the form before it is placed on the request.
     */
    public void getProjectTemplateOverview(SDRequestWrapper request) throws Exception
    {
        try
        {
            checkProjectTemplateViewPermission(request);
            Long projectTemplateId = new Long(request.getParameter("id"));
            ProjectTemplateForm form = getProjectTemplateDetails(projectTemplateId);
            appendMilestoneAndTaskTemplates(form);
            request.setAttribute("ProjectTemplateForm", form);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.template.view.successmessage"));
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error Occuered While Viewing Project Template Overview map" + e);
            e.printStackTrace();            
            messageUtil.handleServiceDeskException(request, e);
        }
    }
    
    /**
     * Without AddProject permission, a bare Exception is thrown and handled by the catch below
     * like any other failure. The project is inserted first so that getProjectid holds its new id
     * for the milestones, tasks and success message that follow.
     */
    public void createProjectFromTemplate(SDRequestWrapper request) throws Exception
    {
        try
        {
            if (!ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null)){
                throw new Exception();
            }
            Long projectTemplateId = new Long(request.getParameter("id"));
            ProjectForm projectForm = loadProjectForm(getProjectTemplateDetails(projectTemplateId));
            ProjectUtil.getInstance().addProjectToDB(projectForm);
            createMilestoneAndTaskUnderProject(request, projectTemplateId, projectForm.getProjectid());     
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.template.set.successmessage", new Object[]
            {
                projectForm.getProjectid() + ""
            }));
            logger.log(Level.INFO, "Project template successfully set");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error Occuered While Setting The Project Template" + e);
            e.printStackTrace();            
            messageUtil.handleServiceDeskException(request, e);
        }
    }
   
    /**
     * Requires template admin rights and view permission on the source project. The template row
     * is inserted before milestones and tasks are copied, because both copies need the template id
     * that addProjectTemplateToDB writes back into the form.
     */
    public void createTemplateFromProject(SDRequestWrapper request) throws Exception
    {
        try
        {
            ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
            Long projectId = new Long(request.getParameter("project_id"));
            String templateName = request.getParameter("name");
            ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(projectId);
            if (!projectForm.getHasProjectViewPermission()){
                throw messageUtil.constructSDException("sdp.template.permission.denied");
            }
            ProjectTemplateForm form = loadProjectTemplateForm(projectForm, templateName);
            addProjectTemplateToDB(form);
            MilestoneTemplateUtil.getInstance().createTemplateFromMilestone(projectId, form.getProjectTemplateID());
            TemplateTaskProjectUtils.getInstance().createTemplateFromTask(projectId, form.getProjectTemplateID(), "project");
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.template.addnew.successmessage"));
            request.setAttribute("ProjectTemplateForm", form);           
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error Occuered While Creating The Project Template from Project" + e);
            e.printStackTrace();            
            messageUtil.handleServiceDeskException(request, e);
        }
    }
   // Hook for subclasses to adjust the data object before it is saved
   public DataObject getModifiedTemplateDO(DataObject dob) throws Exception {
     return dob;
   }
    /**
     * Validation runs before the uniqueness query, so empty or overlong values are reported before
     * any lookup. The insert uses the DataObject returned by getModifiedTemplateDO. Inline-image
     * handling runs after the insert against the stored DataObject. The form then receives the
     * generated id and is refreshed from the DataObject, and the same mutated form is returned.
     */
    private ProjectTemplateForm addProjectTemplateToDB(ProjectTemplateForm projectTemplateForm) throws Exception
    {
        checkMandatoryValues(projectTemplateForm);
        checkIfTemplateNameUnique(projectTemplateForm.getTemplateName());
        DataObject dob = SDFormUtil.getInstance().loadFormToDO(projectTemplateForm, getProjectTemplateDBTOJForm());
        dob = getModifiedTemplateDO(dob);
        dob = ResourcesUtil.getInstance().add(dob);
        CommonUtil.getInstance().parseDescStringForInlineImage(projectTemplateForm, projectTemplateForm.getDescription(), "ProjectTemplate");
        CommonUtil.getInstance().updateImageURLInDOB(dob,projectTemplateForm);
        projectTemplateForm.setProjectTemplateID(dob.getFirstValue("ProjectTemplate", "PROJECTTEMPLATEID"));
        SDFormUtil.getInstance().updateDOTOForm(dob, projectTemplateForm, getProjectTemplateDBTOJForm());
        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Project Template", projectTemplateForm.toString(), "", 2, 1);
        return projectTemplateForm;
    }
    
    /**
     * Checks the name for uniqueness only when it differs from the stored TEMPLATENAME, so saving
     * a template under its own unchanged name does not clash with itself.
     */
    private void updateProjectTemplateToDB(DataObject dob, ProjectTemplateForm presentForm) throws Exception
    {
        checkMandatoryValues(presentForm);
        if (!dob.getFirstValue("ProjectTemplate", "TEMPLATENAME").toString().equals(presentForm.getTemplateName())) {
                checkIfTemplateNameUnique(presentForm.getTemplateName());
        }
        // Applies the form onto the loaded DataObject in place, runs the subclass hook, then
        // updates. After the update, inline images are processed and the form is refreshed from
        // the result.
        dob = SDFormUtil.getInstance().updateFormToDO(dob, presentForm, getProjectTemplateDBTOJForm());
        dob = getModifiedTemplateDO(dob);
        dob = ResourcesUtil.getInstance().update(dob);
        CommonUtil.getInstance().parseDescStringForInlineImage(presentForm, presentForm.getDescription(), "ProjectTemplate");
        CommonUtil.getInstance().updateImageURLInDOB(dob,presentForm);
        SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectTemplateDBTOJForm());
    }
    /**
     * Loads the details first, so a missing id fails with the not-found error before any delete
     * runs. The loaded form also supplies the system log text after the row is gone. Inline
     * description images are removed after the row delete.
     */
    private void deleteProjectTemplate(Long projectTemplateId) throws Exception
    {
        ProjectTemplateForm form = getProjectTemplateDetails(projectTemplateId);
        Criteria crit = new Criteria(Column.getColumn("ProjectTemplate", "PROJECTTEMPLATEID"), projectTemplateId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(crit);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Project Template", form.toString(), "", 2, 3);
        CommonUtil.getInstance().deleteDescriptionInlineImages("ProjectTemplate",projectTemplateId+"", "");
    }
    /**
     * Fills the form's overview data: milestone templates through MilestoneTemplateUtil and task
     * templates through TemplateTaskProjectUtils, with a null second argument.
     */
    private void appendMilestoneAndTaskTemplates(ProjectTemplateForm form) throws Exception{
        Map assoc = new HashMap();
        form.toggleOverViewMap();
        MilestoneTemplateUtil.getInstance().addMilestoneTemplatesForOverView(form);
        form.setAssociatedTaskTemplates(TemplateTaskProjectUtils.getInstance().addTaskTemplatesForOverView(form.getProjectTemplateID(), null));
    }
    /**
     * Milestones are created before tasks, and the map returned by milestone creation is passed to
     * task creation, so tasks can be tied to the milestones built from the same template.
     */
    public void createMilestoneAndTaskUnderProject(SDRequestWrapper request, Long projectTemplateId, Long projectId) throws Exception
    {   
        HashMap milestoneTemplateIdMap = MilestoneTemplateUtil.getInstance().createMilestoneFromTemplate(request,projectTemplateId,projectId);
        TemplateTaskProjectUtils.getInstance().createTaskFromTemplate(request, projectTemplateId,projectId,milestoneTemplateIdMap);     
    }
    
    /**
     * Selects every ProjectTemplate column, plus the id under the alias ProjectTemplateID. A LEFT
     * JOIN to ProjectTemplate_Fields still returns a template that has no UDF row.
     */
    public SelectQueryImpl getProjectTemplateDetailsSelectQuery() throws Exception{
        SelectQueryImpl projectTemplateQuery = new SelectQueryImpl(Table.getTable("ProjectTemplate"));
        projectTemplateQuery.addSelectColumn(Column.getColumn("ProjectTemplate", "PROJECTTEMPLATEID", "ProjectTemplateID"));
        projectTemplateQuery.addSelectColumn(Column.getColumn("ProjectTemplate", "*"));
        projectTemplateQuery.addJoin(new Join("ProjectTemplate", "ProjectTemplate_Fields", new String[] {"PROJECTTEMPLATEID"}, new String[] {"PROJECTTEMPLATEID"}, Join.LEFT_JOIN));
        projectTemplateQuery.addSelectColumn(Column.getColumn("ProjectTemplate_Fields", "*"));
        return projectTemplateQuery;
    }
    
    /**
     * Runs the details query and converts the result to a new form through the DB-to-form map. A
     * missing id throws from getProjectTemplateDetailsDO.
     */
    public ProjectTemplateForm getProjectTemplateDetails(Long projectTemplateId) throws Exception
    {   
        DataObject dob = getProjectTemplateDetailsDO(projectTemplateId);
        ProjectTemplateForm form = new ProjectTemplateForm();
        SDFormUtil.getInstance().updateDOTOForm(dob, form,getProjectTemplateDBTOJForm());
        return form;
    }
    /**
     * When no ProjectTemplate row matches the id, the DataObject has no ProjectTemplate table,
     * which is turned into the "notexits" service desk exception that callers rely on.
     */
    public DataObject getProjectTemplateDetailsDO(Long projectTemplateId) throws Exception
    {   
        SelectQueryImpl sql = getProjectTemplateDetailsSelectQuery();
        sql.setCriteria(new Criteria(Column.getColumn("ProjectTemplate","PROJECTTEMPLATEID"), projectTemplateId, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (!dob.containsTable("ProjectTemplate")){
            throw messageUtil.constructSDException("sdp.project.template.notexits");
        }    
        return dob;
    }
    
    /**
     * Asks SDInputValidations whether the name already exists for ProjectTemplate and throws the
     * duplicate-name exception if it does. The null third argument means no existing record is
     * excluded from the check.
     */
    private void checkIfTemplateNameUnique(String templateName) throws Exception{
        if (SDInputValidations.getInstance().checkUniqueValueExists("ProjectTemplate", templateName, null)){
            throw messageUtil.constructSDException("sdp.project.template.duplicate.templatename");
        }
    }
    
    /**
     * Looks up a template by exact name match and returns the id from the first matching row.
     */
    public Long getProjectTemplateId (String templatename)throws Exception
    {
         SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectTemplate"));
         sql.addSelectColumn(Column.getColumn("ProjectTemplate","PROJECTTEMPLATEID"));
         sql.addSelectColumn(Column.getColumn("ProjectTemplate","TEMPLATENAME"));
         sql.setCriteria(new Criteria(new Column("ProjectTemplate","TEMPLATENAME"),templatename,QueryConstants.EQUAL));
         DataObject dob = DataAccessUtil.getInstance().get(sql);
         return (Long) dob.getFirstValue("ProjectTemplate","PROJECTTEMPLATEID");
    }
    
    /**
     * Looks up a template's name by id and returns it from the first matching row.
     */
    public String getProjectTemplateName (Long projectTemplateId)throws Exception
    {
         SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectTemplate"));
         sql.addSelectColumn(Column.getColumn("ProjectTemplate","PROJECTTEMPLATEID"));
         sql.addSelectColumn(Column.getColumn("ProjectTemplate","TEMPLATENAME"));
         sql.setCriteria(new Criteria(new Column("ProjectTemplate","PROJECTTEMPLATEID"),projectTemplateId,QueryConstants.EQUAL));
         DataObject dob = DataAccessUtil.getInstance().get(sql);
         return (String) dob.getFirstValue("ProjectTemplate","TEMPLATENAME");
    }
    
    /**
     * Runs the name query twice, once to test for null and once to fill the object. It returns
     * null rather than an empty object when no name is found.
     */
    public JSONObject getProjectTemplateNameAsJson (Long projectTemplateId)throws Exception
    {
        JSONObject projTemObj = null;  
          if(getProjectTemplateName(projectTemplateId) != null){    
            projTemObj = new JSONObject();
            projTemObj.put("id", projectTemplateId+"");
            projTemObj.put("name",getProjectTemplateName(projectTemplateId));         
          }
         return projTemObj;
    }
    /**
     * Viewing is allowed for users with the SDAdmin role or with AddProject permission. Without
     * either, the permission-denied exception is thrown.
     */
    public void checkProjectTemplateViewPermission(SDRequestWrapper request) throws Exception{
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null)){
            throw messageUtil.constructSDException("sdp.template.permission.denied");
        }
    }
    
    /**
     * Accepts the "ids" attribute as either a single Long, which is wrapped in a one-element list,
     * or an existing list, which is returned as is.
     */
    public List<Long> getIdsAsList(SDRequestWrapper request) throws Exception{
        if (request.getAttribute("ids").getClass() == Long.class) return Arrays.asList((Long)request.getAttribute("ids"));
        return (List<Long>)request.getAttribute("ids");
    }
    /**
     * Values are trimmed before both checks. Title must be non-empty and at most 250 characters,
     * and name non-empty and at most 100. Missing values are reported before length errors. For an
     * empty title and a 120-character name, only the mandatory error with "[title]" is thrown. The
     * length error surfaces only once both values are present.
     */
    private void checkMandatoryValues (ProjectTemplateForm form) throws Exception {
        List nullParams = new ArrayList();
        List lengthyParams = new ArrayList();
        if (form.getTitle()==null||"".equals(form.getTitle().trim())) {
            nullParams.add("title");
        }
        else if (form.getTitle().trim().length()>250){
            lengthyParams.add("title");
        }
        if (form.getTemplateName()==null||"".equals(form.getTemplateName().trim())) {
            nullParams.add("name");
        }
        else if (form.getTemplateName().trim().length()>100){
            lengthyParams.add("name");
        }
        if (!nullParams.isEmpty()){
            List paramsList = new LinkedList();
            paramsList.add(nullParams.toString());
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound", paramsList);
        }
        if (!lengthyParams.isEmpty()) {
            List paramsList = new LinkedList();
            paramsList.add(lengthyParams.toString());
            throw messageUtil.constructSDException("sdp.template.value.toolong", paramsList);
        }
    }
}
