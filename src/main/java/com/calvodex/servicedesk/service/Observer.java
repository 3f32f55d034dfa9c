package com.calvodex.servicedesk.service;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.OperationInfo;

import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * An observer of the writes that OperationsHandleInterceptor watches (conf/Observers.xml names each
 * observer's class and the modules of conf/OperationHandler.xml it follows).
 */
public interface Observer {

    /**
     * The modules this observer follows.
     */
    HashSet getModules();

    /**
     * Told of a write that touched the given modules of this observer; isModuleCreateDeleteOperation
     * when the write added or deleted the modules' own entity (the table of the Module element).
     */
    void publish(OperationInfo operationInfo, LinkedHashSet<String> modulesToCheck, boolean isModuleCreateDeleteOperation) throws DataAccessException, Exception;
}
