package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

/**
 * The product types answered through the API of their module. A product type adds no filter to
 * the values its referring fields may take unless it says so.
 */
public abstract class ProductTypeApiUtil implements ProductTypeEntity
{
	/**
	 * The criteria that keeps the values of a referring field to those given in the input; null
	 * for none.
	 */
	public Criteria getIncludedInputFieldsCriteria(Criteria baseCriteria, Entity referEntity, Long referringEntityID, Field referringField, Object referEntityData, Object currentValueInDB, ArrayList<Join> joinsForInput, APIRequest apiRequest) throws Exception
	{
		return null;
	}
}
