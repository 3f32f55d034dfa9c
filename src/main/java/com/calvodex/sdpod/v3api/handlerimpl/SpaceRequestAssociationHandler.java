/*
 * Serves the links between spaces and requests. Direct reads of this association need both
 * ViewSpace and ViewRequests before the parent handler decides. The base query is extended with a
 * left join to WorkOrder on WORKORDERID. Only rows whose WorkOrder.ISPARENT is true are kept.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

import org.json.JSONArray;

public class SpaceRequestAssociationHandler extends DefaultEntityHandler {

	public SpaceRequestAssociationHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		List<?> roles = ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
		if(info != null && "space_request_association".equals(info.originalEntity.getName())){
			// Only GET on space_request_association itself is checked here. Missing either role
			// denies access, and all other cases go straight to the parent handler.
			if(info.originalEntityOperation.equals(EntityOperation.GET) && (!roles.contains("ViewSpace") || !roles.contains("ViewRequests"))){
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery sq = super.getSelectQueryWithoutSelectColumns();
		sq.addJoin(new Join("SpaceToWorkOrderMapping", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		// The ISPARENT condition is ANDed with any criteria the parent query already carries, or
		// becomes the only criteria when there are none.
		Criteria woDeleteCrit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),true,QueryConstants.EQUAL);
		if (sq.getCriteria() != null) {
			sq.setCriteria(sq.getCriteria().and(woDeleteCrit));
		} else {
			sq.setCriteria(woDeleteCrit);
		}
		return sq;
	}
}
