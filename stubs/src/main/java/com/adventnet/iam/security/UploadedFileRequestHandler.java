// Part of the security filter stand-in (com.adventnet.iam.security): Struts' multipart handler (struts-config.xml's
// controller) for the requests whose body the filter has already parsed. It hands Struts the filter's form fields and the
// files that passed their upload rules, each as a FormFile over the filter's copy on disk, under the field's name where
// the action's form has that property (Struts 1.3.10 fails on a file field its form lacks); the filter deletes the files.
package com.adventnet.iam.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;

public class UploadedFileRequestHandler implements MultipartRequestHandler {

    private ActionServlet servlet;
    private ActionMapping mapping;
    private final Hashtable<String, Object> textElements = new Hashtable<>();
    private final Hashtable<String, Object> fileElements = new Hashtable<>();
    private final Hashtable<String, Object> allElements = new Hashtable<>();

    @Override
    public void handleRequest(HttpServletRequest request) {
        textElements.putAll(request.getParameterMap());
        SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
        if (wrapper != null && wrapper.isMultipartRequest()) {
            Object form = mapping == null || mapping.getAttribute() == null ? null : "session".equals(mapping.getScope())
                    ? request.getSession().getAttribute(mapping.getAttribute()) : request.getAttribute(mapping.getAttribute());
            for (UploadedFileItem item : wrapper.getMultipartFiles()) {
                if (item.getException() == null && form != null && PropertyUtils.isWriteable(form, item.getFieldName())) {
                    fileElements.put(item.getFieldName(), new UploadedFormFile(item));
                }
            }
        }
        allElements.putAll(textElements);
        allElements.putAll(fileElements);
    }

    @Override
    public Hashtable getTextElements() {
        return textElements;
    }

    @Override
    public Hashtable getFileElements() {
        return fileElements;
    }

    @Override
    public Hashtable getAllElements() {
        return allElements;
    }

    @Override
    public void rollback() {
    }

    @Override
    public void finish() {
    }

    @Override
    public void setServlet(ActionServlet servlet) {
        this.servlet = servlet;
    }

    @Override
    public ActionServlet getServlet() {
        return servlet;
    }

    @Override
    public void setMapping(ActionMapping mapping) {
        this.mapping = mapping;
    }

    @Override
    public ActionMapping getMapping() {
        return mapping;
    }

    /** One file the filter took in, as Struts' form file. */
    private static class UploadedFormFile implements FormFile {

        private final UploadedFileItem item;
        private String fileName;
        private String contentType;

        UploadedFormFile(UploadedFileItem item) {
            this.item = item;
            this.fileName = item.getFileName();
            this.contentType = item.getDiskFileItem().getContentType();
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        @Override
        public int getFileSize() {
            return (int) item.getFileSize();
        }

        @Override
        public void setFileSize(int size) {
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public byte[] getFileData() throws IOException {
            return Files.readAllBytes(item.getUploadedFile().toPath());
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(item.getUploadedFile());
        }

        @Override
        public void destroy() {
        }
    }
}
