/*
 * Narrows account advisory list queries by who is asking, after the inherited scoping has run.
 * Technicians lacking the ViewAccounts role see only enabled advisories. Non-technicians see only
 * advisories flagged to show to requesters. Technicians holding that role get the inherited
 * criteria unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

public class AccountAdvisoryHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(AccountAdvisoryHandler.class.getName());

    public AccountAdvisoryHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        // The criteria is read after the super call, so the added filter is ANDed onto whatever
        // the inherited rules set. When the inherited rules set none, the new condition becomes
        // the whole criteria.
        Criteria crit = query.getCriteria();

        if(ServiceDeskUtil.getInstance().isTechnician()){
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
                Criteria enabledCrit = new Criteria(Column.getColumn("AccountAdvisory", "ISENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
                if(crit != null){
                    crit = crit.and(enabledCrit);
                }
                else{
                    crit = enabledCrit;
                }
            }
        }
        else{
            Criteria reqCrit = new Criteria(Column.getColumn("AccountAdvisory", "SHOWTOREQUESTER"), Boolean.valueOf(true), QueryConstants.EQUAL);
            if(crit != null){
                crit = crit.and(reqCrit);
            }
            else{
                crit = reqCrit;
            }
        }
        // The criteria is null only for a technician with ViewAccounts whose query had no
        // criteria, and then nothing is written back.
        if(crit != null){
            query.setCriteria(crit);
        }
    }
}
