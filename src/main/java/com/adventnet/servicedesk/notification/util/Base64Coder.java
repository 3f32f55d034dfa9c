package com.adventnet.servicedesk.notification.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Base64 of the inline images of mails and pages (the JDK's codec; the MIME form, with line
 * breaks, is read too).
 */
public class Base64Coder {

	public static byte[] decode(String base64Data) {
		return Base64.getMimeDecoder().decode(base64Data);
	}

	/**
	 * The file's content in Base64; the purpose names the file in the error when it cannot be
	 * read.
	 */
	public static String encodeFile(String filePath, String purpose) throws IOException {
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(filePath)));
		} catch (IOException e) {
			throw new IOException("Unable to read the " + purpose + " file " + filePath, e);
		}
	}
}
