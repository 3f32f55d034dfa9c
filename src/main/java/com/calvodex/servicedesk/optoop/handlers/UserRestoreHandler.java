/*
 * Restores user records from a backup and then brings back each user's stored password and portal
 * access. Before a user is created, its password details are taken out of the backup JSON and kept
 * in the shared special-handling map under the source id. Anonymized flags are taken out in the
 * same way, and those users' ids are listed separately. After creation, the matching AaaPassword
 * row is found through the new user's login name and domain, and the saved hash, salt and
 * algorithm are written into it. Saved entries are dropped for failed adds and for users found by
 * search, and the whole set is cleared once the restore ends.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserRestoreHandler extends ImportInstanceAPIHandler {
	
	/**
	 * Keys into the special-handling map shared by the handler callbacks, not field names sent to
	 * the API.
	 */
	private static final String IS_USER_ANONYMIZED = "is_user_anonymized";
	private static final String USER_INACTIVE = "orgusers:inactiveuser";
	private static final String USER_PASSWORD_INFO = "user_password_info";
	
	/**
	 * The logger takes its name from ImportInstanceInitializer, so these messages are filed under
	 * that logger and not under this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(ImportInstanceInitializer.class.getName());
	
	/**
	 * This method has the following changes in this handler
	 * 
	 * 1) The password info is removed from the backup JSON and it is kept aside to be restored later.
	 * 
	 */
	@Override
	protected boolean preInvokeForEntityJSON(InstanceEntity instanceEntity, JSONObject backupEntityJSON) {
		
		if( backupEntityJSON.has("additional_password_info") ) {
			
			// Removing the key both captures the details and keeps them out of the payload used to
			// create the user. They are filed under the backup's own id, the source id, as a
			// string.
			JSONObject passwordInfo = (JSONObject) backupEntityJSON.remove("additional_password_info");
			Long sourceEntityId = backupEntityJSON.getLong("id");
			
			// The holder object is created on the first user that has password details. Later
			// users add their own keys to the same object.
			if( !this.getSpecialHandlingObject().containsKey(USER_PASSWORD_INFO) ) {
				this.getSpecialHandlingObject().put(USER_PASSWORD_INFO, new JSONObject().put(sourceEntityId.toString(), passwordInfo));
			}
			else {
				((JSONObject) this.getSpecialHandlingObject().get(USER_PASSWORD_INFO)).put(sourceEntityId.toString(), passwordInfo);
			}
			
		}
		
		return false;
	}
	
	/**
	 * This method has the following changes in this handler
	 * 
	 * 1) The status for the user who are anonymized will stored aside to be restored later.
	 * 
	 */
	@Override
	protected boolean modifyEntityJSONFieldValue(
														String fieldName,
														InstanceEntity instanceEntity,
														InstanceEntity parentInstanceEntity,
														JSONObject entityJSON,
														String apiURLPath) {
		
		if( parentInstanceEntity == null ) {	// To update this property normally in this case only for the parent entity, not for the parent's nested entity entity where it will have the same value. To avoide that the parent entidy criteria is taken
			
			// This runs only for the anonymized flag on a top-level user. The flag is stripped and
			// the source id is added to the inactive-user list, and only this case returns true.
			if( IS_USER_ANONYMIZED.equalsIgnoreCase(fieldName) && entityJSON.has(IS_USER_ANONYMIZED) ) {
				
				entityJSON.remove(IS_USER_ANONYMIZED);
				
				if( !this.getSpecialHandlingObject().containsKey(USER_INACTIVE) ) {
					List<Long> inactiveUserList = new ArrayList<>();
					inactiveUserList.add(entityJSON.getLong("id"));
					this.getSpecialHandlingObject().put(USER_INACTIVE, inactiveUserList);
				}
				else {
					((List<Long>) this.getSpecialHandlingObject().get(USER_INACTIVE)).add(entityJSON.getLong("id"));
				}
				
				return true;
			}
			
		}
		
		return false;
	}
	
	@Override
	protected void postInvokeForEntityJSON(InstanceEntity instanceEntity, Long sourceInstanceEntityId,  Long targetInstanceEntityId, String apiURL, JSONObject fetchedEntityJSON) {
		
		// Only users that had password details set aside are handled here. Removing the entry
		// means each saved password is applied at most once.
		if( this.getSpecialHandlingObject().containsKey(USER_PASSWORD_INFO) ) {
			
			if( ((JSONObject) this.getSpecialHandlingObject().get(USER_PASSWORD_INFO)).keySet().contains(sourceInstanceEntityId.toString()) ) {
			
				JSONObject passwordInfo = (JSONObject) ((JSONObject) this.getSpecialHandlingObject().get(USER_PASSWORD_INFO)).remove(sourceInstanceEntityId.toString());
				
				// The login is matched by name and domain. A user without a domain matches only a
				// login of that name without a domain.
				String loginName = ( fetchedEntityJSON.has("login_name") && !fetchedEntityJSON.isNull("login_name") ) ? fetchedEntityJSON.getString("login_name") : null;
				// The domain comes from the nested domain object's name. A missing or JSON-null
				// domain counts as having no domain.
				String domainName = ( fetchedEntityJSON.has("domain") && !fetchedEntityJSON.isNull("domain") ) ? fetchedEntityJSON.getJSONObject("domain").getString("name") : null;
				
				SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPassword"));
				query.addJoin(new Join("AaaPassword", "AaaAccPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
				query.addJoin(new Join("AaaAccPassword", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
				// The login name and domain filters are folded into the join condition from
				// AaaAccount to AaaLogin, so only accounts whose login matches reach the
				// AaaPassword row.
				Criteria criteria = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), Column.getColumn("AaaLogin", "LOGIN_ID"), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin","NAME"), loginName, QueryConstants.EQUAL));
				if( domainName != null ) {
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainName, QueryConstants.EQUAL));
				} else {
					// Without a domain, both the value "-" and a null DOMAINNAME are accepted.
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), "-", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), null, QueryConstants.EQUAL)));
				}
				query.addJoin(new Join("AaaAccount", "AaaLogin", criteria, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("AaaPassword", "PASSWORD_ID"));
				
				Long passwordID = null;
				
				try {
					DataObject dataObject = DataAccess.get(query);
					// Only the first matching row is updated, even if the join returns more than
					// one.
					Row row = dataObject.getFirstRow("AaaPassword");
					passwordID = (Long) row.getLong("PASSWORD_ID");
					
					UpdateQuery impl = new UpdateQueryImpl("AaaPassword");
					// The saved values are written as they are, with no hashing. The set-aside
					// JSON must have encoded_password, salt_key and algorithm, or getString throws
					// and the catch below logs it.
					impl.setUpdateColumn("PASSWORD", passwordInfo.getString("encoded_password"));
					impl.setUpdateColumn("SALT", passwordInfo.getString("salt_key"));
					impl.setUpdateColumn("ALGORITHM", passwordInfo.getString("algorithm"));
					Criteria criteria1 = new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), passwordID, QueryConstants.EQUAL);
					impl.setCriteria(criteria1);
					ResourcesUtil.getInstance().update(impl);
				}
				catch (Exception e) {
					LOGGER.log(Level.INFO, ":: Password updation failed for the user ID :: "+targetInstanceEntityId);
					e.printStackTrace();
				}
				
			}
			
		}
	
	}
	
	@Override
	protected void handleEntityAddFailed(InstanceEntity instanceEntity, Long sourceInstanceEntityId) throws Exception {
		
		// A user that could not be added never reaches the password step, so its saved details are
		// thrown away here.
		if( this.getSpecialHandlingObject().containsKey(USER_PASSWORD_INFO) ) {
			((JSONObject) this.getSpecialHandlingObject().get(USER_PASSWORD_INFO)).remove(sourceInstanceEntityId.toString());
		}
		
	}
	
	/**
	 * This method has the following changes in this handler
	 * 
	 * 1) If the user already present in the target db, remove the user info which are kept aside for updating the password
	 * 
	 */
	@Override
	protected void postEntitySearchOperation(InstanceEntity instanceEntity, Long oldEntityID, Long newEntityID) {
		
		// The entry is keyed by the old (source) id, the same key that preInvokeForEntityJSON used
		// to store it.
		if( this.getSpecialHandlingObject().containsKey(USER_PASSWORD_INFO) ) {
			((JSONObject) this.getSpecialHandlingObject().get(USER_PASSWORD_INFO)).remove(oldEntityID.toString());
		}
		
	}
	
	@Override
	protected void afterEntityRestore() {
		
		// Any password entries still left are thrown away. The AaaPassword cache is cleared
		// because rows were changed by direct update queries, and later reads should not see stale
		// cached data.
		this.getSpecialHandlingObject().remove(USER_PASSWORD_INFO);
		
		List<String> tableNames = new ArrayList<>();
		tableNames.add("AaaPassword");
		CacheManager.getCacheRepository().removeCachedData(tableNames);
		
	}
	
	/**
	 * Associates all users as requesters of the portal through the internal update API
	 */
	@Override
	protected void invokeUpdateAPIForEntity(String updateOperationaName) throws Exception {
		
		// Sets is_alluser_as_requester to true through the internal update API. The result is
		// logged for both success and failure, and no exception is thrown when the call fails.
		JSONObject associateJSON = new JSONObject("{\"associate_portal_requester\":{\"is_alluser_as_requester\":true}}");
		
		Entity entity = Entity.getByName("associate_portal_requester");
		InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, MDHThreadLocal.getHelpdesk(), associateJSON).buildAndInvoke();
		JSONObject resultantJSON = apiCallResult.getResultJSON();
		
		if( apiCallResult.isAPICallSuccessfull() ) {
			LOGGER.log(Level.INFO, " :: All user get imported to the user sucessfully :: "+resultantJSON);
		}
		else {
			LOGGER.log(Level.INFO, " !!! FAILURE in importing users to the portal :: "+resultantJSON);
		}
		
	}
	
}
