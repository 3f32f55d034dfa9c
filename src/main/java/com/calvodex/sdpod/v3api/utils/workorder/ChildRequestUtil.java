/*
 * Checks whether a set of requests may be merged, given their links in ChildRequestMapping, where
 * SOURCE_INSTANCE_ID is the parent and DESTINATION_INSTANCE_ID the child.
 * validateAssociationForMerge first queries the requests as children and, only if that passes,
 * runs a grouped query over them as parents. Both result transformers write a failure message into
 * a shared JSONObject, which the method then maps to an SDPAPIException.
 * getChildRequestAssociationSpecificFieldsToShow parses one global config value as a JSON array.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildRequestUtil {

    private static ChildRequestUtil childRequestUtil = null;

    /**
     * Lazily creates one shared instance on the first call and returns it afterwards.
     */
    public static ChildRequestUtil getInstance() throws Exception {
        if(childRequestUtil == null){
            childRequestUtil = new ChildRequestUtil();
        }
        return childRequestUtil;
    }

    /**
     * Reads the "DestinationFields" value under "RequestChildAssociation" from global config. Text
     * that is not a JSON array makes the JSONArray constructor throw.
     */
    public JSONArray getChildRequestAssociationSpecificFieldsToShow() throws Exception
    {
        String fieldsStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("DestinationFields", "RequestChildAssociation");
        JSONArray fields = new JSONArray(fieldsStr);
        return fields;
    }

    /**
     * Returns normally when the merge is allowed. Otherwise it throws SDPAPIException with code
     * 4001 and one of three message keys. woIDs holds the requests being merged and parentMergeId
     * the request they merge into.
     */
    public void validateAssociationForMerge(ArrayList woIDs, Long parentMergeId) throws QueryConstructionException, SQLException, SDPAPIException
    {
        // Shared with both anonymous transformers, which can only use effectively final locals.
        // Its "message" value picks the exception thrown at the end.
        final JSONObject result = new JSONObject();
        final String mixError="mix of requests with and without associations";
        final String diffParent="different parent";
        final String mergeChild="merging with child";

        //the selected requests must either all have no parent or all share the same parent
        SelectQuery childSql = new SelectQueryImpl(new Table("ChildRequestMapping", "ChildRequestMapping"));
        Column destinationCol = Column.getColumn("ChildRequestMapping","DESTINATION_INSTANCE_ID");
        childSql.addSelectColumn(destinationCol);
        Column sourceInstanceId = Column.getColumn("ChildRequestMapping","SOURCE_INSTANCE_ID");
        childSql.addSelectColumn(sourceInstanceId);
        // 8 is the IN comparator
        Criteria destCrit = new Criteria(destinationCol,woIDs.toArray(), QueryConstants.IN);
        childSql.setCriteria(destCrit);
        String childRequestSql = RelationalAPI.getInstance().getSelectSQL(childSql);
        boolean parentValidation = false;
        final JSONObject childValidationData=new JSONObject();
        // Holds every selected request found as a child; the first query fills it and the second
        // query reads it.
        final Set<Long> requestsWithParent=new HashSet<>();
        Boolean childValidation =(Boolean)  SDQueryExecutor.execQuery(childRequestSql, new SDQueryExecutor.SDDataSetTransformer<Boolean>() {
           public Boolean transform(DataSet ds) throws SQLException
            {
                // All child rows must name the same parent: the first row's source becomes
                // common_parent_id and any later different source fails. For example, rows (child
                // 5, parent 1) and (child 6, parent 2) fail with mixError.
                while(ds.next())
                {
                    Long destId=ds.getLong("DESTINATION_INSTANCE_ID");//its the child
                    long sourceId=ds.getLong("SOURCE_INSTANCE_ID");
                    requestsWithParent.add(destId);
                    if(!childValidationData.has("common_parent_id"))
                    {
                        childValidationData.put("common_parent_id",sourceId);
                    }
                    else
                    {
                        long commoParentId=childValidationData.getLong("common_parent_id");
                        if(commoParentId!=sourceId)
                        {
                            result.put("status","failure");
                            result.put("message",mixError);
                            return false;
                        }
                    }
                }
                return true;
            }
        });

        // The parent query runs only when the child rows agreed; otherwise parentValidation stays
        // false.
        if(childValidation) {
            SelectQuery parentSql = new SelectQueryImpl(new Table("ChildRequestMapping", "ChildRequestMapping"));
            Column sourceInstanceCol = Column.getColumn("ChildRequestMapping", "SOURCE_INSTANCE_ID");
            parentSql.addSelectColumn(sourceInstanceCol);
            // Grouping by SOURCE_INSTANCE_ID gives one row per selected request that is a parent.
            Column countCol = Column.getColumn("ChildRequestMapping", "INSTANCE_ID").count();
            countCol.setType(Types.BIGINT);
            countCol.setColumnAlias("child_count");
            parentSql.addSelectColumn(countCol);
            Criteria crit = new Criteria(sourceInstanceId, woIDs.toArray(), QueryConstants.IN);
            parentSql.setCriteria(crit);
            GroupByColumn grpByCol0 = new GroupByColumn(sourceInstanceId, false);
            List<GroupByColumn> grpByCols = new ArrayList<>();
            grpByCols.add(grpByCol0);
            GroupByClause groupByClause = new GroupByClause(grpByCols);
            parentSql.setGroupByClause(groupByClause);
            String parentReqSql = RelationalAPI.getInstance().getSelectSQL(parentSql);
            parentValidation = (Boolean) SDQueryExecutor.execQuery(parentReqSql, new SDQueryExecutor.SDDataSetTransformer<Boolean>() {
                public Boolean transform(DataSet ds) throws SQLException {
                    long sourceId = 0l;
                    int source_count = 0;
                    int parentIsSourceTally = 0;
                    while (ds.next()) {
                        // A second row means two selected requests are parents, which fails with
                        // diffParent.
                        source_count = source_count + 1;
                        if (source_count > 1) {
                            result.put("status", "failure");
                            result.put("message", diffParent);
                            return false;
                        }
                        sourceId = ds.getLong("SOURCE_INSTANCE_ID");
                    }
                    if (source_count > 0) {
                        // A selected parent with no selected child fails as a mix.
                        if (requestsWithParent.isEmpty()) {
                            result.put("status", "failure");
                            result.put("message", mixError);
                            return false;
                        }
                        // When a selected request is a parent, a null parentMergeId fails as
                        // merging with a child. The merge also fails this way when parentMergeId
                        // is not that parent and is itself one of the selected children.
                        if (parentMergeId == null || (sourceId != parentMergeId && requestsWithParent.contains(parentMergeId))) {
                            result.put("status", "failure");
                            result.put("message", mergeChild);
                            return false;
                        }
                        // When the selected parent is also the common parent of the children and
                        // the merge target, it is left out of the count below. For woIDs [1,5,6],
                        // with 5 and 6 children of 1 and parentMergeId 1, the tally is 1 and size
                        // 2 equals 3 - 1, so the merge passes.
                        if (childValidationData.has("common_parent_id") && childValidationData.getLong("common_parent_id") == sourceId && sourceId == parentMergeId) {
                            parentIsSourceTally = 1;
                        }
                    }
                    // Unless no request has a parent, every selected request must be a child. For
                    // woIDs [5,6,7] with only 5 and 6 as children, 2 differs from 3 and the check
                    // fails.
                    if (!requestsWithParent.isEmpty() && requestsWithParent.size() != woIDs.size() - parentIsSourceTally) {
                        result.put("status", "failure");
                        result.put("message", mixError);
                        return false;
                    }
                    return true;
                }
            });
        }
        // Turns the stored message into the matching exception, comparing without regard to case.
        if(!childValidation || !parentValidation) {
            if(mergeChild.equalsIgnoreCase(result.get("message").toString()))
            {
                throw new SDPAPIException("api.validation.request.childrequest.mergewithchild",4001);
            }
            else if(mixError.equalsIgnoreCase(result.get("message").toString())) {
                throw new SDPAPIException("api.validation.request.childrequest.mixofassociation",4001);
            }
            else if(diffParent.equalsIgnoreCase(result.get("message").toString()))
            {
                throw new SDPAPIException("api.validation.request.childrequest.differentparent",4001);
            }
        }

    }
}
