// Stand-in for the framework's service contract (com.adventnet.mfw.service.Service): what the framework
// start creates and starts from conf/services.conf.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {
    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
