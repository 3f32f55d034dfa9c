// Stand-in for the analytics upload tool (com.adventnet.zoho.client.report.tool.ZohoReportUploadDataFromDB): its
// password encryptor, the crypto stand-in's cipher.
package com.adventnet.zoho.client.report.tool;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class ZohoReportUploadDataFromDB {
    public static class PwdEncryptor {
        public static String encrypt(String password) {
            return CryptoUtil.encrypt(password);
        }
    }
}
