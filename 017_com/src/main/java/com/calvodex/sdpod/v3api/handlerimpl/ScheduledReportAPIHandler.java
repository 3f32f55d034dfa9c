/*
 * Lets scheduled report requests through only when they are flagged as coming from the web client,
 * and by default lists only the tasks owned by the current user.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduledReportAPIHandler extends DefaultEntityHandler {

    public ScheduledReportAPIHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The request must carry a Boolean under "fromWebClient"; the cast and unboxing fail if it
        // is missing or of another type.
        return (Boolean) apiRequest.getTransientValue("fromWebClient");
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {

        
        String filterBy = input.getFilterBy();
        Criteria crit = null;
        try{
                // Built first so that it stays in force when filter_by is absent, names another
                // filter, or fails to parse.
                crit = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ServiceDeskUtil.getInstance().getUserId(), 0);
            if (filterBy != null) {
                JSONObject filterByObj = new JSONObject(input.getFilterBy());
                String filterName = filterByObj.getString("name");
                // Only a user with the SDAdmin role who asks for the "all" filter gets null, which
                // means no owner restriction.
                if ("all".equals(filterName) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    crit = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

}
