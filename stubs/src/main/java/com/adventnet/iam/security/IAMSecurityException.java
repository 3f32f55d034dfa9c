// Stand-in for the security filter's exception (com.adventnet.iam.security.IAMSecurityException): an error code and the parameter it is about.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

    private final String errorCode;
    private String parameterName;
    private String embedParameterName;
    private String fieldName;
    private ParameterRule parameterRule;

    public IAMSecurityException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public IAMSecurityException(String errorCode, String parameterName, ParameterRule parameterRule) {
        this(errorCode);
        this.parameterName = parameterName;
        this.parameterRule = parameterRule;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getParameterName() {
        return parameterName;
    }

    public String getEmbedParameterName() {
        return embedParameterName;
    }

    void setEmbedParameterName(String embedParameterName) {
        this.embedParameterName = embedParameterName;
    }

    public String getFieldName() {
        return fieldName;
    }

    void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public ParameterRule getParameterRule() {
        return parameterRule;
    }
}
