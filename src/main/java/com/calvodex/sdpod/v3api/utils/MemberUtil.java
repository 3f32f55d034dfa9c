/*
 * Builds query pieces and JSON shapes for listing the users who are members of a parent record,
 * and removes project template member rows. A caller listing members would use
 * addJoinsForMemberTable to left-join the member table through the user, login, contact,
 * department, site and domain tables under fixed aliases, then addSelectColumnsForMembers, which
 * reads those aliases. criteriaToExcludeExistingMembers builds a filter for candidate users who
 * are not yet members. modifyUserInfo and addSiteMetaInfo reshape the resulting JSON, and the only
 * shared state is the lazily created instance and field-name list.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MemberUtil {
    /**
     * Created on first call to getInstance and reused afterwards.
     */
    private static MemberUtil instance;
    private static List<String> userFieldsList;

    public static MemberUtil getInstance() {
        if(instance != null) return instance;
        return instance = new MemberUtil();
    }


    /**
     * Expects additionalInfo to contain the DOMAINID key and userObj to hold a jobtitle key,
     * because org.json's get throws when a key is absent.
     */
    public void modifyUserInfo(JSONObject userObj, Map additionalInfo) {
        JSONObject domainObj = null;
        if(additionalInfo.get("DOMAINID") != null){
            domainObj = new JSONObject();
            domainObj.put("id", additionalInfo.get("DOMAINID").toString());
            domainObj.put("name", additionalInfo.get("DOMAINNAME"));
        }
        // When there is no domain id, domainObj is still null, and org.json's put with a null
        // value removes the domain key instead of storing a null.
        userObj.put("domain",domainObj);
        if(userObj.get("jobtitle") == JSONObject.NULL){
            userObj.put("jobtitle","");
        }

    }

    //Excludes users that are already members of the given parent, using a NOT IN subquery on the member table.
    public Criteria criteriaToExcludeExistingMembers(Entity entity,Long parentId,String parentFieldName,String userFieldName) {
        // Column names come from the entity's field metadata, so the same code serves any member
        // entity that has a parent field and a user field.
        String parentColName = entity.getFieldByName(parentFieldName).getColumnName();
        String userColName = entity.getFieldByName(userFieldName).getColumnName();
        String memberTableName=entity.getIdentifierField().getTableName();
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable(memberTableName));
        subQuery.addSelectColumn(Column.getColumn(memberTableName, userColName));
        subQuery.setCriteria(new Criteria(Column.getColumn(memberTableName, parentColName), parentId, QueryConstants.EQUAL));
        // Wrapping the subquery as a derived column lets it sit on the right side of NOT IN; it
        // selects the user column of every member row whose parent column equals parentId.
        DerivedColumn dc = new DerivedColumn(userColName,subQuery);
        // The outer comparison uses the unaliased SDUser table, so the query this criteria is
        // added to must include a table under that plain name.
        return new Criteria(Column.getColumn("SDUser", "USERID"), dc, QueryConstants.NOT_IN);
    }

/**
 * Every table name here is an alias set up by addJoinsForMemberTable, except AaaLogin, which has
 * no entry in that alias map and is referred to by its plain name; the user# aliases group the
 * values under the user object of the result.
 */
public void addSelectColumnsForMembers(SelectQuery query) {
    query.addSelectColumn(Column.getColumn("user_SDUser", "EMPLOYEEID", "user#employee_id"));
    query.addSelectColumn(Column.getColumn("user_SDUser", "JOBTITLE", "user#jobtitle"));
    query.addSelectColumn(Column.getColumn("user_AaaUserContactInfo", "USER_ID", "user#aaauser_id"));
    query.addSelectColumn(Column.getColumn("user_AaaContactInfo", "LANDLINE", "user#phone"));
    query.addSelectColumn(Column.getColumn("user_AaaUser", "USER_ID", "user#id"));
    query.addSelectColumn(Column.getColumn("AaaLogin", "NAME", "user#login_name"));
    query.addSelectColumn(Column.getColumn("domain_DomainInfo", "DOMAINNAME"));
    query.addSelectColumn(Column.getColumn("domain_DomainInfo", "DOMAINID"));
}

    public void addJoinsForMemberTable(SelectQuery query, String memberTableName) {
        // The four arrays are read by index as one join each; for example, index 0 joins
        // memberTableName.USERID to SDUser, aliased user_SDUser, on USERID, and index 8 joins
        // SDUser to DomainInfo on DOMAIN_ID = DOMAINID.
        String[] baseTables = {memberTableName, memberTableName, "AaaUser", "AaaUser","AaaUserContactInfo", "SDUser", "UserDepartment", "DepartmentDefinition", "SDUser"};
        String[] referenceTables = {"SDUser", "AaaUser", "AaaLogin", "AaaUserContactInfo", "AaaContactInfo", "UserDepartment", "DepartmentDefinition", "SDOrganization", "DomainInfo"};
        String[] baseTableColumns = {"USERID", "USERID", "USER_ID", "USER_ID", "CONTACTINFO_ID", "USERID", "DEPTID", "SITEID", "DOMAIN_ID"};
        String[] referenceTableColumns = {"USERID", "USER_ID", "USER_ID","USER_ID", "CONTACTINFO_ID", "USERID", "DEPTID", "ORG_ID", "DOMAINID"};
        // Tables missing from this map, which are the member table itself and AaaLogin, get a null
        // alias from get.
        HashMap<String, String> tableAlias = new HashMap<>();
        tableAlias.put("SDUser", "user_SDUser");
        tableAlias.put("AaaUser", "user_AaaUser");
        tableAlias.put("AaaUserContactInfo", "user_AaaUserContactInfo");
        tableAlias.put("AaaContactInfo", "user_AaaContactInfo");
        tableAlias.put("UserDepartment", "user_UserDepartment");
        tableAlias.put("DepartmentDefinition", "department_DepartmentDefinition");
        tableAlias.put("SDOrganization", "site_SDOrganization");
        tableAlias.put("DomainInfo", "domain_DomainInfo");

        for (int i = 0; i < baseTables.length; i++) {
            Join j = new Join(Table.getTable(baseTables[i], tableAlias.get(baseTables[i])),
                    Table.getTable(referenceTables[i], tableAlias.get(referenceTables[i])), new String[]{baseTableColumns[i]}, new String[]{referenceTableColumns[i]}, Join.LEFT_JOIN);
            // A join is skipped when its referenced table is already in the query's table list, so
            // a query that already holds one of these tables does not get it joined a second time.
            if (!(query.getTableList().contains(j.getReferencedTable()))) {
                query.addJoin(j);

            }
        }
    }

    public void addSiteMetaInfo(JSONObject fields,String parentURL){
        Field siteField=Entity.getByName("department").getFieldByName("site");
        JSONObject siteMetaInfo=new JSONObject();
        siteMetaInfo.put("lookup_entity","site");
        siteMetaInfo.put("lookup_field","name");
        // For a parentURL of X, the href becomes X/members/department/site.
        siteMetaInfo.put("href",parentURL+"/members/department/site");
        siteMetaInfo.put("type", "lookup");
        siteMetaInfo.put("display_name",siteField.getDisplayValue());
        siteMetaInfo.put("partial_field",siteField.isPartialField());
        JSONObject site=new JSONObject().put("site",siteMetaInfo);
        // Requires the user, fields and department objects to already exist in fields, since
        // getJSONObject throws on a missing key; any existing fields object under department is
        // replaced by the one holding only site.
        JSONObject dept=fields.getJSONObject("user").getJSONObject("fields").getJSONObject("department");
        dept.put("fields",site);
    }

    public boolean isChildFieldForUser(String field) {
        // The list of seven names is built on the first call and reused afterwards; for example,
        // "phone" returns true and "name" returns false.
        if(userFieldsList==null){
            userFieldsList =  Arrays.asList("employee_id", "jobtitle","login_name","domain","phone","email_id","department");
        }
        if(userFieldsList.contains(field)){
            return true;
        }
        return false;
    }

    public void removeMembersFromProjectTemplate(String[] userId) throws Exception {
		 // The criteria filters only on USERID, so rows for these users are deleted from every
		 // project template.
		 Criteria crit = new Criteria(Column.getColumn("ProjectTemplateMembers", "USERID"),userId, QueryConstants.IN);        
		 ResourcesUtil.getInstance().delete(crit);
    }
	
    public void deleteRolesFromProjectTemplate(Object[] roleIds) throws Exception {
		 // Likewise, every ProjectTemplateMembers row holding any of these role ids is deleted,
		 // whatever template it belongs to.
		 Criteria crit = new Criteria(Column.getColumn("ProjectTemplateMembers", "PROJECTROLEID"),roleIds, QueryConstants.IN);        
		 ResourcesUtil.getInstance().delete(crit);
    }
}
