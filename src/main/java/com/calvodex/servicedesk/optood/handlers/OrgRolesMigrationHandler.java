/*
 * Migrates organization roles. getEntitySelectQuery leaves roles 1 and 2 out of the id listing.
 * getData reads one role by id with its role definition through a left join, builds a JSON with
 * id, description, associated entity and name, and passes it to getTransformedEntityData. That
 * method replaces the associated entity with an orgrole_category object. getData names roles 1 and
 * 2 itself, because they have no definition name to read.
 */
package com.calvodex.servicedesk.optood.handlers;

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
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OrgRolesMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(OrgRolesMigrationHandler.class.getName());

    public OrgRolesMigrationHandler(){
        logger.log(Level.INFO,"OrgRolesMigrationHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
        // A left join, so a role with no RoleDefinition row still comes back; the definition is
        // matched where ROLEID equals ORGROLEID.
        sql.addJoin(new Join("OrgRoles", "RoleDefinition", new String[]{"ORGROLEID"}, new String[]{"ROLEID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
        sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        JSONObject org_role = new JSONObject();
        // Only the first OrgRoles row is read; the criteria select a single ORGROLEID.
        Row orgRolesrow = dobj.getFirstRow("OrgRoles");
        Long orgroleid = orgRolesrow.getLong("ORGROLEID");
        org_role.put("associated_entity", orgRolesrow.get("ASSOCIATEDENTITY"));
        org_role.put("description", orgRolesrow.get("DESCRIPTION"));
        org_role.put("id", orgroleid);
        // Roles 1 and 2 are built-in and have no role definition name
        if (orgroleid == 1) {
            org_role.put("name", "DEPT HEAD");
        } else if (orgroleid == 2) {
            org_role.put("name", "REPORTING TO");
        } else {
            // Every other role takes its name from ROLENAME on the joined definition row.
            Row roleDefrow = dobj.getFirstRow("RoleDefinition");
            org_role.put("name", roleDefrow.get("ROLENAME"));
        }
        JSONObject entityJSON = new JSONObject();
        // The role is wrapped under the entity name key, which is the shape
        // getTransformedEntityData reads.
        entityJSON.put(entityName, org_role);
        return getTransformedEntityData(entityJSON);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject org_role = entityData.getJSONObject(entityName);
        JSONObject orgrole_category = new JSONObject();
        // "ORG" in any case, such as "org", becomes "ORGANIZATION"; any other value is copied as
        // it stands, so "DEPT" gives {"name":"DEPT"}.
        String asssociatedEntity = org_role.getString("associated_entity");
        if(asssociatedEntity.equalsIgnoreCase("ORG")){
            asssociatedEntity = "ORGANIZATION";
        }
        orgrole_category.put("name", asssociatedEntity);
        org_role.put("orgrole_category", orgrole_category);
        // The raw field is removed after being copied, so only the category object reaches the
        // target.
        org_role.remove("associated_entity");
        return entityData;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        list.add("name");
        list.add("description");
        return list;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // The listing leaves out ids 1 and 2, the same ids that getData names itself.
        sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "ORGROLEID"), new Long[]{1L, 2L}, QueryConstants.NOT_IN));
        return sql;
    }
}
