/*
 * Builds a JSON summary of the requests, problems and changes linked to the configuration items of
 * one relationship view. Each entry is sorted by whether it touches a chosen base CI or some other
 * CI of that view. execute reads viewId and an optional ciId, calls getRequestData, getProblemData
 * and getChangeData in turn, and hands their arrays to getData, which uses splitData to sort each
 * entry into baseCIData and otherCIData. Each getter runs one grouped SelectQuery and walks the
 * returned DataObject row by row. It emits objects with id, title, url, two association flags and
 * five labelled attributes. The getters take their labels from the bnd field, so execute sets bnd
 * before calling any of them.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessViewMoreInfoAction extends Action {

    /**
     * Resource bundle for the current request, assigned at the start of execute and read by all
     * three getters to label the attribute fields; it is instance state shared by every call on
     * this action object.
     */
    SDResourceBundle bnd;

    /**
     * Handles the request and writes JSON straight to the response. The method is synchronized
     * because it reassigns the shared bnd field on each call, so while one request builds its
     * labels another cannot swap in its own bundle. viewId is required; ciId is optional and names
     * the base CI used to split the results.
     */
    @Override
    public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Must come before the three getter calls below, because each of them calls bnd.getString
        // for every attribute label it emits.
        bnd = new SDResourceBundle(request);
        String viewIdStr = request.getParameter("viewId");
        String ciIdStr = request.getParameter("ciId");
        // The session's user id is passed to ServiceDeskUtil.getDateAsString in each getter to
        // format the timestamp attributes.
        Long userId = (Long) request.getSession().getAttribute("userID");

        // A missing or blank viewId skips all queries and returns an object holding only an ERROR
        // key. A non-numeric value passes this check, and Long.parseLong then throws
        // NumberFormatException out of execute.
        if (viewIdStr != null && !viewIdStr.trim().equals("")) {
            Long viewId = Long.parseLong(viewIdStr);
            Long ciId = null;
            // A missing or blank ciId leaves ciId null. ciId.equals(null) is false in the getters,
            // so no entry is then flagged associatedToBaseCI, and baseCIData comes back with three
            // empty arrays.
            if (ciIdStr != null && !ciIdStr.trim().equals("")) {
                ciId = Long.parseLong(ciIdStr);
            }

            JSONObject allData = new JSONObject();
            // Each getter returns a flat array whose entries carry both association flags; the
            // three arrays are stored under fixed keys that getData reads back by the same names.
            allData.put("requestData", getRequestData(viewId, ciId, userId));
            allData.put("problemData", getProblemData(viewId, ciId, userId));
            allData.put("changeData", getChangeData(viewId, ciId, userId));

            // The resulting shape is {baseCIData:{requestData,problemData,changeData},
            // otherCIData:{requestData,problemData,changeData}}, each leaf being an array of entry
            // objects.
            JSONObject data = getData(allData, ciId);

            response.setContentType("application/json");
            response.getWriter().write(data.toString());
        } else {
            JSONObject data = new JSONObject();
            data.put("ERROR", "Invalid or null viewId");
            response.setContentType("application/json");
            response.getWriter().write(data.toString());
        }
        // Returning null tells Struts not to forward anywhere, since the JSON body has already
        // been written to the response.
        return null;
    }

    /**
     * Regroups the three per-kind arrays by association instead of by kind. It calls splitData
     * once per kind, then picks the base and other halves out of each result. ciId is passed along
     * but splitData decides only from the flags already stored in each entry.
     */
    private JSONObject getData(JSONObject allData, Long ciId) throws Exception {
        JSONObject baseCIData = new JSONObject();
        JSONObject otherCIData = new JSONObject();

        // allData.getJSONArray throws JSONException if a key is absent, so the three keys here
        // must match those written in execute.
        JSONObject requestData = splitData(allData.getJSONArray("requestData"), ciId);
        JSONObject problemData = splitData(allData.getJSONArray("problemData"), ciId);
        JSONObject changeData = splitData(allData.getJSONArray("changeData"), ciId);

        baseCIData.put("requestData", requestData.get("baseCIData"));
        baseCIData.put("problemData", problemData.get("baseCIData"));
        baseCIData.put("changeData", changeData.get("baseCIData"));

        otherCIData.put("requestData", requestData.get("otherCIData"));
        otherCIData.put("problemData", problemData.get("otherCIData"));
        otherCIData.put("changeData", changeData.get("otherCIData"));

        JSONObject data = new JSONObject();
        data.put("baseCIData", baseCIData);
        data.put("otherCIData", otherCIData);
        return data;
    }

    // An entry can land in both lists when it is linked to the base CI and to another CI of the view.
    private JSONObject splitData (JSONArray array, Long ciId) throws Exception {
        JSONArray baseCIData = new JSONArray();
        JSONArray otherCIData = new JSONArray();

        // Reads both flags from each entry; getBoolean throws JSONException if a flag is missing,
        // which the three getters prevent by putting both flags on every object they emit. An
        // entry with neither flag set goes into neither list and so disappears from the output.
        for(int i = 0 ; i < array.length(); i++){
            Boolean associatedToBaseCI = array.getJSONObject(i).getBoolean("associatedToBaseCI");
            Boolean associatedToOtherCI = array.getJSONObject(i).getBoolean("associatedToOtherCI");
            if( associatedToBaseCI){
                baseCIData.put(array.getJSONObject(i));
            }
            if( associatedToOtherCI){
                otherCIData.put(array.getJSONObject(i));
            }
        }

        JSONObject data = new JSONObject();
        data.put("baseCIData", baseCIData);
        data.put("otherCIData", otherCIData);
        return data;
    }

    /**
     * Returns one JSON object per work order whose status name matches "Open" and which is tied to
     * the view, either through a CI linked in WorkOrderToCI or through the CI of its service.
     * associatedToBaseCI is set when any linked CI id equals baseCIId. associatedToOtherCI is set
     * when a different linked CI has a RelationshipViewData row for this view. Work orders in the
     * trash are left out.
     */
    public JSONArray getRequestData(Long viewId, Long baseCIId, Long userId) throws Exception {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));

        String[] workorderIdCol = { "WORKORDERID" };
        // All joins are left joins so a work order with no linked CI or no service still returns a
        // row; the view criteria further down then decide whether it is kept.
        Join wtociJoin = new Join("WorkOrder", "WorkOrderToCI", workorderIdCol, workorderIdCol, Join.LEFT_JOIN);
        sq.addJoin(wtociJoin);

        String[] ciIdCol = { "CIID" };
        // The first RelationshipViewData join is aliased RELATIONSHIPVIEWDATA1 and follows the CIs
        // linked to the work order; the second, below, follows the service's CI. Criteria and
        // lookups below use these alias names, not the table name.
        Join rvdJoin1 = new Join("WorkOrderToCI", "RelationshipViewData", ciIdCol, ciIdCol, "WorkOrderToCI",
                "RELATIONSHIPVIEWDATA1", Join.LEFT_JOIN);
        sq.addJoin(rvdJoin1);

        Join ciJoin = new Join("WorkOrderToCI", "CI", ciIdCol, ciIdCol, Join.LEFT_JOIN);
        sq.addJoin(ciJoin);

        String[] serviceIdCol = { "SERVICEID" };
        Join serviceJoin = new Join("WorkOrder", "ServiceDefinition", serviceIdCol, serviceIdCol, Join.LEFT_JOIN);
        sq.addJoin(serviceJoin);

        // Joins RelationshipViewData a second time under the alias RELATIONSHIPVIEWDATA2, keyed on
        // ServiceDefinition.CIID, so a work order qualifies through its service's CI even with no
        // direct CI link.
        Join rvdJoin2 = new Join("ServiceDefinition", "RelationshipViewData", ciIdCol, ciIdCol, "ServiceDefinition",
                "RELATIONSHIPVIEWDATA2", Join.LEFT_JOIN);
        sq.addJoin(rvdJoin2);

        String[] requesterIdCol = { "REQUESTERID" };
        String[] user_idCol = { "USER_ID" };
        Join userJoin = new Join("WorkOrder", "AaaUser", requesterIdCol, user_idCol, Join.LEFT_JOIN);
        sq.addJoin(userJoin);

        Join wstateJoin = new Join("WorkOrder", "WorkOrderStates", workorderIdCol, workorderIdCol, Join.LEFT_JOIN);
        sq.addJoin(wstateJoin);

        String[] statusIdCol = { "STATUSID" };
        Join statusJoin = new Join("WorkOrderStates", "StatusDefinition", statusIdCol, statusIdCol,
                Join.LEFT_JOIN);
        sq.addJoin(statusJoin);

        String[] priorityIdCol = { "PRIORITYID" };
        Join priorityJoin = new Join("WorkOrderStates", "PriorityDefinition", priorityIdCol, priorityIdCol,
                Join.LEFT_JOIN);
        sq.addJoin(priorityJoin);

        // A work order passes when either alias has a row for this viewId, and the resulting view
        // condition is then combined with the status-name condition on StatusDefinition.
        Criteria c = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, QueryConstants.EQUAL);
        c = c.or(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"), viewId, QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open", QueryConstants.LIKE,
                false));

        sq.setCriteria(c);

        // WORKORDERID is selected plainly because it is the GROUP BY column; every other column is
        // passed through addMaxAggregateFunction so that it may appear in a grouped query.
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrder", "TITLE")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrder", "CREATEDTIME")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrder", "DUEBYTIME")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrder", "REQUESTERID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrder", "SERVICEID")));

        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrderToCI", "WOTOCIID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrderToCI", "CIID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("WorkOrderToCI", "WORKORDERID")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("CI", "CIID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("CI", "CINAME")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "SERVICEID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "NAME")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "CIID")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "USER_ID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "FIRST_NAME")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("WorkOrderStates", "WORKORDERID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrderStates", "STATUSID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("WorkOrderStates", "PRIORITYID")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYNAME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "ID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "CIID")));

        // Grouping by WORKORDERID gives the main WorkOrder table one row per work order, even when
        // the joins to several CIs or view rows would otherwise repeat it.
        sq.addGroupByColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        
        DataObject wDO = DataAccessUtil.getInstance().get(sq);

        // Each WorkOrder row is one work order; the related rows for it are reached through wDO
        // using r as the reference.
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

            Boolean associatedToBaseCI = false;
            Boolean associatedToOtherCI = false;

            // Trashed work orders are skipped after their fields are read and before any JSON is
            // built for them, so they appear in neither list.
            if (WorkOrderUtil.getInstance().isTrashRequest(workorderId)) {
                continue;
            }

            JSONObject cis = new JSONObject();
            // A null WorkOrderToCI.CIID means the left join found no linked CI, so the loop over
            // linked rows is skipped entirely.
            if (wDO.getValue("WorkOrderToCI", "CIID", r) != null) {

                Iterator wciIt = wDO.getRows("WorkOrderToCI", r);
                while (wciIt.hasNext()) {
                    Row wtociRow = (Row) wciIt.next();
                    Long ciId = (Long) wtociRow.get("CIID");
                    Criteria ciIdCriteria = new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL);
                    // The CI row is looked up by CIID across the whole DataObject rather than
                    // through wtociRow, so one CI row serves every work order that links to it.
                    Row ciRow = wDO.getRow("CI", ciIdCriteria);
                    String ciName = (String) ciRow.get("CINAME");
                    // cis maps each CI id, as a string, to its name. A later put for the same id
                    // replaces the name, so if the service's CI below is also linked directly, the
                    // service name is the one kept.
                    cis.put(ciId.toString(), ciName);

                    Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId,
                            QueryConstants.EQUAL);
                    rvc = rvc.and(
                            new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"), ciId, QueryConstants.EQUAL));

                    // Example: baseCIId 10 and linked CIs 10 and 20, with 20 listed in the view.
                    // CI 10 sets associatedToBaseCI, and CI 20 fails the equality test here.
                    if (ciId.equals(baseCIId) && !associatedToBaseCI) {
                        associatedToBaseCI = true;
                    }
                    // In the same example, CI 20 differs from the base and a RELATIONSHIPVIEWDATA1
                    // row matches both viewId and CIID 20, so associatedToOtherCI becomes true.
                    // The entry then lands in both lists in splitData. Once the flag is set, the
                    // row lookup is skipped for later CIs.
                    if (!ciId.equals(baseCIId) && !associatedToOtherCI && wDO.getRow("RELATIONSHIPVIEWDATA1", rvc) != null) {
                        associatedToOtherCI = true;
                    }
                }
            }

            // The service branch repeats the CI checks using the service's own CIID and the
            // RELATIONSHIPVIEWDATA2 alias, so a work order linked only by service can still be
            // flagged for either list.
            if (wDO.getValue("ServiceDefinition", "SERVICEID", r) != null) {

                Row sdRow = wDO.getRow("ServiceDefinition", r);
                String ciName = (String) sdRow.get("NAME");
                Long ciId = (Long) sdRow.get("CIID");
                cis.put(ciId.toString(), ciName);

                Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"), viewId,
                        QueryConstants.EQUAL);
                rvc = rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "CIID"), ciId, QueryConstants.EQUAL));

                if (ciId.equals(baseCIId) && !associatedToBaseCI) {
                    associatedToBaseCI = true;
                }
                if (!ciId.equals(baseCIId) && !associatedToOtherCI && wDO.getRow("RELATIONSHIPVIEWDATA2", rvc) != null) {
                    associatedToOtherCI = true;
                }
            }

            // The requester's first name is looked up by REQUESTERID across the whole DataObject;
            // with no matching AaaUser row the value is null.
            String requesterName = (String) wDO.getValue("AaaUser", "FIRST_NAME", new Criteria(
                    Column.getColumn("AaaUser", "USER_ID"), requesterId, QueryConstants.EQUAL));

            // Priority hangs off WorkOrderStates rather than WorkOrder, so the states row for r is
            // fetched first and the PriorityDefinition values are read through it.
            Row wstatesRow = wDO.getRow("WorkOrderStates", r);

            String priority = (String) wDO.getValue("PriorityDefinition", "PRIORITYNAME", wstatesRow);
            String priorityColor = (String) wDO.getValue("PriorityDefinition", "PRIORITYCOLOR", wstatesRow);

            woObject.put("id", workorderId);
            woObject.put("title", title);
            // The url is relative and carries only the numeric id, for the client to open the work
            // order's detail view.
            woObject.put("url", "/WorkOrder.do?woMode=viewWO&woID=" + workorderId);
            woObject.put("associatedToBaseCI", associatedToBaseCI);
            woObject.put("associatedToOtherCI", associatedToOtherCI);

            JSONArray attrs = new JSONArray();

            // The five attributes share a layout across all three getters: fieldId 1 is the CI
            // map, 2 a person's name, 3 the priority with its color, and 4 and 5 two timestamps.
            // Only the labels and the source columns differ.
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
            // A stored DUEBYTIME of -1 is shown as "-" without calling the date formatter; any
            // other value is formatted for the session user.
            if (dueByTime.equals(new Long(-1))) {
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
     * Returns one JSON object per problem whose StatusDefinition.ISPENDING is true and which is
     * tied to the view. The tie runs either through an asset whose Resources row has a CIID listed
     * in RELATIONSHIPVIEWDATA1, or through a linked service whose CIID is listed in
     * RELATIONSHIPVIEWDATA2. The association flags are set with the same rules as in
     * getRequestData, but here several linked services are walked, and there is no trash check.
     */
    public JSONArray getProblemData(Long viewId, Long baseCIId, Long userId) throws Exception {

        JSONArray problemData = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Problem"));

        String[] problemIdCol = { "PROBLEMID" };
        Join problemToAssetJoin = new Join("Problem", "ProblemToAsset", problemIdCol, problemIdCol, Join.LEFT_JOIN);
        sq.addJoin(problemToAssetJoin);

        String[] resIdCol = { "RESOURCEID" };
        String[] assetIdCol = { "ASSETID" };
        // ProblemToAsset.ASSETID matches Resources.RESOURCEID, and the view join then uses the
        // resource's CIID, so an asset reaches the view only through the CI recorded on its
        // resource row.
        Join resourcesJoin = new Join("ProblemToAsset", "Resources", assetIdCol, resIdCol, Join.LEFT_JOIN);
        sq.addJoin(resourcesJoin);

        String[] ciIdCol = { "CIID" };
        Join viewDataJoin1 = new Join("Resources", "RelationshipViewData", ciIdCol, ciIdCol, "Resources",
                "RELATIONSHIPVIEWDATA1", Join.LEFT_JOIN);
        sq.addJoin(viewDataJoin1);

        Join problemToServiceJoin = new Join("Problem", "ProblemToService", problemIdCol, problemIdCol,
                Join.LEFT_JOIN);
        sq.addJoin(problemToServiceJoin);

        String[] serviceIdCol = { "SERVICEID" };
        Join serviceDefJoin = new Join("ProblemToService", "ServiceDefinition", serviceIdCol, serviceIdCol,
                Join.LEFT_JOIN);
        sq.addJoin(serviceDefJoin);

        Join viewDataJoin2 = new Join("ServiceDefinition", "RelationshipViewData", ciIdCol, ciIdCol,
                "ServiceDefinition", "RELATIONSHIPVIEWDATA2", Join.LEFT_JOIN);
        sq.addJoin(viewDataJoin2);

        String[] originatorIdCol = { "ORIGINATORID" };
        String[] user_IdCol = { "USER_ID" };
        // The originator join is aliased ORIGINATOR and the owner join OWNER, so the owner name is
        // read from the OWNER rows further down.
        Join originatorJoin = new Join("Problem", "AaaUser", originatorIdCol, user_IdCol, "Problem", "ORIGINATOR",
                Join.LEFT_JOIN);
        sq.addJoin(originatorJoin);
        String[] ownerIdCol = { "OWNERID" };
        Join problemOwnerJoin = new Join("Problem", "AaaUser", ownerIdCol, user_IdCol, "Problem", "OWNER", Join.LEFT_JOIN);
        sq.addJoin(problemOwnerJoin);

        String[] statusIdCol = { "STATUSID" };
        Join statusDefJoin = new Join("Problem", "StatusDefinition", statusIdCol, statusIdCol, Join.LEFT_JOIN);
        sq.addJoin(statusDefJoin);

        String[] priorityIdCol = { "PRIORITYID" };
        Join priorityJoin = new Join("Problem", "PriorityDefinition", priorityIdCol, priorityIdCol, Join.LEFT_JOIN);
        sq.addJoin(priorityJoin);

        // A problem needs at least one asset or service link, and one of the two view aliases must
        // match viewId. The ISPENDING condition is then added on top of both.
        Criteria c = new Criteria(Column.getColumn("ProblemToAsset", "ASSETID"), null, QueryConstants.NOT_EQUAL);
        c = c.or(new Criteria(Column.getColumn("ProblemToService", "SERVICEID"), null, QueryConstants.NOT_EQUAL));
        Criteria c2 = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, QueryConstants.EQUAL);
        c2 = c2.or(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"), viewId, QueryConstants.EQUAL));
        c = c.and(c2);
        c = c.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL));

        sq.setCriteria(c);

        sq.addSelectColumn(Column.getColumn("Problem", "PROBLEMID"));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Problem", "TITLE")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Problem", "OWNERID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Problem", "REPORTEDTIME")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Problem", "DUEBYTIME")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ProblemToAsset", "ASSETID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ProblemToAsset", "PROBLEMID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ProblemToService", "PROBLEMID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ProblemToService", "SERVICEID")));

        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "RESOURCEID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "RESOURCENAME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "CIID")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "SERVICEID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "NAME")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "CIID")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ORIGINATOR", "USER_ID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ORIGINATOR", "FIRST_NAME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("OWNER", "USER_ID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("OWNER", "FIRST_NAME")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYNAME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "ID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "CIID")));

        // Grouping by PROBLEMID gives one Problem row per problem; the non-grouped columns above
        // go through addMaxAggregateFunction for the same reason as in getRequestData.
        sq.addGroupByColumn(Column.getColumn("Problem", "PROBLEMID"));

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
            // A null ASSETID means the problem has no asset link, so the asset loop is skipped and
            // only services can add CIs and set flags.
            if (problemDO.getValue("ProblemToAsset", "ASSETID", r) != null) {

                Iterator paIt = problemDO.getRows("ProblemToAsset", r);
                while (paIt.hasNext()) {
                    Row problemToAssetRow = (Row) paIt.next();
                    String ciName = (String) problemDO.getValue("Resources", "RESOURCENAME", problemToAssetRow);
                    Long ciId = (Long) problemDO.getValue("Resources", "CIID", problemToAssetRow);
                    // Assets whose resource has no CIID are skipped, so they add no entry to cis
                    // and cannot set either flag.
                    if (ciId == null) {
                        continue;
                    }
                    cis.put(ciId.toString(), ciName);

                    Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId,
                            QueryConstants.EQUAL);
                    rvc = rvc.and(
                            new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"), ciId, QueryConstants.EQUAL));

                    if (ciId.equals(baseCIId) && !associatedToBaseCI) {
                        associatedToBaseCI = true;
                    }
                    if (!ciId.equals(baseCIId) && !associatedToOtherCI && problemDO.getRow("RELATIONSHIPVIEWDATA1", rvc) != null) {
                        associatedToOtherCI = true;
                    }
                }
            }

            // Unlike getRequestData, which reads a single service row, a problem may link several
            // services, and each linked ServiceDefinition row is walked.
            if (problemDO.getValue("ProblemToService", "SERVICEID", r) != null) {

                Iterator psIt = problemDO.getRows("ProblemToService", r);
                while (psIt.hasNext()) {
                    Row problemToServiceRow = (Row) psIt.next();
                    String ciName = (String) problemDO.getValue("ServiceDefinition", "NAME", problemToServiceRow);
                    Long ciId = (Long) problemDO.getValue("ServiceDefinition", "CIID", problemToServiceRow);
                    cis.put(ciId.toString(), ciName);

                    Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"), viewId,
                            QueryConstants.EQUAL);
                    rvc = rvc.and(
                            new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "CIID"), ciId, QueryConstants.EQUAL));

                    if (ciId.equals(baseCIId) && !associatedToBaseCI) {
                        associatedToBaseCI = true;
                    }
                    if (!ciId.equals(baseCIId) && !associatedToOtherCI && problemDO.getRow("RELATIONSHIPVIEWDATA2", rvc) != null) {
                        associatedToOtherCI = true;
                    }
                }
            }

            // The owner name comes from the OWNER alias matched on OWNERID; the ORIGINATOR alias
            // is joined and selected but not read here.
            String ownerName = (String) problemDO.getValue("OWNER", "FIRST_NAME", new Criteria(
                    Column.getColumn("OWNER", "USER_ID"), ownerId, QueryConstants.EQUAL));

            // Priority joins straight from Problem, so its values are read through r without an
            // intermediate row.
            String priority = (String) problemDO.getValue("PriorityDefinition", "PRIORITYNAME", r);
            String priorityColor = (String) problemDO.getValue("PriorityDefinition", "PRIORITYCOLOR", r);

            problemObject.put("id", problemId);
            problemObject.put("title", title);
            // The url points to the problem detail page by PROBLEMID.
            problemObject.put("url", "/ProblemDetails.cc?PROBLEMID=" + problemId);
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
            // Problems show REPORTEDTIME in fieldId 4 where requests show their creation time;
            // DUEBYTIME is formatted directly with no -1 special case.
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
     * Returns one JSON object per change tied to the view, either through a CI in ChangeToCI or
     * through a service in ChangeToService. Changes in the Completed or Canceled status of the
     * Close stage are left out. The flags follow the same base and other rules as the other
     * getters, and the change's technician fills the person attribute.
     */
    public JSONArray getChangeData(Long viewId, Long baseCIId, Long userId) throws Exception {

        JSONArray changeData = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));

        String[] changeIdCol = { "CHANGEID" };
        Join changeToCIJoin = new Join("ChangeDetails", "ChangeToCI", changeIdCol, changeIdCol, Join.LEFT_JOIN);
        sq.addJoin(changeToCIJoin);

        String[] ciIdCol = { "CIID" };
        Join ciJoin = new Join("ChangeToCI", "CI", ciIdCol, ciIdCol, Join.LEFT_JOIN);
        sq.addJoin(ciJoin);

        // Here RELATIONSHIPVIEWDATA1 joins from the CI table rather than from the link table, so a
        // ChangeToCI row with no matching CI row cannot match the view through this alias.
        Join viewDataJoin1 = new Join("CI", "RelationshipViewData", ciIdCol, ciIdCol, "CI", "RELATIONSHIPVIEWDATA1",
                Join.LEFT_JOIN);
        sq.addJoin(viewDataJoin1);

        Join changeToServiceJoin = new Join("ChangeDetails", "ChangeToService", changeIdCol, changeIdCol,
                Join.LEFT_JOIN);
        sq.addJoin(changeToServiceJoin);

        String[] serviceIdCol = { "SERVICEID" };
        Join serviceDefJoin = new Join("ChangeToService", "ServiceDefinition", serviceIdCol, serviceIdCol,
                Join.LEFT_JOIN);
        sq.addJoin(serviceDefJoin);

        Join viewDataJoin2 = new Join("ServiceDefinition", "RelationshipViewData", ciIdCol, ciIdCol,
                "ServiceDefinition", "RELATIONSHIPVIEWDATA2", Join.LEFT_JOIN);
        sq.addJoin(viewDataJoin2);

        String[] technicianIdCol = { "TECHNICIANID" };
        String[] user_idCol = { "USER_ID" };
        Join ownerJoin = new Join("ChangeDetails", "AaaUser", technicianIdCol, user_idCol, Join.LEFT_JOIN);
        sq.addJoin(ownerJoin);

        String[] typeId = { "CHANGETYPEID" };
        Join typeJoin = new Join("ChangeDetails", "ChangeTypeDefinition", typeId, typeId, Join.LEFT_JOIN);
        sq.addJoin(typeJoin);

        String[] statusIdCol = { "WFSTATUSID" };
        Join statusDefJoin = new Join("ChangeDetails", "Change_StatusDefinition", statusIdCol, statusIdCol,
                Join.LEFT_JOIN);
        sq.addJoin(statusDefJoin);

        String[] priorityIdCol = { "PRIORITYID" };
        Join urgencyDefJoin = new Join("ChangeDetails", "PriorityDefinition", priorityIdCol, priorityIdCol,
                Join.LEFT_JOIN);
        sq.addJoin(urgencyDefJoin);

        // A change needs a CI or service link row, and one of the two view aliases must match
        // viewId, before the status exclusions below are added.
        Criteria c = new Criteria(Column.getColumn("ChangeToCI", "CHANGEID"), null, QueryConstants.NOT_EQUAL);
        c = c.or(new Criteria(Column.getColumn("ChangeToService", "CHANGEID"), null, QueryConstants.NOT_EQUAL));
        Criteria c2 = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId, QueryConstants.EQUAL);
        c2 = c2.or(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"), viewId, QueryConstants.EQUAL));
        c = c.and(c2);

        // Both status ids are looked up at call time from the Close stage by name, so the excluded
        // statuses follow whatever ids those names map to in the current data.
        Long compID = ChangeAdminUtil.getInstance()
                .getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejectedID = ChangeAdminUtil.getInstance()
                .getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        // Each NOT_EQUAL is added with and, so a change is kept only when its WFSTATUSID differs
        // from both looked-up ids.
        c = c.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.NOT_EQUAL));
        c = c.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.NOT_EQUAL));

        sq.setCriteria(c);

        sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeDetails", "TITLE")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeDetails", "TECHNICIANID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ChangeTypeDefinition", "NAME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ChangeDetails", "SCHEDULEDSTARTTIME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeToCI", "CIID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeToCI", "CHANGEID")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("CI", "CIID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("CI", "CINAME")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ChangeToService", "CHANGEID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ChangeToService", "SERVICEID")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "SERVICEID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "NAME")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "CIID")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "USER_ID")));
        sq.addSelectColumn(
                ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "FIRST_NAME")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("Change_StatusDefinition", "WFSTATUSID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYNAME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR")));

        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "ID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance()
                .addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "CIID")));

        sq.addGroupByColumn(Column.getColumn("ChangeDetails", "CHANGEID"));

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
            // A null ChangeToCI.CIID means no CI is linked, so only the service branch below can
            // fill cis and set flags.
            if (changeDO.getValue("ChangeToCI", "CIID", r) != null) {

                Iterator caIt = changeDO.getRows("ChangeToCI", r);
                while (caIt.hasNext()) {
                    Row changeToCIRow = (Row) caIt.next();
                    String ciName = (String) changeDO.getValue("CI", "CINAME", changeToCIRow);
                    Long ciId = (Long) changeDO.getValue("CI", "CIID", changeToCIRow);
                    // CI name and id come from the CI row reached through changeToCIRow, so a name
                    // missing from CI yields a null value in cis for that id.
                    cis.put(ciId.toString(), ciName);

                    Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"), viewId,
                            QueryConstants.EQUAL);
                    rvc = rvc.and(
                            new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"), ciId, QueryConstants.EQUAL));

                    if (ciId.equals(baseCIId) && !associatedToBaseCI) {
                        associatedToBaseCI = true;
                    }
                    if (!ciId.equals(baseCIId) && !associatedToOtherCI && changeDO.getRow("RELATIONSHIPVIEWDATA1", rvc) != null) {
                        associatedToOtherCI = true;
                    }
                }
            }

            // As in getProblemData, a change may link several services, and each service's CIID is
            // checked against the base CI and against RELATIONSHIPVIEWDATA2 for this view.
            if (changeDO.getValue("ChangeToService", "SERVICEID", r) != null) {

                Iterator csIt = changeDO.getRows("ChangeToService", r);
                while (csIt.hasNext()) {
                    Row changeToServiceRow = (Row) csIt.next();
                    String ciName = (String) changeDO.getValue("ServiceDefinition", "NAME", changeToServiceRow);
                    Long ciId = (Long) changeDO.getValue("ServiceDefinition", "CIID", changeToServiceRow);
                    Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"), viewId,
                            QueryConstants.EQUAL);
                    rvc = rvc.and(
                            new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "CIID"), ciId, QueryConstants.EQUAL));

                    // Putting into cis after building rvc makes no difference, since rvc reads
                    // only viewId and ciId; a repeated CI id still replaces the earlier name.
                    cis.put(ciId.toString(), ciName);

                    if (ciId.equals(baseCIId) && !associatedToBaseCI) {
                        associatedToBaseCI = true;
                    }
                    if (!ciId.equals(baseCIId) && !associatedToOtherCI && changeDO.getRow("RELATIONSHIPVIEWDATA2", rvc) != null) {
                        associatedToOtherCI = true;
                    }
                }
            }

            // The technician name is found by matching TECHNICIANID to AaaUser.USER_ID anywhere in
            // the DataObject, giving null when the change has no technician row.
            String technicianName = (String) changeDO.getValue("AaaUser", "FIRST_NAME", new Criteria(
                    Column.getColumn("AaaUser", "USER_ID"), technicianId, QueryConstants.EQUAL));

            String priority = (String) changeDO.getValue("PriorityDefinition", "PRIORITYNAME", r);
            String priorityColor = (String) changeDO.getValue("PriorityDefinition", "PRIORITYCOLOR", r);

            changeObject.put("id", changeId);
            changeObject.put("title", title);
            // The url points to the change detail page by CHANGEID.
            changeObject.put("url", "/ChangeDetails.do?CHANGEID=" + changeId);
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
            // Changes report their scheduled start and end in fieldIds 4 and 5, both formatted for
            // the session user with "-" as the third argument.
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

        // The array holds changes in the order the DataObject returns ChangeDetails rows;
        // splitData keeps that order within each list.
        return changeData;
    }

}
