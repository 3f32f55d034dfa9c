/*
 * Handles HTTP callbacks that authenticate a technician key and then confirm the key, record an
 * external server's host, port and protocol, or apply a status report posted as XML to a stored
 * external task. doGet hands every request to doPost. doPost authenticates first and then checks
 * the operation parameter: "validateKey" and "addConfig" each write a short XML reply and return,
 * and any other value falls through to the task update. The update loads the task's parameter rows
 * by taskId, parses Collection elements from the request body and rewrites the Status and Remarks
 * rows. It persists them and sends a notification only when the posted collection ID equals the
 * stored one.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DcServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(DcServlet.class.getName());

	/**
	 * GET requests take the same path as POST, so the key, operation and taskId may also come from
	 * the query string.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String operation = request.getParameter("operation");
		String key = request.getParameter("KEY");
		try {
			String operationName = null;
			// Authentication runs before any operation is read, and it is passed a null operation
			// name; a key rejected with SDPAPIException yields a DCUpdateStatus failure carrying
			// that exception's error code.
			SDPAPIUtil.getInstance().authenticateTech(key, operationName);
		} catch (SDPAPIException sdpEx) {
			logger.log(Level.SEVERE, "Invalid Key. Aborting operation. Message : "+sdpEx.getMessage());
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.print("<DCUpdateStatus>");
			out.print("<Result>Failure</Result>");
			out.print("<Message>Invalid Key</Message>");
			out.print("<ErrorCode>" + sdpEx.getErrorCode() + "</ErrorCode>");
			out.print("</DCUpdateStatus>");
			out.close();
			return;
		}
		catch (Exception ex) {
			// Any other exception from authentication ends the request without writing a response
			// body.
			return;
		}
		// This point is reached only after the key passed, so Success here confirms the key alone
		// and touches no data.
		if (operation != null && operation.equals("validateKey")) {
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.print("<DCUpdateStatus>");
			out.print("<Result>Success</Result>");
			out.print("</DCUpdateStatus>");
			out.close();
			return;
		}
		try {
			if (operation != null && operation.equals("addConfig")) {
				String serverName = request.getParameter("serverName");
				String serverPort = request.getParameter("serverPort");
				String serverProtocol = request.getParameter("serverProtocol");

				// All three values are required; a missing one gets a Failure with an Error
				// element, which is not wrapped in DCUpdateStatus.
				if (serverName == null || serverPort == null
						|| serverProtocol == null) {
					PrintWriter out = response.getWriter();
					response.setContentType("text/xml");
					out.print("<Result>Failure</Result>");
					out
							.print("<Error>Required parameters not passed</Error>");
					out.close();
					return;
				}

				// Server details are stored only when the Assets module is enabled; otherwise a
				// Failure is returned and nothing is saved.
				if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					PrintWriter out = response.getWriter();
					response.setContentType("text/xml");
					out.print("<Result>Failure</Result>");
					out.print("<Error>SDP Running Statdard Edition</Error>");
					out.close();
				} else {

					ApplicationsUtil.getInstance().updateProductInfo(
							serverName, serverPort, serverProtocol,
							"DesktopCentral", null, null, null);

					response.setContentType("text/xml");
					PrintWriter out = response.getWriter();
					out.print("<Result>Success</Result>");
					out.close();
				}

				return;
			}
		}

		catch (Exception ex) {
			// If addConfig throws, the trace is printed and a failure result is returned.
			ex.printStackTrace();
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.print("<Result>Failure</Result>");
			out.close();
			return;
		}

		// Now lets update the data.

		try {
			// A missing or non-numeric taskId makes the Long constructor throw, which lands in the
			// final catch and returns a DCUpdateStatus failure.
			Long taskId = new Long(request.getParameter("taskId"));
			logger.log(Level.INFO, "Updates received for Task Id " + taskId);

			Criteria crit = new Criteria(Column.getColumn(
					"ExternalTaskDetails", "TASKID"), taskId,
					0);
			DataObject taskDO = DataAccessUtil.getInstance().get(
					"ExternalTaskDetails", crit);

			// An empty result has no ExternalTaskDetails table; in that case only a log entry is
			// made and no body is written.
			if (taskDO.containsTable("ExternalTaskDetails")) {

				Document doc = DCCommonUtil.getInstance().createDocument(
						request.getInputStream());

				Element root = doc.getDocumentElement();
				ResourcesUtil.getInstance().getPersistenceRemote()
						.constructDataObject();

				NodeList list = root.getElementsByTagName("Collection");
				String collectionId = null;
				String status = null;
				String remarks = "";

				// Each Collection element overwrites the variables, so after the loop only the
				// last element's collectionId and status remain. remarks keeps the last value that
				// had a remark attribute, or "" if none had one. A Collection without collectionId
				// or status throws on getNodeValue and ends in the failure reply.
				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					collectionId = node.getAttributes().getNamedItem(
							"collectionId").getNodeValue();

					status = node.getAttributes().getNamedItem("status")
							.getNodeValue();

					if (node.getAttributes().getNamedItem("remark") != null) {
						remarks = node.getAttributes().getNamedItem("remark")
								.getNodeValue();
					}
				}

				boolean isSame = false;
				Row row;
				String paramName;
				String paramValue;

				// Rows are stored as name/value pairs, and every row is marked updated in memory.
				// The changes are written only if isSame becomes true.
				for (Iterator iter = taskDO.getRows("ExternalTaskDetails"); iter
						.hasNext();) {
					row = (Row) iter.next();

					paramName = (String) row.get("PARAMNAME");
					paramValue = (String) row.get("PARAMVALUE");

					if (paramName.equalsIgnoreCase("Status")) {
						row.set("PARAMVALUE", status);
					}

					if (paramName.equalsIgnoreCase("Collection ID")) {
						// This is an exact, case-sensitive string match: a stored "12" and a
						// posted "12" set isSame, but " 12" would not.
						if (paramValue.equals(collectionId)) {
							isSame = true;
						}
					}

					if (paramName.equalsIgnoreCase("Remarks")) {
						String oldRemarks = paramValue;
						if (oldRemarks == null) {
							oldRemarks = "";
						}
						// New remarks are appended with no separator: stored "a" plus posted "b"
						// becomes "ab".
						row.set("PARAMVALUE", oldRemarks + remarks);
					}
					taskDO.updateRow(row);
				}

				// A mismatch still returns Success to the caller; it only logs that nothing was
				// saved.
				if (isSame) {
					ResourcesUtil.getInstance().update(taskDO);

					WorkOrderOperationUtil.getInstance()
							.sendDCUpdateNotification(taskId);

				} else {
					logger
							.log(
									Level.INFO,
									"The passed Collection Id does not match with the one present in Database");
				}

				response.setContentType("text/xml");
				PrintWriter out = response.getWriter();
				out.print("<DCUpdateStatus>");
				out.print("<Result>Success</Result>");
				out.print("</DCUpdateStatus>");
				out.close();

			} else {
				logger
						.log(
								Level.INFO,
								"Task Id {0} is not available in the database. Could have been deleted / archived",
								new Object[] { taskId });

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.print("<DCUpdateStatus>");
			out.print("<Result>Failure</Result>");
			out.print("</DCUpdateStatus>");
			out.close();
		}
	}
}
