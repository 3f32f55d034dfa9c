/*
 * Sends one already-built zip from the local Zip_Files folder to the cloud import endpoint and
 * returns the import id the server assigns. It reads the portal name and data center from the core
 * config, builds the endpoint URL from them, fetches an access token for the configured
 * credential, and posts the file with a migration import descriptor. Any reply without a success
 * status and an import object ends in an exception, so callers get either an id or a failure.
 */
package com.calvodex.servicedesk.optood.util;

import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UploadUtil {
    private static UploadUtil instance = null;
    /**
     * Parent of the working directory; with user.dir set to /srv/sdp/bin the zip is read from
     * /srv/sdp/bin/../Conversion/Zip_Files/<fileName>.
     */
    private static String rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
    private static Logger logger = Logger.getLogger(UploadUtil.class.getName());

    private UploadUtil() {
        logger.log(Level.INFO, "UploadUtil instantiated");
    }

    public static UploadUtil getInstance() {
        if (instance == null) {
            instance = new UploadUtil();
        }
        return instance;
    }

    public Long uploadZipFile(String fileName) throws Exception {
        Long id = null;

        OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();

        String ondemand_url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter()) + "/app/" + coreConfig.getCloudPortalName();

        String url = ondemand_url + "/api/v3/imports/_uploads";
        String import_data = "{\"import\": {\"mode\": \"MIGRATION\",\"module\": \"SDPOP\"}}";
        String filePath = rootDir + "Conversion" + File.separator + "Zip_Files" + File.separator + fileName;

        String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID());

        JSONObject output =  OPtoODMigrationUtil.getInstance().getResponseJSON(url, import_data, accessToken, "POST", filePath, true);
        if (output != null) {
            JSONObject response_status = output.getJSONObject("response_status");
            // A reply lacking response_status makes getJSONObject throw; a success reply without
            // an import object leaves id null and falls through to the exception below.
            if ("success".equals(response_status.get("status").toString())  && output.has("import")) {
                JSONObject migrationJSON = output.getJSONObject("import");
                id = migrationJSON.getLong("id");
            }
        }
       if (id == null) {
            logger.log(Level.INFO, "Unexpected response from OD==>" + output);
            throw new Exception("Error in zip uploading");
        }

        return id;
    }
}
