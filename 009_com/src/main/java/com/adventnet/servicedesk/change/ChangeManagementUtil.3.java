package com.adventnet.servicedesk.change;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * Substitutes mail-template variables for changes and builds display maps of change details. The
 * static helpers must be set before use.
 */
public class ChangeManagementUtil {

    private static ChangeAdminUtil cmAdmin = null;
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    private ProblemAndChangeUtil pcUtil = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    public static NotificationUtil nUtil = null;
    public static HdServiceDeskUtil hdUtil = null;
    public static CMQueryUtil cmQUtil = null;
    public static CMCrossQueryUtil cmCQUtil = null;
    public static CMDBUtil cmdbUtil = null;


    public String replaceSingleRolesVariables(String text, Long changeId) throws Exception {
    	logger.log(Level.FINER, "replacesinglerolesvariables() text::"+text+" changeid::"+changeId);
        HashMap<Long, ArrayList> roleVsUsers = CMSubmission.getInstance().getChangeRoles(changeId);
        HashMap<Long, ArrayList> cRoleVsUsers = CMSubmission.getInstance().getCmCoCrValuesInHM(changeId);
        HashMap<Long, ArrayList> cabVsUsers = getChangeCABUsers(changeId);
        // Later maps win on a shared role id: CAB users replace co/cr values, and both replace the
        // plain change roles.
        roleVsUsers.putAll(cRoleVsUsers);
        roleVsUsers.putAll(cabVsUsers);

        Map rolemap = CMQueryUtil.getInstance().getAllChange_RolesMap();
        Iterator roleItr = rolemap.entrySet().iterator();

        StringBuilder allRoles = new StringBuilder();
        while(roleItr.hasNext()){
            Map.Entry<Long,String> rolePair = (Map.Entry<Long, String>) roleItr.next();
            Long roleId = rolePair.getKey();
            String roleName = rolePair.getValue();
            if(text.contains("$"+roleName)){
                allRoles = new StringBuilder();
                ArrayList<ArrayList> users = roleVsUsers.get(roleId);
                if(users != null){
                    int size = users.size();
                    for(int i=0; i<size-1; i++){
                        allRoles.append(users.get(i).get(1) + ",");
                    }
                    // Each user entry is a list whose index 1 holds the display name. Entries
                    // [[7,"Ann"],[9,"Bob"]] give "Ann,Bob" with no trailing comma.
                    allRoles.append(users.get(size-1).get(1));//Adding only the name - i.e index 1

                }
            }
            // If the role has no users, this is the empty builder, so the variable is removed. If
            // the text lacks the variable, the loop below does not run and this value is unused.
            String allRolesStr = allRoles.toString();

            //Replacing every occurrence of this role variable
            while(text.indexOf("$"+roleName) != -1) {
                text = replaceVariable(text, "$"+roleName, allRolesStr);
            }
        }
        logger.log(Level.FINER, "replacesinglerolevariables() text::"+text);
        return text;
    }

    public String replaceStatusComments(String retText,String comments,Long userID) throws Exception
    {
    	logger.log(Level.FINER, "replacestatuscomments() text::"+retText+" comments::"+comments);
        if(comments == null)
        {
            // A null comment prints as "-" rather than the literal "null".
            comments = "-";
        }
        else if(comments != null)
        {
            // Dollar signs in the comments are parked as "##_##" and turned back into "$" after
            // the substitution. Any "##_##" already in the template or the comments also ends up
            // as "$".
            comments = comments.replaceAll("\\$", "##_##");
        }
        retText = retText.replaceAll("\\$StatusComments",Matcher.quoteReplacement(comments));
        retText = retText.replaceAll("##_##", "\\$");
        logger.log(Level.FINER, "replacestatuscomments() rettext::"+retText);
        if(retText != null && retText.contains("$StatusSetBy"))
        {
            String userName;
            if(userID == null)
            {
                // A null user id prints as "-" and skips the name lookup.
                userName = "-";
            }
            else
            {
                userName = ServiceDeskUtil.getInstance().getUserName(userID);
            }
            retText = retText.replaceAll("\\$StatusSetBy",userName);
        }
        return retText;
    }

    public String getReplacedString(String text, DataObject chgDO,ArrayList colNames,String comments,Long userID) throws Exception
    {
    	logger.log(Level.FINER, "getreplacedstring() text::"+text+" chgdo::"+chgDO+" colnames::"+colNames+" comments::"+comments);
        String retText = nUtil.getReplacedString(text,chgDO,colNames);
        Row chRow = chgDO.getRow("ChangeDetails");
        Long changeId = (Long) chRow.get("CHANGEID");
        // The order matters. Comments are inserted after the role variables are expanded, so role
        // variables inside comment text stay as typed. "$Downtime" is expanded last, so it is
        // replaced even when it comes from the comments.
        retText = replaceRolesVariables(retText,changeId);
        retText = replaceSingleRolesVariables(retText,changeId);
        retText = replaceStatusComments(retText,comments,userID);
        retText = replaceDowntimeVariable(retText,chgDO);
        logger.log(Level.FINER, "getreplacedstring() rettext::"+retText);
        return retText;
    }
    public String getReplacedString(String text, DataObject chgDO,ArrayList colNames,String comments) throws Exception
    {
        return getReplacedString(text,chgDO,colNames,comments,null);
    }
    public String replaceDowntimeVariable(String source, DataObject changeDO){
        try{
            Long changeId=(Long)changeDO.getFirstValue("ChangeDetails", "CHANGEID");
            if(source.contains("$Downtime")){
                LinkedHashMap downtimeDetails = cmQUtil.getDownTimeDetails(changeId, serviceDeskUtil.getUserId());
                String replaceText = "";
                if(downtimeDetails.size() > 0){
                    SDResourceBundle bnd = new SDResourceBundle(serviceDeskUtil.getUserId());
                    replaceText = "<table cellspacing=\"10\"><tr><td>"+bnd.getString("sdp.change.downtime.schedule.description")+"</td><td>"
                    +bnd.getString("sdp.change.downtime.schedule.starttime")+"</td><td>"+bnd.getString("sdp.change.downtime.schedule.endtime")+"</td></tr>";
                    Iterator itr=downtimeDetails.keySet().iterator();
                    while(itr.hasNext()){
                        LinkedHashMap dtMap = (LinkedHashMap)downtimeDetails.get(itr.next());
                        replaceText+="<tr><td>"+escapeHtml(dtMap.get("desc"))+"</td><td>"+escapeHtml(dtMap.get("start"))+"</td><td>"+escapeHtml(dtMap.get("end"))+"</td></tr>";
                    }
                    replaceText+="</table>";
                    replaceText = Matcher.quoteReplacement(replaceText);
                    // The \b stops "$DowntimeX" from matching. quoteReplacement is applied first
                    // because the built HTML can hold "$" or "\" from downtime values.
                    source=source.replaceAll("\\$Downtime\\b",replaceText);
                }else{
                    // No downtime entries: the variable is replaced by an empty string, so no
                    // empty table is left behind.
                    source=source.replaceAll("\\$Downtime\\b",replaceText);
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return source;
    }
    /**
     * String.valueOf turns null into the text "null". For example, a<b becomes a&lt;b.
     */
    private static String escapeHtml(Object value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    public ArrayList getAttachments(DataObject chgDO) throws Exception
    {
        return cmCQUtil.getAttachments(chgDO);
    }
    public Hashtable replaceLink(String subject, String content, Long userid, Long changeId) throws Exception
    {
    	logger.log(Level.INFO, "replacelink()  userid::"+userid+" changeid::"+changeId);
        Hashtable ht = new Hashtable();
        Boolean entryAvailable = false;
        // Checking for variable $NonLoginLink in the mailbody
        Boolean isUnique = verifyNonLoginLink(subject, content);
        // The value is stored as the string "true" or "false", not as a Boolean.
        ht.put("hasNonLogin",isUnique.toString());

        String key=null;
        // For user id -1, no key is looked up or created. "$NonLoginLink" then stays in the
        // content and nothing is stored.
        if(userid != -1L)
        {
            // An existing key for this user and change is reused, so earlier links keep working. A
            // new random key is only made when none exists.
            key = AccessTheChange.getInstance().getUserKeyForGivenChange(userid,changeId);
            if(key != null)
            {
                entryAvailable = true;
            }
            else
            {
                key =  UUID.randomUUID().toString();
                entryAvailable = false;
            }
        }
        String url = HdServiceDeskUtil.getInstance().getScheme()+"://"+hdUtil.getSDWebUrl()+"/ChangeDetails.do?CHANGEID=";
        String toReplace = "ChangeLink";
        url  = url+changeId;
        // Only the content is substituted; the subject goes into the table exactly as passed in.
        content = content.replaceAll("\\$"+toReplace, url);
        if(key != null)
        {
            String urlSd = HdServiceDeskUtil.getInstance().getScheme()+"://"+hdUtil.getSDWebUrl()+"/"+hdUtil.getNonLoginContextName()+"/ChangeDetails.sd?CHANGEID=";
            String toReplaceNL = "NonLoginLink";
            urlSd  = urlSd+changeId+"&USERID="+userid+"&KEY="+key;
            content = content.replaceAll("\\$"+toReplaceNL, urlSd);
        }
        ht.put("subject",subject);
        ht.put("content",content);
        // The new key is stored only after substitution, and only when it was generated here.
        if(!entryAvailable && key != null)
        {
            updateNonLoginKeyDetails(changeId,userid,key);
        }
        return ht;
    }
    public static Boolean isLoginUser(String userid) throws Exception
    {
    	logger.log(Level.FINER, "isloginuser() userid::"+userid);
        return cmCQUtil.isLoginUser(userid);
    }
    public HashMap getChangeDetails(String changeId, HttpServletRequest request) throws Exception
    {
    	logger.log(Level.FINER, "getchangedetails() changeid::"+changeId);
        return getChangeDetails(cmQUtil.getChangeDOWithSiteRule(changeId),request);
    }
    public HashMap getChangeDetails(DataObject dataObject,HttpServletRequest request) throws Exception
    {
    	logger.log(Level.FINER, "getchangedetails() do::"+dataObject);
        logger.entering("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
        long start = System.currentTimeMillis();
        Row problemRow = dataObject.getRow("ChangeDetails");
        Row resolutionRow = dataObject.getRow("ChangeResolution");
        Row descRow = dataObject.getRow("ChangeToDescription");

        SDResourceBundle bnd1 = new SDResourceBundle(request);
        String notAssigned = bnd1.getString("sdp.common.notassigned");
        String notanalyzed =bnd1.getString("sdp.itil.common.notanalysed");
        bnd1.getString("sdp.admin.requesterDef.none");
        String noSite = bnd1.getString("sdp.admin.org.technician.organizationdefault");
        Long changeId = (Long)problemRow.get("CHANGEID");

        HashMap details = new HashMap();
        Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
        ReadOnlyMap changeTypes = ChangeAdminUtil.getAllChangeTypeDefinition();

        details.put("CHANGEID"  , changeId );
        details.put("TITLE" , problemRow.get("TITLE"));
        details.put("FULL_DESCRIPTION" , descRow.get("FULL_DESCRIPTION"));
        details.put("SCHEDULEDENDTIME",problemRow.get("SCHEDULEDENDTIME"));
        details.put("SCHEDULEDSTARTTIME",problemRow.get("SCHEDULEDSTARTTIME"));
        details.put("CREATEDTIME",problemRow.get("CREATEDTIME"));
        details.put("COMPLETEDTIME",problemRow.get("COMPLETEDTIME"));
        pcUtil.checkAndAddDetail(
                dataObject,details,
                "AaaUser",   "INITIATORID" , problemRow.get("INITIATORID"),
                "FIRST_NAME",
                "INITIATOR",
                "UnKnown");

        pcUtil.checkAndAddDetail(
                dataObject,details,
                "ChangeOwner",   "TECHNICIANID" , problemRow.get("TECHNICIANID"),
                "FIRST_NAME",
                "TECHNICIAN",
                notAssigned);

        pcUtil.checkAndAddBooleanDetail(
                dataObject,details,
                "SDUser",   "INITIATORID" , problemRow.get("INITIATORID"),
                "ISVIPUSER","ISVIPUSER",
                Boolean.FALSE);

        details.put("CATEGORYID",problemRow.get("CATEGORYID"));
        details.put("SUBCATEGORYID",problemRow.get("SUBCATEGORYID"));
        details.put("ITEMID",problemRow.get("ITEMID"));
        details.put("PRIORITYID",problemRow.get("PRIORITYID"));
        details.put("STAGEID", problemRow.get("STAGEID"));
        details.put("URGENCYID", problemRow.get("URGENCYID"));
        details.put("CHANGETYPEID", problemRow.get("CHANGETYPEID"));
        details.put("APPR_STATUSID", problemRow.get("APPR_STATUSID"));
        details.put("IMPACTID",problemRow.get("IMPACTID"));

        if(ServiceDeskUtil.getInstance().isSiteEnabled()) {
            if((problemRow.get("SITEID")!=null) && !problemRow.get("SITEID").equals("")){
                details.put("SITEID", problemRow.get("SITEID"));
            }else{
                details.put("SITEID",null);
            }
            // The raw SITEID, possibly empty, goes into the request, while the details map gets
            // null for an empty value.
            request.setAttribute("SITEID", problemRow.get("SITEID"));
        }
        String unassigned = bnd1.getString("sdp.common.notassigned");
        String notanalyzed1 = bnd1.getString("sdp.itil.common.notanalysed");
        String na = bnd1.getString("sdp.common.na");
        String urgency = notanalyzed1;
        if(problemRow.get("URGENCYID") != null) {
            // A present id with no definition yields null, not the "not analysed" text.
            urgency = (String) urgencies.get(problemRow.get("URGENCYID"));
        }
        String changeType = notanalyzed1;
        if(problemRow.get("CHANGETYPEID") != null) {
            changeType = (String) changeTypes.get(problemRow.get("CHANGETYPEID"));
        }
        details.put("CATEGORY",SDUtil.getCategoryName((Long)problemRow.get("CATEGORYID"),unassigned));
        details.put("SUBCATEGORY", SDUtil.getSubCategoryName((Long)problemRow.get("SUBCATEGORYID"),unassigned));
        details.put("ITEM",SDUtil.getItemName((Long)problemRow.get("ITEMID"),unassigned));
        details.put("PRIORITY",SDUtil.getPriorityName((Long)problemRow.get("PRIORITYID"), unassigned));
        details.put("STAGE",cmAdmin.getStageName((Long)problemRow.get("STAGEID"), unassigned));
        details.put("APPRSTATUS",ApprovalUtil.getApprStatusName((Long)problemRow.get("APPR_STATUSID"), na));
        details.put("URGENCY",urgency);
        details.put("CHANGETYPE",changeType);
        if(ServiceDeskUtil.getInstance().isSiteEnabled())
            details.put("SITE",SDUtil.getSiteName((Long)problemRow.get("SITEID"), noSite));
        details.put("IMPACT",SDUtil.getImpactName((Long)problemRow.get("IMPACTID"), notanalyzed));
        if (resolutionRow.get("IMPACTDESC") != null) {
            details.put("IMPACTDESC", resolutionRow.get("IMPACTDESC"));
        }else {
            // A single space, not an empty string, marks a missing impact description.
            details.put("IMPACTDESC", " ");
        }

        // A LinkedHashMap keeps services in row order. A service with no entry in the definitions
        // maps to null.
        LinkedHashMap serviceMap= new LinkedHashMap();
        if(dataObject.containsTable("ChangeToService")){
            Iterator iter = dataObject.getRows("ChangeToService");
            Hashtable serMap = SDUtil.serviceDefinition(null, true);
            while(iter.hasNext()){
                Row serRow	= (Row) iter.next();
                serviceMap.put(serRow.get("SERVICEID"),serMap.get(serRow.get("SERVICEID")));
            }//end of while loop
        }
        details.put("SERVICEID" , serviceMap);

        // A plain HashMap, so CI order is not preserved.
        HashMap assetMap = new HashMap();
        if(dataObject.containsTable("ChangeToCI")){
            Iterator iter = dataObject.getRows("ChangeToCI");

            while(iter.hasNext()){
                Row assetRow	= (Row) iter.next();
                Long ciid = (Long)assetRow.get("CIID");
                String assetName = cmdbUtil.getCINameToDisplay(ciid);
                assetMap.put(ciid,assetName);
            }//end of while loop
        }
        details.put("ASSETID" , assetMap);

        // The timing is taken before the MSP VIP step, so that step is not counted.
        long end = System.currentTimeMillis();
        logger.log(Level.FINEST, "Time Taken : getChangeDetails : $0 ms", new Object[]{(end - start)});
        logger.exiting("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
        logger.log(Level.FINER, "getchangedetails() details::"+details);
        // showing the VIP icons to the MSP technicians
		ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        if(serviceDeskUtil.isMSPLicense())
        {
        	getVipIconForMSP(details);
        }
        return details;
    }

    public static ArrayList getAsArrayList(Map mapOrHash) throws Exception
    {
    	logger.log(Level.FINER, "getasarraylist() map::"+mapOrHash);
        // The list follows the map's iteration order. Each value's toString becomes the name and
        // each key's toString becomes the id.
        ArrayList list = new ArrayList(mapOrHash.size());
        Iterator iter= mapOrHash.keySet().iterator();
        while(iter.hasNext()) {
            Object key=iter.next();
            CommonListForm form = new CommonListForm();
            form.setName(mapOrHash.get(key).toString());
            form.setId(key.toString());
            list.add(form);
        }
        logger.log(Level.FINER, "getasarraylist() list::"+list);
        return list;
    }    

    public HashMap getChangeDetailsForActionSet(String changeId)throws Exception{
    	logger.log(Level.FINER, "getchangedetailsforactionset() changeid::"+changeId);
        try{
            HashMap map= new LinkedHashMap();
            // A non-numeric id throws here. The catch below then returns null, as it does for any
            // other failure.
            Long cId = new Long(changeId);
            DataObject obj = getInstance().getChangeDetailsFromThreadLocal(cId);

            Iterator itr = obj.getRows("ChangeDetails");
            // With more than one ChangeDetails row, the values from the last row win.
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                logger.log(Level.FINER, "getchangedetailsforactionset() row::"+row);
                Long statusId = (Long)row.get("WFSTATUSID");
                Long stageId = (Long) row.get("WFSTAGEID");
                Long wfId = (Long)row.get("WFID");
                map.put("dObj", obj);
                map.put("statusId", statusId);
                map.put("stageId", stageId);
                map.put("wfId", wfId);
            }
            logger.log(Level.FINER, "getchangedetailsforactionset() map::"+map);
            return map;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Keys are lowercase extensions matched exactly; "jpeg" and "jpg" share one icon class.
     */
    public HashMap getAttClasses() throws Exception
    {
        HashMap classMap = new HashMap();
        classMap.put("pdf", "attachicon-pdf");
        classMap.put("bmp", "attachicon-bmp");
        classMap.put("doc", "attachicon-doc");
        classMap.put("gif", "attachicon-gif");
        classMap.put("jpg", "attachicon-jpg");
        classMap.put("jpeg", "attachicon-jpg");
        classMap.put("png", "attachicon-png");
        classMap.put("txt", "attachicon-txt");
        logger.log(Level.FINER, "getattclasses() map::"+classMap);
        return classMap;

    }
}
