/*
 * Adds account scoping to field and form rules. Template field JSON from the parent goes through
 * MSPDeskUtil for extra handling. Saving a rule replaces its RuleAccountMapping rows with one row
 * per account id in "ruleSelAccounts", or one row with a null account when the parameter is absent
 * or empty. Listing rules for template "-1" runs the parent with an empty MSPThreadLocal map.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;

import org.json.JSONObject;

public class MSPFieldFormRulesAction extends FieldFormRulesAction{
	public JSONObject getTemplateFieldJSON(String module,String tempId,JSONObject fieldObject,HttpServletRequest request) throws Exception{
		JSONObject fieldJSON = super.getTemplateFieldJSON(module, tempId, fieldObject, request);
		return MSPDeskUtil.getInstance().getRuleFieldJSON(module, tempId, fieldJSON, request);
	}
	
	public Long saveRule(HttpServletRequest request,JSONObject ruleObject,String tempId,String module,String jsCode,String ruleId) throws Exception{
		Long ruleid = super.saveRule(request, ruleObject, tempId, module, jsCode, ruleId);
		// Mappings are rewritten only when the caller passes a ruleId. The string ruleId is used
		// for them, not the returned ruleid.
		if(ruleId != null){
			Criteria ruleAccCrit = new Criteria(Column.getColumn("RuleAccountMapping", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
			try {
				// The old mappings are deleted in a transaction that is committed only after the new
				// rows are saved.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().delete( ruleAccCrit );
			} catch (Exception e) {
				// If begin or delete fails, the transaction is rolled back and a bare Exception
				// without the cause is thrown.
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				throw new Exception();
			}
			String selectedAccounts = request.getParameter("ruleSelAccounts");
			try{
				// Loads the whole RuleAccountMapping table into a data object. The new rows are
				// added to it, and update writes it back.
				SelectQuery sq = new SelectQueryImpl(Table.getTable("RuleAccountMapping"));
				sq.addSelectColumn(Column.getColumn("RuleAccountMapping", "*"));
				DataObject dob = ResourcesUtil.getInstance().get(sq);
				if(selectedAccounts !=null && !"".equals(selectedAccounts)){
					// For example, "3,5" gives two rows, with ACCOUNTID 3 and 5. "3, 5" makes
					// Long.parseLong fail on " 5", which rolls back the delete as well.
					String accIdArray[] = selectedAccounts.split(",");
					if(accIdArray !=null){
						for(int i=0; i<accIdArray.length;i++){
							//Adding values in the RuleAccountMapping table
							Row ruleAccMappingRow = new Row("RuleAccountMapping");
							Long accountId = Long.parseLong(accIdArray[i]);
							ruleAccMappingRow.set("RULEID", ruleId);
							ruleAccMappingRow.set("ACCOUNTID", accountId);
							ruleAccMappingRow.set("INACTIVE", Boolean.FALSE);
							dob.addRow(ruleAccMappingRow);
						}
					}
				}else{
					// An absent or empty selection is stored as a single mapping whose account is
					// null.
					Row ruleAccMappingRow = new Row("RuleAccountMapping");
					ruleAccMappingRow.set("RULEID", ruleId);
					ruleAccMappingRow.set("ACCOUNTID", null);
					ruleAccMappingRow.set("INACTIVE", Boolean.FALSE);
					dob.addRow(ruleAccMappingRow);
				}
				ResourcesUtil.getInstance().update(dob);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}catch(Exception e){
				e.printStackTrace();
				// Rollback is attempted only while a transaction is still associated, for example
				// not after begin has failed.
				if(ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION){
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				}
				throw e;
			}
		}
		return ruleid;
	}

	public JSONObject ruleList(HttpServletRequest request) {
		JSONObject allDataJson = new JSONObject();
		String templateId = request.getParameter("templateId");
		if("-1".equals(templateId)){
			// The current map is saved and restored in finally, so the empty map applies only to
			// the parent call, even if it throws.
			HashMap mspThreadLocalMap = MSPThreadLocal.get();
			try{
				MSPThreadLocal.set(new HashMap());
				allDataJson = super.ruleList(request);
			}finally{
				MSPThreadLocal.set(mspThreadLocalMap);
			}
		}
		else{
			 allDataJson = super.ruleList(request);

		}
		return allDataJson;
	}

}
