/*
 * Manages project configuration records (project statuses, roles, project types and task types)
 * for the service desk. For statuses it maps request parameters to a form and the form to database
 * rows when adding, viewing or updating them. For every kind of record it builds cached id-to-name
 * lookups, and it renders such maps as HTML option lists or JSON objects. Deletes follow a shared
 * path: ids become a list of strings, protected defaults are dropped for roles and statuses, rows
 * still referenced elsewhere are flagged inactive and kept, and only the rest are deleted and
 * written to the system log. Callers should obtain the object through getInstance, which also sets
 * the message and encoding helpers the instance methods use.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectStatusForm;
import com.calvodex.servicedesk.project.util.GanttUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 *
 * ProjectConfigUtil Class that contains methods for Project Configurations
 *
 */
public class ProjectConfigUtil
{
    private static Logger logger = Logger.getLogger(ProjectConfigUtil.class.getName());
    /**
     * Shared instance handed out by getInstance; it stays null until the first successful call.
     */
    private static ProjectConfigUtil projectConfigUtil = null; 
    /**
     * Set only inside getInstance together with the instance; instance methods that report
     * messages read it, so it stays null if the object is used without getInstance ever having
     * run.
     */
    private static MessageUtil messageUtil = null;
    private static XSSEncoder xssEncoder = null;
    
    /**
     * This will return the shared instance of this class, creating it on first use
     * @return This will return the handle for the class
     * @throws java.lang.Exception
     */
    public static synchronized ProjectConfigUtil getInstance() throws Exception
    {
        // Synchronized lazy check: the first caller creates the instance and both helpers, and
        // later callers get the same object back.
        if(projectConfigUtil == null)
        {
            // ServiceDeskUtil is asked first for an object registered under the
            // PROJECT_CONFIG_UTIL key, and the result is cast to this class; a plain instance of
            // this class is the fallback when that returns null.
            projectConfigUtil = (ProjectConfigUtil) ServiceDeskUtil.getUtilClassInstance("PROJECT_CONFIG_UTIL", null);
            if (projectConfigUtil == null) {
                projectConfigUtil = new ProjectConfigUtil();
            }
            messageUtil = MessageUtil.getInstance();
            xssEncoder = XSSEncoder.getInstance();
        }
        return projectConfigUtil;
    }
    
    /**
     * this returns list of default status and defaults roles
     * @param entity
     * @return
     */
    public ArrayList getDefaultProjectEntities(String entity){
        // Order matters: updateProjectStatus reads index 0 as the open default and index 1 as the
        // closed default. Any entity other than "status" or "roles" yields an empty list.
        ArrayList returnTo = new ArrayList();
        if("status".equals(entity)){
        returnTo.add("Open");
        returnTo.add("Closed");
        }else if("roles".equals(entity)){
        returnTo.add("Project Admin");
        returnTo.add("Team Member");
        }
        return returnTo;
    }
    
    /**
     * Returns HTML Form to JForm Mapping
     * @return HTML Form to JForm Mapping
     * @throws java.lang.Exception
     */
    public Map getProjectStatushtmlTOJForm() throws Exception
    {
        // Keys are request parameter names and values are form property names; the LinkedHashMap
        // keeps insertion order for whoever iterates it.
        Map htmlTOJForm = new LinkedHashMap();
        htmlTOJForm.put("colorName", "Statuscolor");
        htmlTOJForm.put("isdeleted", "Isdeleted");
        htmlTOJForm.put("statusid", "Statusid");
        htmlTOJForm.put("internalname", "Internalname");
        htmlTOJForm.put("statusname","Statusname");
        htmlTOJForm.put("statusdescription", "Statusdescription"); 
        htmlTOJForm.put("iscompleted", "Iscompleted");
        
        return htmlTOJForm;
    }
    
    /**
     * Returns Jform to Database mapping
     * @return  Jform to Database mapping
     * @throws java.lang.Exception
     */
    public Hashtable getProjectStatusDBTOJForm() throws Exception
    {
        // Keys are Table:COLUMN names and values are form property names, used form-to-row on add
        // and update and row-to-form on view. The uvhPKColumn entry differs: its value is the
        // primary-key column itself, not a form property.
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("ProjectStatus:STATUSNAME", "Statusname");
        dbToJForm.put("ProjectStatus:STATUSCOLOR", "Statuscolor");
        dbToJForm.put("ProjectStatus:ISDELETED", "Isdeleted");
        dbToJForm.put("ProjectStatus:STATUSID", "Statusid");
        dbToJForm.put("ProjectStatus:INTERNALNAME","Internalname");
        dbToJForm.put("ProjectStatus:STATUSDESCRIPTION", "Statusdescription");
        dbToJForm.put("uvhPKColumn","ProjectStatus:STATUSID");
        dbToJForm.put("ProjectStatus:ISCOMPLETED", "Iscompleted");
        return dbToJForm;
    }
    
    /**
     * Returns Project Status SQl 
     * @return SelectQueryImpl of Project Status
     * @throws java.lang.Exception
     */
    public SelectQueryImpl getProjectStatusSQL() throws Exception
    {
        // Selects every ProjectStatus column but sets no criteria; callers add their own STATUSID
        // filter.
        SelectQueryImpl projectstatusSQL = new SelectQueryImpl(Table.getTable("ProjectStatus"));
        projectstatusSQL.addSelectColumn(Column.getColumn("ProjectStatus", "*"));
        return projectstatusSQL;
    }
    
    /**
     * this method will add new ProjectStatus 
     * @param request of type SDRequestWrapper
     * @return page to redirect
     * @throws java.lang.Exception
     */
    public String addProjectStatus(SDRequestWrapper request) throws Exception
    {
        // The default target is the list page, which is also what a failure returns, since the
        // catch leaves it unchanged.
        String returnTO = "ProjectStatusList";
        try
        {
            ProjectStatusForm form = new ProjectStatusForm();
   
            // Request parameters go into the form through the html map, then the form becomes a
            // new ProjectStatus row through the db map. The DataObject returned by add is kept
            // because the history entry reads STATUSID from it.
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getProjectStatushtmlTOJForm());
            DataObject dob = SDFormUtil.getInstance().loadFormToDO(form, getProjectStatusDBTOJForm());
            dob= ResourcesUtil.getInstance().add(dob);
            
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.projectstatus.addnew.successmessage"));
            // A SaveAndAddNew parameter of any value sends the user back to the add form instead
            // of the list.
            if(request.getParameter("SaveAndAddNew")!=null)
            {
                returnTO = "AddProjectStatus";
            }
            // The history text lists id, name, display description and inactive flag, one per
            // line, e.g. "ProjectStatusID : 7\nProjectStatusName : Review\n...".
            String historyMessageString = "ProjectStatusID : "+dob.getFirstValue("ProjectStatus", "STATUSID")+"\nProjectStatusName : "+form.getStatusname()+"\nDescription : "+form.getDisp_Statusdescription()+"\nInactive : "+form.getIsdeleted();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","ProjectStatus",historyMessageString,"ProjectStatus", 2, 1);
        }
        catch(Exception e)
        {
            // Errors are not rethrown: they are logged, handed to messageUtil to be shown on the
            // request, and the list page is returned.
            logger.log(Level.SEVERE, "Error Occuered While Adding new Project Status"+e);
            messageUtil.handleServiceDeskException(request,e);
        }
        return returnTO;
    }
    
    /**
     * this method will load an existing ProjectStatus into the form for editing
     * @param request of type SDRequestWrapper
     * @return page to redirect
     * @throws java.lang.Exception
     */
    public String viewProjectStatus(SDRequestWrapper request) throws Exception
    {
        String returnTO = "ProjectStatusList";
        try
        {
            // new Long throws on a missing or non-numeric statusid; that lands in the catch, so
            // the list page is returned instead of the edit form.
            Long projectstatusId = new Long(request.getParameter("statusid"));
            ProjectStatusForm form = new ProjectStatusForm(); 
            
            SelectQueryImpl sql = getProjectStatusSQL();
            sql.setCriteria(new Criteria(Column.getColumn("ProjectStatus","STATUSID"),projectstatusId,QueryConstants.EQUAL));
            
            DataObject dob = DataAccessUtil.getInstance().get(sql); 
            // Row values are copied into the form through the db map and stored under the
            // ProjectStatusForm attribute; the target switches to AddProjectStatus only after this
            // succeeds.
            SDFormUtil.getInstance().updateDOTOForm(dob, form, getProjectStatusDBTOJForm());
            request.setAttribute("ProjectStatusForm", form);
            returnTO = "AddProjectStatus";
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error Occuered While editing Project Status"+e);
            messageUtil.handleServiceDeskException(request,e);
        }
        return returnTO;
    }
    
    /**
     * this method will update the Project status Details
     * @param request of type SDRequestWrapper
     * @return page to redirect
     * @throws java.lang.Exception
     */
    public String updateProjectStatus(SDRequestWrapper request) throws Exception
    {
        String returnTO = "ProjectStatusList";
        try
        {
          // The existing row is loaded into the form first so its INTERNALNAME can be captured
          // before request values overwrite the form.
          Long projectstatusId = new Long(request.getParameter("statusid"));
          ProjectStatusForm form = new ProjectStatusForm();
          SelectQueryImpl sql = getProjectStatusSQL();
          sql.setCriteria(new Criteria(Column.getColumn("ProjectStatus","STATUSID"),projectstatusId,QueryConstants.EQUAL));
          DataObject dob = DataAccessUtil.getInstance().get(sql);
          SDFormUtil.getInstance().updateDOTOForm(dob, form, getProjectStatusDBTOJForm());
          
          // Captured before the request overlay and restored below, so no request parameter can
          // change a status's internal name.
          String prevInternalName = form.getInternalname();
          
          SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getProjectStatushtmlTOJForm());
          // isdeleted is set again straight from the request parameter after the mapped load.
          form.setIsdeleted(request.getParameter("isdeleted"));
          
          // Default statuses get fixed flags whatever the request sent: internal name equal to
          // index 0 ("Open") forces not completed and active, and index 1 ("Closed") forces
          // completed and active. Other statuses keep the request values. Example: editing Closed
          // with isdeleted=true still saves it as active and completed.
          ArrayList defaults = getDefaultProjectEntities("status");
          if(defaults.get(0).equals(prevInternalName)){
              form.setIscompleted(false);
              form.setIsdeleted(false);
          }
          else if(defaults.get(1).equals(prevInternalName)){
              form.setIscompleted(true);
              form.setIsdeleted(false);
          }

          form.setInternalname(prevInternalName); 
            
          // Form values are written back onto the DataObject loaded above, so update changes the
          // existing row rather than adding one.
          SDFormUtil.getInstance().updateFormToDO(dob, form, getProjectStatusDBTOJForm());
          ResourcesUtil.getInstance().update(dob);
          
          messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.projectstatus.update.successmessage"));
          if (request.getParameter("SaveAndAddNew") != null) {
              returnTO = "AddProjectStatus";
          }
            
          String historyMessageString = "ProjectStatusID : "+projectstatusId+"\nProjectStatusName : "+form.getStatusname()+"\nDescription : "+form.getDisp_Statusdescription()+"\nInactive : "+form.getIsdeleted();
          ServiceDeskUtil.getInstance().populateSystemLog("Admin","ProjectStatus",historyMessageString,"-",2,2);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error Occuered While updating Project Status"+e);
            messageUtil.handleServiceDeskException(request,e);
        }
        return returnTO;
    }
    
    /**
     * this method will delete the Project Status
     * @param request of type SDRequestWrapper
     * @return page to redirect
     * @throws java.lang.Exception
     */
    public String deleteProjectStatus(SDRequestWrapper request) throws Exception
    {
        String returnTO = "ProjectStatusList";
        try
        {
            // The id is passed as a one-element String array because the bulk delete compares ids
            // as strings. Open and Closed are skipped there and a referenced status is only
            // flagged inactive, yet the success message is appended whenever no exception occurs.
            Long projectstatusId = new Long(request.getParameter("statusid"));
            deleteProjectStatus(new Object[]{projectstatusId.toString()});
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.projectstatus.delete.successmessage"));
        }
        catch(Exception e)
        {
          logger.log(Level.SEVERE, "Error Occuered While deleting Project Status"+e);
          messageUtil.handleServiceDeskException(request,e);
        }
        return returnTO;
    }
    
    /**
     * this method will fetch the Task Types
     * @param returnAll true to include inactive task types
     * @return Taskstatushashmap
     * @throws java.lang.Exception
     */
    public HashMap getTaskTypes(Boolean returnAll) throws Exception
    {
        // Two cache entries exist, one for all task types and one for active ones (ISDELETED
        // false). returnAll picks which key is read and, in the active case, the row filter; for
        // all types the criteria stays null.
        String cacheObject = "TASKTYPES_ALL";
        Criteria crit = null;
        if (!returnAll) {
            cacheObject = "TASKTYPES_ACTIVE";
            crit = new Criteria(Column.getColumn("TaskTypeDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
        }
        // On a cache miss the map is built from one query and stored under the same key,
        // registered with the TaskTypeDefinition table name.
        HashMap taskTypesMap = (HashMap) SDCacheUtil.getFromCache(cacheObject);
        if (taskTypesMap == null) {
            List tableNames = new ArrayList();
            tableNames.add("TaskTypeDefinition");
            taskTypesMap = new HashMap();
            DataObject dob = getTaskTypesDo();
            
            Iterator itr =dob.getRows("TaskTypeDefinition", crit);
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                // Maps TASKTYPEID to TASKTYPENAME; the color column fetched by getTaskTypesDo is
                // not put in the map.
                taskTypesMap.put((Long)row.get("TASKTYPEID"),row.get("TASKTYPENAME"));
            }
            SDCacheUtil.addToCache(cacheObject, taskTypesMap,tableNames);
        }
        return taskTypesMap;
    }

    public Long getTaskTypeID(String taskTypeName) throws Exception
    {
        // Scans active task types only, through the shared instance, comparing names
        // case-insensitively; null means no active type has that name. If two names differ only in
        // case, which id is returned depends on map order.
        Map<Long, String> taskTypeMap = getInstance().getTaskTypes(false);
        Long taskTypeID = null;
        for(Map.Entry entry: taskTypeMap.entrySet())
        {
            if (taskTypeName.equalsIgnoreCase((String) entry.getValue())) {
                taskTypeID = (Long) entry.getKey();
                break;
            }
        }
        return taskTypeID;
    }
    
    private DataObject getTaskTypesDo() throws Exception {
        // Fetches every task type row, active or not; callers filter in memory.
        SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskTypeDefinition"));
        sql.addSelectColumn(Column.getColumn("TaskTypeDefinition", "TASKTYPEID"));
        sql.addSelectColumn(Column.getColumn("TaskTypeDefinition", "TASKTYPENAME"));
        sql.addSelectColumn(Column.getColumn("TaskTypeDefinition", "ISDELETED"));
        sql.addSelectColumn(Column.getColumn("TaskTypeDefinition", "TASKTYPECOLOR"));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }
    
    /**
     * this method will fetch the Project Types
     * @param returnAll true to include inactive project types
     * @return map of project type id to name
     * @throws java.lang.Exception
     */
    public HashMap getProjectTypes(Boolean returnAll) throws Exception
    {
        // Same two-key cache scheme as getTaskTypes, here for project types keyed by
        // PROJECTTYPEID.
        String cacheObject = "PROJECTTYPES_ALL";
        Criteria crit = null;
        if (!returnAll) {
            cacheObject = "PROJECTTYPES_ACTIVE";
            crit = new Criteria(Column.getColumn("ProjectTypeDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
        }
        HashMap projectTypesMap = (HashMap) SDCacheUtil.getFromCache(cacheObject);
        if (projectTypesMap == null) {
            List tableNames = new ArrayList();
            tableNames.add("ProjectTypeDefinition");
            projectTypesMap = new HashMap();
            DataObject dob = getProjectTypesDo();

            Iterator itr = dob.getRows("ProjectTypeDefinition", crit);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                projectTypesMap.put((Long) row.get("PROJECTTYPEID"), row.get("PROJECTTYPENAME"));
            }
            SDCacheUtil.addToCache(cacheObject, projectTypesMap, tableNames);
        }
        return projectTypesMap;
    }
    
    private DataObject getProjectTypesDo() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectTypeDefinition"));
        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID"));
        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPENAME"));
        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "ISDELETED"));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }
    
    /**
     * Shared base for the role lookups; it has no criteria, so each caller adds its own filter or
     * reads all rows.
     */
    private SelectQueryImpl getProjectRolesSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectRoles"));
        sql.addSelectColumn(Column.getColumn("ProjectRoles", "ROLEID"));
        sql.addSelectColumn(Column.getColumn("ProjectRoles", "ROLENAME"));
        sql.addSelectColumn(Column.getColumn("ProjectRoles", "ISDELETED"));
        return sql;
    }
    
    /**
     * this method returns the roleid 
     * @param roleName
     * @return Role ID
     * @throws java.lang.Exception
     */
    public Long getProjectRoleID(String roleName) throws Exception
    {
        // Unlike the cached lookups, this queries the database on every call and matches ROLENAME
        // exactly, case included; the first ROLEID in the result is returned.
        SelectQueryImpl sql = getProjectRolesSQL();
        sql.setCriteria(new Criteria(Column.getColumn("ProjectRoles", "ROLENAME"), roleName, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return (Long) dob.getFirstValue("ProjectRoles", "ROLEID");
    }
        
    /**
     * this method returns the role name from cache
     * @param roleid
     * @return Role Name
     * @throws java.lang.Exception
     */
    public String getProjectRoleName(Long roleid) throws Exception{
      // Uses the map of all roles, so an inactive role still resolves to its name; an unknown id
      // gives null.
      HashMap map = getProjectRoles(true);
      return (String)map.get(roleid);
    }
    
    /**
     * this method returns the project roles from cache
     * @param returnAll true to include inactive roles
     * @return map of role id to role name
     * @throws java.lang.Exception
     */
    public HashMap getProjectRoles(Boolean returnAll) throws Exception{
       // Same cache scheme as the other lookups, under PROJECTROLES_ALL or PROJECTROLES_ACTIVE.
       String cacheObject = "PROJECTROLES_ALL";
       Criteria crit = null;
       if(!returnAll){
           cacheObject = "PROJECTROLES_ACTIVE";
           crit = new Criteria(Column.getColumn("ProjectRoles","ISDELETED"),false,QueryConstants.EQUAL);
       }
       HashMap projectRolesMap = (HashMap)SDCacheUtil.getFromCache(cacheObject);
       if(projectRolesMap == null){
            List tableNames=new ArrayList();
            tableNames.add("ProjectRoles");
            projectRolesMap = new HashMap();
            DataObject dob =DataAccessUtil.getInstance().get(getProjectRolesSQL());
            Iterator itr = dob.getRows("ProjectRoles",crit);
            while(itr.hasNext()){
              Row row=(Row)itr.next();
              projectRolesMap.put((Long)row.get("ROLEID"),row.get("ROLENAME"));
            }
          SDCacheUtil.addToCache(cacheObject,projectRolesMap,tableNames);
       }   
      return projectRolesMap;
    }
    
    /**
     * this method returns the project roles from cache; the request is not used
     * @param returnAll true to include inactive roles
     * @return map of role id to role name
     * @throws java.lang.Exception
     */
    public HashMap getProjectRoles(Boolean returnAll,HttpServletRequest request) throws Exception{
       return getProjectRoles(returnAll);
    }
        
    
    /**
     * this method will fetch the Project Status
     * @return ProjectStatus
     * @throws java.lang.Exception
     */
    public HashMap getProjectStatus(Boolean returnAll) throws Exception
    {
        // Status map keyed by STATUSID with STATUSNAME values. It is separate from the
        // internal-name map used by getProjectStatusID, though both are cached with the
        // ProjectStatus table.
        String cacheObject = "PROJECTSTATUS_ALL";
        Criteria crit = null;
        if (!returnAll) {
            cacheObject = "PROJECTSTATUS_ACTIVE";
            crit = new Criteria(Column.getColumn("ProjectStatus", "ISDELETED"), false, QueryConstants.EQUAL);
        }
        HashMap projectStatusMap = (HashMap) SDCacheUtil.getFromCache(cacheObject);
        if (projectStatusMap == null) {
            List tableNames = new ArrayList();
            tableNames.add("ProjectStatus");
            projectStatusMap = new HashMap();
            DataObject dob = getProjectStatusDo();

            Iterator itr = dob.getRows("ProjectStatus", crit);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                projectStatusMap.put((Long) row.get("STATUSID"), row.get("STATUSNAME"));
            }
            SDCacheUtil.addToCache(cacheObject, projectStatusMap, tableNames);
        }
        return projectStatusMap;
    }

    public HashMap appendModuleToStatus(HashMap statusMap, String module) throws Exception
    {
        // Walks the key and value views together, relying on a HashMap iterating both views in the
        // same order so each key keeps its own value. Example: {3:"Open"} with module "Task"
        // becomes {3:"Open Task"}. The input map is left unchanged.
        HashMap map = new HashMap();
        Iterator itrKey = statusMap.keySet().iterator();
        Iterator itrValue = statusMap.values().iterator();

        while (itrKey.hasNext()) {
            map.put(itrKey.next(), itrValue.next()+" "+module);
        }

        return map;
    }
    
    /**
     * this method will fetch the project Status ID values
     * @param internalName
     * @return statusID
     * @throws java.lang.Exception
     */
    public Long getProjectStatusID(String internalName) throws Exception{
        // Matches internal names, not display names, ignoring case; e.g. "open" finds the id
        // stored under "Open". A null name or no match returns null.
        if(internalName == null){
            return null;
        }
        HashMap statusMap = getProjectStatusInternalNames();
        Iterator itrKey = statusMap.keySet().iterator();
        while(itrKey.hasNext()){
          String statusName = (String)itrKey.next();
          if(internalName.equalsIgnoreCase(statusName)){
            return (Long)statusMap.get(statusName);
          }
        }
      return null;
    }
    
    /**
     * this method will fetch the projectstatus
     * @return Dataobject
     * @throws java.lang.Exception
     */
    public DataObject getProjectStatusDo() throws Exception
    {
        // Same rows feed getProjectStatus; ISCOMPLETED is fetched as well, though the status map
        // does not use it.
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectStatus"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSNAME"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "ISDELETED"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "ISCOMPLETED"));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }    
    
    private HashMap getProjectStatusInternalNames() throws Exception{
      // This cache runs the other way from the rest: INTERNALNAME to STATUSID. Every row is
      // included, inactive ones too, so flagged statuses still resolve. If two rows share an
      // internal name, the later row read replaces the earlier.
      HashMap projectStatusMap = (HashMap)SDCacheUtil.getFromCache("PROJECTSTATUS_INTERNALNAMES");
       if(projectStatusMap == null){
            List tableNames=new ArrayList();
            tableNames.add("ProjectStatus");
            projectStatusMap = new HashMap();
            SelectQueryImpl sql =new SelectQueryImpl(new Table("ProjectStatus"));
            sql.addSelectColumn(Column.getColumn("ProjectStatus","STATUSID"));
            sql.addSelectColumn(Column.getColumn("ProjectStatus","INTERNALNAME"));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator itr=dob.getRows("ProjectStatus");
            while(itr.hasNext()){
                Row row=(Row)itr.next();
                projectStatusMap.put(row.get("INTERNALNAME"),(Long)row.get("STATUSID"));
            }
            SDCacheUtil.addToCache("PROJECTSTATUS_INTERNALNAMES", projectStatusMap,tableNames);
        }
      return projectStatusMap;
    }
    
    /**
     * this method converts Hashmap with key as String and value as Long to Html Options string
     * @param keyValueMap
     * @return Html Option String
     * @throws java.lang.Exception
     */
    public String getMapAsHtmlOptions(Map keyValueMap) throws Exception
    {
        // Null returns "" at once. An empty map also ends as "", because getAlphaSortedMap returns
        // null and the renderer returns "" for null.
        if(keyValueMap==null)
        {
            return "";
        }
        // Ids become option values and names become option text. Example: {5:"Open", 2:"Closed"}
        // is swapped to names mapped to "5" and "2", ordered by AlphabeticSortImpl, then rendered
        // as two option lines.
        TreeMap sortedMap = getAlphaSortedMap(keyValueMap);
        return getSortedMapAsHtmlOptions(sortedMap);
    }
    
    /**
     * this method converts TreeMap with key as String and value as Long to Html Options string
     * @param sortedMap
     * @return Html Option String
     * @throws java.lang.Exception
     */
    public String getSortedMapAsHtmlOptions(Map sortedMap) throws Exception
    {
        String optionString = "";
        if(sortedMap == null)
        {
            return optionString;
        }
        
        // Keys are the visible text and values the submitted value, the reverse of
        // getFilterMapAsHtmlOptions. Both iterators advance together, so each pair stays aligned.
        Iterator itrKey = sortedMap.keySet().iterator();
        Iterator itrValue = sortedMap.values().iterator();


        while(itrKey.hasNext())
        {
            // The value is attribute-encoded and the text HTML-encoded before going into markup;
            // each option ends with a newline.
            optionString += "<option value='" + xssEncoder.encodeHTMLAttribute(itrValue.next().toString()) + "'>"
                                   + xssEncoder.encodeHTML(itrKey.next().toString()) + "</option>" + "\n";
        }
        
        return optionString;
    }
    
    /**
     * Renders options the other way round: keys become option values, and values are looked up as
     * resource bundle keys to get the visible text.
     */
    public String getFilterMapAsHtmlOptions(Map sortedMap) throws Exception
    {
        String optionString = "";
        if(sortedMap == null)
        {
            return optionString;
        }
        
        Iterator itrKey = sortedMap.keySet().iterator();
        Iterator itrValue = sortedMap.values().iterator();
        
        // One bundle is created per call for the current user's id, not per option.
        SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

        while(itrKey.hasNext())
        {
            String filterName = itrValue.next().toString();
            
            // fall back to the raw name when no localized text exists
            try {
                filterName = bundle.getString(filterName);
            } catch(Exception ignored) {
            }
            
            // Both the value and the localized text go through encodeHTMLAttribute here, while
            // getSortedMapAsHtmlOptions uses encodeHTML for the text.
            optionString += "<option value='" + xssEncoder.encodeHTMLAttribute(itrKey.next().toString()) + "'>"
                                   + xssEncoder.encodeHTMLAttribute(filterName) + "</option>" + "\n";
        }
        
        return optionString;
    }
    
    public Map swapValueWithKeyForMap(Map keyValueMap)
    {
        // The LinkedHashMap keeps the swapped pairs in the input map's iteration order.
        LinkedHashMap sortedMap = new LinkedHashMap();
        return swapValueWithKeyForMap(keyValueMap,sortedMap);
    }
    
    private Map swapValueWithKeyForMap(Map keyValueMap,Map sortedMap)
    {
        // Turns id→name into name→id string. Entries with a null value are dropped, and when the
        // target treats two names as equal the last one iterated wins. Values must be Strings, or
        // the cast throws.
        Iterator itr = keyValueMap.keySet().iterator();

        while(itr.hasNext())
        {
            Object key = itr.next();
            String value = (String)keyValueMap.get(key);
            if(value!=null)
            {
                sortedMap.put(value, key.toString());
            }
        }
        return sortedMap;
    }
    
    public TreeMap getAlphaSortedMap(Map keyValueMap) throws Exception
    {
        // Null or empty input gives null rather than an empty map; the renderer turns that null
        // into "".
        if(keyValueMap == null || keyValueMap.isEmpty()) {
            return null;
        }
        else 
    	{
            // Swapping into this TreeMap orders the names by AlphabeticSortImpl as they are
            // inserted.
            TreeMap sortedMap = new TreeMap(new AlphabeticSortImpl());
            sortedMap = (TreeMap)swapValueWithKeyForMap(keyValueMap,sortedMap);
            return sortedMap;
    	}
    }
    
    public void deleteProjectRole(Object[] roleIDs) throws Exception
    {
        // Ids are handled as strings from here on. ArrayList.remove(Object) matches by equals, so
        // the default role ids are removed by their toString form, and only string ids from the
        // caller will match them.
        ArrayList projectRoleIDs = getArrayListOfStringArray(roleIDs);
        
        // Names are read before anything is deleted, so the log entries below can still name roles
        // that are gone.
        HashMap rolesMap = getProjectRoles(true);
        
        // Project Admin and Team Member are taken out of the list before anything else, so this
        // path never deletes them.
        Long allProjectRole = getProjectRoleID("Project Admin");
        Long teamMember = getProjectRoleID("Team Member");
        
        projectRoleIDs.remove(allProjectRole.toString());
        projectRoleIDs.remove(teamMember.toString());
        
        // If only default roles were passed, nothing is deleted or logged.
        if(projectRoleIDs.size()>0)
        {
            roleIDs = projectRoleIDs.toArray();
            
            // SDUserProjectRoles rows are deleted for every remaining id first, including roles
            // that turn out to be used by project members and are only flagged inactive below.
            Criteria criteria = new Criteria(Column.getColumn("SDUserProjectRoles", "PROJECTROLEID"), projectRoleIDs.toArray(), QueryConstants.IN);
            ResourcesUtil.getInstance().delete(criteria);
            
            // Finds roles still referenced by ProjectMembers; getUnAssociatedEntities flags those
            // inactive and drops them, so only unreferenced ids reach deleteUnAssociatedRows.
            DataObject projectMembersDataObject = getCofigDeleteAssociationDO(roleIDs, "ProjectRoles", "ProjectMembers", new String[]{"ROLEID"}, new String[]{"PROJECTROLEID"}, "PROJECTROLEID");
            projectRoleIDs = getUnAssociatedEntities(projectMembersDataObject, projectRoleIDs, "ProjectRoles", "ROLEID");
            
            deleteUnAssociatedRows(projectRoleIDs, "ProjectRoles", "ROLEID");
            // Only roles actually deleted are logged; roles that were flagged inactive are not.
            for (int i = 0; i < projectRoleIDs.size(); i++) {
                Long roleid = new Long(projectRoleIDs.get(i).toString());
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","ProjectRole","ProjectRoleId : "+roleid+"\nProjectRoleName : "+rolesMap.get(roleid),"-",2,3);
            }
        }
    }
    
    public void deleteProjectType(Object[] typeIDs) throws Exception
    {
        // Project types have no protected defaults; every id goes straight to the ProjectDetails
        // reference check.
        ArrayList projectTypeIDs = getArrayListOfStringArray(typeIDs);
        
        // Names are captured before deletion so the log lines below can still show them.
        HashMap typesMap = getProjectTypes(true);
        
        DataObject associatedIDsDataObject = getCofigDeleteAssociationDO(typeIDs,"ProjectTypeDefinition","ProjectDetails",new String[]{"PROJECTTYPEID"},new String[]{"PROJECTTYPEID"},"PROJECTTYPEID");
        projectTypeIDs = getUnAssociatedEntities(associatedIDsDataObject, projectTypeIDs, "ProjectTypeDefinition", "PROJECTTYPEID");
        deleteUnAssociatedRows(projectTypeIDs, "ProjectTypeDefinition", "PROJECTTYPEID");
        for (int i = 0; i < projectTypeIDs.size(); i++) {
            Long typeid = new Long(projectTypeIDs.get(i).toString());
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","ProjectType","ProjectTypeId : "+typeid+"\nProjectTypeName : "+typesMap.get(typeid),"-",2,3);
        }
    }
    
    public void deleteProjectStatus(Object[] statusIDs) throws Exception
    {
        ArrayList projectStatusIDs = getArrayListOfStringArray(statusIDs);
        
        // Status names are captured before deletion so the log can still show them.
        HashMap statusMap = getProjectStatus(true);
        
        // Open and Closed are looked up by internal name and removed from the list, so neither can
        // be deleted through this path.
        Long open = getProjectStatusID("Open");
        Long closed = getProjectStatusID("Closed");
        
        projectStatusIDs.remove(open.toString());
        projectStatusIDs.remove(closed.toString());
        // statusIDs is replaced with the filtered array so the association queries below skip the
        // protected ids.
        statusIDs = projectStatusIDs.toArray();
            
        if (projectStatusIDs.size() > 0) {
            // A status is kept if either ProjectDetails or MileStoneDetails refers to it. Both
            // checks use the same filtered array, and each removes its referenced ids from the
            // list and flags them inactive. Example: ids 4, 5 and 6, with 4 used by a project and
            // 5 by a milestone, leave only 6 to delete.
            DataObject statusDataObject = getCofigDeleteAssociationDO(statusIDs, "ProjectStatus", "ProjectDetails", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "STATUSID");
            projectStatusIDs = getUnAssociatedEntities(statusDataObject, projectStatusIDs, "ProjectStatus", "STATUSID");
            
            statusDataObject = getCofigDeleteAssociationDO(statusIDs, "ProjectStatus", "MileStoneDetails", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "STATUSID");
            projectStatusIDs = getUnAssociatedEntities(statusDataObject, projectStatusIDs, "ProjectStatus", "STATUSID");
            
            deleteUnAssociatedRows(projectStatusIDs, "ProjectStatus", "STATUSID");
        }
        // With no ids left the loop does nothing, so it needs no guard.
        for (int i = 0; i < projectStatusIDs.size(); i++) {
            Long statusid = new Long(projectStatusIDs.get(i).toString());
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","ProjectStatus","ProjectStatusId : "+statusid+"\nProjectStatusName : "+statusMap.get(statusid),"-",2,3);
        }
    }
    
    public void deleteTaskTypes(Object[] typeIDs) throws Exception
    {
        // Same flow as deleteProjectType, checking TaskDetails for references; no task type is
        // protected.
        ArrayList taskTypeIDs = getArrayListOfStringArray(typeIDs);
        
        HashMap taskTypesMap = getTaskTypes(true);
        
        DataObject dob = getCofigDeleteAssociationDO(typeIDs,"TaskTypeDefinition","TaskDetails",new String[]{"TASKTYPEID"},new String[]{"TASKTYPEID"},"TASKTYPEID");
        taskTypeIDs = getUnAssociatedEntities(dob, taskTypeIDs, "TaskTypeDefinition", "TASKTYPEID");
        deleteUnAssociatedRows(taskTypeIDs, "TaskTypeDefinition", "TASKTYPEID");
        for (int i = 0; i < taskTypeIDs.size(); i++) {
            Long taskTypeId = new Long(taskTypeIDs.get(i).toString());
            ServiceDeskUtil.getInstance().populateSystemLog("TASKTYPE","-","TaskTypeId : "+taskTypeId+"\nTaskTypeName : "+taskTypesMap.get(taskTypeId), "-", 2, 3);
        }
    }
    
    public void deleteUnAssociatedRows(ArrayList array, String tbname, String colname) throws Exception
    {
        // An empty list deletes nothing, so an IN criteria with no values is never built.
        if (array.size() > 0)
        {
            // One delete removes all listed ids through an IN criteria on the given column.
            Criteria criteria = new Criteria(Column.getColumn(tbname, colname), array.toArray(), QueryConstants.IN);
            ResourcesUtil.getInstance().delete(criteria);
        }
    }
    
    public DataObject getCofigDeleteAssociationDO(Object[] entityids, String baseTableName, String refTableName, String[] baseTableColumns, String[] referencedTableColumns, String idCheckColumnName) throws Exception
    {
        // Queries the referencing table, left-joined to the base table on the paired column
        // arrays, keeping rows whose idCheckColumnName is in entityids. Only base-table columns
        // are selected, so the result holds the base rows still referenced. Example:
        // ProjectDetails rows with STATUSID 4 yield ProjectStatus row 4.
        SelectQueryImpl sql = new SelectQueryImpl(new Table(refTableName));
        Join join = new Join(refTableName,baseTableName,referencedTableColumns,baseTableColumns,Join.LEFT_JOIN);
        sql.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn(refTableName, idCheckColumnName),entityids,QueryConstants.IN);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn(baseTableName, "*"));
        return DataAccessUtil.getInstance().get(sql);
    }
    
    public ArrayList getArrayListOfStringArray(Object[] array) throws Exception
    {
        // Null in gives null out; otherwise elements are copied in order, so later removals leave
        // the caller's array untouched.
        if (array == null) {
            return null;
        }
        ArrayList arraylist = new ArrayList();
        for (int i = 0; i < array.length; i++) {
            arraylist.add(array[i]);
        }
        return arraylist;
    }
    
    /**
     * Removes the ids still referenced elsewhere from the list and marks those rows as deleted instead
     */
    public ArrayList getUnAssociatedEntities(DataObject dob, ArrayList array, String tbname, String colname) throws Exception
    {
        // If the association query returned no base-table rows, nothing is referenced and the list
        // comes back unchanged.
        if (dob.containsTable(tbname))
        {
            Iterator iter = dob.getRows(tbname);
            while (iter.hasNext())
            {
                Row row = (Row) iter.next();
                // The id is turned into a string with + "" so it equals the string ids in the
                // list; a Long would not match them.
                array.remove(row.get(colname) + "");
                
                // Referenced rows are soft-deleted by setting ISDELETED, and all of them are saved
                // in a single update after the loop.
                row.set("ISDELETED",true);
                dob.updateRow(row);
            }
           ResourcesUtil.getInstance().update(dob);
        }
        return array;
    }

    public String getProjectStatusName(Long statusID) throws Exception
    {
    	String projectStatusName = null;
    	
    	// Reads the map of all statuses, so inactive ones still have a name; unknown ids give
    	// null.
    	HashMap statusMap = getProjectStatus(true);
    	if(statusMap.containsKey(statusID))
    	{
    	    projectStatusName = (String) statusMap.get(statusID);
    	}
    	
        return projectStatusName;
    }
    
    public Long getProjectTypeID(String typeName) throws Exception{
        // Case-insensitive search over all project types, inactive ones included, unlike
        // getTaskTypeID, which sees only active ones.
        HashMap typeMap = getProjectTypes(true);
        for(Object projectTypeID : typeMap.keySet())
        {
            if(typeName.equalsIgnoreCase((String)typeMap.get(projectTypeID)))
            {
                return (Long)projectTypeID;
            }
        }
        return null;
    }
    
    public JSONObject getProjectTypeAsJson(Long typeID) throws Exception
    {
        JSONObject projectTypeObj = null;
        if(typeID != null)
        {
            // GanttUtil's map is read as id → list holding the color at index 0 and the name at
            // index 1. A null id, or one absent from the map, gives null rather than an empty
            // object.
            HashMap colorMap = GanttUtil.getInstance().getIdColorMap("projecttypes");
            if(colorMap.containsKey(typeID))
            {
                ArrayList list = (ArrayList) colorMap.get(typeID);
                projectTypeObj = new JSONObject();
                // The id goes out as a string here, while getTaskTypeAsJson puts the Long itself.
                projectTypeObj.put("id", typeID.toString());
                projectTypeObj.put("color", list.get(0));
                projectTypeObj.put("name", list.get(1));
            }
        }
        return projectTypeObj;
    }
    
    public JSONObject getTaskTypeAsJson(Long taskTypeId) throws Exception
    {
        JSONObject taskTypeObj = null;
        if(taskTypeId != null)
        {
            HashMap colorMap = GanttUtil.getInstance().getIdColorMap("tasktypes");
            if(colorMap.containsKey(taskTypeId))
            {
                ArrayList list = (ArrayList) colorMap.get(taskTypeId);
                taskTypeObj = new JSONObject();
                taskTypeObj.put("id", taskTypeId);
                taskTypeObj.put("color", list.get(0));
                taskTypeObj.put("name", list.get(1));
            }
        }
        return taskTypeObj;
    }
    
    public JSONObject getProjectRoleAsJson(Long roleId) throws Exception
    {
        JSONObject projectRoleObj = null;
        // Only active roles are considered, so an inactive or unknown role id gives null.
        HashMap projectRoles = getProjectRoles(false);
        if(projectRoles.containsKey(roleId))
        {
            projectRoleObj = new JSONObject();
            projectRoleObj.put("id", roleId.toString());
            projectRoleObj.put("name", (String)projectRoles.get(roleId));
        }
        
        return projectRoleObj;
    }
    
    public JSONObject getProjectStatusJson(Long statusID) throws Exception
    {
        JSONObject statusObj = null;
        if(statusID != null)
        {
            // Unlike the other JSON helpers, the object is created before the lookup, so an id
            // missing from the color map yields an empty object; only a null id yields null.
            statusObj = new JSONObject();
            HashMap colorMap = GanttUtil.getInstance().getIdColorMap("projectstatus");
            if(colorMap.containsKey(statusID))
            {
                ArrayList list = (ArrayList) colorMap.get(statusID);
                statusObj.put("id", statusID.toString());
                statusObj.put("color", list.get(0));
                statusObj.put("name", list.get(1));
            }
        }
        return statusObj;
    }
}
