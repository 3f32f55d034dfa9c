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

/**
 * Singleton holder whose helper objects are kept in static fields that the private constructor
 * sets.
 */
public class CMClose {

    private static CMClose cmCls = null;
    private static CMQueryUtil cmQUtil=null;
    private static ChangeAdminUtil cmAdmin=null;
    private static ChangeManagementUtil cmUtil=null;

    private CMClose() throws Exception{
        cmQUtil = CMQueryUtil.getInstance();
        cmAdmin = ChangeAdminUtil.getInstance();
        cmUtil = ChangeManagementUtil.getInstance();
    }

    private static Logger logger = Logger.getLogger(CMClose.class.getName());
    /**
    * This method will used to get the instance of the class
    * @return CMClose instance object
    */
    public static CMClose getInstance() throws Exception{
       // The instance is created on the first call, and later calls reuse it along with the
       // helpers it set.
       if(cmCls == null){
            cmCls = new CMClose();
       }
        return cmCls;
    }

    /**
    * This method will used to save the change closure code
    * @param changeId
    * @param closeId
    * @param comments
    * @param userID
    * @return DO updatedDO
    */
    public DataObject saveChangeClosureDtls(Long changeId,Long closeId,String comments,Long userID,String authKey,String[] images,String mode,String path)throws Exception{
        // The closure code, comments and images are saved through the shared update routine in
        // "CLOSE" mode.
        DataObject updatedDO = cmQUtil.updateChangeClosureCode(changeId,closeId,comments,userID,authKey,images,mode,path,"CLOSE");
        return updatedDO;
    }

    /**
    * This method will used to get the change close details
    * @param changeid
    * @param userID
    * @return HashMap of closure details
    */
    public HashMap getChangeClosureDtls(Long changeid,Long userID)throws Exception {
        HashMap clsDetails = new HashMap();

        // This maps closure code IDs to names and is used to fill in NAME below.
        ReadOnlyMap<Long,String> closeHash = cmAdmin.getChange_AllClosureCodeDef();
        logger.log(Level.FINE,"getChangeClosureDtls() : colsure codes:"+closeHash);
        
        //closure details
        try {
            DataObject clsDO = cmQUtil.getChangeToClosureCodeDO(changeid);
            Row clsRow = clsDO.getRow("ChangeToClosureCode");

            // When the change has no closure row, none of the closure keys are added, but the
            // approval summary and asset flag are still filled in.
            if(clsRow != null) {

                clsDetails.put("COMMENTS",(String)clsRow.get("COMMENTS"));
            	clsDetails.put("CLOSED_ON",(Long)clsRow.get("CLOSED_ON"));
            	// The user name falls back to "N/A" when it cannot be resolved.
            	clsDetails.put("CLOSED_BY",(String)SDUtil.getUserName((Long)clsRow.get("CLOSED_BY"),"N/A"));
            	clsDetails.put("CLOSED_BY_ID",clsRow.get("CLOSED_BY"));
                clsDetails.put("ID",(Long)clsRow.get("ID"));

                clsDetails.put("NAME",closeHash.get((Long)clsRow.get("ID")));
                clsDetails.put("CLOSURE_CODE_ID",(Long)clsRow.get("ID"));
            }
        }
        catch (Exception e) {

                // Any failure while reading the closure row makes the method return null instead
                // of a partial map, so callers must handle null.
                e.printStackTrace();
                return null;
        }
        //Getting Details of ApprovalSummary
    	LinkedHashMap<Long,ArrayList> appvlSummary = cmUtil.getLatestApprovalDecisionMap(changeid.toString());
        // APPROVALSUMMARY is only present when there is at least one approval decision.
        if(appvlSummary!=null && appvlSummary.size()>0){
        	clsDetails.put("APPROVALSUMMARY",appvlSummary);
        }
        // Starts - for creating assets from these closure forms //
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        // This check uses the current user from HdServiceDeskUtil, not the userID argument.
        // CREATEASSETS is left out when that user is null.
        if(userId!=null){
        	 // CREATEASSETS is true only when the Assets module is enabled and the user has the
        	 // CreateInventoryWS role.
        	 boolean createAssets = (   (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")==true) &&  (ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")==true)   );
        	 clsDetails.put("CREATEASSETS",createAssets);
        }
        //Ends - for creating assets from these closure forms //
        logger.log(Level.FINE,"getChangeClosureDets(): closure details for given change:"+changeid+" - closure  details:"+clsDetails);
        return clsDetails;

    }

}
