/*
 * Runs as a scheduled task-engine job that fetches help desk mail. executeTask asks the mail
 * fetcher whether this schedule may start, loads that help desk into the thread-local context,
 * runs the fetcher, and then clears the schedule-start entry. The private members form a direct
 * POP3/IMAP path. initialize reads the incoming server and port rows, builds the session and
 * store, and opens the mailbox read-write. emailThread takes the message count, reconnects for
 * each batch of up to 20 messages, hands each message to the shared MailProcessor, marks it
 * deleted, and closes the folder with expunge between batches.
 */
package com.adventnet.servicedesk.helpdesk.mail.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import org.eclipse.angus.mail.imap.IMAPSSLStore;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.pop3.POP3SSLStore;
import org.eclipse.angus.mail.pop3.POP3Store;

import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.SharedByteArrayInputStream;
import javax.transaction.Transaction;

/**
 * This class is to fetch the emails from mail server. <br>
 * DB check : IncomingMailServer, MailPortDetails
 * 
 *
 */
public class MailFetchingTask implements Task 
{
    /**
     * One task instance handles one fetch run, so these fields are filled once per run and never
     * shared between instances.
     */
    private Logger logger = Logger.getLogger(MailFetchingTask.class.getName());
    /**
     * Built by initialize from the system properties; emailThread also uses it to parse IMAP
     * messages into standalone copies.
     */
    private Session session = null;
    /**
     * Opened read-write by initialize so DELETED flags can be set; closeResources closes it with
     * expunge, which removes the flagged messages.
     */
    private Folder folder = null;
    private Store store = null;
    /**
     * Running count of messages handled across all batches of a run, used only in progress logs;
     * it also increases when a message fails inside the per-message catch.
     */
    int counter = 0;
    private MailProcessor mp = null;
    private HdServiceDeskUtil sdu = null;
    /**
     * Set true by initialize for imap and imaps; it selects the copy-into-memory path in
     * emailThread.
     */
    private boolean isIMAP = false;

    /**
     * Class-wide object used as a lock by the constructor, so instances created on different
     * threads look up the singletons one at a time.
     */
    private static Integer syncInt = new Integer(0);

    /**
     * Default Constructor; executeTask connects and processes the pending mails.
     *
     */
    public MailFetchingTask()
    {
        logger.log(Level.INFO, "MailFetchingTask instantiated. ");
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());

        // All instances share this lock, so concurrent constructions run the singleton lookups
        // below one after another.
        synchronized(syncInt)
        {
            long start = System.currentTimeMillis();

            try
            {
                sdu = HdServiceDeskUtil.getInstance();
                mp = MailProcessor.getInstance();
            }
            catch(Exception e)
            {
                // Construction still completes when a lookup fails; sdu and mp then stay null.
                logger.log(Level.SEVERE, "Exception in MailFetchingTask constructor.", e);
            }

            long end = System.currentTimeMillis();
            // The measured time covers only the two singleton lookups inside this block.
            logger.log(Level.INFO, "Time Taken for Mail Processing : "+ (end-start) +" ms");

        }
    }

    /**
     * Fetches and processes the mails of the help desk whose schedule this is, through the mail
     * fetcher of its incoming server; a schedule of the same help desk still running is waited for.
     */
    public void executeTask(TaskContext context)
    {
        logger.log(Level.INFO, "MailFetchingTask ---> executeTask() called ... ");
        try
        {
            // Returns the help desk id when this schedule may run, or null, in which case nothing
            // is fetched.
            Long helpdeskid = MailFetcher.canStartMailFetching(context);
            if(helpdeskid != null)
            {
                // The help desk details go into the thread-local context before fetching, so the
                // fetcher works against that help desk.
                MDHThreadLocal.loadHelpdeskDetails(helpdeskid);
                try
                {
                    MailFetcher.getFetcherClass().startFetching();
                }
                finally
                {
                    // Runs whether startFetching returns or throws, so the start entry for this
                    // help desk is removed and a later schedule can start.
                    MailFetcher.forceRemoveScheduleStartEntry(helpdeskid);
                }
            }
        }
        catch(Exception e)
        {
            // Errors are only logged; the task engine sees a normal return.
            logger.log(Level.SEVERE, "Exception in MailFetchingTask executeTask.", e);
        }
    }
    /**
     * Only logs; it does not interrupt a fetch in progress.
     */
    public void stopTask()
    {
        logger.log(Level.INFO, "MailFetchingTask ---> stopTask() called ... ");
    }

    /**
     * Reads the configured incoming server and its port entry, prepares a mail session, connects
     * the store and opens the mailbox. It returns false after logging and recording an error when
     * connecting or opening fails. Errors while reading the configuration propagate to the caller.
     */
    private boolean initialize() throws Exception
    {
        // To get the incomingmailserver data
        DataObject mailDO = MailUtilities.getInstance().getIncomingMailServerDetails();
        Row serverRow = mailDO.getRow("IncomingMailServer");
        String host = (String)serverRow.get("HOSTNAME");
        String username = (String)serverRow.get("USERNAME");
        String password = (String)serverRow.get("USERPWD");
        String mailbox = (String)serverRow.get("MAILBOX");
        Long portid = (Long)serverRow.get("PORTID");
        Long interval = (Long)serverRow.get("MAILFETCHINTERVAL");

        // To get the port & connection details
        DataObject portDO = MailUtilities.getInstance().getMailPortDetails();
        Criteria ct = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portid, QueryConstants.EQUAL);
        // Selects the MailPortDetails row whose PORTID equals the PORTID stored on the server row.
        Row portRow = portDO.getRow("MailPortDetails", ct);

        // The protocol checks below ignore case; a value other than pop3, pop3s, imap or imaps
        // leaves store unset.
        String protocol = (String)portRow.get("EMAILTYPE");
        int port = ((Long)portRow.get("PORT")).intValue();

        // The password is deliberately left out of this log line.
        logger.log(Level.INFO, "Host : {0}, username : {1}, mailbox : {2}, protocol : {3}, interval : {4}, port : {5}"
        						, new Object[] {host, username, mailbox, protocol, interval, new Long(port)});

        // Mail Properties
        Properties props = System.getProperties();
        // props is the JVM's live system properties object, so the settings below stay in effect
        // for the whole process and not just this session.
        String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

        // To set mail properties
        if(protocol.equalsIgnoreCase("pop3s"))
        {
            // For pop3s, sockets come from the SSL factory with no fallback to plain sockets, and
            // both the factory port and the protocol port take the configured port; for example,
            // 995 is stored as the string "995".
            props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
            props.setProperty("mail.pop3.socketFactory.fallback", "false");
            props.setProperty("mail.pop3.socketFactory.port", (new Integer(port).toString()));
        	props.setProperty("mail.pop3.port", (new Integer(port).toString()));
        }
        else if(protocol.equalsIgnoreCase("imaps"))
		{
        	// Same SSL socket setup as the pop3s branch, under the mail.imap keys; plain pop3 and
        	// imap get no socket-factory settings here.
        	props.setProperty("mail.imap.socketFactory.class", SSL_FACTORY);
        	props.setProperty("mail.imap.socketFactory.fallback", "false");
        	props.setProperty("mail.imap.socketFactory.port", (new Integer(port).toString()));
        	props.setProperty("mail.imap.port", (new Integer(port).toString()));
		}
        // Lets the mail utilities add further protocol-specific properties after the SSL ones are
        // in place.
        MailUtilities.getInstance().checkAndAddMailProperties(protocol, props);
        // getDefaultInstance returns the process-wide default session; once that session exists,
        // later calls return it without reapplying these properties.
        session = Session.getDefaultInstance(props, null);

        logger.log(Level.INFO, "Obtained mail fetching session.");

        // To get the debug setting from GlobalConfig table.
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("status", "mail.debug");
        // Only the text true, in any case, turns on protocol debug output; a missing or different
        // value turns it off.
        if ("true".equalsIgnoreCase(value))
        {
        	session.setDebug(true);
        }
        else
        {
        	session.setDebug(false);
        }

        // To get the store from the mail session
        try
        {
        	// The URL carries the credentials and an empty file part; the folder is chosen later
        	// from MAILBOX.
        	URLName url =new URLName(protocol, host, port, "", username, password);
        	if(protocol.equalsIgnoreCase("pop3s"))
	        {
	            // Store classes are built directly rather than requested from the session, so the
	            // protocol choice comes only from EMAILTYPE.
	            store = new POP3SSLStore(session, url);
	        }
        	else if(protocol.equalsIgnoreCase("imaps"))
	        {
	        	store = new IMAPSSLStore(session, url);
	        	isIMAP = true;
	        }
        	else if(protocol.equalsIgnoreCase("pop3"))
        	{
        		store = new POP3Store(session, url);
        	}
        	else if(protocol.equalsIgnoreCase("imap"))
        	{
        		store = new IMAPStore(session, url);
        		isIMAP = true;
        	}		
            logger.log(Level.INFO, "Obtained mail store from session.");

            // To connect to the mail server
            store.connect(host, port, username, password);

            logger.log(Level.INFO, "Obtained connection to store.");
        }
        catch(MessagingException mexcep)
        {
            // Connection failures are reported to the caller as a false return rather than as an
            // exception.
            logger.log(Level.SEVERE, "Exception when connecting to store.", mexcep);
            sdu.populateErrorLog("MAIL_FETCHING", "Exception while connecting to store.", mexcep.getMessage());
            return false;
        }

        try
        {
            // To get the folder containing the messages
            folder = store.getFolder(mailbox);
            // Read-write access is needed so that emailThread can set the DELETED flag on
            // processed messages.
            folder.open(Folder.READ_WRITE);

            logger.log(Level.INFO, "Obtained mail folder.");
            return true;
        }
        catch(MessagingException folderExcep)
        {
            logger.log(Level.SEVERE, "Exception when trying to open folder.", folderExcep);
            sdu.populateErrorLog("MAIL_FETCHING", "Exception while trying to open folder.", folderExcep.getMessage());
            return false;
        }
    }
    /**
     * Drives one fetch run from an already opened folder. It reconnects through initialize for
     * each batch, processes messages 1 to max_process_count, and closes with expunge, so the next
     * batch again starts at message 1. For example, 45 messages give batches of 20, 20 and 5, with
     * a 5 second pause between batches.
     */
    private void emailThread() throws Exception
    {
        // Needs folder to be open already; getTotalMsgCnt returns 0 after a failure, which ends
        // the run here.
        int total_msg_count = getTotalMsgCnt();
        // Batch size; each batch is fetched as messages 1 to max_process_count.
        int max_process_count = 20;
        boolean run_fast = false;
        if(total_msg_count==0)
        {
            logger.log(Level.INFO, "No messages found.  so sleeping");
            closeResources();
            return;
        }
        // The connection used for counting is closed; each batch opens its own through initialize.
        closeResources();
        // Process the mails in batches only while mail fetching is enabled.
        if(isMailFetchingEnabled() && total_msg_count>0)
        {
            if(total_msg_count <= max_process_count)
            {
                max_process_count = total_msg_count;
            }
            logger.log(Level.INFO, "Processing mails from 1 to "+max_process_count);
            // When initialize returns false, the loop ends without another error record, because
            // initialize has already recorded the failure.
            while(total_msg_count>0 && initialize())
            {
                Message[] message;
                try
                {
                    // Always starts at 1 because closing after the previous batch expunged the
                    // messages that were flagged deleted.
                    message = folder.getMessages(1, max_process_count);
                }
                catch(MessagingException excep)// To catch MessagingExceptions
                {
                    logger.log(Level.SEVERE, "Exception when getting mails.", excep);
                    sdu.populateErrorLog("MAIL_FETCHING", "Error when getting messages", "Error when getting specified messages from the folder.");
                    closeResources();
                    return;
                }
                catch(ArrayIndexOutOfBoundsException arrayE)
                {
                    // Reported as another client draining the same mailbox. The run stops, but
                    // unlike the general case below, the schedule stays enabled.
                    String errorMsg = "Mail count mismatch while processing mails in ServiceDesk application.  Possible reason : More than one application might be pointing to same mail box for mail processing.  Please check if any test installation of ServiceDesk application is pointing to the same mail box.";
                    logger.log(Level.SEVERE, errorMsg, arrayE);
                    sdu.populateErrorLog("MAIL_FETCHING", "ArrayIndex Exception", errorMsg);
                    WorkOrderUtil.getInstance().notifySystemError("ERROR : Problem in mail fetching process", errorMsg);
                    closeResources();
                    return;
                }
                catch(Exception ettn)
                {
                    logger.log(Level.SEVERE, "General Exception - Exception when trying to get messages. SO RETURNING...", ettn);
                    sdu.populateErrorLog("MAIL_FETCHING", "General Exception2", "Unknown cause2.  SO STOPPING THE THREAD");
                    WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail Fetching process stopped",
                    												"General exception occured when trying to get mails from mail-server.<br>"+
                    												" Mail fetching process for ServiceDesk Plus application was stopped.<br>"+
                    												" Please handle the same and restart mail fetching process.");
                    // An unknown failure disables the schedule, so fetching stays off until it is
                    // restarted.
                    updateThreadStatus("STOPPED");
                    closeResources();
                    return;
                }
                int n = message.length;
                // To process the mails one by one
                for(int i=0; i<n; i++)
                {
                    long startTime = System.currentTimeMillis();
                    try
                    {
                    	logger.log(Level.INFO, "----------------------------------------------------------");
                    	logger.log(Level.INFO, "                      S T A R T                           ");
                    	logger.log(Level.INFO, "----------------------------------------------------------");
                        logger.log(Level.INFO, "Process Status:: Start processing message : "+ (i+1));
                        Message messObj = message[i];

                        String messSubject = null;
                        String messMsgId = null;
                        // An IMAP message is serialized in full and parsed back under this
                        // session, so the processor gets a standalone MimeMessage. POP3 messages
                        // are passed on as they are.
                        if(isIMAP)
                        {
                        	// Copy the IMAP message into a standalone MimeMessage
                        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        	messObj.writeTo(bos);
                        	bos.close();
                        	// SharedByteArrayInputStream lets the parsed MimeMessage read its
                        	// content from this buffer instead of copying parts.
                        	SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());
                        	MimeMessage cmsg = new MimeMessage(session, bis);
                        	bis.close();

                        	mp.setMessage(cmsg);
                        	messSubject = cmsg.getSubject();
                        	messMsgId = cmsg.getMessageID();
                        	logger.log(Level.INFO,"debugging:::subject::"+messSubject+"::msgid::"+messMsgId);
                        }
                        else
                        {
                        	mp.setMessage(messObj);
                        	messSubject = messObj.getSubject();
                        	// A message that is not a MimeMessage throws here. The per-message
                        	// catch at the end of the loop body logs it, and the loop moves on.
                        	messMsgId = ((MimeMessage)messObj).getMessageID();
                        	logger.log(Level.INFO,"debugging:::subject::"+messSubject+"::msgid::"+messMsgId);
                        }
                        logger.log(Level.INFO, "Processing message with subject : " + messSubject + " and messageid : " + messMsgId);

                        boolean initialized = false;
                        // To initialize the variables in MailProcessor
                        logger.log(Level.INFO, "Before initializing the variables...");
                        try
                        {
                            // An exception from initVariables stops the whole run and disables the
                            // schedule, like a processing failure.
                            initialized = mp.initVariables();
                        }
                        catch(Exception epn)
                        {
                            logger.log(Level.SEVERE, "Error when initializing... SO RETURNING...", epn);
                            sdu.populateErrorLog("MAIL_FETCHING", "Error when getting Default Values", "Error getting default values for priority, category, status, level & mode.  SO STOPPING THE THREAD");
                            WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped", "An error occured while initializing default request values... <br> The mail fetching process of ServiceDesk Plus was stopped. <br> Please fix the same and restart mail fetching process.");
                            updateThreadStatus("STOPPED");
                            closeResources();
                            return;
                        }

                        // To process the email

                        logger.log(Level.INFO, "Before processing the email...");
                        boolean isProcessed = false;
                        Transaction txn = null;
                        try
                        {
                        	logger.log(Level.INFO,"To suspend the inbuild transaction....");
                        	// Suspends the container's current transaction so processEMail runs
                        	// outside it; the finally resumes it whether processing succeeds or
                        	// throws. Per JTA, suspend returns null when no transaction is active,
                        	// and then nothing is resumed.
                        	txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
                        	logger.log(Level.INFO,"Transaction info {0}",txn);
                            isProcessed = mp.processEMail();
                        }
                        catch(Exception ett)
                        {
                            logger.log(Level.SEVERE, "Error when processing.  SO RETURNING...", ett);
                            sdu.populateErrorLog("MAIL_FETCHING", "Error when processing mail", "Error processing email with subjectOfMail : " + messSubject + " and messageid : " + messMsgId + ".  SO STOPPING THE THREAD");
                            WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped", "An error occured while processing email with <br>subjectOfMail : " + messSubject + " <br>messageid : " + messMsgId + ".<br> Mail Fetching process of ServiceDesk Plus was stopped. <br> Please delete the mail from mail server and restart mail fetching process.<br>");
                            updateThreadStatus("STOPPED");
                            closeResources();
                            return;
                        }finally{
                        	if(txn!=null)
                        	{
                        		logger.log(Level.INFO,"To resume inbuilt Transaction.....");
                        		ResourcesUtil.getInstance().getUserTransaction().resume(txn);
                        	}
                        }
                        // To set the DELETED flag to the processed mails
                        logger.log(Level.INFO, "Before setting the flag to DELETED...");
                        Transaction txn2=null;
                        try
                        {
                            // Setting DELETED only marks the message; it is removed when
                            // closeResources closes the folder with expunge.
                            messObj.setFlag(Flags.Flag.DELETED, true);
                        }
                        catch(Exception e)
                        {
                            String errorMsg = e.toString();
                            logger.log(Level.INFO,"To suspend the inbuild transaction in Flags.Flag.DELETED exception block....");
                        	// On this failure path the current transaction is suspended, and the
                        	// finally below resumes it.
                        	txn2 = ResourcesUtil.getInstance().getUserTransaction().suspend();
                            // Errors whose text mentions an expunged or no-longer-existing message
                            // are treated as messages removed elsewhere. Any other error stops the
                            // run and disables the schedule.
                            if ((errorMsg.toLowerCase().indexOf("expunged")==-1) &&
                               (errorMsg.toLowerCase().indexOf("some of the requested messages no longer exist")==-1) )
                            {
                                logger.log(Level.SEVERE, "MT: Exception in setting the flag as DELETED. SO RETURNING...", e);
                                sdu.populateErrorLog("MAIL_FETCHING", "Error when setting DELETED flag", "Error setting DELETED flag to the message with subject : " + messSubject + " and messageid : " +  messMsgId + ".  SO STOPPING THE THREAD");
                                WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped", "An error occured while deleting mail message with <br> subject : " + messSubject + " <br> messageid : " + messMsgId + " from mail-server. <br> Mail fetching process of ServiceDesk Plus was stopped. <br> Please delete the mail from mail server and restart mail fetching process.<br>");
                                updateThreadStatus("STOPPED");
                                closeResources();
                                return;
                            }
                            else
                            {
                                // The mail is already gone from the server; leave this batch.
                                errorMsg="Unable to set delete flag to the email with subject : "+messSubject+" and messageid : "+messMsgId+".  Probably the email got deleted asynchronously. Exiting the mailfetching process and Mailfetching will happen on the subsequent schedule.";
                                logger.log(Level.SEVERE, errorMsg, e);
                                sdu.populateErrorLog("MAIL_FETCHING", "Error when setting DELETED flag",errorMsg);
                                // The finally resumes txn2 before the break takes effect. The
                                // break leaves only this for loop, so the while loop still
                                // subtracts the batch and may start another.
                                break;
                            }
                        }finally{
                        	if(txn2!=null)
                        	{
                        		logger.log(Level.INFO,"To resume inbuilt Transaction for Flags.Flag.DELETED block.....");
                        		ResourcesUtil.getInstance().getUserTransaction().resume(txn2);
                        	}
                        }
                        // A false result from processEMail is handled like a processing exception:
                        // the run stops and the schedule is disabled.
                        if(!isProcessed)
                        {
                            logger.log(Level.SEVERE, "Did not process this message. SO RETURNING...");
                            sdu.populateErrorLog("MAIL_FETCHING", "Error when processing mail", "Error processing email with subjectOfMail : " + messSubject + " and messageid : " +  messMsgId +  ".  SO STOPPING THE THREAD");
                            WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped.", "An error occured while processing email with <br> subject : " + messSubject + " <br> messageid : " + messMsgId + " <br> Mail fetching process was stopped. <br> Please delete the mail from mail server and restart mail fetching process.");
                            updateThreadStatus("STOPPED");
                            closeResources();
                            return;
                        }
                    }
                    catch(Exception eex)
                    {
                        // Other per-message errors, such as failures while copying a message or
                        // reading its headers, are recorded, and the loop continues with the next
                        // message.
                        logger.log(Level.SEVERE, "Error in accessing : message["+i+"]", eex);
                        sdu.populateErrorLog("MAIL_FETCHING", "General Exception3", "Unknown cause3.");
                    }
                    long endTime = System.currentTimeMillis();
                    counter++;
                    long timeTaken = endTime-startTime;
                    logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms", new Object[]{new Integer(counter), new Long(timeTaken)});
                }
                logger.log(Level.INFO,"Before close resources ...");
                // The full batch size is subtracted even when the batch ended early at the break
                // above.
                total_msg_count = total_msg_count-max_process_count;
                logger.log(Level.INFO,"Remaining mails to be fetched in this iteration will be {0}..",total_msg_count);
                if(total_msg_count>0)
                {
                    // Closing here expunges the deleted messages and disconnects; initialize at
                    // the top of the while loop reconnects after the 5 second pause.
                    closeResources();
                    sleepInMilliseconds(5000);
                    if(total_msg_count<max_process_count)
                    {
                        // The last batch shrinks to what remains; for example, 5 of 45 after two
                        // batches of 20.
                        max_process_count = total_msg_count;
                    }
                }
            }//end of while loop
        }
        logger.log(Level.INFO,"Before close resources & sleeping... 1");
        // Also reached when initialize fails or fetching is disabled; closeResources checks isOpen
        // and isConnected, so a second close has no effect.
        closeResources();
    }
    /**
     * Closes the folder with expunge, permanently removing messages flagged DELETED, then
     * disconnects the store. Each is closed only while it is open or connected, so repeated calls
     * are fine. Failures are logged and recorded, not thrown.
     */
    private void closeResources()
    {
        try
        {
            logger.log(Level.INFO,"Before closing folder in closeResources");
            if(folder!=null && folder.isOpen())
            {
                logger.log(Level.INFO,"folder is open so closing...");
                folder.close(true);
            }
            logger.log(Level.INFO,"before closing store");
            if(store!=null && store.isConnected())
            {
                logger.log(Level.INFO,"store is connected so closing...");
                store.close();
            }
        }
        catch(Exception xcep)
        {
            logger.log(Level.SEVERE, "Exception when closing folder/store", xcep);
            sdu.populateErrorLog("MAIL_FETCHING", "Error trying to close resources", "Error when closing store, folder.");
        }
    }
    /**
     * Returns the folder's message count, or 0 on any failure, which emailThread treats as an
     * empty mailbox. A failure that is not a MessagingException also disables the schedule. A null
     * folder ends up in that general catch.
     */
    private int getTotalMsgCnt()throws Exception
    {
        // To get the total message count
        int total_msg_count = 0;
        try
        {
            total_msg_count = folder.getMessageCount();
            logger.log(Level.INFO, "total_msg_count : "+total_msg_count);
            return total_msg_count;
        }
        catch(MessagingException messExcep)// To catch MessagingExceptions
        {
            logger.log(Level.SEVERE, "Exception when getting total message count.", messExcep);
            sdu.populateErrorLog("MAIL_FETCHING", "Unable to get message count from folder", "Error when trying to get message count from folder.");
            logger.log(Level.INFO, "Trying to connect again...");
            return total_msg_count;
        }
        catch(Exception ettn)
        {
            logger.log(Level.SEVERE, "General Exception - Exception occured when trying to get count. SO RETURNING...", ettn);
            sdu.populateErrorLog("MAIL_FETCHING", "General Exception1", "Unknown cause1.  SO STOPPING THE THREAD");
            WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped",
                                                          "General exception occured when trying to get email count from mail-server.<br>"+
                                                          " Mail fetching process for ServiceDesk Plus application was stopped.<br>"+
                                                          " Please handle the same and restart mail fetching process.");
            updateThreadStatus("STOPPED");
            return total_msg_count;
        }
    }
    /**
     * Only STOPPED has an effect: it disables the critical task input of the mail fetching
     * schedule and returns true. Any other status, or a failure while disabling, returns false.
     */
    private boolean updateThreadStatus(String status)
    {
        try
        {
            if("STOPPED".equalsIgnoreCase(status))
            {
                CalendarScheduler.disableCriticalTaskInputForSchedule("MailFetchingSchedule");
            }
            else
            {
                return false;
            }
            return true;
        }
        catch( Exception e )
        {
            logger.log(Level.SEVERE, "Problem while disabling mail fetching schedule.", e);
        }
        return false;
    }
    /**
     * A failure while checking the schedule counts as disabled, so emailThread then processes no
     * batch.
     */
    public boolean isMailFetchingEnabled()
    {
        try
        {
            return CalendarScheduler.isScheduleEnabled("MailFetchingSchedule");
        }
        catch( Exception eetn )
        {
            logger.log(Level.SEVERE, "Problem while checking mail fetching schedule.", eetn);
        }
        return false;
    }
    /**
     * Pauses between batches; an interrupt ends the pause early, prints the stack trace, and the
     * run goes on with the next batch.
     */
    private void sleepInMilliseconds(long freq)
    {
        try
        {
            Thread.sleep(freq);
        }
        catch( InterruptedException ie)
        {
            ie.printStackTrace();
        }
    }
}
