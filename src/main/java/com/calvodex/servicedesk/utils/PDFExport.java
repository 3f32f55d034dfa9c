/*
 * Turns documents and app pages into HTML previews, PDFs or screenshots by running an external
 * pdfexport executable kept under the root dir's custom/pdffolder. Callers build a JSON job and
 * pass it to excutePdf, which writes the job to the process's stdin and treats any stderr text as
 * failure. HandlePdfCall serves a browser request: it gathers the session cookies, ExportAsPDF
 * points the job at this server's own URL, and sendResponse streams the PDF back. convertToHtml
 * takes an uploaded office or CSV file the same way and reads back the HTML that the executable
 * writes beside it.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PDFExport {

    private final Logger pdf_LOGGER = Logger.getLogger(PDFExport.class.getName());

    /**
     * Takes the text after the last dot and compares it in lower case, so "Report.XLSX" gives
     * "xlsx" and passes, "a.tar.docx" gives "docx", and a name with no dot gives "" and is
     * rejected.
     */
    public boolean isAllowedExtension(FileResponse fileResponse) {
        List<String> allowedFileExtension = new ArrayList<>();
        allowedFileExtension.add("docx");
        allowedFileExtension.add("xlsx");
        allowedFileExtension.add("xls");
        allowedFileExtension.add("csv");

        String origFileName = fileResponse.getFileName();
        int extensionPosition = origFileName.lastIndexOf('.');
        String fileExtension = extensionPosition < 0 ? "" : origFileName.substring(extensionPosition + 1);

        if (allowedFileExtension.contains(fileExtension.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when curr_file is missing. Otherwise the executable is expected to write the
     * HTML next to the input under the same base name, so "/tmp/a.docx" becomes "/tmp/a.html".
     */
    public BufferedInputStream convertToHtml(FileResponse fileResponse,File curr_file) throws Exception {

        String origFileName = fileResponse.getFileName();
        int extensionPosition = origFileName.lastIndexOf('.');
        String fileExtension = extensionPosition < 0 ? "" : origFileName.substring(extensionPosition + 1);

        if(curr_file.exists())
        {
            String fileName = curr_file.getName();
            String filePath = curr_file.getPath();  
            JSONObject meta = new JSONObject().put("preview",true).put("fileName",fileName).put("filePath",filePath).put("fileExtension", fileExtension);
            meta.put("build_info",new JSONObject().put("buildno",SDDataManager.getInstance().getBuildNumber()).put("IS_SDP",ServiceDeskUtil.getInstance().isServiceDeskBuild()));
            String response = excutePdf(meta);
            String extension =  ".html";
            // The input path must contain a dot, since lastIndexOf returning -1 makes substring
            // throw.
            filePath = filePath.substring(0, filePath.lastIndexOf('.'));
            String output_Path = filePath+extension;

            File outputFile = new File(output_Path); 
            // This is read before the result is checked, so a missing output file records a length
            // of 0. The long length is cast to int.
            fileResponse.setFileLength((int) outputFile.length());

            // Any stderr output counts as failure. The JSON error message is parsed only for the
            // log, and SDPAPIException 4001 is thrown either way.
            if(!response.isEmpty()){
                pdf_LOGGER.log(Level.SEVERE,"Unable to Convert to Html");
                String error_Message = "Unable to Convert to Html";

                try {
                    JSONObject err_resp = new JSONObject(response);
                    error_Message = err_resp.getJSONObject("error").getString("message");
                    pdf_LOGGER.log(Level.SEVERE,error_Message);
                }
                catch (Exception e) {

                }

                throw  new SDPAPIException(4001);
            }

            // The stream is opened before the delete call, so the caller gets an open handle on
            // the HTML output.
            BufferedInputStream btn = new BufferedInputStream(new FileInputStream(outputFile));
            outputFile.delete();
            
            return btn;
        }
        return null;
    }

    public String excutePdf(JSONObject args) throws Exception{
        return excutePdf(args,-1);
    }
    /**
     * Returns the process's stderr text, and callers treat an empty string as success. A timeout
     * of -1 skips waiting, and the stderr read then blocks until the process closes that stream.
     */
    public String excutePdf(JSONObject args,int timeout) throws Exception{
        String dir = SDDataManager.getInstance().getRootDir();

        StringBuilder executor = new StringBuilder(dir);
        executor.append("custom").append(File.separator).append("pdffolder").append(File.separator);
        String executor_name = executor.toString();


        executor_name += "pdfexport";

        String os = System.getProperty("os.name");

        // Any OS name that contains neither "Linux" nor "Windows", such as "Mac OS X", selects the
        // "-macos" executable.
        if(os.contains("Linux")){
            executor_name += "-linux";
        }
        else if (os.contains("Windows")) {
            executor_name += "-win";
        }
        else{
            executor_name += "-macos";
        }

        // The JSON is captured here, before cookies are removed, so the string sent on stdin still
        // carries them.
        String arg = args.toString();

        File file = new File(executor_name);
        file.setExecutable(true);

        // Cookies are passed to the process but kept out of the command log
        args.remove("cookies");
        SecurityUtil.logRemoteCommand("PDF Generator : ",  executor_name + args);
        ProcessBuilder pb = new ProcessBuilder(executor_name);

        Process proc = pb.start();

        // Closing the writer closes stdin, which signals the end of the job JSON to the process.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()))) {
            writer.write(arg);
            writer.flush();
        }

        StringBuilder errorOutput = new StringBuilder();
        try {
            if(timeout != -1){
                boolean finished = proc.waitFor(timeout, TimeUnit.SECONDS);
                if (!finished) {
                    proc.destroy();
                    pdf_LOGGER.log(Level.SEVERE,"Process timed out and was terminated.");
                    // This non-empty text makes callers take the failure branch, the same as real
                    // stderr output.
                    return "Process timed out";
                }
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                errorOutput.append(line).append("\n");
            }
            reader.close();
            return errorOutput.toString();
        } catch (Exception e) {
            return errorOutput.toString();
        } finally {
            // Runs on success, timeout and exception alike, so the PDF or screenshot file named in
            // the job always gets its permissions narrowed.
            cleanupPdfFile(args);

            proc.getInputStream().close();
            proc.getErrorStream().close();
            proc.getOutputStream().close();
        }
    }

    /**
     * Reads options.pdf.path, falling back to options.screenshot.path. Jobs without an options
     * object, such as the preview meta from convertToHtml, make getJSONObject throw, and that
     * exception is only logged.
     */
    private void cleanupPdfFile(JSONObject args) {
        try {
            JSONObject options = args.getJSONObject("options");
            JSONObject pdf = options.optJSONObject("pdf", options.optJSONObject("screenshot", new JSONObject()));
            if (pdf.has("path")) {
                File pdfFile = new File(pdf.getString("path"));
                if (pdfFile.exists()) {
                    // The first call clears read access for everyone and the second restores it
                    // for the owner only. The file is then removed when the JVM exits rather than
                    // straight away, because sendResponse still has to stream it.
                    pdfFile.setReadable(false, false); 
                    pdfFile.setReadable(true, true); 
                    pdfFile.deleteOnExit();
                }
            }
        } catch (Exception e) {
            pdf_LOGGER.log(Level.SEVERE, "Error while cleaning up PDF file", e);
        }
    }

    public void intializePdfExport(){
        try{
            // Sends an init-only job and allows it 90 seconds. Any stderr output is logged at INFO
            // and not treated as an error.
            String error_output = excutePdf(new JSONObject().put("options",new JSONObject().put("init",true)), 90);
            if(!error_output.isEmpty()){
                pdf_LOGGER.log(Level.INFO,error_output);
            }
        }
        catch(Exception e){
            pdf_LOGGER.log(Level.SEVERE,"Exception while installing pdf dependencies.", e.getMessage());
        }
    }

    /**
     * Because put stores the same object, main_opt is the caller's options, and every change below
     * also changes it. The options must hold a "screenshot" or "pdf" object, and screenshot wins
     * when both exist.
     */
    public JSONObject updatePdfprop(String outputFile,StringBuilder html_file,JSONObject options,JSONArray cookies) throws Exception{
        JSONObject meta = new JSONObject();
        meta.put("url",options.optString("url"));
        meta.put("options",options);
        JSONObject main_opt = meta.getJSONObject("options");

        boolean is_screenshot = main_opt.has("screenshot");
        meta.getJSONObject("options").getJSONObject(is_screenshot ? "screenshot" : "pdf").put("path",outputFile);

        JSONObject opt = main_opt.optJSONObject("options");
        JSONObject pdf = main_opt.optJSONObject("pdf");

        String height = main_opt.optString("height");
        String width= main_opt.optString("width");

        long modifiedheight = 0;
        long modifiedwidth = 0;

        // Height and width must be numeric strings. A missing value gives "" and parseDouble
        // throws, while "841.89" rounds to 842.
        double puppeter_op = Double.parseDouble(height);
        modifiedheight = Math.round(puppeter_op);

        main_opt.put("height",modifiedheight);

        modifiedwidth = Math.round(Double.parseDouble(width));
        main_opt.put("width",modifiedwidth);

        if(pdf != null && pdf.has("scale")){
            pdf.put("scale",Double.parseDouble(pdf.getString("scale")));
        }

        // Inline HTML content is moved into html_<userId>.html and replaced by content_path, and
        // the filled html_file lets ExportAsPDF delete that file afterwards. Cookies are attached
        // only when a URL is rendered instead.
        if(opt != null && opt.has("content")){
            opt.put("html", true);

            html_file.append(SDDataManager.getInstance().getRootDir()
            + "custom"
            + File.separator
            + "pdffolder"
            + File.separator
            + "html_"
            + ServiceDeskUtil.getInstance().getUserId() + ".html");

            String file_contents =opt.optString("content");
            opt.remove("content");
            opt.put("content_path",html_file.toString());

            try{
                FileWriter writer = new FileWriter(html_file.toString());
                writer.write(file_contents);
                writer.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            meta.put("cookies",cookies);
        }
        return meta;
    }

    /**
     * Reports first-time setup when pdffolder has no .pcr-stats.json file.
     */
    public boolean isIntialSetup(){
        File pcrFile = new File(SDDataManager.getInstance().getRootDir()
            + "custom"
            + File.separator
            + "pdffolder"
            + File.separator
            + ".pcr-stats.json");
        return !pcrFile.exists();
    }

    public JSONObject ExportAsPDF(JSONObject options,JSONArray cookie) throws Exception{
        // A random UUID name keeps concurrent exports from writing to the same PDF.
        String outputFile = SDDataManager.getInstance().getRootDir()
            + "custom"
            + File.separator
            + "pdffolder"
            + File.separator 
            + UUID.randomUUID() + ".pdf";

        StringBuilder html_file = new StringBuilder();

        if(options.has("url")){
            String url = options.getString("url");
            StringBuilder suburl = new StringBuilder(ServiceDeskUtil.getInstance().getScheme());
            if (AELoadbalancerUtil.getInstance().isEnabled()) {
                suburl.append("://")
                        .append(AELoadbalancerUtil.getInstance().getPrimaryServerName())
                        .append(":")
                        .append(AELoadbalancerUtil.getInstance().getLoadbalancerConfigValue("loadbalancer_port"));
            } else {
                suburl.append("://localhost:").append(SDInstallUtil.getWebServerPort());
            }

            if(!url.startsWith("/")){
                url = "/" + url;
            }

            suburl.append(url);
            options.put("url",suburl.toString());
        }

        JSONObject arg = updatePdfprop(outputFile, html_file, options, cookie);
        String error_str = excutePdf(arg);
        String html_str = html_file.toString();
        // The temporary HTML input is deleted whether or not the export succeeded.
        if(!html_str.isEmpty()){
            CommonUtil.getInstance().deleteFile(html_str);
        }

        if(!error_str.isEmpty()){
            pdf_LOGGER.log(Level.INFO,error_str);
            JSONObject err = new JSONObject();

            // The error field holds the parsed stderr only when that text is a JSON object;
            // otherwise it stays empty and the raw text is only logged.
            if(JSONUtil.isJSONObjectString(error_str)){
                err = new JSONObject(error_str);
            }
            return new JSONObject().put("message", "sdp.vulnerability.error.unknownexception.msg").put("success",false).put("error",err);
        }
        return new JSONObject().put("success", true).put("path", outputFile);
    }

    /**
     * Each cookie's domain matches the host ExportAsPDF writes into the URL, so the renderer sends
     * the caller's session, SSO and portal cookies with its request. The SSO cookie name is read
     * from a system property.
     */
    public JSONArray GetCookies(HttpServletRequest request) throws Exception{
        JSONArray cookies = new JSONArray();

        String domain = AELoadbalancerUtil.getInstance().isEnabled() ? AELoadbalancerUtil.getInstance().getPrimaryServerName() : "localhost";
        cookies.put(new JSONObject().put("name","SDPSESSIONID").put("value", request.getSession().getId()).put("domain", domain));
        cookies.put(new JSONObject().put("name",System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME")).put("value", request.getSession().getAttribute("JSESSIONIDSSO").toString()).put("domain", domain));
        cookies.put(new JSONObject().put("name","PORTALID").put("value",  MDHThreadLocal.getHelpdesk().toString()).put("domain", domain));
        return cookies;
    }

    /**
     * On failure the result JSON is sent as a 500 attachment. Exceptions are only logged, so
     * nothing is written to the response in that case.
     */
    public void HandlePdfCall(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject options = new JSONObject(request.getParameter("options"));
            JSONArray cookies = GetCookies(request);
            JSONObject resp = ExportAsPDF(options,cookies);
            
            if(resp.optBoolean("success")){
                sendResponse(request,response,resp.getString("path"));
            }
            else{
                response.setHeader("Content-disposition", "attachment; filename=" + "pdfresposonse.json");
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

                PrintWriter out = response.getWriter();
                out.print(resp);
                out.close();
            }
            
        }
        catch (Exception e) {
            pdf_LOGGER.log(Level.SEVERE,"Exception while exporting PDF.", e.getMessage());
        }
    }

    /**
     * The file is sent under its UUID base name with the PDF type and deleted once sent. A missing
     * file yields only a 500 status.
     */
    public void sendResponse(HttpServletRequest request, HttpServletResponse response,String outputFilePath) throws Exception{
        File outputFile = new File(outputFilePath);

        if(outputFile.exists()){
            SDPAPIUtil.getInstance().sendAttachement(outputFile.getCanonicalPath(), request, response, FilenameUtils.removeExtension(outputFile.getName()), "PDF");
            outputFile.delete();
        }
        else{
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
