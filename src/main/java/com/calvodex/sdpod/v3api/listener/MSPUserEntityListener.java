/*
 * Runs extra MSP steps after the base user listener has handled an event. It may run them inside a
 * transaction it opens itself. When an existing contact's login is switched on under the SCP
 * license with MDH set up, it adds an SD auth role for that contact's account in each help desk.
 * It then passes the event to MSPUserAPIUtil's after-DB operations. Adding an unapproved user can
 * mail technicians for approval, and sendMailForLogin mails login details taken from the input
 * bean. MDH thread-local values changed along the way are restored in finally blocks.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class MSPUserEntityListener extends UserEntityListener {

	private static Logger logger = Logger.getLogger(MSPUserEntityListener.class
			.getName());

	/**
	 * Any exception, including one rethrown by afterUserDBEvent, is only logged and never reaches the
	 * caller. If super.listen throws, afterUserDBEvent is skipped.
	 */
	@Override
	public void listen(EntityEvent event) {
		try {
			super.listen(event);
			afterUserDBEvent(event);
		} catch (Exception e) {
			logger.severe("Exception occured : " + e);
		}
	}

	/**
	 * The transaction is owned here only when the request's beginNewTxn is true. Otherwise txnMgr
	 * stays null, every begin, commit and rollback is skipped, and the work runs in whatever
	 * transaction context the caller has.
	 */
	private void afterUserDBEvent(EntityEvent event) throws Exception {
		DataObject userDO = null;
		APIRequest apiRequest = event.request;
		Boolean canBeginTxn = apiRequest.beginNewTxn;

		TransactionManager txnMgr = null;
		String entityName = event.getEntity().getName();
		DataTransferObject dto = new DataTransferObject();
		if (canBeginTxn) {
			txnMgr = ResourcesUtil.getInstance().getUserTransaction();
		}
		try {
			if (canBeginTxn) {
				txnMgr.begin();
			}
			// Without a userDO transient value on the request, userDO stays null and the role step
			// below is skipped.
			if (apiRequest.getTransientValue("userDO") != null) {
				userDO = (DataObject) APIContext.getAPIRequest()
						.getTransientValue("userDO");
			}
			if (("user".equals(entityName) || "technician"
					.equals(entityName))
					&& ServiceDeskUtil.isSCPLicense()
					&& MDHSettings.getInstance().isMDHSetup()
					&& apiRequest.operation == EntityOperation.UPDATE
					&& userDO != null) { // adding SDGuestRole when enabling
											// login for existing contact in
											// sdscp
				addSDGuestRoleForContact(userDO, apiRequest);
			}
			MSPUserAPIUtil.getInstance().handleAfterDBOperations(event);
			// The finally block reads this status: 200 leads to a commit, anything else to a
			// rollback.
			dto.statusCode = 200;
		} catch (Exception e) {
			e.printStackTrace();
			// The non-200 code forces the rollback in finally. The exception is then rethrown, and
			// listen logs it.
			dto.statusCode = 11001;

			dto.message = (new SDResourceBundle(MDHThreadLocal.getUserId()))
					.getString("mdh.instance.requesters.error");
			throw e;

		} finally {
			try {
				// A failure in commit or rollback is only printed, so the exception rethrown from
				// the catch block still propagates.
				if (dto.statusCode.intValue() != 200 && canBeginTxn) {
					txnMgr.rollback();
				} else {
					if (canBeginTxn) {

						txnMgr.commit();
					}
					dto.message = "success";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only when login goes from disabled in the old bean to enabled in the current bean. Any
	 * other update leaves roles unchanged.
	 */
	private void addSDGuestRoleForContact(DataObject userDO,
			APIRequest apiRequest) throws Exception {
		UserBean bean = (UserBean) apiRequest.inputData.getCurrentBeanObject();
		UserBean oldBean=(UserBean) apiRequest.authInfo.oldBean;
		Long userID = bean.getId();
		if (bean.isLoginEnabled() && !oldBean.isLoginEnabled()) {
			// Saves the caller's help desk id and skip-validation flag so the finally block can
			// put them back after the per-help-desk loop.
			Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
			Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();

			Long accID = UserAPIUtil.getInstance().getAccountID(userDO);

			DataObject helpDeskDO = MDHSettings.getInstance()
					.getHelpDeskDetailsDOCache();
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			try {
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					Long helpDeskID = (Long) row.get("ID");
					// Each cached HelpDeskDetails row becomes the thread's help desk in turn, so
					// the role check and the add apply to that help desk.
					MDHThreadLocal.setHelpdeskId(helpDeskID);
					MDHThreadLocal.setUserSkipValidation(true);
					// A role is added only when the account id is known, the user is a portal user
					// and that help desk has no such role yet, so running this again adds no
					// duplicates.
					if (accID != null
							&& !UserAPIUtil.getInstance()
									.isSDAuthRoleAlreadyExist(accID, helpDeskID)
							&& MDHUsers.getInstance().isPortalUser(userID)) {
						DataObject roleDO = UserAPIUtil.getInstance()
								.addSDAuthRoleForRequester(
										accID,
										helpDeskID);
						DataAccessUtil.getInstance().add(roleDO);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			finally{
				MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
				MDHThreadLocal.setUserSkipValidation(skipUserValidation);
			}
		}
	}

	/**
	 * Runs after the base add handling. A "user" added with org_user_status UNAPPROVED triggers a
	 * technician approval mail carrying the requester's name and email, but only while
	 * Approval_Tech_Notification is enabled.
	 */
	@Override
	protected void handleAfterDBEventForAdd(APIRequest apiRequest,
			String entityName, DataObject addDO, UserBean inputJSON) throws Exception {
		super.handleAfterDBEventForAdd(apiRequest, entityName, addDO, inputJSON);
		if ("user".equals(entityName)
				&& "UNAPPROVED".equals(inputJSON.optString("org_user_status"))
				&& NotificationUtil.getInstance().isNotificationEnabled("Approval_Tech_Notification")) {

			JSONObject emailInfoObj = new JSONObject();
			emailInfoObj.put("requester_name", inputJSON.optString("name"));
			emailInfoObj.put("requester_email",inputJSON.optString("email_id"));
			emailInfoObj.put("notification_type",
					"Approval_Tech_Notification");
			NotificationStringParser.getInstance()
					.mailTechsToApproveRequester(emailInfoObj);
		}
	}

	/**
	 * In an ESM directory, the isCommonNotification flag is set only for the duration of the mail
	 * call and is removed in finally. Any failure is rethrown as a plain Exception that carries
	 * only the original message.
	 */
	public void sendMailForLogin(EntityBeanObject inputJSON, Long userID) throws Exception {
		try {
			if (MDHThreadLocal.isESMDirectory()) {
				MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
			}
			HashMap userMap = getUserDetailsMap(userID,inputJSON);
			NotificationStringParser.getInstance().mailRequesterOnLoginInfo(inputJSON, userMap);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			if (MDHThreadLocal.isESMDirectory()) {
				MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
			}
		}
	}

	/**
	 * Maps the input fields email_id, login_name, password and name to the keys email, userName,
	 * userPwd and fullName. A field missing from the input gives optString's default rather than
	 * null.
	 */
	private HashMap getUserDetailsMap(Long userId, EntityBeanObject inputJSON) {
		HashMap ht = new HashMap();
		ht.put("userID", userId);
		ht.put("email", inputJSON.optString("email_id"));
		ht.put("userName", inputJSON.optString("login_name"));
		ht.put("userPwd", inputJSON.optString("password"));
		ht.put("fullName", inputJSON.optString("name"));
		return ht;
	}
}
