// Stand-in for the security library's ICAP anti-virus settings (com.adventnet.iam.security.antivirus.icap.IcapAvConfiguration).
package com.adventnet.iam.security.antivirus.icap;

public interface IcapAvConfiguration {

    String getHost();

    int getPort();

    String getService();

    Integer getPreviewSize();

    boolean isPreviewModeSupported();
}
