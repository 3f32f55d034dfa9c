/*
 * Checks sites before migration and reshapes each site's JSON to fit the target's field rules.
 * getPreValidationResults gathers problems from two SDOrganization queries into one array,
 * partially deleted sites first and over-long names second, so a site can appear twice.
 * getTransformedEntityData edits the site object inside entityData in place. It flattens the
 * timezone, renames role_associations to orgroles after trimming each entry, truncates door_no and
 * web_url, and drops web_url or email_id values that fail their patterns.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteEntityMigrationHandler extends DefaultEntityMigrationHandler {
	
	/**
	 * Reports each SDOrganization row joined to SiteDefinition whose NAME length passes the check
	 * against 100. Each entry carries the localized field label and a max-length message built
	 * from that label and "100".
	 */
	private void setLengthViolatingSiteName(JSONArray toReturnArray) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
		sql.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] { "ORG_ID" }, new String[] { "SITEID" }, 2));
		sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		
        // LENGTH is built as an SQL function column with alias LENGTH and type BIGINT, so the
        // criteria can compare it with the number 100.
        Column name = Column.createFunction("LENGTH", new Object[] { Column.getColumn("SDOrganization", "NAME") });
        name.setDataType("BIGINT");
        name.setColumnAlias("LENGTH");
        
        Criteria lengthCriteria = new Criteria(name, 100, 5);
        sql.setCriteria(lengthCriteria);
        
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj!=null && dObj.containsTable("SDOrganization")) {
        	Iterator itr = dObj.getRows("SDOrganization");
        	Object siteNameI18n = SDResourceBundle.getI18nMsg("sdp.admin.orgrole.searchcriteria.sitename");
        	while(itr.hasNext()) {
        		Row row = (Row) itr.next();
        		JSONObject jObj = new JSONObject();
        		jObj.put("entity_id", row.getLong("ORG_ID"));
        		jObj.put("field_name", siteNameI18n);
        		jObj.put("entity_title", row.get("NAME"));
        		jObj.put("message", SDResourceBundle.getI18nMsg("sdp.app.common.maxlength.characters", new Object[] {siteNameI18n, "100"}));
        		toReturnArray.put(jObj); 		
        	}
        }
	}
	
	/**
	 * Reports every SDOrganization row that the join to SiteAssociation returns, with no further
	 * criteria. The message is filled with the site name and the localized org admin title.
	 */
	private void setPartialDeletedSite(JSONArray toReturnArray) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
        sql.addJoin(new Join("SDOrganization", "SiteAssociation", new String[] { "ORG_ID" }, new String[] { "ASSOCIATED_SITEID" }, 2));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj!=null && dObj.containsTable("SDOrganization")) {
			// Looked up once before the loop since it is the same for every row.
			String orgAdminI18Nvalue = SDResourceBundle.getI18nMsg("user.orgadmin.title");
			Iterator itr = dObj.getRows("SDOrganization");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject jObj = new JSONObject();
				jObj.put("entity_id", row.getLong("ORG_ID"));
				jObj.put("entity_title", row.get("NAME"));
				jObj.put("field_name", SDResourceBundle.getI18nMsg("common.site"));
				jObj.put("message", SDResourceBundle.getI18nMsg("sdp.site.delete.errorlog.message", new Object[]{row.get("NAME"),orgAdminI18Nvalue}));
				toReturnArray.put(jObj); 	
			}
		}
	}
	
	@Override
	public JSONArray getPreValidationResults() throws Exception {
		JSONArray toReturnArray = new JSONArray();
		setPartialDeletedSite(toReturnArray);
		setLengthViolatingSiteName(toReturnArray);
		return toReturnArray;
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> toReturn = new ArrayList<>();
		toReturn.add("name");
		toReturn.add("description");
		toReturn.add("door_no");
		toReturn.add("street");
		toReturn.add("landmark");
		toReturn.add("city");
		toReturn.add("postal_code");
		toReturn.add("state");
		toReturn.add("country");
		toReturn.add("landline");
		toReturn.add("fax");
		return toReturn;
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		JSONObject entityJSON = (JSONObject) entityData.get(this.entityName);
		// optJSONObject returns null when timezone is missing or not an object, so a plain string
		// timezone is left as it is.
		if (entityJSON.optJSONObject("timezone") != null) {
			entityJSON.put("timezone", entityJSON.getJSONObject("timezone").getString("timezone_code"));
		}

		// getJSONArray throws if role_associations is absent, and each entry must contain
		// org_role, which getJSONObject requires.
		JSONArray roleAssociation = entityJSON.getJSONArray("role_associations");
		for(int i=0; i< roleAssociation.length(); i++){
			JSONObject orgRoleJSON = roleAssociation.getJSONObject(i);
			orgRoleJSON.remove("site");
			orgRoleJSON.remove("id");
			orgRoleJSON.getJSONObject("org_role").remove("display_name");
		}
		// The trimmed array is moved under "orgroles" and the old key removed.
		entityJSON.put("orgroles", roleAssociation);
		entityJSON.remove("role_associations");

		// Check the length of doorno field(Max 10)
		if (entityJSON.has("door_no") && entityJSON.get("door_no") != JSONObject.NULL && entityJSON.getString("door_no").length() > 10) {
			entityJSON.put("door_no", entityJSON.getString("door_no").substring(0, 10));
		}

		// Check the length and format of the URL
		if (entityJSON.has("web_url") && entityJSON.get("web_url") != JSONObject.NULL) {
			// Truncation happens before the pattern check, so a URL cut at 50 characters is kept
			// if the cut value still matches.
			if (entityJSON.getString("web_url").length() > 50) {
				entityJSON.put("web_url", entityJSON.getString("web_url").substring(0, 50));
			}
			// The pattern requires an http, https, ftp or ftps scheme followed by "://"; a value
			// without one is removed, not repaired.
			String regex = "^(ht|f)tp(s?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\\\+=&%\\$#_@]*)?$";
			boolean matches = Pattern.matches(regex, entityJSON.getString("web_url"));
			if (!matches) {
				entityJSON.remove("web_url");
			}
		}

		if (entityJSON.has("email_id") && entityJSON.get("email_id") != JSONObject.NULL) {
			String email = entityJSON.getString("email_id");
			String regex = "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
			// Flag 2 is Pattern.CASE_INSENSITIVE. The address needs a word character first, an @,
			// and a final dotted part of 2 to 22 letters optionally followed by up to two 2-letter
			// parts. Addresses longer than 100 characters are removed even if they match.
			Pattern pattern = Pattern.compile(regex, 2);
			Matcher matcher = pattern.matcher(email);
			if (!matcher.matches() || email.length() > 100) {
				entityJSON.remove("email_id");
			}
		}
		// entityJSON is the object held inside entityData, so returning entityData carries all the
		// edits.
		return entityData;
	}
}
