package com.adventnet.servicedesk.setup.form;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the close-request settings page. It builds the field filter list for the
 * "CloseRequest" form and loads the aging and close-on-denial settings as strings.
 */
public class CloseRequestFilterForm extends WorkOrderForm
{
	private static final long serialVersionUID = 1L;
	private ArrayList default_fields;
	private ArrayList fs;
	private FormFilter closeFilter;
	private ResourcesUtil rUtil;
	private ResourceBundle bundle;
	private String saveButton;
	private String requestAge;
	private String closeParentRequest;
	private String closeRequestStatus;
	private String closeDependentRequest;
        private Logger logger ;
         private String enableCloseOnDenial;
         private String closeOnDenialDays;
         private String closeOnDenialHours;
         private String closeOnDenialCode;
         private String closeOnDenialComments;
         private String closeOnDenialResolution;
         private String deleteTasksOnClose;
         private String closeOnDenialTaskStatus;
	
	/**
	 * Rebuilds fs from scratch on every reset, so filters from an earlier request are not kept.
	 * Default fields are added before the alias fields, which fixes their order in the filter.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		fs = new ArrayList();
		default_fields = new ArrayList();
		logger = Logger.getLogger(CloseRequestFilterForm.class.getName());
		try
		{
			rUtil = ResourcesUtil.getInstance();
			bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		}
		catch(Exception per )
		{
			logger.log(Level.SEVERE, "CloseRequestFilterForm: persistence remote could not be created #####################################");
		}
		try
		{
			
			default_fields.add("mode");
			default_fields.add("level");
			default_fields.add("group");
			default_fields.add("technician");
			default_fields.add("category");
			default_fields.add("priority");
			default_fields.add("subcategory");
			default_fields.add("description");
			default_fields.add("item");
			default_fields.add("resolution");
			default_fields.add("timespent");
			// urgency, impact and requestType are listed only while ProblemModule is enabled.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
				default_fields.add("urgency");
				default_fields.add("impact");
				default_fields.add("requestType");
			}
			default_fields.add("service");
			default_fields.add("tasks");
			setDefaultFields();
			setAdditionalFields();
			// These only fill in bean values. Their own exceptions are logged inside them and do
			// not stop the reset.
			getAgingConf();
                        getAutoCloseConf();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "CloseRequestFilterForm: n Exception handler ######\n"+e);
		}
		finally
		{
			// Runs even when a step above throws, so getCloseFilter never returns a filter left
			// from an earlier request. It may hold only the fields added before the failure.
			closeFilter = new FormFilter("CloseRequest", fs);
			logger.log(Level.INFO, "CloseRequestFilterForm: in finally block #################################################\n");
		}
	}
	public FormFilter getCloseFilter()
	{	
		return closeFilter;
	}
	public void setCloseFilter(FormFilter closeFilter)
	{
		this.closeFilter = closeFilter;
	}
	public String getSaveButton()
	{
		return this.saveButton;
	}
	public void setSaveButton(String saveButton)
	{
		this.saveButton = saveButton;
	}
	/**
	 * Adds one filter per alias row found. Each filter gets the flags saved in Form_Customizer if
	 * a row exists there, otherwise all false.
	 */
	public void setAdditionalFields()
	{
		try
		{
			String[] s = {"WorkOrder_Fields","WorkOrder_Multi_Fields"};
			Criteria cr = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),s,QueryConstants.IN);
			DataObject dobj = rUtil.get("ColumnAliases",cr);
			
			Iterator list = dobj.getRows("ColumnAliases");
			while(list.hasNext())
			{
				Row r = (Row)list.next();
				String fname = (String)r.get("ALIASNAME");
				// isFiltered has already added this field when it returns true. Adding it here too
				// would list it twice.
				if(isFiltered(fname))
					continue;
				
				fs.add(new Filter(fname,Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false)));
			}
			
		}
		catch(Exception i)
		{
			logger.log(Level.SEVERE, "CloseRequestFilterForm: in setAddiional Exception handler ##\n"+i);
		}
		
	}
	/**
	 * Adds filters in default_fields order. Customised fields go in with their stored flags
	 * through isFiltered, the rest with all flags false.
	 */
	public void setDefaultFields()
	{
		logger.log(Level.INFO, "CloseRequestFilterForm: in setdefaultFields ######################################################\n");
		try
		{
			int arraysize =default_fields.size();
			for(int i=0;i<arraysize;i++)
			{
				String fn =default_fields.get(i).toString();
				if(!isFiltered(fn)) {
					fs.add(new Filter(fn, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false)));
				}
			}
		}
		catch(Exception def)
		{
			logger.log(Level.SEVERE, "CloseRequestFilterForm: in setdefault Exception handler \n"+def);
		}
	}
	/**
	 * Has a side effect: when Form_Customizer holds a row for this field on "CloseRequest", its
	 * filter is added to fs with the stored flags and true is returned. A missing row or any
	 * lookup error returns false, and the caller then adds the all-false filter.
	 */
	public Boolean isFiltered(String fieldname)
	{
		Criteria cr2 = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),"CloseRequest",QueryConstants.EQUAL);
		Criteria fieldPresent=cr2.and(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldname,QueryConstants.EQUAL);
		logger.log(Level.FINE, "isFiltered criteria :"+fieldPresent);
		try
		{	
			DataObject dobj2 = rUtil.get("Form_Customizer",fieldPresent);
			Row fieldRow = dobj2.getRow("Form_Customizer");
			if(fieldRow == null)
				return false;
			
			fs.add(new Filter(fieldname, (Boolean)fieldRow.get("MANDATORY"),(Boolean)fieldRow.get("EDIT"),(Boolean)fieldRow.get("VIEWABLE")));
			return true;
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "CloseRequestFilterForm: in isFiltered Exception handler ##\n"+ex);
		}
		return false;
	}
	
	public String getRequestAge() 
	{
		return requestAge;
	}
	public void setRequestAge(String requestAge) 
	{
		this.requestAge = requestAge;
	}
	
	/**
	 * Despite its name, this sets requestAge and autoClose. No stored AgingDays value, or a null
	 * one, gives requestAge "0" and autoClose "false". If the lookup throws, both keep their
	 * earlier values.
	 */
	public void getAgingConf(){
		logger.log(Level.FINE,"in getAgingConf:");
		String agingDays=null;
	try{
		Criteria cr= new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RequestAgingConfiguration",QueryConstants.LIKE,false);
		cr = cr.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"AgingDays",QueryConstants.LIKE));
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig",cr);
		 if(dobj.containsTable("GlobalConfig"))
		{
			// Only the first matching row is read.
			Row gbcRow = dobj.getRow("GlobalConfig");
			agingDays =  (String) gbcRow.get("PARAMVALUE");
			logger.log(Level.FINE,"aging configuration : DO "+dobj);
			
		}
		if(agingDays == null)
		{
			setRequestAge("0");
			setAutoClose("false");
		}
		else
		{
			setRequestAge(agingDays);
			setAutoClose("true");
		}
	}
	catch(Exception exp)
	{
		logger.log(Level.SEVERE,"exception while retrieving Request Aging Configuration",exp);
	}
      }
	
	/**
	 * Whether CLOSE_DELAY_DAYS exists decides the whole block. If it is missing, every field gets
	 * a default ("0", "false" or ""). If it is present, each other value is read on its own and
	 * may still be null.
	 */
	public void getAutoCloseConf()
	{
		logger.log(Level.FINE,"in getAutoCloseConf:");
	try
    	{
      	  GlobalConfigUtil gcUtil = GlobalConfigUtil.getInstance();
     	  String agingDelayForDenied = gcUtil.getGlobalConfigValue("CLOSE_DELAY_DAYS","CLOSE_REQUEST_ON_DENIAL");
     	  if(agingDelayForDenied == null)
     	  {
      		  setCloseOnDenialDays("0");
      		  setCloseOnDenialHours("0");
      		  setDeleteTasksOnClose("false");
      		  setCloseOnDenialCode("");
      		  setCloseOnDenialComments("");
      		  setCloseOnDenialResolution("");
      		  setCloseOnDenialTaskStatus("");
      		  setEnableCloseOnDenial("false");
      	  }
      	  else
      	  {
      		   setCloseOnDenialDays(agingDelayForDenied);
     		   setCloseOnDenialHours(gcUtil.getGlobalConfigValue("CLOSE_DELAY_HOURS","CLOSE_REQUEST_ON_DENIAL"));
     		   setCloseOnDenialCode(gcUtil.getGlobalConfigValue("CLOSURE_CODE","CLOSE_REQUEST_ON_DENIAL"));
     		   setCloseOnDenialComments(gcUtil.getGlobalConfigValue("CLOSURE_COMMENTS","CLOSE_REQUEST_ON_DENIAL"));
     		   setCloseOnDenialResolution(gcUtil.getGlobalConfigValue("CLOSURE_RESOLUTION","CLOSE_REQUEST_ON_DENIAL"));
     		   setDeleteTasksOnClose(gcUtil.getGlobalConfigValue("CLOSURE_DELETE_TASKS","CLOSE_REQUEST_ON_DENIAL"));
     		   setCloseOnDenialTaskStatus(gcUtil.getGlobalConfigValue("CLOSURE_TASK_STATUS","CLOSE_REQUEST_ON_DENIAL"));
     		   // Set last, so the feature is marked enabled only after every lookup above has
     		   // succeeded. If one throws, the earlier value stays.
     		   setEnableCloseOnDenial("true");
      	   }
    	}
    	
	catch(Exception exp)
	{
		logger.log(Level.SEVERE,"exception while retrieving Auto Close Request on Denial Configuration ",exp);	
	}
      
	}
	
	private String autoClose;

	public String getAutoClose() 
	{
		return autoClose;
	}
	public void setAutoClose(String autoClose) 
	{
		this.autoClose = autoClose;
	}
	
	public  void setCloseParentRequest(String closeParentRequest)
	{
		this.closeParentRequest=closeParentRequest;
	}
	public String getCloseParentRequest()
	{
		return this.closeParentRequest;
	}

	public  void setCloseRequestStatus(String closeRequestStatus)
	{
		this.closeRequestStatus=closeRequestStatus;
	}
	public String getCloseRequestStatus()
	{
		return this.closeRequestStatus;
	}
	public void setCloseDependentRequest(String closeDependentRequest)
	{
		this.closeDependentRequest = closeDependentRequest;
	}
	public String getCloseDependentRequest()
	{
		return this.closeDependentRequest;	
	}
				
	// Close On Denial

	public  void setEnableCloseOnDenial(String enableCloseOnDenial)
	{
		this.enableCloseOnDenial=enableCloseOnDenial;
	}
	public String getEnableCloseOnDenial()
	{
		return this.enableCloseOnDenial;
	}


	public  void setCloseOnDenialDays(String closeOnDenialDays)
	{
		this.closeOnDenialDays=closeOnDenialDays;
	}
	public String getCloseOnDenialDays()
	{
		return this.closeOnDenialDays;
	}


	public  void setCloseOnDenialHours(String closeOnDenialHours)
	{
		this.closeOnDenialHours=closeOnDenialHours;
	}
	public String getCloseOnDenialHours()
	{
		return this.closeOnDenialHours;
	}


	public  void setCloseOnDenialCode(String closeOnDenialCode)
	{
		this.closeOnDenialCode=closeOnDenialCode;
	}
	public String getCloseOnDenialCode()
	{
		return this.closeOnDenialCode;
	}


	public  void setCloseOnDenialComments(String closeOnDenialComments)
	{
		this.closeOnDenialComments=closeOnDenialComments;
	}
	public String getCloseOnDenialComments()
	{
		return this.closeOnDenialComments;
	}


	public  void setCloseOnDenialResolution(String closeOnDenialResolution)
	{
		this.closeOnDenialResolution=closeOnDenialResolution;
	}
	public String getCloseOnDenialResolution()
	{
		return this.closeOnDenialResolution;
	}


	public  void setDeleteTasksOnClose(String deleteTasksOnClose)
	{
		this.deleteTasksOnClose=deleteTasksOnClose;
	}
	public String getDeleteTasksOnClose()
	{
		return this.deleteTasksOnClose;
	}


	public  void setCloseOnDenialTaskStatus(String closeOnDenialTaskStatus)
	{
		this.closeOnDenialTaskStatus=closeOnDenialTaskStatus;
	}
	public String getCloseOnDenialTaskStatus()
	{
		return this.closeOnDenialTaskStatus;
	}
}
