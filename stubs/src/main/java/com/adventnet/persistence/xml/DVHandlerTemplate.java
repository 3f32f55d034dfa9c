// Stand-in for the framework's dynamic value handler template (com.adventnet.persistence.xml.DVHandlerTemplate): the
// handler that a column of the data dictionary names for its dynamic values, with the attributes configured for it.
package com.adventnet.persistence.xml;

import java.util.Properties;

public class DVHandlerTemplate {
    private final DynamicValueHandler handler;
    private final Properties configuredAttributes;

    public DVHandlerTemplate(DynamicValueHandler handler, Properties configuredAttributes) {
        this.handler = handler;
        this.configuredAttributes = configuredAttributes;
    }

    public DynamicValueHandler getDynamicValueHandler() {
        return handler;
    }

    public Properties getConfiguredAttributes() {
        return configuredAttributes;
    }
}
