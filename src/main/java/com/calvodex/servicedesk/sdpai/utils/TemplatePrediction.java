/*
 * Trains and queries template prediction models through one shared instance. trainData fetches the
 * training job named by the parameters and records a training history entry. It then trains,
 * stores the model record and marks the history COMPLETED, or marks it FAILED on any throwable,
 * and the dataset file is deleted either way. queryData sends the query text either to the
 * fasttext wrapper with top 3 results or to the generic query factory by model ID. It returns a
 * JSON object with message and prediction, or null on failure.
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

public class TemplatePrediction extends ZiaBaseHandler implements ZiaInstanceHandler{
	
	private static TemplatePrediction templatePrediction = null;
	
	private static Logger logger=Logger.getLogger(TemplatePrediction.class.getName());

	
	/**
	 * Builds the instance on the first call and returns that same one on every later call.
	 */
	public static TemplatePrediction getInstance() throws Exception {
    	 logger.entering("TemplatePrediction", "getInstance()");
         if (templatePrediction == null) 
         {
        	 templatePrediction = new TemplatePrediction();
         }
         logger.exiting("TemplatePrediction", "getInstance()");
         return templatePrediction;
	    }
	
	@Override
	public String trainData(TrainingParameter trParams) throws MLException 
	{  String modelId =null;
	    TrainingDetail historyDetails=null;
	    try {
			logger.log(Level.INFO, "inside train block");
			AIModule aimodule =trParams.getAimodule();
			String operation =trParams.getOperation();
			// The job ID comes from the parameters, and the job bean is read back through the
			// zia_training_job API and set on trParams before history creation and training.
			Long jobId = AIUtil.getTrainingJobID(trParams);
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
	        TrainingJob trainingJob = (TrainingJob)apiRequest.er.getData();
	        trParams.setJob(trainingJob);
	            historyDetails  = createHistory(trParams);
	            modelId = train(trParams);
	            trParams.setModelID(modelId);
	            // A null or empty model ID skips the model record and leaves the history status
	            // unchanged, and that value is then returned.
	            if(modelId !=null && !modelId.isEmpty())
	            {
	            ModelParameter modelParams= new ModelParameter();
	            modelParams.setModuleId(aimodule.getId()).setModelId(modelId).setUserId(trParams.getUserID())
	            .setTrainingId(historyDetails.getId()).setOperation(operation).setActionName(trParams.getActionName()).setAlgorithm(trParams.getAlgorithm());

	            	// The algorithm must match FASTTEXT exactly, while the operation match ignores
	            	// case. A FASTTEXT update rewrites the existing model record, and any other
	            	// case creates a new record and then calls deleteOldModels for the module.
	            	if(trParams.getAlgorithm().equals("FASTTEXT") && trParams.getOperation().equalsIgnoreCase("update"))
	            	{
	            		ZIAModelDAO.getInstance().updateModel(modelParams);
	            	}
	            	else
	            	{
	            		ZIAModelDAO.getInstance().createModel(modelParams);
	            		deleteOldModels(trParams.getAimodule());
	            	}
	                 historyDetails.setStatus("COMPLETED");
	                 updateTrainingDetails(historyDetails, trParams);
	            }
	        
		}catch (Throwable ex) 
         {
			// Any throwable, including a null algorithm in the check above, ends here and makes
			// the method return null.
			logger.log(Level.SEVERE,ex.getMessage());
	        ex.printStackTrace();
	        modelId = null;
	        // the history entry exists only if the failure came after it was created
	        if (historyDetails != null)
	        {
	        historyDetails.setStatus("FAILED");
	        updateTrainingDetails(historyDetails, trParams);	
	        }
		} 
	    finally
	    {
	    	//delete the training file from the path after training
	    	deleteDatasetFile(trParams);
	    	
	    }
		return modelId;
	    
	}
	
	@Override
	public JSONObject queryData(QueryParameter queryParameter) throws MLException 
	{  
		try {
			logger.log(Level.INFO, "inside querymodel in mltraining");
			JSONObject 	resultObject=new JSONObject();
			// The exact string FASTTEXT selects the wrapper API path, and every other algorithm
			// value goes through the generic query factory.
			if (queryParameter.getAlgorithm().equals("FASTTEXT")) 
			{
				Algorithm algorithm =Algorithm.getAlgorithm("fasttext");				
		        ModelKey modelKey = new ModelKey(algorithm, null, queryParameter.getModelID());
		        // The whole query data is sent as one text, so only the first response entry is
		        // read below.
		        List<String> queryList = Arrays.asList(queryParameter.getQueryData().toString());
		        SimpleTextData textData = new SimpleTextData(queryList);
		        QueryParameters queryParameters = new QueryParameters(modelKey, textData);
		        Query  query = Query.getQuery(algorithm);
		        JSONObject algorithmParamsJson = new JSONObject();
		        // topK is passed as the string 3, which yields the top results logged below; only
		        // predictionValue is returned.
		        algorithmParamsJson.put("topK","3");  
		        FasttextParameters ftParams = new FasttextParameters(algorithmParamsJson);
		        QueryResponse result = query.query(queryParameters, ftParams, Storage.STRATUS);
		        JSONObject resultJson = result.toJSON().getJSONObject(0);
				logger.log(Level.INFO,"predicted template id ::" + resultJson.get("predictionValue"));
     		    logger.log(Level.INFO,"top 3 predicted templates ::" + resultJson.get("topResults"));
     		    resultObject.put("message", "SUCCESS");
     		    resultObject.put("prediction", resultJson.get("predictionValue"));
	   
			}
			
			else {
				// The generic path loads the model by ID and queries it with the query data's
				// string form.
				com.zlabs.ml.api.query.Query query =QueryFactory.getQuery(new com.zlabs.ml.api.query.QueryParameters(queryParameter.getModelID()).setQueryString(queryParameter.getQueryData().toString()));
				  	/* Get the query result */
		        QueryResult qr = (QueryResult) query.getQueryResult();
		        String predictedValue ="";
		        // Result for DataPoint
		        Map prediction =qr.getPredictionMap();
		        // Each value overwrites predictedValue, so the last value of the prediction map is
		        // returned, and an empty map returns an empty string.
		        for(Object value:prediction.values())
		        {  
		        	predictedValue = value.toString();
		        }
		       
		      logger.log(Level.INFO,"Predicted Template :: " + qr.getPredictionMap());
		      logger.log(Level.INFO,"Detailed Result Map :: " + qr.getDetailedResultMap());
		      resultObject.put("message", "SUCCESS");
	    	  resultObject.put("prediction", predictedValue);
			   
			}
			
			return resultObject;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
			
		}
			
	}

}
