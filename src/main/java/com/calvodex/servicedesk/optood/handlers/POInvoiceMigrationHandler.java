/*
 * Migrates purchase order invoices. getData fetches and transforms the invoice and remembers the
 * parent order's PURCHASEORDER_ID. getMetaDataJSON then builds the invoice URL from that id, so
 * getData must run before it.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class POInvoiceMigrationHandler extends DefaultEntityMigrationHandler{
    
    private static Logger logger = Logger.getLogger(POInvoiceMigrationHandler.class.getName());
    private Long poId;
    
    public POInvoiceMigrationHandler(){
        logger.log(Level.INFO, "POInvoiceMigrationHandler instantiated");
    }
        
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        logger.log(Level.INFO, "POInvoiceMigrationHandler getData() instantiated");

        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null,entityDetails.getApiFramework());
        poId =(Long) parentEntityDetails.getTransientValue("PURCHASEORDER_ID");
        return getTransformedEntityData(entityData);
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {  // to set url and meta in metadata
        JSONObject meta = new JSONObject();

        meta.put("entity", "po_invoice");

        // For example, poId 7 gives "purchase_orders/7/invoices"; before getData runs, poId is
        // null and the URL contains "null".
        meta.put("url", "purchase_orders" + "/" + poId + "/" + "invoices");
        // The identifier is the text between the first and last slash of url, so "invoices/15/"
        // gives 15; a non-numeric value throws NumberFormatException.
        meta.put("identifier", Long.parseLong(url.substring(url.indexOf("/") + 1, url.lastIndexOf("/"))));

        return meta;
    }
}
