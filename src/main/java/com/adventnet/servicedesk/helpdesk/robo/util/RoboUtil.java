/*
 * Central helper for automated helpdesk tasks: it dispatches a task request to the task class
 * configured in the database, and reads and changes each task's enabled flag. roboTaskHandler
 * checks the platform, task ID, licence and enabled flag, then loads the task's joined
 * configuration with getTaskOptionData. It creates the class named in TASKCLASS by reflection and
 * runs executeTask, followed by onSuccess or onFailure. Enabling or disabling a task also switches
 * the status of a matching request template. Other code obtains the class through getInstance,
 * which creates it once.
 */
package com.adventnet.servicedesk.helpdesk.robo.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.helpdesk.robo.form.RoboOptionsForm;
import com.adventnet.servicedesk.helpdesk.robo.tasks.RoboTask;
import com.adventnet.servicedesk.robo.RoboException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoboUtil {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static RoboUtil robo = null; 
	/**
	 * Static but assigned only in the private constructor, so it is set once the first getInstance
	 * call has built the instance.
	 */
	private static Logger logger = null;
	private String roboTechName="RoboTechnician";


	
	private RoboUtil()
	{
		logger = Logger.getLogger(RoboUtil.class.getName());
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized RoboUtil getInstance() throws Exception
	{
		if( robo == null )
		{
			robo = new RoboUtil(); 
		}
		return robo;
	}
	
	
	public ResultObject roboTaskHandler(RoboOptionsForm rbFrm) throws RoboException 
	{
		// Refuses to run on any OS whose name lacks "Windows" before any task data is touched.
		if (System.getProperty("os.name").indexOf("Windows") == -1) //checking if its windows or not 
		{
			logger.log(Level.FINE, "roboTaskHandler called. Non-Windows system. Robo cannot Execute. returning");		
			RoboException rbx = new RoboException("Unsupported Platform. Windows only machine required");
			throw rbx;
		}
		
		try
		{
			String taskID = rbFrm.getRoboTaskID(); 
			ResultObject resultObj = null;		
			logger.log(Level.FINE, "in RoboTaskHandler  TaskID:"+taskID);
			
			if(taskID == null)
			{
				logger.log(Level.SEVERE,"TaskID is null. returning");
				RoboException roboExp = new RoboException("TaskID is null");
				roboExp.setErrorCode(ServiceDeskErrorCode.TASK_ID_NULL);
				throw roboExp;
			}
			// A non-numeric task ID throws NumberFormatException here, which the outer catch wraps
			// as UNKNOWN_ERROR.
			Long rTask = new Long(taskID); 
			String rTaskName = rbFrm.getRoboTaskName();
			Boolean taskEnabled=isTaskEnabled(rTask);
			Boolean roboLicensePurchased=HdServiceDeskUtil.getInstance().checkRoboLicense();
			logger.log(Level.FINE,"taskID:"+rTask+"  taskName:"+rTaskName+"  isTaskEnabled:"+taskEnabled);
			
			// A task that is disabled, or one run without a licence, yields a null result instead
			// of an exception, so callers must handle null.
			if(!roboLicensePurchased || !taskEnabled)
			{
				logger.log(Level.INFO,"Task "+rTaskName+" is disabled");
				return null;
			}
			
			//each task is stored in the RoboTaskList table. Get all the info using a JOIN query and create a  
			//dataobject. Instantiate each task class using the value in TASKCLASS column
						
			DataObject taskData = getTaskOptionData(rTask);
			
			if(taskData == null)
			{
				logger.log(Level.SEVERE,"taskData is NULL");
				RoboException roboExp = new RoboException("Could not get Task Data");
				roboExp.setErrorCode(ServiceDeskErrorCode.NO_TASK_DATA);
				throw roboExp;
			}
			Row taskRow = taskData.getRow("RoboTaskList");
			String taskClassName = (String)taskRow.get("TASKCLASS");
			// TASKCLASS must name a class with a public no-argument constructor that implements
			// RoboTask; otherwise the reflection or cast error is wrapped as UNKNOWN_ERROR.
			Class taskClass = Class.forName(taskClassName);
			RoboTask roboTaskObj = (RoboTask)taskClass.newInstance();
			
			try
			{
				resultObj = roboTaskObj.executeTask(rbFrm,taskData);
			}
			catch(RoboException roboExp)
			{
				int errorCode = roboExp.getErrorCode();
				// A missing user domain is flagged so the caller can ask for the domain; onFailure
				// is not run in this case.
				if(errorCode == ServiceDeskErrorCode.NO_USER_DOMAIN)
				{
					logger.log(Level.SEVERE,"ServiceDesk exception "+errorCode+" occurred. NO_USER_DOMAIN. lets ask domain",roboExp);
					roboExp.getResultObj().setAttribute("GETUSERDOMAIN",true);
				}
				else
				{
					// For every other task error, the failure handler runs, and whether it
					// succeeded is recorded on the original exception's result object before that
					// exception is rethrown.
					logger.log(Level.SEVERE,"ServiceDesk exception "+errorCode+" occurred. Invoking failure task",roboExp);
					try
					{
						roboTaskObj.onFailure(rbFrm,taskData);
						roboExp.getResultObj().setAttribute("ONFAILURE",true);
					}
					catch(RoboException onFailureRoboExp)
					{
						logger.log(Level.SEVERE,"onFailure method failed to execute",onFailureRoboExp);
						roboExp.getResultObj().setAttribute("ONFAILURE",false);
					}
				}
				throw roboExp;
			}
			try
			{
				// onSuccess runs only after executeTask returned normally; a failure there is
				// flagged ONSUCCESS=false on its own exception.
				roboTaskObj.onSuccess(rbFrm,taskData);
				resultObj.setAttribute("ONSUCCESS",true);
				return resultObj;
			}
			catch(RoboException onSuccessRoboExp)
			{
				logger.log(Level.SEVERE,"OnSuccess method failed to execute",onSuccessRoboExp);
				onSuccessRoboExp.getResultObj().setAttribute("ONSUCCESS",false);
				throw onSuccessRoboExp;
			}
		}
		catch(Exception anyE)
		{
			// RoboExceptions pass through unchanged so their error codes and result flags survive;
			// any other exception becomes UNKNOWN_ERROR.
			if(anyE instanceof RoboException)
			{
				throw (RoboException)anyE;
			}
			logger.log(Level.SEVERE, "Exception occurred ", anyE);
			RoboException rxp = new RoboException("Unkbnown error", anyE);
			rxp.setErrorCode(ServiceDeskErrorCode.UNKNOWN_ERROR);
			throw rxp;
		}
	}
	
	
	/**
	 * Reads the whole file into one buffer; line separators are dropped, so lines are joined end
	 * to end.
	 */
	public StringBuffer readRoboWorkFlowConfig(File file) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		String tempStr = null;
		BufferedReader bf = new BufferedReader(new FileReader(file));

		try
		{
			while((tempStr=bf.readLine())!=null)
			{
				sb.append(tempStr);
			}
		}
		finally
		{
			// Closing in finally releases the file even when a read fails.
			bf.close();
		}
		return sb;
	}
	
		
	/**
	 * Returns null for a null ID or any query failure, which roboTaskHandler reports as
	 * NO_TASK_DATA.
	 */
	public DataObject getTaskOptionData(Long taskID)
	{
		if(taskID != null)
		{
			try
			{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RoboTaskList"));
				Criteria cr1 = new Criteria(Column.getColumn("RoboTaskList","ROBOTASKID"),taskID,QueryConstants.EQUAL);
				sql.setCriteria(cr1);
				// Left joins keep the RoboTaskList row even when a task has no config, success or
				// failure option rows.
				Join j1 = new Join("RoboTaskList","RoboTaskConfig",new String[]{"ROBOTASKID"},new String[]{"ROBOTASKID"},Join.LEFT_JOIN);
				Join j2 = new Join("RoboTaskList","RoboSuccessOptions",new String[]{"ROBOTASKID"},new String[]{"ROBOTASKID"},Join.LEFT_JOIN);
				Join j3 = new Join("RoboTaskList","RoboFailureOptions",new String[]{"ROBOTASKID"},new String[]{"ROBOTASKID"},Join.LEFT_JOIN);
				sql.addJoin(j1); sql.addJoin(j2); sql.addJoin(j3);
				sql.addSelectColumn(Column.getColumn(null,"*"));
				// The SQL text is generated only for the FINE log; the data is fetched from the
				// query object itself.
				String sqlStr = RelationalAPI.getInstance().getSelectSQL(sql);
				logger.log(Level.FINE,"SQL for Robo  is : \n"+sqlStr);
				DataObject taskOptionDO = DataAccessUtil.getInstance().get(sql);
				logger.log(Level.FINE," task options data is "+taskOptionDO);
				return taskOptionDO;
			}
			catch(Exception gtod)
			{
				logger.log(Level.SEVERE,"Exception getting Task data",gtod);
			}
		}
		return null;
	}
	
	
	public String getRoboTaskName(Long taskID) throws Exception
	{
		Criteria cr = new Criteria(Column.getColumn("RoboTaskList","ROBOTASKID"),taskID,QueryConstants.EQUAL);
		String taskName = (String)DBUtilities.getInstance().getResultObject("RoboTaskList",cr,"TASKNAME");
		logger.log(Level.FINE,"robo task Name is "+taskName);
		return taskName;
	}
	
	
	/**
	 * Treats the given ID as a task ID and returns true when a task name exists for it.
	 */
	public Boolean isRoboTemplate(Long templateID) throws Exception
	{
		String temp= getRoboTaskName(templateID);
		return temp!=null;	
	}

	
	public Long getRoboTaskID(String taskName) throws Exception
	{
		Criteria cr = new Criteria(Column.getColumn("RoboTaskList","TASKNAME"),taskName,QueryConstants.EQUAL);
		Long taskID = (Long)DBUtilities.getInstance().getResultObject("RoboTaskList",cr,"ROBOTASKID");
		logger.log(Level.FINE,"robo task ID is "+taskID);
		return taskID;
	}
	
	
	public Boolean disableRoboTask(String taskID)
	{
		DataObject roboDO = null;
		try
		{
			// Any error, including a non-numeric ID, is caught below and reported as false.
			Criteria cr = new Criteria(Column.getColumn("RoboTaskList","ROBOTASKID"),new Long(taskID),QueryConstants.EQUAL);
			roboDO = DataAccessUtil.getInstance().get("RoboTaskList",cr);
			Row roboRow = roboDO.getRow("RoboTaskList");
			roboRow.set("ENABLED",false);
			roboDO.updateRow(roboRow);
			ResourcesUtil.getInstance().update(roboDO);
			// The template status changes only after the task row update succeeds; its own errors
			// are logged inside setRoboTemplateStatus and do not alter the true result.
			setRoboTemplateStatus("INACTIVE");
			return true;
		}
		catch(Exception drt)
		{
			logger.log(Level.SEVERE, "Exception occurred while disabling Robo task :"+taskID+" DO :"+roboDO,drt);
			return false;
		}
	}

	
	public Boolean enableRoboTask(String taskID)
	{
		DataObject roboDO = null;
		try
		{
			Criteria cr = new Criteria(Column.getColumn("RoboTaskList","ROBOTASKID"),new Long(taskID),QueryConstants.EQUAL);
			roboDO = DataAccessUtil.getInstance().get("RoboTaskList",cr);
			Row roboRow = roboDO.getRow("RoboTaskList");
			roboRow.set("ENABLED",true);
			roboDO.updateRow(roboRow);
			ResourcesUtil.getInstance().update(roboDO);
			setRoboTemplateStatus("ACTIVE");
			return true;
		}
		catch(Exception ert)
		{
			logger.log(Level.SEVERE, "Exception occurred while enabling Robo task :"+taskID+" DO :"+roboDO,ert);
			return false;
		}
	}
	
	
	public Boolean isTaskEnabled(Long taskID) throws Exception
	{
		Boolean taskEnabled = (Boolean)DBUtilities.getInstance().getResultObject("RoboTaskList",new Criteria(Column.getColumn("RoboTaskList","ROBOTASKID"),taskID,QueryConstants.EQUAL),"ENABLED");
		return taskEnabled;
	}

	
	/**
	 * Resolves the name to an ID first, so the result depends on getRoboTaskID finding a row with
	 * that exact name.
	 */
	public Boolean isTaskEnabled(String taskName) throws Exception
	{
		return isTaskEnabled(getRoboTaskID(taskName));
	}
	
	
	/**
	 * Matches RoboTaskConfig rows by PARAMETER; callers can use it to pick one option out of the
	 * data from getTaskOptionData.
	 */
	public Criteria getOptionCriteria(String parameter)
	{
		return new Criteria(Column.getColumn("RoboTaskConfig","PARAMETER"),parameter,QueryConstants.EQUAL);
	
	}
	
	
	public void setRoboTemplateStatus(String status) 
	{
		try
		{
			// The template is found by its fixed name with a LIKE comparison.
			Criteria robCrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"),"ROBO - PASSWORD_RESET",QueryConstants.LIKE);
			DataObject roboDO = DataAccessUtil.getInstance().get("RequestTemplate_List",robCrit);
			// Skips the update when no template row was returned; only the row returned by getRow
			// is changed.
			if(roboDO.containsTable("RequestTemplate_List"))
			{
				Row roboRow = roboDO.getRow("RequestTemplate_List");
				roboRow.set("STATUS",status);
				roboDO.updateRow(roboRow);
				ResourcesUtil.getInstance().update(roboDO);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception occurred while setting ROBO template status",e);
		}
	}
	
}
