/*
 * Supplies ICAP antivirus connection settings by reading host, port, service name and preview size
 * once from the SECURITY_SETTINGS group of the global configuration in the constructor; the
 * getters only return the stored fields.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.security.antivirus.icap.IcapAvConfiguration;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class IcapAvConfigurationImpl implements IcapAvConfiguration {
	private String host = "";
	/**
	 * Kept when AV_PORT is null or when reading fails before the port is parsed.
	 */
	private int port = 1344;
	private String servicename = "";
	private Integer previewSize = null;
	private boolean previewMode = false;

	public IcapAvConfigurationImpl () {
		try {
			host = GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_HOST", "SECURITY_SETTINGS");
			String prt = GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_PORT", "SECURITY_SETTINGS");
			if(prt != null){
				// Only null is skipped here; an empty or non-numeric AV_PORT makes Integer.valueOf
				// throw, and the catch leaves port and every later field at its default while host
				// keeps what was read.
				port = Integer.valueOf(prt);
			}
			servicename = GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_SERVICE", "SECURITY_SETTINGS");
			String prevSize = GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_PREVSIZE", "SECURITY_SETTINGS");
			if(prevSize != null && !prevSize.isEmpty()) {
				previewSize = Integer.valueOf(prevSize);
				// Set after the parse, so a non-numeric AV_PREVSIZE such as "x" throws first,
				// leaving previewMode false and previewSize null.
				previewMode = true;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.iam.security.antivirus.icap.IcapAvConfiguration#getHost()
	 */
	@Override
	public String getHost() {
		return host;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.iam.security.antivirus.icap.IcapAvConfiguration#getPort()
	 */
	@Override
	public int getPort() {
		return port;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.iam.security.antivirus.icap.IcapAvConfiguration#getService()
	 */
	@Override
	public String getService() {
		return servicename;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.iam.security.antivirus.icap.IcapAvConfiguration#getPreviewSize()
	 */
	@Override
	public Integer getPreviewSize() {
		return previewSize;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.iam.security.antivirus.icap.IcapAvConfiguration#isPreviewModeSupported()
	 */
	@Override
	public boolean isPreviewModeSupported() {
		return previewMode;
	}

}
