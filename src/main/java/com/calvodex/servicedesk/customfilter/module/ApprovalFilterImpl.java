/*
 * Controls which approval filters a user may see and the order in which they are listed.
 * isUserPermitted hides change, release and purchase pending-approval filters when the module is
 * off or the user lacks access. It keeps "my_cm_" filters only when they match a module with
 * approvals. finaliseFiltersListForUser reorders the list and relabels or drops those module
 * filters.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.util.ApprovalSDModuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalFilterImpl extends DefaultFilterImpl {

	public ApprovalFilterImpl(Entity e) {
		super(e);
	}

	@Override
	public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
		try {
			String filterName = filterDetails.getString("name");
			// Only the SHOW_ALL operation gets these checks. A purchase filter stays visible if
			// the user has a view role or has pending approvals, provided the module is enabled.
			// Any exception is swallowed and the decision falls through to the parent.
			if ("SHOW_ALL".equals(operation.name())) {
				if (filterName.equals("my_change_pending_approvals") && ((!AccessTheChange.getInstance().toAccessChangeModule()) || (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")))) {
					return false;
				} else if (filterName.equals("my_release_pending_approvals") && ((!ReleaseAuthUtil.getInstance().canAccessReleaseTab()) || (!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)))) {
					return false;
				} else if (filterName.equals("my_purchase_pending_approvals") && (((!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR"))) && (MultiLevelApprovalUtil.getInstance().getPendingApprovalsCountForUser(userID, filterName) == 0)) || (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")))) {
					return false;
				} else if (filterName.startsWith("my_cm_")) {
					return ApprovalSDModuleUtil.getModulesWithApprovals().stream().filter(m-> filterName.equals("my_"+m.getName()+"_pending_approvals")).findFirst().isPresent();
				}
			}
		} catch (Exception ex) {}
		return super.isUserPermitted(userID, operation, filterDetails);
	}

	/**
	 * Keeps the first filter, then the filters from index 5 onward, and appends indexes 1 to 4
	 * last. For example, filters a,b,c,d,e,f,g come out as a,f,g,b,c,d,e.
	 */
	public JSONArray finaliseFiltersListForUser(JSONArray filters, Long userID) {
		JSONArray result = new JSONArray();
		if (filters.length() > 0) {
			result.put(filters.get(0));
		}
		for (int i = 5; i < filters.length(); i++) {
			boolean include_filter = true;
			JSONObject filter = (JSONObject) filters.get(i);
			// Matching uses the stored display_name, which is then replaced by a translated label
			// naming the module. A module filter with no matching module is dropped.
			if (filter.getString("display_name").startsWith("my_cm_")) {
				String filterName = filter.getString("display_name");
				Optional<SDModule> sdModule = ApprovalSDModuleUtil.getModulesWithApprovals().stream().filter(m-> filterName.equals("my_"+m.getName()+"_pending_approvals")).findFirst();
				if (sdModule.isPresent()) {
					SDModule module = sdModule.get();
					String display_name = SDPAPIUtil.getI18NString("approvals.filter.modulependingapprovals", new String[] { module.getDisplayValue() });
					filter.put("display_name", display_name);
				} else {
					include_filter = false;
				}
			}
			if (include_filter) {
				result.put(filter);
			}
		}
		for (int i = 1; i < Math.min(filters.length(), 5); i++) {
			result.put(filters.get(i));
		}
		return result;
	}
}
