/*
 * Reads and saves the closure details of a change through a lazily created single instance.
 * getInstance builds that instance on its first call, and the constructor fills the static
 * references to the change query, change admin and change management helpers that both methods
 * use. Those fields are therefore set only after getInstance has run once. Saving hands everything
 * to the query helper with the "CLOSE" action. Reading gathers the stored closure row, the closure
 * code name, the latest approval decisions and an asset-creation flag into one map.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMClose {

    private static CMClose cmCls = null;
    private static CMQueryUtil cmQUtil = null;
    private static ChangeAdminUtil cmAdmin = null;
    private static ChangeManagementUtil cmUtil = null;

    private CMClose() throws Exception {
        cmQUtil = CMQueryUtil.getInstance();
        cmAdmin = ChangeAdminUtil.getInstance();
        cmUtil = ChangeManagementUtil.getInstance();
    }

    private static Logger logger = Logger.getLogger(CMClose.class.getName());

    public static CMClose getInstance() throws Exception {

        if (cmCls == null) {
            cmCls  = new CMClose();
        }

       return cmCls ;
    }

    /**
     * Method to add/update closure details
     * @param changeId
     * @param closeId
     * @param comments
     * @param userID
     * @param authKey
     * @param images
     * @param mode
     * @param path
     * @throws Exception
     * @return DataObject
     */
    public DataObject saveChangeClosureDtls(Long changeId, Long closeId, String comments, Long userID, String authKey, String[] images, String mode, String path) throws Exception{

           // All arguments pass straight through; the trailing "CLOSE" fixes the action, and the
           // returned data object is whatever the query helper produced.
           DataObject updatedDO = cmQUtil.updateChangeClosureCode(changeId,closeId, comments, userID, authKey, images, mode, path, "CLOSE");

           return updatedDO;
    }

    /**
     * Method to retrieve change closure details
     *
     * @param changeid
     * @param userID
     * @return HashMap
     * @throws Exception
     */
    public HashMap getChangeClosureDtls(Long changeid,  Long userID) throws Exception {
        
        HashMap clsDetails = new HashMap();
        // Closure code ids mapped to their names, loaded before the try block, so a failure here
        // propagates to the caller instead of returning null.
        ReadOnlyMap<Long, String> closeHash = cmAdmin.getChange_AllClosureCodeDef();
        logger.log(Level.FINE, "getChangeClosureDtls() : colsure codes:"+closeHash);
        
        try {

            DataObject clsDO = cmQUtil.getChangeToClosureCodeDO(changeid);

            Row clsRow = clsDO.getRow("ChangeToClosureCode");
            // Without a closure row the map carries none of these keys, but the approval and asset
            // entries can still be added below.
            if(clsRow!=null){
                clsDetails.put("COMMENTS",(String)clsRow.get("COMMENTS"));
                clsDetails.put("CLOSED_ON",(Long)clsRow.get("CLOSED_ON"));
                // The closer's technician name, with "N/A" as the fallback text.
                clsDetails.put("CLOSED_BY",SDUtil.getTechName((Long)clsRow.get("CLOSED_BY"),"N/A"));
                clsDetails.put("ID",(Long)clsRow.get("ID"));
                // NAME comes from the definitions loaded above, looked up by the stored closure
                // code id.
                clsDetails.put("NAME", closeHash.get((Long)clsRow.get("ID")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only a failure while reading the closure row yields null, so callers must handle a
            // null map.
            return null;
        }
        
        LinkedHashMap<Long, ArrayList> appvlSummary = cmUtil.getLatestApprovalDecisionMap(changeid.toString());
        // APPROVALSUMMARY is added only when there is at least one entry.
        if(appvlSummary != null && appvlSummary.size() > 0) {
            clsDetails.put("APPROVALSUMMARY", appvlSummary);
        }
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        if(userId != null) {
            // CREATEASSETS is true only when the Assets module is enabled and the current user
            // holds the CreateInventoryWS role; the key is left out when no user id is found.
            boolean createAssets = ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");
            clsDetails.put("CREATEASSETS", createAssets);
        }
        logger.log(Level.FINE, "getChangeClosureDets(): closure details for given change:"+changeid+" - closure  details:"+clsDetails);
        return clsDetails;
    }

}
