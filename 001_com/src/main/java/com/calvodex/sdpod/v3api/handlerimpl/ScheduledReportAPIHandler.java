/*
 * Limits scheduled-report listings to reports owned by the calling user. When the request's
 * filter_by names "all" and the user holds the SDAdmin or ReportConfigAdmin role, no owner
 * criterion is applied.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONObject;

public class ScheduledReportAPIHandler extends DefaultEntityHandler {

    public ScheduledReportAPIHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo){

        String filterBy = input.getFilterBy();
        Criteria crit = null;
        try {
            // The owner criterion is built first, so every path except the admin "all" case
            // returns it, including a request that has no filter_by.
            crit = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ServiceDeskUtil.getInstance().getUserId(), 0);
            if(filterBy != null){
                JSONObject filterByObj = new JSONObject(input.getFilterBy());
                String filterName = filterByObj.getString("name");
                if("all".equals(filterName)){
                    // A non-admin asking for "all" still gets only their own reports rather than a
                    // wider list.
                    if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin"))){
                        return crit;
                    }
                    // A null criterion means this handler adds no owner restriction.
                    crit = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }
    /**
     * Always true, so sub-request error messages are turned on for this handler.
     */
    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }
}
