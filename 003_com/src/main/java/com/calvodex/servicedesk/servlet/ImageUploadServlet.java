/*
 * Stores images in the web application's inline folder and reports where they can be fetched. A
 * POST naming a known upload module reads files already parsed into the MULTIPART_FORM_REQUEST
 * attribute. It skips items with security errors or unsupported extensions, writes a copy for each
 * configured dimension plus a base copy, and answers with JSON URLs. A POST with an unknown module
 * but a dataURI decodes a base64 PNG instead, writes it, and answers with its path as plain text.
 * Exceptions become a 500 if the response is not yet committed.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

public class ImageUploadServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(ImageUploadServlet.class.getName());

    /**
     * GET only logs and writes no body.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "ImageUploadServlet doGet invoked");
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "ImageUploadServlet doPost invoked");
        PrintWriter out = null;
        try {
            String moduleName = request.getParameter("Module");
            String base64Data = request.getParameter("dataURI");
            // A null entity sends the request to the data-URI branch below.
            ImageUtil.UploadEntity uploadEntity = ImageUtil.UploadEntity.getModule(moduleName);
            if (uploadEntity != null) {
                JSONObject result = new JSONObject();
                // If no multipart list was attached, nothing is written and the response body
                // stays empty.
                List<UploadedFileItem> uploadedItems = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
                if (uploadedItems != null) {
                    JSONArray processedImages = new JSONArray();
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    String fileSep = File.separator;
                    // Images are kept per module and per user, as <webroot>/inline/<entity
                    // name>/<userId>.
                    String dirPath = request.getSession().getServletContext().getRealPath("/") + "inline" + fileSep + uploadEntity.name + fileSep + userId;
                    File imageDir = new File(dirPath);
                    // If the directory neither exists nor can be created, the loop is skipped and
                    // a JSON result without images is still sent.
                    if (imageDir.exists() || imageDir.mkdirs()) {
                        for (UploadedFileItem srcImage : uploadedItems) {
                            String srcImageName = srcImage.getFileName();
                            Exception secEx = srcImage.getException();
                            if (secEx != null) {
                                JSONObject statusObject = new JSONObject();
                                statusObject.put("status", "failure");                              
                                statusObject.put("messages", AttachmentUtil.getInstance().getErrorMessage(srcImage.getException().getErrorCode()));
                                // Each failing item overwrites response_status, so only the last
                                // failure's messages remain, while successful items still go into
                                // images.
                                result.put("response_status", statusObject);
                                logger.log(Level.SEVERE, "Unable to get the file {0} due to security exception {1}", new Object[]{srcImageName, secEx});
                                continue;
                            }
                            // The extension is the text after the last dot: "logo.PNG" gives
                            // "PNG". With no dot, lastIndexOf returns -1 and the whole name
                            // becomes the extension.
                            int dotIndex = srcImageName.lastIndexOf(".");
                            String ext = srcImageName.substring(dotIndex + 1, srcImageName.length());
                            // Only the suffix is checked against the registered ImageIO readers.
                            // It is lower-cased with the English locale so that "PNG" always
                            // becomes "png", whatever the default locale.
                            if (!ImageIO.getImageReadersBySuffix(ext.toLowerCase(Locale.ENGLISH)).hasNext()) {
                                logger.log(Level.SEVERE, "Unsupported image type for the file {0}", srcImageName);
                                continue;
                            }
                            // The stored name is 10 random alphanumerics, an underscore and the
                            // current milliseconds, e.g. "k3Xa9Q2bZ1_123456". The original file
                            // name never reaches the disk path.
                            String destImageName = RandomStringUtils.randomAlphanumeric(10) + "_" + System.currentTimeMillis();
                            File srcImageFile = srcImage.getUploadedFile();
                            // The image is decoded once and reused for every resize below.
                            BufferedImage bufImage = ImageIO.read(srcImageFile);
                            for (int d = 0; (uploadEntity.dimensions != null) && d < uploadEntity.dimensions.length; d++) {
                                int width = uploadEntity.dimensions[d].width;
                                int height = uploadEntity.dimensions[d].height;
                                // Each variant gets its size in the name: a 100x50 dimension gives
                                // "<name>_100x50.<ext>" next to the base copy.
                                String imagePath = dirPath + fileSep + destImageName + "_" + width + "x" + height + "." + ext;
                                ImageUtil.getInstance().resizeAndWrite(bufImage, width, height, imagePath);
                            }
                            String imagePath = dirPath + fileSep + destImageName + "." + ext;
                            // The base copy sits at the unsuffixed path. It is resized when the
                            // module defines a base dimension; otherwise the uploaded bytes are
                            // copied unchanged.
                            if (uploadEntity.baseDimension != null) {
                                ImageUtil.getInstance().resizeAndWrite(bufImage, uploadEntity.baseDimension.width, uploadEntity.baseDimension.height, imagePath);
                            } else {
                                File destImageFile = new File(imagePath);
                                FileUtils.copyFile(srcImageFile, destImageFile);
                            }
                            // The returned URL always points at the base copy and is built with
                            // "/", not the platform separator, because it is a web path.
                            processedImages.put(new JSONObject().put("content_url", "/inline/" + uploadEntity.name + "/" + ServiceDeskUtil.getInstance().getUserId().toString() + "/" + destImageName + "." + ext));
                        }
                    }
                    if (processedImages.length() > 0) {
                        result.put("images", processedImages);
                    }
                    // The JSON is written even when no image succeeded, so the client may get {}
                    // or only response_status.
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("application/json");
                    out = response.getWriter();
                    out.println(result);
                }
            } else if (moduleName != null && base64Data != null) {
                String name = null;
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                String fileSep = File.separator;
                String inlinePath = "inline";
                // MSP-licensed installs store data-URI images under inline_tmp instead of inline.
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    inlinePath = "inline_tmp";
                }
                // The module here is free text, not a known entity, so traversal characters are
                // stripped before it is joined into a file path and the returned URL.
                String module_safeStr = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
                String filePath = request.getRealPath("/") + inlinePath + fileSep + module_safeStr + fileSep + userId.toString();
                // This assumes the data URI prefix is exactly 22 characters long, the length of
                // "data:image/png;base64,".
                base64Data = base64Data.substring(22); //Remove this 'data:image/png;base64,'
                byte[] imgBytes = Base64Coder.decode(base64Data);
                BufferedImage bufImg = ImageIO.read(new ByteArrayInputStream(imgBytes));
                // The name is only the current milliseconds plus ".png", because the decoded image
                // is always re-encoded as PNG below.
                name = System.currentTimeMillis() + ".png";
                File mkdirs = new File(filePath);
                // The result of mkdirs is ignored; an existing directory is simply reused.
                mkdirs.mkdirs();
                File imgOutFile = new File(filePath + fileSep + name);
                ImageIO.write(bufImg, "png", imgOutFile);
                String resultStr = "/" + inlinePath + "/" + module_safeStr + "/" + userId + "/" + name;
                out = response.getWriter();
                out.print(resultStr);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception @ ImageUploadServlet -> doPost(...) : {0}", e);
            // sendError throws IllegalStateException once the response is committed, hence the
            // check.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            // Both branches share this writer, so it is closed here whichever branch ran or
            // failed.
            if (out != null) {
                out.close();
            }
        }
    }
}
