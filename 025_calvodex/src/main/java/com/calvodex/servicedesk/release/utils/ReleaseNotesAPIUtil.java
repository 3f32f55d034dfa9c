/*
 * Handles note mentions for releases on top of the shared notes logic. validateMentions checks
 * each mentioned user and placeholder id, strips users who cannot view the release from the note
 * text and the mention list, and flags requester or technician mentions for the release
 * notification type. replaceNotificationPlaceHoldersForMentions loads the saved note through the
 * GET API and fills the title and description variables from the release plus that note.
 * sendImmediateMentionNotification relies on the parent to send the notification, then links any
 * resulting notification id to the release.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReleaseNotesAPIUtil extends NotesAPIUtil {

	  /**
	   * Holder idiom: INSTANCE is created only when getInstance first touches this class, and the
	   * JVM's class initialisation makes that creation happen once.
	   */
	  private static class InstanceHolder 
	  { 
			static final ReleaseNotesAPIUtil INSTANCE = new ReleaseNotesAPIUtil();
	  } 
			
	  public static ReleaseNotesAPIUtil getInstance() {
	    return ReleaseNotesAPIUtil.InstanceHolder.INSTANCE;
	  }

	  protected ReleaseNotesAPIUtil() {    
	  }
	  
	  @Override
	  public String validateMentions(NotesBean noteBean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception
	  {
			// With a null map, the note comes back unchanged and nothing is checked.
			if (mentionsMap != null) {
				Long releaseId = (Long) transObj.getModuleId();
				EntityBeanObject releaseBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(releaseId);
				// Users without view access are collected here and removed from the mention list
				// only after the loop, so the list is not changed while it is being iterated.
				ArrayList<String> noScopeUserMentions = new ArrayList<String>();
				ArrayList<String> userMentions = (ArrayList<String>) mentionsMap.get("user");
					if (userMentions != null && userMentions.size() > 0) 
					{
					for (String userID : userMentions) {
						// Ids that are null, the text "null" or empty are skipped, while any other
						// text that is not a number fails in Long.parseLong with a
						// NumberFormatException.
						Long userIdLong = ((userID!=null) && !"null".equals(userID) && !userID.isEmpty()) ? Long.parseLong(userID) : null;
						if(userIdLong != null)
						{	
							String userName = ServiceDeskUtil.getInstance().getUserName(userIdLong);
							// An id with no known user name rejects the whole request, but a known
							// user who cannot view the release only loses the mention.
							if (userName == null) {
								throw new SDPAPIException("invalid.user.mention", 4001, "description");
							} else if (!ReleaseAuthUtil.getInstance().canView(releaseBean, userIdLong) ) {
								note = removeInvalidMention("user", userIdLong, note);
								noScopeUserMentions.add(userID);
							}
							
							// This check also runs for users just stripped for lacking view
							// access, and each qualifying user sets the same extra params on the
							// shared transient object.
							if( "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userIdLong)) || "Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userIdLong)))
							{
								JSONObject extraParams = new JSONObject();
								extraParams.put("notificationType", "RLS_Notes_Mention");
								transObj.setExtraParamsForMentions(extraParams);
							}
						}
					}
				}
				// Placeholder ids are only checked for existence, and an unknown one fails the
				// request, while the note text is left as it is.
				if (mentionsMap.containsKey("placeholder") && mentionsMap.get("placeholder") != null && mentionsMap.get("placeholder").size() > 0) {
					ArrayList<String> placeholderList = (ArrayList<String>) mentionsMap.get("placeholder");
					if (placeholderList != null) {
						for (String pId : placeholderList) {
							Long placeHolderId = ((pId != null) && !"null".equals(pId) && !pId.isEmpty()) ? Long.parseLong(pId) : null;
							if (placeHolderId != null) {
								String placeHolder = HdServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderId, "NAME");
								if (placeHolder == null) {
									throw new SDPAPIException(4001, "description", new JSONObject().put("mention", "invalid placeholder"));
								}
							}
						}
					}
				}
				if (noScopeUserMentions.size() > 0) {
					userMentions.removeAll(noScopeUserMentions);
				}
			}
			// The returned note may differ from the input when out-of-scope user mentions were
			// removed from it.
			return note;
	  }
	  
	  @Override
	  public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable, Long releaseId, Entity entity) throws Exception
	  {
			// When the data object is empty or lacks baseTable, title and description are returned
			// as they came in.
			if (!notesDO.isEmpty() && notesDO.containsTable(baseTable)) {
				Long noteId = (Long) notesDO.getFirstValue(baseTable, "NOTESID");
				// The saved note is fetched back through the release notes GET API, so its JSON
				// matches what the API returns, and it is put under "note" on the release bean for
				// the variable substitution below.
				APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("release_note", noteId, "/releases/" + releaseId + "/notes", null, true, true, false, null);
				JSONObject noteJson = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("note");
				EntityBeanObject releaseBean = ReleaseUtil.getInstance().getReleaseDetails(releaseId);
				releaseBean.put("note", noteJson);
				Entity releaseEntity = Entity.getByName("release");
				APIHandler handler = releaseEntity.getHandlerInstance();
				// Title and description both go through the release handler's replaceVariables,
				// with false for the title and true for the description.
				title = ((PreDefaultEntityHandler)handler).replaceVariables(releaseId, title, releaseBean, false);
				description = ((PreDefaultEntityHandler)handler).replaceVariables(releaseId, description, releaseBean, true);
			}
			HashMap<String, String> notificationDetails = new HashMap<>();
			notificationDetails.put("notify_title", title);
			notificationDetails.put("notify_description", description);
			return notificationDetails;
	  }
	  
	  @Override
	  public String getNotifyTypeForDynamicNotification(String parentEntity) {
	    // Returns the same constant whatever parentEntity is, as does the module name method
	    // below.
	    return "release-notes-mention";
	  }
	  
	  @Override
	  public String getModuleNameForDynamicNotification(String parentEntity) {
	    return "Release";
	  }
	  
	  public String getEmailNotificationTemplate() {
		  return "Notify_Release_NoteAddition";
	  }

	  public String getNotificationPreferenceTemplate() {
		  return "release-notes-mention";
	  }
	  
	  @Override
	  public Long sendImmediateMentionNotification(String template,String toAddress, String notificationMode, DataObject notesDO, JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity entity) throws Exception {  
	    Long notificationID = super.sendImmediateMentionNotification(template, toAddress, notificationMode, notesDO, extraParams, parentEntity, parentEntityId, baseTable, entity);
		  // When the parent returns a null id, no Notify_Release row is written and null is passed
		  // back.
		  if(notificationID != null) {
				DataObject dob = ResourcesUtil.getInstance().constructDataObject();
				Row row = new Row("Notify_Release");
				row.set("RELEASEID", parentEntityId);
				row.set("NOTIFICATIONID", notificationID);
				dob.addRow(row);
				DataAccessUtil.getInstance().add(dob);
		  }
		  return notificationID;
	  }
}
