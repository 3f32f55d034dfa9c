/*
 * Describes a product: name, display name, description, parameter map, default flag, and an auth
 * type derived from params at construction. Modules are tracked in a set, a name set and a
 * name-keyed map that addModule keeps together. A further set holds integrated products. The list
 * getters return new ArrayList copies of the sets, in HashSet iteration order.
 */
package com.calvodex.integrations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Product
{
	private String productName = null;
	private String displayName = null;
	private String desciption = null;
	private Set iSet = new HashSet();
	private Set modules = new HashSet();
	private Set moduleNames = new HashSet();
	private HashMap params = null;
	private HashMap moduleMap = new HashMap();
	private boolean isDefaultProduct = false;
	private IntegrationConstants.AUTHTYPE authType = IntegrationConstants.AUTHTYPE.DEFAULT;

	public Product(String name,String desc,HashMap params)
	{
		this(name, null, desc, params, false);
	}

	public Product(String name,String dispName,String desc,HashMap params)
	{
		this(name, dispName, desc, params, false);
	}

	public Product(String name,String desc,HashMap params, Boolean isDefaultProduct)
	{
		this(name, null, desc, params, isDefaultProduct);
	}

	/**
	 * params must not be null. Only the presence of "oauth" is checked, not its value. Example:
	 * "oauth" plus headers holding Authorization gives OAUTH2. "oauth" without headers, or without
	 * that header, gives OAUTH1. No "oauth" leaves DEFAULT.
	 */
	public Product(String name,String dispName,String desc,HashMap params, Boolean isDefaultProduct)
	{
		this.productName = name;
		this.displayName = dispName;
		this.desciption = desc;
		this.params = params;
		this.isDefaultProduct = isDefaultProduct;
		if(params.containsKey("oauth")) {
			HashMap headers = (HashMap)params.get("headers");
			if(headers != null && headers.containsKey("Authorization")) {
				authType = IntegrationConstants.AUTHTYPE.OAUTH2;
			}
			else {
				authType = IntegrationConstants.AUTHTYPE.OAUTH1; 
			}
		}
	}

	/**
	 * Two modules with the same name both stay in modules, because Module keeps Object identity
	 * equality. moduleNames holds the name once, and moduleMap returns the one added last.
	 */
	public void addModule(Module module)
	{
		if(module!=null)
		{
			modules.add(module);

			moduleNames.add(module.getName());
			
			moduleMap.put(module.getName(), module);
		}
	}

	public List getModules()
	{
		return new ArrayList(modules);
	}

	public HashMap getParams()
	{
		return this.params;
	}

	public List getModuleNames()
	{
		return new ArrayList(moduleNames);
	}

	protected void addIntegratedProduct(Product p)
	{
		iSet.add(p);
	}

	public List getIntegratedProducts()
	{
		return new ArrayList(iSet);
	}

	public String getName() {
		return productName;
	}
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * Returns 0 when the names match and 1 otherwise; it overloads rather than overrides
	 * Object.equals, so HashSet-based iSet still compares by identity.
	 */
	public int equals(Product p)
	{
		if(this.productName.equals(p.getName()))
		{
			return 0;
		}
		return 1;
	}

	public Module getModule(String name)
	{
		return (Module)moduleMap.get(name);
	}
	
	public boolean isDefaultProduct() {
		return isDefaultProduct;
	}
	
	public IntegrationConstants.AUTHTYPE getAuthType() {
		return authType;
	}
	
	public String getDesciption() {
		return desciption;
	}
}
