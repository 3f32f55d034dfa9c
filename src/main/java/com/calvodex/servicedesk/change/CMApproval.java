package com.calvodex.servicedesk.change;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds one shared instance per class loader, and its query helpers live in static fields filled
 * in by the private constructor.
 */
public class CMApproval{

	private static CMApproval cmAppvl = null;
	private static Logger logger = Logger.getLogger(CMApproval.class.getName());
	public static final String STRING_ZERO = "0";
	public static CMQueryUtil cmQUtil = null;
	public static CMCrossQueryUtil cmCQUtil = null;

	/**
	 * For creating objects used in queries
	 * @throws Exception
	 */
	private CMApproval() throws Exception{
		// The static helpers stay null until getInstance() first builds the instance, so the
		// instance methods must be reached through getInstance().
		cmQUtil = CMQueryUtil.getInstance();
		cmCQUtil = CMCrossQueryUtil.getInstance();
	}

	public static CMApproval getInstance() throws Exception{
		logger.entering("ChangeManagementUtil","getInstance()");
		// The instance is created lazily on the first call, and every later call returns that same
		// object.
		if(cmAppvl == null){
			cmAppvl = new CMApproval();
		}
		logger.exiting("ChangeManagementUtil","getInstance()");
		return cmAppvl;
	}

	/**
	* This method used to get the change CAB members list
	* @param changeId is the change ID
	* @return cablist - the CAB members list
	*/
	public ArrayList<String> getChangeCAB(Long changeId) throws Exception{
		DataObject curr = cmQUtil.getChangeCAB(changeId);

		// When no CAB rows exist for the change, the loop is skipped and an empty list is
		// returned.
		Iterator users = curr.getRows("ChangeToCAB");

		ArrayList<String> list = new ArrayList<String>();

		while ( users.hasNext() ) {
			Row r = (Row) users.next();
			// USERID is stored as a String so that updateChangeCAB can match it against the String
			// user IDs it receives.
			list.add(r.get("USERID").toString());
		}

		logger.log(Level.FINE,"getChangeCAB(): - CAB for given changeid:"+changeId+" cablist:"+list);
		return list;
	}

	/**
	* This method used to add the given users to the change CAB members list
	* @param changeId is the change ID
	* @param list is the existing CAB members list
	* @param users is the users to be added
	* @param loginUserID is the login user ID
	* @return cablist - the new CAB members list
	*/
	public ArrayList updateChangeCAB(Long changeId,ArrayList list,String[] users,Long loginUserID) throws Exception{
		try{
			if(users!=null){
				logger.log(Level.FINE,"updateChangeCAB() args: changeId: "+changeId+" list:"+list+" users:"+Arrays.asList(users)+" userid:"+loginUserID);
			}else{
				logger.log(Level.FINE,"updateChangeCAB() args: changeId: "+changeId+" list:"+list+" users:"+users+" userid:"+loginUserID);
			}
			// A null list is allowed, and the current CAB is then read from the database.
			if(list == null){
				list = getChangeCAB(changeId);
			}

			ArrayList updateList = new ArrayList();
			logger.log(Level.FINE,"updateChangeCAB() : existing list:"+list);
			if (users!=null) {
	            for(int i=0;i<users.length;i++) {
	                // Each accepted user is also added to list, so repeats inside users are
	                // skipped as well. For example, list ["5"] with users ["5","7","7"] gives
	                // updateList ["7"] and list ["5","7"].
	                if(!list.contains(users[i])) {
	                    updateList.add(users[i]);
	                    // This grows the list the caller passed in, rather than a copy.
	                    list.add(users[i]);
	                }
	            }
	            logger.log(Level.FINE,"updateChangeCAB() : to be updatedList:"+updateList);
                // This runs whenever users is non-null, even if updateList ends up empty because
                // every user was already a member.
                cmQUtil.updateChangeCAB(changeId,updateList,loginUserID);
            }
			// When users is null, nothing is written and the list is returned without changes.
			return list;
		} catch(Exception e){
			e.printStackTrace();
			// The exception is printed here and then rethrown unchanged to the caller.
			throw e;
		}

	}

	/**
	* This method used to delete the approver info of the change
	* @param changeId is the change ID
	* @param apprvrId is the approver ID
	* @param userId is the user ID
	* @return true if deleted else false
	*/
	public boolean deleteApproverInfo(Long changeId, Long apprvrId, Long userId) throws Exception {
		return cmQUtil.deleteApproverInfo(changeId,apprvrId,userId);
	}

	/**
	 * Get the change related mail details
	 * @param changeId is the change ID
	 * @return the mailmap
	 */
	public HashMap getMailList(Long changeId) throws Exception {
		return cmCQUtil.getMailList(changeId);
	}

	/**
	 * Update change for approval status
	 * @param params is the approval related details
	 * @param changeId is the change ID
	 */
	public void submitChangeForApproval(HashMap<String, String> params,Long changeId) throws Exception{
		cmCQUtil.submitChangeForApproval(params,changeId);
	}

	/**
	 * Get the change approval sent details
	 * @param changeId is the change ID
	 * @param approvers is the list of approvers
	 * @param userID is the login user ID
	 * @param bundle is the localization
	 * @param reqid is the approval ID
	 * @return the approval sent details map
	 */
	public HashMap getApprovalSentDetails(Long changeId,ArrayList approvers,Long userID,SDResourceBundle bundle,Long reqid) throws Exception {
		return cmCQUtil.getApprovalSentDetails(changeId,approvers,userID,bundle);
	}

	/**
	* This method used to get submited change approval list
	* @param changeID
	* @return the newly changed list
	*/
	public ArrayList getSubmittedUserList(Long changeID, String ename) throws Exception {
		return cmQUtil.getSubmittedUserList(changeID, ename);
	}

	/**
	 * Remove Pending Approval request of change mapped to the removed CAB member.
	 * @param changeId is the change Id
	 * @param userId is the CAB member userId
	 */
	public void removeApprForRemovedCABMember(Long changeId,Long userId) throws Exception{
		cmCQUtil.removeApprForRemovedCABMember(changeId,userId);
	}

	/**
	 * Get change CAB recommendation histroy
	 * @param changeId is the change Id
	 * @return the cabarraylist
	 */
	public ArrayList getCABRecommendationHistory(Long changeId) throws Exception {
		return cmCQUtil.getCABRecommendationHistory(changeId);
	}

	/**
	 * Update the Approval Details
	 */
	public HashMap updateApprovalDetails(HttpServletRequest request,Long changeId,Long userId)throws Exception{

	    HashMap result = new HashMap();
		// The result stays "failed" unless ApprovalUtil reports that the update succeeded.
		result.put("status", "failed");
		boolean status = ApprovalUtil.getInstance().updateApprovalDetails(request, "Change");
		if(status){
			result.put("status", "success");
			String key = request.getParameter("KEY");
			// Auto-approval is only checked after a successful update. A null map means the change
			// was not auto-approved.
			Map stMap = ChangeManagementUtil.getInstance().checkAndAutoApprove(new Long(changeId.longValue()), key, userId);
			if(stMap != null){
				result.put("auto_approved", true);
				// putAll runs last, so any key in stMap named status or auto_approved replaces the
				// value set above.
				result.putAll(stMap);
			}
		}

		return result;

	}

}
