/*
 * Handles service category requests in a Struts action: it lets the parent ServiceDefAction run
 * first, then dispatches on a mode (showForm, add, edit, update, delete) to build form data, save
 * the category row or delete categories. It then picks a forward depending on whether the request
 * came from a service catalog page or from CMDB. Add and update find the service id by matching
 * the form's CI name against all catalog services; saveService then loads the ServiceDefinition
 * row through getServiceSQL and getServiceDO, sets the image and deleted flag, and writes it back.
 * The shared bundle field is reset per request and read by saveService, and execute is
 * synchronized on the instance.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.action.ServiceDefAction;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ReplicationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.servicecatalog.Service;
import com.calvodex.servicedesk.setup.form.SDServiceDefForm;
import com.calvodex.servicedesk.setup.util.ServiceDefUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;
import org.devlib.schmidt.imageinfo.ImageInfo;
import org.json.JSONObject;

public class SDServiceDefAction extends ServiceDefAction {
    private static Logger logger = Logger.getLogger(SDServiceDefAction.class.getName());
    private static final String STRING_EMPTY = "";
	/**
	 * Reassigned on every execute and prepareNewService call and read by saveService for
	 * system-log text, so it must be set before saveService runs; execute sets it before any add
	 * or update branch.
	 */
	private SDResourceBundle bundle = null;
	/**
	 * Chunk size for both the buffered stream and the copy buffer in importServiceCategoryImage.
	 */
	private static final int BUF_LEN = 1024;


	/**
	 * The parent action runs first and its forward is what every CMDB branch returns; exceptions
	 * from the parent end the request early with a failure message, otherwise the resolved mode
	 * selects a branch and anything unhandled falls through to the module-dependent forward at the
	 * end.
	 */
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {

    	SDServiceDefForm serviceForm = (SDServiceDefForm) form;
    	ActionForward cmdbForward = null;
    	boolean isCMDB = true;
    	// A "from" value containing "SCatalog" (e.g. "SCatalogList") marks a catalog request; a
    	// null or any other value keeps the CMDB path.
    	String from = request.getParameter("from");
    	if(from != null && from.indexOf("SCatalog") > -1) {
    		isCMDB = false;
    	}
    	
    	try{
			request.setAttribute("FromSDPAction", "true"); // marks the request as coming from an SDP action class
			// Kept as cmdbForward so later CMDB branches can hand back whatever the parent chose.
			cmdbForward = super.execute(mapping,  form, request, response);
		}catch(com.adventnet.persistence.DataAccessException dae){
			// Message table passed with the error code to handleException, which chooses between
			// the duplicate text and the default text.
			java.util.Hashtable ht = new java.util.Hashtable();
			ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.itservice.failure.duplicate"));
			ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.itservice.failure.defaulterror"));
			ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
			logger.log(Level.SEVERE, "Exception while adding the IT Service details ",dae);
			if(isCMDB) {
				return mapping.findForward("success");
			} else {
				return mapping.findForward("ServiceListView");
			}
		}
   		catch (Exception e) {
   			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.defaulterror"), true);
			logger.log(Level.SEVERE, " Exception while adding the it service details : ", e);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "IT Service", "Exception while adding the IT Service :"+serviceForm.getServiceName(), e.toString(),1,1);
			if(isCMDB) {
				return mapping.findForward("success");
			} else {
				return mapping.findForward("ServiceListView");
			}
		}

        String mode = request.getParameter("mode"); // return from hidden mode value or direct from client

		// showForm only needs blank form data, so it returns before the service id and bundle are
		// read.
		if("showForm".equals(mode)){
			//call from CMDB for add form and call directly to the prepareNewService method.
			prepareNewService(request);
			if(isCMDB) {
				return cmdbForward;
			} else {
				return mapping.findForward("ServiceNew");
			}
		}
		String serviceID = request.getParameter("SERVICEID");
		// Single-service requests send SERVICEID; the fallback is the hidden COMMONID parameter.
		if(serviceID == null){ // this is the id change update or delete multiple service. getting this from hidden param
			serviceID = request.getParameter("COMMONID");
		}

    	// Created here, before the mode branches, so saveService can use it when writing the
    	// system log.
    	bundle = new SDResourceBundle(request);
    	if(!isCMDB) {
    		request.setAttribute("tabName", bundle.getString("sdp.header.admin"));
    	}
		logger.log(Level.FINE, "in ServiceDefAction >> mode:" + mode + "  ServiceID:" + serviceID);
		Map serviceData = null;
        String message = null;


        logger.log(Level.FINE, "serviceForm.getActionSaveAddNew() = " + serviceForm.getSaveAndAddAnother());

		// the pressed form button overrides the requested mode
		mode = (serviceForm.getAddButton() != null)?"add":mode;

		// Runs after the add-button check, so when updateCiChanges is true and the save button was
		// pressed, the mode becomes update even if the add button was also present.
		mode = serviceForm.getUpdateCiChanges() && serviceForm.getSaveButton() != null ? "update" : mode;
        try{
           if("add".equalsIgnoreCase(mode)){
                logger.log(Level.FINE, " going to add new service");
                try {
					// The returned id is used to reload the saved row in edit form so the page
					// shows stored values.
					Long serviceId = addService(serviceForm,  mode);
					serviceData = getServiceData(serviceId.toString(), "edit");
					request.setAttribute("ServiceData", serviceData);
	                request.setAttribute("RESULT", "SUCCESS");
	                message = bundle.getString("sdp.admin.service.category.add.success.msg");
					
				} catch (Exception exp) {
					
					// addService rethrows duplicates as "Duplicate key error. ...", which this
					// substring check turns into the duplicate message; any other failure appends
					// the raw exception text to the general message.
					if(exp.getMessage().indexOf("Duplicate")>=0){
	                	message=bundle.getString("sdp.admin.service.category.add.err.duplicate.msg");	                	
	                }else{
	                	message=bundle.getString("sdp.admin.service.category.add.err.genral.msg")+exp.getMessage();
					}
					logger.log(Level.SEVERE, "Exception occurred during operation: "+ mode, exp);
					request.setAttribute("RESULT", "FAILURE");
	                request.setAttribute("MESSAGE", message);
				}
                logger.log(Level.FINE, "message is "+message);
                // Set again after the try so MESSAGE holds the final text on both success and
                // failure.
                request.setAttribute("MESSAGE", message);

				if (isCMDB) {
					return cmdbForward;
				}else{
					// A non-blank save-and-add-another value sends the user to a fresh blank form
					// instead of the list.
					String saan = serviceForm.getSaveAndAddAnother();
					if(saan != null && !"".equals(saan.toString().trim())){
						logger.log(Level.FINE, "add another " + saan);
						prepareNewService(request);
						logger.log(Level.FINE,"message from request :" + request.getAttribute("MESSAGE"));
						logger.log(Level.FINE,"result from request :" + request.getAttribute("RESULT"));
						if (isCMDB) {
							return cmdbForward;
						}else{
							return mapping.findForward("ServiceNew");
						}

					}
					// Catalog list callers go back to the service items view; other catalog
					// callers get the service list.
					if("SCatalogList".equals(from)) {
						return mapping.findForward("serviceItems");
					} 
					return mapping.findForward("ServiceListView");
				}
            }else if ("edit".equalsIgnoreCase(mode)) {
                
                // getServiceData throws when serviceID is null in edit mode, which lands in the
                // outer catch below.
                serviceData = getServiceData(serviceID, mode);
                request.setAttribute("ServiceData", serviceData);
                request.setAttribute("serviceID", serviceID);
				if (isCMDB) {
					return cmdbForward;
				}
				else {
					return mapping.findForward("ServiceEdit");
				}
			} else if ("update".equalsIgnoreCase(mode)) {

				logger.log(Level.FINE,"going to update service " + serviceID);
				try {
					updateService(serviceID, serviceForm);
					request.setAttribute("RESULT", "SUCCESS");
					message = bundle.getString("sdp.admin.service.category.update.success.msg");
				
				} catch (DataAccessException daExp) {
					
					// On a data access failure this branch returns ServiceListView at once,
					// without checking isCMDB or save-and-add-another.
					if(daExp.getMessage().indexOf("Duplicate")>=0){
	                	message=bundle.getString("sdp.admin.service.category.add.err.duplicate.msg");	                	
	                }else{
	                	message=bundle.getString("sdp.admin.service.category.add.err.genral.msg")+daExp.getMessage();
					}
					logger.log(Level.SEVERE, "DataAccessException occurred during operation: "+ mode, daExp);
					request.setAttribute("RESULT", "FAILURE");
					request.setAttribute("MESSAGE", message);
					return mapping.findForward("ServiceListView");
				} catch (Exception exp) {
					
					// Non-data failures only set the message and then continue to the same forward
					// logic as a success.
					message=bundle.getString("sdp.admin.service.category.update.err.genral.msg")+exp.getMessage();					
					logger.log(Level.SEVERE, "Exception occurred during operation: "+ mode, exp);
					request.setAttribute("RESULT", "FAILURE");
				}
				request.setAttribute("MESSAGE", message);
				
				String saan = serviceForm.getSaveAndAddAnother();
				if (saan != null && !"".equals(saan.toString().trim())) {
					logger.log(Level.FINE, "add another " + saan);
					prepareNewService(request);
					if (isCMDB) {
						return cmdbForward;
					} else {
						return mapping.findForward("ServiceNew");
					}
				}

				if (isCMDB) {
					return cmdbForward;
				} else {
					return mapping.findForward("ServiceListView");
				}
			} else if("delete".equalsIgnoreCase(mode)){
                
                // Ids come from the form's bulk selection first; otherwise the "selectedList"
                // parameter is split with ";" as separator through StringUtil.
                String[] bulkIDs = serviceForm.getBulkIDs();
				if(bulkIDs == null){
					String selectedIdList = request.getParameter("selectedList");
					logger.log(Level.FINE,"selected it service List :"+selectedIdList);
					StringUtil strUtil = new StringUtil();
					Vector v = strUtil.makeVector(selectedIdList, ";");
					bulkIDs = strUtil.makeStringArray(v);
				}
				
				// delete the selected services
				JSONObject responserData = ServiceDefUtil.getInstance().deleteServiceCategories(bulkIDs, !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled());
				
				// The JSON result's i18n_key picks the message and its "services" value,
				// defaulting to an empty string, fills the message parameter.
				String reponseMessage = bundle.getString(responserData.getString("i18n_key"), new String[]{responserData.optString("services", "")});

				request.setAttribute("RESULT", responserData.getString("result"));
	            request.setAttribute("MESSAGE", reponseMessage);
				
				if (isCMDB) {
					// CMDB callers receive the delete message directly in the response body, which
					// is closed before the forward is returned.
					PrintWriter pt=response.getWriter();
					request.getAttribute("MESSAGE").toString();
					pt.print(reponseMessage);
					pt.close();
					return cmdbForward;
				} else {
					return mapping.findForward("ServiceListView");

				}
			}
        }
        catch(DataAccessException daExp)
        {
            logger.log(Level.SEVERE, "DataAccessException occurred during operation: "+ mode, daExp);
            HdServiceDeskUtil.getInstance().addFailureMessage(request, daExp.getMessage(),Boolean.TRUE);
        }
        catch( Exception exp)
        {
            logger.log(Level.SEVERE, "Exception occurred during operation: "+ mode, exp);
            HdServiceDeskUtil.getInstance().addFailureMessage(request, exp.getMessage(),Boolean.TRUE);
        }
		// Reached after an exception in the outer try or for a mode no branch handles; catalog
		// callers get the list view only when the ServiceCatalog module is enabled, otherwise
		// AuthError.
		if(isCMDB) {
			return cmdbForward;
		} else { 
			if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				return mapping.findForward("ServiceListView");
			}
			return mapping.findForward("AuthError");
		}
    }

    /**
     * Sets the bundle as well, since this can be called without execute having set it for the
     * current request.
     */
    protected void prepareNewService(HttpServletRequest request) throws Exception{
    	bundle = new SDResourceBundle(request); 
		Map serviceData = getServiceData(null, "new");
		request.setAttribute("ServiceData", serviceData);
	}


	 /**
	  * Any mode other than edit returns defaults with a null SERVICEID: empty name, description,
	  * owner name, image and group name, owner and group ids of 0 and ISDELETED false; edit
	  * overwrites these from the stored row.
	  */
	 protected Map getServiceData(String serviceID, String mode) throws DataAccessException,Exception{
        if (serviceID == null && "edit".equalsIgnoreCase(mode)) {
            throw new Exception("Service ID is null for edit operation. Cannot continue.");
        }
        logger.log(Level.FINE," in getServiceData for service "+serviceID);
        String serviceName = STRING_EMPTY;
		String serviceDesc = STRING_EMPTY;
		String ownerName = STRING_EMPTY;
		Long ownerID = 0L;
        Long grpID = 0L;
		Boolean isDeleted = Boolean.FALSE ; 
        Map serviceData = new HashMap(10);
		String imageName = STRING_EMPTY;
		String grpName = STRING_EMPTY;
        if("edit".equalsIgnoreCase(mode)) {
            
            DataObject servDO = getServiceDO(serviceID);
            logger.log(Level.FINE," service DO is "+servDO);
            // The values are read without criteria, and the query behind getServiceDO restricts to
            // one SERVICEID.
            serviceName = (String)servDO.getValue("ServiceDefinition", "NAME",  (Criteria)null);
            serviceDesc = (String)servDO.getValue("ServiceDefinition", "DESCRIPTION", (Criteria)null);
            ownerID = (Long)servDO.getValue("ServiceDefinition", "OWNERID", (Criteria)null);
            isDeleted = (Boolean)servDO.getValue("ServiceDefinition", "ISDELETED", (Criteria)null);
            imageName = (String)servDO.getValue("ServiceDefinition", "IMAGENAME", (Criteria)null);
            // ServiceDefExt is left joined, so GROUPID is null when the service has no extension
            // row and is replaced by 0 below.
            grpID = (Long)servDO.getValue("ServiceDefExt", "GROUPID", (Criteria)null);
            serviceDesc=(serviceDesc == null) ? STRING_EMPTY: serviceDesc;
            // A null owner becomes 0 and leaves OWNERNAME empty; otherwise the name comes from the
            // technician map keyed by owner id.
            if(ownerID != null){
                 ownerName = (String)HdServiceDeskUtil.getInstance().getAllTechnician().get(ownerID);
            }
            else{
                ownerID = 0L;
            }
           
           
            if(grpID != null) {
            	 grpName = (String)QueueUtil.getInstance().getAllQueues().get(grpID);
            }
            else{
                grpID = 0L;
            }
        }
        serviceData.put("SERVICEID", serviceID);
        serviceData.put("SERVICENAME", serviceName);
        serviceData.put("OWNERID", ownerID);
        serviceData.put("OWNERNAME", ownerName);
		serviceData.put("ISDELETED", isDeleted);
        serviceData.put("SERVICEDESC", serviceDesc);	
		serviceData.put("IMAGENAME",imageName);
        serviceData.put("GROUPID",grpID);
        serviceData.put("GROUPNAME",grpName);      
        return serviceData;
    }

   
	 /**
	  * The serviceID parameter is only logged; the id actually saved comes from matching the
	  * form's CI name with equals (case-sensitive) against all catalog services, so that name must
	  * match an existing service.
	  */
	 protected void updateService(String serviceID, SDServiceDefForm serviceForm) throws Exception {
        String serviceName;
        Long serviceId = null;
     
        
        serviceName = serviceForm.getCiName();

        List list= ServiceCatalogUtil.getInstance().getAllServices();
        
        for (int i = 0; i < list.size(); i++) {
        	Service ser = (Service) list.get(i);
			if(ser.getName().equals(serviceName)) {
				serviceId = ser.getId();
				break;
        	}
		}
        
        saveService("update", serviceId.toString(), serviceForm);
        
		// If looking up the service's table throws, the table is created, so an update also
		// restores a missing per-service table.
		try {
			ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
		} catch (Exception ex) {
			ServiceDefUtil.getInstance().createTableForService(serviceId);
		}
        
        logger.log(Level.INFO,"Service "+serviceID + " updated successfully");
    }

    /**
     * Order: store any uploaded logo, load the service row, set IMAGENAME and ISDELETED, add a
     * sort row for new services when reordering is enabled, persist, write the system log, and
     * return SERVICEID from the saved object.
     */
    protected Long saveService(String mode, String serviceID, SDServiceDefForm form) throws Exception{
        logger.log(Level.FINE, "in saveService >> mode:" + mode + " serviceID:" + serviceID);
        DataObject servDO = null;
        Row serviceRow = null;
        FormFile chkfile = form.getServiceCatLogo();
		// Only runs when a file name was posted; the import returns null for a rejected or failed
		// image, and that null then becomes the form's image name.
		if (chkfile.getFileName() !=null && !chkfile.getFileName().equals(STRING_EMPTY)){
			String imageName = importServiceCategoryImage(form.getServiceCatLogo());
			form.setServiceImageName(imageName);
			}
			// Checked after the logo import, so an image file may already be written when this
			// throws.
			if(serviceID == null){
			throw new Exception("Service ID is null for Update operation. cannot continue");
		}
		servDO = getServiceDO(serviceID);
		serviceRow = servDO.getRow("ServiceDefinition");
		String serviceImageName=form.getServiceImageName();
		String isDeleted = form.getIsDeleted();
        serviceRow.set("IMAGENAME",serviceImageName);
		// Only "true" in any letter case marks the category deleted; any other value, including
		// null, stores FALSE.
		if("true".equalsIgnoreCase(isDeleted)){
	           serviceRow.set("ISDELETED", Boolean.TRUE);
        }
        else{
            serviceRow.set("ISDELETED", Boolean.FALSE);
        }              
        DataObject savedDO = null;
        servDO.updateRow(serviceRow);
		// A new sort row gets one more than the current maximum, e.g. a maximum of 12 gives
		// SORTINDEX 13.
		if("add".equals(mode) && com.calvodex.servicedesk.utils.ServiceCatalogUtil.getInstance().isReorderEnabled()) {
			Row sortIndexRow = new Row("ServiceDefinitionSort");
			sortIndexRow.set("SERVICEID", serviceRow.get("SERVICEID"));
			Long maxSortIndex = com.calvodex.servicedesk.utils.ServiceCatalogUtil.getInstance().getMaximumSortIndex("ServiceDefinitionSort");
			sortIndexRow.set("SORTINDEX", ++ maxSortIndex);
			servDO.addRow(sortIndexRow);
		}
		logger.log(Level.FINE, "servDO before update "+servDO);
        savedDO = ResourcesUtil.getInstance().update(servDO);
		if(mode.equals("add")){
        // Uses the bundle field, so it depends on execute or prepareNewService having set it
        // earlier.
        HdServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Service Category",bundle.getString("sdp.itil.common.service.adding")+" "+form.getCiName(),"",2,1);
		}else{
		HdServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Service Category",bundle.getString("sdp.itil.common.service.updating")+" "+form.getCiName(),"",2,2);
		}
        return (Long)savedDO.getFirstValue("ServiceDefinition", "SERVICEID");
    }


    protected DataObject getServiceDO(String serviceID) throws DataAccessException,Exception{
        SelectQuery sql = getServiceSQL(serviceID);
		DataObject serviceDO = DataAccessUtil.getInstance().get(sql);
        return serviceDO;
    }

    /**
     * Left joins ServiceExt so services without an extension row are still returned; with a null
     * id there is no criteria and all services come back sorted by NAME.
     */
    protected SelectQuery getServiceSQL(String serviceID){
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
        Join joinServExt = new Join("ServiceDefinition", 
                                    "ServiceDefExt", 
                                    new String[]{"SERVICEID"}, 
                                    new String[]{"SERVICEID"}, 
                                    Join.LEFT_JOIN);
        sql.addJoin(joinServExt);
        sql.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("ServiceDefExt", "*"));
        if(serviceID != null){
               // The id must be a numeric string; the Long constructor throws
               // NumberFormatException otherwise.
               Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), new Long(serviceID), QueryConstants.EQUAL);
               sql.setCriteria(serviceCrit);
        }
        sql.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), Boolean.TRUE));
        return sql;
    }

    /**
     * Runs inside a user transaction that is committed only after both the row save and, in add
     * mode, the table creation succeed; every failure path rolls back and rethrows with a wrapping
     * message that execute inspects.
     */
    protected Long addService(SDServiceDefForm serviceForm, String mode) throws Exception {
        Long serviceId = null;
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            
            String serviceName = serviceForm.getCiName();
            List list= ServiceCatalogUtil.getInstance().getAllServices();
            for (int i = 0; i < list.size(); i++) {
            	Service ser = (Service) list.get(i);
				if(ser.getName().equals(serviceName)) {
					serviceId = ser.getId();
					break;
            	}
			}

			// Like updateService, this needs an existing catalog service whose name equals the
			// form's CI name, since serviceId comes from that match.
			saveService(mode, serviceId.toString(), serviceForm);

            if(mode.equals("add")){
                ServiceDefUtil.getInstance().createTableForService(serviceId);
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
            logger.log(Level.INFO, "New Service created sucessfully with ID " + serviceId);
            return serviceId;
        }
        catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception creating new service ", sde);
            logger.log(Level.INFO,"RollBack Transaction");
			HdServiceDeskUtil.getInstance().rollback("rolling back table creation for service " + serviceId);
            throw new Exception("Could not create new service due to error while creating service tables. " +sde.getMessage(), sde);
        }
        catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "DataAccessException while creating new service ", dae);
            logger.log(Level.INFO,"RollBack Transaction");
			HdServiceDeskUtil.getInstance().rollback("rolling back table creation for service " + serviceId);
			Throwable err = dae;

			 // Walks the cause chain; error code 1001 or any cause message containing "duplicate"
			 // in any case produces the "Duplicate key error." message that execute looks for.
			 while(err.getCause() instanceof Throwable) {
				err= err.getCause();
				logger.log(Level.SEVERE, "ERROR CAUSE : "+err.getMessage());
				if(dae.getErrorCode() == 1001 || (err.getMessage() != null && err.getMessage().toLowerCase().indexOf("duplicate")>=0) ){
		               throw new DataAccessException("Duplicate key error. "+dae.getMessage(), dae);
		           }
			 }
            throw new DataAccessException("Could not create new service due to DataAccessException " + dae.getMessage(), dae);
        }
        catch(Exception exp){
            logger.log(Level.SEVERE, "Exception creating new service ", exp);
            logger.log(Level.INFO,"Rolling Back Transaction");
            HdServiceDeskUtil.getInstance().rollback("rolling back creation of service ");
            throw new Exception("Could not create new service. Unknown Error. " + exp.getMessage(), exp); 
        }		
    }
	
	/**
	 * Opens the upload twice: one stream is consumed by ImageInfo's format check and the other is
	 * copied to disk. Returns the stored file name, or null when the file is not an image, is
	 * another format, or the write fails.
	 */
	private String importServiceCategoryImage(FormFile servicecategoryLogo) {
		ImageInfo imgInfo = new ImageInfo();
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		InputStream stream = null;
		InputStream checkStream = null;
		String imageName= null;
		try {
			logger.log(Level.FINE, "Path.................:"+ servicecategoryLogo +File.separator);
			stream = servicecategoryLogo.getInputStream();
			logger.log(Level.FINE,"Stream.................:"+stream );
			checkStream = servicecategoryLogo.getInputStream();
			imgInfo.setInput(checkStream);
			boolean imgTest = imgInfo.check();
			if (imgTest) {
				String format = imgInfo.getFormatName();
				String mime = imgInfo.getMimeType();
				int height = imgInfo.getHeight();
				int width = imgInfo.getWidth();
				logger.log(Level.FINE, "Format : {0} \n MimeType : {1} \n Width : {2} \n Height : {3}", new Object[]{format, mime, width, height});
				
                    // Only png, jpeg and gif are stored; any other recognised format is only
                    // logged and the method returns null.
                    if (format.equalsIgnoreCase("png") || format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("gif")) {
						 // Named from the current time in milliseconds plus the detected format,
						 // e.g. "<millis>.png", so names stay unique per millisecond.
						 imageName= System.currentTimeMillis()+"."+format;
						 // Relative to the process working directory, one level up, in
						 // custom/serviceicons.
						 String filePath = ".." + File.separator + "custom" + File.separator + "serviceicons" + File.separator + imageName;
						 fos = new FileOutputStream(filePath);
						 // To write decent size chunks instead a single byte
						 bis = new BufferedInputStream(stream, BUF_LEN);
						 byte[] bufr = new byte[BUF_LEN];

						int c=0, br = 0;
						// Copies in chunks of up to BUF_LEN bytes until read returns -1 at end of
						// stream.
						while((c = bis.read(bufr, 0, BUF_LEN))!= -1){
							fos.write(bufr, 0, c);
							br = br + c;
						}
						fos.flush();

						// Registers the written file with ReplicationUtil under "base".
						ReplicationUtil.logFileCreation("base", filePath);
                    }
					else {
						logger.log(Level.FINE,"not an accepted image format");
					}
				
			} else {
				logger.log(Level.FINE,"Invalid image file format");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while LOG LOGO settings ",e);
		}finally {
			// Each stream is closed in its own try so a failure closing one does not keep the
			// others open.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while LOG LOGO settings ",e);
			}
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while LOG LOGO settings ",e);
			}
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while LOG LOGO settings ",e);
			}
			try {
				if (checkStream != null) {
					checkStream.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while LOG LOGO settings ",e);
			}
			
		}
		return imageName;	
	}
}
