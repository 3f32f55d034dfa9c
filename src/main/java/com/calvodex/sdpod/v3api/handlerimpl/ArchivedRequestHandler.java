/*
 * Serves API operations on archived requests, extending the default entity handler with
 * archive-specific JSON, deletion, authorization, loading and custom-field logic. getEntityDO
 * fills in resolution and full description text from HTML files under the archive root when the
 * database rows lack them. Deletion removes those same files, plus notification and conversation
 * files, before the parent deletes the rows. isAuthorized puts role, ownership, note-visibility
 * and referring-field checks ahead of the parent rules and returns false on any exception.
 * getDynamicFields gathers custom fields per UDF table through a cache, built by
 * getDynamicFieldsForTable, then narrows them to a request template when one can be resolved.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ArchivedRequestHandler extends DefaultEntityHandler{

	/**
	 * Used for general errors and debug traces; workflow execution failures go to WF_LOGGER
	 * instead.
	 */
	private static Logger logger = Logger.getLogger(ArchivedRequestHandler.class.getName());
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(ArchivedRequestHandler.class.getSimpleName());
	
	public ArchivedRequestHandler(Entity entity)
	{
		super(entity);
	}
	
	/**
	 * Adds email_ids_to_notify to the parent's JSON by turning the archived EMAIL_CC string into a
	 * JSON array; without an Arc_WorkOrder table the bean is returned as the parent built it.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dobj) throws Exception {
		EntityBeanObject beanObject = super.convertToJSON(apiRequest, dobj);
		if(dobj.containsTable("Arc_WorkOrder")){
			String emailIds = (String)dobj.getFirstValue("Arc_WorkOrder", "EMAIL_CC");
			beanObject.put("email_ids_to_notify", WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
		}
		return beanObject;
	}
	
	/**
	 * Handles only the workflow execution info operation itself and hands every other convenience
	 * operation to the parent handler.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		APIResult result = null;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		// Strips one leading underscore so "_workflow_execution_info" and
		// "workflow_execution_info" both match below; only the first underscore is removed.
		convenienceOperationName = convenienceOperationName.startsWith("_") ? convenienceOperationName.replaceFirst("_","") : convenienceOperationName;
		// Fetched once, outside the try, so the finally block can clear the reference module on
		// every path.
		WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
		try {
				if (convenienceOperationName.equals("workflow_execution_info")) {// GET
					// The lookup runs with the reference module set to this entity's name; finally
					// resets it to null after success or failure.
					workFlowTransientObject.setReferenceModule(apiRequest.entity.getName());
					APIResult apiResult = RequestFlowBuilderUtil.getInstance().getWorkflowExecutionInfo(apiRequest);
					// A null lookup result is passed on to the caller as a null APIResult.
					if (apiResult == null) {
						return result;
					}
					return apiResult;
				} else {
				  return super.handleOperation(apiRequest);
			      }
			} catch (Exception e) {
				// Every exception lands here, including ones from super.handleOperation. An
				// SDPAPIException is rethrown as is, and any other type is replaced by
				// SDPAPIException with code 4004.
				WF_LOGGER.logSevere("An error occurred while opening the workflow execution logs of the archived request.", e, true);
				if (e instanceof SDPAPIException) {
				    throw e;
				} else {
				    throw new SDPAPIException(4004);
				}
            } finally {
				workFlowTransientObject.setReferenceModule(null);
			}
		}
	
	/**
	 * Removes files and side data tied to the archived request before super.handleDelete deletes
	 * its rows, so all cleanup runs while the rows still exist. With a null entityId only the
	 * parent delete runs.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		Long woID = apiRequest.entityId;
		WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
		if(woID != null)
		{
			// Removes notification, conversation, description and resolution files; that method
			// catches its own exceptions, so a failure there does not stop the steps after it.
			this.deleteArchiveRelatedContentFiles(entityDO, apiRequest.entityId);
			RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID, "Arc_WorkOrder_Notes");
			woUtil.deleteWOInlineImgs(woID);
			// History diff files are removed separately for the Request and Resolution kinds.
			woUtil.deleteHistoryDiffFiles(woID, true, "Request");
			woUtil.deleteHistoryDiffFiles(woID, true, "Resolution");
			// Drops the request from the calling user's recent items.
			ServiceDeskUtil.getInstance().deleteRecentItems(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "Request");
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
	
	/**
	 * Deletes HTML files kept under the archive root for one archived request: each linked
	 * notification's file, then its description and resolution files. Any exception is logged with
	 * the id and swallowed, so callers never see a failure.
	 */
	public void deleteArchiveRelatedContentFiles(DataObject dataObject, Long woID) throws Exception
	{
		String subDir = null;
		String targetFolderName = null;
		File file = null;
		// Each file is addressed as <base>/<getDescFolder(id)>/<id>.html beneath this root.
		String rootDir = SDDataManager.getInstance().getRootDir() + "archive";
		SDArchiveUtil archiveUtil = SDArchiveUtil.getInstance(); 
		Long id = null;
		try {
			int start_index = 0;
			// Selects the notifications linked to the work order, sorted ascending by notification
			// id so the 500-row pages come back in a stable order.
			SelectQuery arcNotificationSql = new SelectQueryImpl(new Table("Arc_Notify_WorkOrder"));
			arcNotificationSql.addJoin(new Join("Arc_Notify_WorkOrder","Arc_Notification",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"},Join.INNER_JOIN));
			arcNotificationSql.setCriteria(new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
			arcNotificationSql.setRange(new Range(start_index, 500));
			arcNotificationSql.addSelectColumn(new Column("Arc_Notify_WorkOrder", "NOTIFICATIONID"));
			arcNotificationSql.addSelectColumn(new Column("Arc_Notification", "NOTIFICATIONID"));
			arcNotificationSql.addSelectColumn(new Column("Arc_Notification", "OLD_CONV_ID"));
			arcNotificationSql.addSelectColumn(new Column("Arc_Notification", "NOTIFICATIONTYPE"));
			SortColumn sc =new SortColumn(Column.getColumn("Arc_Notification","NOTIFICATIONID"),true);
			arcNotificationSql.addSortColumn(sc);
			DataObject notificationDO =  DataAccessUtil.getInstance().get(arcNotificationSql);
			// When the passed DataObject is empty nothing is deleted, although the notification
			// query has already run.
			if(!dataObject.isEmpty())
			{
				// Pages through the notifications. Each pass handles up to 500 rows, moves
				// start_index on by 500 (0, 500, 1000, ...) and re-runs the query until a page
				// comes back empty.
				while(!notificationDO.isEmpty())
				{
					String baseDirForNotification = null;
					if(notificationDO.containsTable("Arc_Notification"))
					{
						Iterator itr = notificationDO.getRows("Arc_Notification");
						while(itr.hasNext())
						{
							Row notificationRow = (Row) itr.next();
							// Reset on every row because the previous row may have switched it to
							// arcConversation.
							baseDirForNotification = rootDir+File.separator+"arcNotification";
							id = notificationRow.getLong("NOTIFICATIONID");
							String notificationType = notificationRow.getString("NOTIFICATIONTYPE");
							// A conversation with an OLD_CONV_ID is stored under arcConversation
							// and named by that old id. For example, notification 42 with
							// OLD_CONV_ID 7 maps to arcConversation/<getDescFolder(7)>/7.html,
							// while without an old id it stays
							// arcNotification/<getDescFolder(42)>/42.html.
							if(notificationType.equalsIgnoreCase("conversation"))
							{
								Long old_id = (Long) notificationRow.get("OLD_CONV_ID");
								if(old_id!=null)
								{
									baseDirForNotification = rootDir+File.separator+"arcConversation";
									id = old_id;
								}
									
							}
							subDir = archiveUtil.getDescFolder(id);
							targetFolderName = baseDirForNotification + File.separator + subDir + File.separator + id.toString()+".html";
							file = new File(targetFolderName);
							// Missing files are skipped, and the boolean returned by delete is not
							// checked.
							if(file.exists())
							{
								file.delete();
							}
						}
					}
					start_index+=500;
					arcNotificationSql.setRange(new Range(start_index, 500));
					notificationDO = DataAccessUtil.getInstance().get(arcNotificationSql);
				}
					//To delete the archived description and resolution files
					subDir = archiveUtil.getDescFolder(woID);
					// Description and resolution share one subfolder derived from the work order
					// id; id 1001 gives arcDescription/<folder>/1001.html and
					// arcResolution/<folder>/1001.html.
					String baseDir = rootDir + File.separator + "arcDescription"+ File.separator + subDir + File.separator + woID.toString()+".html";
					file = new File(baseDir);
					if(file.exists())
					{
						file.delete();
					}
					baseDir = rootDir + File.separator + "arcResolution"+ File.separator + subDir + File.separator + woID.toString()+".html";
					file = new File(baseDir);
					if(file.exists())
					{
						file.delete();
					}			
			}
		}
			catch (Exception e) {
				// Logged at INFO with the work order id; the exception is not rethrown.
				logger.log(Level.INFO, "Error occurred while deleting archive related content files : {0}",new Object[] {woID});
				e.printStackTrace();
			}
	}
	
	/**
	 * Decides access in two try blocks. The first handles allowed-values lookups and media fetched
	 * under a user. When neither applies, or an allowed-values check passes, the second applies
	 * GET rules for archived requests. Anything still undecided falls back to super.isAuthorized,
	 * and an exception in either block yields false.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		try
		{
			// Null when there is no bean or it has no id; both cases in the first block require
			// it.
			Long arcWorkOrderID	= eob != null && eob.getId() != null ? eob.getId() : null;		
			if(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equalsIgnoreCase(apiRequest.convenienceOperationName))
			{			        
				// For allowed values the referring field must be requester when the caller is a
				// technician, or on_behalf_of when the caller is a requester and
				// ON_BEHALF_OF_USERFIELD is "true". Any other combination, or a missing param or
				// work order id, is refused.
				String referingField = info.referringField.getName();
				String userType = ServiceDeskUtil.getInstance().getUserType();
				String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD","RequesterFeatures");
				if(apiRequest.convenienceOperationParam != null && arcWorkOrderID != null && 
						(("requester".equals(referingField) && "technician".equalsIgnoreCase(userType)) || 
						("on_behalf_of".equals(referingField) && "true".equals(isOboEnabled) && "requester".equalsIgnoreCase(userType))))
				{
					// The convenience param is parsed as a user id and passed to validateURL with
					// the referring entity; an exception there, including a non-numeric param,
					// ends in false.
					Long userID = Long.valueOf(apiRequest.convenienceOperationParam);
					APIFrameworkUtil.validateURL(apiRequest.navigationInfo,info.referringField.getEntity(),new Long[] {userID});
				}
				else
				{
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, referingField+" allowed operation is unauthorized");
					return false;
				}
			}
			else if(apiRequest.operation.equals(EntityOperation.GET) && info.referringField != null &&  "media".equals(info.referringField.getRefEntityName()) && 
					"user".equals(apiRequest.navigationInfo.getParentEntity().getName()))
			{
				// Media under a user uses the same requester and on_behalf_of rules, applied to
				// the grandparent's referring field. Access then depends on re-running an
				// allowed_values GET on the parent user, with navigation built from the archived
				// work order id; any final status other than FAILED grants it.
				String userRefField = apiRequest.navigationInfo.getGrandParentInfo().getRefField().getName();
				String userType = ServiceDeskUtil.getInstance().getUserType();
				String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD","RequesterFeatures");
				if(arcWorkOrderID != null && 
						(("requester".equals(userRefField) && "technician".equalsIgnoreCase(userType)) || 
						("on_behalf_of".equals(userRefField) && "true".equals(isOboEnabled) && "requester".equalsIgnoreCase(userType))))
				{
					NavigationInfo navInfo = new NavigationInfo(apiRequest.navigationInfo.getGrandParentInfo().getParentEntity(), arcWorkOrderID, apiRequest.navigationInfo.getGrandParentInfo().getRefField(), null);
					APIRequest apiRequest1 = SDPAPIUtil.invokeAPICall(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), EntityOperation.GET, null, navInfo, "allowed_values", String.valueOf(apiRequest.navigationInfo.getParentId()), false, false, false, null, true, null, false
										);
					
					if(apiRequest1.result.er.getFinalStatus() != MessageType.FAILED)
					{
						return true;
					}
					return false;
				}
				// Media under a user that fails the field or role test is refused outright.
				return false;
			}
		}
		catch(Exception e)
		{
			// Any error in the checks above, such as a missing navigation part, counts as
			// unauthorized.
			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Trying to access invalid URL");
			return false;
		}
		
		
		try
		{
			String url = apiRequest.reqPath;
			if (apiRequest.operation.equals(EntityOperation.GET))
			{
				// Listing all archived requests, with or without a trailing slash, depends only on
				// the SDAdmin role.
				if ("/archive_requests".equalsIgnoreCase(url) || "/archive_requests/".equalsIgnoreCase(url))
				{
					return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
				}
				else
				{
					// Uses the bean's id when present, otherwise the id from the URL.
					Long woID = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
					
					// Every other GET needs ViewRequests; without it access is refused before any
					// record is checked.
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
					{
						return false;
					}
					
					if (woID != null)
					{
						// A non-technician fetching media or attachments of an archived
						// notification is allowed only when conversation details exist for that
						// parent id. With a null parent id the decision falls through to
						// super.isAuthorized.
						if(apiRequest.navigationInfo != null && "archive_notification".equals(apiRequest.navigationInfo.getParentEntity().getName()) && info.referringField != null && 
								("media".equals(info.referringField.getRefEntityName()) || "attachment".equals(info.referringField.getRefEntityName())) && !HdServiceDeskUtil.getInstance().isTechnician())
						{
							if(apiRequest.navigationInfo.getParentId() != null)
							{
								return SDArchiveWOUtil.getInstance().getRequestConversationDetails(apiRequest.navigationInfo.getParentId().toString(),
										!HdServiceDeskUtil.getInstance().isTechnician()).size() > 0;
							}
						}
						else
						{
							// The per-work-order access check whose result is returned unless the
							// note attachment case below applies.
							boolean isAuthorized = SDArchiveWOUtil.getInstance().checkUserAccessPersmission(woID);	
							
							// For a non-technician's media or attachment on an archived note, the
							// note must belong to this work order, and its ISPUBLIC value becomes
							// the answer; a null parent id denies access.
							if(apiRequest.navigationInfo != null && isAuthorized  && info.referringField != null && 
									("media".equals(info.referringField.getRefEntityName()) || "attachment".equals(info.referringField.getRefEntityName())) 
									&& "archive_note".equals(apiRequest.navigationInfo.getParentEntity().getName()) && !HdServiceDeskUtil.getInstance().isTechnician())
							{
								if(apiRequest.navigationInfo.getParentId() != null)
								{
									Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes","WORKORDERID"),woID,QueryConstants.EQUAL);
									criteria = criteria.and(new Criteria(Column.getColumn("Arc_WorkOrder_Notes","NOTESID"),apiRequest.navigationInfo.getParentId(),QueryConstants.EQUAL));
									return (Boolean)DBUtilities.getInstance().getResultObject("Arc_WorkOrder_Notes", criteria, "ISPUBLIC");
								}
								return false;
							}
							return isAuthorized;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Printed, then treated as unauthorized.
			e.printStackTrace();
			return false;
		}
		
		// Reached for non-GET operations, for GETs with no resolvable id, and for the notification
		// case with no parent id.
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
		
	}
	
	/**
	 * Loads the archived request and, except during DELETE, fills in resolution and full
	 * description text that is kept in HTML files rather than in the database.
	 */
	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		
		DataObject woDo = super.getEntityDO(id);
	    APIRequest apiRequest = APIContext.getAPIRequest();
	    // Deletion needs only the rows, so the file reads are skipped.
	    if(apiRequest != null && apiRequest.operation.equals(EntityOperation.DELETE)) {
            return woDo;
          }
		// Records whether the current file read succeeded; it is set back to true before the
		// description read.
		Boolean	movedToFile	= true;
		StringBuilder resolution	= null;
		StringBuilder description	= null;
		FileInputStream ipDescriptionStream = null;
		try{
			Row descRow = null;
			Long resoAttachmentID = null;
			// A resolution that has an ATTACHMENTID is left alone; the file is read only when that
			// id is null or the table is absent.
			if(woDo.containsTable("Arc_RequestResolution")){
				Row resRow = woDo.getRow("Arc_RequestResolution");
				resoAttachmentID = resRow.getLong("ATTACHMENTID");
			}
			if(woDo.containsTable("Arc_WorkOrderToDescription")){
				descRow = woDo.getRow("Arc_WorkOrderToDescription");
			}
			String descFolder;
			descFolder = SDArchiveUtil.getInstance().getDescFolder(id);
			// Directory traversal characters are stripped from the folder name before it becomes
			// part of a file path.
			descFolder = SecurityUtil.getInstance().removeDirectoryTraversalChars(descFolder);
			if(resoAttachmentID == null){
				try{
						String resoFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcResolution" + File.separator + descFolder + File.separator + id.toString() + ".html";
						ipDescriptionStream = new FileInputStream(new File(resoFile));
						InputStreamReader resoReader = new InputStreamReader(ipDescriptionStream, "UTF-8");
						BufferedReader resolutionBR = new BufferedReader(resoReader);
						resolution = new StringBuilder();
						String resoLine = null;
						// readLine drops line terminators, so lines are joined with no separator:
						// "<p>a</p>" and "<p>b</p>" on two lines become "<p>a</p><p>b</p>".
						while ((resoLine = resolutionBR.readLine()) != null)
						{
							resolution.append(resoLine);
						}                    
						resolutionBR.close();
					}
				catch(Exception e){
						// A missing or unreadable file is not an error; the RESOLUTION column
						// simply keeps its stored value.
						movedToFile 	= false;
					}
				finally
					{
						if (ipDescriptionStream != null)
						{
							ipDescriptionStream.close();
						}
					}
				if(!woDo.isEmpty()){
					if(woDo.containsTable("Arc_RequestResolution") &&  movedToFile){
						// Written only when the Arc_RequestResolution row exists; no row is
						// created here when it is absent.
						woDo.set("Arc_RequestResolution", "RESOLUTION", resolution == null ? "" : resolution.toString());
					}
				}
			}
			movedToFile 	= true;
			// The description file is read only when no Arc_WorkOrderToDescription row was loaded.
			if(descRow == null){
				try
					{
						String descFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcDescription" + File.separator + descFolder + File.separator + id.toString() + ".html";
						ipDescriptionStream = new FileInputStream(new File(descFile));
						InputStreamReader descReader = new InputStreamReader(ipDescriptionStream, "UTF-8");
						BufferedReader descBR = new BufferedReader(descReader);
						description = new StringBuilder();
						String descLine = null;
						while ((descLine = descBR.readLine()) != null)
						{
							description.append(descLine);
						}
						
						descBR.close();
					}
					catch (Exception e)
					{
						movedToFile = false;
					}
					finally
					{
						if (ipDescriptionStream != null)
						{
							ipDescriptionStream.close();
						}
					}
					if (!woDo.isEmpty())
					{
						if(woDo.containsTable("Arc_WorkOrder")){
							String shortDesc =	(String)woDo.getRow("Arc_WorkOrder").get("DESCRIPTION");
							shortDesc = shortDesc == null ? "" : shortDesc;
							// Adds a new Arc_WorkOrderToDescription row holding the file text.
							// When the file could not be opened, description stays null, and the
							// short DESCRIPTION from Arc_WorkOrder (or "" if that is null) is used
							// instead.
							Row arcDescriptionEntryRow = new Row("Arc_WorkOrderToDescription");
							arcDescriptionEntryRow.set("WORKORDERID",id);
							arcDescriptionEntryRow.set("FULLDESCRIPTION", description == null?shortDesc : description.toString());
							woDo.addRow(arcDescriptionEntryRow);
						}
					}
				}
			return woDo;
			}
		catch(Exception e){
			// Failures outside the guarded file reads are printed and rethrown to the caller.
			e.printStackTrace();
			throw e;
			}
		}
	
	/**
	 * Returns custom fields for the request UDF tables, keyed by field name in table order. On
	 * archive_request or udf_field requests a template id is resolved, and when one is found the
	 * result is cut down to the fields present in that template.
	 */
	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
	{
	   logger.log(Level.FINE,"Inside getDynamicFields method");
	   Map<String, Field> fields = new LinkedHashMap<String, Field>();
	   APIRequest request = APIContext.getAPIRequest();
	   String forStr = null;
	   // Tables whose fields are merged below, in list order.
	   ArrayList<String> tableNames = RequestUDFUtil.getInstance().getUDFTableList(true, true, true,true);
	   Long tempId = null;
        // For quick creation, we need to fetch dynamic fields based on template. Hence adding the below code snippet
        if(request != null && (request.entity.equals(Entity.getByName("archive_request")) || request.entity.equals(Entity.getByName("udf_field"))))
        {
        // The request id comes from the URL, then from the input's current entity id. For
        // udf_field, the navigation's parent id is used whenever one is set.
        Long reqId = request.entityId;
        if(reqId == null) {
          reqId = request.inputData.getCurrentEntityID();
        }
        if(request.entity.equals(Entity.getByName("udf_field")) &&  request.navigationInfo.getParentId()!=null){
          reqId = request.navigationInfo.getParentId();
        }
          WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
          // The template id is taken from the request's transient object first. Failing that, it
          // is read from the archived row's TEMPLATEID and stored back on the transient object so
          // later calls reuse it.
          if(tempId == null && woTransObj != null) {
                tempId = woTransObj.getRequestTemplateId();
          }
          if(reqId!=null && tempId == null) {
            tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("Arc_WorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
            if (woTransObj != null) {
                woTransObj.setRequestTemplateId(tempId);
            }
          }  
          // For METAINFO with no template yet, the id comes from the input JSON's template.id, and
          // the "for" value is kept for the restriction step below.
          if(tempId == null && request.convenienceOperationName != null)
          {
              PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
              if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO ) {
                  InputData inputData = request.inputData;
                  JSONObject inputJson = inputData.getInputJSON();
                  if(inputJson != null) {
                      JSONObject template = inputJson.optJSONObject("template");
                      forStr = inputJson.optString("for");
                      if(template != null && template.has("id")) {
                          // tempId is set only when "id" is present, so it stays null otherwise.
                          tempId = template.optLong("id"); //Getting temp id from input JSON in case of quick creation.
                      }
                  }
              }
          }
        }
	   for(int i=0; i<tableNames.size(); i++)
	   {
		   String tableName = tableNames.get(i);
		   String cacheKey = "DynamicFields_"+tableName;
		   // Fields per table are cached under "DynamicFields_<table>". A missing or empty entry
		   // is rebuilt and cached with ColumnAliases as its related table.
		   LinkedHashMap dynamicFields = (LinkedHashMap) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey, null);
		   if(dynamicFields == null || dynamicFields.size() == 0)
		   {
			   dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
			   ArrayList tableList = new ArrayList();
			   tableList.add("ColumnAliases");
			   ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey, dynamicFields, null, tableList);
		   }
		   
		   // putAll lets a field name from a later table replace an earlier one with the same
		   // name.
		   fields.putAll(dynamicFields);
	   }
       if(tempId != null && request != null && request.convenienceOperationName != null) {
           //using temp id to restrict to the template's allowed fields for ALLOWED_VALUES_FOR_FIELDS or METAINFO of request properties
           PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
           // getAllowedTemplateUDF is handed the shared field map for ALLOWED_VALUES_FOR_FIELDS,
           // and for METAINFO only when "for" is "requestproperties".
           if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
               WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
           } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO && forStr!= null && forStr.equalsIgnoreCase("requestproperties")) {
               WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
           }
       }
       // With a template, only fields whose names are keys of the template's technician view JSON
       // are kept, in their original order; fields {udf_a, udf_b} with template keys {udf_b}
       // return only udf_b.
       if(tempId != null) {
           JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(tempId,"view","Technician");
           Set<String> templateFieldSet = templateFields.keySet();
           Map<String, Field> templateDynamicFields = new LinkedHashMap<String, Field>();
           fields.forEach((key, value) -> {
               if(templateFieldSet.contains(key)) {
                   templateDynamicFields.put(key,value);
               }
           });
           return templateDynamicFields;
       }
	   return fields;
	 }
	
	/**
	 * Builds one DynamicField per ColumnAliases row of a UDF table, keyed by the name
	 * WOTemplateUtil derives from the field type and COLUMNALIASESID.
	 */
	protected LinkedHashMap<String,Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName) throws Exception
	{
		LinkedHashMap<String,Field> dynamicFields = new LinkedHashMap<String, Field>();
		// Drops the first four characters to get the table whose UDF definitions are read, so
		// "Arc_ABC" gives "ABC"; a name shorter than four characters throws
		// StringIndexOutOfBoundsException.
		String activeTableName = udfTableName.substring(4);
		DataObject dob =   ServiceDeskUtil.getInstance().getUDFDO(activeTableName);
		if(dob.containsTable("ColumnAliases"))
		{
			Iterator<Row> udfRows = dob.getRows("ColumnAliases");
		
			while(udfRows.hasNext())
			{
			    Row row = udfRows.next();
				// Fields in the resources group are skipped when the table name contains arc_ in
				// any letter case.
				if(row.get("FIELD_GROUP") != null && "resources".equals(row.getString("FIELD_GROUP")) && udfTableName.toLowerCase().contains("arc_"))
				{
					continue;
				}
				Long id = (Long) row.get("COLUMNALIASESID");
			    String fieldType = (String)row.get("FIELD_TYPE");
			    CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
				String name =WOTemplateUtil.getInstance().getDynamicFieldName(fieldType,id);
				JSONObject fieldJson = new JSONObject();
				fieldJson.put("name",name );
				fieldJson.put("type", customType.getApiType());
				fieldJson.put("display_name",(String) row.get("ALIASNAME"));
				fieldJson.put("selectable",CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
				fieldJson.put("display_type",customType.getFieldName());
				String tableName = (String) row.get("TABLENAME");
				String relTable = udfTableName;
				String columnName = (String) row.get("COLUMNNAME");
				// Decimal fields get a constraints entry only when CONFIG_JSON has a positive
				// precision. For example, {"precision":2} adds {"decimal":"2"}, while a missing or
				// zero precision adds nothing because optInt returns 0.
				if(customType.equals(CustomModuleConstants.CustomFieldType.DECIMAL)) {
					String additionalAttributes = row.getString("CONFIG_JSON");
					if (!StringUtils.isEmpty(additionalAttributes)) {
						JSONObject additionalAttributesObj = new JSONObject(additionalAttributes);
						if(additionalAttributesObj.optInt("precision") > 0) {
							JSONObject constraints = new JSONObject();
							String	precision = String.valueOf(additionalAttributesObj.get("precision"));
							constraints.put("decimal", precision);
							fieldJson.put("constraints",constraints);
						}
					}

				}
				// Maps the field to <udfTableName>.<COLUMNNAME>, such as "Arc_ABC.COL1", using the
				// passed table name rather than the row's TABLENAME.
				fieldJson.put("relational_mapping", relTable+"."+columnName);
				DynamicField field = new DynamicField(udfHolder, fieldJson,id);
				// A later row that derives the same name replaces the earlier one.
				dynamicFields.put(name, field);
			}
		}
		return dynamicFields;
	}
}
