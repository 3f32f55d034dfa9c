// Stand-in for the application server's service base (com.adventnet.service.ServiceMBeanSupport): a service of
// conf/services.conf, which the framework start creates and starts (createService, startService) and stops.
package com.adventnet.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;

public class ServiceMBeanSupport implements Service {

    protected void createService() throws Exception {
    }

    protected void startService() throws Exception {
    }

    protected void stopService() throws Exception {
    }

    protected void destroyService() throws Exception {
    }

    @Override
    public void create(DataObject serviceDO) throws Exception {
        createService();
    }

    @Override
    public void start() throws Exception {
        startService();
    }

    @Override
    public void stop() throws Exception {
        stopService();
    }

    @Override
    public void destroy() throws Exception {
        destroyService();
    }
}
