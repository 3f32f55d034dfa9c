/*
 * Routes training and query requests to the handler that ZiaInstanceFactory maps from the
 * parameter's action name, through one lazily created shared instance.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ZiaOperationHandler {

    private static ZiaOperationHandler handler = null;
    private static Logger logger = Logger.getLogger(ZiaOperationHandler.class.getName());

    public static ZiaOperationHandler getInstance() throws Exception {
        logger.entering("ZiaOperationHandler", "getInstance()");
        if (handler == null) {
            handler = new ZiaOperationHandler();
        }
        logger.exiting("ZiaOperationHandler", "getInstance()");
        return handler;
    }

    public String trainData(TrainingParameter trParams) throws Exception {
        // A new handler is built per call except for the shared parser; an action name the factory
        // does not know yields null.
        return ZiaInstanceFactory.getInstance(trParams.getActionName()).trainData(trParams);
    }

    public JSONObject queryData(QueryParameter qrParams) throws Exception {
        return ZiaInstanceFactory.getInstance(qrParams.getActionName()).queryData(qrParams);
    }
}
