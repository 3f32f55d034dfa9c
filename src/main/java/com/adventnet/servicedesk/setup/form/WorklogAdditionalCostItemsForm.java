/*
 * Struts form bean holding a cost item's id, name, cost and a flag that disables its quantity
 * field. Setters take raw Objects and ignore empty input, keeping the previous value, while
 * toString gives a line-per-field dump for logging.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class WorklogAdditionalCostItemsForm extends ActionForm {

    private String itemName = null;

    public void setItemName(Object itemName) {
        if (itemName != null && itemName instanceof String && !"".equals(itemName)) {
            this.itemName = (String) itemName;
        }
    }

    public String getItemName() {
        return this.itemName;
    }

    private Double itemCost = 0.0D;

    /**
     * Empty and "0" leave the cost unchanged, but "0.0" parses to zero; e.g. a cost of 5.0
     * followed by "0" stays 5.0, while "0.0" sets 0.0.
     */
    public void setItemCost(Object itemCost) {
        if (itemCost != null && itemCost instanceof String && !"".equals(itemCost) && !"0".equals(itemCost)) {
            this.itemCost = new Double((String) itemCost);
        } else if (itemCost != null && itemCost instanceof Double && !"0".equals(itemCost.toString())) {
            this.itemCost = (Double) itemCost;
        }
    }

    /**
     * Unboxing never meets null, because the field starts at 0.0 and no setter assigns null.
     */
    public double getItemCost() {
        return itemCost;
    }
    
    private Long itemId = null;

    public void setItemId(Object itemId) {
        if (itemId != null && itemId instanceof String && !"".equals(itemId) && !"0".equals(itemId)) {
            this.itemId = new Long((String) itemId);
        } else if (itemId != null && itemId instanceof Long && !"0".equals(itemId.toString())) {
            this.itemId = (Long) itemId;
        }
    }

    public Long getItemId() {
        return itemId;
    }

    private Boolean disableQuantityField = false;

    /**
     * Any non-null value whose text is not "false", ignoring case, turns the flag on.
     */
    public void setDisableQuantityField(Object disableQuantityField) {
        if (disableQuantityField != null && !"false".equalsIgnoreCase(disableQuantityField.toString())) {
            this.disableQuantityField = true;
        } else {
            this.disableQuantityField = false;
        }
    }

    public Boolean getDisableQuantityField() {
        return disableQuantityField;
    }

    /**
     * itemId is left out while null; the other fields are always printed.
     */
    public String toString() {
        StringBuffer str = new StringBuffer();
        try {

            if(this.getItemId()!=null) {
                str.append("itemId : " + this.getItemId() + "\n");
            }
            str.append("itemName : " + this.getItemName() + "\n");
            str.append("itemCost : " + this.getItemCost() + "\n");
            str.append("disableQuantityField : " + this.getDisableQuantityField() + "\n");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str.toString();
    }
}
