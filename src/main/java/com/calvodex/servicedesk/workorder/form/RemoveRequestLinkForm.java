package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form for removing the links between a parent request and its linked requests: the
 * parent's id, the linked requests' ids, the remove button and the page it was asked from.
 */
public class RemoveRequestLinkForm extends ActionForm {
    private String parentId = null;
    private String[] childId = null;
    private String removeLink = null;
    private String actionFrom = null;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String[] getChildId() {
        return childId;
    }

    public void setChildId(String[] childId) {
        this.childId = childId;
    }

    public String getRemoveLink() {
        return removeLink;
    }

    public void setRemoveLink(String removeLink) {
        this.removeLink = removeLink;
    }

    public String getActionFrom() {
        return actionFrom;
    }

    public void setActionFrom(String actionFrom) {
        this.actionFrom = actionFrom;
    }
}
