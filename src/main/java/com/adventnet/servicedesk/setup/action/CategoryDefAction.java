/*
 * Manages a three-level category tree for the admin screen: root categories, subcategories under a
 * root, and items under a subcategory. execute reads the form's mode and category level and runs
 * one add, quick-add, edit-load, update or delete branch. It then loads the listing for the
 * current level into the request and forwards to the category page. Deletes try a hard delete and
 * fall back to setting ISDELETED when the database refuses, then cascade down the tree. Updates
 * that move a node to a new parent also rewrite the parent columns of matching rows in
 * WorkOrderStates, SWorkOrderStates, Problem and ChangeDetails.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.CategoryDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.Status;
import javax.transaction.SystemException;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The class holds no per-request fields, so all state between steps travels through the form, the
 * request and the session. Only the two add modes begin and commit a user transaction themselves.
 */
public class CategoryDefAction extends Action
{
	
	/**
	 * One logger shared by every request this action serves; it records modes, levels, built SQL
	 * and exceptions.
	 */
	private static Logger logger=Logger.getLogger(CategoryDefAction.class.getName());

     /**
      * Mode selects the operation and categoryLevel ("root", "subcategory" or "subcategoryitem")
      * selects the table. Several branches rewrite mode, catId or categoryLevel, so the display
      * step after the try block sees the node the user should land on. Exceptions from the
      * branches are caught and logged rather than rethrown, so the listing page is built even
      * after a failed change.
      */
     public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
     {
		logger.log(Level.INFO, "Inside CategoryDefAction ......... ");
		// The heading label is taken from the request's resource bundle, so it follows the user's
		// locale.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		CategoryDefForm f =(CategoryDefForm)form;
		String mode=f.getMode();
		HdServiceDeskUtil hdSDUtil = HdServiceDeskUtil.getInstance();
		// Filled only after the try block, by the listing query for the final category level.
		CVTableModelImpl cvt=null;
		
		logger.log(Level.INFO, "MODE = " + mode);
		logger.log(Level.INFO, "CATEGORY = " + f.getCategoryLevel());
		
                try{
			// add_category stores one node inside a user transaction and then blanks the name,
			// description and technician so the form is empty for the next entry. Only the root
			// branch also blanks the change manager, because only root categories carry one.
			if ("add_category".equals(mode))
			{
                                ResourcesUtil.getInstance().getUserTransaction().begin();
                                if ("root".equals(f.getCategoryLevel()))
                                {
					addRootCategory(f);
					f.setCategoryName(null);
					f.setDescription(null);
					f.setTechnician(null);
					f.setChangemanager(null);
				}
				else if ("subcategory".equals(f.getCategoryLevel()))
				{
					// The parent chosen on the page wins. The form's parentCategory is used only
					// when the request has no parentRootCategory parameter.
					String parent=request.getParameter("parentRootCategory");
					if(parent == null) {
						parent = f.getParentCategory();
					}
					addSubCategory(f, parent);
					f.setCategoryName(null);
					f.setDescription(null);
					f.setTechnician(null);
				}
				else if ("subcategoryitem".equals(f.getCategoryLevel()))
				{
					// Items hang under a subcategory, so their parent comes from
					// parentRootSubCategory, again falling back to the form's parentCategory.
					String parent=request.getParameter("parentRootSubCategory");
					if(parent == null) {
						parent = f.getParentCategory();
					}
					addSubCategoryItem(f, parent);
					f.setCategoryName(null);
					f.setDescription(null);
					f.setTechnician(null);
				}
                                // Reached only when every step above succeeded. If any step
                                // throws, the catch blocks roll the transaction back while it is
                                // still active.
                                ResourcesUtil.getInstance().getUserTransaction().commit();
				}
			else if ("save_add_category".equals(mode))
			{
				logger.log(Level.INFO, "CATGORY XLS" + f.getCategoryLevel());
                                // save_add_category adds a node and moves the user down one level
                                // under it. Example: adding root "Hardware" that receives id 301
                                // sets catId to 301, level to subcategory and mode to
                                // show_sub_category_andnew. The display block then shows 301's
                                // details with an entry panel for its first subcategory.
                                ResourcesUtil.getInstance().getUserTransaction().begin();
                                if ("root".equals(f.getCategoryLevel()))
                                {
                                        f.setCatId(addRootCategory(f).toString());
                                        f.setCategoryName(null);
                                        f.setDescription(null);
                                        f.setTechnician(null);
			f.setChangemanager(null);
					f.setCategoryLevel("subcategory");
				}
				else if ("subcategory".equals(f.getCategoryLevel()))
				{
					String parent=request.getParameter("parentRootCategory");
					if(parent == null) {
						parent = f.getParentCategory();
					}
					// The new SUBCATEGORYID becomes catId, so the item listing that follows
					// belongs to the subcategory just created.
					f.setCatId(addSubCategory(f, parent).toString());
					f.setCategoryName(null);
					f.setDescription(null);
					f.setTechnician(null);
					f.setCategoryLevel("subcategoryitem");
				}
                                ResourcesUtil.getInstance().getUserTransaction().commit();
				logger.log(Level.INFO, "CATGORY XLS");
				mode = "show_sub_category_andnew";
			}
			else if ("edit_category".equals(mode))
			{
				// Loads the stored values of the node with id catId into the form. The request
				// flag tells the page to submit the next save as an update.
				updateFormData(f, request);
				request.setAttribute("update_category", "true");
			}
			else if ("update_category".equals(mode))
			{
				// This branch begins no user transaction itself, so the rollback in the catch
				// blocks does anything only when a transaction is already active.
				if ("root".equals(f.getCategoryLevel()))
				{					
					updateRootCategory(f);
				}
				else if ("subcategory".equals(f.getCategoryLevel()))
				{
					String parent=request.getParameter("parentRootCategory");
					if(parent == null) {
						parent = f.getParentCategory();
					}
					// The parent from the request is the possibly new parent. The form's
					// parentCategory still holds the old one, which updateSubCategory uses to find
					// the dependent rows it rewrites.
					updateSubCategory(f, parent);
					// Setting catId to the parent makes the listing below show the parent's
					// children rather than the node just edited.
					f.setCatId(f.getParentCategory());
					
				}	
				else if ("subcategoryitem".equals(f.getCategoryLevel()))
				{
					String parent=request.getParameter("parentRootSubCategory");
					if(parent == null) {
						parent = f.getParentCategory();
					}
					updateSubCategoryItem(f, parent);
					f.setCatId(f.getParentCategory());
				}
				f.setCategoryName(null);
				f.setDescription(null);
				f.setTechnician(null);
			}
			else if ("update_add_category".equals(mode))
			{
				// update_add_category saves the edit and then opens the entry panel one level
				// down. For a root, catId already holds the root's own id, so new subcategories go
				// under it.
				if ("root".equals(f.getCategoryLevel()))
				{
					updateRootCategory(f);
					f.setCategoryName(null);
					f.setDescription(null);
					f.setTechnician(null);
					f.setCategoryLevel("subcategory");
				}
				else if ("subcategory".equals(f.getCategoryLevel()))
				{
					String parent=request.getParameter("parentRootCategory");
					if(parent == null) {
						parent = f.getParentCategory();
					}
					updateSubCategory(f, parent);
					f.setCatId(f.getParentCategory());
					f.setCategoryName(null);
					f.setDescription(null);
					f.setTechnician(null);
					f.setCategoryLevel("subcategoryitem");
				}	
				mode = "show_sub_category_andnew";
			}
			else if ("delete_all_category".equals(mode))
			{
				// Ids of the rows ticked for deletion. When none are ticked, this mode changes
				// nothing.
				String cat_ids[]=request.getParameterValues("delete_cat");
				if ( cat_ids  != null && cat_ids.length > 0 )
				{
		int k = 0;
						// every id must be numeric before anything is deleted
						try{
							while( k < cat_ids.length ){
									Long.parseLong(cat_ids[k]);
									k++;
							}
					   }
							catch(Exception ex){
											// The check finishes before any delete call, so one
											// bad id aborts the whole batch. Example: ids {"12",
											// "ab"} pass at index 0, fail at index 1, and neither
											// row is deleted.
											request.setAttribute("ErrorMsg", "Given parameter value not compatible with allowed type");
																	return mapping.findForward("AuthError");
														}		
					
					// Each root delete cascades to its subcategories and their items. The success
					// or warning attribute reflects the whole batch because later calls leave an
					// earlier warning in place.
					if ("root".equals(f.getCategoryLevel()))
					{
						for ( int i = 0 ; i < cat_ids.length ; i++)
						{
							deleteRootCategory(cat_ids[i], request);
						}
					}
					else if ("subcategory".equals(f.getCategoryLevel()))
					{
						for ( int i = 0 ; i < cat_ids.length ; i++)
						{
							deleteSubCategory(cat_ids[i], request);
						}
						// Restores the parent id into catId, so the listing that follows is
						// reloaded for the same parent.
						f.setCatId(f.getParentCategory());
					}
					else if ("subcategoryitem".equals(f.getCategoryLevel()))
					{
						for ( int i = 0 ; i < cat_ids.length ; i++)
						{
							deleteSubCategoryItem(cat_ids[i], request);
						}
						f.setCatId(f.getParentCategory());
					}
				}
			}
			else if("save_root_sub_category".equals(mode))
			{
				// Quick add of a subcategory from plain request parameters, bypassing the form
				// fields. A parent value of "none" or a missing parent leaves mode unchanged, so
				// nothing is added and no details are shown.
				String subCategoryName = request.getParameter("subCategoryName");
				String subCategoryDesc = request.getParameter("subCategoryDescription");
				String parentRootCategory = request.getParameter("parentRootCategory");
				if ( parentRootCategory != null && ! "none".equals(parentRootCategory))
				{
					addSubCategory(parentRootCategory, subCategoryName, subCategoryDesc);
					mode = "show_sub_category";
					f.setCatId(parentRootCategory);
					f.setCategoryLevel("subcategory");
				}
			}
			else if("save_root_category_item".equals(mode))
			{
				// Quick add of an item. The same "none" rule applies, and on success the user
				// lands on the item listing of that subcategory.
				String itemName = request.getParameter("itemName");
				String itemDesc = request.getParameter("itemDescription");
				String parent =request.getParameter("parentRootSubCategory");
				if(parent == null) {
					parent = f.getParentCategory();
				}
				if ( parent != null && ! "none".equals(parent))
				{
					addSubCategoryItem(parent, itemName, itemDesc);
					mode = "show_sub_category";
					f.setCatId(parent);
					f.setCategoryLevel("subcategoryitem");
				}
			}
	
	
			// Runs after any branch that left one of these two modes. It publishes the current
			// node's details into the session for the page header.
			if ("show_sub_category".equals(mode) || "show_sub_category_andnew".equals(mode))
			{
				// Whatever node is now shown becomes the default parent for the next add or update
				// from this page.
				f.setParentCategory(f.getCatId());
				HttpSession session= request.getSession();
				if ("subcategory".equals(f.getCategoryLevel()))
				{
        	                        session.setAttribute("subcategoryid",f.getCatId());
                	                // getCategoryDetails returns an empty map when no row matches,
                	                // so the null check below leaves the session values untouched
                	                // in that case.
                	                HashMap hash=getCategoryDetails(f.getCatId());
					if ( hash.get("CATEGORY") != null )
					{
						session.setAttribute("subcategoryname", hash.get("CATEGORY"));
						session.setAttribute("subcategorydesc", hash.get("DESCRIPTION"));
					}
					session.setAttribute("technicianname", getTechnicianName(f.getCatId()));
				}
				else if ("subcategoryitem".equals(f.getCategoryLevel()))
				{
	                                session.setAttribute("subcategoryitemid",f.getCatId());
        	                        // At item level catId is a subcategory id. That subcategory's
        	                        // PARENTID supplies the root whose name, description and
        	                        // technician go into the session. The subcategory's own name
        	                        // and description are stored as subcategoryitemname and
        	                        // subcategoryitemdesc.
        	                        HashMap hash=getSubCategoryDetails(f.getCatId());
					String catID = (String)hash.get("PARENTID");
                	                session.setAttribute("subcategoryid",catID);
					HashMap catHash = getCategoryDetails(catID);
					if ( catHash.get("CATEGORY") != null )
					{
						session.setAttribute("subcategoryname", catHash.get("CATEGORY"));
						session.setAttribute("subcategorydesc", catHash.get("DESCRIPTION"));
					}
					session.setAttribute("technicianname", getTechnicianName( (String)hash.get("PARENTID")));
					session.setAttribute("subcategoryitemname", hash.get("CATEGORY"));
					session.setAttribute("subcategoryitemdesc", hash.get("DESCRIPTION"));
				}
				if("show_sub_category_andnew".equals(mode))
				{
					// Tells the page to open the entry panel for the next child straight away.
					request.setAttribute("show_div", "true");
				}
			}
		
		}
		catch(DataAccessException e)
		{
			// Every DataAccessException that reaches here is reported with the same-name message.
			// The label filled into it is chosen from the current level.
			String Message ="";
			if ("root".equals(f.getCategoryLevel()))
			{
				Message = "sdp.common.category";
			}
			else if ("subcategory".equals(f.getCategoryLevel()))
			{
				Message = "sdp.common.subcategory";
			}
			else if("subcategoryitem".equals(f.getCategoryLevel()))
			{
				Message = "sdp.common.item";
			}
			Message = java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.samename.jscheck"),ResourcesUtil.getInstance().getResourceBundle(request).getString(Message) );
			
			request.setAttribute("Category_Message",Message);
			logger.log(Level.FINE,"exception occured ",e);
			// Rollback is attempted only while the transaction is active. Failures while rolling
			// back are logged and swallowed, so the page still renders.
			if (Status.STATUS_ACTIVE == ResourcesUtil.getInstance().getUserTransaction().getStatus())
			{
				try
                                {
                                	logger.log(Level.INFO,"Rolling back transaction for CategoryDef");
                                	ResourcesUtil.getInstance().getUserTransaction().rollback();
				}
                                catch (SystemException se)
                                {
                                	logger.log(Level.SEVERE,"system exception while rollbacking in category def",se);
				}
               	 		catch(Exception ge)
				{
                               		logger.log(Level.SEVERE,"General Exception while rollbacking in category def",ge);
               	 		}
			}
		}
		catch(Exception e)
		{
			// Any other failure is logged at FINE only and also ends in an attempted rollback. No
			// message is set, so the page shows no error text for it.
			logger.log(Level.FINE,"exception occured ",e);
			if (Status.STATUS_ACTIVE == ResourcesUtil.getInstance().getUserTransaction().getStatus())
			{
				try
				{
					logger.log(Level.INFO,"Rolling back transaction for CategoryDef");
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				}
				catch (SystemException se)
				{
					logger.log(Level.SEVERE,"system exception while rollbacking in category def",se);
				}
				catch(Exception ge)
				{
					logger.log(Level.SEVERE,"General Exception while rollbacking in category def",ge);
				}
			}
		}
		
		// The listing is built from the final level, which the branches above may have advanced.
		// Example: after save_add_category on a root it is "subcategory".
		logger.log(Level.FINE, "f.getCategoryLevel() = " + f.getCategoryLevel());
		if ("root".equals(f.getCategoryLevel()))
		{
			// The root level also needs the technician list and the list of users holding the
			// change-manager role for the page's two pickers.
			cvt=(CVTableModelImpl)HdAdminSelectQueryUtil.getInstance().getCVModel("category");
			HdServiceDeskUtil.getAsArrayList(hdSDUtil.getAllTechnician(),request,"techArrayList");
			Long chgMgrRoleId = ChangeManagementUtil.getInstance().getSDCMRoleID();
			HdServiceDeskUtil.getAsArrayList(hdSDUtil.getUsersforRole(chgMgrRoleId,request),request,"cmArrayList");
			
			boolean isChangeEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
			// Lets the page hide the change-manager picker when the change module is off.
			request.setAttribute("isChangeEnabled",isChangeEnabled);
		}
		else if("subcategory".equals(f.getCategoryLevel()))
		{
			// In edit mode updateFormData has replaced catId with the edited node's own id. The
			// parent's listing therefore has to come from parentCategory; in other modes catId
			// already holds the parent.
			if("edit_category".equals(mode))
			{
				cvt=(CVTableModelImpl)HdAdminSelectQueryUtil.getInstance().getSubCategoryCVModel( f.getParentCategory());
			}
			else
			{
				cvt=(CVTableModelImpl)HdAdminSelectQueryUtil.getInstance().getSubCategoryCVModel( f.getCatId());
			}
		}
		else if("subcategoryitem".equals(f.getCategoryLevel()))
		{
			if("edit_category".equals(mode))
			{
				cvt=(CVTableModelImpl)HdAdminSelectQueryUtil.getInstance().getSubCategoryItemCVModel( f.getParentCategory());
			}
			else
			{
				cvt=(CVTableModelImpl)HdAdminSelectQueryUtil.getInstance().getSubCategoryItemCVModel( f.getCatId());
			}
		}
		logger.log(Level.INFO, "cvt.getRowCount = " + cvt.getRowCount());
		logger.log(Level.FINE, "cvt.getRowCount = " + cvt);
		// Attribute names are formed from the level. Example: level "subcategory" gives
		// "subcategorycategoryList", and datasource points the page at that name. An empty listing
		// sets neither.
		if(cvt.getRowCount() > 0)
		{
			request.setAttribute( f.getCategoryLevel() +"categoryList",cvt);
			request.setAttribute("datasource", f.getCategoryLevel()+"categoryList");
		}
		// Without braces this condition governs only the category_details statement after it. That
		// list is skipped only for an MSP license in save_add_category mode, while
		// subcategory_details is set on every request.
		if ( !(ServiceDeskUtil.isMSPLicense() && "save_add_category".equals(f.getMode())) )

		HdServiceDeskUtil.getAsArrayList(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().categoryDefinition(), request, "category_details");
		HdServiceDeskUtil.getAsArrayList(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().subCategoryDefinition(), request, "subcategory_details");

                return mapping.findForward("categoryPage");
        } 
	/**
	 * Deletes one item by id. If the hard delete fails with a DataAccessException, the row is kept
	 * and marked ISDELETED instead, and a warning replaces the success message.
	 */
	private void deleteSubCategoryItem(String catId, HttpServletRequest request) throws Exception 
	{
		SDResourceBundle bnd=new SDResourceBundle(request);
		try
		{
			Criteria cri = new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), catId, QueryConstants.EQUAL);
                         ResourcesUtil.getInstance().delete(cri);
			// Success is reported only if no earlier call in this request left a warning. A batch
			// where any row was only soft-deleted therefore ends with the warning.
			if ( request.getAttribute("operation_warning") == null )
			{
				request.setAttribute("operation_success",bnd.getString("sdp.admin.common.delete.success", new Object[]{bnd.getString("sdp.common.item")}) );
			}
			 ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Category","Sub Category Item  " + catId +" deleted ", "", 2, 3);
                }
                catch (DataAccessException e)
                {
                        // Fallback for a refused delete: the row is read back and its ISDELETED
                        // flag set to true, so it stays in the table but is flagged.
                        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ItemDefinition"));
                        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
                        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ISDELETED"));

                        Criteria cri = new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), catId, QueryConstants.EQUAL);
                        sql.setCriteria(cri);
                        DataObject dObject=DataAccessUtil.getInstance().get(sql);
                        // If the id matches no row, nothing is updated, but the warning is still
                        // set once the table is present in the result.
                        if(dObject.containsTable("ItemDefinition"))
                        {
                                Iterator it=dObject.getRows("ItemDefinition");
                                Row userRow=null;
                                if(it.hasNext())
                                {
                                        userRow=(Row)it.next();
                                        userRow.set("ISDELETED",new Boolean(true));
                                        dObject.updateRow(userRow);
                                        ResourcesUtil.getInstance().update(dObject);
                                }
				if ( request.getAttribute("operation_warning") == null )
				{
					request.setAttribute("operation_warning",bnd.getString("sdp.admin.common.delete.warning", new Object[]{bnd.getString("sdp.common.item")}));
				}
                        }
                   }
	}

	
	/**
	 * Deletes or soft-deletes one subcategory, then cascades to its items through
	 * deleteSubCategoryItem, so each item gets its own hard-delete attempt and fallback.
	 */
	private void deleteSubCategory(String catId, HttpServletRequest request) throws Exception 
	{
		SDResourceBundle bnd=new SDResourceBundle(request);
		try
		{
			Criteria cri = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), catId, QueryConstants.EQUAL);
                        ResourcesUtil.getInstance().delete(cri);
			if ( request.getAttribute("operation_warning") == null )
			{
				request.setAttribute("operation_success",bnd.getString("sdp.admin.common.delete.success", new Object[]{bnd.getString("sdp.common.subcategory")}) );
			}
			 ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CATEGORY"," Sub Category "+catId+" deleted ", "", 2, 3);
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
                        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
                        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
                        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "ISDELETED"));

                        Criteria cri = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), catId, QueryConstants.EQUAL);
                        sql.setCriteria(cri);
                        DataObject dObject=DataAccessUtil.getInstance().get(sql);
                        if(dObject.containsTable("SubCategoryDefinition"))
                        {
                                Iterator it=dObject.getRows("SubCategoryDefinition");
                                Row userRow=null;
                                if(it.hasNext())
                                {
                                        userRow=(Row)it.next();
                                        userRow.set("ISDELETED",new Boolean(true));
                                        dObject.updateRow(userRow);
                                        ResourcesUtil.getInstance().update(dObject);
                                }
				if ( request.getAttribute("operation_warning") == null )
				{
					request.setAttribute("operation_warning",bnd.getString("sdp.admin.common.delete.warning", new Object[]{bnd.getString("sdp.common.subcategory")}));
				}
                        }
		}
		// The item lookup runs after the subcategory step, whichever way that step went. Items of
		// a soft-deleted subcategory are therefore still deleted or flagged.
		Vector sub_cat_ids=getSubCategoryItemIds(catId);
		for ( int i = 0 ; i < sub_cat_ids.size(); i++ )
		{
			deleteSubCategoryItem(sub_cat_ids.get(i).toString(), request);
		}
	}

	/**
	 * Removes every technician mapping for the form's catId. getDO calls this when the technician
	 * picker is "none".
	 */
	private void deleteCategoryTechnician(CategoryDefForm f) throws Exception 
	{
		Criteria cri = new Criteria(Column.getColumn("Category_Technician", "CATEGORYID"), f.getCatId(), QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(cri);
	}

	/**
	 * Collects the ITEMID values of all items under one subcategory, in result order. Returns an
	 * empty Vector when there are none.
	 */
	private Vector getSubCategoryItemIds(String sub_cat_id) throws Exception 
	{
		Vector sub_catids = new Vector();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ItemDefinition"));
            	sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));	
            	sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
	    	sql.addSelectColumn(Column.getColumn("ItemDefinition", "DESCRIPTION"));
		
		Criteria cri = new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), sub_cat_id, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);	
		if(dObject.containsTable("ItemDefinition"))
            	{
               		Iterator it=dObject.getRows("ItemDefinition");
                 	Row userRow=null; 
               		while(it.hasNext())
               		{      
                      		userRow=(Row)it.next();
				sub_catids.add(userRow.get("ITEMID"));
                  	}
		}
		return sub_catids;
	}

	/**
	 * Collects the SUBCATEGORYID values of all subcategories under one root. deleteRootCategory
	 * walks these to cascade.
	 */
	private Vector getSubCategoryIds(String catId) throws Exception 
	{
		Vector sub_catids = new Vector();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            	sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));	
            	sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
	    	sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "DESCRIPTION"));
		
		Criteria cri = new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), catId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);	
		if(dObject.containsTable("SubCategoryDefinition"))
            	{
               		Iterator it=dObject.getRows("SubCategoryDefinition");
                 	Row userRow=null; 
               		while(it.hasNext())
               		{      
                      		userRow=(Row)it.next();
				sub_catids.add(userRow.get("SUBCATEGORYID"));
                  	}
		}
		return sub_catids;
	}


	/**
	 * Deletes or soft-deletes a root category, then walks every subcategory under it, which in
	 * turn walks every item. Example: a root with 2 subcategories of 3 items each makes 1 + 2 + 6
	 * delete attempts.
	 */
	private void deleteRootCategory(String catId, HttpServletRequest request) throws Exception 
	{
		SDResourceBundle bnd=new SDResourceBundle(request);
		try
		{
			Criteria cri = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), catId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(cri);
		ArrayList tableName=new ArrayList();
                tableName.add("CategoryDefinition");
                // After a hard delete the cached CategoryDefinition data is dropped so later reads
                // do not serve the removed row. The soft-delete path does not clear it.
                CacheManager.getCacheRepository().removeCachedData(tableName);
			if ( request.getAttribute("operation_warning") == null )
			{
				request.setAttribute("operation_success",bnd.getString("sdp.admin.common.delete.success", new Object[]{bnd.getString("sdp.requests.common.category")}) );
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CATEGORY", "Category "+catId+" deleted ", "", 2, 3);
		}
		catch (DataAccessException e)
		{

                        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CategoryDefinition"));
                        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
                        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "ISDELETED"));

                        Criteria cri = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), catId, QueryConstants.EQUAL);
                        sql.setCriteria(cri);
                        DataObject dObject=DataAccessUtil.getInstance().get(sql);
                        if(dObject.containsTable("CategoryDefinition"))
                        {
                                Iterator it=dObject.getRows("CategoryDefinition");
                                Row userRow=null;
                                if(it.hasNext())
                                {
                                        userRow=(Row)it.next();
                                        userRow.set("ISDELETED",new Boolean(true));
                                        dObject.updateRow(userRow);
                                        ResourcesUtil.getInstance().update(dObject);
                                }
				if ( request.getAttribute("operation_warning") == null )
				{
					request.setAttribute("operation_warning",bnd.getString("sdp.admin.common.delete.warning", new Object[]{bnd.getString("sdp.requests.common.category")}));
				}
                        }
		}
		Vector sub_cat_ids=getSubCategoryIds(catId);
		for ( int i = 0 ; i < sub_cat_ids.size(); i++ )
		{
			deleteSubCategory(sub_cat_ids.get(i).toString(), request);
		}
	}
	
        /**
         * Rewrites a subcategory's parent, name, description and ISDELETED flag. It then moves
         * dependent rows in the four request, problem and change tables from the old root to the
         * new one.
         */
        private void updateSubCategory(CategoryDefForm f, String root) throws Exception
        {
		 SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            	 sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));	
            	 sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
	    	 sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "DESCRIPTION"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "ISDELETED"));
		 Criteria cri = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), f.getCatId(), QueryConstants.EQUAL);
            	sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);

                if(dObject.containsTable("SubCategoryDefinition"))
                {
                        Iterator it=dObject.getRows("SubCategoryDefinition");
                        Row userRow=null;
                        if(it.hasNext())
                        {
                                userRow=(Row)it.next();
				// root must parse as a number. Otherwise new Long throws NumberFormatException,
				// which execute's general catch logs before rolling back.
				userRow.set("CATEGORYID",new Long(root));
                                userRow.set("NAME",f.getCategoryName().trim());
				userRow.set("DESCRIPTION",f.getDescription().trim());
				 // Only the exact string "true" marks the row deleted. null, "false" or any other
				 // text stores false, so an update can revive a soft-deleted node.
				 String checkIsDeleted = f.getIsDeleted();
				Boolean isDeleted = new Boolean(false);
            			if("true".equals (checkIsDeleted ) )
            			{
                			isDeleted = new Boolean(checkIsDeleted);
            			}
            			userRow.set("ISDELETED",isDeleted);
                                dObject.updateRow(userRow);
				ResourcesUtil.getInstance().update(dObject);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Category","Sub Category "+f.getCategoryName()+" updated :Description - "+f.getDescription() , "", 2, 2);
                        }
                }
		// Example: subcategory 7 moved from root 3 to root 5. In each table every row with
		// CATEGORYID 3 and SUBCATEGORYID 7 gets CATEGORYID 5. When the root is unchanged the
		// update writes the same value back.
		String subCategoryId = f.getCatId();

		updateCategoryFor(f.getParentCategory(),root,"WorkOrderStates", subCategoryId);
		updateCategoryFor(f.getParentCategory(),root,"SWorkOrderStates", subCategoryId);
                updateCategoryFor(f.getParentCategory(),root,"Problem", subCategoryId);
		updateCategoryFor(f.getParentCategory(),root,"ChangeDetails", subCategoryId);
        }
	
        /**
         * Moves rows for one item from an old subcategory to a new one and fixes their root to
         * match. Example: item 40 moved from subcategory 7 to 9, whose root is 5, sets CATEGORYID
         * 5 and SUBCATEGORYID 9 where SUBCATEGORYID is 7 and ITEMID is 40.
         */
        private void updateSubCategoryFor(String oldparent, String newparent, String tableName, String itemId) throws Exception
	{
	
		// The root comes from the new subcategory's own row, so CATEGORYID and SUBCATEGORYID stay
		// consistent after the move.
		String newRootparent = getRootCategory(newparent);
		UpdateQueryImpl updateQuery=new UpdateQueryImpl(tableName);
		Criteria cri = new Criteria(Column.getColumn(tableName, "SUBCATEGORYID"), oldparent, QueryConstants.EQUAL);
		Criteria itemCrit = new Criteria(Column.getColumn(tableName, "ITEMID"), itemId, QueryConstants.EQUAL);
		cri = cri.and(itemCrit);
		updateQuery.setCriteria(cri);
		updateQuery.setUpdateColumn("CATEGORYID" , new Long(newRootparent));
		updateQuery.setUpdateColumn("SUBCATEGORYID" , new Long(newparent));
		ResourcesUtil.getInstance().update(updateQuery);
	
	}

	/**
	 * Bulk update on the named table. Only rows matching both the old root and the given
	 * subcategory change, so other subcategories under the old root keep their CATEGORYID.
	 */
	private void updateCategoryFor(String oldparent, String newparent, String tableName, String subCategoryId) throws Exception
	{
		
		UpdateQueryImpl updateQuery=new UpdateQueryImpl(tableName);
                Criteria cri = new Criteria(Column.getColumn(tableName, "CATEGORYID"), oldparent, QueryConstants.EQUAL);
		Criteria subCategoryCrit = new Criteria(Column.getColumn(tableName, "SUBCATEGORYID"), subCategoryId, QueryConstants.EQUAL);
		cri = cri.and(subCategoryCrit);
                updateQuery.setCriteria(cri);
                updateQuery.setUpdateColumn("CATEGORYID" , new Long(newparent));
                ResourcesUtil.getInstance().update(updateQuery);
	
	}

	/**
	 * Same pattern as updateSubCategory one level down: rewrites the item's parent subcategory,
	 * name, description and ISDELETED flag, then re-parents the item's rows in the four dependent
	 * tables.
	 */
	private void updateSubCategoryItem(CategoryDefForm f, String root) throws Exception
	{
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ItemDefinition"));
            	sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));	
            	sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
	    	sql.addSelectColumn(Column.getColumn("ItemDefinition", "DESCRIPTION"));
		sql.addSelectColumn(Column.getColumn("ItemDefinition", "ISDELETED"));
		 Criteria cri = new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), f.getCatId(), QueryConstants.EQUAL);
            	sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);

                if(dObject.containsTable("ItemDefinition"))
                {
                        Iterator it=dObject.getRows("ItemDefinition");
                        Row userRow=null;
                        if(it.hasNext())
                        {
                                userRow=(Row)it.next();
				userRow.set("SUBCATEGORYID",new Long(root));
                                userRow.set("NAME",f.getCategoryName().trim());
				userRow.set("DESCRIPTION",f.getDescription().trim());
				 String checkIsDeleted = f.getIsDeleted();
				Boolean isDeleted = new Boolean(false);
            			if("true".equals (checkIsDeleted ) )
            			{
                			isDeleted = new Boolean(checkIsDeleted);
            			}
            			userRow.set("ISDELETED",isDeleted);
                                dObject.updateRow(userRow);
				ResourcesUtil.getInstance().update(dObject);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Category"," Sub Categor Item  " + f.getCatId() + "  updated : Description - " + f.getDescription(), "", 2, 2);
						                       
                        }
                }
		
		String itemId = f.getCatId();
		// f.getParentCategory() is the subcategory the item belonged to before this update. It has
		// to be read before anything changes the form's parentCategory.
		updateSubCategoryFor(f.getParentCategory(),root,"WorkOrderStates", itemId);
                updateSubCategoryFor(f.getParentCategory(),root,"SWorkOrderStates", itemId);
                updateSubCategoryFor(f.getParentCategory(),root,"Problem", itemId);
		updateSubCategoryFor(f.getParentCategory(),root,"ChangeDetails", itemId);

	}

	/**
	 * Returns the FIRST_NAME of the first user mapped to the category, or "" when there is no
	 * mapping or the left join finds no user.
	 */
	private String getTechnicianName(String catId) throws Exception
	{
		String tech_name = "";
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Category_Technician"));
		String bs[]={"TECHNICIANID"};
      		String rf[]={"USER_ID"};
		// The left join keeps mapping rows even when no matching AaaUser row exists. In that case
		// AaaUser is absent from the result and the empty name is returned.
		Join join1 = new Join("Category_Technician","AaaUser",bs,rf,Join.LEFT_JOIN);
       	 	sql.addJoin(join1);
		sql.addSelectColumn(Column.getColumn("Category_Technician", "*"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "*"));	
            	Criteria cri = new Criteria(Column.getColumn("Category_Technician", "CATEGORYID"), catId, QueryConstants.EQUAL);
                sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);

                if(dObject.containsTable("AaaUser"))
                {
                        Iterator it=dObject.getRows("AaaUser");
                        Row userRow=null;
                        if(it.hasNext())
                        {
                                userRow=(Row)it.next();
                                tech_name = userRow.get("FIRST_NAME").toString();
                        }
                }
		return tech_name;
	}

    	/**
    	 * Returns a two-entry map, CATEGORY and DESCRIPTION, for a root category. The map is empty
    	 * when the id matches nothing, and callers test CATEGORY for null to detect that.
    	 */
    	private HashMap getCategoryDetails(String catId) throws Exception
    	{
		HashMap cat_name = new LinkedHashMap(2);
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            	sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));	
            	sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
	    	sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYDESCRIPTION"));
		
		Criteria cri = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), catId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);	
		if(dObject.containsTable("CategoryDefinition"))
            	{
               		Iterator it=dObject.getRows("CategoryDefinition");
                 	Row userRow=null; 
               		if(it.hasNext())
               		{      
                      		userRow=(Row)it.next();
                      		cat_name.put("CATEGORY",userRow.get("CATEGORYNAME").toString());
		      		// A null description becomes "" so the page never prints null.
		      		cat_name.put("DESCRIPTION",userRow.get("CATEGORYDESCRIPTION") == null ? "" :userRow.get("CATEGORYDESCRIPTION").toString());
                  	}
		}
		logger.log(Level.INFO, "ITEM = " + cat_name);
		return cat_name;
    	}
	
	/**
	 * Returns the root id of a subcategory as a string, or "" when the subcategory id matches no
	 * row.
	 */
	private String getRootCategory(String catId) throws Exception
	{
		String cat_name = "";
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            	sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "DESCRIPTION"));

		Criteria cri = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), catId, QueryConstants.EQUAL);
		
		sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SubCategoryDefinition"))
            	{
               		Iterator it=dObject.getRows("SubCategoryDefinition");
                 	Row userRow=null; 
               		if(it.hasNext())
               		{      
                      		userRow=(Row)it.next();
                      		cat_name = userRow.get("CATEGORYID").toString();
                  	}
		}
		return cat_name;
	}


    	/**
    	 * Like getCategoryDetails but for a subcategory. PARENTID carries the root id that the
    	 * item-level display uses to fetch the root's details.
    	 */
    	private HashMap getSubCategoryDetails(String catId) throws Exception
    	{
		HashMap cat_name = new LinkedHashMap(2);
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            	sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));	
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            	sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
	    	sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "DESCRIPTION"));
		
		Criteria cri = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), catId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);	
		if(dObject.containsTable("SubCategoryDefinition"))
            	{
               		Iterator it=dObject.getRows("SubCategoryDefinition");
                 	Row userRow=null; 
               		if(it.hasNext())
               		{      
                      		userRow=(Row)it.next();
				cat_name.put("PARENTID", userRow.get("CATEGORYID").toString());
                      		cat_name.put("CATEGORY",userRow.get("NAME").toString());
		      		cat_name.put("DESCRIPTION",userRow.get("DESCRIPTION") == null ? "" :userRow.get("DESCRIPTION").toString());
                  	}
		}
		logger.log(Level.INFO, "ITEM = " + cat_name);
		return cat_name;
    	}
	/**
	 * Saves a root's name, description, deleted flag, technician and change manager. getDO has
	 * already removed mappings whose picker is "none", so only non-"none" pickers are written
	 * here.
	 */
	protected void updateRootCategory(CategoryDefForm f) throws Exception
    	{
		DataObject dObject=getDO(f);
		if(dObject.containsTable("CategoryDefinition"))
            	{
               		Iterator it=dObject.getRows("CategoryDefinition");
                 	Row userRow=null; 
               		if(it.hasNext())
               		{      
                      		userRow=(Row)it.next();
				String catId = userRow.get("CATEGORYID").toString();
				userRow.set("CATEGORYID",userRow.get("CATEGORYID"));
                      		userRow.set("CATEGORYNAME",f.getCategoryName().trim());
		      		userRow.set("CATEGORYDESCRIPTION",f.getDescription().trim());
				String checkIsDeleted = f.getIsDeleted();
                                Boolean isDeleted = new Boolean(false);
                                if("true".equals (checkIsDeleted) )
				{
                                        isDeleted = new Boolean(checkIsDeleted);
				}
				userRow.set("ISDELETED", isDeleted);
				dObject.updateRow(userRow);
				// Saving a root as active also sets ISDELETED false on all of its subcategories
				// and items. Reviving a parent therefore revives its whole subtree.
				if(!isDeleted)
				{
					activateSubAndItem(new Long(catId));
				}

				// Technician mapping: the existing row is updated in place when getDO fetched one;
				// otherwise a new row is inserted on its own.
				if ( ! "none".equals(f.getTechnician()))
                                {

                                	it=dObject.getRows("Category_Technician"); 
                                	userRow=null;
					logger.log(Level.INFO,"Calling 2");
                                	// Category_Technician is present in the result only because
                                	// getDO joins it whenever the picker is not "none". A root
                                	// with no mapping yet has none, so the insert branch runs.
                                	if( dObject.containsTable("Category_Technician") &&  it.hasNext())
                                	{
                                        	userRow=(Row)it.next();
                                        	userRow.set("TECHNICIANID",new Long(f.getTechnician()));
                                        	dObject.updateRow(userRow);
                                	}
					else
					{
                                        	// The inserted mapping is stored by its own add call
                                        	// rather than by the final update of dObject.
                                        	DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                                        	Row row = new Row("Category_Technician");
						row.set("CATEGORYID", new Long(catId));
                                        	row.set("TECHNICIANID",new Long(f.getTechnician()));
                                        	DO.addRow(row);
                                        	ResourcesUtil.getInstance().add(DO);
					}
				}
				
				if ( ! "none".equals(f.getChangemanager()))
                                {

                                	it=dObject.getRows("Category_ChangeManager"); 
                                	userRow=null;
					logger.log(Level.INFO,"Calling cm");
                                	if( dObject.containsTable("Category_ChangeManager") &&  it.hasNext())
                                	{
                                        	userRow=(Row)it.next();
                                        	// The change-manager id is stored as the form's
                                        	// string, while the technician id above is parsed to
                                        	// Long.
                                        	userRow.set("CHANGEMANAGERID",f.getChangemanager());
                                        	dObject.updateRow(userRow);
                                	}
					else
					{
                                        	DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                                        	Row row = new Row("Category_ChangeManager");
						row.set("CATEGORYID", catId);
                                        	row.set("CHANGEMANAGERID",f.getChangemanager());
                                        	DO.addRow(row);
                                        	ResourcesUtil.getInstance().add(DO);
					}
				}

				// One update persists the edited category row together with any mapping rows
				// changed in place above.
				ResourcesUtil.getInstance().update(dObject);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Category","Category "+f.getCategoryName()+" updated ", "", 2, 2);
				logger.log(Level.INFO,"Calling Final");
                        }
                }
	}

	/**
	 * Fills the form from the stored row of the node with id catId. Table and column names are
	 * chosen by level because the root table uses CATEGORYNAME and CATEGORYDESCRIPTION while the
	 * other two use NAME and DESCRIPTION.
	 */
	private void updateFormData(CategoryDefForm f, HttpServletRequest request) throws Exception
	{
		String table = null;
		String cmp_column = null;
		String cat_name = null;
		String cat_desc = null;
		String is_deleted = null;
		SelectQueryImpl sqImpl=null;
		Criteria cri=null; 
		DataObject DO=null;
		Iterator it=null;
		Row userRow=null;
		if ( "root".equals(f.getCategoryLevel() ))
		{
			table = "CategoryDefinition";
			cmp_column = "CATEGORYID";
			cat_name = "CATEGORYNAME";
			cat_desc = "CATEGORYDESCRIPTION";
			is_deleted = "ISDELETED";
		}
		else if ( "subcategory".equals(f.getCategoryLevel() ))
		{
			table = "SubCategoryDefinition";
                        cmp_column = "SUBCATEGORYID";
                        cat_name = "NAME";
                        cat_desc = "DESCRIPTION";
                        is_deleted = "ISDELETED";
		}
		else if ( "subcategoryitem".equals(f.getCategoryLevel() ))
		{
			table = "ItemDefinition";
                        cmp_column = "ITEMID";
                        cat_name = "NAME";
                        cat_desc = "DESCRIPTION";
                        is_deleted = "ISDELETED";
		}
		sqImpl=new SelectQueryImpl(Table.getTable(table));
		if ( "root".equals(f.getCategoryLevel()) )
                {
                        String base[]={"CATEGORYID"};
                        // For roots, technician and change manager are both reached through
                        // AaaUser with left joins, so a root without either mapping still loads.
                        Join j0=new Join(table,"Category_Technician",base,base,Join.LEFT_JOIN);
                        sqImpl.addJoin(j0);
                        String base1[]={"TECHNICIANID"};
                        String base2[]={"USER_ID"};
                        Join j1= new Join("Category_Technician","AaaUser",base1,base2,Join.LEFT_JOIN);
                        sqImpl.addJoin(j1);
						
						Join cmjoin0=new Join(table,"Category_ChangeManager",base,base,Join.LEFT_JOIN);
                        sqImpl.addJoin(cmjoin0);
                        String base3[]={"CHANGEMANAGERID"};
                        String base4[]={"USER_ID"};
                        // The second join aliases AaaUser as AaaUser1, so the technician and
                        // change-manager users come back as separate tables that can be read
                        // independently.
                        Join cmjoin1= new Join("Category_ChangeManager","AaaUser",base3,base4,"Category_ChangeManager","AaaUser1",Join.LEFT_JOIN);
                        sqImpl.addJoin(cmjoin1);
                        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
                        sqImpl.addSelectColumn(Column.getColumn("AaaUser1", "*"));
                }
                cri=new Criteria(Column.getColumn(table, cmp_column),f.getCatId(), QueryConstants.EQUAL);
		sqImpl.setCriteria(cri);
		sqImpl.addSelectColumn(Column.getColumn(table, "*"));
		logger.log(Level.INFO, "QUERY = " + RelationalAPI.getInstance().getSelectSQL(sqImpl));
		DO = DataAccessUtil.getInstance().get(sqImpl);

		if(DO.containsTable(table))
		{
			it=DO.getRows(table);
			if(it.hasNext())
			{
				userRow=(Row)it.next();
				// The form's id is replaced with the stored one, and technician and change manager
				// are reset first. Non-root levels therefore always come back with both empty.
				Long catId=(Long)userRow.get(cmp_column);
				logger.log(Level.INFO, " catId = "+catId);
				f.setCatId(catId.toString());
				f.setCategoryName((String)userRow.get(cat_name));
				f.setDescription((String)userRow.get(cat_desc));
				f.setTechnician(null);
				f.setChangemanager(null);
				Boolean isDeleted = (Boolean)userRow.get(is_deleted);
				f.setIsDeleted(isDeleted.toString());
				if (isDeleted.booleanValue())
				{
					// Lets the page show the node as deleted and offer to restore it.
					request.setAttribute("isDeleted", "true");
				}
				
				if ( "root".equals(f.getCategoryLevel() ))
				{
					if( DO.containsTable("AaaUser"))
						{
							it=DO.getRows("AaaUser");
							if(it.hasNext())
							{
								userRow=(Row)it.next();
								Long user_id=(Long)userRow.get("USER_ID");
								// The user ids fill the pickers. When a join found no user, the
								// picker stays null from the reset above.
								f.setTechnician(user_id.toString().trim());
							}
						}
						if( DO.containsTable("AaaUser1"))
						{
							it=DO.getRows("AaaUser1");
							if(it.hasNext())
							{
								userRow=(Row)it.next();
								Long user_id=(Long)userRow.get("USER_ID");
								f.setChangemanager(user_id.toString().trim());
							}
						}
					
				}	
			}
		}
		
	}

	/**
	 * Form-based wrapper that trims name and description before delegating to the static version.
	 */
	private Long addSubCategoryItem(CategoryDefForm f, String parent) throws Exception 
	{
		return addSubCategoryItem(parent, f.getCategoryName().trim(), f.getDescription().trim());
	}
	/**
	 * Inserts one item under the given subcategory and returns the ITEMID read from the row after
	 * it was added. parent must parse as a Long.
	 */
	public static Long addSubCategoryItem(String parent, String catName, String catDesc) throws Exception 
	{
		DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("ItemDefinition");
		row.set("SUBCATEGORYID",new Long(parent));
            	row.set("NAME",catName);
            	row.set("DESCRIPTION",catDesc);
		DO.addRow(row);
		ResourcesUtil.getInstance().add(DO);

		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Category","New Item "+catName+" has added for the subcategory "+parent+" : Description - "+catDesc , "", 2, 1);
		return (Long)row.get("ITEMID");
	}

	private Long addSubCategory(CategoryDefForm f, String parent) throws Exception 
	{
		return addSubCategory(parent, f.getCategoryName().trim(), f.getDescription().trim());
	}
	/**
	 * Inserts one subcategory under the given root and returns the SUBCATEGORYID read from the row
	 * after it was added.
	 */
	public static Long addSubCategory(String parent, String catName, String catDesc) throws Exception 
	{
		DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("SubCategoryDefinition");
		row.set("CATEGORYID",new Long(parent));
            	row.set("NAME",catName);
            	row.set("DESCRIPTION",catDesc);
		DO.addRow(row);
		ResourcesUtil.getInstance().add(DO);

	       	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Sub_Category","New Sub Category "+catName+" has added : Description - "+catDesc , "", 2, 1);
		return (Long)row.get("SUBCATEGORYID");
	}
	
	/**
	 * Builds the category row and any technician and change-manager mapping rows in a single
	 * DataObject, so one add call stores them together. Returns the new CATEGORYID.
	 */
	protected Long addRootCategory(CategoryDefForm f) throws Exception
	{
		 	DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("CategoryDefinition");
                row.set("CATEGORYNAME",f.getCategoryName().trim());
                row.set("CATEGORYDESCRIPTION",f.getDescription().trim());
                DO.addRow(row);

		if ( ! "none".equals(f.getTechnician()) )
                {
                	Row row1 = new Row("Category_Technician");
			// The mapping rows copy whatever CATEGORYID value the category row holds before the
			// add. That is why they must sit in the same DataObject as that row.
			row1.set("CATEGORYID", row.get("CATEGORYID"));
                	row1.set("TECHNICIANID",new Long(f.getTechnician()));
                	DO.addRow(row1);
		}
		
		if ( ! "none".equals(f.getChangemanager()) )
                {
                	Row row2 = new Row("Category_ChangeManager");
			row2.set("CATEGORYID", row.get("CATEGORYID"));
                	row2.set("CHANGEMANAGERID",f.getChangemanager());
                	DO.addRow(row2);
		}

                ResourcesUtil.getInstance().add(DO);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Category","Message" + " - " + "New Category "+f.getCategoryName()+" has added", "", 2, 1);
		return (Long)row.get("CATEGORYID");
	}

	/**
	 * Clears ISDELETED on every subcategory of a root and every item under those subcategories.
	 */
	private void activateSubAndItem(Long catId) throws Exception
	{
		 SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CategoryDefinition"));
		String []base = {"CATEGORYID"};
		String []refer = {"CATEGORYID"};
		// Left joins let a root with no subcategories, or a subcategory with no items, still
		// return rows. Those rows carry null ids, and the null checks below skip them.
		Join j1 = new Join("CategoryDefinition","SubCategoryDefinition",base,refer,Join.LEFT_JOIN);
		base = new String[]{"SUBCATEGORYID"};
		refer = new String[]{"SUBCATEGORYID"};
		Join j2 = new Join("SubCategoryDefinition","ItemDefinition",base,refer,Join.LEFT_JOIN);
		sql.addJoin(j1);
		sql.addJoin(j2);

		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
                sql.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
		Criteria cri = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), catId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
	
		if(dObject.containsTable("SubCategoryDefinition"))
		{
			Iterator it = dObject.getRows("SubCategoryDefinition");
			Row userRow = null;
			while ( it.hasNext() )
			{
				userRow = (Row) it.next();
				Long sub_cat_id = (Long)userRow.get("SUBCATEGORYID");
				if ( sub_cat_id != null )
				{
					userRow.set("ISDELETED",new Boolean(false));
                                	dObject.updateRow(userRow);
					// Each changed row triggers an update of the whole DataObject. Rows changed in
					// earlier iterations are therefore written again on each pass.
					ResourcesUtil.getInstance().update(dObject);
				}
			}
		}
	
		if(dObject.containsTable("ItemDefinition"))
                {
                        Iterator it = dObject.getRows("ItemDefinition");
                        Row userRow = null;
                        while ( it.hasNext() )
                        {
                                userRow = (Row) it.next();
                                Long item_id = (Long)userRow.get("ITEMID");
				if ( item_id != null )
				{
                                	userRow.set("ISDELETED",new Boolean(false));
                                	dObject.updateRow(userRow);
					ResourcesUtil.getInstance().update(dObject);
				}
                        }
                }
	}

	/**
	 * Reads a root category, joining its technician and change-manager mappings when the form
	 * picked them. When a picker is "none" it deletes that mapping before the read, so calling it
	 * changes stored data.
	 */
	protected DataObject getDO(CategoryDefForm f) throws Exception
    	{
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CategoryDefinition"));
		if ( ! "none".equals(f.getTechnician())) 
        	{
			logger.log(Level.INFO,"Calling Tech IN 1");
			String base[]={"CATEGORYID"};
			Join j0=new Join("CategoryDefinition","Category_Technician",base,base,Join.LEFT_JOIN);
			sql.addJoin(j0);
			sql.addSelectColumn(Column.getColumn("Category_Technician", "*"));
		}
		else
		{
			logger.log(Level.INFO,"Calling 1 Tech Delete");
			// Happens before the select, so the row fetched afterwards no longer carries the
			// technician mapping.
			deleteCategoryTechnician(f);
		}
		
		if ( ! "none".equals(f.getChangemanager()))
                {
                        logger.log(Level.INFO,"Calling cm IN 1");
                        String base[]={"CATEGORYID"};
                        Join j0=new Join("CategoryDefinition","Category_ChangeManager",base,base,Join.LEFT_JOIN);
                        sql.addJoin(j0);
                        sql.addSelectColumn(Column.getColumn("Category_ChangeManager", "*"));
                }
		else
                {
                        logger.log(Level.INFO,"Calling 1 Tech Delete");
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Category_ChangeManager", "CATEGORYID"), f.getCatId(), QueryConstants.EQUAL));
                }

		// ISDELETED is selected so updateRootCategory can set it on the fetched row and write it
		// back.
		sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
		sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
		sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYDESCRIPTION"));
		sql.addSelectColumn(Column.getColumn("CategoryDefinition", "ISDELETED"));

		Criteria cri = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), f.getCatId(), QueryConstants.EQUAL);
		sql.setCriteria(cri);
		logger.log(Level.INFO, "QUERY = " +RelationalAPI.getInstance().getSelectSQL(sql));
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		return dObject;
        }

}
