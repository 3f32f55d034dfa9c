package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Builds the edit-form fields for one work order in display order. Every key read below must
     * be present with a non-null value, because toString() is called on each. Category,
     * subcategory and item must hold numeric text; level, mode, impact, urgency and request type
     * may instead hold the text "NULL".
     */
    public ArrayList getFieldDetailsForEdit(HashMap problemRow, ArrayList udfFields, HttpServletRequest request) throws Exception {
	ArrayList fields = new ArrayList();
	SDResourceBundle bnd = new SDResourceBundle(request);

	String groupID = problemRow.get("GROUPID").toString();
	String modeID = problemRow.get("MODEID").toString();
	String levelID = problemRow.get("LEVELID").toString();
	String priorityID = problemRow.get("PRIORITYID").toString();
	String urgencyID = problemRow.get("URGENCYID").toString();
	String impactID = problemRow.get("IMPACTID").toString();
	String requestTypeID = problemRow.get("REQUESTTYPEID").toString();
	String catID = problemRow.get("CATEGORYID").toString();
	String subCatID = problemRow.get("SUBCATEGORYID").toString();
	String itemID = problemRow.get("ITEMID").toString();
	problemRow.get("SITEID").toString();

	// Each getAsArrayList call stores its list in the request attribute "ListValues" and the next
	// call overwrites it. Every FieldDetail must therefore be built right after its own lookup;
	// reordering these pairs gives a field another field's choices.
	HdServiceDeskUtil.getAsArrayList(getInstance().statusDefinition((Long) problemRow.get("STATUSID")), request, "ListValues");
	fields.add(new FieldDetail("STATUSID", bnd.getString("sdp.requests.common.status"), problemRow.get("STATUSID"), (String) problemRow.get("STATUSNAME"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));

	HdServiceDeskUtil.getAsArrayList(getInstance().groupDefinition(), request, "ListValues");
	fields.add(new FieldDetail("group", bnd.getString("sdp.requests.common.queue"), problemRow.get("GROUPID"), (String) problemRow.get("GROUPNAME"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));

	// new Long throws NumberFormatException when CATEGORYID is the text "NULL"; there is no
	// fallback branch here as there is for level or mode.
	HdServiceDeskUtil.getAsArrayList(getInstance().categoryDefinition(new Long(catID)), request, "ListValues");
	fields.add(new FieldDetail("CATEGORYID", bnd.getString("sdp.requests.common.category"), problemRow.get("CATEGORYID"), (String) problemRow.get("CATEGORYNAME"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));

	// Queue "0" offers every technician; any other queue offers only that queue's technicians.
	if (groupID != null && groupID.equals("0")) {
	    HdServiceDeskUtil.getAsArrayList(sdUtil.getAllTechnician(), request, "ListValues");
	} else {
	    HdServiceDeskUtil.getAsArrayList(sdUtil.getQueueTechnicians(groupID), request, "ListValues");
	}
	fields.add(new FieldDetail("technician", bnd.getString("sdp.requests.common.technician"), problemRow.get("OWNERID"), (String) problemRow.get("OWNERNAME"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));

	HdServiceDeskUtil.getAsArrayList(getInstance().subCategoryDefinition(new Long(subCatID)), request, "ListValues");
	fields.add(new FieldDetail("SUBCATEGORYID", bnd.getString("sdp.common.subcategory"), problemRow.get("SUBCATEGORYID"), (String) problemRow.get("SUBCATEGORYNAME"), true, "Pick List", SDUtil.getInstance().getAllSubCategoryDetails((Long) problemRow.get("SUBCATEGORYID"))));

	// A stored level's ID is passed to the lookup; the text "NULL" means no level and gets the
	// plain list. The comparison is case-sensitive here but case-insensitive for impact, urgency
	// and request type.
	if (levelID != null && !levelID.equals("NULL")) {
	    HdServiceDeskUtil.getAsArrayList(getInstance().levelDefinition((Long) problemRow.get("LEVELID")), request, "ListValues");
	} else {
	    HdServiceDeskUtil.getAsArrayList(getInstance().levelDefinition(), request, "ListValues");
	}
	fields.add(new FieldDetail("LEVELID", bnd.getString("sdp.requests.common.level"), problemRow.get("LEVELID"), (String) problemRow.get("LEVEL"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));

	HdServiceDeskUtil.getAsArrayList(getInstance().itemDefinition(new Long(itemID)), request, "ListValues");
	fields.add(new FieldDetail("ITEMID", bnd.getString("sdp.common.item"), problemRow.get("ITEMID"), (String) problemRow.get("ITEMNAME"), true, "Pick List", SDUtil.getInstance().getAllItemDetails((Long) problemRow.get("ITEMID"))));

	if (modeID != null && !modeID.equals("NULL")) {
	    HdServiceDeskUtil.getAsArrayList(getInstance().modeDefinition((Long) problemRow.get("MODEID")), request, "ListValues");
	} else {
	    HdServiceDeskUtil.getAsArrayList(getInstance().modeDefinition(), request, "ListValues");
	}
	fields.add(new FieldDetail("MODEID", bnd.getString("sdp.requests.common.mode"), problemRow.get("MODEID"), (String) problemRow.get("MODE"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));

	// Impact, impact details, urgency and request type are only offered while the problem module
	// is enabled.
	if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {

	    if (impactID != null && !impactID.equalsIgnoreCase("NULL")) {
		HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(impactID)), request, "ListValues");
	    } else {
		HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(), request, "ListValues");
	    }
	    fields.add(new FieldDetail("IMPACTID", bnd.getString("sdp.problem.impact"), problemRow.get("IMPACTID"), (String) problemRow.get("IMPACT"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));

	    fields.add(new FieldDetail("IMPACTDETAILS", bnd.getString("sdp.problem.impactdetails"), problemRow.get("IMPACTDETAILS"), (String) problemRow.get("IMPACTDETAILS"), true));

	    if (urgencyID != null && !urgencyID.equalsIgnoreCase("NULL")) {
		HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(urgencyID)), request, "ListValues");
	    } else {
		HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(), request, "ListValues");
	    }

	    fields.add(new FieldDetail("URGENCYID", bnd.getString("sdp.itil.common.urgency"), problemRow.get("URGENCYID"), (String) problemRow.get("URGENCY"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));

	    if (requestTypeID != null && !requestTypeID.equalsIgnoreCase("null")) {
		HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(requestTypeID)), request, "ListValues");
	    } else {
		HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(), request, "ListValues");
	    }

	    fields.add(new FieldDetail("REQUESTTYPEID", bnd.getString("sdp.requests.common.requesttype"), problemRow.get("REQUESTTYPEID"), (String) problemRow.get("REQUESTTYPE"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));
	}

	if (priorityID != null && !priorityID.equals("NULL")) {
	    HdServiceDeskUtil.getAsArrayList(getInstance().priorityDefinition((Long) problemRow.get("PRIORITYID")), request, "ListValues");
	} else {
	    HdServiceDeskUtil.getAsArrayList(getInstance().priorityDefinition(), request, "ListValues");
	}
	fields.add(new FieldDetail("PRIORITYID", bnd.getString("sdp.requests.common.priority"), problemRow.get("PRIORITYID"), (String) problemRow.get("PRIORITYNAME"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));

	// Approval status appears only when set, and it is read-only with no list.
	if (problemRow.get("APPR_STATUSID") != null) {
	    fields.add(new FieldDetail("APPR_STATUSID", bnd.getString("sdp.approve.apprstatus"), problemRow.get("APPR_STATUSID"), (String) problemRow.get("APPRSTATUSNAME"), true, "Not Editable", null));
	}

	if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
	    HdServiceDeskUtil.getAsArrayList(sdUtil.getAllWorkstation(), request, "ListValues");
	    fields.add(new FieldDetail("WORKSTATIONID", bnd.getString("sdp.requests.viewrequest.workstation"), problemRow.get("WORKSTATIONID"), (String) problemRow.get("WORKSTATION"), true, "Pick List", (ArrayList) request.getAttribute("ListValues")));
	}
	// Created and due dates are editable only for users in the SDAdmin role. They carry the long
	// "_L" values, with a single space as display text.
	if (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
	    fields.add(new FieldDetail("CREATEDTIME", bnd.getString("sdp.requests.common.createddate"), problemRow.get("CREATEDTIME_L"), " ", true));
	    fields.add(new FieldDetail("DUEBYTIME", bnd.getString("sdp.requests.common.duedate"), problemRow.get("DUEBYTIME_L"), " ", true));
	}

	if (udfFields != null) {
	    // Each UDF entry holds alias, value, column name, field type and, for pick lists, the list values.
	    for (int cnt = 0; cnt < udfFields.size(); cnt++) {
		ArrayList dets = (ArrayList) udfFields.get(cnt);
		// Only pick-list entries carry index 4, so get(4) must stay inside this branch.
		if (dets.get(3).toString().equals("Pick List")) {
		    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList) dets.get(4)));
		} else {
		    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));
		}
	    }
	}
	return fields;
    }

    /**
     * Returns one entry per WorkOrder_Fields alias: alias, display value, column name, field type
     * and, for pick lists, the list of choices. A work order with no WorkOrder_Fields row gets an
     * empty row, so every value becomes a single space.
     */
    public ArrayList getUDFValues(Long woID) throws Exception {
	DataObject dataObject = getWorkOrderPersonality(woID);

	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
	sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
	sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", 0));
	DataObject obj = DataAccessUtil.getInstance().get(sql);

	Row udfRow = new Row("WorkOrder_Fields");

	if (dataObject.containsTable("WorkOrder_Fields")) {
	    udfRow = dataObject.getRow("WorkOrder_Fields");
	}

	Iterator iter = obj.getRows("ColumnAliases");
	ArrayList udfFields = new ArrayList();

	while (iter.hasNext()) {
	    Row current = (Row) iter.next();
	    ArrayList dets = new ArrayList();
	    String columnName = (String) current.get("COLUMNNAME");
	    String val = null;
	    String type = (String) current.get("FIELD_TYPE");

	    if (udfRow != null) {
		if (udfRow.get(columnName) != null) {
		    val = udfRow.get(columnName).toString();
		}
	    }
	    if (val != null) {
		// Date UDFs are held as a number and are turned into display text here, with "N/A" passed
		// as the fallback.
		if (columnName.indexOf("UDF_DATE") >= 0) {
		    val = SDUtil.getTimeAsString(new Long(val), "N/A");
		}
	    }
	    // A value is never null after this, so callers can call toString() on index 1.
	    if (val == null) {
		val = " ";
	    }
	    dets.add(current.get("ALIASNAME"));
	    dets.add(val);
	    dets.add(columnName);
	    dets.add(type);

	    // FIELD_TYPE must not be null, or equals() throws.
	    if (type.equals("Pick List")) {
		Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), "WorkOrder_Fields", 0));
		DataObject dobj = DataAccessUtil.getInstance().get("UDF_PickListValues", crit1);
		Iterator vals = dobj.getRows("UDF_PickListValues", crit1);
		ArrayList list = new ArrayList();
		while (vals.hasNext()) {
		    Row vl = (Row) vals.next();
		    CommonListForm listForm = new CommonListForm();
		    // The stored VALUE text serves as both the label and the id of a choice.
		    listForm.setName((String) vl.get("VALUE"));
		    listForm.setId((String) vl.get("VALUE"));
		    list.add(listForm);
		}
		dets.add(list);
	    }
	    udfFields.add(dets);
	}
	return udfFields;
    }

    /**
     * Returns the choices for one field, matched by fieldName or by a table/column pair. An
     * unmatched name yields an empty list.
     */
    public ArrayList getDropDownFor(String fieldName, String tableName, String columnName, String module, String value, String itemID) throws Exception {
	logger.log(Level.FINE, "getDropDownFor  " +  fieldName + " module: " + module);
	if (module.equals("WorkOrder")) {
	    // itemID must be numeric text, or new Long throws.
	    if (itemID != null && HdServiceDeskUtil.getInstance().isTechnicianCheck(new Long(itemID))) {
		module = "Technician";
	    } else {
		module = "Requester";
	    }
	} else if (module.equals("WO")) {
	    module = "WorkOrder";
	}
	logger.log(Level.FINE, " module set : " + module);

	ArrayList fields = new ArrayList();
	Boolean deletedValue = false;
	Long valAsInt = null;;
	// The value is parsed only when it is present, is neither the text "NULL" nor empty, and is
	// not an attribute or UDF_CHAR field, since those hold text. Otherwise valAsInt stays null and
	// is passed on as null. A non-numeric value throws NumberFormatException.
	if (value != null && !value.equals("NULL") && !value.equals("") && !fieldName.contains("ATTRIBUTE_") && !fieldName.contains("UDF_CHAR")) {
	    deletedValue = true;
	    valAsInt = new Long(value);
	}
	logger.log(Level.FINE, "getDropDownFor >> fieldName:{0}",fieldName);
	if (fieldName.equals("STATUSID")) {
	    if (deletedValue) {
		fields = HdServiceDeskUtil.getAsArrayList(statusDefinition(new Long(value)));
	    } else {
		fields = HdServiceDeskUtil.getAsArrayList(statusDefinition());
	    }
	} else if (fieldName.equals("PRIORITYID")) {
	    if (deletedValue) {
		fields = HdServiceDeskUtil.getAsArrayList(priorityDefinition(new Long(value)));
	    } else {
		fields = HdServiceDeskUtil.getAsArrayList(priorityDefinition());
	    }
	} else if (fieldName.equals("URGENCYID")) {
	    fields = HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(valAsInt));
	} else if (fieldName.equals("IMPACTID") || ("ImpactDefinition".equals(tableName)&& "NAME".equals(columnName))) {
	    fields = HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(valAsInt));
	} else if (fieldName.equals("REQUESTTYPEID")) {
	    fields = HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(valAsInt));
	} else if (fieldName.equals("CATEGORYID")) {
	    fields = HdServiceDeskUtil.getAsArrayList(categoryDefinition(valAsInt));
	} else if (fieldName.equals("SUBCATEGORYID")) {
	    fields = HdServiceDeskUtil.getAsArrayList(subCategoryDefinition(valAsInt));
	} else if (fieldName.equals("ITEMID")) {
	    fields = HdServiceDeskUtil.getAsArrayList(itemDefinition(valAsInt));
	} else if (fieldName.equals("LEVELID")) {
	    if (deletedValue) {
		fields = HdServiceDeskUtil.getAsArrayList(levelDefinition(new Long(value)));
	    } else {
		fields = HdServiceDeskUtil.getAsArrayList(levelDefinition());
	    }
	} else if (fieldName.equals("MODEID")) {
	    if (deletedValue) {
		fields = HdServiceDeskUtil.getAsArrayList(modeDefinition(new Long(value)));
	    } else {
		fields = HdServiceDeskUtil.getAsArrayList(modeDefinition());
	    }
	} else if ("REGIONNAME".equals(fieldName)) {
	    fields = HdServiceDeskUtil.getAsArrayList(SDUtil.getInstance().getRegionDefinition(false));
	} else if (fieldName.equals("SITEID") || ("SDOrganization".equals(tableName)&& "NAME".equals(columnName))) {
	    if (deletedValue) {
		fields = HdServiceDeskUtil.getAsArrayList(siteDefinition(new Long(value)));
	    } else {
		fields = HdServiceDeskUtil.getAsArrayList(siteDefinition());
	    }
	} else if (fieldName.equals("OWNERID") || fieldName.equals("TECHNICIANID") || "AaaUser".equals(tableName)&&"FIRST_NAME".equals(columnName)) {
	    fields = HdServiceDeskUtil.getAsArrayList(sdUtil.getAllTechnician());
	} else if (fieldName.equals("QUEUEID") || fieldName.equals("GROUPID")) {
	    fields = HdServiceDeskUtil.getAsArrayList(QueueUtil.getInstance().getAllQueues());
	} else if (fieldName.equals("WORKSTATIONID")) {
	    fields = HdServiceDeskUtil.getAsArrayList(sdUtil.getAllWorkstation());
	} else if (fieldName.equals("DEPARTMENTID") || ("DepartmentDefinition".equals(tableName)&& "DEPTNAME".equals(columnName))) {
	    // The department list is returned directly and skips the final log.
	    ArrayList arrList = UserAdminUtil.getInstance().populateDepartment(true);
	    return arrList;
	} else if (fieldName.indexOf("ATTRIBUTE_") >= 0 || fieldName.indexOf("UDF_CHAR") >= 0) {
	    Long attributeId = CMDBUtil.getInstance().getAttributeId(fieldName);
	    fields = getPicklistValuesAsCLFArray(attributeId, null);
	}
	logger.log(Level.FINE, "getDropDownFor >> fields list : " + fields );
	return fields;
    }

    /**
     * Passes null table and column, so only fieldName can match. The result is also stored in the
     * request attribute "list".
     */
    public ArrayList getDropDownFor(String fieldName, String module, HttpServletRequest request, String value, String itemID) throws Exception {
	logger.log(Level.FINE, "getDropDownFor  " +fieldName + " module: " +module);
	ArrayList fields = getDropDownFor(fieldName, null, null, module, value, itemID);
	request.setAttribute("list", fields);
	logger.log(Level.FINE, "getDropDownFor >> fields list : " + fields );
	return fields;
    }

    /**
     * Builds, but does not store, a WorkOrderHistory row stamped with the current time in
     * milliseconds.
     */
    public Row createHistoryRow(Long id, Long userId, String updateType) throws Exception {
	String historyTable = "WorkOrderHistory";
	String colName = "WORKORDERID";
	Row historyRow = new Row(historyTable);
	historyRow.set(colName, id);
	historyRow.set("OPERATIONOWNERID", userId);
	historyRow.set("OPERATIONTIME", System.currentTimeMillis());
	historyRow.set("OPERATION", updateType);
	return historyRow;
    }

    /**
     * Builds, but does not store, one changed column linked to its history row by HISTORYID. The
     * previous and current values are kept as text.
     */
    public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) {
	String diffTable = "WorkOrderHistoryDiff";
	Row updatedRow = new Row(diffTable);
	updatedRow.set("HISTORYID", historyId);
	updatedRow.set("COLUMNNAME", columnName);
	updatedRow.set("PREV_VALUE", prevValue);
	updatedRow.set("CURRENT_VALUE", currentValue);
	return updatedRow;
    }



}
