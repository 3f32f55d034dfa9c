/*
 * Validates and stores the chat settings, and builds the list of settings that is returned when
 * they are read. On save, the include/exclude list parameters are pulled out of the incoming rows
 * into a separate array. The remaining rows are checked, capped and saved by the parent handler,
 * then the separated lists are saved through ChatUtil and a user audit entry is added. On read,
 * the parent's stored rows are extended with the list settings and extra values, or, when the
 * helpdesk status is "Retired", with a default row for each parameter that has no stored row. Both
 * methods write their result into the response object er.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSettingHandler extends RowBasedSettingsOldHandler {

    private static Logger logger = Logger.getLogger(ChatSettingHandler.class.getName());

    public ChatSettingHandler(SettingsEntity entity) {
        super(entity);
    }

    @Override
    public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
        // Rows are edited in place in the array held inside the input JSON, so the parent's save
        // at the end sees the removals, the capped values and the rewritten default-site flag.
        JSONArray data = inputData.getInputJSON().getJSONArray("chat_settings");
        JSONArray otherData = new JSONArray();

        // The flag only becomes "true" when the site list holds an entry with id -1, so a save
        // that sends IS_DEFAULT_SITE_ADDED but no site list stores "false" whatever value was sent
        // for it.
        String is_default_site_added = "false";
        int is_default_site_index = -1;
        for (int i = 0; i < data.length(); i++) {
            String paramName = data.getJSONObject(i).getString("parameter");

            // These list parameters go to otherData instead of the parent save; accounts count as
            // a list parameter only on MSP or SCP setups, and elsewhere an
            // EXCLUDE_INCLUDE_ACCOUNTS row stays in data.
            if (("EXCLUDE_INCLUDE_GROUPS".equals(paramName)) ||
                    ("EXCLUDE_INCLUDE_SITES".equals(paramName)) ||
                    ("EXCLUDE_INCLUDE_USER_GROUPS".equals(paramName)) ||
                    ("EXCLUDE_INCLUDE_TECHNICIANS".equals(paramName)) ||
                    (ServiceDeskUtil.isMSPOrSCP() && "EXCLUDE_INCLUDE_ACCOUNTS".equals(paramName))
            ) {
                // A list row without a value is dropped from data without being copied to
                // otherData.
                if(data.getJSONObject(i).has("value")){
                	
                	if("EXCLUDE_INCLUDE_SITES".equals(paramName))
                	{
                		// The default site is sent with id -1; it is stored as a separate flag
                		JSONArray siteArray = new JSONArray(data.getJSONObject(i).getString("value"));
                		for(int j=0;j<siteArray.length();j++)
                		{
                			if(siteArray.getJSONObject(j).getLong("id")==-1)
                			{
                				is_default_site_added = "true";
                				siteArray.remove(j);
                			}
                		}
                		// The site list is written back as a string with the -1 entries left out
                		// before the row is copied.
                		data.getJSONObject(i).put("value", siteArray.toString());
                	}             		
                	otherData.put(data.get(i));                	                	
                }
                
                // Removing the row shifts later rows down one place, so i is decremented to read
                // the next row at the same index; none of the checks below match a list parameter,
                // so they do nothing for this row.
                data.remove(i--);
            }else if(("IS_DEFAULT_SITE_ADDED").equals(paramName)){
                // This index stays valid because any removal after it happens at a higher
                // position.
                is_default_site_index = i;
            }

            // Values above the cap are lowered rather than rejected: a CHAT_WAIT_TIME of "450" is
            // stored as "300", and an AUTOCLOSE_IDLE_CHATS_TIME of "8" as "5". A value that does
            // not parse as a long gives error 4001.
            if ("CHAT_WAIT_TIME".equals(paramName) || "AUTOCLOSE_IDLE_CHATS_TIME".equals(paramName)) {
                if (data.getJSONObject(i).has("value")) {
                    try {
                        long paramValue = Long.parseLong(data.getJSONObject(i).getString("value"));
                        long maxAllowed = "CHAT_WAIT_TIME".equals(paramName) ? 300 : 5;
                        if(paramValue > maxAllowed) {
                            data.getJSONObject(i).put("value",String.valueOf(maxAllowed));
                        }
                    } catch(Exception e) {
                        throw new SDPAPIException(4001,paramName);
                    }
                }
            }

            // Each of these flags must be exactly the string "true" or "false"; any other value,
            // such as "TRUE" or "1", gives error 4001.
            List<String> paramList = Arrays.asList("IS_CHAT_ENABLED", "IS_REQUESTER_CHAT_ENABLED", "AUTO_TECH_ASSIGN", "ALLOW_NEW_REQ_CHAT", "ALLOW_CLOSED_REQ_CHAT",
                    "ALLOW_CHAT_DURING_OP_HOURS", "IS_TECH_CHAT_ENABLED", "IS_EXT_CHAT_ENABLED", "IS_DEFAULT_SITE_ADDED", "AUTO_REQUEST_CREATION",
                    "MANDATE_SUPPORT_GROUP", "IS_COLLABORATORS_CHAT_ENABLED", "AUTOCLOSE_IDLE_CHATS", "AUTOCLOSE_IDLE_CHATS","MISSED_CHAT_REQUEST");

            if (paramList.contains(paramName)) {
                String value = data.getJSONObject(i).getString("value");
                if (!("true".equals(value) || "false".equals(value))) {
                    throw new SDPAPIException(4001, paramName);
                }
            }

            // Messages longer than 1000 characters are rejected, not trimmed.
            if ("WELCOME_CHAT_MESSAGE".equals(paramName) || "MISSED_CHAT_MESSAGE".equals(paramName) || "TRANSFER_CHAT_MESSAGE".equals(paramName)) {
                String value = data.getJSONObject(i).getString("value");
                if(value.length() > 1000){
                    throw new SDPAPIException(4001, paramName);
                }
            }

            // On MSP or SCP setups the criterion is also sent with the list settings while it
            // stays in data for the parent save; only INCLUDE or EXCLUDE is accepted.
            if ("CHAT_INC_EXC_CRIT".equals(paramName)) {
                String value = data.getJSONObject(i).getString("value");
                if(ServiceDeskUtil.isMSPOrSCP()){
                    otherData.put(data.get(i));
                }
                if (!(("EXCLUDE".equals(value)) || ("INCLUDE".equals(value)))) {
                    throw new SDPAPIException(4001, paramName);
                }
            }
        }

        // The stored default-site flag is taken from the site list rather than from the value sent
        // for it.
        if (is_default_site_index != -1) {
            data.getJSONObject(is_default_site_index).put("value",is_default_site_added);
        }
         
        // All validation above finishes before this call, so a rejected value leaves every setting
        // unsaved, and the list settings are saved only after the parent save returns without
        // error.
        super.saveSettings(inputData, er);

        // Failures in the list save or the audit are printed and passed on to the caller.
        try {
            if (otherData.length() > 0) {
                // The list settings are saved under the id of the current user.
                ChatUtil.getInstance().addChatSettings(otherData, ServiceDeskUtil.getInstance().getUserId());
            }

            JSONObject userAuditObj = new JSONObject();
            userAuditObj.put("module", "chat_settings");
            userAuditObj.put("action", "update");
            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObj, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
        // The parent fills er with the stored setting rows; data keeps this first result even if
        // the rows are read again below.
        super.getSettings(inputData, er);
        JSONObject data[] = (JSONObject[])er.getData();
        JSONObject settings_data[] = null;
        try {
        	
        	JSONObject retiredDataArray[] = null;
            // A "Retired" helpdesk skips the list lookups and instead gets defaults for missing
            // parameters in the else branch.
            String portalStatus = MDHSettings.getInstance().getHelpdeskStatus();
            if (!"Retired".equals(portalStatus)) {
                // When fewer rows are stored than ChatUtil's total count, the missing ones are
                // added, the response is emptied and the parent reads the rows again, so
                // returnDatas holds the completed set.
                if((data.length < ChatUtil.getInstance().getChatSettingTotalCount())) {
                    ChatUtil.getInstance().addChatSettingsMissingFields(data);
                    er.setData(new JSONObject[0]);
                    super.getSettings(inputData, er);
                }

                JSONObject returnDatas[] = (JSONObject[])er.getData();
                int len = returnDatas.length;
                // The stored default-site flag is passed on to getChatSettingsSites when the site
                // list is built.
                String is_default_site_added = "false";
                for (int i = 0; i < len; i++) {
                    if ("IS_DEFAULT_SITE_ADDED".equals(returnDatas[i].getString("parameter"))) {
                        is_default_site_added = returnDatas[i].getString("value");
                        break;
                    }
                }

                JSONArray groups = ChatUtil.getInstance().getChatSettingsGroups();
                JSONArray userGroups = ChatUtil.getInstance().getChatSettingsUserGroups();
                JSONArray techs = ChatUtil.getInstance().getChatSettingsTechs();
                JSONArray sites = ChatUtil.getInstance().getChatSettingsSites(is_default_site_added);

                // Counts the non-empty lists, each of which adds one row to the result; with
                // groups and sites set and the others empty, the count is 2.
                int missedSettingCount = 0;
                if (groups.length() > 0) {
                    missedSettingCount++;
                }
                if (userGroups.length() > 0) {
                    missedSettingCount++;
                }
                if (techs.length() > 0) {
                    missedSettingCount++;
                }
                if (sites.length() > 0) {
                    missedSettingCount++;
                }

                JSONArray accounts = null;
                // Accounts are only looked up on MSP or SCP setups, and a null result is treated
                // like an empty list.
                if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                    accounts = ChatUtil.getInstance().getChatSettingsAccounts();
                    if (accounts != null && accounts.length() > 0) {
                        missedSettingCount++;
                    }
                }

                // The array is sized from ChatUtil's total count, plus one slot for each non-empty
                // list, plus one more.
                settings_data = new JSONObject[ChatUtil.getInstance().getChatSettingTotalCount() + missedSettingCount + 1];
                for (int i = (len - 1); i > -1; i--) {
                    settings_data[i] = returnDatas[i];
                }
                // Stored rows keep their places at the front; the non-empty lists follow in the
                // order groups, sites, user groups, technicians and accounts, and the external
                // chat snippet and the EMBED_ZIA_ENABLED flag come last.
                if (groups.length() > 0) {
                    settings_data[len] = new JSONObject();
                    settings_data[len++].put("parameter", "EXCLUDE_INCLUDE_GROUPS").put("value", groups);
                }
                if (sites.length() > 0) {
                    settings_data[len] = new JSONObject();
                    settings_data[len++].put("parameter", "EXCLUDE_INCLUDE_SITES").put("value", sites);
                }
                if (userGroups.length() > 0) {
                    settings_data[len] = new JSONObject();
                    settings_data[len++].put("parameter", "EXCLUDE_INCLUDE_USER_GROUPS").put("value", userGroups);
                }
                if (techs.length() > 0) {
                    settings_data[len] = new JSONObject();
                    settings_data[len++].put("parameter", "EXCLUDE_INCLUDE_TECHNICIANS").put("value", techs);
                }
                if (ServiceDeskUtil.getInstance().isMSPOrSCP() && accounts != null && accounts.length() > 0) {
                    settings_data[len] = new JSONObject();
                    settings_data[len++].put("parameter", "EXCLUDE_INCLUDE_ACCOUNTS").put("value", accounts);
                }

                settings_data[len] = new JSONObject();
                settings_data[len++].put("parameter", "EXTERNAL_CHAT").put("value", ChatUtil.getInstance().getExternalChatSnippet());


                settings_data[len] = new JSONObject();
                settings_data[len++].put("parameter", "EMBED_ZIA_ENABLED").put("value", ZiaBotUtil.isEmbedZiaAllowed());



                er.setData(settings_data);
            }else{
            	
            	// In the retired branch no rows are read again, so data and retiredDataArray hold
            	// the same stored rows.
            	settings_data = new JSONObject[ChatUtil.getInstance().getChatSettingTotalCount() + 1];
            	retiredDataArray = (JSONObject[])er.getData();
                int len = retiredDataArray.length;
                for (int i = (len - 1); i > -1; i--) {
                    settings_data[i] = retiredDataArray[i];
                }
                

            	// count starts at the index of the last copied row and is raised before each
            	// default is placed; with three stored rows, the first default goes to index 3.
            	int count = data.length -1;
            	ArrayList settings = new ArrayList();
            	for(int i =0;i<len;i++) {
            		// Only the names of parameters already stored are collected, and each block
            		// below adds a default row for a parameter that is not among them.
            		settings.add(data[i].getString("parameter"));
            	}
            	
            	// Defaults are "false" for most flags, with "true" for ALLOW_NEW_REQ_CHAT,
            	// "EXCLUDE" for CHAT_INC_EXC_CRIT and "1" for AUTOCLOSE_IDLE_CHATS_TIME.
            	if(!settings.contains("IS_REQUESTER_CHAT_ENABLED")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "IS_REQUESTER_CHAT_ENABLED");
            		temp.put("value", "false");
            		temp.put("description","Whether requester chat is enabled or not");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("AUTO_REQUEST_CREATION")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "AUTO_REQUEST_CREATION");
            		temp.put("value", "false");
            		temp.put("description","Allowed auto request creation or not");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("AUTO_TECH_ASSIGN")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "AUTO_TECH_ASSIGN");
            		temp.put("value", "false");
            		temp.put("description","Allowed auto tech assign or not");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("ALLOW_NEW_REQ_CHAT")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "ALLOW_NEW_REQ_CHAT");
            		temp.put("value", "true");
            		temp.put("description","Whether new request chat is enabled or not");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("ALLOW_CLOSED_REQ_CHAT")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "ALLOW_CLOSED_REQ_CHAT");
            		temp.put("value", "false");
            		temp.put("description","Whether closed request chat is enabled or not");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("ALLOW_CHAT_DURING_OP_HOURS")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "ALLOW_CHAT_DURING_OP_HOURS");
            		temp.put("value", "false");
            		temp.put("description","To enable or disable the new chat request after schedule hours");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("MANDATE_SUPPORT_GROUP")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "MANDATE_SUPPORT_GROUP");
            		temp.put("value", "false");
            		temp.put("description","Mandate support group while intiating a new chat");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("IS_TECH_CHAT_ENABLED")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "IS_TECH_CHAT_ENABLED");
            		temp.put("value", "false");
            		temp.put("description","Whether technician chat is enabled or not");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("IS_COLLABORATORS_CHAT_ENABLED")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "IS_COLLABORATORS_CHAT_ENABLED");
            		temp.put("value", "false");
            		temp.put("description","Whether collaborators chat is enabled or not");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("CHAT_INC_EXC_CRIT")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "CHAT_INC_EXC_CRIT");
            		temp.put("value", "EXCLUDE");
            		temp.put("description","Whether to include or exclude chat");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("IS_EXT_CHAT_ENABLED")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "IS_EXT_CHAT_ENABLED");
            		temp.put("value", "false");
            		temp.put("description","Whether to load SDP chat as an external widget or not");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("IS_DEFAULT_SITE_ADDED")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "IS_DEFAULT_SITE_ADDED");
            		temp.put("value", "false");
            		temp.put("description","Whether default site is selected or not");
            		count++;
            		settings_data[count] = temp;
            	}
            	
            	if(!settings.contains("MISSED_CHAT_NOTIFICATION")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "MISSED_CHAT_NOTIFICATION");
            		temp.put("value", "false");
            		temp.put("description","Whether missed chat notification has to be sent or not");
            		count++;
            		settings_data[count] = temp;
            	}

                // The external chat snippet row takes its value from ChatUtil and, unlike the
                // other defaults, has no description.
                if(!settings.contains("EXTERNAL_CHAT")) {

                    JSONObject temp = new JSONObject();
                    temp.put("parameter", "EXTERNAL_CHAT");
                    temp.put("value", ChatUtil.getInstance().getExternalChatSnippet());
                    count++;
                    settings_data[count] = temp;
                }

                if(!settings.contains("CLOSED_CHAT_NOTIFICATION")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "CLOSED_CHAT_NOTIFICATION");
            		temp.put("value", "false");
            		temp.put("description","Whether closed chat notification has to be sent or not");
            		count++;
            		settings_data[count] = temp;
            	}

                if(!settings.contains("AUTOCLOSE_IDLE_CHATS")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "AUTOCLOSE_IDLE_CHATS");
            		temp.put("value", "false");
            		temp.put("description","Whether to close the idle chats or not");
            		count++;
            		settings_data[count] = temp;
            	}

                if(!settings.contains("AUTOCLOSE_IDLE_CHATS_TIME")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "AUTOCLOSE_IDLE_CHATS_TIME");
            		temp.put("value", "1");
            		temp.put("description","Time After which idle chat should be closed");
            		count++;
            		settings_data[count] = temp;
            	}

                if(!settings.contains("MISSED_CHAT_REQUEST")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "MISSED_CHAT_REQUEST");
            		temp.put("value", "false");
            		temp.put("description","Whether to create a request for the missed chats.");
            		count++;
            		settings_data[count] = temp;
            	}

                if(!settings.contains("MISSED_CHAT_REQUEST_TEMPLATE")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "MISSED_CHAT_REQUEST_TEMPLATE");
            		// Both request template defaults are objects that name the incident type with
            		// an empty id.
            		JSONObject templateValue = new JSONObject();
                    templateValue.put("type","incident");
                    templateValue.put("id","");
            		temp.put("value", templateValue);
            		temp.put("description","The template to be used when creating requests for missed chats.");
            		count++;
            		settings_data[count] = temp;
            	}

                if(!settings.contains("CLOSED_CHAT_REQUEST_TEMPLATE")) {
            		
            		JSONObject temp = new JSONObject();
            		temp.put("parameter", "CLOSED_CHAT_REQUEST_TEMPLATE");
            		JSONObject templateValue = new JSONObject();
                    templateValue.put("type","incident");
                    templateValue.put("id","");
            		temp.put("value", templateValue);
            		temp.put("description","The template to be used when creating requests for closed chats.");
            		count++;
            		settings_data[count] = temp;
            	}
                
                er.setData(settings_data);
            }
        } catch (Exception e) {
            // Any failure while building the list is printed and not passed on, so er keeps
            // whatever data was last set, which may be the stored rows without the added ones.
            e.printStackTrace();
        }
    }
}
