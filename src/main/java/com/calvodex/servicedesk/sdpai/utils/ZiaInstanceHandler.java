/*
 * Declares what every prediction handler provides: answering a query with JSON and training a
 * model that returns a string.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.zlabs.ml.util.MLException;

import org.json.JSONObject;

public interface ZiaInstanceHandler {

    public JSONObject queryData(QueryParameter qrParams) throws Exception;

    public String trainData(TrainingParameter trParams) throws MLException;

}
