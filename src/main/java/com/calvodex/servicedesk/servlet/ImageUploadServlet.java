/*
 * Stores images posted by the browser under the web application's real path and answers with the
 * URLs the images can be fetched from. When Module names a known upload entity, the files come
 * from the multipart items held in a request attribute. Each file's format is checked with
 * ImageIO, then the file is scaled or copied, according to the entity's operation, into a
 * per-module, per-user directory, and a JSON summary is returned. Otherwise, when Module and a
 * data URI are both given, the Base64 image is decoded, re-encoded as PNG under a random name, and
 * its path is returned as plain text. Any exception ends in a 500 unless the response is already
 * committed.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.IAMSecurityException;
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
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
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

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "ImageUploadServlet doGet invoked");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "ImageUploadServlet doPost invoked");
		PrintWriter out = null;
		try {
			String moduleName = request.getParameter("Module");
			String base64Data = request.getParameter("dataURI");

			ImageUtil.UploadEntity uploadEntity = ImageUtil.UploadEntity.getModule(moduleName);
			if (uploadEntity != null) {
				// When the MULTIPART_FORM_REQUEST attribute is absent, no response body is
				// written.
				List<UploadedFileItem> uploadedItems = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");

				if (uploadedItems != null) {
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					String fileSep = File.separator;
					String dirPath = request.getSession().getServletContext().getRealPath("/")
							+ "inline" + fileSep + uploadEntity.name
							+ fileSep + userId;
					File imageDir = new File(dirPath);
					// If the directory neither exists nor can be created, nothing is written
					// either.
					if (imageDir.exists() || imageDir.mkdirs()) {
						JSONArray uploadedImages = new JSONArray();
						JSONArray errorMessages = new JSONArray();
						for (UploadedFileItem srcImage : uploadedItems) {
							String srcImageName = srcImage.getFileName();
							// An item that carries a security exception is reported in
							// errorMessages under its name and skipped.
							IAMSecurityException secEx = srcImage.getException();
							if (secEx != null) {
								errorMessages.put(getErrorResponseStatus(srcImageName, secEx));
								logger.log(Level.SEVERE, "Unable to get the file {0} due to security exception {1}",
										new Object[] { srcImageName, secEx });
								continue;
							}
							// For a name with no dot, lastIndexOf gives -1 and the substring is
							// the whole name; for "photo.JPG" the requested extension is "JPG".
							int dotIndex = srcImageName.lastIndexOf(".");
							File srcImageFile = srcImage.getUploadedFile();
							// A file that no ImageIO reader recognises is skipped and gets no
							// entry in errorMessages.
							String ext = getImageExtension(srcImageFile, srcImageName.substring(dotIndex + 1, srcImageName.length()));
							if (ext == null) {
								logger.log(Level.SEVERE, "Unable to determine the image format of the file {0}", srcImageName);
								continue;
							}
							BufferedImage bufImage = ImageIO.read(srcImageFile);
							// Ten random characters plus the millisecond count keep two uploads
							// made in the same millisecond apart.
							String destImageName = RandomStringUtils.randomAlphanumeric(10) + "_"
									+ System.currentTimeMillis();
							String destImagePath = dirPath + fileSep + destImageName;
							switch (uploadEntity.imageOp) {
								case SCALE: {
									// SCALE writes one resized copy per configured dimension,
									// named with a suffix such as _100x50.png, and also copies the
									// unscaled file under the base name; no resized copies are
									// written when dimensions is null.
									for (int d = 0; uploadEntity.dimensions != null
											&& d < uploadEntity.dimensions.length; d++) {
										int width = uploadEntity.dimensions[d].width;
										int height = uploadEntity.dimensions[d].height;
										ImageUtil.getInstance().resizeAndWrite(bufImage, width, height,
												destImagePath + "_" + width + "x" + height + "." + ext);
									}
									File destImageFile = new File(destImagePath + "." + ext);
									FileUtils.copyFile(srcImageFile, destImageFile);
									break;
								}
								case SCALE_REPLACE_ORIGINAL:
									// SCALE_REPLACE_ORIGINAL writes only one resized image under
									// the base name.
									ImageUtil.getInstance().resizeAndWrite(bufImage, uploadEntity.dimension.width,
											uploadEntity.dimension.height, destImagePath + "." + ext);
									break;
							}
							// The returned URL uses the base name, which exists for both
							// operations.
							uploadedImages.put(new JSONObject().put("content_url", "/inline/"+ uploadEntity.name + "/"+ ServiceDeskUtil.getInstance().getUserId().toString()
								+ "/" + destImageName + "." + ext));
						}
						JSONObject result = new JSONObject();
						if(uploadedImages.length() > 0) {
							result.put("images",uploadedImages);
						}
						Object responseStatus = null;
						// One failure is returned as its own status object, several as an array,
						// and none as a success object, even when files were skipped for an
						// unknown format.
						if (errorMessages.length() == 1) {
							responseStatus = errorMessages.get(0);
						} else if (errorMessages.length() > 1) {
							responseStatus = errorMessages;
						} else {
							responseStatus = new JSONObject().put("status", "success");
						}
						result.put("response_status", responseStatus);
						response.setCharacterEncoding("UTF-8");
						response.setContentType("application/json");
						out = response.getWriter();
						out.println(result);
					}
				}

			} else if (moduleName != null && base64Data != null) {
				String name = null;
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				String fileSep = File.separator;
				String inlinePath = "inline";
				// MSP-licensed installations write under inline_tmp instead of inline.
				if (ServiceDeskUtil.getInstance().isMSPLicense()) {
					inlinePath = "inline_tmp";
				}
				// The cleaned module name is used both as a directory and as a URL segment.
				String module_safeStr = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
				String filePath = request.getRealPath("/") + inlinePath + fileSep + module_safeStr + fileSep
						+ userId.toString();
				// The Base64 payload follows the data URI's comma.
				base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
				byte[] imgBytes = Base64Coder.decode(base64Data);
				BufferedImage bufImg = ImageIO.read(new ByteArrayInputStream(imgBytes));
				// The output is always PNG, whatever the input format, and is named by a UUID with
				// its dashes removed.
				name = UUID.randomUUID().toString().replaceAll("-", "") + ".png";
				File mkdirs = new File(filePath);
				mkdirs.mkdirs();
				File imgOutFile = new File(filePath + fileSep + name);
				ImageIO.write(bufImg, "png", imgOutFile);

				String resultStr = "/" + inlinePath + "/" + module_safeStr + "/" + userId + "/" + name;
				out = response.getWriter();
				out.print(resultStr);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception @ ImageUploadServlet -> doPost(...) : {0}", e);
			// sendError can only be called before any output has been committed.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Returns requestedExt when a reader able to decode the file lists it as a suffix, compared
	 * case-insensitively but keeping the caller's casing. Otherwise it returns the first non-empty
	 * suffix seen, or null when no reader matches or no stream can be created; a PNG file named
	 * x.jpg yields the PNG reader's suffix.
	 */
	private static String getImageExtension(File imageFile, String requestedExt) throws IOException {
		String fallback = null;
		try (ImageInputStream iis = ImageIO.createImageInputStream(imageFile)) {
			if (iis == null) {
				return null;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			while (readers.hasNext()) {
				ImageReaderSpi spi = readers.next().getOriginatingProvider();
				String[] suffixes = spi != null ? spi.getFileSuffixes() : null;
				if (suffixes == null) {
					continue;
				}
				for (String suffix : suffixes) {
					if (suffix == null || suffix.isEmpty()) {
						continue;
					}
					if (suffix.equalsIgnoreCase(requestedExt)) {
						return requestedExt;
					}
					if (fallback == null) {
						fallback = suffix;
					}
				}
			}
		}
		return fallback;
	}

	/**
	 * Builds one failure entry: id is the file name, status is "failed", and messages holds one
	 * object whose text is looked up from the exception's error code.
	 */
	private JSONObject getErrorResponseStatus(String imageName, IAMSecurityException exception) {
		JSONObject message = new JSONObject().put("message", AttachmentUtil.getInstance().getErrorMessage(exception.getErrorCode()));
		JSONObject statusObject = new JSONObject();
		statusObject.put("id", imageName);
		statusObject.put("status", "failed");
		statusObject.put("messages", new JSONArray().put(message));
		return statusObject;
	}
}
