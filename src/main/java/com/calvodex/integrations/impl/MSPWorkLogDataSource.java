/*
 * Pulls time-charge rows from the database for each integrated account and turns them into worklog
 * records, one record per account holding a JSON array of entries. initialize builds the account
 * list, either from all accounts integrated with the product or from a single "accountid"
 * parameter. Each getBatch call then handles the account at accCounter and advances it, while
 * hasMoreRecords reports whether accounts remain. getBatch reloads the module's properties file
 * every time, picks the sync window, queries the charges linked to requests, problems, changes and
 * projects as enabled, merges them, and hands the merged DataObject to convertToRecords. Failures
 * in the query step are recorded in IntegrationsInvoiceMapping, either by inserting a row or by
 * updating the row named by "mappingid".
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.RecordHolder;
import com.calvodex.mspdesk.integ.IntegLogger;
import com.calvodex.mspdesk.integ.IntegrationUtil;
import com.calvodex.mspdesk.integ.qb.util.QBModuleConfigUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds cursor state across calls: initialize must run before hasMoreRecords or getBatch, since
 * both read the accounts list it creates.
 */
public class MSPWorkLogDataSource implements DataSource {

    private IntegrationContext context = null;
    /**
     * Replaced by a fresh holder at the start of each getBatch and filled by convertToRecords, so
     * records never carry over from one account to the next.
     */
    private RecordHolder outputRecordHolder = null;
    /**
     * Static, so a dateformat property loaded by any instance replaces the pattern used by every
     * instance's toDateString; without that property the pattern stays yyyy-MM-dd HH:mm:ss.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
     
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(MSPWorkLogDataSource.class.getName());
    /**
     * Resolved once when the instance is built; getBatch builds the properties file path under it.
     */
    private String pluginDir = IntegrationHandler.getPluginDir();
    /**
     * Both are reset and reloaded from the properties file on every getBatch; getQuantity reads
     * quantityConfig and getDescription reads description.
     */
    private String quantityConfig = null;
    private String description = null;
    /**
     * Loaded in getBatch before getFromTime and convertToRecords read it, so neither may run
     * before a batch has loaded the file.
     */
    private Properties config;
    /**
     * Set true only by loadAccounts when more than one account is found; the parameter path in
     * initialize leaves it false.
     */
    private boolean hasMoreRecords=false;
    private ArrayList<Long> accounts=null;
    /**
     * Index of the next account getBatch will process; it advances after every batch that gets
     * past the time-window checks.
     */
    private int accCounter=0;
    
    public MSPWorkLogDataSource(IntegrationContext context) {
        this.context = context;
    }
    
    /**
     * With getConsiderLastModifiedTime set, every account integrated with the product is loaded.
     * Otherwise exactly one account comes from the "accountid" parameter, parsed with
     * Long.parseLong, so a missing entry throws NullPointerException and a non-numeric one throws
     * NumberFormatException.
     */
    @Override
    public void initialize() throws Exception {
       accounts=new ArrayList<>();
       
       if(context.getIntegratedModule().getConsiderLastModifiedTime()){
            loadAccounts();
        }
        else{
            HashMap params=context.getIntegratedModule().getParams();
           accounts.add(Long.parseLong(params.get("accountid").toString()));
        }
    }

    /**
     * Does no request work and returns null; this source produces its records through getBatch.
     */
    @Override
    public String sendRequest() throws Exception {
        return null;
    }

    @Override
    public String getRawDataAsString() throws Exception {
        return null;
    }

    @Override
    public RecordHolder process(String data) throws Exception {
        return null;
    }

    @Override
    public void cleanUp() throws Exception {
    }

    /**
     * Once accCounter passes the last index the flag is cleared for good; before that it returns
     * whatever loadAccounts set. Example: with three accounts it stays true until three getBatch
     * calls have moved accCounter to 3.
     */
    @Override
    public boolean hasMoreRecords() {
        if (accCounter > accounts.size()-1) {
            hasMoreRecords=false;
        }
        return hasMoreRecords;
    }

     @Override
    public RecordHolder getBatch() throws Exception {
    
        logger.log(Level.INFO, "###########getBatch()::: accCounter: "+accCounter+ " AccSize: "+ accounts.size());
        outputRecordHolder = new RecordHolder();
        boolean isProblemEnabled = false;
        boolean isChangeEnabled = false;
        boolean isRequestEnabled = false;
        boolean isProjectEnabled = false;
        quantityConfig = null; description = null;
        // Path is <pluginDir>/<product>/<module>/conf/<module>_configurations.properties; a
        // missing file leaves config empty, so every property falls back to the defaults below.
        String filePath = pluginDir + File.separator + context.getIntegratedProductName() + File.separator + context.getModuleName() + File.separator + "conf" +File.separator;
        String fileName = filePath + context.getModuleName()+"_configurations.properties";
        File file = new File(fileName);
        config = new Properties();
        if(file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                config.load(in);
            }
        }
        // Absent means true; any present value other than "true" (case-insensitive) drops the
        // AddRequestCharges join from the request query.
        boolean includeRequestAdditionalCharges = config.getProperty("includeRequestAdditionalCharges") == null ? true : Boolean.parseBoolean(config.getProperty("includeRequestAdditionalCharges"));
        if(config.getProperty("dateformat")!=null){
            dateFormat = new SimpleDateFormat(config.getProperty("dateformat"));
        }
        String defaultWorklogType = config.getProperty("worklogType");
        
        // The value is an underscore-separated list such as requests_problems; unknown entries are
        // ignored, and each listed module adds one query below.
        String modules = config.getProperty("modules");
        if(modules != null){
            String[] modulesArr = modules.split("_");
            for(String module : modulesArr){
                if("requests".equals(module)){
                    isRequestEnabled = true;
                }else if ("problems".equals(module)){
                    isProblemEnabled = true;
                }else if("changes".equals(module)){
                    isChangeEnabled = true;
                }
                else if("projects".equals(module)){
                    isProjectEnabled = true;
                }
            }
        }
        // Defaults are an empty description template and minutes as the quantity unit; any other
        // worklogTime value makes getQuantity report hours.
        description = config.getProperty("worklogDescription", "");
        quantityConfig = config.getProperty("worklogTime", "minutes");
        // Rebuilt each batch so that the null key maps to the current default worklog type name.
        loadWorklogTypes(defaultWorklogType);
           // getBatch assumes accCounter is still in range; past the end of the list, accounts.get
           // throws IndexOutOfBoundsException.
           Long accId = accounts.get(accCounter);
            // These run outside the try, so a missing syncStartTime or an inverted window reaches
            // the caller without writing a failure row and without advancing accCounter.
            Long from = getFromTime();
            Long to = getToTime();
            // Example: from 1700 and to 1500 stop here; equal values pass but select nothing,
            // since the window below is half-open.
            if (from > to) {
                logger.log(Level.INFO, "worklog sync Start time is greater than current sync time Hence not proceeding further. lastSyncTime : {0}, current sync StartTime : {1}", new Object[]{from, to});
                    throw new Exception("worklog sync Start time is greater than current sync time Hence not proceeding further.");
            }
             try{  
            // Window is [from, to): CREATEDTIME >= from and < to, so a charge created exactly at
            // to is excluded from this batch.
            Criteria criteria=new Criteria(Column.getColumn("ChargesTable", "CREATEDTIME"), from, QueryConstants.GREATER_EQUAL);
            criteria= criteria.and(new Criteria(Column.getColumn("ChargesTable", "CREATEDTIME"), to, QueryConstants.LESS_THAN));
            SortColumn sortColumn= new SortColumn("ChargesTable", "CREATEDTIME", true);
            // The account filter is on AccountSiteMapping, which every module query joins, so all
            // four queries share this one criteria object.
            criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL));  
       
           
            logger.log(Level.FINE, "###########QUERY Criteria:::"+criteria );
            DataObject requestDO=null;
            DataObject problemDO=null;
            DataObject changeDO=null;
            DataObject projectDO=null;
            
            logger.log(Level.INFO, "###########QUERY");
            if(isRequestEnabled){
                // Requests reach AccountSiteMapping through the work order's SITEID; the problem
                // and change queries below follow the same chain of charge, link table, entity and
                // site.
                SelectQueryImpl requestQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));   
                requestQuery.addJoin(new Join("ChargesTable", "WorkOrderToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.INNER_JOIN));
                requestQuery.addJoin(new Join("WorkOrderToCharge", "WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.INNER_JOIN));
                requestQuery.addJoin(new Join("WorkOrder", "AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN)); 
                requestQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));
                requestQuery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
                requestQuery.addSelectColumn(Column.getColumn("WorkOrder", "*"));
                requestQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
                if(includeRequestAdditionalCharges){
                    // LEFT join so that charges without additional charges still come back; only
                    // the request query joins this table, so convertToRecords finds
                    // AddRequestCharges rows only for request charges.
                    requestQuery.addJoin(new Join("ChargesTable", "AddRequestCharges",new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},Join.LEFT_JOIN));
                    requestQuery.addSelectColumn(Column.getColumn("AddRequestCharges", "*"));
                }
                requestQuery.setCriteria(criteria);
                requestDO = DataAccessUtil.getInstance().get(requestQuery);
                }
            
            if(isProblemEnabled){
                    SelectQueryImpl problemQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));   
                    problemQuery.addJoin(new Join("ChargesTable", "ProblemToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.INNER_JOIN));
                    problemQuery.addJoin(new Join("ProblemToCharge", "Problem",new String[]{"PROBLEMID"},new String[]{"PROBLEMID"},Join.INNER_JOIN));
                    problemQuery.addJoin(new Join("Problem", "AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN)); 
                    problemQuery.addSelectColumn(Column.getColumn("ChargesTable", "*")); 
                    problemQuery.addSelectColumn(Column.getColumn("ProblemToCharge", "*"));
                    problemQuery.addSelectColumn(Column.getColumn("Problem", "*"));
                    problemQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
                    problemQuery.setCriteria(criteria);
                    problemDO = DataAccessUtil.getInstance().get(problemQuery);
                    // Results are folded into requestDO, which from here on holds the rows of
                    // every enabled module; the first enabled module supplies the base object.
                    if(requestDO != null)
                        requestDO.merge(problemDO);
                    else
                        requestDO = problemDO;
                }
                if(isChangeEnabled) {
                    SelectQueryImpl changeQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));   
                    changeQuery.addJoin(new Join("ChargesTable", "ChangeToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.INNER_JOIN));
                    changeQuery.addJoin(new Join("ChangeToCharge", "ChangeDetails",new String[]{"CHANGEID"},new String[]{"CHANGEID"},Join.INNER_JOIN));
                    changeQuery.addJoin(new Join("ChangeDetails", "AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN)); 
                    changeQuery.addSelectColumn(Column.getColumn("ChargesTable", "*")); 
                    changeQuery.addSelectColumn(Column.getColumn("ChangeToCharge", "*"));
                    changeQuery.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
                    changeQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
                    changeQuery.setCriteria(criteria);
                    changeDO = DataAccessUtil.getInstance().get(changeQuery);
                    if(requestDO != null)
                        requestDO.merge(changeDO);
                    else
                        requestDO = changeDO;
                    }
                    if(isProjectEnabled)
                    {
                    SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));   
                    projectQuery.addJoin(new Join("ChargesTable", "TaskToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.INNER_JOIN));
                    projectQuery.addJoin(new Join("TaskToCharge", "TaskToProjects",new String[]{"TASKID"},new String[]{"TASKID"},Join.INNER_JOIN));
                    projectQuery.addJoin(new Join("TaskToProjects", "ProjectDetails",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.INNER_JOIN));
                    projectQuery.addJoin(new Join("ProjectDetails", "ProjectAccMapping",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.INNER_JOIN));
                    // Projects are joined to the account through ProjectAccMapping on ACCOUNTID
                    // rather than through a SITEID column.
                    projectQuery.addJoin(new Join("ProjectAccMapping", "AccountSiteMapping",new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},Join.INNER_JOIN));
                    projectQuery.addSelectColumn(Column.getColumn("ChargesTable", "*")); 
                    projectQuery.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
                    projectQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
                    projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
                    projectQuery.addSelectColumn(Column.getColumn("ProjectAccMapping", "*"));
                    projectQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
                    projectQuery.setCriteria(criteria);
                    projectDO = DataAccessUtil.getInstance().get(projectQuery);
                    if(requestDO != null)
                        requestDO.merge(projectDO);
                    else
                        requestDO = projectDO;
                    logger.log(Level.INFO, "The projectDO is :{0} ", projectDO);
                    }
                    logger.log(Level.INFO, "The Final DO is {0}", requestDO);
                    // Sorting ChargesTable by CREATEDTIME ascending puts the entries in creation
                    // order inside each account's JSON array, across all merged modules.
                    requestDO.sortRows("ChargesTable", new SortColumn[]{sortColumn});
                    convertToRecords(requestDO);
                     
        } 
        catch(Exception e) {
            // The exception is swallowed: the batch still advances accCounter and returns
            // outputRecordHolder, which stays empty unless convertToRecords had already added its
            // records.
            e.printStackTrace();
            Object mappingid=context.getIntegratedModule().getParams().get("mappingid");
            logger.log(Level.INFO, "mappingid is "+mappingid);
            // Without a mappingid the failure is inserted as a new IntegrationsInvoiceMapping row
            // with the window and the current time; with one, that existing row is marked Failure.
            if(mappingid == null) setInvoiceDetailsinDB(context.getIntegratedProductName(), accId, null, null, from, to, System.currentTimeMillis(),"Failure : "+e.getMessage());
            else updateStatus(mappingid,null,null, false); 
            
        }
        accCounter++;
        return outputRecordHolder;
    }
    
    /**
     * Walks every merged ChargesTable row, works out which module the charge belongs to, and
     * appends JSON entries to that account's array; one record per account is emitted at the end.
     */
    private void convertToRecords(DataObject requestDO) throws Exception {
            JSONArray worklogDetailsArray = new JSONArray();
            HashMap<Long, JSONArray> accountDetailsMap = new HashMap<>();

            Iterator rows = requestDO.getRows("ChargesTable");
            // Declared outside the loop, so these keep the previous row's values when a charge
            // matches none of the four link tables.
            Row chargesRow = null;
            Row workorderRow = null;
            Row changeRow = null;
            Row problemRow = null;
            Row projectRow = null;

            Row accountRow = null;

            String module = null;
            Long moduleId = null;
            String moduleTitle = null;
            
            logger.log(Level.INFO, "ROW::::::::::::::::::" );
           
            while (rows.hasNext()) {
                chargesRow = (Row) rows.next();
                Row workorderToChargeRow = requestDO.getRow("WorkOrderToCharge",chargesRow);
                // Link tables are tried in the order request, problem, change, task; the first one
                // present decides the module name, id and title that go into the description.
                if(workorderToChargeRow != null)
                {
                    workorderRow = requestDO.getRow("WorkOrder", workorderToChargeRow); 
                    accountRow = requestDO.getRow("AccountSiteMapping",workorderRow);
                    module = "Request";
                    moduleId = (Long) workorderRow.get("WORKORDERID");
                    moduleTitle = (String) workorderRow.get("TITLE");
                }
                else
                {
                    Row problemToChargeRow = requestDO.getRow("ProblemToCharge", chargesRow);
                    if(problemToChargeRow != null)
                    {
                        problemRow = requestDO.getRow("Problem", problemToChargeRow);
                        accountRow = requestDO.getRow("AccountSiteMapping",problemRow);
                        module = "Problem";
                        moduleId = (Long) problemRow.get("PROBLEMID");
                        moduleTitle = (String) problemRow.get("TITLE");
                    }
                    else
                    {
                        Row changeToChargeRow = requestDO.getRow("ChangeToCharge", chargesRow);
                        if(changeToChargeRow != null)
                        {
                        changeRow = requestDO.getRow("ChangeDetails", changeToChargeRow);
                        accountRow = requestDO.getRow("AccountSiteMapping",changeRow);
                        module = "Change";
                        moduleId = (Long) changeRow.get("CHANGEID");
                        moduleTitle = (String) changeRow.get("TITLE");
                        }
                        else
                         {
                            // taskToChargeRow may be null here; the project branch runs only when
                            // a TaskToProjects row is found for it.
                            Row taskToChargeRow = requestDO.getRow("TaskToCharge", chargesRow);
                            Row projectToTaskRow = requestDO.getRow("TaskToProjects", taskToChargeRow);
                            if(projectToTaskRow != null){
                               projectRow = requestDO.getRow("ProjectDetails", projectToTaskRow);
                               Row projectAccountRow = requestDO.getRow("ProjectAccMapping", projectRow);
                               accountRow = requestDO.getRow("AccountSiteMapping", projectAccountRow);
                                    
                               module = "Project";
                               moduleId = (Long) projectRow.get("PROJECTID");
                               moduleTitle = (String) projectRow.get("TITLE");
                              }
                        }
                    }
                }
                
                // The query criteria limit AccountSiteMapping to accId, so every row here groups
                // under that one key.
                Long accountId = (Long) accountRow.get("ACCOUNTID");
                
                if(accountDetailsMap.containsKey(accountId)) {
                    worklogDetailsArray = accountDetailsMap.get(accountId);
                } else {
                    worklogDetailsArray = new JSONArray();
                }   
                
                JSONObject worklogJSON = new JSONObject();
               
                Long worklogId = (Long) chargesRow.get("CHARGEID");
                Long worklogTypeId = (Long) chargesRow.get("WORKLOGTYPEID");
                // A charge without a worklog type falls back to the id of the configured
                // worklogType name, looked up in the map from type name to id.
                if(worklogTypeId == null) {
                    worklogTypeId = (Long) WorkLogUtil.getInstance().getAllWorkLogTypesRevMap().get(config.getProperty("worklogType"));
                }
                
                String description = getDescription(module, moduleId, moduleTitle, chargesRow);
                
                worklogJSON.put("WorkLogId", worklogId);
                worklogJSON.put("WorkLogDescription", description);
                worklogJSON.put("Quantity", getQuantity((Long) chargesRow.get("TIMESPENT")));
                worklogJSON.put("WorkLogTypeId", worklogTypeId);
                // Keyed by the raw WORKLOGTYPEID, so a null id hits the null entry from
                // loadWorklogTypes and yields the default type name.
                worklogJSON.put("WorkLogType", worklogTypes.get(chargesRow.get("WORKLOGTYPEID")));
                // TotalCharge is sent only when useMSPTotalCharge is "true"; a missing property
                // parses as false.
                if(Boolean.parseBoolean(config.getProperty("useMSPTotalCharge"))) {
                    worklogJSON.put("TotalCharge", chargesRow.get("TOTAL_CHARGE"));
                }
               
                worklogDetailsArray.put(worklogJSON);

                logger.info("includeAdd " + !Boolean.parseBoolean(config.getProperty("ignoreAdditionalCharges")));
                // Unless ignoreAdditionalCharges is true, each additional charge becomes a second
                // entry that shares the charge's WorkLogId and description, with its own quantity
                // and price and its description as the type.
                if(!Boolean.parseBoolean(config.getProperty("ignoreAdditionalCharges"))) {
                    Row additionalChargesRow = requestDO.getRow("AddRequestCharges",chargesRow);
                    if(additionalChargesRow != null) {
                    worklogJSON = new JSONObject();
                    worklogJSON.put("WorkLogId", worklogId);
                    worklogJSON.put("WorkLogDescription", description);
                    worklogJSON.put("Quantity", additionalChargesRow.get("QUANTITY"));
                    worklogJSON.put("Price", additionalChargesRow.get("PRICE"));
                    worklogJSON.put("WorkLogType", additionalChargesRow.get("DESCRIPTION"));
                    worklogDetailsArray.put(worklogJSON);
                    }
                }

                // Put back on every iteration because a new array is created the first time an
                // account is seen.
                accountDetailsMap.put(accountId, worklogDetailsArray);
           }

                Iterator iter = accountDetailsMap.keySet().iterator(); 

                while(iter.hasNext()){
                    Long key = (Long) iter.next();
                    JSONArray detailsArray = accountDetailsMap.get(key);
                    // Each record carries the account id as a string and the whole array
                    // serialized as JSON text.
                    RecordImpl rec=new RecordImpl();
                    rec.put("AccountId", key+""); 
                    rec.put("WorkLogDetails", detailsArray.toString()); 
                    outputRecordHolder.add(rec);
                }
                logger.log(Level.INFO, accountDetailsMap.toString());
                 logger.log(Level.INFO, "outputRecordHolder###########################" );
                logger.log(Level.INFO, outputRecordHolder.toString() );
        }

    /**
     * With last-modified tracking, a negative last sync time means no earlier sync, so the
     * syncStartTime property is used instead; otherwise the syncstarttime parameter is parsed as a
     * Long.
     */
    private Long getFromTime() throws Exception {
        Long from; 
        if(context.getIntegratedModule().getConsiderLastModifiedTime()){
         Long lastSyncTime = context.getModule().getLastSyncTime();
        if(lastSyncTime < 0L) {
            String lastSyncTimeStr = config.getProperty("syncStartTime");
            if(lastSyncTimeStr == null || "".equals(lastSyncTimeStr)) {
                throw new Exception("worklog sync Start time is not specified in configuration.");
            }
            // Only a date is read, so the window starts at midnight of that day in the JVM's
            // default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(lastSyncTimeStr);
            lastSyncTime =  date.getTime();
        }
        from=lastSyncTime;
       }
       else
       {
         HashMap params=context.getIntegratedModule().getParams();
         from=Long.parseLong(params.get("syncstarttime").toString());
       }
       logger.log(Level.INFO, "lastsync time considered is "+ from);
         return from;
    }
    /**
     * The upper bound is the module's current sync start time, or else the syncendtime parameter;
     * getBatch rejects it when it is earlier than the from value.
     */
    private Long getToTime() {
        Long to;
        if(context.getIntegratedModule().getConsiderLastModifiedTime()){
            to=context.getModule().getSyncStartTime();   
        }
        else
        {
          HashMap params=context.getIntegratedModule().getParams();
         to=Long.parseLong(params.get("syncendtime").toString());
        }
        return to;
    }
    
     /**
      * Fills the configured template one placeholder at a time, replacing every occurrence; the
      * worklog description goes last, so its length check sees the template after all other
      * substitutions.
      */
     private String getDescription(String module, Long moduleId, String moduleTitle, Row chargesRow) {
        String desc = description; 
        // The three time placeholders render the charge's millisecond columns through
        // toDateString, so a null column becomes an empty string.
        if(desc.contains("${WorklogStartTime}")) {
            desc = desc.replaceAll(Pattern.quote("${WorklogStartTime}"),toDateString(String.valueOf(chargesRow.get("TS_STARTTIME"))));
        }
        if(desc.contains("${WorklogEndTime}")) {
            desc = desc.replaceAll(Pattern.quote("${WorklogEndTime}"), toDateString(String.valueOf(chargesRow.get("TS_ENDTIME"))));
        }
        if(desc.contains("${WorklogCreationTime}")) {
            desc = desc.replaceAll(Pattern.quote("${WorklogCreationTime}"), toDateString(String.valueOf(chargesRow.get("CREATEDTIME"))));
        }
        if(desc.contains("${WorklogTimeTaken}")) {
            Long timespent = (Long) chargesRow.get("TIMESPENT");
            // Example: TIMESPENT of 5,400,000 ms gives hours 1 and mins 30, rendered as "1 hours
            // :30 mins"; leftover seconds are dropped.
            int hours = (int) (timespent / (60 * 60 * 1000));
            int mins = (int) ((timespent / (60 * 1000)) % 60L);
            desc = desc.replaceAll(Pattern.quote("${WorklogTimeTaken}"), hours + " hours :" + mins + " mins");
        }
        if(desc.contains("${ModuleName}")) {
            desc = desc.replaceAll(Pattern.quote("${ModuleName}"), module);
        }
        if(desc.contains("${ModuleId}")) {
            desc = desc.replaceAll(Pattern.quote("${ModuleId}"),  moduleId + "");
        }
        if(desc.contains("${ModuleTitle}")) {
            desc = desc.replace("${ModuleTitle}",moduleTitle);
        }
        if(desc.contains("${WorklogDescription}")) {
            String chargeDescription = (String) chargesRow.get("DESCRIPTION");
            if(chargeDescription == null) {
                chargeDescription = "";
            }else if(chargeDescription.length() + desc.length()>4021 ){
                IntegLogger.log(IntegrationUtil.IntegrationSoftware.QuickBooks, 1, " Going to Trim description : "+chargeDescription);
                chargeDescription = chargeDescription.substring(0,4018-desc.length())+"...";
            }
            desc = desc.replace("${WorklogDescription}",chargeDescription);
        }
        return desc;
    }
    
    /**
     * Maps worklog type id to type name; the null key holds the configured default.
     */
    private HashMap worklogTypes = null;
    
    /**
     * The null entry is put first, so putAll from QBModuleConfigUtil replaces it only if that map
     * also has a null key.
     */
    private void loadWorklogTypes(String defaultType) throws Exception {
        worklogTypes = new HashMap();
        worklogTypes.put(null, defaultType);
        worklogTypes.putAll(QBModuleConfigUtil.getInstance().getWorklogTypes());
    }
    
    /**
     * In minutes mode the division is on longs, so 90,500 ms gives 1.0. Otherwise it returns hours
     * plus whole minutes as a fraction, rounded through a US-locale format to at most five
     * decimals: 20 minutes gives 0.33333 and 90 minutes gives 1.5.
     */
    private double getQuantity(long timespent) {
        if("minutes".equals(quantityConfig)) {
            return (timespent / (60*1000));
        }else{
            int hours = (int) (timespent / (60 * 60 * 1000));
            int mins = (int) ((timespent / (60 * 1000)) % 60L);
            double minFraction = mins/60.0;
            NumberFormat format = NumberFormat.getInstance(Locale.US);
            format.setMaximumFractionDigits(5);
            return new Double(format.format((hours + minFraction)));
        }
    }
    
    /**
     * String.valueOf on a null column gives the text "null", which becomes an empty string; any
     * other value must be a millisecond count.
     */
    private String toDateString(String date) {
        if("null".equals(date)) {
            return "";
        }
        return dateFormat.format(new Date( new Long(date) ));
    }
    
    /**
     * Lists, in display order, the placeholders getDescription understands, each with its label
     * from the resource bundle; the first entry has an empty key and carries a select prompt.
     */
    public static Map<String, String> getWorklogDescriptionVariables(SDResourceBundle bnd) {
        LinkedHashMap<String, String> returnValue = new LinkedHashMap<>();
        returnValue.put("", "-- "+bnd.getString("sdp.common.select")+" --");
        returnValue.put("${WorklogDescription}", bnd.getString("sdp.msp.integ.qb.worklog.description"));
        returnValue.put("${WorklogStartTime}", bnd.getString("sdp.msp.integ.qb.worklog.startTime"));
        returnValue.put("${WorklogEndTime}", bnd.getString("sdp.msp.integ.qb.worklog.endTime"));
        returnValue.put("${WorklogTimeTaken}", bnd.getString("sdp.msp.integ.qb.worklog.timeTaken"));
        returnValue.put("${WorklogCreationTime}", bnd.getString("sdp.msp.integ.qb.worklog.creationTime"));
        returnValue.put("${ModuleName}", bnd.getString("sdp.reports.tasks.module"));
        returnValue.put("${ModuleId}", bnd.getString("sdp.msp.integ.qb.worklog.moduleId"));
        returnValue.put("${ModuleTitle}", bnd.getString("sdp.msp.integ.qb.worklog.moduleTitle"));
        return returnValue;
    }
    /**
     * Uses the keys of the integrated account map, so accounts are processed in whatever order
     * that HashMap iterates.
     */
    private void loadAccounts() throws Exception {
        logger.info(context.getIntegratedProductName());
        HashMap<Long, String> accMap=AccountUtil.getInstance().getIntegratedAccounts(context.getIntegratedProductName());
        logger.log(Level.INFO, "accMapProps:::"+accMap.toString());
        accounts.addAll(accMap.keySet());
        if(accounts.size()>1)
        {
            hasMoreRecords=true;
        }
}
    /**
     * Inserts a new IntegrationsInvoiceMapping row on every call; getBatch passes null for the
     * invoice id and name on failure. statusString must not be null, since its length is read.
     */
    public static void setInvoiceDetailsinDB(String prodName,Long accId,String invoiceID,String invoiceName, Long startTime,Long endTime,Long syncTime,String statusString) throws Exception{
    logger.log(Level.INFO,"Adding invoice export info {0}", new String[]{statusString});
    DataObject dObj=DataAccessUtil.getInstance().constructDataObject();   
    Row r=new Row("IntegrationsInvoiceMapping");
    r.set("PRODUCTNAME",prodName );
    r.set("ACCOUNTID",accId );
    r.set("INVOICEID",invoiceID );
    r.set("INVOICENAME",invoiceName );
    r.set("SYNCPERIODSTARTTIME",startTime );
    r.set("SYNCPERIODENDTIME",endTime );
    r.set("SYNCTIME",syncTime );
    r.set("SYNCSTATUS",statusString.substring(0, Math.min(statusString.length(), 500)) ); // status kept to at most 500 characters
    dObj.addRow(r);
        ResourcesUtil.getInstance().add(dObj);
    }
    /**
     * mappingid may be any object whose toString is a number, because Long.valueOf parses it.
     * Status and sync time always change, while the invoice id and name change only when non-null.
     */
    private void updateStatus(Object mappingid, String invoiceid,String invoicename, boolean success) throws RemoteException, DataAccessException, Exception {
        String status=success? "Success" : "Failure";
        logger.log(Level.INFO,"Updating invoice export info {0}", new String[]{status});
        UpdateQueryImpl uql=new UpdateQueryImpl("IntegrationsInvoiceMapping");//No I18N
        Criteria cri=new Criteria(Column.getColumn("IntegrationsInvoiceMapping", "MAPPINGID"),Long.valueOf(mappingid.toString()), QueryConstants.EQUAL);//No I18N
        uql.setCriteria(cri);
        uql.setUpdateColumn("SYNCSTATUS",status);//No I18N
        uql.setUpdateColumn("SYNCTIME",System.currentTimeMillis());//No I18N
        if(invoiceid!= null)
            uql.setUpdateColumn("INVOICEID",invoiceid);//No I18N
        if(invoicename != null)
            uql.setUpdateColumn("INVOICENAME",invoicename);//No I18N
           ResourcesUtil.getInstance().update(uql);
    }
}
