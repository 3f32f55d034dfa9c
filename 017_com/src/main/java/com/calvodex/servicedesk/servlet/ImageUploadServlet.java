/*
 * Stores inline images sent by a logged-in user in a per-module, per-user folder below
 * InlineImageUtil.SYS_ROOT_DIR, and replies with the URL paths of the stored files. A POST takes
 * one of two routes. If the Module parameter matches an ImageUtil.UploadEntity, each multipart
 * item left in the MULTIPART_FORM_REQUEST request attribute is checked, renamed, written (scaled
 * as the entity asks) and summarised in a JSON reply. Otherwise, when Module and dataURI are both
 * given, one base64 image is decoded, saved as PNG and its path returned as plain text. GET only
 * logs, and any exception is logged and becomes a 500 if the response is not yet committed.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUploadServlet extends HttpServlet{

    /**
     * Shared by all requests; java.util.logging loggers are thread-safe.
     */
    private static Logger logger = Logger.getLogger(ImageUploadServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // No body is written, so a GET gets an empty response with the container's default status.
        logger.log(Level.INFO, "ImageUploadServlet doGet invoked");
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "ImageUploadServlet doPost invoked");
        PrintWriter out = null;
        try
        {
            // A name known to UploadEntity selects the multipart route; dataURI is used only on
            // the other route.
            String moduleName = request.getParameter("Module");//module the inline content belongs to
            String base64Data = request.getParameter("dataURI");
            ImageUtil.UploadEntity uploadEntity = ImageUtil.UploadEntity.getModule(moduleName);
            if(uploadEntity != null) {
                // If this attribute is absent, or the folder below cannot be made, nothing is
                // written and the response body stays empty.
                List<UploadedFileItem> uploadedItems = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
                if(uploadedItems != null) {
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    final String fileSep = File.separator;
                    // The folder is <root>inline/<entity name>/<user id>, where the middle part is
                    // the matched entity's name field rather than the raw Module text.
                    String dirPath = InlineImageUtil.SYS_ROOT_DIR + "inline" + fileSep + uploadEntity.name + fileSep + userId;
                    File imageDir = new File(dirPath);
                    // exists() is checked first because mkdirs() returns false for a folder that
                    // is already there.
                    if(imageDir.exists() || imageDir.mkdirs()) {
                        JSONArray uploadedImages = new JSONArray();
                        JSONArray errorMessages = new JSONArray();
                        for(UploadedFileItem srcImage : uploadedItems) {
                            String srcImageName = srcImage.getFileName();
                            // The cleaned name is used only for the extension check, error ids and
                            // log lines; the stored file gets a random name below.
                            srcImageName = SecurityUtil.getInstance().removeDirectoryTraversalChars(srcImageName);
                            // A security exception attached to the item marks it as rejected: it
                            // is reported with the message for its error code, and the loop moves
                            // on.
                            IAMSecurityException secEx = srcImage.getException();
                            if(secEx!=null){
                                errorMessages.put(getErrorResponseStatus(srcImageName,secEx));
                                logger.log(Level.SEVERE,"Unable to get the file {0} due to security exception {1}", new Object[] {srcImageName,secEx});
                                continue;
                            }
                            // The extension is the text after the last dot, so "a.b.PNG" gives
                            // "PNG", which is matched case-insensitively; with no dot,
                            // substring(0) returns the whole name and the dotIndex < 0 test
                            // rejects it.
                            int dotIndex = srcImageName.lastIndexOf(".");
                            String ext = srcImageName.substring(dotIndex + 1, srcImageName.length());
                            if(dotIndex < 0 || !isImageExtension(ext)) {
                                errorMessages.put(new JSONObject().put("id", srcImageName).put("status", "failed"));
                                logger.log(Level.SEVERE, "Unable to store the file {0} as its extension is not an image format", srcImageName);
                                continue;
                            }
                            File srcImageFile = srcImage.getUploadedFile();
                            // The extension alone is not enough: ImageIO.read returns null when no
                            // registered reader can decode the bytes, and such files are rejected.
                            BufferedImage bufImage = ImageIO.read(srcImageFile);
                            if(bufImage == null) {
                                errorMessages.put(new JSONObject().put("id", srcImageName).put("status", "failed"));
                                logger.log(Level.SEVERE, "Unable to store the file {0} as its content is not a readable image", srcImageName);
                                continue;
                            }

                            // The name is ten random letters or digits, an underscore and the
                            // current epoch millis; the original extension is added when writing.
                            String destImageName = RandomStringUtils.randomAlphanumeric(10) + "_" + System.currentTimeMillis();
                            String destImagePath = dirPath + fileSep  + destImageName;

                            // SCALE writes one resized copy per dimension next to an unchanged
                            // copy of the upload, while SCALE_REPLACE_ORIGINAL stores just a
                            // single resized file.
                            switch(uploadEntity.imageOp) {
                                case SCALE://write a scaled copy per dimension and keep the original
                                {
                                    // A null dimensions array skips the loop. For ext "png" and a
                                    // 100x50 entry, the copy is written to
                                    // destImagePath_100x50.png.
                                    for(int d = 0; uploadEntity.dimensions != null && d < uploadEntity.dimensions.length; d++) {
                                        int width = uploadEntity.dimensions[d].width;
                                        int height = uploadEntity.dimensions[d].height;
                                        ImageUtil.getInstance().resizeAndWrite(bufImage, width, height, destImagePath + "_" + width + "x" + height + "." + ext);
                                    }

                                    // The untouched upload is kept as destImagePath.ext, which is
                                    // the file the returned URL names.
                                    File destImageFile = new File(destImagePath + "." + ext);
                                    FileUtils.copyFile(srcImageFile, destImageFile);

                                    break;
                                }
                                case SCALE_REPLACE_ORIGINAL://write only the resized image in place of the original
                                    // This case uses the single dimension field, not the
                                    // dimensions array, and writes straight to destImagePath.ext.
                                    ImageUtil.getInstance().resizeAndWrite(bufImage, uploadEntity.dimension.width, uploadEntity.dimension.height, destImagePath + "." + ext);
                                    break;
                            }

                            // The URL mirrors dirPath with "/" separators: /inline/<entity
                            // name>/<user id>/<dest name>.<ext>. Scaled variants are not listed.
                            uploadedImages.put(new JSONObject().put("content_url", "/inline/" + uploadEntity.name + "/" + ServiceDeskUtil.getInstance().getUserId().toString() + "/" + destImageName + "." + ext));
                        }

                        JSONObject result = new JSONObject();
                        // "images" is left out when no item was stored, so a reply can carry
                        // images, errors or both.
                        if(uploadedImages.length() > 0)
                        {
                            result.put("images", uploadedImages);
                        }
                        Object responseStatus = null;
                        // One error is sent as a single object, several as an array, and none as
                        // {"status":"success"}; when some items are stored and some fail, the
                        // status shows only the failures.
                        if(errorMessages.length()==1)
                        {
                            responseStatus = errorMessages.get(0);
                        }else if(errorMessages.length()>1)
                        {
                            responseStatus = errorMessages;
                        }else
                        {
                            responseStatus = new JSONObject().put("status","success");
                        }
                        result.put("response_status",responseStatus);

                        response.setCharacterEncoding("UTF-8");
                        response.setContentType("application/json");
                        out = response.getWriter();
                        out.println(result);
                    }
                }
            }else if(moduleName!=null && base64Data!=null)
            {
                String name = null;

                Long userId = ServiceDeskUtil.getInstance().getUserId();

                final String fileSep = File.separator;
                String filePath;

                String inlinePath = "inline";
                // Under an MSP license the folder is inline_tmp instead of inline, and the same
                // name appears in the returned path.
                if(ServiceDeskUtil.getInstance().isMSPLicense())
                {
                    inlinePath = "inline_tmp";
                }
                // On this route the raw Module text becomes a folder name, so directory-traversal
                // characters are removed first.
                String module_safeStr = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
                filePath = InlineImageUtil.SYS_ROOT_DIR + inlinePath + fileSep + module_safeStr + fileSep + userId.toString();

                // Drops everything up to the first comma, such as a data-URI header; without a
                // comma, indexOf gives -1 and the whole string is decoded.
                base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
                byte[] imgBytes = Base64Coder.decode(base64Data);
                BufferedImage bufImg = ImageIO.read(new ByteArrayInputStream(imgBytes));
                // Output is always PNG with a dash-free random UUID name, whatever format was
                // sent.
                name = UUID.randomUUID().toString().replaceAll("-","") + ".png";

                File mkdirs = new File(filePath);
                mkdirs.mkdirs();
                File imgOutFile = new File(filePath + fileSep + name);
                // ImageIO.read returns null for undecodable bytes, and writing a null image
                // throws, which ends in the catch below.
                ImageIO.write(bufImg, "png", imgOutFile);
                response.setContentType("text/plain");
                // The reply body is the bare path /<inlinePath>/<module>/<user id>/<name>.png.
                String resultStr = "/"+inlinePath + "/" + module_safeStr + "/" + userId + "/" + name;
                response.setContentType("text/plain");
                out = response.getWriter();
                out.print(resultStr);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception @ ImageUploadServlet -> doPost(...) : {0}", e);
            // sendError is only allowed before commit; once output has been flushed, the error is
            // only logged.
            if (!response.isCommitted())
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally
        {
            // Closing here releases the writer on both routes, including after an exception.
            if(out != null) {
                out.close();
            }
        }
    }//end post

    /**
     * Suffixes come from the ImageIO readers registered at runtime, so the accepted set follows
     * whichever plugins are installed.
     */
    private static boolean isImageExtension(String ext) {
        for(String suffix : ImageIO.getReaderFileSuffixes()) {
            if(suffix.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds {"id", "status":"failed", "messages":[{"message"}]} with the message text looked up
     * by the exception's error code; the other rejections in doPost carry only id and status.
     */
    private JSONObject getErrorResponseStatus(String imageName,IAMSecurityException exception){
        JSONObject message = new JSONObject().put("message",AttachmentUtil.getInstance().getErrorMessage(exception.getErrorCode()));
        JSONObject statusObject = new JSONObject();
        statusObject.put("id",imageName);
        statusObject.put("status","failed");
        statusObject.put("messages",new JSONArray().put(message));
        return statusObject;
    }

}
