// Stand-in for the security filter's uploaded file item (com.adventnet.iam.security.UploadedFileItem): one file of a multipart request, kept on disk.
package com.adventnet.iam.security;

import java.io.File;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class UploadedFileItem {

    private final DiskFileItem diskFileItem;
    private final File uploadedFile;
    private final String detectedContentType;
    private IAMSecurityException exception;
    private String fileName;

    public UploadedFileItem(DiskFileItem diskFileItem, File uploadedFile, String detectedContentType) {
        this.diskFileItem = diskFileItem;
        this.uploadedFile = uploadedFile;
        this.detectedContentType = detectedContentType;
    }

    public String getFieldName() {
        return diskFileItem.getFieldName();
    }

    /** The name given to the file, else its own name without any folder the browser sent with it. */
    public String getFileName() {
        if (fileName != null) {
            return fileName;
        }
        String name = diskFileItem.getName();
        return name == null ? null : new File(name.replace('\\', '/')).getName();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return uploadedFile.length();
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public DiskFileItem getDiskFileItem() {
        return diskFileItem;
    }

    public String getDetectedContentType() {
        return detectedContentType;
    }

    /** The error that refused this file, or null when it passed its upload rule. */
    public IAMSecurityException getException() {
        return exception;
    }

    void setException(IAMSecurityException exception) {
        this.exception = exception;
    }
}
