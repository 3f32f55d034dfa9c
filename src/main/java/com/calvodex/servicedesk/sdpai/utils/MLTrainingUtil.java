/*
 * Wraps the doc2vec classifier API for three jobs: training a new model from a data file, updating
 * an existing model with more records, and querying a model with one JSON record to get a single
 * predicted value. Each train or update call builds a DataProcessor, wraps it in TrainerParameters
 * together with 256-dimension AlgorithmParameters, and gets a Trainer from TrainerFactory. The
 * model id the trainer reports is stored in the shared static modelID and then returned. The
 * static initializer sets the mlservice.dir system property to the ZIA folder under the
 * application root, and class loading runs it before any static method.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zlabs.ml.algo.classification.doc2vec.AlgorithmParameters;
import com.zlabs.ml.algo.classification.doc2vec.QueryResult;
import com.zlabs.ml.api.QueryFactory;
import com.zlabs.ml.api.TrainerFactory;
import com.zlabs.ml.api.data.DataProcessor;
import com.zlabs.ml.api.query.Query;
import com.zlabs.ml.api.query.QueryParameters;
import com.zlabs.ml.api.train.Algorithm;
import com.zlabs.ml.api.train.ModelDetails;
import com.zlabs.ml.api.train.Trainer;
import com.zlabs.ml.api.train.TrainerParameters;
import com.zlabs.ml.util.MLException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MLTrainingUtil {

	private static MLTrainingUtil mlUtil = null;
	private static Logger logger = Logger.getLogger(MLTrainingUtil.class.getName());
	/**
	 * Shared by every caller; each successful train or update overwrites it, and the methods
	 * return whatever it holds when they finish.
	 */
	private static String modelID;
	/**
	 * One sample JSON record with subject, description, id, category and agent fields, filled in
	 * the static block.
	 */
	final static List<String> QUERYDATA;

	static{
	    String appHomeName = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
	    String queryFilePath = appHomeName + File.separator + "output";
		// Points the ML library at the ZIA folder under the application root; set once, when the
		// class loads.
		System.setProperty("mlservice.dir", appHomeName);
		QUERYDATA=new ArrayList<>();
		QUERYDATA.add("{\"subject\":\"printer not working\",\"description\":\"printer issue\",\"id\":\"9090235469\",\"category\":\"Printers\",\"agent\":\"Mac Fixer\"}");
	}
	
	/**
	 * Trains a new doc2vec classifier on the file at filePath to predict the column derived from
	 * actionName, and returns the new model id; a null actionName throws NullPointerException at
	 * the first comparison.
	 */
	public static String trainModel(String filePath,String actionName) throws MLException{
		// Maps categoryprediction and templateprediction, in any letter case, to the column names
		// category and template; any other name is used as the output column unchanged.
		if(actionName.equalsIgnoreCase("categoryprediction")){
			actionName = "category";
		}
		if(actionName.equalsIgnoreCase("templateprediction")){
			actionName="template";
		}
		long startTime = System.currentTimeMillis();
		String corpusPath = filePath;
		logger.log(Level.INFO,"mlservice.dir::"+System.getProperty("mlservice.dir"));
		logger.log(Level.INFO,"corpuspath::"+corpusPath);
		DataProcessor dataProcessor =
			    new DataProcessor.TrainerBuilder(Algorithm.DOC2VEC_CLASSIFIER)
			    .setDataPath(corpusPath).build();
		TrainerParameters trainerParams =
			    new TrainerParameters(dataProcessor);
		// Data cleaning and model testing are turned off; setOutputCol picks the field of each
		// record that the model learns to predict.
		AlgorithmParameters algoParams = new AlgorithmParameters().setDimension(256)
				.setCleanData(false).setTestModel(false).setOutputCol(actionName);
				Trainer trainer = TrainerFactory.getTrainer(trainerParams, algoParams);
				// Any exception from training is printed and rethrown, so no model id is returned
				// for a failed run.
				try {
					trainer.train();
					 ModelDetails modelDetails = trainer.getModelDetails();
					 modelID = modelDetails.getModelID();
					 logger.log(Level.INFO,"modelID in MLTraining::"+modelID);
					 long endTime=System.currentTimeMillis();
					 // Integer division truncates, so a 2,999 ms run logs as 2sec.
					 logger.log(Level.INFO,"Time taken::"+(endTime-startTime)/(1000)+"sec");
				} catch (Exception e) {
					e.printStackTrace();
					// MLException keeps its checked type; any other exception is wrapped in an
					// unchecked RuntimeException.
					if (e instanceof MLException) throw (MLException) e;
					throw new RuntimeException(e);
				}
		return modelID;
	}
	/**
	 * Retrains the existing model modelId with the records in filePath through UpdateBuilder,
	 * using the same algorithm settings as trainModel; action is used as the output column exactly
	 * as given, with no name mapping.
	 */
	public static String updateModel(String filePath,String modelId,String action) throws MLException{
		long startTime = System.currentTimeMillis();
		String  updateFile=filePath ;
		logger.log(Level.INFO,"updateFile::"+updateFile);
		DataProcessor dp = new DataProcessor.UpdateBuilder(modelId).setDataPath(updateFile).build();
		TrainerParameters trainerParams = new TrainerParameters(dp);
	    AlgorithmParameters algoParams = new AlgorithmParameters().setDimension(256).setCleanData(false).setTestModel(false).setOutputCol(action);

	    Trainer trainer = TrainerFactory.getTrainer(trainerParams, algoParams);
	    try {
			trainer.update();
			ModelDetails modelDetails = trainer.getModelDetails();
			modelID = modelDetails.getModelID();
			// Accuracy is only logged here, not returned.
			logger.log(Level.INFO,"modelID in MLTraining::"+modelID+"::accuracy calculated::"+modelDetails.getAccuracy());
			long endTime=System.currentTimeMillis();
			logger.log(Level.INFO,"Time taken for update::"+(endTime-startTime)/(1000)+"sec");
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof MLException) throw (MLException) e;
			throw new RuntimeException(e);
		}
	    return modelID;
		
	}
	/**
	 * Trains on a fixed sample file relative to the working directory, with no output column set;
	 * exceptions are printed and not rethrown, so after a failed run this returns whatever modelID
	 * already held, possibly null.
	 */
	public static String trainModel() throws MLException{
		long startTime = System.currentTimeMillis();
		String corpusPath="..\\zlabs-ml\\sample.json";
		DataProcessor dataProcessor =
			    new DataProcessor.TrainerBuilder(Algorithm.DOC2VEC_CLASSIFIER)
			    .setDataPath("..\\zlabs-ml\\sample.json").build();
		TrainerParameters trainerParams =
			    new TrainerParameters(dataProcessor);
		AlgorithmParameters algoParams = new AlgorithmParameters().setDimension(256)
				.setCleanData(false).setTestModel(false);
				Trainer trainer = TrainerFactory.getTrainer(trainerParams, algoParams);
				try {
					trainer.train();

					ModelDetails modelDetails = trainer.getModelDetails();
					modelID = modelDetails.getModelID();
					 long endTime=System.currentTimeMillis();
					 
				} catch (Exception e) {
					e.printStackTrace();
				}
		return modelID;
	}
	
	 /**
	  * Sends queryData as a JSON string to model modelID and returns an object with message
	  * SUCCESS and predictedvalue; any exception is printed and null is returned, so callers must
	  * check for null.
	  */
	 public static JSONObject queryModel(String modelID,JSONObject queryData) throws MLException{
		 try {
			 logger.log(Level.INFO, "inside querymodel in mltraining"+queryData+":::modelid::"+modelID);
			 Query query = QueryFactory.getQuery(new QueryParameters(modelID)
					 .setQueryString(queryData.toString()));
			 QueryResult qr = (QueryResult) query.getQueryResult();

			 JSONObject resultObject = new JSONObject();
			 String predictedValue="";
			 Map prediction = qr.getPredictionMap();
			 // Keeps only the last value the map iterates over, and an empty map leaves
			 // predictedvalue as the empty string; for example, a map holding category=Printers
			 // yields predictedvalue Printers.
			 for(Object value : prediction.values()){
				 predictedValue = value.toString();
			 }
			 //add to resultObject
			 resultObject.put("message", "SUCCESS");
			 resultObject.put("predictedvalue", predictedValue);

			 logger.log(Level.INFO,"getPredictionMap::"+qr.getPredictionMap());
			 logger.log(Level.INFO,"getDetailedResultMap::"+qr.getDetailedResultMap());
			 return resultObject;
		 }
		 catch (Exception e) {
			 e.printStackTrace();
			 return null;

		 }
	 }

}
