/*
 * Hands out Long sequence values per sequence name, and separately per helpdesk. Each counter
 * lives in the shared static map as a {current, batchEnd} pair keyed by name plus helpdesk id.
 * nextValue increments the current value and calls getNextBatch when the batch is used up.
 * getNextBatch reserves a new range, either from the regular bean or, for generators of MDH tables
 * in a non-default helpdesk, from the SD bean. setValue raises the counter past values inserted
 * explicitly. Range reservations run in their own transaction, with any caller transaction
 * suspended and then resumed.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class LongSequenceGenerator implements SequenceGenerator{
    private static final Logger OUT = Logger.getLogger(LongSequenceGenerator.class.getName());
    
    /**
     * Overridden in init from the SeqGenBatchSize configuration, except for MDH-table sequences.
     */
    protected int batchSize = 300;
    protected long startValue = 0; 
    protected String name;    
    protected static SequenceGeneratorBean seqApi;
    private static SDSequenceGeneratorBean sdSeqApi;
    // keyed by sequence name + helpdesk id; holds {current value, batch end}
    private static Map<String, Long[]> lastGenVaues = new ConcurrentHashMap<String, Long[]>();
    private static List<String> modules = new ArrayList<String>();
    /**
     * Generator names of the primary keys of referred MDH tables. They decide whether a
     * non-default helpdesk uses the SD bean.
     */
    protected static List<String> seqNamesOfMDHTables = new CopyOnWriteArrayList<String>();
    private static volatile boolean isAllModuleLoaded = false;
    /**
     * One monitor per map key, shared across instances, because the instance-level synchronized
     * does not stop two generators with the same key from racing.
     */
    private static final ConcurrentHashMap<String, Object> KEY_LOCKS = new ConcurrentHashMap<String, Object>();
    private List<String> sequenceEnabledTableList = null;
    private boolean isInvokedFromMigration = false;
    private Map<String, String> sequenceGroups = new HashMap<String, String>();
    private HashSet<String> groupedTables = new HashSet<String>();
    
    
    /**
     * The five module names are the data dictionaries that must all be loaded before MDH generator
     * names can be collected.
     */
    protected static void initSeqApi() throws PersistenceException {
    	seqApi = new SequenceGeneratorBean();
    	sdSeqApi = new SDSequenceGeneratorBean();
    	modules.add("Asset");
    	modules.add("CMDB");
    	modules.add("Helpdesk");
    	modules.add("HelpDeskDynamic");
    	modules.add("ServiceDesk_Client");
    }
    
    private void loadApplicationSeqGenDetails() {
    	// Locks on the shared list so that only one thread fills it. The flag is rechecked inside
    	// the lock, so the work runs at most once after success.
    	synchronized(seqNamesOfMDHTables){
    	if(isAllModuleLoaded) {
    		return;
    	}
    	try{
    	int loadedModules = 0;
    	for(String module : modules){
    		if(MetaDataUtil.getDataDictionary(module) != null){
    			loadedModules = loadedModules+1;
    		}
    	}
    	// If a module or the cache repository is not ready yet (and this is not a migration),
    	// nothing is set, and the next getNextBatch tries again.
    	if(loadedModules == modules.size() && ((CacheManager.getCacheRepository() != null) || isInvokedFromMigration)){
    		List<String> mdhTables = MDHSettings.getInstance().getReferredMDHTables();
    		for(String tableName : mdhTables){
    			TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
    			List<String> primaryKeyColumns = table.getPrimaryKey().getColumnList();
    			// Only single-column primary keys with a generator are counted, and SDSeqGenState
    			// is always excluded.
    			if(primaryKeyColumns.size() == 1){
    				UniqueValueGeneration uvg = table.getColumnDefinitionByName(primaryKeyColumns.get(0)).getUniqueValueGeneration();
    				if(!"SDSeqGenState".equals(tableName) && uvg != null){
    					seqNamesOfMDHTables.add(uvg.getGeneratorName());
    				}
    			}
    		}
    		isAllModuleLoaded = true;
    	}
    	}catch(Exception e){
    		// A failure leaves the flag false, so the scan is retried on a later batch fetch.
    		isAllModuleLoaded = false;
    		e.printStackTrace();
    	}
    	}
	}
    
    @Override
    public void init(String name) throws PersistenceException {
    	if(this.sequenceGroups.isEmpty()) {
    		getSequenceGroups();
    	}
    	// Grouped names are replaced by their group target, so for example both task-template
    	// mapping sequences draw from "TaskTemplateDetails.TEMPLATEID".
    	if(this.sequenceGroups.containsKey(name)) {
    		name = this.sequenceGroups.get(name);
    	}
    	this.name = name;
    	isInvokedFromMigration = MDHSettings.getInstance().isMigrationOperationInvoked();
    	// MDH-table sequences skip this block and keep the default batch size of 300 and start
    	// value of 0.
    	if(!seqNamesOfMDHTables.contains(name)){
    		if((name == null) || (name.trim().length() == 0)) {
    			throw new IllegalArgumentException("SeqName cannot be null or empty");
    		}
    		String seqGenBatchSize = PersistenceInitializer.getConfigurationValue("SeqGenBatchSize");
    		String seqGenStartValue = PersistenceInitializer.getConfigurationValue("SeqGenStartValue");
    		if(seqGenBatchSize != null){
    			batchSize = Integer.parseInt(seqGenBatchSize);
    		}
    		if(seqGenStartValue !=null){
    			startValue = Long.parseLong(seqGenStartValue);
    		}
    		if("Statement_Connector.CONNECTORID".equals(name)){
    			// This sequence starts 50000 above the configured start value, for example 0
    			// becomes 50000.
    			startValue = startValue + 50000;
    		}
    		long sv = (Long)getStartValue();
    		long mv = (Long) getMaxValue();
    		if(sv > mv) {
    			throw new IllegalArgumentException( "startValue :: ["+sv + "] cannot be more than maxValue :: ["+ mv+"] in the sequence generator :: ["+name+"]");
    		}
    	}
    	if(seqApi == null) {
    		initSeqApi();    		
    	}    	    	
    	// Reserves the first range right away, so the map already holds an entry for the current
    	// helpdesk after init.
    	getNextBatch();    	
    	OUT.log(Level.FINE,"{0} : after init", this);
        
    }
    protected void getNextBatch() throws PersistenceException {
        OUT.log(Level.FINE, "{0} Inside getNextBatch...", this);        
        Transaction oldTransaction = null;
        Long defaultHelpDeskId = null;
		if(!isAllModuleLoaded) {
			loadApplicationSeqGenDetails();
		}
        try {
            oldTransaction = suspendTransaction();
            try
            {
				// The counter key and the choice of bean depend on the helpdesk in effect for the
				// calling thread.
				defaultHelpDeskId = getHelpdeskID();
                DataAccess.getTransactionManager().begin();
                Long [] genvalues = null;
				if(MDHSettings.getInstance().isDefaultHelpdesk(defaultHelpDeskId) || (defaultHelpDeskId < 0)) {
					genvalues = seqApi.getNextBatch(this);
					// The stored current value is one below the range start, because nextValue
					// increments before returning. A range starting at 301 is stored as 300, so
					// the first value handed out is 301.
					genvalues[0] = genvalues[0]-1;
					lastGenVaues.put(this.name+defaultHelpDeskId, genvalues);
				} else if (seqNamesOfMDHTables.contains(name)) {
					genvalues = sdSeqApi.getNextBatch(this);
					genvalues[0] = genvalues[0]-1;
					lastGenVaues.put(this.name+defaultHelpDeskId, genvalues);
				} else {
					genvalues = seqApi.getNextBatch(this);
					genvalues[0] = genvalues[0]-1;
					lastGenVaues.put(this.name+defaultHelpDeskId, genvalues);
				}
                DataAccess.getTransactionManager().commit();
                // When the default helpdesk has used up its allocated range, the counter jumps to
                // the start that MDHSettings supplies. The new end is start-1 plus the batch size,
                // and that end is written back through seqApi.
                if(MDHSettings.getInstance().isDefaultHelpdesk(defaultHelpDeskId)&&MDHSettings.getInstance().isAllocatedRangeReached(defaultHelpDeskId,genvalues[0],genvalues[1])){
					genvalues[0] = MDHSettings.getInstance().getNewStartSequence(defaultHelpDeskId, genvalues[0], this.name);
					genvalues[0] = genvalues[0]-1;
					int batchSize = getBatchSize();
					if(batchSize == 1) {
						genvalues[1] = genvalues[0] + 1;
					} else {
						genvalues[1] = genvalues[0] + batchSize;
					}
					seqApi.setBatchEnd(name, genvalues[1]);
					lastGenVaues.put(this.name+defaultHelpDeskId, genvalues);
				}
            }
            catch(Exception ex)
            {
                try{
                // Rolls back only if a transaction is still attached; a rollback failure is just
                // logged so the original error is the one thrown.
                if(DataAccess.getTransactionManager().getTransaction()!=null)DataAccess.getTransactionManager().rollback();
                }catch(Exception e){OUT.log(Level.FINE, "Error while rollback : ", e);}
                throw new PersistenceException(ex.getMessage(), ex);
            } 
        }finally{
           // Runs even on failure, so the caller's suspended transaction is always restored.
           resumeTransaction(oldTransaction);
        }        
    }
    @Override
    public synchronized Object setValue(Object val) throws DataAccessException {
        Long longVal = (Long)val;
        long plongVal = longVal;
        Long defaultHelpDeskId = getHelpdeskID();
        synchronized (lockFor(this.name+defaultHelpDeskId)) {
        Long [] genvalues = lastGenVaues.get(this.name+defaultHelpDeskId);
        // With no batch yet for this key, it starts from {0, 0}, so any positive value triggers a
        // new batch end.
        genvalues = genvalues == null ? new Long[] {0L,0L} : genvalues;
        OUT.log(Level.FINE, "LS : Current Val {0} Set Val {1}", new Object[]{genvalues[0], val});
        
        // if all values are greater than the batchEnd.. so recalculate the batchEnd, this will allow us to get a new set of values.
        if(genvalues[1] < plongVal){
            
            OUT.log(Level.FINE, "{0} Incoming value {1} is greater than the batchEnd. So recalculating the batchEnd", new Object[]{this, plongVal});
            
            Transaction oldTransaction = null;
            try{
                oldTransaction = suspendTransaction();
                try{
                    DataAccess.getTransactionManager().begin();                
                    // The new batch end is the next multiple of the batch size above the value.
                    // With a size of 300 and a value of 1000: 1000/300 = 3, plus 1 gives 4, so the
                    // end is 1200.
                    long multiplier = (plongVal/getBatchSize());
                    multiplier = multiplier+1;
                    genvalues[1] = new Long(getBatchSize() * multiplier);
                    lastGenVaues.put(this.name+defaultHelpDeskId, genvalues);
                    OUT.log(Level.FINE, "{0} BatchEnd calculated as {1}", new Object[]{this,genvalues[1]});
                    
                    // The bean chosen here follows the same rule as in getNextBatch, so the end is
                    // stored where batches for this key come from.
                    if(MDHSettings.getInstance().isDefaultHelpdesk(defaultHelpDeskId) || (defaultHelpDeskId < 0)) {
						seqApi.setBatchEnd(name, genvalues[1]);
					} else if (seqNamesOfMDHTables.contains(name)) {
						sdSeqApi.setBatchEnd(name, genvalues[1]);
					} else {
						seqApi.setBatchEnd(name, genvalues[1]);
					}
                    
                    DataAccess.getTransactionManager().commit();
                }catch(Exception ex)
                {
                    try{
                    if(DataAccess.getTransactionManager().getTransaction()!=null)DataAccess.getTransactionManager().rollback();
                    }catch(Exception e){OUT.log(Level.FINE, "Error while rollback : ", e);}
                    throw new PersistenceException(ex.getMessage(), ex);
                }
            }catch(PersistenceException pe)
            {
                throw new DataAccessException(pe.getMessage(), pe);
            }
            catch(Exception e){
                throw new DataAccessException(e.getMessage(), e);
            }
            finally
            {
                try{
                    resumeTransaction(oldTransaction);
                }catch(PersistenceException e){
                    throw new DataAccessException(e.getMessage(), e);
                }
            }
        }
        Long [] seqValues = lastGenVaues.get(this.name+defaultHelpDeskId);
        // The current value is raised to val+1 only if it is below val. A counter at 500 given
        // 1000 moves to 1001; a counter at 1500 stays at 1500.
        genvalues[0] = genvalues[0] < plongVal ? plongVal + 1 : genvalues[0];
        lastGenVaues.put(this.name+defaultHelpDeskId, genvalues);
        // Reads the array through the map after the update, so the returned value is the possibly
        // raised current value.
        return seqValues[0];
        }
    }
    @Override
    public synchronized Object nextValue() throws RuntimeException {
		Long defaultHelpDeskId = getHelpdeskID();
        synchronized (lockFor(this.name+defaultHelpDeskId)) {
        Long [] genvalues = lastGenVaues.get(this.name+defaultHelpDeskId);
        // A batch counts as used up once the current value reaches the batch end. With {300, 600}
        // the values 301 to 600 are handed out, then the next call refills.
        if(genvalues == null || genvalues[1] <= genvalues[0]) {
            try {
                getNextBatch();
                genvalues = lastGenVaues.get(this.name+defaultHelpDeskId);
            }catch(PersistenceException pe){
                throw new RuntimeException(pe.getMessage(), pe);
            }
        }
        genvalues[0] = genvalues[0]+1;
        lastGenVaues.put(this.name+defaultHelpDeskId, genvalues);
        OUT.log(Level.FINE, "{0} :  RETURNING {1} -2 : ", new Object[]{this, genvalues[0]});
        return genvalues[0];
        }
    }

    private static Object lockFor(String key) {
        Object lock = new Object();
        // putIfAbsent makes the first lock stored for a key the one every caller gets; a racing
        // thread's new object is thrown away.
        Object prev = KEY_LOCKS.putIfAbsent(key, lock);
        return prev != null ? prev : lock;
    }
    @Override
    public void cleanup() throws PersistenceException {
        OUT.log(Level.FINEST, "{0} : cleanup called.", this);
    }
    @Override
    public void remove() throws PersistenceException {
        OUT.log(Level.FINEST, "{0} : remove called.", this);
        Transaction oldTransaction = null;
        try
        {
            oldTransaction = suspendTransaction();
            try{
                DataAccess.getTransactionManager().begin();
                // The sequence is removed from both beans and from the MDH list in one
                // transaction, since either bean may hold it.
                seqApi.removeSequence(name, "BIGINT");
                sdSeqApi.removeSequence(name, "BIGINT");
                seqNamesOfMDHTables.remove(name);
                DataAccess.getTransactionManager().commit();
            }catch(Exception ex)
            {
                try{
                if(DataAccess.getTransactionManager().getTransaction()!=null)DataAccess.getTransactionManager().rollback();
                }catch(Exception exc){OUT.log(Level.FINE, "Error while rollback : ", exc);}
                throw new PersistenceException(ex.getMessage(), ex);
            }
            OUT.log(Level.FINEST, "{0} : Successfully removed sequence", this);
            
        }catch(Exception e)        {
            throw new PersistenceException("Exception when removing sequence", e);
        }finally
        {
            resumeTransaction(oldTransaction);
        }
    }    
    @Override
    public String toString() {
		Long defaultHelpDeskId = getHelpdeskID();
		Long[] genvalues = lastGenVaues.get(this.name+defaultHelpDeskId);
        return "<"+super.toString()+ " NAME=\""+this.name +"\" CURRENT_VALUE=\""+genvalues[0]+"\" BATCH_END=\""+genvalues[1]+"\" />";
    }	
    /**
     * Returns null when no transaction is active, which resumeTransaction treats as nothing to
     * restore.
     */
    private static Transaction suspendTransaction()throws PersistenceException
    {
        try{
            Transaction tx = DataAccess.getTransactionManager().getTransaction();
            if(tx == null)
            {
                return null;
            }
            return DataAccess.getTransactionManager().suspend();
        }catch(Exception exc)
        {
            OUT.log(Level.WARNING,exc.getMessage(),exc);
            throw new PersistenceException(exc.getMessage());
        }
    }
    
    private static void resumeTransaction(Transaction oldTransaction) throws PersistenceException
    {
        if(oldTransaction!=null)
        {
            try{
                DataAccess.getTransactionManager().resume(oldTransaction);
            }catch(Exception exc)
            {
                OUT.log(Level.WARNING,exc.getMessage(),exc);
                throw new PersistenceException(exc.getMessage());
            }
        }
    }
    public Object getCurrentValue(){
		Long defaultHelpDeskId = getHelpdeskID();
		Long[] genvalues = lastGenVaues.get(this.name+defaultHelpDeskId);
    	// Null until a batch has been reserved for this name under the current helpdesk.
    	return genvalues == null ? null : genvalues[0];
    }    
    
	@Override
	public int getBatchSize() {
        // These sequences, and the grouped ones, are allocated one value at a time.
        if(isSequenceEnabledTable(name) || sequenceGroups.containsValue(name)) {
            return 1;
        }
		return batchSize;
	}
	
	public Object getStartValue() {
		return startValue;
	}
	
	@Override
	public Object getMaxValue() {
		return Long.MAX_VALUE;
	}
	
	@Override
	public String getName() {
		return name;
	}
	private void loadSequenceEnabledTableList() {
		 sequenceEnabledTableList = new ArrayList<String>();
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
         sequenceEnabledTableList.add("ReleaseDetails.RELEASEID");
         sequenceEnabledTableList.add("ReleaseNotification.NOTIFICATIONID");
         sequenceEnabledTableList.add("Statement.STATEMENTID");
	}
	
	private boolean isSequenceEnabledTable(String sequenceName) {
		// The list is built on first use for each instance.
		if(sequenceEnabledTableList == null) {
			loadSequenceEnabledTableList();
		}
		return sequenceEnabledTableList.contains(sequenceName);
	}
	/**
	 * Only the regular bean's sequence is renamed; this instance then uses the new name for its
	 * map keys.
	 */
	public void renameTo(String newName) throws PersistenceException {
        try{
            seqApi.renameSequenceName(this.name, newName);
        }catch (DataAccessException dae){
            throw new PersistenceException(dae.getMessage(),dae);
        }
        this.name = newName;
    }
	/**
	 * The thread's helpdesk is used, but a helpdesk being created takes precedence, and the
	 * default helpdesk is the last fallback. Any exception is printed, and whatever id had been
	 * found by then is returned.
	 */
	private Long getHelpdeskID(){
		Long defaultHelpDeskId = null;
		try{
			defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
			if(MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
				defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
			}
			defaultHelpDeskId = defaultHelpDeskId == null ? MDHSettings.getInstance().getDefaultHelpdeskId() : defaultHelpDeskId;
		}catch(Exception e){
			e.printStackTrace();
		}
		return defaultHelpDeskId;
	}
	private Map<String, String> getSequenceGroups() {
		if(sequenceGroups.isEmpty()) {
			// Each entry maps a member sequence name to the shared sequence name that init
			// substitutes for it.
			sequenceGroups = new HashMap<String, String>();
			sequenceGroups.put("ProjectTaskTemplate.MAPPINGID", "TaskTemplateDetails.TEMPLATEID");
			sequenceGroups.put("RequestTaskTemplate.MAPPINGID", "TaskTemplateDetails.TEMPLATEID");
		}
		return sequenceGroups;
	}
}
