/*
 * Helpers for entity member lists. It builds a criteria that leaves out users already attached to
 * a parent, adds aliased user joins and user columns to select queries, and puts site lookup
 * metadata under the department field of the user metadata. It also tests field names against a
 * fixed list of user child fields and deletes project template member rows by user or by role.
 * addSelectColumnsForMembers reads the aliases user_SDUser that addJoinsForMemberTable creates, so
 * the joins must be in the query for those columns to resolve.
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
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MemberUtil {
	
	private Logger logger = Logger.getLogger(MemberUtil.class.getName());
	
	private static MemberUtil instance;
	
	/**
	 * The field names that isChildFieldForUser treats as child fields of a user.
	 */
	private static final List<String> USERFIELDSLIST = Arrays.asList("employee_id", "jobtitle", "phone", "email_id", "department");
	
	/**
	 * Creates the shared instance lazily on the first call and returns it afterwards.
	 */
	public static MemberUtil getInstance(){
		if(instance != null) {
			return instance;
		}else {
			instance = new MemberUtil();
			return instance;
		}
	}
	
	// Builds a criteria that leaves out users who are already members of the given parent
	public Criteria criteriaToExcludeExistingMembers(Entity entity,Long parentId,String parentFieldName, String userFieldName)
	{
		// Column and table names come from the entity's field metadata. The member table is the
		// table of the identifier field. The result means SDUser.USERID NOT IN (SELECT userCol
		// FROM memberTable WHERE parentCol = parentId). For parentId 5, that gives users not yet
		// in parent 5.
		String parentColName = entity.getFieldByName(parentFieldName).getColumnName();
		String userColName = entity.getFieldByName(userFieldName).getColumnName();
		String memberTableName = entity.getIdentifierField().getTableName();
		SelectQuery subQuery =  new SelectQueryImpl(Table.getTable(memberTableName));
		subQuery.addSelectColumn(Column.getColumn(memberTableName, userColName));
		subQuery.setCriteria(new Criteria(Column.getColumn(memberTableName,parentColName), parentId, QueryConstants.EQUAL));
		DerivedColumn dc = new DerivedColumn(userColName, subQuery);
		return new Criteria(Column.getColumn("SDUser","USERID"), dc, QueryConstants.NOT_IN);
	}
	
	/**
	 * Adds EMPLOYEEID and JOBTITLE from alias user_SDUser only when their API keys are allowed.
	 * The column aliases follow the pattern "user#<key>". Exceptions are logged and swallowed, so
	 * the query keeps any columns added before the failure.
	 */
	public void addSelectColumnsForMembers(SelectQuery query) {
		try {
			Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
			if(allowedKeys.contains("employee_id")) {
				query.addSelectColumn(Column.getColumn("user_SDUser", "EMPLOYEEID","user#employee_id"));
			}
			if(allowedKeys.contains("jobtitle")) {
				query.addSelectColumn(Column.getColumn("user_SDUser", "JOBTITLE", "user#jobtitle"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while trying to fetch allowed apikeys for User field", e);
		}
	}
	
	public void addJoinsForMemberTable(SelectQuery query, String memberTableName) {
		// The existing table is checked by alias so the same join is not added twice. LEFT joins
		// keep member rows that have no matching user.
		if(!query.getTableList().contains(Table.getTable("SDUser", "user_SDUser"))) {
			query.addJoin(new Join(memberTableName, "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, memberTableName, "user_SDUser", Join.LEFT_JOIN));
		}
		if(!query.getTableList().contains(Table.getTable("AaaUser", "user_AaaUser"))) {
			// AaaUser is matched on its USER_ID column, not USERID.
			query.addJoin(new Join(memberTableName, "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, memberTableName, "user_AaaUser", Join.LEFT_JOIN));
		}
	}
	
	/**
	 * Writes a site lookup descriptor to fields.user.fields.department.fields, which replaces any
	 * existing "fields" there. The href is parentURL + "/members/department/site". getJSONObject
	 * throws if any step of that path is missing.
	 */
	public void addSiteMetaInfo(JSONObject fields, String parentURL) {
		Field siteField = Entity.getByName("department").getFieldByName("site");
		JSONObject siteMetaInfo = new JSONObject();
		siteMetaInfo.put("lookup_entity", "site");
		siteMetaInfo.put("lookup_field", "name");
		siteMetaInfo.put("href", parentURL+"/members/department/site");
		siteMetaInfo.put("type", "lookup");
		siteMetaInfo.put("display_name", siteField.getDisplayValue());
		siteMetaInfo.put("partial_field", siteField.isPartialField());
		JSONObject site = new JSONObject().put("site", siteMetaInfo);
		JSONObject dept = fields.getJSONObject("user").getJSONObject("fields").getJSONObject("department");
		dept.put("fields", site);
	}
	
	public boolean isChildFieldForUser(String field) {
		if(USERFIELDSLIST.contains(field)) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes ProjectTemplateMembers rows for these users across every template, because the
	 * criteria has no template filter.
	 */
	public void removeMembersFromProjectTemplate(String[] userId)throws Exception{
		Criteria crit = new Criteria(Column.getColumn("ProjectTemplateMembers", "USERID"), userId, QueryConstants.IN);
		ResourcesUtil.getInstance().delete(crit);
	}
	/**
	 * Deletes member rows by PROJECTROLEID across all templates, in the same way as
	 * removeMembersFromProjectTemplate.
	 */
	public void deleteRolesFromProjectTemplate(Object[] roleIds)throws Exception{
		Criteria crit = new Criteria(Column.getColumn("ProjectTemplateMembers", "PROJECTROLEID"), roleIds, QueryConstants.IN);
		ResourcesUtil.getInstance().delete(crit);
	}
	
}
