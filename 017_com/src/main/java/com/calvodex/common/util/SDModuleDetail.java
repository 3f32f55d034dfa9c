/*
 * Holds one module definition, copied out of an entity Row at construction, and exposes getters
 * for its names, category and supported features. Only the id can change afterwards, through
 * setId.
 */
package com.calvodex.common.util;

import com.adventnet.persistence.Row;

public class SDModuleDetail {

    private Long id;

    private String name;

    private String displaySingularName;

    private String displayPluralName;

    private String apiSingularName;

    private String apiPluralName;

    private Long categoryId;
    
    private boolean isTaskSupported;

    private boolean isCommentSupported;

    private boolean isAttachmentSupported;

    private boolean canBeReferred;

    /**
     * The default assignments are all overwritten by the row reads below, so every field ends up
     * holding the row's value.
     */
    public SDModuleDetail(Row entityRow) {
        id = null;
        name = null;
        displaySingularName = null;
        displayPluralName = null;
        apiSingularName = null;
        apiPluralName = null;
        categoryId = null;
        isTaskSupported = false;
        isCommentSupported = false;
        isAttachmentSupported = false;
        canBeReferred = false;

        this.id = (Long) entityRow.get("ENTITY_ID");
        this.name = (String) entityRow.get("API_NAME");
        this.displaySingularName = (String) entityRow.get("DISPLAY_NAME");
        this.displayPluralName = (String) entityRow.get("DISPLAY_PLURAL_NAME");
        // name and apiSingularName both read API_NAME, so getName and getApiSingularName return
        // the same string.
        this.apiSingularName = (String) entityRow.get("API_NAME");
        this.apiPluralName = (String) entityRow.get("API_PLURAL_NAME");
        this.categoryId = (Long) entityRow.get("CATEGORY_ID");
        // These four values are unboxed into primitives, so a null in any of those columns throws
        // NullPointerException and construction fails. A value of another type throws
        // ClassCastException.
        this.isTaskSupported = (Boolean) entityRow.get("IS_TASK_SUPPORTED");
        this.isCommentSupported = (Boolean) entityRow.get("IS_COMMENT_SUPPORTED");
        this.isAttachmentSupported = (Boolean) entityRow.get("IS_ATTACHMENT_SUPPORTED");
        this.canBeReferred = (Boolean) entityRow.get("CAN_BE_REFERRED");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplaySingularName() {
        return displaySingularName;
    }

    public String getDisplayPluralName() {
        return displayPluralName;
    }

    public String getName() {
        return name;
    }

    public String getApiSingularName() {
        return apiSingularName;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getApiPluralName() {
        return apiPluralName;
    }

    public boolean isTaskSupported() {
        return isTaskSupported;
    }

    public boolean isCommentSupported() {
        return isCommentSupported;
    }

    public boolean isAttachmentSupported() {
        return isAttachmentSupported;
    }

    public boolean canBeReferred() {
        return canBeReferred;
    }

}
