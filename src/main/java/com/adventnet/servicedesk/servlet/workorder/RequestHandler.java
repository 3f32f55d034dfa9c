/*
 * Serves the servlet-facing operations on service desk requests: update, delete, add notes, close,
 * fetch details, add and delete work logs, plus building request DataObjects and a list query.
 * Most servlet handlers read the workOrderID parameter, validate it with RequestOperationUtil,
 * usually map it to its parent request with getParentRequest, load the WorkOrder DataObject and
 * check the user's access before calling a WorkOrderUtil, RequestOperationUtil or WorkLogUtil
 * singleton. Each handler gathers a status and a message in a LinkedHashMap and writes that map
 * out once at the end, unless an early return skips the write. The class holds no instance state;
 * closing is split so that the Properties overload can also be called without a servlet request.
 */
package com.adventnet.servicedesk.servlet.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestHandler {

    private static Logger logger = Logger.getLogger(RequestHandler.class.getName());
    /**
     * Used three ways: as the servlet parameter name, as a key in the close Properties, and as a
     * key in the output map.
     */
    public static final String STRING_WORKORDERID=  "workOrderID";
    /**
     * The value under this key is always STRING_SUCCESS or STRING_FAILURE when a handler sets it;
     * some paths write no status at all.
     */
    public static final String STRING_OPERATIONSTATUS=  "OPERATIONSTATUS";
    public static final String STRING_SUCCESS=  "Success";
    public static final String STRING_FAILURE=  "Failure";
    public static final String STRING_MESSAGE=  "MESSAGE";
    /**
     * Only handleAddWorkLog writes this key, and only when addWorkLog returns a non-null id.
     */
    public static final String STRING_REQUEST_CHARGE_ID=  "REQUESTCHARGEID"; 

    /**
     * Builds the request DataObject from the given form.
     *
     * @param wof WorkOrderForm
     * @return the constructed DataObject, or null on failure
     */
    public DataObject handleCreateRequestDO(WorkOrderForm wof) throws ServletException, IOException, Exception {
         try {
            // Any exception is printed and swallowed, so callers get null instead of an exception
            // despite the throws clause and must null-check the result.
            DataObject requestDO  = WorkOrderOperationUtil.getInstance().constructRequestDO(wof, true, null, wof.getRequestServiceId() );
           return requestDO;
           
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
       
    }
    
    /**
     * Passes the form, the servlet request and the given DataObject to addDOForRequest. As in
     * handleCreateRequestDO, a failure is printed and null is returned, so callers must check for
     * null.
     */
    public DataObject handleAddRequestDO(HttpServletRequest request, WorkOrderForm wof, DataObject requestDO) throws ServletException,IOException,Exception
    {
        try {
            DataObject dObj = WorkOrderOperationUtil.getInstance().addDOForRequest(wof,request, requestDO,true,null);
            return dObj;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Updates one request from the servlet parameters. It validates the ID, maps it to the parent
     * request, checks that the request exists and that the user may act on it, fills a
     * WorkOrderForm from the parameters, then calls updateRequest and writes Success or Failure as
     * XML.
     */
    public void handleRequestUpdate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception
    {
        // A LinkedHashMap keeps keys in insertion order, so the XML lists status, message and any
        // warning in the order they were put.
        LinkedHashMap hashOutput = new LinkedHashMap();

        try {

            logger.log(Level.INFO, "Inside handleRequestUpdate method");
            String woId = request.getParameter(RequestHandler.STRING_WORKORDERID);
            // On an invalid ID the method returns here, before the generateXMLOutput call at the
            // end, so this method writes no output of its own.
            if (!RequestOperationUtil.getInstance().isValidWorkOrderID(woId, request, response, hashOutput)) {
                return;
            }
            // From here on every lookup, permission check and update uses the parent request's ID,
            // not the ID the caller sent.
            woId=WorkOrderUtil.getInstance().getParentRequest(woId);

            DataObject woDO = RequestOperationUtil.getInstance().getWorkOrderDOforID(woId);
            // A missing WorkOrder table in the returned DataObject is treated as "not found"; the
            // lookup itself is not expected to be null.
            if (!woDO.containsTable("WorkOrder")) {
                hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                hashOutput.put(RequestHandler.STRING_MESSAGE, "WorkOrder not found for ID: " + woId);
            } else {
                // Long.parseLong throws NumberFormatException on a non-numeric ID; the generic
                // catch below turns that into a Failure message.
                boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(woId)), woDO);
                if (!permissionGranted) {
                    hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                    hashOutput.put(RequestHandler.STRING_MESSAGE, "User does not have enough permission to perform the operation");
                } else {
                    WorkOrderForm wof = new WorkOrderForm();
                    // The servlet parameters are first copied into Properties and only then mapped
                    // onto the form, so form filling does not depend on HttpServletRequest.
                    Properties requestProp = RequestOperationUtil.getInstance().setRequestDetailsinProperty(request);

                    // hashOutput is replaced by the map that setPropertyDetailsToForm returns, so
                    // the status and message added below go into that returned map.
                    hashOutput = RequestOperationUtil.getInstance().setPropertyDetailsToForm(requestProp, wof, false);

                    if (wof == null) {
                        return;
                    }


                    boolean isUpdated = WorkOrderUtil.getInstance().updateRequest(woId, wof, request,false,true);
                    if (isUpdated) {
                        hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_SUCCESS);
                        hashOutput.put(STRING_MESSAGE, "Request Updated successfully with WorkOrderID : " + woId);

                        // The WARNING key is added only after a successful update, and only when
                        // the request attribute TECHORDUECHANGED is the string "true".
                        // Short-circuit && means isTechOnLeaveForWO runs only in that case; the
                        // status stays Success either way.
                        if (("true").equals(request.getAttribute("TECHORDUECHANGED")) && WorkOrderUtil.getInstance().isTechOnLeaveForWO(Long.parseLong(woId))) {
                            hashOutput.put("WARNING", "Technician is unavailable to work on the WorkOrderID : " + woId);
                        }
                    } else {
                        hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                        hashOutput.put(STRING_MESSAGE, "Request cannot be updated");
                    }
                }
            }

        } catch (ServiceDeskException ex) {
            logger.log(Level.SEVERE, "Inside handleRequestUpdate Exception thrown is ", ex);
            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
            // A ServiceDeskException whose result object names MANDATORY_CLOSE_FIELDS gets a
            // message listing those fields; any other ServiceDeskException falls back to its own
            // message.
            if (ex.getResultObj() != null && ex.getResultObj().getAttribute("MANDATORY_CLOSE_FIELDS") != null) {//mandatory field issue
                hashOutput.put(STRING_MESSAGE, "Request cannot be Closed as " + ex.getResultObj().getAttribute("MANDATORY_CLOSE_FIELDS").toString() + " is mandatory.");
                logger.log(Level.FINE, "Inside handleRequestUpdateMandatory close fields is {0} ", ex.getResultObj().getAttribute("MANDATORY_CLOSE_FIELDS"));
            } else {
                hashOutput.put(STRING_MESSAGE, "Request cannot be Updated " + ex.getMessage());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Inside handleRequestUpdate Exception thrown is ", ex);

            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
            hashOutput.put(STRING_MESSAGE, "Request cannot be Updated " + ex.getMessage());
        }

        // This is the single output point for every path except the early return after validation.
        APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
    }

    /**
     * Deletes the requests whose comma separated IDs are given in the workOrderID parameter
     * and writes the result as XML.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void handleRequestDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {

        LinkedHashMap hashOutput = new LinkedHashMap();

        try {
            String requestID = request.getParameter(RequestHandler.STRING_WORKORDERID);
            logger.log(Level.FINE, "Inside handleRequestDelete and requestID is{0}",request.getParameter(RequestHandler.STRING_WORKORDERID));
            // Splits the parameter on commas and skips empty tokens, so "12,,15" gives 12 and 15.
            // Tokens are not trimmed: "12, 15" gives " 15", which then goes to the validator. A
            // missing parameter makes the StringTokenizer constructor throw NullPointerException,
            // which ends up in the catch.
            StringTokenizer strToken=new StringTokenizer(request.getParameter(RequestHandler.STRING_WORKORDERID),",");
            // Maps each ID to a Boolean outcome. As a HashMap it loses input order, and a repeated
            // ID keeps only its last outcome.
            HashMap resultMap=new HashMap();
            boolean isUpdated = false;
            while (strToken.hasMoreTokens()) {
                isUpdated = false;
                String reqID = (String) strToken.nextElement();
                // One invalid token ends the whole batch here with no output from this method.
                // Requests deleted for earlier tokens stay deleted.
                if (!RequestOperationUtil.getInstance().isValidWorkOrderID(reqID, request, response, hashOutput)) {
                    return;
                }
                logger.log(Level.INFO, "Inside handleRequestDelete and reqID is{0}",reqID);
                String woId=WorkOrderUtil.getInstance().getParentRequest(reqID);
                // A child request, whose parent ID differs from its own, stops the batch at once
                // with a Failure reply. Deletions done for earlier tokens are kept.
                if(!woId.equals(reqID)){
                    hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                    hashOutput.put(STRING_MESSAGE, "WorkOrderID: " + reqID + " cannot be Deleted ");
                    APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
                    return;
                }

                DataObject woDO = RequestOperationUtil.getInstance().getWorkOrderDOforID(reqID);
                if (!woDO.containsTable("WorkOrder")) {
                    hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                    hashOutput.put(RequestHandler.STRING_MESSAGE, "WorkOrder not found for ID: " + reqID);
                    // Not-found and permission failures are recorded as false and the loop moves
                    // on. The per-ID message written here is overwritten later by the summary
                    // below, or by a later ID's failure.
                    resultMap.put(reqID, false);
                    continue;
                }
                boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(reqID)), woDO);
                if (!permissionGranted) {
                    hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                    hashOutput.put(RequestHandler.STRING_MESSAGE, "User does not have enough permission to perform the operation");
                    resultMap.put(reqID, false);
                    continue;
                }

                isUpdated = RequestOperationUtil.getInstance().deleteRequest(reqID);
                resultMap.put(reqID, isUpdated);
            }
            // An empty result map, for example a parameter made only of commas, leaves hashOutput
            // empty, so the XML carries no status. With "12,15" where only 15 fails, the reply is
            // Failure naming the ID that getKeyFromValue returns for FALSE.
            if(!resultMap.isEmpty()){
                // containsValue(false) autoboxes to Boolean.FALSE, which equals the Boolean values
                // stored above. So one failed ID turns the whole reply into Failure.
                if(!resultMap.containsValue(false)){
                logger.log(Level.FINE, "Inside handleRequestDelete doesnot contains false");
                hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_SUCCESS);
                hashOutput.put(RequestHandler.STRING_MESSAGE, "Request deleted successfully having WorkOrderID : " + resultMap.keySet());
                }
                else{
                    logger.log(Level.FINE, "Inside handleRequestDelete   contains false");
                    hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                    hashOutput.put(RequestHandler.STRING_MESSAGE, "WorkOrderID: " + RequestOperationUtil.getInstance().getKeyFromValue(resultMap, Boolean.FALSE) + " cannot be Deleted ");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Inside handleRequestDelete Exception thrown is ", ex);
            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
            // The exception text is appended straight after "deleted" with no separator.
            hashOutput.put(STRING_MESSAGE, "Request cannot be deleted" + ex.getMessage());
        }

        APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);

    }

    /**
     * Adds notes to the request given in the workOrderID parameter and writes the result as XML.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void handleRequestNotesAddition(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        LinkedHashMap hashOutput = new LinkedHashMap();
        try {
            Long notesID = null;
            String woId = request.getParameter(RequestHandler.STRING_WORKORDERID);

            if (!RequestOperationUtil.getInstance().isValidWorkOrderID(woId, request, response, hashOutput)) {
                return;
            }
            // Notes are attached to the parent request; the resolved ID is also the one echoed
            // back under workOrderID.
            woId=WorkOrderUtil.getInstance().getParentRequest(woId);
            Long woIDl = Long.valueOf(woId);
            DataObject woDO = RequestOperationUtil.getInstance().getWorkOrderDOforID(woId);
            if (!woDO.containsTable("WorkOrder")) {
                hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                hashOutput.put(RequestHandler.STRING_MESSAGE, "WorkOrder not found for ID: " + woId);
            } else {
                boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(woId)), woDO);
                if (!permissionGranted) {
                    hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                    hashOutput.put(RequestHandler.STRING_MESSAGE, "User does not have enough permission to perform the operation");
                } else {
                    // Only an absent notesText parameter is rejected here; a present but empty
                    // value is passed on to addNotes.
                    if (request.getParameter("notesText") != null) {
                        // addNotes reads the note data from the servlet request itself, and a null
                        // returned ID is treated as failure.
                        notesID = WorkOrderUtil.getInstance().addNotes(Long.valueOf(Long.parseLong(woId)), request);
                        if (notesID != null) {
                            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_SUCCESS);
                            hashOutput.put(RequestHandler.STRING_WORKORDERID, woId);
                            hashOutput.put(RequestHandler.STRING_MESSAGE, "Notes added successfully for WorkOrderID: " + woId);
                        } else {
                            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                            hashOutput.put(RequestHandler.STRING_WORKORDERID, woId);
                            hashOutput.put(RequestHandler.STRING_MESSAGE, "Notes cannot be added for WorkOrderID: " + woId);
                        }
                    } else {
                        hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                        hashOutput.put(RequestHandler.STRING_WORKORDERID, woId);
                        hashOutput.put(RequestHandler.STRING_MESSAGE, "notesText cannot be empty.");
                    }
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Inside handleRequestNotesAddition Exception thrown is ", ex);
            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
            hashOutput.put(STRING_MESSAGE, "Notes cannot be added " + ex.getMessage());
        }

        APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
    }

    /**
     * Reads the close parameters from the servlet request, closes the request and writes the result as XML.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void handleRequestClose(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {

        LinkedHashMap hashOutput = new LinkedHashMap();

        try {
            Properties prop = new Properties();

            String woId = request.getParameter(RequestHandler.STRING_WORKORDERID);
            // An invalid ID returns before any XML is written by this method.
            if (!RequestOperationUtil.getInstance().isValidWorkOrderID(woId, request, response, hashOutput)) {
                return;
            }
            woId=WorkOrderUtil.getInstance().getParentRequest(woId);
            String closeAccept = request.getParameter("closeAccepted");
            // Each missing parameter becomes "" because Properties, being a Hashtable, throws
            // NullPointerException on a null value in put.
            if (closeAccept == null) {
                closeAccept = "";
            }

            String closeComment = request.getParameter("closeComment");
            if (closeComment == null) {
                closeComment = "";
            }

            String closureCode = request.getParameter("closureCode");
            String closureComment = request.getParameter("closureComment");
            if (closureCode == null) {
                closureCode = "";
            }
            if (closureComment == null) {
                closureComment = "";
            }
            String markFCR = request.getParameter("markFCR");
            if (markFCR == null) {
                markFCR = "";
            }
            // These lower-case keys must match the ones the Properties overload reads; a renamed
            // key would arrive there as null.
            prop.put(RequestHandler.STRING_WORKORDERID, woId);
            prop.put("closeaccepted", closeAccept);
            prop.put("closecomment", closeComment);
            prop.put("closurecode", closureCode);
            prop.put("closurecomment", closureComment);
            prop.put("fcr", markFCR);
            // The boolean result is not used; the reply is built only from what the overload put
            // into hashOutput.
            handleRequestClose(prop, hashOutput);


        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Inside handleRequestNotesAddition Exception thrown is ", ex);
            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
            hashOutput.put(STRING_MESSAGE, "Notes cannot be added " + ex.getMessage());
        }

        APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
    }


    /**
     * Closes one request described by Properties and reports through both the return value and
     * hashOutput. It returns true when the close succeeds, or when the status response carries no
     * recognised operation_status. It returns false for the trash check, not found, denied
     * permission, a FAILED response or an exception.
     */
    public boolean handleRequestClose(Properties prop, LinkedHashMap hashOutput) throws Exception {

        try {
            String woId = (String) prop.get(RequestHandler.STRING_WORKORDERID);
            // The ID is mapped to its parent again, so callers may pass a child ID directly.
            woId=WorkOrderUtil.getInstance().getParentRequest(woId);
            // A non-null ID for which checkTrash is false returns false here without writing any
            // status or message, so the servlet overload then writes an empty map.
            if(woId != null && !WorkOrderUtil.getInstance().checkTrash(Long.valueOf(woId)))
            {
                return false;
            }

            DataObject woDO = RequestOperationUtil.getInstance().getWorkOrderDOforID(woId);
            if (!woDO.containsTable("WorkOrder")) {
                hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                hashOutput.put(RequestHandler.STRING_MESSAGE, "WorkOrder not found for ID: " + woId);
            } else {
                boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(woId)), woDO);
                if (!permissionGranted) {
                    hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                    hashOutput.put(RequestHandler.STRING_MESSAGE, "User does not have enough permission to perform the operation");
                } else {
                    Long loggedUserID = HdServiceDeskUtil.getInstance().getUserId();
                    String closeAccept = (String) prop.get("closeaccepted");
                    String closeComment = (String) prop.get("closecomment");

                    String closureCode = (String) prop.get("closurecode");
                    String closureComment = (String) prop.get("closurecomment");

                    String markFCR = (String) prop.get("fcr");

                    // Normalises acceptance: null, "" or any casing of "no" becomes NO, and
                    // anything else, such as "yes", "true" or "1", becomes YES.
                    if (closeAccept == null || (closeAccept != null && closeAccept.equals("")) || (closeAccept != null && closeAccept.equalsIgnoreCase("NO"))) {
                        closeAccept = "NO";
                    } else {
                        closeAccept = "YES";
                    }
                    if (closeComment == null) {
                        closeComment = "";
                    }
                    // The string "null" marks "no closure code" for the checks below, which keeps
                    // a null and a failed lookup on the same path.
                    if(closureCode == null){
                        closureCode = "null";
                    }
                    // Treats the given value as a closure code name and swaps it for its
                    // CLOSURECODEID from RequestClosureCode. An unmatched name turns back into
                    // "null", so no code is set. The "" passed by the servlet overload is also
                    // looked up.
                    if (closureCode != null && !"null".equals(closureCode)) {
                        Object ccode = APIUtil.getInstance().getIdForKey("RequestClosureCode", "NAME", closureCode, "CLOSURECODEID");
                        if (ccode != null) {
                            closureCode = ccode.toString();
                        } else {
                            closureCode = "null";
                        }
                    }

                    if (closureComment == null) {
                        closureComment = "";
                    }

                    // A fresh request bean carries only the closing fields, which
                    // updateStatusForRequest applies together with the Closed status.
                    WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    if (closureCode != null && !"null".equals(closureCode)) {
                        // closureCode now holds the looked-up numeric ID as a string, so parsing
                        // it into a Long is expected to succeed.
                        woBean.setClosureCode(new Long(closureCode));
                    }
                    woBean.setClosureComments(closureComment);
                    woBean.setRequesterAckComments(closeComment);
                    woBean.setRequester_Ack_Resolution("YES".equalsIgnoreCase(closeAccept));
                    // From the servlet overload markFCR is never null, so "" sets FCR to false and
                    // only "true" in any case sets it true. Only a direct caller that leaves out
                    // "fcr" keeps the bean's FCR untouched.
                    if (markFCR != null) {
                        woBean.setIsFCR("true".equalsIgnoreCase(markFCR));
                    }
                    // Moves the request to the status whose ID getStatusID returns for "Closed",
                    // acting as the logged-in user, with the closing fields from woBean.
                    JSONObject closeAPICall = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(new Long(woId), loggedUserID, HdServiceDeskUtil.getInstance().getStatusID("Closed"), woBean, false, null);

                    // operation_status is compared without regard to case against the enum names
                    // SUCCESS and FAILED.
                    if (closeAPICall.has("operation_status") && closeAPICall.getString("operation_status").equalsIgnoreCase(MessageType.SUCCESS.name())) {
                        hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_SUCCESS);
                        hashOutput.put(RequestHandler.STRING_WORKORDERID, woId);
                        hashOutput.put(RequestHandler.STRING_MESSAGE, "Workorder closed successfully for WorkOrderID : " + woId);
                        return true;
                    } else if (closeAPICall.has("operation_status") && closeAPICall.getString("operation_status").equalsIgnoreCase(MessageType.FAILED.name())) {
                        hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                        hashOutput.put(RequestHandler.STRING_WORKORDERID, woId);
                        JSONArray fields_arr = closeAPICall.optJSONArray("fields");

                        // Mandatory fields reported by the API are joined through
                        // ArrayList.toString. For request 42 with one field "Resolution", the
                        // message reads "Workorder : 42 cannot be closed because [Resolution]
                        // fields are Mandatory".
                        if (fields_arr != null && fields_arr.length() > 0) {
                            ArrayList notFilled = new ArrayList();
                            for (int i = 0; i < fields_arr.length(); i++) {
                                notFilled.add(fields_arr.getString(i));
                            }
                            hashOutput.put(RequestHandler.STRING_MESSAGE, "Workorder : " + woId + " cannot be closed because " + notFilled + " fields are Mandatory");
                        } else if (closeAPICall.has("message")) {
                            hashOutput.put(RequestHandler.STRING_MESSAGE, closeAPICall.getString("message"));
                        } else {
                            hashOutput.put(RequestHandler.STRING_MESSAGE, "Workorder cannot be closed for WorkOrderID: " + woId);
                        }

                    } else {
                        // A response with a missing or unrecognised operation_status returns true
                        // without adding any status or message to hashOutput.
                        return true;
                    }
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Inside handleRequestNotesAddition Exception thrown is ", ex);
            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
            hashOutput.put(STRING_MESSAGE, "Request cannot be closed " + ex.getMessage());
        }
        // Reached for not found, denied permission, a FAILED response and caught exceptions; each
        // of these has already written a Failure status.
        return false;
    }

    /**
     * Fetches the details of the request given in the workOrderID parameter and writes them out.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void handleGetRequestDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        LinkedHashMap hashOutput = new LinkedHashMap();
        try {
            String woId = request.getParameter(RequestHandler.STRING_WORKORDERID);
            if (!RequestOperationUtil.getInstance().isValidWorkOrderID(woId, request, response, hashOutput)) {
                return;
            }
            // Unlike the other handlers, the ID is not mapped to its parent, so details are
            // fetched for the ID exactly as sent.
            DataObject woDO = RequestOperationUtil.getInstance().getWorkOrderDOforID(woId);
            // Permission is checked only when the WorkOrder table is present. A missing table
            // skips the check and still goes on to the personality lookup.
            if (woDO.containsTable("WorkOrder") && !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(woId)), woDO)) {
                hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                hashOutput.put(RequestHandler.STRING_MESSAGE, "User does not have enough permission to perform the operation");
            } else {
                // getWOPersonality returns null when checkTrash is false, and generateGetDetails
                // then receives that null.
                DataObject personalityDO = getWOPersonality(woId);
                RequestOperationUtil.getInstance().generateGetDetails(personalityDO, hashOutput, woId);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Inside handleGetRequestDetails Exception thrown is ", ex);
            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
            hashOutput.put(STRING_MESSAGE, "Exception while retreving request details"+ex.getLocalizedMessage());
        }


        // Details go out through generateXMLOutputForView, not the generateXMLOutput used by the
        // other handlers.
        RequestOperationUtil.getInstance().generateXMLOutputForView(request, response, hashOutput);
    }


    /**
     * Returns null when checkTrash is false for a non-null ID. Otherwise it loads the personality
     * for the ID as passed, not its parent. A null ID reaches new Long(null), which throws
     * NumberFormatException.
     */
    public DataObject getWOPersonality(String woID) throws Exception{
        if(woID != null && !WorkOrderUtil.getInstance().checkTrash(Long.valueOf(woID)))
        {
            return (DataObject) null;
        }
        String woId=WorkOrderUtil.getInstance().getParentRequest(woID);
        DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
        logger.log(Level.FINE, "Inside handleGetRequestDetails and DO is {0} ", personalityDO);
        return  personalityDO;
    }


    /**
     * Adds a work log to the request given in the workOrderID parameter and writes the result as XML.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void handleAddWorkLog(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        LinkedHashMap hashOutput = new LinkedHashMap();
        try {
             String requestID = request.getParameter(RequestHandler.STRING_WORKORDERID);
             if (!RequestOperationUtil.getInstance().isValidWorkOrderID(requestID, request, response, hashOutput)) {
                return;
            }
            HashMap resultMap=new HashMap();
            Properties requestProp = RequestOperationUtil.getInstance().setRequestDetailsinProperty(request);
            // The properties keep the ID as sent, while the existence and permission checks below
            // use the parent ID.
            requestProp.setProperty(RequestHandler.STRING_WORKORDERID,requestID);
            String reqID = WorkOrderUtil.getInstance().getParentRequest(requestID);
            logger.log(Level.FINE, "Inside handleAddWorkLog and reqID is{0}",reqID);

            DataObject woDO = RequestOperationUtil.getInstance().getWorkOrderDOforID(reqID);
            if (!woDO.containsTable("WorkOrder")) {
                hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                hashOutput.put(RequestHandler.STRING_MESSAGE, "WorkOrder not found for ID: " + reqID);
            } else {
                boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(reqID)), woDO);
                if (!permissionGranted) {
                    hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
                    hashOutput.put(RequestHandler.STRING_MESSAGE, "User does not have enough permission to perform the operation");
                } else {
                    WorkLogForm chargesForm = new WorkLogForm();
                    // setWorkLogProperty builds the form from the properties and may add its own
                    // entries to hashOutput.
                    chargesForm =RequestOperationUtil.getInstance().setWorkLogProperty(requestProp, chargesForm, hashOutput);
                    logger.log(Level.INFO, "Inside handleAddWorkLog and chargesForm.getTechnicianid is{0}",chargesForm.getTechnicianid());
                    // The condition reduces to "technician ID is null or not -1". A technician ID
                    // of -1 skips the add, and this method then writes no status of its own; only
                    // entries from setWorkLogProperty reach the XML.
                    if(chargesForm.getTechnicianid() == null || (chargesForm.getTechnicianid() != null && chargesForm.getTechnicianid() != -1L)){
                    // Success is written whenever addWorkLog returns without throwing; a null
                    // charge ID only leaves out REQUESTCHARGEID.
                    Long requestChargeID = WorkLogUtil.getInstance().addWorkLog(chargesForm);
                            hashOutput.put(STRING_OPERATIONSTATUS,STRING_SUCCESS);
                            if(requestChargeID != null){
                                hashOutput.put(RequestHandler.STRING_REQUEST_CHARGE_ID,String.valueOf(requestChargeID));
                            }
                        hashOutput.put(RequestHandler.STRING_MESSAGE, "WorkLog added successfully for the WorkOrderID: " + requestID);
                    }
                  
                }
            }

        } catch (Exception ex) {
            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
            hashOutput.put(RequestHandler.STRING_MESSAGE, "WorkLog cannot be added due to " +ex.getMessage());
            ex.printStackTrace();
        }

        APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
    }

    /**
     * Deletes the work log given in the requestChargeID parameter and writes the result as XML.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void handleDeleteWorkLog(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        LinkedHashMap hashOutput = new LinkedHashMap();
        try {
            String requestChargeID = request.getParameter("requestChargeID");
            // A missing requestChargeID parameter makes new Long throw NumberFormatException,
            // which the catch reports as a Failure.
            WorkLogForm form = WorkLogUtil.getInstance().viewWorkLog(new Long(requestChargeID));
            // Permission to delete is checked against the loaded work log and the wrapped servlet
            // request before any other check.
            if(WorkLogUtil.getInstance().checkWorkLogPermissions(form, "Delete",new SDRequestWrapper(request))){
                // The trash check applies only to work logs whose associated entity is "request";
                // logs tied to other entities skip straight to deletion.
                if("request".equals(form.getAssociatedEntity()) && !WorkOrderUtil.getInstance().checkTrash(form.getAssociatedEntityID())){
                    hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS,RequestHandler.STRING_FAILURE);
                    hashOutput.put(RequestHandler.STRING_MESSAGE,"Invalid requestid");
                }
                else{
                    WorkLogUtil.getInstance().deleteWorkLog(new Long(requestChargeID),form);
                    hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_SUCCESS);
                    hashOutput.put(RequestHandler.STRING_MESSAGE, "WorkLog with id " + requestChargeID + " is deleted succesfully");
                }
            }
          else{
                hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS,RequestHandler.STRING_FAILURE);
                hashOutput.put(RequestHandler.STRING_MESSAGE,"User doesnot have enough permission to delete worklog");
            }
           

        } catch (Exception ex) {
            ex.printStackTrace();
            hashOutput.put(RequestHandler.STRING_OPERATIONSTATUS, RequestHandler.STRING_FAILURE);
            hashOutput.put(RequestHandler.STRING_MESSAGE, "WorkLog cannot be deleted due to " +ex.getMessage() );
        }
        APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);

    }

    /**
     * Builds and runs the list query behind a request listing, with optional paging and filter,
     * and returns the raw DataObject.
     */
    public DataObject getAllWOPersonality(Properties detailsProp, boolean serviceReqNotReq) throws Exception {
        String filterby = "All_Requests";
        Range range = null;
        // Null or empty properties keep the All_Requests filter with no range; otherwise "from",
        // "limit" and "filterby" are all read.
        if (detailsProp != null && detailsProp.size() > 0) {
            String from = (String) detailsProp.get("from");
            String limit = (String) detailsProp.get("limit");
            // "from" is a zero-based offset turned into a one-based start row, so from "0" and
            // limit "25" give Range(1, 25). A missing or non-numeric "from" or "limit" throws
            // NumberFormatException to the caller.
            range = new Range(Integer.parseInt(from) + 1, Integer.parseInt(limit));
            filterby = (String) detailsProp.get("filterby");
        }
           SelectQuery sql = WorkOrderUtil.getInstance().getSelectQuery(filterby, HdServiceDeskUtil.getInstance().getUserId(), new HashMap());
        if (range != null) {
            sql.setRange(range);
        }
        // This step calls getCriteria().and directly, so it relies on getSelectQuery returning a
        // query that already has criteria.
        if (serviceReqNotReq) {
            Criteria crit = new Criteria(Column.getColumn("wo", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, QueryConstants.EQUAL);
            Criteria overallCrit = sql.getCriteria().and(crit);
            sql.setCriteria(overallCrit);
        }
         // The ISPARENT = true condition is always added, with or without existing criteria, so
         // only parent requests are listed.
         Criteria existingCriteria = sql.getCriteria();
         Criteria trashCriteria =  new  Criteria(Column.getColumn("wo","ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);
         if(existingCriteria != null)
             sql.setCriteria(existingCriteria.and(trashCriteria));
         else
             sql.setCriteria(trashCriteria);

        // These columns use the wo and wos table aliases, so they rely on getSelectQuery building
        // its query with those aliases.
        sql.addSelectColumn(new Column("wo", "REQUESTERID"));
        sql.addSelectColumn(new Column("wo", "CREATEDBYID"));
        sql.addSelectColumn(new Column("wo", "DUEBYTIME"));
        sql.addSelectColumn(new Column("wo", "SITEID"));
        sql.addSelectColumn(new Column("wos", "WORKORDERID"));
        sql.addSelectColumn(new Column("wos", "PRIORITYID"));
        sql.addSelectColumn(new Column("wos", "STATUSID"));

        // Runs the finished query; filter, paging and both added conditions take effect only here.
        DataObject personalityDO = DataAccessUtil.getInstance().get(sql);
         logger.log(Level.FINE, "Inside handleGetRequestDetails and DO is {0} ", personalityDO);
        return personalityDO;
    }
}
