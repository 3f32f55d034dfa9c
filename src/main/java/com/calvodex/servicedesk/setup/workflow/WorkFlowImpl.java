/*
 * Holds the per-rule state and default behaviour shared by the workflows. Criteria matching treats
 * missing criteria as a match and delegates to the subclass's matches otherwise. applyAction
 * records success after the dispatcher succeeds, and rule availability comes from the pre- and
 * post-rule iterators.
 */
package com.calvodex.servicedesk.setup.workflow;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.setup.workflow.action.ActionDispatcher;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;

import java.util.Iterator;
import java.util.logging.Logger;

public abstract class WorkFlowImpl implements WorkFlow {

	private static Logger logger = Logger.getLogger(WorkFlowImpl.class.getName());

	protected boolean isCascading = false;
	protected Criteria workFlowCriteria;
	protected ActionDispatcher workFlowAction;
	protected boolean isWorkFlowSuccess = false;

	protected Iterator preWorkFlowRuleIterator;
    protected Iterator postWorkFlowRuleIterator;

	public boolean isCascading() {
		return this.isCascading;
	}
        
        public boolean isWorkFlowSuccess() {
            return this.isWorkFlowSuccess;
        }

	/**
	 * With no criteria this returns true even for a null entity. With criteria, a null entity
	 * returns false.
	 */
	public boolean applyCriteria(EntityData entityDO) {
		if (workFlowCriteria == null) {
			return true;
		}

		if (entityDO != null) {
			return matches(entityDO, workFlowCriteria);
		} else {
			return false;
		}
	}

	/**
	 * isWorkFlowSuccess is only ever set to true here, so once a dispatch succeeds it stays true
	 * on this object. A missing dispatcher returns false.
	 */
	public boolean applyAction(EntityData entityDO) throws ServiceDeskException,Exception {
        if (workFlowAction != null && workFlowAction.dispatchAllActions(entityDO)) {
            isWorkFlowSuccess = true;
            return true;
        } else {
            return false;
        }
	}

	/**
	 * A null iterator for the requested kind means no further rules.
	 */
	public boolean hasNextWorkFlowRule(boolean forPreRule) {
		if( forPreRule && this.preWorkFlowRuleIterator != null && this.preWorkFlowRuleIterator.hasNext() ) {
			return true;
		} else if( !forPreRule && this.postWorkFlowRuleIterator != null && this.postWorkFlowRuleIterator.hasNext() ) {
			return true;
		}
		return false;
	}

	protected abstract boolean matches(EntityData inputData, Criteria workFlowCriteria);
}
