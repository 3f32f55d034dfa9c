/*
 * Resolves dotted path expressions such as "change.roles[?(@.role.id==5)].user" against entity
 * beans, and supports notification settings that store these paths. parseXPath turns a string into
 * XPathItem segments, each holding a name and an optional equality filter. evaluate then walks the
 * segments level by level: it reads child fields, loads missing ones through WorkflowSDPODAPIUtil
 * and narrows each level with that segment's filter. Paths beginning with "orgroles." skip the
 * walk and are first resolved to a user of the role. validateXpaths checks notification targets,
 * and getXPathDisplayName maps a stored path to a label.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.QueryConstants;

public class XPathEvaluator {

    /**
     * Splits on every dot that is not inside a bracketed filter: the lookahead rejects a dot that
     * is followed by non-'[' characters and then ']'. For "change.roles[?(@.role.id==5)].user"
     * this gives "change", "roles[?(@.role.id==5)]" and "user". Java's split drops trailing empty
     * strings, so a trailing dot is ignored. A leading or doubled dot yields a blank segment and
     * fails with error 4001.
     */
    public static XPathItem[] parseXPath(String xpathString) throws Exception {
        if (xpathString == null || xpathString.trim().isEmpty()) {
            throw new SDPAPIException(4001, "XPath cannot be null or empty");
        }
        String[] xpath = xpathString.split("\\.(?![^\\[]+\\])");
        XPathItem[] parsed = new XPathItem[xpath.length];
        for (int i = 0; i < xpath.length; i++) {
            if (xpath[i].trim().isEmpty()) {
                throw new SDPAPIException(4001, "XPath contains blank entity/field name: " + xpathString);
            }
            parsed[i] = new XPathItem(xpath[i]);
        }
        return parsed;
    }

    /**
     * One segment of a path: the entity or field name plus, when the segment carried a bracket
     * filter, the criteria JSON. That criteria is used both to narrow results in memory and as the
     * search passed to list fetches.
     */
    public static class XPathItem {
        public String entityOrFieldName;
        public JSONObject searchCriteria = null;

        /**
         * A segment made only of word characters, or wrapped in dollar signs, is kept as a bare
         * name. Anything else is read as a name followed by an optional bracket. Text with no
         * bracket reaches the filter code with a null filters group, and the resulting exception
         * is reported as a malformed filter.
         */
        public XPathItem(String itemString) throws Exception {
            if (itemString.matches("[\\w]+") || itemString.matches("\\$[\\w]+\\$")) {
                this.entityOrFieldName = itemString;
            } else {
                // Item of the form name[?(@.field==value),...]; each filter is OR-combined into searchCriteria
                Matcher matcher = Pattern.compile("(?<field>[\\w]+)((\\[(?<filters>.+)\\])|)").matcher(itemString);
                matcher.find();
                this.entityOrFieldName = matcher.group("field");
                try {
                    String filtersString = matcher.group("filters");
                    // Worked example: "[?(@.role.id==5)]" yields field "role.id", because
                    // substring(2) cuts the "@." prefix, plus value "5" and condition "is".
                    // Filters without a leading "?", without enclosing parentheses, or whose field
                    // lacks "@" are skipped silently. A filter with no "==" fails on
                    // filterTokens[1] and becomes the malformed-filter error.
                    String[] filters = filtersString.split(",");
                    for (String filter : filters) {
                        if (filter.startsWith("?")) {
                            filter = filter.substring(1);
                            if (filter.startsWith("(") && filter.endsWith(")")) {
                                filter = filter.substring(1, filter.length()-1);
                                String[] filterTokens = filter.split("==");
                                String field = filterTokens[0];
                                String value = filterTokens[1];
                                if (field.startsWith("@")) {
                                    field = field.substring(2);
                                    JSONObject newCriteria = new JSONObject()
                                            .put("field", field)
                                            .put("value", value)
                                            .put("condition", "is");
                                    this.searchCriteria = this.searchCriteria == null ? (newCriteria) : RuleParser.combine(this.searchCriteria, newCriteria, "or");
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    throw new SDPAPIException(4001, "Malformed filter " + itemString + " in xpath");
                }
            }
        }

        /**
         * Reads the top-level "field" and "value" of the criteria and walks the dotted field
         * through nested JSON objects, so "role.id" reads object.role.id. A null or JSON null on
         * the way means no match. The final check is String.equals, so only a String leaf with
         * exactly the same text matches. It is only reached through filter, which evaluate calls
         * only when searchCriteria is set.
         */
        private boolean matches(Object object) {
            String[] fields = this.searchCriteria.optString("field").split("\\.");
            String value = this.searchCriteria.optString("value");
            for (int i = 0; i < fields.length; i++) {
                if (object == null || object.equals(JSONObject.NULL)) {
                    return false;
                }
                object = ((JSONObject) object).opt(fields[i]);
            }
            return value.equals(object);
        }

        /**
         * Returns a new array holding, in input order, the elements that match this segment's
         * criteria; the input array is left as it was.
         */
        public JSONArray filter(JSONArray objects) {
            JSONArray filteredObjects = new JSONArray();
            for (int o = 0; o < objects.length(); o++) {
                Object child = objects.opt(o);
                if (this.matches(child)) {
                    filteredObjects.put(child);
                }
            }
            return filteredObjects;
        }

        /**
         * Used in error messages; appends the criteria JSON to the name when a filter is present.
         */
        public String toString() {
            return this.searchCriteria == null ? this.entityOrFieldName : (this.entityOrFieldName + this.searchCriteria);
        }
    }

    /**
     * Validates a notification target object. Every id in "users" must resolve to a user bean that
     * has an email address; otherwise a 4001 error tied to notify_to is thrown. A non-numeric id
     * fails in Long.parseLong. Then each entry in "xpaths" is rejected if its path belongs to an
     * inactive change or release role. A null notifyTo passes without checks.
     */
    public static void validateXpaths(JSONObject notifyTo,String entityName) throws Exception {
        
        if(notifyTo==null){
        	return;
        }
        
        JSONArray xpaths = notifyTo.optJSONArray("xpaths");
        JSONArray users = notifyTo.optJSONArray("users");
        if(users !=null && users.length()>0) {
            for (int index =0; index < users.length(); index++){
                EntityBeanObject userObject = WorkflowSDPODAPIUtil.getEntityBeanObject("user", Long.valueOf(Long.parseLong(users.get(index).toString())));         
                if(userObject==null) {
                    throw new SDPAPIException("sdp.admin.action.fupdate.error.invalidvalue",new Object[]{"users"},4001, "notify_to");     
                }
                if (userObject.optString("email_id").isEmpty()) {
                    throw new SDPAPIException("sdp.admin.workflow.comments.notification.failure.noemail", new Object[]{ userObject.optString("name")}, 4001, "notify_to");
                }
            }
        }
        
        if (xpaths != null && xpaths.length() > 0) {
        	HashMap<String,String> inactiveXpaths = new HashMap<String,String>();
        	String xpathReferedEntity = null;
        	String entityDisplayName = "";
        	// The entity name picks which role list to consult, and "change" is tested first, so a
        	// name containing both words uses change roles. Other entities get no role list, and
        	// the empty map ends validation at the next check.
        	if(entityName.contains("change")) {
        		xpathReferedEntity = "change_role";
        		entityDisplayName = "sdp.change.changeroles";
        	}
        	else if(entityName.contains("release")) {
        		xpathReferedEntity = "release_role";
        		entityDisplayName = "sdp.release.role.plural";
        	}
        	if(xpathReferedEntity != null) {
        		inactiveXpaths = getAllInactiveXpaths(xpathReferedEntity);
        	}
        	if(inactiveXpaths.isEmpty())
				return;
        	// Only an exact string match against an inactive role's xpath fails. The error carries
        	// the localized label of the role group and the role's name.
        	for (int index =0; index < xpaths.length(); index++){
        		JSONObject xpath = xpaths.optJSONObject(index);
        		String sXpath = xpath.optString("xpath");
        		if(sXpath != null  && inactiveXpaths.keySet().contains(sXpath)) {
        			throw new SDPAPIException("sdp.admin.orgrole.invalid.xpath.disabled",new Object[]{SDResourceBundle.getI18nMsg(entityDisplayName) , inactiveXpaths.get(sXpath)},4001, "notify_to");
        		}
        	}
        }
    }


	/**
	 * Lists every record of the given role entity whose "inactive" flag is true and maps each
	 * role's xpath to its name. Roles sharing an xpath keep the name of the last one listed. A
	 * role without a name makes getString throw.
	 */
	private static HashMap<String,String> getAllInactiveXpaths(String referedEntity) throws Exception {		
		JSONArray inactiveObjects = WorkflowSDPODAPIUtil.getList(referedEntity, RuleParser.getCriteriaObject("inactive", Boolean.valueOf(true),0));	
		HashMap<String,String> inactiveXpaths = new HashMap<String,String>();
		for(int i=0; i < inactiveObjects.length(); i++) {
			inactiveXpaths.put(inactiveObjects.getJSONObject(i).optString("xpath"), inactiveObjects.getJSONObject(i).getString("name"));
		}
		
		return inactiveXpaths;
		
	}
	
	
    /**
     * An empty path returns the input itself as an array: null gives an empty array, an array is
     * returned as the same object, and any other value is wrapped. A null path fails at isEmpty.
     */
    public static JSONArray evaluate(Object input, String xpathString) throws Exception {
        if (xpathString.isEmpty()) {
            return input == null ? new JSONArray() : (input instanceof JSONArray) ? (JSONArray) input : new JSONArray().put(input);
        }

        // Parsing runs before the orgroles check, so org role paths are also rejected when they
        // contain blank segments or malformed filters.
        XPathItem[] xpath = parseXPath(xpathString);

        if(xpathString.startsWith("orgroles.")) {
        	return handleOrgLevelOrgRoles(input,xpathString);
        }
        
        // entity tracks the entity type of the current level. It becomes null once a segment names
        // an unknown field; after that, lazy loading stops and only values already present on the
        // objects are read.
        Entity entity = Entity.getByName(xpath[0].entityOrFieldName);
        JSONArray objects = getRootObjects(input, xpath);

        // Each pass replaces objects with the children found at segment t. The loop ends early
        // once a level is empty, and the result is whatever the last level produced.
        for (int t=1; t < xpath.length && objects.length() != 0; t++) {
            Field field = entity == null ? null : EntityFields.getFieldByName(entity, xpath[t].entityOrFieldName);
            JSONArray children = new JSONArray();

            for (int oi = 0; oi < objects.length(); oi++) {
                JSONObject object = objects.optJSONObject(oi);
                Object currentChildren = object.opt(xpath[t].entityOrFieldName);

                if (currentChildren == null) {
                    if (field != null) {
						// Standalone sub-resources are listed through a nested URL built from the
						// parent's own "_url" or else the entity path, e.g. "/changes" +
						// "/7/tasks" for change 7. The segment's filter is passed as the search.
						// Each child is stamped with "_url" so that a deeper standalone level
						// nests its URL under this one.
						if (field.isStandaloneCRUD() && !field.isAddRefEntityEnabled()) {
							String url = (String) ((EntityBeanObject) object).getTransientValue("_url");
							url = url == null ? entity.getPath() : url;
							url = url + "/" + ((EntityBeanObject) object).getId() + "/" + field.getName();
							currentChildren = WorkflowSDPODAPIUtil.getList(field.getRefEntityName(), field.getName(), url, xpath[t].searchCriteria);
							for (int index = 0; index < ((JSONArray) currentChildren).length(); index++) {
								((EntityBeanObject) ((JSONArray) currentChildren).get(index)).setTransientValue("_url", url);
							}
                        } else if(field.isCollection() || !field.isPartialField()) {
                            // Collections and fields that are not partial are read by reloading
                            // the full bean by its identifier, since the field can be absent from
                            // an object that was only partly loaded.
                            object = WorkflowSDPODAPIUtil.getEntityBeanObject(entity.getName(), object.getLong(entity.getIdentifierField().getName()));
                            currentChildren = object.opt(xpath[t].entityOrFieldName);
                        }
                    } else if (entity != null && object instanceof EntityBeanObject) {
                        // A name that is not a known field may be a GET operation of the entity,
                        // which checkAndGetOperation runs.
                        currentChildren = checkAndGetOperation(entity, xpath[t].entityOrFieldName, (EntityBeanObject) object);
                    }
                }

                // Arrays are flattened into the next level. optJSONObject returns null for entries
                // that are not JSON objects, so such entries and JSON nulls are dropped. Single
                // non-null values are added as they are.
                if (currentChildren instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) currentChildren).length(); i++) {
                        Object v = ((JSONArray) currentChildren).optJSONObject(i);
                        if (v == null || v.equals(JSONObject.NULL)) {
                            continue;
                        }
                        children.put(v);
                    }
                } else if (currentChildren == null || currentChildren.equals(JSONObject.NULL)) {
                    continue;
                } else {
                    children.put(currentChildren);
                }
            }
            // Filtering happens after all children of the level are gathered. For standalone
            // fields, the fetch already received the same criteria.
            if (xpath[t].searchCriteria != null && children.length() > 0) {
                children = xpath[t].filter(children);
            }
            objects = children;
            // The next level's entity is the referenced entity of this field, or null when the
            // field was unknown.
            entity = field == null ? null : field.getRefEntity();
        }
        return objects;
    }

    /**
     * Evaluates several paths against the same input and merges the results without duplicates.
     * Entity beans are keyed by id and other values by their string form. The result comes from
     * HashMap.values, so its order does not follow the order of the paths.
     */
    public static JSONArray evaluate(Object input, JSONArray xpaths) throws Exception {
        HashMap<Object, Object> objects = new HashMap<>();
        boolean foundRequester = false;
        boolean foundOboUser = false;
        for (int index =0; index < xpaths.length(); index++){
            JSONObject xpath = xpaths.getJSONObject(index);
            String sXpath = xpath.optString("xpath");
            // The requester entry skips the on-behalf-of test through continue; the two flags
            // decide below whether an extra path is added.
            if("request.requester".equals(sXpath)){
                foundRequester = true;
                continue;
            }
            if("request.on_behalf_of".equals(sXpath)){
                foundOboUser = true;
            }
        }

        // The on-behalf-of user is included whenever the requester is
        if(foundRequester && !foundOboUser){
            // Appends to the caller's own array, so the caller sees the extra entry after the
            // call.
            JSONObject oboPath = new JSONObject().put("xpath", "request.on_behalf_of");
            xpaths.put(oboPath);
        }

        for (int index =0; index < xpaths.length(); index++) {
            JSONObject xpath = xpaths.getJSONObject(index);
            String sXpath = xpath.optString("xpath");
            JSONArray tgtEntities = evaluate(input, sXpath);
            for (int i = 0; i < tgtEntities.length(); i++) {
                Object obj = tgtEntities.opt(i);
                if (obj instanceof EntityBeanObject) {
                    objects.put(((EntityBeanObject) obj).getId(), obj);
                } else {
                    objects.put(String.valueOf(obj), obj);
                }
            }
        }
        return new JSONArray(objects.values());
    }

    /**
     * Produces the first level of objects. When the first segment is an entity name, the input
     * itself is the root, and every element must be an EntityBeanObject of that entity. A null
     * input gives an empty array, which makes evaluate return empty.
     */
    private static JSONArray getRootObjects(Object input, XPathItem[] xpath) throws SDPAPIException {
        Entity entity = Entity.getByName(xpath[0].entityOrFieldName);
        JSONArray objects;
        if (entity != null) {
            if (input == null) {
                objects = new JSONArray();
            } else if (input instanceof JSONArray) {
                objects = (JSONArray) input;
            } else {
                objects = new JSONArray().put(input);
            }
            for (int index =0; index < objects.length(); index++){
                Object obj = objects.opt(index);
                if(!(obj instanceof EntityBeanObject)) {
                    throw new SDPAPIException(4001, "XPath Input must be EntityBeanObject or JSONArray of EntityBeanObjects");
                }
                if (!xpath[0].entityOrFieldName.equals(((EntityBeanObject) obj).getEntityOrRelationName())) {
                    throw new SDPAPIException(4001, "XPath Input entity is different from root object " + xpath[0] + " in xpath " + xpath);
                }
            }
        } else {
            // Otherwise the first segment is read as an API path and must filter on the
            // identifier. For example, "changes[?(@.id==12)]" loads bean 12 of the entity at
            // "/changes", passing the current API request's user id, or null when there is no
            // request. Any failure here, including a missing filter or an unknown path, is
            // reported as the "Invalid filter" error.
            entity = Entity.getByPath("/" + xpath[0].entityOrFieldName);
            try {
                if (xpath[0].searchCriteria != null && xpath[0].searchCriteria.optString("field").equals(entity.getIdentifierField().getName())) {
                    Long id = new Long(xpath[0].searchCriteria.optString("value"));
                    Long userId = APIContext.getAPIRequest() != null ? APIContext.getAPIRequest().userId : null;
                    objects = new JSONArray().put(WorkflowSDPODAPIUtil.getEntityBeanObject(entity.getName(), id, userId));
                } else {
                    throw new SDPAPIException(4001, "Filter is mandatory on root object " + xpath[0] + " for evaluating xpath " + xpath);
                }
            } catch (Exception ex) {
                throw new SDPAPIException(4001, "Invalid filter " + xpath[0].searchCriteria + " for root object");
            }
        }
        return objects;
    }

	// For organizational level roles xpath will look like orgroles.<role ID>.<field1>.<field2>
	// xpath[0] -> orgroles
	// xpath[1] -> IDs of organizational level roles
	// xpath[2] -> field chaining based on the role
	private static JSONArray handleOrgLevelOrgRoles(Object input, String xpathString) throws Exception {
		// A limit of 3 keeps the rest of the path intact. "orgroles.5.email_id" gives "orgroles",
		// "5" and "email_id", and deeper chains stay whole in the third part.
		String[] xpath = xpathString.split("\\.",3);
		String associatedColumnname= xpath[1]; 
		Entity entity = Entity.getByName("org_role");
		// Looks up the org role whose id equals the second segment. Only the first match is used,
		// and no match gives an empty result.
		JSONArray orgroles = WorkflowSDPODAPIUtil.getList(entity.getName(), RuleParser.getCriteriaObject("id", associatedColumnname,0));
		if(orgroles.length() > 0) {
			Long roleId = ((EntityBeanObject)orgroles.getJSONObject(0)).getId();
			JSONObject ipJson = new JSONObject();
			// For a change input, the role's entity type narrows which user is picked. ipJson
			// stays empty for other inputs and other role types, so getUsersForRole gets no search
			// fields.
			if (input instanceof EntityBeanObject && "change".equals(((EntityBeanObject) input).getEntityOrRelationName())) {
				EntityBeanObject changeBean = (EntityBeanObject) input;
				String roleEntityType = com.adventnet.servicedesk.orgroles.util.RoleUtils.getInstance().getEntityName(roleId);
				// SITE roles search by the change's site. A change without a site falls back to
				// the user mapped to the role with a null site. A failed lookup is printed and
				// treated as no user, which returns an empty result.
				if ("SITE".equalsIgnoreCase(roleEntityType)) {
					Long siteId = null;
					org.json.JSONObject siteObj = changeBean.optJSONObject("site");
					if (siteObj != null && siteObj.has("id")) {
						siteId = siteObj.optLong("id");
					}
					org.json.JSONObject listInfo = new org.json.JSONObject();
					if (siteId != null) {
						listInfo.put("search_fields", new org.json.JSONObject().put("entity", String.valueOf(siteId)));
					} else {
						Long nullSiteUserId = null;
						try {
							com.adventnet.ds.query.Criteria roleCrit = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), roleId, QueryConstants.EQUAL);
							com.adventnet.ds.query.Criteria nullSiteCrit = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SiteRoleToUserMapping", "SITEID"), null, QueryConstants.EQUAL);
							com.adventnet.persistence.DataObject nullSiteDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SiteRoleToUserMapping", roleCrit.and(nullSiteCrit));
							if (nullSiteDO != null && nullSiteDO.containsTable("SiteRoleToUserMapping")) {
								com.adventnet.persistence.Row r = nullSiteDO.getFirstRow("SiteRoleToUserMapping");
								if (r != null) nullSiteUserId = (Long) r.get("USERID");
							}
						} catch (Exception ex) { ex.printStackTrace(); }
						if (nullSiteUserId == null) return new JSONArray();
						listInfo.put("search_fields", new org.json.JSONObject().put("user", String.valueOf(nullSiteUserId)));
					}
					ipJson.put("list_info", listInfo);
				} else if ("REGION".equalsIgnoreCase(roleEntityType)) {
					Long siteId = null;
					org.json.JSONObject siteObj = changeBean.optJSONObject("site");
					if (siteObj != null && siteObj.has("id")) {
						siteId = siteObj.optLong("id");
					}
					if (siteId == null || siteId <= 0) {
						return new JSONArray();
					}
					Long regionId = com.adventnet.servicedesk.orgroles.util.RoleUtils.getInstance().getRegionIdFromSite(siteId);
					if (regionId == null || regionId <= 0) {
						return new JSONArray();
					}
					Long[] rRegionUsers = com.adventnet.servicedesk.orgroles.util.RoleUtils.getInstance().getUsersAssociatedToEntity(roleId, new Long[]{regionId}, "REGION");
					if (rRegionUsers != null && rRegionUsers.length != 0) {
						ipJson.put("list_info", new org.json.JSONObject().put("search_fields", new org.json.JSONObject().put("user", String.valueOf(rRegionUsers[0]))));
					} else {
						return new JSONArray();
					}
				}
			}
			// Only the first returned user is used. It becomes a user bean and, when the path has
			// a third part, is resolved further through evaluate as "user.<rest>".
			JSONArray users  = com.adventnet.servicedesk.orgroles.util.RoleUtils.getInstance().getUsersForRole(ipJson,roleId).optJSONArray("users");
			if(users != null && users.length() > 0) {
				EntityBeanObject user = EntityBeanObject.getNewBeanObject(Entity.getByName("user"), users.optJSONObject(0));
				if(xpath.length <= 2) {
					return new JSONArray().put(user);
				}
				else {
					return evaluate(user, "user." + xpath[2]);
				}
			}
		}
		return new JSONArray();
	}
    
    /**
     * Runs the entity's GET operation named operationName for the given bean and returns its
     * payload as an array. An entity without such an operation yields an empty array rather than
     * null, so evaluate simply finds no children.
     */
    private static JSONArray checkAndGetOperation(Entity entity, String operationName, EntityBeanObject object) throws Exception {
        JSONArray operations = entity.getOperations();
        for (int index =0; index < operations.length(); index++) {
            JSONObject operation = operations.optJSONObject(index);
            if (operation.optString("name").equals(operationName) && operation.optString("method").equals("get")) {
                APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(object.getId(), null, EntityOperation.GET, entity.getName(), new JSONObject(), entity.getPath(), false, false, null, null, true, operationName, false);
                JSONObject resultJSON = result.er.getResultJSON(EntityOperation.GET);
                Object children = resultJSON.opt(operationName);
                // When the payload is not under the operation name, the first key the iterator
                // yields that is not response_status or list_info is used. org.json does not
                // guarantee key order.
                if(children == null){
                    // Fall back to the first key that is not response metadata
                    Iterator keys = resultJSON.keys();
                    while(keys.hasNext()){
                        String key = (String) keys.next();
                        if("response_status".equals(key) || "list_info".equals(key)){
                            continue;
                        }
                        children = resultJSON.opt(key);
                        break;
                    }
                }
                // Normalizes the payload: an array is returned as is, a JSONObject[] is converted,
                // and any other single value is wrapped.
                if (children == null) {
                    return null;
                } else if (children instanceof JSONArray) {
                    return (JSONArray) children;
                } else if (children instanceof JSONObject[]) {
                    return new JSONArray(children);
                } else {
                    return new JSONArray().put(children);
                }
            }
        }
        return new JSONArray();
    }
    
    /**
     * Returns a readable label for a stored path, or null when none is found. Every exception,
     * including an index past the last segment or a missing filter, is swallowed and also yields
     * null.
     */
    public static String getXPathDisplayName(String xpathString, String module) {
        try {
            XPathItem[] xpath = parseXPath(xpathString);
            // The segment after "orgroles" is the role id, and a later occurrence overrides an
            // earlier one. A role with no "paths" uses its name; otherwise the label is the
            // display name of the path equal to the whole xpath string.
            if (xpathString.contains("orgroles")) {
                String column = null;
                for (int i = 0; i < xpath.length; i++) {
                    if (xpath[i].entityOrFieldName.equals("orgroles")) {
                        column = xpath[i+1].entityOrFieldName;
                    }
                }
                JSONObject rdata= new JSONObject().put("id", column);
        		JSONArray roles = WorkflowSDPODAPIUtil.getList("org_role", "org_roles", "/org_roles",rdata, null, false, null, null, module);
        		if(roles.length() > 0) {
                    if(roles.optJSONObject(0).isNull("paths")) {
                        return roles.optJSONObject(0).optString("name");
                    } else {
                        JSONArray paths = roles.optJSONObject(0).optJSONArray("paths");
                        for (int index = 0; index < paths.length(); index++) {
                            JSONObject path = paths.optJSONObject(index);
                            if (path.optString("xpath").equals(xpathString)) {
                                return path.optString("display_name");
                            }
                        }
                    }
        		}
            } else if (xpath[0].entityOrFieldName.equals("cabs")) {
            	// CAB paths need a filter on the first segment, whose value is taken as the CAB
            	// id. The CAB list, and the user list from the second segment's filter, are cached
            	// in the per-thread SDPThreadLocal map, so repeated lookups in one thread reuse
            	// earlier results. With a user filter the label is "CAB name » user name".
            	JSONArray cabs = null;
                Map locals = null;
                String cabThreadLocalCacheKey = null;
                locals = SDPThreadLocal.get();
                Long cabID  = xpath[0].searchCriteria.optLong("value");
                cabThreadLocalCacheKey = "XPathEvaluator_CAB_"+cabID;
                cabs = (JSONArray) locals.get(cabThreadLocalCacheKey);
                if(cabs == null){
                    cabs = WorkflowSDPODAPIUtil.getList("cab", xpath[0].searchCriteria);
                    locals.put(cabThreadLocalCacheKey,cabs);
                } 

				if (cabs.length() > 0) {
                    String cabName = cabs.optJSONObject(0).optString("name");
                    if (xpath[1].searchCriteria == null) {
                        return cabName;
                    } else {
                        JSONArray users = null;
                        String cabUserThreadLocalCacheKey = null;
                        Long cabUserID  = xpath[1].searchCriteria.optLong("value");
                        cabUserThreadLocalCacheKey = "XPathEvaluator_User_"+cabUserID;
                        users = (JSONArray) locals.get(cabUserThreadLocalCacheKey);
                        if(users == null){
                            users = WorkflowSDPODAPIUtil.getList("user", xpath[1].searchCriteria);
                            locals.put(cabUserThreadLocalCacheKey,users);
                        }

                        if(users.length() > 0) {
                            return (cabName + " " + "\u00bb" + " " + users.optJSONObject(0).optString("name"));
                        }
                    }
                }
            } else if(xpathString.startsWith("request.")) {
		    	// Only three request paths have labels; any other request path yields null.
		    	if("request.requester".equals(xpathString)) {
		    		return SDResourceBundle.getI18nMsg("sdp.header.requester");
		    	}
		    	if("request.technician".equals(xpathString)) {
		    		return SDResourceBundle.getI18nMsg("sdp.requests.common.technician");
		    	}
		    	if("request.group.technicians".equals(xpathString)) {
		    		return SDResourceBundle.getI18nMsg("sdp.common.group_members");
		    	}
		    } else if (xpathString.startsWith("change.")) {
		        // The four built-in change roles map to fixed keys. Other change paths use the
		        // role id from the second segment's filter, then fall back to the change_role
		        // whose stored xpath equals this string.
		        String value = null;
		        if (xpathString.equals("change.cabs")) {
		            value = "CAB";
		        } else if (xpathString.equals("change.change_manager")) {
		            value = "ChangeManager";
		        } else if (xpathString.equals("change.change_owner")) {
		            value = "ChangeOwner";
		        } else if (xpathString.equals("change.change_requester")) {
		            value = "ChangeRequester";
		        }
		        if (value != null) {
		            return ChangeAdminUtil.getInstance().getRoleDisplayName(value);
		        } else {
		            String roleName = null;
		            if (xpath[1].searchCriteria != null) {
		                roleName = ChangeAdminUtil.getInstance().getRoleDisplayName(Long.valueOf(Long.parseLong(xpath[1].searchCriteria.optString("value"))));
		            }
		            if(roleName != null) {
		                return roleName;
		            } else {
		                JSONArray roles = WorkflowSDPODAPIUtil.getList("change_role" ,RuleParser.getCriteriaObject("xpath", xpathString, 0));
		                if(roles.length() > 0) {
		                    return roles.optJSONObject(0).optString("name");		                    
		                }
		            }

		        }
		    } else if (xpathString.startsWith("release.")) {
		        
		        // Release roles are matched by id when the second segment is "roles" filtered on
		        // "role.id". They are matched by case-insensitive internal name when the second
		        // segment is anything else. A non-numeric id leads to null, and other errors also
		        // return null.
		        try {
		        JSONArray allReleaseRoles = com.calvodex.servicedesk.release.utils.ReleaseAdminUtil.getInstance().getAllReleaseRoles();
		        
		        if (allReleaseRoles == null || allReleaseRoles.length() <= 0) {
		            return null;
		        }

		        if (xpath.length > 1 && "roles".equals(xpath[1].entityOrFieldName) && xpath[1].searchCriteria != null) {
		            String field = xpath[1].searchCriteria.optString("field");
		            String value = xpath[1].searchCriteria.optString("value");
		            
		            if ("role.id".equals(field)) {
		                try {
		                long roleId = Long.parseLong(value);
		                for (int ri = 0; ri < allReleaseRoles.length(); ri++) {
		                    JSONObject roleObj = allReleaseRoles.optJSONObject(ri);
		                    if (roleObj != null && roleObj.optLong("id") == roleId) {
		                        return roleObj.optString("name");
		                    }
		                }
		                } catch (NumberFormatException e) {}
		            }
		        }

		        if (xpath.length > 1 && !"roles".equals(xpath[1].entityOrFieldName)) {
		            String xpathInternalName = xpath[1].entityOrFieldName;
		            for (int ri = 0; ri < allReleaseRoles.length(); ri++) {
		                JSONObject roleObj = allReleaseRoles.optJSONObject(ri);
		                if (roleObj != null) {
		                    String internalName = roleObj.optString("internal_name");
		                    if (internalName != null && internalName.equalsIgnoreCase(xpathInternalName)) {
		                        return roleObj.optString("name");
		                    }
		                }
		            }
		        }
		        } catch (Exception e) {
		        }
		    }
        } catch (Exception ex) {
               // Ignore
        }
        return null;
    }

}
