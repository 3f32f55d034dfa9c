/*
 * Validates and normalizes a request's sharing details (sites, groups, departments, users,
 * technicians, scope and comments) on input, and expands stored ids into descriptive JSON objects
 * on output. On input, handleInputValidation checks the comments and scope, then sends each entity
 * list through validateInput, which replaces every reference object with an id resolved by
 * validInputObject. That resolver tries the id first, then the email, then the name, and accepts
 * entities already present in the loaded share details before it checks whether they exist and are
 * active. On output, handleOutputConstruction maps id arrays back to objects through getJsonByID
 * and can add a "locked" flag from isAssociatedEntity. Both directions change the passed
 * JSONObject in place, and both use -1 for "all sites" and 0 for "not in any site".
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareAPIUtil {

    /**
     * Lazily created shared instance handed out by getInstance.
     */
    private static ShareAPIUtil shareUtil = null;
    private static Logger logger = Logger.getLogger(ShareAPIUtil.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    /**
     * SiteId that means "no site filter": groups are listed across all sites, getEntityMap returns
     * null for departments, and isAssociatedEntity treats it like having no site.
     */
    private static Long allSiteValue = -1L;
    /**
     * Marker for "not in any site": it is returned for a null site reference or a null site id,
     * added as a key to the site map, and rendered as null or as the default-organization entry on
     * output.
     */
    private static Long notInAnySiteValue = 0L;

    /**
     * Fields that handleOutputConstruction always fills in, in this order; any of them missing
     * from the output gets an empty array, or null for the two comment fields.
     */
    public static String[] defaultFields = {"sites", "groups", "departments", "users", "technicians", "user_scope", "technician_comments", "user_comments" };

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ShareAPIUtil getInstance() {
        if (shareUtil == null) {
            shareUtil = new ShareAPIUtil();
        }
        return shareUtil;
    }

    /**
     * Rewrites inputJson in place, so each accepted entity list ends up as an array of Long ids
     * and user_scope as lowercase strings; the first invalid value throws and stops further
     * processing.
     */
    public void handleInputValidation(JSONObject inputJson,Long woID) throws ServiceDeskException, Exception {
        Iterator keys = inputJson.keys();
        // Share details are loaded once and reused for every key, so entities already shared can
        // be accepted without the active-status check.
        JSONObject shareJson = WorkOrderUtil.getInstance().getShareDetailsJSON(woID);

        while (keys.hasNext()) {
           String attrName = (String) keys.next();
           // Comments must be strings of at most 150 characters; a 151-character string fails the
           // length check, and a number or JSON null is rejected as invalid.
           if(attrName.equals("technician_comments") || attrName.equals("user_comments") ){
               Object attrValue = inputJson.get(attrName);

               if (attrValue instanceof String) {
                  if( attrValue.toString().length() > 150 ) {
                            throw messageUtil.constructSDException("sdp.app.common.maxlength.characters", Arrays.asList(attrName, 150));
                  }
               } else {
                  throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList( attrName));
               }
           }
           else if(attrName.equals("user_scope")){
               Object attrValue = inputJson.get(attrName);

               if (attrValue instanceof JSONArray) {
                 JSONArray scopeArray = inputJson.getJSONArray(attrName);
                 JSONArray valueArray = new JSONArray();

                 // Each entry must be "requester" or "technician" in any case, so
                 // ["Requester","TECHNICIAN"] becomes ["requester","technician"]; any other entry
                 // throws and reports the whole array.
                 for(int i=0; i<scopeArray.length(); i++){
                    if ( scopeArray.getString(i).equalsIgnoreCase("requester") || scopeArray.getString(i).equalsIgnoreCase("technician")) {
                        valueArray.put(scopeArray.getString(i).toLowerCase());
                    } else {
                        throw messageUtil.constructSDException("api.invalid.input", Arrays.asList(attrName, scopeArray));
                    }

                 }
                // The normalized array replaces the input only after every entry has passed.
                inputJson.put(attrName, valueArray);
               } else {
                 throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList(attrName));
               }
           } else {
                // Every other key, whatever its name, is treated as an entity list.
                validateInput(attrName, inputJson, shareJson);
           }

        }
    }

    /**
     * Turns an array of reference objects into an array of ids in the same order, and rejects a
     * value that is not an array.
     */
    private void validateInput(String attrName, JSONObject inputJson, JSONObject shareJson) throws Exception, ServiceDeskException {
        Object refEnt = inputJson.get(attrName);
        JSONArray validatedRefEntities = new JSONArray();

        if (refEnt instanceof JSONArray) {
            JSONArray refEntArr = inputJson.getJSONArray(attrName);

            for (int i = 0; i < refEntArr.length(); i++) {
                // optJSONObject yields null for an element that is not an object; for "sites",
                // validInputObject maps that null to 0, so such an element becomes "not in any
                // site".
                Long idValue = validInputObject(refEntArr.optJSONObject(i), attrName, shareJson);

                if (idValue != null) {
                    validatedRefEntities.put(idValue);
                } else {
                    throw messageUtil.constructSDException("api.invalid.input", Arrays.asList(attrName, refEntArr.optJSONObject(i)));
                }
            }

            inputJson.put(attrName, validatedRefEntities);
        } else {
            throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList(attrName));
        }
    }

    /**
     * Resolves one reference object to an id and returns null when it cannot, which validateInput
     * treats as invalid input. It tries "id", then a non-empty "email_id" for user-type fields,
     * then "name". Passing a null currentJson skips the shortcut for entities that are already
     * shared, as the nested site lookup does.
     */
    public Long validInputObject(JSONObject refEnt, String attrName, JSONObject currentJson) throws Exception,ServiceDeskException{
        if( refEnt != null ){
            if ( refEnt.has("id") ) {
                // For sites, an explicit {"id": null} means "not in any site" and resolves to 0.
                if ( attrName.equals("sites") && refEnt.get("id").equals( JSONObject.NULL ) ){
                    return notInAnySiteValue;
                } else if ( currentJson != null && checkInExistingJson(attrName, refEnt.getLong("id"), currentJson) ){
                    return refEnt.getLong("id");
                } else {
                    // A new id must belong to an existing, active entity: the lookup spans all
                    // sites and passes onlyActive true.
                    JSONObject entityObj = getJsonByID( getEntityMap(attrName,allSiteValue,true), refEnt.getLong("id"), attrName,"name",true );
                    if ( entityObj != null ) {
                        return entityObj.getLong("id");
                    }
                }
            } else if ( refEnt.opt("email_id") != null && !refEnt.opt("email_id").equals("") && ( attrName.equals("technicians") || attrName.equals("users") || attrName.equals("requester") ) ) {
                    // The email branch never consults the current share details, so a user found
                    // by email must still be active to be accepted.
                    Long userId = HdServiceDeskUtil.getInstance().getUserIdForMail(refEnt.optString("email_id"));
                    JSONObject entityObj = getJsonByID( getEntityMap(attrName,allSiteValue,true), userId, attrName,"name",true );
                    if ( entityObj != null ) {
                        return userId;
                    }
            } else if ( refEnt.has("name") ) {
                Long siteId = allSiteValue;
                Hashtable entityMap = null;

                // Names of groups and departments are only unique within a site, so a site scope
                // is needed. An explicit "site" is resolved recursively; {"name":"HR","site":null}
                // resolves the site to 0. Without a "site" key the scope is 0 only when no sites
                // exist, and otherwise the request is rejected.
                if (attrName.equals("groups") || attrName.equals("departments")) {
                        if (refEnt.has("site")) {
                            siteId = validInputObject(refEnt.optJSONObject("site"), "site", null);

                            if (siteId == null) {
                               return null;
                            }
                        } else if (HdServiceDeskUtil.getInstance().getAllSite().size() == 0) {
                          siteId = notInAnySiteValue;
                        } else {
                               throw messageUtil.constructSDException("sdp.api.invalid.site.needed", Arrays.asList(attrName));
                        }
                }

                // For sites the siteId is ignored; for user-type fields the map is null and
                // getJsonByName looks the user up directly.
                entityMap = getEntityMap( attrName,siteId,false );
                // Matching ignores case, and the first hit in Hashtable iteration order wins if
                // two entries share a name.
                JSONObject entityObj = getJsonByName(entityMap,refEnt.getString("name"), attrName);

                if ( entityObj != null ){
                    if ( currentJson != null && checkInExistingJson(attrName, entityObj.getLong("id"), currentJson) ) {
                        return entityObj.getLong("id");
                    } else {
                        // The name lookup may have found an inactive entity, so the id is checked
                        // again with onlyActive true unless it is already shared.
                        entityObj = getJsonByID( getEntityMap(attrName,allSiteValue,true), entityObj.getLong("id"), attrName,"name",true );
                        if ( entityObj != null ) {
                            return entityObj.getLong("id");
                        }
                    }
                }
            }
        } else if ( attrName.equals("sites") || attrName.equals("site") ){
            return notInAnySiteValue;
        }
        return null;
   }

   /**
    * Returns an id-to-name Hashtable for groups (filtered by site and optionally by active
    * status), for one site's departments, or for sites. It returns null for departments with the
    * all-sites value and for user-type or unknown fields, and every caller handles that null.
    */
   public Hashtable getEntityMap( String attrName,Long siteId,Boolean onlyActive) throws Exception {
	  if( attrName.equals("groups")) {
		return QueueUtil.getInstance().getAllQueues(siteId,onlyActive);
      }else if(attrName.equals("departments") && !siteId.equals(allSiteValue) ) {
	        return ServiceDeskUtil.getInstance().getSiteDepartments( siteId );
      }else if( attrName.equals("sites") || attrName.equals("site")) {
	    // The site map is copied so that adding the 0 entry does not change the map returned by
	    // getAllSite.
	    Hashtable siteMap = new Hashtable(  ServiceDeskUtil.getInstance().getAllSite( onlyActive.booleanValue() ) );
	    siteMap.put(notInAnySiteValue, "Not Associated to any site");
          return siteMap;
      }
	  return null;
    }

   /**
    * Builds {"id", labelName, ...} for one id, or returns null when the id does not resolve or
    * fails the onlyActive filter. Users are read from the user cache, departments from the
    * department data object, and groups and sites from entityMap. labelName is "name" or "text"
    * depending on the caller.
    */
   public JSONObject getJsonByID(Hashtable entityMap, Long entityId , String attrName, String labelName, Boolean onlyActive) throws Exception{
	JSONObject entityObj = new JSONObject();
	   //users and technicians are not in an entityMap, so user values are fetched on demand
	   if(attrName.equals("technicians") || attrName.equals("users") || attrName.equals("requester")){
                     DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(entityId);

                     // Having a HelpDeskCrew row marks a technician: technicians must have one,
                     // users must not, and requesters may be either.
                     if( attrName.equals("technicians") && !userDO.containsTable("HelpDeskCrew") ) {
                         return null;
                     } else if( attrName.equals("users") && userDO.containsTable("HelpDeskCrew") ) {
                         return null;
                     }

                     // When requester search is limited to "RequesterOnly", a technician cannot be
                     // picked as requester unless they are the current user.
                     if( attrName.equals("requester") && onlyActive ){
                         DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                         Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", QueryConstants.EQUAL);

                         criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", QueryConstants.EQUAL));

                         String userSearchFltr = (String)gDO.getValue("GlobalConfig", "PARAMVALUE", criteria);

                         if(!HdServiceDeskUtil.getInstance().getUserId().equals(entityId) && (userSearchFltr != null && userSearchFltr.equals("RequesterOnly") && userDO.containsTable("HelpDeskCrew")) ){
                             return null;
                         }
                     }

                     // Only users with an SDUser row resolve; with onlyActive their status must be
                     // ACTIVE (case ignored), and a missing email becomes JSON null.
                     if ( userDO.containsTable("SDUser") ) {
                         String userName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
                         String emailId = null;
                         if(userDO.containsTable("AaaContactInfo")){
                             emailId = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                         }
                         String status = (String) userDO.getFirstValue("SDUser", "STATUS");
                         Boolean isVIPUser = (Boolean) userDO.getFirstValue("SDUser", "ISVIPUSER");

                         if ( onlyActive == false || status.equalsIgnoreCase("ACTIVE") ){
                            entityObj = new JSONObject();
                            entityObj.put("id", entityId);
                            entityObj.put(labelName, userName);
                            entityObj.put( "email_id", ( emailId == null ? JSONObject.NULL : emailId ));
                            entityObj.put("is_vipuser", isVIPUser);
                         } else {
				return null;
                         }
                     } else {
                         return null;
		     }
             } else if (attrName.equals("departments")) {
                     DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
                     Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),entityId,QueryConstants.EQUAL);

                     if ( deptDO != null && deptDO.containsTable("DepartmentDefinition")) {
                         Row deptRow = deptDO.getRow("DepartmentDefinition", deptCriteria);

                         if(deptRow != null){
                             String deptName = (String) deptRow.get("DEPTNAME");
                             Long siteId = (Long)deptRow.get("SITEID");

                             Boolean isdeleted = (Boolean)deptRow.get("ISDELETED");
                             if(onlyActive == false || (onlyActive && isdeleted == false)){
                                 JSONObject deptJSON = new JSONObject();
                                 deptJSON.put("id", entityId);
                                 deptJSON.put(labelName,deptName);
                                 // The nested site object is added only when sites exist; if the
                                 // site lookup returns null, org.json's put removes the "site" key
                                 // instead of storing null.
                                 if(HdServiceDeskUtil.getInstance().getAllSite().size() > 0){
                                     if(siteId != null){
                                         deptJSON.put("site",getJsonByID(getEntityMap("site",allSiteValue,onlyActive),siteId,"site",labelName,onlyActive));
                                     } else {
                                         deptJSON.put("site",JSONObject.NULL);
                                     }
                                 }
                                 return deptJSON;
                             }
                         }
                     }
                     return null;

             } else if ( entityMap != null && entityMap.containsKey(entityId) ){
		     entityObj = new JSONObject();
		     entityObj.put("id", entityId);
		     entityObj.put( labelName , entityMap.get(entityId) );

             // Groups carry their site in the same form as departments; a group with no site gets
             // JSON null.
             if(attrName.equals("groups") && HdServiceDeskUtil.getInstance().getAllSite().size() > 0){
                 Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(entityId);
                 if(siteId != null){
                     entityObj.put("site",getJsonByID(getEntityMap("site",allSiteValue,onlyActive),siteId,"site",labelName,onlyActive));
                 } else {
                     entityObj.put("site",JSONObject.NULL);
                 }
             }

             } else {
		return null;
             }
         return entityObj;
   }

    /**
     * Users are matched by name through the user service and keep the given spelling. Map entities
     * are matched ignoring case and are returned with the map's spelling. Null means no match.
     */
    private JSONObject getJsonByName(Hashtable entityMap, String name , String attrName) throws Exception{
         JSONObject entityObj;
         if( attrName.equals("users") || attrName.equals("technicians") || attrName.equals("requester") ){
		Long userId = ServiceDeskUtil.getInstance().getUserID(name,true);
		if(userId != null){
		   entityObj = new JSONObject();
		   entityObj.put("id", userId);
		   entityObj.put("name", name);
		   return entityObj;
                }
	    } else if ( entityMap != null ) {
                for( Object id:entityMap.keySet() ){
                        if( ( (String)entityMap.get(id) ).equalsIgnoreCase(name) ){
                           entityObj = new JSONObject();
                           entityObj.put("id", id);
                           entityObj.put("name", entityMap.get(id));
                           return entityObj;
                        }
                    }
	    }
	return null;
    }



    /**
     * Replaces each id array in outputJSON with display objects and fills in absent default
     * fields. Any other keys are left untouched. With includeScopeParam, non-user fields are
     * labelled "text" and every object gets a "locked" flag for the current user. Ids that no
     * longer resolve are dropped, while inactive entities are still shown because onlyActive is
     * false.
     */
    public void handleOutputConstruction(JSONObject outputJSON,boolean includeScopeParam) throws Exception{

         List fieldsList = Arrays.asList(defaultFields);
         Iterator keys = fieldsList.iterator();
	     while (keys.hasNext()) {
                String attrName = (String) keys.next();
                if( outputJSON.has(attrName) ){
                    // Scope and comment values are already in output form and are left unchanged.
                    if( attrName.equals("user_scope") || attrName.equals("technician_comments") || attrName.equals("user_comments") ){
                    } else {
                      JSONArray attrValue = outputJSON.getJSONArray(attrName);
                      JSONArray entityValue = new JSONArray();
                      // The map is built once per field, across all sites and including inactive
                      // entries.
                      Hashtable entityMap = getEntityMap(attrName,allSiteValue,false);
                      String jsonName = "name";

                      if (includeScopeParam && !attrName.equals("technicians") && !attrName.equals("users")) {
                          jsonName = "text";
                      }

                      for(int i =0; i<attrValue.length(); i++){
                          JSONObject jsonObj = null;

                          // Site 0 is output as JSON null in plain mode, and in scope mode as an
                          // entry with id 0 labelled with the localized organization-default text.
                          if( attrName.equals("sites") && attrValue.get(i).equals(notInAnySiteValue) ){
                              if(!includeScopeParam) {
                                entityValue.put( JSONObject.NULL );
                                continue;
                              } else {
                                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                                jsonObj = new JSONObject().put("id",0L).put(jsonName, bnd.getString("sdp.admin.org.technician.organizationdefault"));
                                jsonObj.put( "locked" ,
                                            !isAssociatedEntity(attrName, (Long)attrValue.get(i), ServiceDeskUtil.getInstance().getUserId() )
                                           );
                              }
                          } else if (includeScopeParam) {
                                      jsonObj = getJsonByID(entityMap, (Long)attrValue.get(i) , attrName, jsonName,false );
                                      if( jsonObj != null ){
                                          // "locked" is true when the current user is not
                                          // associated with the entity through their sites.
                                          jsonObj.put( "locked" , !isAssociatedEntity( attrName, (Long)attrValue.get(i), ServiceDeskUtil.getInstance().getUserId())  );
                                      }
                                    } else {
                                       jsonObj = getJsonByID(entityMap, (Long)attrValue.get(i) , attrName, jsonName,false );
                                        }

                         if( jsonObj != null ){
                             entityValue.put(jsonObj);
                         }

                        }
                     outputJSON.put( attrName, entityValue);
                    }
                 } else {
                     // An absent comment becomes null; any other absent field, user_scope
                     // included, becomes an empty array.
                     if( attrName.equals("technician_comments") || attrName.equals("user_comments")){
                         outputJSON.put(attrName, JSONObject.NULL);
                     } else {
                      outputJSON.put( attrName, new JSONArray());
                     }
                 }

         }
    }

    /**
     * Decides whether userID is associated with the entity through its site. Users without
     * restricted SDP_REQUEST access, and technicians and groups, always pass. Otherwise the value
     * is mapped to a site: the requester site for users, the department's site for departments,
     * and the value itself for sites. Any exception is logged and yields false.
     */
    public boolean isAssociatedEntity(String attrName, Long value, Long userID){
        try {
             Long siteId = value;
             if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID)==false || attrName.equals("technicians") || attrName.equals("groups") ){
                 return true;
             } else if(attrName.equals("users")){
                 siteId = ServiceDeskUtil.getInstance().getRequesterSite(value);
             }else if(attrName.equals("departments")){
	        siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment(value);
             } else if ( attrName.equals("requester") ){
                 // A technician as requester is associated when the two users share a site. With
                 // viewer sites {1,2} and technician sites {2,3}, removing the technician's sites
                 // leaves {1}, the size drops from 2 to 1, and the result is true. Without a
                 // shared site, both users need the ViewRequestsNotInAnySite role.
                 if ( HdServiceDeskUtil.getInstance().isTechnicianCheck(value) ) {
                     Map techSites =  ServiceDeskUtil.getInstance().getUserSites(value,"SDP_REQUEST");
                     Map userSites =  ServiceDeskUtil.getInstance().getUserSites(userID,"SDP_REQUEST");
                     int siteSize = userSites.size();
                     userSites.keySet().removeAll(techSites.keySet());
                     if( siteSize != userSites.size()){
                        return true;
                    } else {
                         if(ServiceDeskUtil.getInstance().isUserContainsRole( "ViewRequestsNotInAnySite", userID ) && ServiceDeskUtil.getInstance().isUserContainsRole( "ViewRequestsNotInAnySite", value)) {
                            return true;
                         }
                         return false;
                     }
                 }else if(!HdServiceDeskUtil.getInstance().isTechnicianCheck(userID)){
                         siteId = ServiceDeskUtil.getInstance().getRequesterSite(value);
                         Long userSite = ServiceDeskUtil.getInstance().getRequesterSite(userID);
                         if ( siteId != null && userSite != null && siteId.equals(userSite) ){
                             return true;
                         }
                         return false;
                     }                     
                  else {
                     // A technician viewing a non-technician requester falls through to the
                     // general site check on that requester's site.
                     siteId = ServiceDeskUtil.getInstance().getRequesterSite(value);
                 }
             }

             // No site (null, 0 or -1) requires the ViewRequestsNotInAnySite role; any other site
             // must be among the user's SDP_REQUEST sites.
             if ( siteId == null || siteId.equals(0L) ||siteId.equals(-1L) ){
	            if(ServiceDeskUtil.getInstance().isUserContainsRole( "ViewRequestsNotInAnySite", userID ))
		{
                        return true;
                    }
                return false;
             }else {
	    	   Map siteDetails =  ServiceDeskUtil.getInstance().getUserSites(userID,"SDP_REQUEST");
		   if(!siteDetails.containsKey(siteId)){
			return false;
 			}
		}
               return true;

            } catch(Exception ex ){
            logger.log(Level.INFO,"Exception in isAssociatedEntity : {0}", ex);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * True when entityId is already in the share details under entityName; an element matches only
     * if it equals the Long id. When that array is absent, a matching top-level "id" also counts.
     */
    private Boolean checkInExistingJson(String entityName, Long entityId, JSONObject shareJson) throws Exception {
        if ( shareJson != null ) {
            if( shareJson.has( entityName ) ){
                JSONArray entityArray = shareJson.getJSONArray( entityName );
                for( int i =0; i< entityArray.length(); i++ ){
                    if( entityArray.get(i).equals( entityId ) ){
                        return true;
                    }
                }
            } else if(  shareJson.has("id")  && shareJson.optLong("id") == entityId ){
                        return true;
                      }
        }
        return false;
    }



}
