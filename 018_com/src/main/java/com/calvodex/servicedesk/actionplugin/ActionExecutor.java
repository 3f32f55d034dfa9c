/*
 * Runs a configured action against one entity and hands it the entity's current JSON together with
 * a diff against its earlier state. Subclasses supply the module-specific parts: turning an id or
 * an old DataObject into JSON, a hook run before the action, handling of the action's result, and
 * the allowed menus. performMenuAction gathers the old and current JSON and calls
 * getDiffJSONObject. It wraps everything in ExecutorData and looks up the action class through
 * ActionExecutionUtil. getDiffJSONObject compares field by field, with special rules for nested
 * objects, custom fields and roles.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActionExecutor {

    /**
     * Lists of action data keyed by string, shared with subclasses.
     */
    protected HashMap<String, ArrayList<ActionData>> actionMap             = new HashMap<String, ArrayList<ActionData>>();

    private static Logger                            logger                = Logger.getLogger(ActionExecutor.class.getName());

    /**
     * Helper used by the diff code to build maps, ID sets and diff entries.
     */
    private ActionExecutionUtil                      actionUtil            = ActionExecutionUtil.getInstance();

    protected String                                 module                = null;

    protected ActionExecutor(String module) {
        this.module = module;
    }

    /**
     * Called with the action's result, and also with a failure result when the action run throws.
     */
    protected abstract void handleReturnOperation(Long id, JSONObject object, ExecutorData executorData);

    protected abstract JSONObject fetchEntityAsJSON(Long id, HashMap additionalProps);

    protected abstract JSONObject fetchOldDataObjectAsJSON(DataObject oldDataObject, String idStr);

    protected abstract void handlePreInvokeAction(Long id, ExecutorData executorData);

    public abstract JSONObject getAllowedMenus(HashMap additionalProps);

    /* HashMap -> {"executorClass":class,"EXECUTORTYPE":type,"Old_Data_Object":DO,"old_JSON":json,"module":module} */
    public JSONObject performMenuAction(Long id, HashMap additionalProps) throws Exception {
        // Resolves the action class from executorClass. For the script executor type, the class is
        // replaced with the script executor, and the original executorClass value is kept under
        // scriptName.
        String invokeClass = (String) additionalProps.get("executorClass");
        String exeType = (String) additionalProps.get("EXECUTORTYPE");
        if ("script".equals(exeType)) {
            invokeClass = "com.calvodex.servicedesk.actionplugin.SDPScriptExecutor";
            additionalProps.put("scriptName", additionalProps.get("executorClass"));
        }
        JSONObject oldDataObjectJSON = new JSONObject();
        // Old state comes first from the old DataObject through the subclass. An old_JSON entry,
        // if present, replaces it, so old_JSON wins when both are given. If neither is present,
        // the old JSON stays empty and the diff is empty.
        if (additionalProps != null && additionalProps.containsKey("Old_Data_Object")) {
            DataObject oldDataObject = (DataObject) additionalProps.get("Old_Data_Object");
            if (oldDataObject != null) {
                oldDataObjectJSON = fetchOldDataObjectAsJSON(oldDataObject, id.toString());
            }
        }
        if (additionalProps != null && additionalProps.containsKey("old_JSON")) {
            oldDataObjectJSON = (JSONObject) additionalProps.get("old_JSON");
        }
        // The diff is computed before the action runs, so the action receives the changes between
        // the old and current state.
        JSONObject entityJSONObject = fetchEntityAsJSON(id, additionalProps);
        JSONObject diffJSONObject = getDiffJSONObject(oldDataObjectJSON, entityJSONObject);
        String moduleInfo = null;
        if (additionalProps.containsKey("module")) {
            moduleInfo = (String) additionalProps.get("module");
        }
        ExecutorData executorData = new ExecutorData(additionalProps, entityJSONObject, diffJSONObject, null, moduleInfo);
        JSONObject returnJSON = new JSONObject();
        try {
            logger.log(Level.INFO, "invokeClass::::::::::::" + invokeClass);
            // The pre-invoke hook runs inside the try, so a failure in it also produces a failure
            // result.
            handlePreInvokeAction(id, executorData);
            ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(invokeClass);
            returnJSON = actionInfClass.execute(executorData);
            // A null result skips the return handling, and null is returned to the caller.
            if (returnJSON != null) {
                handleReturnOperation(id, returnJSON, executorData);
            }
        }
        catch (Exception e) {
            // If execute threw, returnJSON is still the empty object created above. If
            // handleReturnOperation threw, the failure keys are added to the action's own result
            // and the handler is called a second time. An exception from this second call is not
            // caught.
            returnJSON.put("result", "failure");
            returnJSON.put("message", e.getMessage());
            handleReturnOperation(id, returnJSON, executorData);
        }
        return returnJSON;
    }

    /**
     * Builds a diff of newJSON against oldJSON, key by key over the old keys, and then adds keys
     * found only in newJSON. Entries are written by constructDiffJSONForFields, except for
     * custom_fields and roles, whose arrays are built here. An empty or null oldJSON gives an
     * empty diff, even when newJSON has fields.
     */
    protected JSONObject getDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) throws JSONException {
        JSONObject diffJSON = new JSONObject();
        // A copy of newJSON whose keys are removed as the old keys are visited; the keys that
        // remain are ones added in the new state.
        JSONObject clonedJSON = new JSONObject(newJSON.toString());
        if (oldJSON != null && oldJSON.length() > 0) {
            Iterator keyIterator = oldJSON.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next().toString();
                Boolean keyValueChanged = false;
                if ((oldJSON.get(key) != JSONObject.NULL) && (newJSON.has(key))) {
                    // Plain values are compared as strings ignoring case, so "Open" and "OPEN"
                    // count as unchanged, and 5 matches "5".
                    if ((!(oldJSON.get(key) instanceof JSONObject)) && (!(oldJSON.get(key) instanceof JSONArray))) {
                        String oldValue = oldJSON.get(key).toString();
                        String newValue = newJSON.get(key).toString();
                        if (!(oldValue.equalsIgnoreCase(newValue))) {
                            keyValueChanged = true;
                        }
                    }
                    else {
                        if (oldJSON.get(key) instanceof JSONObject) {
                            JSONObject oldValue = (JSONObject) oldJSON.get(key);
                            // A nested object that became null counts as changed.
                            if (newJSON.get(key) == JSONObject.NULL) {
                                keyValueChanged = true;
                            }
                            else {
                                JSONObject newValue = (JSONObject) newJSON.get(key);
                                // To support category & subcategory key which has value key as name
                                String idType = "id";
                                if (newValue.has("value")) {
                                    idType = "value";
                                }
                                if (key.equalsIgnoreCase("state")) {
                                    String previousState = (oldValue.toString());
                                    String currentState = (newValue.toString());
                                    // state is compared as a whole object
                                    if (!previousState.equalsIgnoreCase(currentState)) {
                                        keyValueChanged = true;
                                    }
                                }
                                else {
                                    // Other nested objects are equal when their id matches, or
                                    // their value when the new object has one; other members are
                                    // ignored. Example: old {"id":3,"name":"A"} against new
                                    // {"id":3,"name":"B"} is no change.
                                    if (!(oldValue.get(idType).equals(newValue.get(idType)))) {
                                        keyValueChanged = true;
                                    }
                                }
                            }
                        }
                        else if (oldJSON.get(key) instanceof JSONArray) {
                            JSONArray oldJSONArray = new JSONArray();
                            JSONArray newJSONArray = new JSONArray();
                            if (newJSON.has(key) && newJSON.get(key) instanceof JSONArray) {
                                newJSONArray = (JSONArray) newJSON.get(key);
                            }
                            if (oldJSON.has(key)) {
                                oldJSONArray = (JSONArray) oldJSON.get(key);
                            }
                            // custom_fields and roles never set keyValueChanged; their diff arrays
                            // are put into diffJSON directly, and only when non-empty.
                            if (key.equalsIgnoreCase("custom_fields") || key.equalsIgnoreCase("roles")) {
                                if (key.equalsIgnoreCase("custom_fields")) {
                                    JSONArray udfArray = new JSONArray();
                                    // Custom fields are compared only when both arrays have
                                    // entries; if either array is empty, no custom_fields diff is
                                    // recorded.
                                    if (oldJSONArray.length() > 0 && newJSONArray.length() > 0) {
                                        HashMap valueMap = new HashMap();
                                        HashMap secondValueMap = new HashMap();
                                        String[] subKeys = new String[] { "value", "label" };
                                        for (int k = 0; k < oldJSONArray.length(); k++) {
                                            JSONObject firstElement = (JSONObject) oldJSONArray.get(k);
                                            // Maps each field name to a list of its value and
                                            // label; only the first entry, the value, is compared
                                            // below.
                                            actionUtil.populateMapFromGivenJSON(firstElement, "name", subKeys, valueMap);
                                        }
                                        for (int k = 0; k < newJSONArray.length(); k++) {
                                            JSONObject secondElement = (JSONObject) newJSONArray.get(k);
                                            actionUtil.populateMapFromGivenJSON(secondElement, "name", subKeys, secondValueMap);
                                        }
                                        Iterator udfKeyIterator = valueMap.keySet().iterator();
                                        while (udfKeyIterator.hasNext()) {
                                            String udfKey = (String) udfKeyIterator.next();
                                            ArrayList vl1 = (ArrayList) valueMap.get(udfKey);
                                            ArrayList vl2 = (ArrayList) secondValueMap.get(udfKey);
                                            if (vl2 != null) {
                                                // Three cases record a change: the value was
                                                // cleared, the value changed (compared with equals,
                                                // so case matters), or an empty value was set. Null
                                                // in both, or equal values, record nothing.
                                                if (((!vl1.get(0).equals(JSONObject.NULL)) && (vl2.get(0).equals(JSONObject.NULL)))) {
                                                    actionUtil.constructDiffJSONForUDF(udfKey, vl1, vl2, udfArray);
                                                }
                                                else if (!vl1.get(0).equals(JSONObject.NULL) && !vl2.get(0).equals(JSONObject.NULL) && !vl1.get(0).equals(vl2.get(0))) {
                                                    actionUtil.constructDiffJSONForUDF(udfKey, vl1, vl2, udfArray);
                                                }
                                                else if (vl1.get(0).equals(JSONObject.NULL) && !vl2.get(0).equals(JSONObject.NULL)) {
                                                    actionUtil.constructDiffJSONForUDF(udfKey, vl1, vl2, udfArray);
                                                }
                                            }
                                            else {
                                                // A field present only in the old array is recorded
                                                // with no new values.
                                                actionUtil.constructDiffJSONForUDF(udfKey, vl1, null, udfArray);
                                            }
                                            // Removing each seen name leaves only the fields that
                                            // appear solely in the new array for the loop below.
                                            secondValueMap.remove(udfKey);
                                        }
                                        Iterator secondKeyIterator = secondValueMap.keySet().iterator();
                                        while (secondKeyIterator.hasNext()) {
                                            String udfKey = (String) secondKeyIterator.next();
                                            ArrayList vl1 = (ArrayList) secondValueMap.get(udfKey);
                                            // Fields found only in the new array are recorded only
                                            // if they carry a non-null value.
                                            if (vl1.get(0) != null && !vl1.get(0).equals(JSONObject.NULL)) {
                                                actionUtil.constructDiffJSONForUDF(udfKey, null, vl1, udfArray);
                                            }
                                        }
                                    }
                                    if (udfArray.length() > 0) {
                                        diffJSON.put(key, udfArray);
                                    }
                                }
                                else if (key.equalsIgnoreCase("roles")) {
                                    JSONArray oldroleObj = (JSONArray) oldJSON.get("roles");
                                    JSONArray newroleObj = (JSONArray) newJSON.get("roles");
                                    HashMap oldMap = new HashMap();
                                    HashMap newMap = new HashMap();
                                    // Maps each role id to its users list. Roles with no users are
                                    // left out of the maps, so a role that lost all its users
                                    // shows as present only in the old map.
                                    for (int k = 0; k < oldroleObj.length(); k++) {
                                        JSONObject oldrole = (JSONObject) oldroleObj.get(k);
                                        if ((oldrole.get("users") instanceof JSONArray && ((JSONArray) oldrole.get("users")).length() > 0)) {
                                            actionUtil.populateMapFromGivenJSON(oldrole, "id", new String[] { "users", "name" }, oldMap);
                                        }
                                        JSONObject newrole = (JSONObject) newroleObj.get(k);
                                        if ((newrole.get("users") instanceof JSONArray && ((JSONArray) newrole.get("users")).length() > 0)) {
                                            actionUtil.populateMapFromGivenJSON(newrole, "id", new String[] { "users", "name" }, newMap);
                                        }
                                    }
                                    if (oldMap.keySet().isEmpty() && newMap.keySet().isEmpty()) {
                                        if (!oldMap.keySet().isEmpty()) {
                                            diffJSON.put("roles", oldJSON.get("roles"));
                                        }
                                        else if (!newMap.keySet().isEmpty()) {
                                            diffJSON.put("roles", newJSON.get("roles"));
                                        }
                                    }
                                    else {
                                        // Each role in the old map is matched against the new map
                                        // and removed from it, so newMap ends up holding only
                                        // roles not seen in the old map. Example: old role 5 with
                                        // users 1 and 2 against new role 5 with users 1 and 3. The
                                        // lengths match, but the new set lacks 2, so role 5
                                        // differs.
                                        Iterator oldIterator = oldMap.keySet().iterator();
                                        JSONArray diffArray = new JSONArray();
                                        while (oldIterator.hasNext()) {
                                            Long id = (Long) oldIterator.next();
                                            ArrayList newList = newMap.containsKey(id) ? (ArrayList) newMap.get(id) : null;
                                            ArrayList oldList = (ArrayList) oldMap.get(id);
                                            newMap.remove(id);
                                            Boolean differs = false;
                                            if (newList != null && oldList != null) {
                                                JSONArray newUserList = (JSONArray) newList.get(0);
                                                JSONArray oldUserList = (JSONArray) oldList.get(0);
                                                if (newUserList.length() != oldUserList.length()) {
                                                    differs = true;
                                                }
                                                else {
                                                    Set newSet = actionUtil.getIDAsSet(newUserList, "id");
                                                    Set oldSet = actionUtil.getIDAsSet(oldUserList, "id");
                                                    if (!newSet.containsAll(oldSet)) {
                                                        differs = true;
                                                    }
                                                }
                                            }
                                            else if (newList == null) {
                                                differs = true;
                                            }
                                            else if (oldList == null) {
                                                differs = true;
                                            }
                                            if (differs) {
                                                // constructDiffJSONForRoles returns the array to
                                                // keep using, and its result replaces diffArray.
                                                diffArray = actionUtil.constructDiffJSONForRoles(id, newList, oldList, diffArray);
                                            }
                                        }
                                        if (!newMap.isEmpty()) {
                                            Iterator newIterator = newMap.keySet().iterator();
                                            while (newIterator.hasNext()) {
                                                Long id = (Long) newIterator.next();
                                                diffArray = actionUtil.constructDiffJSONForRoles(id, (ArrayList) newMap.get(id), null, diffArray);
                                            }
                                        }
                                        if (diffArray.length() > 0) {
                                            diffJSON.put("roles", diffArray);
                                        }
                                    }
                                }
                            }
                            else if (!(oldJSONArray.length() > 0 && newJSONArray.length() > 0)) {
                                if (oldJSONArray.length() > 0 && newJSONArray.length() == 0) {
                                    keyValueChanged = true;
                                }
                                else if (oldJSONArray.length() == 0 && newJSONArray.length() > 0) {
                                    keyValueChanged = true;
                                }
                            }
                            else {
                                Set firstValueSet = new HashSet<Long>();
                                Set secondValueSet = new HashSet<Long>();
                                Boolean check = false;
                                // With equal lengths, the arrays differ only when some new id is
                                // missing from the old ids, so a reordering of the same ids is no
                                // change.
                                if (oldJSONArray.length() != newJSONArray.length()) {
                                    keyValueChanged = true;
                                }
                                else {
                                    firstValueSet = actionUtil.getIDAsSet(oldJSONArray, "id");
                                    secondValueSet = actionUtil.getIDAsSet(newJSONArray, "id");
                                    keyValueChanged = !firstValueSet.containsAll(secondValueSet);
                                }
                            }
                        }
                    }
                }
                else if ((!newJSON.has(key)) && (oldJSON.get(key) != JSONObject.NULL) || (newJSON.has(key)) && (newJSON.get(key) != JSONObject.NULL)) {
                    keyValueChanged = true;

                }
                if (keyValueChanged) {
                    actionUtil.constructDiffJSONForFields(key, oldJSON, newJSON, diffJSON);
                }
                // Done for every old key, whether changed or not.
                clonedJSON.remove(key); // for newly added attributes
            }

            // Keys left in the copy are new fields, and each is recorded without its value being
            // checked.
            if (clonedJSON.length() > 0) {
                Iterator newIterator = clonedJSON.keys();
                while (newIterator.hasNext()) {
                    Object key = newIterator.next();
                    actionUtil.constructDiffJSONForFields(key, oldJSON, newJSON, diffJSON);
                }
            }
        }
        return diffJSON;
    }
}
