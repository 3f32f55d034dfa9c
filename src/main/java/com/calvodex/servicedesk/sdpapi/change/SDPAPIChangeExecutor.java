/*
 * Runs the first-version API operations on the change module for one request. The operation name
 * and technician ID given at construction select the work: the request may view one or all
 * changes, add, update, delete or copy a change, or attach files to it. Each branch checks a role
 * and hands the work to SDPAPIChangeUtil, which returns a map. That map gets status and message
 * keys where needed and is formatted through the superclass's getDetailsResponse. The technician
 * check and the thread-local reset run before any branch, in that order.
 */
package com.calvodex.servicedesk.sdpapi.change;

import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.xml.sax.SAXParseException;

/**
 * SDPAPIChangeExecutor executor for operatrons invoked for change module.
 * 
 *
 */
public class SDPAPIChangeExecutor extends SDPAPIModuleExecutor {
    /**
     * Get the logger object which will be used for logging messages for the 
     * appropriate component
     */
    private static final Logger LOGGER = Logger.getLogger(SDPAPIChangeExecutor.class.getName());
    /**
     *constructor which accepts the operation on request basis.
     * @param operationName
     * @param technicianID
     */
    public SDPAPIChangeExecutor(String operationName, Long technicianID) {
        // Stores the operation name and technician ID in the superclass; performOperation reads
        // both as inherited fields, and technicianID is passed on for attachments.
        super(operationName, technicianID);
    }
    
    /**
     * Dispatches on operationName, ignoring case, together with the number of URL tokens. A known
     * name with the wrong token count is treated as unsupported. The first token, when present, is
     * the change ID. Returns the formatted response; exceptions caught below are printed where
     * noted and rethrown to the caller.
     */
    @Override
    public Object performOperation(Object inputData, ArrayList<String> urlTokenList,
            String format) throws SDPAPIException, Exception {
        // Stays null until a branch assigns the formatted response.
        Object detailResponse = null;
        try {
            // Runs before the tokens are read, so a caller who is not a technician is refused
            // whatever operation or URL they send.
            if (!HdServiceDeskUtil.getInstance().isTechnician()) {
                LOGGER.log(Level.SEVERE, "User does not have permission for the change module.");
                throw new SDPAPIException("User does not have permission for the change module.");
            }
            // Stays empty when there are no tokens, as for GET_ALL and add, which never use it.
            String changeID = "";

            if (urlTokenList.size() >= 1) {
                changeID = urlTokenList.get(0);
            }
            // Called once per request, after the technician check and before dispatch, so every
            // branch below starts after the reset.
            ChangeManagementUtil.getInstance().resetThreadLocal();
            if (operationName.equalsIgnoreCase("GET") && isURLTokenCountValid(urlTokenList, 1)) {
                // Each branch checks its own role before touching data: ViewChanges for both
                // reads, CreateChanges for add and copy, ModifyChanges for update and attachments,
                // DeleteChanges for delete.
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges")) {
                    SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
                            "Technician does not have permission to view Changes");
                }
                LinkedHashMap outputDataHash = SDPAPIChangeUtil.getInstance().getChangeMap(changeID);
                LOGGER.log(Level.FINE, "The output data hash for the Change is : {0}", outputDataHash.toString());
                // An empty map for a single change is reported as Failed, while GET_ALL reports an
                // empty result as Success.
                if (outputDataHash != null && outputDataHash.size() > 0) {
                    outputDataHash.put("OPERATIONSTATUS", "Success");
                    outputDataHash.put("MESSAGE", "Change details fetched successfully");
                } else {
                    outputDataHash.put("OPERATIONSTATUS", "Failed");
                    outputDataHash.put("MESSAGE", "No Change details fetched");
                }
                detailResponse = super.getDetailsResponse(format, outputDataHash, "Change");

            } else if (operationName.equalsIgnoreCase("GET_ALL") && isURLTokenCountValid(
                    urlTokenList, 0)) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges")) {
                    SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
                            "Technician does not have permission to view Changes");
                }
                // Passes null where GET passes the change ID from the URL.
                LinkedHashMap outputDataHash = SDPAPIChangeUtil.getInstance().getChangeMap(null);
                LOGGER.log(Level.FINE, "The output data hash for the Change is : {0}", outputDataHash.toString());
                if (outputDataHash != null && outputDataHash.size() > 0) {
                    outputDataHash.put("OPERATIONSTATUS", "Success");
                    outputDataHash.put("MESSAGE", "Change details fetched successfully");
                } else {
                    // No changes at all is still a successful listing, only with a different
                    // message.
                    outputDataHash.put("OPERATIONSTATUS", "Success");
                    outputDataHash.put("MESSAGE", "No Changes present");
                }
                detailResponse = super.getDetailsResponse(format, outputDataHash, "Change");

            } else if (operationName.equalsIgnoreCase("add") && isURLTokenCountValid(
                    urlTokenList, 0)) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges")) {
                    SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
                            "Technician does not have permission to add change");
                }
                // Add and update need a body; delete and copy need only the ID from the URL.
                if (inputData == null) {
                    SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
                            "No input data for adding change");
                }
                // Turns the request body into Properties according to the response format, so XML
                // and JSON bodies reach addChange in the same form.
                Properties changeProp = SDPAPIUtil.getInstance().getElementAsProp(inputData, format);
                LinkedHashMap outputDataHash = SDPAPIChangeUtil.getInstance().addChange(changeProp);
                LOGGER.log(Level.FINE, "The output data hash for the Change is : {0}", outputDataHash.toString());
                detailResponse = super.getDetailsResponse(format, outputDataHash, "Change");

            } else if (operationName.equalsIgnoreCase("update") && isURLTokenCountValid(
                    urlTokenList, 1)) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges")) {
                    SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
                            "Technician does not have permission to update the change");
                }
                if (inputData == null) {
                    SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
                            "No input data for updating change");
                }
                Properties changeProp = SDPAPIUtil.getInstance().getElementAsProp(inputData, format);

                // The ID comes from the URL and the new values from the body; both are passed
                // through unchanged.
                LinkedHashMap outputDataHash = SDPAPIChangeUtil.getInstance().updateChange(changeProp, changeID);
                LOGGER.log(Level.FINE, "The output data hash for the Change is : {0}", outputDataHash.toString());
                detailResponse = super.getDetailsResponse(format, outputDataHash, "Change");

            } else if (operationName.equalsIgnoreCase("delete") && isURLTokenCountValid(
                    urlTokenList, 1)) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteChanges")) {
                    SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
                            "Technician does not have permission to delete the change");
                }
                // The result map from deleteChange is formatted as it is, with no status keys
                // added here.
                LinkedHashMap outputDataHash = SDPAPIChangeUtil.getInstance().deleteChange(changeID);
                LOGGER.log(Level.FINE, "The output data hash for the Change is : {0}", outputDataHash.toString());
                detailResponse = super.getDetailsResponse(format, outputDataHash, "Change");
            } // add attachment operation in the change module
            else if (operationName.equalsIgnoreCase("ADD_ATTACHMENT") && isURLTokenCountValid(urlTokenList, 2)) {
              

                // Attaching counts as modifying the change, so it needs ModifyChanges rather than
                // CreateChanges.
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges")) {
                    SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
                            "Technician does not have permissions to add attachments for change - " + changeID);
                }

                boolean isAttached = false;
                // Built here because addAttachment returns only a boolean, not a result map.
                LinkedHashMap<String, String> attachmentHash = new LinkedHashMap<String, String>();

                // A non-numeric change ID makes parseLong throw NumberFormatException. That
                // exception falls to the generic catch below, which passes it on to the caller.
                isAttached = SDPAPIChangeUtil.getInstance().addAttachment((List) inputData,
                        Long.parseLong(changeID), technicianID);
                LOGGER.log(Level.FINE, "Attachment in Change",
                        isAttached);
                // For example, a true result for change ID 42 gives Success with the message
                // ending in ID : 42.
                if (isAttached) {
                    attachmentHash.put("OPERATIONSTATUS", "Success");
                    attachmentHash.put("MESSAGE", "Attachment added successfully for change with ID : " + changeID);
                } else {
                    attachmentHash.put("OPERATIONSTATUS", "Failed");
                    attachmentHash.put("MESSAGE", "Unable to add attachment for change with ID : " + changeID);
                }

                detailResponse = super.getDetailsResponse(format, attachmentHash, "Change");
            } else if (operationName.equalsIgnoreCase("copy") && isURLTokenCountValid(
                    urlTokenList, 1)) {
                // Copying makes a new change, so it needs the same CreateChanges role as add.
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges")) {
                    SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
                            "Technician does not have permission to copy the change");
                }
                LinkedHashMap outputDataHash = SDPAPIChangeUtil.getInstance().copyChange(changeID);
                LOGGER.log(Level.FINE, "The output data hash for the Change is : {0}", outputDataHash.toString());
                detailResponse = super.getDetailsResponse(format, outputDataHash, "Change");

            } else {
                // Reached both for unknown names and for known names whose token count does not
                // match, such as GET with no ID.
                SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
                        "Operation " + operationName + " is not supported.");
            }
        } catch (SDPAPIException sdpex) {
            // API exceptions go back to the caller without a stack trace on standard error.
            throw sdpex;
        } catch (SAXParseException e) {
            // XML and JSON parse failures are printed before being rethrown; these catches must
            // stay above the generic Exception catch, since Java rejects a subclass catch placed
            // after its superclass.
            e.printStackTrace();
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            // Any other exception is printed and then passed on to the caller.
            e.printStackTrace();
            throw e;
        }
        return detailResponse;
    }
}
