/*
 * Reads a user's UserPersonalize rows as JSON, keyed by the stored personalize key, and caches the
 * result per user either for the current helpdesk or across all portals.
 * readAllUserPersonalization fills those two caches. getPersonalization(key, userId) looks in the
 * portal cache first, then in the all-portals cache, and queries the table only when a cache is
 * missing. The one-argument getPersonalization and the two value helpers find the current user
 * through ServiceDeskUtil and read one field from the stored object.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizationUtil {

    private static final Logger LOGGER = Logger.getLogger(PersonalizationUtil.class.getName());

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static PersonalizationUtil filterUtil = null;

    public static PersonalizationUtil getInstance(){
        if(filterUtil == null){
            filterUtil = new PersonalizationUtil();
        }
        return filterUtil;
    }

    /**
     * Builds one JSON object from every row created by userId and stores it in the matching cache,
     * so later getPersonalization calls can skip the database. The rows are limited to the current
     * helpdesk when isPortalSpecific is true, and are matched against a null helpdesk id
     * otherwise.
     */
    public JSONObject readAllUserPersonalization(String userId, boolean isPortalSpecific) throws Exception{

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserPersonalize"));
        sql.addSelectColumn(Column.getColumn("UserPersonalize", "*"));

        Criteria crit = new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), userId, 0);

        Criteria helpdeskIdCrit = null;
        if(isPortalSpecific){
            helpdeskIdCrit = new Criteria(new Column("UserPersonalize","HELPDESKID"), MDHThreadLocal.getHelpdesk(),0);
        } else {
            helpdeskIdCrit = new Criteria(new Column("UserPersonalize", "HELPDESKID"),null,0);
        }
        crit = crit.and(helpdeskIdCrit);

        sql.setCriteria(crit);
        DataObject dob = DataAccess.get(sql);
        JSONObject data = new JSONObject();
        Iterator itr = dob.getRows("UserPersonalize");
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            // Drops a trailing underscore-and-digits suffix, so a key stored as "listView_1502"
            // merges with "listView". If both exist, the row read last wins.
            String key = row.get("PERSONALIZEKEY").toString().replaceAll("_[0-9]+$","");
            // Each value is parsed as an object, then as an array, then kept as the raw string, so
            // malformed JSON never stops the loop.
            try {
                data.put(key, new JSONObject(row.get("PERSONALIZEDDATA").toString()));
            } catch (JSONException ex) {
                try {
                    data.put(key, new JSONArray(row.get("PERSONALIZEDDATA").toString()));
                } catch (JSONException ex1) {
                    data.put(key, row.get("PERSONALIZEDDATA").toString());
                }
            }
        }
        if(isPortalSpecific) {
            CacheUtil.addToLRUCache("USER_PERSONALIZE",userId, data, null);
        } else {
            CacheUtil.addToLRUCommonCache("USER_PERSONALIZE_ALL_PORTALS",userId, data, null);
        }
        return data;
    }

    public JSONObject getPersonalization(String key,Long userId){

        JSONObject data = null;

        try {

            JSONObject portalSpecific = (JSONObject) CacheUtil.getFromLRUCache("USER_PERSONALIZE", userId.toString());
            JSONObject allPortals = (JSONObject) CacheUtil.getFromLRUCommonCache("USER_PERSONALIZE_ALL_PORTALS", userId.toString());

            if(portalSpecific != null && portalSpecific.has(key)){
                // optJSONObject gives null when the cached value is an array or a string, so such
                // entries read as absent.
                return portalSpecific.optJSONObject(key);
            } else if(allPortals != null && allPortals.has(key)){
                return allPortals.optJSONObject(key);
            } else if(portalSpecific != null && allPortals != null){
                return null;
            } else {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserPersonalize"));
                sql.addSelectColumn(Column.getColumn("UserPersonalize", "*"));

                Criteria keyCrit = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, 0);
                // key now carries the user id suffix, so the error log below reports that suffixed
                // form.
                key = key + "_" + userId;

                Criteria keyUserIdCrit = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, 0);

                Criteria userCriteria = new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), userId, 0);

                // Matches the user's rows whose key is either the plain key or key_userId. The
                // result is not written back to either cache.
                sql.setCriteria(userCriteria.and(keyCrit.or(keyUserIdCrit)));

                DataObject dob = DataAccessUtil.getInstance().get(sql);
                if (!dob.isEmpty()) {
                    // Only the first matching row is read. Its data must parse as a JSON object,
                    // or the exception is logged and null is returned.
                    Row row = dob.getFirstRow("UserPersonalize");
                    data = new JSONObject(row.getString("PERSONALIZEDDATA"));
                }
            }
        } catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Error in reading user personalization of {0}", key);
            ex.printStackTrace();
        }

        return data;
    }

    public JSONObject getPersonalization(String key){

        JSONObject data = null;

        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            data = getPersonalization(key, userId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    public Object getPersonalizedValue(String key,String parameter){
        JSONObject personlizeData = getPersonalization(key);
        if(personlizeData != null){
            return personlizeData.opt(parameter);
        }
        return null;
    }

    public String getUserPersonalization(String key, String param){
        JSONObject data = getPersonalization(key);
        if(data != null && data.has(param) ){
            return data.optString(param);
        }
        return null;
    }
}
