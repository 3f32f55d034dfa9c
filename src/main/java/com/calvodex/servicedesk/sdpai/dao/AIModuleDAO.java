/*
 * Reads AI module definitions from the DataObject returned by AIUtil.getZIAModuleDO() and maps a
 * matching AI_Module row into an AIModule bean or into a single flag. Every lookup filters that
 * DataObject in memory with Criteria on AI_Module columns instead of running its own query. The
 * bean-returning methods log and swallow exceptions and give null when no row matches. The two
 * flag methods pass exceptions on to the caller. Callers reach the class through the shared
 * instance from getInstance().
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AIModuleDAO {
    private static final Logger LOGGER = Logger.getLogger(AIModuleDAO.class.getName());

    /**
     * Created on the first getInstance() call and shared after that; the class holds no other
     * state, and each method fetches the module DataObject through AIUtil on every call.
     */
    private static AIModuleDAO instance = null;

    private AIModuleDAO() {
    }

    public static AIModuleDAO getInstance() {
        if(instance == null) {
            instance = new AIModuleDAO();
        }
        return instance;
    }

    /**
     * Matches on module and action name only, so it does not look at HELPDESKID. Returns null when
     * the module DataObject is empty or no row matches. Any exception is logged and swallowed, and the caller gets
     * whatever aimodule holds at that point.
     */
    public AIModule getModule(String module, String action) {
        AIModule aimodule = null;
        Criteria modCri;
        try {
            DataObject actionDO = AIUtil.getZIAModuleDO();
            // An empty DataObject skips the mapping and falls through to return the still-null
            // aimodule, the same result as a missing row.
            if( !actionDO.isEmpty() ) {
                modCri = new Criteria(Column.getColumn("AI_Module", "MODULENAME"), module, QueryConstants.EQUAL);
                modCri = modCri.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, QueryConstants.EQUAL));
                Row row = actionDO.getRow("AI_Module",modCri);
                if (row == null) { return null; }
                aimodule = (AIModule) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_module"));
                aimodule.setId((Long) row.get("MODULEID"));
                aimodule.setName((String) row.get("MODULENAME"));
                aimodule.setAction((String) row.get("ACTIONNAME"));
                aimodule.setTrainingEnabled((Boolean) row.get("TRAINING_ENABLED"));
                aimodule.setActionEnabled((Boolean) row.get("ACTION_ENABLED"));
                aimodule.setDefaultTraining((Boolean) row.get("IS_DEFAULT_TRAINING"));
                aimodule.setDisplay((String) row.get("DISPLAYNAME"));
                // HELPDESKID is copied into portalId, so callers can see which portal the matched
                // row belongs to even though this lookup did not filter on it.
                aimodule.setPortalId((Long) row.get("HELPDESKID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,ex.getMessage());
        }
        return aimodule;
    }

    /**
     * Same lookup and field mapping as the two-argument overload, but it also requires HELPDESKID
     * to equal portalId. When rows for the same module and action differ only in HELPDESKID, this
     * overload picks the row for portalId, where the other returns whichever row matches first.
     */
    public AIModule getModule(String module, String action,Long portalId) {
        AIModule aimodule = null;
        Criteria modCri;
        try {
            DataObject actionDO = AIUtil.getZIAModuleDO();
            if( !actionDO.isEmpty() ) {
                modCri = new Criteria(Column.getColumn("AI_Module", "MODULENAME"), module, QueryConstants.EQUAL);
                modCri = modCri.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, QueryConstants.EQUAL));
                modCri = modCri.and(new Criteria(Column.getColumn("AI_Module", "HELPDESKID"), portalId, QueryConstants.EQUAL));
                Row row = actionDO.getRow("AI_Module",modCri);
                if (row == null) { return null; }
                aimodule = (AIModule) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_module"));
                aimodule.setId((Long) row.get("MODULEID"));
                aimodule.setName((String) row.get("MODULENAME"));
                aimodule.setAction((String) row.get("ACTIONNAME"));
                aimodule.setTrainingEnabled((Boolean) row.get("TRAINING_ENABLED"));
                aimodule.setActionEnabled((Boolean) row.get("ACTION_ENABLED"));
                aimodule.setDefaultTraining((Boolean) row.get("IS_DEFAULT_TRAINING"));
                aimodule.setDisplay((String) row.get("DISPLAYNAME"));
                aimodule.setPortalId((Long) row.get("HELPDESKID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,ex.getMessage());
        }
        return aimodule;
    }

    /**
     * Returns the ACTION_ENABLED value of the row matching module and action. There is no try
     * block here, so exceptions from fetching or filtering the DataObject reach the caller. A null
     * column value comes back as null rather than false.
     */
    public Boolean isZiaActionEnabled(String module,String action) throws Exception
    {
        Criteria moduleCri = new Criteria(Column.getColumn("AI_Module","MODULENAME"), module, QueryConstants.EQUAL);
        Criteria actionCri = new Criteria(Column.getColumn("AI_Module","ACTIONNAME"), action, QueryConstants.EQUAL);
        moduleCri= moduleCri.and(actionCri);
        DataObject moduleDO = AIUtil.getZIAModuleDO();
        Row row = moduleDO.getRow("AI_Module",moduleCri);
        Boolean isActionEnabled =  (Boolean)row.get("ACTION_ENABLED");
        return isActionEnabled;
    }
    /**
     * Same module and action lookup as isZiaActionEnabled, but it returns the TRAINING_ENABLED
     * column.
     */
    public Boolean isZiaTrainingEnabled(String module,String action) throws Exception
    {
        Criteria moduleCri = new Criteria(Column.getColumn("AI_Module","MODULENAME"), module, QueryConstants.EQUAL);
        Criteria actionCri = new Criteria(Column.getColumn("AI_Module","ACTIONNAME"), action, QueryConstants.EQUAL);
        moduleCri= moduleCri.and(actionCri);
        DataObject moduleDO = AIUtil.getZIAModuleDO();
        Row row = moduleDO.getRow("AI_Module",moduleCri);
        Boolean isTrainingEnabled =  (Boolean)row.get("TRAINING_ENABLED");
        return isTrainingEnabled;
    }
    /**
     * Adds ACTION_ENABLED equal to isPredictionEnabled to the module and action match, so passing
     * false returns a module only when its action is switched off. Unlike getModule, it fills
     * initiatedBy and leaves actionEnabled, defaultTraining and display unset. It has no
     * empty-DataObject check before getRow.
     */
    public AIModule getActionEnabledModule(String module, String action,boolean isPredictionEnabled) {
        AIModule aimodule = null;
        try {
            Criteria moduleCri = new Criteria(Column.getColumn("AI_Module", "MODULENAME"), module, QueryConstants.EQUAL);
            Criteria actionCri = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, QueryConstants.EQUAL);
            Criteria actionEnabledCri = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), isPredictionEnabled, QueryConstants.EQUAL);
            moduleCri = moduleCri.and(actionCri).and(actionEnabledCri);
            DataObject actionDO = AIUtil.getZIAModuleDO();
            Row row = actionDO.getRow("AI_Module", moduleCri);
            if (row == null) { return null; }
            aimodule = (AIModule) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_module"));
            aimodule.setId((Long) row.get("MODULEID"));
            aimodule.setName((String) row.get("MODULENAME"));
            aimodule.setAction((String) row.get("ACTIONNAME"));
            aimodule.setTrainingEnabled((Boolean) row.get("TRAINING_ENABLED"));
            aimodule.setInitiatedBy((Long)row.get("INITIATEDBY"));
            aimodule.setPortalId((Long)row.get("HELPDESKID"));
        }  catch (Exception ex) {
            LOGGER.log(Level.SEVERE,ex.getMessage());
        }
        return aimodule;
    }
    /**
     * Looks the module up by MODULEID alone and fills the same fields as getActionEnabledModule:
     * id, name, action, trainingEnabled, initiatedBy and portalId. It returns null when no row has
     * that id or when an exception is logged.
     */
    public AIModule getModule(Long moduleId) {
        AIModule aimodule = null;
        Criteria moduleIdCri;
        try {
            moduleIdCri = new Criteria(Column.getColumn("AI_Module", "MODULEID"), moduleId, QueryConstants.EQUAL);
            DataObject actionDO = AIUtil.getZIAModuleDO();
            Row row = actionDO.getRow("AI_Module",moduleIdCri);
            if (row == null) { return null; }
            aimodule = (AIModule) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_module"));
            aimodule.setId((Long) row.get("MODULEID"));
            aimodule.setName((String) row.get("MODULENAME"));
            aimodule.setAction((String) row.get("ACTIONNAME"));
            aimodule.setTrainingEnabled((Boolean) row.get("TRAINING_ENABLED"));
            aimodule.setInitiatedBy((Long)row.get("INITIATEDBY"));
            aimodule.setPortalId((Long)row.get("HELPDESKID"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,ex.getMessage());
        }
        return aimodule;
    }
}
