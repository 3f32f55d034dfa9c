/*
 * Governs the links between spaces and assets. isAuthorized adds role checks for direct calls on
 * this association. The allowed-values criteria offer only assets that no space yet holds and that
 * sit in the parent space's site. On add or delete, each mapping row is written as a history entry
 * on the owning space through the space handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpaceAssetAssociationHandler extends DefaultEntityHandler {
	public SpaceAssetAssociationHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject ebo, APIRequest apiRequest)
			throws Exception {
		// Roles are fetched for every call, but they are only checked when the request was made on
		// space_asset_association itself. Otherwise the parent handler decides alone.
		List<?> roles = ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
		if (info != null && "space_asset_association".equals(info.originalEntity.getName())) {

			// Reading needs both ViewSpace and ViewInventoryWS; missing either one denies access.
			if (info.originalEntityOperation.equals(EntityOperation.GET) && (!roles.contains("ViewSpace") || !roles.contains("ViewInventoryWS"))) {
				return false;
			}
			// Adding needs CreateSpace or ModifySpace, and ModifyInventoryWS as well. For example,
			// ModifySpace with ModifyInventoryWS passes, but CreateSpace alone fails.
			if (info.originalEntityOperation.equals(EntityOperation.ADD) && ((!roles.contains("CreateSpace") && !roles.contains("ModifySpace")) ||
					!roles.contains("ModifyInventoryWS"))) {
				return false;
			}
			if (info.originalEntityOperation.equals(EntityOperation.DELETE) && ((!roles.contains("CreateSpace") && !roles.contains("ModifySpace")) ||
					!roles.contains("ModifyInventoryWS"))) {
				return false;
			}
		}
		// Passing the role checks above does not grant access by itself; the parent handler must
		// still authorize. Operations other than GET, ADD and DELETE reach this point without the
		// extra checks.
		return super.isAuthorized(info, definedRoles, ebo, apiRequest);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long id, Field referringField, Object referEntData,Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		cri = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, id, referringField, referEntData,currentValueInDB, joins,apiRequest);
		// Only the asset picker is narrowed; every other referring field keeps the parent's
		// criteria.
		if ("asset".equals(referringField.getName())) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("SpaceToAssetMapping"));
			sq.addSelectColumn(Column.getColumn("SpaceToAssetMapping", "RESOURCEID"));
			// The subquery is limited to the current helpdesk, so only assets mapped within it are
			// excluded.
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);
			DerivedColumn dc = new DerivedColumn("SpaceToAssetMapping", sq);
			// exclude assets already associated with a space
			Criteria associatedCrit = new Criteria(Column.getColumn("Resources", "RESOURCEID"), dc, QueryConstants.NOT_IN);
			// After this step cri is never null, so the and() below is always safe to call.
			cri = cri != null ? cri.and(associatedCrit) : associatedCrit;
			Long siteID = null;
			// The site comes from the location of the parent space in the navigation path, so this
			// path is only taken as a sub-request of a space.
			JSONObject locObj = SpaceUtil.getLocationObject(apiRequest.navigationInfo.getParentId().toString());
			if (!locObj.isNull("site")) {
				siteID = locObj.getJSONObject("site").getLong("id");
			}
			// Candidate assets must have ResourceLocation.SITEID equal to the parent space's site
			// id.
			Criteria siteRestrictionCrit = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteID, QueryConstants.EQUAL);
			cri = cri.and(siteRestrictionCrit);
		}
		return cri;
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Only add and delete are recorded. Each SpaceToAssetMapping row yields a separate space
		// history entry.
		if ((operation.equals("add") || operation.equals("delete"))
				&& childDO.containsTable("SpaceToAssetMapping")) {
			Iterator<?> rows = childDO.getRows("SpaceToAssetMapping");
			while (rows.hasNext()) {
				Row r = (Row) rows.next();
				Entity entity = Entity.getByName("space");
				SpaceHandler handler = (SpaceHandler) entity.getHandlerInstance();
				List<FieldDiff> diffValues = new LinkedList<FieldDiff>();
				// The diff runs from "" to the RESOURCEID string. The action key is
				// "space_asset_association_" followed by the operation.
				diffValues.add(new FieldDiff("asset", "", r.get("RESOURCEID") + ""));
				handler.addHistoryForChildEntity(operation, diffValues, info, desc,
						"space_asset_association_" + operation);
			}
		}
	}
}
