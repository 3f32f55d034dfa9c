/*
 * Builds and sends notifications for task, project, milestone and change-to-project association
 * events. sendNotification gets the entity name and asks getModuleVaribaleToFormMap for one
 * variable-to-value map. For each notification type it then loads the form, skips disabled types
 * and gets recipient IDs through getUsersToNotify. It fills the subject and body through
 * replaceModuleVaribales and sends per user by e-mail or SMS. getInstance caches one instance,
 * taken from the class ServiceDeskUtil has registered under "NOTIFICATION_UTIL" when that lookup
 * returns one.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NotificationUtil {
	
    private static NotificationUtil instance = null;
    
	 /**
	  * Resolves the singleton once and returns the cached object on later calls. If the registered
	  * lookup returns null or throws, a plain NotificationUtil is created instead.
	  */
	 public static NotificationUtil getInstance(){
	       if(instance == null){
	    	   try{
			       ServiceDeskUtil.getInstance();
			       instance=(NotificationUtil) ServiceDeskUtil.getUtilClassInstance("NOTIFICATION_UTIL",(String)null);
		       if(instance==null)
		           instance = new NotificationUtil();
	    	   }
			   catch(Exception e)
			   {
				   instance=new NotificationUtil();
			   }
		      
	       }
	       return instance;
	 }
	
	/**
	 * Chooses the map source by entity name: any name ending in "task" uses the task variable map,
	 * and "project" and "milestone" use ProjectUtil. "change_project_association" builds the
	 * project map and adds four AssocChange* keys. Any other name gives null, which
	 * replaceModuleVaribales treats as nothing to replace.
	 */
	private HashMap<String, Object> getModuleVaribaleToFormMap(String module, EntityBeanObject new_beanobj,
			EntityBeanObject old_beanobj) throws Exception {

		HashMap<String, Object> variableToForm = null;
		if (module.endsWith("task")) { 
			variableToForm = TaskUtil.getInstance().getTaskVariableMap(new_beanobj);
		} else if ("project".equals(module)) {
			variableToForm = ProjectUtil.getInstance().getProjectValuesMapForNotification(new_beanobj, old_beanobj);
		} else if ("milestone".equals(module)) {
			variableToForm = ProjectUtil.getInstance().getMilestoneValuesMapForNotification(new_beanobj);
		} else if ("change_project_association".equals(module)) {
			// Here new_beanobj is an association bean, so the project map comes from its nested
			// "project" object, while old_beanobj is passed on as it is.
			variableToForm = ProjectUtil.getInstance().getProjectValuesMapForNotification(new_beanobj.getEntityBeanObject("project"), old_beanobj);

			EntityBeanObject changeBean = new_beanobj.getEntityBeanObject("change");
			variableToForm.put("AssocChangeID", changeBean.getString("id"));
			// Stage and status are nested objects, and only their "name" strings are put into the
			// map.
			variableToForm.put("AssocChangeStage", changeBean.getJSONObject("stage").getString("name"));
			variableToForm.put("AssocChangeStatus", changeBean.getJSONObject("status").getString("name"));
			variableToForm.put("AssocChangeTitle", changeBean.getString("title"));
		}

		return variableToForm;
	}
	
	// Empty <a href=''></a> tags left after variable replacement are removed
	private String replaceModuleVaribales(String content, HashMap<String, Object> variableToKeyMap, Boolean isContent)
			throws Exception {

		// Without a map the template text is returned as stored, so unknown modules send
		// unreplaced variables.
		if (variableToKeyMap == null) {
			return content;
		}
		ArrayList<String> keys = new ArrayList(variableToKeyMap.keySet());
		for (int i = 0; i < keys.size(); i++) {
			String variable = keys.get(i);
			// A key is only replaced where its "$"-prefixed name occurs; for example, "TaskTitle"
			// is replaced only if "$TaskTitle" appears in the text.
			if (content.indexOf("$" + variable) >= 0) {
				Object value = (String) variableToKeyMap.get(variable);
				// In the body (isContent true), values of keys containing "Title" are HTML-encoded
				// and their CRLF or LF breaks become <br>, so a multi-line title keeps its breaks
				// in HTML. Subjects get the raw value.
				if ((value != null) && isContent && variable.contains("Title")) {
					String temp = value.toString();
					temp = XSSEncoder.getInstance().encodeHTML(temp.toString());
					value = temp.replaceAll("\r\n|\n", "<br>");
				}
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, variable);
			}
		}
		content = content.replaceAll("\\<a href=''></a>", "");
		// Only body text goes through getCleanHTML; the subject stays plain text.
		if (isContent) {
			content = StringUtil.getInstance().getCleanHTML(content);
		}
		return content;
	}

	/**
	 * Picks the recipient source from the form's module, matched case-sensitively against "Task",
	 * "Project" and "MileStone", and passes on the form's e-mail property. Any other module, or an
	 * exception (which is printed), yields null.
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
			}else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Filters the recipient list for one notification type. Callers treat a null result as "skip
	 * this type", whether the source gave null or the list ended up empty. When exactly one
	 * recipient remains, that user is also recorded on the form.
	 */
	private List<Long> getUsersToNotify(EntityBeanObject newBean, EntityBeanObject oldBean, NotificationContentForm notifyForm,
			HashMap variableToKeyMap) throws Exception {
		List<Long> userids = getUsersForNotification(newBean, oldBean, notifyForm, variableToKeyMap);
		if (userids == null) {
			return null;
		}
		if (ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled()) {
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			// userID is a Long, so remove(Object) removes the current user by value rather than by
			// index.
			userids.remove(userID);
		}
		if (userids.isEmpty()) {
			return null;
		}
		if (userids.size() == 1) {
			notifyForm.setRecipientUserID(userids.get(0));
		}
		return userids;
	}

	/**
	 * Sends every listed notification type for one entity change. newBean may be null, in which
	 * case the entity name comes from oldBean, but notTypes must hold at least one type. An
	 * exception is printed and stops the remaining types.
	 */
	public void sendNotification(EntityBeanObject newBean, EntityBeanObject oldBean, ArrayList<String> notTypes)	throws Exception {
		String entityName = newBean != null ? newBean.getEntityOrRelationName() : oldBean.getEntityOrRelationName();
		// The first type is kept here; the Task_Assign preference check uses each type in the loop.
		String eMailNotificationType = notTypes.get(0);
		try{
			// The variable map is built once and shared by every type in the loop.
			HashMap<String, Object> variableToKeyMap = getModuleVaribaleToFormMap(entityName, newBean, oldBean);
			for (int i = 0; i < notTypes.size(); i++) {
				NotificationContentForm notifyForm = NotifyUtil.getInstance().getNotificationDetailsForm(notTypes.get(i).toString());
				if (!notifyForm.getIsenabled()) {
					continue;
				}
				List<Long> users = getUsersToNotify(newBean, oldBean, notifyForm, variableToKeyMap);
				if (users == null) {
					continue;
				}
				// For MSP or SCP setups the form is replaced by a provider-modified one before the
				// subject and body are built, so both use the modified templates.
				if( ServiceDeskUtil.isMSPOrSCP() ){
					notifyForm = MSPFactory.getMSPDeskUtil().modifyNotifyFormForMSP(notifyForm, newBean);
				}
				// The subject is filled as plain text (isContent false), and the body is filled
				// with HTML-encoded titles and cleaned HTML.
				String title = replaceModuleVaribales(notifyForm.getSubject(), variableToKeyMap, false);
				String desc = replaceModuleVaribales(notifyForm.getContent(), variableToKeyMap, true);
				String messageID = null;
				Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
				ArrayList<String> toAddresses = new ArrayList<String>();
				String notifyMode = notifyForm.getNotifyMode();
				Iterator<Long> iterator = users.iterator();
				while (iterator.hasNext()) {
					Long user = iterator.next();
					String address = ServiceDeskUtil.getInstance().getUserEMailID(user);
					// When duplicates are not allowed, a user whose address is already collected
					// for this type is skipped entirely, so two users sharing one address get a
					// single message.
					if (!notifyForm.getIsDuplicateAddressAllowed()) {
						if ((address != null) && toAddresses.contains(address)) {
							continue;
						}
					}
					// Only non-empty addresses that are not the literal string "null" are
					// collected for the duplicate check.
					if ((address != null) && !"".equals(address) && !address.equals("null")) {
						toAddresses.add(address);
					}
					if (notifyMode.equals("E-Mail")) {
						boolean shouldSendNotification = true;
						// Task_Assign e-mails also check each user's own preference for the "task"
						// module; other types skip this check.
						if ("Task_Assign".equalsIgnoreCase(notTypes.get(i))) {
							shouldSendNotification = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled("task", notifyMode, user,notTypes.get(i),null);
						}
						if (shouldSendNotification) {
							if (isHTML) {
								// In HTML mode the Username variable is filled per recipient, so
								// each mail carries that user's name; in plain mode desc is sent
								// unchanged.
								String replacedDesc = StringUtil.getInstance().replaceNotificationVariable(desc, ServiceDeskUtil.getInstance().getUserName(user),
										"Username");
								messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(address, title, replacedDesc, null, null);
								toAddresses.add(address);
							} else {
								messageID = NotificationFactory.getInstance().sendMailNotification(address, title, desc, null);
							}
						}
					} else if (notifyMode.equals("SMS")) {
						// SMS is sent with no module or module ID, passing the logged-in user's
						// ID.
						String module = null;
						Long moduleId = null;
						Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
						NotificationFactory.getInstance().sendSMSNotification(module, moduleId, address, title, desc, loggedInUserID);
					}
				}
				// Only the ID from the last e-mail sent for this type is stored on the form; it
				// stays null if nothing was e-mailed.
				notifyForm.setNotificationMessageID(messageID);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
