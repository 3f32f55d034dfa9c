/*
 * Tailors business-rule loading to requests. The query keeps rules of the request's referred site
 * that are not deactivated, are of type PRE and whose WHENTOEXEC code fits the operation. The
 * loaded rows are then narrowed by timing against operational hours and by the Request or
 * ServiceRequest module. Cache keys are per site, and only rule sets with no referred site are
 * cached. Update actions receive the action's Rule_WOStates row. Matching runs the rule criteria
 * against the request data including the requester.
 */
package com.calvodex.servicedesk.setup.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestBRWorkFlow extends BusinessRuleWorkFlow {
    
    /**
     * TIMETOEXECUTE codes compared in getBusinessRuleCriteria.
     */
    protected static String brAnyTime = "1";
    protected static String brWithinOH = "2";
    protected static String brOutsideOH = "3";
    
    /**
     * WHENTOEXEC codes compared in getBRSelectQueryCriteria.
     */
    protected static String entityCreated = "1";
    protected static String entityEdited = "2";
    protected static String entityCreatedAndEdited = "3";
    
    /**
     * Maps an operation type to the WHENTOEXEC codes it accepts. For example, "add" gives
     * {"1","3"}, so rules for creation and for creation-and-edit both load.
     */
    protected static HashMap<String,String[]> operationCriteriaMap = new HashMap<String,String[]>();
    
    static {
        operationCriteriaMap.put("add",new String[]{entityCreated,entityCreatedAndEdited});
        operationCriteriaMap.put("update",new String[]{entityEdited,entityCreatedAndEdited});
    }
    
    public RequestBRWorkFlow(){}
    
    
    public RequestBRWorkFlow(EntityData entityData, String operationType) {
        super(entityData,operationType);
    }

    /**
     * Resolves the site from the new entity data through getReferedSiteID with argument 5. A
     * referred site of 7 with module "Request" and operation "add" gives "Request_SITE_7_add".
     * With no site the key is "Request_SITE_DEFAULTadd", with no underscore before the operation.
     */
    protected String getBRCacheKey(EntityData entityData) throws Exception {
        
    	String cacheKey = null;
        Long requestSiteID = ((RequestEntityData)entityData).getSiteIDFromDO(entityData.getNewEntityDO());
        if(requestSiteID != null) {
        	requestSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(requestSiteID,5);
        }
        if(requestSiteID != null) {
        	cacheKey = this.module +"_SITE_" + requestSiteID + "_" + operationType;
        } else {
        	cacheKey = this.module +"_SITE_DEFAULT" + operationType;
        }
        return cacheKey;
    }
    
    protected void addBRToCache(DataObject brDO, String cacheKey, EntityData entityData) throws Exception {
        Long brSiteID = null;
        Long requestSiteID = ((RequestEntityData)entityData).getSiteIDFromDO(entityData.getNewEntityDO());
        if(requestSiteID != null) {
        	brSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(requestSiteID,5);
        }
        // Only rule sets with no referred site are cached, so site-specific rule sets are queried
        // again on every call. The entry is stored together with these table names.
        if(brSiteID == null && brDO != null) {
        	List tableNames = new ArrayList(10);
	        tableNames.add("RuleDefinition");
	        tableNames.add("Rule_SelectQuery");
	        tableNames.add("Rule_WOFields");
	        tableNames.add("Rule_ActionsMap");
	        tableNames.add("Rule_ExternalAction");
	        tableNames.add("Rule_NegateAction");
	        tableNames.add("Rule_WOStates");
	        tableNames.add("StatusDefinition");
			tableNames.add("PriorityDefinition");
			tableNames.add("CategoryDefinition");
			tableNames.add("LevelDefinition");
			tableNames.add("QueueDefinition");
	        tableNames.add("HelpDeskCrew");
	        tableNames.add("AaaUser");
	        tableNames.add("SiteConfigSettings");
	        CacheUtil.addToCache("BUSINESS_RULES_DO", cacheKey, brDO, tableNames);
        }
    }
    
    //for "Request" module
    protected Criteria getBRSelectQueryCriteria(EntityData entityData) throws Exception {
        
        Long requestSiteID = ((RequestEntityData)entityData).getSiteIDFromDO(entityData.getNewEntityDO());
        if(requestSiteID != null) {
            requestSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(requestSiteID,5);
        }
        // Uses the same referred-site lookup as the cache key, so the key and the query describe
        // the same rule set.
        Criteria sqCriteria = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), requestSiteID, QueryConstants.EQUAL);
        sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("RuleDefinition", "ISDEACTIVATED"), "true", QueryConstants.NOT_EQUAL));
        sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("RuleDefinition", "WHENTOEXEC"), operationCriteriaMap.get(operationType), QueryConstants.IN));
        sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), "PRE", QueryConstants.EQUAL, false));
        return sqCriteria;
    }

    /**
     * Within operational hours, rules with TIMETOEXECUTE "1" or "2" pass; otherwise "1" or "3"
     * pass. This check uses the request's own site ID, not the referred one. The time clause is
     * ANDed with the module and PRE type checks.
     */
    protected Criteria getBusinessRuleCriteria(EntityData entityData) throws Exception {
        Criteria timeToExecCriteria = null;
        Criteria anyTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), brAnyTime, QueryConstants.EQUAL);
        Long requestSiteID = ((RequestEntityData)entityData).getSiteIDFromDO(entityData.getNewEntityDO());
        if(WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), requestSiteID, true)){
            Criteria withinOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), brWithinOH, QueryConstants.EQUAL);
            timeToExecCriteria = anyTimeCriteria.or(withinOHTimeCriteria);
        } else {
            Criteria outsideOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), brOutsideOH, QueryConstants.EQUAL);
            timeToExecCriteria = anyTimeCriteria.or(outsideOHTimeCriteria);
        }
        //catalog-template requests are stored under the "ServiceRequest" module
        Boolean isService = ((RequestEntityData)entityData).checkIsCatalogTemplateFromDO(entityData.getNewEntityDO());
        String module = "Request";
        if(isService){
            module = "ServiceRequest";
        }
        Criteria moduleCriteria = new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL,false);
        moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), "PRE", QueryConstants.EQUAL, false));
        return timeToExecCriteria.and(moduleCriteria);
    }
    
  
    protected void setInputForActionFromRule(DataObject ruleDO, Long ruleID, Long actionID, HashMap actionPropertiesInput) throws Exception {
        // The left join may have loaded no Rule_WOStates row for this action; the result is stored
        // as found.
        Row ruleWOS = ruleDO.getRow("Rule_WOStates", new Criteria(Column.getColumn("Rule_WOStates", "ACTIONID"), actionID, QueryConstants.EQUAL));
        actionPropertiesInput.put("BUSINESS_RULE_DATA",ruleWOS);
    }
    
    /**
     * Any exception is printed and the rule is treated as not matching.
     */
    protected boolean matches(EntityData inputData, Criteria workFlowCriteria) {
        try {
            return WorkOrderUtil.getInstance().matchesRule(((RequestEntityData)inputData).getEntityDOWithRequesterData(), workFlowCriteria);
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
