// Stand-in for the sign-in service's callback (com.adventnet.authentication.callback.ServiceCallback): the name of the service signed in to.
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class ServiceCallback implements Callback {

    private String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
