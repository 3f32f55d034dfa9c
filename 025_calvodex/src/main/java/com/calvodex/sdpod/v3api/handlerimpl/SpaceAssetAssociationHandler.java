/*
 * Handles the space-to-asset association entity. It requires extra roles for get, add and delete,
 * limits the assets offered for a space to mapped assets at the space's site, and writes each
 * added or removed association into the parent space's history through SpaceHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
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

public class SpaceAssetAssociationHandler extends DefaultEntityHandler
{
    public SpaceAssetAssociationHandler(final Entity entity) {
        super(entity);
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject ebo, APIRequest apiRequest) throws Exception {
        // The role checks apply only when space_asset_association is the original entity. Each
        // failing check returns false before the base authorization runs.
        List roles = ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
        if(info != null && "space_asset_association".equals(info.originalEntity.getName())) {
            if(info.originalEntityOperation.equals(EntityOperation.GET))
            {
                // Reading requires both ViewSpace and ViewInventoryWS.
                if(!roles.contains("ViewSpace") || !roles.contains("ViewInventoryWS")) {
                    return false;
                }
            }
            else if (info.originalEntityOperation.equals(EntityOperation.ADD))
            {
                // Adding requires CreateSpace or ModifySpace, plus ModifyInventoryWS. For example,
                // a user with ModifySpace and ModifyInventoryWS passes, while one with CreateSpace
                // alone does not.
                if((!roles.contains("CreateSpace") && !roles.contains("ModifySpace")) || !roles.contains("ModifyInventoryWS")) {
                    return false;
                }
            }
            else if (info.originalEntityOperation.equals(EntityOperation.DELETE))
            {
                // Deleting needs the same roles as adding.
                if((!roles.contains("CreateSpace") && !roles.contains("ModifySpace")) || !roles.contains("ModifyInventoryWS")) {
                    return false;
                }
            }
        }
        return super.isAuthorized(info, definedRoles, ebo, apiRequest);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long id, Field f, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        cri = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, id, f, referEntData, currentValueInDB, joins, apiRequest);
        // Only the asset field is narrowed. Other fields keep the base handler's criteria.
        if ("asset".equals(f.getName())) {
            // The subquery lists the RESOURCEID values in SpaceToAssetMapping, with the helpdesk
            // criteria from MDHSettings applied. Resources.RESOURCEID is then compared against
            // this subquery using comparison code 9.
            final SelectQuery sq = new SelectQueryImpl(Table.getTable("SpaceToAssetMapping"));
            sq.addSelectColumn(Column.getColumn("SpaceToAssetMapping", "RESOURCEID"));
            MDHSettings.getInstance().updateHelpdeskCriteria(sq);
            final DerivedColumn dc = new DerivedColumn("SpaceToAssetMapping", sq);
            final Criteria associatedCrit = new Criteria(Column.getColumn("Resources", "RESOURCEID"), dc, 9);
            if (cri != null) {
                cri = cri.and(associatedCrit);
            }
            else {
                cri = associatedCrit;
            }
            Long siteID = null;
            // The site comes from the location of the parent space, so navigation info must carry
            // the parent id. siteID stays null when that location has no site.
            final JSONObject locObj = SpaceUtil.getLocationObject(apiRequest.navigationInfo.getParentId().toString());
            if (!locObj.isNull("site")) {
                siteID = locObj.getJSONObject("site").getLong("id");
            }
            // The site restriction is ANDed onto the criteria built above, which is never null by
            // this point.
            final Criteria siteRestrictionCrit = new Criteria(Column.getColumn("Resources", "SITEID"), siteID, 0);
            cri = cri.and(siteRestrictionCrit);
        }
        return cri;
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // History is written only for add and delete, and only when the changed data holds
        // SpaceToAssetMapping rows. Other operations record nothing here.
        if ((operation.equals("add") || operation.equals("delete")) && childDO.containsTable("SpaceToAssetMapping")) {
            final Iterator<?> rows = childDO.getRows("SpaceToAssetMapping");
            while (rows.hasNext()) {
                // Each mapping row yields its own history entry on the space. The asset field goes
                // from empty to the mapped RESOURCEID, under the key space_asset_association_add
                // or space_asset_association_delete.
                final Row r = (Row) rows.next();
                final Entity entity = Entity.getByName("space");
                final SpaceHandler handler = (SpaceHandler)entity.getHandlerInstance();
                final List<FieldDiff> diffValues = new LinkedList<FieldDiff>();
                diffValues.add(new FieldDiff("asset", "", "" + r.get("RESOURCEID")));
                handler.addHistoryForChildEntity(operation, diffValues, info, desc, "space_asset_association_" + operation);
            }
        }
    }
}
