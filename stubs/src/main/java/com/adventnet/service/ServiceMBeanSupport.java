// Stand-in for the application server's service base (com.adventnet.service.ServiceMBeanSupport): the framework
// start does not run these services (see conf/services.conf for the ones it does).
package com.adventnet.service;

public class ServiceMBeanSupport {
}
