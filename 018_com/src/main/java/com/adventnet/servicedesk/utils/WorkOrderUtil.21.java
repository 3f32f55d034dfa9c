package com.adventnet.servicedesk.utils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {
    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    
    /**
     * Saves a request template as a list row, a field row and a UDF row, and returns the new
     * template ID, or null if saving fails.
     */
    public Long addRequestTemplate(RequestTemplateForm rtf) {
        Long createdByID = new Long(rtf.getCreatedByID());
        String tempName = rtf.getTempName();
        String category = rtf.getCategory();
        String subCategory= rtf.getSubCategory();
        String item = rtf.getItem();
        String priority = rtf.getPriority();
        String level = rtf.getLevel();
        String status = rtf.getStatus();
        String mode = rtf.getModeID();
        String tech = rtf.getTechnician();
        String group = rtf.getGroup();
        String impact = rtf.getImpact();
        String urgency = rtf.getUrgency();
        String requestType = rtf.getRequestType();
        String impactDetails = rtf.getImpactDetails();
        String title = rtf.getTitle();
        String description = rtf.getDescription();
        String resolution = rtf.getResolution();
        logger.log(Level.FINE, "category:"+category+" priority:"+priority+" level:"+level+" status:"+status+" mode:"+mode+" tech:"+tech+" group:"+group+" title:"+title+" description"+description );
        String tempComments = rtf.getTempComments();
        String tempStr = rtf.getTempStr();
        Long statusID = null;
            Long categoryID = null;
            Long subCategoryID =null;
            Long itemID = null;
            Long priorityID = null;
            Long levelID = null;
            Long modeID = null;
        Long urgencyID = null;
        Long impactID = null;
        Long requestTypeID = null;
        Long groupID = null;
        Long technician = null;
        // Every ID is parsed before the try block, so a non-numeric value throws
        // NumberFormatException to the caller instead of producing a null return. Skipped values
        // differ per field: status skips "0" and "-1", while priority skips "0", "null" and "".
        if (status != null && !status.equals("0") && !status.equals("-1")) {
            statusID = new Long(status);
        }
        if (priority != null && !priority.equals("0") && !priority.equals("null") && !priority.equals("")) {
            priorityID = new Long(priority);
        }
        if (urgency != null && !urgency.equals("0") && !urgency.equals("null")) {
            urgencyID = new Long(urgency);
        }
        if (impact != null && !impact.equals("0") && !impact.equals("null")) {
            impactID = new Long(impact);
        }
        if (requestType != null && !requestType.equals("0") && !requestType.equals("null")) {
            requestTypeID = new Long(requestType);
        }
        // Category, subcategory and item skip "0", "null" and "-1"; a skipped field is stored as
        // null.
        if (category != null && !category.equals("0") && !category.equals("null") && !category.equals("-1")) {
            categoryID = new Long(category);
        }
        if (subCategory != null && !subCategory.equals("0") && !subCategory.equals("null") && !subCategory.equals("-1")) {
            subCategoryID = new Long(subCategory);
        }
        if (item != null && !item.equals("0") && !item.equals("null") && !item.equals("-1")) {
            itemID = new Long(item);
        }
        if (level != null && !level.equals("0") && !level.equals("null")) {
            levelID = new Long(level);
        }
        if (mode != null && !mode.equals("0") && !mode.equals("null")) {
            modeID = new Long(mode);
        }
        // Group and technician skip only "0"; any other non-numeric text reaches new Long.
        if (group != null && !group.equals("0")) {
            groupID = new Long(group);
        }
        if (tech != null && !tech.equals("0")) {
            technician = new Long(tech);
        }
    Boolean showToRequester = false;

    // Only the exact text "on", which an HTML checkbox submits by default, turns this on. Anything
    // else, including null, stores false.
    if (tempStr != null && tempStr.equals("on")) {
      showToRequester = true;
    }
        // Creation time in milliseconds since the epoch, taken once before the rows are built.
        long tempCreatedTime = System.currentTimeMillis();
        try {
            // Only non-null text is passed to removeMSHtmlComment; a null description or
            // resolution is stored as null.
            if(description != null){description = StringUtil.getInstance().removeMSHtmlComment(description);}
            if(resolution != null){resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);}
            Vector udfVector = null;
            udfVector = sdUtil.getUserDefinedFields("WorkOrder_Fields");
            DataObject rtDO = DataAccessUtil.getInstance().constructDataObject();
            Row rtfield = new Row("RequestTemplate_Fields");
            Row rtlist = new Row("RequestTemplate_List");
            rtlist.set("TEMPLATENAME", tempName);
            rtlist.set("COMMENTS", tempComments);
            rtlist.set("CREATEDBY", createdByID);
            rtlist.set("CREATEDTIME", tempCreatedTime);
            rtlist.set("SHOWTOREQUESTER", showToRequester);
            rtfield.set("STATUSID", statusID);
            rtfield.set("MODEID", modeID);
            rtfield.set("LEVELID", levelID);
            rtfield.set("GROUPID", groupID);
            rtfield.set("TECHNICIANID", technician);
            rtfield.set("CATEGORYID", categoryID);
            rtfield.set("SUBCATEGORYID", subCategoryID);
            rtfield.set("ITEMID", itemID);
            rtfield.set("PRIORITYID", priorityID);
                    rtfield.set("TITLE",title );
                    rtfield.set("DESCRIPTION", description);
                    rtfield.set("RESOLUTION", resolution);
            rtfield.set("IMPACTID", impactID);
            rtfield.set("IMPACTDETAILS", impactDetails);
            rtfield.set("URGENCYID", urgencyID);
            rtfield.set("REQUESTTYPEID", requestTypeID);
                    rtDO.addRow(rtlist);
            // The field row and the UDF row take TEMPLATEID from the list row once the list row is
            // in rtDO, so all rows of one template share that key. Keep this after addRow(rtlist).
            rtfield.set("TEMPLATEID", rtlist.get("TEMPLATEID"));
            rtDO.addRow(rtfield);
            // A RequestTemplate_UDF row holding only TEMPLATEID is still added when there are no
            // user-defined fields, so every template gets a UDF row. A null udfVector throws here
            // and ends in the catch below.
            if(udfVector.size() > 0){
                rtDO=sdUtil.insertUDFProps(rtf, rtDO,rtlist.get("TEMPLATEID") , udfVector , "RequestTemplate_UDF", true);
            }else{
                Row rtudf = new Row("RequestTemplate_UDF");
                rtudf.set("TEMPLATEID", rtlist.get("TEMPLATEID"));
                rtDO.addRow(rtudf);
            }
            rtDO = ResourcesUtil.getInstance().add(rtDO);
            // The ID is read from the data object returned by add, not from the row built above.
            Long rtid = (Long) rtDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");
            return rtid;
        } catch (Exception art) {
            logger.log(Level.SEVERE, "Exception occured while adding new template",art);
            return null;
        }
    }
    
    /**
     * Loads the work order and puts its resolution text, last update time and resolver technician
     * ID into the request as "resolutionProps".
     */
    public void getResolution(Long woID, HttpServletRequest request){
        try {
            DataObject woDO = getWorkOrderPersonality(woID);
            Hashtable resolutionHash = new Hashtable();
            if(woDO.containsTable("RequestResolution")){
                String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
                Long updatedTime = (Long) woDO.getFirstValue("RequestResolution", "LASTUPDATEDTIME");
                if(resolution!=null){resolutionHash.put("RESOLUTION", resolution);}
                if(updatedTime!=null){resolutionHash.put("LASTUPDATEDTIME", updatedTime);}
            }
            if(woDO.containsTable("RequestResolver")){
                Long resolver = (Long) woDO.getFirstValue("RequestResolver", "TECHNICIANID");
                if(resolver!=null){resolutionHash.put("RESOLVER", resolver);}
            }
            // The attribute is set only when at least one value was found, so a view sees no
            // "resolutionProps" for a request without a resolution or a resolver. RESOLUTION is a
            // String; LASTUPDATEDTIME and RESOLVER are Longs.
            if(!resolutionHash.isEmpty()){
                logger.log(Level.FINE, " Resolution Hashtable : {0}",resolutionHash);
                request.setAttribute("resolutionProps", resolutionHash);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching the resolution : ", e);
        }
    }
    
    /**
     * Builds the read-only field list for a request from problemRow, then appends the user-defined
     * fields.
     */
    public ArrayList getFieldDetails(HashMap problemRow, ArrayList udfFields,HttpServletRequest request)throws Exception{
        Boolean completed=false;Boolean responded=false;
         // Only the String "true" counts here. A Boolean.TRUE attribute does not match, and the
         // completed and responded fields stay out.
         if("true".equals(request.getAttribute("completed")))completed=true;
         if("true".equals(request.getAttribute("responded")))responded=true;
                
        ArrayList fields=new ArrayList();
        SDResourceBundle bnd=new SDResourceBundle(request);
            
                fields.add(new FieldDetail("STATUSID", bnd.getString("sdp.requests.common.status"), problemRow.get("STATUSID"),(String)problemRow.get("STATUS"), true));
                // The queue field carries the GROUPID value.
                fields.add(new FieldDetail("QUEUEID", bnd.getString("sdp.requests.common.queue"), problemRow.get("GROUPID"),(String)problemRow.get("GROUPNAME"), true));
                fields.add(new FieldDetail("CATEGORYID", bnd.getString("sdp.requests.common.category"), problemRow.get("CATEGORYID"),(String)problemRow.get("CATEGORY"), true));
                fields.add(new FieldDetail("OWNERID", bnd.getString("sdp.requests.common.technician"), problemRow.get("OWNERID"),(String)problemRow.get("OWNERNAME"), true));
                fields.add(new FieldDetail("SUBCATEGORYID", bnd.getString("sdp.common.subcategory"), problemRow.get("SUBCATEGORYID"),(String)problemRow.get("SUBCATEGORY"), true));
                fields.add(new FieldDetail("PRIORITYID", bnd.getString("sdp.requests.common.priority"), problemRow.get("PRIORITYID"),(String)problemRow.get("PRIORITY"), true));
                fields.add(new FieldDetail("ITEMID", bnd.getString("sdp.common.item"), problemRow.get("ITEMID"),(String)problemRow.get("ITEM"), true));
            fields.add(new FieldDetail("MODEID", bnd.getString("sdp.requests.common.mode"), problemRow.get("MODEID"),(String)problemRow.get("MODE"), true));           
            // Approval status is listed only when the row has one, and always as "Not Editable".
            if(problemRow.get("APPR_STATUSID")!=null)
                fields.add(new FieldDetail("APPR_STATUSID", bnd.getString("sdp.approve.apprstatus"), problemRow.get("APPR_STATUSID"),(String)problemRow.get("APPRSTATUSNAME"), true,"Not Editable",null));           
            // Urgency, request type, impact and impact details appear only with ProblemModule
            // enabled; workstation appears only with Assets.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
                fields.add(new FieldDetail("URGENCYID", bnd.getString("sdp.itil.common.urgency"), problemRow.get("URGENCYID"),(String)problemRow.get("URGENCY"), true));
                fields.add(new FieldDetail("REQUESTTYPEID", bnd.getString("sdp.requests.common.requesttype"), problemRow.get("REQUESTTYPEID"),(String)problemRow.get("REQUESTTYPE"), true));
                fields.add(new FieldDetail("IMPACTID", bnd.getString("sdp.problem.impact"), problemRow.get("IMPACTID"),(String)problemRow.get("IMPACT"), true));
                fields.add(new FieldDetail("IMPACTDETAILS", bnd.getString("sdp.problem.impactdetails"), problemRow.get("IMPACTDETAILS"),(String)problemRow.get("IMPACTDETAILS"), true));
            }
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                fields.add(new FieldDetail("WORKSTATIONID", bnd.getString("sdp.requests.viewrequest.workstation"), problemRow.get("WORKSTATIONID"),(String)problemRow.get("WORKSTATION"), true));
            }            
            fields.add(new FieldDetail("LEVELID", bnd.getString("sdp.requests.common.level"), problemRow.get("LEVELID"),(String)problemRow.get("LEVEL"), true));
            fields.add(new FieldDetail("CREATEDTIME", bnd.getString("sdp.requests.common.createddate"), problemRow.get("CREATEDTIME"),(String)problemRow.get("CREATEDTIME"), true));            
            fields.add(new FieldDetail("DUEBYTIME", bnd.getString("sdp.requests.common.duedate"), problemRow.get("DUEBYTIME"),(String)problemRow.get("DUEBYTIME"), true));
            // Completion time and time spent are listed only for completed requests, and response
            // time only for responded ones.
            if(completed){
                fields.add(new FieldDetail("COMPLETEDTIME", bnd.getString("sdp.requests.viewrequest.completeddate"), problemRow.get("COMPLETEDTIME"),(String)problemRow.get("COMPLETEDTIME"), true));
                fields.add(new FieldDetail("TIMESPENTONREQ", bnd.getString("sdp.requests.viewrequest.timespent"), problemRow.get("TIMESPENTONREQ"),(String)problemRow.get("TIMESPENTONREQ"), true));
            }                     
            if(responded)fields.add(new FieldDetail("RESPONDEDTIME", bnd.getString("sdp.requests.viewrequest.respondeddate"), problemRow.get("RESPONDEDTIME"),(String)problemRow.get("RESPONDEDTIME"), true));
            fields.add(new FieldDetail("CREATEDBYID", bnd.getString("sdp.requests.viewrequest.createdby"), problemRow.get("CREATEDBYID"),(String)problemRow.get("CREATEDBY"), true));
            fields.add(new FieldDetail("SITEID", bnd.getString("sdp.requests.common.site"), problemRow.get("SITEID"),(String)problemRow.get("SITE"), true));                                                                                 
            if(udfFields!=null)
            for(int cnt=0;cnt<udfFields.size();cnt++){
              // Each UDF entry is a list. Index 2 is passed as the field name, 0 as the label, 1
              // as both value and display text, and 3 as the field type. Index 4 is used as the
              // option list only when the type is "Pick List". Index 1 must be non-null for
              // toString().
              ArrayList dets=(ArrayList)udfFields.get(cnt);
              if(dets.get(3).toString().equals("Pick List")){
                 fields.add(new FieldDetail((String)dets.get(2), (String)dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList)dets.get(4)));
              }else
                  fields.add(new FieldDetail((String)dets.get(2), (String)dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));                   
            }
        return fields;
    }
    
    /**
     * Builds the editable field list for a request, with a pick list of choices for most built-in
     * fields, followed by the user-defined fields.
     */
    public ArrayList getFieldDetailsForEdit(HashMap problemRow, ArrayList udfFields,HttpServletRequest request)throws Exception{
         ArrayList fields=new ArrayList();
         SDResourceBundle bnd=new SDResourceBundle(request);
         
         // Each of these keys must be present in problemRow, because toString() on a missing value
         // throws NullPointerException. The later null checks on these strings therefore always
         // pass, and only the "NULL" text comparisons choose the branch.
         String groupID=problemRow.get("GROUPID").toString();
         String modeID=problemRow.get("MODEID").toString();
         String levelID=problemRow.get("LEVELID").toString();
         String priorityID=problemRow.get("PRIORITYID").toString();
         String  urgencyID=problemRow.get("URGENCYID").toString();
         String impactID=problemRow.get("IMPACTID").toString();
         String  requestTypeID=problemRow.get("REQUESTTYPEID").toString();
         String catID=problemRow.get("CATEGORYID").toString();
         String  subCatID=problemRow.get("SUBCATEGORYID").toString();
         String itemID=problemRow.get("ITEMID").toString();
         String siteID=problemRow.get("SITEID").toString();
         
        Vector statusData=getInstance().statusDefinition((Long)problemRow.get("STATUSID")); 
        // Every lookup in this method writes its list to the shared "ListValues" request
        // attribute, and the next FieldDetail reads it back at once. Keep each getAsArrayList call
        // directly before its read, or a field will pick up the previous list.
        HdServiceDeskUtil.getAsArrayList(statusData, request, "ListValues");
        fields.add(new FieldDetail("STATUSID", bnd.getString("sdp.requests.common.status"), problemRow.get("STATUSID"),(String)problemRow.get("STATUSNAME"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));   
        
        Vector groupData=getInstance().groupDefinition(); 
        HdServiceDeskUtil.getAsArrayList(groupData, request, "ListValues");
        fields.add(new FieldDetail("group", bnd.getString("sdp.requests.common.queue"),problemRow.get("GROUPID"), (String)problemRow.get("GROUPNAME"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        
        // catID, subCatID and itemID must be numeric text, since new Long throws
        // NumberFormatException otherwise.
        Vector catNameData=getInstance().categoryDefinition(new Long(catID)); 
        HdServiceDeskUtil.getAsArrayList(catNameData, request, "ListValues");
        fields.add(new FieldDetail("CATEGORYID", bnd.getString("sdp.requests.common.category"), problemRow.get("CATEGORYID"),(String)problemRow.get("CATEGORYNAME"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));

        Vector users = null;
        // Group "0" offers every technician; any other group offers only that queue's technicians.
        if(groupID!=null&&groupID.equals("0"))        
        {
                users = sdUtil.getAllTechnician();
        }
        else
        {
                users = sdUtil.getQueueTechnicians(groupID);
        }
        HdServiceDeskUtil.getAsArrayList(users, request, "ListValues");
        fields.add(new FieldDetail("technician", bnd.getString("sdp.requests.common.technician"), problemRow.get("OWNERID"), (String) problemRow.get("OWNERNAME"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        
        Vector subCategoryData=getInstance().subCategoryDefinition(new Long(subCatID)); 
        HdServiceDeskUtil.getAsArrayList(subCategoryData, request, "ListValues");
        // Subcategory options come from SDUtil by the current subcategory ID rather than from
        // "ListValues".
        fields.add(new FieldDetail("SUBCATEGORYID", bnd.getString("sdp.common.subcategory"), problemRow.get("SUBCATEGORYID"),(String)problemRow.get("SUBCATEGORYNAME"), true, "Pick List", SDUtil.getInstance().getAllSubCategoryDetails((Long) problemRow.get("SUBCATEGORYID"))));
        
        Vector levelData=null;
        // This match on "NULL" is case-sensitive, as it is for mode and priority. When it does not
        // match, LEVELID must hold a Long for the cast below.
        if(levelID!=null&&!levelID.equals("NULL"))
        {
                levelData=getInstance().levelDefinition((Long)problemRow.get("LEVELID"));
        }
        else
        {
                levelData=getInstance().levelDefinition();
        }
        HdServiceDeskUtil.getAsArrayList(levelData, request, "ListValues");
        fields.add(new FieldDetail("LEVELID", bnd.getString("sdp.requests.common.level"), problemRow.get("LEVELID"),(String)problemRow.get("LEVEL"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        
        Vector itemData=getInstance().itemDefinition(new Long(itemID)); 
        HdServiceDeskUtil.getAsArrayList(itemData, request, "ListValues");
        // Item options likewise come from SDUtil by the current item ID.
        fields.add(new FieldDetail("ITEMID", bnd.getString("sdp.common.item"), problemRow.get("ITEMID"),(String)problemRow.get("ITEMNAME"), true, "Pick List", SDUtil.getInstance().getAllItemDetails((Long) problemRow.get("ITEMID"))));

        Vector modeData=null;
        if(modeID!=null&&!modeID.equals("NULL"))
        {
                modeData=getInstance().modeDefinition((Long)problemRow.get("MODEID"));
        }
        else
        {
                modeData=getInstance().modeDefinition();
        }
        HdServiceDeskUtil.getAsArrayList(modeData, request, "ListValues"); 
        fields.add(new FieldDetail("MODEID", bnd.getString("sdp.requests.common.mode"), problemRow.get("MODEID"),(String)problemRow.get("MODE"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        
        if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
            
            Vector ImpactData=null;
            // Impact, urgency and request type ignore case here, so "null" and "Null" also select
            // the full definition list.
            if(impactID!=null&&!impactID.equalsIgnoreCase("NULL"))
            {
                    ImpactData=SDUtil.impactDefinition(new Long( impactID));
            } else{ 
                    ImpactData=SDUtil.impactDefinition();
            }
            HdServiceDeskUtil.getAsArrayList(ImpactData, request, "ListValues");
            fields.add(new FieldDetail("IMPACTID", bnd.getString("sdp.problem.impact"), problemRow.get("IMPACTID"),(String)problemRow.get("IMPACT"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));            
            fields.add(new FieldDetail("IMPACTDETAILS", bnd.getString("sdp.problem.impactdetails"), problemRow.get("IMPACTDETAILS"),(String)problemRow.get("IMPACTDETAILS"), true));
            
            Vector urgencyData=null;
            if(urgencyID!=null&&!urgencyID.equalsIgnoreCase("NULL"))
            {
                    urgencyData=SDUtil.urgencyDefinition(new Long( urgencyID));
            } else {
                    urgencyData=SDUtil.urgencyDefinition();
            }
            HdServiceDeskUtil.getAsArrayList(urgencyData, request, "ListValues");
            fields.add(new FieldDetail("URGENCYID", bnd.getString("sdp.itil.common.urgency"), problemRow.get("URGENCYID"),(String)problemRow.get("URGENCY"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
            
            Vector requestTypeData=null;
            if(requestTypeID!=null&&!requestTypeID.equalsIgnoreCase("null"))
            {
                    requestTypeData=SDUtil.requestTypeDefinition(new Long( requestTypeID));
            }else{
                    requestTypeData=SDUtil.requestTypeDefinition();
            }
            HdServiceDeskUtil.getAsArrayList(requestTypeData, request, "ListValues");
            fields.add(new FieldDetail("REQUESTTYPEID", bnd.getString("sdp.requests.common.requesttype"), problemRow.get("REQUESTTYPEID"),(String)problemRow.get("REQUESTTYPE"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));        
        }
        
        Vector priorityData=null;
        if(priorityID!=null&&!priorityID.equals("NULL"))
        {
                priorityData=getInstance().priorityDefinition((Long)problemRow.get("PRIORITYID"));
        }
        else
        {
                priorityData=getInstance().priorityDefinition();
        }
        HdServiceDeskUtil.getAsArrayList(priorityData, request, "ListValues");
        fields.add(new FieldDetail("PRIORITYID", bnd.getString("sdp.requests.common.priority"), problemRow.get("PRIORITYID"),(String)problemRow.get("PRIORITYNAME"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        
        if(problemRow.get("APPR_STATUSID")!=null)
            fields.add(new FieldDetail("APPR_STATUSID", bnd.getString("sdp.approve.apprstatus"), problemRow.get("APPR_STATUSID"),(String)problemRow.get("APPRSTATUSNAME"), true,"Not Editable",null));           
            
        if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
            Vector workstationData=null;
            workstationData=sdUtil.getAllWorkstation();
            HdServiceDeskUtil.getAsArrayList(workstationData, request, "ListValues");
            fields.add(new FieldDetail("WORKSTATIONID", bnd.getString("sdp.requests.viewrequest.workstation"), problemRow.get("WORKSTATIONID"),(String)problemRow.get("WORKSTATION"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        }
        
        // Created and due times are offered for editing only to SDAdmin users, using the
        // CREATEDTIME_L and DUEBYTIME_L values with a blank display text.
        if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            fields.add(new FieldDetail("CREATEDTIME", bnd.getString("sdp.requests.common.createddate"),problemRow.get("CREATEDTIME_L"), " ", true));
            fields.add(new FieldDetail("DUEBYTIME", bnd.getString("sdp.requests.common.duedate"),problemRow.get("DUEBYTIME_L"), " ", true));
        }
        
        if(udfFields!=null)for(int cnt=0;cnt<udfFields.size();cnt++){
              ArrayList dets=(ArrayList)udfFields.get(cnt);
              if(dets.get(3).toString().equals("Pick List")){
                 fields.add(new FieldDetail((String)dets.get(2), (String)dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList)dets.get(4)));
              }else
                  fields.add(new FieldDetail((String)dets.get(2), (String)dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));                   
        }

        return fields;
    }
    
}
