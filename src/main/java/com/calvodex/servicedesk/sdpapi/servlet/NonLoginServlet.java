/*
 * Answers GET calls to the v3 API that arrive without a login. It records the Accept header and
 * the current portal, falling back to "fw_default" when the helpdesk lookup fails. It then checks
 * that entities are initialised and that the URL has its own security rule, and flags the thread
 * as a non-login request. The request path is parsed into an entity, ID and operation, and
 * NonLoginAPICore must approve the call before it is dispatched to a convenience, list or get call
 * in SDPAPIUtil. The result is written as JSON or streamed as a file, and every exception is
 * turned into a failure response.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.NonLoginAPICore;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class NonLoginServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(NonLoginServlet.class.getName());
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleCall(req, resp, EntityOperation.GET);
    }

    /**
     * Thread-local markers set for this request are removed in finally, so pooled threads do not
     * carry the non-login flag into later requests.
     */
    private void handleCall(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws ServletException, IOException {
        long startTime = System.currentTimeMillis();
        APIContext.storeAcceptsHeaderInfo(request);
        String portal;
        try{
        	portal = MDHThreadLocal.getHelpdesk().toString();
        }catch(Exception th){
        	portal = "fw_default";
        }
        APIContext.storeCurrentPortal(portal);
        HashMap<String, Long> time = new HashMap<>();
        time.put("start", startTime);
        try {
            // Entity should have been initialized from this point in time
            if (!Entity.isInitialized()) {
                logger.log(Level.WARNING, "Entity is not initialized");
                throw new SDPAPIException(12000);
            }
            
            //Validating url rule
            ActionRule rule = ((SecurityRequestWrapper) request).getURLActionRule();
            // A rule whose path ends with the catch-all pattern means that no specific rule exists
            // for this URL, so the call is refused with 4007.
            if(rule.getPath().endsWith("/[a-z0-9_/]+")){
                logger.severe("URL Rule for the given path is not configured");
                throw new SDPAPIException(4007);
            }

            time.put("init", System.currentTimeMillis() - startTime);

            MDHThreadLocal.setAdditionalInfo("isRequestFromNonLogin", true);

            String reqPath = request.getPathInfo();
            // Parse the request path
            URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
            Entity entity = uriParseResult.entity;
            APIRequest apiRequest = null;
            Long id = uriParseResult.entityId;
            InputData inputData = InputData.constructInputData(uriParseResult, request, true);
            // to pass configuration data
            HashMap transientMap = new HashMap();
            boolean fromWebClient = isRequestFromWebClient(request);
            transientMap.put("fromPublicApi", true);
            transientMap.put("fromMobileClient", isRequestFromMobileClient(request));
            transientMap.put("fromWebClient", fromWebClient);
            transientMap.put("Referer", request.getHeader("Referer"));
            transientMap.put("from",request.getHeader("from"));
            //non login API pre-processing
            if(!NonLoginAPICore.preProcessNonLoginAPICall(uriParseResult, inputData)){
                throw new SDPAPIException(4002);
            }
            // The dispatch depends on two things: whether an ID is present and whether a
            // convenience operation is named. With no ID, the call is either a convenience
            // operation or a list call; with an ID, it is either a convenience operation, which is
            // then validated, or a plain get.
            if (id == null) {
                if(uriParseResult.convenienceOperationName!=null){
                     apiRequest = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), id, reqPath, EntityOperation.GET, inputData.getInputJSON(), null, uriParseResult.convenienceOperationName, uriParseResult.convenienceOperationParam, true, true, false, true, transientMap,false);
                }
                else{
                    ListInfo listInfo = inputData.getListInfo();
                    // A list call without list_info input starts from an empty ListInfo, which
                    // NonLoginAPICore then adjusts for the entity before the list call is made.
                    if (listInfo == null) {
                        listInfo = new ListInfo();
                    }
                    NonLoginAPICore.modifyListInfo(listInfo, entity);
                    apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(), new JSONObject().put("list_info", listInfo.getListInfo()), null, reqPath, null, null, true, false, null, null,transientMap,true);
                }
            } else {
                if(uriParseResult.convenienceOperationName!=null){
                    apiRequest = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), id, reqPath, EntityOperation.GET, inputData.getInputJSON(), null, uriParseResult.convenienceOperationName, uriParseResult.convenienceOperationParam, true, true, false, true, transientMap,false);
                    APIRequest.validateRequest(apiRequest);
                }
                else {
                    apiRequest = SDPAPIUtil.invokeGetAPI(entity.getName(), id, reqPath, null, true, true, true, transientMap);
                }
            }
            // If none of the branches produced a request, the call is answered with 4004.
            if (apiRequest == null) {
                throw new SDPAPIException(4004);
            }
            NonLoginAPICore.modifyResponseAfterSuccess(uriParseResult, apiRequest);
            sendResponse(request, response, apiRequest.result, operation);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, exception.getMessage(), exception);
            exceptionHandling(request, response, operation, exception);

        } finally {
            MDHThreadLocal.removeAdditionalInfo("isRequestFromNonLogin");
            MDHThreadLocal.removeAdditionalInfo("cm_non_login_values");
        }
    }

    /**
     * Wraps the exception in a nameless entity response with a single failure message. The HTTP
     * status then comes from APIResult's final status code rather than from a fixed value.
     */
    private void exceptionHandling(HttpServletRequest request, HttpServletResponse response, EntityOperation operation, Exception exception) {
        EntityMessages messages = new EntityMessages();
        messages.addFailure(exception);
        EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse((String) null);
        entityOrRelationshipResponse.addMessages(messages);
        APIResult apiResult = new APIResult(entityOrRelationshipResponse);
        sendResponse(request, response, apiResult, operation);
    }

    /**
     * A null result, or a JSON result that yields no JSON object, writes nothing. File results are
     * streamed, and errors while streaming are only logged.
     */
    private void sendResponse(HttpServletRequest request, HttpServletResponse response, APIResult result, EntityOperation operation) {
        int responseCode = HttpServletResponse.SC_OK;
        if (result != null) {
            if(result.er instanceof FileResponse){
                try {
                    writeResponse(request, response, (FileResponse) result.er);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            } else {
                responseCode = result.getFinalHttpStatusCode(operation);
                JSONObject responseJsonObj = result.getResultJSON(operation);
                if (responseJsonObj != null) {
                    String incomingETag = request.getHeader("If-None-Match");
                    String responseETag = result.er.getETag();
                    // When the client's If-None-Match equals the result's ETag, the status becomes
                    // 304 and writeResponse skips the body.
                    if (incomingETag != null && incomingETag.equals(responseETag)) {
                        responseCode = HttpServletResponse.SC_NOT_MODIFIED;
                    }
                    writeResponse(response, responseJsonObj.toString(), "application/json", responseCode, result.er.getETag());
                }
            }
        }
    }
    
    /**
     * The query parameter mode=view switches the file to preview. A failure while writing falls
     * back to a JSON failure response.
     */
    private void writeResponse(HttpServletRequest request, HttpServletResponse response, FileResponse fr) throws Exception {
        try {
            if (request.getParameter("mode") != null && "view".equals(request.getParameter("mode"))) {
                fr.setPreview(true);
            }
            SDPAPIUtil.writeFileInResponse(request, response, fr);
        } catch (Exception e) {
            exceptionHandling(request, response, EntityOperation.GET, e);
        }
    }
    
    /**
     * Headers are set before the body. A 304 gets only the no-cache header and no body. Other
     * statuses add the ETag header when an ETag is present, then print the JSON body and close the
     * writer.
     */
    private void writeResponse(HttpServletResponse response, String result, String contentType, int responseCode, String etag) {

        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        response.setStatus(responseCode);
        if (responseCode == HttpServletResponse.SC_NOT_MODIFIED) {
            response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
        } else {
            if (etag != null && !etag.isEmpty()) {
                response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
                response.setHeader("ETag", etag);
            }
            PrintWriter pout = null;
            try {
                pout = response.getWriter();
                pout.print(result);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            } finally {
                if (pout != null) {
                    pout.close();
                }
            }
        }
    }
    
    /**
     * A custom-function call always counts as the web client. Otherwise the request counts as the
     * web client only when it carries no TECHNICIAN_KEY or AUTHTOKEN, checked in both headers and
     * parameters. For example, an AUTHTOKEN header alone gives false.
     */
    private boolean isRequestFromWebClient(HttpServletRequest req){
        String techKey = req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");
        if (techKey == null) {
            techKey = req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN") : req.getParameter("AUTHTOKEN");
        }
        if("customfunction".equalsIgnoreCase((req).getHeader("functionType"))) {
            return true;
        }
        return techKey == null;
    }
    
    /**
     * True when the APICLIENT header is "sdp_mobile" or the requestFrom header is
     * "sdpmobilenative"; any other value, or a missing header, gives false.
     */
    private boolean isRequestFromMobileClient(HttpServletRequest req){
        return ((req.getHeader("APICLIENT") != null && req.getHeader("APICLIENT").equals("sdp_mobile")) || (req.getHeader("requestFrom") != null && req.getHeader("requestFrom").equals("sdpmobilenative"))) ;
    }

    private void setRequestSource(HttpServletRequest request, APIRequest apiRequest){
        if (isRequestFromWebClient(request)) {
            apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.SDP_CLIENT;
        } else if (MDHThreadLocal.isRequestFromSDPMobileNative()) {
            apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT;
        } else {
            apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
        }
    }

}
