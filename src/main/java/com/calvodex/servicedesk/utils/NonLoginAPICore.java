/*
 * Decides whether an API call made without login may proceed, and adjusts list queries and
 * responses for such calls. preProcessNonLoginAPICall first rejects convenience operations not on
 * the supported list and sends attachment checks to the parent entity. It then dispatches by
 * entity name to the custom module, custom module instance or solution and topic checks. The other
 * two methods use the same name dispatch to change the list query and the successful response. In
 * each method, names beginning with cm_ fold into one cm_ case.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;

public class NonLoginAPICore {
    public static boolean preProcessNonLoginAPICall(URIParseResult uriParseResult, InputData inputData) throws Exception {
        // A null operation name passes this gate; a named operation must be on the supported list
        // or the call is refused at once.
        if(uriParseResult.convenienceOperationName!=null && !CustomModuleConstants.NON_LOGIN_SUPPORTED_CONVENIENCE_OPERATIONS.contains(uriParseResult.convenienceOperationName)){
            return false;
        }
        boolean isNonLoginEnabled = false;
        Entity entity = uriParseResult.entity;
        String entityName = entity.getName();
        Long id = uriParseResult.entityId;
        // Records that id and entity now refer to the attachment's parent, which the custom module
        // instance check receives.
        Boolean isFromAttachment = false;
        // Attachments are authorized through their parent entity
        if(entityName.equals("attachment")){
            id = uriParseResult.navigationInfo.getParentId();
            entity = uriParseResult.navigationInfo.getParentEntity();
            entityName = entity.getName();
            isFromAttachment=true;
        }
        // All custom module instance entities share the "cm_" prefix
        if(entityName.startsWith("cm_")){
            entityName = "cm_";
        }
        // A name with no case here leaves the flag false, so other entities are refused.
        switch (entityName) {
            case "custom_module":
                isNonLoginEnabled = NonLoginAPIUtil.isAllowedForNonLogin(id);
                break;
            case "cm_":
                isNonLoginEnabled = NonLoginAPIUtil.CMAuthorizedForNonLogin(uriParseResult, id, entity, isFromAttachment, inputData);
                break;
            case "solution":
            case "topic":
                // The bridge is loaded by class name through reflection and created anew on each
                // call; if loading fails, the exception leaves this method.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                isNonLoginEnabled = sdpBridge.solutionAuthorizationForNonLogin(id);
                break;
        }
        return isNonLoginEnabled;
    }
    public static void modifyListInfo(ListInfo listInfo,Entity entity) throws Exception {
        String entityName = entity.getName();
        entityName = entityName.startsWith("cm_") ? "cm_" : entityName;
        // Only custom module instances get list changes; for other entities listInfo is left as it
        // is.
        switch (entityName) {
            case "cm_":
                NonLoginAPIUtil.modifyCMListInfo(listInfo, entity);
                break;
        }
    }
    public static void modifyResponseAfterSuccess(URIParseResult uriParseResult, APIRequest apiRequest) throws Exception{
        Entity entity = uriParseResult.entity;
        String entityName = entity.getName();
        // Unlike the pre-check, attachments are not mapped to their parent here, so an attachment
        // name matches no case and its response is unchanged.
        Long id = uriParseResult.entityId;
        if(entityName.startsWith("cm_")){
            entityName = "cm_";
        }
        switch (entityName) {
            case "custom_module":
                NonLoginAPIUtil.modifyResponseForNonLoginUsers(apiRequest, entity, id );
                break;
            case "cm_":
                NonLoginAPIUtil.modifyCMInstanceResponse(uriParseResult,apiRequest, entity, id);
                break;
            // Only solution responses are rewritten; topic has no case here, so its responses pass
            // unchanged.
            case "solution":
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.modifySolutionResultForNonLoginUser(id , uriParseResult, apiRequest);
                break;
        }
    }
}
