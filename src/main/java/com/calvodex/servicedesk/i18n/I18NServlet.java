/*
 * Handles POST requests that change translation overrides for the current portal, dispatching on
 * the "action" parameter to modify, reset, or search-and-replace, each delegating to I18NUtil. A
 * retired or license-expired helpdesk is rejected with error 4510 before any action runs. Every
 * outcome, a result JSON or an SDPAPIException, goes through writeResponse as a "result" entity
 * response, and any other exception becomes error 4004.
 */
package com.calvodex.servicedesk.i18n;

import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class I18NServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(I18NServlet.class.getName());

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("action"); //No I18N
        String errorHeader = "message"; //No I18N
        try {
            // The check comes first, so even valid actions are refused for a restricted helpdesk.
            if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                SDResourceBundle bnd = new SDResourceBundle(request);
                String message = bnd.getString("mdh.restricted.portals.cud.msg");
                logger.log(Level.SEVERE, message);
                throw new SDPAPIException(4510, new JSONObject().put(errorHeader, message));
            } else if ("modify".equals(action)) {
                handleModifyCall(request, response);
            } else if ("reset".equals(action)) {
                handleResetCall(request, response);
            } else if("replace".equals(action)) {
                handleReplaceCall(request, response);
            } else {
                // A missing action parameter gives the message "Unknown Operation : 'null'", since
                // string concatenation prints null.
                writeResponse(response, new SDPAPIException(4001, new JSONObject().put(errorHeader, "Unknown Operation : '" + action + "'")));
            }
        } catch (SDPAPIException ex) {
            // Exceptions from the handlers or the restriction check are written unchanged, so
            // their own error code decides the HTTP status.
            writeResponse(response, ex);
        } catch (Exception e) {
            e.printStackTrace();
            writeResponse(response, new SDPAPIException(4004));
        }
    }

    private static void handleModifyCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long portalId = I18NUtil.getNullSafePortalId();
        String key = request.getParameter("key"); //No I18N
        String value = request.getParameter("value"); //No I18N
        String language = request.getParameter("language"); //No I18N
        // The response reports the value returned by modifyI18nProp, not the raw request
        // parameter.
        value = I18NUtil.getInstance().modifyI18nProp(key, value, language, portalId);
        // The count is read after the change, so it includes this modification.
        int count = I18NUtil.getInstance().getMyModifCount(language, portalId);
        JSONObject resultJson = new JSONObject();
        resultJson.put("new_value", value); //No I18N
        resultJson.put("my_modification_count", count); //No I18N
        writeResponse(response, resultJson);
    }

    private static void handleResetCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long portalId = I18NUtil.getNullSafePortalId();
        String key = request.getParameter("key"); //No I18N
        String language = request.getParameter("language"); //No I18N
        // The response carries whatever resetI18nProp returns for the key after the reset.
        String value = I18NUtil.getInstance().resetI18nProp(key, language, portalId);
        int count = I18NUtil.getInstance().getMyModifCount(language, portalId);
        JSONObject resultJson = new JSONObject();
        resultJson.put("new_value", value); //No I18N
        resultJson.put("my_modification_count", count); //No I18N
        writeResponse(response, resultJson);
    }

    private static void handleReplaceCall(HttpServletRequest request,HttpServletResponse response) throws Exception {
        Long portalId = I18NUtil.getNullSafePortalId();
        // Several "key" parameters may be sent; getParameterValues returns null when none are
        // present.
        String[] modKeys = request.getParameterValues("key"); //No I18N
        String searchFor = request.getParameter("searchFor"); //No I18N
        String replaceWith = request.getParameter("replaceWith"); //No I18N
        String language = request.getParameter("language"); //No I18N
        // Unlike modify and reset, the replace response has no modification count.
        String value = I18NUtil.getInstance().replaceI18nProps(searchFor, replaceWith, modKeys, language, portalId);
        JSONObject resultJson = new JSONObject();
        resultJson.put("new_value", value); //No I18N
        writeResponse(response, resultJson);
    }

    public static void writeResponse(HttpServletResponse response, Object errorsOrResultJson) {
        // A single exception and an exception array both count as failures; only a JSONObject
        // counts as success.
        boolean isFailure = errorsOrResultJson instanceof SDPAPIException || errorsOrResultJson instanceof SDPAPIException[];
        boolean isSuccess = errorsOrResultJson instanceof JSONObject;
        if (!isSuccess && !isFailure) {
            logger.log(Level.SEVERE, "writeResponse supports writing only SDPAPIException, SDPAPIException[] or JSONObject. Provided " + (errorsOrResultJson == null ? "null" : errorsOrResultJson.getClass()));
            // Any other argument, null included, is replaced by error 4004 so the client still
            // gets a well-formed failure response.
            errorsOrResultJson = new SDPAPIException(4004);
            isFailure = true;
        }

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("result"); //No I18N
        EntityMessages em = new EntityMessages();
        er.addMessages(em);
        SDPAPIException[] exceptions = new SDPAPIException[0];
        if (isSuccess) {
            er.setData((JSONObject) errorsOrResultJson);
        } else {
            // A single exception is wrapped in a one-element array so both failure forms are added
            // to the messages the same way.
            exceptions = errorsOrResultJson instanceof SDPAPIException[] ? (SDPAPIException[]) errorsOrResultJson : new SDPAPIException[]{(SDPAPIException) errorsOrResultJson};
            for (SDPAPIException se : exceptions) {
                em.addFailure(se);
            }
        }
        // With several failures, only the first exception's error code sets the HTTP status;
        // success always gives 200.
        int status = isFailure ? APIFrameworkUtil.getHttpStatusCode(exceptions[0].getErrorCode()) : 200;
        APIFrameworkUtil.writeResponse(response, er.getResultJSON(EntityOperation.GET).toString(), "application/json", status);
    }
}
