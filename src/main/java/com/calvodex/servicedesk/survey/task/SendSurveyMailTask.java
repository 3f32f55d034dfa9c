/*
 * Task-engine job with two modes, read from the "mode" entry of the context's user-object map:
 * sending pending survey mails in batches, or running a data migration. In send mode it waits,
 * loads up to 10000 response rows with no SENDTIME, processes each one, stamps SENDTIME on those
 * that succeed and saves the batch in one update. A full batch schedules another run five minutes
 * later. In migrate mode a successful migration sets the MigrateSurveyComplete global config value
 * to 0.
 */
package com.calvodex.servicedesk.survey.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendSurveyMailTask implements Task{
	
	private Logger logger = Logger.getLogger(SendSurveyMailTask.class.getName());
	/**
	 * Codes matched against the parsed "mode" entry; any other number does nothing.
	 */
	public static final int SEND_MAIL = 1;
	public static final int MIGRATE_DATA = 2;
	
	
	public SendSurveyMailTask() throws Exception
	{
		logger.log(Level.FINE, "SendSurveyMailTask instantiated. ");
		logger.log(Level.FINE, "Thread name is : {0}", Thread.currentThread().getName());
	}
	
	public void executeTask(TaskContext context)
	{
		HashMap prop = (HashMap)context.getUserObject();
		int mode = SEND_MAIL;
		try {
			// A missing or non-numeric entry makes this throw, and mode stays at the SEND_MAIL
			// default.
			mode = Integer.parseInt(prop.get("mode").toString());
		} catch (Exception ee) {
			logger.log(Level.SEVERE, "Wrong mode value in the context.getUserObject(). Simply doing sendSurveyMail..");
			ee.printStackTrace();
		}
		if (mode == SEND_MAIL) {
			sendSurveyMail();
		} else if (mode == MIGRATE_DATA) {
			try {
				logger.log(Level.INFO, "Survey Data Migration Started!");
				boolean isSuccess = SurveyUtil.getInstance().postInvokeMigrationScript();
				if(isSuccess){
					// Set only when the migration script reports success; on failure the value is
					// left as it was.
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("MigrateSurveyComplete", "Survey", "0");
					logger.log(Level.INFO, "Survey Migration Successfull!");
				} else {
					logger.log(Level.SEVERE, "Survey Migration failed!");
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.FINE, "Exception occoured in Survey Migration!");
			}
		}
		
	}
	public void stopTask()
	{
		logger.log(Level.FINE, "SendSurveyMailTask ---> stopTask() called ... ");
	}
	
	private void sendSurveyMail() {
		int batchSize = 10000;
		try
		{
			logger.log(Level.INFO, "SendSurveyMailTask ---> sending non-sent General Survey mails if any... ");
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Survey_Response_Main"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
			sql.setCriteria(new Criteria(new Column("Survey_Response_Main", "SENDTIME"), null, QueryConstants.EQUAL)); // rows not yet sent
			// Limits one run to batchSize rows; stamped rows no longer match the null-SENDTIME
			// criteria, so each later run picks up rows not yet sent.
			sql.setRange(new Range(1, batchSize));
			// Waits 10 seconds before querying.
			DataObject toBeSentDO = waitAndGetData(sql,10 );
			Iterator it = toBeSentDO.getRows("Survey_Response_Main");
			while(it.hasNext()) {
				Row responseRow = (Row)it.next();
				// A row that fails is logged and left without SENDTIME; the other rows are still
				// saved.
				try {
					SurveyUtil.getInstance().processResponseRow(responseRow);
					// SENDTIME is set on a clone of the processed row, and that copy is handed to
					// updateRow.
					responseRow = (Row)responseRow.clone();
					responseRow.set("SENDTIME", System.currentTimeMillis());
					toBeSentDO.updateRow(responseRow);
				} catch (Exception rowEx) {
					logger.log(Level.WARNING, "Exception while processing a Survey_Response_Main row", rowEx);
				}
			}
			// All stamped rows are written back together after the loop.
			ResourcesUtil.getInstance().update(toBeSentDO);
			
			//if the rows are same as batch size, call again
			if ( toBeSentDO.size("Survey_Response_Main") >= batchSize) {
				logger.info("scheduling another sendSurveyMail batch in 5 mintes");
				SurveyUtil.getInstance().startSendingMail(5*60); // call in 5 minutes from now i.e next batch
			}
		}
		catch(Exception txEx)
		{
			txEx.printStackTrace();
			logger.log(Level.INFO, " Exception while performing the SendSurveyMailTask operations "+ txEx);
		}
	}
	
	/**
	 * Sleeps the given seconds, converted to milliseconds, and then runs the query.
	 */
	private DataObject waitAndGetData(SelectQueryImpl sql, int waitInSeconds) throws Exception {
		Thread.sleep(waitInSeconds*1000);
		DataObject data = ResourcesUtil.getInstance().get(sql);
		return data;
	}
}
