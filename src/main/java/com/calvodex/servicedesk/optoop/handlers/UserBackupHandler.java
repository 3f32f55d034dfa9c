/*
 * Prepares each exported user JSON. It drops several fields and replaces a blank description with
 * a dash. For users with a login name, it sets a fixed placeholder password and attaches the
 * stored password record. That record is found by joining the password, account-password, account
 * and login tables on the login name, narrowed by domain name when the user has a domain. Any
 * exception while reading the record is printed, and the user is exported without
 * additional_password_info.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class UserBackupHandler extends ExportInstanceAPIHandler {
	
	private static final String CI_PEOPLE_FIELDS="ci_people_fields";
	private static final String CI_DEFAULT_FIELDS="ci_default_fields";
	private static final String IS_IN_AD="is_in_ad";
	private static final String LOGIN_NAME="login_name";
	private static final String PASSWORD="password";
	private static final String DUMMMY_PASSWORD="User@123";
	
	
	@Override
	protected Boolean preInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, JSONObject fetchedResultantJSON) throws Exception {
		// There is no entity-name check, so every entity this handler processes is changed.
		JSONObject userObject=fetchedResultantJSON;
		
		userObject.remove(CI_PEOPLE_FIELDS);
		userObject.remove(CI_DEFAULT_FIELDS);
		userObject.remove(IS_IN_AD);
		userObject.remove("is_ai_agent");
		// A missing, null or whitespace-only description becomes "-". For example, "  " is
		// replaced, while "x" is kept.
		if(!userObject.has("description")||userObject.isNull("description")||userObject.optString("description", "").trim().isBlank()) {
			userObject.put("description", "-");
		}
		
		if(userObject.has(LOGIN_NAME) && !userObject.isNull(LOGIN_NAME)) {
			// The placeholder is set whenever login_name is non-null, whether or not the lookup
			// below succeeds.
			userObject.put(PASSWORD, DUMMMY_PASSWORD);
			String loginName=fetchedResultantJSON.has("login_name")&&!fetchedResultantJSON.isNull("login_name")
					? fetchedResultantJSON.getString("login_name") : null;
					// domain must be an object with a name, because getJSONObject and getString
					// throw otherwise.
					String domainName=fetchedResultantJSON.has("domain") && !fetchedResultantJSON.isNull("domain") 
							? fetchedResultantJSON.getJSONObject("domain").getString("name") :null;
			if(loginName!=null) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPassword"));
		        query.addJoin(new Join("AaaPassword", "AaaAccPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("AaaAccPassword", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		        // The name filter, and the domain filter when present, are part of the join
		        // criteria for the login table, so they limit which accounts join.
		        Criteria criteria=new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), Column.getColumn("AaaLogin", "LOGIN_ID"), QueryConstants.EQUAL);
		        criteria=criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
		        if(domainName!=null) {
		        	criteria=criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
		        }
		        query.addJoin(new Join("AaaAccount", "AaaLogin",criteria , Join.INNER_JOIN));
		        query.addSelectColumn(Column.getColumn("AaaPassword", "*"));
		        try {
		        	String encodedPassword = null;
			        String algorithm=null;
			        String saltKey=null;
		            // Only the first matching row is used. Any exception while reading it lands in
		            // the catch below.
		            Row row = DataAccess.get(query).getFirstRow("AaaPassword");
		            encodedPassword = (String) row.getString("PASSWORD");
		            algorithm=(String) row.getString("ALGORITHM");
		            saltKey=(String) row.getString("SALT");
		            // The stored encoded password, its algorithm and its salt are kept together
		            // under additional_password_info.
		            fetchedResultantJSON.put("additional_password_info", new JSONObject()
		            		.put("encoded_password", encodedPassword)
		            		.put("algorithm", algorithm)
		            		.put("salt_key", saltKey)
		            );
		        }
		        catch (Exception e){
		            // The error is only printed, and export of this user continues.
		            e.printStackTrace();
		        }
			}
		}
		
		// The result is FALSE for every user.
		return Boolean.FALSE;
	}
}
