package com.adventnet.servicedesk.change;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Change helpers with a per-thread cache of change data. The static collaborators start null and
 * must be assigned before any method that uses them runs.
 */
public class ChangeManagementUtil {

	private static ChangeAdminUtil cmAdmin = null;
	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
	private  ProblemAndChangeUtil pcUtil = null;
	public static NotificationUtil nUtil = null;
	public static NotificationStringParser nParser = null;
	/**
	 * One map per thread. Reset methods store null instead of removing keys, so a cleared entry
	 * and a missing one look the same to the getters.
	 */
	public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();
	public static CMQueryUtil cmQUtil = null;

       /**
        * Does nothing when this thread has no cache map.
        */
       public void resetChangeResolutionDetailsInThreadLocal(){
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null){
            return;
        }
        if(hMapLcl.get("ChangeResolutionDetails")!=null){
            hMapLcl.put("ChangeResolutionDetails", null);
        }   
    }
       /**
        * A cached null counts as missing, so the downtime DataObject is reloaded from cmQUtil
        * until a non-null one is stored.
        */
       public DataObject getChangeDownTimeDetailsFromThreadLocal(Long changeId)throws Exception{
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl != null){
            DataObject chgDO = (DataObject) hMapLcl.get("ChangeDownTimeDetails");
            if(chgDO != null){
                return chgDO;
            }
            return setChangeDownTimeDetailsInThreadLocal(null,changeId);
        }
        return setChangeDownTimeDetailsInThreadLocal(null,changeId);
    }

    /**
     * With chgDO null the data is loaded for changeId. The result is cached for this thread even
     * when it is null.
     */
    public DataObject setChangeDownTimeDetailsInThreadLocal(DataObject chgDO,Long changeId)throws Exception{
        if(chgDO == null){
            chgDO = cmQUtil.getDownTimeDO(changeId);
        }
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null){
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeDownTimeDetails", chgDO);
        return chgDO;
    }

    public void resetChangeDownTimeDetailsInThreadLocal(){
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null){
            return;
        }
        if(hMapLcl.get("ChangeDownTimeDetails")!=null){
            hMapLcl.put("ChangeDownTimeDetails",null);
        }   
    }
    
    /**
     * Returns null when nothing is cached for this pair. Keys join the ids with underscores, e.g.
     * user "4" and change "12" use "ROLEIDS_4_12".
     */
    public List getUsersRoleFromThreadLocal(String userId,String changeId) {
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl != null) {
            List roleIds = (List) hMapLcl.get("ROLEIDS_"+userId+"_"+changeId);
           return roleIds;
        }
        return null;
    }
    
    public void setUsersRolesInThreadLocal(String userId,String changeId, List roleIds) {
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
       }
       hMapLcl.put("ROLEIDS_"+userId+"_"+changeId,roleIds);
    }

    /**
     * The flag is set by storing any non-null object. getPreAppFlagFromThreadLocal returns
     * non-null only between a set and the next reset on the same thread.
     */
    private void setPreAppFlagInThreadLocal() {
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
       }
        hMapLcl.put("PreApp",new Object());
    }

    private void resetPreAppFlagInThreadLocal() {
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
       }
        hMapLcl.put("PreApp",null);
    }

    private Object getPreAppFlagFromThreadLocal() {
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl != null) {
            Object result = (Object) hMapLcl.get("PreApp");
           return result;
        }
        return null;
    }

    /**
     * Returns null when this thread never stored close-mandatory fields or they were reset.
     */
    public JSONObject getCloseMandFieldsFromThreadLocal() throws Exception{
		HashMap hMapLcl = thLocalRef.get();
		if(hMapLcl == null){
			return null;
		}
		return (JSONObject) hMapLcl.get("CloseMandFields");
    }

    public void setCloseMandFieldsInThreadLocal(JSONObject closeMandFields) throws Exception {
		HashMap hMapLcl = thLocalRef.get();
		if(hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
	   	}
		hMapLcl.put("CloseMandFields",closeMandFields);
    }

    public void resetCloseMandFieldsInThreadLocal() {
		HashMap hMapLcl = thLocalRef.get();
		if(hMapLcl == null){
			return;
		 }
		if(hMapLcl.get("CloseMandFields")!=null){
			hMapLcl.put("CloseMandFields", null);
		}
    }
    /**
    *This method is used to delete the keys other than Technician,Change Manager, Initiator,
    *Roles, CAB 
    **/
    public void deleteNonLoginKeys(Long changeId,ArrayList delList) throws Exception {
        logger.log(Level.FINER, "deletenonloginkeys() changeid::"+changeId+" dellist::"+delList);
        ArrayList<Long>playingUsrs = new ArrayList<Long>();
        DataObject dObj = cmQUtil.getChangeRoleUserMappingDO(changeId);
        Iterator<Row> rows = dObj.getRows("ChangeRoleUserMapping");
        while(rows.hasNext()){
            Row entry = rows.next();
            Long uId = (Long)entry.get("USERID");
            playingUsrs.add(uId);
        }
        DataObject obj = getChangeDetailsFromThreadLocal(changeId);
        Row data = obj.getRow("ChangeDetails");
        // Empty ids add null to the list; that does not match any user id in delList.
        playingUsrs.add((Long)data.get("TECHNICIANID"));
        playingUsrs.add((Long)data.get("CHANGEMANAGERID"));
        playingUsrs.add((Long)data.get("INITIATORID"));
        HashMap cabMap = getChangeCABUsers(changeId);
        ArrayList cab = (ArrayList) cabMap.get(ChangeAdminUtil.getInstance().getRoleID("CAB"));
        if(cab!=null){
            Iterator cabIterator = cab.iterator();
            while(cabIterator.hasNext()){
                ArrayList temp = (ArrayList) cabIterator.next();
                // Index 0 of each CAB entry is the user id.
                playingUsrs.add((Long) temp.get(0));
            }
        }        
        logger.log(Level.INFO, "Playing Users "+playingUsrs+" Users to be deleted "+delList);
        Iterator<Long> ir = delList.iterator();
        ArrayList usersToBeDeleted = new ArrayList();
        while(ir.hasNext()){
            Long uId = ir.next();
            if(!playingUsrs.contains(uId)){
                usersToBeDeleted.add(uId);
            }
        }
        logger.log(Level.FINER, "deletenonloginkeys() userstobedeleted::"+usersToBeDeleted);
        if(!usersToBeDeleted.isEmpty()){
            cmQUtil.deleteNonLoginKeys(changeId, usersToBeDeleted);
        }
    }
    /**
    *This method is used to notify the users of each role, replacing
    *$RoleName in the subject with the role's display name
    **/
    public void notifyRoles(HashMap<Long, ArrayList>roles,Long changeId) {
        logger.log(Level.FINER, "notifyroles() roles::"+roles+" changeid::"+changeId);
        try{
            // An empty role map sends nothing and skips loading the change.
            if(!roles.isEmpty()){
            DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
            ArrayList notTypes = new ArrayList();
            notTypes.add("ChangeAssigned");
            notTypes.add("ChangeAssigned_SMS");
            String notInd = "CH_NOT_TECH";
            nUtil.getReplaceListForChange();
            for (int count= 0; count < notTypes.size(); count++) {
                String notType = (String)notTypes.get(count);
                if(!nUtil.isNotificationEnabled(notType)) {
                    continue;
                }
                String subjectOrg = nParser.getSubjectConfiguration(notType);
                String  content = nParser.getContentConfiguration(notType);
                subjectOrg = nUtil.getReplacedString(subjectOrg, chgDO, nUtil.getReplaceListForChange());
                content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);
                // Each role gets its own subject with $RoleName filled in; the content is shared
                // by all roles.
                Iterator<Long> it = roles.keySet().iterator();
                while(it.hasNext()){
                    String type = "E-Mail";
                    Long role = it.next();
                    String roleName = ChangeAdminUtil.getInstance().getRoleDisplayName(role);
                    logger.log(Level.FINER, "notifyroles() rolename::"+roleName);
                    String subject = replaceVariable(subjectOrg,"$RoleName",roleName);
                    ArrayList<Long> users = roles.get(role);
                    String to = null;
                    for(int i=0;i<users.size();i++){
                        Long usrId = users.get(i);
                        logger.log(Level.FINER, "notifyroles() userid::"+usrId);
                        if(notType.indexOf("_SMS") > 0) {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                            type = "SMS";
                        }
                        else {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                        }
                        if(to != null && !to.equals("")){
                            Hashtable notifDetails = replaceLink(subject, content, usrId, changeId);
                            if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
                                pcUtil.sendNotification(changeId, to, (String)notifDetails.get("subject"), (String)notifDetails.get("content"), new Long("1"),null,notInd, "Change",type);
                            }
                            else {
                                logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
                                // The break only leaves this role's user loop. The remaining roles
                                // and notification types are still iterated and log the same
                                // warning.
                                break;
                            }
                        }
                    }
                }     
            }   
        }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while notifying Roles "+ roles, e);
            e.printStackTrace();
        }
    }
    /**
    *This method is used to notify the users replacing the variables with the ones configured
    *in the notificationcontent table 
    **/
    public HashMap<Long, Long> notifyUsingTemplate(List<Long> users,Long changeId,String notifTpltName,DataObject chgDO, HashMap<String, String> additionParam) throws Exception {
         logger.log(Level.INFO,"ChangeManagementUtil.notifyusingtemplate() :: users : "+users+" changeid : "+changeId+" notiftpltname : "+notifTpltName);
         logger.log(Level.FINE,"ChangeManagementUtil.notifyusingtemplate() :: chgDO : "+chgDO);
        HashMap<Long, Long> notIds = new HashMap<Long, Long>();
         try{
            // Change_SLA is sent even when its notification is disabled; every other template must
            // be enabled.
            if(notifTpltName.equalsIgnoreCase("Change_SLA") || nUtil.isNotificationEnabled(notifTpltName)) {
                    String subjectOrg = nParser.getSubjectConfiguration(notifTpltName);
                    String  content = nParser.getContentConfiguration(notifTpltName);
                    // The caller's keys are replaced before the standard change variables, so a
                    // value that contains a change variable is expanded by the next step.
                    if(additionParam != null){
                        for(String key : additionParam.keySet()){
                            String value = additionParam.get(key);
                            subjectOrg = subjectOrg.replace(key,value);
                            content = content.replace(key,value);
                        }
                    }
                    subjectOrg = nUtil.getReplacedString(subjectOrg, chgDO, nUtil.getReplaceListForChange());                
                    content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);
                    logger.log(Level.INFO,"ChangeManagementUtil.notifyusingtemplate() ::  Parsed <<SUBJECT>>"+subjectOrg+"<<CONTENT>>"+content);
                    DataObject notDO = nUtil.getNotificationDetails(notifTpltName);
                    Row notRow = notDO.getRow("NotificationContent");
                    Object escid = notRow.get("ESCALATETOID");
                    // When the template has an escalation target, the escalation users replace the
                    // users passed in. An empty escalation list means nobody is notified.
                    if(escid !=null){
                        if(users == null) {
                            users = new ArrayList<Long>();
                        }
                        SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
                        sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
                        Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);
                        sqlimpl.setCriteria(escCrit);
                        DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
                        Iterator<Row> iter = escDo.getRows("EscalateToN");
                        int sz = escDo.size("EscalateToN");
                        users = new ArrayList<Long>(sz);
                        int i = 0;

                        while(iter.hasNext()){
                            Row escRow = iter.next();
                            Long ownerId = (Long)escRow.get("USERID");
                            users.add(ownerId);
                            i++;
                        }
                    }
                    String type = "E-Mail";
                    String to = null;
                    for(int i=0;i<users.size();i++){
                        Long usrId = users.get(i);
                        // Every user reached gets an entry. It stays null when the user has no
                        // address, when sending throws, or when the loop stops for an unconfigured
                        // mail server. Users after that stop get no entry at all.
                        notIds.put(usrId,null);
                        // indexOf(...) > 0 treats any template whose name contains "_SMS" after
                        // the first character as SMS and sends to the user's SMS address.
                        if(notifTpltName.indexOf("_SMS") > 0)
                        {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                            type = "SMS";
                        }
                        else
                        {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                        }
                        if(to != null && !to.equals("")){
                            Hashtable notifDetails = replaceLink(subjectOrg, content, usrId, changeId);
                            String notInd = "CH_NOT_TECH";
                            if(!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
                                logger.log(Level.WARNING,"ChangeManagementUtil.notifyUsingTemplate():: Oops!!! Outgoing mail server is not configured. Not sending mail.");
                                break;
                            }
                            Long notId = null;
                            try{
                                notId = pcUtil.sendNotification(changeId, to, (String)notifDetails.get("subject"), (String)notifDetails.get("content"), new Long("1"),null,notInd, "Change",type);
                            }catch(Exception e){
                                logger.log(Level.SEVERE,"ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID "+usrId+" for Change "+changeId+" with subject"+subjectOrg+" : "+e.getMessage());
                                e.printStackTrace();
                            }
                            notIds.put(usrId, notId);
                            logger.log(Level.INFO,"ChangeManagementUtil.notifyUsingTemplate():: Mail sent to userID "+usrId+" for Change "+changeId+" with subject"+subjectOrg);
                        }
                    }
            }
            else {
                logger.log(Level.INFO,"ChangeManagementUtil.notifyUsingTemplate():: notification template "+notifTpltName+" is not enabled");
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID "+users+" for Change "+changeId+" : "+e.getMessage());
            for(Long userId : users){
                    notIds.put(userId,null);
            }
            return notIds;
        }
        return notIds;
    }
   public void notifyCABAction(Long changeId,DataObject apprDO)  {
        logger.log(Level.FINER, "notifycabaction() changeid::"+changeId+" apprdo::"+apprDO);
       try{
           // A HashSet is used so a user who is approver, CAB member, technician or manager is
           // notified once.
           HashSet<Long> users =new HashSet<Long>();
           ArrayList<String> roles = new ArrayList<String>();
           roles.add("ChangeApprover");
           HashSet<Long> approverIds = cmQUtil.getFilteredRoleIDs(changeId, roles);
           users.addAll(approverIds);

           DataObject cabDO = cmQUtil.getChangeCABUsersDO(changeId);
           Iterator roleItr1 = cabDO.getRows("ChangeToCAB");
           while(roleItr1.hasNext()){
               Row useridRow = (Row)roleItr1.next();
               users.add((Long)useridRow.get("USERID"));
           }

           DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
           Row details = chgDO.getRow("ChangeDetails");
           if(details.get("TECHNICIANID") != null) {
               users.add((Long) details.get("TECHNICIANID"));
           }
           if(details.get("CHANGEMANAGERID") != null) {
               users.add((Long) details.get("CHANGEMANAGERID"));
           }
           logger.log(Level.INFO, "notifyCABAction():: List of users to be notified::"+users);
        if(!users.isEmpty()) {
            String notInd = "CH_NOT_TECH";
            nUtil.getReplaceListForChange();
            String notType="ApproveAction_Change";
            if(!nUtil.isNotificationEnabled(notType)) {
                return;
            }
            String subject = nParser.getSubjectConfiguration(notType);
            String content = nParser.getContentConfiguration(notType);
            subject = nUtil.getReplacedString(subject, chgDO, nUtil.getReplaceListForChange());
            content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);
            // Approval variables are filled in after the change variables, from apprDO.
            subject = NotificationUtil.getInstance().getReplacedString(subject, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());
            content = NotificationUtil.getInstance().getReplacedString(content, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());
            Iterator<Long> it = users.iterator();
            while(it.hasNext()){
                String type = "E-Mail";
                Long usrId = it.next();
                String to = null;
                if(notType.indexOf("_SMS") > 0) {
                    to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                    type = "SMS";
                }
                else {
                    to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                 }
                if(to != null && !to.equals("")){
                    Hashtable notifDetails = replaceLink(subject, content, usrId, changeId);
                    if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) 
                      pcUtil.sendNotification(changeId, to, (String)notifDetails.get("subject"), (String)notifDetails.get("content"), new Long("1"),null,notInd, "Change",type);
                    else{
                        logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
                     // Stops notifying the remaining users once the mail server is found
                     // unconfigured.
                     break;
                    }
                }
            }
            }
       }
       catch(Exception e){
           logger.log(Level.SEVERE, "Exception while notifying Roles on CAB Action ",e);
           e.printStackTrace();
       }
    }
      public String replaceRolesVariables(String text,Long changeId) throws Exception{
        logger.log(Level.FINER, "replacerolesvariables() text::"+text+" changeid::"+changeId);
        if(text.contains("$ChangeRoles")){
            HashMap<Long, ArrayList> roleVsUsers = CMSubmission.getInstance().getChangeRoles(changeId);
            HashMap<Long, ArrayList> cRoleVsUsers = CMSubmission.getInstance().getCmCoCrValuesInHM(changeId);
            HashMap<Long, ArrayList> cabVsUsers  = getChangeCABUsers(changeId);
            // Later putAll calls win for the same role id: CAB users override getCmCoCrValuesInHM
            // entries, which override getChangeRoles entries.
            roleVsUsers.putAll(cRoleVsUsers);
            roleVsUsers.putAll(cabVsUsers);
            HashMap<Long,String> idVsName = cmAdmin.getAllChangeRoles(false,roleVsUsers);
            StringBuilder allRoles = new StringBuilder();
            Iterator<Long> roleNames = idVsName.keySet().iterator();
            // Role lines come out in HashMap key order, so their order in the text is not fixed.
            while(roleNames.hasNext()){
                Long roleId = roleNames.next();
                allRoles.append("<br/>"+ChangeAdminUtil.getInstance().getRoleDisplayName(roleId)+": ");
                ArrayList<ArrayList> users = roleVsUsers.get(roleId);
                if(users!=null){
                    // Each user entry is a list whose index 1 is the name that is printed.
                    // Example: [[5,"Ann"],[7,"Bo"]] gives "Ann,Bo" with no trailing comma.
                    int size = users.size();
                    for(int i=0;i<size-1;i++){
                        allRoles.append(users.get(i).get(1)+",");
                    }
                    allRoles.append(users.get(size-1).get(1));
                }
            }
            String allRolesStr = allRoles.toString();
            // Dollar signs in user names are masked as "##_##" while replaceVariable runs and
            // turned back into "$" afterwards. The restore covers the whole text, so any "##_##"
            // already in the template also becomes "$". Example: "Ann$1" becomes "Ann##_##1", then
            // "Ann$1" again.
            allRolesStr = allRolesStr.replaceAll("\\$","##_##");
            text = replaceVariable(text,"$ChangeRoles",allRolesStr);
            text=text.replaceAll("##_##","\\$");
        }
        logger.log(Level.FINER, "replacerolesvariables() text::"+text);
        return text;
    }
    public String replaceSingleRolesVariables(String text,Long changeId) throws Exception{
        logger.log(Level.FINER, "replacesinglerolesvariables() text::"+text+" changeid::"+changeId);
        HashMap<Long, ArrayList> roleVsUsers = CMSubmission.getInstance().getChangeRoles(changeId);
        HashMap<Long, ArrayList> cRoleVsUsers = CMSubmission.getInstance().getCmCoCrValuesInHM(changeId);
        HashMap<Long, ArrayList> cabVsUsers  = getChangeCABUsers(changeId);
        roleVsUsers.putAll(cRoleVsUsers);
        roleVsUsers.putAll(cabVsUsers);
        Map rolemap = CMQueryUtil.getInstance().getAllChange_RolesMap();
        Iterator roleItr = rolemap.entrySet().iterator();
        StringBuilder allRoles = new StringBuilder();
        while(roleItr.hasNext()){
            Map.Entry<Long, String> rolePair = (Map.Entry) roleItr.next() ;
            Long roleId = rolePair.getKey();
            String roleName = rolePair.getValue();
            // allRoles is rebuilt only for roles whose variable occurs in the text. The replace
            // loop below runs only in that same case, so it always uses this role's names, never a
            // previous role's.
            if(text.contains("$"+roleName)){
                allRoles = new StringBuilder();
                ArrayList<ArrayList> users = roleVsUsers.get(roleId);
                if(users!=null){
                    int size = users.size();
                    for(int i=0;i<size-1;i++){
                        allRoles.append(users.get(i).get(1)+",");
                    }
                    allRoles.append(users.get(size-1).get(1));
                }
            }
            String allRolesStr = allRoles.toString();
            // Replaces every occurrence of "$"+roleName. A role with no users is replaced by an
            // empty string.
            while(text.indexOf("$"+roleName) != -1)
            {
                    text = replaceVariable(text,"$"+roleName,allRolesStr);
            }
        }
        logger.log(Level.FINER, "replacesinglerolevariables() text::"+text);
        return text;
    }

}
