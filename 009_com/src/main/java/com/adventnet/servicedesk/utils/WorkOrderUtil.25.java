package com.adventnet.servicedesk.utils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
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

    public Long addRequestTemplate(RequestTemplateForm rtf) {

        Long createdByID = new Long(rtf.getCreatedByID());
        String tempName = rtf.getTempName();
        String category = rtf.getCategory();
        String subCategory = rtf.getSubCategory();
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
        logger.log(Level.FINE, "category:" + category + " priority:" + priority + " level:" + level + " status:" + status + " mode:" + mode + " tech:" + tech + " group:" + group + " title:" + title + " description" + description);
        String tempComments = rtf.getTempComments();
        String tempStr = rtf.getTempStr();

        Long statusID = null;
        Long categoryID = null;
        Long subCategoryID = null;
        Long itemID = null;
        Long priorityID = null;
        Long levelID = null;
        Long modeID = null;
        Long urgencyID = null;
        Long impactID = null;
        Long requestTypeID = null;
        Long groupID = null;
        Long technician = null;
        // Each lookup string becomes an id only when it is not a "not chosen" marker. Otherwise
        // the column stays null. The markers differ per field: status skips "0" and "-1", priority
        // also skips "null" and "", group and technician skip only "0". All parsing runs before
        // the try block, so a non-numeric value throws NumberFormatException to the caller instead
        // of returning null.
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
        if (group != null && !group.equals("0")) {
            groupID = new Long(group);
        }
        if (tech != null && !tech.equals("0")) {
            technician = new Long(tech);
        }
        Boolean showToRequester = false;
        // Only the exact checkbox value "on" makes the template visible to requesters. A missing
        // or any other value leaves it false.
        if (tempStr != null && tempStr.equals("on")) {
            showToRequester = true;
        }
        // A single millisecond timestamp is taken once and stored as the creation time.
        long tempCreatedTime = System.currentTimeMillis();
        try {

            // Word-style HTML comments are stripped only from non-null text. Null description or
            // resolution is stored as null.
            if (description != null) {
                description = StringUtil.getInstance().removeMSHtmlComment(description);
            }
            if (resolution != null) {
                resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);
            }
            Vector udfVector = null;

            udfVector = sdUtil.getUserDefinedFieldsForRequest("WorkOrder_Fields");
            DataObject rtDO = DataAccessUtil.getInstance().constructDataObject();
            Row rtfield = new Row("RequestTemplate_Fields");
            Row rtlist = new Row("RequestTemplate_List");
            rtlist.set("TEMPLATENAME", tempName);
            rtlist.set("COMMENTS", tempComments);
            rtlist.set("CREATEDBY", createdByID);
            rtlist.set("CREATEDTIME", tempCreatedTime);
            rtlist.set("SHOWTOREQUESTER", showToRequester);

            // When reordering is on, the new template goes one past the current highest sort index
            // among RequestTemplate_List rows. For example, a maximum of 7 gives this template 8.
            // When reordering is off, SORTINDEX is not set at all.
            if (ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                Long maxIndex = ServiceCatalogUtil.getInstance().getMaximumSortIndex("RequestTemplate_List", null, Boolean.FALSE);
                maxIndex = maxIndex + 1;
                rtlist.set("SORTINDEX", maxIndex);
            }
            rtfield.set("STATUSID", statusID);
            rtfield.set("MODEID", modeID);
            rtfield.set("LEVELID", levelID);
            rtfield.set("GROUPID", groupID);
            rtfield.set("TECHNICIANID", technician);
            rtfield.set("CATEGORYID", categoryID);
            rtfield.set("SUBCATEGORYID", subCategoryID);
            rtfield.set("ITEMID", itemID);
            rtfield.set("PRIORITYID", priorityID);
            rtfield.set("TITLE", title);
            rtfield.set("DESCRIPTION", description);
            rtfield.set("RESOLUTION", resolution);
            rtfield.set("IMPACTID", impactID);
            rtfield.set("IMPACTDETAILS", impactDetails);
            rtfield.set("URGENCYID", urgencyID);
            rtfield.set("REQUESTTYPEID", requestTypeID);
            rtDO.addRow(rtlist);
            // TEMPLATEID is read back from rtlist only after it has been added to rtDO. This keeps
            // the field row and the UDF row keyed to the same template as the list row, so the two
            // lines must stay in this order.
            rtfield.set("TEMPLATEID", ((Row) rtlist).get("TEMPLATEID"));
            rtDO.addRow(rtfield);
            if (udfVector.size() > 0) {
                rtDO = sdUtil.insertUDFProps(rtf, rtDO, ((Row) rtlist).get("TEMPLATEID"), udfVector, "RequestTemplate_UDF", true);
            } else {
                Row rtudf = new Row("RequestTemplate_UDF");
                rtudf.set("TEMPLATEID", ((Row) rtlist).get("TEMPLATEID"));
                rtDO.addRow(rtudf);
            }
            rtDO = ResourcesUtil.getInstance().add(rtDO);
            // The id is taken from the object returned by add, not from rtlist, so the caller gets
            // the value as stored.
            Long rtid = (Long) rtDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");
            return rtid;
        } catch (Exception art) {
            logger.log(Level.SEVERE, "Exception occured while adding new template" , art);
            return null;
        }
    }

    /**
     * Fills the "resolutionProps" request attribute with RESOLUTION, LASTUPDATEDTIME and RESOLVER
     * for the given work order. Null values are skipped because Hashtable rejects them. The
     * attribute is set only if at least one value was found. Errors are logged, not rethrown, so
     * the attribute is then simply absent.
     */
    public void getResolution(Long woID, HttpServletRequest request) {
        try {
            DataObject woDO = getWorkOrderPersonality(woID);
            Hashtable resolutionHash = new Hashtable();
            if (woDO.containsTable("RequestResolution")) {
                String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
                Long updatedTime = (Long) woDO.getFirstValue("RequestResolution", "LASTUPDATEDTIME");
                if (resolution != null) {
                    resolutionHash.put("RESOLUTION", resolution);
                }
                if (updatedTime != null) {
                    resolutionHash.put("LASTUPDATEDTIME", updatedTime);
                }
            }
            if (woDO.containsTable("RequestResolver")) {
                Long resolver = (Long) woDO.getFirstValue("RequestResolver", "TECHNICIANID");
                if (resolver != null) {
                    resolutionHash.put("RESOLVER", resolver);
                }
            }

            if (!resolutionHash.isEmpty()) {
                logger.log(Level.FINE, " Resolution Hashtable : {0}", resolutionHash);
                request.setAttribute("resolutionProps", resolutionHash);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching the resolution : ", e);
        }
    }

    /**
     * Builds the field list in a fixed order from problemRow. Display values are cast to String,
     * so problemRow must hold those keys as String or null.
     */
    public ArrayList getFieldDetails(HashMap problemRow, ArrayList udfFields, HttpServletRequest request) throws Exception {
        Boolean completed = false;
        Boolean responded = false;

        // Only the String "true" counts. A Boolean attribute would not match, and the
        // completed-time and responded-time fields would be left out.
        if ("true".equals(request.getAttribute("completed"))) {
            completed = true;
        }

        if ("true".equals(request.getAttribute("responded"))) {
            responded = true;
        }

        ArrayList fields = new ArrayList();
        SDResourceBundle bnd = new SDResourceBundle(request);
        fields.add(new FieldDetail("STATUSID", bnd.getString("sdp.requests.common.status"), problemRow.get("STATUSID"), (String) problemRow.get("STATUS"), true));
        // The QUEUEID field takes its value and name from the GROUPID and GROUPNAME entries.
        fields.add(new FieldDetail("QUEUEID", bnd.getString("sdp.requests.common.queue"), problemRow.get("GROUPID"), (String) problemRow.get("GROUPNAME"), true));
        fields.add(new FieldDetail("CATEGORYID", bnd.getString("sdp.requests.common.category"), problemRow.get("CATEGORYID"), (String) problemRow.get("CATEGORY"), true));
        fields.add(new FieldDetail("OWNERID", bnd.getString("sdp.requests.common.technician"), problemRow.get("OWNERID"), (String) problemRow.get("OWNERNAME"), true));
        fields.add(new FieldDetail("SUBCATEGORYID", bnd.getString("sdp.common.subcategory"), problemRow.get("SUBCATEGORYID"), (String) problemRow.get("SUBCATEGORY"), true));
        fields.add(new FieldDetail("PRIORITYID", bnd.getString("sdp.requests.common.priority"), problemRow.get("PRIORITYID"), (String) problemRow.get("PRIORITY"), true));
        fields.add(new FieldDetail("ITEMID", bnd.getString("sdp.common.item"), problemRow.get("ITEMID"), (String) problemRow.get("ITEM"), true));
        fields.add(new FieldDetail("MODEID", bnd.getString("sdp.requests.common.mode"), problemRow.get("MODEID"), (String) problemRow.get("MODE"), true));
        // Approval status is added only when present, and always marked "Not Editable".
        if (problemRow.get("APPR_STATUSID") != null) {
            fields.add(new FieldDetail("APPR_STATUSID", bnd.getString("sdp.approve.apprstatus"), problemRow.get("APPR_STATUSID"), (String) problemRow.get("APPRSTATUSNAME"), true, "Not Editable", null));
        }

        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
            fields.add(new FieldDetail("URGENCYID", bnd.getString("sdp.itil.common.urgency"), problemRow.get("URGENCYID"), (String) problemRow.get("URGENCY"), true));
            fields.add(new FieldDetail("REQUESTTYPEID", bnd.getString("sdp.requests.common.requesttype"), problemRow.get("REQUESTTYPEID"), (String) problemRow.get("REQUESTTYPE"), true));
            fields.add(new FieldDetail("IMPACTID", bnd.getString("sdp.problem.impact"), problemRow.get("IMPACTID"), (String) problemRow.get("IMPACT"), true));
            fields.add(new FieldDetail("IMPACTDETAILS", bnd.getString("sdp.problem.impactdetails"), problemRow.get("IMPACTDETAILS"), (String) problemRow.get("IMPACTDETAILS"), true));
        }

        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            fields.add(new FieldDetail("WORKSTATIONID", bnd.getString("sdp.requests.viewrequest.workstation"), problemRow.get("WORKSTATIONID"), (String) problemRow.get("WORKSTATION"), true));
        }
        fields.add(new FieldDetail("LEVELID", bnd.getString("sdp.requests.common.level"), problemRow.get("LEVELID"), (String) problemRow.get("LEVEL"), true));
        fields.add(new FieldDetail("CREATEDTIME", bnd.getString("sdp.requests.common.createddate"), problemRow.get("CREATEDTIME"), (String) problemRow.get("CREATEDTIME"), true));
        fields.add(new FieldDetail("DUEBYTIME", bnd.getString("sdp.requests.common.duedate"), problemRow.get("DUEBYTIME"), (String) problemRow.get("DUEBYTIME"), true));
        if (completed == true) {
            fields.add(new FieldDetail("COMPLETEDTIME", bnd.getString("sdp.requests.viewrequest.completeddate"), problemRow.get("COMPLETEDTIME"), (String) problemRow.get("COMPLETEDTIME"), true));
            fields.add(new FieldDetail("TIMESPENTONREQ", bnd.getString("sdp.requests.viewrequest.timespent"), problemRow.get("TIMESPENTONREQ"), (String) problemRow.get("TIMESPENTONREQ"), true));
        }
        if (responded == true) {
            fields.add(new FieldDetail("RESPONDEDTIME", bnd.getString("sdp.requests.viewrequest.respondeddate"), problemRow.get("RESPONDEDTIME"), (String) problemRow.get("RESPONDEDTIME"), true));
        }
        fields.add(new FieldDetail("CREATEDBYID", bnd.getString("sdp.requests.viewrequest.createdby"), problemRow.get("CREATEDBYID"), (String) problemRow.get("CREATEDBY"), true));
        fields.add(new FieldDetail("SITEID", bnd.getString("sdp.requests.common.site"), problemRow.get("SITEID"), (String) problemRow.get("SITE"), true));
        // Each UDF entry is a list with label at 0, value at 1, column name at 2 and field type at
        // 3. A "Pick List" entry must also carry its options as an ArrayList at 4. The value is
        // used for both the stored and the displayed value and must not be null, since toString is
        // called on it.
        if (udfFields != null) {
            for (int cnt = 0; cnt < udfFields.size(); cnt++) {
                ArrayList dets = (ArrayList) udfFields.get(cnt);
                if (dets.get(3).toString().equals("Pick List")) {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList) dets.get(4)));
                } else {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));
                }
            }
        }
        return fields;
    }
}
