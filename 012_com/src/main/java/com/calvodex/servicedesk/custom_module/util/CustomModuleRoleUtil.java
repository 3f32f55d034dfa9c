/*
 * Builds custom-module role names by joining a per-operation prefix with a module's singular API
 * name, and checks them against the request's user. isUserAllowed maps the operation to a
 * CMRolePrefix, forms the role string, and asks the APIRequest whether the user holds that role.
 * It returns false on any failure.
 */
package com.calvodex.servicedesk.custom_module.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class CustomModuleRoleUtil {

	private static final Logger LOGGER = Logger.getLogger(CustomModuleRoleUtil.class.getName());

	public enum CMRolePrefix {

		VIEW("View", EntityOperation.GET),
		CREATE("Create", EntityOperation.ADD),
		MODIFY("Modify", EntityOperation.UPDATE),
		DELETE("Delete", EntityOperation.DELETE);

		private final String prefix;
		private final EntityOperation entityOperation;
		/**
		 * Reverse lookup from operation to prefix, built by getCMRole on first use and then
		 * reused. It is filled as a local map and assigned only once complete, and volatile makes
		 * that finished map visible to other threads.
		 */
		private static volatile Map<EntityOperation, CMRolePrefix> map = null;

		CMRolePrefix(String pName, EntityOperation pEntityOperation) {
			this.prefix = pName;
			this.entityOperation = pEntityOperation;
		}

		public String getName() {
			return this.prefix;
		}

		public EntityOperation getEntityOperation() {
			return this.entityOperation;
		}

		/**
		 * A null operation, or any operation outside the four constants, is absent from the map
		 * and raises IllegalArgumentException.
		 */
		public static CMRolePrefix getCMRole(EntityOperation pEntityOperation) {
			if (map == null) {
				Map<EntityOperation, CMRolePrefix> built = new HashMap<>();
				for (CMRolePrefix cmRolePrefix : CMRolePrefix.values()) {
					built.put(cmRolePrefix.entityOperation, cmRolePrefix);
				}
				map = built;
			}
			CMRolePrefix cmRolePrefix = map.get(pEntityOperation);
			if (cmRolePrefix == null) {
				throw new IllegalArgumentException(
						"No enum const " + CMRolePrefix.class + "@entityOperation." + pEntityOperation);
			}
			return cmRolePrefix;
		}
	}

	/**
	 * Plain concatenation with no separator, e.g. MODIFY with "asset" gives "Modifyasset".
	 */
	public static String getCMRole(CMRolePrefix pCMRolePrefix, String pApiSingularName) {
		return (pCMRolePrefix.getName() + pApiSingularName);
	}

	public static String getCMRole(EntityOperation pEntityOperation, String pApiSingularName) {
		return getCMRole(CMRolePrefix.getCMRole(pEntityOperation), pApiSingularName);
	}

	public static boolean isUserAllowed(APIRequest pAPIRequest, EntityOperation pEntityOperation,
			String pApiSingularName) {


		// Any exception, including the IllegalArgumentException for an unmapped operation, is
		// logged without its details and treated as a denial.
		try{
      return pAPIRequest.isUserInRole(getCMRole(pEntityOperation, pApiSingularName));
		}catch(Exception e){
			LOGGER.severe("Exception in custom module role check");
			return false;
		}

	}

}
