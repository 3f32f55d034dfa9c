/*
 * Keeps per-helpdesk metadata for API-based modules and turns it into query definitions. It reads
 * two XML config files (DynamicModuleList.xml and IgnoredZRModulesList.xml) and a JSON
 * custom-module mapping file, and caches what it parses in maps keyed by
 * zrHandler.getCurrentHelpdeskID(). Field metadata from zrHandler.getMetaInfo is filtered through
 * isIgnoredColumn to produce either a display-name-to-type column map or a fields_required list.
 * constructAPIQuery wraps that list, with optional created/updated time criteria, into a list_info
 * JSON that zrHandler converts to a SelectQuery. Caches fill lazily on first read.
 * updatingRenamedColAndModules rewrites the ignored-entities XML and clears the matching caches so
 * they are re-read.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance serves several helpdesks: each map field below is keyed by the current helpdesk ID,
 * and each entry is built the first time that helpdesk asks for it.
 */
public class APIBasedModuleManager {

    /**
     * The single instance, created on the first call to getInstance.
     */
    private static APIBasedModuleManager  apiBasedModuleManager = null;
    /**
     * Helpdesk ID to the "custom_module" JSON object, whose keys are API names and whose values
     * are module names. getModuleName looks up by key and getApiNameInJson searches by value.
     */
    private Map<Long,JSONObject> apiModulesMapping =  null;
    private ZRMEFrameWorkHandler zrHandler =null;
    /**
     * Helpdesk ID to a map of module name to the attribute HashMap parsed from
     * DynamicModuleList.xml.
     */
    private HashMap apiBasedModuleDetails = null;
    /**
     * Helpdesk ID to a map of module name to the list of ignored column display names.
     */
    private HashMap ignoredColumnDetails = null;
    /**
     * Helpdesk ID to the list of ignored module names.
     */
    private HashMap ignoredModuleDetails = null;
    /**
     * Helpdesk ID to a map of module name to the joined html-field string built in
     * getFieldRequired.
     */
    private HashMap apiModulesHtmlFields = null;
    /**
     * Assigned in getInstance rather than in the constructor, so methods that call commonUtil rely
     * on getInstance having run at least once.
     */
    private static IntegCommonUtil commonUtil = null;
    /**
     * Null until isMssql2016 first runs. After that it keeps its value for the life of the
     * instance and is shared by all helpdesks.
     */
    private Boolean isMssql2016Cache = null;

    /**
     * Package-private, so other packages must go through getInstance; all caches start empty.
     */
    APIBasedModuleManager() throws Exception{
        apiBasedModuleDetails = new HashMap();
        ignoredModuleDetails = new HashMap();
        ignoredColumnDetails = new HashMap();
        apiModulesMapping = new HashMap<>();
        zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        apiModulesHtmlFields = new HashMap();

    }

    /**
     * Creates the instance and the shared commonUtil together on first use, then returns the same
     * object on every later call.
     */
    public static APIBasedModuleManager getInstance() throws Exception
    {
        if(apiBasedModuleManager ==null){
            apiBasedModuleManager = new APIBasedModuleManager();
            commonUtil = IntegCommonUtil.getInstance();
        }
        return apiBasedModuleManager;
    }

    /**
     * Null until the mapping file has been loaded for the current helpdesk.
     */
    public JSONObject getInstanceMapping()
    {
        return apiModulesMapping.get(zrHandler.getCurrentHelpdeskID());
    }

    public void setInstanceMapping(JSONObject apiBasedMapping)
    {
        apiModulesMapping.put(zrHandler.getCurrentHelpdeskID(),apiBasedMapping);
    }

    /**
     * Returns the file's JSON, or null when the file is missing or blank. A missing file is
     * created empty, so later calls also find it blank and return null. Lines are trimmed and
     * joined with no separator: the lines `{"a":` and ` "b"}` become `{"a":"b"}`, and any
     * whitespace at line ends inside a string value is lost.
     */
    public JSONObject readModulesFile(String file) throws IOException
    {
        BufferedReader reader = null;
        StringBuilder jsonReader =  null;
        try{
            File copyFile = new File(file);
            if(!copyFile.exists()){
                copyFile.createNewFile();
                return null;
            }
            jsonReader = new StringBuilder();
            reader  = new BufferedReader(new FileReader(copyFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                jsonReader.append(line.trim());
            }
        }
        finally {
            if(reader !=null){
                reader.close();
            }
        }
        // Blank content yields null here instead of reaching the JSONObject constructor, which
        // would throw on empty text.
        if(jsonReader.toString().trim().isEmpty()){
            return null;
        }
        JSONObject copyModules = new JSONObject(jsonReader.toString());
        return copyModules;
    }

    /**
     * FileWriter without append mode replaces the whole file with the compact JSON text, with no
     * trailing newline.
     */
    public void writeModulesFile(JSONObject moduleDetails,String file) throws IOException
    {
        BufferedWriter writer = null;
        try {
            File copyFile = new File(file);
             writer = new BufferedWriter(new FileWriter(copyFile));
             writer.write(moduleDetails.toString());
        }
        finally {
            if(writer !=null){
                writer.close();
            }
        }
    }

    /**
     * Reverse lookup that scans the mapping for an entry whose value equals moduleName and returns
     * its API-name key. Returns null when the file is missing or blank, or when no value matches.
     * If two keys share a value, the one returned depends on JSONObject's key order.
     */
    public String getApiNameInJson(String moduleName) throws Exception
    {
        JSONObject mapping = getInstanceMapping();
        JSONObject json = null;
        if(mapping==null) {
            // The mapping file sits under the root directory plus ZREPORTS. Only this first load
            // reads from disk; later calls use the cached mapping.
            json = readModulesFile(zrHandler.getESMDir(zrHandler.getRootDir()+ ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.CUSTOMMODULE_JSON_PATH));
            if(json==null){
                return null;
            }
            // getJSONObject throws if the file has no "custom_module" object, so nothing is cached
            // in that case.
            mapping = json.getJSONObject("custom_module");
            setInstanceMapping(mapping);

        }
        String key = null;
        if(mapping!=null) {
            Iterator itr = mapping.keys();
            while (itr.hasNext()) {
                key = (String) itr.next();
                if (mapping.getString(key).equals(moduleName)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Forward lookup from API name to module name. When the mapping file is missing or blank it
     * falls back to zrHandler.getApiModuleName and caches nothing, so the file is checked again on
     * the next call. When the file exists but lacks the key, optString returns null and there is
     * no fallback.
     */
    private String getModuleName(String apiName) throws Exception {
        JSONObject mapping = getInstanceMapping();
        JSONObject json = null;
        if(mapping==null){
            json = readModulesFile(zrHandler.getESMDir(zrHandler.getRootDir()+ ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.CUSTOMMODULE_JSON_PATH));
            if(json==null){
                return zrHandler.getApiModuleName(apiName);
            }
            mapping = json.getJSONObject("custom_module");
            setInstanceMapping(mapping);
        }
        return mapping.optString(apiName,null);
    }

    /**
     * Turns the entity ID into an API name through zrHandler, then uses the forward lookup.
     */
    public String getModuleName(Long entityId) throws Exception
    {
        return getModuleName(zrHandler.getApiName(entityId));
    }

    /**
     * Builds a map from display name to column type. Keys listed in the module's parentObject are
     * containers whose nested "fields" are flattened into the same map. Display names pass through
     * replaceDoubleQuoteToSingleQuote. If two fields share a display name, the one processed later
     * overwrites the earlier entry.
     */
    public HashMap<String,String> customColumnDetail(String moduleName,JSONObject metaInfo)throws Exception{
        JSONObject field=metaInfo.getJSONObject("fields");
        // The list comes from the comma-split parentObject attribute. For modules not in
        // DynamicModuleList.xml it is the custom_module entry's list.
        List parentObjectNames =  (List)getParamValueForApiBased(moduleName,"parentObject");
        HashMap<String,String> columns = new HashMap<String,String>();
        Iterator<String> keys = field.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject object  = field.getJSONObject(key);
            if(parentObjectNames.contains(key)){
                JSONObject fields = object.getJSONObject("fields");
                Iterator<String> cmkeys = fields.keys();
                while(cmkeys.hasNext()){
                    String fieldName = cmkeys.next();
                    JSONObject udfObject  = fields.getJSONObject(fieldName);
                    // isFieldRequired is false here, so the MSSQL multi-select exclusion in
                    // isIgnoredColumn does not drop columns from this map.
                    if(!isIgnoredColumn(moduleName,fieldName,udfObject,false)){
                        String type = udfObject.getString("type");
                        type = alterType(type,udfObject);
                        // A lookup field is typed "string" even when alterType returned "Email" or
                        // "Url".
                        if(udfObject.has("lookup_entity")){
                            type = "string";
                        }
                        columns.put(commonUtil.replaceDoubleQuoteToSingleQuote(udfObject.getString("display_name")),
                                type);
                    }
                }
            }
            else{
                if(!isIgnoredColumn(moduleName,key,object,false)){
                    String type =object.getString("type");
                    type =alterType(type,object);
                    if(object.has("lookup_entity")){
                        // For a module and key listed in EMAILIDINCLUDEFIELDS, a lookup whose
                        // display name is "Owner" produces two string columns, "Owner Email" and
                        // "Owner".
                        if(ZRMEHandlerConstant.EMAILIDINCLUDEFIELDS.containsKey(moduleName) && ((List) ZRMEHandlerConstant.EMAILIDINCLUDEFIELDS.get(moduleName)).contains(key)){
                            columns.put(commonUtil.replaceDoubleQuoteToSingleQuote(object.getString("display_name"))+" Email","string");
                        }
                        type = "string";
                    }
                    columns.put(commonUtil.replaceDoubleQuoteToSingleQuote(object.getString("display_name")),type);
                }
            }
        }
        return columns;
    }

    /**
     * Only a display_type of Email or Url (any case) changes the type. For example, type "string"
     * with display_type "email" becomes "Email", and any other display_type leaves the type as
     * given.
     */
    private String alterType(String type,JSONObject object)
    {
        String displayType = object.optString("display_type","");
        if(displayType.equalsIgnoreCase("Email")){
            type="Email";
        }
        else if(displayType.equalsIgnoreCase("Url")){
            type="Url";
        }
        return type;
    }

    /**
     * Builds the fields_required array of API field paths for the query, skipping ignored columns.
     * It also records the module's joined html-field string for getHtmlFields as a side effect, so
     * constructAPIQuery refreshes that value each time it runs.
     */
    private JSONArray getFieldRequired(String moduleName) throws Exception
    {
        String htmlFields = null;
        JSONArray fieldRequired=new JSONArray();
        String apiName =getApiName(moduleName);
        JSONObject metaInfo = zrHandler.getMetaInfo(apiName);
        List parentObjectNames =  (List)getParamValueForApiBased(moduleName,"parentObject");
        JSONObject field=metaInfo.getJSONObject("fields");
        Iterator<String> keys = field.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject object = field.getJSONObject(key);
            if(parentObjectNames.contains(key)){
                JSONObject fields = object.getJSONObject("fields");
                Iterator<String> cmkeys = fields.keys();
                while(cmkeys.hasNext()) {
                    String fieldName = cmkeys.next();
                    JSONObject fieldJson = fields.getJSONObject(fieldName);
                    String lookup_entity = fieldJson.optString("lookup_entity", null);
                    String displayType = fieldJson.optString("display_type", null);
                    if (!isIgnoredColumn(moduleName, fieldName, fieldJson, true)) {
                        // For CI modules, a nested field is addressed through its parent: parent
                        // key p and field f become "p.f".
                        if (zrHandler.isCIModule(apiName)) {
                            fieldName = key + "." + fieldName;
                        }
                        // Multi-select and checkbox lookups request the referenced entity's
                        // lookup_field, for example "f.lf" for lookup_field "lf". Display types
                        // are matched ignoring case here.
                        if (lookup_entity != null && ("MultiSelect".equalsIgnoreCase(displayType) || "CheckBox".equalsIgnoreCase(displayType))) {
                            fieldRequired.put(fieldName+"."+fieldJson.getString("lookup_field"));
                        } else {
                            fieldRequired.put(fieldName);
                        }
                    }
                }
            }
            else{
                if (!isIgnoredColumn(moduleName, key, object, true)) {
                    String lookup_entity = object.optString("lookup_entity", null);
                    String displayType = object.optString("display_type", null);
                    if (lookup_entity != null) {
                        // Lookups to an entity whose name ends in "_descriptive_field" request
                        // that entity's description sub-field.
                        if (lookup_entity.endsWith("_descriptive_field")) {
                            fieldRequired.put(key + ".description");
                        } else if ("MultiSelect".equals(displayType) || "CheckBox".equals(displayType)) {
                            fieldRequired.put(key + "." + object.getString("lookup_field"));
                        } else {
                            // A single-value lookup asks for its lookup_field sub-path unless that
                            // field is "name" (any case) or absent; in those cases the bare key is
                            // requested.
                            if(object.has("lookup_field") && !("name".equalsIgnoreCase(object.getString("lookup_field")))) {
                                fieldRequired.put(key+"."+object.getString("lookup_field"));
                            }
                            else {
                                fieldRequired.put(key);
                            }
                        }
                    } else {
                        fieldRequired.put(key);
                    }
                }
            }
        }

        // Names are joined with the literal text '','' between them, so the list ["a","b"] gives
        // a'','' b without spaces, that is "a'',''b". When a module has no entry, setHtmlFields is
        // not called and any earlier stored value stays.
        if (ZRMEHandlerConstant.APIHTMLFIELDS.containsKey(moduleName)) {
            List htmlFieldsList = (List) ZRMEHandlerConstant.APIHTMLFIELDS.get(moduleName);
            for (int i = 0; i < htmlFieldsList.size(); i++) {
                if (htmlFields == null) {
                    htmlFields =(String) htmlFieldsList.get(i);
                } else {
                    htmlFields = htmlFields + "\'\',\'\'" + (String) htmlFieldsList.get(i);
                }
            }
            setHtmlFields(moduleName, htmlFields);
        }
        return fieldRequired;
    }

    /**
     * True only when the active database is mssql and zrHandler reports a version below 14. Both
     * values are read once and never refreshed, whichever helpdesk is current.
     */
    private boolean isMssql2016() throws Exception {
        if(isMssql2016Cache == null) {
            String dbServer = zrHandler.getActiveDatabase();
            boolean isMssql = "mssql".equalsIgnoreCase(dbServer);
            isMssql2016Cache = isMssql && zrHandler.getDBVersion() < 14;
        }
        return isMssql2016Cache;
    }

    /**
     * Creates the per-helpdesk map the first time a module's html fields are stored for that
     * helpdesk.
     */
    private void setHtmlFields(String moduleName,String htmlFields){
        HashMap htmlFieldsOfPortal = (HashMap)apiModulesHtmlFields.get(zrHandler.getCurrentHelpdeskID());
        if(htmlFieldsOfPortal == null){
            htmlFieldsOfPortal = new HashMap();
            apiModulesHtmlFields.put(zrHandler.getCurrentHelpdeskID(),htmlFieldsOfPortal);
        }
        htmlFieldsOfPortal.put(moduleName,htmlFields);
    }


    /**
     * The checks run in this order. First, a display name in the module's ignored list. Second, on
     * the MSSQL condition and only for fields_required, multi-select, checkbox or multiple=true
     * fields. Third, Association type, a missing display_name, or the key deleted_time. Last,
     * display types Url, Attachment, Color and Html. The first match returns true.
     */
    public boolean isIgnoredColumn(String moduleName,String apiKey,JSONObject fieldJSON,boolean isFieldRequired) throws Exception {
        List ignoredColumns = null;
        String displayType = fieldJSON.optString("display_type",null);
        if(getIgnoredColumnDetails().containsKey(moduleName)){
            ignoredColumns = (List)getIgnoredColumnDetails().get(moduleName);
        }
        // Display names are matched exactly and case-sensitively against the XML entries.
        if(ignoredColumns!=null && ignoredColumns.contains(fieldJSON.optString("display_name",null))){
            return true;
        }
        if(isMssql2016()) {
            // equals(true) matches only a Boolean true; a "multiple" value stored as the string
            // "true" does not match.
            if (isFieldRequired && ("MultiSelect".equalsIgnoreCase(displayType) || "CheckBox".equalsIgnoreCase(displayType) || (fieldJSON.has("multiple") && fieldJSON.get("multiple").equals(true)))) {
                return true;
            }
        }
        if("Association".equalsIgnoreCase(fieldJSON.optString("type",""))||(!fieldJSON.has("display_name")) || "deleted_time".equalsIgnoreCase(apiKey)){
            return true;
        }

        if("Url".equalsIgnoreCase(displayType) || "Attachment".equalsIgnoreCase(displayType) ||
                "Color".equalsIgnoreCase(displayType) || "Html".equalsIgnoreCase(displayType) )
            return true;

        return false;
    }

    /**
     * Returns null until getFieldRequired has run for this module on the current helpdesk, or when
     * the module has no APIHTMLFIELDS entry.
     */
    public String getHtmlFields(String moduleName){
        HashMap htmlFieldsOfPortal =  (HashMap)apiModulesHtmlFields.get(zrHandler.getCurrentHelpdeskID());
        if(htmlFieldsOfPortal == null){
            return null;
        }
        return (String)htmlFieldsOfPortal.get(moduleName);
    }
    /**
     * Parses DynamicModuleList.xml once per helpdesk into module name to attribute map. Each
     * api_module element must carry name, parentObject, the three criteria attributes, pkcolumn,
     * baseTable and isDefault. getNamedItem returns null for a missing attribute, so getNodeValue
     * then throws. An exception during parsing leaves nothing cached, so the next call parses
     * again.
     */
    public HashMap getApiBasedTablesDetails() throws Exception {
        HashMap apiModules =(HashMap)apiBasedModuleDetails.get(zrHandler.getCurrentHelpdeskID());
        if(apiModules == null) {
            apiModules = new HashMap();
            Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, File.separator + "sdp" + File.separator + "DynamicModuleList.xml"));
            NodeList column = docTable.getElementsByTagName("api_module");
            for(int i =0;i<column.getLength();i++) {
                String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
                HashMap details = new HashMap();
                // The split does not trim, so "a, b" yields "a" and " b", and only "a" will match
                // a field key.
                details.put("parentObject", Arrays.asList(column.item(i).getAttributes().getNamedItem("parentObject").getNodeValue().split(",")));
                details.put("criteriaCreatedTime", column.item(i).getAttributes().getNamedItem("criteriaCreatedTime").getNodeValue());
                details.put("criteriaUpdatedTime", column.item(i).getAttributes().getNamedItem("criteriaUpdatedTime").getNodeValue());
                details.put("criteriaDeletedTime", column.item(i).getAttributes().getNamedItem("criteriaDeletedTime").getNodeValue());
                details.put("pkcolumn",column.item(i).getAttributes().getNamedItem("pkcolumn").getNodeValue());
                details.put("baseTable",column.item(i).getAttributes().getNamedItem("baseTable").getNodeValue());
                details.put("isDefault",column.item(i).getAttributes().getNamedItem("isDefault").getNodeValue());
                // An absent or empty apiName is stored as an explicit null value.
                if(column.item(i).getAttributes().getNamedItem("apiName")!=null
                        && !column.item(i).getAttributes().getNamedItem("apiName").getNodeValue().equals("")){
                    details.put("apiName",column.item(i).getAttributes().getNamedItem("apiName").getNodeValue());
                }
                else{
                    details.put("apiName",null);
                }
                // Unlike apiName, an absent or empty i18NKeyFields leaves no key in the map at
                // all.
                if(column.item(i).getAttributes().getNamedItem("i18NKeyFields")!=null
                        && !column.item(i).getAttributes().getNamedItem("i18NKeyFields").getNodeValue().equals("")){
                    details.put("i18NKeyFields", Arrays.asList(column.item(i).getAttributes().getNamedItem("i18NKeyFields").getNodeValue().split(",")));
                }
                Node timeboundAttr = column.item(i).getAttributes().getNamedItem("timebound");
                // Defaults to true. Only an attribute equal to "false" in any case turns it off:
                // absent gives true, "FALSE" gives false, and "no" gives true.
                details.put("timeBound", timeboundAttr == null || !"false".equalsIgnoreCase(timeboundAttr.getNodeValue()));
                apiModules.put(name, details);
            }
            apiBasedModuleDetails.put(zrHandler.getCurrentHelpdeskID(), apiModules);
        }
        return apiModules;
    }

    /**
     * Groups every column element of IgnoredZRModulesList.xml by its modulename. Repeated display
     * names are kept as duplicates in the list.
     */
    public HashMap getIgnoredColumnDetails() throws Exception {
        List modules = null;
        HashMap ignoredColumnInModules = (HashMap)ignoredColumnDetails.get(zrHandler.getCurrentHelpdeskID());
        if(ignoredColumnInModules == null){
            ignoredColumnInModules = new HashMap();
            Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ ZRMEHandlerConstant.ZREPORTS, File.separator+"sdp"+File.separator+"IgnoredZRModulesList.xml"));
            NodeList column = docTable.getElementsByTagName("column");
            for(int i =0;i<column.getLength();i++){
                String moduleName = column.item(i).getAttributes().getNamedItem("modulename").getNodeValue();
                if(ignoredColumnInModules.get(moduleName) == null){
                    ignoredColumnInModules.put(moduleName,new ArrayList());
                }
                modules = (List) ignoredColumnInModules.get(moduleName);
                modules.add(column.item(i).getAttributes().getNamedItem("display_name").getNodeValue());
            }
            ignoredColumnDetails.put(zrHandler.getCurrentHelpdeskID(),ignoredColumnInModules);
        }
        return ignoredColumnInModules;
    }

    /**
     * Reads the module elements of the same XML file. This list is cached separately from the
     * column map, so each is invalidated on its own.
     */
    public List getIgnoredModulesDetails() throws Exception {
        List ignoredModules= (List) ignoredModuleDetails.get(zrHandler.getCurrentHelpdeskID());
        if(ignoredModules == null){
            ignoredModules = new ArrayList();
            Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ ZRMEHandlerConstant.ZREPORTS, File.separator+"sdp"+File.separator+"IgnoredZRModulesList.xml"));
            NodeList module = docTable.getElementsByTagName("module");
            for(int i =0;i<module.getLength();i++){
                ignoredModules.add(module.item(i).getAttributes().getNamedItem("name").getNodeValue());
            }
            ignoredModuleDetails.put(zrHandler.getCurrentHelpdeskID(),ignoredModules);
        }
        return ignoredModules;
    }

    /**
     * Applies module and column renames to IgnoredZRModulesList.xml. It rebuilds the
     * ignored_entities element with renamed copies, replaces the old element, writes the file, and
     * clears the cache of each section it rebuilt.
     */
    public void updatingRenamedColAndModules(Map renamedModules, Map renamedColumns) throws Exception {
        String fileName =zrHandler.getESMDir(zrHandler.getRootDir()+ ZRMEHandlerConstant.ZREPORTS, File.separator+"sdp"+File.separator+"IgnoredZRModulesList.xml");
        // With nothing renamed, the file is neither parsed nor rewritten.
        if(renamedModules.size()==0 && renamedColumns.size()==0){
            return ;
        }
        Document doc = commonUtil.getAsXMLDoc(fileName);
        // Only child elements named columns or modules are carried into the rebuilt element; any
        // other child nodes, including whitespace text, are left out.
        Node ignoredEntities = doc.getElementsByTagName("ignored_entities").item(0);
        Element newIgnoredEntities = doc.createElement("ignored_entities");
        NodeList ignoreList = ignoredEntities.getChildNodes();
        for(int node=0;node<ignoreList.getLength();node++){
            if(ignoreList.item(node).getNodeName().equals("columns")){
                Node ignoreColumnNode = ignoreList.item(node);
                if(renamedColumns.size()==0 && renamedModules.size()==0){
                    newIgnoredEntities.appendChild(doc.importNode(ignoreColumnNode,true));
                    continue;
                }
                Node newColumns = doc.createElement("columns");
                NodeList ignoreColumns  = ignoreColumnNode.getChildNodes();
                for(int i=0;i<ignoreColumns.getLength();i++){
                    if(ignoreColumns.item(i).getNodeName().equals("column")){
                        String moduleName = ignoreColumns.item(i).getAttributes().getNamedItem("modulename").getNodeValue();
                        String  columnName = ignoreColumns.item(i).getAttributes().getNamedItem("display_name").getNodeValue();
                        // The module rename is applied before the column lookup, so renamedColumns
                        // must be keyed by the new module name. For example, with module A renamed
                        // to B and renamedColumns {"B": {"x": "y"}}, a column entry (A, x) is
                        // written as (B, y).
                        if(renamedModules.get(moduleName)!=null){
                            moduleName =(String)renamedModules.get(moduleName);
                        }
                        if(renamedColumns.get(moduleName)!=null){
                            Map moduleRenameColumns = (Map)renamedColumns.get(moduleName);
                            if(moduleRenameColumns.get(columnName)!=null){
                                columnName =(String) moduleRenameColumns.get(columnName);
                            }
                        }
                        Element query = doc.createElement("column");
                        query.setAttribute("modulename", moduleName);
                        query.setAttribute("display_name", columnName);
                        newColumns.appendChild(query);
                    }
                }
                newIgnoredEntities.appendChild(newColumns);
                // Storing null makes getIgnoredColumnDetails see no cache and re-read the file on
                // its next call.
                ignoredColumnDetails.put(zrHandler.getCurrentHelpdeskID(),null);
            }
            if(ignoreList.item(node).getNodeName().equals("modules")){
                Node ignoreModuleNode = ignoreList.item(node);
                // Without module renames the modules section is copied unchanged, and the
                // ignored-module cache stays valid.
                if(renamedModules.size()==0){
                    newIgnoredEntities.appendChild(doc.importNode(ignoreModuleNode,true));
                    continue;
                }
                Node newModules = doc.createElement("modules");
                NodeList ignoreModules = ignoreModuleNode.getChildNodes();
                for(int i=0;i<ignoreModules.getLength();i++){
                    if(ignoreModules.item(i).getNodeName().equals("module")){
                        String moduleName = ignoreModules.item(i).getAttributes().getNamedItem("name").getNodeValue();
                        if(renamedModules.get(moduleName)!=null){
                            moduleName =(String)renamedModules.get(moduleName);
                        }
                        Element query = doc.createElement("module");
                        query.setAttribute("name", moduleName);
                        newModules.appendChild(query);
                    }
                }
                newIgnoredEntities.appendChild(newModules);
                ignoredModuleDetails.put(zrHandler.getCurrentHelpdeskID(),null);
            }
        }
        // Document.removeChild removes only direct children, so ignored_entities must be the root
        // element. Removing it first lets the new element become the document's single root.
        doc.removeChild(ignoredEntities);
        doc.appendChild(newIgnoredEntities);
        commonUtil.WriteIntoXMLFile(doc,fileName);
    }

    /**
     * Compares an older copy of field metadata with the current one by API key. It returns old
     * display name to new display name for each field whose name changed beyond letter case. Keys
     * missing from the current metadata, fields whose display type is in IGNORED_FIELD_TYPE, and
     * fields lacking display_name on either side are skipped.
     */
    public HashMap<String,String> renameColumnDetail(JSONObject copyModuleDetail,JSONObject moduleDetail,String moduleName)throws Exception{
        HashMap renameColumnList = new HashMap();
        List ignoredColumns = null;
        if(getIgnoredColumnDetails().get(moduleName)!=null){
            ignoredColumns = (List) getIgnoredColumnDetails().get(moduleName);
        }
        JSONObject fields =copyModuleDetail;
        Iterator<String> cmkeys = fields.keys();
        while(cmkeys.hasNext()){
            String key = cmkeys.next();
            if(moduleDetail.has(key)){
                JSONObject field = copyModuleDetail.getJSONObject(key);
                String displayType = field.optString("display_type",null);
                if(!ZRMEHandlerConstant.IGNORED_FIELD_TYPE.contains(displayType)){
                    if (!field.has("display_name") || !moduleDetail.getJSONObject(key).has("display_name")) continue;
                    String newColumnName = commonUtil.replaceDoubleQuoteToSingleQuote(moduleDetail.getJSONObject(key).getString("display_name"));
                    String oldColumnName = commonUtil.replaceDoubleQuoteToSingleQuote(field.getString("display_name"));
                    // A change in case only is not a rename: "Due date" becoming "Due Date" is
                    // skipped.
                    if (newColumnName.equalsIgnoreCase(oldColumnName)) continue;
                    renameColumnList.put(oldColumnName, newColumnName);
                }
            }
        }
        return renameColumnList;
    }

    /**
     * Maps display name to numeric field id for each field that has an id. Such a field must also
     * have display_name or getString throws. A repeated display name keeps the id of the field
     * processed last.
     */
    public HashMap<String,Long> displayNamesIDs(JSONObject moduleDetail) throws  Exception{
        HashMap<String,Long> displayNamesWithIDs = new HashMap<String,Long>();
        Iterator<String> cmkeys = moduleDetail.keys();
        while(cmkeys.hasNext()){
            String key = cmkeys.next();
            JSONObject field = moduleDetail.getJSONObject(key);
            if(field.has("id")){
                displayNamesWithIDs.put(commonUtil.replaceDoubleQuoteToSingleQuote(field.getString("display_name")),field.getLong("id"));
            }
        }
        return displayNamesWithIDs;
    }
    /**
     * Resolves a module's config entry in this order: an exact name in DynamicModuleList.xml, then
     * the "CI" entry for names like "CI Server Custom Fields", and otherwise the custom_module
     * entry. For custom modules, baseTable comes from zrHandler.getBaseTable rather than the XML.
     * A parameter missing from the chosen entry returns null.
     */
    public Object getParamValueForApiBased(String moduleName,String paramName) throws Exception
    {
        HashMap apiModuleDetails = null;
        if(getApiBasedTablesDetails().containsKey(moduleName)){
            apiModuleDetails =(HashMap)getApiBasedTablesDetails().get(moduleName);
        }
        else if(moduleName.startsWith("CI ") && moduleName.endsWith("Custom Fields")){
            apiModuleDetails = (HashMap)getApiBasedTablesDetails().get("CI");
        }
        else{
            apiModuleDetails = (HashMap)getApiBasedTablesDetails().get("custom_module");
            if(paramName.equals("baseTable")){
                return zrHandler.getBaseTable(getApiName(moduleName));
            }
        }
        return apiModuleDetails.get(paramName);
    }

    /**
     * True exactly when getParamValueForApiBased would fall through to the custom_module entry.
     */
    public boolean isCustomModule(String moduleName) throws  Exception {

        if(moduleName.startsWith("CI ") && moduleName.endsWith("Custom Fields")){
            return false;
        }
        if(getApiBasedTablesDetails().containsKey(moduleName)){
            return false;
        }

        return true;
    }

    /**
     * Builds the list_info request with start_index 0 and fields_required from getFieldRequired.
     * For incremental syncs, and for every sync of a time-bound module, it adds created/updated
     * time criteria; a full sync of a module whose timebound is "false" has none. The result is
     * handed to zrHandler to become a SelectQuery.
     */
    public SelectQuery constructAPIQuery(String moduleName,long fromDate,long toDate,boolean isFullSync) throws Exception{


        JSONObject input = new JSONObject();
        input.put("start_index",0);
        JSONArray array = getFieldRequired(moduleName);

        boolean timeBound = Boolean.TRUE.equals(getParamValueForApiBased(moduleName,"timeBound"));

        if(!isFullSync || timeBound){
            String createdColumnName =(String)getParamValueForApiBased(moduleName,"criteriaCreatedTime");
            String updatedColumnName= (String)getParamValueForApiBased(moduleName,"criteriaUpdatedTime");
            JSONArray searchCriteriaArr = new JSONArray();
            // Two top-level criteria are built, the second joined with "or", each holding an "and"
            // child as its upper bound. With fromDate 100 and toDate 200 this reads (created >=
            // 100 and created < 200) or (updated >= 100 and updated < 200). The exclusive upper
            // bound keeps back-to-back windows from counting a record twice.
            JSONObject createdCriteriaJson = getCriteriaJson(createdColumnName,"and","gte",fromDate);
            createdCriteriaJson.put("children",new JSONArray().put(getCriteriaJson(createdColumnName,"and","lt",toDate)));
            searchCriteriaArr.put(createdCriteriaJson);
            JSONObject updatedCriteriaJson = getCriteriaJson(updatedColumnName,"or","gte",fromDate);
            updatedCriteriaJson.put("children",new JSONArray().put(getCriteriaJson(updatedColumnName,"and","lt",toDate)));
            searchCriteriaArr.put(updatedCriteriaJson);
            input.put("search_criteria",searchCriteriaArr);
        }
        input.put("fields_required",array);
        JSONObject list_info =  new JSONObject();
        list_info.put("list_info",input);

        // The original exception is rethrown after logging, so callers still see the failure.
        try {
            return zrHandler.getSelectQueryforApiBased(moduleName, list_info,getApiName(moduleName));
        }
        catch (Exception e){
            ZRLogger.log(Level.INFO, "api based modules query formation exception in api side");
            throw e;
        }
    }

    /**
     * Returns the display name of the first field whose API key equals fieldApiName, at top level
     * or inside a parentObject container; null if none matches. Nested fields are compared by
     * their bare name, so a CI path such as "p.f" from getFieldRequired does not match here.
     */
    public String getDisplayName(String moduleName,String fieldApiName) throws Exception{
        String apiName =getApiName(moduleName);
        JSONObject metaInfo = zrHandler.getMetaInfo(apiName);
        List parentObjectNames =  (List)getParamValueForApiBased(moduleName,"parentObject");
        JSONObject field=metaInfo.getJSONObject("fields");
        Iterator<String> keys = field.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject object = field.getJSONObject(key);
            if(parentObjectNames.contains(key)){
                JSONObject fields = object.getJSONObject("fields");
                Iterator<String> cmkeys = fields.keys();
                while(cmkeys.hasNext()){
                    String fieldName = cmkeys.next();
                    if(fieldName.equals(fieldApiName)){
                        return fields.getJSONObject(fieldName).getString("display_name");
                    }
                }
            }
            else{
               if(key.equals(fieldApiName)){
                   return object.getString("display_name");
               }
            }
        }
        return null;
    }

    /**
     * Builds one criterion; values is stored as given, such as a long timestamp or picklist ID.
     */
    private JSONObject getCriteriaJson(String columnName,String logical_operator,String condition,Object values){
        JSONObject searchCriteria=new JSONObject();
        searchCriteria.put("field",columnName);
        searchCriteria.put("logical_operator",logical_operator);
        searchCriteria.put("condition",condition);
        searchCriteria.put("values",values);
        return searchCriteria;
    }
    /**
     * Queries moduleApiName for the record whose apiKeyName is picklistId, requesting one or two
     * referenced fields. The results are read by the column aliases referToAlias and referToAlias2
     * and returned under the keys "refertoalias" and "refertoalias2". The connection, statement
     * and result set are closed in finally whether or not the query succeeds.
     */
    public HashMap getReferValueDetails(String moduleApiName,String apiKeyName,String referApiName1,String referToAlias,String referApiName2,String referToAlias2,long picklistId,String moduleName)throws Exception{
        HashMap lookupValue = new HashMap();
        JSONObject input = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(apiKeyName).put(referApiName1);
        if(referApiName2!=null) {
            array.put(referApiName2);
        }
        input.put("fields_required",array);
        input.put("start_index",0);
        JSONArray searchCriteriaArr = new JSONArray();
        JSONObject criteria = getCriteriaJson(apiKeyName,"and","is",picklistId);
        searchCriteriaArr.put(criteria);
        input.put("search_criteria",searchCriteriaArr);
        JSONObject list_info = new JSONObject();
        list_info.put("list_info",input);
        SelectQuery query  = zrHandler.getSelectQueryforApiBased(moduleName,list_info,moduleApiName);
        String queryString = zrHandler.getSelectQuery(query);
        Connection conn =null;
        Statement stmt = null;
        ResultSet rs =null;
        try {
            conn = zrHandler.getDBConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(queryString);
            // Only the first row is read; further rows are ignored.
            if (rs.next()) {
                lookupValue.put("refertoalias", rs.getString(referToAlias));
                if(referApiName2!=null) {
                    lookupValue.put("refertoalias2", rs.getString(referToAlias2));
                }
            }
        }catch(Exception e){
            ZRLogger.log(Level.INFO,"Exception in processing adming config records like chaning item , return category and sub category value.",e);
        }finally{
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return lookupValue;
    }


    /**
     * Delegates the module-to-API-name lookup to the DataModeler singleton.
     */
    public  String getApiName(String moduleName) throws Exception
    {
       return DataModeler.getInstance().getAPIName(moduleName);
    }



}
