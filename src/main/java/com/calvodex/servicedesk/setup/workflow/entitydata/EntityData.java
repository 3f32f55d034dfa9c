/*
 * Holds one entity's state before and after a change, either as DataObject rows or as v3 JSON, and
 * turns the rows into JSON that can be compared. Subclasses supply the two conversions: rows to
 * server-format JSON, and server-format JSON to v3 JSON. The fetch methods store both forms in
 * fields, and getDiffJSONObject reuses any server-format JSON already stored there, so calling the
 * fetch methods first avoids converting the rows twice. entityProperties is a map that subclasses
 * read and update across calls. It is never null after construction unless setEntityProperties is
 * given null.
 */
package com.calvodex.servicedesk.setup.workflow.entitydata;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EntityData {
	private static Logger logger = Logger.getLogger(EntityData.class.getName());

	protected DataObject newEntityDO;
	protected DataObject oldEntityDO;
	/**
	 * Set only through setHistoryDO; nothing in this class reads it.
	 */
	protected DataObject historyDO;
	protected HashMap entityProperties;
	protected JSONObject newEntityJSON;
	protected JSONObject oldEntityJSON;
	/**
	 * Filled by the fetch methods or the setters, and reused by getDiffJSONObject instead of
	 * converting the rows again.
	 */
	protected JSONObject newEntityServerFormatJSON;
	protected JSONObject oldEntityServerFormatJSON;
	/**
	 * Result of the last getDiffJSONObject call; null until that method has run.
	 */
	protected JSONObject diffJSON;
	protected String module = "";

	public EntityData(String module, DataObject newEntityDO, DataObject oldEntityDO, HashMap entityProperties) {
		this.module = module;
		this.newEntityDO = newEntityDO;
		this.oldEntityDO = oldEntityDO;

		// A null map is replaced by an empty one so subclasses can read and put entries without a
		// null check.
		if (entityProperties != null) {
			this.entityProperties = entityProperties;
		} else {
			this.entityProperties = new HashMap();
		}
	}

	/**
	 * An entity given as its v3 beans before and after the change, not as rows.
	 */
	public EntityData(String module, JSONObject newEntityJSON, JSONObject oldEntityJSON, HashMap entityProperties) {
		// Both DataObjects stay null here, so getDiffJSONObject on an entity built this way
		// returns an empty JSONObject.
		this(module, (DataObject) null, (DataObject) null, entityProperties);
		this.newEntityJSON = newEntityJSON;
		this.oldEntityJSON = oldEntityJSON;
	}

	public String getModule() {
		return this.module;
	}

	public DataObject getNewEntityDO() {
		return newEntityDO;
	}

	public void setNewEntityDO(DataObject entityDO) {
		// Stores the result of entityDO.clone() rather than the passed object, unlike the
		// constructor, which keeps the caller's references; a null argument throws
		// NullPointerException.
		this.newEntityDO = (DataObject) entityDO.clone();
	}

	public DataObject getOldEntityDO() {
		return oldEntityDO;
	}

	public DataObject getHistoryDO() {
		return this.historyDO;
	}

	public void setHistoryDO(DataObject historyDO) {
		this.historyDO = historyDO;
	}

	public JSONObject getNewEntityJSON() {
		return this.newEntityJSON;
	}

	public JSONObject getOldEntityJSON() {
		return this.oldEntityJSON;
	}

	public JSONObject getNewEntityServerFormatJSON() {
		return this.newEntityServerFormatJSON;
	}

	public JSONObject getOldEntityServerFormatJSON() {
		return this.oldEntityServerFormatJSON;
	}

	public void setNewEntityServerFormatJSON(JSONObject newEntityServerFormatJSON) {
		this.newEntityServerFormatJSON = newEntityServerFormatJSON;
	}

	public void setOldEntityServerFormatJSON(JSONObject oldEntityServerFormatJSON) {
		this.oldEntityServerFormatJSON = oldEntityServerFormatJSON;
	}

	public JSONObject getDiffJSON() {
		return this.diffJSON;
	}

	public void setEntityProperties(HashMap entityProperties) {
		this.entityProperties = entityProperties;
	}

	public HashMap getEntityProperties() {
		return this.entityProperties;
	}

	/**
	 * Overwrites both stored forms of the new state; the v3 form is derived from the server form
	 * fetched on the line before.
	 */
	public JSONObject fetchNewDataObjectAsJSON(HashMap additionalProps) throws Exception {
		newEntityServerFormatJSON = fetchDOAsServerFormatJSON(true, additionalProps);
		newEntityJSON = convertServerJSONToV3JSON(newEntityServerFormatJSON, additionalProps);
		return newEntityJSON;
	}

	public JSONObject fetchOldDataObjectAsJSON(HashMap additionalProps) throws Exception {
		oldEntityServerFormatJSON = fetchDOAsServerFormatJSON(false, additionalProps);
		oldEntityJSON = convertServerJSONToV3JSON(oldEntityServerFormatJSON, additionalProps);
		return oldEntityJSON;
	}

	/**
	 * Returns an empty JSONObject when either DataObject is null, when nothing differs, or when
	 * any step throws. Otherwise the "old" and "new" parts of the server-format diff are each
	 * replaced by their v3 conversion, so both sides share the shape of getNewEntityJSON.
	 */
	public JSONObject getDiffJSONObject(HashMap additionalProps) throws JSONException {
		diffJSON = new JSONObject();
		try {
			if ((newEntityDO != null) && (oldEntityDO != null)) {
				if (newEntityServerFormatJSON == null) {
					newEntityServerFormatJSON = fetchDOAsServerFormatJSON(true, additionalProps);
				}
				if (oldEntityServerFormatJSON == null) {
					oldEntityServerFormatJSON = fetchDOAsServerFormatJSON(false, additionalProps);
				}
				diffJSON = JSONUtil.getInstance().findDiffJSONObject(oldEntityServerFormatJSON,
						newEntityServerFormatJSON);

				// An empty diff skips conversion, so an unchanged entity yields {} rather than
				// empty "old" and "new" objects.
				if (diffJSON.length() > 0) {
					// Convert the server representation of old and new json to v3 JSON
					JSONObject oldDiffJSON = convertServerJSONToV3JSON(diffJSON.optJSONObject("old"), additionalProps);
					JSONObject newDiffJSON = convertServerJSONToV3JSON(diffJSON.optJSONObject("new"), additionalProps);

					diffJSON.put("old", oldDiffJSON);
					diffJSON.put("new", newDiffJSON);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while obtaining diff from JSONUtil");
			// Reset so that a partly built diff is not returned after a failure.
			diffJSON = new JSONObject();

		}
		return diffJSON;
	}

	/**
	 * Returns one side's rows as server-format JSON: newEntityDO when forNewEntityDO is true,
	 * oldEntityDO when it is false.
	 */
	public abstract JSONObject fetchDOAsServerFormatJSON(boolean forNewEntityDO, HashMap additionalProps)
			throws Exception;

	public abstract JSONObject convertServerJSONToV3JSON(JSONObject serverFormatJSON, HashMap additionalProps)
			throws Exception;

	public abstract Long getEntityIDFromDO(DataObject dataObject) throws NullPointerException, DataAccessException,
			Exception;

	/**
	 * Applies the v3 inputJSON to woDO for the given operation type; additionalProps carries
	 * caller options through to the conversion.
	 */
	public abstract void updateInputJSONToDO(DataObject woDO, JSONObject inputJSON, String operationType,
			HashMap additionalProps) throws ServiceDeskException, Exception;

	public abstract Long getTemplateIDFromDO(DataObject dataObject) throws NullPointerException, DataAccessException,
			Exception;

	/** The entity's template, owner and group in its v3 JSON, and its owner and group in its DataObject. */
	public abstract Long getTemplateIDFromJSON(JSONObject entityJSON) throws Exception;

	public abstract Long getOwnerID(JSONObject entityJSON) throws Exception;

	public abstract Long getOwnerID(DataObject dataObject) throws Exception;

	public abstract Long getGroupID(JSONObject entityJSON) throws Exception;

	public abstract Long getGroupID(DataObject dataObject) throws Exception;
}
