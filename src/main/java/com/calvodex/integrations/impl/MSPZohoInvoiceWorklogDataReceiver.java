/*
 * Extends the Zoho Invoice work log receiver to record each invoice export in the
 * IntegrationsInvoiceMapping table. After the parent's send, it reads the invoice id and number
 * from the response JSON. Without a "mappingid" module param it inserts a new row holding the
 * account, the sync period and the status. With a "mappingid" it updates that existing row.
 * Failures are recorded the same way and then rethrown.
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPZohoInvoiceWorklogDataReceiver extends ZohoInvoiceWorkLogDataReceiver {

    private static Logger logger = Logger.getLogger(MSPZohoInvoiceWorklogDataReceiver.class.getName());
    private IntegrationContext context = null;
    private String responseData = null;

    public MSPZohoInvoiceWorklogDataReceiver(IntegrationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public void initialize(String operation) throws Exception {
        super.initialize(operation);

    }

    @Override
    public Record send() throws Exception {

        Record returnRec = null;
        // These values are read before the try, so the failure path can record them. A missing or
        // non-numeric AccountId throws here, before anything is recorded.
        Object mappingid = context.getModule().getParams().get("mappingid");
        String prodName = context.getProductName();
        Long accId = new Long(getFieldMap().get("AccountId").toString());
        Long startTime = context.getModule().getLastSyncTime();
        // The period runs from the module's last sync time to the start of this sync.
        Long endTime = context.getModule().getSyncStartTime();
        try {
            returnRec = super.send();
            responseData = getResponseData();

            // The response must look like {"invoice":{"invoice_id":..., "invoice_number":...}}. A
            // missing key throws inside the try, so the export is recorded as a failure even after
            // super.send returned.
            JSONObject resObject = new JSONObject(responseData);
            JSONObject invObject = resObject.getJSONObject("invoice");
            String invoiceID = invObject.get("invoice_id").toString();
            String invoiceName = invObject.get("invoice_number").toString();
            if (mappingid == null) {
                setInvoiceDetailsinDB(prodName, accId, invoiceID, invoiceName, startTime, endTime, System.currentTimeMillis(), "Success");

            } else {

                updateStatus(mappingid, invoiceID, invoiceName, true);
            }
            return returnRec;


        } catch (Exception e) {
            e.printStackTrace();
            if (mappingid == null) {
                // The failure row has null invoice fields, and the exception message is kept in
                // the status, cut to 500 characters.
                setInvoiceDetailsinDB(prodName, accId, null, null, startTime, endTime, System.currentTimeMillis(), "Failure : " + e.getMessage());

            } else {

                updateStatus(mappingid, null, null, false);
            }
            throw e;
        }


    }

    /**
     * Sets the status and the current sync time on the row with this mapping id. The invoice id
     * and name are written only when non-null, so a failure keeps any values stored earlier.
     */
    private void updateStatus(Object mappingid, String invoiceid, String invoicename, boolean success) throws RemoteException, DataAccessException, Exception {
        String status = success ? "Success" : "Failure";
        logger.log(Level.INFO,"Updating invoice export info {0}", new String[]{status});
        UpdateQueryImpl uql = new UpdateQueryImpl("IntegrationsInvoiceMapping");
        Criteria cri = new Criteria(Column.getColumn("IntegrationsInvoiceMapping", "MAPPINGID"), Long.valueOf(mappingid.toString()), QueryConstants.EQUAL);
        uql.setCriteria(cri);
        uql.setUpdateColumn("SYNCSTATUS", status);
        uql.setUpdateColumn("SYNCTIME", System.currentTimeMillis());
        if (invoiceid != null) {
            uql.setUpdateColumn("INVOICEID", invoiceid);
        }
        if (invoicename != null) {
            uql.setUpdateColumn("INVOICENAME", invoicename);
        }
        ResourcesUtil.getInstance().update(uql);
    }

    private static void setInvoiceDetailsinDB(String prodName, Long accId, String invoiceID, String invoiceName, Long startTime, Long endTime, Long syncTime, String statusString) throws Exception {

        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        Row r = new Row("IntegrationsInvoiceMapping");
        r.set("PRODUCTNAME", prodName);
        r.set("ACCOUNTID", accId);
        r.set("INVOICEID", invoiceID);
        r.set("INVOICENAME", invoiceName);
        r.set("SYNCPERIODSTARTTIME", startTime);
        r.set("SYNCPERIODENDTIME", endTime);
        r.set("SYNCTIME", syncTime);
        // The status is cut to at most 500 characters. For example, a 620-character failure
        // message keeps its first 500.
        r.set("SYNCSTATUS", statusString.substring(0, Math.min(statusString.length(), 500)));
        dObj.addRow(r);
        ResourcesUtil.getInstance().add(dObj);
    }
}
