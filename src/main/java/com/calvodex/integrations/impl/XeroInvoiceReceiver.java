/*
 * Builds a Xero accounts-receivable invoice from work log details and records the outcome in the
 * IntegrationsInvoiceMapping table. The constructor first loads lookup tables from properties
 * files under the plugin directory. Reversed unique mappings turn MSP account ids into Xero
 * contact ids and work log type ids into item ids, and item ids then lead to item codes and unit
 * prices. getRequestBody turns the field map into JSON through getJSONRequestBody, getContactRef
 * and getLineItems. sendRequest runs the parent request, reads the first returned invoice, and
 * either inserts a new mapping row or updates the row named by the mappingid parameter.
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
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.integrations.RestJsonReceiver;
import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XeroInvoiceReceiver extends RestJsonReceiver {

    /**
     * Both id mappings are built reversed from the uniquemapping files, so lookups go from the
     * MSP-side id to the Xero-side id; unitPriceMapping is keyed by item id and read as-is. A
     * missing file leaves the matching mapping empty, not null.
     */
    private Properties accountIdMapping, worklogTypeIdMapping, unitPriceMapping;
    private Properties itemCodeMapping;           //item id to item code
    private IntegrationContext context;
    /**
     * Null when the configuration lacks LineAmountTypes, in which case the invoice omits that key;
     * the value "Get from Xero" is replaced at load time by IntegrationUtil.getXeroSalesTax().
     */
    private String lineAmountTypes;
    private boolean fillUnitPrice;
    private static Logger logger = Logger.getLogger(XeroInvoiceReceiver.class.getName());

    /**
     * All mappings and settings are loaded here once and nothing else in this class reloads them,
     * so later edits to the properties files take effect only for a new receiver. Any read failure
     * aborts construction with an IOException.
     */
    public XeroInvoiceReceiver(IntegrationContext context) throws FileNotFoundException, IOException {
        super(context);
        this.context = context;
        generateAccountIdMapping();
        generateWorkLogTypeIdMapping();
        loadUnitPriceMapping(context);
        loadItemCodeMapping(context);
        loadConfigurations();
    }

    private void loadUnitPriceMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        unitPriceMapping = new Properties();
        // The path is <pluginDir>/<product>/WorkLogType/conf/ItemUnitPrice.properties. A missing
        // file leaves prices empty, and calculateUnitAmount then falls back to "0" for lines
        // without a TotalCharge.
        String unitPriceFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + "WorkLogType" + File.separator + "conf" + File.separator + "ItemUnitPrice.properties";
        File file = new File(unitPriceFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                unitPriceMapping.load(in);
            }
        }
    }

    private void loadItemCodeMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        itemCodeMapping = new Properties();
        // Item codes sit beside the unit prices in the WorkLogType conf directory. An item id with
        // no entry yields a null code, which org.json's put drops from the line item.
        String itemCodeFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + "WorkLogType" + File.separator + "conf" + File.separator + "ItemCode.properties";
        File file = new File(itemCodeFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                itemCodeMapping.load(in);
            }
        }
    }

    private void loadConfigurations() throws FileNotFoundException, IOException {
        // Unlike the mapping files, this one is located by module name, as
        // <pluginDir>/<product>/<module>/conf/<module>_configurations.properties.
        String fileName = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + context.getModuleName() + File.separator + "conf" + File.separator + context.getModuleName() + "_configurations.properties";
        File file = new File(fileName);
        Properties config = new Properties();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                config.load(in);
            }
        }

        logger.info("config " + config);

        // Boolean.parseBoolean gives false for a missing key or any text other than a
        // case-insensitive "true".
        fillUnitPrice = Boolean.parseBoolean(config.getProperty("fillUnitPrice"));
        lineAmountTypes = config.getProperty("LineAmountTypes");
        if ("Get from Xero".equals(lineAmountTypes)) {
            lineAmountTypes = IntegrationUtil.getXeroSalesTax();
        }
    }

    @Override
    public void initialize(String operation) throws Exception {
        super.initialize(operation);
        logger.log(Level.FINEST, "Initialize done");
    }

    @Override
    public String sendRequest() throws Exception {
        String prodName = context.getProductName();
        // AccountId from the field map must parse as a long. It is read before the try block, so a
        // bad value throws without any mapping row being written.
        Long accId = new Long(getFieldMap().get("AccountId").toString());

        // The sync window is captured before sending, so the stored row describes the period this
        // export covered: from the last sync to the start of this one.
        Long startTime = context.getModule().getLastSyncTime();
        Long endTime = context.getModule().getSyncStartTime();
        // A non-null mappingid means a row already exists for this export and is updated in place;
        // without it, a new row is inserted.
        Object mappingid = context.getModule().getParams().get("mappingid");
        try {
            String response = super.sendRequest();
            JSONObject resp = new JSONObject(response);
            // Only the first element of the Invoices array is read. An empty array or a missing
            // field throws JSONException, which the catch below records as a failure even though
            // the request itself was sent.
            JSONObject invoiceObj = resp.getJSONArray("Invoices").getJSONObject(0);
            String invoiceid = invoiceObj.get("InvoiceID").toString();
            String invoicename = invoiceObj.get("InvoiceNumber").toString();
            if (mappingid == null) {
                setInvoiceDetailsinDB(prodName, accId, invoiceid, invoicename, startTime, endTime, System.currentTimeMillis(), "Success");
            } else {
                updateStatus(mappingid, invoiceid, invoicename, true);
            }
            return response;
        } catch (Exception e) {
            // Any exception from the try block, including one raised while writing the success
            // row, is recorded here as a failure and then rethrown to the caller.
            e.printStackTrace();
            if (mappingid == null) {
                setInvoiceDetailsinDB(prodName, accId, null, null, startTime, endTime, System.currentTimeMillis(), "Failure : " + e.getMessage());
            } else {
                updateStatus(mappingid, null, null, false);
            }
            throw e;
        }
    }

    /**
     * Marks an existing mapping row as "Success" or "Failure" and stamps it with the current time.
     * mappingid must be something whose toString parses as a long, for example 42 or "42".
     */
    private void updateStatus(Object mappingid, String invoiceid, String invoicename, boolean success) throws RemoteException, DataAccessException, Exception {
        String status = (success) ? "Success" : "Failure";
        logger.log(Level.INFO, "Updating invoice export info {0}", new Object[]{status});
        UpdateQueryImpl uql = new UpdateQueryImpl("IntegrationsInvoiceMapping");
        // 0 is the equality comparator
        Criteria cri = new Criteria(Column.getColumn("IntegrationsInvoiceMapping", "MAPPINGID"), new Long(mappingid.toString()), QueryConstants.EQUAL);
        uql.setCriteria(cri);
        uql.setUpdateColumn("SYNCSTATUS", status);
        uql.setUpdateColumn("SYNCTIME",System.currentTimeMillis());
        // Invoice id and name are written only when present, so a failed attempt keeps whatever
        // values the row already held.
        if (invoiceid != null) {
            uql.setUpdateColumn("INVOICEID", invoiceid);
        }
        if (invoicename != null) {
            uql.setUpdateColumn("INVOICENAME", invoicename);
        }

        ResourcesUtil.getInstance().update(uql);
    }

    private void generateAccountIdMapping() throws FileNotFoundException, IOException {
        accountIdMapping = generateReverseMapping("Account");
    }

    private void generateWorkLogTypeIdMapping() throws FileNotFoundException, IOException {
        worklogTypeIdMapping = generateReverseMapping("WorkLogType");
    }

    /**
     * Loads uniquemapping_<product>_MSP.properties from the module's conf directory and returns it
     * inverted. For example, a line C1=42 becomes 42=C1, so a lookup by 42 returns C1. A missing
     * file yields an empty mapping.
     */
    private Properties generateReverseMapping(String module) throws FileNotFoundException, IOException {
        String filepath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + module + File.separator + "conf" + File.separator;
        File uniquemappingfile = new File(filepath + "uniquemapping_" + context.getProductName() + "_MSP.properties");
        Properties props = new Properties();
        if (uniquemappingfile.exists()) {
            try (FileInputStream in = new FileInputStream(uniquemappingfile)) {
                props.load(in);
            }
        }
        return getReverse(props);
    }

    /**
     * Produces {"Type":"ACCREC","Contact":{...},"LineAmountTypes":...,"LineItems":[...]}.
     * LineAmountTypes is left out when null or empty, and a failed contact or item lookup throws
     * before any JSON is returned.
     */
    protected String getJSONRequestBody() throws Exception {

        // invoice root object
        JSONObject invoice = new JSONObject();

        invoice.put("Type", "ACCREC");
        //create contactRef
        JSONObject contactRef = getContactRef();
        invoice.put("Contact", contactRef);

        if (lineAmountTypes != null && !lineAmountTypes.equals("")) {
            invoice.put("LineAmountTypes", lineAmountTypes);
        }
        //create lineItems element
        JSONArray lineItems = getLineItems();
        invoice.put("LineItems", lineItems);

        return invoice.toString();
    }

    private JSONObject getContactRef() throws Exception {
        JSONObject contactRef = new JSONObject();
        // getContactId throws when the account has no Xero contact, which stops the whole invoice.
        contactRef.put("ContactID", getContactId(getFieldMap().get("AccountId").toString()));
        logger.info("contactRef " + contactRef.toString());

        return contactRef;
    }

    private JSONArray getLineItems() throws Exception {

        // WorkLogDetails arrives as a JSON array in string form. Each element needs WorkLogTypeId,
        // WorkLogDescription and Quantity; TotalCharge is optional.
        String worklogdetails = (String) getFieldMap().get("WorkLogDetails");
        JSONArray workLogdetailsArray = new JSONArray(worklogdetails);
        JSONArray lineItems = new JSONArray();

        for (int i = 0; i < workLogdetailsArray.length(); i++) {
            JSONObject worklogDetail = workLogdetailsArray.getJSONObject(i);
            // The type id is first mapped to a Xero item id, which then keys both the item code
            // here and the unit price in calculateUnitAmount. An unmapped type aborts the loop
            // through getItemId's exception.
            String itemId = getItemId(worklogDetail.getString("WorkLogTypeId"));
            String itemCode = itemCodeMapping.getProperty(itemId);
            String description = worklogDetail.getString("WorkLogDescription");
            String quantity = worklogDetail.getString("Quantity");
            String totalCharge = worklogDetail.has("TotalCharge") ? worklogDetail.getString("TotalCharge") : null;

            String unitAmount = null;
            String lineAmount = null;
            unitAmount = calculateUnitAmount(itemId, totalCharge, quantity);

            JSONObject lineItem = createLineItem(itemCode, description, quantity, unitAmount, lineAmount);
            lineItems.put(lineItem);
        }
        logger.info("lineItems " + lineItems.toString());

        return lineItems;
    }

    private JSONObject createLineItem(String itemCode, String description, String quantity, String unitAmount, String lineAmount) throws JSONException {
        JSONObject lineItem = new JSONObject();
        // In org.json, putting a null value removes the key, so a missing item code leaves
        // ItemCode out of the line item.
        lineItem.put("ItemCode", itemCode);
        lineItem.put("Description", description);
        lineItem.put("Quantity", quantity);
        lineItem.put("UnitAmount", unitAmount);
        return lineItem;
    }

    @Override
    protected byte[] getRequestBody() throws Exception {
        String body = getJSONRequestBody();
        logger.info("RequestBody " + body);
        // Encodes the JSON as UTF-8 so that non-ASCII descriptions keep their characters in the
        // request bytes.
        return body.getBytes("UTF-8");
    }

    /**
     * Serialises a DOM document without the XML declaration and strips every CR and LF, so the
     * output is a single line; line breaks inside text content are removed too.
     */
    private String xmlToString(Document doc) throws TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));

        return writer.getBuffer().toString().replaceAll("\n|\r", "");
    }

    /**
     * Returns a fresh empty document from the default builder factory; getInvoiceElement adds its
     * root.
     */
    private final Document createBaseXML() throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();

        return doc;
    }

    /**
     * Appends Invoices as the document root with a single Invoice child and returns that child. A
     * document holds only one root element, so a second call on the same document makes
     * appendChild throw a DOMException.
     */
    private Element getInvoiceElement(Document doc) {
        Element invoices = doc.createElement("Invoices");
        doc.appendChild(invoices);
        // invoice tag
        Element invoice = doc.createElement("Invoice");
        invoices.appendChild(invoice);

        return invoice;
    }

    private Element createChildNode(Document doc, Element parent, String nodeName) {
        return createChildNode(doc, parent, nodeName, null);
    }

    /**
     * With null content the element is still appended, but empty, so a null item code or unit
     * amount still produces its tag.
     */
    private Element createChildNode(Document doc, Element parent, String nodeName, String content) {
        Element element = doc.createElement(nodeName);
        if (content != null) {
            element.setTextContent(content);
        }
        parent.appendChild(element);
        return element;
    }

    private void createContactRef(Document doc, Element parent) throws Exception {
        Element contact = createChildNode(doc, parent, "Contact");
        createChildNode(doc, contact, "ContactID", getContactId(getFieldMap().get("AccountId").toString()));
    }

    /**
     * Follows the same lookup and unit-amount rules as getLineItems, but writes LineItem elements
     * under a LineItems node of the given parent.
     */
    private void createLineItems(Document doc, Element parent) throws Exception {

        Element lineItems = createChildNode(doc, parent, "LineItems");

        String worklogdetails = (String) getFieldMap().get("WorkLogDetails");
        JSONArray workLogdetailsArray = new JSONArray(worklogdetails);

        for (int i = 0; i < workLogdetailsArray.length(); i++) {
            JSONObject worklogDetail = workLogdetailsArray.getJSONObject(i);
            String itemId = getItemId(worklogDetail.getString("WorkLogTypeId"));
            String itemCode = itemCodeMapping.getProperty(itemId);
            String description = worklogDetail.getString("WorkLogDescription");
            String quantity = worklogDetail.getString("Quantity");
            String totalCharge = worklogDetail.has("TotalCharge") ? worklogDetail.getString("TotalCharge") : null;

            String unitAmount = null;
            String lineAmount = null;
            unitAmount = calculateUnitAmount(itemId, totalCharge, quantity);
            createLineItem(doc, lineItems, itemCode, description, quantity, unitAmount, lineAmount);
        }
    }

    private void createLineItem(Document doc, Element lineItems, String itemCode, String description, String quantity, String unitAmount, String lineAmount) {
        Element lineItem = createChildNode(doc, lineItems, "LineItem");
        createChildNode(doc, lineItem, "ItemCode", itemCode);
        createChildNode(doc, lineItem, "Description", description);
        createChildNode(doc, lineItem, "Quantity", quantity);
        createChildNode(doc, lineItem, "UnitAmount", unitAmount);
    }

    /**
     * With no TotalCharge, the line amount is price times quantity. For example, price "12.5" and
     * quantity "2" give "25.0". A missing price makes new BigDecimal throw.
     */
    private String calculateLineAmount(String itemId, String totalCharge, String quantity) {
        String lineAmount;    // set final lineAmount
        if (totalCharge == null) {
            lineAmount = new BigDecimal(unitPriceMapping.getProperty(itemId).trim()).multiply(new BigDecimal(quantity.trim())).toPlainString();
        } else {
            // A given TotalCharge is returned unchanged, without being checked against the
            // quantity.
            lineAmount = totalCharge;
        }
        return lineAmount;
    }

    /**
     * Without TotalCharge, the configured price for the item is used as text. With it, the price
     * is TotalCharge divided by Quantity in float, so "25" and "2" give "12.5". Both values must
     * parse as floats, or a NumberFormatException propagates.
     */
    private String calculateUnitAmount(String itemId, String totalCharge, String quantity) {
        String unitAmount;    //Set final UnitAmount
        if (totalCharge == null) {
            unitAmount = unitPriceMapping.getProperty(itemId);
        } else {
            unitAmount = String.valueOf(Float.parseFloat(totalCharge) / Float.parseFloat(quantity));
        }
        // A missing or empty configured price becomes "0" rather than null, so the line is still
        // sent.
        if (unitAmount == null || "".equals(unitAmount)) {
            unitAmount = "0";
        }
        return unitAmount;
    }

    /**
     * Swaps keys and values. When two keys share a value, only one of them survives, and which one
     * depends on the Hashtable's iteration order.
     */
    private Properties getReverse(Properties prop) {
        Properties revprops = new Properties();

        for (Object key : prop.keySet()) {
            revprops.put(prop.getProperty((String) key), (String) key);
        }
        return revprops;
    }

    /**
     * Throws when the account has no entry in the reversed Account mapping, meaning the account
     * has not been mapped to a Xero contact.
     */
    private String getContactId(String accountId) throws Exception {
        String customerId = accountIdMapping.getProperty(accountId);
        if (customerId == null) {
            throw new Exception("Check if Account sync is done!, Contact id is not present for MSP-AccountID " + accountId);
        }

        return customerId;
    }

    /**
     * An unmapped type raises a system error notification and then throws, so the whole export
     * fails instead of skipping that line.
     */
    private String getItemId(String workLogTypeId) throws Exception{
        String itemId = worklogTypeIdMapping.getProperty(workLogTypeId);
        if (itemId == null) {
            String title = "SDPMSP to Xero WorkLog Export Failure!";
            String content = "Unable to export worklogs as Invoice. Please make sure that the Worklog Type "+WorkLogUtil.getInstance().getAllWorkLogTypes().get(workLogTypeId)+" is available in Xero";
            
            WorkOrderUtil.getInstance().notifySystemError(title, content);
            
            throw new Exception("WorkLogType is unavailable in Xero Id - "+workLogTypeId+" Name - "+WorkLogUtil.getInstance().getAllWorkLogTypes().get(Long.valueOf(workLogTypeId))+"");
            
        }
        return itemId;
    }

    /**
     * Inserts a new IntegrationsInvoiceMapping row. sendRequest passes null invoice id and name
     * when the export failed.
     */
    public static void setInvoiceDetailsinDB(String prodName, Long accId, String invoiceID, String invoiceName, Long startTime, Long endTime, Long syncTime, String statusString) throws Exception {
        logger.log(Level.INFO, "Adding invoice export info {0}", new Object[]{statusString});
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        Row r = new Row("IntegrationsInvoiceMapping");
        r.set("PRODUCTNAME", prodName);
        r.set("ACCOUNTID", accId);
        r.set("INVOICEID", invoiceID);
        r.set("INVOICENAME", invoiceName);
        r.set("SYNCPERIODSTARTTIME", startTime);
        r.set("SYNCPERIODENDTIME", endTime);
        r.set("SYNCTIME", syncTime);
        // SYNCSTATUS is cut to its first 500 characters, so "Failure : " followed by a
        // 600-character error keeps only the start. The callers here always pass a non-null
        // status.
        r.set("SYNCSTATUS", statusString.substring(0, Math.min(statusString.length(), 500)));

        dObj.addRow(r);
        ResourcesUtil.getInstance().add(dObj);
    }
    
}
