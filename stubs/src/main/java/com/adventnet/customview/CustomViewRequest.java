// Stand-in for the custom view request (com.adventnet.customview.CustomViewRequest): a select query with the service
// settings and named values that the service providers read.
package com.adventnet.customview;

import com.adventnet.customview.service.ServiceConfiguration;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Map;

public class CustomViewRequest {

    private final SelectQuery selectQuery;
    private DataObject customViewConfiguration;
    private final Map<String, ServiceConfiguration> serviceConfigurations = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public CustomViewRequest(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    /** The view's configuration, or null when the request was made from a bare query. */
    public DataObject getCustomViewConfiguration() {
        return customViewConfiguration;
    }

    public void setCustomViewConfiguration(DataObject customViewConfiguration) {
        this.customViewConfiguration = customViewConfiguration;
    }

    public void putServiceConfiguration(ServiceConfiguration configuration) {
        serviceConfigurations.put(configuration.getServiceName(), configuration);
    }

    public ServiceConfiguration getServiceConfiguration(String serviceName) {
        return serviceConfigurations.get(serviceName);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Object getWithDefault(String name, Object defaultValue) {
        Object value = values.get(name);
        return value == null ? defaultValue : value;
    }

    @Override
    public String toString() {
        return "CustomViewRequest[" + selectQuery + ", " + values + "]";
    }
}
