/*
 * Serves the share-details API for a request whose ID comes from the parent entity. An update
 * changes share settings only on a request that is viewable and neither archived nor trashed, and
 * needs the ShareRequest role; GET_ALL returns share details on a viewable request to technicians
 * only. Both paths read the share JSON back from WorkOrderUtil, pass a non-empty result through
 * ShareAPIUtil output construction, and add it under the entity name. Any exception becomes an
 * operation status rather than propagating, and the finally block renames GET_ALL to GET on every
 * exit.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ShareAPIExecutor extends SDPAPIV2ModuleExecutor{
    private static Logger logger = Logger.getLogger(ShareAPIExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    private static ShareAPIUtil shareUtil = ShareAPIUtil.getInstance();
    private Set mandatoryList  = new HashSet();
    
    public ShareAPIExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    public Object performOperation() throws SDPAPIException, Exception {

        String operationName = apiForm.getOperationName(); //to find the current operation name
        Long woID = apiForm.getParentEntityID(); //to find the workorderID
        JSONObject inputJson = null;
        Long userID = apiForm.getTechnicianID();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // The body is taken only when the first input element is a JSON object; otherwise
        // inputJson stays null.
        if (apiForm.getEntityInputArray().optJSONObject(0) != null){
        	//request body value
            inputJson = apiForm.getEntityInputArray().getJSONObject(0);
        }

        try {
        	
            /**Update is allowed only for requests that are
            		(i)	not archived
            		(ii)	not trashed
            		(iii)	viewable by the technician
            **/
            if( "update".equalsIgnoreCase(operationName) &&
                (!(SolutionAssociationUtil.getInstance().isArchiveRequest(woID)))
                && (SolutionAssociationUtil.getInstance().isRequestViewable(woID))
                &&  (!(SolutionAssociationUtil.getInstance().isTrashRequest(woID)))) {
                // The role check runs only after the archive, view and trash checks pass; the
                // exception it throws is turned into a status by the catch below.
                if( !ServiceDeskUtil.getInstance().isUserContainsRole("ShareRequest")){
                    throw messageUtil.constructSDException("sdp.common.operation.autherror");  //throws exception
                }
                // Passed to updateShareDetails; each entry it holds afterwards is added as a
                // separate warning status under ID 0.
                ArrayList warningList = new ArrayList();
                shareUtil.handleInputValidation(inputJson, woID);
                // Re-reads the first input object from the form after validation, so the update
                // uses whatever the form holds at this point.
                inputJson = apiForm.getEntityInputArray().getJSONObject(0);
                WorkOrderUtil.getInstance().updateShareDetails(woID, inputJson, userID, bnd, warningList);

                JSONObject shareJSON = WorkOrderUtil.getInstance().getShareDetailsJSON(woID);
                // An empty share JSON is returned as is, without output construction.
                if(shareJSON.length()>0){
                    shareUtil.handleOutputConstruction(shareJSON, false);
                }

                apiForm.addOutput(apiForm.getEntity(), shareJSON);
                for (int i=0; i<warningList.size(); i++)
                {
                	apiForm.addOperationStatus("0", messageUtil.constructMSGForm("warning",(String) warningList.get(i)));
                }
                // Success is recorded under the request ID, with the localized share-details label
                // as the message argument.
                apiForm.addOperationStatus(woID.toString(), messageUtil.constructMSGForm("success", "api.updated.success", Arrays.asList( new String[]{bnd.getString("sdp.request.share.details")})));
                return null;
            } else
            {
            	
            	// An update that fails any request check, or an unviewable GET_ALL, falls through
            	// to the invalid-operation error; an update on an archived request ends there, for
            	// example.
            	if("GET_ALL".equalsIgnoreCase(operationName) && ( (SolutionAssociationUtil.getInstance().isRequestViewable(woID)))) {
                	if(!HdServiceDeskUtil.getInstance().isTechnician()) {
                		throw messageUtil.constructSDException("sdp.common.operation.autherror");
                	}
                	
                	
                	JSONObject shareJSON = WorkOrderUtil.getInstance().getShareDetailsJSON(woID);
                    if(shareJSON.length()>0){
                        shareUtil.handleOutputConstruction(shareJSON, false);
                    }
                    apiForm.addOutput(apiForm.getEntity(), shareJSON);
                    apiForm.addOperationStatus(woID.toString(), messageUtil.constructMSGForm("success", "api.fetched.success", Arrays.asList( new String[]{bnd.getString("sdp.request.share.details")})));
                    return null;
                 
            	}
            	
            	
                throw messageUtil.constructSDException("sdp.api.errormessage.invalid.operation");
            }
        }
        //exception handling
        catch (Exception ex){
            // A ServiceDeskException carries its own status form; this branch has no return, so
            // execution continues through the finally block to the final return.
            if (ex instanceof ServiceDeskException) {
                apiForm.addOperationStatus("0", ((ServiceDeskException) ex).getStatusMessageForm());
			} else if (ex.getMessage() != null && ex.getMessage().contains("NO WORKORDER WITH ID")) {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.request.invalidrequestid.error"));
                return null;
			}
			else{
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.operation.error"));
                logger.log(Level.INFO, "Exception in processing share api ---> " + ex.getMessage() );
                ex.printStackTrace();
                return null;
            }
        }
        finally {
        	// Runs on success and on error alike, so the form reports a GET_ALL call as GET from
        	// here on.
        	if("GET_ALL".equalsIgnoreCase(operationName))
        	{
        		apiForm.setOperationName("GET");
        	}
        }

        return null;
    }



    public String[] getDefaultFields() throws Exception {
        // Default fields come from ShareAPIUtil rather than being declared here.
        return ShareAPIUtil.defaultFields;
    }

    @Override
    public String getSingularModuleName() throws Exception {
        return "share";
    }

    //tells whether the input values need validation
    public Boolean isValidationNeeded() throws Exception {
        return false;
    }
}
