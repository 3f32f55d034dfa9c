// Stand-in for the custom view template values service settings (com.adventnet.customview.service.SQTemplateValuesServiceConfiguration):
// the values for a query's template variables.
package com.adventnet.customview.service;

import java.util.Map;

public class SQTemplateValuesServiceConfiguration implements ServiceConfiguration {

    private final Map templateValues;

    public SQTemplateValuesServiceConfiguration(Map templateValues) {
        this.templateValues = templateValues;
    }

    public Map getTemplateValues() {
        return templateValues;
    }

    @Override
    public String getServiceName() {
        return "SQTEMPLATEVALUES_SERVICE";
    }
}
