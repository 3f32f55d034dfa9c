/*
 * Adds account-based restrictions on top of the announcement handler. When allowed values are
 * computed for the user_groups field, the inherited criteria is extended to exclude super groups,
 * and other fields pass through untouched. For list queries by technicians without the SDAdmin
 * role, results are limited to announcements mapped to one of the user's accounts, using a
 * subquery on AnnouncementAccountMapping.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPAnnouncementHandler extends AnnouncementHandler {

    private static Logger logger = Logger.getLogger(MSPAnnouncementHandler.class.getName());

    public MSPAnnouncementHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        if("user_groups".equals(referringField.getName())){
            baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
            // Comparing ISSUPERGROUP with NOT_EQUAL against true excludes groups flagged as super
            // groups from the choices offered for user_groups.
            Criteria crit = new Criteria(Column.getColumn("UserGroupsAccMApping", "ISSUPERGROUP"), Boolean.valueOf(true), QueryConstants.NOT_EQUAL);
            if(baseCrit != null){
                baseCrit = baseCrit.and(crit);
            }
            else{
                baseCrit = crit;
            }
        }
        return baseCrit;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);

        if(ServiceDeskUtil.getInstance().isTechnician() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){

            Criteria crit = query.getCriteria();
            // When the technician has no accounts (a null or empty list), no account filter is
            // added and the query keeps its inherited criteria.
            ArrayList<Long> userAccs = AccountUtil.getInstance().getUserAccounts();

            if (userAccs != null && !userAccs.isEmpty()) {
                SelectQuery subquery = new SelectQueryImpl(Table.getTable("AnnouncementAccountMapping"));
                subquery.addSelectColumn(Column.getColumn("AnnouncementAccountMapping", "ANNOUNCEID"));
                Criteria subCrit = new Criteria(Column.getColumn("AnnouncementAccountMapping", "ACCOUNTID"), userAccs.toArray(), QueryConstants.IN);
                subquery.setCriteria(subCrit);
                // Wrapping the subquery as a derived column yields ANNOUNCEID IN (SELECT
                // ANNOUNCEID ... WHERE ACCOUNTID IN userAccs). For example, with accounts 5 and 9,
                // an announcement mapped only to account 7 is excluded.
                DerivedColumn column = new DerivedColumn("ANNOUNCEID", subquery);
                Criteria crit1 = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), column, QueryConstants.IN);
                crit = crit == null ? crit1 : crit.and(crit1);
            }

            // The criteria is written back even when unchanged, so with no accounts the inherited
            // value is set back as it was.
            query.setCriteria(crit);
        }
    }
}
