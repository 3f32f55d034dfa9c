/*
 * Trains and queries a text model that predicts a category, through one shared instance. trainData
 * loads the training job through the API, records a training history entry, trains, stores the
 * resulting model record and then marks the history entry COMPLETED or FAILED. queryData picks the
 * query path by the algorithm name: FASTTEXT goes through a fasttext classifier, and any other
 * value goes through a wvcsnlp nearest-neighbour query. Neither method rethrows. Failures are
 * logged, and a fasttext model-load failure is also written to the system log.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.algo.clustering.wvcsnlp.WVCSNLPParameters;
import com.zlabs.ml.nlp.fasttext.FasttextParameters;
import com.zlabs.ml.wrapper.api.Method;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.data.SimpleTextData;
import com.zlabs.ml.wrapper.api.query.Query;
import com.zlabs.ml.wrapper.api.query.QueryParameters;
import com.zlabs.ml.wrapper.api.query.QueryResponse;
import com.zlabs.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryPrediction extends ZiaBaseHandler implements ZiaInstanceHandler {

    /**
     * Lazily created shared instance. It is only assigned inside the class lock in getInstance.
     */
    private static CategoryPrediction categoryPrediction = null;
    private static Logger logger = Logger.getLogger(CategoryPrediction.class.getName());

    public static CategoryPrediction getInstance() throws Exception {
        logger.entering("CategoryPrediction", "getInstance()");
        // The null check and the construction both run under the class lock, so concurrent first
        // calls still build only one instance.
        synchronized (CategoryPrediction.class) {
            if (categoryPrediction == null) {
                categoryPrediction = new CategoryPrediction();
            }
        }
        logger.exiting("CategoryPrediction", "getInstance()");
        return categoryPrediction;
    }

    /**
     * Returns the trained model id, or null when training produced none. Any Throwable is caught
     * and logged rather than thrown, so callers must check the returned id instead of expecting an
     * exception.
     */
    @Override
    public String trainData(TrainingParameter trParams) throws MLException {
        String modelId = null;
        TrainingDetail historyDetails = null;
        try {
            logger.log(Level.INFO, "inside train block");
            ZiaPredictionModule aimodule = trParams.getAimodule();
            String operation = trParams.getOperation();
            // The job is fetched by id through the API and attached to trParams before
            // createHistory and train run, in that order.
            Long jobId = AIUtil.getTrainingJobID(trParams);
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job",
                    jobId, EntityOperation.GET, null, null, false, null);
            TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
            trParams.setJob(trainingJob);
            historyDetails = createHistory(trParams);
            modelId = train(trParams);
            trParams.setModelID(modelId);
            // Only a non-empty id leads to a stored model record. A null or empty id skips the
            // model record and is returned as is.
            if (modelId != null && !modelId.isEmpty()) {
                ModelParameter modelParams = new ModelParameter();
                modelParams.setModuleId(aimodule.getId()).setModelId(modelId).setUserId(trParams.getUserID()).setTrainingId(historyDetails.getId())
                        .setOperation(operation).setActionName(trParams.getActionName()).setAlgorithm(trParams.getAlgorithm());
                // An update run with FASTTEXT overwrites the existing model record. Every other
                // combination creates a new record and then calls deleteOldModels for the module.
                if (trParams.getOperation().equalsIgnoreCase("update") && trParams.getAlgorithm().equals("FASTTEXT")) {
                    ZIAModelDAO.getInstance().updateModel(modelParams);
                } else {
                    ZIAModelDAO.getInstance().createModel(modelParams);
                    deleteOldModels(trParams.getAimodule());
                }
                historyDetails.setStatus("COMPLETED");
                updateTrainingDetails(historyDetails, trParams);
            }
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            // The history record exists only once createHistory has succeeded
            if (historyDetails != null) {
                historyDetails.setStatus("FAILED");
                updateTrainingDetails(historyDetails, trParams);
            }
            String message = ex.getMessage();
            String stackTrace = message + "\n" + Arrays.toString(ex.getStackTrace());
            // Only this specific fasttext load failure is copied to the system log. A failure
            // while writing that log is itself only logged.
            if (message != null && message.contains("Model haven't loaded successfully for fasttext")) {
                try {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "ZIA", message, stackTrace, 1, 1);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        } finally {
            // The dataset file is deleted on success and on failure alike.
            deleteDatasetFile(trParams);
        }
        return modelId;
    }

    /**
     * The returned JSON always carries "message" as SUCCESS or FAILURE. It holds "prediction" only
     * on SUCCESS.
     */
    @Override
    public JSONObject queryData(QueryParameter queryParameter) throws MLException {
        JSONObject resultObject = new JSONObject();
        try {
            logger.log(Level.INFO, "inside querymodel in mltraining::{0}", queryParameter.getQueryData());
            if (queryParameter.getAlgorithm().equals("FASTTEXT")) {
                Algorithm algorithm = Algorithm.getAlgorithm("fasttext");
                ModelKey modelKey = new ModelKey(algorithm, null, queryParameter.getModelID());
                // The query text is queryData.toString(), sent as a one-element list.
                List<String> queryList = Arrays.asList(new String[]{queryParameter.getQueryData().toString()});
                SimpleTextData textData = new SimpleTextData(queryList);
                QueryParameters queryParameters = new QueryParameters(modelKey, textData);
                Query query = Query.getQuery(algorithm);
                JSONObject algorithmParamsJson = new JSONObject();
                // topK of 3 makes the model rank three candidates. Only predictionValue reaches
                // the caller, while topResults is only logged.
                algorithmParamsJson.put("topK", "3");

                FasttextParameters ftParams = new FasttextParameters(algorithmParamsJson);
                QueryResponse result = query.query(queryParameters, ftParams, Storage.STRATUS);
                JSONObject resultJson = result.toJSON().getJSONObject(0);
                logger.log(Level.INFO, "predicted category id ::{0}", resultJson.get("predictionValue"));
                logger.log(Level.INFO, "top 3 predicted categories ::{0}", resultJson.get("topResults"));
                // This sentinel predictionValue means the model returned no label, so the answer
                // is FAILURE with no prediction.
                if (resultJson.get("predictionValue").equals("NO-PREDITCION")) {
                    resultObject.put("message", "FAILURE");
                } else {
                    resultObject.put("message", "SUCCESS");
                    resultObject.put("prediction", resultJson.get("predictionValue"));
                }
            } else {
                // In the non-fasttext path the query list travels as the string form of a
                // one-element JSON array inside dataJson, with the method set to QUERY.
                JSONObject dataJson = new JSONObject();
                JSONArray arr = new JSONArray();
                arr.put(queryParameter.getQueryData().toString());
                dataJson.put("queryList", arr.toString());
                dataJson.put("method", Method.QUERY);

                WVCSData jsonData = new WVCSData(dataJson);
                Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp");
                QueryParameters qp = new QueryParameters(new ModelKey(algorithm, "123", queryParameter.getModelID())
                        , jsonData);
                Query q = Query.getQuery(algorithm);
                WVCSNLPParameters params = new WVCSNLPParameters();
                // Nearest neighbours is 15 and the distance threshold is 0.75. Only the "category"
                // label is requested, so the result is read from category_Result.
                params.setNearestNeighbours(15);
                params.setUsecaseName("category");
                params.setDistanceThreshold(0.75);
                List<String> requiredLabels = new ArrayList<>(Arrays.asList(new String[]{"category"}));
                params.setRequiredLabels(requiredLabels);
                JSONObject prediction = q.query(qp, params, Storage.STRATUS).toJSON().getJSONObject(0);
                logger.log(Level.INFO, "Prediction Result: {0}", prediction);
                // A missing category_Result or the value "UNKNOWN" both count as FAILURE.
                if(prediction.has("category_Result") && !"UNKNOWN".equals(prediction.getString("category_Result"))){
                    String predictedLabel = prediction.getString("category_Result");
                    resultObject.put("message", "SUCCESS");
                    resultObject.put("prediction", predictedLabel);
                }else{
                    resultObject.put("message", "FAILURE");
                }
            }
        } catch (Throwable t) {
            // Any error gives a FAILURE message. It uses the same system-log rule as trainData for
            // the fasttext load failure.
            logger.log(Level.SEVERE, t.getMessage(), t);
            resultObject.put("message", "FAILURE");
            String message = t.getMessage();
            String stackTrace = message + "\n" + Arrays.toString(t.getStackTrace());
            if (message != null && message.contains("Model haven't loaded successfully for fasttext")) {
                try {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "ZIA", message, stackTrace, 1, 1);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
        return resultObject;
    }
}
