/*
 * Adds the account to preventive-maintenance service requests by extending the parent query and
 * bean population. getSReqSelectQuery inner-joins the account mapping table onto the parent's
 * query and selects all of its columns. getModifiedBeanForSReq then reads the account ID from the
 * data object that such a query fills and sets it on the bean. The single instance is built lazily
 * in a holder class.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PM task utility that adds the account mapping to service requests.
 */
public class MSPPMTaskUtil extends PMTaskUtil {
    private static Logger logger = Logger.getLogger(MSPPMTaskUtil.class.getName());

    /**
     * The holder's static block runs once, on the first getInstance call, and the JVM's class
     * initialization makes that one-time run thread-safe.
     */
    private static class ObjectHolder {
        public static MSPPMTaskUtil instance;
        static {
            try{
                // The configured util class is tried first, with plain construction as the
                // fallback when the lookup returns null. If the lookup or the cast throws, the
                // error is logged, instance stays null, and getInstance returns null.
                instance =  (MSPPMTaskUtil) ServiceDeskUtil.getUtilClassInstance("PMTASK_UTIL", null);
                if(instance == null) {
                    instance = new MSPPMTaskUtil();
                }
            }catch(Exception e){
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPPMTaskUtil:", e);
            }
        }
    }

    public static  MSPPMTaskUtil getInstance() throws Exception {
        return ObjectHolder.instance;
    }

    @Override
    public SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
        SelectQueryImpl selectQuery = super.getSReqSelectQuery(sReqID);
        // Because this is an inner join, service requests that have no account mapping row drop
        // out of the query result.
        Join join = new Join("SWorkOrder", "SWorkOrderAccountMapping",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.INNER_JOIN);

        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("SWorkOrderAccountMapping", "*"));
        return selectQuery;
    }

    @Override
    protected void getModifiedBeanForSReq(DataObject sReqDO, WorkOrder woBean) throws Exception {
        super.getModifiedBeanForSReq(sReqDO, woBean);

        Long accountID = null;
        // The data object may lack the mapping table, in which case accountID stays null and the
        // bean is left unchanged.
        if(sReqDO.containsTable("SWorkOrderAccountMapping")) {
            Row accRow = sReqDO.getRow("SWorkOrderAccountMapping");
            accountID = (Long) accRow.get("ACCOUNTID");
        }
        // The cast to MSPWorkOrder is reached only when an account ID was found, so the bean must
        // be an MSPWorkOrder in that case.
        if(accountID!=null) {
        	((MSPWorkOrder)woBean).setAccountID(accountID);
        }

    }
}
