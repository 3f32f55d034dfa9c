package com.calvodex.servicedesk.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A module's custom truststore (PKIXPathUtil), kept in conf/ssl/<help desk>/<module>.keystore. */
class CustomTrustStoreTest {

    @Test
    void aFailedHandshakeOnReAddingKeepsTheModulesKeystore() throws Exception {
        TestDatabase.open();
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        File keystore = new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + (helpdesk == null ? "esm_directory" : helpdesk), "readdtest.keystore");
        keystore.getParentFile().mkdirs();
        byte[] stored = "a working keystore".getBytes();
        Files.write(keystore.toPath(), stored);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            assertThrows(Exception.class, () -> MailPKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("readdtest", "127.0.0.1", closedPort, true, (JSONObject) null, (JSONObject) null));
            assertArrayEquals(stored, Files.readAllBytes(keystore.toPath()));
        } finally {
            Files.deleteIfExists(keystore.toPath());
        }
    }
}
