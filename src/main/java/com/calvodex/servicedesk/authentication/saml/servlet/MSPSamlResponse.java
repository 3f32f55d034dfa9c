/*
 * Extends SAML domain creation so that a newly obtained domain is also tied to an account. A
 * domain is created only when the service provider maps to exactly one account. In that case the
 * inherited createDomainIfNotExists supplies the domain ID and a DomainAccountMapping row is then
 * added. Any exception is printed and the result becomes null.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;

import java.util.List;

public class MSPSamlResponse extends SamlResponse {
    @Override
    protected Long createDomainIfNotExists(String domainName, Long mspSPId) {
        if (domainName == null) {
            return null;
        }
        Long accountId = null;
        Long domainId = null;
        try {
            if (accountId == null) {
                List<Long> accountList = MSPSamlUtil.getInstance().getAccountsForSP(mspSPId);
                // With zero or several accounts for the SP, accountId stays null, the parent is
                // never called and null is returned.
                if (accountList != null && accountList.size() == 1) {
                    accountId = accountList.get(0);
                }
            }
            if (accountId != null) {
                domainId = super.createDomainIfNotExists(domainName, mspSPId);
                if (domainId != null) {
                    DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                    Row accMapping = new Row("DomainAccountMapping");
                    accMapping.set("ACCOUNTID", accountId);
                    accMapping.set("DOMAINID", domainId);
                    dobj.addRow(accMapping);
                    ResourcesUtil.getInstance().add(dobj);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
            domainId = null;
        }
        return domainId;
    }
}
