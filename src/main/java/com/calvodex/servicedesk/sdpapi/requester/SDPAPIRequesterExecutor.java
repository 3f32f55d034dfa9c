/*
 * Handles the requester API module's one supported operation, GET_ALL with a valid URL token
 * count, by reading filters from the input and returning matching users. Non-technicians have
 * their filters replaced so that only their own user record can come back. Any other operation or
 * token count is rejected through the shared API exception helper.
 */
package com.calvodex.servicedesk.sdpapi.requester;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAPIRequesterExecutor extends SDPAPIModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIRequesterExecutor.class.getName());

    public SDPAPIRequesterExecutor(String operationName, Long technicianID) {
        super(operationName, technicianID);
    }

    public Object performOperation(Object inputData, ArrayList<String> operationTokenList, String format) throws SDPAPIException, Exception {
        Object detailResponse = null;
        try {
            String technicianIDToken = "";
            if (operationTokenList.size() >= 1) {
                technicianIDToken = operationTokenList.get(0);
            }
            if (operationName.equalsIgnoreCase("GET_ALL") && isURLTokenCountValid(operationTokenList, 0)) {
                Properties detailsProp = SDPAPIUtil.getInstance().getElementAsProp(inputData, format);
                // When not a technician, restrict getMatchingUsers to the record of his own userid
                if (!HdServiceDeskUtil.getInstance().isTechnician()) {
                    // Clearing first removes every filter the caller sent, so only the userid and
                    // row limit below apply; the userid is the technician ID given to the
                    // constructor.
                    detailsProp.clear();
                    detailsProp.put("userid", technicianID.toString());
                    detailsProp.put("noofrows","1");
                }
                LinkedHashMap outputDataHash = SDPAPIRequesterUtil.getInstance().getMatchingUsers(detailsProp);
                LOGGER.log(Level.FINE, "The output data hash for the Status is : {0}", outputDataHash.toString());
                detailResponse = super.getDetailsResponse(format, outputDataHash, "Requester");
            } else {
                // Reached by any operation name other than GET_ALL, or by GET_ALL with a URL token
                // count that is not valid for 0.
                SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operation " + this.operationName + " is not supported.");
            }
        } catch (SDPAPIException sdpex) {
            // API exceptions are rethrown as they are, so the generic branch below does not print
            // their stack traces.
            throw sdpex;
        } catch (Exception e) {
            // Any other exception has its stack trace printed and is then rethrown unchanged.
            e.printStackTrace();
            throw e;
        }
        return detailResponse;
    }
}
