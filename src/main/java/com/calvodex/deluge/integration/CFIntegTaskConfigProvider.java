/*
 * Builds the list of integration functions that custom functions can call by walking the portals
 * and pointing the thread-local portal context at each one in turn. For each usable portal it adds
 * one JSON config per published API operation of each enabled module and of its sub-entities, then
 * the custom tasks from CFIntegTaskCustomConfigProvider. The collected array is wrapped under a
 * "service" object and parsed into an IntegrationFunctionMeta. When permission checks are skipped,
 * the result is also cached, and getIntegrationFunctionMeta reads that cache and rebuilds it on a
 * miss. The static counter integFuncNumber is reset per load and bumped by every builder, so
 * operator numbers follow call order; the synchronized load keeps two loads from interleaving it.
 */
package com.calvodex.deluge.integration;

import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.deluge.v2.integration.function.onpremise.IntegrationFunctionMeta;
import com.zoho.deluge.v2.integration.function.onpremise.OnpremiseIntegrationMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CFIntegTaskConfigProvider
{
	private static final Logger LOGGER = Logger.getLogger(CFIntegTaskConfigProvider.class.getName());
	/**
	 * Shared with CFIntegTaskCustomBuilder, whose constructor pre-increments it. After the reset
	 * to 1000, the first function built gets operator 1001, the next 1002, and so on across all
	 * portals in one load.
	 */
	protected static Integer integFuncNumber;
	/**
	 * With skipPermissionCheck true, all helpdesks are loaded with MDH user validation turned off,
	 * and the result is cached. With false, only accessible portals are loaded, each only if the
	 * user has the SDAdmin role, and nothing is cached. Returns null when no portal is found.
	 */
	public static synchronized IntegrationFunctionMeta loadIntegrationFunctionMeta(boolean skipPermissionCheck)
	{
		integFuncNumber = 1000;
		Map<Long,String> portalsMap = null;
		if(skipPermissionCheck)
		{
			portalsMap = MDHSettings.getInstance().getAllHelpdeskNames();
		}
		else
		{
			try {
				// A failure here is only logged; portalsMap stays null and the method returns null
				// just below.
				portalsMap = MDHSettings.getInstance().getAccessiblePortals();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while fetching accessible portals for integration function meta loading.", e);
			}

		}

		if (portalsMap == null || portalsMap.isEmpty()) {
			LOGGER.log(Level.WARNING, "No accessible portals found for integration function meta loading.");
			return null;
		}

		List<Long> portals = new ArrayList<>(portalsMap.keySet());
		// The caller's portal, helpdesk and validation flag are saved so the finally block can
		// restore them after the loop has switched them for each portal.
		String currentPortal = APIContext.getCurrentPortal();
		Long currPortalID = MDHThreadLocal.getHelpdesk();
		Boolean oldSkipMDHUserValidation = MDHThreadLocal.skipUserValidation();
		JSONArray integFunctionConfig = new JSONArray();
		try
		{
			if(skipPermissionCheck)
			{
				MDHThreadLocal.setUserSkipValidation(true);
			}

			for (Long portalID : portals) {
				// Retired and license-expired helpdesks are skipped entirely and contribute no
				// functions.
				if (!MDHSettings.getInstance().isRetiredHelpdesk(portalID) && !MDHSettings.getInstance().isLicenseExpiredHelpdesk(portalID)) {
					// Both the API context and the MDH thread-local are pointed at this portal
					// before its roles and modules are read.
					APIContext.storeCurrentPortal(portalID.toString());
					MDHThreadLocal.setHelpdeskId(portalID);
					if(skipPermissionCheck || ServiceDeskUtil.getInstance().getRolesForUser().contains("SDAdmin"))
					{
						// The IT helpdesk gets an empty short name, so its packages become
						// "sdp.<plural name>"; other portals get "sdp.<lowercased
						// abbreviation>.<plural name>".
						String portalShortName = (MDHSettings.getInstance().isITHelpdesk()) ? "" : MDHSettings.getInstance().getAbbreviatePortalName(portalID).toLowerCase();
						JSONArray apiConfig = loadSDPAPIConfigs(portalShortName,skipPermissionCheck);
						integFunctionConfig.putAll(apiConfig);
						JSONArray customIntegTaskConfig = CFIntegTaskCustomConfigProvider.loadCustomIntegTasks(portalShortName);
						integFunctionConfig.putAll(customIntegTaskConfig);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception ends the loop, so later portals are not loaded, but configs already
			// collected are kept and still built into the meta.
			LOGGER.log(Level.SEVERE, "Exception while loading entities for Custom Function Integration Functions", ex);
		}
		finally
		{
			// This runs even on failure, so the thread never keeps a portal or validation flag
			// from inside the loop.
			MDHThreadLocal.setUserSkipValidation(oldSkipMDHUserValidation);
			APIContext.storeCurrentPortal(currentPortal);
			MDHThreadLocal.setHelpdeskId(currPortalID);
		}

		// The service wrapper names the executor class; the collected functions are attached under
		// "function" before parsing.
		JSONObject configJSON = new JSONObject("{\"service\": {\"name\": \"SDPOP\",\"class\": \"com.calvodex.deluge.integration.CFIntegTaskCustomExecutor\"}}");
		JSONObject serviceJSON = configJSON.getJSONObject("service");
		serviceJSON.put("function", integFunctionConfig);
		IntegrationFunctionMeta integFunctionMeta = OnpremiseIntegrationMeta.loadIntegrationMetaFromJSON(configJSON);

        // Only the all-portal load is cached, so a list filtered by one user's permissions never
        // fills the shared cache entry.
        if (skipPermissionCheck) {
			try {
				CacheUtil.addToCache("CFIntegrationFunctionMeta",integFunctionMeta,null);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Error while adding CFIntegrationFunctionMeta to cache", e);
			}
		}

		LOGGER.log(Level.FINE, "Integration function meta ==> {0} ", new Object[]{integFunctionMeta});
        return integFunctionMeta;
	}

	/**
	 * Gets the modules enabled for custom functions for the current portal and user, and builds
	 * each module's operations under its own package. Any exception is logged and yields an empty
	 * array, so the portal still gets its custom tasks.
	 */
	private static JSONArray loadSDPAPIConfigs(String portalName, boolean skipPermissionCheck)
	{
		try
		{
			// These six default web-tab entities are also passed down the recursion, where
			// sub-entities of static modules that refer to them are skipped.
			ArrayList<String> defaultWebTabEntities = new ArrayList<>(Arrays.asList("request","problem","change","release","task","project"));
			List<SDModule> modules = SDModuleUtil.getCustomFunctionEnabledModules(skipPermissionCheck,SDPAPIUtil.getLoggedInUser(),defaultWebTabEntities);
			JSONArray moduleDetails = new JSONArray();
			for (SDModule module : modules)
			{
				String packageName = portalName.equals("") ? module.getPluralName() : portalName + "." + module.getPluralName();
				constructModuleOperationDetails(moduleDetails, module, module.getPublishedOperationMap(), packageName,false,defaultWebTabEntities);
			}

			return moduleDetails;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE , "Error while loading SDP API module operations for integration function meta", e);
		}
		return new JSONArray();
	}

	/**
	 * Appends one config per operation of the entity, then recurses into its sub-entities. The
	 * package is extended by the sub-entity or field name, and isSubEntity is set to true so their
	 * arguments start with parentURL.
	 */
	private static void constructModuleOperationDetails(JSONArray moduleDetails, Entity moduleObject, Map<String, Operation> operationMap, String packageName, boolean isSubEntity,ArrayList<String> defaultWebEntities) throws Exception {
		// limit the nesting depth of sub entities
		if (packageName.split("\\.").length > 10) {
			// Counted before the "sdp." prefix is added: a package with eleven or more
			// dot-separated segments returns without adding anything.
			return;
		}
		if (operationMap != null) {
			for(Map.Entry<String, Operation> opr : operationMap.entrySet()) {
						// Each operation key becomes the function name; every API function routes
						// to executeDynamicIntegrationFunction, returns a MAP and is marked as a
						// connection function.
						CFIntegTaskCustomBuilder builder = CFIntegTaskCustomBuilder.newBuilder()
								.withMethod("executeDynamicIntegrationFunction")
								.withPackage(packageName)
								.withName(opr.getKey())
								.withReturnType(CFIntegTaskCustomBuilder.ArgumentDataType.MAP)
								.addArguments(constructArgDetails(opr.getValue(), isSubEntity))
								.isConnection(true);
		
						JSONObject operationDetails = builder.build();
						moduleDetails.put(operationDetails);
				
			}	
		}


		// Dynamic entities take their children from the module's own sub-entity map; static ones
		// derive them from standalone CRUD fields in the else branch.
		if(moduleObject.isDynamicEntity()) {
			Map<String, SubEntity> subEntityMap = ((SDModule) moduleObject).getSubEntities();
			if(!subEntityMap.isEmpty())
			for(Map.Entry<String,SubEntity> entry: subEntityMap.entrySet()) {
				SubEntity subEntity = entry.getValue();
				Map<String, Operation> subEntityOperationMap = subEntity.getPublishedOperationMap();
				String subEntityName = subEntity.getSubEntityName();
				// Sub-entities with no published operations, or whose name equals the module's
				// own, are skipped; the second check keeps the recursion from re-entering the same
				// module.
				if(subEntityOperationMap.isEmpty() || subEntityName.equals(moduleObject.getName())) continue;
				Entity subEntityModule = Entity.getByName(subEntityName);
				// Custom entities of type SUB_FORM are not exposed; entities that are not an
				// SDModule are still recursed into.
				if(!(subEntityModule instanceof SDModule) || ((SDModule) subEntityModule).getCustomEntityType() != CustomModuleConstants.CustomEntityType.SUB_FORM) {
					constructModuleOperationDetails(moduleDetails, subEntityModule, subEntityOperationMap, packageName + "." + subEntity.getName(),true,defaultWebEntities);
				}
			}
		} else {
			// building for the subentities of static modules
			Map<String,Entity> subEntities = EntityFields.getStandaloneCrudFields(moduleObject)
					.stream().filter((field)->!field.getRefEntityName().equals(moduleObject.getName()) &&
							!field.getRefEntity().getPublishedOperationMap().isEmpty() && !defaultWebEntities.contains(field.getRefEntityName()))
					.collect(Collectors.toMap((key)->key.getName(),(value)-> value.getRefEntity()));
			// Children are the fields whose referenced entity is not the module itself, has
			// published operations and is not a default web-tab entity. They are keyed by field
			// name, which becomes the next package segment; toMap throws if two fields share a
			// name.
			for(Map.Entry<String,Entity> subEntity : subEntities.entrySet()) {
				Entity moduleObj = subEntity.getValue();
				constructModuleOperationDetails(moduleDetails,moduleObj,moduleObj.getPublishedOperationMap(),packageName+"."+subEntity.getKey(),true,defaultWebEntities);
			}
		}
		// Runs after either branch and only for request, adding its note and notification fields
		// as sub-entities when those have published operations.
		if(moduleObject.getName().equals("request")) {
				Map<String,Entity> subEntities = EntityFields.getStandaloneCrudFields(moduleObject).stream().filter((field)->(field.getRefEntityName().equals("request_note") ||
					field.getRefEntityName().equals("request_notification")) && !field.getRefEntity().getPublishedOperationMap().isEmpty())
					.collect(Collectors.toMap((key)->key.getName(),(value)-> value.getRefEntity()));
				for(Map.Entry<String,Entity> subEntity : subEntities.entrySet()) {
					Entity moduleObj = subEntity.getValue();
					constructModuleOperationDetails(moduleDetails,moduleObj,moduleObj.getPublishedOperationMap(),packageName+"."+subEntity.getKey(),true,defaultWebEntities);
				}
			} 
	}

	/**
	 * Arguments come in a fixed order: parentURL first for sub-entities, then the method-dependent
	 * entityID and inputData, then portalID on the IT helpdesk, and always the connectionLinkName
	 * last.
	 */
	private static List<CFIntegTaskCustomBuilder.ArgumentBuilder> constructArgDetails(Operation operation, boolean isSubEntity) throws Exception
	{
			List<CFIntegTaskCustomBuilder.ArgumentBuilder> argumentBuilders = new ArrayList<>();
			if(isSubEntity) {
				argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.PARENT_URL)
				.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.STRING))
				.isMandatory(true));
			} 
			// For put, entityID is mandatory and inputData optional; for delete, entityID is
			// mandatory. A get named "get" takes only a mandatory entityID, "get_list" only an
			// optional inputData, and any other get both as optional. Any unlisted method adds no
			// operation arguments.
			switch (operation.getMethod())
			{
				case "post" ->
				{
					// A convenience post may also target existing records, so it takes an optional
					// entityID, either a single number or a list.
					if (operation.isConvenienceOperation())
					{
						argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.ENTITY_ID)
								.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.BIGINT, CFIntegTaskCustomBuilder.ArgumentDataType.LIST))
								.isMandatory(false));
					}
					argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.INPUT_DATA)
							.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.MAP))
							.isMandatory(false));
				}
				case "put" ->
				{
					argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.ENTITY_ID)
							.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.BIGINT, CFIntegTaskCustomBuilder.ArgumentDataType.LIST))
							.isMandatory(true));
					argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.INPUT_DATA)
							.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.MAP))
							.isMandatory(false));
				}
				case "delete" ->
				{
					argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.ENTITY_ID)
							.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.BIGINT, CFIntegTaskCustomBuilder.ArgumentDataType.LIST))
							.isMandatory(true));
					// A convenience delete also accepts an optional inputData map after the ID.
					if (operation.isConvenienceOperation())
					{
						argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.INPUT_DATA)
								.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.MAP))
								.isMandatory(false));
					}
				}
				case "get" ->
				{
					if (operation.getName().equals("get")) 
					{
						argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.ENTITY_ID)
						.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.BIGINT, CFIntegTaskCustomBuilder.ArgumentDataType.LIST))
						.isMandatory(true));
					}
					else if(operation.getName().equals("get_list")) 
					{
						argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.INPUT_DATA)
						.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.MAP))
						.isMandatory(false));
					}
					else {
						argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.ENTITY_ID)
						.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.BIGINT, CFIntegTaskCustomBuilder.ArgumentDataType.LIST))
						.isMandatory(false));

						argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.INPUT_DATA)
						.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.MAP))
						.isMandatory(false));
					}
				}
				default ->
				{
				}
			}
			// On the IT helpdesk, each function also takes an optional portalID argument.
			if (MDHSettings.getInstance().isITHelpdesk()) {
				argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.PORTAL_ID)
						.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.BIGINT))
						.isMandatory(false));
			}
			// This argument is mandatory for every function and is the only one flagged as a
			// connection argument.
			argumentBuilders.add(new CFIntegTaskCustomBuilder.ArgumentBuilder(CFIntegTaskCustomBuilder.CONNECTION_LINK_NAME)
					.withTypes(List.of(CFIntegTaskCustomBuilder.ArgumentDataType.STRING))
					.isMandatory(true)
					.isConnection(true));
				return argumentBuilders;
	}

	/**
	 * Reads the cached meta. On a miss it rebuilds with skipPermissionCheck true, which also
	 * refills the cache; it can still return null when no helpdesk is found.
	 */
	public static IntegrationFunctionMeta getIntegrationFunctionMeta() {

		IntegrationFunctionMeta integrationFunctionMeta = (IntegrationFunctionMeta) CacheUtil.getFromCache("CFIntegrationFunctionMeta");

		if (integrationFunctionMeta == null) {
			LOGGER.log(Level.WARNING, "CFIntegrationFunctionMeta not found in cache, reconstructing it.");
			integrationFunctionMeta = CFIntegTaskConfigProvider.loadIntegrationFunctionMeta(true);
		}

		return integrationFunctionMeta;
	}
}
