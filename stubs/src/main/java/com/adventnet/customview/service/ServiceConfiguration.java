// Stand-in for the custom view service settings (com.adventnet.customview.service.ServiceConfiguration): settings of
// one service, kept in a custom view request under the service's name.
package com.adventnet.customview.service;

public interface ServiceConfiguration {

    String getServiceName();
}
