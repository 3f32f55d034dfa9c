package com.calvodex.sdpod.v3api.notification;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import org.json.JSONObject;

/**
 * The conversations of a v3 entity (a problem's _conversations): the list's input, read as the
 * requests' conversations read theirs (servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil).
 */
public class ConversationAPIUtil
{
	private static final ConversationAPIUtil INSTANCE = new ConversationAPIUtil();

	private ConversationAPIUtil()
	{
	}

	public static ConversationAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The call's input ({"list_info": {...}, "notes": …}) as the conversation list reads it:
	 * start_index, row_count, sort_order (true for ascending) and the include flags.
	 */
	public JSONObject getInputJSON(JSONObject input) throws Exception
	{
		SDPAPIForm form = new SDPAPIForm();
		form.setAPIInputData(input);
		return com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil.getInstance().getInputJSON(form);
	}
}
