package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Builds the catalog resource and question JSON for a service, and writes selected resources and
 * their answers into a work order DataObject, for ordinary or scheduled requests.
 */
public class ServiceCatalogUtil {
    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());

    /**
     * Questions of one catalog resource, sorted by column and then by order within the column,
     * both ascending.
     */
    public SelectQuery getResourceQuestionsSQL(Long resid){
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resource_Question"));
        sql.setCriteria(new Criteria(Column.getColumn("Resource_Question", "CatResID"), resid, 0));
        sql.addSelectColumn(Column.getColumn("Resource_Question", "*"));
        List list = new ArrayList(2);
        list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), true));
        list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_ORDER"), true));
        sql.addSortColumns(list);
      
        logger.log(Level.FINE, "getResourceQuestionsSQL sql : \n"+sql);
        return sql;
    }
    
    /**
     * Ordinary, not scheduled, work orders.
     */
    public JSONObject getWorkOrderResources(Long serviceID, Long workOrderId, boolean forDetails) throws Exception {
    	return getWorkOrderResources(serviceID, workOrderId, forDetails, false);
    }
    
    /**
     * Returns {"serviceid", "resources"}, where each resource carries its questions, the answers
     * already given on the work order, and whether it was requested.
     */
    public JSONObject getWorkOrderResources(Long serviceID, Long workOrderId, boolean forDetails, boolean scheduleRequest) throws Exception {
    	
    	JSONObject catResJson = new JSONObject();
        catResJson.put("serviceid", serviceID);
        ArrayList resList = new ArrayList(4);
        
        String woResources = "WO_Resources";
        String resourcesQAMapping = "ResourcesQAMapping";
        
        // Schedule requests read the S-prefixed tables with the same column names.
        if(scheduleRequest){
        	woResources = "SWO_Resources";
            resourcesQAMapping = "SResourcesQAMapping";
        }
        	     
        Hashtable selectedResources = new Hashtable();
        
        // Without a work order id nothing is selected, so every resource is returned with
        // requested false and empty selectedOptions.
        if(workOrderId != null) {
        	
        	DataObject woResourcesDo = getWOResourcesDO(workOrderId, scheduleRequest); 
           
              if(woResourcesDo.containsTable(woResources)){
            
                  Iterator it = woResourcesDo.getRows(woResources);
                  while(it.hasNext()){
                      
                      Row r = (Row)it.next();

                    // For ordinary requests only rows with REQUESTED true count as selected.
                    // Schedule rows are created without REQUESTED, so every one of them counts.
                    // The map goes from RESOURCEID to the row's UID, which the answer tables use
                    // as MAPPINGID.
                    if((!scheduleRequest) && (r.get("REQUESTED").equals(true))){
                    	selectedResources.put(r.get("RESOURCEID"), r.get("UID"));
                     }
                    else if(scheduleRequest) {
                        selectedResources.put(r.get("RESOURCEID"), r.get("UID"));
                    }
                  }
           }
            
        }
        
        DataObject crDO = getCataLogResourcesDO(serviceID);
        if (crDO.containsTable("CatalogResource")) {
          
        	Iterator iter = crDO.getRows("CatalogResource");
        	
            while (iter.hasNext()) {
                Row resRow = (Row) iter.next();
                Long resid = (Long) resRow.get("UID");
                String title = (String) resRow.get("TITLE");
                String description = (String) resRow.get("DESCRIPTION");
                Integer resOrder = (Integer) resRow.get("RESOURCE_ORDER");
                Integer resColumn = (Integer) resRow.get("RESOURCE_COLUMN");
                Boolean isExpendable = (Boolean) resRow.get("IS_EXPENDABLE");
                Boolean fixed = (Boolean) resRow.get("FIXED");
                Boolean optional = (Boolean) resRow.get("IS_OPTIONAL");
                ArrayList qList = new ArrayList(4);
                // Fixed resources are listed with an empty questions list. A non-fixed resource
                // with no questions is left out of the result entirely.
                if (!fixed) {
                  
                	DataObject qDO = getCataLogResourceQuestionsDO(resid);
            	
                	Iterator qiter = qDO.getRows("Resource_Question");
                    if (!qiter.hasNext()) {
                        logger.log(Level.INFO, "Questions is Empty for Resource : {0}", title);
                        continue;
                    }
                    while (qiter.hasNext()) {
                        Row quesRow = (Row) qiter.next();                          
                        Long qid = (Long) quesRow.get("QUESTIONID");
                        JSONObject qJson = getQuestionDetails(qid);
                        qJson.put("quescolumn",  (Integer) quesRow.get("QUESTION_COLUMN"));
                        qJson.put("quesorder",  (Integer) quesRow.get("QUESTION_ORDER"));
                                                
                        ArrayList selectedOptions = new ArrayList();
                        if(workOrderId != null){
               
                        	// Null when this resource was not selected on the work order.
                        	Long mappingId = (Long) selectedResources.get(resid);
                        	
                        	DataObject qData = getResourcesQAMappingDO(mappingId, qid, scheduleRequest); 
                	             
           	          	 if(qData.containsTable(resourcesQAMapping)){
           	        	 
                       	  Iterator qIt = qData.getRows(resourcesQAMapping);
                       	  while(qIt.hasNext()){ 
                       		
                       		  Row qR = (Row)qIt.next();
                       		  selectedOptions.add(qR.get("ANSWER"));
                         }
           	           }}
                        qJson.put("selectedOptions", selectedOptions);                        
                    
                               qList.add(qJson); //Adding question details to the questions list
                    }
                }
                JSONObject resJson = new JSONObject();
                resJson.put("id", resid);
                resJson.put("title", title);
                resJson.put("description", description);
                resJson.put("rescolumn", resColumn);
                resJson.put("resorder", resOrder);
                resJson.put("isexpendable", isExpendable);
                resJson.put("fixed", fixed);
                resJson.put("optional", optional);
                resJson.put("questions", qList);
                resJson.put("workOrderId", workOrderId);
                                
                if(selectedResources.containsKey(resid)){
           		 resJson.put("requested", true);	
                 }
         		else{
         			 resJson.put("requested", false);
         		}
                
         		 resJson.put("details", forDetails);
                resList.add(resJson); //adding resource json to the resource list
            }
        }
                
        catResJson.put("resources", resList); //adding resource list to the JSON object
        logger.log(Level.FINE, "getServiceResources JSON data : \n"+catResJson.toString(2));
        return catResJson;
    }
    
    /**
     * Cached per service; on a miss the query result is stored with CatalogResource as its table
     * list.
     */
    public DataObject getCataLogResourcesDO(Long serviceId) throws Exception {
        DataObject catalogResourcesDO = (DataObject) SDCacheUtil.getFromCache("CATALOG_RESOURCE_DO"+serviceId);
        if (catalogResourcesDO == null) {
            ArrayList tablesList = new ArrayList();
            tablesList.add("CatalogResource");
            catalogResourcesDO = ResourcesUtil.getInstance().get(getCataLogResourcesSQL(serviceId));
            SDCacheUtil.addToLRUCache("CATALOG_RESOURCE_DO", serviceId, catalogResourcesDO, tablesList);
        }
        return catalogResourcesDO;
    }
    
    /**
     * Cached per resource; on a miss the query result is stored with Resource_Question as its
     * table list.
     */
    private DataObject getCataLogResourceQuestionsDO(Long resourceId) throws Exception {
        DataObject resourceQuestions = (DataObject) SDCacheUtil.getFromCache("CATALOG_RESOURCE_QUESTIONS_RESID"+resourceId);
        if (resourceQuestions == null) {
            ArrayList qTablesList = new ArrayList();
            qTablesList.add("Resource_Question");
            resourceQuestions = ResourcesUtil.getInstance().get(getResourceQuestionsSQL(resourceId));
            SDCacheUtil.addToCache("CATALOG_RESOURCE_QUESTIONS_RESID" + resourceId, resourceQuestions, qTablesList);
        }
        return resourceQuestions;
    }
    
    /**
     * Maps each catalog resource UID of the service to the set of its QUESTIONIDs, which
     * isResourceIdPair is checked against.
     */
    private Map getServiceResourcesQuestionsMap(Long serviceId) throws Exception {
        Map<Long,Set> serviceResourcesQuestionsMap = new HashMap();
        DataObject catalogDO = getCataLogResourcesDO(serviceId);
        Iterator iter = catalogDO.getRows("CatalogResource");
        while(iter.hasNext()){
            Row resourcesRow = (Row) iter.next();
            Long resourceId = (Long) resourcesRow.get("UID");
            Set questionsSet = new HashSet();
            DataObject questionsDO = getCataLogResourceQuestionsDO(resourceId);
            Iterator itr = questionsDO.getRows("Resource_Question");
            while(itr.hasNext()){
                Row questionRow = (Row) itr.next();
                questionsSet.add((Long) questionRow.get("QUESTIONID"));
            }
            serviceResourcesQuestionsMap.put(resourceId, questionsSet);
        }
        return serviceResourcesQuestionsMap;
    }
    
     public void addWorkOrderResourcesInfo(DataObject woDO, String[] resourcesInfo) throws Exception {
    	 
    	addWorkOrderResourcesInfo(woDO,resourcesInfo,false); 
     }
    
    /**
     * resourcesInfo is a flat list where each "resourceId:questionId" entry is followed by the
     * answers to that question. For example, {"7:12", "yes", "7:13", "blue", "red"} gives one
     * WO_Resources row for resource 7 and three answer rows under its UID. Entries for one
     * resource must be contiguous, because a resource that reappears after another one gets a
     * second resource row. The first entry must be a pair.
     */
    public void addWorkOrderResourcesInfo(DataObject woDO, String[] resourcesInfo, boolean isScheduleRequest) throws Exception {
        if (woDO.isEmpty()) {
            return;
        }
        if ((resourcesInfo == null) || (resourcesInfo.length == 0)) {
            return;
        }
        
        String answer = null;
        Long resourceId = null;
        Long questionId = null;
        Long mappingId = null;
        Long previousResourceId = null;
        Object workorderId = null;
        Long templateId = null;
        
        String woResources = "WO_Resources";
        String resourcesQAMapping = "ResourcesQAMapping";
        
        if(isScheduleRequest){
        	woResources = "SWO_Resources";
            resourcesQAMapping = "SResourcesQAMapping";
            workorderId = woDO.getRow("SWorkOrder").get("WORKORDERID");
            templateId = (Long) woDO.getRow("SWorkOrder").get("TEMPLATEID");
         }else{
        	 workorderId = woDO.getRow("WorkOrder").get("WORKORDERID");
             templateId = (Long) woDO.getRow("WorkOrder").get("TEMPLATEID");
         }
                
        Map resQuesMap = getServiceResourcesQuestionsMap(templateId);
        
        boolean optional = false;
        boolean added = false;
        for (int i = 0; i < resourcesInfo.length; i++) {
            String str = resourcesInfo[i];
            
            if(optional){
                optional = false;
            }
            else{
                
            if(isResourceIdPair(str, resQuesMap)) {
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
                
                // A pair in the last slot ends the whole loop, so a trailing pair with nothing
                // after it adds no row, even "r:0".
                if (i == resourcesInfo.length - 1) {
                    break;
                }
                // A "resourceId:0" entry directly followed by another pair adds no resource row.
                // Only "r:0" followed by a non-pair entry adds one, and that entry is then stored
                // as an answer with question id 0.
                if(isResourceIdPair(resourcesInfo[i + 1], resQuesMap) && (questionId.longValue() == 0)){
                    added = false;
                } else if (questionId.longValue() == 0) { 
                    if (previousResourceId == null || !previousResourceId.equals(resourceId)) {
                       woDO.addRow(addRowForWOResources(resourceId, workorderId, isScheduleRequest));
                        previousResourceId = resourceId;
                        added = true;
                    }
                }
            }else{
                
                if (questionId.longValue() != 0 && (previousResourceId == null || !previousResourceId.equals(resourceId))) {
                   woDO.addRow(addRowForWOResources(resourceId, workorderId, isScheduleRequest));
                    added = true;
                    previousResourceId = resourceId;
                }
                answer = str;
                Object mapping_ID = null;
                if(isScheduleRequest){
                    // The resource row added or found earlier in this loop supplies the UID used
                    // as MAPPINGID, linking the answer to that resource on the work order.
                    mapping_ID = woDO.getRow("SWO_Resources", new Criteria(Column.getColumn("SWO_Resources", "RESOURCEID"), resourceId, 0)).get("UID");
                }else{
                    mapping_ID = woDO.getRow("WO_Resources", new Criteria(Column.getColumn("WO_Resources", "RESOURCEID"), resourceId, 0)).get("UID");
                }
                woDO.addRow(addRowForResourecQAMApping(mapping_ID, questionId, answer, isScheduleRequest));
                added = true;
            }
        }}
    }
    
     /**
      * Only builds the row; the caller adds it to the DataObject.
      */
     private Row addRowForResourecQAMApping(Object mappingId, Long questionId, String answer, boolean isScheduleRequest){
       Row resQAMap = null;
      
      if(isScheduleRequest){
       resQAMap = new Row("SResourcesQAMapping");
       resQAMap.set("MAPPINGID", mappingId);
       resQAMap.set("QUESTIONID", questionId);
       resQAMap.set("ANSWER", answer);
          }
      else{
      resQAMap = new Row("ResourcesQAMapping");
      resQAMap.set("MAPPINGID", mappingId);
      resQAMap.set("QUESTIONID", questionId);
      resQAMap.set("ANSWER", answer);
      }
    return resQAMap;
    }
  
     /**
      * Ordinary rows are always marked requested; schedule rows get no REQUESTED value.
      */
     private Row addRowForWOResources(Long resourceId, Object workorderId, boolean isScheduleRequest){
       
       Row woResources = null;
       
       if(isScheduleRequest){
       woResources = new Row("SWO_Resources");
       woResources.set("RESOURCEID", resourceId);
       woResources.set("WOID", workorderId);
      }
       else{
        woResources = new Row("WO_Resources");
        woResources.set("RESOURCEID", resourceId);
        woResources.set("WOID", workorderId);
        woResources.set("REQUESTED", true);
    }
    return woResources;
   }
     
     /**
      * Read from the database on every call, not from the cache.
      */
     public DataObject getWOResourcesDO(Long workorderId, boolean scheduleRequest) throws Exception {
    	 
    	 SelectQuery existingR;
    	 
    	 if(scheduleRequest){
      
       existingR = new SelectQueryImpl(Table.getTable("SWO_Resources"));
       existingR.addSelectColumn(Column.getColumn("SWO_Resources", "*"));
       existingR.setCriteria(new Criteria(Column.getColumn("SWO_Resources", "WOID"), workorderId, 0));
    	 }
    	 else
    	 {
        existingR = new SelectQueryImpl(Table.getTable("WO_Resources"));
        existingR.addSelectColumn(Column.getColumn("WO_Resources", "*"));
        existingR.setCriteria(new Criteria(Column.getColumn("WO_Resources", "WOID"), workorderId, 0));
    	 }
      
        return DataAccessUtil.getInstance().get(existingR);
    	 
     }
     
     /**
      * A question can have several answer rows under one mapping, so several rows may come back.
      */
     public DataObject getResourcesQAMappingDO( Long mappingId, Long questionId, boolean scheduleRequest) throws Exception {
    	 
    	 SelectQuery sql;
    	 
    	 if(scheduleRequest){
      
      sql = new SelectQueryImpl(Table.getTable("SResourcesQAMapping"));
       Criteria mappingCr = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), mappingId, 0);
       mappingCr = mappingCr.and(new Criteria(Column.getColumn("SResourcesQAMapping", "QUESTIONID"), questionId, 0));
       sql.setCriteria(mappingCr);
       sql.addSelectColumn(Column.getColumn("SResourcesQAMapping", "*"));
    	 }  
      else{
      
      sql = new SelectQueryImpl(Table.getTable("ResourcesQAMapping"));
       Criteria mappingCr = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), mappingId, 0);
       mappingCr = mappingCr.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"), questionId, 0));
       sql.setCriteria(mappingCr);
       sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
      }
        return DataAccessUtil.getInstance().get(sql);
     }
     
     public boolean updateWorkOrderResourcesInfo(DataObject woDO, String[] resourcesInfo, boolean isAPI) throws Exception {
         
    	 return updateWorkOrderResourcesInfo(woDO,resourcesInfo,isAPI, false);
     }
     
    /**
     * Returns true when resource or answer rows in woDO were changed. With isAPI false the input
     * is the full state: resources missing from it are deleted, and all answers of kept resources
     * are replaced. With isAPI true resources are only ever added, and answers are replaced
     * question by question.
     */
    public boolean updateWorkOrderResourcesInfo(DataObject woDO, String[] resourcesInfo, boolean isAPI, boolean scheduleRequest) throws Exception {
        
    	 if (woDO.isEmpty()) {
            return false;
        }
        if ((resourcesInfo == null) || (resourcesInfo.length == 0)) {
            return false;
        }
        Object workorderId;
        Long templateId;
        
        if(scheduleRequest){
         workorderId = woDO.getFirstValue("SWorkOrder", "WORKORDERID");
         templateId = (Long) woDO.getFirstValue("SWorkOrder", "TEMPLATEID");
        }else{
         workorderId = woDO.getFirstValue("WorkOrder", "WORKORDERID");
         templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        }
        
        Map resQuesMap = getServiceResourcesQuestionsMap(templateId);
        boolean modified = false;
        
        String answer = null;
        Long resourceId = null;
        Long questionId = null ;
        Object mappingId = null;
        Long previousResourceId = null;
        
        ArrayList<Long> newResourceIds = new ArrayList();
        ArrayList<Long> existingResourceIds = new ArrayList();
        
        ArrayList<Long> mappingIds = new ArrayList();
        
        String woResources = "WO_Resources";
        String resourceQAMapping = "ResourcesQAMapping";
        
        if(scheduleRequest){
        	woResources = "SWO_Resources";
          resourceQAMapping = "SResourcesQAMapping";
         }
        	 
      boolean added = false;  
      
     // This first pass only decides which resources the input selects, using the same pair rules
     // as addWorkOrderResourcesInfo; answers are handled in the second pass.
     for (int i = 0; i < resourcesInfo.length; i++) {
            String str = resourcesInfo[i];
        
           if(isResourceIdPair(str, resQuesMap)){
                
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
            
            if(i == resourcesInfo.length - 1){
                break;
              }
            if ((!isResourceIdPair(resourcesInfo[i + 1], resQuesMap) || questionId.longValue() != 0)
                    && (previousResourceId == null || !previousResourceId.equals(resourceId))) {
           
                newResourceIds.add(resourceId);
                previousResourceId = resourceId;
              }           
            }
        }
      
        
       previousResourceId = null;     
       Iterator existingRI = woDO.getRows(woResources);
       ArrayList<Row> toBeDeleted = new ArrayList();
       while(existingRI.hasNext()){
            Row r = (Row)existingRI.next();
            // Removes by value, first occurrence only. What is left in newResourceIds are the
            // resources not yet on the work order.
            if(newResourceIds.contains((Long) r.get("RESOURCEID"))){
                newResourceIds.remove((Long) r.get("RESOURCEID"));
                existingResourceIds.add((Long) r.get("RESOURCEID"));
            }
            else{
            	     
            	 if(!isAPI){
            	 modified = true;
                 toBeDeleted.add(r);
            }}
        }
        // Deleting after the loop keeps woDO's rows unchanged while its iterator walks them.
        for(int i=0;i < toBeDeleted.size(); i++){
            woDO.deleteRow(toBeDeleted.get(i));
        }
   
       
       // Collected before the new resource rows are added, so mappingIds holds only UIDs of
       // resource rows already on the work order, and only their old answers are cleared when
       // isAPI is false. UID values that are not Long are skipped.
       Iterator it = woDO.getRows(woResources); 
       while(it.hasNext()) {
           Row r = (Row) it.next();
           if (r.get("UID") instanceof Long) {
        	   mappingIds.add((Long) (Long) r.get("UID"));
           }   
      }
       
      for(int i=0; i < newResourceIds.size();i++){
          modified = true;
          woDO.addRow(addRowForWOResources(newResourceIds.get(i), workorderId, scheduleRequest));
      }
      
      ArrayList<Row> newOptions = new ArrayList();
      boolean optional = false;
      
      ArrayList<String> existingAnswers = new ArrayList();
      
      for (int i=0; i<resourcesInfo.length; i++){
          
          if(optional){
              optional = false;
          }
          else{
              
                String str = resourcesInfo[i];
            
            if(isResourceIdPair(str, resQuesMap)){
                
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
                // existingAnswers is refilled from every answer row in woDO, not only this
                // question's. Each matching input answer strikes one entry off. Any entry left
                // over when the next pair or the end of the input is reached marks the work order
                // modified.
                if(!existingAnswers.isEmpty()){
                    modified = true;
                    existingAnswers = new ArrayList();
                }
                if (previousResourceId == null || !previousResourceId.equals(resourceId)) {
                        newResourceIds.add(resourceId);
                        previousResourceId = resourceId;
                        Iterator ite = woDO.getRows(woResources);
                        while(ite.hasNext()){
                            Row r = (Row)ite.next();
                            Long rsId = (Long) r.get("RESOURCEID");
                            // mappingId is set only for resources already on the work order, and
                            // only the API path uses it, to delete old answers.
                            if(resourceId.equals(rsId) && existingResourceIds.contains(rsId)){
                                mappingId = r.get("UID");
                                break;
                            }
                        }
                        // Resource id 0 sets optional, which makes the loop skip exactly the next
                        // entry of resourcesInfo.
                        if(resourceId == 0){
                        	optional = true;
                            continue;
                        }
                    }
                
                Iterator iter = woDO.getRows(resourceQAMapping);
                while(iter.hasNext()){
                    Row r =(Row)iter.next();
                    existingAnswers.add(r.get("ANSWER").toString());
                }
                if (i==resourcesInfo.length-1) {
                    break;
                }
                if(isResourceIdPair(resourcesInfo[i + 1], resQuesMap) && (questionId.longValue() == 0)){
                } 
            }else{
                
                // Answers that come before any pair, or after an "r:0" pair, are ignored here,
                // unlike in addWorkOrderResourcesInfo.
                if (questionId != null && questionId.longValue() != 0) {
                    
                    answer = str;
                                      
                    if(existingAnswers.contains(answer)){
                        existingAnswers.remove(answer);
                    }else{
                        modified = true;
                    }
                    
                   JSONObject jsonObj = getQuestionDetails(questionId);
                    
                    boolean addResourceAnswer = true;
                        if(isAPI){
                            
                      	Criteria ansCrit = new Criteria(Column.getColumn(resourceQAMapping, "MAPPINGID"), mappingId, 0);
                        ansCrit = ansCrit.and(new Criteria(Column.getColumn(resourceQAMapping, "QUESTIONID"), questionId, 0));
                        woDO.deleteRows(resourceQAMapping, ansCrit);
                        
                        String answerType = (String) jsonObj.getString("answerType");
                        // The literal string "null" clears a checkbox question: its rows were
                        // deleted just above and none is written. For a text question it is stored
                        // as an empty string.
                        if(answerType.equals("checkbox") && answer.equals("null")){
                            addResourceAnswer = false;
                          }
                        else if(answerType.equals("text") && answer.equals("null")){
                            answer = "";
                          }
                        
                        modified = true;
                        }
                    
                    if(addResourceAnswer){ 
                    // The resource row may be one added earlier in this call; its UID becomes the
                    // MAPPINGID of the answer row.
                    Object mapping_ID = woDO.getRow(woResources, new Criteria(Column.getColumn(woResources, "RESOURCEID"), resourceId, 0)).get("UID");
                    newOptions.add(addRowForResourecQAMApping(mapping_ID, questionId, answer, scheduleRequest));
                    added = true;
                }}
            }
          }
      }
     
      if(!existingAnswers.isEmpty()){
          modified = true;
    }
      // Nothing is written unless modified is set, so newOptions is dropped when the answers are
      // unchanged. With isAPI false, every answer row whose MAPPINGID is in mappingIds is deleted
      // and all collected answers are added back.
      if(modified){
          if(!isAPI){
          Criteria mappingCr = new Criteria(Column.getColumn(resourceQAMapping, "MAPPINGID"), mappingIds.toArray(new Long[mappingIds.size()]), 8);
          woDO.deleteRows(resourceQAMapping, mappingCr);
          }
          for(int i=0; i < newOptions.size(); i++){
              woDO.addRow(newOptions.get(i));
        }
      }
     return modified;
     }
}
