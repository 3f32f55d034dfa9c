/*
 * Validates solution settings before they are saved by checking the ReviewDateReached parameter in
 * the new data against a fixed set of accepted values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;

import org.json.JSONObject;

public class SolutionSettingsHandler extends SettingsDefaultHandler{

	public SolutionSettingsHandler(SettingsEntity entity) {
		super(entity);
	}
	
	/**
	 * If the new data holds a ReviewDateReached row, its value must be markExpired, moveUnapproved
	 * or leaveSolution, otherwise error 4001 names the parameter; a null value also fails. Without
	 * that row nothing is checked, and inputJSON and oldDO are not consulted.
	 */
	protected void validateInputData(JSONObject inputJSON,DataObject newDO,DataObject oldDO) throws Exception{
		boolean isValidData = true;
		Criteria c = new Criteria(Column.getColumn("SolutionGlobalConfig", "PARAMETER"),"ReviewDateReached",QueryConstants.EQUAL);
		Row row = newDO.getRow("SolutionGlobalConfig",c);
		if(row != null){
			String paramName = (String)row.get("PARAMETER");
			String paramValue = (String)row.get("PARAMVALUE");
			isValidData = "markExpired".equals(paramValue) || "moveUnapproved".equals(paramValue) || "leaveSolution".equals(paramValue);
			if(!isValidData){
				throw new SDPAPIException("Invalid value provided for Solution Setting", 4001,paramName);
			}
		}
	}
}
