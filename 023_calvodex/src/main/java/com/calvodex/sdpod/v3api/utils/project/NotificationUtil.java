/*
 * Sends the notifications for a changed task, project, milestone or comment. sendNotification
 * builds one map of variable values from the entity name, then handles each notification type in
 * turn. For each type it loads the form and skips it if disabled. It then resolves the recipient
 * user ids and fills the subject and body from the shared map. Finally it sends one e-mail or SMS
 * per recipient. Exceptions are printed and not rethrown, so callers never see a failed send.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.CommentUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NotificationUtil {

	/**
	 * Lazily created singleton shared by every caller of getInstance.
	 */
	private static NotificationUtil instance;

	public static NotificationUtil getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new NotificationUtil();
		return instance;
	}

	/**
	 * Picks the value builder by entity name: any name ending in "task" uses the task map, and
	 * exact "project", "milestone" and "comment" use their own builders. Only the project builder
	 * also gets the old bean. Any other name yields null, which replaceModuleVaribales treats as
	 * "no substitution".
	 */
	private HashMap<String, Object> getModuleVaribaleToFormMap(String module, EntityBeanObject new_beanobj, EntityBeanObject old_beanobj) throws Exception {

		HashMap<String, Object> variableToForm = null;

		if (module.endsWith("task")) {
			variableToForm = TaskUtil.getInstance().getTaskVariableMap(new_beanobj);
		} else if ("project".equals(module)) {
			variableToForm = ProjectUtil.getInstance().getProjectValuesMapForNotification(new_beanobj, old_beanobj);
		} else if ("milestone".equals(module)) {
			variableToForm = ProjectUtil.getInstance().getMilestoneValuesMapForNotification(new_beanobj);
		} else if ("comment".equals(module)) {
			variableToForm = CommentUtil.getInstance().getCommentValuesMapForNotification((CommentBean) new_beanobj);
		}

		return variableToForm;
	}

	/**
	 * isContent is true for the body and false for the subject. Only the body gets title encoding
	 * and HTML cleanup.
	 */
	private String replaceModuleVaribales(String content, HashMap<String, Object> variableToKeyMap, Boolean isContent) throws Exception {

		if (variableToKeyMap == null) {
			return content;
		}

		ArrayList<String> keys = new ArrayList<>(variableToKeyMap.keySet());

		for (int i = 0; i < keys.size(); i++) {
			String variable = keys.get(i);

			// Keys whose "$"+key marker does not occur in the text are skipped without a replace
			// call.
			if (content.indexOf("$" + variable) < 0) {
				continue;
			}

			Object value = (String) variableToKeyMap.get(variable);

			// title values in the content are HTML-encoded with line breaks kept
			if (value != null && isContent && variable.contains("Title")) {
				String temp = value.toString();
				temp = XSSEncoder.getInstance().encodeHTML(temp.toString());
				value = temp.replaceAll("\r\n|\n", "<br>");
			}
			content = StringUtil.getInstance().replaceNotificationVariable(content, value, variable);
		}

		// remove empty links
		content = content.replaceAll("\\<a href=''></a>", "");

		if (isContent) {
			content = StringUtil.getInstance().getCleanHTML(content);
		}
		return content;
	}

	/**
	 * Chooses recipients by the form's module name, which is capitalised, unlike the entity names
	 * above. Unknown modules and any exception give null, and the caller treats null as "send
	 * nothing".
	 */
	private List<Long> getUsersForNotification(EntityBeanObject newBean, EntityBeanObject oldBean, NotificationContentForm notifyForm, HashMap variableToKeyMap) {
		try {
			String moduleName = notifyForm.getModule();
			String formEmailProperty = notifyForm.getFormEmailProperty();

			if ("Task".equals(moduleName)) {
				return TaskUtil.getInstance().getUsersForTaskNotification(newBean, oldBean, formEmailProperty);
			} else if ("Project".equals(moduleName)) {
				return ProjectUtil.getInstance().getUsersForProjectNotification(newBean, oldBean, formEmailProperty);
			} else if ("MileStone".equals(moduleName)) {
				return ProjectUtil.getInstance().getUsersForMilestoneNotification(newBean, oldBean, formEmailProperty, variableToKeyMap);
			} else if ("Comment".equals(moduleName)) {
				CommentBean commentBean = (CommentBean) newBean;
				// The owner is wrapped in a new ArrayList because Arrays.asList is fixed-size.
				// getUsersToNotify later calls remove on the list, which the fixed-size list would
				// reject.
				return formEmailProperty.equals("Mentions") ? commentBean.getMentions() : new ArrayList<>(Arrays.asList(commentBean.getParentBean().getCommentOwner()));
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	private List<Long> getUsersToNotify(EntityBeanObject newBean, EntityBeanObject oldBean, NotificationContentForm notifyForm, HashMap variableToKeyMap) throws Exception {
		List<Long> userids = getUsersForNotification(newBean, oldBean, notifyForm, variableToKeyMap);
		if (userids == null) {
			return null;
		}

		// userID is a Long, so remove(Object) drops the matching id rather than an index.
		if (ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled()) {
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			userids.remove(userID);
		}

		// Example: recipients [7] with acting user 7 leaves an empty list, so null is returned and
		// this type is skipped.
		if (userids.isEmpty()) {
			return null;
		}

		// With exactly one recipient, that user id is recorded on the form.
		if (userids.size() == 1) {
			notifyForm.setRecipientUserID(userids.get(0));
		}

		return userids;
	}

	public void sendNotification(EntityBeanObject newBean, EntityBeanObject oldBean, ArrayList<String> notTypes) throws Exception {
		String entityName = newBean != null ? newBean.getEntityOrRelationName() : oldBean.getEntityOrRelationName();

		try {
			// variable will be constructed with Value and respective Key
			HashMap<String, Object> variableToKeyMap = this.getModuleVaribaleToFormMap(entityName, newBean, oldBean);

			for (int i = 0; i < notTypes.size(); i++) {
				NotificationContentForm notifyForm = NotifyUtil.getInstance().getNotificationDetailsForm(notTypes.get(i).toString());

				if (!notifyForm.getIsenabled()) {
					continue;
				}

				List<Long> users = this.getUsersToNotify(newBean, oldBean, notifyForm, variableToKeyMap);

				if (users == null) {
					continue;
				}

				String title = this.replaceModuleVaribales(notifyForm.getSubject(), variableToKeyMap, false);
				String desc = this.replaceModuleVaribales(notifyForm.getContent(), variableToKeyMap, true);

				String messageID = null;

				Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();

				// Collects the addresses already handled in this type, for the duplicate check
				// below.
				ArrayList<String> toAddresses = new ArrayList<>(); // for duplicate addresses removal
				String notifyMode = notifyForm.getNotifyMode();
				for (Long user : users) {

					String address = ServiceDeskUtil.getInstance().getUserEMailID(user);

					// When duplicates are not allowed, an address already handled is skipped. Null
					// addresses never match and are never skipped here.
					if (!notifyForm.getIsDuplicateAddressAllowed() && address != null && toAddresses.contains(address)) {
						continue;
					}

					// Empty, null and the literal text "null" are not recorded as seen addresses.
					if (address != null && !"".equals(address) && !address.equals("null")) {
						toAddresses.add(address);
					}

					if (notifyMode.equals("E-Mail")) {
						if (isHTML) {
							String userName = ServiceDeskUtil.getInstance().getUserName(user);
							// Each recipient gets their own copy with "$Username" filled in with
							// their HTML-encoded name. desc itself stays unchanged for the next
							// user.
							String replacedDesc = StringUtil.getInstance().replaceNotificationVariable(desc, userName != null ? XSSEncoder.getInstance().encodeHTML(userName) : null, "Username");
							messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(address, title, replacedDesc, null, null);
							toAddresses.add(address);
						} else {
							// Plain-text mail sends desc as-is, with no per-user name
							// substitution.
							messageID = NotificationFactory.getInstance().sendMailNotification(address, title, desc, null);
						}
					} else if (notifyMode.equals("SMS")) {
						String module = null;
						Long moduleId = null;

						Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();

						// SMS is sent with a null module and module id, plus the logged-in user's
						// id.
						NotificationFactory.getInstance().sendSMSNotification(module, moduleId, address, title, desc, loggedInUserID);

					}
				}

				// Holds the id from the last mail sent in the loop. It is null if nothing was
				// mailed, for example when only SMS was sent.
				notifyForm.setNotificationMessageID(messageID);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
