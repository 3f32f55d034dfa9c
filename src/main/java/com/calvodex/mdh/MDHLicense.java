package com.calvodex.mdh;

import com.adventnet.tools.prevalent.Wield;

/**
 * The licence of the organisation's help desks, as the licence reader gives it.
 */
public class MDHLicense {

	private static final MDHLicense INSTANCE = new MDHLicense();

	public static MDHLicense getInstance() {
		return INSTANCE;
	}

	/** The product that the licence names; null without a licence. */
	public String getProductName() {
		return Wield.getInstance().getProductName();
	}

	/** Whether the licence is of the MSP or the SupportCenter edition. */
	public static boolean isMSPOrSCP() {
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.isMSPOrSCP();
	}

	/** Whether the licence is of the SupportCenter edition. */
	public static boolean isSCPLicense() {
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.isSCPLicense();
	}
}
