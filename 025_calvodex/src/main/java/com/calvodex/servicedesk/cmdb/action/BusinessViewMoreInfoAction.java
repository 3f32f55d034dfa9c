/*
 * Builds a JSON download that lists requests, problems, changes and releases linked to the
 * configuration items of one relationship view, sorted around a chosen base CI. execute reads
 * viewId and ciId from the request, applies the restricted-access check, and then calls the four
 * get*Data methods. Each of those methods runs one joined query, walks the primary rows and emits
 * objects that carry an id, a title, a url, two association flags and a five-entry attributes
 * array. getData and splitData then use the flags to place each object into a baseCIData group, an
 * otherCIData group, both, or neither. The bnd field is set at the start of execute and supplies
 * the localized labels that the four query methods read, so those methods depend on execute having
 * assigned it first.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from bnd, no state survives between calls; every query result and JSON tree is built fresh
 * inside the method that returns it.
 */
public class BusinessViewMoreInfoAction {

    /**
     * Per-request resource bundle, replaced on each execute call and read by all four get*Data
     * methods for their fieldName labels; calling one of them before any execute leaves it null,
     * so the first row processed would fail on bnd.getString.
     */
    SDResourceBundle bnd = null;

    /**
     * Writes the JSON body straight to the response and returns null instead of a forward, except
     * when the restricted-access check fails, in which case nothing is written and the AuthError
     * forward is returned.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Must be assigned before the get*Data calls below, because they build their field labels
        // from it.
        bnd = new SDResourceBundle(request);
        String viewIdStr = request.getParameter("viewId");
        String ciIdStr = request.getParameter("ciId");
        // The session user id is used only for date formatting inside the get*Data methods; the
        // access check below takes its user id from ServiceDeskUtil instead.
        Long userId = (Long) request.getSession().getAttribute("userID");
        Long viewId = null;
        // A missing or whitespace-only viewId falls through to the error response in the else
        // branch, because every query filters on the view id.
        if (viewIdStr != null && !viewIdStr.trim().equals("")) {
            // A non-numeric viewId makes parseLong throw NumberFormatException, which leaves
            // execute through its throws clause rather than producing the error JSON.
            viewId = Long.parseLong(viewIdStr);
            Long ciId = null;
            // ciId is optional. When it is absent, baseCIId stays null in every get*Data call, so
            // ciId.equals(null) is false for every CI and no item is flagged associatedToBaseCI.
            if (ciIdStr != null && !ciIdStr.trim().equals("")) {
                ciId = Long.parseLong(ciIdStr);
            }
            // Under restricted access, a request without a ciId is refused outright, and so is one
            // whose CI the current user may not see; without restricted access, ciId is not
            // checked here at all.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess() && (ciId == null || !CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId))) {
                return mapping.findForward("AuthError");
            }

            // Each of the four arrays holds one object per matching record, and each object
            // carries the associatedToBaseCI and associatedToOtherCI flags that getData splits on.
            JSONObject allData = new JSONObject();
            allData.put("requestData", getRequestData(viewId, ciId, userId));
            allData.put("problemData", getProblemData(viewId, ciId, userId));
            allData.put("changeData", getChangeData(viewId, ciId, userId));
            allData.put("releaseData", getReleaseData(viewId, ciId, userId));

            // Reshapes the output from type-first into group-first, so the written body has the
            // top-level keys baseCIData and otherCIData, each holding the four type arrays.
            JSONObject data = getData(allData, ciId);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            // The attachment disposition makes a browser save the body as
            // BusinessViewMoreInfo.json instead of displaying it.
            response.setHeader("Content-disposition", "attachment; filename=BusinessViewMoreInfo.json");
            response.getWriter().write(data.toString());
        } else {
            // The error body is a single ERROR key; unlike the success branch, no character
            // encoding is set.
            JSONObject data = new JSONObject();
            data.put("ERROR", "Invalid or null viewId");
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=InvalidViewID.json");
            response.getWriter().write(data.toString());
        }
        // Null tells the caller that the response has already been written and no forward should
        // be followed.
        return null;
    }

    /**
     * Splits each of the four arrays and regroups the halves by group. For example, a requestData
     * array of [A(base), B(other)] ends up as baseCIData.requestData=[A] and
     * otherCIData.requestData=[B]. allData must contain all four keys, otherwise getJSONArray
     * throws a JSONException.
     */
    private JSONObject getData(JSONObject allData, Long ciId) throws Exception {
        JSONObject baseCIData = new JSONObject();
        JSONObject otherCIData = new JSONObject();
        JSONObject requestData = splitData(allData.getJSONArray("requestData"), ciId);
        JSONObject problemData = splitData(allData.getJSONArray("problemData"), ciId);
        JSONObject changeData = splitData(allData.getJSONArray("changeData"), ciId);
        JSONObject releaseData = splitData(allData.getJSONArray("releaseData"), ciId);
        baseCIData.put("requestData", requestData.get("baseCIData"));
        baseCIData.put("problemData", problemData.get("baseCIData"));
        baseCIData.put("changeData", changeData.get("baseCIData"));
        baseCIData.put("releaseData", releaseData.get("baseCIData"));
        otherCIData.put("requestData", requestData.get("otherCIData"));
        otherCIData.put("problemData", problemData.get("otherCIData"));
        otherCIData.put("changeData", changeData.get("otherCIData"));
        otherCIData.put("releaseData", releaseData.get("otherCIData"));
        JSONObject data = new JSONObject();
        data.put("baseCIData", baseCIData);
        data.put("otherCIData", otherCIData);
        return data;
    }

    /**
     * Returns {baseCIData:[...], otherCIData:[...]}. For input flags (true,false), (true,true) and
     * (false,false), baseCIData receives the first two items, otherCIData receives only the
     * second, and the third item is dropped from the output. Order within each group follows the
     * input order.
     */
    private JSONObject splitData(JSONArray array, Long ciId) throws Exception {
        JSONArray baseCIData = new JSONArray();
        JSONArray otherCIData = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            // getBoolean throws a JSONException when a flag is missing; every object built by the
            // get*Data methods sets both flags, so this holds for input produced in this class.
            Boolean associatedToBaseCI = array.getJSONObject(i).getBoolean("associatedToBaseCI");
            Boolean associatedToOtherCI = array.getJSONObject(i).getBoolean("associatedToOtherCI");
            // The two checks are independent rather than if/else, so an item linked to both the
            // base CI and another view CI appears in both groups.
            if (associatedToBaseCI) {
                baseCIData.put(array.getJSONObject(i));
            }
            if (associatedToOtherCI) {
                otherCIData.put(array.getJSONObject(i));
            }
        }
        JSONObject data = new JSONObject();
        data.put("baseCIData", baseCIData);
        data.put("otherCIData", otherCIData);
        return data;
    }

    /**
     * Returns one object per WorkOrder row that matches the view and pending-status criteria and
     * passes the checkTrash test. The association flags come from that work order's linked CIs: a
     * CI equal to baseCIId sets the base flag, and any other linked CI that has a view row for
     * viewId sets the other flag.
     */
    public JSONArray getRequestData(Long viewId, Long baseCIId, Long userId) throws Exception {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] workorderIdCol = {"WORKORDERID"};
        // WorkOrderToCI links work orders to CIs; its CIID then drives the view-data join on the
        // next line.
        Join wtociJoin = new Join("WorkOrder", "WorkOrderToCI", workorderIdCol, workorderIdCol, 1);
        sq.addJoin(wtociJoin);
        String[] ciIdCol = {"CIID"};
        // RelationshipViewData is joined under the alias RELATIONSHIPVIEWDATA1, and every later
        // criterion, select column and row lookup for the view table must use that alias rather
        // than the table name.
        Join rvdJoin1 = new Join("WorkOrderToCI", "RelationshipViewData", ciIdCol, ciIdCol, "WorkOrderToCI", "RELATIONSHIPVIEWDATA1", 1);
        sq.addJoin(rvdJoin1);
        Join ciJoin = new Join("RelationshipViewData", "CI", ciIdCol, ciIdCol, "RELATIONSHIPVIEWDATA1", "CI", 1);
        sq.addJoin(ciJoin);
        String[] requesterIdCol = {"REQUESTERID"};
        String[] user_idCol = {"USER_ID"};
        // The requester's AaaUser row is joined so that the requester's first name can be read
        // from the same data object without a second query.
        Join userJoin = new Join("WorkOrder", "AaaUser", requesterIdCol, user_idCol, 1);
        sq.addJoin(userJoin);
        // Priority and status are reached through WorkOrderStates, not through WorkOrder, so the
        // per-row priority lookup further down goes through the states row.
        Join wstateJoin = new Join("WorkOrder", "WorkOrderStates", workorderIdCol, workorderIdCol, 1);
        sq.addJoin(wstateJoin);
        String[] statusIdCol = {"STATUSID"};
        Join statusJoin = new Join("WorkOrderStates", "StatusDefinition", statusIdCol, statusIdCol, 1);
        sq.addJoin(statusJoin);
        String[] priorityIdCol = {"PRIORITYID"};
        Join priorityJoin = new Join("WorkOrderStates", "PriorityDefinition", priorityIdCol, priorityIdCol, 1);
        sq.addJoin(priorityJoin);

        // Only work orders whose linked CIs have view data under this viewId, and whose status
        // definition has ISPENDING compared with true, are fetched.
        Criteria c = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, 0);
        c = c.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0));

        sq.setCriteria(c);
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));

        sq.addSelectColumn(Column.getColumn("WorkOrderToCI", "WOTOCIID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderToCI", "CIID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderToCI", "WORKORDERID"));

        sq.addSelectColumn(Column.getColumn("CI", "CIID"));
        sq.addSelectColumn(Column.getColumn("CI", "CINAME"));

        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "PRIORITYID"));

        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR"));

        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID"));
        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"));
        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"));

        // One fetch loads every joined table into a single DataObject; the loop below answers all
        // further lookups from this object without querying again.
        DataObject wDO = DataAccessUtil.getInstance().get(sq);
        // Iterates only the distinct WorkOrder rows; the joined rows for each work order are
        // reached through the relation methods of the DataObject.
        Iterator it = wDO.getRows("WorkOrder");
        JSONArray woData = new JSONArray();
        while (it.hasNext()) {
            JSONObject woObject = new JSONObject();
            Row r = (Row) it.next();
            Long workorderId = (Long) r.get("WORKORDERID");
            String title = (String) r.get("TITLE");
            Long createdTime = (Long) r.get("CREATEDTIME");
            Long dueByTime = (Long) r.get("DUEBYTIME");
            Long requesterId = (Long) r.get("REQUESTERID");
            // Both flags start false and can only change to true; the !flag guards inside the CI
            // loop stop repeated lookups once a flag is set.
            Boolean associatedToBaseCI = false;
            Boolean associatedToOtherCI = false;
            // Work orders for which checkTrash returns false are skipped with continue and never
            // reach the output array.
            if (!WorkOrderUtil.getInstance().checkTrash(workorderId)) {
                continue;
            }
            JSONObject cis = new JSONObject();
            // A null CIID means no WorkOrderToCI row is linked to this work order; in that case
            // cis stays empty and both flags remain false.
            if (wDO.getValue("WorkOrderToCI", "CIID", r) != null) {
                // Returns only the WorkOrderToCI rows related to this work order r, not every link
                // row in the result.
                Iterator wciIt = wDO.getRows("WorkOrderToCI", r);
                while (wciIt.hasNext()) {
                    Row wtociRow = (Row) wciIt.next();
                    Long ciId = (Long) wtociRow.get("CIID");
                    Criteria ciIdCriteria = new Criteria(Column.getColumn("CI", "CIID"), ciId, 0);
                    // Finds the CI row by id among the fetched CI rows; the name is then read
                    // straight from it.
                    Row ciRow = wDO.getRow("CI", ciIdCriteria);
                    String ciName = (String) ciRow.get("CINAME");
                    // cis maps the CI id, as a string, to its name, for example {"301":"Mail
                    // Server"}; a second link to the same CI simply overwrites the same key.
                    cis.put(ciId.toString(), ciName);
                    // The criterion matches a view-data row for this view and this specific CI,
                    // and it is used only in the other-CI test below.
                    Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, 0);
                    rvc = rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"), ciId, 0));
                    // The base flag depends only on id equality with baseCIId, not on whether the
                    // base CI has a row in the view data.
                    if (ciId.equals(baseCIId) && !associatedToBaseCI) {
                        associatedToBaseCI = true;
                    }
                    // A CI different from the base counts as an other CI only if the fetched view
                    // data has a row pairing it with viewId. For example, with base 10 and linked
                    // CIs 10 and 20, where 20 is in the view, both flags end up true.
                    if (!ciId.equals(baseCIId) && !associatedToOtherCI) {
                        if (wDO.getRow("RELATIONSHIPVIEWDATA1", rvc) != null) {
                            associatedToOtherCI = true;
                        }
                    }
                }
            }
            // The requester name is looked up by user id among the fetched AaaUser rows; it is
            // null when the requester has no joined row.
            String requesterName = (String) wDO.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), requesterId, 0));
            // Priority name and colour are read through the WorkOrderStates row of this work
            // order, because that is the table the priority join starts from.
            Row wstatesRow=wDO.getRow("WorkOrderStates", r);
            String priority = (String) wDO.getValue("PriorityDefinition", "PRIORITYNAME",wstatesRow);
            String priorityColor = (String) wDO.getValue("PriorityDefinition", "PRIORITYCOLOR",wstatesRow);
            woObject.put("id", workorderId);
            woObject.put("title", title);
            // Each type builds its own detail link pattern from its id.
            woObject.put("url", "/WorkOrder.do?woMode=viewWO&woID=" + workorderId);
            woObject.put("associatedToBaseCI", associatedToBaseCI);
            woObject.put("associatedToOtherCI", associatedToOtherCI);

            // The attributes array always has five entries with fieldIds 1 to 5 in order: CIs,
            // person, priority (with an extra color key), created time and due-by time. The other
            // three methods keep the same ids and CI/priority slots but change the person and time
            // fields.
            JSONArray attrs = new JSONArray();
            JSONObject field1 = new JSONObject();
            field1.put("fieldId", 1);
            field1.put("fieldName", bnd.getString("ae.cmdb.quicllicks.createnew.ci"));
            field1.put("fieldValue", cis);
            attrs.put(field1);
            JSONObject field2 = new JSONObject();
            field2.put("fieldId", 2);
            field2.put("fieldName", bnd.getString("common.newrequester"));
            field2.put("fieldValue", requesterName);
            attrs.put(field2);
            JSONObject field3 = new JSONObject();
            field3.put("fieldId", 3);
            field3.put("fieldName", bnd.getString("common.priority"));
            field3.put("fieldValue", priority);
            field3.put("color", priorityColor);
            attrs.put(field3);
            JSONObject field4 = new JSONObject();
            field4.put("fieldId", 4);
            field4.put("fieldName", bnd.getString("sdp.change.createdtime"));
            field4.put("fieldValue", ServiceDeskUtil.getDateAsString(userId, createdTime, "-"));
            attrs.put(field4);
            JSONObject field5 = new JSONObject();
            field5.put("fieldId", 5);
            field5.put("fieldName", bnd.getString("sdp.requests.common.duebytime"));
            String dueBy = "-";
            // A due-by time of -1 is shown as "-" without formatting, which is the same text
            // passed as the third argument to getDateAsString on the other branch.
            if(dueByTime.equals(new Long(-1))) {
            	field5.put("fieldValue", dueBy);
            } else {
            	field5.put("fieldValue", ServiceDeskUtil.getDateAsString(userId, dueByTime, "-"));
            }
            attrs.put(field5);
            woObject.put("attributes", attrs);
            woData.put(woObject);
        }
        return woData;
    }

    /**
     * Works like getRequestData, but for Problem rows. It does not apply a trash check, it reads
     * the owner's name for field 2, and it uses reported time and due-by time for fields 4 and 5,
     * with no special handling of -1.
     */
    public JSONArray getProblemData(Long viewId, Long baseCIId, Long userId) throws Exception {
        JSONArray problemData = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Problem"));

        String[] problemIdCol = {"PROBLEMID"};
        Join problemToCIOJoin = new Join("Problem", "ProblemToCI", problemIdCol, problemIdCol, 1);
        sq.addJoin(problemToCIOJoin);
        String[] ciColumn = {"CIID"};
        String[] probCICol = {"CIID"};
        Join ciJoin = new Join("ProblemToCI", "CI", probCICol, ciColumn, 1);
        sq.addJoin(ciJoin);
        String[] ciIdCol = {"CIID"};
        Join viewDataJoin1 = new Join("CI", "RelationshipViewData", ciIdCol, ciIdCol, "CI", "RELATIONSHIPVIEWDATA1", 1);
        sq.addJoin(viewDataJoin1);
        Join problemToServiceJoin = new Join("Problem", "ProblemToService", problemIdCol, problemIdCol, 1);
        sq.addJoin(problemToServiceJoin);
        String[] originatorIdCol = {"ORIGINATORID"};
        String[] user_IdCol = {"USER_ID"};
        // AaaUser is joined twice, under the aliases ORIGINATOR and OWNER, so the two user columns
        // can be told apart; lookups must use the alias names, as the owner-name line does.
        Join originatorJoin = new Join("Problem", "AaaUser", originatorIdCol, user_IdCol, "Problem", "ORIGINATOR", 1);
        sq.addJoin(originatorJoin);
        String[] ownerIdCol = {"OWNERID"};
        Join problemOwnerJoin = new Join("Problem", "AaaUser", ownerIdCol, user_IdCol, "Problem", "OWNER", 1);
        sq.addJoin(problemOwnerJoin);
        String[] statusIdCol = {"STATUSID"};
        Join statusDefJoin = new Join("Problem", "StatusDefinition", statusIdCol, statusIdCol, 1);
        sq.addJoin(statusDefJoin);
        String[] priorityIdCol = {"PRIORITYID"};
        Join priorityJoin = new Join("Problem", "PriorityDefinition", priorityIdCol, priorityIdCol, 1);
        sq.addJoin(priorityJoin);

        // The view criterion is combined by and with an or over the ProblemToCI CIID and
        // ProblemToService SERVICEID criteria compared against null, and then with the
        // pending-status criterion.
        Criteria c = new Criteria(Column.getColumn("ProblemToCI", "CIID"), null, 1);
        c = c.or(new Criteria(Column.getColumn("ProblemToService", "SERVICEID"), null, 1));
        Criteria c2 = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, 0);
        c = c.and(c2);
        c = c.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0));

        sq.setCriteria(c);
        sq.addSelectColumn(Column.getColumn("Problem", "PROBLEMID"));
        sq.addSelectColumn(Column.getColumn("Problem", "TITLE"));
        sq.addSelectColumn(Column.getColumn("Problem", "OWNERID"));
        sq.addSelectColumn(Column.getColumn("Problem", "REPORTEDTIME"));
        sq.addSelectColumn(Column.getColumn("Problem", "DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn("ProblemToCI", "CIID"));
        sq.addSelectColumn(Column.getColumn("ProblemToCI", "PROBLEMID"));
        sq.addSelectColumn(Column.getColumn("ProblemToService", "PROBLEMID"));
        sq.addSelectColumn(Column.getColumn("ProblemToService", "SERVICEID"));
        sq.addSelectColumn(Column.getColumn("CI", "CIID"));
        sq.addSelectColumn(Column.getColumn("CI", "CINAME"));
        sq.addSelectColumn(Column.getColumn("ORIGINATOR", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("ORIGINATOR", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("OWNER", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OWNER", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR"));
        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID"));
        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"));
        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"));

        DataObject problemDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = problemDO.getRows("Problem");
        while (it.hasNext()) {
            JSONObject problemObject = new JSONObject();
            Row r = (Row) it.next();
            Long problemId = (Long) r.get("PROBLEMID");
            String title = (String) r.get("TITLE");
            Long reportedTime = (Long) r.get("REPORTEDTIME");
            Long dueByTime = (Long) r.get("DUEBYTIME");
            Long ownerId = (Long) r.get("OWNERID");
            Boolean associatedToBaseCI = false;
            Boolean associatedToOtherCI = false;
            JSONObject cis = new JSONObject();
            // When no ProblemToCI row is linked, the CI loop is skipped and the problem keeps
            // empty cis and both flags false.
            if (problemDO.getValue("ProblemToCI", "CIID", r) != null) {
                Iterator paIt = problemDO.getRows("ProblemToCI", r);
                while (paIt.hasNext()) {
                    Row problemToAssetRow = (Row) paIt.next();
                    // The CI is found by matching the link row's CIID against the fetched CI rows,
                    // and both its name and its id are read through this criterion.
                    Criteria cri = new Criteria(Column.getColumn("CI", "CIID"), problemToAssetRow.get("CIID"), 0);
                    String ciName = (String) problemDO.getValue("CI", "CINAME", cri);
                    // The id is read back from the CI row rather than from the link row, so a link
                    // whose CI row is not in the fetched data would yield a null id here.
                    Long ciId = (Long) problemDO.getValue("CI", "CIID", cri);
                    cis.put(ciId.toString(), ciName);
                    Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, 0);
                    rvc = rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"), ciId, 0));
                    if (ciId.equals(baseCIId) && !associatedToBaseCI) {
                        associatedToBaseCI = true;
                    }
                    if (!ciId.equals(baseCIId) && !associatedToOtherCI) {
                        if (problemDO.getRow("RELATIONSHIPVIEWDATA1", rvc) != null) {
                            associatedToOtherCI = true;
                        }
                    }
                }
            }
            // The owner's first name comes from the OWNER alias, matched on the problem's OWNERID.
            String ownerName = (String) problemDO.getValue("OWNER", "FIRST_NAME", new Criteria(Column.getColumn("OWNER", "USER_ID"), ownerId, 0));
            // Priority is read from the PriorityDefinition row related directly to the Problem
            // row, since that join starts from Problem.
            String priority = (String) problemDO.getValue("PriorityDefinition", "PRIORITYNAME", r);
            String priorityColor = (String) problemDO.getValue("PriorityDefinition", "PRIORITYCOLOR", r);
            problemObject.put("id", problemId);
            problemObject.put("title", title);
            // The url uses the problems UI route with mode=detail and entity_id.
            problemObject.put("url", "/ui/problems?mode=detail&entity_id=" + problemId);
            problemObject.put("associatedToBaseCI", associatedToBaseCI);
            problemObject.put("associatedToOtherCI", associatedToOtherCI);

            JSONArray attrs = new JSONArray();
            JSONObject field1 = new JSONObject();
            field1.put("fieldId", 1);
            field1.put("fieldName", bnd.getString("ae.cmdb.quicllicks.createnew.ci"));
            field1.put("fieldValue", cis);
            attrs.put(field1);
            JSONObject field2 = new JSONObject();
            field2.put("fieldId", 2);
            field2.put("fieldName", bnd.getString("sdp.common.owner"));
            field2.put("fieldValue", ownerName);
            attrs.put(field2);
            JSONObject field3 = new JSONObject();
            field3.put("fieldId", 3);
            field3.put("fieldName", bnd.getString("common.priority"));
            field3.put("fieldValue", priority);
            field3.put("color", priorityColor);
            attrs.put(field3);
            JSONObject field4 = new JSONObject();
            field4.put("fieldId", 4);
            field4.put("fieldName", bnd.getString("ae.cmdb.businessview.reportedtime"));
            field4.put("fieldValue", ServiceDeskUtil.getDateAsString(userId, reportedTime, "-"));
            attrs.put(field4);
            JSONObject field5 = new JSONObject();
            field5.put("fieldId", 5);
            field5.put("fieldName", bnd.getString("sdp.requests.common.duebytime"));
            field5.put("fieldValue", ServiceDeskUtil.getDateAsString(userId, dueByTime, "-"));
            attrs.put(field5);
            problemObject.put("attributes", attrs);
            problemData.put(problemObject);
        }
        return problemData;
    }

    /**
     * Works like getProblemData, but for ChangeDetails rows. It excludes the completed and
     * canceled close-stage statuses instead of filtering on ISPENDING, and it shows the technician
     * and the scheduled start and end times.
     */
    public JSONArray getChangeData(Long viewId, Long baseCIId, Long userId) throws Exception {
        JSONArray changeData = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        String[] changeIdCol = {"CHANGEID"};
        Join ChangeToAssetJoin = new Join("ChangeDetails", "ChangeToCI", changeIdCol, changeIdCol, 1);
        sq.addJoin(ChangeToAssetJoin);
        String[] ciIdCol = {"CIID"};
        Join ciJoin = new Join("ChangeToCI", "CI", ciIdCol, ciIdCol, 1);
        sq.addJoin(ciJoin);
        Join viewDataJoin1 = new Join("CI", "RelationshipViewData", ciIdCol, ciIdCol, "CI", "RELATIONSHIPVIEWDATA1", 1);
        sq.addJoin(viewDataJoin1);
        Join changeToServiceJoin = new Join("ChangeDetails", "ChangeToService", changeIdCol, changeIdCol, 1);
        sq.addJoin(changeToServiceJoin);
        String[] technicianIdCol = {"TECHNICIANID"};
        String[] user_idCol = {"USER_ID"};
        Join ownerJoin = new Join("ChangeDetails", "AaaUser", technicianIdCol, user_idCol, 1);
        sq.addJoin(ownerJoin);
        String[] typeId = {"CHANGETYPEID"};
        Join typeJoin = new Join("ChangeDetails", "ChangeTypeDefinition", typeId, typeId, 1);
        sq.addJoin(typeJoin);
        String[] statusIdCol = {"WFSTATUSID"};
        // The status join uses WFSTATUSID, the same column that the status exclusions in the
        // criteria compare against.
        Join statusDefJoin = new Join("ChangeDetails", "Change_StatusDefinition", statusIdCol, statusIdCol, 1);
        sq.addJoin(statusDefJoin);
        String[] priorityIdCol = {"PRIORITYID"};
        Join urgencyDefJoin = new Join("ChangeDetails", "PriorityDefinition", priorityIdCol, priorityIdCol, 1);
        sq.addJoin(urgencyDefJoin);

        // The ChangeToCI or ChangeToService CHANGEID criteria compared against null are combined
        // by or, and the result must also satisfy the view criterion and both status criteria
        // added next.
        Criteria c = new Criteria(Column.getColumn("ChangeToCI", "CHANGEID"), null, 1);
        c = c.or(new Criteria(Column.getColumn("ChangeToService", "CHANGEID"), null, 1));
        Criteria c2 = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, 0);
        c = c.and(c2);
        // Both status ids are looked up by name within the Close stage each time the method runs;
        // they are passed as the comparison values of the WFSTATUSID criteria below.
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejectedID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        c = c.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1));
        c = c.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, 1));

        sq.setCriteria(c);
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
        sq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "NAME"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDSTARTTIME"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));

        sq.addSelectColumn(Column.getColumn("ChangeToCI", "ID"));
        sq.addSelectColumn(Column.getColumn("ChangeToCI", "CIID"));
        sq.addSelectColumn(Column.getColumn("ChangeToCI", "CHANGEID"));

        sq.addSelectColumn(Column.getColumn("CI", "CIID"));
        sq.addSelectColumn(Column.getColumn("CI", "CINAME"));

        sq.addSelectColumn(Column.getColumn("ChangeToService", "CHANGEID"));
        sq.addSelectColumn(Column.getColumn("ChangeToService", "SERVICEID"));

        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

        sq.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"));
        sq.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME"));

        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR"));

        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID"));
        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"));
        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"));

        DataObject changeDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = changeDO.getRows("ChangeDetails");
        while (it.hasNext()) {
            JSONObject changeObject = new JSONObject();
            Row r = (Row) it.next();
            Long changeId = (Long) r.get("CHANGEID");
            String title = (String) r.get("TITLE");
            Long startTime = (Long) r.get("SCHEDULEDSTARTTIME");
            Long endTime = (Long) r.get("SCHEDULEDENDTIME");
            Long technicianId = (Long) r.get("TECHNICIANID");
            Boolean associatedToBaseCI = false;
            Boolean associatedToOtherCI = false;
            JSONObject cis = new JSONObject();
            if (changeDO.getValue("ChangeToCI", "CIID", r) != null) {
                Iterator caIt = changeDO.getRows("ChangeToCI", r);
                while (caIt.hasNext()) {
                    // Each link row is mapped directly to its related CI row, and the typed
                    // getters read the name and id from that row.
                    Row ciRow = changeDO.getRow("CI", (Row) caIt.next());
                    String ciName = ciRow.getString("CINAME");
                    Long ciId = ciRow.getLong("CIID");
                    cis.put(ciId.toString(), ciName);
                    Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, 0);
                    rvc = rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"), ciId, 0));
                    // The flag rules match the request and problem loops: id equality with
                    // baseCIId for the base flag, and a view-data row for viewId for the other
                    // flag.
                    if (ciId.equals(baseCIId) && !associatedToBaseCI) {
                        associatedToBaseCI = true;
                    }
                    if (!ciId.equals(baseCIId) && !associatedToOtherCI) {
                        if (changeDO.getRow("RELATIONSHIPVIEWDATA1", rvc) != null) {
                            associatedToOtherCI = true;
                        }
                    }
                }
            }
            // The technician's first name is matched on TECHNICIANID among the fetched AaaUser
            // rows.
            String technicianName = (String) changeDO.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), technicianId, 0));
            String priority = (String) changeDO.getValue("PriorityDefinition", "PRIORITYNAME", r);
            String priorityColor = (String) changeDO.getValue("PriorityDefinition", "PRIORITYCOLOR", r);
            changeObject.put("id", changeId);
            changeObject.put("title", title);
            // The change link puts entity_id before mode, the reverse of the problem link's order.
            changeObject.put("url", "/ui/changes?entity_id=" + changeId + "&mode=detail");
            changeObject.put("associatedToBaseCI", associatedToBaseCI);
            changeObject.put("associatedToOtherCI", associatedToOtherCI);

            JSONArray attrs = new JSONArray();
            JSONObject field1 = new JSONObject();
            field1.put("fieldId", 1);
            field1.put("fieldName", bnd.getString("ae.cmdb.quicllicks.createnew.ci"));
            field1.put("fieldValue", cis);
            attrs.put(field1);
            JSONObject field2 = new JSONObject();
            field2.put("fieldId", 2);
            field2.put("fieldName", bnd.getString("common.technician"));
            field2.put("fieldValue", technicianName);
            attrs.put(field2);
            JSONObject field3 = new JSONObject();
            field3.put("fieldId", 3);
            field3.put("fieldName", bnd.getString("common.priority"));
            field3.put("fieldValue", priority);
            field3.put("color", priorityColor);
            attrs.put(field3);
            JSONObject field4 = new JSONObject();
            field4.put("fieldId", 4);
            field4.put("fieldName", bnd.getString("sdp.common.scheduledstarttime"));
            field4.put("fieldValue", ServiceDeskUtil.getDateAsString(userId, startTime, "-"));
            attrs.put(field4);
            JSONObject field5 = new JSONObject();
            field5.put("fieldId", 5);
            field5.put("fieldName", bnd.getString("sdp.change.scheduledendtime"));
            field5.put("fieldValue", ServiceDeskUtil.getDateAsString(userId, endTime, "-"));
            attrs.put(field5);
            changeObject.put("attributes", attrs);
            changeData.put(changeObject);

        }
        return changeData;
    }

    /**
     * Returns an empty array, with no query, when canAccessReleaseTab is false; splitData then
     * yields empty releaseData arrays in both groups. Otherwise it follows the change-data pattern
     * over ReleaseDetails, linked to CIs through CIToReleaseMapping.
     */
    public JSONArray getReleaseData(Long viewId, Long baseCIId, Long userId) throws Exception {
        JSONArray releaseData = new JSONArray();
        if(!ReleaseAuthUtil.getInstance().canAccessReleaseTab()) {
            return releaseData;//returns empty releaseData
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
        String[] releaseIdCol = {"RELEASEID"};
        Join releaseToCIJoin = new Join("ReleaseDetails", "CIToReleaseMapping", releaseIdCol, releaseIdCol, 1);
        sq.addJoin(releaseToCIJoin);
        String[] ciIdCol = {"CIID"};
        Join ciJoin = new Join("CIToReleaseMapping", "CI", ciIdCol, ciIdCol, 1);
        sq.addJoin(ciJoin);
        Join viewDataJoin1 = new Join("CI", "RelationshipViewData", ciIdCol, ciIdCol, "CI", "RELATIONSHIPVIEWDATA1", 1);
        sq.addJoin(viewDataJoin1);
        String[] technicianIdCol = {"TECHNICIANID"};
        String[] user_idCol = {"USER_ID"};
        Join ownerJoin = new Join("ReleaseDetails", "AaaUser", technicianIdCol, user_idCol, 1);
        sq.addJoin(ownerJoin);
        String[] releaseTypeCol = {"RELEASETYPEID"};
        String[] changeTypeCol = {"CHANGETYPEID"};
        // The release type is joined to ChangeTypeDefinition by matching RELEASETYPEID against
        // that table's CHANGETYPEID.
        Join typeJoin = new Join("ReleaseDetails", "ChangeTypeDefinition", releaseTypeCol, changeTypeCol, 1);
        sq.addJoin(typeJoin);
        String[] statusIdCol = {"STATUSID"};
        // Release status comes from ReleaseStageBasedStatus rather than StatusDefinition, and the
        // same STATUSID column is used by the status criterion below.
        Join statusDefJoin = new Join("ReleaseDetails", "ReleaseStageBasedStatus", statusIdCol, statusIdCol, 1);
        sq.addJoin(statusDefJoin);
        String[] priorityIdCol = {"PRIORITYID"};
        Join urgencyDefJoin = new Join("ReleaseDetails", "PriorityDefinition", priorityIdCol, priorityIdCol, 1);
        sq.addJoin(urgencyDefJoin);

        sq.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
        sq.addSelectColumn(Column.getColumn("ReleaseDetails", "TITLE"));
        sq.addSelectColumn(Column.getColumn("ReleaseDetails", "TECHNICIANID"));
        sq.addSelectColumn(Column.getColumn("ReleaseDetails", "SCHEDULEDSTARTTIME"));
        sq.addSelectColumn(Column.getColumn("ReleaseDetails", "SCHEDULEDENDTIME"));
        sq.addSelectColumn(Column.getColumn("ReleaseDetails", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("ReleaseDetails", "PRIORITYID"));
        sq.addSelectColumn(Column.getColumn("ReleaseDetails", "DELETEDTIME"));

        sq.addSelectColumn(Column.getColumn("CIToReleaseMapping", "CIID"));
        sq.addSelectColumn(Column.getColumn("CIToReleaseMapping", "RELEASEID"));

        sq.addSelectColumn(Column.getColumn("CI", "CIID"));
        sq.addSelectColumn(Column.getColumn("CI", "CINAME"));

        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

        sq.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "STATUSNAME"));

        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR"));

        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"));
        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"));
        sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID"));

        // Unlike the problem and change queries, this one has no service-link alternative, so only
        // releases reached through CIToReleaseMapping and view data for viewId can match.
        Criteria crit = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, 0);
        // The list of status ids is fetched for the Close stage's completed status types and
        // passed as an array to the STATUSID criterion; an empty list still produces an empty
        // array argument.
        ArrayList statusIDs = ReleaseUtil.getInstance().getReleaseStatusIds(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName(), ReleaseConstants.COMPLETED_STATUS_TYPES);
        crit = crit.and(new Criteria(Column.getColumn("ReleaseDetails", "STATUSID"), statusIDs.toArray(), 9));
        // The DELETEDTIME criterion compares the column against null.
        crit = crit.and(new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0));

        sq.setCriteria(crit);
        DataObject releaseDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = releaseDO.getRows("ReleaseDetails");
        while (it.hasNext()) {
            JSONObject releaseObject = new JSONObject();
            Row r = (Row) it.next();
            Long releaseId = (Long) r.get("RELEASEID");
            String title = (String) r.get("TITLE");
            Long startTime = (Long) r.get("SCHEDULEDSTARTTIME");
            Long endTime = (Long) r.get("SCHEDULEDENDTIME");
            Long technicianId = (Long) r.get("TECHNICIANID");
            Boolean associatedToBaseCI = false;
            Boolean associatedToOtherCI = false;
            JSONObject cis = new JSONObject();
            // With no CIToReleaseMapping row for this release, the CI loop is skipped, leaving
            // empty cis and both flags false.
            if (releaseDO.getValue("CIToReleaseMapping", "CIID", r) != null) {
                Iterator rcIt = releaseDO.getRows("CIToReleaseMapping", r);
                while (rcIt.hasNext()) {
                    Row releaseToCIRow = (Row) rcIt.next();
                    // CI name and id are both read from the CI row related to the mapping row; the
                    // base check is written before the other check, as in the other loops.
                    String ciName = (String) releaseDO.getValue("CI", "CINAME", releaseToCIRow);
                    Long ciId = ((Long) releaseDO.getValue("CI", "CIID", releaseToCIRow));
                    cis.put(ciId.toString(), ciName);
                    Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, 0);
                    rvc = rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"), ciId, 0));
                    if (!associatedToBaseCI && ciId.equals(baseCIId)) {
                        associatedToBaseCI = true;
                    }
                    if (!associatedToOtherCI && !(ciId.equals(baseCIId))) {
                        if (releaseDO.getRow("RELATIONSHIPVIEWDATA1", rvc) != null) {
                            associatedToOtherCI = true;
                        }
                    }
                }
            }
            // As in the change query, the name shown in field 2 is the first name of the AaaUser
            // row matched on TECHNICIANID.
            String technicianName = (String) releaseDO.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), technicianId, 0));
            String priority = (String) releaseDO.getValue("PriorityDefinition", "PRIORITYNAME", r);
            String priorityColor = (String) releaseDO.getValue("PriorityDefinition", "PRIORITYCOLOR", r);
            releaseObject.put("id", releaseId);
            releaseObject.put("title", title);
            releaseObject.put("url", "/ui/releases?entity_id=" + releaseId + "&mode=detail");
            releaseObject.put("associatedToBaseCI", associatedToBaseCI);
            releaseObject.put("associatedToOtherCI", associatedToOtherCI);

            JSONArray attrs = new JSONArray();
            JSONObject field1 = new JSONObject();
            field1.put("fieldId", 1);
            field1.put("fieldName", bnd.getString("ae.cmdb.quicllicks.createnew.ci"));
            field1.put("fieldValue", cis);
            attrs.put(field1);
            JSONObject field2 = new JSONObject();
            field2.put("fieldId", 2);
            field2.put("fieldName", bnd.getString("common.technician"));
            field2.put("fieldValue", technicianName);
            attrs.put(field2);
            JSONObject field3 = new JSONObject();
            field3.put("fieldId", 3);
            field3.put("fieldName", bnd.getString("common.priority"));
            field3.put("fieldValue", priority);
            field3.put("color", priorityColor);
            attrs.put(field3);
            JSONObject field4 = new JSONObject();
            field4.put("fieldId", 4);
            field4.put("fieldName", bnd.getString("sdp.common.scheduledstarttime"));
            // Scheduled start and end times are formatted for userId, with "-" as the third
            // argument, the same way the change fields are.
            field4.put("fieldValue", ServiceDeskUtil.getDateAsString(userId, startTime, "-"));
            attrs.put(field4);
            JSONObject field5 = new JSONObject();
            field5.put("fieldId", 5);
            field5.put("fieldName", bnd.getString("sdp.change.scheduledendtime"));
            field5.put("fieldValue", ServiceDeskUtil.getDateAsString(userId, endTime, "-"));
            attrs.put(field5);
            releaseObject.put("attributes", attrs);
            releaseData.put(releaseObject);

        }
        return releaseData;
    }
    

}
