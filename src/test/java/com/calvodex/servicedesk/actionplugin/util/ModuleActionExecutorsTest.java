package com.calvodex.servicedesk.actionplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.actionplugin.change.ChangeActionExecutor;
import com.calvodex.servicedesk.actionplugin.project.ProjectActionExecutor;

import org.junit.jupiter.api.Test;

/** The executors of the modules' external actions, as the external action jobs take them (conf/ModuleActionExecutors.properties). */
class ModuleActionExecutorsTest {

    @Test
    void eachModuleHasItsExecutor() throws Exception {
        TestDatabase.open();
        assertEquals(ChangeActionExecutor.class, ActionExecutionUtil.getInstance().getModuleActionExecutor("Change").getClass());
        assertEquals(ProjectActionExecutor.class, ActionExecutionUtil.getInstance().getModuleActionExecutor("Project").getClass());
    }
}
