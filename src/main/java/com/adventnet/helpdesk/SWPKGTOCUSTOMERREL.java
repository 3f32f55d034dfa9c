package com.adventnet.helpdesk;

/** This class representing the SW Package to Customer(Site). It is a simple mapping between the two.
  *
  * column SW.PKGToCustomerRel.PACKAGE_ID description Association of Software Packages and Customers
  */

public final class SWPKGTOCUSTOMERREL
{
	public static final String TABLE="SWPkgToCustomerRel";
/** <p> Reference to SWPackages.packageID</p>
  */
	public static final String PACKAGE_ID="PACKAGE_ID";

	/**
	 * PACKAGE_ID is first at 1 and CUSTOMER_ID second at 2. Keep this order when adding columns.
	 */
	public static final int PACKAGE_ID_IDX=1;
/** <p> Site ID</p>
  */
	public static final String CUSTOMER_ID="CUSTOMER_ID";

	public static final int CUSTOMER_ID_IDX=2;

	private SWPKGTOCUSTOMERREL()
	{
	}
}
