package com.adventnet.servicedesk.setup.form;

/**
 * Form bean for a category definition. All values travel as strings, including the flags.
 */
public class CategoryDefForm extends SetUpCommonForm
{
	/**
	 * A new form starts at the "root" level until a level is set.
	 */
	private String categoryLevel = "root";
	
	public void setCategoryLevel(String categoryLevel)
	{
		this.categoryLevel = categoryLevel;
	}
	
	public String getCategoryLevel()
	{
		return categoryLevel;
	}
	
	
	private String categoryName = null;
	
	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}
	
	public String getCategoryName()
	{
		return categoryName;
	}
	

	private String mode = null;
	
	public void setMode(String mode)
	{
		this.mode = mode;
	}
	
	public String getMode()
	{
		return mode;
	}
	
	/**
	 * "none" is the default until a technician is chosen. changemanager uses the same default.
	 */
	private String technician = "none";

	public void setTechnician(String technician)
	{
		this.technician = technician;
	}

	public String getTechnician()
	{
		return technician;
	}
	
	
	private String changemanager = "none";

	public void setChangemanager(String changemanager)
	{
		this.changemanager = changemanager;
	}

	public String getChangemanager()
	{
		return changemanager;
	}
	
	private String catId = null;
	
	public String getCatId() 
	{
		return catId;
	}
	
	public void setCatId(String catId) 
	{
		this.catId = catId;
	}
	
	private String parent_category = null;

	public void setParentCategory(String parent_category)
	{
		this.parent_category = parent_category;
	}
	
	public String getParentCategory()
	{
		return parent_category;
	}
	
	/**
	 * Kept in this class's own field. The accessors below replace the inherited ones and never
	 * pass the value to the superclass.
	 */
	private String isDeleted = null;

	@Override
	public void setIsDeleted(String isDeleted) 
	{
		this.isDeleted = isDeleted;
	}

	@Override
	public String getIsDeleted() 
	{
		return isDeleted;
	}

	private String description = null;

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}
}
