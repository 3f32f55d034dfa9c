/*
 * Runs one sync between an integrated product and the default product for a single module, and run
 * is what a scheduled executor calls. process finds the default product's module with the same
 * name and builds a DefaultProcessor for one or both directions, depending on which side is source
 * and which is receiver. Building a processor first reads the last sync time from a per-product
 * LastSyncTime.properties file, then loads field mappings into the two IntegrationContext objects.
 * Both directions share one MetaDataInfo, written out in the finally block even after a failure.
 * Sync times are persisted only when every step succeeds.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * This class represents the actual Integration Task which has to be
 * scheduled. In the IntegrationScheduler class, when a Module's
 * task is managed, all the Products to be integrated with it has to be
 * run. So the task which runs multiple integrations will be defined in this
 * class. Each Product specific, Module specific task is represented as a
 * IntegrationTask object.
 */
public class IntegrationTask implements Runnable {

	private Product integProduct = null;
	private Product defaultProduct = null;
	private Module module = null;
	private MetaDataInfo metaData = null;
	private Long lastSyncTime = null;
	/**
	 * Wall-clock milliseconds taken when process starts; setSyncEndTime stores it as the next
	 * run's last sync time.
	 */
	private Long syncStartTime = null;
	private Long syncEndTime = null;
	private final String pluginDir = IntegrationHandler.getPluginDir();
	private static Logger logger = Logger.getLogger(IntegrationTask.class.getName());

	public IntegrationTask(Product integProduct, Product defaultProduct, Module module) {
		this.integProduct = integProduct;
		this.defaultProduct = defaultProduct;
		this.module = module;
	}

	public Product getProduct() {
		return integProduct;
	}

	public Module getModule() {
		return module;
	}

	public Long getsyncStartTime() {
		return syncStartTime;
	}

	private Processor sourceProcessor = null;
	private Processor receiverProcessor = null;

	public void process() throws FileNotFoundException, IOException, JSONException {
		metaData = new MetaDataInfo();
		try {
			lastSyncTime = -1l;
			syncEndTime = -1l;
			syncStartTime = System.currentTimeMillis();
			// If getModule yields null, the isReceiver call below throws a NullPointerException,
			// which the catch logs before the finally writes metadata.
			Module defaultModule = defaultProduct.getModule(module.getName());
			// Integrated-to-default direction. This block and the next can both run in one call,
			// and then they share metaData.
			if (this.module.isSource() && defaultModule.isReceiver()) {
				sourceProcessor = callProcessor(integProduct, defaultProduct, module, defaultModule);
				sourceProcessor.initialize(metaData);
				sourceProcessor.process();
			}
			logger.log(Level.FINE, "module is receiver" + this.module.isReceiver());
			if (this.module.isReceiver() && defaultModule.isSource()) {
				// Arguments are swapped so the default product is the source and the integrated
				// product the receiver.
				receiverProcessor = callProcessor(defaultProduct, integProduct, defaultModule, module);
				receiverProcessor.initialize(metaData);
				receiverProcessor.process();
			}
			// Reached only if both directions finished without throwing. A failed run therefore
			// leaves LastSyncTime.properties unchanged, so the next run reads the older start time
			// again, and the integrated bean's times stay at -1.
			setSyncStartTime();
			setSyncEndTime();
		} catch (Exception ex) {
			logger.log(Level.INFO, "#####Exception occurred" + ex.getMessage());
			logger.log(Level.INFO, "The Product is :" + this.integProduct.getName() + ", The Module is :" + this.module.getName());
			ex.printStackTrace();
			logger.log(Level.INFO, "Error processing" + this.integProduct.getName() + ", " + this.module.getName() + ".");
		} finally {
			// Names are set in the finally so that the metadata files get their paths even after a
			// failed sync.
			metaData.getIntegratedProductMeta().setProduct(integProduct.getName());
			metaData.getIntegratedProductMeta().setModule(module.getName());
			metaData.getDefaultProductMeta().setProduct(defaultProduct.getName());
			metaData.getDefaultProductMeta().setModule(module.getName());
			metaData.writeToFile();
		}
	}

	/**
	 * Builds one direction: the source module's class becomes the DataSource and the receiver
	 * module's class becomes the DataReceiver. Each gets its own IntegrationContext, with its own
	 * product and module first. setTime runs first, so both modules carry the sync times before
	 * any context is built.
	 */
	private Processor callProcessor(Product sourceProduct, Product receiverProduct, Module sourceModule, Module receiverModule) throws Exception {
		this.setTime(sourceModule, receiverModule);
		String sourceClassName = sourceModule.getSource().getClassName();
		HashMap dataSourceMap = sourceModule.getSource().getParams();
		IntegrationContext sourceContext = new IntegrationContext(sourceProduct, sourceModule, receiverProduct, receiverModule, dataSourceMap);
		logger.log(Level.FINE, "Sourceclass is #######" + sourceClassName);
		DataSource ds = (DataSource) IntegrationHandler.getNewInstance(sourceClassName, sourceContext);

		String drClassName = receiverModule.getReceiver().getClassName();
		HashMap dataReceiverMap = receiverModule.getReceiver().getParams();
		IntegrationContext receiverContext = new IntegrationContext(receiverProduct, receiverModule, sourceProduct, sourceModule, dataReceiverMap);
		logger.log(Level.FINE, "receiverclass is #######" + drClassName);
		DataReceiver dr = (DataReceiver) IntegrationHandler.getNewInstance(drClassName, receiverContext);
		this.initMappingFile(sourceContext, receiverContext);
		Processor processor = new DefaultProcessor();
		processor.setDataSource(ds, sourceContext);
		processor.setDataReceiver(dr, receiverContext);
		return processor;
	}

	/**
	 * Reads the key module_starttime from pluginDir/product/LastSyncTime.properties and copies it
	 * to both modules. A missing file or key leaves lastSyncTime at -1. A value that is not a
	 * number throws NumberFormatException, which reaches the catch in process.
	 */
	private void setTime(Module sourceModule, Module receiverModule) throws FileNotFoundException, IOException {
		String lastSyncFilePath = IntegrationHandler.getPluginDir() + File.separator + this.integProduct.getName() + File.separator;
		File lsFile = new File(lastSyncFilePath + "LastSyncTime.properties");
		if (lsFile.exists()) {
			Properties lsProps = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(lsFile);
				lsProps.load(fis);
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
			String syncTime = lsProps.getProperty(this.module.getName() + "_starttime");
			if (syncTime != null) {
				this.lastSyncTime = Long.parseLong(syncTime);
				sourceModule.setLastSyncTime(this.lastSyncTime);
				receiverModule.setLastSyncTime(this.lastSyncTime);
			}
		}
		if (syncStartTime != null) {
			sourceModule.setSyncStartTime(syncStartTime);
			receiverModule.setSyncStartTime(syncStartTime);
		}
		logger.log(Level.FINE, "############################TIME");
		logger.log(Level.FINE, "lastSynctime" + this.lastSyncTime);
		logger.log(Level.FINE, "SyncStartTime" + this.syncStartTime);
	}

	/**
	 * Loads the existing file and overwrites only this module's two keys, so entries for the
	 * product's other modules survive. For a module named Contacts, the keys are
	 * Contacts_starttime and Contacts_endtime.
	 */
	private void setSyncEndTime() throws FileNotFoundException, IOException {
		syncEndTime = System.currentTimeMillis();
		metaData.getIntegratedProductMeta().setSyncEndTime(syncEndTime);
		String lastSyncFilePath = IntegrationHandler.getPluginDir() + File.separator + this.integProduct.getName() + File.separator;
		File lsFile = new File(lastSyncFilePath + "LastSyncTime.properties");
		if (!lsFile.exists()) {
			lsFile.createNewFile();
		}
		Properties lsProps = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(lsFile);
			lsProps.load(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		lsProps.put(this.module.getName() + "_starttime", syncStartTime + "");
		lsProps.put(this.module.getName() + "_endtime", syncEndTime + "");
		try (FileOutputStream fos = new FileOutputStream(lsFile)) {
			lsProps.store(fos, "LastSyncTime");
		}
		logger.log(Level.FINE, "update Sync time");
	}

	private void setSyncStartTime() throws IOException {
		metaData.getIntegratedProductMeta().setSyncStartTime(syncStartTime);
	}

	/**
	 * When the source is not the default product, the mapping and the optional defaults file come
	 * from the source's module directory, named by the mappingsFile and defaultprops entries of
	 * its default params. Otherwise the receiver's mapping is read and inverted, and no defaults
	 * file is read, so defaultProps stays empty. A missing mapping file throws
	 * FileNotFoundException up to process.
	 */
	private void initMappingFile(IntegrationContext sourceContext, IntegrationContext receiverContext) throws Exception {
		Properties mappingProps = null;
		Properties defaultProps = null;
		mappingProps = new Properties();
		defaultProps = new Properties();
		String filepath = null;
		File mappingFile = null;
		File defaultFile = null;
		FileInputStream fis = null;
		FileInputStream fis1 = null;
		try {
			if (!sourceContext.isDefaultProduct()) {
				filepath = this.pluginDir + File.separator + sourceContext.getProductName() + File.separator + sourceContext.getModuleName() + File.separator;
				mappingFile = new File(filepath + sourceContext.getParams("default").get("mappingsFile"));
				defaultFile = new File(filepath + sourceContext.getParams("default").get("defaultprops"));
				fis = new FileInputStream(mappingFile);
				mappingProps.load(fis);

			} else {
				// mapping file belongs to the integrated product, so it is read reversed
				filepath = this.pluginDir + File.separator + receiverContext.getProductName() + File.separator + receiverContext.getModuleName() + File.separator;
				mappingFile = new File(filepath + receiverContext.getParams("default").get("mappingsFile"));
				fis = new FileInputStream(mappingFile);
				mappingProps.load(fis);
				mappingProps = this.getReverse(mappingProps);
			}
			if (defaultFile != null && defaultFile.exists()) {
				fis1 = new FileInputStream(defaultFile);
				defaultProps.load(fis1);
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
			if (fis1 != null) {
				fis1.close();
			}
		}
		sourceContext.setDefaultProps(defaultProps);
		sourceContext.setMappingProps(mappingProps);
		receiverContext.setDefaultProps(defaultProps);
		receiverContext.setMappingProps(mappingProps);

	}

	/**
	 * Maps each value back to its key: k=a,b gives a=k and b=k. split does not trim, and a value
	 * starting with a comma is stored whole because indexOf must be above 0. When two keys share a
	 * value, the key enumerated last wins.
	 */
	private Properties getReverse(Properties prop) {
		Properties revprops = new Properties();
		Enumeration<String> pId = (Enumeration<String>) prop.propertyNames();
		while (pId.hasMoreElements()) {
			String key = pId.nextElement();
			String value = prop.getProperty(key);
			if (value.indexOf(",") > 0) {
				String[] valueArr = value.split(",");
				for (int i = 0; i < valueArr.length; i++) {
					revprops.put(valueArr[i], key);
				}
			} else {
				revprops.put(value, key);
			}
		}
		return revprops;
	}

	@Override
	public void run() {
		// Nothing escapes run; under scheduleWithFixedDelay, an exception thrown from run would
		// cancel all later executions.
		try {
			logger.log(Level.INFO, "am in runnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn");
			this.process();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
