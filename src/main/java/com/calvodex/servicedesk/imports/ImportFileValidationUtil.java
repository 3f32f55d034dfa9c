/*
 * Validates files uploaded for an import request, acting only when the request's "for" parameter
 * is "import". It derives each file's extension from its sanitised name and dispatches to the CSV,
 * XLSX or XLS streaming validator. The first SDPAPIException from any validator propagates and
 * ends the loop, so later files are not checked.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.util.List;

public class ImportFileValidationUtil {
	private static final String INPUT_FILE_FIELD = "input_file";
	private static final ImportFileValidationUtil INSTANCE = new ImportFileValidationUtil();

	private ImportFileValidationUtil() {
	}

	public static ImportFileValidationUtil getInstance() {
		return INSTANCE;
	}

	public void validateImportUploadFile(APIRequest apiRequest) throws SDPAPIException {
		List<UploadedFileItem> fileList = getUploadedFileItems(apiRequest);
		if (fileList == null) {
			return;
		}

		// Items with an upload error or no file on disk are skipped rather than rejected.
		for (UploadedFileItem item : fileList) {
			File uploadedFile = getUploadedFile(item);
			if (uploadedFile == null) {
				continue;
			}
			String fileNameForValidation;
			try {
				fileNameForValidation = getFileNameForValidation(item, uploadedFile);
			} catch (Exception e) {
				throw new SDPAPIException("Unable to validate uploaded import file", 4001, INPUT_FILE_FIELD, true);
			}
			String extension = getFileExtension(fileNameForValidation);
			// Matching is on the lowercased suffix, so "Report.XLSX" selects the XLSX validator,
			// while a name with no suffix yields "" and falls to the unsupported-format error.
			switch (extension) {
				case "csv" -> validateCSVFile(uploadedFile,fileNameForValidation,getDelimiter(apiRequest));
				case "xlsx" -> {
					XLSXReader.validateImportFile(uploadedFile);
				}
				case "xls" -> {
					ExcelReader.validateImportFile(uploadedFile);
				}
				default -> throw new SDPAPIException("File format unsupported", 4001);
			}
		}
	}

	/**
	 * Returns a comma whatever the request holds.
	 */
	private char getDelimiter(APIRequest apiRequest) {
	  return ',';
	}

	public void validateCSVFile(File file, String fileNameForValidation, char delimiter) throws SDPAPIException{
		try {
			ImportCSVReader.validateImportFile(file, delimiter);
		} catch (SDPAPIException e) {
			throw e;
		} catch(Exception e){
			throw invalidCsvImportFileException();
		}
	}


	/**
	 * The client-supplied name is preferred; when it is null or blank the stored file's name is
	 * used, and either is passed through removeDirectoryTraversalChars before the extension is
	 * read.
	 */
	private static String getFileNameForValidation(UploadedFileItem item, File uploadedFile) throws Exception {
		String originalFileName = item.getFileName();
		if (originalFileName == null || originalFileName.trim().isEmpty()) {
			return SecurityUtil.getInstance().removeDirectoryTraversalChars(uploadedFile.getName());
		}
		return SecurityUtil.getInstance().removeDirectoryTraversalChars(originalFileName);
	}

	private static String getFileExtension(String fileNameForValidation) {
		int dotIndex = fileNameForValidation.lastIndexOf('.');
		// A trailing dot, as in "data.", also counts as no extension.
		if (dotIndex == -1 || dotIndex + 1 >= fileNameForValidation.length()) {
			return "";
		}
		return fileNameForValidation.substring(dotIndex + 1).toLowerCase();
	}

	private static File getUploadedFile(UploadedFileItem item) {
		if (item == null || item.getException() != null) {
			return null;
		}
		File file = item.getUploadedFile();
		return file != null && file.exists() ? file : null;
	}

	private static List<UploadedFileItem> getUploadedFileItems(APIRequest apiRequest) {
		if (apiRequest == null || apiRequest.inputData == null) {
			return null;
		}
		// The parameter may arrive as a String array, whose first element is used, or as a single
		// String.
		Object requestContextParam = apiRequest.inputData.getParams() == null ? null : apiRequest.inputData.getParams().get("for");
		String requestContext = null;
		if (requestContextParam instanceof String[] values) {
			if (values.length > 0) {
				requestContext = values[0];
			}
		} else if (requestContextParam instanceof String) {
			requestContext = (String) requestContextParam;
		}
		if (!"import".equals(requestContext)) {
			return null;
		}
		List<UploadedFileItem> fileList = apiRequest.inputData.getFileList();
		if (fileList == null || fileList.isEmpty()) {
			return null;
		}
		return fileList;
	}

	private SDPAPIException invalidCsvImportFileException() {
		return new SDPAPIException("Unable to validate CSV import file", 4001, INPUT_FILE_FIELD, true);
	}
}
