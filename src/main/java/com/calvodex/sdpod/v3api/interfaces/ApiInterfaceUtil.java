package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the product's ApiInterface: the class "api_interface" of the entity registry names,
 * made once.
 */
public class ApiInterfaceUtil {

	private static final Logger LOGGER = Logger.getLogger(ApiInterfaceUtil.class.getName());

	private static volatile ApiInterface apiInterface;
	private static volatile boolean looked;

	private ApiInterfaceUtil() {
	}

	/**
	 * The product's ApiInterface; throws IllegalStateException when the registry names none
	 * that can be made.
	 */
	public static ApiInterface getApiInterfaceImpl() {
		ApiInterface api = getApiInterfaceImplIfPresent();
		if (api == null) {
			throw new IllegalStateException("No ApiInterface: set api_interface in " + Entity.REGISTRY_FILE);
		}
		return api;
	}

	/**
	 * The product's ApiInterface, or null when there is none.
	 */
	public static ApiInterface getApiInterfaceImplIfPresent() {
		if (!looked) {
			synchronized (ApiInterfaceUtil.class) {
				if (!looked) {
					String className = Entity.getRegistrySettings().optString("api_interface", null);
					if (className != null) {
						try {
							apiInterface = (ApiInterface) Class.forName(className).getConstructor().newInstance();
						} catch (Throwable e) {
							LOGGER.log(Level.SEVERE, "ApiInterface " + className + " could not be made", e);
						}
					}
					looked = true;
				}
			}
		}
		return apiInterface;
	}
}
