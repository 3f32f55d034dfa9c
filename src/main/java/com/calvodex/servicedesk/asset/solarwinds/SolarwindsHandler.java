/*
 * Reads an entity definition file, queries SolarWinds for nodes, sorts each node's ID into a
 * per-condition batch by matching its field values, and pushes each batch to an on-premise service
 * desk either through API calls or as workstation XML files written to disk. identifyEntity drives
 * the flow, and populateData(String, ArrayList) walks each batch, setting the shared keyValue that
 * filterById, setAttributes and constructSubTag use to pick that node's rows from
 * SolarwindsQueryConstructor's cached resultSet. Config files are read recursively:
 * processJSONFile may fetch an existing record, then constructSubTag and setAttributes build a
 * request body from field mappings and POST or PUT it. The single instance holds mutable state
 * (primaryKey, keyValue, fileType, globalValue, xmlDoc), so primaryKey and fileType must be set by
 * identifyEntity before populateData runs.
 */
package com.calvodex.servicedesk.asset.solarwinds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Process-wide singleton whose fields carry state between calls for the node being processed, so
 * its methods only give correct results when reached through identifyEntity.
 */
public class SolarwindsHandler {
    
    /**
     * Created lazily by getInstance and then reused for every call.
     */
    private static SolarwindsHandler solarwindsHandler = null;
    /**
     * Name of the result field that identifies a node, taken from the entity's foreign_key;
     * filterById matches rows against it.
     */
    private String primaryKey = null;
    /**
     * ID of the node being pushed, as a string; set for each node in populateData and used as the
     * key in successList, failedInfo and computerName and in the XML file name.
     */
    private String keyValue = null;
    /**
     * Condition type compared in populateData against "api" and "xml"; identifyEntity overwrites
     * it for each condition it checks.
     */
    private String fileType = null;
	private DocumentBuilder builder = null;
	/**
	 * One Document is shared by all XML conversions; convertJsonToXml creates every element from
	 * it.
	 */
	private Document xmlDoc = null;
    /**
     * Values shared between config steps: the api path stores product_type and product_type_name
     * here, and setAttributes reads them through a field's condition or global_value.
     */
    private JSONObject globalValue = new JSONObject();

	/**
	 * External general and parameter entities are turned off on the factory before the builder and
	 * the shared empty Document are created once.
	 */
	private SolarwindsHandler() throws Exception {
		DocumentBuilderFactory buildFactory = DocumentBuilderFactory.newInstance();
        buildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        buildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder = buildFactory.newDocumentBuilder();
		xmlDoc = builder.newDocument();
	}

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SolarwindsHandler getInstance() throws Exception {

        if (solarwindsHandler == null) {

            solarwindsHandler = new SolarwindsHandler();

        }
        return solarwindsHandler;
    }
    /**
     * For each entity, its threshold sets the batch size, its query is run against SolarWinds, and
     * every result node joins the batch of the first condition whose key value matches. A batch is
     * pushed through populateData when it fills up or the last node is reached, and any leftover
     * batches are pushed after the node loop.
     */
    public void identifyEntity( String fileName) throws Exception {
        SolarwindsConnector.logger.log(Level.INFO, "Entity identification started");
        JSONObject entityIdentification = SolarwindsConnectorUtil.getInstance().readSrcFile(fileName);
        JSONArray entities = entityIdentification.getJSONArray("entities");//Getting all enities
        for(int i=0;i<entities.length();i++){

            JSONObject entity = entities.getJSONObject(i);//Get the requied entity object from entities array
            // Defaults to 1 when threshold is absent, so each matched node is then pushed on its
            // own.
            SolarwindsConnectorUtil.getInstance().thresholdLimit = entity.optInt("threshold",1);//Setting threshold limit for each enity type
            SolarwindsConnector.logger.log(Level.INFO, "Entity : " + entity);
            // Entities without a condition array are skipped entirely, without any query being
            // run.
            if(!entity.has("condition")){//Checking Enity has conditon or not
                SolarwindsConnector.logger.log(Level.INFO, entity +" has no condition");
                continue;
            }
            String query = entity.getString("query");
            JSONArray conditions = entity.getJSONArray("condition");
            JSONObject resultObj = SolarwindsConnectorUtil.getInstance().solarwindsApiCall(query);//Making API call
            //Adding to resultSet
            SolarwindsQueryConstructor.getInstance().resultSet.put("identification", resultObj);
            JSONArray results = resultObj.getJSONArray("results");
            primaryKey = entity.getString("foreign_key");
            // Maps condition index k to the node IDs collected for it that have not been pushed
            // yet.
            HashMap<Integer,ArrayList<String>> keyValues = new HashMap<>();//Storing Node IDs which based on conditions
            SolarwindsConnector.logger.log(Level.INFO,"Found "+results.length()+" nodes in solarwinds");
            for(int j=0;j<results.length();j++){
                JSONObject node = results.getJSONObject(j);
                SolarwindsConnector.logger.log(Level.INFO,"Processing "+node.toString());
                SolarwindsConnector.logger.log(Level.INFO,"Processing NODE ID : "+node.get(primaryKey));
                // k indexes the conditions; the loop breaks after the first matching condition, so
                // each node is counted for at most one condition, and earlier conditions win.
                int k=0;
                for(;k<conditions.length();k++){
                    JSONObject conditionObj = conditions.getJSONObject(k);
                    String key = conditionObj.getString("key");
                    String condition = conditionObj.getString("condition");
                    List<String> values = new ArrayList<>();
                    // "equal" compares against one string and "in" against an array of strings;
                    // any other condition word leaves values empty, so no node matches it.
                    if(condition.equalsIgnoreCase("equal")){
                      values.add(conditionObj.getString("values")); 
                    }else if(condition.equalsIgnoreCase("in")){
                      values =   SolarwindsConnectorUtil.getInstance().jsonArrayToArrayList(conditionObj.getJSONArray("values"));
                    }
                    // Set before the match tests, so after a match fileType holds the matched
                    // condition's type, which populateData reads.
                    fileType = conditionObj.getString("type");
                    // A node that lacks the key, or holds null there, does not match this condition.
                    if(node.isNull(key)){
                        continue;
                    }
                    String nodeValue = node.getString(key);//fetching node specific node value from API result set
                    // Matching is an exact, case-sensitive list lookup on the node's string value.
                    if(!values.contains(nodeValue)){
                        continue;
                    }
                    ArrayList<String> foreignKeyValues = new ArrayList<>();//Inside Node array(primaryKey) of current condition
                    // A node ID is added only while the batch is below the threshold and not
                    // already in it, so duplicate IDs are counted once.
                    if (keyValues.containsKey(k)) {
                        foreignKeyValues = keyValues.get(k);
                    }if( foreignKeyValues.size() < SolarwindsConnectorUtil.getInstance().thresholdLimit && !foreignKeyValues.contains(String.valueOf(node.getLong(primaryKey)))){
                        //It helps to add unique values to array
                        Long id = node.getLong(primaryKey);
                        foreignKeyValues.add(id.toString());
                        keyValues.put(k, foreignKeyValues);
                    }
                    //if list size equal to threshold limit, push data into onpremise
                    if(foreignKeyValues.size() == SolarwindsConnectorUtil.getInstance().thresholdLimit || (results.length()-1) == j){
                        SolarwindsConnector.logger.log(Level.INFO,"Threshold Reached for the list of NodeIDs "+keyValues);
                        // The batch map and condition index are published on
                        // SolarwindsQueryConstructor before populateData, which can call
                        // constructQueryAndPopulateData through constructSubTag or setAttributes.
                        SolarwindsQueryConstructor.getInstance().keyValues = keyValues;
                        SolarwindsQueryConstructor.condition =k;
                        populateData(conditionObj.getString("config_file"),foreignKeyValues);
                        // An empty list is put back under k so the next matching IDs start a new
                        // batch.
                        foreignKeyValues = new ArrayList<>();
                        keyValues.put(k, foreignKeyValues);
                        // Dropping the cached query results after each batch keeps memory bounded
                        // by one batch and stops group data from one batch being reused for the
                        // next.
                        SolarwindsQueryConstructor.getInstance().resultSet = new HashMap<>();//Clearing result set which helps to handle huge number of devices
                    }
                    break;
                }
              
            }

            // Pushes every condition whose batch never reached the threshold, using that
            // condition's own type and config_file.
            for(int k=0;k<conditions.length();k++){
                //Pushing to SDP for conditions for list of Node IDs which doesn't reach theshold once
                ArrayList<String> foreignKeyValues = new ArrayList<>();
                if (keyValues.containsKey(k)) {
                    foreignKeyValues = keyValues.get(k);
                }
                if(foreignKeyValues.size()>0){
                    JSONObject conditionObj = conditions.getJSONObject(k);
                    fileType = conditionObj.getString("type");
                    SolarwindsQueryConstructor.getInstance().keyValues = keyValues;
                    SolarwindsQueryConstructor.condition = k;
                    populateData(conditionObj.getString("config_file"),foreignKeyValues);
                    foreignKeyValues = new ArrayList<>();
                    keyValues.put(k, foreignKeyValues);
                    SolarwindsQueryConstructor.getInstance().resultSet = new HashMap<>();//Clearing result set which helps to handle huge number of devices
                }
            }


        }
    }
    /**
     * config_file is a comma-separated list: index 0 is read for every node, index 1 only for api
     * nodes whose first result holds product_type, and index 2 for api nodes without one. The
     * total counters rise before processing, so total minus success gives the failure counts
     * logged below.
     */
    private void populateData(String fileName,ArrayList nodeIds) throws Exception{
        SolarwindsConnector.logger.log(Level.INFO, "data push invoked for ids "+nodeIds);
        for(int i=0;i<nodeIds.size();i++){
            // Any type other than "api" is counted as a workstation.
            if(fileType.equalsIgnoreCase("api")){
                SolarwindsConnector.totalSnmpCount++;
            }else{
                SolarwindsConnector.totalWorkstationCount++;
            }
            try{
                // keyValue must be set before the config files are processed, since every row
                // lookup filters on it.
                keyValue = nodeIds.get(i).toString();
                // Example: "a.json,b.json,c.json" gives a.json first; an api node with fewer names
                // throws on the missing index, and the catch below records it as failed.
                String[] fileNames = fileName.split(",");
                JSONObject result = populateData(fileNames[0]);
                String productTypeName =null;
                JSONObject productTypeObj = null;
               // An api node counts as a success only when the first file's result holds
               // product_type; its name is saved in globalValue so fields of the second file can
               // be conditioned on it.
               if(result!=null &&result.has("product_type") && fileType.equalsIgnoreCase("api")){
                  productTypeObj  = result.getJSONObject("product_type");
                  globalValue.put("product_type", productTypeObj);
                  globalValue.put("product_type_name",productTypeObj.getString("name"));
                  productTypeName = productTypeObj.getString("name");
                  populateData(fileNames[1]);
                  SolarwindsConnector.logger.log(Level.INFO,"API Data pushed for : "+keyValue);
                  SolarwindsConnector.snmpCount++;
                  SolarwindsConnectorUtil.successList.add(keyValue);
               }
               else{
                    // The result's DocRoot object becomes the root element and is written with a
                    // four-space indent to scannedxmls beside the working directory, e.g.
                    // workstation_42_Solarwinds.xml for node 42.
                    if(result!=null && fileType.equalsIgnoreCase("xml")){
                       Element rootNode = convertJsonToXml(result.optJSONObject("DocRoot"),"DocRoot");
                       TransformerFactory transformerFactory = TransformerFactory.newInstance();
                       // Empty strings for these JAXP properties allow no protocol for external
                       // DTD or stylesheet access.
                       transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                       transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
                       Transformer transformer = transformerFactory.newTransformer();
                       transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                       transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                       transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                       // rootNode is null when the result has no DocRoot object, which is reported
                       // as a failure for this node.
                       if(rootNode==null){
                          throw new Exception("Workstation xml construction failed for "+keyValue);
                       }
                       DOMSource domSource = new DOMSource(rootNode);
                       // The node ID passes through removeDirectoryTraversalChars before it
                       // becomes part of the file name.
                       String xmlFileName = System.getProperty("user.dir")+File.separator+".."+File.separator+"scannedxmls"+File.separator+"workstation_"+SolarwindsConnectorUtil.getInstance().removeDirectoryTraversalChars(keyValue)+"_Solarwinds.xml";
                       StreamResult streamResult = new StreamResult(new File(xmlFileName));
                       transformer.transform(domSource, streamResult);
                       SolarwindsConnector.workstationCount++;
                       SolarwindsConnectorUtil.successList.add(keyValue);
                    }else if(fileType.equalsIgnoreCase("api")){
                        SolarwindsConnector.logger.log(Level.INFO,"OID not found for nodeId "+keyValue);
                        populateData(fileNames[2]);//OID not found so added to unknown_oid table
                        SolarwindsConnectorUtil.failedInfo.put(keyValue,"OID not found for nodeId, So added to unknow OID table");
                    }
               }

           }catch(Exception e){
                SolarwindsConnector.logger.log(Level.INFO,"Exception while processing pushing data --> ",e);
                SolarwindsConnectorUtil.failedInfo.put(keyValue,e.getMessage());
           }
        // These totals are logged inside the loop, so they are printed after every node.
        SolarwindsConnector.logger.log(Level.INFO,"Totally  "+SolarwindsConnector.totalWorkstationCount+" Workstations and "+SolarwindsConnector.totalSnmpCount+" SNMP devices processed");
        SolarwindsConnector.logger.log(Level.INFO,"Totally "+SolarwindsConnector.workstationCount+" Workstations and "+SolarwindsConnector.snmpCount+" Network devices are integrated successfully");
        SolarwindsConnector.logger.log(Level.INFO,"Totally "+(SolarwindsConnector.totalWorkstationCount-SolarwindsConnector.workstationCount)+" Workstations and "+(SolarwindsConnector.totalSnmpCount-SolarwindsConnector.snmpCount)+" Network devices are failed");

        }
    }
    /**
     * Reads a config file by name and processes it, returning whatever processJSONFile yields,
     * which may be null.
     */
    private JSONObject populateData(String fileName) throws Exception{
        SolarwindsConnector.logger.log(Level.INFO, "Processing : "+fileName+" file for data pushing");
        JSONObject configFile = SolarwindsConnectorUtil.getInstance().readSrcFile(fileName);//Reading config files for attribute mapping
        JSONObject res = processJSONFile(configFile);//sending data tp on-premise
        return res;
    }
    /**
     * With send_data_to, the existing record is fetched by GET or by a named handler and treated
     * as absent when hasData is false. A config with fields then POSTs a new body when nothing was
     * found, or PUTs an update when is_update_allowed is true. Without send_data_to, the config is
     * only turned into a body and returned, with no call.
     */
    private JSONObject processJSONFile(JSONObject jsonObj) throws Exception{
        SolarwindsConnector.logger.log(Level.INFO, "Processing : "+jsonObj.toString()+" object for data pushing");
        String path = null;//api endpoint
        String version = null;//api version
        String element = null;//tag_name// result expected key
        JSONObject response = null;
        if(jsonObj.has("send_data_to")){
            SolarwindsConnector.logger.log(Level.INFO, "Has send data field");
            JSONObject sendDataTo = jsonObj.getJSONObject("send_data_to");
            path = sendDataTo.getString("path");
            element = sendDataTo.getString("tag_name");
            version = sendDataTo.getString("version");
            if(sendDataTo.has("handler")) {
                response = apiHandler(sendDataTo);
            } else {
                if(sendDataTo.has("body")) {
                    JSONArray body=sendDataTo.getJSONArray("body");
                    JSONObject bodyJson = constructSubTag(body,"GET",null,null);
                    //making on-premise API calls by passing required prarmeter
                    response =   SolarwindsConnectorUtil.getInstance().sdpApiCall(path,bodyJson,"GET",sendDataTo.getString("tag_name"),version);
                } else {
                    //making on-premise API calls by passing required prarmeter
                    SolarwindsConnector.logger.log(Level.INFO, "No body field");
                    response =   SolarwindsConnectorUtil.getInstance().sdpApiCall(path,null,"GET",sendDataTo.getString("tag_name"),version);
                }
            }
            //Commanon method for validating data availability in API reponse
            if(!SolarwindsConnectorUtil.getInstance().hasData(response,element)){
                // Null marks the record as absent, which selects the add branch below.
                response = null;//No data founded so, making as null
            }
            String keyString = jsonObj.optString("key", null);//Key String for storing data inside JSON object
            String tagName = jsonObj.optString("tag_name", null);
            
            JSONObject res = new JSONObject();
            JSONObject inputData=null;
            if(jsonObj.has("fields")){
                //Founded data absent in on-premise so add new data. 
                if(response==null){
                    SolarwindsConnector.logger.log(Level.INFO,"No previous data found, so trying to add new data");
                    // The config itself is wrapped in an array so constructSubTag treats it as one
                    // body object keyed by its own key.
                    inputData = constructSubTag(new JSONArray().put(jsonObj),"Add", null,null);
                    if(jsonObj.has("tag_name")){
                        // element switches to tag_name so constructResponse reads the POST
                        // response under that name.
                        element=jsonObj.getString("tag_name");
                    }
                  response =   SolarwindsConnectorUtil.getInstance().sdpApiCall(path, inputData,"POST",tagName,version);
                }else{ 
                    // When a record exists but updates are not allowed, the fetched record itself
                    // is kept as the response.
                    if(jsonObj.has("is_update_allowed") && jsonObj.getBoolean("is_update_allowed")){//previous data found and update allowed
                        SolarwindsConnector.logger.log(Level.INFO,"previous data found, so trying to update old data");
                        // The existing record and its element are passed on so setAttributes can
                        // take result_mapping values from it.
                        inputData = constructSubTag(new JSONArray().put(jsonObj),"Update", response,element);
                        response = SolarwindsConnectorUtil.getInstance().sdpApiCall(path, inputData,"PUT",jsonObj.getString("tag_name"),version);
                   }
                }
            }
            //Just for returning data usage of some configs
            if(response!=null && jsonObj.has("return_fields")){
                JSONObject returnData = constructResponse(jsonObj.getJSONArray("return_fields"),response,element);
                if(keyString!=null){
                     return new JSONObject().put(keyString, returnData);
                }else{
                    return returnData;
                }
            }else{
                return response;
            }

        }else{
             SolarwindsConnector.logger.log(Level.INFO, "No send data field");
             JSONObject inputData = constructSubTag(new JSONArray().put(jsonObj),null,null,null);
             return inputData;
        }
    }
    
    /**
     * The element may hold an object or an array; for an array only the first item is used. Each
     * return field copies the field_mapping value under its key, fields missing from the record
     * are skipped, and a missing element gives an empty object.
     */
    private JSONObject  constructResponse(JSONArray returnFields,JSONObject response,String element) throws Exception{
        SolarwindsConnector.logger.log(Level.INFO, "Response construction started");

        JSONObject res =  new JSONObject();
        if(response.has(element)){
            JSONObject addedData = response.optJSONObject(element);//post report operation responds different(JSONObject) prevents from exception
            if(addedData==null){
                addedData = response.getJSONArray(element).getJSONObject(0);
            }
            for(int i=0;i<returnFields.length();i++){
                JSONObject returnField = returnFields.getJSONObject(i);
                SolarwindsConnector.logger.log(Level.INFO, "Return field : "+returnField);
                String fieldMapping = returnField.getString("field_mapping");
                if(addedData.has(fieldMapping)){
                    res.put(returnField.getString("key"), addedData.get(fieldMapping));
                }
            }
        }
        return res;
    }
    /**
     * Builds one body object from the fields list. Each value is taken, in this order of
     * precedence, from field_mapping (with an optional group lookup), from result_mapping in the
     * existing response, from a nested entity config, or from globalValue; a transformer may then
     * rewrite it.
     */
    private JSONObject setAttributes(JSONObject body,JSONObject result,JSONObject response,String operation) throws Exception{
      JSONArray fields = body.getJSONArray("fields");
      JSONObject res = new JSONObject();
      String parentKey = res.optString("key",null);
      for(int i=0;i<fields.length();i++){
          JSONObject fieldObj = fields.getJSONObject(i);
          String column = fieldObj.optString("field_mapping",null);
          String group = fieldObj.optString("group",null);
          String entity = fieldObj.optString("entity",null);
          String defaultValue = fieldObj.optString("default",null);
          String handler = fieldObj.optString("transformer",null);
          String condition = fieldObj.optString("condition",null);
          String global = fieldObj.optString("global_value",null);
          boolean isMandatory = fieldObj.optBoolean("is_mandatory",false);
          boolean isEditable = fieldObj.optBoolean("is_editable",true);
          String key = fieldObj.optString("key",null);
          String resultMapping = fieldObj.optString("result_mapping",null);
          // Fields marked not editable are left out of Update bodies, so the stored value is not
          // overwritten.
          if((!isEditable) && "Update".equalsIgnoreCase(operation)){
            continue;
          }
          Object value = null;
          JSONObject currRes = result;
          if(condition!=null){
            // The condition is matched against the product type name saved by populateData;
            // getString throws when globalValue has none.
            String nodeValue = globalValue.getString("product_type_name");
            if(!nodeValue.equalsIgnoreCase(condition)){
               if(isMandatory){
                SolarwindsConnector.logger.log(Level.INFO,"Mandatory value cannot be empty or null  key: "+ key +" field object : " + fieldObj);
                throw new Exception("Mandatory value cannot be empty or null");
               }
               continue;
            }
          }
          // A field_mapping of "-" counts as no column, so the value comes from the later sources
          // instead.
          if(column!=null && !column.equalsIgnoreCase("-")){
                if(group!=null){
                    // Group data is fetched from SolarWinds at most once per batch and stays
                    // cached in resultSet until identifyEntity clears it.
                    if(!SolarwindsQueryConstructor.getInstance().resultSet.containsKey(group)){
                        SolarwindsConnector.logger.log(Level.INFO,"Data not found so fetching from SW"+group);
                        SolarwindsQueryConstructor.getInstance().constructQueryAndPopulateData(group); //Make API call and add to resultSet
                    }
                    // Rows are narrowed to the current node by matching primaryKey to keyValue;
                    // the first such row is used, and with none currRes stays the row passed in.
                    JSONArray resultArray = filterById(SolarwindsQueryConstructor.getInstance().resultSet.get(group).getJSONArray("results"),primaryKey,keyValue);
                    if(resultArray!=null && resultArray.length()>0){
                        currRes = resultArray.getJSONObject(0);
                    }
                }
              //Scenario 3: If no body data at PUT then need to take value from reponse of send_data_to and need to use result_mapping instead of field_mapping
              if(currRes!=null){
                value = currRes.opt(column);
              }
            }
            else if(resultMapping!=null && response!=null){
              currRes = response;
              value = currRes.opt(resultMapping);
            }
            else if(entity!=null){
              // A nested entity config is processed recursively; if its result holds this field's
              // key, that member is used, otherwise the whole result.
              JSONObject ret = populateData(entity);
               if(ret!=null && ret.has(key)){
                  value = ret.get(key);
               }else{
                value = ret;
               }
            }
            else if(global!=null){
              value = globalValue.opt(global);
            }
          // A transformer runs even when the value is null, since some transformers read other
          // columns from currRes.
          if(handler!=null){
              value = handleTransformer(column,value,handler,currRes);
          }
          // Empty strings, null and the text "null" in any case all count as missing. Example:
          // value "NULL" with default "Unknown" stores "Unknown"; with no default, a mandatory
          // field throws and an optional one is left out.
          if(value!=null && value.toString().equalsIgnoreCase("")  || value==null || value.toString().equalsIgnoreCase("null")){
              if(defaultValue!=null){
                res.put(key, defaultValue);
              }else if(isMandatory){
                SolarwindsConnector.logger.log(Level.INFO,"Mandatory value cannot be empty or null  key: "+ key +" field object : " + fieldObj);
                throw new Exception("Mandatory value cannot be empty or null");
              }
          }else{
            res.put(key, value);  
          }
      }
      if(res.has(parentKey) && res.optJSONObject(parentKey)!=null){
          return new JSONObject().put(parentKey, res);
      }
      return res;

    }
    /**
     * For each body object, a sub-tag is built recursively, or the object's table rows are
     * fetched, narrowed to the current node and passed to setAttributes, one entry per row when
     * is_array is true and otherwise from the first row. A result already wrapped under the same
     * key is unwrapped, e.g. {"asset":{...}} is stored as asset's value rather than nested twice.
     */
    private JSONObject constructSubTag(JSONArray arrObj,String operation,JSONObject response,String element) throws Exception{
      SolarwindsConnector.logger.log(Level.INFO,"-------------------------Printing constructed object-------------------------");
      SolarwindsConnector.logger.log(Level.INFO,"Field object "+arrObj);
      JSONObject res = new JSONObject();
      JSONArray responseArray=null;
      JSONArray resultArray = null;
      // The first record of the response's element array is used as the existing record for
      // result_mapping.
      if(response!=null && element!=null){
        responseArray = response.optJSONArray(element);
        if(responseArray != null && responseArray.length()>0){
            response = responseArray.getJSONObject(0);
        }
      }
      for(int i=0;i<arrObj.length();i++){
          JSONObject bodyObj = arrObj.getJSONObject(i);
          String key = bodyObj.optString("key",null);
          JSONObject result=null;
          if(bodyObj.has("is_sub_tag_available") && bodyObj.getBoolean("is_sub_tag_available")){
            // Nested sub-tags get no response, so their fields cannot use result_mapping.
            result = constructSubTag(bodyObj.getJSONArray("fields"),operation,null,null);
             if(result.has(key) && result.optJSONObject(key)!=null){
                res.put(key, result.getJSONObject(key));
              }
              else{
                res.put(key, result);
              }
          }
          else{
              String tableName = bodyObj.optString("table",null);
              JSONArray fields = bodyObj.getJSONArray("fields");
              // The table's rows are queried once and then read from the resultSet cache.
              if(tableName!=null && !SolarwindsQueryConstructor.getInstance().resultSet.containsKey(tableName)){
                SolarwindsConnector.logger.log(Level.INFO,"Data not found so fetching from SW"+tableName);
                SolarwindsQueryConstructor.getInstance().constructQueryAndPopulateData(tableName);
              }
            if(tableName!=null){
                JSONObject groupResult =  SolarwindsQueryConstructor.getInstance().resultSet.get(tableName);
                resultArray = filterById(groupResult.getJSONArray("results"),primaryKey,keyValue);
            }
            // filterById never returns null, so a table with no rows for the node gives an empty
            // array here.
            if(resultArray!=null && bodyObj.optBoolean("is_array",false)){
                 JSONArray innerRes = new JSONArray();
                 for(int k=0;k<resultArray.length();k++){
                    result = resultArray.getJSONObject(k);
                    result = setAttributes(bodyObj,result,response,operation);
                    if(result.has(key) && result.optJSONObject(key)!=null){
                      innerRes.put(result.getJSONObject(key));
                    }
                    else{
                      innerRes.put(result);
                    }
                }
                res.put(key, innerRes);
            }else{
                // With no matching row, result stays null and column-mapped fields get no value,
                // so defaults or mandatory checks decide.
                if(resultArray!=null && resultArray.length()>0){
                   result = resultArray.getJSONObject(0);
                }
                result = setAttributes(bodyObj,result,response,operation);
                if(result.has(key) && result.optJSONObject(key)!=null){
                  res.put(key, result.getJSONObject(key));
                }else{
                  res.put(key, result);
                }
              }
          }
      } 
      SolarwindsConnector.logger.log(Level.INFO,"------------------------------------------------------------------------------");
      return res;
    }
   /**
    * Only the search_fields handler is handled; any other name returns null. The search key is the
    * first nested field of the first body object, and its value is read back from the built
    * list_info.search_fields. The GET response is then narrowed to records whose key equals that
    * value, ignoring case.
    */
   private JSONObject apiHandler(JSONObject sendDataTo) throws Exception{
    JSONObject response = null;
    String handlerName = sendDataTo.getString("handler");
    SolarwindsConnector.logger.log(Level.INFO,"Hanlder Input"+sendDataTo.toString());
    if(handlerName.equalsIgnoreCase("search_fields")){
        String path = sendDataTo.getString("path");
        String element = sendDataTo.getString("tag_name");
        JSONArray body = sendDataTo.getJSONArray("body");
        JSONObject bodyJson = constructSubTag(body,"GET", null,null);
        String key = body.getJSONObject(0).getJSONArray("fields").getJSONObject(0).getJSONArray("fields").getJSONObject(0).getString("key");
        String value = bodyJson.getJSONObject("list_info").getJSONObject("search_fields").getString(key);
        // Keys containing "oid" are compared with a leading dot, e.g. 1.2.3 becomes .1.2.3.
        if(key.toLowerCase().contains("oid")) {
            value = "."+value;
        }
        response =   SolarwindsConnectorUtil.getInstance().sdpApiCall(path, bodyJson,"GET",element,sendDataTo.getString("version"));
        if(response!=null && response.has(element)){
            JSONArray res = new JSONArray();
            JSONArray resultSet = response.getJSONArray(element);
            for(int i=0;i<resultSet.length();i++){
                JSONObject result = resultSet.getJSONObject(i);
                if(result.has(key) && result.getString(key).equalsIgnoreCase(value)){
                    res.put(result);
                }
            }
            // Only the matching records are returned, under the same element name.
            if(res.length()>0){
                return new JSONObject().put(element,res);
            }
            // With no match on sysoid, the value is added once to unknown_oids and null is
            // returned, which populateData treats as OID not found.
            if(key.equalsIgnoreCase("sysoid")) {
                SolarwindsConnector.logger.log(Level.INFO,"OID not found. Input data => "+value);
                if(!SolarwindsConnector.unknown_oids.contains(value)) {
                    SolarwindsConnector.unknown_oids.add(value);
                }
                return null;
            }
        }
    }

    // Other keys with no match fall through and return the unfiltered response.
    return response;
}

      /**
       * Transformers that combine two columns read them from obj, taking key as two
       * comma-separated column names, and run before the null check. All other transformers
       * convert value, which then must not be null or "null". An unknown name returns the value's
       * string form.
       */
      private String handleTransformer(String key,Object value,String transformerName,JSONObject obj) throws Exception{
         SolarwindsConnector.logger.log(Level.INFO,"XML Transformer value :"+value+" for "+transformerName);
         if(transformerName.equals("Monitor_Resolution")){
           // Example: key "Width, Height" with 1920 and 1080 gives "(1920x1080)"; if either is
           // missing or null, handling falls through to the checks below.
           String screenWidth = key.split(",")[0].trim();
           String screenHeight = key.split(",")[1].trim();
           if(obj.has(screenWidth) && obj.has(screenHeight) && !obj.get(screenWidth).toString().equalsIgnoreCase("null") && !obj.get(screenHeight).toString().equalsIgnoreCase("null")){
             return "("+obj.getLong(screenWidth)+"x"+obj.getLong(screenHeight)+")";
           }
           
         }
         if(transformerName.equals("NetworkInterface_IpAddress")){
              String ip = key.split(",")[0].trim();
              String ipv6 = key.split(",")[1].trim();
              String ipAddress = null;
                         
              if(obj.has(ip) &&  !(obj.getString(ip).equals(""))){
                ipAddress = obj.getString(ip);
              }
              if(obj.has(ipv6) && !(obj.get(ipv6).toString().equals(""))){
                if(ipAddress==null){
                  ipAddress= obj.get(ipv6).toString();
                }else{
                  ipAddress = ipAddress+"-"+obj.get(ipv6).toString();
                }
              }
              return ipAddress;
         }
         
          if(transformerName.equals("machineNameTransformer")){
              String sysName = key.split(",")[0].trim();
              String IPAddress = key.split(",")[1].trim();
              String machineName = null; 
              /*
              For avoiding duplicate MachineName
              */
              if(obj.has(sysName) && obj.getString(sysName)!=null && !(obj.getString(sysName).equals(""))){
                machineName = obj.getString(sysName);
              }
              else if(obj.has(IPAddress) && obj.getString(IPAddress)!=null && !(obj.getString(IPAddress).equals(""))){
                machineName = obj.getString(IPAddress);
              }
              // A name is recorded for this node only if no other node already holds it and this
              // node has none yet.
              if(machineName!= null && (!SolarwindsConnectorUtil.computerName.containsValue(machineName)) && (!SolarwindsConnectorUtil.computerName.containsKey(keyValue))){
                SolarwindsConnectorUtil.computerName.put(keyValue,machineName); 
              }
              return machineName; 
         }
         if(transformerName.equals("AuditToken")){
             return SolarwindsConnectorUtil.getInstance().auditID;
         }

         if(value==null || value.toString().equals("null")){
          return null;
         }
         String valueStr = value.toString();
        if(transformerName.equals("Software_InstallDate")){
            // Keeps the first ten characters and drops the dashes, so YYYY-MM-DD... becomes
            // YYYYMMDD; a shorter value throws.
            String[] dateValues = valueStr.substring(0,10).split("-");
            return String.join("", dateValues);
        }
        if(transformerName.equals("LogicDrive_Name")){
          // Removes every backslash, so "C:\" becomes "C:".
          return valueStr.replaceAll("\\\\","");
        }
        if(transformerName.equals("NetworkInterface_DHCPEnabled")){
                // An empty string gives "false" and any other text "true".
                return valueStr.equalsIgnoreCase("")?"false":"true";
        }
        if(transformerName.equals("NetworkInterface_DNSServers")){
              // Example: "a||b" becomes "a-b".
              return String.join("-", valueStr.split("\\|\\|"));
        }
        if(transformerName.equalsIgnoreCase("BytesToMB")){
              // Floating-point division, so 1048576 bytes gives "1.0".
              return ""+((Double.parseDouble(valueStr))/(1024*1024));
        }
        if(transformerName.equals("OperatingSystem_Memory")){
                // Integer division, so 2047 gives "1".
                return ""+((Long.parseLong(valueStr))/1024);
        }
        if(transformerName.equals("oidTransformer")) {
          return "."+valueStr;
        }
        return valueStr;
      }
      /**
       * Object members become child elements, array members become one element holding children
       * named key_1, key_2 and so on, and scalars become attributes with their string form.
       * Example: {"Disk":[{...},{...}]} gives Disk containing Disk_1 and Disk_2. A null object
       * gives null.
       */
      private Element convertJsonToXml(JSONObject obj, String parentKey) {
            if(obj!=null){
            Element parentNode = xmlDoc.createElement(parentKey);
            for (String key : obj.keySet()) {
                Object object = obj.get(key);
                if (object instanceof JSONObject) {
                    Element childNode = convertJsonToXml(obj.getJSONObject(key), key);
                    if (childNode != null && childNode.hasChildNodes() || childNode.hasAttributes()) {
                        parentNode.appendChild(childNode);
                    }
                    
                } else if (object instanceof JSONArray) {
                    JSONArray arr = (JSONArray) object;
                    Element node = xmlDoc.createElement(key);
                    for (int i = 0; i < arr.length(); i++) {
                        Element childNode = convertJsonToXml(arr.getJSONObject(i), key + "_" + (i + 1));
                        if (childNode != null && childNode.hasChildNodes() || childNode.hasAttributes()) {
                            node.appendChild(childNode);
                        }
                       
                    }
                    if(node!=null && node.hasChildNodes() || node.hasAttributes()){
                        parentNode.appendChild(node);

                    }  
                    
                } else {
                    parentNode.setAttribute(key, obj.get(key).toString());
                }
            }
            return parentNode;
        } else {
              return null;
        }
      }
      /**
       * Compares string forms, so a numeric ID 42 matches "42"; it returns an empty array, never
       * null, when nothing matches.
       */
      private JSONArray filterById(JSONArray inp ,String filterKey,String filterValue){
          JSONArray res = new JSONArray();
          for(int i=0;i<inp.length();i++){
            JSONObject obj = inp.getJSONObject(i);
            Object temp = obj.get(filterKey);
            if(obj.has(filterKey) && temp.toString().equals(filterValue)){
              res.put(obj);
            }
          }
          return res;
      }

}
