package com.calvodex.servicedesk.framework.form;

import java.util.ArrayList;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

/**
 * Base form for the framework. It holds status messages, module identifiers, the context path and
 * attachment data. Setters given null, empty or wrongly typed values keep the previous value.
 */
public class SDPBaseForm extends ActionForm {

	// Code to handle status message in the frame work
	private ArrayList statusMSG_List = null;

	/**
	 * Replaces any earlier messages with a new list holding only this form, even when it is null.
	 */
	public void setStatusMSG(StatusMessageForm statusForm) throws Exception {
		statusMSG_List = new ArrayList();
		statusMSG_List.add(statusForm);
	}

	/**
	 * Null forms are skipped. The list is created on first use, so getStatusMSG stays null until
	 * something is added.
	 */
	public void appendStatusMSG(StatusMessageForm statusForm) throws Exception {
		if (statusForm != null) {
			if (statusMSG_List == null) {
				statusMSG_List = new ArrayList();
			}
			statusMSG_List.add(statusForm);
		}
	}

	public ArrayList getStatusMSG() throws Exception {
		return statusMSG_List;
	}
	// End of status message code

	// Code for setting the module identifier
	private String mod_ind = "";

	/**
	 * Only a non-empty String replaces the value, which starts as "".
	 */
	public void setMOD_IND(Object mod_ind) throws Exception {
		if (mod_ind != null && mod_ind instanceof String
				&& !"".equals(mod_ind)) {
			this.mod_ind = mod_ind.toString();
		}
	}

	public String getMOD_IND() throws Exception {
		return mod_ind;
	}

	// End of MOD_INDcode

	// Code for setting the sub module identifier
	private String submodule = "";

	public void setSubModule(Object submodule) throws Exception {
		if (submodule != null && submodule instanceof String
				&& !"".equals(submodule)) {
			this.submodule = submodule.toString();
		}
	}

	public String getSubModule() throws Exception {
		return submodule;
	}

	// End of SubModule code

	// Code to handle the inline images
	private String[] inlineImages = null;

	public void setInlineImages(Object[] inlineImages) throws Exception {
		if (inlineImages != null) {
			// The cast throws ClassCastException unless the array's runtime type is String[]. A
			// null argument leaves the earlier value.
			this.inlineImages = (String[]) (String[]) inlineImages;
		}
	}

	public String[] getInlineImages() throws Exception {
		return inlineImages;
	}

	// End of inline Image code

	// Code to get the context real path
	private String realPath = "";

	public void setRealPath(Object realPath) throws Exception {
		if (realPath != null && realPath instanceof String
				&& !"".equals(realPath)) {
			this.realPath = realPath.toString();
		}
	}

	public String getRealPath() throws Exception {
		return realPath;
	}

	// End of real path code

	// Code for to allowed to add attachment
	public Boolean isAllowedToAddAttachment() throws Exception {
		return true;
	}
	// End of code for to allowed to add attachment

	// Code for to allowed to delete attachment
	public Boolean isAllowedToDeleteAttachment() throws Exception {
		return true;
	}
	// End of code for to allowed to delete attachment

	// Code to get the attachment size
	private String[] attachmentsSizes = null;

	/**
	 * Accepts a String[] as is, or wraps a single String in a one-element array. Null, other types
	 * and an empty String are ignored.
	 */
	public void setAttachmentsSizes(Object attachmentsSizes) {
		if (attachmentsSizes != null && attachmentsSizes instanceof String[]
				&& !"".equals(attachmentsSizes)) {
			this.attachmentsSizes = (String[]) (String[]) attachmentsSizes;
		}
		if (attachmentsSizes != null && attachmentsSizes instanceof String
				&& !"".equals(attachmentsSizes)) {
			this.attachmentsSizes = new String[1];
			this.attachmentsSizes[0] = (String) attachmentsSizes;
		}
	}

	public String[] getAttachmentsSizes() {
		return attachmentsSizes;
	}
	// End of attachment size code

	// Code to handle the attachment name
	private String[] attachmentsNames = null;

	/**
	 * Same rules as setAttachmentsSizes: a String[] is kept, a single String becomes a one-element
	 * array, anything else is ignored.
	 */
	public void setAttachmentsNames(Object attachmentsNames) {
		if (attachmentsNames != null && attachmentsNames instanceof String[]
				&& !"".equals(attachmentsNames)) {
			this.attachmentsNames = (String[]) (String[]) attachmentsNames;
		}
		if (attachmentsNames != null && attachmentsNames instanceof String
				&& !"".equals(attachmentsNames)) {
			this.attachmentsNames = new String[1];
			this.attachmentsNames[0] = (String) attachmentsNames;
		}
	}

	public String[] getAttachmentsNames() {
		return attachmentsNames;
	}

	// End of attachment name code

	// Code to handle the attachment description
	private String[] attachmentsDescription = null;

	/**
	 * Same rules as setAttachmentsSizes: a String[] is kept, a single String becomes a one-element
	 * array, anything else is ignored.
	 */
	public void setAttachmentsDescription(Object attachmentsDescription) {
		if (attachmentsDescription != null
				&& attachmentsDescription instanceof String[]
				&& !"".equals(attachmentsDescription)) {
			this.attachmentsDescription = (String[]) (String[]) attachmentsDescription;
		}
		if (attachmentsDescription != null
				&& attachmentsDescription instanceof String
				&& !"".equals(attachmentsDescription)) {
			this.attachmentsDescription = new String[1];
			this.attachmentsDescription[0] = (String) attachmentsDescription;
		}
	}

	public String[] getAttachmentsDescription() {
		return attachmentsDescription;
	}

	// End of attachment description code
	public JSONObject getFormAsJson() throws Exception{
		// Returns an empty object here.
		return new JSONObject();
	}
	
	private String module;
	/**
	 * Stored as given, without the null and empty checks the other setters apply.
	 */
	public void setApiModule(String module) {
		this.module = module;
	}
	
	public String getApiModule() {
		return module;
	}
}
