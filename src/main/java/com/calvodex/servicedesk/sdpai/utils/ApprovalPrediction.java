/*
 * Trains and queries naive Bayes models that label approval text as approve or reject, through one
 * shared instance. trainData picks a corpus (the default CSV or a per-portal customized CSV),
 * applies added and deleted positive/negative entries under a class lock, and decides whether
 * training is needed. It then trains, stores the model and records history. queryData tries the
 * default and custom models in an order set by the "preferred_model" property, moving to the other
 * model while the result is still UNKNOWN. The static threshold is shared by every caller and is
 * rewritten during custom-model queries.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.classification.naivebayes.NBResult;
import com.zlabs.ml.api.QueryFactory;
import com.zlabs.ml.api.query.QueryParameters;
import com.zlabs.ml.textanalysis.sentencedetection.QueryResult;
import com.zlabs.ml.textanalysis.sentencedetection.SentenceDetectorQuery;
import com.zlabs.ml.util.MLException;
import com.zlabs.ml.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalPrediction extends ZiaBaseHandler implements ZiaInstanceHandler{

	/**
	 * Created lazily inside getInstance while INSTANCE_LOCK is held, so concurrent first calls
	 * share one object.
	 */
	private static ApprovalPrediction appPrediction = null;

	private static Logger logger = Logger.getLogger(ApprovalPrediction.class.getName());

	private static String modelID;
	
	/**
	 * Starting value only; getThreshold overwrites it with the active model's probe confidence
	 * plus 10, and the new value persists for all later calls.
	 */
	private static double threshold = 70;

	/**
	 * Label values that query returns; UNKNOWN means no sentence produced an accepted prediction.
	 */
	private static final double POSITIVE = 1;
	private static final double NEGATIVE = 0;
	private static final double UNKNOWN = -1;
	
	/**
	 * Only the first two detected sentences of a query are scored.
	 */
	private static final int MAX_SENTENCES = 2;
	private static final int MAX_QUERY_LENGTH = 100;
	
	// Counts getInstance calls; the ML utilities are reinitialised on the 1000th call
	private static int count = 0;

	private static final Object INSTANCE_LOCK = new Object();

	/**
	 * Resolved once when the class loads, from the server root directory.
	 */
	private static final String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
	private static final String FILEPATH = APPHOMENAME + File.separator + "dataset";

	/**
	 * Corpus and stop-word files used when restoring to default; trainData replaces them with the
	 * customized corpus otherwise.
	 */
	private static final String DEFAULT_APP_PATH = APPHOMENAME + File.separator + "dataset" + File.separator + "default-emailapproval.csv";
	private static final String STOP_WORDS_PATH = APPHOMENAME + File.separator + "dataset" + File.separator + "stopwords.txt";

	public static ApprovalPrediction getInstance() throws Exception
	{
		logger.entering("ApprovalPrediction", "getInstance()");
		synchronized (INSTANCE_LOCK) {
			if (appPrediction == null)
			{
				appPrediction = new ApprovalPrediction();
			}
			logger.exiting("ApprovalPrediction", "getInstance()");
			count++;
			// The counter is never reset, so Utils.reInit runs when the count equals exactly 1000,
			// not every 1000 calls.
			if(count == 1000) {
				Utils.reInit();
			}

			return appPrediction;
		}
	}

	@Override
	public String trainData(TrainingParameter trParams) throws MLException
	{
		// Stays null when training is skipped or fails, which is how callers learn that no model
		// was built.
		String modelId = null;
		boolean isTrainingNeeded = true;
		String corpusPath = DEFAULT_APP_PATH;
		String stopWordsPath = STOP_WORDS_PATH;
		// Defaults are set first so the restore-to-default path keeps them; the block at the
		// custom-corpus check overrides them for custom training.
		trParams.setCorpusPath(corpusPath);
		trParams.setStopWordsPath(stopWordsPath);
		try {

			if(trParams.isInitialTraining()) {
				// For initial training the job is loaded through the API, and its row count later
				// defines the record range.
				Long jobId = AIUtil.getTrainingJobID(trParams.getAimodule().getId());
				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);

				TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
				trParams.setJob(trainingJob);
			}
			else if(trParams.getJob().getId() == null) {
				// Builds a job locally when none has an id yet, sized by the count of custom
				// approval-prediction training records.
				TrainingJob trJob = new TrainingJob();
				trJob.setId(AIUtil.getTrainingJobID(trParams.getAimodule().getId()));
				trJob.setRows(AIUtil.getTrainingRecordCount("approvalprediction", "custom"));
				trParams.setJob(trJob);
				
			}

			// Trains over the whole job, e.g. a job of 500 rows gives rowCount 500 and records 0
			// to 500.
			if(trParams.isInitialTraining() || trParams.isRestoreToDefault()) {
				TrainingJob job = trParams.getJob();
				Long rowCount = new Long(job.getRows());
				trParams.setRowCount(rowCount);
				trParams.setFirstRecord(new Long("0"));
				trParams.setLastRecord(rowCount);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// Only initial training aborts here; other modes continue with whatever parameters
			// were already set.
			if(trParams.isInitialTraining()) {
				logger.log(Level.SEVERE, "Unable to load the training job. Hence training is not done.", e);
				return modelId;
			}
		}

		if (!trParams.isRestoreToDefault())
		{
			Long currentPortal = MDHThreadLocal.getHelpdesk();
			String subFileName = "emailapproval";
			String fileName = "customized-" + subFileName + ".csv";
			// The default helpdesk uses customized-emailapproval.csv; portal 42 would use
			// customized-emailapproval-42.csv.
			if (!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
				fileName = "customized-" + subFileName + "-" + currentPortal + ".csv";
			}
			File file =  new File(FILEPATH + File.separator + fileName);
			if (!file.exists()) {
				// A missing file turns training off, but a later add/delete batch can turn it back
				// on.
				isTrainingNeeded = false;
				logger.log(Level.INFO,"Required file::{0} is not exists. Hence training is not done.",fileName);
			}
			trParams.setCorpusPath(FILEPATH + File.separator +fileName );
			trParams.setStopWordsPath(null);
		}


		if((trParams.getPositiveJSON() != null) || (trParams.getNegativeJSON() != null)) {

			try {
				int updated_count = 0;

				// Deletes are applied before adds, and the class lock keeps concurrent trainData
				// calls from interleaving edits to the dataset.
				synchronized (ApprovalPrediction.class) {

					// Get deleted entries of positive data
					JSONArray positive_deletedEntries = trParams.getPositiveJSON() != null ? (JSONArray) trParams.getPositiveJSON().get("deleted") : new JSONArray();
					if(positive_deletedEntries.length() > 0) {
						updated_count += positive_deletedEntries.length();
						deleteEntries(positive_deletedEntries,trParams.getActionName());
						logger.log(Level.INFO, "==== positive data delete completed =====");
					}

					// Get deleted entries of negative data
					JSONArray negative_deletedEntries = trParams.getNegativeJSON() != null ? (JSONArray) trParams.getNegativeJSON().get("deleted") : new JSONArray();
					if(negative_deletedEntries.length() > 0) {
						updated_count += negative_deletedEntries.length();
						deleteEntries(negative_deletedEntries,trParams.getActionName());
						logger.log(Level.INFO, "==== negative data delete completed =====");
					}

					// Get added entries of positive data
					JSONArray positive_addedEntries = trParams.getPositiveJSON() != null ? (JSONArray) trParams.getPositiveJSON().get("added") : new JSONArray();

					// Get added entries of negative data
					JSONArray negative_addedEntries = trParams.getNegativeJSON() != null ? (JSONArray) trParams.getNegativeJSON().get("added") : new JSONArray();

					if (positive_addedEntries.length() > 0 || negative_addedEntries.length() > 0) {

						// Add positive data entries to file data
						if(positive_addedEntries.length() > 0) {
							updated_count += positive_addedEntries.length();
							addEntries(positive_addedEntries, "positive", trParams.getActionName());
							logger.log(Level.INFO, "==== positive data add completed =====");
						}

						// Add negative data entries to file data
						if(negative_addedEntries.length() > 0) {
							updated_count += negative_addedEntries.length();
							addEntries(negative_addedEntries, "negative", trParams.getActionName());
							logger.log(Level.INFO, "==== negative data add completed =====");
						}
					}
					// The range covers only the changed entries, e.g. 3 deletions plus 2 additions
					// give rowCount 5 and records 0 to 5; with no changes at all, training is
					// skipped even if the corpus exists.
					if(positive_deletedEntries.length() > 0 || negative_deletedEntries.length() > 0 || positive_addedEntries.length() > 0 || negative_addedEntries.length() > 0) {
						isTrainingNeeded = true;
						trParams.setRowCount(updated_count);
						trParams.setFirstRecord(new Long("0"));
						trParams.setLastRecord(updated_count);
					}
					else {
						isTrainingNeeded = false;
					}
				}
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Error while updating dataset entries. Hence training is not done.", e);
				isTrainingNeeded = false;
			}
		}

		

		logger.log(Level.INFO, "istrainingneeded::"+isTrainingNeeded);
		HashMap threadLocalMap = SDPThreadLocal.get();
		// A thread-local "zia_balanced_data" value of "false" vetoes training and is removed; any
		// other value is left in the map.
		if(threadLocalMap != null && threadLocalMap.get("zia_balanced_data") != null) {
			String balancedState = String.valueOf(threadLocalMap.get("zia_balanced_data"));
			if(balancedState.equals("false")) {
				isTrainingNeeded = false;
				threadLocalMap.remove("zia_balanced_data");
			}
		}
		logger.log(Level.INFO, "istrainingneeded after threadlocal check:"+isTrainingNeeded);

		if(isTrainingNeeded) {
			TrainingDetail historyDetails = null;
			try
			{
				logger.log(Level.INFO, "inside train block");
				AIModule aimodule = trParams.getAimodule();
				String operation = trParams.getOperation();

				// History is created before training so that a failure can mark it FAILED.
				historyDetails = createHistory(trParams);

				modelId = train(trParams);

				// The model is stored and older models removed only for a non-empty id; otherwise
				// the history status is left as created.
				if (modelId != null && !modelId.isEmpty()) {

					ModelParameter modelParams = new ModelParameter();
					modelParams.setModuleId(aimodule.getId())
					.setModelId(modelId)
					.setUserId(trParams.getUserID())
					.setTrainingId(historyDetails.getId())
					.setOperation(operation)
					.setActionName(aimodule.getAction());
					logger.log(Level.INFO, "modelparams::"+modelParams.getModuleId());
					ZIAModelDAO.getInstance().createModel(modelParams);
					historyDetails.setStatus("COMPLETED");
					updateTrainingDetails(historyDetails, trParams);
					deleteOldModels(trParams.getAimodule());
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE,ex.getMessage());
				ex.printStackTrace();
				// Reset so a failure after train returned an id still reports no model.
				modelId = null;
				if (historyDetails != null) {
					historyDetails.setStatus("FAILED");
					updateTrainingDetails(historyDetails, trParams);
				}
			}
		}
		return modelId;
	}

	@Override
	public JSONObject queryData(QueryParameter qrParams) throws Exception
	{
		JSONObject resultObj = new JSONObject();
		// Kept unless the final result is exactly POSITIVE or NEGATIVE.
		String prediction = "Unable to predict";
		String queryString = qrParams.getQueryString();
		double result = UNKNOWN;

		// Both model ids are looked up on every call, so newly activated models take effect at
		// once.
		String defaultModelID = ZIAModelDAO.getInstance().getDefaultApprovalModelID();

		String customizedModelID = null;
		ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel("general","approvalprediction");
		if(customModel != null) {
			customizedModelID = customModel.getModelId();
		}
		logger.log(Level.INFO, "default model::{0}::custom model::{1}" , new Object[]{defaultModelID,customizedModelID});

		String preferred_model = AIUtil.getAIProperty("preferred_model");
		boolean isPredictedByDefaultModel = false;
		// With "default" preferred, the default model runs first with rules; otherwise the custom
		// model runs first.
		if("default".equals(preferred_model)) {
			logger.log(Level.INFO, "Querying on default model");
			result = query(queryString, defaultModelID, false);
			isPredictedByDefaultModel = true;
		}

		// If unable to get the prediction from default model, then go for customized model prediction.
		if (Double.compare(result, UNKNOWN) == 0)
		{
			logger.log(Level.INFO, "Querying on customized model");
			String modelPath = SDDataManager.getInstance().getRootDir()+File.separator+"ZIA"+File.separator+"output"+File.separator+customizedModelID;
			logger.log(Level.INFO, "modelpath::"+modelPath);
			File mfile = new File(modelPath);
			// The null check matters because a null id still builds a path ending in "null".
			if(customizedModelID != null && mfile.exists()) {
				result = query(queryString, customizedModelID, true);
			}
			else {
				logger.log(Level.INFO, "Custom model does not exist. Hence do not predict based on the custom model");
			}
		}

		// If already tried predicting the result with customized model and unable to predict with the customized model. Then we need to try predicting with default model.
		if(!isPredictedByDefaultModel && Double.compare(result, UNKNOWN) == 0) {
			logger.log(Level.INFO, "Querying on default model since custom model failed to predict");
			result = query(queryString, defaultModelID, false);
		}
		logger.log(Level.INFO, "result::"+result);
		if (Double.compare(result, POSITIVE) == 0)
		{
			prediction = "Approve";
		}
		else if (Double.compare(result, NEGATIVE) == 0)
		{
			prediction = "Reject";
		}

		resultObj.put("prediction", prediction);

		return resultObj;
	}

	/**
	 * Scores the fixed probe text with the active custom model and sets the threshold to its
	 * confidence plus 10, e.g. a probe confidence of 55 gives 65. Any exception is ignored, so the
	 * last stored threshold (initially 70) is returned. query calls this once per scored sentence
	 * on the custom path.
	 */
	private double getThreshold() {
		try {
			ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel("general","approvalprediction");
			if(ziaModel != null) {
				String query = "welcometosdp";
				LinkedHashMap<String, NBResult> predictionMap = getPrediction(query, ziaModel.getModelId());
				if(predictionMap != null && !predictionMap.isEmpty()) {
					NBResult prediction = predictionMap.get(query);
					Double modelPrediction = prediction.getLabel();
					Double confidence = (Double) prediction.getProbabilityMap().get(modelPrediction);
					logger.log(Level.INFO, "confidence::"+confidence);
					threshold = confidence + 10;
				}
			}
		}
		catch(Exception e) {

		}
		logger.log(Level.INFO, "dynamic threashold::"+threshold);
		return threshold;
	}

	private static String[] splitSentences(String queryString) throws MLException {

		SentenceDetectorQuery query = new SentenceDetectorQuery(queryString);
		QueryResult res = query.getQueryResult();
		LinkedHashMap<String, String> resultMap = res.getResultMap();
		// The detector's result map is keyed by the input text, and the sentences in its value are
		// separated by newlines.
		return resultMap.get(queryString).split("\n");
	}

	/**
	 * Runs one naive Bayes query with probabilities enabled and returns the prediction map, keyed
	 * by the query string. Any exception is logged and yields null, which query treats as no
	 * prediction for that sentence.
	 */
	private static LinkedHashMap<String, NBResult> getPrediction(String queryString, String modelID) throws MLException
	{
		try {
			logger.log(Level.FINE, "getprediction called::"+queryString);

			QueryParameters queryParams = new QueryParameters(modelID).enableCalculateProbabilities(true)
					.setQueryString(queryString);

			com.zlabs.ml.api.query.Query query = QueryFactory.getQuery(queryParams);
			query.getModelDetails();

			com.zlabs.ml.algo.classification.naivebayes.QueryResult queryResult = (com.zlabs.ml.algo.classification.naivebayes.QueryResult) query.getQueryResult();
			LinkedHashMap<String, NBResult> predictionMap = queryResult.getPredictionMap();
			return predictionMap;
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Error while query::",e.getCause());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Scores up to the first two sentences of the trimmed text and returns the label of the most
	 * confident accepted sentence, or UNKNOWN when none is accepted. With excludeRules true, a
	 * sentence must beat the dynamic threshold; otherwise the model label must equal the rule
	 * label. Example with threshold 65: sentence A gives label 1 at 80 and sentence B gives label
	 * 0 at 90, so 0 is returned.
	 */
	public double query(String queryString, String modelID, boolean excludeRules) throws MLException
	{
		logger.log(Level.FINE, "query called with querystring::" + queryString);
		queryString = queryString.trim();
		double maxConfidence = 0.0;
		double predictedLabel = UNKNOWN;
		// Truncation runs before sentence splitting, e.g. a 250-character text is cut to its first
		// 100 characters.
		if(queryString.length() > MAX_QUERY_LENGTH) {
			logger.log(Level.WARNING, "Unable to predict when query string is higher than 100 chars, Hence considering first 100 chars for prediction");
			queryString = queryString.substring(0, MAX_QUERY_LENGTH);
		}
		String[] queries = splitSentences(queryString);

		logger.log(Level.INFO, "split length::" + queries.length);
		if (queries.length > MAX_SENTENCES)
		{
			queries = Arrays.copyOfRange(queries, 0, MAX_SENTENCES);
			logger.log(Level.INFO, "length after copyrange::" + queries.length);
		}

		for (String query : queries)
		{
			// Trimmed because the prediction map is keyed by the exact string that was queried.
			query = query.trim();

			LinkedHashMap<String, NBResult> predictionMap = getPrediction(query, modelID);
			
			if(predictionMap != null && !predictionMap.isEmpty()) {
				logger.log(Level.INFO,"predictionmap::"+predictionMap);
				
				NBResult prediction = predictionMap.get(query);
				
				Double modelPrediction = prediction.getLabel();
				Double rulePrediction = prediction.getRulePrediction();
				// The confidence is the probability of the predicted label itself.
				Double confidence = (Double) prediction.getProbabilityMap().get(modelPrediction);
	
				if (excludeRules)
				{
					logger.log(Level.INFO, "confidence in custom::" + confidence);
					// Because maxConfidence starts at 0.0, a confidence of 0 never wins, and a tie
					// keeps the earlier sentence.
					if (confidence > maxConfidence && confidence > getThreshold())
					{
						maxConfidence = confidence;
						predictedLabel = modelPrediction;
					}
				}
				// If the model prediction and the rule prediction is not matching,then we will not use the prediction result
				else
				{
					// On the rules path, sentences whose model and rule labels disagree are
					// ignored even when highly confident.
					if (confidence > maxConfidence && modelPrediction.equals(rulePrediction))
					{
						maxConfidence = confidence;
						predictedLabel = modelPrediction;
					}
				}
			}
		}
		
		logger.log(Level.INFO,"predictionlable returned::"+predictedLabel);

		return predictedLabel;
	}
}
