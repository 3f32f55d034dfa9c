/*
 * Handles attachment requests in one servlet, choosing the action from the task parameter. With no
 * task, it stores an uploaded body (multipart or raw) under Attachments/<module>/<userId>, checks
 * its size against a limit read once in init, and registers it with AttachmentUtil, answering with
 * a JSON fragment. With fileDownloader it streams the stored file found by attachKey, with
 * fileDelete it removes the matching attachment, and any other task includes attach.jsp. The size
 * limit lives in static fields shared by all instances, and any exception escaping a branch is
 * logged and its message written as the body.
 */
package com.calvodex.fileupload.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

public class FileUploader extends HttpServlet {

	private static File uploadDirectory = new File("fileAttachments");

	/**
	 * Passed to MultipartUploadParser as the directory for multipart parsing.
	 */
	private static File tempDirectory = new File("uploadsTemp");

	private static String contentType = "text/plain";

	private static String contentLength = "Content-Length";

	private static int responseCode = 200;

	/**
	 * Default limit of 10 MiB (10485760 bytes), replaced in init when a configured size is found.
	 */
	private static Long maxSize = 10 * 1024 * 1024l;

	/**
	 * Megabyte count kept as text because it is also inserted into the too-large message.
	 */
	private static String maxMbSize = "10";

	final Logger log = Logger.getLogger(FileUploader.class.getName());

	@Override
	public void init() throws ServletException {
		uploadDirectory.mkdirs();
		try {
			// May return null, in which case the default is restored below; an exception leaves
			// the previous value in place.
			maxMbSize = ServiceDeskUtil.getInstance().getFileAttachmentSize();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		// For example "25" gives 25 * 1024 * 1024 = 26214400 bytes; a non-numeric value makes
		// Long.valueOf throw out of init.
		if (maxMbSize != null) {
			maxSize = Long.valueOf(maxMbSize);
			maxSize = maxSize * 1024 * 1024;
		} else {
			maxMbSize = "10";
		}
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		RequestParser requestParser = null;
		try {
			res.setContentType(contentType);
			res.setStatus(responseCode);
			String operation = req.getParameter("task");
			String module = req.getParameter("module");
			String uniqueId = req.getParameter("uniqueId");
			// A request with no task parameter is treated as an upload.
			if (operation == null) { // To upload a temp file.
				if (ServletFileUpload.isMultipartContent(req)) {
					requestParser = RequestParser.getInstance(req, new MultipartUploadParser(req, tempDirectory, getServletContext()));
					// getName keeps only the last path element, so a name such as dir/a.txt is
					// stored as a.txt.
					String fileName = new File(requestParser.getFilename()).getName();
					InputStream itemIn = requestParser.getUploadItem().getInputStream();
					String outJSON;
					try {
						// Long.valueOf throws on a missing or non-numeric uniqueId, which lands in
						// the outer catch and returns the exception message.
						outJSON = doWriteTempFileForPostRequest(req, itemIn, module, fileName,
								Long.valueOf(uniqueId));
					} finally {
						// Closes the upload stream whether or not writing the file succeeded.
						IOUtils.closeQuietly(itemIn);
					}
					writeResponse(res.getWriter(), outJSON);
					return;
				} else {
					// Without multipart content the raw request body is the file content, and only
					// its name comes from the parser.
					requestParser = RequestParser.getInstance(req, null);
					String fileName = new File(requestParser.getFilename()).getName();
					String outJSON = doWriteTempFileForPostRequest(req, req.getInputStream(), module, fileName, Long.valueOf(uniqueId));
					writeResponse(res.getWriter(), outJSON);
					return;
				}
			} else if ("fileDownloader".equals(operation)) {  // To download a file
				String filePath = getFilePath(req.getParameter("attachKey"));
				// No attachment row for the key gives 404 before any file is opened.
				if (filePath == null) {
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				File file = new File(filePath);
				String fileName = file.getName();
				req.getContentType();
				int c = 0;
				final int BUF_LEN = 4096;
				byte bufr[] = new byte[BUF_LEN];
				int fileLength = (int) file.length();
				BufferedInputStream bis = null;
				ServletOutputStream outs = null;
				try {
					bis = new BufferedInputStream(new FileInputStream(file), BUF_LEN);
					res.setDateHeader("Expires", 0);
					res.setHeader("Pragma", "noCache");
					if (req.getProtocol().equals("HTTP/1.1")) {
						res.setHeader("Cache-Control", "no-cache");
					}
					// Example: "my file.pdf" encodes to "my+file.pdf", and the replace turns it
					// back into "my file.pdf" while other characters stay percent-encoded.
					fileName = URLEncoder.encode(fileName, "UTF-8");
					fileName = fileName.replace("+", " ");
					res.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\";");
					res.setHeader("Pragma", "public");
					res.setHeader("Cache-Control", "max-age=0");
					res.setContentType("application/x-download");
					res.setContentLength(fileLength);
					outs = res.getOutputStream();
					while ((c = bis.read(bufr, 0, BUF_LEN)) != -1) {
						outs.write(bufr, 0, c);
					}
				} catch (Exception exp) {
					exp.printStackTrace();
					// Once bytes have been sent the status can no longer change, so an error is
					// sent only while the response is uncommitted.
					if (!res.isCommitted()) {
						res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
					return;
				} finally {
					if (outs != null) {
						outs.flush();
						outs.close();
					}
					if (bis != null) {
						bis.close();
					}
				}
				return;
			} else if ("fileDelete".equals(operation)) {  // To delete an attachment.
				// Answers with the plain word success, or with the exception message when the
				// lookup or delete fails.
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				try {
					Long attachId = getAttachmentID(req.getParameter("attachKey"));
					AttachmentUtil.getInstance().deleteAttachments(attachId);
					out.print("success");
				} catch (Exception exp) {
					exp.printStackTrace();
					out.print(exp.getMessage());
				}
				out.close();
				return;
			} else {
				// The container sets this include attribute only when this servlet is itself
				// included, so moduleUrl holds the including path.
				req.setAttribute("moduleUrl", req.getAttribute("javax.servlet.include.servlet_path"));
				RequestDispatcher rd = req.getRequestDispatcher("/attach/attach.jsp");
				rd.include(req, res);
				return;
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Problem handling upload request", e);
			writeResponse(res.getWriter(), e.getMessage());
			return;
		}
	}

	/**
	 * Writes the stream to Attachments/<module>/<userId>/<fileName>, rejects files over maxSize or
	 * under one byte with a localized failure message, and registers the rest. It returns JSON
	 * listing the stored file, its rounded size and its ATTACHMENTKEY, which the download and
	 * delete tasks later take as attachKey.
	 */
	private String doWriteTempFileForPostRequest(HttpServletRequest req, InputStream in, String module, String fileName, Long uniqueId) throws Exception {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{\"attachdetails\":[");

		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String fs = System.getProperty("file.separator");
		// Example: module "request" and user 5 give Attachments/request/5.
		String filePath = "Attachments" + fs + module + fs + userId;

		File mkdir = new File(filePath);
		// Checked before mkdirs, so a module or file name containing ".." that resolves outside
		// Attachments throws before any directory is created.
		if (!isInsideDirectory(new File("Attachments"), new File(mkdir, fileName))) {
			throw new IOException("Invalid module");
		}
		mkdir.mkdirs();

		// Writes at most maxSize + 1 bytes, so an oversized upload shows up as a length above
		// maxSize in the check below.
		writeToTempFile(in, new File(filePath, fileName));

		Long fileSize = new File(filePath, fileName).length();// Get the file size
		if (fileSize > maxSize) {// To check maximum upload size of file, if exceeds throw failure
			SDResourceBundle bnd = new SDResourceBundle(req);
			try {
				List temp = new ArrayList();
				temp.add("." + fs + "bin" + fs + filePath + fs + fileName);
				AttachmentUtil.getInstance().deleteAttachments(temp);
				// The same failure message is returned whether or not the delete succeeded.
				return "{\"failure\":\"" + bnd.getString("sdp.common.maxattach.message", new Object[] { maxMbSize }) + "\"}";
			} catch (Exception e) {
				e.printStackTrace();
				return "{\"failure\":\"" + bnd.getString("sdp.common.maxattach.message", new Object[] { maxMbSize }) + "\"}";
			}
		} else { // To check the minimum upload size of file, if less than throw failure 
			// A zero-byte file gets the minimum-size message and is not registered.
			if (fileSize < 1) {
				SDResourceBundle bnd = new SDResourceBundle(req);
				return "{\"failure\":\"" + bnd.getString("sdp.common.minattach.message") + "\"}";
			}
		}

		DataObject addedObj = AttachmentUtil.getInstance().addAttachments(fileName, (new File(filePath, fileName).length()) + "", module, userId, uniqueId,
				new Date().getTime());

		if (addedObj.containsTable("SDeskAttachment")) {
			Row attachRow = addedObj.getFirstRow("SDeskAttachment");
			// Integer division: 3500000 bytes become 3417 KB, and since that is at least 1024 it
			// becomes 3 MB.
			Long attachmentSize = (Long) attachRow.get("ATTACHMENTSIZE") / 1024;
			String unit = "KB";
			if (attachmentSize >= 1024) {
				attachmentSize = attachmentSize / 1024;
				unit = "MB";
			}

			// URL-encoding turns quotes and similar characters into percent escapes, so they
			// cannot end the JSON string.
			buffer.append("{\"file\": \"" + URLEncoder.encode(fileName,"UTF-8") + "\",");
			buffer.append("\"size\": \"(" + attachmentSize + " " + unit + ")\",");
			buffer.append("\"fileid\": \"" + attachRow.get("ATTACHMENTKEY") + "\"}");
		}
		// When no SDeskAttachment row was returned, attachdetails is an empty array.
		buffer.append("]}");
		return buffer.toString();
	}

	/**
	 * Copies the stream into out in 4096-byte chunks, stopping after maxSize + 1 bytes even if
	 * more input remains; any failure is rethrown as an IOException carrying only the message.
	 */
	private File writeToTempFile(InputStream in, File out) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			byte[] buf = new byte[4096];
			long remaining = maxSize + 1;
			int n;
			// The min keeps the final read from going past the remaining allowance, so the file
			// never exceeds maxSize + 1 bytes.
			while (remaining > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, remaining))) != -1) {
				fos.write(buf, 0, n);
				remaining -= n;
			}
			return out;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	private void writeResponse(PrintWriter writer, String responseJSON) {
		writer.print(responseJSON);
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. Appending the
	 * separator keeps a sibling such as Attachments2/x from matching the base Attachments.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * This method is used to get the file path from DB
	 * @param attachKey
	 * @return
	 * @throws Exception
	 */
	private String getFilePath(String attachKey) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTKEY"), attachKey, 0);
		DataObject dObj = DataAccess.get("SDeskAttachment",cri);
		if (dObj.containsTable("SDeskAttachment")) {
			// Returns the first matching row's stored path; null when nothing matches, which
			// service turns into a 404.
			return (String) dObj.getFirstRow("SDeskAttachment").get("ATTACHMENTPATH");
		}
		return null;
	}

	/**
	 * This method gets attachment id based on attachKey
	 * @param attachKey
	 * @return
	 */
	private Long getAttachmentID(String attachKey) throws  Exception {
		Criteria cri = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTKEY"), attachKey, 0);
		DataObject dObj = DataAccess.get("SDeskAttachment",cri);
		if (dObj.containsTable("SDeskAttachment")) {
			// Null when no row matches the key, and that null is passed on to deleteAttachments.
			return (Long) dObj.getFirstRow("SDeskAttachment").get("ATTACHMENTID");
		}
		return null;
	}

}
