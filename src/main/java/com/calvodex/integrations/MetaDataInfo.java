/*
 * Collects the sync metadata for one product and module as two MetaDataBean objects, one for the
 * default product and one for the integrated product, and persists them as JSON. writeToFile
 * overwrites a snapshot file under pluginDir/product/module/syncHistory and updates a history file
 * beside it that keeps the latest 50 entries. loadFromJSONFile and loadMetaBean read counters back
 * into the beans. The integrated bean's product and module must be set before writeToFile, since
 * they form the paths.
 */
package com.calvodex.integrations;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataInfo {

	/*
	MetaDataInfo will have a bean for default product's meta data and integrated
	product's meta data.
	*/
	private MetaDataBean defaultDataBean = null;
	private MetaDataBean integratedDataBean = null;
	private static Logger logger = Logger.getLogger(MetaDataInfo.class.getName());
	

	public MetaDataInfo() {
		this.defaultDataBean = new MetaDataBean();
		this.integratedDataBean = new MetaDataBean();
	}

	/**
	 * The constructor of MetaDataInfo class takes the file path
	 * of the JSON file which contains the actual metadata.
	 * It will initialize the underlying MetaDataBean objects with
	 * all the information in the JSON file.
	 *
	 * @param filePath The absolute filepath to the JSON file
	 */
	public MetaDataInfo(String filePath) {
		this.defaultDataBean = new MetaDataBean();
		this.integratedDataBean = new MetaDataBean();
		loadFromJSONFile(filePath);
	}
	
	public MetaDataBean getDefaultProductMeta() {
		return defaultDataBean;
	}
	
	public MetaDataBean getIntegratedProductMeta() {
		return integratedDataBean;
	}
	
	public void writeToFile() throws FileNotFoundException, IOException, JSONException {
		JSONObject metaJSON = this.toJSON();

		new File(IntegrationHandler.getPluginDir()+File.separator+"sync").mkdirs();
		final String productName = this.integratedDataBean.getProduct();
        final String moduleName = this.integratedDataBean.getModule();
		final String syncHistoryDir = IntegrationHandler.getPluginDir()+File.separator+productName+File.separator+moduleName+File.separator+"syncHistory";
        File syncFiledir = new File(syncHistoryDir);
        if(!syncFiledir.exists()){
        	// mkdir creates only the last level, so pluginDir/product/module must already exist,
        	// or the FileOutputStream below throws FileNotFoundException.
        	syncFiledir.mkdir();
        }
        final String fileName = syncHistoryDir+File.separator + productName +"_"+moduleName+ ".json";
		String syncHistory = syncHistoryDir + File.separator+productName+"_"+moduleName+ "_syncHistory.json";
		File syncHistoryFile = new File(syncHistory);
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
              new FileOutputStream(fileName), "utf-8"))) {
           writer.write(metaJSON.toString());
		}

		/**Syncing sync history **/

		JSONArray syncJSONArray = new JSONArray();
		final JSONObject metaJSONSyncHis = this.toJSON();
		logger.log(Level.FINE, "metaJSONSyncHis"+metaJSONSyncHis);
		StringBuffer strBuff = new StringBuffer();
		logger.log(Level.FINE, "syncFile.exists()"+syncHistoryFile.exists());
		String integString = IntegrationUtil.getInstance().readFileAsString(syncHistoryFile);
		// A null or empty read starts a new history. Otherwise the file must hold an object with a
		// syncHistory array, or a JSONException ends the method after the snapshot is already
		// written.
		if(integString != null && !integString.equals("")){
			JSONObject integJSON = new JSONObject(integString);
			logger.log(Level.FINE, "integJSON"+integJSON);
			syncJSONArray = integJSON.getJSONArray("syncHistory");
			logger.log(Level.FINE, "syncJSONArray"+syncJSONArray);
		}
		// keep only the latest entries: drop the oldest and append the new one
		final int syncHistoryArraySize = 50;
		// With e0..e49 stored, each entry moves down one slot and the new entry takes slot 49,
		// giving e1..e49 and then the new entry, so the length stays 50. Below 50 entries, the new
		// one is appended.
		if (syncJSONArray.length() >= syncHistoryArraySize) {
			for (int i = 0; i < syncHistoryArraySize-1; i++) {
				JSONObject json = syncJSONArray.getJSONObject(i+1);
				syncJSONArray.put(i, json);
			}
			syncJSONArray.put(syncHistoryArraySize-1, metaJSONSyncHis);
		} else {
			syncJSONArray.put(metaJSONSyncHis);
		}
		JSONObject historyJSON = new JSONObject();
		historyJSON.put("syncHistory", syncJSONArray);
		// FileOutputStream truncates the file, so append here writes the whole history afresh.
		try (Writer writerSyncHis = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(syncHistory), "utf-8"))) {
   				writerSyncHis.append(historyJSON.toString());
		}
	}
	
	/**
	 * Expects the strings IntegratedProduct, DefaultProduct and Module, plus one object of
	 * counters per product name. Any failure is printed and swallowed, leaving whatever was set
	 * before it.
	 */
	public void loadFromJSONFile(String filePath) {
		try {
			String jsonString = IntegrationUtil.getInstance().readFileAsString(filePath);
			JSONObject json = new JSONObject(jsonString);
			String integratedProduct = json.getString("IntegratedProduct");
			String defaultProduct = json.getString("DefaultProduct");
			String module = json.getString("Module");
			this.integratedDataBean.setProduct(integratedProduct);
			this.integratedDataBean.setModule(module);
			this.defaultDataBean.setProduct(defaultProduct);
			this.defaultDataBean.setModule(module);
			this.loadMetaBean(json.getJSONObject(defaultProduct), this.defaultDataBean);
			this.loadMetaBean(json.getJSONObject(integratedProduct), this.integratedDataBean);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keys are matched by case-sensitive substring, and keys matching none of the names are
	 * ignored. Values are read as strings and then parsed, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public void loadMetaBean(JSONObject json, MetaDataBean bean) throws JSONException {
		Iterator itr = json.keys();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String value = json.getString(key);
			if (key.contains("AddSuccess")) {
				bean.setAddSuccess(Integer.parseInt(value));
			} 
			else if (key.contains("AddFailure")) {
				bean.setAddFailure(Integer.parseInt(value));
			} 
			else if (key.contains("UpdateSuccess")) {
				bean.setUpdateSuccess(Integer.parseInt(value));
			} 
			else if (key.contains("UpdateFailure")) {
				bean.setUpdateFailure(Integer.parseInt(value));
			} 
			else if (key.contains("DeleteSuccess")) {
				bean.setDeleteSuccess(Integer.parseInt(value));
			} 
			else if (key.contains("DeleteFailure")) {
				bean.setDeleteFailure(Integer.parseInt(value));
			} 
			else if (key.contains("SyncStartTime")) {
				bean.setSyncStartTime(Long.parseLong(value));
			} 
			else if (key.contains("SyncEndTime")) {
				bean.setSyncEndTime(Long.parseLong(value));
			}
		}
	}

	/**
	 * Produces product, module and one counter object per product name. If both beans carry the
	 * same product name, the default counters replace the integrated ones.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject module = new JSONObject();
		logger.info(this.integratedDataBean.getModule());
		module.put("product", this.integratedDataBean.getProduct());
		module.put("module", this.integratedDataBean.getModule());
		JSONObject product = new JSONObject();
		product.put("addSuccess", this.integratedDataBean.getAddSuccess());
		product.put("addFailure", this.integratedDataBean.getAddFailure());
		product.put("updateSuccess", this.integratedDataBean.getUpdateSuccess());
		product.put("updateFailure", this.integratedDataBean.getUpdateFailure());
		product.put("deleteSuccess", this.integratedDataBean.getDeleteSuccess());
		product.put("deleteFailure", this.integratedDataBean.getDeleteFailure());
		product.put("syncStartTime", this.integratedDataBean.getSyncStartTime());
		product.put("syncEndTime", this.integratedDataBean.getSyncEndTime());
		module.put(this.integratedDataBean.getProduct(), product);


		product = new JSONObject();
		product.put("addSuccess", this.defaultDataBean.getAddSuccess());
		product.put("addFailure", this.defaultDataBean.getAddFailure());
		product.put("updateSuccess", this.defaultDataBean.getUpdateSuccess());
		product.put("updateFailure", this.defaultDataBean.getUpdateFailure());
		product.put("deleteSuccess", this.defaultDataBean.getDeleteSuccess());
		product.put("deleteFailure", this.defaultDataBean.getDeleteFailure());
		product.put("syncStartTime", this.defaultDataBean.getSyncStartTime());
		product.put("syncEndTime", this.defaultDataBean.getSyncEndTime());
		module.put(this.defaultDataBean.getProduct(), product);

		logger.info("module:::::"+module.toString());

		return module;
	}
}
