package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HdNotificationUtil implements NotificationUtilInterface {
	/**
	 * Log records go under the NotificationUtil logger name, so logging settings for that name
	 * also govern this class.
	 */
	private static Logger logger = Logger.getLogger(NotificationUtil.class
			.getName());

	public boolean isDateColumn(String columnName) {
		// The match is case-sensitive and anywhere in the name. For example "LEAVEDATE" matches
		// here, while "createdDate" matches neither this test nor the list. A null name throws.
		if (columnName.indexOf("DATE") >= 0) {
			return true;
		}
		// Catches date-valued columns whose names lack "DATE", such as those ending in TIME.
		String[] dateColumns = { "CREATEDTIME", "DUEBYTIME", "FROMDATE",
				"TODATE", "FR_DUETIME", "LEAVEDATE", "CREATEDDATE",
				"SENT_DATE", "ACTION_DATE", "REPORTEDTIME",
				"SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "DATE_FROM",
				"DATE_TO", "TASKDATE", "COMPLETEDTIME", "RESOLVEDTIME" };
		for (int i = 0; i < dateColumns.length; i++) {
			if (dateColumns[i].equals(columnName)) {
				return true;
			}
		}
		return false;
	}

	public DataObject updateNotificationStatus(String[] notifyType,
			Boolean[] status, Boolean commit) throws Exception {
		logger.log(Level.FINE, "in updateNotificationStatus ####");
		// Statuses pair with types by index. Extra statuses are ignored, but too few makes the
		// whole call a no-op returning null.
		if (notifyType.length > status.length) {
			logger
					.log(
							Level.FINE,
							"Not sufficient Notification Status provided. Notifications:"
									+ notifyType.length + " Statuses:"
									+ status.length + "  Returning");
			return null;
		}
		// Loads every NotificationContent row with no filter, so each per-type update below finds
		// its row in this one DataObject instead of querying again.
		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("NotificationContent"));
		sql.addSelectColumn(Column.getColumn("NotificationContent",
				"NOTIFICATIONCONTENTID"));
		sql.addSelectColumn(Column.getColumn("NotificationContent",
				"NOTIFICATIONTYPE"));
		sql.addSelectColumn(Column
				.getColumn("NotificationContent", "ISENABLED"));

		DataObject daob = DataAccessUtil.getInstance().get(sql);
		if (daob.containsTable("NotificationContent")) {
			// Each call passes commit false and edits daob in place. Nothing is written until the
			// single update after the loop. An entry whose status is null, or whose type has no
			// row, is skipped without stopping the others.
			for (int i = 0; i < notifyType.length; i++) {
				updateNotificationStatus(notifyType[i], status[i],
						Boolean.valueOf(false), daob);
			}
			// A null commit counts as false. The returned DataObject then holds the changes only
			// in memory.
			if (commit != null && commit) {
				DataObject updatedDO = ResourcesUtil.getInstance()
						.update(daob);
				return updatedDO;
			} else {
				return daob;
			}
		} else {
			logger
					.log(Level.INFO,
							"DataObject does not contain NOTIFICATIONCONTENT table");
		}
		// With no NotificationContent rows the unmodified, empty DataObject is returned, not null.
		return daob;
	}

	public DataObject updateNotificationStatus(String notifyType,
			Boolean status, Boolean commit, DataObject userDO)
			throws Exception {
		logger.log(Level.FINE, "in updateNotificationStatus @@@");
		if (status == null) {
			logger.log(Level.INFO, "NULL status passed for update. returning");
			return null;
		}
		DataObject daob = null;
		// The same criteria both filters the query and picks the row out of the DataObject,
		// including a caller-supplied one.
		Criteria cr = new Criteria(Column.getColumn("NotificationContent",
				"NOTIFICATIONTYPE"), notifyType, 0);
		// A caller's DataObject is used, and changed, only if it already holds
		// NotificationContent. Otherwise one is fetched for this type alone.
		if (userDO != null && userDO.containsTable("NotificationContent")) {
			daob = userDO;
		} else {
			SelectQueryImpl sql = new SelectQueryImpl(Table
					.getTable("NotificationContent"));
			sql.addSelectColumn(Column.getColumn("NotificationContent",
					"NOTIFICATIONCONTENTID"));
			sql.addSelectColumn(Column.getColumn("NotificationContent",
					"NOTIFICATIONTYPE"));
			sql.addSelectColumn(Column.getColumn("NotificationContent",
					"ISENABLED"));
			sql.setCriteria(cr);
			daob = DataAccessUtil.getInstance().get(sql);
		}

		if (daob.containsTable("NotificationContent")) {
			// Only the single row getRow returns is changed.
			Row notRow = daob.getRow("NotificationContent", cr);
			if (notRow != null) {
				notRow.set("ISENABLED", status);
				daob.updateRow(notRow);
				if (commit != null && commit) {
					DataObject updatedDO = ResourcesUtil.getInstance()
							.update(daob);
					return updatedDO;
				} else {
					return daob;
				}
			} else {
				logger.log(Level.INFO, "no such notification ["
						+ notifyType + "] found");
			}
		} else {
			logger
					.log(
							Level.INFO,
							"no such notification ["
									+ notifyType
									+ "] found or DataObject is empty");
		}
		// When no row matches, the DataObject comes back unchanged, not null. Only a null status
		// yields null.
		return daob;
	}


	public SelectQueryImpl getQueryForConversationThread(Long woID,
			Long conversationID) {

		// Builds on the conversation variant, so Conversation and ConversationDescription are
		// already joined and can be selected.
		SelectQueryImpl conversationSQL = getBaseWorkOrderQuery(true);		
		conversationSQL.addSelectColumn(Column
				.getColumn("Conversation", "*"));
		conversationSQL.addSelectColumn(Column
				.getColumn("ConversationDescription", "*"));

		Criteria workorderCriteria = new Criteria(Column.getColumn(
				"WorkOrder", "WORKORDERID"), woID, 0);
		Criteria conversationCriteria = new Criteria(Column.getColumn(
				"Conversation", "CONVERSATIONID"), conversationID,
				0);

		// Both ids must match, which limits the result to one conversation of one work order.
		conversationSQL.setCriteria(workorderCriteria
				.and(conversationCriteria));
		return conversationSQL;

	}    

	public SelectQueryImpl getBaseWorkOrderQuery() {
		return getBaseWorkOrderQuery(false);
	}

	/**
	 * SDUser and AaaUser are joined several times. Only the requester join is unaliased, so
	 * SDUser.* and AaaUser.* below read the requester. Owner, creator, editor and on-behalf-of
	 * users each go through their own alias. A second unaliased join to either table would make
	 * those selects ambiguous.
	 */
	public SelectQueryImpl getBaseWorkOrderQuery(boolean isConversation) {

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] baseTableColumns19 = new String[] { "WORKORDERID" };
		String[] referencedTableColumns19 = new String[] { "THD_WOID" };
		Join join19 = new Join("WorkOrder", "WorkOrder_Threaded",
				baseTableColumns19, referencedTableColumns19, 2);
		sq.addJoin(join19);

		String[] column1 = new String[] { "WORKORDERID" };
		// WorkOrderStates hangs off WorkOrder_Threaded, not WorkOrder directly. Status, category,
		// priority, level, owner, editor and the other WorkOrderStates lookups all follow the
		// threaded row.
		Join join1 = new Join("WorkOrder_Threaded", "WorkOrderStates", column1, column1,
				2);
		sq.addJoin(join1);

		String[] column111 = new String[] { "WORKORDERID" };
		Join join111 = new Join("WorkOrder", "WorkOrderToDescription",
				column111, column111, 2);
		sq.addJoin(join111);

		Join join2 = new Join("WorkOrder", "WorkOrder_Fields", column1,
				column1, 1);
		sq.addJoin(join2);

		// For a conversation the requester is taken from the conversation's REQUESTERID, not the
		// work order's. The unaliased SDUser and AaaUser columns then describe whoever wrote that
		// conversation.
		if (isConversation) {
			String[] workorder_Column = { "WORKORDERID" };
			String[] conversation_Column = { "WORKORDERID" };

			Join join_Workorder_Conversation = new Join("WorkOrder",
					"Conversation", workorder_Column, conversation_Column,
					2);
			sq.addJoin(join_Workorder_Conversation);

			String[] column31 = new String[] { "REQUESTERID" };
			String[] column32 = new String[] { "USERID" };
			Join join3 = new Join("Conversation", "SDUser", column31, column32,
					1);
			sq.addJoin(join3);

			String[] conversation_ConvColumn = { "CONVERSATIONID" };
			String[] conversationDesc_Column = { "CONVERSATIONID" };

			Join join_Conversation_ConversationDesc = new Join("Conversation",
					"ConversationDescription", conversation_ConvColumn,
					conversationDesc_Column, 2);
			sq.addJoin(join_Conversation_ConversationDesc);

		} else {
			String[] column31 = new String[] { "REQUESTERID" };
			String[] column32 = new String[] { "USERID" };
			Join join3 = new Join("WorkOrder", "SDUser", column31, column32,
					1);
			sq.addJoin(join3);
		}

		String[] column41 = new String[] { "USERID" };
		String[] column42 = new String[] { "USER_ID" };
		Join join4 = new Join("SDUser", "AaaUser", column41, column42,
				1);
		sq.addJoin(join4);

		String[] column5 = new String[] { "MODEID" };
		Join join5 = new Join("WorkOrder", "ModeDefinition", column5, column5,
				1);
		sq.addJoin(join5);

		String[] column6 = new String[] { "SLAID" };
		Join join6 = new Join("WorkOrder", "SLADefinition", column6, column6,
				1);
		sq.addJoin(join6);

		String[] column71 = new String[] { "SITEID" };
		String[] column72 = new String[] { "SITEID" };
		Join join71 = new Join("WorkOrder", "SiteDefinition", column71,
				column72, 1);
		sq.addJoin(join71);

		String[] column73 = new String[] { "SITEID" };
		String[] column74 = new String[] { "ORG_ID" };
		Join join72 = new Join("SiteDefinition", "SDOrganization", column73,
				column74, 1);
		sq.addJoin(join72);

		String[] column8 = new String[] { "STATUSID" };
		Join join8 = new Join("WorkOrderStates", "StatusDefinition", column8,
				column8, 1);
		sq.addJoin(join8);

		String[] column9 = new String[] { "CATEGORYID" };
		Join join9 = new Join("WorkOrderStates", "CategoryDefinition", column9,
				column9, 1);
		sq.addJoin(join9);

		String[] column10 = new String[] { "PRIORITYID" };
		Join join10 = new Join("WorkOrderStates", "PriorityDefinition",
				column10, column10, 1);
		sq.addJoin(join10);

		String[] column11 = new String[] { "LEVELID" };
		Join join11 = new Join("WorkOrderStates", "LevelDefinition", column11,
				column11, 1);
		sq.addJoin(join11);

		String[] column12 = new String[] { "REQUESTID" };
		// The work order id is matched against RequestResolution.REQUESTID, not a WORKORDERID
		// column.
		Join join12 = new Join("WorkOrder", "RequestResolution", column1,
				column12, 1);
		sq.addJoin(join12);

		String[] column131 = new String[] { "WORKORDERID" };
		String[] column132 = new String[] { "WORKORDERID" };
		Join join13 = new Join("WorkOrder", "WorkOrderToCI", column131,
				column132, 1);
		sq.addJoin(join13);

		String[] column1311 = new String[] { "CIID" };
		String[] column1321 = new String[] { "CIID" };
		Join join131 = new Join("WorkOrderToCI", "Resources", column1311,
				column1321, 1);
		sq.addJoin(join131);

		String[] column141 = new String[] { "DEPTID" };
		String[] column142 = new String[] { "DEPTID" };
		Join join14 = new Join("WorkOrder", "DepartmentDefinition", column141,
				column142, 1);
		sq.addJoin(join14);

		String[] baseTableColumns15 = new String[] { "USER_ID" };
		String[] referencedTableColumns15 = new String[] { "USER_ID" };
		Join join15 = new Join("AaaUser", "AaaUserContactInfo",
				baseTableColumns15, baseTableColumns15, 1);
		sq.addJoin(join15);

		String[] baseTableColumns16 = new String[] { "CONTACTINFO_ID" };
		String[] referencedTableColumns16 = new String[] { "CONTACTINFO_ID" };
		Join join16 = new Join("AaaUserContactInfo", "AaaContactInfo",
				baseTableColumns16, referencedTableColumns16,
				1);
		sq.addJoin(join16);


		String[] baseTableColumns17 = new String[] { "WORKORDERID" };
		String[] referencedTableColumns17 = new String[] { "WORKORDERID" };
		Join join17 = new Join("WorkOrder", "WorkOrder_Queue",
				baseTableColumns17, referencedTableColumns17,
				1);
		sq.addJoin(join17);

		String[] baseTableColumns18 = new String[] { "QUEUEID" };
		String[] referencedTableColumns18 = new String[] { "QUEUEID" };
		Join join18 = new Join("WorkOrder_Queue", "QueueDefinition",
				baseTableColumns18, referencedTableColumns18, 1);
		sq.addJoin(join18);


		String[] base20 = new String[] { "OWNERID" };
		String[] reference20 = new String[] { "USERID" };

		Join join20 = new Join("WorkOrderStates", "SDUser", base20, reference20,
				"WorkOrderStates", "SDOwner", 1);
		sq.addJoin(join20);

		String[] base21 = new String[] { "USERID" };
		String[] reference21 = new String[] { "USER_ID" };
		Join join21 = new Join("SDUser", "AaaUser", base21, reference21,
				"SDOwner", "AaaOwner", 1);
		sq.addJoin(join21);

		String[] base51 = new String[] { "CREATEDBYID" };
		String[] reference51 = new String[] { "USER_ID" };
		Join join51 = new Join("WorkOrder", "AaaUser", base51, reference51,
				"WorkOrder", "CreatedBy", 1);
		sq.addJoin(join51);

		String[] column22 = new String[] { "STATUSID" };
		Join join22 = new Join("WorkOrderStates", "ApprovalStatusDefinition",
				new String[] { "APPR_STATUSID" }, new String[] { "STATUSID" },
				1);
		sq.addJoin(join22);

		String[] column23 = new String[] { "URGENCYID" };
		Join join23 = new Join("WorkOrderStates", "UrgencyDefinition", column23,
				column23, 1);
		sq.addJoin(join23);

		String[] column24 = new String[] { "IMPACTID" };
		Join join24 = new Join("WorkOrderStates", "ImpactDefinition", column24,
				column24, 1);
		sq.addJoin(join24);

		String[] column25 = new String[] { "REQUESTTYPEID" };
		Join join25 = new Join("WorkOrderStates", "RequestTypeDefinition",
				column25, column25, 1);
		sq.addJoin(join25);

		String[] column26 = new String[] { "SUBCATEGORYID" };
		Join join26 = new Join("WorkOrderStates", "SubCategoryDefinition",
				column26, column26, 1);
		sq.addJoin(join26);


		String[] column27 = new String[] { "ITEMID" };
		Join join27 = new Join("WorkOrderStates", "ItemDefinition", column27,
				column27, 1);
		sq.addJoin(join27);

		String[] column28 = new String[] { "SERVICEID" };
		Join join28 = new Join("WorkOrder", "ServiceDefinition", column28,
				column28, 1);
		sq.addJoin(join28);

		Join editorJoin = new Join("WorkOrderStates", "AaaUser",
				new String[] { "EDITORID" }, new String[] { "USER_ID" },
				"WorkOrderStates", "AaaEditor", 1);
		sq.addJoin(editorJoin);

		// Editor and on-behalf-of users contribute only name and id, not full AaaUser rows.
		sq.addSelectColumn(Column.getColumn("AaaEditor", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaEditor", "USER_ID"));

		Join oboJoin = new Join("WorkOrder", "AaaUser",
				new String[] { "OBOID" }, new String[] { "USER_ID" },
				"WorkOrder", "AaaUser_obo", 1);
		sq.addJoin(oboJoin);
		sq.addSelectColumn(Column.getColumn("AaaUser_obo", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser_obo", "USER_ID"));

		Join multiUDFJoin = new Join("WorkOrder", "WorkOrder_Multi_Fields",
				column1, column1, 1);
		sq.addJoin(multiUDFJoin);
		
		Join shareJoin = new Join("WorkOrder", "WO_Share_Comments",
				column1, column1, 1);
		sq.addJoin(shareJoin);
		
		sq.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
		sq.addSelectColumn(Column.getColumn("SDUser", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sq.addSelectColumn(Column.getColumn("ModeDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sq.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("ItemDefinition", "*"));	                
		sq.addSelectColumn(Column.getColumn("UrgencyDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("RequestTypeDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("LevelDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("RequestResolution", "*"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*"));
		// The owner aliases likewise give only ids and first name. Resources below gives only id
		// and name.
		sq.addSelectColumn(Column.getColumn("SDOwner", "USERID"));
		sq.addSelectColumn(Column.getColumn("AaaOwner", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("CreatedBy", "*"));
		sq.addSelectColumn(Column.getColumn("AaaOwner", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sq.addSelectColumn(Column.getColumn("WorkOrder_Multi_Fields", "*"));
		sq.addSelectColumn(Column.getColumn("WO_Share_Comments", "*"));
		return sq;
	}

   

	public void createHistoryForEscalationNotification(Long escLevel,String escType, Vector users, Object woId)
		throws Exception {
			// Any escType other than "Request_FR", null included, is recorded as a plain SLA
			// escalation.
			String escalationType = "SLA";
			if(escType!=null && escType.equals("Request_FR")){
				escalationType = "FR_SLA";
			}
			// The history entry is attributed to the "System" user, not to any notified user.
			Long systemId = HdServiceDeskUtil.getInstance().getUserID("System",true);
			DataObject historyDO = DataAccessUtil.getInstance()
				.constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", woId);
			historyRow.set("OPERATION",escalationType);
			historyRow .set("OPERATIONOWNERID", systemId);
			historyRow.set("OPERATIONTIME",System.currentTimeMillis());
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<users.size();i++){
				// Every element of users must be a Long, or this cast throws.
				Long uID = (Long)users.get(i);
				sb.append(HdServiceDeskUtil.getInstance().getUserName(uID));
				// The separator goes between names only. For example, three users give "A ,B ,C",
				// and an empty vector gives an empty string.
				if(i!=(users.size()-1)){
					sb.append(" ,");
				}
			}
			JSONObject descriptionJson = new JSONObject();
			descriptionJson.put("MAILUSER",sb.toString());
			descriptionJson.put("LEVEL",escLevel);
			// The raw ids are kept next to the display names.
			descriptionJson.put("MAILUSERID",users);
			sb.toString();
			historyRow.set("DESCRIPTION",  descriptionJson.toString());
			historyDO.addRow(historyRow);
			// Written at once. Unlike the status updates there is no commit switch.
			ResourcesUtil.getInstance().add(historyDO);
		}

}
