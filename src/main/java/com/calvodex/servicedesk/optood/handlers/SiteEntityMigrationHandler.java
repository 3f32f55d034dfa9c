/*
 * Checks sites before migration and cleans up site data as it is sent. getPreValidationResults
 * runs two database queries and appends one JSON problem record per matching row into a single
 * shared array. One query finds sites referenced as an associated site, and the other finds sites
 * whose name is over 100 characters. getTransformedEntityData edits the site JSON nested under
 * entityName in place, shortening or dropping door_no, web_url and email_id values that break
 * length or format rules. getODSDPSafeStrFields returns a fixed list of site text field names.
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
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteEntityMigrationHandler extends DefaultEntityMigrationHandler{

	/**
	 * Finds over-long site names. The inner join on ORG_ID = SITEID keeps only organizations that
	 * also have a SiteDefinition row. Each hit becomes a record with the id, the localized
	 * site-name label, the name as title and a localized max-length message filled with that label
	 * and "100".
	 */
	private void setLengthViolatingSiteName(JSONArray toReturnArray) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
		sql.addJoin(new Join("SDOrganization","SiteDefinition",new String[]{"ORG_ID"},new String[]{"SITEID"},Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
		sql.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
		// LENGTH is computed by the database and typed BIGINT so it is compared as a number: a
		// 101-character name matches, a 100-character name does not.
		Column name = Column.createFunction("LENGTH",new Object[]{Column.getColumn("SDOrganization","NAME")});
		name.setDataType("BIGINT");
		name.setColumnAlias("LENGTH");
		// site names longer than 100 characters
		Criteria lengthCriteria = new  Criteria(name	,100,QueryConstants.GREATER_THAN);
		sql.setCriteria(lengthCriteria);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// A null result or one without an SDOrganization table appends nothing.
		if(dObj!=null && dObj.containsTable("SDOrganization")){
			Iterator itr = dObj.getRows("SDOrganization");
			// Fetched once, outside the loop, and reused for both field_name and the message
			// arguments.
			Object siteNameI18n = SDResourceBundle.getI18nMsg("sdp.admin.orgrole.searchcriteria.sitename");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				JSONObject jObj = new JSONObject();
				jObj.put("entity_id", row.getLong("ORG_ID"));
				jObj.put("field_name",siteNameI18n);
				jObj.put("entity_title", row.get("NAME"));
				jObj.put("message", SDResourceBundle.getI18nMsg("sdp.app.common.maxlength.characters",new Object[]{siteNameI18n,"100"}));
				toReturnArray.put(jObj);
			}
		}
		
	}
	/**
	 * Reports sites that appear as ASSOCIATED_SITEID in SiteAssociation. The message is built from
	 * the site name and the localized org-admin title.
	 */
	private void setPartialDeletedSite(JSONArray toReturnArray) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
		sql.addJoin(new Join("SDOrganization","SiteAssociation",new String[]{"ORG_ID"},new String[]{"ASSOCIATED_SITEID"},Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
		sql.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj!=null && dObj.containsTable("SDOrganization")){
			String orgAdminI18Nvalue = SDResourceBundle.getI18nMsg("user.orgadmin.title");
			Iterator itr = dObj.getRows("SDOrganization");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				JSONObject jObj = new JSONObject();
				jObj.put("entity_id", row.getLong("ORG_ID"));
				jObj.put("entity_title", row.get("NAME"));
				jObj.put("field_name",SDResourceBundle.getI18nMsg("common.site"));
				jObj.put("message",SDResourceBundle.getI18nMsg("sdp.site.delete.errorlog.message",new Object[]{row.get("NAME"),orgAdminI18Nvalue}));
				toReturnArray.put(jObj);
			}
		}
	}
	/**
	 * Association records come first and length records second, so the same site id can appear
	 * twice if it fails both checks.
	 */
	public JSONArray getPreValidationResults() throws Exception {
		JSONArray toReturnArray = new JSONArray();
		setPartialDeletedSite(toReturnArray);
		setLengthViolatingSiteName(toReturnArray);
		return toReturnArray;
	}
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> toReturn = new ArrayList<String>();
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
	/**
	 * Does not call the base transformation, and returns the same entityData object it was given.
	 * entityData must hold a JSONObject under entityName, or the cast or lookup fails.
	 */
	public JSONObject getTransformedEntityData(JSONObject entityData)
			throws Exception {
		
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		// Explicit JSONObject.NULL values are skipped. For example, "123456789012" becomes
		// "1234567890".
		if(entityJSON.has("door_no") && entityJSON.get("door_no") != JSONObject.NULL){
			if(entityJSON.getString("door_no").length() > 10){
				entityJSON.put("door_no", entityJSON.getString("door_no").substring(0,  10));
			}
		}
			
		// The value is cut to 50 characters before the pattern test, so the pattern checks the
		// shortened value.
		if(entityJSON.has("web_url") && entityJSON.get("web_url") != JSONObject.NULL){
			if(entityJSON.getString("web_url").length() > 50){
				entityJSON.put("web_url",entityJSON.getString("web_url").substring(0, 50));
			}
			// Requires an http, https, ftp or ftps scheme followed by "://". A value without a
			// scheme fails and the key is removed rather than kept.
			String regex = "^(ht|f)tp(s?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\\\+=&%\\$#_@]*)?$";
			boolean matches = Pattern.matches(regex, entityJSON.getString("web_url"));
			if(!matches){
				entityJSON.remove("web_url");
			}
		}
		
		if(entityJSON.has("email_id") && entityJSON.get("email_id") != JSONObject.NULL){
			String email = entityJSON.getString("email_id");
			// Matched case-insensitively. The domain must end in a dot and 2–22 letters, with up
			// to two more two-letter parts. Either a failed match or a length over 100 removes the
			// field; it is never trimmed.
			String regex = "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(email);
			if(!matcher.matches() || (email.length() > 100)){
				entityJSON.remove("email_id");
			}
		}
		return entityData;
	}

}
