/*
 * Looks up ZiaPredictionModule beans from the nested map that AIUtil.getZiaModulePredictions
 * returns, keyed by portal id, then action, then module. getModule(module, action) walks that map
 * for the current portal, and isZiaActionEnabled builds on it. getModule(moduleId) flattens every
 * portal's entries into one id-keyed map that is kept in CacheUtil. Each lookup method catches
 * exceptions from its body, logs them, and returns null or false instead of throwing.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AIModuleDAO {

	private static final Logger LOGGER = Logger.getLogger(AIModuleDAO.class.getName());

	private static AIModuleDAO instance = null;

	private AIModuleDAO() {
	}

	/**
	 * Creates the single instance on the first call; the constructor is private, so this is the
	 * only way to obtain one.
	 */
	public static AIModuleDAO getInstance() {
		if (instance == null) {
			instance = new AIModuleDAO();
		}
		return instance;
	}

	/**
	 * Returns the AI module for the given module and action of the current portal.
	 * 
	 * @param module
	 * @param action
	 * @return prediction module
	 */
	public ZiaPredictionModule getModule(String module, String action) {
		ZiaPredictionModule prediction = null;
		try {
			// The map's shape is portal id -> action -> module -> bean; a null map means nothing
			// is loaded, so the lookup ends with null.
			HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> portalwisePredictions = AIUtil.getZiaModulePredictions();
			if(portalwisePredictions == null) {
				return null;
			}
			// When the thread has no helpdesk set, the default helpdesk id from MDHSettings is
			// used, so calls outside a portal context still resolve to a portal.
			Long portalid = MDHThreadLocal.getHelpdesk();
			HashMap<String, HashMap<String, ZiaPredictionModule>> predictions = null;
			if(portalid == null) {
				predictions = portalwisePredictions.get(MDHSettings.getInstance().getDefaultHelpdeskId());
			} else {
				predictions = portalwisePredictions.get(portalid);
			}
			if(predictions == null) {
				return null;
			}
			// The action key is read before the module key; any exception on this path is logged
			// by the catch below and the method returns null.
			HashMap<String, ZiaPredictionModule> modulewisePredictions = predictions.get(action);
			return modulewisePredictions.get(module);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
		}
		return prediction;
	}

	/**
	 * Returns whether the AI action is enabled for the given module and action.
	 * 
	 * @param module
	 * @param action
	 * @return true/false
	 * @throws Exception
	 */
	public Boolean isZiaActionEnabled(String module, String action) throws Exception {
		ZiaPredictionModule prediction;
		try {
			// Returns false both when no bean matches and when the lookup fails; otherwise it
			// returns the bean's own flag.
			if ((prediction = getModule(module, action)) != null) {
				return prediction.getActionEnabled();
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
		}
		return false;
	}
	
	/**
	 * Returns ModuleBean for the given module Id
	 * 
	 * @param moduleId
	 * @return ModuleBean
	 */
	public ZiaPredictionModule getModule(Long moduleId) {
		ZiaPredictionModule prediction = null;
		try {
			// The id-keyed map is built once and then reused for as long as the cache entry
			// exists.
			HashMap<Long, ZiaPredictionModule> beanswithModuleid = (HashMap) CacheUtil.getFromCache("ZIA_MODULEBEAN_BASEDON_MODULEID");
			if(beanswithModuleid == null) {
				List tableNames = new ArrayList<String>();
                tableNames.add("ZIA_PREDICTIONS");
                tableNames.add("Zia_Module_Prediction_Mapping");
				HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> portalwisePredictions = AIUtil.getZiaModulePredictions();
				// Flattens portal -> action -> module into bean id -> bean; if two beans share an
				// id, the one visited later replaces the earlier one.
				beanswithModuleid = new HashMap<Long, ZiaPredictionModule>();
				for(Long id : portalwisePredictions.keySet()) {
					HashMap<String, HashMap<String, ZiaPredictionModule>> predictions = portalwisePredictions.get(id);
					for(String predictionName : predictions.keySet()) {
						HashMap<String, ZiaPredictionModule> modulewisebeans = predictions.get(predictionName);
						for(String module : modulewisebeans.keySet()) {
							ZiaPredictionModule predictionbean = modulewisebeans.get(module);
							beanswithModuleid.put(predictionbean.getId(), predictionbean);
						}
					}
				}
				// Stores the map under the same key that was read above, and passes the two table
				// names to CacheUtil along with it.
				CacheUtil.addToCache("ZIA_MODULEBEAN_BASEDON_MODULEID", beanswithModuleid, tableNames);
			} 
			return beanswithModuleid.get(moduleId);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
		}
		return prediction;
	}

}
