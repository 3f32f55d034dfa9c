package com.calvodex.servicedesk.translation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The translations of the admin entities' values: the entities (in a module) whose values are
 * translated are the rows of TranslationDetails (the entity "translation"), each with its status,
 * "outdated" once a translated value of the entity changes.
 */
public class TranslationUtil {

	private static final Logger LOGGER = Logger.getLogger(TranslationUtil.class.getName());

	public static final String STATUS_OUTDATED = "outdated";

	private static final TranslationUtil INSTANCE = new TranslationUtil();

	public static TranslationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether the entity's values are translated: the entity has translated fields and a row of
	 * TranslationDetails names it, in the module when one is named.
	 */
	public boolean isTranslationEnabled(String moduleName, String entityName, boolean isFeatureUser) throws Exception {
		Entity entity = Entity.getByName(entityName);
		if (entity == null || EntityFields.getTranslatedFields(entity).isEmpty()) {
			return false;
		}
		DataObject translations = ((CachedEntityHandler) Entity.getByName("translation").getHandlerInstance()).getFromCache();
		return translations.getRow("TranslationDetails", getCriteria(entityName, moduleName)) != null;
	}

	/**
	 * Marks the translations of the entity (in the module when one is named, in every module when
	 * allModules) outdated.
	 */
	public void handleOutDatedTranslations(String entityName, String moduleName, boolean allModules) throws Exception {
		UpdateQuery update = new UpdateQueryImpl("TranslationDetails");
		update.setUpdateColumn("STATUS", STATUS_OUTDATED);
		update.setCriteria(getCriteria(entityName, allModules ? null : moduleName));
		ResourcesUtil.getInstance().update(update);
		LOGGER.log(Level.FINE, "Translations of {0} ({1}) marked outdated", new Object[] { entityName, moduleName });
	}

	/**
	 * Drops from the input the translated values that the answers show beside each translated
	 * field ("translated_name" beside "name"): they are read, never written.
	 */
	public void preProcessInputData(EntityBeanObject bean, String entityName) throws Exception {
		Entity entity = Entity.getByName(entityName);
		if (bean == null || entity == null) {
			return;
		}
		for (Field field : EntityFields.getTranslatedFields(entity)) {
			bean.remove("translated_" + field.getName());
		}
	}

	private Criteria getCriteria(String entityName, String moduleName) {
		Criteria criteria = new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), entityName, QueryConstants.EQUAL);
		if (moduleName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("TranslationDetails", "MODULE"), moduleName, QueryConstants.EQUAL));
		}
		return criteria;
	}
}
