/*
 * Marks approval-level JSON built for changes with associated_entity set to "change" by overriding
 * transformJSON of MLAModuleTransformer. A single instance is created on first getInstance call
 * and reused.
 */
package com.calvodex.servicedesk.changes.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;

import java.util.List;
import java.util.Map;

public class ChangeApprovalTransformer extends MLAModuleTransformer {
    private static ChangeApprovalTransformer changeApprovalTransformer = null;
    
    private ChangeApprovalTransformer() {
        
    }
    
    public static ChangeApprovalTransformer getInstance() {
        if(changeApprovalTransformer == null) {
            changeApprovalTransformer = new ChangeApprovalTransformer();
        }
        return changeApprovalTransformer;
    }
    
    @Override
    public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception {
        // Only these two entity names are touched; all others pass through unchanged.
        if (entityName.equals("approval_level") || entityName.equals("change_approval_level")) {
            List<String> fieldsRequired = null;
            if(listInfo != null){
                fieldsRequired = listInfo.getRequiredFields();
            }
            // With no listInfo, or no required-field list, the marker is always added; otherwise
            // it is added only when associated_entity is requested.
            if (fieldsRequired == null || fieldsRequired.contains("associated_entity")) {
                entityJSON.put("associated_entity", "change");
            }
        }
    }
    
}
