/*
 * Reads and writes change templates and the field layout of the change form they drive.
 * getTemplateFieldDetails assembles a form's fields from fixed system fields and user-defined
 * fields, then applies the template's default values and the per-field mandatory flag and position
 * kept in CT_FieldChar, which it reads through a cached copy. addChangeTemplate and
 * updateChangeTemplate turn a list of FieldDetail objects back into the template's rows. When an
 * update hides a field that was shown before, that field's values are cleared in the changes
 * created from the template. Role assignments are cached per template ID and edited by diffing new
 * JSON against old. getInstance must run before the instance methods, because it fills the static
 * helper references they call through.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTemplateUtil {

    /**
     * Created on the first getInstance call and then reused; the synchronized factory keeps two
     * threads from building separate instances.
     */
    private static ChangeTemplateUtil changeTemplateUtil = null;
    private static Logger logger = Logger.getLogger(ChangeTemplateUtil.class.getName());
    /**
     * Filled once by the static initializer below with 23 table names; the initial capacity is
     * only a sizing hint, and the list grows to hold them all.
     */
    private static ArrayList changeTemplateTableNames = new ArrayList(18);

    /**
     * Fixed name kept on each instance. The methods below find the default template through
     * cmQUtil, not from this value, so changing it does not change which template is the default.
     */
    public final String defaultTemplate = "General Template";
    /**
     * These helper references are static but are assigned only inside getInstance. They stay null
     * until getInstance has run once, and instance methods that call through them fail before
     * then.
     */
    public static DataAccessUtil dataAccess = null;
    public static ChangeManagementUtil cmUtil = null;
    public static HdServiceDeskUtil hdUtil = null;
    public static ServiceDeskUtil sdUtil = null;
    public static CMQueryUtil cmQUtil = null;
    public static CMCrossQueryUtil cmCQUtil = null;
    /**
     * Column-to-message-key table built lazily by getI18edColumnKey on its first call and kept for
     * the life of the instance.
     */
    private HashMap<String, String> colVsKey = null;


    static {
        // Runs once when the class is loaded, before any getInstance call, so the list is complete
        // whenever an instance exists.
        changeTemplateTableNames.add("LevelDefinition");
        changeTemplateTableNames.add("StatusDefinition");
        changeTemplateTableNames.add("ModeDefinition");
        changeTemplateTableNames.add("PriorityDefinition");
        changeTemplateTableNames.add("CategoryDefinition");
        changeTemplateTableNames.add("UrgencyDefinition");
        changeTemplateTableNames.add("ImpactDefinition");
        changeTemplateTableNames.add("RequestTypeDefinition");
        changeTemplateTableNames.add("QueueDefinition");
        changeTemplateTableNames.add("AaaUser");
        changeTemplateTableNames.add("HelpDeskCrew");
        changeTemplateTableNames.add("ChangeTemplate");
        changeTemplateTableNames.add("ChangeTplt_DefaultValues");
        changeTemplateTableNames.add("ChangeTplt_UDF");
        changeTemplateTableNames.add("CT_FieldChar");
        changeTemplateTableNames.add("ChangeTplt_Services");
        changeTemplateTableNames.add("ChangeTplt_CI");
        changeTemplateTableNames.add("ChangeTplt_ChangeManager");
        changeTemplateTableNames.add("ChangeTplt_Desc");
        changeTemplateTableNames.add("ColumnAliases");
        changeTemplateTableNames.add("UDF_PickListValues");
        changeTemplateTableNames.add("SiteDefinition");
        changeTemplateTableNames.add("RiskDefinition");
    }

    /**
     * Lazily creates the single instance and then looks up each shared helper in turn. If a lookup
     * throws, the error is logged and the instance is still returned. Helpers after the failing
     * one stay null, and later calls do not retry because the instance field is already set.
     */
    public static synchronized ChangeTemplateUtil getInstance() throws Exception {
        if (changeTemplateUtil == null) {
            changeTemplateUtil = new ChangeTemplateUtil();
            try {
                dataAccess = DataAccessUtil.getInstance();
                cmUtil = ChangeManagementUtil.getInstance();
                hdUtil = HdServiceDeskUtil.getInstance();
                sdUtil = ServiceDeskUtil.getInstance();
                cmQUtil = CMQueryUtil.getInstance();
                cmCQUtil = CMCrossQueryUtil.getInstance();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception Getting Instance of WorkOrderUtil ");
            }
        }
        return changeTemplateUtil;
    }

    /**
     * Resolves an ID to its name through the map returned by cmQUtil.getAllTemplates; an ID
     * missing from that map yields null rather than an exception.
     */
    public String getTemplateName(Long tempId) throws Exception {
        logger.log(Level.FINER, "gettemplatename() tempid::" + tempId);
        ReadOnlyMap templateNameMap = cmQUtil.getAllTemplates();
        String tempName = (String) templateNameMap.get(tempId);
        logger.log(Level.FINER, "gettemplatename() tempname::" + tempName);
        return tempName;
    }

    public String getDefaultTemplateName() throws Exception {
        return cmQUtil.getDefaultTemplateName();
    }

    /**
     * Resolves the default in two steps, name then ID, both through cmQUtil; a null name from the
     * first step is passed straight to getTemplateId.
     */
    public Long getDefaultTemplateID() throws Exception {
        String defaultTemp = getDefaultTemplateName();
        logger.log(Level.FINER, "getdefaulttemplateid() deftemp::" + defaultTemp);
        return getTemplateId(defaultTemp);
    }

    public Long getTemplateId(String tempName) throws Exception {
        return cmQUtil.getTemplateId(tempName);
    }

    public SelectQuery getChangeTemplateSQL(Object nameOrId) throws Exception {
        return cmQUtil.getChangeTemplateSQL(nameOrId);
    }

    /**
     * Default values are matched to the template by its name, not its ID, and are written into the
     * given FieldDetail objects by cmCQUtil.
     */
    public void setTemplateDefaultValues(ArrayList fields, String changeTemplate) throws Exception {
        cmCQUtil.setTemplateDefaultValues(fields, changeTemplate);
    }
    
    /**
     * Returns the CT_FieldChar rows of every template, served from the shared cache under the
     * CHANGE_TEMPLATE_CONFIGURATION key; the table list given with the key names the tables the
     * cached entry is tied to. On a miss, all CT_FieldChar columns are read with no criteria.
     * Callers therefore filter by TEMPLATEID themselves, as setFieldConstraints and
     * getChangeTemplateActiveFields do.
     */
    public DataObject getChgTpltConfiguration()throws Exception{
    	List chgtpltConfigtables = new ArrayList();
    	chgtpltConfigtables.add("ChangeTemplate");
    	chgtpltConfigtables.add("CT_FieldChar");
    	DataObject chgTpltConfigDO = (DataObject) CacheManager
				.getCacheRepository().getFromCache("CHANGE_TEMPLATE_CONFIGURATION", chgtpltConfigtables, true);
		if (chgTpltConfigDO == null) {
			SelectQueryImpl chgTpltConfigSql = new SelectQueryImpl(
					Table.getTable("CT_FieldChar"));
			chgTpltConfigSql.addSelectColumn(Column.getColumn(
					"CT_FieldChar", "*"));
			chgTpltConfigDO = DataAccessUtil.getInstance().get(
					chgTpltConfigSql);
			
			CacheManager.getCacheRepository().addToCache("CHANGE_TEMPLATE_CONFIGURATION",
					chgTpltConfigDO, chgtpltConfigtables);
			// Reads the entry back after storing it, so the caller gets the object as the cache
			// hands it out on later hits, not the one just loaded.
			chgTpltConfigDO = (DataObject) CacheManager
					.getCacheRepository().getFromCache("CHANGE_TEMPLATE_CONFIGURATION",
							chgtpltConfigtables, true);
			
		}
		return chgTpltConfigDO;
    }

    /**
     * Copies each field's mandatory flag and position for one template from the cached
     * configuration into the FieldDetail objects, in place. The user argument is only logged. A
     * field with no row for the template, or with null columns, ends up not mandatory and at
     * position -1, the index that getChangeTemplateActiveFields and gettemplateMandatoryFields
     * leave out.
     */
    public void setFieldConstraints(ArrayList fields, Long changeTemplate, String user) throws Exception {
        logger.log(Level.FINER, "setFieldConstraints() fields::" + fields + " changetemplate ::" + changeTemplate + " user::" + user);
        DataObject fcDO = getChgTpltConfiguration();
        //Selecting the Form and Template Related Details
        Criteria tpltCr = new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"), changeTemplate, QueryConstants.EQUAL);
        Iterator fldIter = fields.iterator();

        while (fldIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fldIter.next();
            String confTable = "CT_FieldChar";
            String fieldName = null;
            // The key is derived from the field. A system name is lowercased and cut at its first
            // "id": CATEGORYID becomes category, SITEID becomes site, TITLE stays title. A
            // user-defined field is looked up by its display name as it is.
            if (fd.getIsUDF()) {
                fieldName = fd.getDisplayName();
            } else {
                fieldName = fd.getName().toLowerCase();
                int idx = fieldName.indexOf("id");
                if (idx >= 0) {
                    fieldName = fieldName.substring(0, idx);
                }
            }
            Criteria fldcr = tpltCr.and(new Criteria(Column.getColumn("CT_FieldChar", "FIELD_NAME"), fieldName, QueryConstants.EQUAL, false));
            // The match runs in memory against the cached object, so the loop makes no database
            // call per field.
            Row mevRow = fcDO.getRow(confTable, fldcr);
            logger.log(Level.FINER, "setfieldconstraints() mevrow::" + mevRow);
            Boolean mand = false;
            Integer pos = -1;
            // Row and column indexes are never read from the row, so every field leaves here with
            // -1 for both.
            Integer rid = -1;
            Integer cid = -1;
            if (mevRow != null) {
                mand = (Boolean) mevRow.get("MANDATORY");
                pos = (Integer) mevRow.get("FIELD_INDEX");
            }
            // A null MANDATORY or FIELD_INDEX in the row is treated the same as a missing row.
            if (mand != null) {
                fd.setMandatory(mand);
            } else {
                fd.setMandatory(false);
            }
            if (pos != null) {
                fd.setPosition(pos);
            } else {
                fd.setPosition(-1);
            }
            if (rid != null) {
                fd.setRowIndex(rid);
            } else {
                fd.setRowIndex(-1);
            }
            if (cid != null) {
                fd.setColumnIndex(cid);
            } else {
                fd.setColumnIndex(-1);
            }
        }
    }

    /**
     * Passes no change data object, so every current-value lookup in getDefaultFields receives
     * null.
     */
    public ArrayList getTemplateFieldDetails(Object changeTemplate, Long userId, String userTyp) throws Exception {
        return getTemplateFieldDetails(changeTemplate, null, userId, userTyp);
    }

    /**
     * Builds the template field list for the current user's type and appends two extra pick lists:
     * all workflows and all templates. Each is an anonymous FieldDetail subclass whose instance
     * initializer runs after the constructor and sets position 0. Both are appended after the
     * cloning step of getTemplateFieldDetails, so they are not clones.
     */
    public ArrayList getTemplateFieldsListForFAFR(Object changeTemplate, Long userId) throws Exception {
        String userType = ServiceDeskUtil.getInstance().getUserType();
        ArrayList fieldDetails = getTemplateFieldDetails(changeTemplate, userId, userType);
        fieldDetails.add(new FieldDetail("WORKFLOW", "sdp.changeform.choose.workflow", 0, null, false, "Pick List", ChangeManagementUtil.getAsArrayList(cmQUtil.getAllWorkflows())) {
            {
                super.setPosition(0);
            }
        });
        fieldDetails.add(new FieldDetail("TEMPLATE", "sdp.admin.requesttemplate.template", 0, null, false, "Pick List", ChangeManagementUtil.getAsArrayList(cmQUtil.getAllTemplates())) {
            {
                super.setPosition(0);
            }
        });
        return fieldDetails;
    }

    /**
     * Reads the colspan, index and mandatory flag of one field of one template from the cached
     * configuration, matching the name with LIKE. The caller must pass a name that has a row for
     * the template; with no matching row the row is null, and reading it throws before any map is
     * returned.
     */
    public HashMap getChangeTemplateFieldChar(Long changeTemplateId, String fieldName) throws Exception {
        HashMap returnMap = new HashMap();
        DataObject dObj = getChgTpltConfiguration();
        Criteria tpltCr = new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"), changeTemplateId, QueryConstants.EQUAL);
        Row fieldRow = dObj.getRow("CT_FieldChar",tpltCr.and(new Criteria(new Column("CT_FieldChar", "FIELD_NAME"), fieldName, QueryConstants.LIKE)));
        returnMap.put("colspanval", fieldRow.get("COLSPANVAL"));
        returnMap.put("fieldIndex", fieldRow.get("FIELD_INDEX"));
        returnMap.put("mandatory", fieldRow.get("MANDATORY"));
        return returnMap;
    }

    /**
     * Resolves the template, builds the full field list and returns copies. The argument may be an
     * ID or a name: "12" parses to ID 12 and its name is looked up; "Minor" fails to parse, is
     * used as the name, and its ID is fetched later; null or "" selects the default template.
     * Default values are applied by name and constraints by ID, both in place on the same list.
     * Only then is each field cloned, so the copies carry both.
     */
    public ArrayList getTemplateFieldDetails(Object changeTemplate, DataObject chgDO, Long userId, String userTyp) throws Exception {
        logger.log(Level.FINER, "gettemplatefielddetails() changetplt::" + changeTemplate + " chgdo::" + chgDO + " userId::" + userId + " usertype::" + userTyp);
        long startTime = 0, endTime = 0;
        startTime = System.nanoTime();
        String changeTemplate1 = "";
        /*
         * changeTemplate can have receivedID(as String) or name(as String)
         * we need ID
         */
        Long changeTemplateID = null;
        logger.log(Level.FINE, "in getTemplateFieldDetails >> changeTemplate:" + changeTemplate + " userType:" + userTyp);
        if (changeTemplate != null && !changeTemplate.equals("")) {
            try {
                // A NumberFormatException is how a name is told from an ID. Any other failure is
                // logged and leaves the name as the empty string set above.
                changeTemplateID = new Long(changeTemplate.toString());
                changeTemplate1 = getTemplateName(changeTemplateID);
            } catch (NumberFormatException nfe) {
                changeTemplate1 = changeTemplate.toString();
            } catch (Exception ue) {
                logger.log(Level.SEVERE, "UnKnown exception in getTemplateFieldDetails :" + changeTemplate, ue);
            }
        } else {
            changeTemplate1 = getDefaultTemplateName();
        }
        // Reached without an ID only when the argument was a name or was absent; the name is then
        // resolved to the ID that setFieldConstraints needs.
        if (changeTemplateID == null) {
            changeTemplateID = getTemplateId(changeTemplate1);
        }

        //These are the details that are available per template.
        ArrayList fields = new ArrayList(25);

        //Default Fields
        ArrayList defaultFields = getDefaultFields(chgDO, userId);
        logger.log(Level.FINE, "getTemplateFieldDetails >>  default field size " + defaultFields.size());
        fields.addAll(defaultFields);

        //User defined Fields
        fields.addAll(getUDFFields());
        logger.log(Level.FINE, "getTemplateFieldDetails >>  total field size " + fields.size());
        setTemplateDefaultValues(fields, changeTemplate1);
        //This will pick up the field constraints from CT_FieldChar.
        setFieldConstraints(fields, changeTemplateID, userTyp);

        ArrayList clonedFields = new ArrayList(fields.size());
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            FieldDetail fdCloned = (FieldDetail) fd.clone();
            clonedFields.add(fdCloned);
        }
        logger.log(Level.FINER, "gettemplatefielddetails() fieldinfo::" + clonedFields);
        return clonedFields;
    }

    /**
     * Lists the field names a template shows: its CT_FieldChar rows whose FIELD_INDEX is not -1. A
     * stored name that is a key of the alias map from cmUtil is replaced by that map's value;
     * other names, such as category or title, are returned as stored.
     */
    public ArrayList<String> getChangeTemplateActiveFields(Long templateID) throws Exception {
        HashMap<String, String> udfFields = cmUtil.getUDFAliasesMap();
        ArrayList<String> tplActiveFields = new ArrayList<String>();
        DataObject chgTpltConfig = getChgTpltConfiguration();
        Criteria activeFieldsCr = new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
        activeFieldsCr = activeFieldsCr.and(new Criteria(Column.getColumn("CT_FieldChar", "FIELD_INDEX"), -1, QueryConstants.NOT_EQUAL));
        Iterator activeFields = chgTpltConfig.getRows("CT_FieldChar", activeFieldsCr);
        while (activeFields.hasNext()) {
            Row field = (Row) activeFields.next();
            String fieldname = field.get("FIELD_NAME").toString();
            if (udfFields.containsKey(fieldname)) {
                fieldname = udfFields.get(fieldname);
            }
            tplActiveFields.add(fieldname);
        }
        return tplActiveFields;

    }

    //Returns only the user defined fields.
    public ArrayList getUDFFields() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        tableNames.add("UDF_PickListValues");
        ArrayList ufl = null;
        ufl = new ArrayList();

        // The table list tied to this cache key names both ColumnAliases and UDF_PickListValues,
        // though only ColumnAliases rows are stored under it.
        DataObject udfDO = (DataObject) CacheUtil.getFromCache("CHANGE_UDF_FIELD_DETAILS", tableNames, true);
        if (udfDO == null) {
            udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Change_Fields", QueryConstants.EQUAL));
            CacheUtil.addToCache("CHANGE_UDF_FIELD_DETAILS", udfDO, tableNames);
        }

        Iterator rows = udfDO.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row urow = (Row) rows.next();
            String id = (String) urow.get("COLUMNNAME");
            String name = (String) urow.get("ALIASNAME");
            String type = (String) urow.get("FIELD_TYPE");
            FieldDetail fd = new FieldDetail(id, name, type);
            fd.setIsUDF(true);
            fd.setFormName(id);
            fd.setColspan(1);
            ArrayList pickListValues = new ArrayList();
            java.util.HashMap listVlaues = new java.util.HashMap();
            if (type.equals("Pick List")) {
                Criteria plCR = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), "Change_Fields", QueryConstants.EQUAL);
                plCR = plCR.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), id, QueryConstants.EQUAL));
                DataObject uplvDO = DataAccessUtil.getInstance().get("UDF_PickListValues", plCR);
                logger.log(Level.FINE, "uplvDO " + uplvDO);
                Iterator plRows = uplvDO.getRows("UDF_PickListValues");
                while (plRows.hasNext()) {
                    Row plRow = (Row) plRows.next();
                    String val = (String) plRow.get("VALUE");
                    pickListValues.add(val);
                    listVlaues.put(val, val);
                }
            }
            fd.setAllowedValues(pickListValues);
            fd.setListValues(listVlaues);
            ufl.add(fd);
        }

        logger.log(Level.FINER, "adding to chache UDF_FIELD_DETAILS :" + ufl.size() + "\n" + ufl);

        return ufl;
    }

    /**
     * Returns true when no ColumnAliases row among the given table's user-defined fields has the
     * alias udfName, and false when one does. A true result therefore means the name is not yet
     * taken.
     */
    public boolean isChangeUDFNameExists(String udfName, String tableName) throws Exception {
        Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfName, QueryConstants.EQUAL, Boolean.FALSE);
        DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
        Row udfRow = udfDO.getRow("ColumnAliases", namePresent);
        logger.log(Level.FINE, "ColumnAliases udfRow " + udfRow);
        if (udfRow == null) {
            return true;
        }
        return false;
    }

    /**
     * Builds the fixed system fields of the change form. Each base field is described at one index
     * across four parallel arrays: column ID, label key or role label, type, and form name. An
     * entry added to one array must be added at the same position in all four; the problem-side
     * arrays follow the same pattern. Any exception is printed and the fields built before it are
     * returned, so a failure yields a shorter or empty list rather than an error.
     */
    private ArrayList getDefaultFields(DataObject chgDO, Long userId) throws Exception {
        logger.log(Level.FINER, "getdefaultfields() chgdo::" + chgDO + " userid::" + userId);
        ArrayList fldList = new ArrayList();
        try {

            Row vals = null;
            // Without a change data object, every current-value lookup below gets null.
            if (chgDO != null) {
                vals = chgDO.getRow("ChangeDetails");
            }
            // Three labels come from the display names of the change roles, so renaming a role
            // renames the owner, requester and manager fields; all other labels are message keys.
            String changeManager = ChangeAdminUtil.getInstance().getRoleDisplayName(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"));
            String changeOwner = ChangeAdminUtil.getInstance().getRoleDisplayName(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"));
            String changeRequester = ChangeAdminUtil.getInstance().getRoleDisplayName(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"));

            String[] baseFLId = {"WFSTAGEID", "WFSTATUSID", "RISKID", "PRIORITYID", "TECHNICIANID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE", "SITEID", "GROUPID", "DESCRIPTION", "INITIATORID", "CHANGEMANAGERID", "REASONFORCHANGEID", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "CREATEDTIME", "COMPLETEDTIME", "STATUSCOMMENTS", "ISRETROSPECTIVE"};

            String[] problemFLId = {"CHANGETYPEID", "IMPACTID", "URGENCYID", "ASSETID", "SERVICEID"};

            String[] baseFLName = {"sdp.admin.change.stage",
                "sdp.admin.change.status",
                "sdp.admin.change.risk",
                "sdp.requests.common.priority",
                changeOwner,
                "sdp.requests.common.category",
                "sdp.common.subcategory",
                "sdp.common.item",
                "sdp.change.rfc.title",
                "sdp.requests.common.site",
                "sdp.requests.common.queue",
                "sdp.requests.common.desc",
                changeRequester,
                changeManager,
                "sdp.admin.change.reasonforchange",
                "sdp.tasks.ScheduledStartTime",
                "sdp.tasks.ScheduledEndTime",
                "sdp.change.createdtime",
                "sdp.change.completedtime",
                "sdp.change.rfc.status.comments",
                "sdp.change.rfc.retrospective"
            };

            String[] problemFLName = {"sdp.itil.common.changetype", //No I18N
                "sdp.problem.impact",
                "sdp.itil.common.urgency",
                "sdp.itil.common.asset",
                "sdp.itil.common.serviceaffected"
            };

            String[] baseFLType = {"wfstage", "wfstatus", "risk", "priority", "technician", "category", "subcategory", "item", "title",
                "site", "group", "description", "RequestedBy", "changemanager", "reasonforchange", "scheduledstarttime",
                "scheduledendtime", "createdtime", "completedtime", "statuscomments", "isretrospective"};

            String[] problemFLType = {"changeType", "impact", "urgency", "asset", "service"};

            String[] baseFLForm = {"wfstage", "wfstatus", "risk", "priority", "technician", "category", "subCategory", "item", "title", "siteID", "groupID",
                "description", "RequestedBy", "changemanager", "reasonforchange", "scheduledstarttime", "scheduledendtime", "createdtime", "completedtime", "statuscomments", "isretrospective"};

            String[] problemFLForm = {"changeType", "impact", "urgency", "asset", "service"};

            if (HdServiceDeskUtil.getInstance().getAllSite().size() <= 0) {
                baseFLId = new String[]{"WFSTAGEID", "WFSTATUSID", "RISKID", "PRIORITYID", "TECHNICIANID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE", "SITEID", "GROUPID", "DESCRIPTION", "INITIATORID", "CHANGEMANAGERID", "REASONFORCHANGEID", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "CREATEDTIME", "COMPLETEDTIME", "STATUSCOMMENTS", "ISRETROSPECTIVE"};

                baseFLName = new String[]{"sdp.admin.change.stage",
                    "sdp.admin.change.status",
                    "sdp.admin.change.risk",
                    "sdp.requests.common.priority",
                    changeOwner,
                    "sdp.requests.common.category",
                    "sdp.common.subcategory",
                    "sdp.common.item",
                    "sdp.change.rfc.title",
                    "sdp.requests.common.site",
                    "sdp.requests.common.queue",
                    "sdp.requests.common.desc",
                    changeRequester,
                    changeManager,
                    "sdp.admin.change.reasonforchange",
                    "sdp.tasks.ScheduledStartTime",
                    "sdp.tasks.ScheduledEndTime",
                    "sdp.change.createdtime",
                    "sdp.change.completedtime",
                    "sdp.change.rfc.status.comments",
                    "sdp.change.rfc.retrospective"
                };

                baseFLType = new String[]{"wfstage", "wfstatus", "risk", "priority", "technician", "category", "subcategory", "item", "title",
                    "site", "group", "description", "RequestedBy", "changemanager", "reasonforchange", "scheduledstarttime",
                    "scheduledendtime", "createdtime", "completedtime", "statuscomments", "isretrospective"};

                baseFLForm = new String[]{"wfstage", "wfstatus", "risk", "priority", "technician", "category", "subCategory", "item", "title", "siteID", "groupID",
                    "description", "RequestedBy", "changemanager", "reasonforchange", "scheduledstarttime", "scheduledendtime", "createdtime", "completedtime", "statuscomments", "isretrospective"};

            }

            fldList = new ArrayList();

            for (int i = 0; i < baseFLId.length; i++) {
                FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);

                String fieldName = fd.getName();

                // The site field is dropped entirely when sites are disabled, so callers see no
                // SITEID entry at all.
                if (fieldName.equals("SITEID") && !hdUtil.isSiteEnabled()) {
                    continue;
                }
                // The whole CT_FieldChar table is cached under its own key for the colspan lookup.
                // The cache is consulted once per field, and the table is read only on a miss.
                ArrayList tableNames = new ArrayList();
                tableNames.add("CT_FieldChar");
                DataObject spanDO = (DataObject) CacheUtil.getFromCache("CHANGE_DEFAULT_FIELDS", tableNames, true);
                if (spanDO == null) {
                    spanDO = DataAccessUtil.getInstance().get("CT_FieldChar", (Criteria) null);
                    CacheUtil.addToCache("CHANGE_DEFAULT_FIELDS", spanDO, tableNames);
                }
                int span = 1;
                if (!spanDO.isEmpty()) {
                    // The match is by type, not by column ID, and spans all templates because no
                    // TEMPLATEID condition is given; a matching row supplies COLSPANVAL. A type
                    // that matches no stored name keeps span 1; for example, RequestedBy does not
                    // match the stored name initiator.
                    Criteria spancri = new Criteria(new Column("CT_FieldChar", "FIELD_NAME"), fd.getType(), QueryConstants.EQUAL);
                    Row spanrow = spanDO.getRow("CT_FieldChar", spancri);
                    if(spanrow != null){
                        span = (Integer) spanrow.get("COLSPANVAL");
                    }
                }

                fd.setColspan(span);

                fd.setFormName(baseFLForm[i]);

                // The type is switched to Multi Line only after the colspan lookup, which
                // therefore still searched for statuscomments.
                if (fd.getType().equals("statuscomments")) {
                    fd.setType("Multi Line");
                }

                // Each branch fills one field's allowed values. Status, risk, site, category,
                // priority and reason pass the change's current ID to their lookup; the rest
                // request full lists. Fields with no branch, such as title, description or item,
                // get no allowed values.
                if ("WFSTATUSID".equals(fieldName)) {
                    Long stId = null;
                    if (vals != null) {
                        stId = (Long) vals.get("WFSTATUSID");
                    }
                    ReadOnlyMap map = ChangeAdminUtil.getInstance().getActiveStatusDefinition(stId);
                    fd.setAllowedValues(cmUtil.getAsArrayList(map));
                } else if ("WFSTAGEID".equals(fieldName)) {
                    ReadOnlyMap map = ChangeAdminUtil.getInstance().getAllStageDefinition();
                    fd.setAllowedValues(cmUtil.getAsArrayList(map));
                } else if ("RISKID".equals(fieldName)) {
                    Long riskId = null;
                    if (vals != null) {
                        riskId = (Long) vals.get("RISKID");
                    }
                    java.util.Hashtable ht = new Hashtable(SDUtil.riskDefinition(riskId));
                    fd.setAllowedValues(hdUtil.getAsArrayList(ht));
                } else if ("SITEID".equals(fieldName)) {
                    Long siteId = null;
                    if (vals != null) {
                        siteId = (Long) vals.get("SITEID");
                    }
                    // Technicians under an MSP license get their sites from the MSP desk utility;
                    // everyone else gets the sites of userId from HdServiceDeskUtil.
                    Map sites;
                    if (ServiceDeskUtil.getInstance().isMSPLicense() && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                        sites = MSPFactory.getMSPDeskUtil().getUserSites(userId);
                    } else {
                        sites = HdServiceDeskUtil.getInstance().getUserSites(userId);
                    }

                    // A site outside the user's list is added only when a name is found for it; a
                    // null name leaves the list as it was.
                    if (siteId != null) {
                        if (!sites.containsKey(siteId)) {
                            String siteName = sdUtil.getSiteName(siteId);
                            if (siteName != null) {
                                sites.put(siteId, siteName);  // for showing deleted site as well
                            }
                        }
                    }
                    // A key of 0 is checked before -1. Whichever is present is passed as the
                    // default entry to getAsArrayListWithDefault, and a map with neither gets a
                    // plain list.
                    if (sites.containsKey(0L)) {
                        fd.setAllowedValues(hdUtil.getAsArrayListWithDefault(sites, Long.valueOf(0L)));
                    } else if (sites.containsKey(-1L)) {
                        fd.setAllowedValues(hdUtil.getAsArrayListWithDefault(sites, Long.valueOf(-1L)));
                    } else {
                        fd.setAllowedValues(hdUtil.getAsArrayList(sites));
                    }
                } else if ("CATEGORYID".equals(fieldName)) {
                    Long catId = null;
                    if (vals != null) {
                        catId = (Long) vals.get("CATEGORYID");
                    }
                    fd.setAllowedValues(hdUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(catId)));
                } else if ("PRIORITYID".equals(fieldName)) {
                    Long priId = null;
                    if (vals != null) {
                        priId = (Long) vals.get("PRIORITYID");
                    }
                    fd.setAllowedValues(hdUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(priId)));
                } else if ("TECHNICIANID".equals(fieldName)) {
                    TreeMap techHash = hdUtil.getAllTechnicianAsTree();
                    fd.setAllowedValues(hdUtil.getAsArrayListTM(techHash));
                } else if ("CHANGEMANAGERID".equals(fieldName)) {
                    // The manager list holds every user of the role whose ID cmCQUtil returns,
                    // with no current-value argument.
                    LinkedHashMap cmHash = hdUtil.getUsersforRole(cmCQUtil.getSDCMRoleID(), null);
                    ArrayList cmList = hdUtil.getAsArrayList(cmHash, null, null, false);
                    fd.setAllowedValues(cmList);
                } else if ("GROUPID".equals(fieldName)) {
                    Map groupHash = QueueUtil.getInstance().getAllQueues();
                    fd.setAllowedValues(hdUtil.getAsArrayList(groupHash));
                } else if ("REASONFORCHANGEID".equals(fieldName)) {
                    Long reasId = null;
                    if (vals != null) {
                        reasId = (Long) vals.get("REASONFORCHANGEID");
                    }
                    fd.setAllowedValues(hdUtil.getAsArrayList(ChangeAdminUtil.getInstance().getActiveReasonForChangeDetails(reasId)));
                } else if ("ISRETROSPECTIVE".equals(fieldName)) {
                    fd.setAllowedValues(ServiceDeskUtil.getInstance().getYesNoCommonListForm());
                }
                fldList.add(fd);
            }

            // The problem-side fields get a fixed colspan of 1 with no CT_FieldChar lookup, and
            // the asset field is left out when the Assets module is off.
            for (int i = 0; i < problemFLId.length; i++) {
                if ("ASSETID".equals(problemFLId[i]) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    continue;
                }
                FieldDetail fd = new FieldDetail(problemFLId[i], problemFLName[i], problemFLType[i]);

                String fieldName = fd.getName();

                fd.setColspan(1);

                fd.setFormName(problemFLForm[i]);

                // As with the base fields, change type, urgency and impact pass the change's
                // current ID. Services get the full list, and assets get no allowed values.
                if ("CHANGETYPEID".equals(fieldName)) {
                    Long chgTypId = null;
                    if (vals != null) {
                        chgTypId = (Long) vals.get("CHANGETYPEID");
                    }
                    fd.setAllowedValues(hdUtil.getAsArrayList(ChangeAdminUtil.getInstance().getActiveChangeTypeDefinition(chgTypId)));
                } else if ("URGENCYID".equals(fieldName)) {
                    Long urgId = null;
                    if (vals != null) {
                        urgId = (Long) vals.get("URGENCYID");
                    }
                    fd.setAllowedValues(hdUtil.getAsArrayList(SDUtil.urgencyDefinition(urgId)));
                } else if ("IMPACTID".equals(fieldName)) {
                    Long impId = null;
                    if (vals != null) {
                        impId = (Long) vals.get("IMPACTID");
                    }
                    fd.setAllowedValues(hdUtil.getAsArrayList(SDUtil.impactDefinition(impId)));
                } else if ("SERVICEID".equals(fieldName)) {
                    fd.setAllowedValues(hdUtil.getAsArrayList(SDUtil.serviceDefinition()));
                }
                fldList.add(fd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINER, "getdefaultfields() fldlist::" + fldList);
        return fldList;
    }

    // Adds a new change template.
    public Long addChangeTemplate(String templateName, String comment,
            Boolean isEmergency, Boolean isDefault, Boolean isRetrospective,
            Long createdByID,
            ArrayList fieldList,
            String wfid) throws Exception {
        // Same as the full overload, but passes null for the image list and file path used when
        // the description is stored.
        return addChangeTemplate(templateName, comment, isEmergency, isDefault, isRetrospective, createdByID, fieldList, wfid, null, null);
    }

    /**
     * Creates a template from a field list in one data object. It holds a ChangeTemplate row; one
     * row each for default values, user-defined values, description and change manager; a
     * ChangeTplt_CI or ChangeTplt_Services row per selected asset or service; and a CT_FieldChar
     * row per field. Returns the new template ID. On a DataAccessException it returns that
     * exception's error code as a Long, and on any other exception null; both failures are also
     * written to the system log.
     */
    public Long addChangeTemplate(String templateName, String comment,
            Boolean isEmergency, Boolean isDefault, Boolean isRetrospective,
            Long createdByID,
            ArrayList fieldList,
            String wfid, String[] imageList, String filePath) throws Exception {
        logger.log(Level.FINER, "addchangetemplate() templatename::" + templateName + " comment::" + comment + " isemergency::" + isEmergency + " isdefault::" + isDefault + " isRetro::" + isRetrospective + " by::" + createdByID + " fldlist::" + fieldList + " wfid::" + wfid + " img::" + imageList + " filepath::" + filePath);
        logger.log(Level.INFO, "inside addChangeTemplate" + isDefault);
        long t1 = System.currentTimeMillis();

        StringBuffer templateBuf = new StringBuffer();
        try {
            // The data object starts empty and gathers every new row, so one add call writes the
            // whole template.
            DataObject ctDO = ResourcesUtil.getInstance().constructDataObject();
            DataObject defDO = null;
            Row ctfield = new Row("ChangeTplt_DefaultValues");
            Row ctlist = new Row("ChangeTemplate");
            Row ctudf = new Row("ChangeTplt_UDF");
            Row ctdesc = new Row("ChangeTplt_Desc");
            Row cmrow = new Row("ChangeTplt_ChangeManager");

            ctlist.set("NAME", templateName);
            ctlist.set("COMMENTS", comment);
            ctlist.set("CREATEDBY", createdByID);
            ctlist.set("ISEMERGENCY", isEmergency);
            // When the new template is to be the default, the current default's row is loaded and
            // its ISDEFAULT is cleared in defDO. That change is written only after the new
            // template has been added and its description updated.
            if(ctlist.get("TEMPLATEID") != getDefaultTemplateID() && isDefault){
                Criteria defCri = new Criteria(new Column("ChangeTemplate", "TEMPLATEID"), getDefaultTemplateID(), QueryConstants.EQUAL);
                defDO = DataAccessUtil.getInstance().get("ChangeTemplate", defCri);
                Row defrow = defDO.getFirstRow("ChangeTemplate");
                defrow.set("ISDEFAULT", false);
                defDO.updateRow(defrow);

                logger.log(Level.FINER, "addchangetemplate() defdo::" + defDO);
            }
            ctlist.set("ISDEFAULT", isDefault);

            // A missing workflow ID or "0" stores no workflow.
            if (wfid != null && !wfid.equals("0")) {
                ctlist.set("WFID", new Long(wfid));
            } else {
                ctlist.set("WFID", null);
            }

            // Child rows copy TEMPLATEID from ctlist before anything is persisted. All rows go
            // into the same data object and are added together, so each child refers to the value
            // the ChangeTemplate row holds at that point.
            ctfield.set("TEMPLATEID", ctlist.get("TEMPLATEID"));
            ctudf.set("TEMPLATEID", ctlist.get("TEMPLATEID"));
            ctdesc.set("TEMPLATEID", ctlist.get("TEMPLATEID"));
            cmrow.set("TEMPLATEID", ctlist.get("TEMPLATEID"));

            templateBuf.append("Template Name: \"" + templateName + "\"\n");
            templateBuf.append("Comment: \"" + comment + "\"\n");
            logger.log(Level.INFO, "no of fields : {0}", fieldList.size());
            Iterator fields = fieldList.iterator();
            // Each field goes through two separate try blocks: one stores its default value, the
            // other writes its CT_FieldChar row. A failure in the first is logged, and the field
            // still gets its constraint row.
            while (fields.hasNext()) {
                FieldDetail fd = (FieldDetail) fields.next();
                try {
                    // User-defined columns are typed by their names. A name containing CHAR stores
                    // the string as it is; one containing DATE is parsed by DateTime.dateInLong;
                    // any other is parsed as a Long. For the last two, null, "" and the text
                    // "null" mean no value and leave the column unset.
                    if (fd.getIsUDF()) {
                        if (fd.getName().indexOf("CHAR") >= 0) {
                            ctudf.set(fd.getName(), (String) fd.getValue());
                        } else if (fd.getName().indexOf("DATE") >= 0) {
                            if (!(fd.getValue() == null || fd.getValue().toString().equals("null") || fd.getValue().equals(""))) {
                                Long dateLong = new Long(DateTime.dateInLong(fd.getValue().toString()));
                                logger.log(Level.FINE, "[" + fd.getName() + ":" + ":" + fd.getValue() + ":" + dateLong + "]");
                                ctudf.set(fd.getName(), dateLong);
                            }
                        } else if (!(fd.getValue() == null || fd.getValue().toString().equals("null") || fd.getValue().equals(""))) {
                            ctudf.set(fd.getName(), new Long(fd.getValue().toString()));
                        }
                    } else if (fd.getName().indexOf("ID") >= 0) {   // Check if it is a defined Field
                        if ((!(fd.getValue() == null || fd.getValue().toString().equals("null") || fd.getValue().equals("")))) {
                            // Assets and services arrive as JSON objects whose keys are the IDs;
                            // only the keys are read. For example, {"5":"a","9":"b"} yields two
                            // ChangeTplt_CI rows, with CIID 5 and 9.
                            if (fd.getName().equals("ASSETID")) {
                                JSONObject jsonObject = new JSONObject(fd.getValue().toString());
                                Iterator afields = jsonObject.keys();
                                while (afields.hasNext()) {
                                    Row ctasset = new Row("ChangeTplt_CI");
                                    String fldName = afields.next().toString();
                                    ctasset.set("TEMPLATEID", ctlist.get("TEMPLATEID"));
                                    ctasset.set("CIID", new Long(fldName));
                                    ctDO.addRow(ctasset);
                                }

                            } else if (fd.getName().equals("SERVICEID")) {
                                JSONObject jsonObject = new JSONObject(fd.getValue().toString());
                                Iterator sfields = jsonObject.keys();
                                while (sfields.hasNext()) {
                                    Row ctservice = new Row("ChangeTplt_Services");
                                    String fldName = sfields.next().toString();
                                    ctservice.set("TEMPLATEID", ctlist.get("TEMPLATEID"));
                                    ctservice.set(fd.getName(), new Long(fldName));
                                    ctDO.addRow(ctservice);
                                }

                            } else if (fd.getName().equals("CHANGEMANAGERID")) {
                                // The change manager goes into its own table row. "0" means none
                                // and stores null, as it does for the other ID fields below.
                                if (fd.getValue().toString().equals("0")) {
                                    cmrow.set(fd.getName(), null);
                                } else {
                                    cmrow.set(fd.getName(), new Long(fd.getValue().toString()));
                                }
                            } else {
                                if (fd.getValue().toString().equals("0")) {
                                    ctfield.set(fd.getName(), null);
                                } else {
                                    ctfield.set(fd.getName(), new Long(fd.getValue().toString()));
                                }
                            }
                        }
                    } else {   // If not defined Field Compare name with one by one
                        // The description goes to its own row, with null stored as an empty
                        // string. A Boolean field stores TRUE only for a value that reads true
                        // after trimming, ignoring case, and FALSE otherwise. Anything else is
                        // stored as a string unless it is one of the five initiator or time names,
                        // which are not stored.
                        if (fd.getName().equals("DESCRIPTION")) {
                            String desc = "";
                            if (fd.getValue() != null) {
                                desc = (String) fd.getValue();
                            }
                            ctdesc.set("DESCRIPTION", desc);
                        } else {
                            if ("Boolean".equals(fd.getMajorType())) {
                                if ((fd.getValue() != null) && (fd.getValue().toString().trim().equalsIgnoreCase("true"))) {
                                    ctfield.set(fd.getName(), Boolean.TRUE);
                                } else {
                                    ctfield.set(fd.getName(), Boolean.FALSE);
                                }
                            } else {
                                if (!(fd.getName().equals("INITIATORID")) && !(fd.getName().equals("SCHEDULEDSTARTTIME"))
                                        && !(fd.getName().equals("SCHEDULEDENDTIME")) && !(fd.getName().equals("CREATEDTIME"))
                                        && !(fd.getName().equals("COMPLETEDTIME"))) {
                                    ctfield.set(fd.getName(), (String) fd.getValue());
                                }
                            }
                        }
                    }
                } catch (Exception de) {
                    // Errors on REQUESTERDETAILS are dropped without a log entry; all others are
                    // logged, and the loop goes on.
                    if (!fd.getName().equals("REQUESTERDETAILS")) {
                        logger.log(Level.SEVERE, "exception adding default value " + fd.getValue() + " for field " + fd.getName() + " in template " + templateName, de);
                    }
                }

                // The stored FIELD_NAME is derived the same way as in updateChangeTemplate. System
                // names are lowercased and cut at the first "id"; user-defined fields use their
                // lowercased display name in full. For example, REASONFORCHANGEID is stored as
                // reasonforchange with colspan 2, CATEGORYID as category with colspan 1, and a
                // display name "Vendor Id" stays "vendor id".
                try {
                    String fieldName = null;
                    if (fd.getIsUDF()) {
                        fieldName = fd.getDisplayName().toLowerCase();
                    } else {
                        fieldName = fd.getName().toLowerCase();
                    }
                    int idx = fieldName.indexOf("id");
                    if (idx >= 0 && !fd.getIsUDF()) {
                        fieldName = fieldName.substring(0, idx);
                    }
                    Row fcRow = new Row("CT_FieldChar");
                    fcRow.set("TEMPLATEID", ctlist.get("TEMPLATEID"));
                    fcRow.set("FIELD_NAME", fieldName);
                    fcRow.set("MANDATORY", fd.getMandatory());
                    // FIELD_INDEX takes the field's position; -1 marks a field the template hides,
                    // which the active-field and mandatory-field queries leave out.
                    fcRow.set("FIELD_INDEX", fd.getPosition());
                    int colspan = 1;
                    if (fieldName.equals("description") || fieldName.equals("title")
                            || fieldName.equals("reasonforchange")) {
                        colspan = 2;
                    }
                    fcRow.set("COLSPANVAL", colspan);
                    ctDO.addRow(fcRow);
                } catch (Exception fe) {
                    logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field " + fd.getName() + " in form ", fe);
                }

            }
            // The main rows are added after the loop. The CI, service and constraint rows added
            // inside it are already in the object, so a single add persists the whole template.
            ctDO.addRow(ctlist);
            ctDO.addRow(ctfield);
            ctDO.addRow(ctudf);
            ctDO.addRow(ctdesc);
            ctDO.addRow(cmrow);
            // add returns the persisted object. The description row is taken back from it so the
            // image rewrite sees the template's stored TEMPLATEID.
            ctDO = ResourcesUtil.getInstance().add(ctDO);
            logger.log(Level.FINER, "addchangetemplate() added DO " + ctDO);

            //Storing inline image
            ctdesc = ctDO.getRow("ChangeTplt_Desc");
            // The stored description, template ID, image list and file path go to
            // updateImageURLInData, and its result replaces the description before a second write.
            String desc = ServiceDeskUtil.getInstance().updateImageURLInData((String) ctdesc.get("DESCRIPTION"), ctdesc.get("TEMPLATEID"), imageList, "ChangeTemplate", (String) null, filePath);
            ctdesc.set("DESCRIPTION", desc);
            ctDO.updateRow(ctdesc);
            ResourcesUtil.getInstance().update(ctDO);
            // Clearing the old default is written last, after the new template exists.
            if (defDO != null) {
                ResourcesUtil.getInstance().update(defDO);
            }

            Long ctid = (Long) ctDO.getFirstValue("ChangeTemplate", "TEMPLATEID");
            logger.log(Level.FINER, "addchangetemplate() ctid::" + ctid);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change template", "Id: \"" + ctid + "\" has added.", "", 2, 1);
            return ctid;
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "Exception occured while adding new template", dae.getCause());
            // The error code of the data access failure is returned in place of an ID.
            Long excErrorCode = new Integer(dae.getErrorCode()).longValue();
            dae.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change template", "Error while adding change template", dae.toString(), 1, 1);
            return excErrorCode;
        } catch (Exception art) {
            logger.log(Level.SEVERE, "Exception occured while adding new template", art.getCause());
            art.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change template", "Error while adding change template ", art.toString(), 1, 1);
            return null;
        }
    }

    /**
     * Rewrites a template inside a user transaction. It loads the current rows, overwrites them
     * from the field list, replaces the template's CT_FieldChar rows and writes everything. It
     * then clears the values of newly hidden fields in the changes that use the template, and
     * commits. Returns true on success; any failure rolls back and rethrows.
     */
    public Boolean updateChangeTemplate(String templateID, String templateName, String comment,
            Boolean isEmergency, Boolean isDefault, Boolean isRetrospective,
            ArrayList fieldList,
            Boolean forRequester, Boolean isDeleted,
            String wfid) throws Exception {
        logger.log(Level.FINER, "in updateRequestTemplate templateID:" + templateID);

        try {
            ArrayList removedFields = new ArrayList(5);
            StringBuffer templateBuf = new StringBuffer();
            ResourcesUtil.getInstance().getUserTransaction().begin();

            //Old Field rules before update
            Criteria oldRulesCR = new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
            DataObject oldRulesDO = DataAccessUtil.getInstance().get("CT_FieldChar", oldRulesCR);
            logger.log(Level.FINE, "old rules DO " + oldRulesDO);

            //for change site field
            Criteria siteCrit1 = new Criteria(new Column("ChangeTplt_DefaultValues", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
            // The template's current default SITEID, compared with the new value further down to
            // set siteChanged and newSiteID.
            Long oldSiteID = (Long) DBUtilities.getInstance().getResultObject("ChangeTplt_DefaultValues", siteCrit1, "SITEID");
            Boolean siteChanged = false;
            Long newSiteID = null;

            // Loads the template with its related rows through getChangeTemplateSQL. If no
            // ChangeTemplate row comes back, the update stops with an exception before anything is
            // written.
            SelectQuery sql = getChangeTemplateSQL(templateID);
            logger.log(Level.FINER, "updatechangetemplate() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject ctDO = DataAccessUtil.getInstance().get(sql);
            DataObject defDO = null;
            if (!ctDO.containsTable("ChangeTemplate")) {
                throw (new Exception("No Request Template exists with the given ID " + templateID));
            }

            Row ctfield = ctDO.getRow("ChangeTplt_DefaultValues");
            Row ctlist = ctDO.getRow("ChangeTemplate");
            Row ctudf = ctDO.getRow("ChangeTplt_UDF");
            Row ctdesc = ctDO.getRow("ChangeTplt_Desc");
            Row cmrow = ctDO.getRow("ChangeTplt_ChangeManager");

            ctlist.set("NAME", templateName);
            ctlist.set("COMMENTS", comment);
            ctlist.set("ISEMERGENCY", isEmergency);

            String id = ctlist.get("TEMPLATEID").toString();
            String defid = getDefaultTemplateID().toString();
            // ISDEFAULT is written only when a template other than the current default becomes the
            // default; passing false leaves the stored flag unchanged.
            if (!defid.equals(id) && isDefault) {
                Criteria defCri = new Criteria(new Column("ChangeTemplate", "TEMPLATEID"), getDefaultTemplateID(), QueryConstants.EQUAL);
                defDO = DataAccessUtil.getInstance().get("ChangeTemplate", defCri);
                Row defrow = defDO.getFirstRow("ChangeTemplate");
                defrow.set("ISDEFAULT", false);
                defDO.updateRow(defrow);

                ctlist.set("ISDEFAULT", isDefault);
            }

            if (wfid != null && !wfid.equals("0")) {
                ctlist.set("WFID", new Long(wfid));
            } else {
                ctlist.set("WFID", null);
            }

            //To Avoid NULL Values Explicitly
            isDeleted = isDeleted == null ? false : isDeleted;
            if (!isDeleted) {
                ctlist.set("ISDELETED", isDeleted);
            }

            templateBuf.append("Change Template updated : ");
            templateBuf.append("Template Id: \"" + templateID + "\"");
            templateBuf.append("Name: \"" + templateName + "\"");
            templateBuf.append(", Comments: \"" + comment + "\"");

            //Directly deleting the old field rules of the template
            ResourcesUtil.getInstance().delete(oldRulesCR);
            logger.log(Level.FINE, "no of fields : {0}", fieldList.size());
            Iterator fields = fieldList.iterator();
            while (fields.hasNext()) {
                FieldDetail fd = (FieldDetail) fields.next();
                try {
                    String fieldName = fd.getName();
                    Object fieldValue = fd.getValue();
                    logger.log(Level.FINE, "Update template >>> checking field: " + fieldName);
                    // Unlike the add path, empty date and number values store null here, so
                    // clearing a field in the form clears it in the template. A CHAR value of null
                    // leaves the column untouched, and "0" on a pick list stores null.
                    if (fd.getIsUDF()) {
                        if (fieldName.indexOf("CHAR") >= 0) {
                            if (fieldValue != null) {
                                if ("0".equals(fieldValue.toString()) && fd.getMajorType().equalsIgnoreCase("Pick List")) {
                                    ctudf.set(fieldName, null);
                                } else {
                                    ctudf.set(fieldName, (String) fieldValue);
                                }
                            }
                        } else if (fieldName.indexOf("DATE") >= 0) {
                            if (!(fieldValue == null || fieldValue.toString().equals("null") || fieldValue.toString().equals(""))) {
                                Long dateLong = new Long(DateTime.dateInLong(fieldValue.toString()));
                                ctudf.set(fieldName, dateLong);
                            } else {
                                ctudf.set(fieldName, null);
                            }
                        } else if (!(fieldValue == null || fieldValue.toString().equals("null") || fieldValue.toString().equals(""))) {
                            ctudf.set(fieldName, new Long(fieldValue.toString()));
                        } else {
                            ctudf.set(fieldName, null);
                        }
                    } else if (fieldName.indexOf("ID") >= 0) {
                        // IDs are skipped when the value is null, "" or "null", which leaves the
                        // stored value untouched.
                        if (!(fieldValue == null || fieldValue.equals("null") || fd.getValue().equals(""))) {
                            // Existing CI rows are deleted and that deletion is written at once;
                            // then one row per JSON key is added. "0" becomes an empty object,
                            // which leaves the template with no assets. Services below work the
                            // same way.
                            if (fd.getName().equals("ASSETID")) {
                                Criteria acri = new Criteria(new Column("ChangeTplt_CI", "TEMPLATEID"), ctlist.get("TEMPLATEID"), QueryConstants.EQUAL);
                                ctDO.deleteRows("ChangeTplt_CI", acri);
                                ResourcesUtil.getInstance().update(ctDO);
                                JSONObject jsonObject = new JSONObject();

                                if (!fd.getValue().equals("0")) {
                                    jsonObject = new JSONObject(fd.getValue().toString());

                                }
                                Iterator afields = jsonObject.keys();
                                while (afields.hasNext()) {
                                    Row ctasset = new Row("ChangeTplt_CI");
                                    String fldName = afields.next().toString();
                                    ctasset.set("TEMPLATEID", ctlist.get("TEMPLATEID"));
                                    ctasset.set("CIID", new Long(fldName));
                                    ctDO.addRow(ctasset);
                                }

                            } else if (fd.getName().equals("SERVICEID")) {
                                Criteria scri = new Criteria(new Column("ChangeTplt_Services", "TEMPLATEID"), ctlist.get("TEMPLATEID"), QueryConstants.EQUAL);
                                ctDO.deleteRows("ChangeTplt_Services", scri);
                                ResourcesUtil.getInstance().update(ctDO);
                                JSONObject jsonObject = new JSONObject();

                                if (!fd.getValue().equals("0")) {
                                    jsonObject = new JSONObject(fd.getValue().toString());

                                }

                                Iterator sfields = jsonObject.keys();

                                while (sfields.hasNext()) {
                                    Row ctservice = new Row("ChangeTplt_Services");
                                    String fldName = sfields.next().toString();
                                    ctservice.set("TEMPLATEID", ctlist.get("TEMPLATEID"));
                                    ctservice.set(fd.getName(), new Long(fldName));
                                    ctDO.addRow(ctservice);
                                }

                            } else if (fd.getName().equals("CHANGEMANAGERID")) {
                                if (fd.getValue().toString().equals("0")) {
                                    cmrow.set(fd.getName(), null);
                                } else {
                                    cmrow.set(fd.getName(), new Long(fd.getValue().toString()));
                                }
                            } else if (fieldValue.equals("0")) {
                                ctfield.set(fieldName, null);
                                if (fieldName.equalsIgnoreCase("SITEID") && oldSiteID != null) {
                                    siteChanged = true;
                                    newSiteID = null;
                                }
                            } else {
                                ctfield.set(fieldName, new Long(fieldValue.toString()));
                                if (fieldName.equalsIgnoreCase("SITEID") && (oldSiteID == null || !oldSiteID.equals(new Long(fieldValue.toString())))) {
                                    newSiteID = new Long(fieldValue.toString());
                                    siteChanged = true;
                                }
                            }
                        }
                    } else {
                        if (fieldName.equals("DESCRIPTION")) {
                            String desc = "";
                            if (fieldValue != null) {
                                desc = (String) fieldValue;
                            }
                            ctdesc.set("DESCRIPTION", desc);
                        } else {
                            if (fieldName.equals("ISRETROSPECTIVE")) {
                                // Boolean.valueOf yields true only for the text true, in any case;
                                // null or any other text stores false.
                                ctfield.set("ISRETROSPECTIVE", Boolean.valueOf((String) fieldValue));
                            } else if (!(fieldName.equals("INITIATORID")) && !(fieldName.equals("SCHEDULEDSTARTTIME"))
                                    && !(fieldName.equals("SCHEDULEDENDTIME")) && !(fieldName.equals("CREATEDTIME"))
                                    && !(fieldName.equals("COMPLETEDTIME"))) {
                                ctfield.set(fieldName, (String) fieldValue);
                            }
                        }
                    }
                } catch (Exception de) {
                    if (!fd.getName().equals("REQUESTERDETAILS")) {
                        logger.log(Level.SEVERE, "exception adding default value [" + fd.getValue() + "] for field " + fd.getName() + " in template " + templateName, de);
                        de.printStackTrace();
                    }
                }
                // Builds the new constraint row for the field, named the same way as in
                // addChangeTemplate. A field whose new position is below 0, but whose old index
                // under the same name was 0 or more, has just been hidden and is queued for
                // clearing. For example, old 3 and new -1 queues it; old -1 or no old row does
                // not.
                try {
                    String fieldName = null;
                    if (fd.getIsUDF()) {
                        fieldName = fd.getDisplayName().toLowerCase();
                    } else {
                        fieldName = fd.getName().toLowerCase();
                    }
                    int idx = fieldName.indexOf("id");
                    if (idx >= 0 && !fd.getIsUDF()) {
                        fieldName = fieldName.substring(0, idx);
                    }
                    Row fcRow = new Row("CT_FieldChar");
                    // TEMPLATEID is taken from the default-values row loaded for this template.
                    fcRow.set("TEMPLATEID", ctfield.get("TEMPLATEID"));
                    fcRow.set("FIELD_NAME", fieldName);
                    fcRow.set("MANDATORY", fd.getMandatory());
                    // Getting previous values to find whether the field has been deleted for this template
                    Integer oldTechIndex = (Integer) oldRulesDO.getValue("CT_FieldChar", "FIELD_INDEX", new Criteria(Column.getColumn("CT_FieldChar", "FIELD_NAME"), fieldName, QueryConstants.EQUAL));
                    int colspan = 1;
                    if (fieldName.equals("description") || fieldName.equals("title")
                            || fieldName.equals("reasonforchange")) {
                        colspan = 2;
                    }
                    fcRow.set("COLSPANVAL", colspan);
                    fcRow.set("FIELD_INDEX", fd.getPosition());
                    if (fd.getPosition() < 0) {
                        if (oldTechIndex != null && oldTechIndex >= 0) { // field is currently removed and was previously available for this template
                            removedFields.add(fieldName);
                        }
                    }
                    ctDO.addRow(fcRow);
                } catch (Exception fe) {
                    logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field " + fd.getName() + "[" + fd.getDisplayName() + "] in form ", fe);
                }
            }
            // The loaded rows are marked updated and written in one call, followed by the old
            // default's cleared flag if one was changed.
            ctDO.updateRow(ctlist);
            ctDO.updateRow(ctfield);
            ctDO.updateRow(ctudf);
            ctDO.updateRow(ctdesc);
            ctDO.updateRow(cmrow);
            ctDO = ResourcesUtil.getInstance().update(ctDO);
            if (defDO != null) {
                ResourcesUtil.getInstance().update(defDO);
            }
            logger.log(Level.FINER, "updatechangetemplate() added DO " + ctDO);

            //Setting the null values for the fields which are removed now.
            if (removedFields.size() > 0) {
                setNullForRemovedFieldsForThoseChanges(templateID, removedFields);
            }
            if(siteChanged){
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
            logger.log(Level.INFO, "request template " + templateName + " updated successfully");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change template", "Template name: \"" + templateName + "\" has updated.", "", 2, 2);

            return true;
        } catch (DataAccessException dae) {
            ResourcesUtil.getInstance().getUserTransaction().rollback();
            logger.log(Level.SEVERE, "Exception occured while updating  template", dae.getCause());
            Long errorCode = new Integer(dae.getErrorCode()).longValue();
            dae.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change template", "Error while updating change template", dae.toString(), 1, 2);
            throw dae;
        } catch (Exception urt) {
            urt.printStackTrace();
            logger.log(Level.SEVERE, "Exception occured while updating template: " + templateName, urt.getCause());
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Template", "Error while updating template.", urt.toString(), 1, 2);
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, Updating Request Template.");
            throw urt;
        }
    }

    // Setting null to columns for those changes which are assiciated with this template and those columns are removed from this template
    // So when a particular template is updated the columns which are deleted from this template will be set as null for those changes which uses it
    private void setNullForRemovedFieldsForThoseChanges(String templateID, ArrayList fieldNames) throws Exception {

        // Names are the stored CT_FieldChar names. For example, category and priority null
        // CATEGORYID and PRIORITYID in ChangeDetails, while a user-defined alias found in the
        // alias map nulls its column in Change_Fields; a name matching neither is ignored. All
        // change IDs of the template are read in one query and used in a single IN list, unlike
        // batchResetRemovedFields, which works in groups.
        logger.log(Level.INFO, "In setNullForRemovedFieldsForThoseChanges() :: TemplateID: " + templateID + " RemovedFields List:: " + fieldNames);
        if (fieldNames == null || fieldNames.size() == 0) {
            return;
        }

        // Getting all changeIDs which are using this template
        SelectQuery sq1 = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sq1.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        Criteria c1 = new Criteria(Column.getColumn("ChangeDetails", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
        sq1.setCriteria(c1);
        DataObject changeIds = DataAccessUtil.getInstance().get(sq1);
        List changeIdList = new ArrayList();
        // A null result leaves the ID list empty, and then nothing is updated.
        if (changeIds != null) {
            Iterator changeIdsItr = changeIds.getRows("ChangeDetails");
            while (changeIdsItr.hasNext()) {
                Row changeRow = (Row) changeIdsItr.next();
                changeIdList.add(changeRow.get("CHANGEID"));
            }
        }

        // Updating the General and the UDF fields to null in ChangeDetails, Change_Fields
        if (changeIdList != null && changeIdList.size() > 0) {
            // The IDs are captured once as an array and used in the IN criteria of both updates.
            Object[] changeIdArray = changeIdList.toArray();
            // The ChangeDetails update runs only when at least one listed system name is present;
            // each present name adds one null column.
            if (fieldNames.contains("group") || fieldNames.contains("category") || fieldNames.contains("subcategory") || fieldNames.contains("item") || fieldNames.contains("priority") || fieldNames.contains("level") || fieldNames.contains("impact") || fieldNames.contains("impactdetails") || fieldNames.contains("urgency") || fieldNames.contains("changetype") || fieldNames.contains("risk")) {
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("ChangeDetails");
                if (fieldNames.contains("category")) {
                    updateQuery.setUpdateColumn("CATEGORYID", null);
                }
                if (fieldNames.contains("subcategory")) {
                    updateQuery.setUpdateColumn("SUBCATEGORYID", null);
                }
                if (fieldNames.contains("item")) {
                    updateQuery.setUpdateColumn("ITEMID", null);
                }
                if (fieldNames.contains("priority")) {
                    updateQuery.setUpdateColumn("PRIORITYID", null);
                }
                if (fieldNames.contains("level")) {
                    updateQuery.setUpdateColumn("LEVELID", null);
                }
                if (fieldNames.contains("impact")) {
                    updateQuery.setUpdateColumn("IMPACTID", null);
                }
                if (fieldNames.contains("urgency")) {
                    updateQuery.setUpdateColumn("URGENCYID", null);
                }
                if (fieldNames.contains("changetype")) {
                    updateQuery.setUpdateColumn("CHANGETYPEID", null);
                }
                if (fieldNames.contains("risk")) {
                    updateQuery.setUpdateColumn("RISKID", null);
                }
                if (fieldNames.contains("group")) {
                    updateQuery.setUpdateColumn("GROUPID", null);
                }
                if (!changeIdList.isEmpty()) {
                    Criteria changeIdsCrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeIdArray, QueryConstants.IN);
                    updateQuery.setCriteria(changeIdsCrit);
                    logger.log(Level.FINE, "query::setNullForRemovedFieldsForThoseChanges()::General fields update Query: " + updateQuery.toString());
                    long before = System.currentTimeMillis();
                    ResourcesUtil.getInstance().update(updateQuery);
                    long after = System.currentTimeMillis();
                    Long timeTaken = after - before;
                    logger.log(Level.INFO, "setNullForRemovedFieldsForThoseChanges():: Time taken to complete General fields update in ms" + timeTaken.toString());
                }
            }

            // User-defined names are mapped through cmUtil's alias map, and the Change_Fields
            // update runs only when at least one name resolved to a column.
            UpdateQuery udfUpdateQuery = new UpdateQueryImpl("Change_Fields");
            //get alias name map
            Map udfMap = cmUtil.getUDFAliasesMap();
            boolean found = false;
            //get column name
            Iterator fnIter = fieldNames.iterator();
            while (fnIter.hasNext()) {
                String aliasName = (String) fnIter.next();
                String colName = (String) udfMap.get(aliasName);
                if (colName != null) {
                    udfUpdateQuery.setUpdateColumn(colName, null);
                    found = true;
                }
            }

            if (found && !changeIdList.isEmpty()) {
                Criteria udfChangeIdsCrit = new Criteria(Column.getColumn("Change_Fields", "CHANGEID"), changeIdArray, QueryConstants.IN);
                udfUpdateQuery.setCriteria(udfChangeIdsCrit);
                logger.log(Level.FINE, " setNullForRemovedFieldsForThoseChanges() :: UDF Query: " + udfUpdateQuery);
                long before = System.currentTimeMillis();
                ResourcesUtil.getInstance().update(udfUpdateQuery);
                long after = System.currentTimeMillis();
                Long timeTaken = after - before;
                logger.log(Level.INFO, "setNullForRemovedFieldsForThoseChanges():: Time taken to complete UDF fields update in ms" + timeTaken.toString());
            }
        }
    }

    /**
     * This method takes templateID and list of removed fields as input and performs the removed fields
     * update, in batches of 100, for those changes which use this template.
     * @param templateID
     * @param removedFields
     * @throws Exception
     */
    public void batchResetRemovedFields(String templateID, ArrayList removedFields) throws Exception {
        logger.log(Level.FINER, "in batchResetRemovedFields >>>  removedFields : " + removedFields);
        // The alias map is fetched once and passed to every fetch and reset, so it is not re-read
        // for each group.
        Map aliasToUDFMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
        ArrayList<Long> changeIDs = getWoidsToChange(templateID, removedFields, aliasToUDFMap);

        // Holds the current group. It is cleared after each full group of 100; after a final
        // partial group, the loop ends with it still filled.
        ArrayList<Long> processList = new ArrayList<Long>(101);
        int cnt = 0;
        int size = changeIDs.size();
        int loops = 0;
        long t2;
        long t1 = System.currentTimeMillis();
        logger.log(Level.FINE, "fetched " + size + " items ");
        // Each pass takes the IDs from getWoidsToChange and nulls their removed fields in groups
        // of 100. The fetch query selects only changes whose removed columns still hold values, so
        // changes already reset drop out of the next fetch. Example: 250 IDs give two full groups
        // of 100, then a final group of 50, after which the loop breaks. Exactly 200 IDs give two
        // full groups and then a new fetch; the loop ends when a fetch returns no IDs, or the same
        // IDs as the previous fetch.
        while (size > 0) { //to loop in case there are more items than a single fetch returns
            // cnt is reset to 0 after each new fetch, so this loop walks the freshly fetched list
            // from its start.
            for (; cnt < size; cnt++) { //loop through given subset, and process in smaller chunks
                Long changeID = changeIDs.get(cnt);
                processList.add(changeID);
                if (processList.size() == 100) {
                    logger.log(Level.FINE, "processList size is " + processList.size() + " processList first is " + processList.get(0));
                    t2 = System.currentTimeMillis();
                    resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null, aliasToUDFMap);
                    logger.log(Level.FINE, "resetRemovedTemplateFields took " + (System.currentTimeMillis() - t2));
                    processList.clear();
                    loops++;
                }
            }
            if (size % 100 != 0) { // last lot, process the remaining items
                logger.log(Level.FINE, "not divisible by 100");
                resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null, aliasToUDFMap);
                break;
            }
            logger.log(Level.INFO, "get next lot of data");
            ArrayList<Long> lastIDs = changeIDs;
            changeIDs = getWoidsToChange(templateID, removedFields, aliasToUDFMap);
            // List.equals compares element by element in order, so only an identical, same-ordered
            // result stops the loop here.
            if (changeIDs.equals(lastIDs)) { // same rows came back, nothing more can be cleared
                break;
            }
            size = changeIDs.size();
            logger.log(Level.FINE, "fetched " + size + " items ");
            cnt = 0;
        }
        logger.log(Level.INFO, "batchResetRemovedFields took " + (System.currentTimeMillis() - t1) + " in " + loops + " loops");
        logger.log(Level.INFO, "processList last batch size is " + processList.size());
        changeIDs = null;
    }

    /**
     * method to get ids of WO to Change
     * @param templateID
     * @param removedFields
     * @param udfMap
     * @throws Exception
     */
    private ArrayList<Long> getWoidsToChange(String templateID, ArrayList removedFields, Map udfMap) throws Exception {
        // Fetches up to FETCH_SIZE IDs of changes that still need clearing, using the query from
        // getOptimizedFetchListquery limited to its first FETCH_SIZE rows. The query selects only
        // changes whose removed columns still hold values, so calling it again after a reset
        // returns the next ones. For example, with 120,000 such changes the first call returns
        // 50,000, which batchResetRemovedFields handles as 500 groups of 100 before fetching
        // again.
        logger.log(Level.FINER, "getwoidstochange() templateid::" + templateID + " removedfields::" + removedFields + " udfmap::" + udfMap);
        long t1 = System.currentTimeMillis();
        int FETCH_SIZE = 50000;

        SelectQuery changeSql = getOptimizedFetchListquery(templateID, removedFields, udfMap);
        logger.log(Level.FINER, "getwoidstochange() changesql::" + RelationalAPI.getInstance().getSelectSQL(changeSql));

        Range range = new Range(0, FETCH_SIZE);
        changeSql.setRange(range);
        CVTableModel mdl = HdAdminSelectQueryUtil.getInstance().getCVModel(changeSql);

        long t4 = System.currentTimeMillis();
        long totalCnt = mdl.getTotalRecordsCount();
        boolean allFetched = false;
        int loop = 0;
        ArrayList<Long> woIDs = new ArrayList(new Integer(FETCH_SIZE));
        int cnt = 0;

        logger.log(Level.INFO, "range is " + range);
        long t2 = System.currentTimeMillis();
        // Rows are read from the first column until a null ID appears or FETCH_SIZE rows have been
        // read. loop stays 0, so the counts logged below are plain row counts.
        for (; cnt < FETCH_SIZE; cnt++) {
            Long id = (Long) mdl.getValueAt(cnt, 0);
            if (id == null) {
                logger.log(Level.INFO, "id is null breaking loop at " + cnt);
                break;
            }
            woIDs.add(id);
        }
        logger.log(Level.INFO, "added " + ((loop * FETCH_SIZE) + cnt) + " wo till now to list in " + (System.currentTimeMillis() - t2) + " ms");
        allFetched = (((loop * FETCH_SIZE) + cnt) >= totalCnt);

        logger.log(Level.FINER, "time taken set list of length :" + ((loop * FETCH_SIZE) + cnt) + " time: " + (System.currentTimeMillis() - t1));
        logger.log(Level.FINER, "first data set fetched in " + (t4 - t1) + " ms");
        logger.log(Level.FINER, " all data fetched in " + loop + " loops. ");
        logger.log(Level.INFO, " woids to change " + woIDs.size());
        return woIDs;
    }

    /**
     * This method returns the query that selects the changes of the given template which still have
     * values in the removed fields. udfMap is passed in so that it need not be fetched again for
     * every iteration.
     *
     * @param templateID
     * @param removedFields
     * @param udfMap
     * @throws java.lang.Exception
     */
    private SelectQuery getOptimizedFetchListquery(String templateID, ArrayList removedFields, Map udfMap) throws Exception {
        // With one removed name, a system name adds the Change_Fields join and requires its
        // ChangeDetails column to be non-null, while a user-defined alias requires its
        // Change_Fields column to be non-null. With several names, the conditions for each system
        // and user-defined name are joined with OR. The result is ANDed with the template ID,
        // which must parse as a Long. Example: category and urgency give TEMPLATEID = t AND
        // (CATEGORYID not null OR URGENCYID not null).
        logger.log(Level.FINER, "getoptimizedfetchlistquery() tempid::" + templateID + " removedfields::" + removedFields + " udfmap::" + udfMap);
        SelectQuery woSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        woSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        Criteria crit = null;
        // An inner join, so when it is added, changes without a Change_Fields row are not
        // selected.
        Join joinWos = new Join("ChangeDetails", "Change_Fields", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.INNER_JOIN);
        if (removedFields.size() == 1) { // query to select if one field is removed
            if (removedFields.contains("category") || removedFields.contains("subcategory") || removedFields.contains("item") || removedFields.contains("priority") || removedFields.contains("site") || removedFields.contains("technician") || removedFields.contains("impact") || removedFields.contains("urgency") || removedFields.contains("changetype")) {
                woSql.addJoin(joinWos);
                String colName = null;
                if (removedFields.contains("category")) {
                    colName = "CATEGORYID";
                }
                if (removedFields.contains("subcategory")) {
                    colName = "SUBCATEGORYID";
                }
                if (removedFields.contains("item")) {
                    colName = "ITEMID";
                }
                if (removedFields.contains("priority")) {
                    colName = "PRIORITYID";
                }
                if (removedFields.contains("site")) {
                    colName = "SITEID";
                }
                if (removedFields.contains("technician")) {
                    colName = "TECHNICIANID";
                }
                if (removedFields.contains("impact")) {
                    colName = "IMPACTID";
                }
                if (removedFields.contains("urgency")) {
                    colName = "URGENCYID";
                }
                if (removedFields.contains("changetype")) {
                    colName = "CHANGETYPEID";
                }
                // This branch holds exactly one name from the list checked above, so exactly one
                // of those checks sets colName.
                crit = new Criteria(Column.getColumn("ChangeDetails", colName), (Object) null, QueryConstants.NOT_EQUAL);
            } else {
                String colName = null;
                if (udfMap == null) {
                    udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
                }
                Iterator fnIter = removedFields.iterator();
                while (fnIter.hasNext()) {
                    String aliasName = (String) fnIter.next();
                    // The first name found in the alias map sets the condition. A name found in
                    // neither list leaves crit null, and the query then selects every change of
                    // the template.
                    colName = (String) udfMap.get(aliasName);
                    if (colName != null) {
                        crit = new Criteria(Column.getColumn("Change_Fields", colName), (Object) null, QueryConstants.NOT_EQUAL);
                        break;
                    }
                }
            }
        } else { // query to select if multiple fields are removed

            woSql.addJoin(joinWos);
            if (removedFields.contains("category")) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ChangeDetails", "CATEGORYID"), (Object) null, QueryConstants.NOT_EQUAL);
                } else {
                    crit = crit.or(Column.getColumn("ChangeDetails", "CATEGORYID"), (Object) null, QueryConstants.NOT_EQUAL);
                }
            }
            if (removedFields.contains("subcategory")) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ChangeDetails", "SUBCATEGORYID"), (Object) null, QueryConstants.NOT_EQUAL);
                } else {
                    crit = crit.or(Column.getColumn("ChangeDetails", "SUBCATEGORYID"), (Object) null, QueryConstants.NOT_EQUAL);
                }
            }
            if (removedFields.contains("item")) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ChangeDetails", "ITEMID"), (Object) null, QueryConstants.NOT_EQUAL);
                } else {
                    crit = crit.or(Column.getColumn("ChangeDetails", "ITEMID"), (Object) null, QueryConstants.NOT_EQUAL);
                }
            }
            if (removedFields.contains("priority")) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ChangeDetails", "PRIORITYID"), (Object) null, QueryConstants.NOT_EQUAL);
                } else {
                    crit = crit.or(Column.getColumn("ChangeDetails", "PRIORITYID"), (Object) null, QueryConstants.NOT_EQUAL);
                }
            }
            if (removedFields.contains("technician")) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"), (Object) null, QueryConstants.NOT_EQUAL);
                } else {
                    crit = crit.or(Column.getColumn("ChangeDetails", "TECHNICIANID"), (Object) null, QueryConstants.NOT_EQUAL);
                }
            }
            if (removedFields.contains("impact")) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ChangeDetails", "IMPACTID"), (Object) null, QueryConstants.NOT_EQUAL);
                } else {
                    crit = crit.or(Column.getColumn("ChangeDetails", "IMPACTID"), (Object) null, QueryConstants.NOT_EQUAL);
                }
            }
            if (removedFields.contains("urgency")) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ChangeDetails", "URGENCYID"), (Object) null, QueryConstants.NOT_EQUAL);
                } else {
                    crit = crit.or(Column.getColumn("ChangeDetails", "URGENCYID"), (Object) null, QueryConstants.NOT_EQUAL);
                }
            }
            if (removedFields.contains("changetype")) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGETYPEID"), (Object) null, QueryConstants.NOT_EQUAL);
                } else {
                    crit = crit.or(Column.getColumn("ChangeDetails", "CHANGETYPEID"), (Object) null, QueryConstants.NOT_EQUAL);
                }
            }

            //get alias name map
            if (udfMap == null) {
                udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
            }
            //get column name
            Iterator fnIter = removedFields.iterator();
            while (fnIter.hasNext()) {
                String aliasName = (String) fnIter.next();
                String colName = (String) udfMap.get(aliasName);
                if (colName != null) {
                    if (crit == null) {
                        crit = new Criteria(Column.getColumn("Change_Fields", colName), (Object) null, QueryConstants.NOT_EQUAL);
                    } else {
                        crit = crit.or(Column.getColumn("Change_Fields", colName), (Object) null, QueryConstants.NOT_EQUAL);
                    }
                }
            }
        }
        Criteria finalCrit = new Criteria(Column.getColumn("ChangeDetails", "TEMPLATEID"), Long.valueOf(templateID), QueryConstants.EQUAL);
        if (crit != null) {
            finalCrit = finalCrit.and(crit);
        }

        woSql.setCriteria(finalCrit);
        String query = RelationalAPI.getInstance().getSelectSQL(woSql);
        logger.log(Level.FINER, "getoptimizedfetchlistquery() criteria::" + finalCrit);
        logger.log(Level.FINER, "optimized select obj " + woSql);
        logger.log(Level.INFO, "optimized select query " + query);
        return woSql;
    }

    /**
     * This method takes change IDs and list of removed fields as input and sets the removed fields
     * to null for those changes. If a data object is given, its rows are updated instead.
     *
     * @param woIDs
     * @param fieldNames
     * @param dobj
     * @throws Exception
     */
    public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception {
        // Public entry that leaves the alias map null, so the private overload fetches it.
        resetRemovedTemplateFields(woIDs, fieldNames, dobj, null);
    }

    /**
     * This method takes change IDs and list of removed fields as input and sets the removed fields
     * to null for those changes.
     * The change details can be given as a data object or as a null argument.
     * udfMap is fetched by this method when it is null.
     *
     * @param woIDs
     * @param fieldNames
     * @param dobj
     * @param udfMap
     * @throws Exception
     */
    private void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj, Map udfMap) throws Exception {
        // Works in two modes. With no data object, UPDATE queries null the removed columns for the
        // given change IDs directly in the database. With a data object, the same columns are
        // nulled in its ChangeDetails and Change_Fields rows and marked updated, but nothing is
        // persisted; the caller writes the object. A data object missing either table is only
        // logged as a warning, and the work goes on.
        logger.log(Level.FINER, "In resetRemovedTemplateFields for fields woids::" + woIDs + " fieldnames::" + fieldNames + " dobj::" + dobj + " udfMap::" + udfMap);
        if (fieldNames == null || fieldNames.size() == 0) {
            return;
        }
        if (dobj != null
                && (!dobj.containsTable("ChangeDetails") || !dobj.containsTable("Change_Fields"))) {
            logger.log(Level.WARNING, "resetRemovedTemplateFields >> Data object does not contain all required tables " + dobj);
        }

        // Names with no column branch here are only looked up as user-defined aliases further
        // down.
        if (fieldNames.contains("category") || fieldNames.contains("subcategory") || fieldNames.contains("item") || fieldNames.contains("priority") || fieldNames.contains("level") || fieldNames.contains("technician") || fieldNames.contains("impact") || fieldNames.contains("impactdetails") || fieldNames.contains("urgency") || fieldNames.contains("changetype")) {
            if (dobj == null) { // if object is not passed
                Criteria getWOs = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), woIDs, QueryConstants.IN);
                UpdateQuery updateQuery = new UpdateQueryImpl("ChangeDetails");
                updateQuery.setCriteria(getWOs);
                if (fieldNames.contains("category")) {
                    updateQuery.setUpdateColumn("CATEGORYID", null);
                }
                if (fieldNames.contains("subcategory")) {
                    updateQuery.setUpdateColumn("SUBCATEGORYID", null);
                }
                if (fieldNames.contains("item")) {
                    updateQuery.setUpdateColumn("ITEMID", null);
                }
                if (fieldNames.contains("priority")) {
                    updateQuery.setUpdateColumn("PRIORITYID", null);
                }
                if (fieldNames.contains("level")) {
                    updateQuery.setUpdateColumn("LEVELID", null);
                }
                if (fieldNames.contains("technician")) {
                    updateQuery.setUpdateColumn("TECHNICIANID", null);
                }
                if (fieldNames.contains("impact")) {
                    updateQuery.setUpdateColumn("IMPACTID", null);
                }
                if (fieldNames.contains("urgency")) {
                    updateQuery.setUpdateColumn("URGENCYID", null);
                }
                if (fieldNames.contains("changetype")) {
                    updateQuery.setUpdateColumn("CHANGETYPEID", null);
                }
                logger.log(Level.FINER, "resetremovedtemplatefields() query::" + updateQuery.toString());
                DataAccessUtil.getInstance().update(updateQuery);
            } else {
                Row wosRow = dobj.getRow("ChangeDetails");
                if (fieldNames.contains("category")) {
                    wosRow.set("CATEGORYID", null);
                }
                if (fieldNames.contains("subcategory")) {
                    wosRow.set("SUBCATEGORYID", null);
                }
                if (fieldNames.contains("item")) {
                    wosRow.set("ITEMID", null);
                }
                if (fieldNames.contains("priority")) {
                    wosRow.set("PRIORITYID", null);
                }
                if (fieldNames.contains("level")) {
                    wosRow.set("LEVELID", null);
                }
                if (fieldNames.contains("technician")) {
                    wosRow.set("TECHNICIANID", null);
                }
                if (fieldNames.contains("impact")) {
                    wosRow.set("IMPACTID", null);
                }
                if (fieldNames.contains("urgency")) {
                    wosRow.set("URGENCYID", null);
                }
                if (fieldNames.contains("changetype")) {
                    wosRow.set("CHANGETYPEID", null);
                }
                logger.log(Level.FINER, "updated row for WORKORDERSTATES " + wosRow);
                dobj.updateRow(wosRow);
            }
        }
        //get alias name map
        if (udfMap == null) {
            // Names are mapped through WorkOrderUtil's alias map when none was passed in.
            udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
        }
        //get column name
        Iterator fnIter = fieldNames.iterator();
        if (dobj == null) { // if object is not passed
            Criteria getWOs = new Criteria(Column.getColumn("Change_Fields", "CHANGEID"), woIDs, QueryConstants.IN);
            UpdateQuery updateQuery = new UpdateQueryImpl("Change_Fields");
            updateQuery.setCriteria(getWOs);
            boolean found = false;
            while (fnIter.hasNext()) {
                String aliasName = (String) fnIter.next();
                String colName = (String) udfMap.get(aliasName);
                if (colName != null && dobj == null) {
                    updateQuery.setUpdateColumn(colName, null);
                    found = true;
                }
            }
            if (found) {
                logger.log(Level.FINER, "resetremovedtemplatefields() updatequery::" + updateQuery);
                ResourcesUtil.getInstance().update(updateQuery);
            }
        } else {
            // If the data object has no Change_Fields row, user-defined fields are left alone in
            // this mode.
            Row wofRow = dobj.getRow("Change_Fields");
            if (wofRow != null) {
                while (fnIter.hasNext()) {
                    String aliasName = (String) fnIter.next();
                    String colName = (String) udfMap.get(aliasName);
                    if (colName != null) {
                        logger.log(Level.FINER, "setting WORKORDER_FIELDS." + colName + " to null");
                        wofRow.set(colName, null);
                    }
                }

                logger.log(Level.FINER, "resetremovedtemplatefields() wofrow::" + wofRow);
                dobj.updateRow(wofRow);
            }
        }
    }

    public Boolean isEmergencyTemplate(String templateid) throws Exception {
        return cmQUtil.isEmergencyTemplate(templateid);
    }

    /**
     * This lookup and the next three catch any failure, log its message and return null, so
     * callers must handle a null map.
     */
    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        try{
          return cmQUtil.getAllTemplates();
        }catch(Exception e){
          logger.log(Level.SEVERE, " Exception getting all templates: ", e.getMessage());
          return null;
        }
    }

    public ReadOnlyMap<Long, String> getAllEmergencyTemplates() throws Exception {
        try{
          return cmQUtil.getAllEmergencyTemplates();
        }catch(Exception e){
          logger.log(Level.SEVERE, " Exception getting all emergency templates: ", e.getMessage());
          return null;
        }
    }

    public ReadOnlyMap<Long, String> getActiveTemplates(Long tpltId) throws Exception {
      try {
        return cmQUtil.getActiveTemplates(tpltId);
      } catch (Exception e) {
        logger.log(Level.SEVERE, " Exception in getting active templates: ", e.getMessage());
        return null;
      }
    }

    public ReadOnlyMap<Long, String> getActiveEmergencyTemplates(Long tpltId) throws Exception {
      try {
        return cmQUtil.getActiveEmergencyTemplates(tpltId);
      } catch (Exception e) {
        logger.log(Level.SEVERE, " Exception in getting active emergency templates: ", e.getMessage());
        return null;
      }
    }
    /**
     * This lookup and getTemplatesFullInfo print the stack trace and return null when the
     * underlying call fails.
     */
    public JSONObject getTemplateWFModel(String tId, String wId) {
    	try {
			return cmQUtil.getTemplateWFModel(tId, wId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }

	public HashMap<Long, HashMap> getTemplatesFullInfo(Long templateId) throws Exception {
		try {
			return cmQUtil.getTemplatesFullInfo(templateId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Treats a template as deleted when the active-template map is non-empty and lacks its ID.
	 * With active IDs {1, 2}, ID 5 gives true and ID 1 gives false; an empty active map gives
	 * false for any ID.
	 */
	public Boolean isTemplateDeleted(Long tempID) throws Exception{
		ReadOnlyMap<Long, String> activeTemplates = cmQUtil.getActiveTemplates(null);
		Set tempSet = activeTemplates.keySet();
		if(!tempSet.isEmpty() && !tempSet.contains(tempID)){
			return true;
		}
		return false;
	}

	
    /**
     * Queries the database directly rather than the cached configuration. Returns the stored names
     * of the fields the template marks mandatory and does not hide, such as category rather than
     * CATEGORYID.
     */
    public Set gettemplateMandatoryFields(Long templateId) throws Exception{
    	
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CT_FieldChar"));
    	sql.addSelectColumn(Column.getColumn("CT_FieldChar", "*"));
    	int count =0;
    		Criteria fccr = new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
    		fccr = fccr.and(new Criteria(Column.getColumn("CT_FieldChar", "MANDATORY"), Boolean.TRUE, QueryConstants.EQUAL));
    		fccr = fccr.and(new Criteria(Column.getColumn("CT_FieldChar", "FIELD_INDEX"), "-1", QueryConstants.NOT_EQUAL));	
    		Set manFields = new HashSet();
    		sql.setCriteria(fccr);
            DataObject manObject = DataAccessUtil.getInstance().get(sql);
            if(manObject.containsTable("CT_FieldChar"))
            {
            	Iterator manRows = manObject.getRows("CT_FieldChar");
            	while(manRows.hasNext())
            	{
            		Row manRow = (Row)manRows.next();
            		String fieldName= (String)manRow.get("FIELD_NAME");
            		manFields.add(fieldName);
            	}
            }
            return manFields;
    }
    
    /**
     * Maps each lowercase field type to its column ID for the 26 system fields, base and
     * problem-side together. The two arrays are parallel and must stay the same length and order;
     * RequestedBy is the type for INITIATORID.
     */
    public HashMap getdisplayDBNameMapping() {
    	
    	HashMap displayDBMap = new HashMap();
        String[] baseFLId = {"WFSTAGEID","WFSTATUSID","RISKID","PRIORITYID","TECHNICIANID","CATEGORYID","SUBCATEGORYID","ITEMID","TITLE",
        		"SITEID","GROUPID","DESCRIPTION","INITIATORID","CHANGEMANAGERID","REASONFORCHANGEID","SCHEDULEDSTARTTIME",
        		"SCHEDULEDENDTIME","CREATEDTIME","COMPLETEDTIME","STATUSCOMMENTS","CHANGETYPEID","IMPACTID","URGENCYID",
        		"ASSETID","SERVICEID","ISRETROSPECTIVE"};
        String[] baseFLType = {"wfstage", "wfstatus", "risk", "priority", "technician", "category", "subcategory", "item", "title", 
        		"site", "group", "description", "RequestedBy", "changemanager", "reasonforchange", "scheduledstarttime", 
        		"scheduledendtime", "createdtime", "completedtime", "statuscomments", "changetype", "impact", "urgency", 
        		"asset", "service", "isretrospective"};
        for(int i=0; i<baseFLId.length; i++) {
        	displayDBMap.put(baseFLType[i], baseFLId[i]);
        }
        
		return displayDBMap;
    	
    }
    
    /**
     * Clears the workflow from every template that uses it and writes all changed rows in one
     * update; a failure is logged at FINE level and rethrown.
     */
    public void resetWFInTemplates(String wfid) throws Exception{
    	try{
    		Criteria tempCriteria = new Criteria(Column.getColumn("ChangeTemplate", "WFID"), wfid, QueryConstants.EQUAL);
    		DataObject tempDO = DataAccessUtil.getInstance().get("ChangeTemplate", tempCriteria);
    		if( tempDO != null ){
    			Iterator associatedTemps = tempDO.getRows("ChangeTemplate");
    			while(associatedTemps.hasNext()) {
    				Row tempRow = (Row) associatedTemps.next();
    				logger.log(Level.FINE,"Resetting workflow for change templates"+ tempRow.get("TEMPLATEID"));
    				tempRow.set("WFID", null);
    				tempDO.updateRow(tempRow);
    			}
    			ResourcesUtil.getInstance().update(tempDO);
    		}
    	}catch(Exception e){
    		logger.log(Level.FINE,"Exception on resetting workflow in template definition");
    		e.printStackTrace();
    		throw e;
    	}
    }
    
    /**
     * Builds a JSON object keyed by role ID text for every non-deleted role other than the four
     * built-in ones. Each entry starts with index -1 and no users, the state that
     * getChangeTemplateRolesJSON then overlays with the template's own values. techonly is true
     * when USERTYPE is TECH.
     */
    private JSONObject getAllChangeRolesJSON() throws Exception
    {
    	JSONObject rolesJSON = new JSONObject();
    	DataObject dataObject = cmQUtil.getChangeRolesDO();
    	Criteria crit = new Criteria(Column.getColumn("ChangeRoles", "NAME"), new String[] {"ChangeManager", "ChangeOwner", "ChangeRequester", "CAB" }, QueryConstants.NOT_IN);
    	crit = crit.and(new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        Iterator it = dataObject.getRows("ChangeRoles", crit);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long roleId = (Long) row.get("ID");
            String usertype = (String) row.get("USERTYPE");
            String roleName = (String) row.get("DISPLAYNAME");
            JSONObject roleJSON = new JSONObject();
            roleJSON.put("roleid", roleId);
            roleJSON.put("name", roleName);
            roleJSON.put("techonly", usertype.equals("TECH"));
            roleJSON.put("index", -1L);
            roleJSON.put("users", new JSONArray());
            rolesJSON.put(String.valueOf(roleId), roleJSON);
        }
        return rolesJSON;
    }
    
    /**
     * Removes users reported as inactive from the template's role default values, persists the
     * change and logs the removed IDs. It reads the table directly, not through the roles cache.
     */
    private void deleteInactiveUsersFromChangeTemplateRoles(Long tempId) throws Exception
    {
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeTplt_Roles_DefVal"));
		sq.addSelectColumn(Column.getColumn("ChangeTplt_Roles_DefVal", "*"));
    	sq.setCriteria(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "TEMPLATEID"), tempId, QueryConstants.EQUAL));
    	DataObject dataObject = DataAccessUtil.getInstance().get(sq);
    	HashSet<Long> availableUserIds = new HashSet<Long>();
    	Iterator it1 = dataObject.getRows("ChangeTplt_Roles_DefVal");
        while (it1.hasNext()) {
            Row row = (Row) it1.next();
            Long userId = (Long) row.get("USERID");
            availableUserIds.add(userId);
        }
        logger.log(Level.FINE, "Available users in change template-" + tempId + " : " + availableUserIds);
        if (!availableUserIds.isEmpty())
        {
        	// Rows are collected first and deleted afterwards, so the data object is not changed
        	// while its rows are being iterated.
        	HashSet<Long> deletedUsers = ServiceDeskUtil.getInstance().getInactiveUsersFromGivenList(availableUserIds);
        	logger.log(Level.FINE, "Inactive users in change template-" + tempId + " : " + deletedUsers);
        	ArrayList<Row> rowsToDelete = new ArrayList<Row>();
        	Iterator it2 = dataObject.getRows("ChangeTplt_Roles_DefVal");
            while (it2.hasNext()) {
                Row row = (Row) it2.next();
                Long userId = (Long) row.get("USERID");
                if (deletedUsers.contains(userId)) {
                	rowsToDelete.add(row);
                }
            }
            for(Row row : rowsToDelete) {
            	dataObject.deleteRow(row);
            }
            // The write and the system log entry happen only when at least one inactive user was
            // found.
            if (!deletedUsers.isEmpty()) {
            	ResourcesUtil.getInstance().update(dataObject);
            	String templateName = getTemplateName(tempId);
            	String msg = "Removed inactive users " + deletedUsers + " from change template \"" + templateName + "\" (id:" + tempId + ")";
            	logger.log(Level.INFO, msg);
            	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change template", msg, "", 2, 2, ServiceDeskUtil.getInstance().getSystemUser()); //No I18N
			}
        }
    }
    
    /**
     * Returns the template's role rows with their default users, cached per template ID under the
     * listed tables. On a miss, inactive users are removed first so the loaded data leaves them
     * out. Roles are then joined to the template's role rows and default values, the four built-in
     * and any deleted roles are excluded, and the result is sorted by FIELD_INDEX. A clone goes
     * into the cache and the loaded object is returned.
     */
    public DataObject getChangeTemplateRolesDO(Long tempId) throws Exception
    {
    	DataObject dataObject = null;
    	ArrayList tableNames = new ArrayList(); //No I18N
        tableNames.add("ChangeRoles");
        tableNames.add("ChangeTplt_Roles");
        tableNames.add("ChangeTplt_Roles_DefVal");
        tableNames.add("SDUser");
        dataObject = (DataObject) CacheUtil.getFromCache("ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE", tempId, tableNames, true);
        // The cache is read before the lock, and the null check uses that earlier result, so each
        // thread that missed the cache reloads and caches again in turn.
        synchronized(this)
        {
	        if (dataObject == null) {
	        	deleteInactiveUsersFromChangeTemplateRoles(tempId);
	            SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeRoles"));
	            sq.addSelectColumn(Column.getColumn("ChangeRoles", "ID"));
	            sq.addSelectColumn(Column.getColumn("ChangeRoles", "USERTYPE"));
	            sq.addSelectColumn(Column.getColumn("ChangeRoles", "DISPLAYNAME"));
	            sq.addSelectColumn(Column.getColumn("ChangeTplt_Roles", "*"));
	            sq.addSelectColumn(Column.getColumn("ChangeTplt_Roles_DefVal", "*"));
	            sq.addJoin(new Join("ChangeRoles", "ChangeTplt_Roles", new String[]{"ID"}, new String[]{"ROLEID"}, Join.LEFT_JOIN)); //No I18N
	            sq.addJoin(new Join("ChangeTplt_Roles", "ChangeTplt_Roles_DefVal", new String[]{"TEMPLATEID", "ROLEID"}, new String[]{"TEMPLATEID", "ROLEID"}, Join.LEFT_JOIN)); //No I18N
	            // Although the joins are left joins, this condition on ChangeTplt_Roles keeps only
	            // roles that have a row for the template.
	            Criteria crit = new Criteria(Column.getColumn("ChangeTplt_Roles", "TEMPLATEID"), tempId, QueryConstants.EQUAL);
	            crit = crit.and(new Criteria(Column.getColumn("ChangeRoles", "NAME"), new String[] {"ChangeManager", "ChangeOwner", "ChangeRequester", "CAB" }, QueryConstants.NOT_IN));
				crit = crit.and(new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
	            sq.setCriteria(crit);
	            sq.addSortColumn(new SortColumn(Column.getColumn("ChangeTplt_Roles", "FIELD_INDEX"), true));
	            dataObject = DataAccessUtil.getInstance().get(sq);
	            CacheUtil.addToCache("ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE", tempId, dataObject.clone(), tableNames);
	        }
        }
        return dataObject;
    }
    
    /**
     * Returns an object with "roles" and "users" entries. Roles start from getAllChangeRolesJSON.
     * Each template role row replaces the role's index with its FIELD_INDEX as text, and each
     * default value appends the user ID as text to the role's users and maps that ID to the user's
     * name. A role left at the default keeps the number -1 as its index. Every role in the
     * template data must also be in the all-roles object, since getJSONObject throws for a missing
     * key; both sources apply the same built-in and deleted filters.
     */
    public JSONObject getChangeTemplateRolesJSON(Long tempId) throws Exception
    {
    	JSONObject json = new JSONObject();
    	JSONObject rolesJSON = getAllChangeRolesJSON();
    	logger.log(Level.INFO, "All change roles: " + rolesJSON);
    	JSONObject usersJSON = new JSONObject();
    	DataObject dataObject = getChangeTemplateRolesDO(tempId);
    	logger.log(Level.INFO, "Change template-" + tempId + " role: " + dataObject);
    	
        Iterator it_CHANGETPLT_ROLES = dataObject.getRows("ChangeTplt_Roles");
        while (it_CHANGETPLT_ROLES.hasNext()) {
            Row row = (Row) it_CHANGETPLT_ROLES.next();
            Long roleId = (Long) row.get("ROLEID");
            Long index = (Long) row.get("FIELD_INDEX");
            rolesJSON.getJSONObject(String.valueOf(roleId)).put("index", String.valueOf(index));
        }
        Iterator it_CHANGETPLT_ROLES_DEFVAL = dataObject.getRows("ChangeTplt_Roles_DefVal");
        while (it_CHANGETPLT_ROLES_DEFVAL.hasNext()) {
            Row row = (Row) it_CHANGETPLT_ROLES_DEFVAL.next();
            Long roleId = (Long) row.get("ROLEID");
            Long userId = (Long) row.get("USERID");
            rolesJSON.getJSONObject(String.valueOf(roleId)).getJSONArray("users").put(String.valueOf(userId));
            // One name lookup runs per default-value row; a user listed under several roles is
            // looked up each time but mapped once.
            String userName = ServiceDeskUtil.getInstance().getUserName(userId);
            usersJSON.put(userId.toString(), userName);
        }
        json.put("roles", rolesJSON);
        json.put("users", usersJSON);
        return json;
    }
    
    /**
     * Applies the difference between the submitted and previous roles JSON to a copy of the cached
     * roles data, then writes it and logs the change. Every key of roles must also be in
     * roles_old. For each role, an index moving from -1 adds a ChangeTplt_Roles row, one moving to
     * -1 deletes it, and any other change updates it. Users are compared both ways: old [3, 5] and
     * new [5, 8] add a default row for 8 and delete the one for 3.
     */
    public void updateTemplateRoles(Long tempId, JSONObject roles, JSONObject roles_old) throws Exception
    {
    	DataObject updateDO = getChangeTemplateRolesDO(tempId);
    	// The clone keeps the edits below out of the cached object until they are persisted.
    	updateDO = (DataObject) updateDO.clone();
    	Iterator itRole = roles.keys();
    	while (itRole.hasNext())
    	{
    		String key = (String)itRole.next();
    		JSONObject role = roles.getJSONObject(key);
    		// getLong accepts both numbers and numeric text, so the index reads work whether a
    		// role holds the numeric -1 default or the text form written by
    		// getChangeTemplateRolesJSON.
    		long roleId = role.getLong("roleid");
    		long fieldIndex = role.getLong("index");
    		JSONObject role_old = roles_old.getJSONObject(key);
    		long fieldIndex_old = role_old.getLong("index");
    		if(role_old != null)
    		{
    			if(fieldIndex != fieldIndex_old)
    			{
    				Row row = new Row("ChangeTplt_Roles");
    				row.set("TEMPLATEID", tempId);
    				row.set("ROLEID", roleId);
    				if (fieldIndex_old == -1) {
    					row.set("FIELD_INDEX", fieldIndex);
						updateDO.addRow(row);
					}
    				else if(fieldIndex == -1) {
    					row.set("FIELD_INDEX", fieldIndex_old);
						updateDO.deleteRow(row);
    				}
    				else {
    					row.set("FIELD_INDEX", fieldIndex);
    					updateDO.updateRow(row);
    				}
    			}
    			
    			// users may arrive as a JSON array or as its text form; the text is parsed into an
    			// array so both cases are compared the same way.
    			JSONArray users;
    			if(role.get("users") instanceof JSONArray) {
    				users = (JSONArray)role.get("users");
    			}
    			else {
    				users = new JSONArray((String)role.get("users"));
    			}
    			
    			JSONArray users_old;
    			if(role_old.get("users") instanceof JSONArray) {
    				users_old = (JSONArray)role_old.get("users");
    			}
    			else {
    				users_old = new JSONArray((String)role_old.get("users"));
    			}
    			
    			// The nested loops compare every pair of IDs, so the work grows with the product
    			// of the two list lengths.
    			for (int i=0 ; i < users.length() ; i++) {
    				long userId = users.getLong(i);
    				boolean added = true;
    				for (int j=0 ; j < users_old.length() ; j++) {
    					long userId_old = users_old.getLong(j);
    					if (userId==userId_old) {
    						added = false;
    						break;
    					}
    				}
    				if (added) {
    					Row row = new Row("ChangeTplt_Roles_DefVal");
            			row.set("TEMPLATEID", tempId);
        				row.set("ROLEID", roleId);
        				row.set("USERID", userId);
        				updateDO.addRow(row);
    				}
    			}
    			
    			for (int i=0 ; i < users_old.length() ; i++) {
    				long userId_old = users_old.getLong(i);
    				boolean removed = true;
    				for (int j=0 ; j < users.length() ; j++) {
    					long userId = users.getLong(j);
    					if (userId==userId_old) {
    						removed = false;
    						break;
    					}
    				}
    				if (removed) {
    					Row row = new Row("ChangeTplt_Roles_DefVal");
            			row.set("TEMPLATEID", tempId);
        				row.set("ROLEID", roleId);
        				row.set("USERID", userId_old);
        				updateDO.deleteRow(row);
    				}
    			}
    		}
    	}
    	logger.log(Level.INFO, "DO to update change template-" + tempId + " role: " + updateDO);
    	ResourcesUtil.getInstance().update(updateDO);
    	logger.log(Level.INFO, "Change template-" + tempId + " role updated");
    	String templateName = getTemplateName(tempId);
    	ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template","Change template \"" + templateName + "\" (id:" + tempId + ") roles section has been updated.","",2,2);
    }
	
    /**
     * Returns true when the name, lowercased, is one of the 26 system field names, so Category and
     * CATEGORY both match; udfName must not be null.
     */
    public boolean checkChangeDefaultFieldNames(String udfName) throws Exception { 
	    String[] systemFields = {"title", "description", "changetype", "urgency", "technician", "service", "isretrospective", "group", 
	                    "subcategory","reasonforchange","scheduledendtime","asset","initiator","impact","completedtime","risk","site","wfstage","wfstatus",
	                    "createdtime","priority","scheduledstarttime","changemanager", "category", "statuscomments","item"
	                       };
	    
	    ArrayList systemFieldArray = new ArrayList();
	    Collections.addAll(systemFieldArray, systemFields);    
	    if (systemFieldArray.contains(udfName.toLowerCase())){
	        return true;
	    }
	    return false;
	}

	/**
	 * Maps role ID to FIELD_INDEX for the template's roles that are shown, read from the cached
	 * roles data.
	 */
	public HashMap getChangeTemplateRoles(Long tempId) throws Exception {
		HashMap<Long, Long> roles = new HashMap <Long, Long>();
    	DataObject dataObject = getChangeTemplateRolesDO(tempId);
    	Criteria crit = new Criteria(Column.getColumn("ChangeTplt_Roles", "FIELD_INDEX"), -1, QueryConstants.NOT_EQUAL);
    	Iterator it_CHANGETPLT_ROLES = dataObject.getRows("ChangeTplt_Roles", crit);
        while (it_CHANGETPLT_ROLES.hasNext()) {
            Row row = (Row) it_CHANGETPLT_ROLES.next();
            Long roleId = (Long) row.get("ROLEID");
            Long index = (Long) row.get("FIELD_INDEX");
            roles.put(roleId, index);
        }
		return roles;
	}
	
	/**
	 * Returns the message key for a change column, or "" for a column not in the table. The method
	 * is synchronized, so the table is built only once per instance, on the first call. CIID and
	 * ASSETID share a key, as do DESCRIPTION and FULL_DESCRIPTION.
	 */
	public synchronized String getI18edColumnKey(String columnName) {
		if(colVsKey == null) {
			colVsKey = new HashMap();
			colVsKey.put("TITLE", "sdp.common.title");
			colVsKey.put("FULL_DESCRIPTION", "sdp.common.description");
			colVsKey.put("DESCRIPTION", "sdp.common.description");
			colVsKey.put("STATUSCOMMENTS", "sdp.change.rfc.status.comments");
			colVsKey.put("CHANGEMANAGERID", "sdp.admin.changemanager");
			colVsKey.put("CHANGETYPEID", "sdp.itil.common.changetype");
			colVsKey.put("INITIATORID", "sdp.change.rfc.changerequester");
			colVsKey.put("TECHNICIANID", "sdp.change.rfc.changeowner");
			colVsKey.put("WFSTAGEID", "sdp.admin.change.stage");
			colVsKey.put("WFSTATUSID", "sdp.admin.change.status");
			colVsKey.put("STAGEID", "sdp.problem.status");
			colVsKey.put("TEMPLATEID", "sdp.changeform.choose.template");
			colVsKey.put("WFID", "sdp.changedetails.viewworkflow");
			colVsKey.put("REASONFORCHANGEID", "sdp.change.changedetails.reasonforchange");
			colVsKey.put("SCHEDULEDSTARTTIME", "sdp.common.scheduledstarttime");
			colVsKey.put("SCHEDULEDENDTIME", "sdp.change.scheduledendtime");
			colVsKey.put("URGENCYID", "sdp.itil.common.urgency");
			colVsKey.put("SERVICEID", "sdp.itil.common.serviceaffected");
			colVsKey.put("CIID", "common.inventory");
			colVsKey.put("ASSETID", "common.inventory");
			colVsKey.put("COMPLETEDTIME", "sdp.change.completedtime");
			colVsKey.put("CREATEDTIME", "sdp.change.createdtime");
			colVsKey.put("SITEID", "sdp.helpdesk.common.site");
			colVsKey.put("GROUPID", "sdp.common.queue");
			colVsKey.put("CATEGORYID", "sdp.common.category");
			colVsKey.put("SUBCATEGORYID", "sdp.common.subcategory");
			colVsKey.put("ITEMID", "sdp.common.item");
			colVsKey.put("PRIORITYID", "sdp.itil.common.priority");
			colVsKey.put("IMPACTID", "sdp.change.impact");
			colVsKey.put("RISKID", "sdp.admin.change.risk");
			colVsKey.put("ISRETROSPECTIVE", "sdp.change.rfc.retrospective");
			
		}
		if(colVsKey.get(columnName) != null) {
			return colVsKey.get(columnName);
		}
		return "";
	}
}
