/*
 * Runs as a task-engine job that rolls recurring holidays forward by one year once their date has
 * passed. updateRecurringHolidays loads every HolidayDefinition row marked ISRECURRING with a date
 * before now and builds a copy dated one year later. It clears the recurring flag on each
 * original, so the flag moves to the copy. The new rows are collected in one data object and
 * inserted, and then the originals are updated; any exception reaches executeTask, which logs it.
 */
package com.adventnet.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReoccuringHolidaysUpdater implements Task
{
	private Logger logger = Logger.getLogger(ReoccuringHolidaysUpdater.class.getName());
	
	public ReoccuringHolidaysUpdater()
	{
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
	}

	@Override
	public void executeTask(TaskContext context)
	{
		logger.log(Level.INFO, "RecurringHolidaysUpdater ---> executeTask() called ... ");
		try
		{
			updateRecurringHolidays();
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in RecurringHolidaysUpdater ---> executeTask() "+e);
		}
	}

	@Override
	public void stopTask()
	{
		logger.log(Level.INFO, "RecurringHolidaysUpdater ---> stopTask() called ... ");
	}
	
	private void updateRecurringHolidays() throws Exception
	{
		Criteria recurringCriteria = new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDATE"),new Date(), QueryConstants.LESS_THAN);
		recurringCriteria = recurringCriteria.and(new Criteria(Column.getColumn("HolidayDefinition","ISRECURRING"),true, QueryConstants.EQUAL));
		DataObject recurringHolidaysDO = DataAccessUtil.getInstance().get("HolidayDefinition", recurringCriteria);
		logger.log(Level.INFO, "RecurringHolidaysUpdater update holidays do "+recurringHolidaysDO);
		if(recurringHolidaysDO!=null && recurringHolidaysDO.containsTable("HolidayDefinition")) // If recuring holidays are not available then no need to go further
		{
			DataObject newHolidayDO=ResourcesUtil.getInstance().constructDataObject();
			Iterator recurringHolidayRows = recurringHolidaysDO.getRows("HolidayDefinition");
			while(recurringHolidayRows.hasNext())
			{
				Row oldHolidayRow = (Row)recurringHolidayRows.next();
				Row newHolidayRow = new Row("HolidayDefinition");
				Date oldHoliday = (Date)oldHolidayRow.get("HOLIDAYDATE");
				Date newHoliday = (Date)oldHoliday.clone();
				// Date.setYear counts years from 1900, so adding one to getYear moves the date one
				// year later with the same month, day and time. A leap-day holiday lands on the
				// first of March, because Date normalizes the out-of-range day.
				newHoliday.setYear(oldHoliday.getYear()+1);
				// A copy is skipped if a row for the same site and new date already exists. That
				// row may have been added earlier in this run, when two originals share a site and
				// date, or may already be stored in the database.
				Criteria checkExistsCriteria = new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDATE"),newHoliday, QueryConstants.EQUAL);
				Criteria c2 = new Criteria(Column.getColumn("HolidayDefinition","SITEID"),oldHolidayRow.get("SITEID"), QueryConstants.EQUAL);
				checkExistsCriteria = checkExistsCriteria.and(c2);
				Row tempRow = newHolidayDO.getRow("HolidayDefinition", checkExistsCriteria); // Row added earlier in this run
				if(tempRow == null)
				{
					DataObject dobj = DataAccessUtil.getInstance().get("HolidayDefinition", checkExistsCriteria); // Row already in the db
					if(dobj.isEmpty())
					{
						newHolidayRow.set("HOLIDAYDATE", newHoliday);
						newHolidayRow.set("DESCRIPTION", oldHolidayRow.get("DESCRIPTION"));
						newHolidayRow.set("SITEID", oldHolidayRow.get("SITEID"));
						newHolidayRow.set("ISRECURRING", oldHolidayRow.get("ISRECURRING"));
						newHolidayDO.addRow(newHolidayRow);
					}
				}
				// The original loses its recurring flag even when its copy was skipped as a
				// duplicate. In that case the existing row's own flag decides whether the holiday
				// recurs again.
				oldHolidayRow.set("ISRECURRING", false);
				recurringHolidaysDO.updateRow(oldHolidayRow);
			}
			logger.log(Level.INFO, "RecurringHolidaysUpdater new holidays dos "+newHolidayDO+" recurringHolidaysDO "+recurringHolidaysDO);
			// The insert runs before the update. If the insert throws, the originals keep their
			// flag and are picked up again on the next run.
			ResourcesUtil.getInstance().add(newHolidayDO);
			ResourcesUtil.getInstance().update(recurringHolidaysDO);
		}
		logger.log(Level.INFO, "RecurringHolidaysUpdater updated the holidays successfully.");
		
	}

	
}
