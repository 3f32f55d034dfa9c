/*
 * Adds an "allow_override" convenience operation to the priority matrix relationship and passes
 * every other request to the parent handler. The flag lives in global config under
 * TechOverride/PriorityMatrix. A GET reads it and creates it as "true" on the first read; an
 * UPDATE stores the requested value. Turning the flag off also resets the priority field's
 * settings on WorkOrder form customizations.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PriorityMatrixHandler extends MtoNRelationshipHandlerImpl {
    private static final Logger LOGGER = Logger.getLogger(PriorityMatrixHandler.class.getName());

    public PriorityMatrixHandler(ManyToManyRelationship relationship)
    {
        super(relationship);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        // The convenience name is matched ignoring case. A request without one goes straight to
        // the parent.
        if(apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equalsIgnoreCase("allow_override"))
        {
            EntityMessages em = new EntityMessages();
            APIResult result = new APIResult(new EntityOrRelationshipResponse(relationship.getName()));
            try
            {
                String category = "TechOverride", subcategory = "PriorityMatrix";
                // For an operation other than GET or UPDATE, the flag stays false and is returned
                // without touching the config.
                Boolean allow_override = false;
                if (apiRequest.operation.equals(EntityOperation.GET))
                {
                    if(GlobalConfigUtil.getInstance().getGlobalConfigValue(category, subcategory) == null)
                    {
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(category,subcategory,"true");
                        LOGGER.log(Level.INFO, "GlobalConfig for CATEGORY " + category + " is set");
                        allow_override = true;
                    }
                    else
                    {
                        // parseBoolean yields true only for "true" in any letter case; any other
                        // stored value reads as false.
                        allow_override = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(category, subcategory));

                    }
                }
                else if(apiRequest.operation.equals(EntityOperation.UPDATE))
                {
                    JSONObject inputData = apiRequest.inputData.getInputJSON();
                    // A missing priority_matrix object or allow_override key throws here and ends
                    // as error 4004. The config is written before the form update, so a failure in
                    // that update leaves the new flag stored.
                    allow_override = inputData.getJSONObject("priority_matrix").getBoolean("allow_override");
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(category,subcategory,allow_override.toString());

                    if(!allow_override)
                    {
                        UpdateQueryImpl updateQuery = new UpdateQueryImpl("Form_Customizer");
                        // Targets Form_Customizer rows whose FORM_NAME is LIKE "WorkOrder_*" and
                        // whose FIELD_NAME is "priority". On those rows EDIT and MANDATORY are set
                        // to false and INDEX_REQ to -1.
                        Criteria cri1 = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_*", QueryConstants.LIKE);
                        Criteria cri2 = cri1.and(Column.getColumn("Form_Customizer", "FIELD_NAME"), "priority", QueryConstants.EQUAL);
                        updateQuery.setCriteria(cri2);
                        updateQuery.setUpdateColumn("EDIT", Boolean.FALSE);
                        updateQuery.setUpdateColumn("MANDATORY", Boolean.FALSE);
                        updateQuery.setUpdateColumn("INDEX_REQ", -1);
                        ResourcesUtil.getInstance().update(updateQuery);
                    }
                    LOGGER.log(Level.INFO, "Updating CATEGORY-"+category + " in GlobalConfig");
                }
                EntityBeanObject eb = EntityBeanObject.getNewBeanObject(relationship);
                eb.putOpt("allow_override", allow_override);
                result.er.setData(eb);
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception occured while updating GlobalConfig" , e);
                // Any failure, including a bad input body, is logged and reported as error 4004.
                throw new SDPAPIException(4004);
            }
            finally {
                // Runs on failure too, so the result always gets the message holder, which nothing
                // here fills.
                result.er.addMessages(em);
            }
            return result;
        }
        return super.handleOperation(apiRequest);
    }
}
