/*
 * Adjusts change descriptive field writes when a sub request runs under a parent request marked
 * with the "fromChangeBulkClose" transient value: it rewrites the request path, copies or merges
 * attachments, and points inline description images at per-change URLs before the write. After a
 * top-level update of a change descriptive field, it loads the parent change, runs workflow
 * statements on it and records a user audit entry. The parent request's transient values carry
 * state across sibling sub requests: the bulk close flag, the copy flag and each inline image URL
 * already assigned.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeDescriptiveFieldListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(ChangeDescriptiveFieldListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		try {
            APIRequest parentReq=null;
			if (apiRequest.isSubRequest()) {
				parentReq = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
				if(parentReq!=null &&parentReq.getTransientValue("fromChangeBulkClose")!=null) {
					NavigationInfo nav = apiRequest.navigationInfo;
					// For plural name "changes" and parent id 42 this gives
					// "/changes/42/descriptive_fields"; handleInlineImages may later extend it
					// with the entity id.
					String path = "/" + nav.getParentEntity().getPluralName() + "/" + nav.getParentId()+ "/descriptive_fields";
					apiRequest.reqPath=path;

					handleAttachmentCopy(event, parentReq, apiRequest);

				    handleInlineImages(event, parentReq, apiRequest);
                }
			}
		}catch (Exception exp) {
			throw exp;
		}
	}

	
	private void handleAttachmentCopy(EntityEvent event, APIRequest parentReq, APIRequest apiRequest) throws Exception {
		try {
			if (event.differingValues.containsKey("attachments")) {
				JSONArray oldAttachmentsInDiff = (JSONArray) event.differingValues.get("attachments").getOldValue();
				JSONArray newAttachmentsInDiff = (JSONArray) event.differingValues.get("attachments").getNewValue();
				
				// The limit is taken from the first tuple property of the attachments field of
				// change_descriptive_field.
				Long maxAttachmentLimt = EntityFields.getFieldByName(Entity.getByName("change_descriptive_field"), "attachments").getTuplePropertyList().get(0).getMaximumLimit();
				
				// Old and new counts are summed because the old entries are appended to the new
				// list below; with a limit of 10, 4 old and 7 new attachments give 11 and the
				// request fails.
				if(oldAttachmentsInDiff.length()+newAttachmentsInDiff.length()>maxAttachmentLimt) {
					throw new SDPAPIException("sdp.attachment.max.file.length", maxAttachmentLimt, apiRequest.entity.getErrorCode("tuple_properties"), "attachments");
				}
				if(parentReq.getTransientValue("copyAttachments")!=null) {
					LOGGER.log(Level.INFO, "Copying Bulk Close Change Operation for Status name");
					// Copying happens only when the parent request carries "copyAttachments"; the
					// merge of old entries below runs either way.
					ArrayList<Long> attachmentIds = new ArrayList<Long>();
					for (Object attachmentObj : newAttachmentsInDiff) {
						JSONObject att = (JSONObject) attachmentObj;
						attachmentIds.add(att.getLong("id"));
					}
					APIResult copyAttachments = AttachmentUtil.getInstance().handleAttachments(attachmentIds, event.getNavigationInfo(), event.getEntity(), null,  APIContext.getLoggedInUserId(), "attachments");

					// A failed copy is only logged, so the diff keeps the original ids and the
					// save goes on.
					if(copyAttachments.er.getFinalStatus()==MessageType.FAILED) {
						LOGGER.log(Level.SEVERE, "Error while copying attachments to change:close details: " + copyAttachments.er.getResultJSON(EntityOperation.ADD).get("response_status"));
					}else {
						JSONArray newAttachments = new JSONArray();
						if(copyAttachments.er.getData()!=null) {
							// The copy result may be a single object or an array, so it is
							// normalised to an array before pairing.
							JSONArray copiedAttachments = copyAttachments.er.getData() instanceof JSONObject ? new JSONArray().put(copyAttachments.er.getData()) : new JSONArray(copyAttachments.er.getData());
							newAttachments.putAll(copiedAttachments);
						}
						
						// Point the new attachment entries at the freshly copied attachment ids
						for(int attIdx=0 ; attIdx<newAttachments.length() ; attIdx++) {
							// Copied attachments are paired with diff entries by position, so the
							// copy result is taken to be in the same order as the ids sent.
							Long newAttId = ((JSONObject)newAttachments.get(attIdx)).getLong("id");
							((JSONObject)newAttachmentsInDiff.get(attIdx)).put("id",newAttId);
						}
					}
				}
				
				// Keep the existing attachments alongside the new ones
				for (Object attachmentObj : oldAttachmentsInDiff) {
					JSONObject att = (JSONObject) attachmentObj;
					newAttachmentsInDiff.put(att);
				}
				
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while handling Attachment in Change Bulk Close", ex);
	        throw ex;
		}
	}
	
	private void handleInlineImages(EntityEvent event, APIRequest parentReq, APIRequest apiRequest) throws Exception {
		try {
			 if (event.differingValues.containsKey("description")) {
				 NavigationInfo nav = apiRequest.navigationInfo;
				 // With parent id 42 and entity id 7 this is "/changes/42/descriptive_fields/7".
				 String path = "/" + nav.getParentEntity().getPluralName() + "/" + nav.getParentId()+ "/descriptive_fields/" + apiRequest.entityId;
				 apiRequest.reqPath = path;
				 
				 String content = (String) event.differingValues.get("description").getNewValue();
				 Map<String, String> inlineURLs = new HashMap<>();
				 HtmlParser.getInstance().processInlineMediaUrls(content, inlineURLs);
				 // Rewrite inline image urls, reusing urls already copied by an earlier sub request
				 for (Map.Entry<String, String> URLs : inlineURLs.entrySet()) {
					 String imageUrl = URLs.getKey();
					 // The media id is the text after the last slash; a non-numeric tail throws
					 // NumberFormatException, which is logged and rethrown.
					 Long mediaId = Long.valueOf(imageUrl.substring(imageUrl.lastIndexOf("/")+1));
					 // The first sub request to meet a media id stores its URL on the parent
					 // request, so later sibling records reuse that URL.
					 if(parentReq.getTransientValue("copyInlineImageUrl_" + mediaId)!=null) {
						 content = StringUtils.replace(content, imageUrl, (String) parentReq.getTransientValue("copyInlineImageUrl_" + mediaId));
					 }else {
						 content = StringUtils.replace(content, imageUrl, "/api/v3" +path.substring(0,path.lastIndexOf('/'))+ "/images/" + mediaId);
						 // The stored URL keeps this record's entity id, e.g.
						 // "/api/v3/changes/42/descriptive_fields/7/images/5".
						 parentReq.setTransientValue("copyInlineImageUrl_" + mediaId, "/api/v3"+path +  "/images/" + mediaId);
					 }
					 // Each pass writes the content rewritten so far, so after the loop the bean
					 // holds every replacement; without inline URLs the bean is left untouched.
					 event.new_beanobj.put("description", content);
				 }
			 }
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while handling Inlineimage in Change Bulk Close", ex);
	        throw ex;
		}
	}
	


	@Override 
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		
		// Sub requests, such as those made during bulk close, skip the workflow run and audit
		// here.
		if (apiRequest.operation == EntityOperation.UPDATE && apiRequest.entity.getName().equals("change_descriptive_field") && !apiRequest.isSubRequest()) {
			apiRequest.setTransientValue("PARENT_CHANGE_JSON", null);
			JSONObject parentJSON = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, true);
			// The parent JSON must be an EntityBeanObject at runtime, or the cast throws
			// ClassCastException.
			WorkflowProcessor.getInstance().exectuteStatements((EntityBeanObject) parentJSON, false, false, false);
			
			// The audit entry links the parent change id, as module_id, with the descriptive field
			// id, as sub_module_id.
			JSONObject userAudit=new JSONObject();
			userAudit.put("action", "update");
			userAudit.put("module", "change");
			userAudit.put("sub_module", "change_descriptive_field");
			userAudit.put("module_id", parentJSON.getLong("id"));
			userAudit.put("sub_module_id", apiRequest.entityId);
			userAudit.put("name", UserAuditUtil.getInstance().getEntityName(event.new_beanobj));
			UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);

		}
	}
}
