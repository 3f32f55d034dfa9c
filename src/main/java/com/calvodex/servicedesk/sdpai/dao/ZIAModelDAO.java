/*
 * Reads and writes the AI models attached to AI modules. A per-module default model is kept in
 * AI_DefaultModel, and custom models are kept in AI_ZIAModel, where the enabled rows count as
 * active. Reads of the default table go through a cache entry named ZIA_DEFAULT_MODEL_DO, while
 * custom models are queried through an AI_Module to AI_ZIAModel join. Writes go through
 * SDPAPIUtil.invokeAPICall on the zia_default_model and zia_model entities. createModel either
 * upserts the module's default row, or it disables the module's enabled custom models and then
 * adds a new enabled one.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZIAModelDAO {

    private static final Logger LOGGER = Logger.getLogger(ZIAModelDAO.class.getName());

    private static ZIAModelDAO instance = null;

    private ZIAModelDAO() {
    }

    public static ZIAModelDAO getInstance() {
        if(instance == null) {
            instance = new ZIAModelDAO();
        }
        return instance;
    }

    /**
     * Returns the cached AI_DefaultModel DataObject. On a cache miss it loads every row of the
     * table (the Criteria is null) and stores the result with AI_DefaultModel as its table list.
     * Any exception prints the stack trace and returns null, so callers need to handle a null
     * result.
     */
    public DataObject getDefaultModelDO() {
        DataObject modelDO = null;
        List tableNames = new ArrayList();
        tableNames.add("AI_DefaultModel");
        try {
            modelDO = (DataObject)CacheUtil.getFromCache("ZIA_DEFAULT_MODEL_DO");
            LOGGER.log(Level.FINE, "modeldo::" + modelDO);
            if (modelDO == null) {
                modelDO = ResourcesUtil.getInstance().get("AI_DefaultModel", (Criteria)null);
                CacheUtil.addToCache("ZIA_DEFAULT_MODEL_DO", modelDO, tableNames);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return modelDO;
    }
    /**
     * Routes by action. For approvalprediction, compared case-insensitively, it reads the module's
     * row in AI_DefaultModel. For any other action it takes the model id of the first enabled
     * AI_ZIAModel row for the module. Both paths return null when nothing is found.
     */
    public String getDefaultModelID(String actionName,Long moduleId) throws Exception {
        if("approvalprediction".equalsIgnoreCase(actionName)){
            return getDefaultApprovalModelID(moduleId);
        }
        String modelId=null;
        ZIAModel model = getActiveModel(moduleId);
        if(model!=null) {
            modelId = model.getModelId();
        }
        return modelId;
    }
    /**
     * Resolves the general/approvalprediction module through AIModuleDAO and then reads MODELID
     * from its AI_DefaultModel row. If the module or the row is missing, the dereference inside
     * the try throws. The catch then returns the still-null modelId without logging.
     */
    public String getDefaultApprovalModelID() {
        Criteria crit;
        String modelId=null;
        AIModule aiModule = AIModuleDAO.getInstance().getModule("general","approvalprediction");
        try {
            DataObject modelDO = getDefaultModelDO();
            if( modelDO!=null && !modelDO.isEmpty() ){
                crit = new Criteria(Column.getColumn("AI_DefaultModel","MODULEID"), aiModule.getId(), QueryConstants.EQUAL);
                Row row = modelDO.getRow("AI_DefaultModel",crit);
                LOGGER.log(Level.FINE,"cri::"+crit);
                modelId = (String) row.get("MODELID");
            }
        } catch (Exception ex) {
            return modelId;
        }
        return modelId;
    }

    /**
     * Same read as the no-argument overload, but keyed by the given module id. A null or empty
     * default-model DataObject also yields null.
     */
    public String getDefaultApprovalModelID(Long moduleId) {
        Criteria crit;
        String modelId=null;
        try {
            DataObject modelDO = getDefaultModelDO();
            if( modelDO!=null && !modelDO.isEmpty() ){
                crit = new Criteria(Column.getColumn("AI_DefaultModel","MODULEID"), moduleId, QueryConstants.EQUAL);
                Row row = modelDO.getRow("AI_DefaultModel",crit);
                LOGGER.log(Level.FINE,"cri::"+crit);
                modelId = (String) row.get("MODELID");
            }
        } catch (Exception ex) {
            return modelId;
        }
        return modelId;
    }
    /**
     * Selects AI_Module left-joined to AI_ZIAModel on MODULEID and keeps the rows whose module id
     * matches and whose AI_ZIAModel.ENABLED equals enabled. Each bean built from the result gets
     * only id, module and model id. Any exception is logged and ends the method with the models
     * collected so far.
     */
    public List<ZIAModel> getModels(Long moduleId,boolean enabled,boolean fetchAllRecord) {
        ZIAModel model = null;
        Criteria moduleCri;
        Criteria enabledCri;
        List<ZIAModel> ziaModels = new ArrayList<>();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AI_Module"));
            Join join1 = new Join("AI_Module","AI_ZIAModel",new String[] {"MODULEID"},new String[] {"MODULEID"},Join.LEFT_JOIN);
            sql.addJoin(join1);
            moduleCri = new Criteria(Column.getColumn("AI_Module","MODULEID"), moduleId, QueryConstants.EQUAL);
            enabledCri = new Criteria(Column.getColumn("AI_ZIAModel","ENABLED"), enabled, QueryConstants.EQUAL);
            moduleCri = moduleCri.and(enabledCri);
            sql.addSelectColumn(Column.getColumn("AI_Module","*"));
            sql.addSelectColumn(Column.getColumn("AI_ZIAModel","*"));
            sql.setCriteria(moduleCri);

            DataObject actionDO = ResourcesUtil.getInstance().get(sql);
            // When fetchAllRecord is true, every matching AI_ZIAModel row becomes a bean;
            // otherwise only the first row does.
            if (fetchAllRecord) {
                Iterator<Row> iterator = actionDO.getRows("AI_ZIAModel");
                while (iterator.hasNext()) {
                    Row actionRow = iterator.next();
                    model =  (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_model"));
                    model.setId((Long) actionRow.get("ID"));
                    model.setModule(moduleId);
                    model.setModelId((String) actionRow.get("MODELID"));
                    ziaModels.add(model);
                }
            } else {
                // With no matching model row, reading the first row fails here, either inside
                // getFirstRow or on the get that follows. The catch logs it and the list comes
                // back empty, which getActiveModel turns into null.
                Row actionRow = actionDO.getFirstRow("AI_ZIAModel");
                model =  (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_model"));
                model.setId((Long) actionRow.get("ID"));
                model.setModule(moduleId);
                model.setModelId((String) actionRow.get("MODELID"));
                ziaModels.add(model);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,ex.getMessage());
        }
        return ziaModels;
    }
    /**
     * Takes the first enabled model for the module, or null when there is none.
     */
    public ZIAModel getActiveModel(Long moduleId) {
        List<ZIAModel> modelList = getModels(moduleId,true,false);
        ZIAModel model = null;
        if (!modelList.isEmpty()) {
            model =  modelList.get(0);
        }
        return model;
    }
    /**
     * Resolves module and action through the portal-agnostic AIModuleDAO.getModule(String, String)
     * and then delegates by module id; an unknown pair gives null.
     */
    public ZIAModel getActiveModel(String module, String action) {
        AIModule aimodule = AIModuleDAO.getInstance().getModule(module,action);
        ZIAModel model = null;
        if(aimodule!=null){
            model = getActiveModel(aimodule.getId());
        }
        return model;
    }

    /**
     * The default branch runs only when the operation is create and the action is
     * approvalprediction, both compared case-insensitively. Any other pair, including a non-create
     * operation on approvalprediction, takes the custom branch. Every exception is logged and the
     * bean built so far is returned, so a non-null result does not show that the write succeeded.
     */
    public ZIAModel createModel(ModelParameter modelParams) {
        LOGGER.log(Level.FINE,"inside createModel");
        ZIAModel ziaModel = null;
        try {
            // create default Model
            if(modelParams.getOperation().equalsIgnoreCase("create") && modelParams.getActionName().equalsIgnoreCase("approvalprediction"))
            {
                Long defId = null;
                DataObject defModel = getDefaultModelDO();
                // check for existing rows
                if( !defModel.isEmpty() ){
                    Criteria cri = new Criteria(Column.getColumn("AI_DefaultModel","MODULEID"), modelParams.getModuleId(), QueryConstants.EQUAL);
                    Row defRow = defModel.getRow("AI_DefaultModel",cri);
                    if (defRow != null) {
                        defId = (Long) defRow.get("ID");
                    }
                }
                ziaModel = (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_default_model"));
                ziaModel.setModule(modelParams.getModuleId());
                ziaModel.setModelId(modelParams.getModelId());
                ziaModel.setTraining(modelParams.getTrainingId());
                ziaModel.setLastUpdatedTime(System.currentTimeMillis());
                ziaModel.setLastUpdatedBy(modelParams.getUserId());

                // if there is an existing default model, update it
                if (defId!=null){
                    SDPAPIUtil.invokeAPICall("zia_default_model", defId, EntityOperation.UPDATE, ziaModel,null,null,true,modelParams.getUserId(),false,null);
                    LOGGER.log(Level.INFO,"default model updated successfully::");
                }
                // else add new row
                else{
                    APIRequest newRequest =SDPAPIUtil.invokeAPICall("zia_default_model", null, EntityOperation.ADD, ziaModel,null,null,true,modelParams.getUserId(),false,null);
                    LOGGER.log(Level.INFO,newRequest.er.getResultJSON(EntityOperation.ADD).toString());
                    LOGGER.log(Level.INFO,"default model added successfully");

                }
            }
            //create custom Model
            else{
                // disable existing models for this module
                disableExistingModels(modelParams.getModuleId());
                // add new row
                ziaModel = (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_model"));
                ziaModel.setModule(modelParams.getModuleId());
                ziaModel.setModelId(modelParams.getModelId());
                // Disabling first means that, when every disable update succeeds, this row is the
                // only enabled one. That makes it the row picked by getActiveModel and
                // updateModel, which both take the first enabled model.
                ziaModel.setEnabled(true);
                ziaModel.setTraining(modelParams.getTrainingId());
                ziaModel.setLastUpdatedTime(System.currentTimeMillis());
                ziaModel.setLastUpdatedBy(modelParams.getUserId());
                APIRequest newRequest =SDPAPIUtil.invokeAPICall("zia_model", null, EntityOperation.ADD, ziaModel,null,null,true,modelParams.getUserId(),false,null);
                LOGGER.log(Level.INFO,newRequest.er.getResultJSON(EntityOperation.ADD).toString());
                LOGGER.log(Level.INFO,"custom model added successfully");
                // Only a create operation syncs the algorithm property; any other operation leaves
                // AI_Properties untouched.
                if(modelParams.getOperation().equalsIgnoreCase("create"))
                {
                    String algorithmAIProp = null;
                    String algorithm = modelParams.getAlgorithm();
                    if(modelParams.getActionName().equals("categoryprediction")) {
                        algorithmAIProp = "category_algorithm";
                    }
                    else if(modelParams.getActionName().equals("templateprediction")){
                        algorithmAIProp = "template_algorithm";
                    }
                    // Writes AI_Properties only for categoryprediction or templateprediction,
                    // matched case-sensitively here, and only when the new algorithm differs from
                    // the stored one. For example, if category_algorithm holds A and the new
                    // algorithm is B, PROPVALUE becomes B; passing B again writes nothing. The
                    // null test comes first, so other actions never read a property.
                    if(!(algorithmAIProp == null || algorithm.equals(AIUtil.getAIProperty(algorithmAIProp)))) {
                        DBUtilities.getInstance().updateColumnStatus("AI_Properties","PROPVALUE",algorithm,new Criteria(
                            Column.getColumn("AI_Properties","PROPNAME"),algorithmAIProp,QueryConstants.EQUAL));
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.SEVERE,ex.getMessage());
        }
        LOGGER.exiting("createModel","completed");
        return ziaModel;
    }
    /**
     * Sets the training id, update time and user on the first enabled model of the module, using a
     * bean that carries only those fields. With no enabled model it does nothing, and any
     * exception is printed and swallowed.
     */
    public void updateModel(ModelParameter modelParams)
    {
        try {
            List<ZIAModel> models = ZIAModelDAO.getInstance().getModels(modelParams.getModuleId(), true, false);
            if (models != null && !models.isEmpty())
            {
                ZIAModel model = models.get(0);
                ZIAModel ziaModel = (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_model"));
                ziaModel.setTraining(modelParams.getTrainingId());
                ziaModel.setLastUpdatedTime(System.currentTimeMillis());
                ziaModel.setLastUpdatedBy(modelParams.getUserId());
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_model", model.getId(), EntityOperation.UPDATE, ziaModel, null, true, null);
                LOGGER.log(Level.INFO,apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
                LOGGER.log(Level.INFO,"Model got updated successfully");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Fetches all enabled models for the module and sends a disable update for each one
     * returned. Failures are logged and do not stop the caller.
     */
    public void disableExistingModels(Long moduleId)
    {
        // fetchAllRecord is true here, so every enabled model of the module is disabled, not just
        // the first.
        List<ZIAModel> models = ZIAModelDAO.getInstance().getModels(moduleId, true, true);
        if(models!= null && !models.isEmpty()) {
            for (ZIAModel model : models) {
            // The try sits inside the loop, so a failed update for one model is logged and the
            // remaining models are still processed.
            try
            {
                // Only enabled is set on this bean; the row being changed is chosen by
                // model.getId() in the call below.
                ZIAModel inputModel = (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_model"));
                inputModel.setEnabled(false);
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_model", model.getId(), EntityOperation.UPDATE,  inputModel,null,true,null);
                LOGGER.log(Level.INFO,apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE,ex.getMessage());
            }
            }
        }
    }

}
