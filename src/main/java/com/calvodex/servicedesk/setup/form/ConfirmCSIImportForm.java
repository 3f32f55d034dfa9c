package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form confirming a category/sub-category/item CSV import: the position of each one's
 * column in the file, as submitted ("-1" for a sub-category or item column not mapped).
 */
public class ConfirmCSIImportForm extends ActionForm {
    private String categoryName = null;
    private String subCategoryName = null;
    private String itemName = null;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getSubCategoryName() {
        return subCategoryName;
    }

    public void setSubCategoryName(String subCategoryName) {
        this.subCategoryName = subCategoryName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
