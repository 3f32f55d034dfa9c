/*
 * Trains and queries the request reopen-prediction model, a naive Bayes classifier whose labels
 * 1.0 and 0.0 are reported as Reopen and Retain Closure. trainData picks a corpus (the default CSV
 * or a per-portal customized CSV), applies added and deleted positive and negative entries,
 * decides whether training is needed, then trains, records the new model and its training history,
 * and recomputes the confidence threshold. query cuts the text to at most 100 characters and two
 * sentences, scores each sentence against a model, and keeps the most confident label that passes
 * the threshold or agrees with the rule prediction. The static threshold is shared by all callers
 * and is rewritten during training and querying.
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
import com.zlabs.ml.api.query.Query;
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

public class ReopenPrediction extends ZiaBaseHandler implements ZiaInstanceHandler{
 private static ReopenPrediction reopenPrediction = null;
 private static Logger logger=Logger.getLogger(ReopenPrediction.class.getName());
 private static String modelID;
 /**
  * Confidence a prediction must exceed when rules are excluded; starts at 70 and is replaced by
  * getThreshold with the active model's confidence on a fixed probe text plus 5.
  */
 private static double threshold = 70;
 private static final double POSITIVE = 1.0;
 private static final double NEGATIVE = 0.0;
 /**
  * Returned by query when no sentence yields an accepted label; queryData then reports Unable to
  * predict.
  */
 private static final double UNKNOWN =-1.0;
 private static final int MAX_SENTENCES = 2;
 private static final int MAX_QUERY_LENGTH = 100;
 /**
  * Counts getInstance calls; Utils.reInit runs on the 1000th call only, as the counter keeps
  * growing afterwards.
  */
 private static int count=0;
 private final static String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator +"ZIA";
 private static final String FILEPATH = APPHOMENAME + File.separator + "dataset";

 private static final String DEFAULT_REOPEN_PATH = APPHOMENAME + File.separator + "dataset" + File.separator + "default-reopen.csv";
 private static final String STOP_WORDS_PATH = APPHOMENAME + File.separator + "dataset" + File.separator + "stopwords.txt";

 /**
  * Synchronized so one instance is created and no count increment is lost between threads.
  */
 public static synchronized ReopenPrediction getInstance() throws Exception{
  	logger.entering("ReopenPrediction", "getInstance()");
	if(reopenPrediction==null){
		reopenPrediction=new ReopenPrediction();
	}
	logger.exiting("ReopenPrediction", "getInstance()");
	count++;
	if(count == 1000) {
		Utils.reInit();
	}
	return reopenPrediction;
 }

 @Override
 public String trainData(TrainingParameter trParams) throws MLException  {
	
	   String modelId = null;
		boolean isTrainingNeeded =true;
		// Starts from the default reopen CSV; replaced by a customized file unless the run
		// restores to default.
		String corpusPath =DEFAULT_REOPEN_PATH;
		
		String stopWordsPath = STOP_WORDS_PATH;
		
		trParams.setCorpusPath(corpusPath);
		trParams.setStopWordsPath(stopWordsPath);
		try {
			// On initial training the job is fetched through the API by the module's job id;
			// otherwise a job without an id is filled in with that job id and the custom
			// reopenprediction record count.
			if(trParams.isInitialTraining()) {
				Long jobId = AIUtil.getTrainingJobID(trParams.getAimodule().getId());
				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
				TrainingJob trainingJob = (TrainingJob)apiRequest.er.getData();
				trParams.setJob(trainingJob);
			}
			else if(trParams.getJob().getId() == null) {
				TrainingJob trJob = new TrainingJob();
				trJob.setId(AIUtil.getTrainingJobID(trParams.getAimodule().getId()));
				trJob.setRows(AIUtil.getTrainingRecordCount("reopenprediction", "custom"));
				trParams.setJob(trJob);
			}
			// Initial and restore-to-default runs use every row of the job: first record 0, last
			// record equal to the job's row count.
			if(trParams.isInitialTraining() || trParams.isRestoreToDefault()) {
				TrainingJob job = trParams.getJob();
		        Long rowCount = new Long(job.getRows());
		        trParams.setRowCount(rowCount);
		       	trParams.setFirstRecord(new Long("0"));
		        trParams.setLastRecord(rowCount);
			}
		}
		catch(Exception e) {
			// A failure while fetching the job ends the run here with a null model id, before any
			// file check or training.
			e.printStackTrace();
			return modelId;
		}
		if(!trParams.isRestoreToDefault()) {
			Long currentPortal = MDHThreadLocal.getHelpdesk();
			String subFileName = "reopen";
			String fileName = "customized-"+subFileName+".csv";
			// The default helpdesk uses customized-reopen.csv; another portal appends its id, e.g.
			// portal 42 uses customized-reopen-42.csv. A missing file turns training off, though
			// entry changes that follow can turn it back on.
			if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
				fileName = "customized-"+subFileName+"-"+currentPortal+".csv";
			}
			File file = new File(FILEPATH+File.separator+fileName);
			if(!file.exists()) {
				isTrainingNeeded = false;
				logger.log(Level.INFO,"Required file::{0} is not exists. Hence training is not done.",fileName);
			}
			trParams.setCorpusPath(FILEPATH+File.separator+fileName);
			}
		if(trParams.getPositiveJSON() != null || trParams.getNegativeJSON() != null){
			try {
				int updated_count=0;
				// Deletions are applied before additions, under the class lock, so concurrent
				// trainings do not interleave their edits to the data files.
				synchronized(ReopenPrediction.class)
				{
					JSONArray positive_deletedEntries = (JSONArray) trParams.getPositiveJSON().get("deleted");
					if(positive_deletedEntries.length()>0)
					{
						updated_count=updated_count+positive_deletedEntries.length();
						deleteEntries(positive_deletedEntries,trParams.getActionName());
						logger.log(Level.INFO,"==== positive data delete completed =====");
					}
					JSONArray negative_deletedEntries = (JSONArray) trParams.getNegativeJSON().get("deleted");
					if(negative_deletedEntries.length()>0)
					{
						updated_count=updated_count+negative_deletedEntries.length();
						deleteEntries(negative_deletedEntries,trParams.getActionName());
						logger.log(Level.INFO,"==== negative data delete completed =====");
					}
					JSONArray positive_addedEntries = (JSONArray) trParams.getPositiveJSON().get("added");
					JSONArray negative_addedEntries = (JSONArray) trParams.getNegativeJSON().get("added");
					if(positive_addedEntries.length()>0 || negative_addedEntries.length()>0)
					{
						if(positive_addedEntries.length()>0)
						{
							updated_count=updated_count+positive_addedEntries.length();
							addEntries(positive_addedEntries,"positive",trParams.getActionName());
							logger.log(Level.INFO,"==== positive data add completed =====");
						}


						if(negative_addedEntries.length()>0)
						{
							updated_count=updated_count+negative_addedEntries.length();
							addEntries(negative_addedEntries,"negative",trParams.getActionName());
							logger.log(Level.INFO,"==== negative data add completed =====");
						}
					}
					// Any change sets the row range to the number of changed entries, e.g. 2
					// deletions and 3 additions give rows 0 to 5; no change at all means no
					// retraining.
					if(positive_deletedEntries.length()>0 || negative_deletedEntries.length()>0 || positive_addedEntries.length()>0 || negative_addedEntries.length()>0)
					{
						isTrainingNeeded =true;
						trParams.setRowCount(updated_count);
						trParams.setFirstRecord(new Long("0"));
						trParams.setLastRecord(updated_count);
					}
					else
					{
						isTrainingNeeded = false;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		logger.log(Level.INFO,"istrainingneeded::"+isTrainingNeeded);
		// A zia_balanced_data value of false in the thread-local map vetoes training and is
		// removed so it affects only this run; any other value is left in place.
		HashMap threadLocalMap = SDPThreadLocal.get();
		if(threadLocalMap != null && threadLocalMap.get("zia_balanced_data")!=null){
			String balancedState = String.valueOf(threadLocalMap.get("zia_balanced_data"));
			if(balancedState.equals("false")){
			  isTrainingNeeded = false;
			  threadLocalMap.remove("zia_balanced_data");
			}
		}
		logger.log(Level.INFO,"istrainingneeded after threadlocal check:"+isTrainingNeeded);
		if(isTrainingNeeded)
		{
			TrainingDetail historyDetails=null;
			try
			{
				logger.log(Level.INFO, "inside train block");
				AIModule aimodule = trParams.getAimodule() ;
		 		String operation = trParams.getOperation();
				// The history record is created before training so that a failure can mark it
				// FAILED in the catch block.
				historyDetails = createHistory(trParams);
				modelId = train(trParams);
				// Only a non-empty model id is saved as a model, marks the history COMPLETED and
				// removes older models; a null or empty id leaves the history as created.
				if(modelId != null && !modelId.isEmpty()){
					ModelParameter modelParams = new ModelParameter();
					modelParams.setModuleId(aimodule.getId()).setModelId(modelId).setUserId(trParams.getUserID()).setTrainingId(historyDetails.getId())
					.setOperation(operation).setActionName(trParams.getActionName());
					ZIAModelDAO.getInstance().createModel(modelParams);
					historyDetails.setStatus("COMPLETED");
					updateTrainingDetails(historyDetails,trParams);
					deleteOldModels(trParams.getAimodule());
				}
				// Recomputed after every training attempt that does not throw, from whichever
				// model is then active.
				threshold = getThreshold();
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, ex.getMessage());
				ex.printStackTrace();
				modelId = null;
				if(historyDetails != null) {
					historyDetails.setStatus("FAILED");
					updateTrainingDetails(historyDetails,trParams);
				}
			}
		}
	return modelId;
	
}

 /**
  * Scores qrParams' query text against the active request reopenprediction model, or a null model
  * id if none is active, and returns an object whose prediction is Reopen, Retain Closure or
  * Unable to predict.
  */
 @Override
 public JSONObject queryData(QueryParameter qrParams) throws MLException  {
  JSONObject resultObj = new JSONObject();
  String prediction ="Unable to predict";
  String queryString = qrParams.getQueryString();
  String customizedModelID = null;
  double result = UNKNOWN;

  ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel("request", "reopenprediction");
  if(customModel != null) {
   customizedModelID = customModel.getModelId(); 
  }
  logger.log(Level.INFO,"custom model::{0}",new Object[]{customizedModelID});
  result = query(queryString, customizedModelID, true);
 
  logger.log(Level.INFO,"result::"+result);
  // Double.compare matches the exact labels; -1.0 or any other value keeps Unable to predict.
  if(Double.compare(result,POSITIVE) == 0)
  {
   prediction = "Reopen";
  }
  else if(Double.compare(result,NEGATIVE)== 0){
   prediction = "Retain Closure";
  }
  resultObj.put("prediction",prediction);
 
  return resultObj;
 }
/**
 * Queries the active model with a fixed probe text and sets the shared threshold to its confidence
 * in its own top label plus 5, e.g. 62.0 becomes 67.0. With no active model, an empty result or
 * any exception, the previous threshold is kept and returned.
 */
private double getThreshold(){
	try {
		ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel("request", "reopenprediction");
		if(ziaModel != null) {
			String query = "welcometosdp";
			LinkedHashMap<String, NBResult> predictionMap = getPrediction(query, ziaModel.getModelId());
			if(predictionMap != null && !predictionMap.isEmpty()) {
				NBResult prediction = predictionMap.get(query);
				Double modelPrediction = prediction.getLabel();
				Double confidence = (Double) prediction.getProbabilityMap().get(modelPrediction);
				logger.log(Level.INFO,"confidence::"+confidence);
				threshold=confidence+5.0;
			}
		}
	} catch (Exception e) {
	}
	logger.log(Level.INFO,"dynamic threashold::"+threshold);
	return threshold;
}
 /**
  * The library's sentence detector maps the input text to its sentences joined by newlines, so
  * splitting on newline yields one string per sentence.
  */
 private static String[] splitSentences(String queryString) throws MLException{
  SentenceDetectorQuery query = new SentenceDetectorQuery(queryString);
  QueryResult res = query.getQueryResult();
  LinkedHashMap<String, String> resultMap = res.getResultMap();

  return resultMap.get(queryString).split("\n");
 }
 
/**
 * Asks the model for class probabilities on queryString and returns the prediction map keyed by
 * query text; any failure is logged and gives null.
 */
private static LinkedHashMap<String, NBResult> getPrediction(String queryString, String modelID) throws MLException{
	try {
		logger.log(Level.FINE,"getprediction called::"+queryString);
		QueryParameters queryParams = new QueryParameters(modelID)
				.enableCalculateProbabilities(true)
				.setQueryString(queryString);
		Query query = QueryFactory.getQuery(queryParams);
		query.getModelDetails();
		com.zlabs.ml.algo.classification.naivebayes.QueryResult queryResult = (com.zlabs.ml.algo.classification.naivebayes.QueryResult)query.getQueryResult();
		LinkedHashMap<String, NBResult> predictionMap = queryResult.getPredictionMap();
		return predictionMap;
	} catch (Exception e) {
		logger.log(Level.SEVERE, "Error while query::", e.getCause());
		e.printStackTrace();
	}
	return null; 
}
 /**
  * Returns the label of the most confident accepted sentence, or -1 if none qualifies; with
  * excludeRules a sentence's confidence must beat the dynamic threshold, otherwise its model label
  * must equal the rule prediction.
  */
 public double query(String queryString,String modelID,boolean excludeRules) throws MLException{
	 logger.log(Level.FINE,"query called with querystring::"+queryString);
	 queryString = queryString.trim();
	 double maxConfidence=0.0;
	 double predictedLabel=-1;
	 if(queryString.length()>MAX_QUERY_LENGTH)
	 {
		 logger.log(Level.WARNING,"Unable to predict when query string is higher than 100 chars, Hence considering first 100 chars for prediction");
		 // Example: a 150-character text is cut to its first 100 characters before sentence
		 // splitting.
		 queryString=queryString.substring(0, MAX_QUERY_LENGTH);
	 }
	 String[] queries = splitSentences(queryString);
	 logger.log(Level.INFO, "split length::"+queries.length);
	 if( queries.length>MAX_SENTENCES){
		 // Only the first two sentences are scored; a text of three sentences loses the third.
		 queries = Arrays.copyOfRange(queries, 0,MAX_SENTENCES);
		 logger.log(Level.INFO, "length after copyrange::"+queries.length);
	 }
	 for(String query : queries) {
		 	query = query.trim();
			LinkedHashMap<String, NBResult> predictionMap = getPrediction(query, modelID);
			if(predictionMap != null && !predictionMap.isEmpty()) {
				logger.log(Level.INFO,"predictionmap::"+predictionMap);
				// Each trimmed sentence is looked up in the map under that same text.
				NBResult prediction = predictionMap.get(query);
				Double modelPrediction = prediction.getLabel();
				Double rulePrediction = prediction.getRulePrediction();
				Double confidence = (Double) prediction.getProbabilityMap().get(modelPrediction); 
				if(excludeRules) {
					// The threshold is refreshed for every sentence, which costs one extra model
					// query per sentence.
					threshold = getThreshold();
					logger.log(Level.INFO,"confidence in custom::"+confidence+"::threshold::"+threshold);
					// Example: with threshold 67, confidences 60 and 80 give the second sentence's
					// label, while two confidences below 67 leave -1; on equal confidence the
					// earlier sentence wins, because the comparison is strict.
					if(confidence > maxConfidence && confidence > threshold) {
						maxConfidence = confidence;
						predictedLabel = modelPrediction;
					}
				}
				else {
					if(confidence > maxConfidence && modelPrediction.equals(rulePrediction)) {
						maxConfidence = confidence;
						predictedLabel = modelPrediction;
					}
				}
			}
		}
		return predictedLabel;
 }
  }
