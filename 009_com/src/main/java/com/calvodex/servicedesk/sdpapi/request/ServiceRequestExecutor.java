/*
 * Serves API requests for a service request module by sending each input entry to
 * invokeServerLogic. Only a GET carrying an entity ID yields data; add, GET_ALL, delete and update
 * each record a not-supported error. For a GET, the ID must parse to a positive Long and the user
 * must hold ViewRequests. Without input data the archived request's purchase associations are
 * queried directly; with input data a list-view query runs through APIUtil, with its include list
 * trimmed to the user's ViewPR and ViewPurchaseOrder roles. Output and statuses go onto the shared
 * apiForm, and each status is read from the sdRequest's StatusMessage attribute after a message
 * form is appended.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceRequestExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(ServiceRequestExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public ServiceRequestExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * Returns null on every normal exit, since results and statuses travel through apiForm rather
     * than the return value.
     */
    public Object performOperation() throws SDPAPIException, Exception {
        JSONArray inputData = apiForm.getEntityInputArray();

        if(inputData.length() == 0)
        {
            // An empty input array still triggers one call, built from entity input map 0, so a
            // GET sent with no body is still processed.
            invokeServerLogic(apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm));
        }
        else
        {
            // Each input element gets its own request wrapper and its own pass through
            // invokeServerLogic, so one call can add several statuses and outputs.
            for (int j = 0; j<inputData.length(); j++) {
               invokeServerLogic(apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(j), apiForm));
            }
        }
        return null;
    }

    /**
     * Runs one input entry against the form's operation name. A GET without an entity ID, or any
     * operation name not listed in the final branch, adds neither output nor status.
     */
    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception
    {
        if ("GET".equals(apiForm.getOperationName())) {
            if(apiForm.getEntityID() != null) {
                // Holds null when the ID is not numeric or not positive; null skips the lookup
                // below and ends in the no-data branch.
                Long primarykeyColumnValue = getPrimaryKeyColumnValue(apiForm.getEntityID());

                String subEntityName = null;

                // For a sophisticated operation the sub-entity name is set to the entity itself,
                // and it must appear in that module's tableDetails; otherwise an error status is
                // recorded and the method returns before any permission check.
                if(apiForm.getSophisticatedOperation()!= null)
                {
                    subEntityName = apiForm.getEntity();

                    if(AQBManager.getInstance().getModuleDetails(apiForm.getEntity()).tableDetails.get(subEntityName) == null)
                    {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error","sdp.purchase.request.api.subentity.not.found"));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        return;
                    }
                }

                try
                {
                    // Checked before any lookup; the exception thrown here is caught below and
                    // recorded as an authorization failure status instead of escaping.
                    if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")){
                        throw new UnauthorizedAccessException((new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId())).getString("sdp.purchase.po.nopermission"));
                    }
                    if(primarykeyColumnValue != null)
                    {
                        JSONObject jsonData = null;
                        Boolean isDataFound = true;
                        // No API input data means the direct association query is used instead of
                        // the list view.
                        if(apiForm.getAPIInputData().length()==0)
                        {
                            jsonData =  getassociatedPurchaseDetails(primarykeyColumnValue);
                            // Null comes back when the user holds neither purchase role or the
                            // query throws, and is reported as no data.
                            if(jsonData == null)
                            {
                                isDataFound = false;
                            }
                            else
                            {
                                // Adds a permissions array so the client can tell which sections
                                // it may show; a user holding only ViewPR gets ["viewPR"].
                                JSONArray permissions = new JSONArray();
                                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR"))
                                {
                                    permissions.put("viewPR");
                                }
                                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder"))
                                {
                                    permissions.put("viewPO");
                                }
                                jsonData.put("permissions", permissions);
                            }
                        }
                        else
                        {
                            JSONObject jsonFilter = apiForm.getAPIInputData();
                            // Input that carries none of list_info, include or fields_required is
                            // treated as finding nothing, so the no-data error is reported.
                            if(!jsonFilter.has("list_info") && !jsonFilter.has("include") && !jsonFilter.has("fields_required") ){
                                isDataFound = false;
                            }
                            else
                            {
                                if(!jsonFilter.has("list_info"))
                                {
                                    // Makes sure list_info is present before the filter is handed
                                    // to getListViewData.
                                    jsonFilter.put("list_info", new JSONObject());
                                }
                                // List-view queries on a sub-entity are refused before any query
                                // runs.
                                if(subEntityName != null)
                                {
                                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error","sdp.api.errormessage.operation.notsupported"));
                                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                                    return;
                                }
                                JSONArray updatelistViewInclude = new JSONArray();
                                // Set when any recognised include name appears; only then is
                                // include replaced by the trimmed array. If include holds only
                                // unrecognised names, the original list is passed through
                                // unchanged.
                                boolean isDataForassociationList = false;

                                if(jsonFilter.has("include"))
                                {
                                    JSONArray  listViewIncludes = jsonFilter.getJSONArray("include");
                                    for (int i = 0; i < listViewIncludes.length(); i++)
                                    {
                                        // Each recognised name marks the list for replacement, but
                                        // purchase_requests and purchase_orders are kept only when
                                        // the user holds the matching role. For example,
                                        // ["purchase_orders","foo"] from a user without
                                        // ViewPurchaseOrder becomes an empty array.
                                        if("permissions".equals(listViewIncludes.get(i)))
                                        {
                                            isDataForassociationList = true;
                                            updatelistViewInclude.put("permissions");
                                        }
                                        else if("purchase_requests".equals(listViewIncludes.get(i)))
                                        {
                                            isDataForassociationList = true;
                                            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) {
                                                updatelistViewInclude.put("purchase_requests");
                                            }
                                        }
                                        else if("purchase_orders".equals(listViewIncludes.get(i)))
                                        {
                                            isDataForassociationList = true;
                                            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
                                                updatelistViewInclude.put("purchase_orders");
                                            }
                                        }
                                    }
                                }
                                if(isDataForassociationList){
                                    jsonFilter.put("include", updatelistViewInclude);
                                }
                                jsonData =  new APIUtil().getListViewData(jsonFilter, apiForm.getEntity(), subEntityName, primarykeyColumnValue);
                                
                                // The list view returns an array under the entity key. Only its
                                // first element is kept and replaces the array, so a single object
                                // is returned; an empty array counts as not found.
                                JSONArray returnedDatas = (JSONArray)jsonData.get(apiForm.getEntity());
                                
                                if(returnedDatas.length()>0)
                                {
                                	jsonData.put(apiForm.getEntity(), returnedDatas.get(0));
                                }
                                else
                                {
                                	isDataFound=false;
                                }
                                
                            }
                        }

                        if(isDataFound)
                        {
                            // Validation is turned off for the output before the fetched data is
                            // added with a success status.
                            apiForm.noValidation();
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success","sdp.admin.api.operation.fetched"));
                            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                            apiForm.addOutput(jsonData);
                        }
                        else
                        {
                            // Clearing the key sends a not-found result into the shared no-data
                            // block below, the same path an invalid ID takes.
                            primarykeyColumnValue = null;
                        }
                    }

                    // Reached for an invalid ID and for a valid one whose lookup found nothing.
                    if (primarykeyColumnValue == null) {
                        // A sub-entity name that differs from the entity produces a success status
                        // with an empty object under that name; every other case records the
                        // no-data error.
                        if(!apiForm.getEntity().equals(subEntityName) && subEntityName != null)
                        {
                            apiForm.noValidation();
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success","sdp.admin.api.operation.fetched"));
                            JSONObject jsonData =  new JSONObject();
                            jsonData.put(subEntityName ,new JSONObject());
                            apiForm.addOutput(jsonData);
                        }
                        else
                        {
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error","sdp.api.errormessage.no.data.dound"));
                        }
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                }
                catch (ValidationException ve)
                {
                    // The validation message is used both as the message key and as its only
                    // argument.
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", ve.getMessage()+"", new Object[]{ve.getMessage()}));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                }
                catch(UnauthorizedAccessException unAuth)
                {
                    // The authorization failure form carries the exception's localized
                    // no-permission text as its argument.
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.AUTHORIZATION_FAILURE+"", new Object[]{unAuth.getMessage()}));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                }
            }
        } else if ("add".equals(apiForm.getOperationName()) || "GET_ALL".equals(apiForm.getOperationName())  || "delete".equals(apiForm.getOperationName()) || "update".equals(apiForm.getOperationName())) {
            // These operations are answered with an error status per input entry instead of being
            // executed.
            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error","sdp.api.errormessage.operation.notsupported"));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        }
    }

    /**
     * Parses the ID through its string form: "42" gives 42, while "0", "-5" and "abc" all give
     * null because a non-positive value and any parse exception are both mapped to null.
     */
    private Long getPrimaryKeyColumnValue(Object requestedId) throws Exception {

        try {
            Long keyColumnValue = Long.valueOf(requestedId.toString());
            if (keyColumnValue <= 0) {
                return null;
            }
            return keyColumnValue;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Builds and runs a query on archived_requests for the purchase requests and orders linked to
     * the given work order. The selected fields and site filtering depend on the user's roles.
     * Returns null when the user holds neither purchase role or the query throws.
     */
    private JSONObject getassociatedPurchaseDetails(Long archivedRequestId) throws  Exception
    {
        try
        {
            Compare siteCriteriaForSR = null;
            QueryGenerator queryObj = new QueryGenerator("archived_requests");
             // Both roles select purchase request fields, direct purchase order fields and
             // request-linked order fields; ViewPR alone drops the direct order fields;
             // ViewPurchaseOrder alone keeps only the direct order fields.
             if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
            queryObj.addFields(new String[]{"pr_requestId", "pr_createdDate", "prStatusName", "pr_requestitems_name", "pr_requestitems_quantity","po_id","po_customid",
                    "po_createdDate","po_ordereddate","po_receiveddate","po_statusName","po_requesteditems_quantity","po_item_name","pr_po_id","pr_po_customid","pr_po_createdDate","pr_po_ordereddate","pr_po_receiveddate","pr_po_statusName","pr_po_requesteditems_quantity","pr_po_item_name"});
             }
             else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) {
                     queryObj.addFields(new String[]{"pr_requestId", "pr_createdDate", "prStatusName", "pr_requestitems_name", "pr_requestitems_quantity","pr_po_id","pr_po_customid","pr_po_createdDate","pr_po_ordereddate","pr_po_receiveddate","pr_po_statusName","pr_po_requesteditems_quantity","pr_po_item_name"});
             }
             else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
                 	queryObj.addFields(new String[] { "po_id","po_customid","po_createdDate","po_ordereddate","po_receiveddate","po_statusName","po_requesteditems_quantity","po_item_name"});
             }
             else {
                     return null;
             }
            
            
            
           // Base criterion on pr_arc_req_workOrderId with the given ID; site criteria are ANDed
           // onto it below.
           Compare criteria = new Compare("pr_arc_req_workOrderId", archivedRequestId, 0);
            // Site restrictions are built only for users who can view purchase requests; a
            // ViewPurchaseOrder-only user gets the base criterion alone.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR"))
            {
                if(ServiceDeskUtil.getInstance().isRestrictedAccess())
                {
                    Vector sites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance()
                            .getUserId());
                    // A null or empty site list adds no site criterion, so a restricted user with
                    // no sites is not limited by site here.
                    if(sites!= null && sites.size() > 0 )
                    {
                        siteCriteriaForSR = new Compare("arc_pr_site", sites.toArray(), 8);
                    }
                }
                // Non-admin users holding the "Resources not in any site" role also see rows whose
                // arc_pr_site is null, ORed onto the site-list criterion or used alone when there
                // is none.
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
                {
                    if (siteCriteriaForSR !=null) {
                        siteCriteriaForSR = siteCriteriaForSR.or("arc_pr_site", null, 0);
                    }
                    else
                    {
                        siteCriteriaForSR = new Compare("arc_pr_site", null, 0);
                    }
                }
            }

            if(siteCriteriaForSR != null)
            {
                criteria = criteria.and(siteCriteriaForSR);
            }

            queryObj.addCriteria(criteria);

            DOManager dom = new DOManager();
            // Dates in the returned JSON follow the user's personalized format.
            dom.usePersonalizedDateFormat(Boolean.TRUE);
            return dom.getJSONObject(queryObj);
        }
        catch(Exception e)
        {
            // Any failure is printed and turned into null, which the caller reports as no data.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns off input validation for this module.
     */
    public Boolean isValidationNeeded() throws Exception
    {
        return false;
    }

    public String[] getDefaultFields() {
        // No default fields are declared for this module.
        String[] defaultFields = new String[]{};
        return defaultFields;
    }

    public String getSingularModuleName() throws Exception {
        // Singular module name for this executor.
        return "servicerequests";
    }
}
