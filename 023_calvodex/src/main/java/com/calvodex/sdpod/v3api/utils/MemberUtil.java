/*
 * Helpers for listing and managing members, users linked to a parent record through a member
 * table. Queries over a member table get user, login, contact, department, site and domain joins
 * from addJoinsForMemberTable, and addSelectColumnsForMembers picks columns through the aliases
 * those joins define, so the two are used together. Other methods reshape user JSON, build a
 * criteria against a parent's current members, patch site lookup metadata into API field metadata,
 * and delete project template member rows.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MemberUtil 
{
	private static MemberUtil instance;
	/**
	 * Built on the first isChildFieldForUser call and kept for the life of the class.
	 */
	private static List<String> userFieldsList;

	public static MemberUtil getInstance() 
	{
		if (instance != null) 
		{
			return instance;
		}
		instance = new MemberUtil();
		return instance;
	}
	/**
	 * Sets "domain" to an object holding the id as a string and the name from additionalInfo when
	 * DOMAINID is present; otherwise domain is put as null, which org.json treats as removing the
	 * key. additionalInfo must not be null, and userObj must already have a jobtitle key because
	 * JSONObject.get throws JSONException for a missing one.
	 */
	public void modifyUserInfo(JSONObject userObj ,Map additionalInfo )
	{
		JSONObject domainObj = null;
		if(additionalInfo.get("DOMAINID")!=null)
		{
			domainObj =new JSONObject();
			domainObj.put("id",additionalInfo.get("DOMAINID").toString());
			domainObj.put("name",additionalInfo.get("DOMAINNAME"));
		}
		userObj.put("domain",domainObj);
		// A JSON null job title becomes an empty string, so the field always holds a string.
		if(userObj.get("jobtitle")==JSONObject.NULL)
		{
			userObj.put("jobtitle","");
		}
	}

	/**
	 * Builds a sub-query selecting the user column from the entity's member table, the table of
	 * its identifier field, for rows whose parent column matches parentId with operator 0, then
	 * compares SDUser.USERID with that sub-query using operator 9. Both field names are resolved
	 * to columns through the entity, so each must be a field of it.
	 */
	public Criteria criteriaToExcludeExistingMembers(Entity entity, Long parentId, String parentFieldName, String userFieldName)
	{
		String parentColName = entity.getFieldByName(parentFieldName).getColumnName();
		String userColName = entity.getFieldByName(userFieldName).getColumnName();
		String memberTableName = entity.getIdentifierField().getTableName();

		SelectQuery subQuery = new SelectQueryImpl(Table.getTable(memberTableName));
		subQuery.addSelectColumn(Column.getColumn(memberTableName, userColName));
		subQuery.setCriteria(new Criteria(Column.getColumn(memberTableName, parentColName), parentId, 0));

		DerivedColumn dc = new DerivedColumn(userColName, subQuery);
		return new Criteria(Column.getColumn("SDUser", "USERID"), dc, 9);
	}

	public void addSelectColumnsForMembers(SelectQuery query)
	{
		// The "user#..." aliases name each column by the user sub-field it fills; the tables are
		// addressed by the aliases addJoinsForMemberTable creates, so that method must have been
		// applied to the same query.
		query.addSelectColumn(Column.getColumn("user_SDUser","EMPLOYEEID","user#employee_id"));
		query.addSelectColumn(Column.getColumn("user_SDUser","JOBTITLE","user#jobtitle"));
		query.addSelectColumn(Column.getColumn("user_AaaUserContactInfo","USER_ID","user#aaauser_id"));
		query.addSelectColumn(Column.getColumn("user_AaaContactInfo","LANDLINE","user#phone"));
		query.addSelectColumn(Column.getColumn("user_AaaUser","USER_ID","user#id"));
		query.addSelectColumn(Column.getColumn("AaaLogin","NAME","user#login_name"));
		// The two domain columns take no alias and keep their column names.
		query.addSelectColumn(Column.getColumn("domain_DomainInfo","DOMAINNAME"));
		query.addSelectColumn(Column.getColumn("domain_DomainInfo","DOMAINID"));
	}

	/**
	 * Each join starts from the member table or from an alias added by an earlier join in this
	 * list, so the order must be kept when joins are added or moved. The member table needs a
	 * USERID column, matched to SDUser.USERID and AaaUser.USER_ID; every join uses join type 1.
	 */
	public void addJoinsForMemberTable(SelectQuery query, String memberTableName)
	{
		query.addJoin(new Join(Table.getTable(memberTableName),Table.getTable("SDUser", "user_SDUser"), new String[]{"USERID"},new String[]{"USERID"}, 1));
		query.addJoin(new Join(Table.getTable(memberTableName),Table.getTable("AaaUser", "user_AaaUser"), new String[]{"USERID"},new String[]{"USER_ID"}, 1));
		query.addJoin(new Join(Table.getTable("AaaUser", "user_AaaUser"),Table.getTable("AaaLogin"), new String[]{"USER_ID"},new String[]{"USER_ID"}, 1));
		query.addJoin(new Join(Table.getTable("AaaUser", "user_AaaUser"),Table.getTable("AaaUserContactInfo","user_AaaUserContactInfo"), new String[]{"USER_ID"},new String[]{"USER_ID"}, 1));
		query.addJoin(new Join(Table.getTable("AaaUserContactInfo", "user_AaaUserContactInfo"),Table.getTable("AaaContactInfo","user_AaaContactInfo"), new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"}, 1));
		query.addJoin(new Join(Table.getTable("SDUser", "user_SDUser"),Table.getTable("UserDepartment", "user_UserDepartment"), new String[]{"USERID"},new String[]{"USERID"}, 1));
		query.addJoin(new Join(Table.getTable("UserDepartment", "user_UserDepartment"),Table.getTable("DepartmentDefinition", "department_DepartmentDefinition"), new String[]{"DEPTID"},new String[]{"DEPTID"}, 1));
		// Site is reached through the user's department, joining DepartmentDefinition.SITEID to
		// SDOrganization.ORG_ID.
		query.addJoin(new Join(Table.getTable("DepartmentDefinition", "department_DepartmentDefinition"),Table.getTable("SDOrganization", "site_SDOrganization"), new String[]{"SITEID"},new String[]{"ORG_ID"}, 1));
		query.addJoin(new Join(Table.getTable("SDUser", "user_SDUser"),Table.getTable("DomainInfo", "domain_DomainInfo"), new String[]{"DOMAIN_ID"},new String[]{"DOMAINID"}, 1));
	}

	/**
	 * 
	 * @param fields v3 api metadata json
	 * @param parentURL URL to which the site lookup path is appended
	 */
	public void addSiteMetaInfo(JSONObject fields, String parentURL)
	{
		// Describes the department's site field as a lookup on site names, with its display name
		// translated through the i18n lookup and its partial flag copied from the department
		// entity's site field. For parentURL "p" the href becomes "p/members/department/site".
		Field siteField = Entity.getByName("department").getFieldByName("site");
		JSONObject siteMetaInfo = new JSONObject();
		siteMetaInfo.put("lookup_entity", "site");
		siteMetaInfo.put("lookup_field", "name");
		siteMetaInfo.put("href", parentURL + "/members/department/site");
		siteMetaInfo.put("type", "lookup");
		siteMetaInfo.put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(siteField.getDisplay_name()));
		siteMetaInfo.put("partial_field", siteField.isPartialField());

		JSONObject site = new JSONObject().put("site", siteMetaInfo);

		// The path user.fields.department must exist in fields, or getJSONObject throws
		// JSONException; any "fields" already under department is replaced by one holding only
		// site.
		JSONObject dept = fields.getJSONObject("user").getJSONObject("fields").getJSONObject("department");
		dept.put("fields", site);
	}

	/**
	 * Matches exactly and case-sensitively against the seven user sub-field names, so "Phone"
	 * returns false.
	 */
	public boolean isChildFieldForUser(String field){
		if(userFieldsList == null){
			userFieldsList = Arrays.asList("employee_id", "jobtitle", "login_name", "domain", "phone", "email_id", "department");
		}
		if(userFieldsList.contains(field)){
			return true;
		}
		return false;
	}

	/**
	 * Deletes ProjectTemplateMembers rows whose USERID matches the given ids with operator 8; the
	 * criteria has no template column, so the rows go from whichever template holds them.
	 */
	public void removeMembersFromProjectTemplate(String[] userId) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("ProjectTemplateMembers","USERID"),userId, 8);
		ResourcesUtil.getInstance().delete(crit);
	}
	/**
	 * Same deletion keyed on PROJECTROLEID, removing member rows whose role matches roleIds.
	 */
	public void deleteRolesFromProjectTemplate(Object[] roleIds) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("ProjectTemplateMembers","PROJECTROLEID"),roleIds, 8);
		ResourcesUtil.getInstance().delete(crit);
	}
}
