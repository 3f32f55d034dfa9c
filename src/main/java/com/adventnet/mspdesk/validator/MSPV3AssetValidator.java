/*
 * Narrows the asset check done by MSPV3DataBaseModelValidator.validate by supplying extra criteria
 * that the base class ANDs onto its NOT IN test on the target column. A base record counts as a
 * violation only when it is not among the requester's asset CIs, not among the requester's
 * department's asset CIs, not related to the account's CI and not on a site of the MSP
 * organization. The criteria refer to the alias "ci", so the configured query must contain a table
 * with that alias.
 */
package com.adventnet.mspdesk.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.validator.util.MSPV3ValidationFWUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

public class MSPV3AssetValidator extends MSPV3DataBaseModelValidator{
	
	private static Logger logger = Logger.getLogger(MSPV3AssetValidator.class.getName());
	
   @Override
   protected Criteria getCustomCriteria(Column baseColumn, EntityBeanObject currentBean, ArrayList<Long> targetColumnValues) throws Exception {

     // The requester field must hold a numeric user ID; a missing or non-numeric value makes
     // parseLong throw, and the exception propagates out of validate.
     Long userID = Long.parseLong(MSPV3ValidationFWUtil.getInstance().getFieldValueIfExists(currentBean, "requester"));

     Long deptID = ServiceDeskUtil.getInstance().getUserDeptID(userID);

     LinkedHashMap<Long, String> userAssetsMap = HdCMDBUtil.getInstance().getAssetCIsByUser(userID);

     LinkedHashMap<Long, String> deptAssetsMap = HdCMDBUtil.getInstance().getAssetCIsByDept(deptID);

     // Each exclusion is on the base column, so with user assets {11, 12} and department assets
     // {20}, a base value of 12 never yields a violation.
     Criteria criteria = new Criteria(baseColumn, userAssetsMap.keySet().toArray(), QueryConstants.NOT_IN);

     criteria = criteria.and(new Criteria(baseColumn, deptAssetsMap.keySet().toArray(), QueryConstants.NOT_IN));

     criteria = criteria.and(getShareAssetCriteria(targetColumnValues));
     return criteria;
    }
    private Criteria getShareAssetCriteria(ArrayList<Long> targetColumnValues) throws Exception
    {
        // Only the first target value is used as the account; validate returns before reaching
        // this method when the target list is empty, so get(0) always has an element.
        String accCiId = AccountUtil.getInstance().getCIIDForAccount(targetColumnValues.get(0).toString());
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("CIRelationships"));
        subQuery.addSelectColumn(Column.getColumn("CIRelationships", "CIID2"));
        Criteria subCrit = new Criteria(Column.getColumn("CIRelationships", "CIID"), new Long(accCiId), QueryConstants.EQUAL);
        subQuery.setCriteria(subCrit);
        DerivedColumn column = new DerivedColumn("CIID2", subQuery);
        // A CI matches if it is neither related to the account's CI nor sits on one of the MSP
        // organization's sites.
        Criteria saCrit = new Criteria(Column.getColumn("ci", "CIID"), column, QueryConstants.NOT_IN);

        Long orgAccId = AccountUtil.getInstance().getMSPOrganization();
        HashMap accountSiteMap = AccountUtil.getInstance().getAccountSiteMap(new Long[] {orgAccId}, null, 0);
        ArrayList sites = (ArrayList) accountSiteMap.get(orgAccId);
        saCrit = saCrit.and(new Criteria(Column.getColumn("ci", "SITEID"), sites.toArray(), QueryConstants.NOT_IN));
        return saCrit;
    }
}
