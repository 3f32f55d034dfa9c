/*
 * Hands out long-valued sequence numbers in batches, keeping the last value handed out and the
 * batch end for each sequence name and helpdesk id in one static map shared by all instances. init
 * resolves grouped names to a shared name, reads batch size and start value from configuration,
 * then fetches a first batch. nextValue steps through the batch and calls getNextBatch once the
 * batch end is reached, while setValue pushes the counters past a value supplied from outside.
 * Each batch fetch runs in its own transaction after suspending the caller's, under a
 * load-balancer lock keyed by name plus an in-process lock per map key. The resolved helpdesk id
 * decides whether the default bean (seqApi) or the SD bean (sdSeqApi) serves the batch.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.SequenceGeneratorBean;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class LongSequenceGenerator implements SequenceGenerator {

   private static final Logger OUT = Logger.getLogger(LongSequenceGenerator.class.getName());

   /**
    * Default of 300, replaced by the SeqGenBatchSize configuration value in init; getBatchSize may
    * still report 1 instead.
    */
   protected int batchSize = 300;
   /**
    * Replaced by SeqGenStartValue in init; the name Statement_Connector.CONNECTORID gets 50000
    * added on top, so a start of 0 becomes 50000.
    */
   protected long startValue=0; 
   protected String name;
   /**
    * Stays null until initSeqApi runs; init checks it to create both beans lazily.
    */
   protected static SequenceGeneratorBean seqApi;
   private static SDSequenceGeneratorBean sdSeqApi;
   /**
    * Key is the sequence name concatenated with the helpdesk id. Value is {last value handed out,
    * batch end}, and the arrays are changed in place as well as re-put.
    */
   private static Map<String,Long[]> lastGenVaues=new ConcurrentHashMap<>();
   /**
    * Data dictionary names that must all be loaded before MDH sequence names are collected.
    */
   private static final List<String> MODULES=new ArrayList<>();
   /**
    * Generator names of primary-key columns in the referred MDH tables. Only these names keep a
    * non-default helpdesk id in getHelpdeskID, and the list also serves as the monitor for
    * loading.
    */
   protected static List<String> seqNamesOfMDHTables= new CopyOnWriteArrayList<>();
   /**
    * Set once the MDH names are collected, so getNextBatch stops calling the loader.
    */
   private static volatile boolean isAllModuleLoaded=false;
   /**
    * One monitor per lastGenVaues key, shared by every instance using that key; entries are never
    * removed.
    */
   private static final ConcurrentHashMap<String,Object> KEY_LOCKS=new ConcurrentHashMap<String,Object>();
   /**
    * Names in this list get a batch size of 1.
    */
   private static List<String> sequenceEnabledTableList =new ArrayList<>();
   /**
    * Refreshed on every init; lets MDH name loading go ahead without a cache repository.
    */
   private boolean isInvokedFromMigration=false;
   /**
    * Maps member sequence names to the shared name they draw from; filled on the first init.
    */
   private Map<String, String> sequenceGroups = new HashMap();
   
   //---------For Load Balancer--------------
   private static final String LOCK_KEY = "LONG_SEQ_";

    static{
        MODULES.add("ServiceDeskPlus");
        // The second module is required only when ServiceDeskUtil.isMSPOrSCP returns true.
        if(ServiceDeskUtil.isMSPOrSCP()){
            MODULES.add("MSPDesk");
        }
    }
   /**
    * Creates the sequence APIs and loads the sequence enabled tables.
    * @throws com.adventnet.persistence.PersistenceException
    */
   protected static void initSeqApi() throws PersistenceException
   {       
      seqApi=new SequenceGeneratorBean();
      sdSeqApi=new SDSequenceGeneratorBean();
      // Appends the fixed names to the static list.
      loadSequenceEnabledTableList();
   }

    /**
     * Collects MDH generator names once every module's data dictionary exists and either a cache
     * repository exists or a migration is running. When that condition is not met the flag stays
     * false, so the next batch fetch tries again.
     */
    private void loadApplicationSeqGenDetails(){
        synchronized(seqNamesOfMDHTables){
        // Rechecked under the lock so a second thread that waited does not add the names twice.
        if(isAllModuleLoaded){
            return;
        }
        try{
            int loadedModules=0;
            for(String module:MODULES){
                if(MetaDataUtil.getDataDictionary(module)!=null){
                    loadedModules++;
                }
            }
            
            if(loadedModules==MODULES.size() && (CacheManager.getCacheRepository()!=null || isInvokedFromMigration)){
                List<String> mdhTables=MDHSettings.getInstance().getReferredMDHTables();
                for(String tableName : mdhTables){
                    TableDefinition table=MetaDataUtil.getTableDefinitionByName(tableName);
                    List<String> primaryKeyColumns=table.getPrimaryKey().getColumnList();
                    for(String primaryKeyColumn : primaryKeyColumns){
                        UniqueValueGeneration uvg=table.getColumnDefinitionByName(primaryKeyColumn).getUniqueValueGeneration();
                        // Checked per column, so no generator name from SDSeqGenState is ever
                        // added.
                        if("SDSeqGenState".equals(tableName)){
                            continue;
                        }
                        if(uvg !=null){
                            seqNamesOfMDHTables.add(uvg.getGeneratorName());
                        }
                    }
                }
                isAllModuleLoaded=true;
            }
            
        }catch(Exception e){
            // Names added before the failure stay in the list, and a later fetch retries the load.
            isAllModuleLoaded=false;
            e.printStackTrace();
        }
        }
    }

   /**
    * Must run before nextValue or setValue, since it sets the name that every map key and lock is
    * built from.
    */
   public void init(String name) throws PersistenceException {
      if (this.sequenceGroups.isEmpty()) {
    	  this.sequenceGroups = getSequenceGroups();
      }
	  
	  // For example, RequestTaskTemplate.MAPPINGID becomes TaskTemplateDetails.TEMPLATEID, so all
	  // three task-template names share one counter.
	  if (this.sequenceGroups.containsKey(name)) {
		  name = this.sequenceGroups.get(name);
	  }
      this.name = name;
      isInvokedFromMigration = MDHSettings.getInstance().isMigrationOperationInvoked();
      // Configuration parsing and the start-value check apply only to names not already known as
      // MDH sequences.
      if(!seqNamesOfMDHTables.contains(name)) {
          if(name == null || name.trim().length() == 0)
          {
             throw new java.lang.IllegalArgumentException("SeqName cannot be null or empty");
          }
          String seqGenBatchSize=PersistenceInitializer.getConfigurationValue("SeqGenBatchSize");
          String seqGenStartValue=PersistenceInitializer.getConfigurationValue("SeqGenStartValue"); 				 
          if(seqGenBatchSize != null)
          {
             // A non-numeric configuration value makes parseInt throw NumberFormatException out of
             // init.
             batchSize = Integer.parseInt(seqGenBatchSize);
          }
          if(seqGenStartValue != null)
          {
             startValue = Long.parseLong(seqGenStartValue);
          }
          if("Statement_Connector.CONNECTORID".equals(name)){
              startValue=startValue+50000;
          }
          long sv=(long)this.getStartValue();
          long mv=(long)this.getMaxValue();
          if(sv > mv)
          {
             throw new IllegalArgumentException("startValue :: ["+sv+"] cannot be more than maxValue :: ["+mv+"] in the sequence generator :: ["+name+"]");
          }
      }
      if(seqApi==null)
      {
         initSeqApi();
      }
      // try-with-resources releases the cluster lock even when the fetch throws.
      try (LoadbalancerSynchronized lbsync=new LoadbalancerSynchronized(LOCK_KEY+name)){
          getNextBatch();
      }
      OUT.log(java.util.logging.Level.FINE, "{0} : after init", this);
   }
   
  protected void getNextBatch() throws PersistenceException
  {
     OUT.log(java.util.logging.Level.FINE, "{0} Inside getNextBatch...", this);
     Transaction oldTransaction = null;
     Long defaultHelpDeskId=null;
     // Loads the MDH names before the helpdesk id is resolved, because getHelpdeskID consults that
     // list.
     if(!isAllModuleLoaded){
         loadApplicationSeqGenDetails();
     }
     try
     {
        // Suspending the caller's transaction lets the batch commit on its own, so a later
        // rollback by the caller does not undo the reservation.
        oldTransaction = suspendTransaction();
        try
        {
            defaultHelpDeskId=getHelpdeskID();
            DataAccess.getTransactionManager().begin();
            Long[] genvalues=null;
            if(MDHSettings.getInstance().isDefaultHelpdesk(defaultHelpDeskId)){
                genvalues= seqApi.getNextBatch(this);
            }else{
                genvalues= sdSeqApi.getNextBatch(this);
            }
            DataAccess.getTransactionManager().commit();
            // The bean returns {first, last} of the reserved range. Decrementing lets the first
            // increment in nextValue return the first value: a batch 301..600 is stored as {300,
            // 600}, values 301 to 600 are handed out, and the next call fetches again once 600 <=
            // 600.
            genvalues[0] = genvalues[0] - 1;
            lastGenVaues.put(name+defaultHelpDeskId, genvalues);
            // For MDH sequences of the default helpdesk that hit their allocated range, the
            // counter restarts at the start given by MDHSettings. With a new start of 1000, batch
            // size 1 gives {999, 1000}, and batch size 300 gives {999, 1299}, i.e. values 1000 to
            // 1299.
            if(seqNamesOfMDHTables.contains(name) && MDHSettings.getInstance().isDefaultHelpdesk(defaultHelpDeskId) && MDHSettings.getInstance().isAllocatedRangeReached(defaultHelpDeskId, genvalues[0], genvalues[1])){
                genvalues[0] = MDHSettings.getInstance().getNewStartSequence(defaultHelpDeskId, genvalues[0], name);
                genvalues[0] = genvalues[0] - 1;
                int batchSize = getBatchSize();
                if(batchSize == 1){
                    genvalues[1] = genvalues[0] + 1;
                }
                else{
                    genvalues[1] = genvalues[0]+batchSize;
                }             
                // Stores the recalculated end through the default bean so the persisted batch end
                // matches the cached one.
                seqApi.setBatchEnd(name, genvalues[1]);
                lastGenVaues.put(name+defaultHelpDeskId, genvalues);
            }
        }
        catch(Exception ex)
        {
           try
           {
              // Rolls back only if a transaction is still active; a rollback failure is logged and
              // the original error is what gets thrown.
              if(DataAccess.getTransactionManager().getTransaction() != null)
              {
                  DataAccess.getTransactionManager().rollback();
              }
           }
           catch(Exception e)
           {
              OUT.log(java.util.logging.Level.FINE, "Error while rollback : ", e);
           }
           throw new PersistenceException(ex.getMessage(), ex);
        }
     }
     finally
     {
        // Resumes the caller's transaction whether the fetch succeeded or failed.
        resumeTransaction(oldTransaction);
     }
  }

   /**
    * Lets an externally chosen value be recorded so the sequence does not hand it out again. The
    * method lock is per instance, while the key lock below also serialises other instances that
    * share the same name and helpdesk.
    */
   public synchronized Object setValue(Object val) throws DataAccessException {
       
      Long longVal = (Long) val;
      long plongVal = longVal.longValue();
      Long defaultHelpDeskId=getHelpdeskID();
      synchronized (lockFor(name+defaultHelpDeskId)) {
      Long[] genvalues=lastGenVaues.get(name+defaultHelpDeskId);
      // An absent entry counts as {0, 0}, so any positive value forces the batch end to be
      // recalculated.
      genvalues= (genvalues==null ? new Long[]{0L,0L} : genvalues); 
      OUT.log(java.util.logging.Level.FINE, "LS : Current Val {0} Set Val {1}", new Object[]{genvalues[0], val});
      if(genvalues[1] < plongVal)
      {
         OUT.log(java.util.logging.Level.FINE ,"{0} Incoming value {1} is greater than the batchEnd. So recalculating the batchEnd", new Object[]{this, plongVal});
         Transaction oldTransaction = null;
         try
         {
            oldTransaction = suspendTransaction();
            try
            {
               DataAccess.getTransactionManager().begin();
               // Rounds the end up to the next multiple of the batch size above the value. With
               // batch 300 and value 1000: 1000/300 = 3, plus 1 gives 4, so the end is 1200. With
               // batch size 1 the end is value + 1.
               long multiplier = (plongVal / this.getBatchSize());
               multiplier = multiplier+1;
               genvalues[1] = (new Long(this.getBatchSize() * multiplier));
               lastGenVaues.put(name+defaultHelpDeskId, genvalues);
               OUT.log(java.util.logging.Level.FINE ,"{0} BatchEnd calculated as {1}", new Object[]{this, genvalues[1]});
               if(MDHSettings.getInstance().isDefaultHelpdesk(defaultHelpDeskId)){
                   seqApi.setBatchEnd(name, genvalues[1]);  
               }else{
                   sdSeqApi.setBatchEnd(name, genvalues[1]); 
               }
               
               DataAccess.getTransactionManager().commit();
            }
            catch(Exception ex)
            {
               try
               {
                  if(DataAccess.getTransactionManager().getTransaction() != null)
                  {
                     DataAccess.getTransactionManager().rollback();
                  }
               }
               catch(Exception e)
               {
                  OUT.log(java.util.logging.Level.FINE, "Error while rollback : ", e);
               }
               throw new PersistenceException(ex.getMessage(), ex);
            }
         }
         catch(PersistenceException pe)
         {
            // The method signature allows only DataAccessException, so persistence failures are
            // rewrapped.
            throw new DataAccessException(pe.getMessage(), pe);
         }
         catch(Exception e)
         {
            throw new DataAccessException( e.getMessage(), e);
         }
         finally
         {
            try
            {
               resumeTransaction(oldTransaction);
            }
            catch(PersistenceException e)
            {
               throw new DataAccessException(e.getMessage(), e);
            }
         }
      }
      Long[] seqValues = lastGenVaues.get(name+defaultHelpDeskId);
      // If the current value is below the supplied one, it jumps to value + 1. For example,
      // current 50 and value 100 make it 101, so nextValue next returns 102.
      genvalues[0] = (genvalues[0] < plongVal ? plongVal + 1 : genvalues[0]);
      lastGenVaues.put(name+defaultHelpDeskId, genvalues);
      return seqValues[0];
      }
   }

   public synchronized Object nextValue() throws RuntimeException {

      Long defaultHelpDeskId=getHelpdeskID();
      synchronized (lockFor(name+defaultHelpDeskId)) {
      Long[] genvalues=lastGenVaues.get(name+defaultHelpDeskId);
      // Fetches when no batch exists for this helpdesk key or the last value has reached the batch
      // end.
      if((genvalues == null) || (genvalues[1] <= genvalues[0]))  //if it reached the batchEnd, go to the DB to get the next value
      {
         try (LoadbalancerSynchronized lbSync=new LoadbalancerSynchronized(LOCK_KEY+name)){
             getNextBatch();
             genvalues=lastGenVaues.get(name+defaultHelpDeskId);
         }
         catch(PersistenceException pe)
         {
            // nextValue declares no checked exception, so a failed fetch surfaces as
            // RuntimeException.
            throw new RuntimeException(pe.getMessage(), pe);
         }
      }
      genvalues[0] = genvalues[0] + 1;
      lastGenVaues.put(name+defaultHelpDeskId, genvalues);
      OUT.log(java.util.logging.Level.FINE, "{0} :  RETURNING {1} -2 : ", new Object[]{this, genvalues[0]});
      return genvalues[0];
      }
   }

   /**
    * putIfAbsent makes concurrent callers for one key get the same monitor; the new object is
    * discarded if one is already stored.
    */
   private static Object lockFor(String key) {
      Object lock = new Object();
      Object prev = KEY_LOCKS.putIfAbsent(key, lock);
      return prev != null ? prev : lock;
   }

   public void cleanup() throws PersistenceException {
      //Nothing to clean up; only logs the call
      OUT.log(java.util.logging.Level.FINEST, "{0} : cleanup called.", this);
   }

   /**
    * Drops the sequence from both beans and from the MDH name list in one transaction, with the
    * caller's transaction suspended.
    */
   public void remove() throws PersistenceException {
      OUT.log(java.util.logging.Level.FINEST, "{0} : remove called.", this);
      Transaction oldTransaction = null;
      try
      {
         oldTransaction = suspendTransaction();
         try
         {
            DataAccess.getTransactionManager().begin();
            seqApi.removeSequence(this.name, "BIGINT");
            sdSeqApi.removeSequence(this.name, "BIGINT");
            seqNamesOfMDHTables.remove(this.name);
            DataAccess.getTransactionManager().commit();
         }
         catch(Exception ex)
         {
            try
            {
               if(DataAccess.getTransactionManager().getTransaction() != null)
               {
                  DataAccess.getTransactionManager().rollback();
               }
            }
            catch(Exception exc)
            {
               OUT.log(java.util.logging.Level.FINE, "Error while rollback : ", exc);
            }
            throw new PersistenceException(ex.getMessage(), ex);
         }
         OUT.log(java.util.logging.Level.FINEST, "{0} : Successfully removed sequence", this);
      }
      catch(Exception e)
      {
         // Also catches the PersistenceException thrown just above, so every failure reaches the
         // caller wrapped under this fixed message.
         throw new PersistenceException("Exception when removing sequence", e);
      }
      finally
      {
         resumeTransaction(oldTransaction);
      }
   }

  @Override
  public String toString()
  {
     // The helpdesk id comes from the calling thread, so the same instance can print different
     // values on different threads.
     Long defaultHelpDeskId=getHelpdeskID();
     Long[] genvalues=lastGenVaues.get(name+defaultHelpDeskId);
     if(genvalues == null)
     {
        return "<" + super.toString() + " NAME=\"" + name + "\" CURRENT_VALUE=\"null\" BATCH_END=\"null\" />";
     }
     return "<" + super.toString() + " NAME=\"" + name + "\" CURRENT_VALUE=\"" + genvalues[0] + "\" BATCH_END=\"" + genvalues[1] + "\" />";
  }

  /**
   * Returns null when no transaction is active, which makes resumeTransaction a no-op. Both
   * failure paths log at WARNING and rethrow with the message only.
   */
  private static Transaction suspendTransaction() throws PersistenceException
  {
     try
     {
        Transaction tx = DataAccess.getTransactionManager().getTransaction();
        if(tx == null)
        {
           return null;
        }
        return DataAccess.getTransactionManager().suspend();
     }
     catch(javax.transaction.SystemException exc)
     {
        OUT.log(java.util.logging.Level.WARNING, exc.getMessage(), exc);
        throw new PersistenceException(exc.getMessage());
     }
     catch(Exception ex)
     {
        OUT.log(java.util.logging.Level.WARNING, ex.getMessage(), ex);
        throw new PersistenceException(ex.getMessage());
     }
  }
   private static void resumeTransaction(Transaction oldTransaction) throws PersistenceException
   {
      if(oldTransaction != null)
      {
         try
         {
            DataAccess.getTransactionManager().resume(oldTransaction);
         }
         catch(Exception exc)
         {
            OUT.log(java.util.logging.Level.WARNING, exc.getMessage(), exc);
            throw new PersistenceException(exc.getMessage());
         }
      }
   }

   /**
    * After a fetch this is the batch start minus one, until nextValue advances it; it is null if
    * nothing has been fetched for the current helpdesk key.
    */
   public Object getCurrentValue() {
       Long currentValue=null;
       Long[] currentBatchObj=lastGenVaues.get(name+getHelpdeskID());
       if(currentBatchObj!=null){
           currentValue=currentBatchObj[0];
       }
       return currentValue;
   }

   @Override
   public int getBatchSize() {
      // Sequence enabled tables and grouped sequences always use a batch size of 1, so every
      // value comes from a fresh fetch.
      if(this.isSequenceEnabledTable(this.name) || this.sequenceGroups.containsValue(this.name)) {
          return 1;
      }
        return this.batchSize;
   }

   public Object getStartValue() {
      return this.startValue;
   }

   @Override
   public Object getMaxValue() {
      // Being the largest long, the start-value check in init can never fail.
      return Long.MAX_VALUE;
   }

   @Override
   public String getName() {
      return name;
   }
   
   /**
    * Fixed names that draw values one at a time through getBatchSize.
    */
   private static void loadSequenceEnabledTableList(){
       sequenceEnabledTableList.add("PurchaseRequest.REQUESTID");
       sequenceEnabledTableList.add("WorkOrder.WORKORDERID");
       sequenceEnabledTableList.add("Problem.PROBLEMID");
       sequenceEnabledTableList.add("ChangeDetails.CHANGEID");
       sequenceEnabledTableList.add("Solution.SOLUTIONID");
       sequenceEnabledTableList.add("ProjectDetails.PROJECTID");
       sequenceEnabledTableList.add("MileStoneDetails.MILESTONEID");
       sequenceEnabledTableList.add("TaskDetails.TASKID");
       sequenceEnabledTableList.add("Notification.NOTIFICATIONID");
       sequenceEnabledTableList.add("AuditHistory.AUDITID");
       sequenceEnabledTableList.add("CIRelationships.CIRELATIONSHIPID");
       sequenceEnabledTableList.add("ProjectTaskTemplate.MAPPINGID");
       sequenceEnabledTableList.add("RequestTaskTemplate.MAPPINGID");
       sequenceEnabledTableList.add("ProblemTaskTemplate.MAPPINGID");
       sequenceEnabledTableList.add("ReleaseDetails.RELEASEID");
       sequenceEnabledTableList.add("ReleaseNotification.NOTIFICATIONID");
       sequenceEnabledTableList.add("Statement.STATEMENTID");
       sequenceEnabledTableList.add("RequestNotification.NOTIFICATIONID"); //REQUEST NOTIFICATION SEQ
       sequenceEnabledTableList.add("ColumnAliases.COLUMNALIASESID");
       sequenceEnabledTableList.add("EntityDefinition.ENTITY_ID");
   }
   
   private boolean isSequenceEnabledTable(String sequenceName){
       return sequenceEnabledTableList.contains(sequenceName);
   }

    /**
     * Renames only in the default bean, and updates the name only after that succeeds. Cached
     * entries stay keyed by the old name, so the next nextValue under the new name fetches a fresh
     * batch.
     */
    public void renameTo(String newName) throws PersistenceException {
        try{
            seqApi.renameSequenceName(name,newName);
        }catch(DataAccessException dae){
            throw new PersistenceException(dae.getMessage(),dae);
        }
        this.name=newName;
    }

    /**
     * Starts from the thread's helpdesk, which is replaced by the new helpdesk id while a helpdesk
     * is being created. An id above the default is kept only for MDH sequence names; null, lower
     * ids and all other names map to the default. For example, with default 1 and thread 5, an MDH
     * name gets 5 and any other name gets 1.
     */
    private Long getHelpdeskID() {
        Long helpdeskId=null;
        Long defaultHelpdeskId=MDHSettings.getInstance().getDefaultHelpdeskId();
        try {
            helpdeskId = MDHThreadLocal.getHelpdesk();
            if (MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
                helpdeskId = MDHSettings.getInstance().getNewHelpDeskId();
            }
            helpdeskId = (helpdeskId != null && helpdeskId > defaultHelpdeskId) ? (seqNamesOfMDHTables.contains(name) ? helpdeskId : defaultHelpdeskId) : defaultHelpdeskId;
        } catch (Exception e) {
            // On failure the stack trace is printed and whatever helpdeskId held at that point is
            // returned, possibly null.
            e.printStackTrace();     
        }     
        return helpdeskId;
    }
	
	/**
	 * Builds the three-entry grouping map on first call and returns the existing map afterwards.
	 */
	private Map<String, String> getSequenceGroups() {
		if (this.sequenceGroups.isEmpty()) {
			this.sequenceGroups = new HashMap();
			this.sequenceGroups.put("ProjectTaskTemplate.MAPPINGID", "TaskTemplateDetails.TEMPLATEID");
			this.sequenceGroups.put("RequestTaskTemplate.MAPPINGID", "TaskTemplateDetails.TEMPLATEID");
			this.sequenceGroups.put("ProblemTaskTemplate.MAPPINGID", "TaskTemplateDetails.TEMPLATEID");
		}
        
		return this.sequenceGroups;
	}
	
	public static void reloadSequenceEnabledTableList(List<String> tableList){
        // Null or empty input is ignored; entries are appended without removing duplicates.
        if(tableList!=null && !tableList.isEmpty()){
            sequenceEnabledTableList.addAll(tableList);
        }
    }
}
