/*
 * Routes report API operations to ReportAPIUtil and changes how report lists are filtered and
 * scoped. Listing accepts only the "Query_reports" filter name. Scoping applies the report
 * utility's criterion after the parent's rules.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.reports.utils.ReportAPIUtil;

import org.json.JSONObject;

public class ReportAPIHandler extends DefaultEntityHandler {

    public ReportAPIHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // Every operation is handled by ReportAPIUtil, so the parent's operation handling is never
        // reached.
        return ReportAPIUtil.getInstance().handleOperation(apiRequest);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria filterCriteria = null;
        JSONObject listInfoObj = input.getListInfo();
        // Without filter_by, or without a name inside it, filtering falls through to the parent's
        // criteria.
        if (listInfoObj.isNull("filter_by")) {
            //No filter_by
        } else {
            if (listInfoObj.getJSONObject("filter_by").isNull("name")) {
                //No filter_by name
            } else {
                JSONObject filterBy = listInfoObj.getJSONObject("filter_by");
                if (filterBy.get("name").toString().equals("Query_reports")) {
                    // "Query_reports" selects reports whose REPORTTYPE_ID is 2. Any other name is
                    // rejected with 4001 on filter_by.
                    filterCriteria = new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), Long.valueOf(2L), QueryConstants.EQUAL);
                } else {
                    throw new SDPAPIException(4001, "filter_by");
                }
            }
        }
        if (filterCriteria != null) {
            return filterCriteria;
        }
        return super.getFilterCriteria(sq, input, navigationInfo);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        if (!apiRequest.requestPolicy.skipAuthorization) {
            // Skipped when the request policy skips authorization.
            Criteria reportCriteria = ReportAPIUtil.getInstance().getReportScopingCriteria(apiRequest.userId);
            if (reportCriteria != null) {
                // setCriteria replaces the existing criteria rather than ANDing with them, so this
                // criterion overrides whatever the parent's scoping and earlier steps put on the
                // query.
                query.setCriteria(reportCriteria);
            }
        }
    }
}
