/*
 * Turns each spreadsheet row of an import into the JSON body of an API add or update, and is the
 * base agent that a module's own import agent can extend. initialise must run first: it stores the
 * client's mappings, date format, entity and user, and getInputData, the date parsers and
 * getRefEntityId read them later. getInputData maps a row's cells to plain, reference, date and
 * UDF values. preProcessDataBeforeImport then turns each reference into an id, downloads and
 * re-hosts inline images, and returns a copy without "id". getEntityId and getRefEntityId look in
 * the import's reference table first, then search by a unique field, and getEntityId records what
 * it finds so that later rows reuse it.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DefaultImportAgent implements ImportAgent
{
    /**
     * Module name from the constructor; it keys the import config lookups
     * ("refer_entity_to_not_create", "roles") and the module display name.
     */
    protected final String module;

    /**
     * Logs under the ImportAgent interface's name, so every agent class shares one logger.
     */
    private static final Logger LOGGER = Logger.getLogger(ImportAgent.class.getName());
    /**
     * Fallback pattern used only while selectedDtFormat is null; for dates getDateTimeFormat cuts
     * it at "HH", which gives "yyyy-MM-dd".
     */
    protected static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Set by initialise to the date and time formats joined by a space, so it is never null once
     * initialise has run.
     */
    protected String selectedDtFormat = null;
    protected JSONObject inputFromClient = null;
    /**
     * Replaced with an empty map on each initialise; keyed by operation, then by a Long id.
     */
    protected HashMap<EntityOperation, HashMap<Long, Boolean>> baseEntityIdToPermissionsMap;
    protected Entity entity;
    /**
     * Starts true; isAuthorizedForEntityOperation sets it to false when both role lists are empty,
     * and nothing in this class sets it back.
     */
    private Boolean hasDynamicRolesForEntityOperations = true;
    /**
     * User the import runs as; it scopes the ImportUtil reference lookups, it is the user of the
     * add API call, and it fills an explicitly null created_by on add.
     */
    protected Long userId;

    public DefaultImportAgent(String module)
    {
        this.module = module;
    }

    /**
     * Must run before the row methods, because they read inputFromClient; throws if the client
     * JSON has no "mappings" object, since getJSONObject is used there and not opt.
     */
    @Override
    public void initialise(JSONObject inputFromClient, Long userId) throws Exception {
        this.inputFromClient = inputFromClient;
        // For example, date_format "dd/MM/yyyy" and time_format "HH:mm" give "dd/MM/yyyy HH:mm".
        this.selectedDtFormat  = inputFromClient.getJSONObject("mappings").optString("date_format")+" "+inputFromClient.getJSONObject("mappings").optString("time_format");
        this.entity = Entity.getByName(inputFromClient.optString("entity"));
        this.baseEntityIdToPermissionsMap = new HashMap<>();
        this.userId =userId;
    }

    /**
     * Builds "/<parent plural>/<parent id>/<field>" from the first reference field of the parent
     * whose referred entity is this entity, for example "/projects/901/tasks". Returns null when
     * there is no parent or when no parent field refers to this entity.
     */
    public String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId) throws Exception
    {
        String reqPath = null;
        Long moduleId = null;

        if(parentEntityName != null)
        {
            // The parent id from the file may belong to a record created earlier in this import;
            // the reference table maps it to the id the record got in the system.
            moduleId = ImportUtil.getInstance().checkReferenceAndReturnId(parentEntityId, parentEntityName, userId);
            if(moduleId == null)
            {
                // When the table has no entry, the id is taken to be a real id already.
                moduleId = parentEntityId;
            }

            Entity parentEntity = Entity.getByName(parentEntityName);
            List<Field> refEntityFields = EntityFields.getRefEntityFields(parentEntity);

            // Only the first matching field counts, because of the break.
            for(Field refField:refEntityFields)
            {
                if(refField.getRefEntityName().equals(entity.getName()))
                {
                    reqPath = "/" + parentEntity.getPluralName() + "/" + moduleId + "/" + refField.getName();
                    break;
                }
            }


        }
        return reqPath;
    }


    /**
     * The newer import's form: the path of the row's parent, as above.
     */
    public String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId, Properties entityMappings, Vector headers, Vector rowData) throws Exception
    {
        return getReqPathForImport(entity, parentEntityName, parentEntityId);
    }

    public void setEntity(Entity entity)
    {
        this.entity = entity;
    }

    /**
     * The results workbook (ImportUtil's), its two sheets under the names given.
     */
    public WritableWorkbook createResultsFile(Vector headers, File resultsDir, ArrayList<String> entityList, String resultsSheetName, String failedSheetName)
    {
        WritableWorkbook workbook = ImportUtil.getInstance().createResultsFile(headers, resultsDir);
        // Sheet 0 gets the results name and sheet 1 the failed-rows name, so the workbook must
        // have at least two sheets.
        workbook.getSheet(0).setName(resultsSheetName);
        workbook.getSheet(1).setName(failedSheetName);
        return workbook;
    }

    public void insertFailedData(Vector headers, Vector rowData, String errorMessage, WritableSheet failedSheet)
    {
        // headers is not passed on; ImportUtil writes the row cells and the message as given.
        ImportUtil.getInstance().insertFailedData(rowData, errorMessage, failedSheet);
    }

    public void insertResults(Vector headers, Vector rowData, JSONObject result, WritableSheet resultSheet)
    {
        // Only the result JSON is written; the row's own cells are not.
        ImportUtil.getInstance().insertResults(resultSheet, result);
    }

    /**
     * After a row's record is deleted to be added anew, the import references to it are dropped.
     */
    public void postDeleteOperations(Long refEntityId, Long entityId, String entityName) throws Exception
    {
        // The ImportData is built with an empty JSON only to remove the reference rows for
        // entityId, so later lookups no longer map to the deleted record.
        new ImportData(userId, new JSONObject()).deleteReferenceFromDB(entityId, entityName);
    }

    public Map<String, String> getReferEntityUniqueFieldMap() throws Exception
    {
        // The base map is empty, so every reference entity is looked up by "name". Callers call
        // this twice for each lookup, and each call builds a new map.
        Map<String, String> referEntityUniqueFieldMap = new HashMap<String, String>();

        return referEntityUniqueFieldMap;
    }

    public JSONObject getInputData(Entity entity, Properties mappings, Vector headers, Vector rowData) throws Exception  //used to constuct input json for entity from csv data
    {
        // The form without a parent: parent and reqPath are passed as null.
        return getInputData(null, null, entity, mappings, headers, rowData, null);
    }

    /**
     * The row's input for entity under its parent, with reqPath the request path the row is sent to.
     */
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception
    {
        // First pass handles the entity's own fields, second pass its UDF holders.
        List<Field> fields = EntityFields.getFields(entity);
        JSONObject input_data = new JSONObject();

        for (Field field : fields)
        {
            String fieldName = field.getName();
            // Skips fields the predicate matches; the default predicate matches collections and
            // UDF holders.
            if (!getFieldPredicate(entity.getName()).test(field))
            {
                // mappings maps an entity field name to the spreadsheet column header that holds
                // its value.
                if (mappings.containsKey(fieldName))
                {
                    String importedFieldName = mappings.getProperty(fieldName);
                    String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
                    // An empty cell leaves the field out of the input entirely rather than sending
                    // it as an empty value.
                    if (!"".equals(cellValue))
                    {
                        constructInputJsonFromMappings(input_data, cellValue, field, reqPath);
                    }
                }
            }
        }
        List<Field> udfHolderList = EntityFields.getUDFHolderFields(entity);

        for(int i=0;i<udfHolderList.size();i++)
        {
            Field udfHolder = udfHolderList.get(i);
            if(udfHolder != null)
            {
                // Each holder's dynamic fields, keyed by field name, are matched against the
                // client's "udf_fields" mapping in the same way.
                Map<String, Field> UDFFields = UDFValueHandler.getDynamicFields(udfHolder);
                JSONObject udfInputJSON = new JSONObject();
                for(Map.Entry<String,Field> entry : UDFFields.entrySet())
                {
                    String fieldName = entry.getKey();
                    DynamicField field = (DynamicField) entry.getValue();

                    if (((JSONObject) inputFromClient.get("mappings")).has("udf_fields"))
                    {
                        JSONObject udfFields = (JSONObject) ((JSONObject) inputFromClient.get("mappings")).get("udf_fields");
                        if(udfFields.has(fieldName))
                        {
                            String importedUDFFieldName = udfFields.getString(fieldName);
                            String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedUDFFieldName, rowData);
                            if (!"".equals(cellValue))
                            {
                                constructUDFInputJsonFromMappings(udfInputJSON, cellValue,field);
                            }
                        }
                    }
                    // Runs once for each dynamic field, putting the same object each time. A
                    // holder with at least one dynamic field therefore always appears, as an empty
                    // object when nothing is mapped; a holder with no dynamic fields is left out.
                    input_data.put(udfHolder.getName(), udfInputJSON);
                }

            }
        }
        return input_data;
    }

    /**
     * Reference fields become an object holding the search key, for example cell "Main" on a
     * reference field site gives {"site":{"name":"Main"}}. DATE and DATETIME fields become
     * {"value": millis}; everything else is put as the raw string.
     */
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field) throws Exception
    {
        String fieldName = field.getName();
        if(cellValue!=null&&field.getRefEntity()!=null)
        {
            JSONObject referEntityInputJSON = new JSONObject();
            //default unique field which is used to search reference entity from inputJsonObject
            String uniqueFieldName = (getReferEntityUniqueFieldMap().get(field.getRefEntityName()) != null) ? getReferEntityUniqueFieldMap().get(field.getRefEntityName()) : "name";

            // The key is the entity's unique field from getReferEntityUniqueFieldMap, or "name"
            // when the map has none; getRefEntityId later reads it back under the same key.
            referEntityInputJSON.put(uniqueFieldName, cellValue);
            if("status".equals(field.getRefEntityName())) // status is also matched by its internal name
            {
                referEntityInputJSON.put("internal_name", cellValue);
            }
            inputJSON.put(fieldName, referEntityInputJSON);
        }
        else if(cellValue!=null && field.getFieldType()== FieldType.DATE)
        {
            // An unparseable date becomes 0 rather than failing the row.
            inputJSON.put(fieldName, new JSONObject().put("value", getDate(cellValue, 0)));
        }
        else if(cellValue!=null && field.getFieldType()==FieldType.DATETIME)
        {
            // created_time falls back to the current time when the value cannot be parsed
            if("created_time".equals(fieldName))
            {
                inputJSON.put(fieldName, new JSONObject().put("value", getDateTime(cellValue, new Date().getTime())));
            }
            else {
                // Other date-times become 0 when they cannot be parsed.
                inputJSON.put(fieldName, new JSONObject().put("value", getDateTime(cellValue, 0)));
            }
        }
        else
        {
            // Also reached for a null cell, which puts null under the field name.
            inputJSON.put(fieldName, cellValue);
        }
    }

    /**
     * The base ignores reqPath; overriding agents can use it to shape the value by the target
     * path.
     */
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception
    {
        constructInputJsonFromMappings(inputJSON, cellValue, field);
    }

    /**
     * The fields that getInputData skips: collections and UDF holders (whose values come from
     * "udf_fields").
     */
    public Predicate<Field> getFieldPredicate(String entityName)
    {
        // entityName is ignored by the base; an override can skip other fields for some entities.
        return f -> f.isCollection() || f.isUDFFieldHolder();
    }

    /**
     * Same idea as the entity-field form, but UDF references are not resolved, and MULTI_SELECT
     * values must be JSON array text.
     */
    public void constructUDFInputJsonFromMappings(JSONObject udfInputJSON, String cellValue, DynamicField field)
    {
        String fieldName = field.getName();
        if(cellValue!=null && field.getFieldType()== FieldType.DATETIME)
        {
            udfInputJSON.put(fieldName, new JSONObject().put("value", getDateTime(cellValue, 0)));
        }
        else if(cellValue!=null && field.getFieldType()==FieldType.DATE)
        {
            udfInputJSON.put(fieldName, new JSONObject().put("value", getDate(cellValue, 0)));
        }
        else if(cellValue!=null && field.getFieldType()==FieldType.MULTI_SELECT)
        {
            try
            {
                // For example, the cell ["Red","Blue"] becomes a two-element array, while the cell
                // Red fails to parse and the field is left out of the input without any log.
                udfInputJSON.put(fieldName, new JSONArray(cellValue));
            }
            catch(Exception ex){}

        }
        else
        {
            udfInputJSON.put(fieldName, cellValue);
        }
    }

    /**
     * Resolves the row's record in three steps: the reference table by the row's "id", then a
     * search on a unique field, then the row's id itself if it is valid and was not made by this
     * import. A found id is recorded so later rows map to it.
     */
    public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId)
    {
        // optLong gives 0 when the row has no "id" column value.
        Long inputId = inputJSON.optLong("id");
        Long entityId = ImportUtil.getInstance().checkReferenceAndReturnId(inputId, entity.getName(),userId);

        if (entityId == null)
        {
            //if id not present in reference table(which has created by current import process), search here
            JSONObject criteriaObject = getRuleToSearchEntity(entity, inputJSON);
            // Any failure while building or running the search is logged at INFO and treated as no
            // match.
            try
            {
                com.calvodex.sdpod.v3api.rule.Rule rule = new com.calvodex.sdpod.v3api.rule.Rule.Builder().withExpression(RuleParser.fromJSONObject(criteriaObject)).build();
                APIHandler handler = entity.getHandlerInstance();
                // Only DefaultEntityHandler offers searchAndGet; with any other handler the search
                // finds nothing.
                if (handler instanceof DefaultEntityHandler)
                {
                    EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                    if (eob != null)
                    {
                        entityId = eob.getLong("id");
                    }
                }
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.INFO, "exception while getting entity id" + ex);
            }

            //use the id from the datasheet if it is valid and was not created by the current import
            if (entityId == null && ImportUtil.getInstance().validateId(inputId, entity.getName(),userId) && !ImportUtil.getInstance().isEntityCreatedByCurrentImport(inputId, entity.getName(), impHistoryId))
            {
                // The row's own id is used only after the search fails, and only when it is valid
                // and does not belong to a record this import created.
                entityId = inputId;
            }
            //if an entity was found, record it
            if (entityId != null)
            {
                // For a row without an id, the found id becomes the row's id and is written into
                // inputJSON, so the reference row maps it to itself; for example, a search hit
                // 4021 gives id 4021 and the reference (4021, 4021).
                if (inputId.longValue() == 0)
                {
                    inputId = entityId;
                    inputJSON.put("id", inputId);
                }
                //adding the found entity to reference table
                ImportUtil.getInstance().addReferenceToDB(entityId, inputId, entity.getName(), impHistoryId);
            }
        }
        return entityId;
    }


    /**
     * Looks up the reference table by the JSON's "id" first, then searches by the unique field,
     * and finally creates the record when the client allows it and the config does not forbid it.
     * Returns null when all three fail.
     */
    public Long getRefEntityId(Entity referEntity, JSONObject referEntityJSON, String reqPath) throws Exception
    {
        Long refEntityId = null;
        if (referEntityJSON.has("id"))
        {
            refEntityId = ImportUtil.getInstance().checkReferenceAndReturnId(referEntityJSON.opt("id"), referEntity.getName(),userId);//while creating new entity to avoid searching if the ref entity is previously created
        }
        // skip the search when the reference entity is already part of the request path
        if (refEntityId == null && (reqPath==null||(reqPath!=null&&!EntityLocator.getURIParseResult(reqPath).navigationInfo.isEntityInPath(referEntity.getName()))))
        {
            JSONObject criteriaObject = getRuleToSearchReferEntity(referEntity, referEntityJSON);
            // The rule is built outside the try, so an error in building it reaches the caller,
            // while an error in the search itself is only logged.
            com.calvodex.sdpod.v3api.rule.Rule rule = new com.calvodex.sdpod.v3api.rule.Rule.Builder().withExpression(RuleParser.fromJSONObject(criteriaObject)).build();
            try
            {
                APIHandler handler = referEntity.getHandlerInstance();
                if (handler instanceof DefaultEntityHandler)
                {
                    EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                    if (eob != null)
                    {
                        refEntityId = eob.getLong("id");
                    }
                }
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.INFO, "exception while getting ref entity id" + ex);
            }
        }
        // getBoolean throws when the client JSON has no "addReferEntityIfNotExists" key.
        if(refEntityId==null&& inputFromClient.getBoolean("addReferEntityIfNotExists"))
        {
            JSONArray refEntityToNotCreate = (JSONArray)ImportUtil.getConfig(module,"refer_entity_to_not_create");
            if(refEntityToNotCreate != null)
            {
                for(int i=0; i<refEntityToNotCreate.length(); i++){
                    if (referEntity.getName().equals(refEntityToNotCreate.getString(i)))
                    {
                        // Entities listed in the module's "refer_entity_to_not_create" config are
                        // never created here, so null comes back.
                        return refEntityId;
                    }
                }
            }
            refEntityId = createRefEntityAndGetId(referEntity, referEntityJSON);
        }
        return refEntityId;
    }

    /**
     * field is ignored by the base; this is the form that preProcessDataBeforeImport calls.
     */
    public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject referEntityJSON) throws Exception
    {
        return getRefEntityId(referEntity, referEntityJSON, reqPath);
    }

    /**
     * Whether a reference field whose value resolves to no record is dropped from the input.
     */
    protected boolean removeInvalidRefEntityVal(Field field)
    {
        // Returning true drops an unresolved reference from the input; an override returning false
        // keeps the unresolved value and sends it as it came.
        return true;
    }

    public Long createRefEntityAndGetId(Entity referEntity, JSONObject referEntityJSON) throws Exception
    {
        Long refEntityId = null;
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(referEntity.getName(), null, referEntityJSON, userId, false, false, true, false, null, false,true);
        APIResult result = new APIResult(apiRequest.er);
        JSONObject response = result.getResultJSON(EntityOperation.ADD);
        // Only 200 or 201 count as success; any other status gives null without throwing.
        if (result.getFinalHttpStatusCode(EntityOperation.ADD) == 200 || result.getFinalHttpStatusCode(EntityOperation.ADD) == 201)
        {
            // With "response_status" removed, the first remaining key holds the created record,
            // and its "id" is read as a String and parsed.
            response.remove("response_status");
            refEntityId = Long.parseLong((String) response.getJSONObject(response.keys().next()).get("id"));
        }
        return refEntityId;
    }

    /*
     ** This method builds the criteria used to search a reference entity
     ** */
    public JSONObject getRuleToSearchReferEntity(Entity referEntity, JSONObject referEntityJSON) throws Exception
    {
        // The value is trimmed; optString never gives null, so the null check in the four-argument
        // form does not stop this path.
        String fieldName = (getReferEntityUniqueFieldMap().get(referEntity.getName()) != null) ? getReferEntityUniqueFieldMap().get(referEntity.getName()) : "name"; //unique field to search by
        String value = referEntityJSON.optString(fieldName).trim();
        return getRuleToSearchReferEntity(referEntity, fieldName, value, null);
    }

    /**
     * The criteria that find the reference entity whose fieldName is value; field is the referring field (null when
     * the caller does not name it).
     */
    public JSONObject getRuleToSearchReferEntity(Entity referEntity, String fieldName, String value, Field field) throws Exception
    {
        if(value == null)
        {
            return null;
        }
        // A single criterion on fieldName equal to value, as RuleParser builds it; field is not
        // used by the base.
        JSONObject search = RuleParser.getCriteriaObject(fieldName, value, 0);
        if ("user".equals(referEntity.getName()))
        {
            // For users, a second criterion on status "RESIGNED" is joined with AND.
            RuleParser.combine(search, RuleParser.getCriteriaObject("status", "RESIGNED", 1), " AND ".trim());
        }
        return search;
    }


    /**
     * Builds the criteria used to find an existing record for the row; returns null when the
     * entity has no unique fields or the chosen field has no value.
     */
    public JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputJSON)
    {
        String uniqueFieldName = "name";
        List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
        if(uniqueFields.isEmpty())
        {
            return null;
        }
        // When "name" is a unique field it is always used. Otherwise the first unique field with a
        // value that is neither empty nor the text "null" is used; for example, unique fields
        // email and code with input {"code":"X1"} search on code = X1.
        if(! uniqueFields.contains(EntityFields.getFieldByName(entity,"name")))
        {
            for(Field uniqueField:uniqueFields)
            {
                String tempFieldName = uniqueField.getName();
                if(!inputJSON.optString(tempFieldName).isEmpty()&&!"null".equals(inputJSON.optString(tempFieldName)))
                {
                    uniqueFieldName = tempFieldName;
                    break;
                }

            }
        }
        // When no unique field had a value, uniqueFieldName is still "name", and the search is
        // built only if the input has a "name" value.
        Object value = inputJSON.opt(uniqueFieldName);
        if(value == null)
        {
            return null;
        }
        JSONObject search = RuleParser.getCriteriaObject(uniqueFieldName, value, 0);
        return search;
    }

    /**
     * Parses a date cell. A purely numeric cell is taken as epoch milliseconds, for example
     * "86400000". Otherwise the cell is parsed with the date part of the selected format, and a
     * result of 0 or less gives def. Only null counts as missing here.
     */
    protected long getDate(String dateStr,long def)
    {
        if(dateStr==null)
        {
            return def;
        }
        try{
            return Long.parseLong(dateStr);
        }catch(NumberFormatException e){
        }
        long toRet = DateTime.dateInLong(dateStr, getDateTimeFormat(false));
        if(toRet<=0)
        {
            toRet=def;
        }
        return toRet;
    }

    /**
     * Like getDate but with the full date-time format, and blank, "-" and "Not Assigned" also give
     * def.
     */
    protected long getDateTime(String dateStr,long def)
    {
        if(!isValidValue(dateStr))
        {
            return def;
        }
        try
        {
            return Long.parseLong(dateStr);
        }
        catch(NumberFormatException e)
        {
        }
        long toRet = DateTime.dateInLong(dateStr, getDateTimeFormat(true));
        if(toRet<=0)//if the date format is invalid(doesnt match with format we selected) return defaul value set
        {
            toRet=def;
        }
        return toRet;
    }

    /**
     * For dates, the format is cut before the first "HH": "dd/MM/yyyy HH:mm" gives "dd/MM/yyyy". A
     * format without "HH" is returned whole.
     */
    protected String getDateTimeFormat(boolean withTime)
    {
        String toRet = (selectedDtFormat!=null)?selectedDtFormat:DATEFORMAT;
        if(!withTime&&toRet.indexOf("HH")>-1)
        {
            return toRet.substring(0,toRet.indexOf("HH")).trim();
        }
        return toRet;
    }

    protected boolean isValidValue(String str)
    {
        // False for null, blank, "-" or "Not Assigned".
        return(str==null || str.trim().equals("") || str.equals("-") || str.equals("Not Assigned") )?false:true;
    }

    /**
     * Accepts only http or https URLs whose host resolves entirely to addresses that are not
     * wildcard, loopback, link-local, site-local, unique-local, shared or multicast. One such address among several
     * rejects the whole URL. An unresolvable host makes InetAddress throw, and the exception
     * reaches the caller.
     */
    private static boolean isPublicHttpUrl(URL url) throws Exception
    {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
        {
            return false;
        }
        String host = url.getHost();
        if (host == null || host.isEmpty())
        {
            return false;
        }
        // Every address the host resolves to is checked, not just the first.
        for (InetAddress address : InetAddress.getAllByName(host))
        {
            // The JDK predicates cover the wildcard, loopback, 169.254/16 link-local, 10/8,
            // 172.16/12 and 192.168/16 site-local, and multicast ranges.
            if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress() || isSharedOrUniqueLocal(address))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True for IPv4 shared addresses (100.64.0.0/10) and IPv6 unique-local addresses (fc00::/7).
     */
    private static boolean isSharedOrUniqueLocal(InetAddress address)
    {
        byte[] b = address.getAddress();
        if (b.length == 4)
        {
            return (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 64;
        }
        // The first byte with its last bit cleared must be 0xfc, which matches fc and fd.
        return b.length == 16 && (b[0] & 0xfe) == 0xfc;
    }

    /**
     * Follows redirects by hand, so each hop's host is checked by isPublicHttpUrl before any
     * connection is made to it. Once the redirect limit (system property "http.maxRedirects",
     * default 20) is reached, the stream of the last response is returned as it is.
     */
    private static InputStream openImageStream(String spec) throws Exception
    {
        URL url = new URL(spec);
        int maxRedirects = Integer.getInteger("http.maxRedirects", 20);
        for (int i = 0; ; i++)
        {
            if (!isPublicHttpUrl(url))
            {
                throw new IOException("Image URL not allowed: " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Without this, HttpURLConnection would follow a redirect itself to a host that was
            // never checked.
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && i < maxRedirects)
            {
                // A relative Location is resolved against the current URL.
                url = new URL(url, location);
                connection.disconnect();
                continue;
            }
            // Non-redirect statuses, and redirects without a Location header, end the loop; for
            // statuses of 400 and above, getInputStream throws IOException.
            return connection.getInputStream();
        }
    }

    /**
     * Works in three passes over the entity's fields. First it replaces each single reference
     * object with {"id": n} or drops it; then it downloads each img in IMAGE and HTML fields and
     * re-hosts it; then it returns a copy without "id" and with created_by filled for adds.
     */
    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, String reqPath, Long entityID) throws Exception {

        Entity entity = Entity.getByName(entityName);
        List<Field> fields = EntityFields.getFields(entity);

        for (Field field : fields)
        {
            // Only single references given as objects are resolved; collections and plain values
            // are left as they are.
            if(field.getRefEntity() != null && !field.isCollection()){
                String fieldName = field.getName();

                // Both conditions are needed, because a reference given as plain text is not an
                // object and is left untouched.
                if (inputData.has(fieldName) && inputData.optJSONObject(fieldName)!=null) {
                    Long refEntityId = getRefEntityId(field.getRefEntity(), field, reqPath, inputData.optJSONObject(fieldName));
                    if (refEntityId != null) {
                        inputData.put(fieldName, new JSONObject().put("id", refEntityId));
                    } else if (removeInvalidRefEntityVal(field)) {
                        inputData.remove(fieldName);
                    }
                }
            }
        }
        for (Field field : fields)
        {
            FieldType fieldType = field.getFieldType();
            // Each img is handled alone, and any failure removes that element rather than failing
            // the row.
            if(fieldType!=null && (fieldType==FieldType.IMAGE || fieldType==FieldType.HTML))
            {
                String imageField = field.getName();
                if(inputData.has(imageField)){
                    Document descDoc = Jsoup.parse(inputData.optString(imageField));
                    Elements elements = descDoc.select("img");
                    ArrayList<String> arrayList=new ArrayList<>();
                    for(Element element : elements){
                        try
                        {
                            // An img with an empty src is removed.
                            if("".equals(element.attr("src")))
                            {
                                element.remove();
                            }
                            else
                            {
                                String url = element.attr("src");
                                boolean isImage;
                                // The URL is fetched twice: once so ImageIO can check that it
                                // decodes as an image, and again to save it.
                                InputStream probe = openImageStream(url);
                                try
                                {
                                    isImage = ImageIO.read(probe) != null;
                                }
                                finally
                                {
                                    probe.close();
                                }
                                if (isImage)
                                {
                                    // The file name is the text after the last '/', with
                                    // directory-traversal characters removed; for example,
                                    // ".../a/pic.png" gives "pic.png".
                                    String fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(url.substring(url.lastIndexOf('/') + 1));

                                    InputStream in = openImageStream(url);
                                    // The download is written under server.home/import and deleted
                                    // in the finally block whatever happens.
                                    File file = new File(System.getProperty("server.home") + File.separator + "import" + File.separator + fileName);
                                    OutputStream outputStream;
                                    try
                                    {
                                        outputStream = new FileOutputStream(file);
                                    }
                                    catch (IOException e)
                                    {
                                        // If the file cannot be opened, the input is closed before
                                        // the exception goes on to the outer catch, which removes
                                        // the img.
                                        in.close();
                                        throw e;
                                    }

                                    try{
                                        IOUtils.copy(in, outputStream);
                                        String contextPath=new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT").getCanonicalPath()+File.separator;
                                        // The file must pass the import upload rule and is typed
                                        // with Tika before it is copied to the inline-image temp
                                        // folder; its src is then rewritten to the served
                                        // content-url.
                                        com.adventnet.iam.security.SecurityUtil.validateFileViaApi(ImportUtil.getInstance().getUploadFileRuleForImport(),file,fileName,contextPath);
                                        String contentType = com.adventnet.iam.security.SecurityUtil.getMimeTypeUsingTika(file,fileName);
                                        JSONObject jsonObject = InlineImageUtil.getInstance().getInlineImgTempFolderDetails(entityName, file, fileName, userId, contentType);
                                        String contentUrl = jsonObject.getString("content-url");
                                        element.attr("src", contentUrl);
                                        arrayList.add(jsonObject.getString("unique_file_name"));
                                    }
                                    catch (Exception e){
                                        // A file that fails validation is only logged here, and
                                        // the img element stays with its original src.
                                        LOGGER.log(Level.WARNING,"the downloaded file is not a valid image",e.getMessage());
                                    } finally {
                                        outputStream.close();
                                        in.close();
                                        if(file != null && file.exists()){
                                            file.delete();
                                        }
                                    }
                                }
                                else
                                {
                                    element.remove();
                                }
                            }
                        }catch (Exception e)
                        {
                            element.remove();
                            LOGGER.log(Level.WARNING,e.getMessage());
                        }
                    }

                    // Jsoup's toString serialises the whole parsed document, including its html,
                    // head and body wrapper.
                    inputData.put(imageField,descDoc.toString());

                    // Collected file names go into "images" under the field name, merged with any
                    // entries already there.
                    if(arrayList.size()>0){
                        JSONObject images = new JSONObject();
                        if(inputData.has("images")){
                            images=inputData.getJSONObject("images");
                        }
                        images.put(imageField,arrayList.toArray());
                        inputData.put("images",images);
                    }
                }
            }
        }
        JSONObject tempInputJSON = new JSONObject(inputData.toString()); //work on a copy so the id can be removed without changing inputData
        // The returned copy never holds "id", so callers must take the record id from entityID or
        // the original input.
        tempInputJSON.remove("id");
        if(operation == EntityOperation.ADD)
        {
            Field createdByField = EntityFields.getFieldByName(entity, "created_by");
            // Only a created_by that is present and explicitly null is filled with the current
            // user; an absent created_by stays absent.
            if(createdByField != null && tempInputJSON.has("created_by") && tempInputJSON.isNull("created_by") )
            {
                // adding created_by to current user
                tempInputJSON.put("created_by", new JSONObject().put("id", userId));
            }
        }
        return tempInputJSON;
    }

    /**
     * The newer import's form: entityDefaultValueMappings (the module's default values) are left
     * to the agents that use them.
     */
    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {
        // reqPath is passed as null, so reference lookups never skip the search because the entity
        // is in the path.
        return preProcessDataBeforeImport(entityName, inputData, operation, null, entityID);
    }

    /**
     * Whether the records are added as they were (their own created and completed times).
     */
    public Boolean isRetrospectiveImport()
    {
        return false;
    }

    /**
     * The newer wizard's entities ({"entity", "display_name"} objects): those the user may import.
     */
    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities)
    {
        return userAllowedEntities;
    }

    public String getModuleDisplayName(SDResourceBundle bnd)
    {
        // bnd is not used; the name comes from the module details.
        return SDModuleUtil.getModuleDetails(module).getDisplayPluralName();
    }

    /**
     * The entity's fields that are never offered for column mapping.
     */
    public ArrayList<String> getNonImportableFieldsList(String entityName)
    {
        return new ArrayList<>();
    }

    /**
     * The base returns null rather than an empty map.
     */
    public LinkedHashMap<String, String> finaliseEntitiesListForUser(Map<String,String> userAllowedEntities)
    {
        return null;
    }

    /**
     * This method is used to check whether the logged in user is authorized to view the particular import wizard.
     * Roles which are allowed to view the wizard are read from the import config of the module.
     * @return Boolean Status
     * @throws Exception
     */
    public Boolean isAuthorizedToViewImportWizard() throws Exception {
        // The user may open the wizard when they hold any one of the configured roles; an empty
        // roles list denies everyone.
        List rolesList = ((JSONArray) ImportUtil.getConfig(module, "roles")).toList();
        for(Object role : rolesList){
            if(ServiceDeskUtil.getInstance().isUserContainsRole(role.toString())){
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the user may view the wizard of module, imported under the parent entity.
     */
    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
        // The module parameter shadows the field and is not passed on by the base.
        return isAuthorizedToViewImportWizard(parentEntity, parentEntityId);
    }

    /**
     * The wizard's roles, whatever the parent.
     */
    public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) throws Exception {
        return isAuthorizedToViewImportWizard();
    }

    /**
     * When both role lists are empty, the operation is allowed and the dynamic-roles flag is
     * cleared. Otherwise one shared entry is needed: allowed [A, B] and actual [C, B] pass on B,
     * and an empty allowed list with a non-empty actual list fails.
     */
    public Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        ArrayList allowedRoles = this.getAllowedRolesOrPermissionsForCUD(entityOperation, parentId, entityId, inputData);
        ArrayList actualRoles = this.getActualRolesOrPermissionsForCUD(entityOperation, parentId, entityId, inputData);
        if(allowedRoles.isEmpty() && actualRoles.isEmpty())
        {
            this.setHasDynamicRolesForEntityOperations(false);
            return true;
        }
        for (Object actualRole : actualRoles)
        {
            if (allowedRoles.contains(actualRole))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The id this help desk's imports created for the file's id refId of entityName (ImportUtil's).
     */
    protected Long checkReferenceAndReturnId(Long refId, String entityName, Long userId) {
        // Same lookup as getEntityId's first step, exposed to overriding agents.
        return ImportUtil.getInstance().checkReferenceAndReturnId(refId, entityName, userId);
    }

    public Boolean getHasDynamicRolesForEntityOperations() {
        return hasDynamicRolesForEntityOperations;
    }
    public void setHasDynamicRolesForEntityOperations(Boolean hasDynamicRolesForEntityOperations) {
        this.hasDynamicRolesForEntityOperations = hasDynamicRolesForEntityOperations;
    }

    /**
     * The ids of each entity found valid during this import (the association agent's checks).
     */
    protected HashMap<String, ArrayList<Long>> entityValidCreatedIdMap = new HashMap<>();

    /**
     * The newer wizard's fields of the entity for column mapping: its import metainfo, whatever the parent.
     */
    public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId)
    {
        // The parent is ignored by the base; every caller gets the entity's import metainfo.
        return ImportUtil.getInstance().getModuleFieldForImport(entityName);
    }

    /**
     * The path of the wizard's convenience operation on the entity ("upload" the import's file).
     */
    public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName)
    {
        // For example, plural "assets" with "upload" gives "assets/upload?for=import", and other
        // operations get no query; unlike getReqPathForImport, there is no leading slash.
        String path = Entity.getByName(entity).getPluralName() + "/" + convenienceOperationName;
        return "upload".equals(convenienceOperationName) ? path + "?for=import" : path;
    }

}
