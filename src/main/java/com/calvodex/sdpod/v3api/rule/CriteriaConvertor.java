package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/**
 * Turns a rule's conditions into query criteria.
 */
public interface CriteriaConvertor {

	Criteria convert(ConditionalOperator condition) throws Exception;
}
