/*
 * Syncs an item from an integrated product into a work log type, then records the item's unit
 * price, and for Xero its item code, in properties files. The constructor loads these files from
 * <pluginDir>/<product>/<module>/conf. setRecord takes the item id, setFields takes the name,
 * description, price and code, and send adds or updates the work log type. The work log type is
 * matched by name, or for Xero first by item id through a mapping file. initialize does nothing,
 * so field values persist from one record to the next unless a later record overwrites them.
 */
package com.calvodex.integrations.impl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.Record;
import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

public class MSPWorkLogTypeDataReceiver implements DataReceiver {

    private static final String WORKLOGTYPE = "worklogType";
    private static Logger logger = Logger.getLogger(MSPWorkLogTypeDataReceiver.class.getName());

    /**
     * These fields are not reset between records. A record that omits a field reuses the previous
     * record's value.
     */
    private String itemId, name, description, unitPrice, itemCode;
    private Properties unitPriceMapping;
    private String unitPriceFilePath;
    private Properties xeroMspMapping;
    private Properties itemCodeMapping;
    private String itemCodeFilePath;

    private boolean isXero = false;

    public MSPWorkLogTypeDataReceiver(IntegrationContext context) throws FileNotFoundException, IOException {
        loadUnitPriceMapping(context);
        // The item-code and Xero-to-MSP mappings load only for Xero. The other products use just
        // the unit price file.
        isXero = context.getIntegratedProductName().equals("Xero");
        if (isXero) {
            loadItemCodeMapping(context);
            xeroMspMapping(context);
        }

    }

    private void loadUnitPriceMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        unitPriceMapping = new Properties();
        // A missing file leaves the mapping empty. mapUnitPrice later creates the file at this
        // same path.
        unitPriceFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getIntegratedProductName() + File.separator + context.getModuleName() + File.separator + "conf" + File.separator + "ItemUnitPrice.properties";
        File file = new File(unitPriceFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                unitPriceMapping.load(in);
            }
        }
    }

    private void loadItemCodeMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        itemCodeMapping = new Properties();
        itemCodeFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getIntegratedProductName() + File.separator + context.getModuleName() + File.separator + "conf" + File.separator + "ItemCode.properties";
        File file = new File(itemCodeFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                itemCodeMapping.load(in);
            }
        }
    }

    /**
     * Loads the item id to work log type id map used by send for Xero. This class only reads this
     * file and never writes it.
     */
    private void xeroMspMapping(IntegrationContext context) throws FileNotFoundException, IOException {

        xeroMspMapping = new Properties();
        String xeroMspFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getIntegratedProductName() + File.separator + context.getModuleName() + File.separator + "conf" + File.separator + "uniquemapping_Xero_MSP.properties";
        File file = new File(xeroMspFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                xeroMspMapping.load(in);
            }
        }

    }

    @Override
    public void initialize(String operation) throws Exception {
    }

    @Override
    public void setFields(String fieldName, String fieldvalue) throws Exception {
        // Field names not listed here are ignored. A null field name makes the String switch throw
        // NullPointerException.
        switch (fieldName) {
            case "NAME":
                this.name = fieldvalue;
                break;
            case "DESCRIPTION":
                this.description = fieldvalue;
                break;
            case "UnitPrice":
                this.unitPrice = fieldvalue;
                break;
            case "ItemCode":
                this.itemCode = fieldvalue;
                break;
        }
    }

    @Override
    public void setRecord(Record record) throws Exception {
        // "Id" is preferred, with "ItemID" used when "Id" is absent. This id keys both properties
        // files.
        itemId = record.getValue("Id") == null ? record.getValue("ItemID") : record.getValue("Id");
    }

    @Override
    public Record send() throws Exception {
        Record record = null;
        // An item code, when present, replaces the name. It then serves as both the lookup key and
        // the saved work log type name.
        name = itemCode == null ? name : itemCode;
        Object worklogid = WorkLogUtil.getInstance().getAllWorkLogTypesRevMap().get(name);
        // For Xero, the item id mapping overrides the name lookup above. The name lookup is used
        // again only when the item id has no mapping.
        if (isXero) {
            worklogid = xeroMspMapping.get(itemId);
            if (worklogid == null) {
                worklogid = WorkLogUtil.getInstance().getAllWorkLogTypesRevMap().get(name);
            }
        }
        // With no matching id a new work log type is added; otherwise the matched one is updated.
        if (worklogid == null) {
            record = addWorkLogType();
        } else {
            record = updateWorkLogType(worklogid.toString());
        }
        // Runs after add or update, so the price and code files are written only when the admin
        // call succeeded.
        postOperation(itemId, unitPrice, itemCode);
        return record;
    }

    private Record updateWorkLogType(String id) throws Exception {
        DataObject dObj = HdAdminUtil.getInstance().updateAdminConfiguration(WORKLOGTYPE, id, name, description, String.valueOf(Boolean.FALSE));
        return convertDOToRecord(dObj);
    }

    private Record addWorkLogType() throws Exception {
        DataObject dObj = HdAdminUtil.getInstance().addAdminConfiguration(WORKLOGTYPE, name, description);
        return convertDOToRecord(dObj);
    }

    private void postOperation(String id, String unitPrice, String itemCode) throws FileNotFoundException, IOException {
        mapUnitPrice(id, unitPrice);
        if (isXero) {
            mapItemCode(id, itemCode);
        }
    }

    private void mapUnitPrice(String id, String unitPrice) throws FileNotFoundException, IOException {
        // A null price is stored as an empty string. The whole properties file is rewritten on
        // each call.
        unitPriceMapping.put(id, unitPrice == null ? "" : unitPrice);
        try (FileOutputStream out = new FileOutputStream(new File(unitPriceFilePath))) {
            unitPriceMapping.store(out, "ItemId=Price");
        }
    }

    private void mapItemCode(String id, String code) throws FileNotFoundException, IOException {
        itemCodeMapping.put(id, code == null ? "" : code);
        try (FileOutputStream out = new FileOutputStream(new File(itemCodeFilePath))) {
            itemCodeMapping.store(out, "ItemId=ItemCode");
        }
    }

    /**
     * Reads positions 1 to 3 of the WorkLogTypeDefinition row as the id, name and description.
     */
    private Record convertDOToRecord(DataObject dObj) throws DataAccessException {
        Row row = dObj.getRow("WorkLogTypeDefinition");
        RecordImpl record = new RecordImpl();
        record.put("WORKLOGTYPEID", row.get(1).toString());
        record.put("NAME", (String) row.get(2));
        record.put("DESCRIPTION", (String) row.get(3));
        return record;
    }

}
