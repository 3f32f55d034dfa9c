/*
 * Extends the list query for SDPDCTechRoleMapping: it runs the base changes first, then selects
 * the mapping's id, user ids and role flags. The left join to SDUser is followed by an inner join
 * from SDUser to PortalTechnicians. Because of that inner join, only mappings whose user has a
 * PortalTechnicians row are listed, so a mapping with no SDUser row is dropped as well.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;

public class DCRolesMappingHandler extends AdminEntityHandler {

    public DCRolesMappingHandler(Entity entity) {
        super(entity);
    }
    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query , APIRequest apiRequest) throws Exception{
        super.modifyListQuery(input, query, apiRequest);

        query.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "ID"));
        query.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "DCUSERID"));
        query.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "HASADMINROLE"));
        query.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "HASINVENTORYROLE"));
        query.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "HASREMOTEROLE"));
        query.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "ISDCUSER"));
        query.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "ISDISCREPANCY"));
        query.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "USERID"));

        Join sdUsersJoin = new Join("SDPDCTechRoleMapping", "SDUser", new String[] { "USERID" }, new String[] { "USERID" }, Join.LEFT_JOIN);
        query.addJoin(sdUsersJoin);
        
        Join portalTechnicianJoin = new Join("SDUser", "PortalTechnicians", new String[] {"USERID"}, new String[] {"USERID"}, Join.INNER_JOIN);
        query.addJoin(portalTechnicianJoin);

        return query;
    }
}
