/*
 * Trains text classification models with the ML library and looks after the ZIA folder under the
 * root directory where its datasets and models live. The static block points the library's
 * directory and storage properties at that folder. train then picks Naive Bayes, fasttext or
 * doc2vec from the action name, algorithm and operation, and returns the model ID. createHistory
 * and updateTrainingDetails record a training run through the API layer and add schedules after a
 * first successful create. addEntries and deleteEntries edit a per-portal semicolon-delimited
 * correction file, while deleteOldModels, recursiveDelete and deleteDatasetFile prune files under
 * output.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.api.TrainerFactory;
import com.zlabs.ml.api.data.DataProcessor;
import com.zlabs.ml.api.train.ModelDetails;
import com.zlabs.ml.nlp.fasttext.FasttextParameters;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.UpdateType;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.zlabs.ml.wrapper.api.data.Data;
import com.zlabs.ml.wrapper.api.data.SimpleTextData;
import com.zlabs.ml.wrapper.api.train.Trainer;
import com.zlabs.ml.wrapper.api.train.TrainerParameters;
import com.zlabs.ml.wrapper.conf.MLConf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaBaseHandler {

    private static ZiaBaseHandler handler = null;
    private static Logger logger = Logger.getLogger(ZiaBaseHandler.class.getName());
    /**
     * Computed once at class load from the server root directory; every dataset and output path in
     * this class is built from it, so the dataset files live in ZIA/dataset and the models in
     * ZIA/output.
     */
    private static final String APPHOMENAME  = SDDataManager.getInstance().getRootDir()+File.separator+"ZIA";
    /**
     * Separates label from text in the Naive Bayes corpus; addEntries writes its "1;" and "0;"
     * prefixes with the same literal semicolon, so the two must stay in step.
     */
    private static final String DELIMITER = ";";
    // Point the ML library at the local ZIA directory and local file storage
    static
    {
       	// These properties are set during class initialization, before MLConf.init and before any
       	// train call in this class can run.
       	System.setProperty("mlservice.dir",APPHOMENAME);
       	System.setProperty("model.storage.path",APPHOMENAME);
        System.setProperty("file.storage.implementaion", "com.zlabs.ml.wrapper.storage.LocalFileStorageHandler");
    	try {
    		MLConf.init(APPHOMENAME, false);
    	} catch (Exception e) {
			// A failed init is only printed, so the class still loads and later training calls go
			// ahead regardless.
			e.printStackTrace();
		}

    }

    /**
     * The constructor is public, so getInstance does not stop other instances; all fields are
     * static, so every instance behaves the same.
     */
    public ZiaBaseHandler() {
    }

    public static ZiaBaseHandler getInstance() throws Exception {
    	logger.entering("ZiaBaseHandler", "getInstance()");
        // Lazy creation without a lock: two threads may each build an instance, which is harmless
        // only because the handler holds no instance state.
        if (handler == null) {
            handler = new ZiaBaseHandler();
        }
    	logger.exiting("ZiaBaseHandler", "getInstance()");
        return handler;
    }

    /**
     * Returns the model ID from the library; accuracy is computed for every branch but only
     * logged.
     */
    public String train(TrainingParameter trParams) throws Exception {
    	// Locking on the class object lets only one training run at a time, whichever instance it
    	// is called on.
    	synchronized (ZiaBaseHandler.class) {
			String corpusPath = trParams.getCorpusPath(), stopWordsPath = trParams.getStopWordsPath();
			logger.log(Level.INFO,"corpus path::" + corpusPath);
			String modelID = null;
			double accuracy = 0;
			long startTime = System.currentTimeMillis();
			// Approval and reopen prediction always train a fresh Naive Bayes model on the
			// semicolon file, ignoring the operation and any existing model ID; tokens shorter
			// than 2 are dropped and the stop-word file is applied only when given.
			if(trParams.getActionName().equalsIgnoreCase("approvalprediction") ||trParams.getActionName().equalsIgnoreCase("reopenprediction"))
			{
				com.zlabs.ml.api.data.DataProcessor 			dataPrcsr 		= new DataProcessor.TrainerBuilder(com.zlabs.ml.api.train.Algorithm.NAIVE_BAYES_CLASSIFICATION)
																						.setDelimiter(DELIMITER)
																						.setDataPath(corpusPath)
																						.build();
	
				com.zlabs.ml.api.train.TrainerParameters 	trainerParams 	= new com.zlabs.ml.api.train.TrainerParameters(dataPrcsr);
				com.zlabs.ml.algo.classification.naivebayes.AlgorithmParameters algoParams 	= new com.zlabs.ml.algo.classification.naivebayes.AlgorithmParameters()
																						.setMinTokenLength(2)
																						.setTestModel(false);
				if (stopWordsPath != null) {
					algoParams = algoParams.setStopwordPath(stopWordsPath);
				}
				com.zlabs.ml.api.train.Trainer					trainer	 		= TrainerFactory.getTrainer(trainerParams, algoParams);
				trainer.train();
				ModelDetails modelDetails = trainer.getModelDetails();
				modelID = modelDetails.getModelID();
				accuracy = modelDetails.getAccuracy();
	
	        } 
			else
		    {
		        // Any action other than categoryprediction predicts the "template" column, so
		        // "templateprediction" and any unexpected name both map to "template".
		        String colName = trParams.getActionName().equalsIgnoreCase("categoryprediction")?"category":"template";
		        // Case-sensitive match: only exactly "FASTTEXT" takes the fasttext path, and every
		        // other value, including "fasttext", trains doc2vec.
		        if(trParams.getAlgorithm().equals("FASTTEXT"))
		        {
		        	JSONObject algoParameters = new JSONObject();
		        	algoParameters.put("outputCol", colName);
		        	AlgorithmParameters algoParams = new FasttextParameters(algoParameters);
		        	Data simpleData = new SimpleTextData(trParams.getCorpusPath());
		        	Algorithm algorithm = Algorithm.getAlgorithm("fasttext");

		        	// Any operation other than "create", ignoring case, is treated as an update of
		        	// the model whose ID trParams carries.
		        	if(trParams.getOperation().equalsIgnoreCase("create"))
		        	{
		        		ModelKey modelKey = new ModelKey(algorithm);
		        		TrainerParameters trainerParameters = new TrainerParameters(simpleData, modelKey);
		                com.zlabs.ml.wrapper.api.train.Trainer trainer = Trainer.getTrainer(algorithm);
                        try {
							// The model ID and accuracy are read from the response keys "modelId"
							// and "Accuracy".
							org.json.JSONObject response = trainer.train(trainerParameters, algoParams, Storage.STRATUS);
							modelID = response.getString("modelId");
							accuracy = response.getDouble("Accuracy");
						} catch (Throwable t) {
							// Fall back to a DOC2VEC model when fasttext training fails
							t.printStackTrace();
							// The fallback changes trParams itself (algorithm becomes DOC2VEC and
							// the corpus path changes), so the caller sees the altered parameters
							// after train returns.
							ModelDetails modelDetails = handleFastTextFailure(trParams, colName);
							modelID = modelDetails.getModelID();
							accuracy = modelDetails.getAccuracy();
						}
		        	}
		        	else
		        	{
		        		ModelKey modelKey = new ModelKey(algorithm,null,trParams.getModelID());
		        		TrainerParameters trainerParameters = new TrainerParameters(simpleData, modelKey);
		                com.zlabs.ml.wrapper.api.train.Trainer trainer = Trainer.getTrainer(algorithm);
                        // INPLACE update keeps the same model, which is why the ID below comes
                        // from trParams rather than from the response.
                        org.json.JSONObject response = trainer.update(trainerParameters, algoParams, UpdateType.INPLACE, Storage.STRATUS);
                        modelID = trParams.getModelID();
						accuracy = response.getDouble("Accuracy");
		        	}
		        }
		        else
		        {
		        		// These doc2vec settings (256 dimensions, no cleaning, no test run) repeat
		        		// those in handleFastTextFailure; changing one without the other makes
		        		// fallback models differ from direct ones.
		        		com.zlabs.ml.algo.classification.doc2vec.AlgorithmParameters algoParams 	= new com.zlabs.ml.algo.classification.doc2vec.AlgorithmParameters()
		        																				.setDimension(256)
		        																				.setCleanData(false)
		        																				.setTestModel(false)
		        																				.setOutputCol(colName);
		        		if(trParams.getOperation().equalsIgnoreCase("create"))
		        		{
		               	 	com.zlabs.ml.api.data.DataProcessor 			dataProcessor 		= new DataProcessor.TrainerBuilder(com.zlabs.ml.api.train.Algorithm.DOC2VEC_CLASSIFIER)
                        																				.setDataPath(trParams.getCorpusPath())
                        																				.build();

		               	 	com.zlabs.ml.api.train.TrainerParameters 		trParams1 			= new com.zlabs.ml.api.train.TrainerParameters(dataProcessor);
		               	 	com.zlabs.ml.api.train.Trainer trainer 								= TrainerFactory.getTrainer(trParams1, algoParams);
                        	trainer.train();
                        	ModelDetails modelDetails = trainer.getModelDetails();
                        	modelID = modelDetails.getModelID();
							accuracy = modelDetails.getAccuracy();
		        		}
		        		else
		        		{
		        			// UpdateBuilder starts from the existing model ID, and the ID is still
		        			// read back from the model details afterwards.
		        			com.zlabs.ml.api.data.DataProcessor 			dataProcessor 		= new DataProcessor.UpdateBuilder(trParams.getModelID())
                        																				.setDataPath(trParams.getCorpusPath())
                        																				.build();

		               	 	com.zlabs.ml.api.train.TrainerParameters 		trParams1 			= new com.zlabs.ml.api.train.TrainerParameters(dataProcessor);
		               	 	com.zlabs.ml.api.train.Trainer trainer 								= TrainerFactory.getTrainer(trParams1, algoParams);
                        	trainer.update();
                        	ModelDetails modelDetails = trainer.getModelDetails();
                        	modelID = modelDetails.getModelID();
							accuracy = modelDetails.getAccuracy();
		        		}
		        }
		    }
			long endTime = System.currentTimeMillis();
			logger.log(Level.INFO,"modelID::" + modelID);
			logger.log(Level.INFO,"accuracy::" + accuracy);
			// Integer division truncates, so 1999 ms is logged as 0sec and 2500 ms as 2sec.
			logger.log(Level.INFO,"Time taken for training ::" + (endTime-startTime)/1000 + "sec");
			return modelID;
		}
    }

    /**
     * Copies the module and job IDs, row count, first and last record, user and operation from the
     * training parameter and lets AIUtil create the history record.
     */
    public static TrainingDetail createHistory(TrainingParameter trainingParameter) throws Exception {
        TrainingHistoryParameter histParams = new TrainingHistoryParameter();
        AIModule aimodule = trainingParameter.getAimodule();
        TrainingJob job = trainingParameter.getJob();
        histParams
           .setModuleId(aimodule.getId())
           .setJobId(job.getId())
           .setRecordCount(trainingParameter.getRowCount())
           .setFirstRecord(trainingParameter.getFirstRecord())
           .setLastRecord(trainingParameter.getLastRecord())
           .setUserId(trainingParameter.getUserID())
           .setOperation(trainingParameter.getOperation());

        return AIUtil.createHistory(histParams);
    }


    /**
     * Pushes the training detail through the API layer as the training user, then adds schedules;
     * any exception, including a null status, is logged and swallowed, so callers never see a
     * failure.
     */
    public static void updateTrainingDetails(TrainingDetail training, TrainingParameter trainingParameter)
    {

        try {
            String apiUrl = "zia_training_detail";
            SDPAPIUtil.invokeAPICall(apiUrl, training.getId(), EntityOperation.UPDATE, training, null, null, true, trainingParameter.getUserID(), false, null);
            String trainingstatus = training.getStatus();
            logger.log(Level.FINE, "trainingstatus after::" + trainingstatus);

            // Schedules are added only for a completed create run, so update runs never add them
            // again; approval and reopen get the update schedule, other actions the daily update
            // schedule.
            if (trainingstatus.equalsIgnoreCase("completed") && trainingParameter.getOperation().equalsIgnoreCase("create")) {
                logger.log(Level.INFO,"next to start accuracy and update schedule");
                TrainingScheduler.addAIAccuracySchedule();
                if (trainingParameter.getActionName().equalsIgnoreCase("approvalprediction") ||trainingParameter.getActionName().equalsIgnoreCase("reopenprediction"))
                {
                     TrainingScheduler.addAIUpdateSchedule();
                }
                else
                {
                     TrainingScheduler.addAIDailyUpdateSchedule();
                }
            }

        } catch (Exception ex) {
        	 logger.log(Level.SEVERE, ex.getMessage());
        }


    }


    /**
     * Appends each entry of addedData as its own line, labelled "1;" when forData is "positive"
     * and "0;" for any other value.
     */
    public void addEntries(JSONArray addedData,String forData,String action) throws Exception{

    	logger.log(Level.FINE,"==== add process started for ==== {0}::addedentries::{1}::for action::{2}",new Object[] {forData, addedData, action});

        Long 		currentPortal 	= MDHThreadLocal.getHelpdesk();
        String 		subFileName  	= "emailapproval";
        // Only reopenprediction uses the "reopen" file; every other action writes to the email
        // approval file.
        if(action.equalsIgnoreCase("reopenprediction"))
    		subFileName = "reopen";
    	String fileName		= "customized-"+subFileName+".csv";

    	// Non-default portals get their own file; for example portal 5 with reopenprediction
    	// writes customized-reopen-5.csv.
    	if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal))

        	fileName	= "customized-"+subFileName+"-"+currentPortal+".csv";

    	String filePath= APPHOMENAME+File.separator+"dataset"+File.separator+fileName;

        try{
	    	   for(int i = 0 ; i < addedData.length();i++){
	    		   String data = addedData.getString(i);
	    		   // A writer is opened in append mode for each entry and closed in the finally
	    		   // block, so each line reaches disk before the next entry is handled.
	    		   BufferedWriter brWriter = new BufferedWriter(new FileWriter(new File(filePath), true));

	        	   try {
	        		   // A newline is written before an entry only when the file already has
	        		   // content, so the file never ends with a newline, matching how
	        		   // deleteEntries writes its last line.
	        		   if(new File(filePath).length()>1)
	        			   brWriter.write("\n");

	        		    if(forData.equals("positive")) {

		            	   brWriter.write("1;"+data);
		            	   brWriter.flush();
	        		    }
		            	else {
		            		brWriter.write("0;"+data);
		            		brWriter.flush();
		            	}
	        	   }
	        	   catch(Exception ex)
	        	   {
	        		   // Rethrown so the outer catch logs the file path and passes the failure on
	        		   // to the caller.
	        		   throw ex;
	        	   }
	        	   finally{
	        		   brWriter.close();
	        	   }
	    	   }

	       }
    	    catch(Exception ex)
    	    {
    	    	logger.log(Level.SEVERE, "Unable to write entries to dataset file " + filePath, ex);
    	    	throw ex;
    	    }
    }

    /**
     * Rewrites the portal's correction file, keeping only lines whose text field is not one of
     * the entries of delEntries. The file name follows the same rule as in
     * addEntries.
     */
    public void deleteEntries(JSONArray delEntries, String action) throws Exception {
    	logger.log(Level.FINE, "==== delete process started for ==== {0}::for action::{1}", new Object[] {delEntries, action});
    	// Entries are trimmed before matching, so " reset password " removes a line whose text is
    	// "reset password".
    	Set<String> deletedSet = new HashSet<String>();
    	for (int i = 0; i < delEntries.length(); i++) {
    		deletedSet.add(delEntries.optString(i).trim());
    	}
        try {
        	Long 		currentPortal 	= MDHThreadLocal.getHelpdesk();
            String 		subFileName  	= "emailapproval";
            if(action.equalsIgnoreCase("reopenprediction")) {
    			subFileName = "reopen";
            }

            String fileName		= "customized-"+subFileName+".csv";

        	if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
            	fileName	= "customized-"+subFileName+"-"+currentPortal+".csv";
        	}

        	String filePath= APPHOMENAME+File.separator+"dataset"+File.separator+fileName;

            File inputFile = new File(filePath);
            // A missing file raises FileNotFoundException, which is caught at the end and printed,
            // so the method returns without changing anything.
            FileReader fr = new FileReader(new File(filePath));
            BufferedReader br = new BufferedReader(fr);
            List<String> datalist = new ArrayList<String>();
            String line = null;

            try {
            while ((line = br.readLine()) != null) {

            	// Blank lines are dropped, so the rewritten file contains none.
            	if(line.trim().equals("")) {
            		continue;
            	}

            	// Only the text after the first ";" is compared, whole, with each entry to delete.
            	String line1 = line.substring(line.indexOf(';') + 1);

                // For example "1;reset password" is removed by the entry "reset password"; a line
                // with no ";" has indexOf -1, so the whole line is compared.
                if (!deletedSet.contains(line1.trim())) {
                    datalist.add(line);
                }
            }
            } finally {
            	br.close();
            }
            // The reader is closed before this writer truncates the file; if every line was
            // removed, the file is left empty.
            PrintWriter pw = new PrintWriter(new FileWriter(inputFile));
            try {
            for (int i=0;i<datalist.size();i++) {
            	String str=datalist.get(i);
            	// The last line is printed without a line break, keeping the no-trailing-newline
            	// layout that addEntries relies on.
            	if(i ==datalist.size()-1){
	            	pw.print(str);
            	}else{
            	pw.println(str);
            	}
            	pw.flush();
            }
            } finally {
            	pw.close();
            }
         } catch (FileNotFoundException ex) {
             ex.printStackTrace();

         } catch (IOException ex) {
             ex.printStackTrace();

         }
     }

    /**
     * Keeps only the newest max_models models of the module, always sparing the default model,
     * then deletes the training details and output folders of the rest.
     */
    public void deleteOldModels(AIModule aimodule) throws Exception
    {
    	 logger.log(Level.INFO,"inside delete oldmodels::"+aimodule.getId());
    	 // A non-numeric max_models value makes Integer.valueOf throw NumberFormatException before
    	 // anything is deleted.
    	 int maxModels = Integer.valueOf(AIUtil.getAIProperty("max_models"));
    	 DataObject md 	  = ZIAModelDAO.getInstance().getDefaultModelDO();
    	 // Only the first AI_DefaultModel row is read; without one, no model is exempt from
    	 // deletion.
    	 Row row 		= md.getRow("AI_DefaultModel",(Criteria) null);
    	 Long defautModelTR = null;
    	 if(row!=null)
    	 defautModelTR = (Long)row.get("TRAININGID");

    	 List trainingIDList = new ArrayList();
    	 List<String> modelList = new ArrayList<String>();
    	 SelectQuery sqlImpl=(SelectQuery)(new SelectQueryImpl(Table.getTable("AI_ZIAModel")));
    	 sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "ID"));
         sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "MODELID"));
         sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "TRAININGID"));
         // Sorting on ID descending puts the newest models first, which the counting loop below
         // depends on.
         SortColumn sc = new SortColumn(Column.getColumn("AI_ZIAModel", "ID"),false);
         sqlImpl.addSortColumn(sc);
         Criteria moduleCri 		= new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"),aimodule.getId(),QueryConstants.EQUAL);
         sqlImpl.setCriteria(moduleCri);
    	 DataObject dobj = ResourcesUtil.getInstance().get(sqlImpl);
    	 int rowCount = 0;
    	 if(dobj.containsTable("AI_ZIAModel")){
    	 Iterator<Row> itr  = dobj.getRows("AI_ZIAModel");
    	 	// Rows are newest first; everything past maxModels is removed, except the default model
    	 	while(itr.hasNext()){
    	 		rowCount +=1;
    	 		 row   	= itr.next();
    	 		// For example, with max_models 3 and 5 rows, rows 4 and 5 are collected; a skipped
    	 		// default model still counts toward the total.
    	 		if(rowCount>maxModels){
    	 			Long trainingId = (Long)row.get("TRAININGID");
    	 			if(defautModelTR!=null){
    	 				if(trainingId.compareTo(defautModelTR)==0){
    	 					continue;
    	 				}
    	 			}
    	 			trainingIDList.add(trainingId);
    	 			String model = (String)row.get("MODELID");
    	 			modelList.add(model);
    	 		}
    	 	}
    	 }

    	 logger.log(Level.INFO,"trainingID List::"+trainingIDList+"::modellist::"+modelList);
    	 // Training details are removed with a single IN criterion built from the collected
    	 // training IDs.
    	 Criteria delCri = new Criteria(Column.getColumn("AI_TrainingDetail","TRAININGID"),trainingIDList.toArray(),QueryConstants.IN);
    	 logger.log(Level.FINE,"delCri::"+delCri);
    	 ResourcesUtil.getInstance().delete(delCri);
    	 File outputDir = new File(APPHOMENAME+File.separator+"output");
    	 File[] files = outputDir.listFiles();
         for (int i = 0; i < files.length; i++) {
        	 // Model folders under output are named by model ID, so only exact name matches are
        	 // removed.
        	 if(modelList.contains(files[i].getName())){
        		 recursiveDelete(files[i]);
        	 }
         }

    }

    /**
     * Deletes depth-first, children before the parent, because File.delete cannot remove a
     * non-empty directory; the delete result is not checked, so the log line appears even when
     * deletion fails.
     */
    public void recursiveDelete(File file){
       if(!file.exists()){
           return;
       }
       if(file.isDirectory()){
           for(File f : file.listFiles()){
               recursiveDelete(f);
           }
       }
       file.delete();
       logger.log(Level.INFO,"Deleted file/folder: " + file.getAbsolutePath());
    }

    /**
     * Removes the corpus file and, for a fasttext model with an ID, the same-named copy inside
     * that model's output folder.
     */
    public void deleteDatasetFile(TrainingParameter trainingParameter)
    {
    	File datasetFile = new File(trainingParameter.getCorpusPath());
        datasetFile.delete();
        if (trainingParameter.getModelID() != null && trainingParameter.getAlgorithm().equals("FASTTEXT")) {
            datasetFile = new File(APPHOMENAME + File.separator + "output" + File.separator + trainingParameter.getModelID() + File.separator + datasetFile.getName());
            datasetFile.delete();
        }
    }

    /**
     * Retrains from scratch as doc2vec after a fasttext failure, using the same output column.
     */
    private ModelDetails handleFastTextFailure(TrainingParameter trParams,String outputColumn) throws Exception {
    	// This must run before the algorithm is changed, because deleteDatasetFile removes the
    	// output copy only while the algorithm is still FASTTEXT.
    	deleteDatasetFile(trParams);
    	trParams.setAlgorithm("DOC2VEC");
		// The dataset is written again after the switch to DOC2VEC, and its new path replaces the
		// corpus path in trParams.
		File file = AIFileUtil.writeDataIntoFile(trParams);
		trParams.setCorpusPath(file.getPath());
     	com.zlabs.ml.api.data.DataProcessor 			dataProcessor 		= new DataProcessor.TrainerBuilder(com.zlabs.ml.api.train.Algorithm.DOC2VEC_CLASSIFIER)
                                                                             .setDataPath(trParams.getCorpusPath())
                                                                             .build();

     	com.zlabs.ml.api.train.TrainerParameters 		trParams1 			= new com.zlabs.ml.api.train.TrainerParameters(dataProcessor);
     	com.zlabs.ml.algo.classification.doc2vec.AlgorithmParameters algoParams 	= new com.zlabs.ml.algo.classification.doc2vec.AlgorithmParameters()
                                                                                             .setDimension(256)
                                                                                             .setCleanData(false)
                                                                                             .setTestModel(false)
                                                                                             .setOutputCol(outputColumn);

     	com.zlabs.ml.api.train.Trainer trainer 		= TrainerFactory.getTrainer(trParams1, algoParams);
     	trainer.train();
     	ModelDetails modelDetails = trainer.getModelDetails();
     	return modelDetails;
	}

}
