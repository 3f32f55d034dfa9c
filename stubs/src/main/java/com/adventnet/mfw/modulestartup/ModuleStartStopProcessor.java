// Stand-in for the framework's module start hook (com.adventnet.mfw.modulestartup.ModuleStartStopProcessor):
// what the framework start runs, from conf/services.conf, around the module's start.
package com.adventnet.mfw.modulestartup;

public interface ModuleStartStopProcessor {
    void preStartProcess() throws Exception;

    void initialize() throws Exception;

    void postStartProcess() throws Exception;

    void stopProcess() throws Exception;
}
