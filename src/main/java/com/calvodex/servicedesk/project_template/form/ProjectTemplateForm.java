/*
 * Holds a project template's fields and turns String, Long, Double or JSON setter input into typed
 * values, with getters that default status, creator and creation time. Milestone templates are
 * collected one call at a time, while task templates arrive as a whole array. User-defined field
 * values are merged with their configured defaults from the "Project_Fields" definitions.
 * getAttributeGettersMap names the getter for each output key; udf_fields is added when the
 * inherited udfMap has entries, and both template arrays are added when the overview flag is on.
 * getTrimmedData and toString give compact JSON and text views.
 */
package com.calvodex.servicedesk.project_template.form;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTemplateForm extends SDPBaseForm {

    private Long projectTemplateId;

    /**
     * Accepts a numeric String or a Long; null, "", "null" and other types leave the current id
     * unchanged.
     */
    public void setProjectTemplateID(Object projectTemplateId) {
        if ((projectTemplateId != null) && (projectTemplateId instanceof String) && (!"null".equals(projectTemplateId)) && (!"".equals(projectTemplateId))) {
            this.projectTemplateId = new Long((String) projectTemplateId);
        } else if (projectTemplateId instanceof Long) {
            this.projectTemplateId = (Long) projectTemplateId;
        }
    }

    public Long getProjectTemplateID() {
        return projectTemplateId;
    }
    
    private String templateName;
    
    /**
     * The name is trimmed before it is stored; null keeps the previous name.
     */
    public void setTemplateName(Object templateName) {
        if (templateName != null) {
            this.templateName = templateName.toString().trim();
        }
    }

    public String getTemplateName() {
        return templateName;
    }

    private String title;

    /**
     * Trimmed like the template name, unlike description, which keeps its surrounding spaces.
     */
    public void setTitle(Object title) {
        if (title != null) {
            this.title = title.toString().trim();
        }
    }

    public String getTitle() {
        return title;
    }
    

    private String description;

    /**
     * Blank text becomes null through the second check, while other text is stored untrimmed.
     */
    public void setDescription(Object description) {
        if (description != null) {
            this.description = description.toString();
        }
        if (description == null || "".equals(description.toString().trim())) {
            this.description = null;
        }
    }

    public String getDescription() {
        return description;
    }

    private Long priorityID = null;
    private String comments;

    /**
     * "" keeps the previous priority and null clears it; any other String must parse as a long.
     */
    public void setPriorityID(Object priorityID) {
        if (priorityID != null && priorityID instanceof String && !"".equals(priorityID)) {
            this.priorityID = new Long((String) priorityID);
        } else if (priorityID instanceof Long) {
            this.priorityID = (Long) priorityID;
        }
        if (priorityID == null) {
            this.priorityID = null;
        }
    }

    public Long getPriorityID() {
        return priorityID;
    }

    public String getDisp_Priority() throws Exception {
        return CommonUtil.getInstance().getDispPriorityName(getPriorityID());
    }

    /**
     * Text that is blank after trimming keeps the previous comments; only null clears them.
     */
    public void setComments(Object comments) {
        if (comments != null && !"".equals(((String) comments).trim())) {
            this.comments = comments.toString();
        }
        if (comments == null) {
            this.comments = null;
        }
    }

    public String getComments() {
        return comments;
    }

    private Long statusID = null;

    /**
     * Any String goes to the Long constructor, so it must be numeric.
     */
    public void setStatusID(Object statusID) throws Exception {
        if (statusID != null && statusID instanceof String) {
            this.statusID = new Long((String) statusID);
        } else if (statusID instanceof Long) {
            this.statusID = (Long) statusID;
        }
    }

    /**
     * Looks up the "Open" status ID once and caches it in the field for later reads.
     */
    public Long getStatusID() throws Exception {
        if (statusID == null) {
            statusID = ProjectConfigUtil.getInstance().getProjectStatusID("Open");
        }
        return statusID;
    }

    public String getDisp_Status() throws Exception {
        return CommonUtil.getInstance().getDispPorjectStatus(new Long(this.getStatusID()));
    }

    private Long createdBy;

    /**
     * A Long is copied through its text form; "" is ignored.
     */
    public void setCreatedBy(Object createdBy) {
        if (createdBy != null && createdBy instanceof String && !createdBy.equals("")) {
            this.createdBy = new Long((String) createdBy);
        } else if (createdBy instanceof Long) {
            this.createdBy = new Long(createdBy.toString());
        }
    }

    /**
     * Returns the current user's ID each time while unset and never stores it.
     */
    public Long getCreatedBy() throws Exception {
        if (createdBy == null) {
            return ServiceDeskUtil.getInstance().getUserId();
        }
        return createdBy;
    }

    public String getDisp_CreatedBy() throws Exception {
        return CommonUtil.getInstance().getDispUserName(getCreatedBy());
    }

    private Long estimatedhours = null;

    /**
     * "0" and 0L are skipped, not cleared: "8" then "0" leaves 8. Null or "" resets the field to
     * null.
     */
    public void setEstimatedHours(Object estimatedhours) {
        if (estimatedhours != null && estimatedhours instanceof String && !"".equals(estimatedhours) && !"0".equals(estimatedhours)) {
            this.estimatedhours = new Long((String) estimatedhours);
        } else if (estimatedhours != null && estimatedhours instanceof Long && !"0".equals(estimatedhours.toString())) {
            this.estimatedhours = (Long) estimatedhours;
        }
        if (estimatedhours == null || "".equals(estimatedhours)) {
            this.estimatedhours = null;
        }

    }

    public Long getEstimatedHours() {
        return estimatedhours;
    }

    private Long siteID = null;

    /**
     * The String "0" fails the first check but matches the last one, so it clears the site to
     * null, as null does. A Long 0 matches neither and leaves the current site in place.
     */
    public void setSiteID(Object siteID) {
        if (siteID != null && siteID instanceof String && !"".equals(siteID) && !"0".equals(siteID)) {
            this.siteID = new Long((String) siteID);
        } else if (siteID != null && siteID instanceof Long && !"0".equals(siteID.toString())) {
            this.siteID = (Long) siteID;
        }
        if (siteID == null || "0".equals(siteID)) {
            this.siteID = null;
        }
    }

    public Long getSiteID() {
        return siteID;
    }

    /**
     * An unset site is looked up as 0L in the current user's site map, keyed by Long. An ID
     * missing from that map yields null.
     */
    public String getDisp_Site() throws Exception {
        Long siteid = getSiteID();
        if (siteid == null) {
            siteid = 0l;
        }
        Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
        return (String) sites.get(siteid);
    }

    private Long projecttypeid = null;

    /**
     * Zero input is ignored and null clears the type.
     */
    public void setProjectTypeID(Object projecttypeid) {
        if (projecttypeid != null && projecttypeid instanceof String && !"".equals(projecttypeid) && !"0".equals(projecttypeid)) {
            this.projecttypeid = new Long((String) projecttypeid);
        } else if (projecttypeid != null && projecttypeid instanceof Long && !"0".equals(projecttypeid.toString())) {
            this.projecttypeid = (Long) projecttypeid;
        }
        if (projecttypeid == null) {
            this.projecttypeid = null;
        }
    }

    public Long getProjectTypeID() {
        return projecttypeid;
    }

    public String getDisp_ProjectType() throws Exception {
        return CommonUtil.getInstance().getDispProjecttypeName(getProjectTypeID());
    }

    /**
     * Defaults to 0.0 rather than null, so estimated_cost always has a number.
     */
    private Double estimatedcost = 0.0;

    /**
     * Of the numeric types only Double is accepted. "0" and 0.0 are skipped, null or "" reset the
     * cost to 0.0, and "12.5" is stored as 12.5.
     */
    public void setEstimatedCost(Object estimatedcost) {
        if (estimatedcost != null && estimatedcost instanceof String && !"".equals(estimatedcost) && !"0".equals(estimatedcost)) {
            this.estimatedcost = new Double((String) estimatedcost);
        } else if (estimatedcost != null && estimatedcost instanceof Double && !"0.0".equals(estimatedcost.toString())) {
            this.estimatedcost = (Double) estimatedcost;
        }
        if (estimatedcost == null || "".equals(estimatedcost)) {
            this.estimatedcost = 0.0;
        }
    }

    public Double getEstimatedCost() {
        return estimatedcost;
    }

    private Long createdtime = null;

    public void setCreatedtime(Object createdtime) {
        if (createdtime != null && createdtime instanceof String && !"".equals(createdtime) && !"0".equals(createdtime)) {
            this.createdtime = new Long((String) createdtime);
        } else if (createdtime != null && createdtime instanceof Long && !"0".equals(createdtime.toString())) {
            this.createdtime = (Long) createdtime;
        }
    }

    /**
     * The first read with no time stores the current time, so later reads, the getters map and
     * toString all agree.
     */
    public Long getCreatedtime() throws Exception {
        if (createdtime == null) {
            createdtime = System.currentTimeMillis();
        }
        return createdtime;
    }

    private Boolean overViewMap = false;

    /**
     * One flag controls both template arrays in getAttributeGettersMap; two calls restore the
     * original state.
     */
    public void toggleOverViewMap() {
        if (overViewMap) {
            overViewMap = false;
        } else {
            overViewMap = true;
        }
    }

    public Boolean getOverViewMap() {
        return overViewMap;
    }
    
    private JSONArray associatedMilestoneTemplates = new JSONArray();

    /**
     * Appends each JSONObject, so calls build up: two calls give a two-element array. Nothing here
     * removes entries.
     */
    public void setAssociatedMilestoneTemplates(Object template) {
        if (template != null && template instanceof JSONObject) {
            associatedMilestoneTemplates.put((JSONObject) template);
        }
    }

    public JSONArray getAssociatedMilestoneTemplates() {
        return associatedMilestoneTemplates;
    }
    
    private JSONArray associatedTaskTemplates = new JSONArray();
    /**
     * Unlike the milestone setter, this replaces the whole array; non-JSONArray input is ignored.
     */
    public void setAssociatedTaskTemplates(Object templates)
    {
            if(templates != null && templates instanceof JSONArray)
            {
                    associatedTaskTemplates = (JSONArray)templates; 
            }
    }
    public JSONArray getAssociatedTaskTemplates()
    {
            return associatedTaskTemplates;
    }

    public String getTrimmedData() throws Exception {
        // Keys whose getter returns null are left out, because org.json removes a key when null is
        // put.
        JSONObject trimmedData = new JSONObject();

        trimmedData.put("id", getProjectTemplateID());
        trimmedData.put("name", getTemplateName());
        trimmedData.put("title", getTitle());
        return trimmedData.toString();
    }

    @Override
    public String getUDFTableName() {
        // getUdfMap also reads the field definitions from this table.
        return "Project_Fields";
    }

    /**
     * Wraps the merged values from getUdfMap, not the raw inherited udfMap.
     */
    public JSONObject getUDFFieldsAsJson() {
        return new JSONObject(getUdfMap());
    }

    @Override
    public Map getUdfMap() {
        Map udfMap1 = new HashMap();
        Set<Map.Entry> entrySet = udfMap.entrySet();
        try {
            // Field definitions keyed by field name; each is a map that holds default_value and
            // field_type.
            Map udfAsMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUDFTableName());
            for (Map.Entry entry : entrySet) {
                String udfName = (String) entry.getKey();
                Object value = entry.getValue();
                // Only null values take a default; a value that is already set, including "", is
                // kept as given.
                if (value == null) {
                    Map udfValueMap = (Map) udfAsMap.get(udfName);
                    String defValue = (String) udfValueMap.get("default_value");
                    String fieldType = (String) udfValueMap.get("field_type");
                    // An empty or literal "null" default leaves the value null.
                    if (defValue != null && !"null".equals(defValue) && !"".equals(defValue)) {
                        // The default is parsed by field type: a Numeric "30" becomes Long 30, a
                        // Decimal "2.5" becomes Double 2.5, and other types keep the String.
                        if ("Numeric".equals(fieldType) || "Date/Time".equals(fieldType)) {
                            value = Long.parseLong(defValue);
                        } else if ("Decimal".equals(fieldType)) {
                            value = Double.parseDouble(defValue);
                        } else {
                            value = defValue;
                        }
                    }
                }
                udfMap1.put(udfName, value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return udfMap1;
    }

    public Map getAttributeGettersMap() throws Exception {
        HashMap attributesMap = new HashMap();
        attributesMap.put("id", "getProjectTemplateID");
        attributesMap.put("name", "getTemplateName");
        attributesMap.put("title", "getTitle");
        attributesMap.put("description", "getDescription");
        attributesMap.put("comments", "getComments");
        attributesMap.put("status", "getStatusID");
        attributesMap.put("priority", "getPriorityID");
        attributesMap.put("estimated_hours", "getEstimatedHours");
        attributesMap.put("project_type", "getProjectTypeID");
        attributesMap.put("site", "getSiteID");
        attributesMap.put("estimated_cost", "getEstimatedCost");
        attributesMap.put("created_by", "getCreatedBy");
        attributesMap.put("created_time", "getCreatedtime");

        // udfMap is inherited from SDPBaseForm; udf_fields is offered only when it has entries.
        if (!udfMap.isEmpty()) {
            attributesMap.put("udf_fields", "getUDFFieldsAsJson");
        }

        // Milestone and task templates are added together under the single overview flag.
        if (getOverViewMap()) {
            attributesMap.put("milestone_templates", "getAssociatedMilestoneTemplates");
            attributesMap.put("task_templates", "getAssociatedTaskTemplates");
        }
        return attributesMap;
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        // If a display lookup fails (creator, type, status, priority or site), the remaining lines
        // are skipped and the partial text is returned.
        try {
            str.append("id :" + getProjectTemplateID() + "\n");
            str.append("Template Name : " + getTemplateName() + "\n");
            str.append("Title : " + getTitle() + "\n");
            str.append("Description : " + getDescription() + "\n");
            str.append("Createdby : " + getDisp_CreatedBy() + "\n");
            str.append("Createdtime : " + CommonUtil.getInstance().getDispDateFromLong(getCreatedtime()) + "\n");
            str.append("Project type : " + getDisp_ProjectType() + "\n");
            str.append("Status : " + getDisp_Status() + "\n");
            str.append("Priority : " + getDisp_Priority() + "\n");
            str.append("Comments : " + getComments() + "\n");
            str.append("site : " + getDisp_Site() + "\n");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return str.toString();
    }
}
