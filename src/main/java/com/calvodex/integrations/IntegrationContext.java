/*
 * Carries the configuration of one side of an integration: its product and module, the product and
 * module it integrates with, and a data-source parameter map. `getParams` merges the named section
 * from the product, module and data-source maps. From the merged "default" section, `initCUD`
 * works out which operations are allowed for this side and for the destination. It runs once from
 * the constructor, so the flags are fixed unless it is called again.
 */
package com.calvodex.integrations;

import com.adventnet.mfw.logging.LoggerUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Source and Destination Context holding the parameters and supported operations
 */
public class IntegrationContext {

	/**
	 * Sections of parameters keyed by type. Each value must be a `HashMap`, or the casts in
	 * `getParams` throw `ClassCastException`.
	 */
	private HashMap productMap = null;
	private HashMap moduleMap = null;
	private HashMap dataSourceMap = null;
	private HashMap dataReceiverMap = null;
	/**
	 * When "operation" or "dstOperation" is absent, these defaults leave all three flags of that
	 * side true.
	 */
	private String operation = "CUD";
	private String dstOperation = "CUD";
	private boolean canAdd = false;
	private boolean canUpdate = false;
	private boolean canDelete =false;
	private boolean canDSTAdd = false;
	private boolean canDSTUpdate = false;
	private boolean canDSTDelete =false;
	
	public boolean canDSTAdd() {
		return canDSTAdd;
	}

	public boolean canDSTUpdate() {
		return canDSTUpdate;
	}

	public boolean canDSTDelete() {
		return canDSTDelete;
	}

	private Product product = null;
	private String productName = null;

	private Module module = null;
	private String moduleName = null;
	
	private Product integratedProduct = null;
	private String integratedProductName = null;
	
	private Module integratedModule = null;
	private String integratedModuleName = null;
	
	private String level = null;

	private Properties mappingProps = null;
	private Properties defaultProps = null;
	
	private static Logger logger = Logger.getLogger(IntegrationContext.class.getName());
	
	
	public static final String PRODUCT = "product";

	/**
	 * To instantiate the Context
	 * @param product
	 * @param module
	 * @param integratedProduct
	 * @param integratedModule
	 * @param dataSourceMap
	 */
	public IntegrationContext(Product product, Module module,Product integratedProduct, Module integratedModule , HashMap dataSourceMap) {
		this.product = product;
		this.productName = product.getName();

		this.module = module;
		this.moduleName = module.getName();
		
		this.integratedProduct = integratedProduct;
		this.integratedProductName = integratedProduct.getName();
		
		this.integratedModule = integratedModule;
		this.integratedModuleName = integratedModule.getName();

		this.level = module.getLogLevel();

		productMap = product.getParams();
		moduleMap = module.getParams();
		this.dataSourceMap = dataSourceMap;
		initCUD();
	}

	public boolean isDefaultProduct() {
		return product.isDefaultProduct();
	}
	
	public Product getProduct() {
		return product;
	}

	public Module getModule() {
		return module;
	}

	public String getProductName() {
		return productName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public Product getIntegratedProduct() {
		return integratedProduct;
	}

	public Module getIntegratedModule() {
		return integratedModule;
	}
	
	public String getIntegratedProductName() {
		return integratedProductName;
	}

	public String getIntegratedModuleName() {
		return integratedModuleName;
	}

	
	public String getDebugLevel() {
		return level;
	}

	/**
	 * To get the merged product, module and data source parameters of the given type.
	 * @param type The type or section of the parameters
	 * @return the data in the form of hashmap
	 */
	public HashMap getParams(String type) {
		HashMap ret = new HashMap();
		if(productMap.containsKey(type)) {
			ret.putAll((HashMap) productMap.get(type));
		}
		if(moduleMap.containsKey(type)) {
			ret.putAll((HashMap) moduleMap.get(type));
		}
		if(dataSourceMap.containsKey(type)) {
			ret.putAll((HashMap) dataSourceMap.get(type));
		}
		return ret;
	}

	/**
	 * Returns a copy of one layer only. The source must be "product", "module" or "dataSource";
	 * any other source, or a type missing from that layer, returns null.
	 */
	public HashMap getParams(String type, String source) {
		if(PRODUCT.equals(source)) {
			if(productMap.containsKey(type)) {
				return new HashMap((HashMap) productMap.get(type));
			}
		}
		else if("module".equals(source)) {
			if(moduleMap.containsKey(type)) {
				return new HashMap((HashMap) moduleMap.get(type));
			}
		}
		else if("dataSource".equals(source)) {
			if(dataSourceMap.containsKey(type)) {
				return new HashMap((HashMap) dataSourceMap.get(type));
			}
		}
		return null;
	}


	/**
	 * To init the operations supported by Source and Destination
	 */
	public void initCUD(){
		HashMap defaultMap = getParams("default");
		if(defaultMap.containsKey("operation")){
			operation = defaultMap.get("operation").toString();
		}
		canAdd = (operation.contains("C")||operation.contains("c"))?true:false;
		canUpdate = (operation.contains("U")||operation.contains("u"))?true:false;
		canDelete = (operation.contains("D")||operation.contains("d"))?true:false;
		logger.log(Level.INFO,"Product is " +getProductName());
		logger.log(Level.INFO,"Operations is ::::::::::::" + operation);
		
		if(defaultMap.containsKey("dstOperation")){
			dstOperation = defaultMap.get("dstOperation").toString();
		}
		logger.log(Level.INFO,"DSTOperations is ::::::::::::" + dstOperation);
		canDSTAdd = (dstOperation.contains("C")||dstOperation.contains("c"))?true:false;
		canDSTUpdate = (dstOperation.contains("U")||dstOperation.contains("u"))?true:false;
		canDSTDelete = (dstOperation.contains("D")||dstOperation.contains("d"))?true:false;
		
		
	}
	/**
	 * To check whether the Source has capability to Add records
	 * @return if can add
	 */
	public boolean canAdd() {
		return canAdd;
	}
	/**
	 * To check whether the Source has capability to update records
	 * @return if can update
	 */
	public boolean canUpdate() {
		return canUpdate;
	}
	/**
	 * To check whether the Source has capability to delete records
	 * @return if can delete
	 */
	public boolean canDelete() {
		return canDelete;
	}

	private Logger contextLogger = null;
	
	/**
	 * A failure in `initLog` is printed and ignored, and the logger is still created under the
	 * module name.
	 */
	private void initLogger() {
		try{
			LoggerUtil.initLog(moduleName);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		contextLogger = Logger.getLogger(moduleName);
		contextLogger.log(Level.INFO,"eeeeeeeeeeeeeeeeeeeeeeeee");
	}
	/**
	 * Created lazily on first call. Until then no module-specific log setup has run.
	 */
	public Logger getLogger() {
		if(contextLogger == null) {
			initLogger();
		}
		return contextLogger;
	}

	/**
	 * Both property sets stay null until their setters are called, since the constructor never
	 * sets them.
	 */
	public Properties getMappingProps() {
		return mappingProps;
	}

	public void setMappingProps(Properties mappingProps) {
		this.mappingProps = mappingProps;
	}

	public Properties getDefaultProps() {
		return defaultProps;
	}

	public void setDefaultProps(Properties defaultProps) {
		this.defaultProps = defaultProps;
	}
}
