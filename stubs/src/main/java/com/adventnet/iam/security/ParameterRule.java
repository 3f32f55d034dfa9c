// Stand-in for the security filter's parameter rule (com.adventnet.iam.security.ParameterRule): a parameter's name, allowed pattern and limits.
package com.adventnet.iam.security;

public class ParameterRule {

    private String paramName;
    private String allowedValueRegex;
    private String dataType = "String";
    private int maxLength = -1;
    private String jsonTemplate;
    private String arraySize;

    public ParameterRule() {
    }

    public ParameterRule(String paramName, String allowedValueRegex) {
        this.paramName = paramName;
        this.allowedValueRegex = allowedValueRegex;
    }

    public String getParamName() {
        return paramName;
    }

    public String getAllowedValueRegex() {
        return allowedValueRegex;
    }

    public void setAllowedValueRegex(String allowedValueRegex) {
        this.allowedValueRegex = allowedValueRegex;
    }

    public String getDataType() {
        return dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getJSONTemplate() {
        return jsonTemplate;
    }

    public void setJSONTemplate(String jsonTemplate) {
        this.jsonTemplate = jsonTemplate;
    }

    public String getArraySize() {
        return arraySize;
    }

    public void setArraySize(String arraySize) {
        this.arraySize = arraySize;
    }

    /**
     * Checks a value against the length limit and the allowed pattern; a pattern named "filename" allows
     * any name without path separators.
     */
    void validate(String name, String value) {
        if (value == null) {
            return;
        }
        if (maxLength >= 0 && value.length() > maxLength) {
            throw new IAMSecurityException("MORE_THAN_MAX_LENGTH", name, this);
        }
        if (allowedValueRegex == null) {
            return;
        }
        String regex = "filename".equals(allowedValueRegex) ? "[^/\\\\:*?\"<>|]+" : allowedValueRegex;
        if (!value.matches(regex)) {
            throw new IAMSecurityException("PATTERN_NOT_MATCHED", name, this);
        }
    }
}
