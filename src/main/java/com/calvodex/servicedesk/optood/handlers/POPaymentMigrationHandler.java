/*
 * Migrates purchase order payments. getData fetches and transforms the payment and stores the
 * parent order's PURCHASEORDER_ID. getMetaDataJSON uses that id in the payments URL, so it depends
 * on getData running first.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class POPaymentMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(POPaymentMigrationHandler.class.getName());
    /**
     * Primitive, so the Long read in getData is unboxed and a missing PURCHASEORDER_ID throws
     * NullPointerException; the value is 0 until getData runs.
     */
    private long poId;

    public POPaymentMigrationHandler() {
        logger.log(Level.INFO, "POPaymentMigrationHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        logger.log(Level.INFO, "POPaymentMigrationHandler getData() instantiated");

        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
        poId = (Long) parentEntityDetails.getTransientValue("PURCHASEORDER_ID");
        return getTransformedEntityData(entityData);
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {  // to set url and meta in metadata

        JSONObject meta = new JSONObject();

        meta.put("entity", "po_payment");
        meta.put("url", "purchase_orders" + "/" + poId + "/" + "payments");
        // Follows the same slash rule as invoices, so "payments/9/" yields identifier 9.
        meta.put("identifier", Long.parseLong(url.substring(url.indexOf("/") + 1, url.lastIndexOf("/"))));

        return meta;
    }
}
