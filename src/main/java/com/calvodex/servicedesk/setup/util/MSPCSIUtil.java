/*
 * Scopes a category select query to accounts and builds a cache key that follows the same scoping.
 * getModifiedQueryForCSI left-joins CategoryAccountMapping, then chooses among three filters: the
 * API input's csi_model.associated_accounts, the thread's account id, or unmapped categories plus
 * the user's accounts. getCacheKey checks the same inputs in the same order, so each filter gets
 * its own key. Both methods read the API input through getAPIRequestInputData and the request
 * wrapper stored in MSPThreadLocal under "17".
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPCSIUtil extends CSIUtil {

    private static MSPCSIUtil mspCSIUtil = null;

    /**
     * The holder class is initialised on the first getInstance call, and the JVM runs that
     * initialisation once, so a single instance is created without locking.
     */
    private static class ObjectHolder {
        public static MSPCSIUtil mspCSIUtil = new MSPCSIUtil();
    }

    public static MSPCSIUtil getInstance() {
        return ObjectHolder.mspCSIUtil;
    }

    private static final Logger LOGGER = Logger.getLogger(MSPCSIUtil.class.getName());

    protected SelectQueryImpl getModifiedQueryForCSI(SelectQueryImpl sql) throws Exception {
        Criteria cri = sql.getCriteria(), mspCriteria = null;
        Long accountId = AccountThreadLocal.getAccountId();
        Object accounts = null;
        // The join is a left join, so a category with no mapping row still appears with a null
        // ACCOUNTID, which the null-equality criteria below match.
        sql.addJoin(new Join("CategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN));
        ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
        JSONArray inputData = getAPIRequestInputData();
        if(inputData != null) {
            // Only the first element of the input array is read.
            JSONObject obj = inputData.getJSONObject(0);
            if (obj.has("csi_model")) {
                obj = obj.getJSONObject("csi_model");
                if (obj.has("associated_accounts")) {
                    accounts = obj.get("associated_accounts");
                }
            }
        }
        if (accounts != null) {
            // The value must be a String, or the cast fails; "3,7" gives ["3","7"]. The requested
            // ids are intersected with the user's accounts, and unmapped categories are then ORed
            // in.
            mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), ((String) accounts).split(","), QueryConstants.IN);
            mspCriteria = mspCriteria.and(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), QueryConstants.IN));
            mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
        } else {
            // An account id of 0 is treated the same as no account.
            if (accountId != null && accountId != 0) {
                mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
                mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
            } else {
                mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL);

                SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
                String forParam = null;
                if (request != null) {
                    forParam = request.getParameter("for");
                }
                // Unless for is associated_to_all or businessrule, the user's own accounts are
                // added to the unmapped categories.
                if (forParam == null || (!"associated_to_all".equals(forParam) && !"businessrule".equals(forParam))) {

                    mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), QueryConstants.IN));
                }
            }
        }
        // The new filter is ANDed onto the query's existing criteria, so the query must already
        // carry criteria or this throws a NullPointerException.
        sql.setCriteria(cri.and(mspCriteria));
        return sql;
    }

    protected List getModifiedTableNameForCSI(List tableNames) throws Exception {
        // The list passed in is changed in place and returned.
        tableNames.add("CategoryAccountMapping");
        return tableNames;
    }

    protected JSONArray getAPIRequestInputData() {
        JSONArray inputData = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Arrays.toString wraps the values as "[a, b]", so a single input_data value holding a
        // JSON object parses as a one-element array.
        String[] inputArray = (String[]) apiRequest.inputData.getParams().get("input_data");
        if (inputArray != null) {
            inputData = new JSONArray(Arrays.toString(inputArray));
        }
        return inputData;
    }

    @Override
    protected String getCacheKey() throws Exception {
        // Example keys for base B: an input with accounts gives "B_<userId>", account 5 gives
        // "B_5", and no account gives "B_0_<userId>", or "B_0_ASSOC_TO_ALL_<userId>" when for is
        // one of the two special values.
        String key = super.getCacheKey();
        Long accountId = AccountThreadLocal.getAccountId();
        JSONArray inputData = getAPIRequestInputData();
        if (inputData != null) {
            JSONObject obj = inputData.getJSONObject(0);
            if (obj.has("csi_model")) {
                obj = obj.getJSONObject("csi_model");
                if (obj.has("associated_accounts")) {
                    // When accounts come from the input, the key carries the user but not the account.
                    return key + "_" + ServiceDeskUtil.getInstance().getUserId();
                }
            }
        }
        // A null account is normalised to 0 so that it shares the no-account branch, as in the
        // query method.
        if (accountId == null) {
            accountId = 0l;
        }
        key += "_" + accountId;
        if (accountId == 0) {
            SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
            if (request != null) {
                String forParam = request.getParameter("for");
                if (forParam != null && ("associated_to_all".equals(forParam) || "businessrule".equals(forParam)))
                    key += "_ASSOC_TO_ALL";
            }
            key += "_" + ServiceDeskUtil.getInstance().getUserId();
        }
        return key;
    }

    protected JSONObject getModifiedCategoryObj(JSONObject categoryobj) throws Exception {
        // put returns the same object it changed, so the caller gets its own object back.
        return categoryobj.put("accountId", AccountThreadLocal.getAccountId());
    }
}
