package com.calvodex.servicedesk.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The SSL certificate page's summary (ImportSSLUtil.getSummaryInformation, which ImportSSLServlet answers): the
 * server's protocol, and Desktop Central's beside it (-1 when it is not configured, else 1 over https, 0 over
 * http: DCBundlingUtil and DCAPIChannel, loaded by name).
 */
class ImportSSLSummaryTest {

    @Test
    void theSummaryTellsWhetherDesktopCentralIsReachedOverHttps() throws Exception {
        TestDatabase.open();
        ImportSSLUtil ssl = ImportSSLUtil.getInstance();
        JSONObject alone = ssl.getSummaryInformation(ssl.readServerXMLFile());
        assertFalse(alone.getBoolean("isHTTPS"), alone.toString());
        assertEquals(-1, alone.getInt("isDcHTTPS"), alone.toString());
        try {
            ApplicationsUtil.getInstance().updateProductInfo("dc.example.test", "8383", "https", "DesktopCentral", null, null, null);
            JSONObject beside = ssl.getSummaryInformation(ssl.readServerXMLFile());
            assertEquals(1, beside.getInt("isDcHTTPS"), beside.toString());
        } finally {
            ApplicationsUtil.getInstance().removeProductInfo("DesktopCentral");
            DataAccess.delete("Associated_Applications", new Criteria(Column.getColumn("Associated_Applications", "APPNAME"),
                    "DesktopCentral", QueryConstants.EQUAL));
        }
    }
}
