/*
 * Extends the request action criteria with account, sub account and product. It labels ids 600,
 * 603 and 605 for the criteria picker, maps criteria columns back to those ids, and loads their
 * selectable values. The three overrides must agree on these ids, so that a saved criterion shows
 * with the right label and loads the right values.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SCPRequestActionExecutionUtil extends MSPRequestActionExecutionUtil{

	private static SCPRequestActionExecutionUtil instance = null;
	
	private static Logger logger = Logger.getLogger(SCPRequestActionExecutionUtil.class.getName());

	/**
	 * The JVM creates the instance when ObjectHolder is first loaded, on the first call here, and
	 * every later call gets that same object.
	 */
	public static SCPRequestActionExecutionUtil getInstance() {
		return ObjectHolder.instance;
	}

	private static class ObjectHolder {
		public static SCPRequestActionExecutionUtil instance = new SCPRequestActionExecutionUtil();
	}

	// Criteria ids: 600 account, 603 sub account, 605 product
	@Override
	public JSONObject getAutoAuctionCritValues(HttpServletRequest request, String isEdit) throws Exception {
		JSONObject criteriaObjectJSON = super.getAutoAuctionCritValues(request, isEdit);
		SDResourceBundle bnd = new SDResourceBundle(request);
		// Only the request's system fields gain the three entries.
		String module = request.getParameter("module");
		// A missing module parameter counts as the request module, and the match ignores case.
		if (module == null || "Request".equalsIgnoreCase(module)) {
			criteriaObjectJSON.put(Integer.toString(600), bnd.getString("sdp.requests.common.account"));
			criteriaObjectJSON.put(Integer.toString(603), bnd.getString("scp.account.subaccount"));
			criteriaObjectJSON.put(Integer.toString(605), bnd.getString("sdp.admin.sla.addsla.criteria.product"));
		}
		return criteriaObjectJSON;
	}

	@Override
	public String getSelectValue(Criteria crit) throws Exception {
		String name = crit.getColumn().getColumnName();
		// Example: a criterion on SUBACCOUNTID returns "603". Any other column is resolved by the
		// parent.
		if ("ACCOUNTID".equals(name)) {
			return Integer.toString(600);
		} else if ("SUBACCOUNTID".equals(name)) {
			return Integer.toString(603);
		} else if ("PRODUCT_ID".equals(name)) {
			return Integer.toString(605);
		}
		return super.getSelectValue(crit);
	}

    /**
     * Only the request module is handled. Ids 600 and 603 both read SDOrganization and 605 reads
     * ComponentDefinition. Anything else goes to the parent.
     */
    @Override
    protected Vector getValueVectorForCriteria(Vector vector, int criteria, String module) throws Exception {
        if (!"request".equalsIgnoreCase(module) || (criteria != 600 && criteria != 603 && criteria != 605)) {
            return super.getValueVectorForCriteria(vector, criteria, module);
        }
        // The lookups below read ORG_ID/NAME from SDOrganization or COMPONENTID/COMPONENTNAME from
        // ComponentDefinition, and each is passed the incoming vector.
        Vector vectorToReturn = new Vector();            
        if ("request".equalsIgnoreCase(module)) {
           if (criteria == 600 || criteria == 603) {
                vectorToReturn = DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vector);
            }
            if (criteria == 605) {
                vectorToReturn = DBUtilities.getInstance().getResultVector("ComponentDefinition", null, "COMPONENTID", "COMPONENTNAME", vector);
            }
        }
        return vectorToReturn;
    }

}
