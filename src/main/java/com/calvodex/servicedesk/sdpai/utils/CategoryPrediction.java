/*
 * Builds and queries category prediction models. Training fetches the training job from the API,
 * creates a history record, trains through the inherited train method, registers the resulting
 * model and marks the history COMPLETED or FAILED, then deletes the dataset file. Querying
 * branches on the algorithm name: FASTTEXT goes through the wrapper query API against STRATUS
 * storage, and any other name goes through QueryFactory. Both branches return a JSON object with
 * "message" and "prediction", or null when an exception is caught.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.classification.doc2vec.QueryResult;
import com.zlabs.ml.api.QueryFactory;
import com.zlabs.ml.nlp.fasttext.FasttextParameters;
import com.zlabs.ml.util.MLException;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.data.SimpleTextData;
import com.zlabs.ml.wrapper.api.query.Query;
import com.zlabs.ml.wrapper.api.query.QueryParameters;
import com.zlabs.ml.wrapper.api.query.QueryResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Singleton handler for category prediction. It trains and queries either FASTTEXT or the default
 * document-vector models.
 */
public class CategoryPrediction extends ZiaBaseHandler implements ZiaInstanceHandler {

	/**
	 * The single shared instance, created lazily by getInstance.
	 */
	private static CategoryPrediction categoryPrediction = null;

	private static Logger logger = Logger.getLogger(CategoryPrediction.class.getName());

	public static CategoryPrediction getInstance()
			throws Exception
	{
		logger.entering("CategoryPrediction", "getInstance()");
		// The null check and the construction both sit under the class lock, so two first callers
		// cannot each create an instance.
		synchronized (CategoryPrediction.class)
		{
			if (categoryPrediction == null)
			{
				categoryPrediction = new CategoryPrediction();
			}
		}
		logger.exiting("CategoryPrediction", "getInstance()");

		return categoryPrediction;
	}

	@Override
	public String trainData(TrainingParameter trParams)throws MLException {
		String modelId = null;
		TrainingDetail historyDetails = null;
		try {
			logger.log(Level.INFO, "inside train block");

			final AIModule aimodule = trParams.getAimodule();
			final String operation = trParams.getOperation();

			// Unlike approval training, the job is fetched from the API on every run. A failure
			// here or in the API call happens before the history record exists, so nothing is
			// marked FAILED.
			Long jobId = AIUtil.getTrainingJobID(trParams);

			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);

			TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
			trParams.setJob(trainingJob);

			// The history record is created before training so that a failure from this point on
			// can be recorded as FAILED.
			historyDetails = createHistory(trParams);

			modelId = train(trParams);
			// The id is stored on trParams even when it is null or empty. An empty id skips
			// registration and leaves the history status unchanged.
			trParams.setModelID(modelId);

			if (modelId != null && !modelId.isEmpty()) {

				ModelParameter modelParams = new ModelParameter();
				modelParams.setModuleId(aimodule.getId())
				.setModelId(modelId)
				.setUserId(trParams.getUserID())
				.setTrainingId(historyDetails.getId())
				.setOperation(operation)
				.setActionName(trParams.getActionName())
				.setAlgorithm(trParams.getAlgorithm());

				// A FASTTEXT update replaces the existing model record. Every other case stores a
				// new record and then removes old models.
				if(trParams.getOperation().equalsIgnoreCase("update") && trParams.getAlgorithm().equals("FASTTEXT")) {
					ZIAModelDAO.getInstance().updateModel(modelParams);
				}
				else {
					ZIAModelDAO.getInstance().createModel(modelParams);
					deleteOldModels(trParams.getAimodule());
				}

				historyDetails.setStatus("COMPLETED");
				updateTrainingDetails(historyDetails,trParams);
			}
		}
		catch (Throwable ex)
		{
			// Throwable is caught rather than Exception, so errors also reset modelId to null and
			// mark the history FAILED.
			logger.log(Level.SEVERE, ex.getMessage());
			ex.printStackTrace();
			modelId = null;
			if (historyDetails != null) {
				historyDetails.setStatus("FAILED");
				updateTrainingDetails(historyDetails, trParams);
			}
		}
		finally {
			// The dataset file is deleted after every attempt, whether it succeeded or failed.
			deleteDatasetFile(trParams);
		}
		return modelId;
	}

	@Override
	public JSONObject queryData(QueryParameter queryParameter) throws MLException {
		try {

			logger.log(Level.INFO, "inside querymodel in mltraining::" + queryParameter.getQueryData());
			JSONObject resultObject = new JSONObject();

			// A null algorithm throws here, and the outer catch then makes the method return null.
			if(queryParameter.getAlgorithm().equals("FASTTEXT")) {
				Algorithm algorithm = Algorithm.getAlgorithm("fasttext");
				ModelKey modelKey = new ModelKey(algorithm, null, queryParameter.getModelID());
				// All of the query data becomes one string, so the list holds one text. The
				// response array is therefore read only at index 0.
				List<String> queryList = Arrays.asList(queryParameter.getQueryData().toString());

				SimpleTextData textData = new SimpleTextData(queryList);
				QueryParameters queryParameters = new QueryParameters(modelKey, textData);
				Query query = Query.getQuery(algorithm);

				JSONObject algorithmParamsJson = new JSONObject();
				// Asks for the top 3 categories, but only the first result's predictionValue is
				// returned. The rest are only logged.
				algorithmParamsJson.put("topK", "3");
				FasttextParameters ftParams = new FasttextParameters(algorithmParamsJson);

				QueryResponse result = query.query(queryParameters, ftParams, Storage.STRATUS);

				JSONObject resultJson = result.toJSON().getJSONObject(0);
				logger.log(Level.INFO, "predicted category id ::" + resultJson.get("predictionValue"));
				logger.log(Level.INFO, "top 3 predicted categories ::" + resultJson.get("topResults"));
				resultObject.put("message", "SUCCESS");
				resultObject.put("prediction",resultJson.get("predictionValue"));
			}
			else {
				// The non-FASTTEXT path sends the query data as a plain query string to the model
				// id through QueryFactory.
				com.zlabs.ml.api.query.Query query = QueryFactory.getQuery(new com.zlabs.ml.api.query.QueryParameters(queryParameter.getModelID()).setQueryString(queryParameter.getQueryData().toString()));

				QueryResult qr = (QueryResult) query.getQueryResult();
				String predictedValue = "";
				Map prediction = qr.getPredictionMap();
				// Keeps the last value in the map's iteration order. An empty map returns an empty
				// string.
				for(Object value : prediction.values()) {
					predictedValue = value.toString();
				}
				logger.log(Level.INFO,"Predicted Category :: "+qr.getPredictionMap());
				logger.log(Level.INFO,"Detailed Result Map :: "+qr.getDetailedResultMap());
				resultObject.put("message", "SUCCESS");
				resultObject.put("prediction",predictedValue);
			}
			return resultObject;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception. Callers get null rather than a JSON object with a
		// failure message, so they must check for it.
		return null;
	}

}
