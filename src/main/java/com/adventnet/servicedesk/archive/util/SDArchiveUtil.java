/*
 * Archives old work orders in batches. A paged rule query picks candidate work order ids, and ids
 * whose recipients match To/CC exception rules are dropped. Each chunk is then copied into archive
 * tables, its descriptions, notifications and conversations are written to HTML files, its
 * attachments and history folders are moved, CMDB counts are decremented and its active rows are
 * deleted, all inside one user transaction. What to copy and delete comes from the XML
 * configuration read by getDocument and extended by getDynamicXmlDocument. runWorkOrderArchive is
 * the entry point: it fills tablesList and emailFilterDataObj, which getIdArrayForCriteria and
 * handleToCcException read, and it retries a failed chunk one work order at a time until the
 * configured hour limit passes.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ReplicationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Used as a lazily created singleton. The two limits and the folder paths are read only when
 * getInstance first builds the instance, and this class does not reread them afterwards.
 */
public class SDArchiveUtil {
	
    /**
     * Shared instance returned by getInstance; created on the first call and reused by every later
     * call, including the getInstance calls made inside the file-moving methods.
     */
    public static SDArchiveUtil sdArchiveUtilObj = null;
    public Logger logger = Logger.getLogger(SDArchiveUtil.class.getName());
    /**
     * Number of ids put into one IN list and one archive chunk. Defaults to 100 and is replaced by
     * the GlobalConfig value only when that value parses to a positive number.
     */
    int segmentationMaxCount = 100;
    /**
     * Hours after which runWorkOrderArchive stops starting new chunks. Values above 12 are reset
     * to 5. A negative value switches the time check off, because runWorkOrderArchive checks only
     * when the limit is zero or more.
     */
    int archiveTimeLimitHrs = 5; //can be configured for 1 to 12 hrs
    /**
     * Archive_Exceptions rows whose RULE_STRING is TO_EMAIL or CC_EMAIL, loaded at the start of
     * each run. handleToCcException calls isEmpty on it, so runWorkOrderArchive must load it
     * before that method is used.
     */
    private DataObject emailFilterDataObj = null;
    /**
     * Target folders for archived description, notification, conversation and attachment files.
     * All sit under the root directory's archive folder and are set only by getInstance.
     */
    private String baseDirForDesc = null;
    private String baseDirForNotification = null;
    private String baseDirForConversation = null;
    private String baseDirForAttachment = null;
    /**
     * Names of every table in the schema metadata, rebuilt at the start of each run.
     * getIdArrayForCriteria returns null for configuration entries whose main table is not in this
     * list, so with an empty list every lookup returns null.
     */
    private ArrayList tablesList = new ArrayList();
    private static final String COMMA=",";
    private static final String DOT=".";
    
    /**
     * Used twice: as the page size of the archive rule query and as the width of each id folder
     * range in getDescFolder.
     */
    private static final int WO_GROUP_COUNT = 1000;
    
    private SDArchiveUtil() throws Exception{
    }

    /**
     * The first call builds the instance and loads both GlobalConfig limits. It also derives the
     * folder paths: the root directory string followed directly by archive, then one subfolder per
     * content kind.
     */
    public static SDArchiveUtil getInstance() throws Exception {
	if (sdArchiveUtilObj == null) {
	    sdArchiveUtilObj = new SDArchiveUtil();
	    sdArchiveUtilObj.setSegmentationMaxCount();
	    sdArchiveUtilObj.setArchiveTimeLimit();
	    String rootDir = SDDataManager.getInstance().getRootDir() + "archive";
	    sdArchiveUtilObj.baseDirForAttachment = rootDir + File.separator + "fileAttachments"; 
	    sdArchiveUtilObj.baseDirForDesc = rootDir + File.separator + "arcDescription"; 
	    sdArchiveUtilObj.baseDirForNotification = rootDir + File.separator + "arcNotification";
	    sdArchiveUtilObj.baseDirForConversation = rootDir + File.separator + "arcConversation";
	}
	return sdArchiveUtilObj;
    }
    
    /**
     * Reads the archive max count from the database by CATEGORY and PARAMETER. A lookup or parse
     * failure is logged and the default of 100 stays, as it does for a zero or negative value.
     * Example: PARAMVALUE 50 gives chunks of 50 ids, while PARAMVALUE 0 keeps 100.
     */
    private void setSegmentationMaxCount(){
    	try {
	    	Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), SDArchiveConfigUtil.archiveCategory, QueryConstants.EQUAL);
	    	Criteria c1 = new Criteria(new Column("GlobalConfig", "PARAMETER"), SDArchiveConfigUtil.archiveMaxCountParameter, QueryConstants.EQUAL);
	    	c = c.and(c1);
	    	DataObject dataObj = ResourcesUtil.getInstance().get("GlobalConfig", c);
	    	if(!dataObj.isEmpty()) {
	    		String valueStr = (String)dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
	    		logger.log(Level.FINE, "valueStr @ setSegmentationMaxCount() ==> {0}", valueStr);
	    		if(valueStr != null){
	    			int count = Integer.parseInt(valueStr);
	    			if(count > 0){
	    				segmentationMaxCount = count;
	    			}
	    		}
	    	}
		} catch (Exception e) {
		    logger.log(Level.SEVERE, "Exception @ setSegmentationMaxCount()");
		    e.printStackTrace();
		}
		logger.log(Level.INFO, "segmentationMaxCount Value after setSegmentationMaxCount() ==> {0}", segmentationMaxCount);
    }
    
    /**
     * Reads the time limit from the cached GlobalConfig rather than the database. The field is
     * assigned only after Integer.parseInt succeeds, so a non-numeric value leaves the current
     * value. Example: 20 becomes 5, 8 stays 8, and -1 is kept, which disables the timeout.
     */
    private void setArchiveTimeLimit(){
    	try {
    		DataObject dataObj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
    		if(!dataObj.isEmpty()){
    			Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), SDArchiveConfigUtil.archiveCategory, QueryConstants.EQUAL);
    	    	Criteria c1 = new Criteria(new Column("GlobalConfig", "PARAMETER"), SDArchiveConfigUtil.archiveTimeLimitParameter, QueryConstants.EQUAL);
    	    	c = c.and(c1);
    			Row row = dataObj.getRow("GlobalConfig", c);
    			if(row != null){
    				String valueStr = (String)row.get("PARAMVALUE");
    				logger.log(Level.FINE, "valueStr @ setArchiveTimeLimit() ==> {0}", valueStr);
    				if(valueStr != null){
    	    			archiveTimeLimitHrs = Integer.parseInt(valueStr);
    	    			if(archiveTimeLimitHrs > 12){
    	    				archiveTimeLimitHrs=5;
    	    				logger.log(Level.INFO, "RESET archiveTimeLimitHrs=5. DB Value {0} > 12  ==> {0}", valueStr);
    	    			}
    	    		}
    			}
    		}
    	} catch (Exception e) {
		    logger.log(Level.SEVERE, "Exception @ setArchiveTimeLimit()");
		    e.printStackTrace();
		}
    	logger.log(Level.INFO, "archiveTimeLimitHrs Value @ setArchiveTimeLimit() ==> {0}", archiveTimeLimitHrs);
    }
    
    /**
     * Runs one scheduled archive. It suspends the caller's transaction, loads the rules and the
     * XML configuration, then pages through candidate work orders 1000 at a time and archives each
     * page in chunks. It stops when the query returns a short page or the time limit passes. The
     * last archive time and the completion log are written only when the loop ends without an
     * exception, and the suspended transaction is resumed in every case.
     */
    public void runWorkOrderArchive() throws Exception {
    	// Refilled on every run so that getIdArrayForCriteria checks configuration tables against
    	// the current schema.
    	tablesList = new ArrayList();
    	List tableDefinitionList = MetaDataUtil.getTableDefinitions();
		for(int i = 0; i < tableDefinitionList.size(); i++){
			TableDefinition tD = (TableDefinition)tableDefinitionList.get(i);
			tablesList.add(tD.getTableName().trim());
		}
		Long ownerId = null;
		String logType="Info";
		String logAction = null;
		String probCause = null;
		Transaction txn = null;
		try{
			long startTime = System.currentTimeMillis(); //used to calculate total time taken for archiving
			// Suspending lets the begin call in archiveAndRemoveData start a fresh transaction for
			// each chunk instead of running inside the caller's transaction.
			txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
			logger.log(Level.INFO, "WorkEngine's Default Transaction suspended.");
			String logMessage = "Scheduled Data Archiving started.";
			addArchiveLog(ownerId, logMessage, probCause, logType, logAction);
			SDArchiveQueryUtil queryUtil = SDArchiveQueryUtil.getInstance();
			SelectQuery exceptionRuleQuery = queryUtil.getExceptionRuleSelectQuery();
			logger.log(Level.INFO, "exceptionRuleQuery QUERY : {0}", RelationalAPI.getInstance().getSelectSQL(exceptionRuleQuery));
			// The exception rule query is passed into the archive rule query builder. The To/CC
			// email exceptions are loaded separately below and applied in Java by
			// handleToCcException.
			SelectQuery archiveRuleQuery = queryUtil.getArchiveRuleSelectQuery(exceptionRuleQuery);
			logger.log(Level.INFO, "archiveRuleQuery QUERY : {0}", RelationalAPI.getInstance().getSelectSQL(archiveRuleQuery));
			final Criteria c1 =  new Criteria(new Column("Archive_Exceptions", "RULE_STRING"),"TO_EMAIL",QueryConstants.EQUAL);
			final Criteria c2 =  new Criteria(new Column("Archive_Exceptions", "RULE_STRING"),"CC_EMAIL",QueryConstants.EQUAL);
			// Loaded once per run and reused for every page.
			emailFilterDataObj = DataAccessUtil.getInstance().get("Archive_Exceptions", c1.or(c2));
			// The range start is one-based. Successful pages do not advance it; it moves forward
			// by one only for each work order that fails when archived alone, so later page
			// queries begin past those rows.
			int rangeStart = 1;
			int rangeRowsCount = WO_GROUP_COUNT;
			boolean loopArchive = true; // used to archive Requests in chunks of 1000
			boolean isTimeOut = false;
			// Static configuration comes first. archiveTable elements from the optional dynamic
			// file are appended under the first SDPArchive element, so they are processed after
			// the static tables in document order. Only archiveTable elements are imported, so the
			// dynamic file adds no RemoveActiveData entries, and a missing dynamic file gives null
			// and is skipped.
			Document xmlDocument = getDocument();
			Document dynamicXmlDocument = getDynamicXmlDocument();
			if(dynamicXmlDocument != null) {
				Node parent = xmlDocument.getElementsByTagName("SDPArchive").item(0);
				NodeList nodes = dynamicXmlDocument.getElementsByTagName("archiveTable");
				for(int nodeIndex = 0; nodeIndex < nodes.getLength(); nodeIndex++) {
					Node n = nodes.item(nodeIndex);
					Node importedNode = xmlDocument.importNode( n, true);
					parent.appendChild(importedNode);
				}
			}
			while(loopArchive && !isTimeOut){ //loopArchive is used to archive Requests in chunks of 1000
				Range range = new Range(rangeStart,rangeRowsCount);
				archiveRuleQuery.setRange(range);
				logger.log(Level.INFO, "Range for archiveRuleQuery : {0}", range);
				// getWorkOrderId removes duplicate ids and returns null for an empty page. The
				// To/CC filter may then drop ids, and it returns an empty array when every id is
				// excluded.
				Long[] parentIdsBeforeToCcFilter = getWorkOrderId(archiveRuleQuery); //gets the Request ids to be archived
				Long[] parentWorkOrderArray = handleToCcException(parentIdsBeforeToCcFilter);
				// A null page, or a page shorter than 1000 after filtering, ends the outer loop
				// once this page is done. Example: 1000 ids fetched with 3 excluded by To/CC rules
				// leaves 997, which also counts as the last page.
				if(parentWorkOrderArray == null || (parentWorkOrderArray != null && parentWorkOrderArray.length < rangeRowsCount)){
					loopArchive = false; //last chunk reached
				}
				if(parentWorkOrderArray != null && parentWorkOrderArray.length > 0){
					logger.log(Level.INFO, "parentWorkOrderArray length : {0}", parentWorkOrderArray.length);
					int mainArrayLength = parentWorkOrderArray.length;
					// mainArrayStartIdx walks the page. incrementValue is chosen per chunk and
					// added in the finally block, so a failing chunk can leave the index where it
					// was and be retried.
					int mainArrayStartIdx = 0;
					int incrementValue = 1;
					// Normal mode archives segmentationMaxCount ids per transaction; exception
					// mode retries the same ids one per transaction. exModeCounter counts single
					// attempts and is reset only when it reaches the limit after a success. A
					// single work order that fails also switches back to normal mode at once.
					// Example with 100: ids 0-99 fail together, then 0, 1 and 2 are tried alone;
					// if 2 fails it is logged and skipped, and ids 3-102 form the next chunk.
					boolean isNormalMode=true; //to archive in chunks of 100. ref: class variable segmentationMaxCount
					int exModeCounter = 0; //counter for requests archived one by one in exception mode
					while(mainArrayStartIdx < mainArrayLength && !isTimeOut){
						Long[] subArray = null;
						if(isNormalMode){
							subArray = getSubArray(parentWorkOrderArray,mainArrayStartIdx,segmentationMaxCount);
						}else{
							subArray = getSubArray(parentWorkOrderArray,mainArrayStartIdx,1);
							exModeCounter++;
							logger.log(Level.INFO, "In Exception Mode. WORKORDERID : {0} ", subArray[0]);
						}
						logger.log(Level.INFO, "Start Index main array : {0} ", mainArrayStartIdx);
						logger.log(Level.INFO, "Length of sub array : {0} ", subArray.length);
						try{
							// Set before archiving so that a success moves past the whole chunk;
							// the catch block overrides it on failure.
							incrementValue = subArray.length;
							archiveAndRemoveData(subArray, xmlDocument);
							if(exModeCounter == segmentationMaxCount){ //resetting to normal mode
								logger.log(Level.INFO, "RESET isNormalMode and exModeCounter : {0} ", exModeCounter);
								isNormalMode=true;
								exModeCounter=0;
							}
						}catch(Exception e){
							// A chunk that fails in normal mode is retried from the same index one
							// id at a time, so an increment of 0 keeps the index in place.
							if(isNormalMode){ //if exception occurs in normal mode, then switching to exception mode
								isNormalMode=false;
								incrementValue=0;
							}
							// A single id that fails is given up: the index moves past it, normal
							// mode resumes and the failure is written to the archive log. This
							// branch also runs when a normal-mode chunk held only one id,
							// overriding the switch made just above.
							if(subArray != null && subArray.length == 1){
								isNormalMode=true;
								incrementValue=1;
								//to move to next element in the main array after exception occurs to avoid infinite loop
								rangeStart = rangeStart + 1; //to get next row from database to be archived
								logger.log(Level.SEVERE, "EXCEPTION OCCURED WHEN ARCHIVING WO : {0}", subArray[0]);
								e.printStackTrace();
								String exMessage = "Archivinig Failed for WorkOrder : " + subArray[0];
								addArchiveLog(ownerId, exMessage, e.getMessage(), "Error", logAction);
							}
						}finally{
							mainArrayStartIdx = mainArrayStartIdx+incrementValue;
						}
						// Checked after every chunk, so one long chunk can run past the limit.
						// Elapsed time is counted in whole hours by integer division: 4 h 59 min
						// gives 4, which is still below a 5-hour limit. A limit of 0 times out
						// after the first chunk.
						if(archiveTimeLimitHrs >= 0) {
							long currentTime = System.currentTimeMillis();
							int timeTakenInHrs = (int)(currentTime-startTime)/(1000*60*60);
							if(timeTakenInHrs >= archiveTimeLimitHrs){
								isTimeOut = true;
								logger.log(Level.INFO, "Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[]{archiveTimeLimitHrs, timeTakenInHrs});
							}
							logger.log(Level.INFO, "mainArrayStartIdx--->"+mainArrayStartIdx + "<---mainArrayLength--->"+mainArrayLength);
						}
					}
				}else{
					logger.log(Level.INFO, "parentWorkOrderArray is NULL or length==0");
				}
			}
			// Reached only when the loop ends without throwing; a timeout also counts as
			// completion here.
			long currentTime = System.currentTimeMillis();
			SDArchiveConfigUtil.getInstance().saveLastArchiveTime(currentTime);
			logMessage = "Scheduled Data Archiving completed.";
			addArchiveLog(ownerId, logMessage, probCause, logType, logAction);
		}catch(Exception e){
			// Rethrown unchanged; the finally block still resumes the suspended transaction.
			throw e;
		}finally{
			if(txn != null){
				ResourcesUtil.getInstance().getUserTransaction().resume(txn);
				logger.log(Level.INFO, "WorkEngine's Default Transaction resumes.");
			}
		}
    }
    
    /**
     * Archives one chunk inside a single user transaction. The archive tables are copied first,
     * while the active rows still exist to select from. Content files come next, then CMDB count
     * changes, and the active rows are deleted last. Returns true after commit, and every failure
     * is rethrown after rollback, so callers never see false. Files written before a failure are
     * deleted, because the database rollback does not remove them.
     */
    boolean archiveAndRemoveData(Long[] parentWorkOrderArray, Document xmlDocument) throws Exception{
    	boolean isArchiveSuccess = false;
    	ArrayList createdFilesList = null;
    	try {
    		ResourcesUtil.getInstance().getUserTransaction().begin();
    		moveDataToArchiveTables(xmlDocument, parentWorkOrderArray);
    		logger.log(Level.FINE, "compled: moveDataToArchiveTables");
    		createdFilesList = new ArrayList();
    		moveContentsToFile(parentWorkOrderArray, createdFilesList);
    		logger.log(Level.FINE, "compled: moveContentsToFile");
    		//remove other data from CMDB
        	removeCMDBData(parentWorkOrderArray);
    		// Deletion runs last so that the earlier steps can still read the rows it removes.
    		removeActiveData(parentWorkOrderArray, xmlDocument); 
    		logger.log(Level.FINE, "compled: removeActiveData");
    		ResourcesUtil.getInstance().getUserTransaction().commit();
    		isArchiveSuccess=true;
		} catch (Exception e) {
			// Rolls back only when a transaction was actually begun; if begin itself failed there
			// is nothing to roll back.
			if(ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION){
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
			logger.log(Level.SEVERE, "Exception occured @ archiveAndRemoveData : {0}", e.getMessage());
			// createdFilesList is still null when the failure came from begin or
			// moveDataToArchiveTables, since it is created only after that step.
			if(createdFilesList != null && createdFilesList.size() > 0){ //deleting files created
				deleteFiles(createdFilesList);
			}
			throw e;
		}
		return isArchiveSuccess;
    }
    
    /**
     * For each work order, loads WorkOrder with its left-joined WorkOrderStates and WorkOrderToCI
     * rows. When CMDB is enabled and the status counts as pending, it decrements the service's
     * request count and the counts of the associated CIs. The same query object is reused with a
     * new criteria for each id.
     */
    public void removeCMDBData(Long workOrderArray[]) throws Exception {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
    	sql.addJoin(new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN));
    	sql.addJoin(new Join("WorkOrder","WorkOrderToCI",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
        
		for(int woId = 0 ; woId < workOrderArray.length ; woId++)
		{
			Criteria crit = new Criteria( Column.getColumn( "WorkOrder" , "WORKORDERID" ) , workOrderArray[woId] , QueryConstants.EQUAL);
			sql.setCriteria(crit);
			
			DataObject daob = DataAccessUtil.getInstance().get(sql);
			
			// getFirstValue takes the first row of each table, so a work order with several
			// WorkOrderToCI rows still yields one status, service and CI id. The full set of CIs
			// is read from the whole DataObject by getAssociatedCIIDs.
			Long statusID = (Long) daob.getFirstValue("WorkOrderStates", "STATUSID");
			Long serviceId = (Long) daob.getFirstValue("WorkOrder", "SERVICEID");
			Long ciID = (Long) daob.getFirstValue("WorkOrder", "CIID");
			// Removing infra object count and service count
			if(HdServiceDeskUtil.getInstance().isCMDBEnabled() && HdServiceDeskUtil.getInstance().getIsPending(statusID))
			{
				if(serviceId != null){
				HdCMDBUtil.getInstance().decrementCount(serviceId, "Request", "service");
				}
				// A non-null CIID on the work order is what triggers decrementing the CIs linked
				// through the WorkOrderToCI rows in daob.
				if(ciID != null){
				HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(daob), "Request");
				}
			}
		}
    }
    
    /**
     * Deletes the chunk's active rows table by table, following the order of the RemoveActiveData
     * elements, so that order decides which tables are cleared first. Each element resolves the
     * ids to delete through getIdArrayForCriteria. A table with no matching rows, or one missing
     * from the schema, is only logged.
     */
    public void removeActiveData(Long[] parentWorkOrderArray,Document xmlDocument) throws Exception{
		NodeList removeActiveDataList = xmlDocument.getElementsByTagName("RemoveActiveData");
    	for(int removeActiveDataIdx = 0; removeActiveDataIdx < removeActiveDataList.getLength(); removeActiveDataIdx++){
    		Element removeDataElement = (Element)removeActiveDataList.item(removeActiveDataIdx);
    		String tableName = removeDataElement.getAttribute("tableName");
    		String columnName = removeDataElement.getAttribute("columnName");
    		logger.log(Level.FINE, "Going to Remove Data For : {0}", tableName);
    		Long[] idArray = getIdArrayForCriteria(removeDataElement, parentWorkOrderArray);
    		if(idArray == null){
    			logger.log(Level.WARNING, "Archive : No data found in : {0}", tableName);
    		}else{
    			Criteria deleteCriteria = getCriteria(idArray, tableName, columnName);
        		if(deleteCriteria != null){
        			logger.log(Level.FINE, "DELETE CRITERIA : {0}", deleteCriteria);
        			// Only the WorkOrder table, matched case-insensitively, also has its ids
        			// removed from the Lucene index, and this happens before the database delete.
        			if("workorder".equalsIgnoreCase(tableName)) {
	  		      		logger.log(Level.INFO, "Going to Remove Data For tableName1  : {0}", tableName);
	  		      		logger.log(Level.INFO, "Going to Remove Data For columnName1 : {0}", columnName);
	  		      		LuceneIndexUtil.getInstance().deleteIndexRow(idArray,tableName, columnName);
	  		      	}
        			new DeleteUtil();
					DeleteUtil.executeDelete(tableName, deleteCriteria);
        		}
    		}
    	}
    }
    
    /**
     * Copies up to subArrayMaxSize ids starting at startIndex. Example: 250 ids, start 200 and max
     * 100 give the 50 ids 200-249. Returns null when the array is null or startIndex is at or past
     * its end, so callers loop only while the index is below the length.
     */
    public Long[] getSubArray(Long[] mainArray, int startIndex, int subArrayMaxSize) throws Exception{
    	Long[] resultArray = null;
    	if(mainArray != null && mainArray.length > startIndex){
    		int lengthFromStartIndex = mainArray.length - startIndex;
    		int minValue = lengthFromStartIndex < subArrayMaxSize ? lengthFromStartIndex: subArrayMaxSize;
    		resultArray = new Long[minValue];
    		System.arraycopy(mainArray, startIndex, resultArray, 0, minValue);
    	}
    	return resultArray;
    }
    
    /**
     * Copies the chunk's rows into the archive tables, one archiveTable element at a time in
     * document order. For each element, BaseArchiveCriteria resolves the source ids that belong to
     * the parent work orders. The configured select query is then built and fed those ids in
     * slices of segmentationMaxCount. History diff and resource question tables are converted row
     * by row in Java; every other table is copied with an INSERT ... SELECT statement.
     */
    public void moveDataToArchiveTables(Document xmlDocument, Long[] parentWorkOrderArray) throws Exception{
    	NodeList archiveTableList = xmlDocument.getElementsByTagName("archiveTable");
    	for(int archiveTableIdx = 0; archiveTableIdx < archiveTableList.getLength(); archiveTableIdx++){
    		Element archiveTableElement = (Element)archiveTableList.item(archiveTableIdx);
    		String targetArchiveTable = archiveTableElement.getAttribute("targetArchiveTable");
    		logger.log(Level.FINE, "Start Archive For : {0}", targetArchiveTable);
    		Long[] idMainArray = null;
    		String archiveCriteriaTableName = null;
    		String archiveCriteriaColumnName = null;
    		NodeList archiveCriteriaList = archiveTableElement.getElementsByTagName("BaseArchiveCriteria");
    		logger.log(Level.FINE, "Length of  archiveTableList : {0}", archiveTableList.getLength());
    		// An element without BaseArchiveCriteria leaves idMainArray null and is skipped by the
    		// check below. One whose criteria finds no rows is skipped here with continue.
    		if(archiveCriteriaList.getLength() > 0){ //list will always have only one element
    			Element archiveCriteriaElement = (Element)archiveCriteriaList.item(0);
    			archiveCriteriaTableName = archiveCriteriaElement.getAttribute("tableName");
    			archiveCriteriaColumnName = archiveCriteriaElement.getAttribute("columnName");
    			idMainArray = getIdArrayForCriteria(archiveCriteriaElement, parentWorkOrderArray); //ideally idArray should not be empty
    			if(idMainArray == null){
        			logger.log(Level.FINE, "Archive:  No data found in : {0}", archiveCriteriaTableName);
        			continue;
        		}
    			logger.log(Level.FINE, "Length of  idArray : {0}", idMainArray.length);
    		}
    		if(idMainArray != null && archiveCriteriaTableName != null && archiveCriteriaColumnName != null){
    			SelectQueryImpl sq = getArchiveSelectQuery(archiveTableElement);
        		logger.log(Level.FINE, "SELECTQUERY : {0}", sq); // to debug selectQuery
        		// Captured once before slicing, so each slice gets its own id criteria ANDed with
        		// the original not-null criteria instead of stacking criteria from earlier slices.
        		Criteria existingCriteria = sq.getCriteria();
        		int mainArrayLength = idMainArray.length;
    			int mainArrayStartIdx = 0;
    			while(mainArrayStartIdx < mainArrayLength){
    				// Example with the default of 100: 230 ids give slices of 100, 100 and 30.
    				Long[] idSubArray = getSubArray(idMainArray,mainArrayStartIdx,segmentationMaxCount);
    				mainArrayStartIdx = mainArrayStartIdx + idSubArray.length;
    				Criteria archiveCriteria = getCriteria(idSubArray, archiveCriteriaTableName, archiveCriteriaColumnName);
    				if(existingCriteria != null){
    					archiveCriteria = archiveCriteria.and(existingCriteria);
    				}
        			sq.setCriteria(archiveCriteria);
        			// Both history targets read WorkOrderHistoryDiff rows from the query result.
        			// For other columns, plain values are turned into display text by
        			// resolveColumnValue, using an en_US bundle and no request. Encrypted values
        			// are copied unchanged, and null values are left unset.
        			if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) || "Arc_Conv_HistoryDiff".equals(targetArchiveTable)){
        				//code to archive History tables
        				logger.log(Level.FINE, "Inside History Diff Block : {0}", targetArchiveTable);
        				DataObject historyDiffDataObj = ResourcesUtil.getInstance().get(sq);
        				if(!historyDiffDataObj.isEmpty() && historyDiffDataObj.containsTable("WorkOrderHistoryDiff")){
        					DataObject archiveDiffDataObj = ResourcesUtil.getInstance().constructDataObject();
        					SDResourceBundle bundle = new SDResourceBundle(new Locale("en","US"));
        					WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        					HttpServletRequest request = null;
        					Iterator diffRowsItr = historyDiffDataObj.getRows("WorkOrderHistoryDiff");
        					while (diffRowsItr.hasNext()) {
        						Row diffRow = (Row)diffRowsItr.next();
        						Row archiveDiffRow = new Row(targetArchiveTable);
        						archiveDiffRow.set("HISTORYDIFFID", diffRow.get("HISTORYDIFFID"));
        						archiveDiffRow.set("HISTORYID", diffRow.get("HISTORYID"));
        						String columnName = (String)diffRow.get("COLUMNNAME");
        						archiveDiffRow.set("COLUMNNAME", columnName);
        						// Example: a COLUMNNAME of CREATEDTIME or UDF_DATE1 takes the
        						// raw-copy branch below, so its values are stored without
        						// conversion.
        						if(!columnName.endsWith("TIME") && !columnName.startsWith("UDF_DATE")){
        							Object previousValueObject = diffRow.get("PREV_VALUE");
        							String previousEncryptedValue = (String)diffRow.get("PREV_ENCRYPTED_VALUE");
        							if(previousValueObject != null){
        								archiveDiffRow.set("PREV_VALUE", woUtil.resolveColumnValue(bundle, columnName, previousValueObject, request)); 
        							}
        							if(previousEncryptedValue != null){
        								archiveDiffRow.set("PREV_ENCRYPTED_VALUE", previousEncryptedValue);
        							}
        							Object currentValueObject = diffRow.get("CURRENT_VALUE");
        							String currentEncryptedValue = (String)diffRow.get("CURRENT_ENCRYPTED_VALUE");
        							if(currentValueObject != null){
        								archiveDiffRow.set("CURRENT_VALUE", woUtil.resolveColumnValue(bundle, columnName, currentValueObject, request)); 
        							}
        							if(currentEncryptedValue != null){ 
        								archiveDiffRow.set("CURRENT_ENCRYPTED_VALUE", currentEncryptedValue);
        							}
        						}else{
        							archiveDiffRow.set("PREV_VALUE", diffRow.get("PREV_VALUE"));
        							archiveDiffRow.set("CURRENT_VALUE", diffRow.get("CURRENT_VALUE"));
        						}
        						archiveDiffDataObj.addRow(archiveDiffRow);
        					}
        					// All converted rows of the slice are added in one call.
        					ResourcesUtil.getInstance().add(archiveDiffDataObj);
        				}
        			}else if("Arc_WorkOrder_CatResQuestions".equals(targetArchiveTable)){
        				//code to archive the resource questions to Arc_WorkOrder_CatResQuestions table
        				DataObject resourceQADO = ResourcesUtil.getInstance().get(sq);
        				// Each ResourcesQAMapping row becomes one archive row, with the question
        				// text taken from the Questions rows in the same result. When REFERENCED
        				// is non-zero and the answer is non-blank and not the text null, the
        				// answer is treated as an id and replaced by a product name. The name
        				// comes from SoftwareList when REFERENCED equals the software component
        				// type id, otherwise from ComponentDefinition.
        				if(!resourceQADO.isEmpty()){
        					DataObject arcCatResourceDO = ResourcesUtil.getInstance().constructDataObject();
        					Iterator questionsItr = resourceQADO.getRows("ResourcesQAMapping");
        					while(questionsItr.hasNext()){
        						Row resourceQARow = (Row)questionsItr.next();
        						Long questionID = (Long)resourceQARow.get("QUESTIONID");
        						Criteria  questionRowCriteria = new Criteria(Column.getColumn("Questions", "QUESTIONID"),questionID,QueryConstants.EQUAL);
        						Criteria  questionCriteria = new Criteria(new Column("Questions", "QUESTIONID"),questionID,QueryConstants.EQUAL);
        						String questionStr = (String)resourceQADO.getValue("Questions", "QUESTION", questionRowCriteria);
        						int referenced =(Integer)DBUtilities.getInstance().getResultObject("Questions", questionCriteria, "REFERENCED");
        						Row arcCatResourceRow = new Row("Arc_WorkOrder_CatResQuestions");
        						arcCatResourceRow.set("UID",resourceQARow.get("UID"));
        						arcCatResourceRow.set("RESOURCEID",resourceQARow.get("MAPPINGID"));
        						arcCatResourceRow.set("QUESTION", questionStr);
        						if(referenced != 0){
        							String answerStr = (String)resourceQARow.get("ANSWER");
        							if(answerStr != null && !answerStr.equalsIgnoreCase("null") && !answerStr.trim().equals("")){
        								// Long.parseLong throws on a non-numeric answer, which
        								// fails the whole chunk.
        								Long answerID = Long.parseLong(answerStr);
        								Criteria componentTypeCriteria =  new Criteria(new Column("ComponentType", "COMPONENTTYPENAME" ),AssetUtil.getInstance().getEditedProductType("Software"),QueryConstants.EQUAL);
        								Long softwareType = (Long)DBUtilities.getInstance().getResultObject("ComponentType", componentTypeCriteria, "COMPONENTTYPEID");
        								String productName = null;
        								// The software type id's text is parsed to an Integer so
        								// it can be compared with referenced.
        								if(referenced == Integer.valueOf(softwareType.toString())){
        									componentTypeCriteria = new Criteria(new Column("SoftwareList", "SOFTWAREID"),answerID,QueryConstants.EQUAL);
        									productName = (String)DBUtilities.getInstance().getResultObject("SoftwareList",componentTypeCriteria, "SOFTWARENAME");
        								}else{
        									componentTypeCriteria =new Criteria(new Column("ComponentDefinition", "COMPONENTID"),answerID,QueryConstants.EQUAL);
        									productName = (String)DBUtilities.getInstance().getResultObject("ComponentDefinition",componentTypeCriteria, "COMPONENTNAME");
        								}
        								arcCatResourceRow.set("ANSWER",productName);
        							}else{
        								arcCatResourceRow.set("ANSWER",answerStr);
        							}
        						}else{
        							arcCatResourceRow.set("ANSWER",resourceQARow.get("ANSWER"));
        						}
        						arcCatResourceDO.addRow(arcCatResourceRow);
        					}
        					ResourcesUtil.getInstance().add(arcCatResourceDO);
        				}
        			}else{ 
        				//code to generate select query and insert query
                		String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
                		// The select SQL becomes the source of an INSERT ... SELECT. The column
                		// list is built from each column's alias in select order, so position n of
                		// the target list receives position n of the select. Example: aliases
                		// WORKORDERID and TITLE give (WORKORDERID,TITLE).
                		logger.log(Level.FINE, "SELECT QUERY : {0}", selectQuery); // to debug selectQuery
                		ArrayList cols2insert = getColumnsToInsert(archiveTableElement);
                		StringBuffer cols2insertStr = new StringBuffer("(");
                		for(int colindex=0; colindex < cols2insert.size(); colindex++){
                			if(colindex >  0){
                				cols2insertStr.append(COMMA);
                			}
                			Column col = (Column)cols2insert.get(colindex);
                			cols2insertStr.append(col.getColumnAlias());
                		}
                		cols2insertStr.append(")");
                		//generating insert query
                		String insertQuery = "INSERT INTO " + targetArchiveTable + " " + selectQuery;
                		if(cols2insert.size() > 0){
                			// A * anywhere in the list switches to getInsertQuery, which names the
                			// columns from the ColumnAliases table for the base criteria table.
                			if(cols2insertStr.toString().contains("*")){ 
                				insertQuery = getInsertQuery(targetArchiveTable, archiveCriteriaTableName,sq);
                			}else{
                				insertQuery = "INSERT INTO " + targetArchiveTable +
                					" " + cols2insertStr.toString() +
                					" " + selectQuery;
                			}
                		}
                		logger.log(Level.FINE, "INSERT QUERY : {0}", insertQuery); // to debug insertQuery
                		// Runs through a separate JDBC statement. A failure is logged with the SQL
                		// and rethrown, failing the chunk.
                		executeUpdateQuery(insertQuery);
        			}
    			}
    			logger.log(Level.FINE, "End Archive For : {0}", targetArchiveTable);
    		}else{
    			logger.log(Level.FINE, "idArray is NULL for : {0}", targetArchiveTable);
    		}
    	}
    }
    
    /**
     * Builds an IN criteria over the given ids. It returns null for a null array, which callers
     * treat as nothing to select or delete.
     */
    public Criteria getCriteria(Long[] idArray, String tableName, String columnName) throws Exception{
    	Criteria returnCriteria = null;
    	if(idArray != null){
    		Column criteriaColumn = new Column(tableName, columnName);
    		returnCriteria = new Criteria(criteriaColumn,idArray,QueryConstants.IN);
    	}
    	return returnCriteria;
    }
    
    /**
     * Parses conf/SDPArchive.xml under the root directory on every call. A missing file throws
     * from the stream constructor before the try, and parse errors are printed and rethrown. Once
     * the stream is opened, it is closed in every case.
     */
    public Document getDocument() throws Exception {
    	Document returnDoc = null;
    	String rootDir = SDDataManager.getInstance().getRootDir();
    	String fileName = rootDir + File.separator + "conf" + File.separator + "SDPArchive.xml";
    	File file = new File(fileName);
    	FileInputStream xmlFileStream = new FileInputStream(file);
    	try{
    		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    		docBuilderFactory.setIgnoringElementContentWhitespace(true);
			docBuilderFactory.setIgnoringComments(true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			returnDoc = docBuilder.parse (xmlFileStream);
    	}catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}finally{
    		if(xmlFileStream != null){
    			xmlFileStream.close();
    		}
    	}
    	return returnDoc;
    }
    
    /**
     * Resolves the ids that a criteria element points at for the given parent work orders.
     * CriteriaMainSelectColumn names the table and column whose distinct values are returned;
     * other select columns and the JoinList joins are added. Rows are limited to
     * Parent_WorkOrder.WORKORDERID IN the parents, so the configured joins must bring in a table
     * under that name. Returns null when the main table is not in tablesList, when there is no
     * main column element, or when no rows match.
     */
    public Long[] getIdArrayForCriteria(Element criteriaElement, Long[] parentWorkOrderArray) throws Exception {
    	if(parentWorkOrderArray == null){
    		Exception e = new Exception("Parent WorkOrder Array is NULL");
    		throw e;
    	}
    	Long[] resultLongArray = null;
    	NodeList mainSelectColumnList = criteriaElement.getElementsByTagName("CriteriaMainSelectColumn");
    	if(mainSelectColumnList.getLength() > 0){//mainSelectColumnList will always have only one element
    		Element mainSelectColumnElement = (Element)mainSelectColumnList.item(0);
    		String selectTableName = mainSelectColumnElement.getAttribute("tableName");
    		// The configuration can name tables absent from this schema; those are skipped instead
    		// of queried.
    		if(!tablesList.contains(selectTableName.trim())){	
    			logger.log(Level.WARNING, "Archive : Table not found : "+selectTableName);
    			return null;
    		}
    		String selectColumnName = mainSelectColumnElement.getAttribute("columnName");
    		mainSelectColumnElement.getAttribute("isParent");
    		SelectQueryImpl sq = new SelectQueryImpl(new Table(selectTableName));
    		sq.addSelectColumn(new Column(selectTableName, "*"));
    		NodeList otherSelectColumnList = criteriaElement.getElementsByTagName("CriteriaOtherSelectColumn");
    		for(int otherSelectColIdx = 0; otherSelectColIdx < otherSelectColumnList.getLength(); otherSelectColIdx++){
    			Element otherSelectColumnElement = (Element)otherSelectColumnList.item(otherSelectColIdx);
    			String otherSelectTableName = otherSelectColumnElement.getAttribute("tableName");
    			String otherSelectColumnName = otherSelectColumnElement.getAttribute("columnName");
    			String otherSelectColumnAlias = otherSelectColumnElement.getAttribute("columnAlias");
    			sq.addSelectColumn(new Column(otherSelectTableName, otherSelectColumnName, otherSelectColumnAlias));
    		}
    		NodeList joinList = criteriaElement.getElementsByTagName("JoinList");
    		if(joinList.getLength() > 0){ //joinList will always have only one element
    			Element joinListElement = (Element)joinList.item(0);
    			addJoinToSelectQuery(joinListElement, sq);
    		}
    		Criteria parentCriteria = new Criteria(new Column("Parent_WorkOrder","WORKORDERID"),parentWorkOrderArray,QueryConstants.IN);
    		sq.setCriteria(parentCriteria);
    		String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
            logger.log(Level.FINE, "SELECT QUERY IN GET CRITERIA : {0}", selectQuery);
            DataObject dataObject = ResourcesUtil.getInstance().get(sq);
            logger.log(Level.FINE, "DATAOBJECT : {0}", dataObject);
            resultLongArray = getLongArrayFromDataObject(dataObject, selectTableName, selectColumnName);
    	}//close if
    	return resultLongArray;
    }
    
    /**
     * Builds the source query of an archiveTable element. The first SelectTable becomes the base
     * table, and each SelectColumn goes into the slot given by its columnIndex. Those indexes must
     * run from 0 to the total count minus one, without repeats, across all SelectTables.
     * nullable="false" adds a not-null condition, and all such conditions are ANDed into the
     * criteria. Returns null when the element has no SelectColumn.
     */
    public SelectQueryImpl getArchiveSelectQuery(Element archiveTableElement) throws Exception{
    	SelectQueryImpl sq = null;
    	Criteria criteria=null;
    	int totalSelectColumnCount = archiveTableElement.getElementsByTagName("SelectColumn").getLength();
    	if(totalSelectColumnCount > 0){
    		Column[] selectColumnArray = new Column[totalSelectColumnCount];
    		NodeList selectTableList = archiveTableElement.getElementsByTagName("SelectTable");
    		for(int selectTableIdx = 0; selectTableIdx < selectTableList.getLength(); selectTableIdx++){
    			Element selectTableElement = (Element)selectTableList.item(selectTableIdx);
    			String tableName = selectTableElement.getAttribute("tableName");
    			if(sq == null){
    				sq = new SelectQueryImpl(new Table(tableName));
    			}
    			// getElementsByTagName searches all descendants, so SelectColumn elements at any
    			// depth under this SelectTable are included.
    			NodeList selectColumnList = selectTableElement.getElementsByTagName("SelectColumn");
    			for(int selectColumnIdx = 0; selectColumnIdx < selectColumnList.getLength(); selectColumnIdx++){
    				Element selectColumnElement = (Element)selectColumnList.item(selectColumnIdx);
    				String columnName = selectColumnElement.getAttribute("columnName");
    				String columnAlias = selectColumnElement.getAttribute("columnAlias");
    				String columnIndexStr = selectColumnElement.getAttribute("columnIndex");
    				String nullable = selectColumnElement.getAttribute("nullable");
    				if("false".equals(nullable)) {
    					Criteria c = new Criteria(new Column(tableName, columnName),null,QueryConstants.NOT_EQUAL);
    					if(criteria==null)
    						criteria=c;
    					else
    						criteria=criteria.and(c);
    				}
    				// Example: two tables with columns indexed 0, 1 and 2 fill a three-slot array,
    				// whereas an index of 3 there would throw ArrayIndexOutOfBoundsException.
    				int columnIndex = Integer.parseInt(columnIndexStr);
    				Column column = null;
    				if(columnAlias != null && !"".equals(columnAlias.trim())){
    		    		column = new Column(tableName, columnName, columnAlias);
    		    	}else{
    		    		column = new Column(tableName, columnName);
    		    	}
    				selectColumnArray[columnIndex] = column;
    			}
    			// Joins come from the JoinTable elements under each SelectTable and are added as
    			// each table is read.
    			addJoinToSelectQuery(selectTableElement, sq); //to append joins
    		}
    		for(int columnIndex=0; columnIndex < totalSelectColumnCount; columnIndex++){
    			sq.addSelectColumn(selectColumnArray[columnIndex], columnIndex);
    		}
    	}
    	if(criteria!=null)
    		sq.setCriteria(criteria);
    	return sq;
    }
    
    /**
     * Rebuilds the same columns as getArchiveSelectQuery, in the same columnIndex order but
     * without joins or criteria. The INSERT column list therefore lines up with the SELECT list
     * position by position.
     */
    public ArrayList getColumnsToInsert(Element archiveTableElement) throws Exception{
    	ArrayList columnToInsert = new ArrayList();
    	int totalSelectColumnCount = archiveTableElement.getElementsByTagName("SelectColumn").getLength();
    	if(totalSelectColumnCount > 0){
    		Column[] selectColumnArray = new Column[totalSelectColumnCount];
    		NodeList selectTableList = archiveTableElement.getElementsByTagName("SelectTable");
    		for(int selectTableIdx = 0; selectTableIdx < selectTableList.getLength(); selectTableIdx++){
    			Element selectTableElement = (Element)selectTableList.item(selectTableIdx);
    			String tableName = selectTableElement.getAttribute("tableName");
    			NodeList selectColumnList = selectTableElement.getElementsByTagName("SelectColumn");
    			for(int selectColumnIdx = 0; selectColumnIdx < selectColumnList.getLength(); selectColumnIdx++){
    				Element selectColumnElement = (Element)selectColumnList.item(selectColumnIdx);
    				String columnName = selectColumnElement.getAttribute("columnName");
    				String columnAlias = selectColumnElement.getAttribute("columnAlias");
    				String columnIndexStr = selectColumnElement.getAttribute("columnIndex");
    				int columnIndex = Integer.parseInt(columnIndexStr);
    				Column column = null;
    				if(columnAlias != null && !"".equals(columnAlias.trim())){
    		    		column = new Column(tableName, columnName, columnAlias);
    		    	}else{
    		    		column = new Column(tableName, columnName);
    		    	}
    				selectColumnArray[columnIndex] = column;
    			}
    		}
    		for(int columnIndex=0; columnIndex < totalSelectColumnCount; columnIndex++){
    			columnToInsert.add(selectColumnArray[columnIndex]);
    		}
    	}
    	return columnToInsert;
    }
    
    /**
     * Adds one join per JoinTable element under the given element. joinType is parsed as an
     * integer join constant, so a missing attribute, which DOM returns as an empty string, throws
     * NumberFormatException. Table aliases are used only when both are non-blank, and JoinColumn
     * elements pair base and referenced columns by their order.
     */
    public void addJoinToSelectQuery(Element selectElement,SelectQueryImpl sq){
    	NodeList joinList = selectElement.getElementsByTagName("JoinTable");
    	for(int joinIdx = 0; joinIdx < joinList.getLength(); joinIdx++){
    		Element joinElement = (Element)joinList.item(joinIdx);
    		String joinTypeStr = joinElement.getAttribute("joinType");
    		int joinType = Integer.parseInt(joinTypeStr);
    		String baseTableName = joinElement.getAttribute("baseTableName");
    		String baseTableAlias = joinElement.getAttribute("baseTableAlias");
    		String referencedTableName = joinElement.getAttribute("referencedTableName");
    		String referencedTableAlias = joinElement.getAttribute("referencedTableAlias");
    		boolean validBaseTableAlias = baseTableAlias != null && !"".equals(baseTableAlias.trim());
    		boolean validReferencedTableAlias = referencedTableAlias != null && !"".equals(referencedTableAlias.trim());
    		NodeList joinColumnList = joinElement.getElementsByTagName("JoinColumn");
    		String[] baseColumns = new String[joinColumnList.getLength()];
    		String[] referencedColumns = new String[joinColumnList.getLength()];
    		for(int joinColumnIdx=0; joinColumnIdx < joinColumnList.getLength(); joinColumnIdx++){
    			Element joinColumnElement = (Element)joinColumnList.item(joinColumnIdx);
    			String baseTableColumn = joinColumnElement.getAttribute("baseTableColumn");
    			String referencedTableColumn = joinColumnElement.getAttribute("referencedTableColumn");
    			baseColumns[joinColumnIdx] = baseTableColumn;
    			referencedColumns[joinColumnIdx] = referencedTableColumn;
    		}
    		Join tableJoin = null;
    		if(validBaseTableAlias && validReferencedTableAlias){
    			tableJoin = new Join(baseTableName, referencedTableName, baseColumns, referencedColumns, baseTableAlias, referencedTableAlias, joinType);
    		}else{
    			tableJoin = new Join(baseTableName, referencedTableName, baseColumns, referencedColumns, joinType);
    		}
    		if(tableJoin != null){
    			sq.addJoin(tableJoin);
    		}
    	}
    }
    
    /* this method select Workorder id's for the given selectQuery*/
    public Long[] getWorkOrderId(SelectQuery sq) throws Exception{
    	// Runs the paged rule query and returns the distinct WorkOrder ids it found, or null when
    	// nothing matched.
    	Long[] parentWorkOrderIdArray = null;
		DataObject workOrderDO = ResourcesUtil.getInstance().get(sq);
		parentWorkOrderIdArray = getLongArrayFromDataObject(workOrderDO, "WorkOrder", "WORKORDERID");
    	return parentWorkOrderIdArray;
    }
    
    /**
     * Removes from the batch any work order with a recipient that matches a To or CC exception
     * rule. Each rule becomes a criteria on RECIPIENT_EMAIL, restricted to TO or CC recipients.
     * The rules are ORed, limited to the batch, and the matching work orders are subtracted with a
     * NOT IN query on WorkOrder. Example: for batch 10, 11, 12 where a recipient of 11 matches,
     * the result is 10 and 12. The input is returned unchanged when it is empty, there are no
     * rules, or nothing matches; an empty array is returned when every id matches.
     */
    public Long[] handleToCcException(Long[] workOrderIdArray) throws Exception{
    	Long[] returnArray = workOrderIdArray;
    	if(workOrderIdArray != null && workOrderIdArray.length > 0 && !emailFilterDataObj.isEmpty()){
    		Criteria mainCriteria = null;
    		Iterator itr = emailFilterDataObj.getRows("Archive_Exceptions");
    		while(itr.hasNext()){
    			Row row = (Row)itr.next();
    			String ruleStr = (String)row.get("RULE_STRING");
    			String condVal = (String)row.get("CONDITION_STRING");
    			String data = (String) row.get("VALUE");
    			logger.log(Level.FINE, "ruleStr Length @ handleToCcException : {0}", ruleStr);
    			logger.log(Level.FINE, "condVal Length @ handleToCcException : {0}", condVal);
    			logger.log(Level.FINE, "data Length @ handleToCcException : {0}", data);
    			int comparator = -1;
    			// CONTAIN, BEGINS and ENDS share comparator 2 and are told apart by condVal, which
    			// is passed along as well; an unknown condition leaves -1.
    			if (condVal.equals("CONTAIN") || condVal.equals("BEGINS")
    					|| condVal.equals("ENDS")) {
    				// comparator 2 - contains/begins/ends
    				comparator = 2;
    			} else if (condVal.equals("D_N_CONTAIN")) {
    				// comparator 3 - does not contain
    				comparator = 3;
    			} else if (condVal.equals("IS")) {
    				comparator = 0;
    			} else if (condVal.equals("IS_NOT")) {
    				comparator = 1;
    			}  
    			StringUtil strUtil = new StringUtil();
    			// A rule's VALUE can hold several comma-separated addresses, and each becomes one
    			// entry of the vector.
    			Vector dataVector = strUtil.makeVector(data, ",");
    			Column column = Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL");
    			Criteria criteria = SDArchiveRuleUtil.getInstance().getStringCriteria(column, dataVector, condVal,comparator);
    			if("TO_EMAIL".equals(ruleStr)){
    				//modify criteria to check to_cc email flag
    				Criteria toCriteria = new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"),"TO",QueryConstants.EQUAL);
    				criteria = criteria.and(toCriteria);
    			}else if("CC_EMAIL".equals(ruleStr)){
    				Criteria ccCriteria = new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"),"CC",QueryConstants.EQUAL);
    				criteria = criteria.and(ccCriteria);
    			}
    			logger.log(Level.FINE, "criteria @ handleToCcException : {0}", criteria);
    			if(mainCriteria == null){
    				mainCriteria = criteria;
    			}else{
    				mainCriteria = mainCriteria.or(criteria);
    			}
    		}
    		if(mainCriteria != null){
    			logger.log(Level.INFO, "mainCriteria @ handleToCcException : {0}", mainCriteria);
    			Criteria woIdCriteria = new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), workOrderIdArray, QueryConstants.IN);
    			mainCriteria = mainCriteria.and(woIdCriteria);
    			logger.log(Level.FINE, "mainCriteria after applying woId criteria @ handleToCcException : {0}", mainCriteria);
    			DataObject doNotArchiveDataObj = DataAccessUtil.getInstance().get("WorkOrder_Recipients", mainCriteria);
    			if(!doNotArchiveDataObj.isEmpty()){
    				Long[] doNotArchiveIds = getLongArrayFromDataObject(doNotArchiveDataObj, "WorkOrder_Recipients", "WORKORDERID");
    				logger.log(Level.INFO, "doNotArchiveIds length @ handleToCcException : {0}", doNotArchiveIds.length);
    				if(doNotArchiveIds != null && doNotArchiveIds.length > 0){
    					Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderIdArray, QueryConstants.IN);
    					Criteria c2 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), doNotArchiveIds, QueryConstants.NOT_IN);
    					// The ids to keep are reread from WorkOrder rather than filtered in
    					// memory, so the returned order is whatever this query returns.
    					DataObject archiveDataObj = DataAccessUtil.getInstance().get("WorkOrder", c1.and(c2));
    					if(!archiveDataObj.isEmpty()){
    						returnArray = getLongArrayFromDataObject(archiveDataObj, "WorkOrder", "WORKORDERID");
    					}else{
    						returnArray = new Long[0];
    					}
    				}
    			}
    		}
    	}
    	return returnArray;
    }
    
    /**
     * Collects the column's values for the table, keeping the first of each duplicate in the order
     * met. Example: values 5, 5, 7 give 5, 7. Returns null when the DataObject is empty or lacks
     * the table. The pre-sized array is replaced at the end by the deduplicated list.
     */
    public Long[] getLongArrayFromDataObject(DataObject dataObject, String tableName, String columnName) throws Exception{
    	Long[] resultArray = null;
    	if(!dataObject.isEmpty() && dataObject.containsTable(tableName)){
    		int count = dataObject.size(tableName);
			resultArray = new Long[count];
			int idx=0;
			Iterator itr = dataObject.get(tableName, columnName);
			ArrayList array = new ArrayList();
			Long idValue=null;
			while(itr.hasNext()){
				idValue = (Long)itr.next();
				if(!array.contains(idValue)){
					resultArray[idx++] = idValue;
					array.add(idValue);
				}
			}
			resultArray = (Long[])array.toArray(new Long[array.size()]);
    	}
    	return resultArray;
    }
    
    /**
     * Runs one raw SQL update on a connection taken from DBUtilities, logging the SQL and
     * rethrowing on failure. The statement and connection are released in the finally block either
     * way.
     */
    public void executeUpdateQuery(String updateQuery) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		try{
			conn = DBUtilities.getInstance().getConnection("SDArchiveUtil update query");
			stmt=conn.createStatement();
			stmt.executeUpdate(updateQuery);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while executeUpdateQuery in SDArchiveUtil QUERY : {0}", updateQuery);
			logger.log(Level.SEVERE, "Exception while executeUpdateQuery in SDArchiveUtil EXCEPTION MESSAGE : {0}", e.getMessage());
			e.printStackTrace();
			throw e;
		}finally{
			if (stmt != null) {
               stmt.close();
            }
            if (conn != null) {
                DBUtilities.getInstance().closeConnection(conn);
            }
		}
	}
    
    /**
     * Names the range folder an id is filed under, using long arithmetic with integer division.
     * Example: id 2500 gives 2500/1001 = 2, so 2001_3000; id 1000 gives 0, so 1_1000; id 1001
     * gives 1, so 1001_2000. Id 0 also maps to 1_1000, and a null id throws on unboxing.
     */
    public String getDescFolder(Long workOrderId) throws Exception {
    	Long firstID = ((workOrderId/(WO_GROUP_COUNT+1)) * WO_GROUP_COUNT) + 1;
    	Long lastID =  firstID + WO_GROUP_COUNT - 1;
    	String subDir =  firstID + "_" + lastID ;
    	return subDir;
    }
    
    /**
     * Makes two passes over WorkOrderToDescription rows. The first copies any description stored
     * as an attachment into FULLDESCRIPTION, when it is non-empty, and deletes that attachment.
     * The second writes each row's description to a file. The row updates stay in this DataObject
     * and are not saved here; they only feed the file writes.
     */
    private void handleDescription(DataObject dataObj,ArrayList createdFilesList) throws Exception{
    	logger.log(Level.FINE, "Starting Description Movement.");
    	if(!dataObj.isEmpty() && dataObj.containsTable("WorkOrderToDescription")){
    		Iterator rowItr = dataObj.getRows("WorkOrderToDescription");
    		while(rowItr.hasNext()){
    			Row tmpRow = (Row)rowItr.next();
    			Long attachID = (Long)tmpRow.get("ATTACHMENTID");
    			if(attachID != null){
    				String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
        			if(content.length() > 0){
        				tmpRow.set("FULLDESCRIPTION", content);
        				dataObj.updateRow(tmpRow);
        			}
        			AttachmentUtil.getInstance().deleteAttachments(attachID);
    			}
    		}
    		rowItr = dataObj.getRows("WorkOrderToDescription");
			while(rowItr.hasNext()){
				Row woDescriptionRow = (Row)rowItr.next();
				moveDescriptionToFile(woDescriptionRow,createdFilesList);
			}
    	}
    }
    
    /**
     * Same two passes as handleDescription, applied to NotificationToDesc rows and their
     * DESCRIPTION column.
     */
    private void handleNotificationDesc(DataObject dataObj,ArrayList createdFilesList) throws Exception{
		if(!dataObj.isEmpty() && dataObj.containsTable("NotificationToDesc")){
    		Iterator rowItr = dataObj.getRows("NotificationToDesc");
    		while(rowItr.hasNext()){
    			Row tmpRow = (Row)rowItr.next();
    			Long attachID = (Long)tmpRow.get("ATTACHMENTID");
    			if(attachID != null){
    				String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
        			if(content.length() > 0){
        				tmpRow.set("DESCRIPTION", content);
        				dataObj.updateRow(tmpRow);
        			}
        			AttachmentUtil.getInstance().deleteAttachments(attachID);
    			}
    		}
			rowItr = dataObj.getRows("NotificationToDesc");
			while(rowItr.hasNext()){
				Row notificationRow = (Row)rowItr.next();
				moveNotificationToFile(notificationRow,createdFilesList);
			}
    	}	
    }
    
    /**
     * For each parent work order, finds its thread through WorkOrder_Threaded, where WORKORDERID
     * is the parent and THD_WOID is each threaded work order. It writes the description,
     * notification and conversation text of every threaded id to files. The attachments of five
     * modules and the history folder are then moved by parent id, even when the parent has no
     * thread rows. The four query objects are reused, with their criteria replaced for each id.
     */
    public void moveContentsToFile(Long[] parentIdArray,ArrayList createdFilesList) throws Exception{
    	if(parentIdArray != null && parentIdArray.length > 0){
    		SelectQuery descSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForDescriptionArchive();
    		SelectQuery notifyDescSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForNotificationArchive();
    		SelectQuery conversationDescSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForConversationArchive();
    		SelectQueryImpl woThrdSQ = new SelectQueryImpl(new Table("WorkOrder_Threaded"));
            woThrdSQ.addSelectColumn(new Column("WorkOrder_Threaded","THD_WOID"));
            woThrdSQ.addSelectColumn(new Column("WorkOrder_Threaded","WORKORDERID"));
        	for(int i=0; i < parentIdArray.length; i++){
        		Long parentId = parentIdArray[i];
    			try {
    				Criteria criteria = new Criteria(new Column("WorkOrder_Threaded", "WORKORDERID"), parentId,QueryConstants.EQUAL);
    				woThrdSQ.setCriteria(criteria);
    				DataObject wotDataObject = DataAccessUtil.getInstance().get(woThrdSQ);
    				if(!wotDataObject.isEmpty() && wotDataObject.containsTable("WorkOrder_Threaded")){
    					Long[] allIdArray = getLongArrayFromDataObject(wotDataObject,"WorkOrder_Threaded","THD_WOID");
    					if(allIdArray != null && allIdArray.length > 0){
    						for(int j=0; j<allIdArray.length; j++){
    				    		Long workOrderId = allIdArray[j];
    				    		Criteria desCriteria = new Criteria(new Column("WorkOrderToDescription", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
    			    			descSQ.setCriteria(desCriteria);
    			    			DataObject descDataObject = DataAccessUtil.getInstance().get(descSQ);
    				    		if(!descDataObject.isEmpty() && descDataObject.containsTable("WorkOrderToDescription")){
    				    			handleDescription(descDataObject,createdFilesList);
    				    		}
    				    		Criteria notifyCriteria = new Criteria(new Column("WorkOrder_Threaded", "THD_WOID"), workOrderId, QueryConstants.EQUAL);
    				    		notifyDescSQ.setCriteria(notifyCriteria);
    				    		DataObject notifyDataObject = DataAccessUtil.getInstance().get(notifyDescSQ);
    				    		if(!notifyDataObject.isEmpty() && notifyDataObject.containsTable("NotificationToDesc")){
    				    			handleNotificationDesc(notifyDataObject,createdFilesList);
    				    		}
    				    		Criteria conversationCriteria = new Criteria(new Column("WorkOrder_Threaded", "THD_WOID"), workOrderId, QueryConstants.EQUAL);
    				    		conversationDescSQ.setCriteria(conversationCriteria);
    				    		DataObject conversationDataObject = DataAccessUtil.getInstance().get(conversationDescSQ);
    				    		if(!conversationDataObject.isEmpty() && conversationDataObject.containsTable("ConversationDescription")){
    				    			handleConversationDesc(conversationDataObject,createdFilesList);
    				    		}
    			    		}
    					}
    				}
    				handleAttachments("ArcRequest",parentId);
    				handleAttachments("ArcNotification",parentId);
    				handleAttachments("ArcConversation",parentId);
    				handleAttachments("ArcTask", parentId);
    				handleAttachments("ArcWoResolution",parentId);
    				handleDescHistory(parentId);
    			} catch (Exception e) {
    				// A failure is logged with the parent id and rethrown, so archiveAndRemoveData
    				// rolls back the chunk and deletes the files written so far.
    				logger.log(Level.SEVERE, "Exception @ moveContentsToFile(...) for parentId :{0}", parentId);
    				e.printStackTrace();
    				throw e;
    			}
    		}
    	}else{
    		logger.log(Level.SEVERE, "workOrderIdArray is NULL @ moveContentsToFile(...)");
    	}
    }
    
    /**
     * Writes the work order's description to <id>.html in its range folder under the description
     * archive directory. A null description is stored as fixed placeholder text.
     */
    private void moveDescriptionToFile(Row woDescriptionRow,ArrayList createdFilesList) throws Exception{
    	logger.log(Level.FINE, "moveDescriptionToFile : {0}", woDescriptionRow);
    	Long workOrderId = (Long)woDescriptionRow.get("WORKORDERID");
    	String description = (String)woDescriptionRow.get("FULLDESCRIPTION");
    	logger.log(Level.FINE, "Going to move Description to File For WorkOrder : {0}", workOrderId);
    	logger.log(Level.FINE, "Going to move Description to File For WorkOrder : {0}", description);
    	if(description == null){
    		description = "No Description available.";
    	}
    	String subDir = getInstance().getDescFolder(workOrderId);
    	String targetFolderName = null;
    	targetFolderName = baseDirForDesc + File.separator + subDir;    
    	logger.log(Level.FINE, "targetFolderName in  moveDescriptionToFile : {0}", targetFolderName);
    	writeToFile(targetFolderName, workOrderId, description,createdFilesList);
    }
    
    /**
     * Notification text is passed through getCleanHTML before writing and is filed by notification
     * id, not by work order id.
     */
    private void moveNotificationToFile(Row notificationRow,ArrayList createdFilesList) throws Exception{
    	Long notificationId = (Long)notificationRow.get("NOTIFICATIONID");
    	logger.log(Level.FINE, "Going to move Description to File For Notification : {0}", notificationId);
    	String subDir = getInstance().getDescFolder(notificationId);
    	String targetFolderName = baseDirForNotification + File.separator + subDir;
    	String description = (String) notificationRow.get("DESCRIPTION");
    	description = StringUtil.getInstance().getCleanHTML(description);
    	writeToFile(targetFolderName, notificationId, description,createdFilesList);
    }
    
    /**
     * Creates the folder if needed and writes the content as <id>.html in the platform default
     * charset, replacing any existing file. A failed replication log call is printed but not
     * rethrown, so the write still counts as done. The path is added to createdFilesList only
     * after the write, so archiveAndRemoveData can delete it if the chunk later fails.
     */
    private void writeToFile(String targetFolderName, Long id, String content,ArrayList createdFilesList) throws Exception{
    	File file = new File(targetFolderName);
		file.mkdirs();
		FileOutputStream fos = null;
		try{
			String targetFileName = targetFolderName + File.separator + id.toString() + ".html";
			logger.log(Level.FINE, "targetFileName in writeToFile : {0}", targetFileName);
			fos = new FileOutputStream(targetFileName);
			byte[] bufr = content.getBytes();
			fos.write(bufr);
			try{
	        	ReplMasterModule.logCreateEvent(3, ReplicationUtil.pathFromArchiveDir(targetFileName));
	        }catch (Exception e) {
	             logger.log(Level.SEVERE, "#################   FILE REPLICATION SERVICE IN MASTER FAILED FILE SYNC WILL NOT OCCUR IN CASE FOS IS ENABLED #################"); 
	        	 e.printStackTrace();
	        }			
			logger.log(Level.FINE, "Write To File Completed : {0}", id);
			if(createdFilesList == null){
				createdFilesList = new ArrayList();
			}
			createdFilesList.add(targetFileName);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception occured in writeTofile : {0}", e.getMessage());
			e.printStackTrace();
			throw e;
		}finally{
			if(fos != null){
				fos.close();
				logger.log(Level.FINE, "Closing FOS in writeTofile : {0}", id);
			}
		}
    }
    
    /**
     * Moves a module's attachments for one parent work order into the archive layout and rewrites
     * ATTACHMENTPATH. Files go to fileAttachments/<module>/<range>/<id>/<name>, where id comes
     * from whichever link table the query returned. The path changes only for files actually
     * moved, and the old folder is removed when left empty. All row changes are saved in one
     * update.
     */
    public void handleAttachments(String moduleName,Long parentWorkOrderId) throws Exception {
		SelectQuery sq = SDArchiveQueryUtil.getInstance().getAttachmentsQueryToArchive(moduleName,parentWorkOrderId);
		logger.log(Level.FINE, "sq @ handleAttachments : {0}", sq);
		DataObject dataObj = ResourcesUtil.getInstance().get(sq);
		if (!dataObj.isEmpty() && dataObj.containsTable("SDeskAttachment")) {
			Iterator rowItr = dataObj.getRows("SDeskAttachment");
			while (rowItr.hasNext()) {
				Row sdAttachmentRow = (Row) rowItr.next();
				String attachmentName = (String) sdAttachmentRow.get("ATTACHMENTNAME");
				String attachmentPath = (String) sdAttachmentRow.get("ATTACHMENTPATH");
				logger.log(Level.FINE, "attachmentPath : {0}", attachmentPath);
				String attachmentPathHome=ServiceDeskUtil.getInstance().getAttachmentPath();
				String currentFilePath=null;
				File attPath =new File(attachmentPathHome);
				if(attPath.exists()){
					// The regex replaces the first dot and the character after it, which for a
					// stored path such as ../fileAttachments/... is the leading pair. That pair
					// becomes the attachment home when that folder exists, otherwise the root
					// directory.
					currentFilePath = attachmentPath.replaceFirst("\\..",Matcher.quoteReplacement(attachmentPathHome));
				}else{
					currentFilePath = attachmentPath.replaceFirst("\\..",Matcher.quoteReplacement(SDDataManager.getInstance().getRootDir()));
				}
				logger.log(Level.INFO, "currentPath : {0}", currentFilePath);
				// Stays 0 when none of the four link tables is present, which files the attachment
				// under 1_1000/0.
				Long id = new Long("0");
				if(dataObj.containsTable("WorkOrderAttachment")){
					id = (Long)dataObj.getValue("WorkOrderAttachment", "WORKORDERID", sdAttachmentRow);
				}else if(dataObj.containsTable("WoResolutionAttachment")){
					id = (Long) dataObj.getValue("WoResolutionAttachment","WORKORDERID",sdAttachmentRow);
				}else if(dataObj.containsTable("Notify_Attachments")){
					id = (Long) dataObj.getValue("Notify_Attachments","NOTIFICATIONID",sdAttachmentRow);
				} else if (dataObj.containsTable("TaskAttachments")) {
					id = (Long) dataObj.getValue("TaskAttachments", "TASKID", sdAttachmentRow);
				}
				// The new path is stored relative, starting with '..' like the old one, and is
				// resolved to a real path below in the same way.
				String newDirPath = ".." + File.separator + "fileAttachments" + File.separator +
					 moduleName + File.separator + getInstance().getDescFolder(id)+ File.separator + id.toString();
				String newAttachPath = newDirPath+File.separator+attachmentName.toString();
				String newFileDir = null;
				String newFile = null;
				if(attPath.exists()){
					newFileDir = newDirPath.replaceFirst("\\..",Matcher.quoteReplacement(attachmentPathHome));
				}else{
					newFileDir = newDirPath.replaceFirst("\\..",Matcher.quoteReplacement(SDDataManager.getInstance().getRootDir()));
				}
				logger.log(Level.INFO, "newFileDir : {0}", newFileDir);
				if(attPath.exists()){
					newFile = newAttachPath.replaceFirst("\\..",Matcher.quoteReplacement(attachmentPathHome));
				}else{
					newFile = newAttachPath.replaceFirst("\\..",Matcher.quoteReplacement(SDDataManager.getInstance().getRootDir()));
				}
				logger.log(Level.INFO, "newFilePath : {0}", newFile);
				File f1 = new File(currentFilePath);
				String currentFileFolderStr = f1.getParent();
				File f2 = new File(newFileDir);				
				
	            f2.mkdirs();
				f2 = new File(newFile);
				// renameTo returns false instead of throwing, so a failed move leaves both the
				// file and the row as they were and only logs false.
				boolean attachmentsMoved = f1.renameTo(f2);
				if(attachmentsMoved){
		           ReplicationUtil.logFileRename("attachemnt",currentFilePath,newFile);
		        }
				logger.log(Level.INFO, "attachmentsMoved : {0}", attachmentsMoved);
				if(currentFileFolderStr != null){
					File folderToDelete = new File(currentFileFolderStr);
					// The old folder is deleted only when it is a directory with nothing left in
					// it.
					if(folderToDelete.isDirectory() && folderToDelete.list().length == 0){
					  boolean isDeleted = folderToDelete.delete();
					  if(isDeleted){
					    	ReplicationUtil.logFileDeletion("attachemnt", currentFileFolderStr);
					  }
					  logger.log(Level.FINE, currentFileFolderStr + " >> isDeleted : {0}", isDeleted);
					}
				}
				if(attachmentsMoved){
					sdAttachmentRow.set("ATTACHMENTPATH", newAttachPath);
					dataObj.updateRow(sdAttachmentRow);
				}
			}
			// Saves the changed ATTACHMENTPATH values for this module in one call.
			dataObj = ResourcesUtil.getInstance().update(dataObj);
		} else {
			logger.log(Level.FINE, "dataobject is empty @ handleAttachments(...)");
		}
	}
    
    /**
     * Deletes each listed path that still exists and logs the result; a file that cannot be
     * deleted is only logged.
     */
    private void deleteFiles(ArrayList filesList) throws Exception{
    	if(filesList != null && filesList.size() > 0){
    		for(int i=0; i < filesList.size(); i++){
    			String fileName = (String)filesList.get(i);
    			File fileObject = new File(fileName);
    			if(fileObject.exists()){
    				boolean isDeleted = fileObject.delete();
    				logger.log(Level.FINE, "Delete {0} : "+isDeleted, fileName);
    			}
    		}
    	}
    }
    
    /**
     * Writes one ErrorLog row filed under Admin and Data Archiving. Exceptions are printed and
     * swallowed, so a logging failure does not interrupt archiving.
     */
    public void addArchiveLog(Long ownerId, String logMessage,String probCause, String logType, String logAction){
    	DataObject dataObject = null;
    	try{
    		Row errorLogRow = new Row("ErrorLog");
    		errorLogRow.set("OCCURREDTIME",new Long(System.currentTimeMillis()));
    		errorLogRow.set("MESSAGE",logMessage);
    		errorLogRow.set("ERRORMODULE","Admin");
    		errorLogRow.set("SUBERRORMODULE","Data Archiving");
    		errorLogRow.set("OWNERID",ownerId);
    		errorLogRow.set("PROBABLECAUSE", probCause);
    		errorLogRow.set("TYPE", logType);
    		errorLogRow.set("ACTION", logAction);
    		dataObject = ResourcesUtil.getInstance().constructDataObject();
    		dataObject.addRow(errorLogRow);
    		ResourcesUtil.getInstance().add(dataObject);
    	}catch(Exception e){
    		logger.log(Level.SEVERE, "Exception occured when adding archive log");
    		logger.log(Level.SEVERE, "DataObject : {0}", dataObject);
    		e.printStackTrace();
    	}
    }

    /**
     * Parses conf/SDPArchive_Dynamic.xml, with the root directory string joined directly to conf.
     * Any failure, including a missing file, is printed and gives null, so the dynamic additions
     * are optional.
     */
    protected Document getDynamicXmlDocument() {
        FileInputStream xmlFileStream = null;
        String fileName = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "SDPArchive_Dynamic.xml";
        Document doc = null;
        File file = new File(fileName);
	    	try {
	            xmlFileStream = new FileInputStream(file);
		        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		        docBuilderFactory.setIgnoringElementContentWhitespace(true);
				docBuilderFactory.setIgnoringComments(true);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				doc = docBuilder.parse(xmlFileStream);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	        	try {
	            	if(xmlFileStream != null) {
	                 	xmlFileStream.close();
	                }
		        } catch(Exception ee) {
		            ee.printStackTrace();
		        }
	        }
	        return doc;
    	} 
    
    /**
     * Same two passes as handleDescription, applied to ConversationDescription rows and their
     * DESCRIPTION column.
     */
    private void handleConversationDesc(DataObject dataObj,ArrayList createdFilesList ) throws Exception {
    	if (!dataObj.isEmpty()
    			&& dataObj.containsTable("ConversationDescription")) {
    		Iterator rowItr = dataObj.getRows("ConversationDescription");
    		while (rowItr.hasNext()) {
    			Row tmpRow = (Row) rowItr.next();
    			Long attachID = (Long) tmpRow.get("ATTACHMENTID");
    			if (attachID != null) {
    				String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
    				if (content.length() > 0) {
    					tmpRow.set("DESCRIPTION", content);
    					dataObj.updateRow(tmpRow);
    				}
    				AttachmentUtil.getInstance().deleteAttachments(attachID);
    			}
    		}
    		rowItr = dataObj.getRows("ConversationDescription");
    		while (rowItr.hasNext()) {
    			Row conversationRow = (Row) rowItr.next();
    			moveConversationToFile(conversationRow, createdFilesList);
    		}
    	}
    }
    
    /**
     * Conversation text is cleaned with getCleanHTML and filed by conversation id under the
     * conversation archive directory.
     */
    private void moveConversationToFile(Row conversationRow,ArrayList createdFilesList) throws Exception{
    	Long conversationID = (Long)conversationRow.get("CONVERSATIONID");
    	logger.log(Level.INFO, "Going to move Description to File For Conversation : {0}", conversationID);
    	String subDir = getInstance().getDescFolder(conversationID);
    	String targetFolderName = baseDirForConversation + File.separator + subDir;   
    	logger.log(Level.INFO, "targetFolderName in  moveDescriptionToFile : {0}", targetFolderName);
    	String description = (String) conversationRow.get("DESCRIPTION");
    	description = StringUtil.getInstance().getCleanHTML(description);
    	writeToFile(targetFolderName, conversationID, description,createdFilesList);
    }
    
    /**
     * Builds an INSERT INTO target (columns) SELECT source.columns from source where criteria
     * statement, using the ColumnAliases columns for the source table with WORKORDERID appended.
     * Example: aliases A and B for table S give INSERT INTO T (A,B,WORKORDERID) SELECT
     * S.A,S.B,S.WORKORDERID from S where, followed by the criteria text. None of sq's joins are
     * used, so the criteria may refer only to the source table.
     */
    private String getInsertQuery(String targetArchiveTable, String sourceTableName, SelectQueryImpl sq) throws Exception{
    	Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), sourceTableName, QueryConstants.EQUAL);
    	Criteria queryCrit = sq.getCriteria();
    	Vector columnsVec = DBUtilities.getInstance().getResultVector("ColumnAliases", tableCrit, "COLUMNNAME");
    	// Appended after the configured columns, so WORKORDERID is always the last target column.
    	columnsVec.add("WORKORDERID");
    	String columnName = "";
    	StringBuffer colsToInsertStr = new StringBuffer("INSERT INTO ");
    	StringBuffer colsFromInsertStr = new StringBuffer(" SELECT ");  
    	colsToInsertStr.append(targetArchiveTable).append(" (");
    	for(int colindex=0; colindex < columnsVec.size(); colindex++){
			if(colindex >  0){
				colsToInsertStr.append(COMMA);
				colsFromInsertStr.append(COMMA);
			}
			columnName = (String)columnsVec.get(colindex);
			colsToInsertStr.append(columnName);
			colsFromInsertStr.append(sourceTableName).append(DOT).append(columnName);
		}
    	colsToInsertStr.append(")");
    	colsFromInsertStr.append(" from ").append(sourceTableName);
    	colsFromInsertStr.append(" where ").append(queryCrit);
    	colsToInsertStr.append(colsFromInsertStr.toString());
		return colsToInsertStr.toString();
    }
    
    /**
     * Moves the work order's folder fileAttachments/History/Request/<range>/<id> under the root
     * directory into archive/arcHistory/Request/<range>, taking the range from AttachmentUtil
     * rather than getDescFolder. copyDirectoryToDirectory creates the <id> folder inside the
     * destination. The source is deleted only after the copy returns, and nothing happens when the
     * source folder is absent.
     */
    private void handleDescHistory(Long woID) throws Exception{
    	
    	String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
		File src = new File(SDDataManager.getInstance().getRootDir() + File.separator + "fileAttachments" + File.separator + "History" + File.separator + "Request" + File.separator +  fileRange + File.separator + woID);
		File dest = new File(SDDataManager.getInstance().getRootDir() + File.separator + "archive" + File.separator + "arcHistory" + File.separator + "Request" + File.separator + fileRange);
		if(src.exists() && src.isDirectory()){
			FileUtils.copyDirectoryToDirectory(src, dest);
			FileUtils.deleteDirectory(src);
		}
    }
    
    
}
