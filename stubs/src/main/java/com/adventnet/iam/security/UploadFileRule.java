// Stand-in for the security filter's upload file rule (com.adventnet.iam.security.UploadFileRule): which files a field may carry.
package com.adventnet.iam.security;

import java.util.Arrays;

public class UploadFileRule {

    private final String fieldName;
    private final String contentTypeName;
    private final long maxSizeInKB;
    private final String[] allowedExtensions;
    private String[] disAllowedExtensions;
    private ParameterRule fileNameRule;
    private boolean continueOnError;
    private boolean allowEmptyFile = true;

    public UploadFileRule(String fieldName, String contentTypeName, long maxSizeInKB, String[] allowedExtensions,
            String[] disAllowedExtensions, ParameterRule fileNameRule) {
        this.fieldName = fieldName;
        this.contentTypeName = contentTypeName;
        this.maxSizeInKB = maxSizeInKB;
        this.allowedExtensions = allowedExtensions;
        this.disAllowedExtensions = disAllowedExtensions;
        this.fileNameRule = fileNameRule;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public long getMaxSizeInKB() {
        return maxSizeInKB;
    }

    public String[] getAllowedExtensions() {
        return allowedExtensions;
    }

    public void setDisAllowedExtensions(String[] disAllowedExtensions) {
        this.disAllowedExtensions = disAllowedExtensions;
    }

    public void setFileNameRule(ParameterRule fileNameRule) {
        this.fileNameRule = fileNameRule;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    public void setContinueOnError(boolean continueOnError) {
        this.continueOnError = continueOnError;
    }

    public void setAllowEmptyFile(boolean allowEmptyFile) {
        this.allowEmptyFile = allowEmptyFile;
    }

    /** Checks a file's name, extension and size; throws the error code that the first failed check names. */
    void validate(String fileName, long size) {
        if (fileNameRule != null) {
            fileNameRule.validate(fieldName, fileName);
        }
        String extension = fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        if ((allowedExtensions != null && !Arrays.asList(allowedExtensions).contains(extension))
                || (disAllowedExtensions != null && Arrays.asList(disAllowedExtensions).contains(extension))) {
            throw new IAMSecurityException("INVALID_FILE_EXTENSION", fieldName, fileNameRule);
        }
        if (size == 0 && !allowEmptyFile) {
            throw new IAMSecurityException("EMPTY_FILE_NOT_ALLOWED", fieldName, fileNameRule);
        }
        if (maxSizeInKB > 0 && size > maxSizeInKB * 1024L) {
            throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE", fieldName, fileNameRule);
        }
    }
}
