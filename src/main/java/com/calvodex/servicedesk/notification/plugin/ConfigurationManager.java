package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class will handle all the configuration related tasks for this plug-in
 *
 */

public class ConfigurationManager {
	
	private static final Logger LOGGER = Logger.getLogger(ConfigurationManager.class.getName());
	
	private static ConfigurationManager configurationManager = null;
	
	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static ConfigurationManager getInstance() {
		if(configurationManager == null) {
			configurationManager = new ConfigurationManager();
		}
		return configurationManager;
	}
	
	/**
	 * This method will update the key-value pairs in the database using {@link GlobalConfigUtil} class.
	 * 
	 * @param category
	 * category where the data should be stored
	 * 
	 * @param configurations
	 * Hashmap contain the key-value pairs of the data
	 * 
	 */
	
	public void updateConfiguration(String category, Map<String, String> configurations) {
		
		for(String key : configurations.keySet()) {
			
			// A failure on one key is logged and the loop continues, so the remaining keys are
			// still stored.
			try {
			
				String value = configurations.get(key);
				
				// Null values are skipped, leaving whatever was stored for that key before.
				if(value != null) {
					// Only these two keys are encoded before storing. The encoded value is also
					// written back into the caller's map, and because the key already exists the
					// key set being iterated does not change.
					if(key.equals("APPLE_KEY") || key.equals("FCM_SERVER_KEY")) {
						value = Encoder.convertToNewBase(value);
						configurations.put(key, value);	
					}
					// Trimming happens after encoding and only on the stored value, not on the
					// value put back into the map.
					value = value.trim();
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(key, category, value);
				}
			
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while updating the configuration in Database");
				e.printStackTrace();
			}
			
		}
		
	}

}
