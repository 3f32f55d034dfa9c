/*
 * Serves API operations for user groups. Query criteria are cleaned of placeholder USERID tests,
 * and rules are resolved against the technician entity through its UserHandler. Before a group is
 * deleted, the group ID is passed to four utility calls, each naming a table, a mapping table and
 * an ID column. An "associated_users" filter becomes a criterion on the IDs of that user's groups.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;

public class UserGroupHandler extends CERuleHandler {

    public UserGroupHandler (Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getCriteriaQuery (Long queryId) throws Exception {
        Criteria toRet = super.getCriteriaQuery(queryId);
        // Placeholder leaves on USERID are removed from the inherited criteria; the result may be
        // null if nothing else remains.
        toRet = removeDummyCriteira(toRet, "USERID");
        return toRet;
    }

    @Override
    public Entity getRefferedEntity(EntityBeanObject beanObj)
    {
        if (beanObj == null) {
             // Only a null bean falls back to the parent's entity; any non-null bean resolves to
             // "technician".
             return super.getRefferedEntity(beanObj);
        }
        return Entity.getByName("technician");
    }

    public Criteria getRuleAsCriteira(Rule rule, EntityBeanObject beanObj) throws Exception
    {
        // The handler found for the referred entity must be a UserHandler, or this cast throws
        // ClassCastException.
        UserHandler deh = (UserHandler)EntityLocator.getEntityHandler(this.getRefferedEntity(beanObj));
        SelectQuery sq = deh.getSelectQueryWithoutSelectColumns();
        Criteria c = deh.getCriteria(rule, sq);	
        return c;
    }
    
    public Entity getInstanceEntity(){
        return Entity.getByName("user");
    }
    
    protected String[] getCriteraiFields() {
        return new String[]{"criteria"};
    }

    @Override
    public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Long groupID = apiRequest.inputData.getCurrentEntityID();
        // All four mapping updates run before super.handleDelete, so the group ID from the request
        // is used while the group still exists.
        UserGroupUtil.getInstance().updatehasUserGroup(groupID,"SolutionInfo","SolutionUGMapping","SOLUTIONID");
        UserGroupUtil.getInstance().updatehasUserGroup(groupID,"Announcement","AnnouncementUGMapping","ANNOUNCEID");
        // Request Temp User Grp Map
        UserGroupUtil.getInstance().updatehasUserGroup(groupID,"RequestTemplate_List","TemplateUGMapping","TEMPLATEID");
        // Same table as the previous call, but for the service template mapping and its
        // SERVICETEMPLATEID column.
        UserGroupUtil.getInstance().updatehasUserGroup(groupID,"RequestTemplate_List","ServiceUserGroupMapping","SERVICETEMPLATEID");
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    // Drops leaf criteria on dummyColumn compared against null (comparator 1) and rebuilds the AND/OR tree around them.
    public static Criteria removeDummyCriteira (Criteria crit, String dummyColumn) {
        if(crit != null) {
            Criteria lc = crit.getLeftCriteria();
            Criteria rc = crit.getRightCriteria();
            if (lc == null && rc == null) {
                // A leaf is dropped only when all three hold: the column name matches, the value
                // is null, and the comparator is 1.
                if(crit.getColumn().getColumnName().equals(dummyColumn) && crit.getValue() == null && crit.getComparator() == 1) {
                    return null;
                }
                return crit;
            }
            else {
                lc = removeDummyCriteira(lc, dummyColumn);
                rc = removeDummyCriteira(rc, dummyColumn);
                if (lc != null && rc != null) {
                   // The operator is matched against " AND " including the spaces; any other
                   // operator rebuilds the node with OR.
                   if(crit.getOperator().equals(" AND ")) {
                      return lc.and(rc);
                   }
                   else {
                      return lc.or(rc);
                   }
                }
                // One side removed yields the other, so (USERID-null AND X) becomes X; both
                // removed yields null.
                return lc != null ? lc : rc;
            }
        }
        return crit;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        Criteria criteria;
        if ("associated_users".equals(field.getName())&& val != null) {
            ArrayList<Long> matchingUserGroupIds;
            // An array value matches users by several IDs; any other value must parse as a long,
            // or NumberFormatException is thrown.
            if(val instanceof Object[]){
                matchingUserGroupIds = UserGroupUtil.getInstance().getUserGroupsForUser((Object[])val,false);
            }
            else{
                matchingUserGroupIds = UserGroupUtil.getInstance().getUserGroupsForUser(Long.valueOf(Long.parseLong(val.toString())),false);
            }
            // The caller's comparator is ignored here, and a fixed comparator of 8 is applied to
            // the list of group IDs.
            criteria = new Criteria(Column.getColumn("UserGroups", "ID"), matchingUserGroupIds.toArray(), 8);
        }
        else{
            criteria = super.getCriteriaForField(field, val, comparator);
        }
        return criteria;
    }
}
