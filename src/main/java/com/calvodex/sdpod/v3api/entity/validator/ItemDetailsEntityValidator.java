/*
 * Validates checklist item definitions stored in the ItemDetails table. On add it enforces a
 * global cap on live items. For Radio fields it requires a bounded, non-empty option list and
 * rewrites that list without duplicates and with fresh orders. The validate step clears settings
 * that do not apply to the field type before checking length and range constraints, and the unique
 * check rejects a name already used by a non-deleted item.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemDetailsEntityValidator extends DefaultEntityValidator {

	public ItemDetailsEntityValidator(Entity e) {
		super(e);
	}
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		super.validateAndPreProcess(oldBean, newBean);
		APIRequest apiReq = APIContext.getAPIRequest();
		if(EntityOperation.ADD.equals(apiReq.operation)){
			// Counts every row with ISDELETED false across the whole table and rejects the add
			// once that count reaches the configured maximum. For example, with a maximum of 100
			// and 100 live items, the add fails.
			long checklist_items_count= Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_CHECKLIST_ITEMS", "CheckList_Items_Count"));
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ItemDetails"));
			sq.addSelectColumn(Column.getColumn("ItemDetails", "ITEMDETAILSID").count());
			sq.setCriteria(new Criteria(Column.getColumn("ItemDetails", "ISDELETED"), false, QueryConstants.EQUAL));
			long count = DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
			if (count >= checklist_items_count) {
				throw new SDPAPIException(this.entity.getErrorCode("tuple_properties"));
			}
		}
		String strFieldType = newBean.getString("field_type");
		if(strFieldType.equals("Radio")){
			int maxOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_ALLOWED", "Checklist_Radio_Additional_Field"));
			JSONArray pickListArray = newBean.optJSONArray("allowed_values");
			// A missing or empty list fails as a required field, while a list longer than
			// MAX_OPTIONS_ALLOWED gets its own message naming the limit.
			if(pickListArray==null || pickListArray.length()<=0 || pickListArray.length() > maxOptions){
				if(pickListArray!=null && pickListArray.length() > maxOptions){
					throw new SDPAPIException("sdp.admin.multiselect.max.options.alert",new Object[]{maxOptions},4001, "allowed_values");
				}
				throw new SDPAPIException(4012,"allowed_values");
			}
			JSONArray distinctArray = new JSONArray();
			HashSet<String> set =new HashSet<>();
			long order = 1;
			// Options are deduplicated on the trimmed name, blank names are dropped, and the
			// survivors get orders 1, 2, and so on in first-seen order. Example: names A, ' A',
			// '', B keep A with order 1 and B with order 2.
			for(int i=0;i<pickListArray.length();i++){
				JSONObject picklistBean = pickListArray.getJSONObject(i);
				String radioOption = picklistBean.getString("name").trim();
				if(!set.contains(radioOption) && !"".equals(radioOption)){
					set.add(radioOption);
					picklistBean.put("order", order);
					distinctArray.put(picklistBean);
					order++;
				}
			}
			// A list made only of blank or repeated names ends up empty and is rejected.
			if(distinctArray.length()<1){
				throw new SDPAPIException(4001,"allowed_values");
			}else{
				newBean.put("allowed_values", distinctArray);
			}
		}
	}
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// Only Radio fields keep allowed_values and Boolean fields lose all constraints, so
		// settings left over from another type are cleared before the checks run.
		String fieldType = currentBean.getString("field_type");
		if(!fieldType.equals("Radio")){
			currentBean.put("allowed_values", new JSONArray());
		}
		if(fieldType.equals("Boolean")){
			currentBean.put("constraints", new JSONArray());
		}
		constraintValidation(currentBean, fieldType);
		return super.validate(diff, currentBean, apiRequest);
	}

	/**
	 * Checks each constraint entry by name, and an unknown name fails with 4011. MIN_LENGTH must
	 * be 0 to 249 and MAX_LENGTH 1 to 250. Non-numeric values fail with 4001.
	 */
	public void constraintValidation(EntityBeanObject bean, String fieldType) throws SDPAPIException
	{
		JSONArray constraints = bean.optJSONArray("constraints");
		
		if (constraints != null && constraints.length() > 0) {
				Integer minLength = Integer.valueOf(0);
				Integer maxLength = Integer.valueOf(0);
			for (int i = 0; i < constraints.length(); i++) {
				JSONObject constraintBean = constraints.getJSONObject(i);
				String constraintName = constraintBean.getString("constraint_name");
				Constraint.FieldConstraint fieldConstraint;
				try {
					fieldConstraint = Constraint.FieldConstraint.getFieldConstraint(constraintName);
				} catch (Exception e) {
					throw new SDPAPIException(4011, constraintName);
				}
				
				Object constraintValue = constraintBean.get("constraint_value");
				
				switch (fieldConstraint) {
				case MIN_LENGTH:
					// Check whether valid minimum value
					try {
						minLength = Integer.parseInt(constraintValue.toString());
						
						if (minLength < 0) {
							throw new SDPAPIException("ae.asset.min.num.limit",new Object[]{0},4001, constraintName);
						}
						if(minLength >= 250){
							throw new SDPAPIException("ae.asset.max.num.limit",new Object[]{250},4001, constraintName);
						}
					} catch (NumberFormatException e) {
						throw new SDPAPIException("apicodes.4001", constraintName, 4001, constraintName);
					}
					break;
				case MAX_LENGTH:
					try {
						maxLength = Integer.parseInt(constraintValue.toString());
						// minLength holds a value only if MIN_LENGTH came earlier in the array,
						// otherwise 0. Example: min 10 then max 5 fails here, while max 5 then min
						// 10 passes this comparison.
						if(minLength > maxLength){
							throw new SDPAPIException("additional.field.range.greater",new Object[]{constraintName, minLength},4001, constraintName);
						}
						if (maxLength > 250) {
							throw new SDPAPIException("ae.asset.max.num.limit",new Object[]{250},4001, constraintName);
						}
						if (maxLength <= 0) {
							throw new SDPAPIException("ae.asset.min.num.limit",new Object[]{1},4001, constraintName);
						}
					} catch (NumberFormatException e) {
						throw new SDPAPIException("apicodes.4001", constraintName, 4001, constraintName);
					}
					break;
				case NUM_RANGE:
					// A range is written min:max with either side optional. '5:10' passes and
					// '10:5' fails. ':7' takes min as 0, and '5:' splits to one part, so only the
					// min is checked. A value without a colon fails.
					String numRange = constraintValue.toString();
					if (numRange.contains(":")) {
						Long minVal=0L, maxVal=0L;
						String[] numRangeSplitter = numRange.split("\\:");
						//Not an error since length is 0
						if(numRangeSplitter.length==0){break;}
						
						if (numRangeSplitter.length > 2) {
							throw new SDPAPIException("apicodes.4001", constraintName, 4001, constraintName);
						}
						if(!numRangeSplitter[0].trim().equals("")){
							try {
								// The SDPAPIException for a negative min is not a
								// NumberFormatException, so it passes through the catch unchanged.
								minVal=Long.parseLong(numRangeSplitter[0]);
								if (minVal < 0) {
									throw new SDPAPIException("ae.asset.min.num.limit",new Object[]{0},4001, constraintName);
								}
							} catch (NumberFormatException e) {
								throw new SDPAPIException("additional.field.range.invalid",constraintName,4001,constraintName);
							}
						}
						if (numRangeSplitter.length == 2 && !numRangeSplitter[1].trim().equals("")) {
							try {
								maxVal=Long.parseLong(numRangeSplitter[1]);
								if(minVal>maxVal){
									throw new SDPAPIException("additional.field.range.greater",4001,constraintName);
								}
							} catch (NumberFormatException e) {
								throw new SDPAPIException("additional.field.range.invalid",constraintName, 4001, constraintName);
							}
						}
					} else {
						throw new SDPAPIException("apicodes.4001", constraintName, 4001, constraintName);
					}
				}
			}
		}

	}

	/**
	 * The whole check is skipped when the request carries the unique_check_not_needed transient
	 * value. An update that leaves name unchanged defers to the base check. Otherwise only the
	 * name field is checked here, against non-deleted rows with exactly the same name, and other
	 * fields return true without the base check.
	 */
	@Override
	protected  boolean doIndividualUniqueCheck(Field field,EntityOperation oper,Map< String, FieldDiff > diff,EntityBeanObject currentBean )throws DataAccessException, Exception{
		APIRequest apiRequest = APIContext.getAPIRequest();
		boolean valid = true;
		if (apiRequest.getTransientValue("unique_check_not_needed")==null)
		{
			if(oper.equals(EntityOperation.UPDATE) && !diff.containsKey("name"))
			{
				return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
			}
			String name=currentBean.getString("name");
			
			if (field.getName().equalsIgnoreCase("name")) {
				SelectQuery sq = new SelectQueryImpl(Table.getTable("ItemDetails"));
				sq.addSelectColumn(Column.getColumn("ItemDetails", "ITEMDETAILSID"));
				sq.addSelectColumn(Column.getColumn("ItemDetails", "NAME"));
				sq.addSelectColumn(Column.getColumn("ItemDetails", "ISDELETED"));
				Criteria NameCrit = new Criteria(Column.getColumn("ItemDetails", "NAME"), name, QueryConstants.EQUAL);
				NameCrit = NameCrit.and(new Criteria(Column.getColumn("ItemDetails", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
				sq.setCriteria(NameCrit);
				DataObject dobj = DataAccessUtil.getInstance().get(sq);
				// Any live row with that name fails with 4008, and deleted items do not block
				// reuse of a name.
				if (!dobj.isEmpty()) {
					throw new SDPAPIException(4008, field.getName());

				}
			}
		}
		return valid;
	}
}
