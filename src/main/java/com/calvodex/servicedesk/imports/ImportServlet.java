/*
 * Handles the project import workflow over HTTP, with GET and POST both going through one
 * dispatcher that checks project permissions before reading any parameter. A submitaction of
 * "import" runs an ADD through the internal API and prints its result JSON. Without input_data,
 * the servlet streams an .xls template or forwards to an upload page. Otherwise input_data is
 * parsed as JSON and picks a results download, a paged import history, the latest summary, header
 * extraction for field mapping, or the gathering of custom field aliases from uploaded MPP files.
 * One converter turns ImportHistory rows into JSON for both the history and the summary, and most
 * failures forward to the upload page with a message key.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.mpxj.CustomField;
import net.sf.mpxj.MPXJException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.mpp.MPPReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is a Servlet Class handles all the requests and responses for the
 * import operations
 */
public class ImportServlet extends HttpServlet {

    /**
     * Shared by every request, so log lines from concurrent imports interleave.
     */
    private static Logger logger = Logger.getLogger(ImportServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST are handled the same way, so every branch below can be reached by either
        // method.
        doOperation(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doOperation(request, response);
    }

    /**
     * Runs the permission check, then picks exactly one branch from the submitaction, input_data,
     * operation, results_path and list_info values.
     */
    private void doOperation(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        try {
            AeSdpBridgeInterface sdpBridge = null;
            // The bridge is loaded by name only in a ServiceDesk build; in any other build
            // sdpBridge stays null and the permission test below is not applied.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
            // The user needs both the right to view the projects tab and the AddProject
            // permission; lacking either one redirects to the error page.
            if (sdpBridge != null && (!sdpBridge.isUserAllowedToViewProjectsTab() || !sdpBridge.isUserPermittedTo("AddProject"))) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }
        } catch (Exception e) {
            // A failure to load or query the bridge is treated as a denial, and the method returns
            // without touching the import code.
            response.sendRedirect("/jsp/AuthError.jsp");
            return;
        }

        try {
            SDResourceBundle bnd = new SDResourceBundle(request);
            // The import action is tested first, so it wins even when operation or list_info are
            // also present.
            if (request.getParameter("submitaction") != null && "import".equals(request.getParameter("submitaction"))) {
                JSONObject inputData = new JSONObject(request.getParameter("input_data"));
                String entityName = inputData.getString("entity");
                // The entity name comes from the "entity" key of input_data; if that key is
                // missing, getString throws and the outer catch forwards to the upload page.
                APIRequest internalRequest = SDPAPIUtil.invokeAPICall(entityName, null, EntityOperation.ADD, inputData, null, "import", null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), ServiceDeskUtil.getInstance().getUserId(), Boolean.valueOf(true), null, Boolean.valueOf(true));
                response.getWriter().print(internalRequest.result.getResultJSON(EntityOperation.ADD).toString());
                return;
            } else if (request.getParameter("input_data") == null) {
                if (request.getParameter("operation") != null) {
                    // The operation value names the template file, and the resulting path is
                    // ../importProjXLS/<operation>.xls, relative to the working directory.
                    String operation = SecurityUtil.getInstance().removeDirectoryTraversalChars(request.getParameter("operation"));
                    String extension = ".xls";
                    File file = new File(new StringBuffer().append("..").append(File.separator).append("importProjXLS").append(File.separator).append(operation).append(extension).toString());
                    InputStream inputStream = new FileInputStream(file);
                    // The buffer is sized from the file length as an int, so the whole template is
                    // held in memory before it is sent.
                    byte[] bytes = new byte[(int) file.length()];
                    int offset = 0;
                    int numRead = 0;
                    // A single read may return fewer bytes than asked, so the loop keeps reading
                    // until the buffer is full or read returns -1. A 10000-byte file might come
                    // back in reads of 4096, 4096 and 1808.
                    while ((offset < bytes.length) && ((numRead = inputStream.read(bytes, offset, bytes.length - offset)) >= 0)) {
                        offset += numRead;
                    }
                    // If the stream ends before the buffer is full, the method logs and returns
                    // without writing any body.
                    if (offset < bytes.length) {
                        logger.log(Level.INFO, "File is too large to process");
                        return;
                    }
                    inputStream.close();
                    // Content-Length is set from the buffer before any body bytes are written.
                    response.setContentLength(bytes.length);
                    response.setHeader("Content-disposition", "attachment; filename=" + operation + extension);
                    response.setHeader("Pragma", "public");
                    response.setHeader("Cache-Control", "max-age=0");

                    OutputStream outputStream = response.getOutputStream();
                    outputStream.write(bytes);
                    outputStream.close();
                } else {
                    request.setAttribute("tabName", bnd.getString("sdp.header.projects"));
                    // A file_type of "mpp" shows the project import page; any other value, or
                    // none, shows the generic upload page.
                    if (request.getParameter("file_type") != null && "mpp".equals(request.getParameter("file_type"))) {
                        request.getRequestDispatcher("/project/ImportProject.jsp").forward(request, response);
                    } else {
                        request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
                    }
                }
            } else {

                JSONObject inputData = new JSONObject(request.getParameter("input_data"));
                request.setAttribute("tabName", bnd.getString("sdp.header.projects"));
                // results_path names one import's folder under
                // ../ImportResults/<helpdesk>/Projects/, and the file read inside it is always
                // Results.xls.
                if (inputData.has("results_path")) {
                    String fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(inputData.optString("results_path"));
                    String filePath = new StringBuffer().append("..").append(File.separator).append("ImportResults").append(File.separator).append(MDHThreadLocal.getHelpdesk()).append(File.separator).append("Projects").append(File.separator).append(fileName + File.separator + "Results.xls").toString();
                    File file = new File(filePath);
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(file);
                    } catch (FileNotFoundException fileNotFound) {
                        response.sendRedirect("/jsp/AuthError.jsp");
                        return;
                    }
                    byte[] bytes = new byte[(int) file.length()];
                    int offset = 0;
                    int numRead = 0;
                    while ((offset < bytes.length) && ((numRead = inputStream.read(bytes, offset, bytes.length - offset)) >= 0)) {
                        offset += numRead;
                    }
                    if (offset < bytes.length) {
                        // This overload treats the resource string as the log message and the
                        // literal text as its single parameter.
                        logger.log(Level.INFO, bnd.getString("sdp.request.import.adderror"), "File is too large to process");
                        return;
                    }
                    inputStream.close();
                    response.setContentLength(bytes.length);
                    response.setHeader("Content-disposition", "attachment; filename=" + "Results" + ".xls");
                    response.setHeader("Pragma", "public");
                    response.setHeader("Cache-Control", "max-age=0");

                    OutputStream outputStream = response.getOutputStream();
                    outputStream.write(bytes);
                    outputStream.close();
                } else {
                    // list_info is checked before operation, so a history request ignores any
                    // operation value.
                    if (inputData.has("list_info")) {
                        JSONObject importHistory = getImportHistory(inputData);
                        response.setHeader("Content-Type", "application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.getWriter().print(importHistory.toString());
                    } else {
                        String operation = inputData.optString("operation");
                        logger.log(Level.FINE, "step is : "+ operation);
                        // optString returns "" when operation is absent, so none of the
                        // comparisons match and the request writes no body.
                        if (operation.equals("import_summary")) {
                            JSONObject importSummary = getImportSummary(inputData);
                            request.setAttribute("summary", importSummary);
                            request.getRequestDispatcher("/import/ImportSummary.jsp").forward(request, response);
                        } else if (operation.equals("input_file")) {
                            String module = inputData.optString("entity");
                            String fileFormat = inputData.optString("file_format");
                            try {
                                // A missing attachment_id gives "" here, and Long.valueOf throws;
                                // the catch below then reports the "nofile" message.
                                Long attachmentID = Long.valueOf(inputData.optString("attachment_id"));
                                // Access to the attachment is checked before its row or file is
                                // read.
                                if (!ImportUtil.getInstance().hasAccessToAttachment(attachmentID,"project")) {
                                    response.sendRedirect("/jsp/AuthError.jsp");
                                    return;
                                }
                                // MPP files skip the field-mapping step, and the JSON from
                                // handleImport is returned directly.
                                if(fileFormat.equalsIgnoreCase(ImportUtil.FileType.MPP.toString())){
                                    JSONObject importResult = ImportUtil.getInstance().handleImport(attachmentID, inputData);
                                    response.setContentType("application/json");
                                    PrintWriter pout = response.getWriter();
                                    pout.print(importResult);
                                    pout.close();
                                }else{
                                    // Other formats are only handled for multipart requests; any
                                    // other content type leaves the response empty.
                                    if (request.getContentType().contains("multipart/form-data")) {
                                        int sheetNo = 0;
                                        Vector headers = null;
                                        if (fileFormat.equalsIgnoreCase(ImportUtil.FileType.XLS.toString()) || fileFormat.equalsIgnoreCase(ImportUtil.FileType.XLSX.toString())) {
                                            // sheet_no arrives 1-based and is stored 0-based, so
                                            // "2" becomes 1. Formats other than XLS and XLSX keep
                                            // sheet 0.
                                            sheetNo = Integer.parseInt(inputData.optString("sheet_no"));
                                            sheetNo--;
                                        }

                                        try {
                                            // valueOf needs the exact constant name, unlike the
                                            // case-insensitive checks above; a value that matches
                                            // no constant throws IllegalArgumentException, which
                                            // is caught by the generic handler below.
                                            ImportUtil.FileType fileType = ImportUtil.FileType.valueOf(fileFormat);
                                            ArrayList<Long> attachmentIdList = new ArrayList<Long>();
                                            attachmentIdList.add(attachmentID);
                                            // The attachment row supplies the stored relative path
                                            // and the id passed to the unzip step.
                                            Row row = AttachmentUtil.getInstance().getSDeskAttachmentAsDO(attachmentIdList).getFirstRow("SDeskAttachment");
                                            String filePath = AttachmentUtil.getInstance().getAbsolutePath(row.getString("ATTACHMENTPATH"));
                                            // When this returns true, the file at filePath is
                                            // deleted once the headers are read, on both the
                                            // success path and the failure path.
                                            Boolean isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath, row.getLong("AUTHENTICATIONID"));
                                            try {
                                                InputStream in = new FileInputStream(new File(filePath));
                                                headers = ImportUtil.getInstance().getHeadersFromFile(in, fileType, sheetNo);
                                            } catch (Exception headerEx) {
                                                // The file is deleted before the exception is
                                                // rethrown, so the ExcelException and generic
                                                // handlers below still see the original error.
                                                if (isSecureFileExist) {
                                                    AttachmentUtil.getInstance().deleteAttachmentFile(filePath);
                                                }
                                                throw headerEx;
                                            }
                                            JSONObject fileInfo = new JSONObject();
                                            // The module name "task" is stored as "project_task",
                                            // and getOutputJson maps it back when it looks up the
                                            // display name.
                                            fileInfo.put("entity", "task".equals(module) ? "project_task" : module);
                                            fileInfo.put("import_action", inputData.optString("import_action"));
                                            fileInfo.put("file_format", fileFormat);
                                            // sheet_no is passed on as the 0-based value in string
                                            // form, not the number the client sent.
                                            fileInfo.put("sheet_no", sheetNo + "");
                                            fileInfo.put("attachment_id", attachmentID);
                                            request.setAttribute("file_info", fileInfo);
                                            request.setAttribute("headers", headers);
                                            if(isSecureFileExist){
                                                AttachmentUtil.getInstance().deleteAttachmentFile(filePath);
                                            }
                                            request.getRequestDispatcher("/import/MapFields.jsp").forward(request, response);
                                        } catch (ExcelException ex) {
                                            logger.log(Level.SEVERE, ex.getMessage(), ex);
                                            String errMsg = "sdp.admin.testmail.incoming.30";
                                            if (ex.getErrorCode() == 5001) {
                                                errMsg = "sdp.import.error.importsheet";
                                            } else if (ex.getErrorCode() == 5002) {
                                                errMsg = "sdp.import.error.filemismatch";
                                            }
                                            request.setAttribute("operation_failed", errMsg);
                                            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
                                        } catch (Exception etn) {
                                            String message = "unknown error occurred while getting file info";
                                            logger.log(Level.SEVERE, message, etn);
                                            request.setAttribute("operation_failed", "sdp.admin.testmail.incoming.30");
                                            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
                                        }
                                    }                                
                                }
                                
                            } catch (Exception ex) {
                                String message = "Unexpected error has occurred.";
                                logger.log(Level.SEVERE, message, ex);
                                request.setAttribute("operation_failed", "sdp.import.error.nofile");
                                request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
                            }
                        } else if (operation.equals("mpp_additional_fields")) {
                            // Collects the aliases of custom fields from every uploaded MPP file
                            // into one deduplicated list.
                            List<UploadedFileItem> fileList = null;
                            JSONObject customHeaderJSON = null;
                            SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
                            if (wrapper.isMultipartRequest()) {
                                fileList = wrapper.getMultipartFiles();
                                // The first file is read outside the loop, so a failure on it
                                // reaches the outer catch. A failure on a later file is only
                                // logged, and that file is skipped.
                                File uploadedFile = fileList.get(0).getUploadedFile();
                                ArrayList<String> customHeaders = getCustomFieldsHeader(uploadedFile, new ArrayList<String>());
                                for (int i = 1; i < fileList.size(); i++) {
                                    try {
                                        uploadedFile = fileList.get(i).getUploadedFile();
                                        customHeaders = getCustomFieldsHeader(uploadedFile, customHeaders);
                                    } catch (Exception ex) {
                                        String message = "Unexpected error has occurred.";
                                        logger.log(Level.SEVERE, message, ex);
                                    }
                                }
                                if (customHeaders != null) {
                                    customHeaderJSON = new JSONObject();
                                    // Each key is the alias's position as a string, so aliases A
                                    // and B become {"0":"A","1":"B"}.
                                    for (int i = 0; i < customHeaders.size(); i++) {
                                        customHeaderJSON.put(String.valueOf(i), customHeaders.get(i));
                                    }
                                }

                            }
                            // A request that is not multipart leaves customHeaderJSON null, and
                            // the body printed is the text "null" with status 200.
                            PrintWriter pout = response.getWriter();
                            response.setStatus(200);
                            pout.print(customHeaderJSON);
                            pout.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            String message = "Unexpected error has occurred.";
            // Any uncaught failure in the branches above lands here and shows the upload page with
            // a generic message key.
            logger.log(Level.SEVERE, message, ex);
            request.setAttribute("operation_failed", "sdp.admin.testmail.incoming.30");
            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);

        }
    }

    /**
     * Returns the most recent non-MPP import as JSON. A subquery for the maximum IMPORTEDTIME is
     * used as a derived column in the equality criterion. No matching row, or a query failure,
     * gives an empty object.
     */
    private JSONObject getImportSummary(JSONObject inputData) {
        JSONObject summary = new JSONObject();
        // get max(importedtime)
        SelectQueryImpl importMaxTime = new SelectQueryImpl(Table.getTable("ImportHistory"));
        importMaxTime.addSelectColumn(Column.getColumn("ImportHistory", "IMPORTEDTIME").maximum());
        importMaxTime.setCriteria(new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", QueryConstants.NOT_CONTAINS));
        DerivedColumn getMaxImportTime = new DerivedColumn("ImportHistory", importMaxTime);
        // get the import history information
        SelectQueryImpl importSummary = new SelectQueryImpl(Table.getTable("ImportHistory"));
        importSummary.addSelectColumn(Column.getColumn("ImportHistory", "*"));
        // The maximum IMPORTEDTIME is taken over the rows that pass the same FILENAME filter. The
        // FILENAME criterion uses the same comparator as the non-MPP history list.
        Criteria criteria = new Criteria(Column.getColumn("ImportHistory", "IMPORTEDTIME"), getMaxImportTime, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", QueryConstants.NOT_CONTAINS));
        importSummary.setCriteria(criteria);
        try {
            DataObject dob = DataAccessUtil.getInstance().get(importSummary);
            Iterator iter = dob.getRows("ImportHistory");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                // Each row replaces the previous one, so if several imports share the maximum
                // time, the last row returned wins.
                summary = getOutputJson(row);
            }
        } catch (Exception e) {
            String message = "Unexpected error has occurred.";
            logger.log(Level.SEVERE, message, e);
        }

        return summary;
    }

    /**
     * Pages through ImportHistory with the newest first. start_index defaults to 1 and row_count
     * defaults to 25 with a cap of 100. A request with start_index 1 and row_count 150 asks for
     * 101 rows and returns at most 100, with view_more set to "enable" when the 101st row exists.
     */
    private JSONObject getImportHistory(JSONObject inputData) {
        JSONArray historyArray = null;
        JSONObject importHistory = new JSONObject();

        JSONObject listInfoJson = inputData.optJSONObject("list_info");
        int start_index = ((listInfoJson.has("start_index")) && (listInfoJson.get("start_index") != null)) ? listInfoJson.getInt("start_index") : 1;
        int end_index = start_index + 24;
        int row_count = end_index - start_index + 1;
        if ((listInfoJson.has("row_count")) && (listInfoJson.get("row_count") != null)) {
            // row_count is accepted either as a numeric string or as a number.
            row_count = listInfoJson.get("row_count") instanceof String ? Integer.parseInt((String) listInfoJson.get("row_count")) : (int) listInfoJson.getLong("row_count");
        }
        row_count = (row_count > 100) ? 100 : row_count;
        // one extra row is fetched to tell whether more history is available
        Range range = new Range(start_index, row_count + 1);

        SelectQueryImpl historyQuery = new SelectQueryImpl(Table.getTable("ImportHistory"));
        // IMPORTID is sorted in descending order, so the newest imports come first in each page.
        historyQuery.addSortColumn(new SortColumn(Column.getColumn("ImportHistory", "IMPORTID"), false));
        inputData.optString("entity");
        String fileFormat = inputData.optString("file_format");
        // The mpp format lists only files whose name contains ".mpp"; any other format lists the
        // rest, matching the summary's filter.
        if("mpp".equalsIgnoreCase(fileFormat)){
            historyQuery.setCriteria(new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", QueryConstants.CONTAINS));
        }
        else{
            historyQuery.setCriteria(new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", QueryConstants.NOT_CONTAINS));
        }
        historyQuery.addSelectColumn(Column.getColumn("ImportHistory", "*"));
        historyQuery.setRange(range);
        // view_more stays "disable" unless the loop below finds a row beyond the requested count.
        String view_more = "disable";
        try {
            DataObject dob = DataAccessUtil.getInstance().get(historyQuery);
            int fetchedRowCount = 0;
            Iterator iter = dob.getRows("ImportHistory");
            historyArray = new JSONArray();

            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject outputJson = getOutputJson(row);
                if (outputJson != null) {
                    historyArray.put(outputJson);
                    fetchedRowCount++;
                    // The loop stops once row_count entries are collected and another row
                    // remains, and only then sets view_more to "enable". With row_count 25 and 26
                    // rows fetched, 25 entries are returned.
                    if (fetchedRowCount == row_count && iter.hasNext()) {
                        view_more = "enable";
                        break;
                    }
                }

            }

        } catch (Exception e) {
            String message = "Unexpected error has occurred.";
            logger.log(Level.SEVERE, message, e);
        }

        // If the query throws before the array is created, historyArray is null; org.json's put
        // with a null value removes the key, so import_history is absent from the reply.
        importHistory.put("import_history", historyArray);
        importHistory.put("view_more", view_more);
        return importHistory;
    }

    /**
     * Builds one history entry from the row's entity, the user who imported, the file name, the
     * time and the parsed status. When the status names a project_id, the project is looked up by
     * id, and the entry is marked isDeleted if it no longer exists.
     */
    private JSONObject getOutputJson(Row row) throws JSONException, Exception {
        JSONObject outputJson = new JSONObject();
        String entityName = row.getString("ENTITY");
        // "project_task" is mapped back to "task" because that is the key under which the allowed
        // modules list the display name.
        String entityDisplayName = (ImportUtil.getInstance().userAllowedModules().get(("project_task".equals(entityName) ? "task" : entityName)));
        outputJson.put("entity", entityName);
        outputJson.put("entityDisplayName", entityDisplayName);
        outputJson.put("imported_by", ServiceDeskUtil.getInstance().getUserName((Long) row.get("IMPORTEDBY")));
        outputJson.put("file_name", (Object) row.get("FILENAME"));
        outputJson.put("imported_time", (Object) row.get("IMPORTEDTIME"));
        // IMPORTSTATUS holds JSON text, which is parsed here and returned as the "result" object.
        JSONObject importstatus = new JSONObject(row.get("IMPORTSTATUS").toString());
        // optLong returns 0 when project_id is missing, so 0 means no project was recorded.
        if ((importstatus.optJSONObject("message") != null) && (importstatus.getJSONObject("message").optLong("project_id") != 0)) {
            Long projectId = importstatus.getJSONObject("message").optLong("project_id");
            JSONObject search = RuleParser.getCriteriaObject("id", projectId, 0);
            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
            try {
                APIHandler handler = Entity.getByName(entityName).getHandlerInstance();
                // Only a DefaultEntityHandler offers searchAndGet; with any other handler the
                // status is returned without the isDeleted flag.
                if (handler instanceof DefaultEntityHandler) {
                    EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                    if (eob == null) {
                        importstatus.getJSONObject("message").put("isDeleted", true);
                    }
                }
            } catch (Exception ex) {
                // Lookup failures are logged at INFO level, and the entry is still returned
                // without isDeleted.
                logger.log(Level.INFO, ex.getMessage());
            }
        }
        outputJson.put("result", importstatus);
        return outputJson;
    }

    /**
     * Parses the MPP file with MPXJ and appends each non-null alias not already in the list. The
     * same list is changed and returned, so repeated calls gather aliases across files.
     */
    private ArrayList<String> getCustomFieldsHeader(File uploadedFile, ArrayList customHeaders) throws MPXJException, FileNotFoundException {
        ProjectFile projectObj = new MPPReader().read(uploadedFile);
        for (CustomField field : projectObj.getCustomFields()) {
            String fieldName = field.getAlias();
            if ((fieldName != null) && (!customHeaders.contains(fieldName))) {
                customHeaders.add(fieldName);
            }
        }
        return customHeaders;
    }
    

   

    /**
     * Creates the target's parent directories, then moves the uploaded file with File.renameTo.
     * The return value is that call's result, which is false when the move does not happen, for
     * example across file systems on some platforms.
     */
    public boolean moveAttachments(UploadedFileItem uploadedFileItem, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        dir.mkdirs();
        File uploadedFile = uploadedFileItem.getUploadedFile();
        Boolean moved = uploadedFile.renameTo(file);
        return moved;
    }

}
