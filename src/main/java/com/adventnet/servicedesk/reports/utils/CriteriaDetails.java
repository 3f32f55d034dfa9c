package com.adventnet.servicedesk.reports.utils;

import java.io.Serializable;

/**
 * bean class for the criteria that are selected in the Report Wizard.
 */
public class CriteriaDetails implements Serializable {
    /**
     * Public mutable fields. The class is Serializable, so adding or renaming a field changes its
     * serialized form.
     */
    public String value;
    public String matchType;
    public Long columnID;
    public String criteriaID;
    public String columnName;
    public String criteriaName;

}
