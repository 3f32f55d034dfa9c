package com.calvodex.servicedesk.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A file uploaded for an import (/api/v3/<entities>/_upload?for=import, here the worklog types the administrator adds) is checked before it is kept. */
class ImportFileValidationTest {

    @Test
    void anImportFileOfAnUnsupportedFormatIsRefused() throws Exception {
        String answer = upload("requests.txt", "subject\nPrinter down\n");

        assertTrue(answer.startsWith("400 "), answer);
        assertTrue(answer.contains("\"status_code\":4001") || answer.contains("4001"), answer);
    }

    private static String upload(String name, String content) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Webapp.url("/api/v3/worklog_types/_upload?for=import")).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty(Webapp.SIGNED_IN, "1");
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"input_file\"; filename=\"" + name
                    + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        int status = http.getResponseCode();
        byte[] body = (status < 400 ? http.getInputStream() : http.getErrorStream()).readAllBytes();
        return status + " " + new String(body, StandardCharsets.UTF_8);
    }
}
