/*
 * Checks that the records chosen in one field of an entity are all linked, through a configured
 * chain of table joins, to one of a set of allowed target IDs. validate reads the chosen IDs from
 * the bean and resolves the allowed IDs from the validation config. It then builds one select over
 * the base table and its child tables, and returns true when no row breaks the rule.
 * getCustomCriteria is the hook subclasses override to add conditions that further limit which
 * rows count as violations.
 */
package com.adventnet.mspdesk.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.validator.util.MSPV3ValidationFWUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPV3DataBaseModelValidator implements MSPV3ValidatorInterface{
	
	private static Logger logger = Logger.getLogger(MSPV3DataBaseModelValidator.class.getName());
	
	/**
	 * Accepts either a single object or an array of objects, collecting each "id" as a Long; null
	 * or JSON null yields an empty list. Any other non-array value is cast to JSONObject and so
	 * throws.
	 */
	protected ArrayList<Long> getBaseColumnValues(Object baseColumnInputJSON) throws Exception{
		ArrayList<Long> baseColumnValues = new ArrayList<>();
		if(baseColumnInputJSON != null && !JSONObject.NULL.equals(baseColumnInputJSON)) {
			if(baseColumnInputJSON.getClass().isInstance(new JSONArray())){
				int arrayLen = ((JSONArray)baseColumnInputJSON).length();
				for(int itr=0; itr<arrayLen; itr++){
					baseColumnValues.add(((JSONArray)baseColumnInputJSON).getJSONObject(itr).getLong("id"));
				}
			}else{
				baseColumnValues.add(((JSONObject)baseColumnInputJSON).getLong("id"));
			}	    
		}
		return baseColumnValues;
	}

	@Override
	public final boolean validate(JSONObject validationJSON, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception{
		boolean returnValue = false;
		
		String baseField = validationJSON.optString("field");
		ArrayList<Long> baseColumnValues = getBaseColumnValues(currentBean.opt(baseField));
		logger.log(Level.FINE, "baseColumnValues = "+baseColumnValues.toString());
		// Nothing selected means nothing to check, so the field passes.
		if(baseColumnValues.isEmpty()){
			return true;
		}
		
		JSONArray targetColumnJsonArrValues = MSPV3ValidationFWUtil.getInstance().getTargetColumnValues(validationJSON);
		logger.log(Level.FINE, "targetColumnJsonArrValues = "+targetColumnJsonArrValues);
		Iterator iterator = targetColumnJsonArrValues.iterator();
		ArrayList<Long> targetColumnValues = new ArrayList<>();
		while(iterator.hasNext()){
			String targetColumnValueStr = (String)iterator.next();
			// Each configured target string may be a placeholder resolved against the bean;
			// strings that resolve to null are dropped, and if none remain the check passes.
			Long targetColumnValue = MSPV3ValidationFWUtil.getInstance().getTargetValueWithPlaceholder(targetColumnValueStr, currentBean);
			if(targetColumnValue != null){
				targetColumnValues.add(targetColumnValue);
			}
		}
		logger.log(Level.FINE, "targetColumnValues = "+targetColumnValues.toString());
		
		if(targetColumnValues.isEmpty()){
			return true;
		}
		
		JSONObject validatorJSON = validationJSON.getJSONObject("validator");

		JSONObject baseTableJSON = validatorJSON.optJSONObject("base_table");
		String baseTable = baseTableJSON.getString("name");
		String baseTableAlias = baseTableJSON.optString("alias", baseTable);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable, baseTableAlias));
		sql.addSelectColumn(Column.getColumn(baseTableAlias, "*"));

		String baseColumnName = baseTableJSON.getString("field_column");
		Column baseColumn = Column.getColumn(baseTableAlias, baseColumnName);	
		// cri1 limits the query to the selected records; cri2 below finds those whose linked
		// target value lies outside the allowed set.
		Criteria cri1 = new Criteria(baseColumn, baseColumnValues.toArray(), QueryConstants.IN);

		Boolean allowNull = validatorJSON.optBoolean("allowNull");
		
		JSONObject childTableJSON = baseTableJSON;
		// Walk the chain of child tables, joining each one to its parent
		while(childTableJSON.optJSONObject("child") != null){
			
			String tempBaseTableName = childTableJSON.getString("name");
			String tempBaseTableAlias = childTableJSON.optString("alias", tempBaseTableName);
			childTableJSON = childTableJSON.getJSONObject("child");
			String childTableName = childTableJSON.getString("name");
			String childTableAlias = childTableJSON.optString("alias", childTableName);
			JSONObject joinColumns = childTableJSON.getJSONObject("join_columns");
			String joinTypeStr = childTableJSON.getString("join_type");
			// "LEFT_JOIN" in any letter case gives type 1; every other join_type string gives 2.
			int joinType = "LEFT_JOIN".equalsIgnoreCase(joinTypeStr)?1:2;
			
			sql.addJoin(new Join(tempBaseTableName, childTableName, 
					new String[] { joinColumns.getString("base") }, 
					new String[] { joinColumns.getString("child") }, 
					tempBaseTableAlias, childTableAlias, joinType));
			sql.addSelectColumn(Column.getColumn(childTableAlias, "*"));	
		}
		// After the loop, childTableJSON is the last table in the chain, which holds the column
		// compared against the target values.
		String targetTableAlias = childTableJSON.optString("alias", childTableJSON.getString("name"));
		String targetColumnName = childTableJSON.getString("criteria_column");
		Column targetColumn = Column.getColumn(targetTableAlias, targetColumnName);
		Criteria cri2 = new Criteria(targetColumn, targetColumnValues.toArray(), QueryConstants.NOT_IN);
		
		Criteria custCrit = getCustomCriteria(baseColumn, currentBean, targetColumnValues);
		
		if(custCrit != null){
				cri2 = custCrit.and(cri2);
		}
		
		// optBoolean yields false when the key is absent, so the non-null condition is added only
		// when allowNull is true; rows whose target column is null are then not counted as
		// violations.
		if(allowNull != null && allowNull.equals(true)){
			cri2 = cri2.and(new Criteria(targetColumn, null, QueryConstants.NOT_EQUAL));
		}

	    sql.setCriteria(cri1.and(cri2));
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE, "dataObject = \n"+dataObject);
		// Any returned row is a selected record linked to a disallowed target. Example: selected
		// IDs [5, 7] and allowed [100]; if record 7 joins to target 200, a row comes back and
		// validate returns false.
		if(dataObject.isEmpty()){
			return true;
		}
		
		return returnValue;
	}

	/**
	 * The default adds no condition; a non-null result is ANDed with the NOT IN criterion, so it
	 * can only shrink the set of violating rows.
	 */
	protected Criteria getCustomCriteria(Column baseColumn, EntityBeanObject currentBean, ArrayList<Long> targetColumnValues) throws Exception {
		return null;
	}

}
