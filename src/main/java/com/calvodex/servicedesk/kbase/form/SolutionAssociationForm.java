/*
 * Form bean describing a solution-to-request association. Each setter accepts a String or a Long
 * and ignores nulls, other types and blank strings. String values are parsed with new Long, which
 * throws NumberFormatException on non-numeric text. The getters for the associating user and the
 * time fill in defaults when these were never set. getAttributeGettersMap pairs each attribute key
 * with its getter's name.
 */
package com.calvodex.servicedesk.kbase.form;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.HashMap;
import java.util.Map;

public class SolutionAssociationForm extends SDPBaseForm {

    private Long mappingID = null;

    public void setMappingID(Object mappingID) {
        // "" and "0" leave the id null, and so does a Long of 0. The string is not trimmed, so "
        // 7" throws NumberFormatException.
        if (mappingID != null && mappingID instanceof String) {
            if (!"".equals(mappingID) && !"0".equals(mappingID)) {
                this.mappingID = new Long((String) mappingID);
            }
        } else if (mappingID != null && mappingID instanceof java.lang.Long) {
            if (!"0".equals(mappingID.toString())) {
                this.mappingID = (Long) mappingID;
            }
        }
    }

    public Long getMappingID() {
        return this.mappingID;
    }

    private Long requestID = null;

    public void setRequestID(Object requestID) {
        if (requestID != null && requestID instanceof String) {
            // The blank check trims the text but the parse does not, so " 12 " passes the check
            // and then throws NumberFormatException.
            if (!"".equals(((String) requestID).trim())) {
                this.requestID = new Long((String) requestID);
            }
        } else if (requestID != null && requestID instanceof java.lang.Long) {
            this.requestID = (Long) requestID;
        }
    }

    public Long getRequestID() {
        return this.requestID;
    }

    private Long solutionID = null;

    public void setSolutionID(Object solutionID) {
        if (solutionID != null && solutionID instanceof String) {
            if (!"".equals(((String) solutionID).trim())) {
                this.solutionID = new Long((String) solutionID);
            }
        } else if (solutionID != null && solutionID instanceof java.lang.Long) {
            this.solutionID = (Long) solutionID;
        }
    }

    public Long getSolutionID() {
        return this.solutionID;
    }

    private String comments = null;

    /**
     * Depends on the association type at the time of the call, so setAssociationType must run
     * first. A comment already stored stays even if the type changes later.
     */
    public void setComments(Object comments) {
        if (comments != null && comments instanceof String) {
            if (!"".equals(((String) comments).trim())) {
                // Comments are kept only for "tried" associations, capped at 2500 characters
                if(association_type.equals("tried")) {
                    this.comments = (String) comments;
                    // For example, a 3000-character comment keeps only its first 2500 characters.
                    if (this.comments.length() > 2500) {
                        this.comments = this.comments.substring(0, 2500);
                    }
                }
            }
        }
    }

    public String getComments() {
        return this.comments;
    }

    /**
     * Defaults to "tried", so comments are accepted unless a different type was set before them.
     */
    private String association_type = "tried";

    public void setAssociationType(Object association_type) {
        if (association_type != null && association_type instanceof String) {
            if (!"".equals(((String) association_type).trim())) {
                this.association_type = (String) association_type;
            }
        }
    }

    public String getAssociationType() {
        return this.association_type;
    }

    /**
     * " associated_by"
     */
    private Long associatedBy = null;

    public void setAssociatedBy(Object associatedBy) throws Exception {
        if (associatedBy != null && associatedBy instanceof String) {
            if (!"".equals(((String) associatedBy).trim())) {
                this.associatedBy = new Long((String) associatedBy);
            }
        } else if (associatedBy != null && associatedBy instanceof java.lang.Long) {
            this.associatedBy = (Long) associatedBy;
        }
    }

    /**
     * When unset, the current user id is looked up on each call and is not stored.
     */
    public Long getAssociatedBy() throws Exception {
        if (this.associatedBy != null) {
            return this.associatedBy;
        } else {
            return ServiceDeskUtil.getInstance().getUserId();
        }
    }

    private Long associatedTime = null;

    public void setAssociatedTime(Object associatedTime) throws Exception {
        if (associatedTime != null && associatedTime instanceof String) {
            if (!"".equals(((String) associatedTime).trim())) {
                this.associatedTime = new Long((String) associatedTime);
            }
        } else if (associatedTime != null && associatedTime instanceof java.lang.Long) {
            this.associatedTime = (Long) associatedTime;
        }
    }

    public Long getAssociatedTime() {
        if (this.associatedTime != null) {
            return this.associatedTime;
        } else {
            // When unset, the current time is read on each call, so two calls can return different
            // values.
            return System.currentTimeMillis();
        }
    }

    /**
     * Builds a new map on each call, keyed by attribute name, whose values are getter method names
     * of this class.
     */
    public Map getAttributeGettersMap() throws Exception {

        HashMap attributesMap = new HashMap();
        attributesMap.put("id", "getMappingID");
        attributesMap.put("solution", "getSolutionID");
        attributesMap.put("request", "getRequestID");
        attributesMap.put("comments", "getComments");
        attributesMap.put("association_type", "getAssociationType");
        attributesMap.put("associated_by", "getAssociatedBy");
        attributesMap.put("associated_time", "getAssociatedTime");
        return attributesMap;
    }
}
