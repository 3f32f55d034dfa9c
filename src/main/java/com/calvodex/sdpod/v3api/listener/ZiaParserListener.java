/*
 * Reacts to updates of the Zia parser configuration. Training is scheduled when the parser is
 * switched on or its included fields change, and the parser is torn down when it is switched off.
 * Training is set up only while the saved bean is enabled. The result of building a training
 * dataset decides between a daily update schedule with a warning and a user training schedule with
 * a success notice. Either branch of the main check adds one localized message, and any exception
 * is printed and swallowed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.ZiaParserBean;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.TrainingScheduler;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZiaParserListener implements EntityListener {

	private static Logger logger = Logger.getLogger(ZiaParserListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType() == EventType.UPDATE) {
			try {
				FieldDiff enabledDiff = event.differingValues.get("enabled");
				FieldDiff includedFieldsDiff = event.differingValues.get("included_fields");
				// Only an explicit change to true counts. An update that leaves enabled untouched
				// has no diff, so this is false.
				boolean isEnabledNow = (enabledDiff != null && Boolean.TRUE.equals(enabledDiff.getNewValue()));
				String oldIncludedString = "";
				String newIncludedString = "";

				// A JSON null on either side becomes an empty string. When the field did not
				// change, both values stay empty, so the comparison below is between two empty
				// strings.
				if (includedFieldsDiff != null) {
					oldIncludedString = includedFieldsDiff.getOldValue() == JSONObject.NULL ? "" : (String) includedFieldsDiff.getOldValue();
					newIncludedString = includedFieldsDiff.getNewValue() == JSONObject.NULL ? "" : (String) includedFieldsDiff.getNewValue();
				}

				boolean isIncludedFieldsChanged = !MailUtilities.getInstance().compareCommaSeparatedString(oldIncludedString, newIncludedString);

				// For example, enabled changing from false to true on an enabled bean starts
				// training. Editing included_fields on a disabled parser falls through to the
				// plain saved message.
				if ((isEnabledNow || isIncludedFieldsChanged) && ((ZiaParserBean) event.new_beanobj).isEnabled()) {
					logger.log(Level.INFO, "Zia parser enabled / include_fields property changed. Going to add user training schedule");
					Long moduleId = event.new_beanobj.getLong("moduleid");
					Long jobId = AIUtil.getTrainingJobID(moduleId);

					TrainingParameter trParams = new TrainingParameter();
					AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
					trParams.setActionName("parser").setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());

					JSONObject result = AIUtil.getTrainingDataset(trParams, false);

					String successMsg = SDResourceBundle.getI18nMsg("api.saved.success", new String[]{SDResourceBundle.getI18nMsg("zia.parser")});

					String message;
					MessageType status;
					// optLong yields 0 when the result has no minLimit, and that 0 is what the
					// warning then shows.
					Long minLimit = result.optLong("minLimit");

					// On failure, a daily update schedule is added and the warning carries the
					// minimum limit. On success, the user training schedule is added only if a
					// training job id exists.
					if (result.getString("status").equals("failure")) {
						TrainingScheduler.addAIDailyUpdateSchedule();
						message = SDResourceBundle.getI18nMsg("zia.config.save.warning", new Object[]{successMsg, minLimit});
						status = MessageType.WARNING;
					} else {
						if (jobId != null) {
							AIConfigUtil.addTrainingSchedule(jobId, "AIUserTrainingSchedule");
						}
						message = SDResourceBundle.getI18nMsg("zia.config.save.notify", new Object[]{successMsg});
						status = MessageType.SUCCESS;
					}
					event.getEntityMessages().addLocalizedMesasge(status, message);
				} else {
					event.getEntityMessages().addLocalizedMesasge(MessageType.SUCCESS, SDResourceBundle.getI18nMsg("api.saved.success", new String[]{SDResourceBundle.getI18nMsg("zia.parser")}));
				}
				// This runs after the message step and apart from it. A disable therefore reports
				// the plain saved message and also removes the NLBot object and the parser data
				// file.
				if (enabledDiff != null && Boolean.FALSE.equals(enabledDiff.getNewValue())) {
					logger.log(Level.INFO, "Zia parser disabled. Going to remove NLBot object");
					ZiaParser.getInstance().removeNLBot();
					ZiaParser.getInstance().removeParserDataFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
