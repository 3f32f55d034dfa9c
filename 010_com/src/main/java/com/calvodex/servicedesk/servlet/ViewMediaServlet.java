/*
 * Serves a video file to a request that carries an encrypted videoKey parameter. doGet decrypts
 * the key into entity, entityId and videoId, then builds a v3 API path such as
 * /solution/12/videos/7 and runs a GET on the media entity as the current user. If any of the
 * three fields is missing, it parses a media URL held in the decrypted map instead. The file is
 * written out only on a SUCCESS final status. Every missing key, failed check or thrown exception
 * ends in sendAuthError.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewMediaServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(ViewMediaServlet.class.getName());

    private static final Pattern MEDIA_URL_PATTERN = Pattern.compile("^/api/v3/([a-z0-9_]+)(?:/([0-9]+))?/videos/([0-9]+)/?$");

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "ViewMediaServlet doGet invoked");
        try {
            String videoKey = request.getParameter("videoKey");
            String videoUrl = null;
            // With no key there is nothing to decrypt, so the request gets the same error page as
            // a denied one.
            if (videoKey == null) {
                sendAuthError(request, response);
                return;
            }
            Map params = SecurityUtil.getInstance().decryptParamValues(videoKey);
            String entity = params.containsKey("entity") ? String.valueOf(params.get("entity")) : null;
            // Ids are cast to String and parsed, so a non-String value or non-numeric text throws
            // ClassCastException or NumberFormatException, which the catch turns into the auth
            // error.
            Long entityId = params.containsKey("entityId") ? Long.parseLong((String) params.get("entityId")) : null;
            Long videoId = params.containsKey("videoId") ? Long.parseLong((String) params.get("videoId")) : null;
            // If any field is absent, the map's own videoKey entry is parsed as a media URL. When
            // that parse returns null the earlier values stand, and a null id string from it makes
            // parseLong throw.
            if (videoId == null || entityId == null || entity == null || entity.isEmpty()) {
                NotificationFactory.getInstance();
                Map<String, String> urlParams = NotificationFactory.parseMediaUrl(String.valueOf(params.get("videoKey")));
                if (urlParams != null) {
                    entity = urlParams.get("entity");
                    entityId = Long.parseLong(urlParams.get("entityId"));
                    videoId = Long.parseLong(urlParams.get("videoId"));
                }
            }
            // entityId may stay null, since a video path can omit it; entity and videoId are
            // required.
            if (videoId == null || entity == null || entity.isEmpty()) {
                logger.log(Level.INFO,"Invalid media payload in ViewMediaServlet");
                sendAuthError(request, response);
                return;
            }

            // Example: entity solution, entityId 12, videoId 7 gives /solution/12/videos/7, and
            // with no entityId it gives /solution/videos/7.
            if(entityId != null){
                videoUrl = "/"+entity+"/"+entityId+"/videos/" +videoId;
            }
            else {
                videoUrl = "/"+entity +"/videos/" +videoId;
            }
            Entity mediaEntity = Entity.getByName("media");
            InputData inputData = new InputData(mediaEntity);
            // The request targets the media entity by video id, with navigation taken from
            // videoUrl, under the current user's id.
            inputData.setEntityId(videoId);
            inputData.setParams(new HashMap<>());
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(videoUrl);
            APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET, false, ServiceDeskUtil.getInstance().getUserId());
            apiRequest.reqPath = videoUrl;
            SDPAPIUtil.invokeAPIRequest(apiRequest);
            // A missing response, a missing status or any status other than SUCCESS counts as
            // denied.
            if (apiRequest.er == null || apiRequest.er.getFinalStatus() == null || !apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                logger.log(Level.INFO, "Media API authorization failed for video url");
                sendAuthError(request, response);
                return;
            }
            // The result is cast to FileResponse; any other type throws and ends in the auth
            // error.
            FileResponse fileResponse = (FileResponse) apiRequest.result.er;
            SDPAPIUtil.writeFileInResponse(request, response, fileResponse);

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred while retrieving media details", ex);
            sendAuthError(request, response);
        }
    }

    /**
     * Shows a localized message through AuthError.jsp via the ErrorMsg request attribute. If the
     * bundle lookup or the forward throws, it falls back to a plain 403 with the text
     * UNAUTHORISED.
     */
    private void sendAuthError(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SDResourceBundle bnd = null;
        try {
            bnd = new SDResourceBundle(request);
            request.setAttribute("ErrorMsg", bnd.getString("solution.video.mail.error.msg"));
            request.getRequestDispatcher("/jsp/AuthError.jsp").forward(request, response);
        } catch (Exception e) {
            response.sendError(java.net.HttpURLConnection.HTTP_FORBIDDEN, "UNAUTHORISED");
            logger.log(Level.INFO, "Exception occured while retriving media details ",e.getMessage());
        }
    }
}
