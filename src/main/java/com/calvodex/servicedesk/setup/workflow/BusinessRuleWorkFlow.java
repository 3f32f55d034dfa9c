/*
 * Loads the business rules for an entity's module and operation and hands out one workflow object
 * per rule, in ORDERID order. The rule data comes from a cache or from a joined query. The
 * constructor then keeps an iterator over the RuleDefinition rows, optionally narrowed by extra
 * criteria. getNextWorkFlowRule builds a new object of the same concrete class for each row and
 * gives it that rule's flags, its match criteria and the shared rule DataObject.
 * initWorkFlowActions on that per-rule object turns the rule's action rows into negate, update or
 * script actions on a dispatcher. Subclasses supply the query filter, the caching policy and the
 * input for update actions.
 */
package com.calvodex.servicedesk.setup.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.workflow.action.ActionDispatcher;
import com.calvodex.servicedesk.setup.workflow.action.ActionDispatcherImpl;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BusinessRuleWorkFlow extends WorkFlowImpl {

    private static Logger logger = Logger.getLogger(BusinessRuleWorkFlow.class.getName());
   
    /**
     * Stays null on the object built by the two-argument constructor; only per-rule objects made
     * by getNextWorkFlowRule get it. initWorkFlowActions and fetchActionInfoMap read it.
     */
    public Long ruleID = null;
    public String module = null;
    public String ruleName = null;
    public String operationType = null;
    
    //values to override
    public boolean overrideValues = false;
    
    //notifications
    public boolean notifyByEmail = false;
    public boolean notifyBySms = false;
   
    /**
     * The same reference is handed to every per-rule object, so all rules read one set of loaded
     * rows.
     */
    protected DataObject brDataObject = null;
    protected Criteria brCriteria = null;
    
    //needed for reflective instantiation of rule objects
    public BusinessRuleWorkFlow(){}
    
    /**
     * module and operationType are assigned before the rule data is loaded because the default
     * getBRCacheKey builds the key from them. Any exception is printed and swallowed. The iterator
     * then stays null, so hasNextWorkFlowRule reports no rules.
     */
    public BusinessRuleWorkFlow(EntityData entityData, String operationType) {
        try {
        	module = entityData.getModule();
            this.operationType = operationType;
            this.brDataObject = getBusinessRulesDO(entityData);
            this.brCriteria = getBusinessRuleCriteria(entityData); // additional rule filter criteria if exists
            // The extra criteria only narrow which RuleDefinition rows are iterated; the loaded
            // DataObject still holds every row the query returned.
            if (this.brCriteria != null) {
            	this.preWorkFlowRuleIterator = this.brDataObject.getRows("RuleDefinition", this.brCriteria);
            } else {
            	this.preWorkFlowRuleIterator = this.brDataObject.getRows("RuleDefinition");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws NoSuchElementException once the chosen iterator is exhausted, so callers check
     * hasNextWorkFlowRule first. A false forPreRule reads the post-rule iterator instead.
     */
    public WorkFlow getNextWorkFlowRule(boolean forPreRule) throws NoSuchElementException, Exception {
        
    	Row ruleRow = null;
    	try {
    		if(forPreRule) {
    			//get the next row
    			ruleRow = (Row)this.preWorkFlowRuleIterator.next();
    		} else {
    			//get the next row
    			ruleRow = (Row)this.postWorkFlowRuleIterator.next();
    		}
    		
            //construct the next object
    		Long ruleID = (Long) ruleRow.get("RULEID");
    		// Needs the concrete subclass to have a public no-argument constructor. The new object
    		// gets no iterators of its own, so hasNextWorkFlowRule on it returns false.
    		BusinessRuleWorkFlow brObject = (BusinessRuleWorkFlow) this.getClass().newInstance();
            
            brObject.ruleID = ruleID;
            brObject.module = (String)ruleRow.get("MODULE");
            brObject.brDataObject = brDataObject;
            brObject.operationType = operationType;
			// These Boolean columns are unboxed directly. A null value throws
			// NullPointerException, which reaches the generic catch below and is rethrown.
			brObject.isCascading = ((Boolean)ruleRow.get("ISCASCADE")).booleanValue();
            brObject.ruleName = (String) ruleRow.get("RULENAME");
			brObject.overrideValues = ((Boolean)ruleRow.get("OVERRIDEVALUES")).booleanValue();
			brObject.notifyByEmail = ((Boolean)ruleRow.get("NOTIFYBYEMAIL")).booleanValue();
			brObject.notifyBySms = ((Boolean)ruleRow.get("NOTIFYBYSMS")).booleanValue();
			// Null when the rule has no Rule_SelectQuery row. applyCriteria then treats the rule
			// as matching any entity.
			brObject.workFlowCriteria = getCriteriaForRule(ruleID,brDataObject);
			
			return brObject;
		}
		catch(NoSuchElementException nse) {
			logger.log(Level.FINE,"No next workflow rule found");
			throw nse;
		}
		catch(Exception e){
			// ruleRow is still null here if the iterator call itself failed.
			logger.log(Level.FINE,"Exception while constructing next workflow object for :" + ruleRow);
			throw e;
		}
    }
    
    /**
     * On a cache miss the query is run and the result is passed to addBRToCache, which decides
     * whether to store it. Under an MSP license the caller gets a clone rather than the cached
     * instance.
     */
    protected DataObject getBusinessRulesDO(EntityData entityData) throws Exception {
        String cacheKey = getBRCacheKey(entityData);
        DataObject brDO = (DataObject)CacheUtil.getFromCache("BUSINESS_RULES_DO", cacheKey);
        
        if(brDO == null) {
            SelectQueryImpl sql = createRuleSelectQuery(entityData);
            brDO = DataAccessUtil.getInstance().get(sql);
            this.addBRToCache(brDO, cacheKey, entityData);
        }
        
        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
            brDO =(DataObject) brDO.clone();
        }
        
        logger.log(Level.FINE,"Business rules data for module " + module + " : " + brDO);
        return brDO;
    }
    
    //using module name and operation type to construct the cache key, can be overridden based on usage
    protected String getBRCacheKey(EntityData entityData) throws Exception {
        // For example, module "Request" and operationType "add" give "Request_add".
        return module + "_" + operationType;
    }
    
    /**
     * The inner join to Rule_ActionsMap drops rules that have no action rows. The left joins add
     * the optional select-query row per rule and the state, negate and external-action rows per
     * ACTIONID.
     */
    protected SelectQueryImpl createRuleSelectQuery(EntityData entityData) throws Exception {
        SelectQueryImpl ruleSelectQuery = new SelectQueryImpl(Table.getTable("RuleDefinition"));
        
        String ruleDefRuleIdCol[] = {"RULEID"};
        String rule_actionRuleIdCol[] = {"RULEID"};
        Join rule_actionJoin = new Join("RuleDefinition", "Rule_ActionsMap", ruleDefRuleIdCol, rule_actionRuleIdCol, Join.INNER_JOIN);
        ruleSelectQuery.addJoin(rule_actionJoin);
        
        String selectQueryRuleIdCol[] = {"RULEID"};
        Join rule_SelectQueryJoin = new Join("RuleDefinition", "Rule_SelectQuery", ruleDefRuleIdCol, selectQueryRuleIdCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(rule_SelectQueryJoin);
        
        String rule_actionActionIdCol[] = {"ACTIONID"};
        String rule_woStatesActionIdCol[] = {"ACTIONID"};
        Join rule_woStatesJoin = new Join("Rule_ActionsMap", "Rule_WOStates", rule_actionActionIdCol, rule_woStatesActionIdCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(rule_woStatesJoin);
        
        String rule_NegateActionIdCol[] = {"ACTIONID"};
        Join rule_NegateJoin = new Join("Rule_ActionsMap", "Rule_NegateAction", rule_actionActionIdCol, rule_NegateActionIdCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(rule_NegateJoin);
        
        String rule_ScriptActionIdCol[] = {"ACTIONID"};
        Join rule_ScriptJoin = new Join("Rule_ActionsMap", "Rule_ExternalAction", rule_actionActionIdCol, rule_ScriptActionIdCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(rule_ScriptJoin);
        
        ruleSelectQuery.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("Rule_WOStates", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("Rule_NegateAction", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("Rule_ExternalAction", "*"));
        
        //filter criteria
        Criteria ruleCriteria = this.getBRSelectQueryCriteria(entityData);
        
        ruleSelectQuery.setCriteria(ruleCriteria);
        // Sorts ascending by ORDERID, which is the order getNextWorkFlowRule hands rules out.
        SortColumn ruleSortColumn = new SortColumn(Column.getColumn("RuleDefinition", "ORDERID"), true);
        ruleSelectQuery.addSortColumn(ruleSortColumn);
        
        return ruleSelectQuery;
    }
    
    protected abstract Criteria getBRSelectQueryCriteria(EntityData entityData) throws Exception;
    
    //set the BR in cache
    protected abstract void addBRToCache(DataObject brDO, String cacheKey, EntityData entityData) throws Exception;
    
    //return additional rule filter criteria if exists
    protected Criteria getBusinessRuleCriteria(EntityData entityData) throws Exception {
        // With no extra criteria, every loaded RuleDefinition row is iterated.
        return null;
    }
    
    /**
     * Finds the rule's Rule_SelectQuery row in the loaded data, loads the stored select query by
     * QUERYID and returns that query's criteria. Returns null when the rule has no such row.
     */
    protected Criteria getCriteriaForRule(Long ruleID, DataObject ruleDO) throws Exception {
        Criteria workFlowCriteria = null;
	Criteria ruleCriteria = new Criteria(Column.getColumn("Rule_SelectQuery", "RULEID"), ruleID, QueryConstants.EQUAL);
        Row ruleSQRow = ruleDO.getRow("Rule_SelectQuery", ruleCriteria);
        if (ruleSQRow == null) { return null; }
        Long queryID = (Long)ruleSQRow.get("QUERYID");
        SelectQuery sq = QueryUtil.getSelectQuery(queryID);
        workFlowCriteria = sq.getCriteria();
        logger.log(Level.FINE," queryCriteria " + workFlowCriteria);
        return workFlowCriteria;
    }
    
     /**
      * Builds a dispatcher for the module and adds one action per Rule_ActionsMap row of this
      * rule; action types other than NEGATE, UPDATE and SCRIPT are skipped. It must run on a
      * per-rule object, since it filters by ruleID. On failure the exception is logged and
      * rethrown and workFlowAction is left unchanged.
      */
     public ActionDispatcher initWorkFlowActions(EntityData entityData) throws Exception{
        
        ActionDispatcher ruleActionDispatcher = null;
        
        try {
            
            Criteria ruleCriteria = new Criteria(Column.getColumn("Rule_ActionsMap", "RULEID"), ruleID, QueryConstants.EQUAL);
            Iterator actionRows = brDataObject.getRows("Rule_ActionsMap", ruleCriteria);
            ruleActionDispatcher = ActionDispatcherImpl.getNewInstanceForActionDispatcher(this.module);
            while(actionRows.hasNext()) { 
                Row actionRow = (Row)actionRows.next();
                Long actionID = (Long)actionRow.get("ACTIONID");
                String actionType = (String)actionRow.get("ACTIONTYPE");
                if("NEGATE".equals(actionType)) {
                    this.createNegateAction(ruleActionDispatcher,brDataObject,actionID);
                } else if("UPDATE".equals(actionType)) {
                    this.createUpdateAction(ruleActionDispatcher,brDataObject,this.ruleID,actionID);
                } else if("SCRIPT".equals(actionType)) {
                    this.createScriptAction(ruleActionDispatcher,brDataObject,actionID);
                }
           
            }
            
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while inititalizing workflow actions");
            e.printStackTrace();
            throw e;
        }
        
        // Assigned only after every action has been created, so applyAction dispatches either all
        // of this rule's actions or, after a failure, whatever was set before.
        workFlowAction = ruleActionDispatcher;
        return ruleActionDispatcher;
    }
     
     protected void createNegateAction(ActionDispatcher ruleActionDispatcher, DataObject ruleDO, Long actionID) throws Exception {
         // Expects the negate row that the left join loaded for this action; its COMMENTS become
         // the REASON property.
         Row negateActionRow = ruleDO.getRow("Rule_NegateAction", new Criteria(Column.getColumn("Rule_NegateAction", "ACTIONID"), actionID, QueryConstants.EQUAL));
         String negateComments = (String)negateActionRow.get("COMMENTS");
         
         HashMap actionProperties = new HashMap(); 
         HashMap actionInfo = this.fetchActionInfoMap();
         actionProperties.put("ACTION_INFO", actionInfo);
         actionProperties.put("REASON", negateComments);
        
         ruleActionDispatcher.createAction("NEGATE",actionProperties);
     }
     
     protected void createUpdateAction(ActionDispatcher ruleActionDispatcher, DataObject ruleDO, Long ruleID, Long actionID) throws Exception {
         Row ruleRow = ruleDO.getRow("RuleDefinition", new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, QueryConstants.EQUAL));
         // Reads OVERRIDEVALUES from the rule row rather than from the field, so this works
         // whichever object holds ruleDO.
         boolean overrideValues = ((Boolean)ruleRow.get("OVERRIDEVALUES"));
         
         HashMap actionPropertiesInput = new HashMap();
         HashMap actionInfo = this.fetchActionInfoMap();
         actionPropertiesInput.put("ACTION_INFO",actionInfo);
         actionPropertiesInput.put("overrideValues",overrideValues);
         // The subclass adds its rule-specific data to the map before the action is created from
         // it.
         this.setInputForActionFromRule(ruleDO,ruleID,actionID,actionPropertiesInput);
         ruleActionDispatcher.createAction("UPDATE",actionPropertiesInput);
     }

     protected abstract void setInputForActionFromRule(DataObject ruleDO, Long ruleID, Long actionID, HashMap actionPropertiesInput) throws Exception;
     
     
     protected void createScriptAction(ActionDispatcher ruleActionDispatcher, DataObject ruleDO, Long actionID) throws Exception {
         Row scriptActionRow = ruleDO.getRow("Rule_ExternalAction", new Criteria(Column.getColumn("Rule_ExternalAction", "ACTIONID"), actionID, QueryConstants.EQUAL));
         String scriptCommand = (String)scriptActionRow.get("COMMAND");
         
         HashMap actionProperties = new HashMap(); 
         HashMap actionInfo = this.fetchActionInfoMap();
         actionProperties.put("ACTION_INFO", actionInfo);
         actionProperties.put("SCRIPT_COMMAND", scriptCommand);
        
         //add operation type
         actionProperties.put("OPERATION_TYPE", this.operationType);
         ruleActionDispatcher.createAction("SCRIPT",actionProperties);
     }
     
     /**
      * Builds a new map on each call. ACTION_ID carries the rule ID, not the action ID.
      */
     protected HashMap fetchActionInfoMap() {
         HashMap actionInfo = new HashMap();
         actionInfo.put("OPERATION_INVOKE",WorkFlow.BUSINESS_RULE_WORKFLOW);
         actionInfo.put("ACTION_ID",this.ruleID);
         actionInfo.put("actionName",this.ruleName);
         return actionInfo;
     }
    
}
