package com.adventnet.servicedesk.change;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ApprovalForm;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper for change queries, bulk assignment and copying a change. cmQUtil and chgTpltUtil are
 * static and start null, so they must be assigned before methods that use them run.
 */
public class ChangeManagementUtil {

    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    
    private ProblemAndChangeUtil pcUtil = null;
    public static ChangeTemplateUtil chgTpltUtil = null;
    public static CMQueryUtil cmQUtil = null;
    
	public HashMap getTrimmedChangeDetails(Long changeid) throws Exception{

		return cmQUtil.getTrimmedChangeDetails(changeid);
	}
	
    /**
     * Returns catId and catName for the change; if several ChangeDetails rows come back, the last
     * one wins. Any exception, including a non-numeric changeId, is printed and null is returned
     * instead of thrown.
     */
    public HashMap getCategoryForChange(String changeId) throws Exception{

        logger.log(Level.FINER, "getchangedetailsforactionset() changeid::"+changeId);
        try{
            HashMap map = new LinkedHashMap();
            Long cId = new Long(changeId);
            DataObject obj = getInstance().getChangeDetailsFromThreadLocal(cId);
            Iterator itr = obj.getRows("ChangeDetails");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                logger.log(Level.FINER, "getchangedetailsforactionset() row::"+row);
                Long categoryId = (Long)row.get("CATEGORYID");
                String categoryName = SDUtil.getCategoryName(categoryId,"");
                map.put("catId",categoryId);
                map.put("catName", categoryName);
            }
            logger.log(Level.FINE, "getcategorydetailsforchange() map::"+map);
            return map;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
    * Returns Site and Group restriction criteria for the change records based on the users role
    * @param siteId
    * @return 
    * @throws java.lang.Exception
    */
    public  Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId) throws Exception
    {
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, null);
    }
    
    /**
     * Returns a criteria restricting the change records by site and group according to the user's roles.
     * SDAdmin users, and users with ViewChanges but no narrower view role, get no restriction when
     * all sites ("-2") or no site ("0") is selected; otherwise the criteria combines the selected or
     * associated sites, the user's queues and the changes associated with the user.
     *
     * @param siteId
     * @param tableAlias in the case of joins use the appropriate table name wherethe criteria has to be generated
     * @return criteria
     * @throws java.lang.Exception 
     */
     public   Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias) throws Exception
    {
        Credential cred = AuthUtil.getUserCredential();
        Criteria siteCrit = null;
        Criteria noSiteCrit = null;
        Criteria queuCrit = null;
        Criteria finalCrit = null;
        Criteria roleCriteria = null ;
        Criteria calenderSiteCrit = null;

        Boolean isQueueRes = false;
        Boolean isSiteRes = false;
        Boolean isAssignedToHim = false;
        Boolean isAll = false;
        Map sites = new Hashtable() ;

        if(tableAlias == null){
            tableAlias = "ChangeDetails";
        }

        List roleList = cred.getRoles();

        if (roleList.contains("ViewChanges"))
        {
            if(roleList.contains("ViewQueueReq"))
            {
                isQueueRes = true;
                Vector vect = TechAutoAssignUtil.getInstance().getQueueForTech(cred.getUserId());
                queuCrit = getQueueTechCriteria(vect, tableAlias);
            }
            else if (roleList.contains("ViewScopedReq"))
            {
                isAssignedToHim = true;
            }
            else if (roleList.contains("ViewAssociatedSiteData"))
            {
                isSiteRes = true;
            }
            else if(ServiceDeskUtil.getInstance().isMSPLicense() && roleList.contains("ViewAssociatedAccountData"))
            {
                isSiteRes = true;
            }
            else
            {
                isAll = true;
            }
        }
        else
        {
            isAssignedToHim = true;
        }

        // Only an SDAdmin user with unrestricted view skips this block. Any other user asking for
        // all sites ("-2") gets a criterion over the current user's sites. siteId must not be
        // null, since equals is called on it.
        if(siteId.equals("-2") && (!roleList.contains("SDAdmin")||!isAll))
        {
            //all sites
            sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()) ;
            // With no associated sites, siteCrit stays null unless the user holds
            // ViewRequestsNotInAnySite. In that case the criterion covers only changes whose
            // SITEID is null.
            if(sites != null && !sites.isEmpty()) // To show changes without sites alone if there is no site
            {
                Object[] siteArr = sites.keySet().toArray();
                siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),siteArr,8);
                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
                {
                    siteCrit = siteCrit.or(new Criteria(Column.getColumn(tableAlias,"SITEID"),null,0));
                }
            }
            else
            {
                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
                {
                    siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),null,0);
                }
            }
        }
        else
        {
            // "-2" reaches here only for an SDAdmin user with unrestricted view. "", "-2" and "0"
            // add no site criterion, and "-1" selects changes with no site.
            if(siteId.equals("") || siteId.equals("-2") || siteId.equals("0"))
            {
                // No site selected
            }
            else if(siteId.equals("-1"))
            {
                siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),null,0);
            }
            else
            {
                //Get site,check for previledge and add criteria
                Boolean siteAccess = false;
                // Any other siteId must be numeric, or Long.valueOf throws, and it must be within
                // the user's scope. Holders of ViewChanges or one of the three view roles need it
                // among their sites. Other users need it to equal their own site. An empty site
                // map leaves access false.
                if(roleList.contains("ViewChanges"))
                {
                    sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()) ;
                    if(sites != null && !sites.isEmpty())
                    {
                        siteAccess = sites.containsKey(Long.valueOf(siteId));
                    }                
                }
                else if(roleList.contains("ViewQueueReq") || roleList.contains("ViewScopedReq") || roleList.contains("ViewAssociatedSiteData"))
                {
                    sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                    if(sites != null && !sites.isEmpty())
                    {
                        siteAccess = sites.containsKey(Long.valueOf(siteId));
                    }                
                }
                else if(!roleList.contains("ViewChanges"))
                {
                    String siteIDForRequester = ServiceDeskUtil.getInstance().getUserSite(cred.getUserId()).toString();
                    siteAccess = siteIDForRequester.equals(siteId);
                }
                // A site outside the user's scope raises an exception rather than returning an
                // empty criterion.
                if(!siteAccess)
                {
                    throw new Exception("Site mentioned does not falls under the scope of user");
                }
                siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),siteId,0);
            }
        }
        
        //If user has the role to get requests associated to him	
        roleCriteria = cmQUtil.getCritieriaForChangeIdsAssociatedWithUser(null, tableAlias);
        // The restriction flags are set in one if/else chain, so exactly one of them is true in
        // this branch and at most one block below assigns finalCrit. SDAdmin users and users with
        // unrestricted view never use the "-2" site work done above. They get null, meaning no
        // restriction, for both "-2" and "0".
        if(!roleList.contains("SDAdmin") && !isAll)
        {
            if(siteId.equals("-2")){
                if(isSiteRes)
                {
                    if(siteCrit != null){
                        finalCrit = siteCrit.or(roleCriteria);
                    }
                    else{
                        finalCrit = roleCriteria;
                    }
                	
                }
                // With all sites selected, queue users see changes that are associated with them
                // or sit in their queues, whatever the site. siteCrit is not applied here.
                if(isQueueRes)
                {
                    Criteria roleOrGroupCrit = roleCriteria;
                    if(queuCrit != null)
                    {
                        roleOrGroupCrit = roleOrGroupCrit.or(queuCrit);
                    }
                    finalCrit = roleOrGroupCrit;
                }
                if(isAssignedToHim){
                    finalCrit = roleCriteria;
                }
            }
            else
            {
                // A site-restricted user with a specific site gets only the site criterion,
                // without the associated-changes criterion.
                if(isSiteRes)
                {
                    finalCrit = siteCrit;
                }
                if(isQueueRes)
                {
                    Criteria roleOrGroupCrit = roleCriteria;
                    if(queuCrit != null)
                    {
                        roleOrGroupCrit = roleOrGroupCrit.or(queuCrit);
                    }
                    // For a chosen site this narrows to that site AND (associated OR queued). For
                    // example, siteId "3" gives SITEID 3 combined with either the user's changes
                    // or GROUPID in the user's queues.
                    if(siteCrit != null){
                        finalCrit = siteCrit.and(roleOrGroupCrit);
                    }else{
                        finalCrit = roleOrGroupCrit;
                    }                
                }
                if(isAssignedToHim)
                {
                    if(siteCrit != null){
                        finalCrit = siteCrit.and(roleCriteria);
                    }
                    else{
                        finalCrit = roleCriteria;
                    }
                }
            }
        }
        else
        {
            // "" and "-1" fall through to siteCrit. That is null for "", the null-SITEID criterion
            // for "-1", and the single site for any other id.
            if(siteId.equals("-2") || siteId.equals("0"))
            {
                return (Criteria)null;
            }
            finalCrit = siteCrit;
        }
        logger.log(Level.FINE,"Criteria used in sgt"+finalCrit);
        return finalCrit;
    }
    
    /**
    * queue Criteria for technician
    * @param queue
    * @return 
    */
    public  Criteria getQueueTechCriteria(Vector queue, String tableAlias)
    {
        Criteria crit_q = null;
        if(tableAlias == null){
            tableAlias = "ChangeDetails";
        }
        // A null or empty queue gives null, so callers must check for null before combining it, as
        // the method above does.
        if(queue != null && queue.size() != 0){
            crit_q = new Criteria(Column.getColumn(tableAlias,"GROUPID"),queue.toArray(),8);
        }
        return(crit_q);
    }
    public  Criteria getQueueTechCriteria(Vector queue)
    {
        return getQueueTechCriteria(queue, null);
    }
    
  /**
  * Bulk assigns the given changes to the owner.
  * A change is assigned only if the user is allowed to edit it,
  * else these changes will be retrieved in map and shown to user with the appropriate message.
  * @param changes
  * @param userID
  * @param ownerID
  * @return map of the change ids that were restricted from edit or by site 
  * @throws java.lang.Exception 
  */
  public  HashMap changeBulkAssign(String[] changes ,Long userID ,Long ownerID)
      throws Exception
  {
      // Ids that match no ChangeDetails row appear in neither list. If anything throws, the error
      // is printed and the map is returned without its two keys.
      HashMap idMap = new HashMap();
      try
      {
        ArrayList tableName = new ArrayList();
        tableName.add("ChangeDetails");
        
        ArrayList editRestrictList = new ArrayList();
        ArrayList siteRestrictList = new ArrayList();
        Criteria detCri = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),changes,8);   
        DataObject bulkDO = DataAccessUtil.getInstance().get("ChangeDetails",detCri);
        Iterator itr = bulkDO.getRows("ChangeDetails");
        while(itr.hasNext())
        {
            Row chRow = (Row) itr.next();
            DataObject singleDO = bulkDO.getDataObject(tableName, chRow);
            Long changeId = (Long)chRow.get("CHANGEID");
            logger.log(Level.INFO,"changebulkassign changeid::"+changeId);
            Long submnStageId = ChangeAdminUtil.getInstance().getStageId("Submission");
            
                Hashtable<String, Boolean> subPermVals = (Hashtable) AccessTheChange.getInstance().getUIPermissionsForChange(singleDO, null, changeId.toString(), submnStageId, userID).get("MAIN");
            boolean editSubmnTab = subPermVals.get("edit").booleanValue();
            boolean cmcoEdit = AccessTheChange.getInstance().toAllowGlobalEdit(userID, changeId, singleDO);
            
            boolean siteRestriction = false;
            logger.log(Level.INFO,"changebulkassign permission::"+((editSubmnTab || cmcoEdit)));
            // A change may be assigned through either the Submission stage edit permission or
            // global edit. One lacking both is listed and skipped, never assigned.
            if (!editSubmnTab && !cmcoEdit){
                editRestrictList.add(changeId);
                continue;
            }
            // A false return from assignOwner is treated as a site restriction, and the change
            // goes into siterestrictlist.
            siteRestriction = ProblemAndChangeUtil.getInstance().assignOwner(changeId,ownerID,"Change",singleDO);
            if(!siteRestriction){
                siteRestrictList.add(changeId);
            }
        }
        idMap.put("editrestrictlist",editRestrictList);
        idMap.put("siterestrictlist",siteRestrictList);
        logger.log(Level.INFO,"changebulkassign editRestrictList::"+editRestrictList+"::siteRestrictList::"+siteRestrictList);
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    return idMap;
  } 
  
    /**
     * Builds one DataObject per id, and a repeated id keeps the last fetch. On failure the
     * exception is logged and rethrown, and the partial map is dropped.
     */
    public HashMap<Long, DataObject> getALLChangeDO(List<Long> changeID)throws Exception {
        logger.log(Level.INFO, "IN change api,get all operation..\n Getting Dataobjects for the list of changeId's" + changeID);
        HashMap<Long, DataObject> changeDOMap = new HashMap<Long, DataObject>();

        Iterator<Long> changeIDIterator = changeID.iterator();
        try {
            while (changeIDIterator.hasNext()) {

                Long changeId = changeIDIterator.next();
                DataObject changeDO = cmQUtil.getChangeDOWithSiteRule(changeId.toString());
                changeDOMap.put(changeId, changeDO);
                // Clears the thread-local change details after each fetch, so details held for one
                // change are not left on the thread for the next.
                this.resetChangeDetailsInThreadLocal();
            }
            return changeDOMap;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting dataobjects for getall operation(change api)\n" + e);
            throw e;
        }
    }
  
   public String getTimeAsString(Long userID, Long dateVal) throws Exception {
        // A null userID means the current user, whose locale picks the "sdp.common.na" text handed
        // to SDUtil.
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
            String naStr = bnd.getString("sdp.common.na");
            return SDUtil.getTimeAsString(userID,dateVal,naStr);
    }
   
    public String getDateAsString(Long userID,Long dateVal) throws Exception{
        // A null userID means the current user, whose locale picks the "sdp.common.na" text handed
        // to SDUtil.
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String naStr = bnd.getString("sdp.common.na");
        return SDUtil.getDateAsString(userID,dateVal,naStr,true);
    }

    /**
     * Keys are lowercased alias names mapped to column names, so aliases differing only in case
     * collapse into one entry, the last row read.
     */
    public HashMap getUDFAliasesMap() throws Exception {
        DataObject obj = pcUtil.getColumnAliases("Change_Fields");
        Iterator iter = obj.getRows("ColumnAliases");
        HashMap<String, String> udfFields = new HashMap<String, String>();
        while (iter.hasNext()) {
            Row current = (Row) iter.next();
            String aliasName = (String) current.get("ALIASNAME");
            aliasName = aliasName.toLowerCase();
            udfFields.put(aliasName, (String) current.get("COLUMNNAME"));
        }
        return udfFields;
    }
    
     /**
      * Everything from begin to commit runs in one user transaction, so a failure in any copy step
      * also rolls back the newly added change. The returned map holds CHANGEID and
      * MANDATORYSKIPPED, which is true when logSkippedMandatoryFields reports skipped fields.
      */
     public HashMap copyChange(Long changeId,Long userID)throws Exception{
        Long newChangeId;
        Long Copyresult = null;
        try {
            logger.log(Level.INFO, " In copy change of changeManagement for changeid"+changeId+" by user "+userID);
            ResourcesUtil.getInstance().getUserTransaction().begin();
            ChangeForm changeFormObject = cmQUtil.getChangeForm(changeId,userID);
            SubmissionForm submissionFormObject = changeFormObject.getSubmissionForm();
            Long tempID = submissionFormObject.getTemplateId();
            // A change built from a deleted template is not copied; the exception leads to the
            // rollback below.
            Boolean isDeleted = ChangeTemplateUtil.getInstance().isTemplateDeleted(tempID);
            if(isDeleted){
                throw new Exception("Template is deleted");
            }
            this.resetChangeDetailsInThreadLocal();
            changeFormObject.getPlanningForm();
            ArrayList udf_Fields = chgTpltUtil.getUDFFields();
            Hashtable  availableReq = HdServiceDeskUtil.getInstance().getAllUser();
            HashMap values = this.getSubmissionStageValues(submissionFormObject,changeId,udf_Fields,availableReq);
            // The new change is created first because every later copy step needs its CHANGEID.
            DataObject newChangeObject = CMSubmission.getInstance().addChange(values,"","COPY");
            Row newChangeRow = newChangeObject.getRow("ChangeDetails");
            newChangeId =  (Long)newChangeRow.get("CHANGEID");
            Boolean isMandatorySkipped = logSkippedMandatoryFields(values, tempID, newChangeId, udf_Fields);
            this.copyChangeAttachments(changeFormObject, newChangeId ,"SUBMISSION");
            this.copychangeRoles(submissionFormObject,newChangeId,userID);
            this.copyPlanningStageDetails(changeFormObject,newChangeId,changeId);
            this.copyChangeAttachments(changeFormObject, newChangeId, "PLANNING");
            this.copyApprovalStage(changeFormObject,newChangeId,changeId,userID,availableReq);
            this.copyImplementationDetails(changeId,changeFormObject,newChangeId);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // Auto actions run only after commit, so they act on the committed change.
            ActionExecutionUtil.getInstance().invokeAutoActionExecutor(newChangeObject, null, newChangeId, "Add", "change", null);
            Copyresult = newChangeId;
            HashMap result = new HashMap();
            result.put("CHANGEID",Copyresult);
            result.put("MANDATORYSKIPPED",false);
            if(isMandatorySkipped){
                result.put("MANDATORYSKIPPED",true);
            }
            return result;    
        }catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while copying a change");
            e.printStackTrace();
            throw e;
        }

    }
     
    /**
     * Mutates the source form's downtime maps in place before saving. Each entry gets start and
     * end of 0 and the new change id, so the copy carries the entries without their times. The map
     * must be a LinkedHashMap or the cast throws.
     */
    private void copyDownTimeDetails(ChangeForm changeFormObject,Long changeId,Long oldChangeId)throws Exception{
        try{
            PlanningForm planningFormObject = changeFormObject.getPlanningForm();
           LinkedHashMap downTimeMap = (LinkedHashMap)planningFormObject.getDowntimeDetails();
            Set downTimeSet = downTimeMap.keySet();
            Iterator downTimeIterator = downTimeSet.iterator();
            while( downTimeIterator.hasNext())
            {
                Map  downTime = (Map)downTimeMap.get(downTimeIterator.next());
                downTime.put("start", new Long("0"));
                downTime.put("end", new Long("0"));
                downTime.put("changeid", String.valueOf(changeId));
            }
            cmQUtil.saveDownTime(downTimeMap,String.valueOf(changeId),"COPY");
        }catch(Exception e){
            throw e;
        }
    }
    
    /**
     * A CAB member is kept only if the id is still among all users and getValidCABMember accepts
     * it. When none remain, updateChangeCAB is still called with an empty list.
     */
    private void copyApprovalStage(ChangeForm changeFormObject,Long changeId,Long oldChangeId,Long userID,Hashtable availableReq)throws Exception{
        try{
            ApprovalForm approvalFormObject = changeFormObject.getApprovalFormObject();
            List CABList = approvalFormObject.getCABUsersList();
            ArrayList copyCABList = new ArrayList();
            ArrayList finalCABList = new ArrayList();
            logger.log(Level.FINE,"In copy change-approval stage existing change"+oldChangeId+
                    "  new change"+changeId+" with list"+CABList);
            if(CABList !=null && !CABList.isEmpty()){
                Iterator cabListIterator = CABList.iterator();
                while(cabListIterator.hasNext()){
                    String  cabId = (String)cabListIterator.next();
                    Long.valueOf(cabId);
                    if(availableReq.containsKey(Long.valueOf(cabId))){
                        copyCABList.add(cabId);
                    }
                }
                if(copyCABList!=null && !copyCABList.isEmpty()){
                  finalCABList = CMQueryUtil.getInstance().getValidCABMember(copyCABList);
                }
            }
            cmQUtil.updateChangeCAB(changeId, finalCABList,userID,"COPY");
        }catch(Exception e){
            logger.log(Level.INFO,"Exception while copying approval stage"+e);
            e.printStackTrace();
            throw e;
        }
    }

  /**
   * rolesVsUsers maps each role id to a JSON string whose first key is the role name, holding an
   * array of one-key objects from user id to name. For example, {"5":"{\"R\":[{\"12\":\"n\"}]}"}
   * keeps user 12 for role 5 only if 12 is still allowed. Roles that admit all users are checked
   * against all users, and other roles against technicians of the change's site. A role whose
   * users are all dropped is still saved, with an empty array.
   */
  private void copychangeRoles (SubmissionForm submissionFormObject,Long changeId,Long userId)throws Exception{
      try{
          Map changeRolesDetail = new HashMap();
          JSONObject rolesVsUsers = submissionFormObject.getChangeRolesDetail();
          Iterator roleKey =  rolesVsUsers.keys();
          Long siteId = submissionFormObject.getSiteId();
          Hashtable allUSers = HdServiceDeskUtil.getInstance().getAllUser();
          Hashtable  techniciansAlone = HdServiceDeskUtil.getInstance().getAllTechnician(siteId);
          HashMap roleidVsUsers = new HashMap();
          while(roleKey.hasNext())
          {
              String roleId = (String)roleKey.next();
              Long id = Long.parseLong(roleId);
              Hashtable availableTech = new Hashtable();
              Boolean isAlluserRole = CMQueryUtil.getInstance().isRoleAllUsers(id);
              if(isAlluserRole){
                    availableTech = allUSers;
              }
              else{
                    availableTech = techniciansAlone;
              }
              String rolevalues = rolesVsUsers.getString(roleId);
              JSONObject roleJobject = new JSONObject(rolevalues);
              Iterator roleNameKey = roleJobject.keys();
              // Only the first key of the role object is read.
              String roleName = (String) roleNameKey.next();
              JSONArray userArray = roleJobject.getJSONArray(roleName);
              int len = userArray.length();
              ArrayList<String> userList = new ArrayList();
              for(int i=0 ;i<len;i++)
              {
                  JSONObject userPair = userArray.getJSONObject(i);
                  Iterator userNameKey = userPair.keys();
                  String user_Id = (String) userNameKey.next();
                  Set techSet = availableTech.keySet();
                  Long user = Long.valueOf(user_Id);
                  //For copy handle user is inactive or deleted
                  if(techSet.contains(user)){
                      userList.add(user_Id);
                  }
                  else{
                      logger.log(Level.INFO," Technician "+userPair.get(user_Id) +"is deleted");
                  }
              }
              String[] user = new String[userList.size()];
              userList.toArray(user);
              
              roleidVsUsers.put(id, user);
         }
          CMSubmission.getInstance().saveChangeRoles(roleidVsUsers,changeId,userId,"copyChange");
      }catch(Exception e){
          e.printStackTrace();
          throw e;
      }
  }
    
  /**
   * Copies the four analysis texts under upper-cased keys, such as "RolloutPlan" becoming
   * "ROLLOUTPLAN", the same keys the source maps are read with. errorMap records per module
   * whether inline images were copied. Downtime is copied last.
   */
  void copyPlanningStageDetails(ChangeForm changeFormObject,Long changeId,Long oldChangeId)  throws Exception {
     try{
          
            PlanningForm planningFormObject = changeFormObject.getPlanningForm();
            Map<String,String> impactMap = planningFormObject.getImpactDesc();
            Map<String,String> rollOutPlan = planningFormObject.getRolloutPlan();
            Map<String,String> backOutPlan = planningFormObject.getBackoutPlan();
            Map<String,String> checkList = planningFormObject.getChecklist();
            Map<String,String> resultMap = new HashMap();
            Map errorMap = new HashMap();
            logger.log(Level.FINE,"In copy change-Planning stage ,existing change"+oldChangeId+
                   " new change"+changeId+" with values impact"+impactMap.values()+" rollout"+rollOutPlan.values()+
                    " backout "+backOutPlan+" checklist "+checkList);
            String[] module = {"ImpactDesc","Checklist","RolloutPlan","BackoutPlan"};
            for (int i =0 ;i<module.length;i++) {
                String result = null;
                if(module[i].equals("ImpactDesc")){
                    result = impactMap.get("IMPACTDESC");
                }
                else if(module[i].equals("Checklist")){
                    result = checkList.get("CHECKLIST");
                }
                else if(module[i].equals("RolloutPlan")){
                    result = rollOutPlan.get("ROLLOUTPLAN");
                }
                else if(module[i].equals("BackoutPlan")){
                    result = backOutPlan.get("BACKOUTPLAN");
                }
                String desc = String.valueOf(result);
                //A shorter description means some inline images could not be copied
                String modified_desc = this.getModifiedDesc(desc,module[i].toUpperCase(),changeId,oldChangeId);
                if(modified_desc.length() < desc.length()){
                    errorMap.put(module[i].toUpperCase(),"Inline image Failure");
                }
                else{
                    errorMap.put(module[i].toUpperCase(),"Success");
                }
                resultMap.put(module[i].toUpperCase(),modified_desc);
            }
            cmQUtil.copyChangeAnalysisValue(changeId, resultMap, errorMap);
            this.copyDownTimeDetails(changeFormObject,changeId,oldChangeId);
        }
     catch(Exception e){
         logger.log(Level.INFO,"Exception while copying planning stage"+e);
         throw e;
     }
    }
  
}
