// Stand-in for the Zoho Labs mail cleaner's answer (com.zlabs.ml.textanalysis.emailcontentcleaner.ECCResult).
package com.zlabs.ml.textanalysis.emailcontentcleaner;

public class ECCResult {
    private final String cleanedData;

    public ECCResult(String cleanedData) {
        this.cleanedData = cleanedData;
    }

    public String getCleanedData() {
        return cleanedData;
    }
}
