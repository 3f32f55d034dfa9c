/*
 * Wraps a servlet request so that values gathered outside its parameter map can be read through
 * getParameter and getParameterValues. A caller runs initFileUpload, which branches on the content
 * type. For multipart requests it copies the uploads to disk and the request parameters into
 * dataMap. For URL-encoded requests it extracts an INPUT_DATA field from the body into
 * payloadString. File names, sizes and folders are then stored in dataMap under fixed keys, for
 * the parameter overrides to serve. Files that fail at any step are listed by their original name
 * in failedUploads.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.FileUtils;

public class SDHttpRequestWrapper extends HttpServletRequestWrapper {

    HttpServletRequest httpRequest = null;

    /**
     * Fallback values for the parameter overrides. They are filled by parsing and by
     * initFileUpload, or seeded by the Map constructor.
     */
    HashMap dataMap = new HashMap();
    /**
     * attach, attSize and inlineImages grow as comma-terminated lists with one entry per stored
     * file, e.g. "a.txt,b.png,".
     */
    String attach = "", attPath = "", attSize = "", inlineImages = "", inlineImgFolder = "", technicianId = "";
    String entity = "", entityid = null;
    SDPAPIForm apiForm = null;
    private String payloadString = "";

    public SDHttpRequestWrapper(HttpServletRequest request, SDPAPIForm apiForm) {
        super(request);
        this.httpRequest = request;
        this.apiForm = apiForm;
    }

    /**
     * The map is copied, so later changes to the caller's map are not seen here; apiForm stays
     * null with this constructor.
     */
    public SDHttpRequestWrapper(HttpServletRequest request, Map dataMap) {
        super(request);
        this.httpRequest = request;
        this.dataMap = new HashMap(dataMap);
    }

    public void initFileUpload(String entity) {

        // apiForm is read first, so this method needs the SDPAPIForm constructor. For the
        // attachment entities with an empty entity argument, nothing is parsed or stored.
        if (("attachment".equals(apiForm.getEntity()) || "attachments".equals(apiForm.getEntity())) && "".equals(entity)) {
            return;
        }

        this.entity = entity;
        try {
            String contentType = httpRequest.getContentType();

            if (contentType != null && contentType.contains("multipart/form-data")) {
                getValuesFromMultiPart();
            } else if (contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
                getPayloadParameters();
            }

            // These puts run after the multipart path has copied request parameters, so they
            // replace any parameter named attach, attSize, attPath, INLINEIMAGES or MOD_IND. An
            // exception during parsing skips them.
            dataMap.put("attach", attach);
            dataMap.put("attSize", attSize);
            dataMap.put("attPath", attPath);
            dataMap.put("INLINEIMAGES", inlineImages);
            dataMap.put("MOD_IND", inlineImgFolder);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * entityid is set before delegating so that uploadAttachment sees a module id.
     */
    public void initFileUpload(String entity, String entityid) {
        this.entityid = entityid;
        initFileUpload(entity);
    }

    /**
     * *******************TO get all the parameters and file values from request with multipart content type********************************
     */
    private void getValuesFromMultiPart() throws Exception {

        try {
            if (httpRequest.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) httpRequest.getAttribute("MULTIPART_FORM_REQUEST");
                Iterator<UploadedFileItem> itr = fileList.iterator();
                while (itr.hasNext()) {
                    UploadedFileItem uploadedFileItem = itr.next();
                    // Each item has its own try, so one failed copy is recorded and the loop goes
                    // on to the next file.
                    if (uploadedFileItem.getException() == null) {
                        try {
                            uploadAttachment(uploadedFileItem);
                        } catch (Exception uploadExp) {
                            uploadExp.printStackTrace();
                            failedUploads.add(uploadedFileItem.getFileName());
                        }
                    } else {
                        failedUploads.add(uploadedFileItem.getFileName());
                    }
                }
            }

            //storing normal request params and values
            Enumeration<String> params = httpRequest.getParameterNames();
            while (params.hasMoreElements()) {
                String param = params.nextElement();
                dataMap.put(param, httpRequest.getParameter(param));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * *******************TO get all the parameters from request with urlencoded content type********************************
     */
    private void getPayloadParameters() throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferReader = httpRequest.getReader();

        String line;
        // Lines are joined without separators before the body is split on '&'.
        while ((line = bufferReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        String[] stringBuilderArr = stringBuilder.toString().split("&");
        for (int i = 0; i < stringBuilderArr.length; i++) {
            String inputString = stringBuilderArr[i];
            // Only the first matching field is kept; when none matches, payloadString stays empty.
            if (inputString.startsWith("INPUT_DATA") || inputString.startsWith("input_data")) {
                payloadString = inputString;
                break;
            }
        }
        if ("".equals(payloadString)) {
            return;
        }
        // The whole field is decoded before the prefix is cut: "INPUT_DATA=%7B%7D" becomes
        // "INPUT_DATA={}", and removing the 11-character prefix leaves "{}".
        payloadString = URLDecoder.decode(payloadString, "UTF-8");

        if (payloadString.indexOf("INPUT_DATA=") != -1) {
            payloadString = payloadString.substring(payloadString.indexOf("INPUT_DATA=") + 11, payloadString.length());
        } else if (payloadString.indexOf("input_data=") != -1) {
            payloadString = payloadString.substring(payloadString.indexOf("input_data=") + 11, payloadString.length());
        }
    }

    public String getPayloadString() throws Exception{
        return payloadString;
    }

    @Override
    public String getParameter(String key) {
        String value = "";
        value = httpRequest.getParameter(key);
        // The real request wins unless its value is null or empty; then the dataMap entry is used.
        // An empty dataMap entry is returned as null rather than "".
        if (dataMap.containsKey(key) && (value == null || value.equals(""))) {
            value = dataMap.get(key).toString();
            if (value.equals("")) {
                return null;
            }
        }
        return value;
    }

    public void uploadAttachment(UploadedFileItem attachmentItem) throws Exception {

        // The default limit is 3 MB, 3145728 bytes. A GlobalConfig AttachmentSize value replaces
        // it and is read as megabytes, so "10" gives 10485760.
        long maxSize = 3 * 1024 * 1024;
        String moduleName = "".equals(this.entity) ? apiForm.getEntity() : this.entity;
        String moduleID = this.entityid;
        // Only the request module sets an inline image subfolder; for other modules
        // inlineImgFolder keeps its earlier value.
        if (moduleName.equals("request")) {
            inlineImgFolder = "WorkOrder";
        }

        // Commas are replaced because stored names are joined with commas and split on commas by
        // getParameterValues.
        String dummyFileName = attachmentItem.getFileName().replace(",", "_");
        String userAgent = httpRequest.getHeader("User-Agent");
        // A full Windows path is cut after its last backslash, e.g. C:\docs\a.txt becomes a.txt.
        if (userAgent != null && userAgent.contains("Windows") && dummyFileName.indexOf("\\") >= 0) {
            int idx = dummyFileName.lastIndexOf("\\");
            dummyFileName = dummyFileName.substring(idx + 1, dummyFileName.length());
        }

        String fileName = new File(dummyFileName).getName();
        fileName = StringUtil.getInstance().replaceSpecialCharactersInFileName(fileName);

        String targetPath = null;
        // The technician id names the per-user folder. When no current user id is found, the form
        // request's USERID parameter is used.
        Long userIDFromCred = ServiceDeskUtil.getInstance().getUserId();
        if (userIDFromCred != null) {
            technicianId = userIDFromCred.toString();
        } else {
            technicianId = apiForm.getHttpRequest().getParameter("USERID");
        }

        // AttachmentUtil checks the name only when a module id was given.
        if (moduleID != null && !"".equals(moduleID)) {
            fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(fileName, moduleName, technicianId, moduleID);
        }
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AttachmentSize", 0);
        Object globalObj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", cri);
        if (globalObj != null) {
            maxSize = Long.parseLong(globalObj.toString());
            maxSize = maxSize * 1024 * 1024;
        }

        long sizeInBytes = attachmentItem.getFileSize();

        // The test is strict, so a file of exactly maxSize bytes is recorded as failed.
        if (sizeInBytes < maxSize) {
            String baseFolder = "Attachments";
            // Attachments go under the relative path Attachments/module/technician. Inline images
            // go under the web root's inline folder, e.g. inline/WorkOrder/42 for the request
            // module.
            targetPath = baseFolder + File.separator + moduleName + File.separator + technicianId;
            if (attachmentItem.getFieldName().equals("INLINEIMAGES")) {
                baseFolder = httpRequest.getRealPath("/") + "inline";
                targetPath = baseFolder + File.separator + inlineImgFolder + File.separator + technicianId;
            }
            try {
                File uploadedFile = new File(targetPath + File.separator + fileName);
                // A target that resolves outside baseFolder is recorded as failed, and nothing is
                // written.
                if (!isInsideFolder(uploadedFile, new File(baseFolder))) {
                    failedUploads.add(attachmentItem.getFileName());
                    return;
                }
                File mkdir = new File(targetPath);
                mkdir.mkdirs();
                // The file is registered with apiForm only after the copy succeeds.
                FileUtils.copyFile(attachmentItem.getUploadedFile(), uploadedFile);
                apiForm.addFileUpload(uploadedFile);
                if (attachmentItem.getFieldName().equals("INLINEIMAGES")) {
                    inlineImages = inlineImages + fileName + ",";
                } else {
                    attach = attach + fileName + ",";
                    attSize = attSize + sizeInBytes + ",";
                    // attPath is overwritten on each attachment and leaves out the technician
                    // folder.
                    attPath = "Attachments" + File.separator + moduleName;
                }
            } catch (Exception exp) {
                exp.printStackTrace();
                failedUploads.add(attachmentItem.getFileName());
            }
        } else {
            failedUploads.add(attachmentItem.getFileName());
        }
    }

    /**
     * Compares canonical paths, so '..' is resolved first: Attachments/../x falls outside and
     * gives false. The added trailing separator keeps a sibling such as Attachments2 from matching
     * Attachments.
     */
    private static boolean isInsideFolder(File file, File folder) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public String[] getParameterValues(String key) {
        String[] requestValues = httpRequest.getParameterValues(key);
        // Request values are kept unless they are absent, or are a single empty string while
        // dataMap holds the key.
        if (requestValues != null && !(dataMap.containsKey(key) && requestValues.length == 1 && "".equals(requestValues[0]))) {
            return requestValues;
        }
        Object value = dataMap.get(key);
        if (value != null && !"".equals(value)) {
            // String.split drops trailing empty strings, so "a.txt,b.png," gives two values. A
            // missing or empty entry gives null.
            String[] parameterValues = value.toString().split(",");
            return parameterValues;
        } else {
            return null;
        }
    }

    /**
     * Original names of rejected or failed files; getFailedUploads returns this live list.
     */
    private List failedUploads = new ArrayList();

    public List getFailedUploads() {
        return this.failedUploads;
    }

    /**
     * Returns dataMap itself, so changes made through it show up in the parameter overrides.
     */
    public HashMap getUploadDetailsMap() {
        return dataMap;
    }
}
