package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.release.ReleaseConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.handler.ReleaseBaseHandler;
import com.calvodex.servicedesk.release.handler.ReleaseDeploymentHandler;
import com.calvodex.servicedesk.release.handler.ReleaseDevelopmentHandler;
import com.calvodex.servicedesk.release.handler.ReleasePlanningHandler;
import com.calvodex.servicedesk.release.handler.ReleaseReviewHandler;
import com.calvodex.servicedesk.release.handler.ReleaseSubmissionHandler;
import com.calvodex.servicedesk.release.handler.ReleaseTestingHandler;
import com.calvodex.servicedesk.release.handler.ReleaseTrainingHandler;
import com.calvodex.servicedesk.release.handler.ReleaseUATHandler;
import com.calvodex.servicedesk.release.listener.ReleaseBaseListener;
import com.calvodex.servicedesk.release.listener.ReleaseCloseListener;
import com.calvodex.servicedesk.release.listener.ReleaseCommonListener;
import com.calvodex.servicedesk.release.listener.ReleaseDeploymentListener;
import com.calvodex.servicedesk.release.listener.ReleaseDevelopmentListener;
import com.calvodex.servicedesk.release.listener.ReleasePlanningListener;
import com.calvodex.servicedesk.release.listener.ReleaseReviewListener;
import com.calvodex.servicedesk.release.validator.ReleaseBaseValidator;
import com.calvodex.servicedesk.release.validator.ReleaseCloseValidator;
import com.calvodex.servicedesk.release.validator.ReleaseCommonValidator;
import com.calvodex.servicedesk.release.validator.ReleaseDeploymentValidator;
import com.calvodex.servicedesk.release.validator.ReleaseDevelopmentValidator;
import com.calvodex.servicedesk.release.validator.ReleasePlanningValidator;
import com.calvodex.servicedesk.release.validator.ReleaseSubmissionValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The release module's API helpers: the validator, listener and handler of each stage of a
 * release (by the stage's internal name, "common" for what every stage shares), the display
 * names of its fields, the types of its notifications and its referred entities.
 */
public class ReleaseAPIUtil {

	private static final Logger LOGGER = Logger.getLogger(ReleaseAPIUtil.class.getName());

	private static ReleaseAPIUtil releaseAPIUtil;

	private LinkedHashMap<String, ReleaseBaseValidator> validatorInstances;
	private LinkedHashMap<String, ReleaseBaseListener> listenerInstances;
	private LinkedHashMap<String, ReleaseBaseHandler> handlerInstances;

	public static synchronized ReleaseAPIUtil getInstance() {
		if (releaseAPIUtil == null) {
			releaseAPIUtil = new ReleaseAPIUtil();
		}
		return releaseAPIUtil;
	}

	public synchronized LinkedHashMap<String, ReleaseBaseValidator> getStageValidators() throws Exception {
		if (validatorInstances == null) {
			validatorInstances = new LinkedHashMap<String, ReleaseBaseValidator>();
			validatorInstances.put("submission", ReleaseSubmissionValidator.getInstance());
			validatorInstances.put("common", ReleaseCommonValidator.getInstance());
			validatorInstances.put("planning", ReleasePlanningValidator.getInstance());
			validatorInstances.put("implementation", ReleaseDevelopmentValidator.getInstance());
			validatorInstances.put("deployment", ReleaseDeploymentValidator.getInstance());
			validatorInstances.put("close", ReleaseCloseValidator.getInstance());
		}
		return validatorInstances;
	}

	public synchronized LinkedHashMap<String, ReleaseBaseListener> getStageListeners() throws Exception {
		if (listenerInstances == null) {
			listenerInstances = new LinkedHashMap<String, ReleaseBaseListener>();
			listenerInstances.put("submission", ReleaseCommonListener.getInstance());
			listenerInstances.put("common", ReleaseCommonListener.getInstance());
			listenerInstances.put("planning", ReleasePlanningListener.getInstance());
			listenerInstances.put("implementation", ReleaseDevelopmentListener.getInstance());
			listenerInstances.put("deployment", ReleaseDeploymentListener.getInstance());
			listenerInstances.put("review", ReleaseReviewListener.getInstance());
			listenerInstances.put("close", ReleaseCloseListener.getInstance());
		}
		return listenerInstances;
	}

	public synchronized LinkedHashMap<String, ReleaseBaseHandler> getStageHandlers() throws Exception {
		if (handlerInstances == null) {
			handlerInstances = new LinkedHashMap<String, ReleaseBaseHandler>();
			handlerInstances.put("submission", ReleaseSubmissionHandler.getInstance());
			handlerInstances.put("planning", ReleasePlanningHandler.getInstance());
			handlerInstances.put("implementation", ReleaseDevelopmentHandler.getInstance());
			handlerInstances.put("testing", ReleaseTestingHandler.getInstance());
			handlerInstances.put("UAT", ReleaseUATHandler.getInstance());
			handlerInstances.put("deployment", ReleaseDeploymentHandler.getInstance());
			handlerInstances.put("training", ReleaseTrainingHandler.getInstance());
			handlerInstances.put("review", ReleaseReviewHandler.getInstance());
		}
		return handlerInstances;
	}

	/**
	 * The display names of the entity's fields named.
	 */
	public List<String> getFieldDisplayNames(JSONArray fieldNames, Entity entity) throws Exception {
		return WorkflowSDPODAPIUtil.getFieldDisplayNames(fieldNames, entity);
	}

	/**
	 * A release notification's type as it is shown (toStore false: a status change's stored
	 * type, ReleaseStatus_E-Mail_..., is shown as status_notification) or as it is stored.
	 */
	public void replaceNotificationTypes(NotificationBean notifyBean, boolean toStore) {
		String type = notifyBean.getNotificationType();
		if (!toStore && type != null && type.startsWith(ReleaseConstants.STATUS_NOTIFICATION_PREFIX)) {
			notifyBean.setNotificationType("status_notification");
		}
	}

	/**
	 * The entity of that id as the API shows it; null when there is none.
	 */
	public EntityBeanObject getEntityBeanObjectFor(String entityName, Long id, boolean skipAuthorization) {
		try {
			return SDPAPIUtil.getEntityBeanObject(entityName, id);
		} catch (SDPAPIException e) {
			return null;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The " + entityName + " " + id + " could not be read", e);
			return null;
		}
	}
}
