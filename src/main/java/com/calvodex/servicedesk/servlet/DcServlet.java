/*
 * Handles status updates for external tasks; every request must first pass a technician key check
 * and is then routed by the operation parameter. validateKey only confirms the key. addConfig
 * stores the server name, port and protocol for DesktopCentral when the Assets module is on. Any
 * other operation reads a taskId and an XML body, writes the reported status and remarks into that
 * task's stored parameters, and may close linked requests once their close-marked tasks are
 * Executed. Replies are small XML documents with a Success or Failure result.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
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

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doPost(request, response);
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    // operation picks the branch; null or any value other than validateKey and addConfig falls
    // through to the task update further down.
    String operation = request.getParameter("operation");
    //Technician key used to authenticate the caller.
    String key = request.getParameter("KEY");
    // Authentication runs before every branch, validateKey included. An SDPAPIException is
    // answered as Invalid Key together with its error code. Any other exception gets a bare
    // Failure. Either way the request stops here.
    try {
      String operationName = null;
      SDPAPIUtil.getInstance().authenticateTech(key, operationName);
    } catch (SDPAPIException sdpEx) {
      logger.log(Level.SEVERE, "Invalid Key. Aborting operation. Message : " + sdpEx.getMessage());
      response.setContentType("text/xml");
      PrintWriter out = response.getWriter();
      out.print("<DCUpdateStatus>");
      out.print("<Result>Failure</Result>");
      out.print("<Message>Invalid Key</Message>");
      out.print("<ErrorCode>" + sdpEx.getErrorCode() + "</ErrorCode>");
      out.print("</DCUpdateStatus>");
      out.close();
      return;
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Unable to authenticate the key. Aborting operation.", ex);
      response.setContentType("text/xml");
      PrintWriter out = response.getWriter();
      out.print("<DCUpdateStatus>");
      out.print("<Result>Failure</Result>");
      out.print("</DCUpdateStatus>");
      out.close();
      return;
    }
    // Reaching this point means the key passed, so validateKey needs no further work.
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
      // Replies in this branch are a bare Result element, without the DCUpdateStatus wrapper used
      // by the other branches.
      if (operation != null && operation.equals("addConfig")) {
        String serverName = request.getParameter("serverName");
        String serverPort = request.getParameter("serverPort");
        String serverProtocol = request.getParameter("serverProtocol");
        // Only null is tested, so empty strings for name, port or protocol still reach
        // updateProductInfo.
        if (serverName != null && serverPort != null && serverProtocol != null) {
          // Without the Assets module the configuration is refused with a Failure result and
          // nothing is stored.
          if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            ApplicationsUtil.getInstance().updateProductInfo(serverName, serverPort, serverProtocol, "DesktopCentral", null, null, null);
            response.setContentType("text/xml");
            PrintWriter out = response.getWriter();
            out.print("<Result>Success</Result>");
            out.close();
          } else {
            PrintWriter out = response.getWriter();
            response.setContentType("text/xml");
            out.print("<Result>Failure</Result>");
            out.print("<Error>SDP Running Statdard Edition</Error>");
            out.close();
          }
        } else {
          PrintWriter out = response.getWriter();
          response.setContentType("text/xml");
          out.print("<Result>Failure</Result>");
          out.print("<Error>Required parameters not passed</Error>");
          out.close();
        }
        return;
      }
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Unable to add the configuration.", ex);
      response.setContentType("text/xml");
      PrintWriter out = response.getWriter();
      out.print("<Result>Failure</Result>");
      out.close();
      return;
    }

    // A missing or non-numeric taskId throws NumberFormatException here and is answered as a failure.
    Long taskId = null;
    try {
      taskId = new Long(request.getParameter("taskId"));
      logger.log(Level.INFO, "Updates received for Task Id " + taskId);
      Criteria crit = new Criteria(Column.getColumn("ExternalTaskDetails", "TASKID"), taskId, QueryConstants.EQUAL);
      // The task's parameters come back as rows of PARAMNAME/PARAMVALUE pairs sharing this TASKID.
      // If there are no rows, the task is treated as gone and the method returns without writing a
      // reply.
      DataObject taskDO = DataAccessUtil.getInstance().get("ExternalTaskDetails", crit);
      if (!(taskDO.containsTable("ExternalTaskDetails"))) {
        logger.log(Level.INFO, "Task Id {0} is not available in the database. Could have been deleted / archived", new Object[]{taskId});
        return;
      }
      // The body is parsed only after the task lookup, so a request for an unknown task never
      // reads its input stream.
      Document doc = DCCommonUtil.getInstance().createDocument(request.getInputStream());
      Element root = doc.getDocumentElement();

      ResourcesUtil.getInstance().constructDataObject();
      NodeList list = root.getElementsByTagName("Collection");
      String collectionId = null;
      String status = null;
      String remarks = "";
      String statusCode = null;
      // Each Collection element overwrites collectionId and status, so with several elements the
      // last one wins, while code and remark keep the value from the last element that had them.
      // An element missing collectionId or status throws, and the whole update is answered as a
      // failure.
      for (int i = 0; i < list.getLength(); i++) {
        Node node = list.item(i);
        collectionId = node.getAttributes().getNamedItem("collectionId").getNodeValue();
        status = node.getAttributes().getNamedItem("status").getNodeValue();
        if (node.getAttributes().getNamedItem("code") != null) {
          statusCode = node.getAttributes().getNamedItem("code").getNodeValue();
        }
        if (node.getAttributes().getNamedItem("remark") != null) {
          remarks = node.getAttributes().getNamedItem("remark").getNodeValue();
        }
      }
      // isSame gates both the saving of the changed rows and the request-closing step below.
      boolean isSame = false;
      Iterator iter = taskDO.getRows("ExternalTaskDetails");
      String paramName = null;
      String paramValue = null;
      while (iter.hasNext()) {
        Row row = (Row) iter.next();
        paramName = (String) row.get("PARAMNAME");
        paramValue = (String) row.get("PARAMVALUE");
        // Status is replaced outright, but Remarks is appended to. For example, stored remarks
        // "Queued. " plus incoming "Done" become "Queued. Done".
        if (paramName.equalsIgnoreCase("Status")) {
          row.set("PARAMVALUE", status);
        }
        if (paramName.equalsIgnoreCase("Collection ID")) {
          // The comparison is case-sensitive and is made on the stored value.
          if (paramValue.equals(collectionId)) {
            isSame = true;
          }
        }
        if (paramName.equalsIgnoreCase("Remarks")) {
          String oldRemarks = paramValue;
          if (oldRemarks == null) {
            oldRemarks = "";
          }
          row.set("PARAMVALUE", oldRemarks + remarks);
        }
        // Rows are changed on the fetched DataObject. They are written back by the ResourcesUtil
        // update call, which runs only when the collection IDs matched.
        taskDO.updateRow(row);
      }
      if (isSame) {
        ResourcesUtil.getInstance().update(taskDO);
        WorkOrderOperationUtil.getInstance().sendDCUpdateNotification(taskId);
      } else {
        logger.log(Level.INFO, "The passed Collection Id does not match with the one present in Database");
      }
      //Close the linked requests once all their close-marked tasks are executed
      Criteria critForCloseRequest = new Criteria(Column.getColumn("WorkOrderToExternalTasks", "TASKID"), taskId, QueryConstants.EQUAL);
      DataObject requestDO = DataAccessUtil.getInstance().get("WorkOrderToExternalTasks", critForCloseRequest);
      // Closing is attempted only for a matching collection. Each linking row names a work order
      // and says whether this task should close it.
      if (isSame && requestDO != null) {
        long requestID;
        Row closeRequestRow;
        boolean closeRequest;
        Iterator it = requestDO.getRows("WorkOrderToExternalTasks");
        while (it.hasNext()) {
          closeRequestRow = (Row) it.next();
          requestID = (long) closeRequestRow.get("WORKORDERID");
          closeRequest = (boolean) closeRequestRow.get("IS_CLOSE");
          // This task counts as finished when its reported status is Executed (in any case) or its
          // code attribute equals 4.
          if (closeRequest && ("Executed".equalsIgnoreCase(status) || ((statusCode != null) && statusCode.equalsIgnoreCase("4")))) {

            String tableName = "WorkOrderToExternalTasks";
            // The query fetches the Status rows of every other task linked to the same work order
            // with IS_CLOSE true. This task is excluded because its new status comes from the
            // request rather than from the table.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addJoin(new Join(tableName, "ExternalTaskDetails",
                    (new String[]{"TASKID"}), (new String[]{"TASKID"}), Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("ExternalTaskDetails", "*"));
            selectQuery.addSelectColumn(new Column("WorkOrderToExternalTasks", "*"));
            Criteria isCloseRequired = new Criteria(Column.getColumn("WorkOrderToExternalTasks", "WORKORDERID"), requestID, QueryConstants.EQUAL);
            Criteria closeCriteria = new Criteria(Column.getColumn("WorkOrderToExternalTasks", "IS_CLOSE"), true, QueryConstants.EQUAL);
            Criteria paramcrit = new Criteria(Column.getColumn("ExternalTaskDetails", "PARAMNAME"), "Status", QueryConstants.EQUAL);
            Criteria critForClose = new Criteria(Column.getColumn("WorkOrderToExternalTasks", "TASKID"), taskId, QueryConstants.NOT_EQUAL);
            closeCriteria = closeCriteria.and(paramcrit);
            Criteria totalCriteria = isCloseRequired.and(closeCriteria);
            totalCriteria = critForClose.and(totalCriteria);
            selectQuery.setCriteria(totalCriteria);

            DataObject dataObjectforClose = DataAccessUtil.getInstance().get(selectQuery);
            if (dataObjectforClose != null) {
              Iterator iterator = dataObjectforClose.getRows("ExternalTaskDetails");
              // Any other close-marked task whose status is not Executed blocks the close. For
              // example, sibling statuses Executed and Failed leave closeRequest false.
              while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String paramvalue = (String) row.get("PARAMVALUE");
                if (!paramvalue.equalsIgnoreCase("Executed")) {
                  closeRequest = false;
                }
              }
            }
            if (closeRequest) {
              // The request is closed under the system user, with the work order ID passed as a
              // string.
              Long systemUserID = HdServiceDeskUtil.getInstance().getSystemUser();
              WorkOrderUtil.getInstance().closeRequest(String.valueOf(requestID), systemUserID, HdServiceDeskUtil.getInstance().getScheme(), "close");
            }
          }
        }
      }
      response.setContentType("text/xml");
      PrintWriter out = response.getWriter();
      out.print("<DCUpdateStatus>");
      out.print("<Result>Success</Result>");
      out.print("</DCUpdateStatus>");
      out.close();
    } catch (Exception ex) {
      // Any exception from the taskId parse onward, including XML parsing and data access errors,
      // is logged and answered with a generic Failure.
      logger.log(Level.SEVERE, "Unable to process the updates for Task Id " + taskId, ex);
      response.setContentType("text/xml");
      PrintWriter out = response.getWriter();
      out.print("<DCUpdateStatus>");
      out.print("<Result>Failure</Result>");
      out.print("</DCUpdateStatus>");
      out.close();
    }
  }
}
