/*
 * Turns integration fields for one requester into a requester form and then adds or updates that
 * requester in the CMDB. initialize creates a fresh form and clears the per-record state,
 * setFields fills it, and send resolves the account, site and department and chooses add or
 * update. send then builds the CI attribute data, with date values reformatted through the
 * integrated product's configured formats. The form, the account, site and department values, the
 * loose attribute properties and the operation stay in fields across these calls. So initialize
 * must run before setFields and send for each record.
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.integrations.DataClass;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.Module;
import com.calvodex.integrations.Product;
import com.calvodex.integrations.Record;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPRequesterDataReceiver implements DataReceiver {

    private static Logger logger = Logger.getLogger(MSPRequesterDataReceiver.class.getName());
    private IntegrationContext context = null;

    private String product = null;
    private String module = null;

    private MSPRequesterDefForm reqDefForm = null;
    private String accountID = null;
    private String accountName = null;
    private String siteName = null;
    private String deptName = null;
    private Long requesterId = null;
    /**
     * Collects every field whose name falls through the second branch chain in setFields, keyed by
     * the lower-cased name. send passes it to getAttributeDataMap to build the CI attribute data.
     */
    private Properties attributeProps = new Properties();
    private String pluginDir = null;
    private String integProductName = null;

    /**
     * Caches the product, module and integrated product names from the context. The integrated
     * product name appears in the placeholder full name that send builds.
     */
    public MSPRequesterDataReceiver(IntegrationContext context) {
        this.context = context;
        this.product = context.getProductName();
        this.module = context.getModuleName();
        pluginDir = IntegrationHandler.getPluginDir();
        integProductName = context.getIntegratedProductName();
    }

    public Record record = null;

    /**
     * Set by initialize. send switches it to "update" when it finds an existing user, and its
     * value then picks the add or update branch.
     */
    private String operation = null;

    @Override
    public void setFields(String fieldName, String fieldvalue) throws Exception {
        if (fieldName.equals("First Name")) {
            reqDefForm.setFirstName(fieldvalue);

        } else if (fieldName.equals("Full Name")) {
            reqDefForm.setFullName(fieldvalue);

        } else if (fieldName.equals("Middle Name")) {
            reqDefForm.setMiddleName(fieldvalue);

        } else if (fieldName.equals("Last Name")) {
            reqDefForm.setLastName(fieldvalue);

        } else if (fieldName.equals("Job title")) {
            reqDefForm.setJobTitle(fieldvalue);

        } else if (fieldName.equals("Description")) {
            reqDefForm.setDescription(fieldvalue);

        } else if (fieldName.equals("E-Mail")) {
            reqDefForm.setEmail(fieldvalue);

        } else if (fieldName.equals("Phone")) {
            reqDefForm.setPhone(fieldvalue);

        } else if (fieldName.equals("Mobile")) {
            reqDefForm.setMobile(fieldvalue);

        } else if (fieldName.equals("Domain Name")) {
            reqDefForm.setUserDomain(fieldvalue);

        } else if (fieldName.equals("Login Name")) {
            reqDefForm.setUserName(fieldvalue);

        } else if (fieldName.equals("User Password")) {
            reqDefForm.setUserPwd(fieldvalue);

        } else if (fieldName.equals("Service Request Approver")) {
            // Boolean.valueOf gives true only for "true", in any letter case. Any other value,
            // including null, gives false.
            reqDefForm.setCanApproveSR(Boolean.valueOf(fieldvalue));
        } else if (fieldName.equals("EmployeeID")) {

            reqDefForm.setEmployeeID(fieldvalue);

        }

        // Form fields matched above are not excluded here, so they also land in attributeProps.
        // For example, "E-Mail" is stored under the key "e-mail".
        if (fieldName.equals("Department Name")) {
            this.deptName = fieldvalue;

        } else if (fieldName.equals("Site")) {
            this.siteName = fieldvalue;
        } else if (fieldName.equals("Account Id")) {
            accountID = fieldvalue;
        } else if (fieldName.equals("Account Name")) {
            accountName = fieldvalue;
        } else if (fieldName.equals("RequesterId")) {
            // Long.parseLong throws NumberFormatException for a null or non-numeric value, so a
            // bad id fails in setFields.
            this.requesterId = Long.parseLong(fieldvalue);
        } else if (fieldName.equals("IsVIPUser")) {

            this.reqDefForm.setIsVipUser(Boolean.parseBoolean(fieldvalue));
        } else if (fieldName != null && fieldvalue != null) {

            // Null names or values are skipped. Lower-casing keeps the keys in one case.
            this.attributeProps.put(fieldName.toLowerCase(), fieldvalue);
        }
    }

    private void out(String msg) {
        logger.log(Level.INFO, msg);
    }

    @Override
    public Record send() throws Exception {
        out("accountname::::;" + accountName);
        DataObject userDO = null;
        try {
            if ("Requester".equals(module)) {

                Long siteId = null;
                Long accountId = null;
                // The account id is used only when no account name was given; a supplied name
                // wins. The name is then turned back into the MSP account id.
                if (accountName == null && accountID != null) {
                    accountName = AccountUtil.getInstance().getAccountName(Long.parseLong(accountID));
                }
                if (accountName != null) {
                    accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
                } else {
                    throw new Exception("Accountname cannot be null");
                }
                // Only when the caller gave no RequesterId, an existing user is looked up by
                // email, login name and domain within the account. A match turns the operation
                // into an update. A RequesterId that was supplied leaves the operation as
                // initialize set it.
                if (requesterId == null) {
                    requesterId = MSPUserAdminUtil.getInstance().getUserIdToUpdate(reqDefForm.getEmail(), reqDefForm.getUserName(), reqDefForm.getUserDomain(), accountId);
                    if (requesterId != null) {
                        operation = "update";
                    }
                }
                // A full name is composed only when adding and none was given, joining the parts
                // with single spaces. For example, first "Ann", no middle, last "Lee" gives "Ann
                // Lee". If every part is null, a placeholder naming the integrated product is
                // used. The result also becomes the CI name.
                if (reqDefForm.getFullName() == null && operation.equals("add")) {
                    StringBuilder fullName = new StringBuilder();
                    if(reqDefForm.getFirstName()!=null){
                            String fname = reqDefForm.getFirstName();
                            fullName.append(fname);

                    }
                    if (reqDefForm.getMiddleName() != null) {
                        String mname = reqDefForm.getMiddleName();
                            if (fullName.length() != 0) {
                                fullName.append(" ");
                            }
                            fullName.append(mname);

                    }
                    if (reqDefForm.getLastName() != null) {
                        String lname = reqDefForm.getLastName();
                            if (fullName.length() != 0) {
                                fullName.append(" ");
                            }
                            fullName.append(lname);
                    }

                    String fullNameString = fullName.toString();
                    if (fullNameString.isEmpty()) {
                        fullNameString = "Contact Name not provided in " + integProductName;

                    }

                    reqDefForm.setFullName(fullNameString);
                    reqDefForm.setCiName(fullNameString);
                    logger.log(Level.INFO, "CIName-->" + fullNameString);

                }
                MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance();
                // The CI type id comes from the edited "Requester" CI type. It selects which
                // attributes getAttributeDataMap maps.
                String ciTypeIdStr = cmdbUtil.getCITypeId(cmdbUtil.getEditedCIType("Requester")).toString();
                reqDefForm.setCiTypeId(ciTypeIdStr);

                try {
                    HashMap dataMap = (HashMap) MSPCMDBUtil.getInstance().getAttributeDataMap(attributeProps, new Long(ciTypeIdStr));
                    // The CI name entry is forced to the form's full name, whatever attributeProps
                    // held.
                    dataMap.put("CI_CI_CINAME", reqDefForm.getFullName());
                    Iterator i = dataMap.keySet().iterator();
                    while (i.hasNext()) {

                        String key = i.next().toString();
                        boolean isDateField = false;
                        // Each key is checked as a date field of "Requester", and its value is
                        // reformatted through getFormattedDate. Replacing the value of an existing
                        // key is not a structural change to the HashMap, so the key iterator stays
                        // valid.
                        isDateField = MSPCMDBUtil.getInstance().isDateField(key, "Requester");
                        logger.log(Level.INFO, "isDateField::::" + isDateField);
                        if (isDateField) {
                            String newValue = getFormattedDate(dataMap.get(key).toString());
                            logger.log(Level.INFO, "newValue::::" + newValue);
                            dataMap.put(key, newValue);

                        }

                    }
                    reqDefForm.setAllCIDataHash(dataMap);

                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception setting cidatahash", e);
                }

                // The site is looked up by account and site name, falling back to the account's
                // default site when none matches.
                siteId = AccountUtil.getInstance().getSiteId(accountName, siteName);
                if (siteId == null) {
                    siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);

                }
                reqDefForm.setSite(siteId.toString());
                // The department is matched by name within the chosen site. When there is no
                // match, the form's department stays unset, and the form takes the DEPTID rather
                // than the name.
                Criteria crit2 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL);
                crit2 = crit2.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqDefForm.getSite(), QueryConstants.EQUAL));
                Object deptId1 = DBUtilities.getInstance().getResultObject("DepartmentDefinition", crit2, "DEPTID");
                if (deptId1 != null) {
                    reqDefForm.setDeptName(deptId1 + "");

                }
                logger.log(Level.FINE, "dept id  is " + deptId1);
                logger.log(Level.FINE, "dept name  is " + deptName);

                logger.log(Level.FINE, "Site is " + siteId);
                if ("update".equals(operation)) {
                    // An update needs the requester's CI id and user id on the form before
                    // updateCIDetails is called.
                    Long ciId = CMDBUtil.getInstance().getCIIDForUser(requesterId);
                    reqDefForm.setCiId(ciId + "");
                    reqDefForm.setUserID(requesterId + "");

                    logger.log(Level.INFO, "updating Requester :");
                    userDO = MSPCMDBUtil.getInstance().updateCIDetails(reqDefForm);
                    logger.log(Level.INFO, "Updating Requester Data Object is : {0}" + userDO);


                } else if ("add".equals(operation)) {
                    logger.log(Level.INFO, "Adding Requester :");
                    userDO = MSPCMDBUtil.getInstance().handleAddCI(reqDefForm);
                    logger.log(Level.INFO, "Adding Requester Data Object is : {0}" + userDO);


                }


            }



        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, operation + "## Record : Failed with the exception" + e.getMessage());

            throw e;
        }

        // The user id is read back from the AaaUser row, so an added requester's new id reaches
        // the returned record.
        Row reqRow = userDO.getRow("AaaUser");

        requesterId = ((Long) reqRow.get("USER_ID"));
       logger.log(Level.INFO, "RequesterId is :" + requesterId + "is vip user" + reqDefForm.getIsVipUser());

        return convertReqFormToRecord();
    }

    /**
     * Copies the form values back into a Record under the same field names setFields accepts, plus
     * CostPerHour and the resolved RequesterId.
     */
    private Record convertReqFormToRecord() throws Exception {


        RecordImpl rec = new RecordImpl();
        rec.put("First Name", reqDefForm.getFirstName());
        rec.put("Description", reqDefForm.getDescription());
        rec.put("Middle Name", reqDefForm.getMiddleName());
        rec.put("Last Name", reqDefForm.getLastName());
        rec.put("Full Name", reqDefForm.getFullName());
        rec.put("Job title", reqDefForm.getJobTitle());
        rec.put("CostPerHour", reqDefForm.getCost());
        rec.put("E-Mail", reqDefForm.getEmail());
        rec.put("Phone", reqDefForm.getPhone());
        rec.put("Mobile", reqDefForm.getMobile());
        rec.put("Domain Name", reqDefForm.getUserDomain());
        rec.put("Login Name", reqDefForm.getUserName());
        rec.put("User Password", reqDefForm.getUserPwd());
        rec.put("Service Request Approver", reqDefForm.getCanApproveSR().toString());
        rec.put("EmployeeID", reqDefForm.getEmployeeID());
        rec.put("RequesterId", this.requesterId.toString());
        return rec;
    }

    @Override
    public void setRecord(Record record) throws Exception {

        this.record = record;
    }

    @Override
    public void initialize(String operation) throws Exception {
        this.operation = operation;
        reqDefForm = new MSPRequesterDefForm();
        this.accountName = null;
        siteName = null;
        deptName = null;
        accountID = null;
        requesterId = null;
        this.attributeProps = new Properties();
    }

    /**
     * Reads "datetimeformat" and "dateformat" from the "default" params of the integrated
     * product's Requester source module. A missing key leaves that format as an empty string. Both
     * formats and the raw value go to MSPCMDBUtil.getFormattedDate.
     */
    public String getFormattedDate(String date) throws Exception {
        String format1 = "";
        String format2 = "";
        Product integratedProd = context.getIntegratedProduct();
        Module module = integratedProd.getModule("Requester");
        DataClass source = module.getSource();
        HashMap params = source.getParams();
        logger.log(Level.FINE, "params::::" + params);
        HashMap defaultParams = (HashMap) params.get("default");
        logger.log(Level.FINE, "defaultParams::::" + defaultParams);
        if(defaultParams.containsKey("datetimeformat")){
        format1 = defaultParams.get("datetimeformat").toString();
        }
        if(defaultParams.containsKey("dateformat")){
         format2 = defaultParams.get("dateformat").toString();
        }
        logger.log(Level.FINE, "format1::::" + format1);
        logger.log(Level.FINE, "format2::::" + format2);
        String formattedDate = MSPCMDBUtil.getInstance().getFormattedDate(format1, format2, date);
        return formattedDate;

    }
}
