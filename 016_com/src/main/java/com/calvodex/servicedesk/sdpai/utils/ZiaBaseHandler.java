/*
 * Trains text-prediction models through an ML service whose home is a "ZIA" folder under the
 * server root, and manages the CSV datasets and model output folders kept there. train chooses
 * fasttext for category or template prediction when the algorithm is FASTTEXT, and otherwise calls
 * trainWVCSModel; it also falls back to trainWVCSModel when a fasttext create fails. A class-wide
 * lock makes trainings run one at a time. addEntries and deleteEntries append to, or filter, a
 * per-portal "customized-" CSV in which each line is a 1 or 0 label, a semicolon, then text.
 * createHistory and updateTrainingDetails record a run and, after a completed create, register
 * follow-up schedules, while deleteOldModels prunes database rows and output folders beyond a
 * configured count.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.algo.clustering.wvcsreopen.WVCSNLPParameters;
import com.zlabs.ml.nlp.fasttext.FasttextParameters;
import com.zlabs.ml.wrapper.api.Method;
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

	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static ZiaBaseHandler handler = null;
	private static Logger logger = Logger.getLogger(ZiaBaseHandler.class.getName());

	/**
	 * Root folder for the ML service; the dataset and output subfolders used below are resolved
	 * against it.
	 */
	private static final String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
	/**
	 * Separates the label digit from the entry text on each dataset line, as in "1;some text".
	 */
	private static final String DELIMITER = ";";

	static {
		// The property is set before MLConf.init so the ML library resolves its home directory. An
		// init failure is only printed, so the class still loads.
		System.setProperty("mlservice.dir", APPHOMENAME);
		try {
			MLConf.init(APPHOMENAME, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static ZiaBaseHandler getInstance() throws Exception {
		logger.entering("ZiaBaseHandler", "getInstance()");
		if (handler == null) {
			handler = new ZiaBaseHandler();
		}
		logger.exiting("ZiaBaseHandler", "getInstance()");
		return handler;
	}

	/**
	 * Returns the ID of the trained or updated model. Approval and reopen prediction always go to
	 * WVCS; other actions go to fasttext only when the algorithm is exactly "FASTTEXT".
	 */
	public String train(TrainingParameter trParams) throws Exception {
		// Locking on the class object, not on this instance, serialises train calls across every
		// handler object.
		synchronized (ZiaBaseHandler.class) {
			String modelID = null;
			String corpusPath = trParams.getCorpusPath();
			String stopwordsPath = trParams.getStopWordsPath();
			logger.log(Level.INFO, "corpus path::" + corpusPath);
			long startTime = System.currentTimeMillis();
			if (!trParams.getActionName().equalsIgnoreCase("approvalprediction")
					&& !trParams.getActionName().equalsIgnoreCase("reopenprediction")) {
				// categoryprediction maps to the "category" column, and any other action reaching
				// here, such as templateprediction, maps to "template".
				String outputColumn = trParams.getActionName().equalsIgnoreCase("categoryprediction") ? "category"
						: "template";
				
				if (trParams.getAlgorithm().equals("FASTTEXT")) {
					JSONObject algorithmParamsJson = new JSONObject();
					algorithmParamsJson.put("outputCol", outputColumn);
					AlgorithmParameters algorithmParams = new FasttextParameters(algorithmParamsJson);
					  	Data data = new SimpleTextData(trParams.getCorpusPath());
						Algorithm algorithm = Algorithm.getAlgorithm("fasttext");
						// Only "create" (in any case) trains a new model; every other operation
						// updates the existing model given by trParams.getModelID().
						if (trParams.getOperation().equalsIgnoreCase("create")) {
							ModelKey modelKey = new ModelKey(algorithm);
							TrainerParameters trainerParams = new TrainerParameters(data, modelKey);
							Trainer trainer = Trainer.getTrainer(algorithm);
							try {
								// The trainer response must carry "modelId" and "Accuracy"; the
								// accuracy is only logged.
								JSONObject response = trainer.train(trainerParams, algorithmParams, Storage.STRATUS);
								modelID = (String) response.getString("modelId");
								double accuracy = response.getDouble("Accuracy");
								logger.log(Level.INFO, "accuracy::" + accuracy);
							} catch(Throwable t) {
								// fall back to a WVCS model when fasttext training fails
								t.printStackTrace();
								// On any fasttext failure the current dataset file is removed and
								// the algorithm is switched to WVCS before AIFileUtil writes the
								// data again. The new file path becomes the corpus path, so
								// trainWVCSModel reads the rewritten file.
								deleteDatasetFile(trParams);
								 trParams.setAlgorithm("WVCS");
								 File file= AIFileUtil.writeDataIntoFile(trParams);
								 trParams.setCorpusPath(file.getPath());
								modelID = trainWVCSModel(trParams);
							} 
						} else {
							// An in-place update keeps the model's identity, so the returned ID is
							// the one passed in rather than one read from the response.
							ModelKey modelKey = new ModelKey(algorithm, null, trParams.getModelID());
							TrainerParameters trainerParams = new TrainerParameters(data, modelKey);
							Trainer trainer = Trainer.getTrainer(algorithm);
							JSONObject response = trainer.update(trainerParams, algorithmParams, UpdateType.INPLACE,
									Storage.STRATUS);
							modelID = trParams.getModelID();
							double accuracy = response.getDouble("Accuracy");
							logger.log(Level.INFO, "accuracy::" + accuracy);
						}
					} else {
						modelID = trainWVCSModel(trParams);
					}
			} else {
				modelID = trainWVCSModel(trParams);
			}
			long endTime = System.currentTimeMillis();
			logger.log(Level.INFO, "modelID::" + modelID);
			// Integer division drops the remainder, so a run of 125400 ms is logged as 125 sec.
			logger.log(Level.INFO, "Time taken for training ::" + ((endTime - startTime) / 1000) + "sec");
			return modelID;
		}
	}

	/**
	 * Copies the module ID, job ID, record count, first and last record, user and operation into a
	 * history parameter, and AIUtil creates the TrainingDetail from it.
	 */
	public static TrainingDetail createHistory(TrainingParameter trainingParameter) throws Exception {
		TrainingHistoryParameter historyParams = new TrainingHistoryParameter();
		AIModule aimodule = trainingParameter.getAimodule();
		TrainingJob job = trainingParameter.getJob();
		historyParams.setModuleId(aimodule.getId()).setJobId(job.getId())
				.setRecordCount(trainingParameter.getRowCount()).setFirstRecord(trainingParameter.getFirstRecord())
				.setLastRecord(trainingParameter.getLastRecord()).setUserId(trainingParameter.getUserID())
				.setOperation(trainingParameter.getOperation());

		return AIUtil.createHistory(historyParams);
	}

	/**
	 * Pushes the given training detail through the v3 API update call. Any exception, including a
	 * null status, is logged as severe and never reaches the caller.
	 */
	public static void updateTrainingDetails(TrainingDetail training, TrainingParameter trainingParameter) {
		try {
			SDPAPIUtil.invokeAPICall("zia_training_detail", training.getId(), EntityOperation.UPDATE, training,
					null, null, true, trainingParameter.getUserID(), false, null);
			String trainingstatus = training.getStatus();
			logger.log(Level.FINE, "trainingstatus after::" + trainingstatus);
			// Schedules are added only for a completed create. Approval and reopen prediction get
			// the update schedule; every other action gets the daily update schedule.
			if (trainingstatus.equalsIgnoreCase("completed")
					&& trainingParameter.getOperation().equalsIgnoreCase("create")) {
				logger.log(Level.INFO, "next to start accuracy and update schedule");
				TrainingScheduler.addAIAccuracySchedule();
				if (trainingParameter.getActionName().equalsIgnoreCase("approvalprediction")
						|| trainingParameter.getActionName().equalsIgnoreCase("reopenprediction")) {
					TrainingScheduler.addAIUpdateSchedule();
				} else {
					TrainingScheduler.addAIDailyUpdateSchedule();
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage());
		}
	}

	/**
	 * Appends each string in addedData as one line to the approval or reopen dataset, labelled 1
	 * when forData is "positive" and 0 for any other value.
	 */
	public void addEntries(JSONArray addedData, String forData, String action) throws Exception {
		logger.log(Level.FINE, "==== add process started for ==== {0}::addedentries::{1}::for action::{2}", new Object[] { forData, addedData, action });
		Long currentPortal = MDHThreadLocal.getHelpdesk();
		String subFileName = "emailapproval";
		if (action.equalsIgnoreCase("reopenprediction")) {
			subFileName = "reopen";
		}
		// The default helpdesk uses "customized-emailapproval.csv" or "customized-reopen.csv";
		// another portal gets its ID added, so portal 5 writes "customized-reopen-5.csv". Any
		// action other than reopenprediction uses the emailapproval file.
		String fileName = "customized-" + subFileName + ".csv";
		if (!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
			fileName = "customized-" + subFileName + "-" + currentPortal + ".csv";
		}
		String filePath = APPHOMENAME + File.separator + "dataset" + File.separator + fileName;
		try {
			for (int i = 0; i < addedData.length(); i++) {
				String data = addedData.getString(i);
				// A new writer in append mode is opened for each entry and closed in the finally
				// block, so entries written before a failure stay in the file.
				BufferedWriter brWriter = new BufferedWriter(new FileWriter(new File(filePath), true));
				try {
					// A newline goes before an entry only when the file already holds more than
					// one byte. The first entry therefore starts at the top, and the file never
					// ends with a newline.
					if (new File(filePath).length() > 1) {
						brWriter.write("\n");
					}
					if (forData.equals("positive")) {
						brWriter.write("1" + DELIMITER + data);
						brWriter.flush();
					} else {
						brWriter.write("0" + DELIMITER + data);
						brWriter.flush();
					}
				} catch (Exception e) {
					throw e;
				} finally {

					brWriter.close();

				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to write entries to dataset file " + filePath, e);
			throw e;
		}
	}

	/**
	 * Rewrites the same per-portal dataset file that addEntries uses, keeping only the lines whose
	 * text is not listed in delEntries.
	 */
	public void deleteEntries(JSONArray delEntries, String action) throws Exception {
		logger.log(Level.FINE, "==== delete process started for ==== {0}::for action::{1}", new Object[] { delEntries, action});

		String deletedStr = delEntries.toString();
		// Entries are trimmed before going into the set, so surrounding spaces on either side do
		// not stop a match.
		Set deletedSet = new HashSet();
		for (int i = 0; i < delEntries.length(); i++) {
			deletedSet.add(delEntries.optString(i).trim());
		}

		// A missing dataset file or a read or write error is printed and swallowed, so the caller
		// sees no exception.
		try {
			Long currentPortal = MDHThreadLocal.getHelpdesk();
			String subFileName = "emailapproval";
			if (action.equalsIgnoreCase("reopenprediction")) {
				subFileName = "reopen";
			}
			String fileName = "customized-" + subFileName + ".csv";
			if (!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
				fileName = "customized-" + subFileName + "-" + currentPortal + ".csv";
			}
			String filePath = APPHOMENAME + File.separator + "dataset" + File.separator + fileName;

			File inputFile = new File(filePath);
			FileReader fr = new FileReader(new File(filePath));
			BufferedReader br = new BufferedReader(fr);
			List datalist = new ArrayList();
			String line = null;
			try {
			while ((line = br.readLine()) != null) {
				if (!line.trim().equals("")) {
					// Only lines with the delimiter as their second character are kept; other
					// lines and blank lines are dropped when the file is rewritten. substring(2)
					// strips the one-character label and the delimiter, so "0;abc" is compared as
					// "abc".
					if (line.charAt(1) == DELIMITER.charAt(0)) {
						String line1 = line.substring(2);
						// A line is removed when its trimmed text equals one of the entries to
						// delete.
						if (!deletedSet.contains(line1.trim())) {
							datalist.add(line);
						}
					}
				}

			}
			} finally {
				br.close();
			}

			// FileWriter without the append flag truncates the file, so the kept lines fully
			// replace the old content.
			PrintWriter pw = new PrintWriter(new FileWriter(inputFile));
			try {
			for (int i = 0; i < datalist.size(); i++) {
				String str = (String) datalist.get(i);
				// The last line is printed without a line break, matching the layout addEntries
				// expects.
				if (i == datalist.size() - 1) {
					pw.print(str);
				} else {
					pw.println(str);
				}
				pw.flush();
			}
			} finally {
				pw.close();
			}

			pw.close();
			br.close();
			fr.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Keeps the newest max_models models of the module and removes the training detail rows and
	 * output folders of the older ones.
	 */
	public void deleteOldModels(AIModule aimodule) throws Exception {
		logger.log(Level.INFO, "inside delete oldmodels::"+aimodule.getId());
		// Integer.valueOf throws NumberFormatException when the max_models property is missing or
		// not numeric.
		int maxModels = Integer.valueOf(AIUtil.getAIProperty("max_models"));
		ArrayList trainingIDList = new ArrayList();
		ArrayList modelList = new ArrayList();

		SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("AI_ZIAModel"));
		sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "ID"));
		sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "MODELID"));
		sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "TRAININGID"));
		// Sorting by ID descending puts the newest rows first, so rows past maxModels are the
		// oldest. With maxModels 3 and five rows, the 4th and 5th rows are collected.
		SortColumn sc = new SortColumn(Column.getColumn("AI_ZIAModel", "ID"), false);
		sqlImpl.addSortColumn(sc);
		Criteria moduleCri = new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), aimodule.getId(), 0);
		sqlImpl.setCriteria(moduleCri);
		DataObject dobj = ResourcesUtil.getInstance().get(sqlImpl);
		int rowCount = 0;
		if (dobj.containsTable("AI_ZIAModel")) {
			Iterator itr = dobj.getRows("AI_ZIAModel");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				rowCount++;

				if (rowCount > maxModels) {
					Long trainingId = (Long) row.get("TRAININGID");
					trainingIDList.add(trainingId);
					String model = (String) row.get("MODELID");
					modelList.add(model);
				}
			}
		}

		logger.log(Level.INFO, "trainingID List::" + trainingIDList + "::modellist::" + modelList);
		// Deletes AI_TrainingDetail rows whose TRAININGID is among the collected IDs.
		Criteria delCri = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingIDList.toArray(),
				8);
		logger.log(Level.FINE, "delCri::" + delCri);
		ResourcesUtil.getInstance().delete(delCri);
		// Output subfolders named after a collected model ID are removed; listFiles returns null
		// when the output folder does not exist, which ends the method.
		File outputDir = new File(APPHOMENAME + File.separator + "output");
		File files[] = outputDir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (modelList.contains(files[i].getName())) {

				recursiveDelete(files[i]);
			}
		}

	}

	/**
	 * Deletes depth-first, children before their parent, so each directory is empty by the time
	 * its own delete runs.
	 */
	public void recursiveDelete(File file) {
		// to end the recursive loop
		if (!file.exists())
			return;
		// if directory, go inside and call recursively
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				// call recursively
				recursiveDelete(f);
			}
		}
		// call delete to delete files and empty directory
		file.delete();
		logger.log(Level.INFO, "Deleted file/folder: " + file.getAbsolutePath());
	}

	/**
	 * Removes the corpus file and, for a FASTTEXT model with an ID, a file of the same name inside
	 * output/<modelID>. Delete results are ignored.
	 */
	public void deleteDatasetFile(TrainingParameter trainingParameter) {
		File datasetFile = new File(trainingParameter.getCorpusPath());
		datasetFile.delete();
		  if(trainingParameter.getModelID() != null && trainingParameter.getAlgorithm().equals("FASTTEXT")) {
		datasetFile = new File(APPHOMENAME+File.separator + "output" + File.separator+trainingParameter.getModelID()+File.separator+datasetFile.getName());
		datasetFile.delete();
		  }
	}

	/**
	 * Trains or updates a "wvcsnlp" model and returns the "modelId" from the trainer response in
	 * both cases.
	 */
	private String trainWVCSModel(TrainingParameter trParams) throws Exception {
		 Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp"); 
			String operation = "create";
			String useCaseName = "default";
    		// Approval and reopen use 3 neighbours and the "default" usecase and always create.
    		// Category and template prediction use 15 neighbours and a usecase named after the
    		// action.
    		Integer nearestNeighbour = 3;
			Trainer trainer = Trainer.getTrainer(algorithm);
			JSONObject dataJson = new JSONObject();
			  if(trParams.getActionName().equalsIgnoreCase("categoryprediction")
						|| trParams.getActionName().equalsIgnoreCase("templateprediction"))
			  {
				  nearestNeighbour = 15;
	             useCaseName=trParams.getActionName().equalsIgnoreCase("categoryprediction")?"category":"template";
				 // The match is case-sensitive, so only the exact string "update" leads to an
				 // in-place update; any other value creates a new model.
				 if(trParams.getOperation().equals("update"))
				 {
				 operation=trParams.getOperation();
				 }
			  }
			WVCSNLPParameters brpParams = new WVCSNLPParameters();
			brpParams.setNearestNeighbours(nearestNeighbour);
			brpParams.setUsecaseName(useCaseName);
			String modelID;
			if(operation.equals("create"))
			{
			// A create passes the corpus as "trainFile" with Method.TRAIN.
			dataJson.put("trainFile", trParams.getCorpusPath());
			dataJson.put("method",Method.TRAIN);
			WVCSData jsonData = new WVCSData(dataJson);
			TrainerParameters tp = new TrainerParameters(jsonData, new ModelKey(algorithm, "123"));
			JSONObject result = trainer.train(tp, brpParams, Storage.STRATUS);
			modelID = result.getString("modelId");
			}
			else
			{
				// An update passes the corpus as "updateFile" with Method.UPDATE and targets the
				// existing model ID in the ModelKey.
				dataJson.put("updateFile", trParams.getCorpusPath());
				dataJson.put("method",Method.UPDATE);
				WVCSData jsonData = new WVCSData(dataJson);
				TrainerParameters tp = new TrainerParameters(jsonData, new ModelKey(algorithm, "123",trParams.getModelID()));
				JSONObject result = trainer.update(tp, brpParams, UpdateType.INPLACE, Storage.STRATUS);
				modelID = result.getString("modelId");
			}	
			return modelID;
	}

}
