/*
 * Struts action that serves a notification e-mail screen in two passes: it either prepares a
 * compose form for a module record or sends the composed mail and records it. Both passes first
 * check the user's roles for "Loan" and "Contract" modules, and any doubt sends the user to
 * "AuthError". On the preparing pass, database and API lookups give the subject, recipients and
 * body for the chosen module and audience, and these are written into the SDNotifyForm. On the
 * submit pass, those same form fields are read back, the mail is sent through the shared
 * NotificationFactory, and a stored notification is linked to its request, contract, purchase
 * order or loan. The private helpers only read data, except updateWOResponseTime, which writes a
 * work order's first response time.
 */
package com.adventnet.servicedesk.notification.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.form.SDNotifyForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NotifyAction extends Action {

	/**
	 * Shared singletons set once in the constructor and used by execute and the helpers for mail,
	 * lookups and error logging.
	 */
	private NotificationFactory notificationFactory = null;
	private ServiceDeskUtil sdUtil = null;
	/**
	 * Used only to join the contract renewal recipient list into one address string.
	 */
	private StringUtil strUtil = null;
	private StringUtil stringUtil = new StringUtil();
	private static Logger logger = Logger
			.getLogger(NotifyAction.class.getName());

	/**
	 * Fetches the two singletons up front; if either getInstance call throws, the action cannot be
	 * created at all.
	 */
	public NotifyAction() throws Exception {
		strUtil = new StringUtil();
		sdUtil = ServiceDeskUtil.getInstance();
		notificationFactory = NotificationFactory.getInstance();
	}

	/**
	 * Returns "AuthError" when a permission or status check fails and "success" otherwise,
	 * including when sending fails; the request attribute "status" ("success" or "failed") carries
	 * the real outcome.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		SDNotifyForm f = (SDNotifyForm) form;

		String module = request.getParameter("notifyModule");
		request.setAttribute("modulename", module);
		HttpSession session = request.getSession();
		String mode = request.getParameter("mode");
		String id = request.getParameter("id");
		// The raw id parameter is exposed as purchaseOrderID whatever the module, and tobeAttached
		// is always set to "true".
		request.setAttribute("purchaseOrderID", id);
		request.setAttribute("tobeAttached", "true");
		String notifyTo = request.getParameter("notifyTo");
		boolean isPurchaseOrder = false;
		String orgReqIDStr = request.getParameter("orgReqIDStr");
		logger.log(Level.INFO, "Orig req id as parameter : {0}", orgReqIDStr);
		logger.log(Level.INFO, "attach as parameter : {0}", request.getParameter("attach"));
		logger.log(Level.INFO, "f.getSubmit() as parameter : {0}", f.getSubmit());

		try {
			// First gate uses the notifyModule request parameter; any exception while checking
			// roles counts as a denial rather than letting the request through.
			if (("Loan".equals(module))
					&& ServiceDeskUtil.getInstance()
							.isUserContainsRole("ModifyInventoryWS") == false) {
				return mapping.findForward("AuthError");
			} else if (("Contract".equals(module))
					&& ServiceDeskUtil.getInstance().isUserContainsRole(
							"ViewContract") == false) {
				return mapping.findForward("AuthError");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return mapping.findForward("AuthError");
		}

		// Submit pass: notifyModule must be one of the four values the preparing pass writes with
		// setNotifyModule; a missing or other value (for example "Loan" or null) ends in
		// "AuthError" before anything is sent.
		if (f.getSubmit() != null) {
			if ((("notifyLoanUser").equals(module)
					|| ("notifyPurchaseRequester").equals(module)
					|| ("notifyContractOwner").equals(module) || ("notifyContractVendor")
					.equals(module)) == false) {
				return mapping.findForward("AuthError");
			}
			// The submit flag is cleared on the form before the rest of the work, so later
			// handling of this form object does not see it as still submitted.
			f.setSubmit(null);
			// The record id comes from the form, not from the request; a null or non-numeric id
			// makes new Long throw NumberFormatException, which nothing here catches.
			Long longID = new Long(f.getId());
			String orgReqIDStr1 = f.getOrgReqIDStr();
			String toAddress = f.getTo();
			String ccAddress = f.getCcAddress();
			String userID = f.getUserID();
			String title = f.getSubject();
			String content = f.getDesc();
			String module1 = f.getModule();
			String notifyTo1 = f.getNotifyTo();
			String contentType = f.getContentType();
			String enableNotify = f.getEnableNotify();
			String fileAttachments = null;
			String attachSize = null;
			String[] attachFiles = null;

			// Second gate repeats the role checks with the form's module value, which can differ
			// from the notifyModule parameter checked above.
			try {
				if (("Loan".equals(module1))
						&& ServiceDeskUtil.getInstance().isUserContainsRole(
								"ModifyInventoryWS") == false) {
					return mapping.findForward("AuthError");
				} else if (("Contract".equals(module1))
						&& ServiceDeskUtil.getInstance().isUserContainsRole(
								"ViewContract") == false) {
					return mapping.findForward("AuthError");
				} else {
					if ("Loan".equals(module1)
							&& ServiceDeskUtil.getInstance()
									.isRestrictedAccess()) {

						// With restricted access, a loan is visible only if its row exists and
						// either it has no site and the user holds "Resources not in any site", or
						// its site is one of the user's sites; for example, site 5 with user sites
						// {5, 7} passes, while a missing loan row denies.
						Boolean isUserAllowedToView = false;
						Criteria criteria = new Criteria(
								Column.getColumn("Loan", "LOANID"),
								longID, QueryConstants.EQUAL);

						DataObject assetLoanDO = DBUtilities.getInstance()
								.getRows("Loan", criteria);

						if (assetLoanDO.containsTable("Loan")) {
							Long siteId = (Long) assetLoanDO.getFirstValue(
									"Loan", "SITEID");

							if (siteId == null && ServiceDeskUtil
									.getInstance()
									.isUserContainsRole(
											"Resources not in any site")) {
								isUserAllowedToView = true;
							}

							Map siteDetails = ServiceDeskUtil.getInstance()
									.getUserSites(
											ServiceDeskUtil.getInstance()
													.getUserId());

							if (siteId != null
									&& siteDetails.containsKey(siteId)) {
								isUserAllowedToView = true;
							}

						}

						if (!isUserAllowedToView) {
							return mapping.findForward("AuthError");
						}
					}

				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return mapping.findForward("AuthError");
			}
			// Joins the repeated attach and attSize parameters into comma-terminated lists, so
			// {a.txt, b.pdf} with sizes {10, 20} gives "a.txt,b.pdf," and "10,20,"; attSize must
			// have at least as many values as attach.
			if (request.getParameter("attach") != null) {
				String attachments[] = request.getParameterValues("attach");
				String[] attachmentSize = request.getParameterValues("attSize");
				logger.log(Level.INFO, "No of Attachments : " + attachments.length);
				logger.log(Level.INFO, "Attachments Size Array : " + Arrays.toString(attachmentSize));
				String atts = "";
				String sizes = "";
				String desc = "";
				for (int i = 0; i < attachments.length; i++) {
					logger.log(Level.FINE, " " + attachments[i] + " " + attachmentSize[i]);
					atts = atts + attachments[i] + ",";
					sizes = sizes + attachmentSize[i] + ",";
				}
				attachSize = sizes;
				fileAttachments = atts;
				logger.log(Level.FINE, "file attachments are : " + fileAttachments);
			}

			try {

				// An original request id, when given, is exposed as woID for the result page.
				if (orgReqIDStr1 != null && !orgReqIDStr1.equals("")) {
					request.setAttribute("woID", new Long(orgReqIDStr1));
				}

				System.out.println("module1====" + module1);
				// Contract, PurchaseRequest and Loan results are tagged PONotifications for the
				// view.
				if (("Contract".equals(module1))
						|| ("PurchaseRequest").equals(module1)
						|| ("Loan").equals(module1)) {
					request.setAttribute("notifymodule", "PONotifications");
				}

				// Turns the comma list into the attachment array passed to the mail sender; with
				// no attach parameter it stays null and the mail goes out without attachments.
				if (fileAttachments != null) {
					attachFiles = NotificationFactory.getInstance()
							.getAttachmentArray(request, fileAttachments);
				}
				if (attachFiles != null) {
					logger.log(Level.FINE, "file attachments are : " + Arrays.asList(attachFiles));
				}

			} catch (Exception exc) {
				// A failure here is logged, the status is marked failed and an error log entry is
				// written, with "Request" logged under "Asset"; execution still goes on to try
				// sending the mail.
				String msg = "Exception while trying to send notification for "
						+ module1 + " ID : " + longID;
				logger.log(Level.SEVERE, msg, exc);

				Hashtable ht = new Hashtable();
				ht.put(
						"ER_OUTGOING_MAILSERVER_NAME",
						"Outgoing mail server name is not configured properly. It could be null or empty.");
				ht
						.put(
								"ER_GETTING_FROM_ADDRESS",
								"Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");
				ht.put("ER_WRONGLY_FORMATTED_ADDRESS",
						"Wrongly formatted e-mail address. Check for correct format.");
				ht.put("Default_Message", "Problem while sending E-mail.");
				request.setAttribute("status", "failed");

				if (module1.equals("Request")) {
					sdUtil.populateErrorLog("Asset",
							msg + " " + exc.getMessage(), "");
				} else {
					sdUtil.populateErrorLog(module1,
							msg + " " + exc.getMessage(), "");
				}
			}

			logger.log(Level.FINE, " fileAttachments --- {0}", fileAttachments);
			logger.log(Level.FINE, " content {0}", content);

			// A null messageID after this block is the sign that sending failed; it decides
			// between the success and failure branches below.
			String messageID = null;
			try {
				System.out.println("AttachFiles="+attachFiles);
				messageID = notificationFactory.sendMailNotification(toAddress,
						title, content, ccAddress, contentType, attachFiles);
			} catch (ServiceDeskException sde) {
				String msg = "Exception while trying to send notification for "
						+ module1 + " ID : " + longID;
				logger.log(Level.SEVERE, msg, sde);

				// The table maps the mail error codes to readable messages, and handleException
				// uses it together with the exception's error code to report the failure on the
				// request.
				Hashtable ht = new Hashtable();
				ht.put(
						"ER_OUTGOING_MAILSERVER_NAME",
						"Outgoing mail server name is not configured properly. It could be null or empty.");
				ht
						.put(
								"ER_GETTING_FROM_ADDRESS",
								"Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");
				ht.put("ER_WRONGLY_FORMATTED_ADDRESS",
						"Wrongly formatted e-mail address. Check for correct format.");
				ht.put("Default_Message", "Problem while sending E-mail.");
				sdUtil.handleException(sde.getErrorCode(), request, ht);
				request.setAttribute("status", "failed");

				if (module1.equals("Request")) {
					sdUtil.populateErrorLog("Asset", msg + " " + sde.getMessage(), "");
				} else {
					sdUtil.populateErrorLog(module1, msg + " " + sde.getMessage(), "");
				}
			}

			// The notification is recorded and linked only when the mail server returned a message
			// id.
			if (messageID != null) {
				logger.log(Level.FINE, " userID " + userID);
				logger.log(Level.FINE, " module1 " + module1);
				logger.log(Level.FINE, " notifyTo1 " + notifyTo1);

				Long notificationID = null;

				try {
					// Request and Loan notifications are stored without a user id
					if (module1 != null && ("Request").equals(module1)) {
						notificationID = notificationFactory
								.populateNotificationTable(null, sdUtil
										.getLoggedInUserID(request), title,
										content, notifyTo1, messageID,
										toAddress, ccAddress, fileAttachments, attachSize,
										module1);
					} else if (module1 != null && ("Loan").equals(module1)) {
						notificationID = notificationFactory
								.populateNotificationTable(null, sdUtil
										.getLoggedInUserID(request), title,
										content, notifyTo1, messageID,
										toAddress, ccAddress, fileAttachments, attachSize,
										module1);

					} else if (userID != null && !userID.equals("")) {
						notificationID = notificationFactory
								.populateNotificationTable(new Long(userID),
										sdUtil.getLoggedInUserID(request),
										title, content, notifyTo1, messageID,
										toAddress, ccAddress, fileAttachments, attachSize,
										module1);
					}

				} catch (ServiceDeskException sde) {
					// A failure to record is logged only; the status below still becomes "success"
					// because the mail itself went out.
					String msg = "Exception while trying to populate table Notification, for notification sent for "
							+ module1 + " ID : " + longID;
					sde.printStackTrace();
					logger.log(Level.SEVERE, msg);
					if (module1.equals("Request")) {
						sdUtil.populateErrorLog("Asset", msg, "");
					} else {
						sdUtil.populateErrorLog(module1, msg, "");
					}
				}
				logger .log(Level.FINE, " notificationID from NotifyAction *************** "
								+ notificationID);

				// Links the stored notification to its owning record, chosen by the form's module
				// value.
				if (notificationID != null) {
					if (module1.equals("Request")) {
						try {
							// A given original request id takes priority over the form id as the
							// work order to link, and it is cleared on the form once used.
							if (orgReqIDStr1 != null
									&& !orgReqIDStr1.equals("")) {
								request
										.setAttribute("woID", new Long(
												orgReqIDStr1));
								f.setOrgReqIDStr(null);
								sdUtil.populateNotifyWO(notificationID,
										new Long(orgReqIDStr1), notifyTo1, false);
							} else {
								sdUtil.populateNotifyWO(notificationID, longID,
										notifyTo1, false);
							}
						} catch (Exception dae) {
							String msg = "DataAccessException while trying to populate table Notify_WorkOrder, for notification sent for Request ID : "
									+ longID;
							dae.printStackTrace();
							logger.log(Level.SEVERE, msg);
							sdUtil.populateErrorLog("Helpdesk", msg + " "
									+ dae.getMessage(), "");
						}

						// Only a reply to the requester ("REQREPLY") sets the work order's
						// response time; failures are logged to "Helpdesk" and do not change the
						// outcome.
						if (notifyTo1.equals("REQREPLY")) {
							try {
								updateWOResponseTime(longID);
							} catch (Exception e) {
								String msg = "Exception while trying to update response time, after sending response to the Requester for the Request ID : "
										+ longID;
								logger.log(Level.SEVERE, msg);
								sdUtil.populateErrorLog("Helpdesk", msg + " "
										+ e.getMessage(), "");
							}
						}
					}

					else if (module1.equals("Contract")) {
						logger.log(Level.FINE, " Contract ............. ");
						try {
							sdUtil.populateNotifyMC(notificationID, longID);
						} catch (ServiceDeskException sde) {
							String msg = "Exception while trying to populate table Notify_Contract, for notification sent for Contract ID : "
									+ longID;
							logger.log(Level.SEVERE, msg);
							sdUtil.populateErrorLog("Contract", msg + " "
									+ sde.getMessage(), "");
						}
					}

					else if (module1.equals("2Order")) {
						logger.log(Level.FINE, " PurchaseOrder ............. ");
						logger .log(
								Level.FINE,
								" notificationID from NotifyAction "
										+ notificationID);
						try {
							sdUtil.populateNotifyPO(notificationID, longID,
									false);
						} catch (ServiceDeskException sde) {
							String msg = "Exception while trying to populate table Notify_PO, for notification sent for PurchaseOrder ID : "
									+ longID;
							logger.log(Level.SEVERE, msg);
							sdUtil.populateErrorLog("PurchaseOrder", msg + " "
									+ sde.getMessage(), "");
						}
					}

					else if (("Loan").equals(module1)) {
						logger .log(
								Level.FINE,
								" notificationID from NotifyAction "
										+ notificationID);
						try {
							sdUtil.populateNotifyLoan(notificationID, longID,
									false);
						} catch (ServiceDeskException sde) {
							String msg = "Exception while trying to populate table Notify_Loan, for notification sent for Loan ID : "
									+ longID;
							logger.log(Level.SEVERE, msg);
							sdUtil.populateErrorLog("Loan", msg + " "
									+ sde.getMessage(), "");
						}
					}
				}

				// Success is reported whether or not the link rows were written, since the mail
				// was sent.
				request.setAttribute("status", "success");
				request.setAttribute("module", module1);
				try {
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil
							.getInstance().getResourceBundle(request)
							.getString("sdp.common.mail.successNote"));
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception getting ResourcesUtil",
							ex);
				}
			} else {
				request.setAttribute("status", "failed");

				try {
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil
							.getInstance().getResourceBundle(request)
							.getString("sdp.common.mail.send.errmsg"), true);
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception getting ResourcesUtil",
							ex);
				}
			}
			// Clearing the id leaves the form without a record id after sending.
			f.setId(null);

			return mapping.findForward("success");
		} else if (module != null && mode != null && id != null
				&& notifyTo != null) {
			// Preparing pass, reached only when notifyModule, mode, id and notifyTo are all
			// present; a non-numeric id throws here uncaught.
			Long longID = new Long(id);
			String content = null;
			Long userID = null;
			String toAddress = null;
			String ccAddress = null;
			String title = null;
			// Any failure, whether a missing subject or a failed requester lookup, replaces the
			// subject with a fallback, so id 42 gives "Re : [PR #]42".
			if ((module.equals("PurchaseRequest"))) {
				try {
					title = "Re : "
							+ URLDecoder.decode(request
									.getParameter("subject"), "UTF-8");
					toAddress = getPRRequesterMailID(longID);
				} catch (Exception exp) {
					title = "Re : [PR #]" + longID;
				}
				f.setNotifyModule("notifyPurchaseRequester");
			}

			else if ((module.equals("Loan"))) {
				try {
					// Loan id 0 means no particular loan: it skips the site check and uses the
					// generic module subject; a non-zero id gets the site check and a subject
					// holding module and id.
					if (longID.longValue() != 0L) {

						// Access starts as allowed and is revoked only under restricted access,
						// until the loan's site check grants it again.
						Boolean isUserAllowedToView = true;
						try {
						if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
							isUserAllowedToView = false;

						Criteria criteria = new Criteria(Column.getColumn(
								"Loan", "LOANID"), longID, QueryConstants.EQUAL);

						DataObject assetLoanDO = DBUtilities.getInstance()
								.getRows("Loan", criteria);

						if (assetLoanDO.containsTable("Loan")) {
							Long siteId = (Long) assetLoanDO.getFirstValue(
									"Loan", "SITEID");

							if (siteId == null
									&& ServiceDeskUtil.getInstance()
											.isUserContainsRole(
													"Resources not in any site")) {
								isUserAllowedToView = true;
							}

							Map siteDetails = ServiceDeskUtil.getInstance()
									.getUserSites(
											ServiceDeskUtil.getInstance()
													.getUserId());

							if (siteId != null
									&& siteDetails.containsKey(siteId)) {
								isUserAllowedToView = true;
							}

						}


						}
						} catch (Exception ex) {
							ex.printStackTrace();
							return mapping.findForward("AuthError");
						}

						if (!isUserAllowedToView) {
							return mapping.findForward("AuthError");
						}

						Object[] params = new Object[] { module, longID };
						title = new SDResourceBundle(request).getString(
								"sdp.common.mail.subject.content", params);
					} else {
						Object[] params = new Object[] { module };
						title = new SDResourceBundle(request).getString(
								"sdp.admin.notification.notify.module", params);
					}

				} catch (Exception exe) {
					// Fallback subject when the resource bundle fails, for example "Notification
					// for Loan id 12", or without the id part for id 0.
					title = "Notification for " + module;
					if (longID.longValue() != 0L) {
						title = title + " id " + longID.toString();
					}
					exe.printStackTrace();
				}

				try {
					toAddress = "";
					// Here notifyTo is a comma list of user ids, each resolved to an e-mail
					// address, with blank and repeated addresses skipped; "3,5,3", where 3 maps to
					// a@x and 5 to an empty address, gives "a@x".
					String[] notifyAddress = notifyTo.split(",");
					ArrayList existing_ids = new ArrayList();
					for (int i = 0; i < notifyAddress.length; i++) {

						String mailID = ServiceDeskUtil.getInstance()
								.getUserEMailID(new Long(notifyAddress[i]))
								.trim();

						// empty ids are skipped and duplicate check is applied

						if ((mailID != null && !mailID.isEmpty())
								&& (!existing_ids.contains(mailID))) {

							toAddress += (toAddress != "") ? ("," + mailID)
									: mailID;

							existing_ids.add(mailID);

						}
					}
				} catch (Exception exe) {
					// Any failure, such as a non-numeric user id, stops the loop and keeps the
					// addresses gathered so far.
					exe.printStackTrace();
				}

				f.setNotifyModule("notifyLoanUser");
			} else {
				// Other modules get a default subject, for example "Notification for Request id
				// 7".
				title = "Notification for " + module + " id " + longID.toString();
			}

			Long origId = null;

			// orgReqIDStr, when given, is used as the original request id
			if (orgReqIDStr != null && !orgReqIDStr.equals("")) {
				// origId is stored on the form below, so the submit pass can link the notification
				// to the original request.
				origId = new Long(orgReqIDStr);
			} else {
				origId = longID;
			}
			try {
				// Contract content is a two-item list with the subject at index 0 and the body at
				// index 1; PurchaseOrder gets no body; other modules get a body from getContent.
				if ("Contract".equals(module)) {
					ArrayList data = notificationFactory.getContractContent(
							module, mode, longID);
					title = data.get(0).toString();
					content = data.get(1).toString();
				} else if (!"PurchaseOrder".equals(module)) {
					content = notificationFactory.getContent(module, mode,
							longID);
				}
			} catch (ServiceDeskException sde) {
				// A content failure is logged under "Asset" for "Request" or under the module name
				// otherwise, and leaves the body null and the subject as it was.
				String msg = "Exception while trying to get notification content for "
						+ module + " ID : " + longID;
				logger.log(Level.SEVERE, msg, sde);
				if (module.equals("Request")) {
					sdUtil.populateErrorLog("Asset", msg + " " + sde.getMessage(), "");
				} else {
					sdUtil.populateErrorLog(module, msg + " " + sde.getMessage(), "");
				}
			} catch (Exception e) {
				String msg = "Exception while trying to get notification content for "
						+ module + " ID : " + longID;
				logger.log(Level.SEVERE, msg, e);
				if (module.equals("Request")) {
					sdUtil.populateErrorLog("Asset", msg + " " + e.getMessage(), "");
				} else {
					sdUtil.populateErrorLog(module, msg + " " + e.getMessage(), "");
				}
			}

			// General notifications drop the subject and treat the record id itself as the user to
			// notify, with the address resolved for the given mode.
			if (module.equals("General")) {
				title = null;
				try {
					toAddress = notificationFactory.getNotifyToAddress(longID,
							mode);
					userID = longID;
					f.setAttachments(null);
				} catch (Exception e) {
					logger.log(Level.SEVERE, " Exception while trying to get userID to notify.");
				}
			}

			else if (module.equals("Contract")) {
				// Contract owner means the contract's CREATEDBY user, whose address is resolved
				// for the mode.
				if (notifyTo.equals("Owner")) {
					try {
						userID = this.getFromContract(longID, notifyTo);
						toAddress = notificationFactory.getNotifyToAddress(
								userID, mode);
					} catch (DataAccessException dae) {
						logger.log(Level.SEVERE, " DataAccessException while trying to get contract ownerID to notify.");
					} catch (Exception e) {
						logger.log(Level.SEVERE, " Exception while trying to get contract ownerID to notify.");
					}
					f.setNotifyModule("notifyContractOwner");
				} else if (notifyTo.equals("Users")) {
					// Renewal body puts the new contract's content first and the old contract's
					// content, fetched above, second; newID must be a numeric parameter, because
					// new Long throws outside any try otherwise.
					title = "Notification for Contract Renewal";
					String newid = request.getParameter("newID");
					Long newID = new Long(newid);
					String content1 = null;
					try {
						content1 = notificationFactory.getContent(module, mode,
								newID);

						content = "Contract ID " + id + " renewed and the new Contract ID is "
								+ newid + "\n\n\nNew Contract Details : \n"
								+ content1 + "\n\n\nOld Contract Details : \n"
								+ content;
					} catch (ServiceDeskException sde) {
						String msg = "Exception while trying to get notification content for "
								+ module + " ID : " + longID;
						logger.log(Level.SEVERE, msg, sde);
					}

					try {
						// Recipients are the e-mail users of the contract's escalate-to entry; an
						// empty result leaves toAddress unchanged.
						Long escalateToID = (Long) DBUtilities
								.getInstance()
								.getResultObject(
										"MaintenanceContract",
										new Criteria(
												Column
														.getColumn(
																"MaintenanceContract",
																"CONTRACTID"),
												longID, QueryConstants.EQUAL),
										"ESCALATETOID");

						Hashtable notifyUsers = notificationFactory
								.getUsersToNofity(escalateToID, "E-Mail");
						if (notifyUsers.size() > 0) {
							toAddress = strUtil .makeString(ServiceDeskUtil.getValuesVector(notifyUsers));
						}
					} catch (Exception exc) {
						String msg = "Exception while trying to get notify to user list for "
								+ module + " ID : " + longID;
						logger.log(Level.SEVERE, msg, exc);
					}
				} else if (notifyTo.equals("Vendor")) {
					try {
						// The contract vendor is an organisation id from MAINTENANCEVENDOR, whose
						// organisation e-mail becomes the recipient.
						Long orgID = getFromContract(longID, notifyTo);
						toAddress = getOrganizationMailId(orgID);
					} catch (DataAccessException dae) {
						logger.log(Level.SEVERE, " DataAccessException while trying to get vendor contact to notify.");
					} catch (Exception e) {
						logger.log(Level.SEVERE, " Exception while trying to get vendor contact to notify.");
					}
					f.setNotifyModule("notifyContractVendor");
				}
				// Contracts never carry attachments on the compose form.
				f.setAttachments(null);
			} else if (module.equals("PurchaseOrder")) {
				// Purchase orders get no prepared body, and the view is flagged to post to
				// PONotify.do.
				content = null;
				request.setAttribute("isPurchaseOrder", "true");
				request.setAttribute("actionClass", "PONotify.do");
				isPurchaseOrder = true;
				if (notifyTo.equals("Owner")) {
					try {
						userID = this.getFromPO(longID, notifyTo);
						toAddress = notificationFactory.getNotifyToAddress(
								userID, mode);
						// Loads the full purchase order only to read POCUSTOMID for the subject
						// line.
						DataObject setpodetails = setPODetails(id, request,
								session);
						Row podetails3 = setpodetails
								.getFirstRow("PurchaseOrder");

						String PcustId1234 = (String) podetails3
								.get("POCUSTOMID");
						title = "Notification for PurchaseOrder # "
								+ PcustId1234;
					} catch (DataAccessException dae) {
						String msg = "DataAccessException while trying to get purchase order creatorID to notify.";
						logger.log(Level.SEVERE, msg, dae);
						logger.log(Level.SEVERE,
								" DataAccessException while trying to get purchase order creatorID to notify.");
					} catch (Exception e) {
						String msg = " Exception while trying to get purchase order creatorID to notify.";
						logger.log(Level.SEVERE, msg, e);
						logger.log(Level.SEVERE, " Exception while trying to get purchase order creatorID to notify.");
					}
				} else if (notifyTo.equals("Vendor")) {
					try {
						Long orgID = getFromPO(longID, notifyTo);

						toAddress = getOrganizationMailId(orgID);

						DataObject setpodetails = setPODetails(id, request,
								session);
						Row podetails3 = setpodetails
								.getFirstRow("PurchaseOrder");

						String PcustId1234 = (String) podetails3
								.get("POCUSTOMID");
						title = "Notification for PurchaseOrder # "
								+ PcustId1234;
					} catch (DataAccessException dae) {
						logger.log(Level.SEVERE, " DataAccessException while trying to get vendor contact to notify.");
					} catch (Exception e) {
						logger.log(Level.SEVERE, " Exception while trying to get vendor contact to notify.");
					}
				} else if (notifyTo.equals("Ordered")) {
					// Notifies the vendor that the approved purchase order is to be ordered
					try {
						// current status of the purchase order
						String currentStatusName = getPOStatusName(Long.valueOf(id));
						// Checks run in this order: an associated request that is canceled,
						// rejected or closed, then a Canceled order, then any status other than
						// Approved, and each stops with "AuthError" and an ErrorMsg; an Open order
						// with no approval levels counts as Approved.
						Boolean canProceedPO = !isAssociatedPRCanceled(Long.valueOf(id));
						if (!canProceedPO) {
							request.setAttribute(
									"ErrorMsg",
									ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.purchase.request.pr.canceled.warn"));
							return mapping.findForward("AuthError");
						}
						/*
						 * A canceled purchase order cannot be moved on to Ordered.
						 */
						else if ("Canceled".equals(currentStatusName)) {
							request.setAttribute(
									"ErrorMsg",
									ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.purchase.status.canceled.information"));
							return mapping.findForward("AuthError");
						} /*
						 * Here it is checked whether the PO is in Approved state before sending notifications
						 */
						else if (!("Approved").equals(currentStatusName)) {
							String invalidStateErrorMessage = ResourcesUtil
									.getInstance()
									.getResourceBundle(request)
									.getString(
											"ae.po.wrongstatus.updatemessage");
							request.setAttribute("ErrorMsg",invalidStateErrorMessage);
							return mapping.findForward("AuthError");
						}

						Long vendorID = this.getFromPO(longID, notifyTo);

						toAddress = getOrganizationMailId(vendorID);

						DataObject setpodetails = setPODetails(id, request,session);
						Row podetails3 = setpodetails.getFirstRow("PurchaseOrder");

						String PcustId1234 = (String) podetails3.get("POCUSTOMID");
						title = "Notification for PurchaseOrder # "+ PcustId1234;
						// Marks the form so the submit pass knows this mail goes to the vendor of
						// an order being placed.
						f.setNotifyToVendor("true");
					} catch (DataAccessException dae) {
						String msg = "DataAccessException while trying to get purchase order creatorID to notify.";
						logger.log(Level.SEVERE, msg, dae);
						logger.log(Level.SEVERE,
								" DataAccessException while trying to get purchase order creatorID to notify.");
					} catch (Exception e) {
						String msg = " Exception while trying to get purchase order creatorID to notify.";
						logger.log(Level.SEVERE, msg, e);
						logger.log(Level.SEVERE, " Exception while trying to get purchase order creatorID to notify.");
					}
				}
				// Every purchase order audience gets this info message, whichever branch ran
				// above.
				try {
					ServiceDeskUtil
							.addInfoMessage(
									request,
									ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.purchase.notify.email.infomessage"));
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception getting ResourcesUtil ",
							ex);
				}

			}

			// These form fields are the ones the submit pass reads back through the matching
			// getters.
			f.setOrgReqIDStr(origId.toString());
			f.setId(longID.toString());
			// Forwarding a request leaves both recipient fields empty on the form.
			if (notifyTo != null && notifyTo.equals("REQFORWARD")) {
				ccAddress = null;
				toAddress = null;
			}
			f.setCcAddress(ccAddress);
			f.setTo(toAddress);
			if (userID != null) {
				f.setUserID(userID.toString());
			}
			f.setSubject(title);
			f.setDesc(content);
			f.setNotifyTo(notifyTo);
			f.setModule(module);
			logger.log(Level.FINE, "isPurchaseOrder " + isPurchaseOrder);
			// Attachment fields are always reset, so no files from an earlier form carry over.
			f.setAttachments(null);
			f.setAttSize(null);
			f.setAttach(null);
			f.setAttPath(null);
			request.setAttribute("toNotify", "toNotify");
			request.setAttribute("notifyTo", notifyTo);
			return mapping.findForward("success");
		}
		// Without a submit flag and without all four parameters, the page is shown with nothing
		// prepared.
		return mapping.findForward("success");

	}

	/**
	 * This method will return the Requester's MailId for the PurchaseRequestID
	 */
	private String getPRRequesterMailID(Long requestId) throws Exception {
		// Reads the requester_mail field of the purchase request with the given id and returns
		// EMAILID from the first requesterContactDetails row, or null when no such row comes back.
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");// No I18N
		queryObj.addFields(new String[] { "requester_mail" });
		queryObj.addCriteria(new Compare("request_id", requestId, 0));
		DataObject dObj = new DOManager().getDataObject(queryObj);
		if (dObj.containsTable("requesterContactDetails")) {
			return (String) dObj.getFirstRow("requesterContactDetails").get(
					"EMAILID");// No I18N
		}
		return null;
	}

	/**
	 * Owner reads the contract's CREATEDBY user id and Vendor reads MAINTENANCEVENDOR; any other
	 * audience returns null.
	 */
	private Long getFromContract(Long cID, String notifyTo) throws Exception {
		Long id = null;
		if (notifyTo.equals("Owner")) {
			id = (Long) DBUtilities.getInstance().getResultObject(
							"MaintenanceContract",
							new Criteria(Column.getColumn(
											"MaintenanceContract",
											"CONTRACTID"),
									cID, QueryConstants.EQUAL),
							"CREATEDBY");
		} else if (notifyTo.equals("Vendor")) {
			id = (Long) DBUtilities.getInstance().getResultObject(
							"MaintenanceContract",
							new Criteria(Column.getColumn(
											"MaintenanceContract",
											"CONTRACTID"),
									cID, QueryConstants.EQUAL),
							"MAINTENANCEVENDOR");
		}
		return id;
	}

	/**
	 * Owner reads OWNERID; Vendor and Ordered both read VENDORID, the organisation whose mail
	 * address is then used; other values return null.
	 */
	private Long getFromPO(Long poID, String notifyTo) throws Exception {
		Long id = null;
		if (notifyTo.equals("Owner")) {
			id = (Long) DBUtilities.getInstance().getResultObject(
					"PurchaseOrder",
					new Criteria(Column.getColumn(
							"PurchaseOrder",
							"PURCHASEORDERID"),
							poID, QueryConstants.EQUAL),
					"OWNERID");
		} else if (notifyTo.equals("Vendor") || ("Ordered").equals(notifyTo)) {
			id = (Long) DBUtilities.getInstance().getResultObject(
					"PurchaseOrder",
					new Criteria(Column.getColumn(
							"PurchaseOrder",
							"PURCHASEORDERID"),
							poID, QueryConstants.EQUAL),
					"VENDORID");
		}
		return id;
	}

	/**
	 * Takes EMAILID from the organisation details table; a missing key gives null.
	 */
	private String getOrganizationMailId(Long orgID) throws Exception {
		logger.log(Level.FINE, " getOrganizationMailId ");
		String mailId = null;
		Hashtable hash = sdUtil.getOrganizationDetails(orgID);
		logger.log(Level.FINE, " hash " + hash);
		mailId = (String) hash.get("EMAILID");
		logger.log(Level.FINE, " mailId " + mailId);
		return mailId;
	}

	/**
	 * Builds one query over the order with left joins to its items, their lots and lot extensions,
	 * item component definitions and the order status, so the order row comes back even with no
	 * items; callers read only the first PurchaseOrder row.
	 */
	private DataObject setPODetails(String poID, HttpServletRequest request,
			HttpSession session) throws Exception {
		String[] columns1 = { "PURCHASEORDERID" };
		String[] columns2 = { "PURCHASEORDERITEMID" };
		SelectQueryImpl sqImpl1 = new SelectQueryImpl(
				Table.getTable("PurchaseOrder"));
		Join join1 = new Join("PurchaseOrder",
				"PurchaseOrderItem", columns1,
				columns1, Join.LEFT_JOIN);
		sqImpl1.addJoin(join1);

		String[] columns3 = { "PURCHASEORDERITEMID" };
		String[] columns4 = { "COMPONENTID" };
		String[] columns9 = { "STATUSID" };
		Join join4 = new Join("PurchaseOrderItem",
				"PurchaseLot", columns3, columns3,
				Join.LEFT_JOIN);
		Join join5 = new Join("PurchaseLot",
				"PurchaseLotExt", columns3,
				columns3, Join.LEFT_JOIN);

		sqImpl1.addJoin(join4);
		sqImpl1.addJoin(join5);
		Join join6 = new Join("PurchaseOrderItem",
				"ComponentDefinition", columns4,
				columns4, Join.LEFT_JOIN);
		sqImpl1.addJoin(join6);

		Join join9 = new Join("PurchaseOrder",
				"POStatus", columns9, columns9,
				Join.LEFT_JOIN);
		sqImpl1.addJoin(join9);

		sqImpl1.setCriteria(new Criteria(Column.getColumn(
				"PurchaseOrder",
				"PURCHASEORDERID"), new Long(
				poID), QueryConstants.EQUAL));

		sqImpl1.addSelectColumn(Column.getColumn(
				"PurchaseOrder", "*"));
		sqImpl1.addSelectColumn(Column.getColumn(
				"PurchaseOrderItem", "*"));
		sqImpl1.addSelectColumn(Column.getColumn(
				"PurchaseLot", "*"));
		sqImpl1.addSelectColumn(Column.getColumn(
				"PurchaseLotExt", "*"));
		sqImpl1.addSelectColumn(Column.getColumn(
				"ComponentDefinition", "*"));
		sqImpl1.addSelectColumn(Column.getColumn(
				"POStatus", "*"));
		return DataAccessUtil.getInstance().get(sqImpl1);
	}

	/**
	 * Maps the whole source file read-only and writes that buffer to dest; both channels are
	 * closed in finally even when mapping or writing throws.
	 */
	public void copy(File source, File dest) throws IOException {
		FileChannel in = null, out = null;
		try {
			in = new FileInputStream(source).getChannel();
			out = new FileOutputStream(dest).getChannel();

			long size = in.size();
			MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0,
					size);
			out.write(buf);
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * RESPONDEDTIME is set to the current time only while it is not yet positive, so the first
	 * reply fixes the response time and later replies leave it; the data object is then saved in
	 * every case where the row exists.
	 */
	private void updateWOResponseTime(Long woID) throws Exception {

		logger.log(Level.FINE, " Inside updateWOResponseTime ");
		DataObject woDO = DataAccessUtil.getInstance().get(
						"WorkOrder",
						new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),
								woID, QueryConstants.EQUAL));
		if (woDO.containsTable("WorkOrder")) {
			Row woRow = woDO.getFirstRow("WorkOrder");

			Long resTime = (Long) woRow.get("RESPONDEDTIME");
			if (resTime <= 0) {
				woRow.set("RESPONDEDTIME", new Long(System.currentTimeMillis()));
				woDO.updateRow(woRow);
			}

			logger.log(Level.FINE, " woDO " + woDO);
			ResourcesUtil.getInstance().update(woDO);
		}
	}
	/**
	 * Reads the order's status through the API bean; "Open" with an empty approval_levels array is
	 * reported as "Approved" and any other status is returned as it is.
	 */
	private String getPOStatusName(Long poId) throws Exception {
		EntityBeanObject poBean = SDPAPIUtil.getEntityBeanObject("purchase_order", poId);
		Boolean noApproval = poBean.getJSONArray("approval_levels").isEmpty();
		String statusName = poBean.optJSONObject("status").optString("name");
		if("Open".equals(statusName) && noApproval){
			return "Approved";
		}else{
			return statusName;
		}
	}
	/*
			This method is to check whether the associated PR of PO is canceled  
			Return boolean (true, if associated PR is in Canceled, Rejected, Closed state false, otherwise.
	 */
	
	public boolean isAssociatedPRCanceled(Long purchaseOrderId) throws Exception{
		// The query restricts by the order id and by the three status names; any matching row
		// makes request_status appear in the result, which is what returns true.
		QueryGenerator query = new QueryGenerator("purchaseRequest"); //No I18N;
		Compare compare  = new Compare("purchase_order_id", purchaseOrderId, 0);
		compare = compare.and("status_name", new String[]{"Canceled","Rejected","Closed"}, 8);
		query.addCriteria(compare);
		query.addFields(new String[] { "status_name" });
		DataObject dObj = new DOManager().getDataObject(query);
		if(dObj.containsTable("request_status")){
			return true;
		}
		return false;
	}
}
