/*
 * Cache repository that layers per-helpdesk key partitioning and read-only entries over the
 * inherited CacheRepositoryImpl. Keys for entries involving MDH tables, or added by the
 * two-argument add while a helpdesk is active, are recorded bare in mdhCacheKeys and stored as
 * "refId-helpdeskId", using the id from getPortaId. Reads append the suffix only for keys in that
 * set. The constructor loads read-only key lists from server.dir/conf and reflectively locates the
 * superclass's dataObjectCache, which initialize then reads for table-based removal; the "Common"
 * methods skip the partitioning.
 */
package com.calvodex.mdh;

import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.adventnet.persistence.cache.DataObjectCache;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;

public class SDPCacheRepositoryImpl extends CacheRepositoryImpl {
	private static Logger out = Logger.getLogger(SDPCacheRepositoryImpl.class.getName());
	private DataObjectCache dataObjectCache = null;
	private HashSet<String> readOnlyStaticKeys;
	private HashSet<String> readOnlyDynamicKeys;
	/**
	 * Synchronized set of bare keys whose data is stored per helpdesk; getFromCache consults it to
	 * decide whether to append the helpdesk suffix, and the shown code only ever adds to it.
	 */
	private Set<Object> mdhCacheKeys = Collections.synchronizedSet(new HashSet<Object>());
	/**
	 * Reflective handle to the superclass's declared dataObjectCache field, made accessible in the
	 * constructor and read in initialize.
	 */
	private Field doField = null;

	private static final String HYPHEN = "-";	
	/**
	 * Case-insensitive pattern for keys that already carry a helpdesk suffix: "StatusList-3"
	 * matches, while "StatusList" does not.
	 */
	private static final String IS_ENDSWITH_HELPDESKID_REGEX = "(?iu)^(\\w+).*("+HYPHEN+"\\d+)$";

	/**
	 * Any failure here, such as server.dir being unset so the StringBuffer constructor throws, is
	 * only printed, and the read-only key sets are left unassigned.
	 */
	public SDPCacheRepositoryImpl() {
		super();
		try {
			doField = SDPCacheRepositoryImpl.class.getSuperclass().getDeclaredField("dataObjectCache");
			doField.setAccessible(true);

			StringBuffer filePath = new StringBuffer(System.getProperty("server.dir"));
			filePath.append(File.separator);
			filePath.append("conf");
			filePath.append(File.separator);

			String fpath = filePath.toString();

			// A missing file yields an empty set, so absent configuration simply means there are
			// no read-only keys.
			this.readOnlyStaticKeys = loadFileAsHashSet(new File(fpath + "ReadOnlyStaticKeys.txt"));
			this.readOnlyDynamicKeys = loadFileAsHashSet(new File(fpath + "ReadOnlyDynamicKeys.txt"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The superclass cache field is read only after super.initialize has run, and only while the
	 * local copy is still null, so later calls keep the first instance.
	 */
	public void initialize(int maxSize, boolean useSoftReference) {
		super.initialize(maxSize, useSoftReference);

		if (dataObjectCache == null) {
			try {
				dataObjectCache = (DataObjectCache) doField.get(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls the superclass add directly, bypassing the skip flag, the helpdesk suffix, table
	 * renaming and the read-only immutability step.
	 */
	public Object addToCommonCache(Object refId, Object cachedData, List<String> tablesList) {	
		return super.addToCache(refId, cachedData, tablesList);
	}

	/**
	 * With helpdesk 5 active, "userList" is recorded in mdhCacheKeys and stored as "userList-5";
	 * with no helpdesk, or if the lookup throws, the bare key is used.
	 */
	@Override
	public Object addToCache(Object refId, Object cachedData) {
		try {
			Long helpdeskId = getPortaId();
			if (helpdeskId != null) {
				this.mdhCacheKeys.add(refId);
				refId = refId + HYPHEN + helpdeskId;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.addToCache(refId,cachedData);
	}

	/**
	 * Lets the caller supply an explicit helpdesk id instead of relying on the thread-local one.
	 */
	protected Object addToCacheForPortalTechnicians(Object refId, Object cachedData, List tablesList, Long helpdeskId) {
		return this.addToCache(refId, cachedData, tablesList, helpdeskId);
	}

	public Object addToCache(Object refId, Object cachedData, List tablesList) {
		return this.addToCache(refId, cachedData, tablesList, null);
	}
	
	/**
	 * Returns null without caching anything when the thread-local skip flag is TRUE.
	 */
	@SuppressWarnings("unchecked")
	protected Object addToCache(Object refId, Object cachedData, List tablesList, Long helpdeskId) {
		Object baseRefId = refId;
		try {
			if (MDHThreadLocal.getCanSkipEsmCheck() != null && Boolean.TRUE.equals(MDHThreadLocal.getCanSkipEsmCheck())) {
				return null;
			}
			// Entries touching MDH tables, and keys suffixed by the two-argument add, are recorded
			// in mdhCacheKeys under the unsuffixed key. getFromCache suffixes only those keys, so common-table entries are stored and
			// read under the bare key.
			if (MDHSettings.getInstance().isMDHTableInvolvedInMickeyCache(tablesList)) {
				if (!this.mdhCacheKeys.contains(refId)) {
					this.mdhCacheKeys.add(refId);
				}

				// An explicitly passed helpdesk id takes precedence; the thread-local value is
				// only consulted when none was given.
				if (helpdeskId == null) {
					helpdeskId = getPortaId() ;
				}
				// Without a helpdesk id the entry is still cached, under the bare key, after this
				// log line.
				if (helpdeskId == null) {

					
					out.log(Level.FINE,
					"####NO PORTAL ID IS FOUND IN THREAD_LOCAL from addToCache method :::::" + " refId -> "
							+ refId + "; tableList -> " + tablesList);
				}

				if (helpdeskId != null) {
					refId = refId + HYPHEN + helpdeskId;

					// For a non-default helpdesk, each table with a per-helpdesk counterpart is
					// swapped in the caller's list: with helpdesk 7, "Foo" becomes "Foo_7" when
					// getDynamicTableName("Foo") returns "Foo_7", so the entry is registered
					// against that helpdesk's own table.
					if (!MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId)) {
						String dynamicTableName = null;
						// iterate over a copy since matching tables are replaced in the list
						for (Object tableName : new ArrayList<Object>(tablesList)) {
							if (tableName != null) {
								dynamicTableName = tableName + "_" + helpdeskId;
								if (dynamicTableName.equals(MDHSettings.getInstance().getDynamicTableName(tableName.toString()))) {
									tablesList.remove(tableName);
									tablesList.add(dynamicTableName);
								}
							}
						}
					}			
				}
			} else {
				out.log(Level.FINE, "SEEMS COMMON TABLE SO WE ALLOWED TO STORE THE DATA IN MICKEY CACHE. : " + tablesList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Checked against both the unsuffixed key and the final, possibly suffixed key.
		if ((this.isReadOnlyKey(baseRefId) || this.isReadOnlyKey(refId)) && cachedData instanceof WritableDataObject) {
			((WritableDataObject)cachedData).makeImmutable();
		}
		
		return super.addToCache(refId, cachedData, tablesList);
	}

	/**
	 * The read-only check here uses the bare key; the private overload repeats it on the possibly
	 * suffixed key.
	 */
	public Object getFromCache(Object refId) {					

		boolean cloneData =  this.getCloningStatus();
		if (cloneData && this.isReadOnlyKey(refId)) {
			cloneData = false;
		}		
		
		return getFromCache(refId, null, cloneData);
	}

	protected Object getFromCacheForPortalTechnicians(Object refId, List tablesList, boolean cloneData,
			Long helpdeskId) {
		return getFromCache(refId, tablesList, cloneData, helpdeskId);
	}

	public Object getFromCache(Object refId, List tablesList, boolean cloneData) {
		return getFromCache(refId, tablesList, cloneData, null);
	}
	
	/**
	 * Both getters copy the sets into new arrays, so callers receive a snapshot.
	 */
	public String[] getReadOnlyStaticKeys() {
		return this.readOnlyStaticKeys.toArray(new String[0]);
	}

	public String[] getReadOnlyDynamicKeys() {
		return this.readOnlyDynamicKeys.toArray(new String[0]);
	}
	
	/**
	 * The suffix is appended only when the bare key is in mdhCacheKeys, so entries stored through
	 * the common path remain reachable under their bare key: with "userList" recorded and helpdesk
	 * 5 active, the lookup uses "userList-5".
	 */
	private Object getFromCache(Object refId, List tablesList, boolean cloneData, Long helpdeskId){
		try {
			
			if (helpdeskId == null) {
				helpdeskId = getPortaId() ;
			}

			if (helpdeskId != null) {
				if (mdhCacheKeys.contains(refId)) {
					refId = refId + HYPHEN + helpdeskId;
				}				
			} else {				
				out.log(Level.FINE,
						"####NO PORTAL ID IS FOUND IN THREAD_LOCAL getFromCache from method :::::" + " refId -> "
								+ refId + "; tableList -> " + tablesList);
			}			
		} catch (Exception e) {
			out.log(Level.FINE,
					"CACHE WARNING : " + e.getMessage());
		}

		// Read-only data is returned without cloning; because isReadOnlyKey strips digits and
		// hyphens for dynamic keys, a suffixed key such as "reqList-5" still matches the dynamic
		// entry "reqList".
		if (cloneData && this.isReadOnlyKey(refId)) {
			cloneData = false;
		}		

		return super.getFromCache(refId, tablesList, cloneData);
	}
	
	public Object getFromCommonCache(Object refId, List<String> tablesList, boolean cloneData) {
		return super.getFromCache(refId, tablesList, cloneData);
	}

	/**
	 * After adding the key, any value already cached under it is made immutable; since the key now
	 * counts as read-only, getFromCache returns the cached instance uncloned, so the change
	 * applies to the stored object itself.
	 */
	public boolean addReadOnlyStaticKey(String key) {
		boolean isAdded = this.readOnlyStaticKeys.add(key);
		this.makeImmutable(key);
		return isAdded;
	}

	/**
	 * Affects only later adds and reads, and nothing already cached is made immutable; keys should
	 * be given without digits or hyphens, because lookups compare the stripped form.
	 */
	public boolean addReadOnlyDynamicKey(String key) {
		return this.readOnlyDynamicKeys.add(key);
	}
	
	private void makeImmutable(String refId) {
		Object cachedData = this.getFromCache(refId);
		if (cachedData instanceof WritableDataObject) {
			((WritableDataObject)cachedData).makeImmutable();
		}
	}
	
	/**
	 * An exact match in the static set wins; otherwise every digit and hyphen is removed before
	 * checking the dynamic set, so "req-12-5" is compared as "req".
	 */
	private boolean isReadOnlyKey(Object refId) {
		String key = refId.toString();
		if (this.readOnlyStaticKeys.contains(key)) {
			return true;
		}

		Pattern replacingPattern = Pattern.compile("(\\d|"+HYPHEN+")");
		key = RegExUtils.replaceAll(key, replacingPattern, "");

		return this.readOnlyDynamicKeys.contains(key);
	}

	/**
	 * Each line is added verbatim, including blank lines and surrounding whitespace; a file that
	 * does not exist yields an empty set.
	 */
	protected HashSet<String> loadFileAsHashSet(File file) throws Exception {
		HashSet<String> filesList = new HashSet<String>();
		if (file.exists()) {
			BufferedReader bufReader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = bufReader.readLine()) != null) {
				filesList.add(line);
			}
			bufReader.close();
		}
		return filesList;
	}

	/**
	 * Removes only the bare key, leaving every helpdesk-suffixed copy in place.
	 */
	public void removeCommonCachedData(Object refId) {
		super.removeCachedData(refId);
	}
	
	/**
	 * Removes the bare key and, when a helpdesk is active, that helpdesk's suffixed key; other
	 * helpdesks' copies are left in place.
	 */
	@Override
	public void removeCachedData(Object refId) {
		super.removeCachedData(refId);

		Long helpdeskId = getPortaId();
		if (helpdeskId != null) {
			refId = refId + HYPHEN + helpdeskId;
			super.removeCachedData(refId);
		}
	}

	/**
	 * The alias names add their real tables to the caller's list first. With an active helpdesk,
	 * every cached reference for each table is scanned. For nullable-referenced MDH tables, or MDH
	 * tables in MSP/SCP mode, the key is reduced to its base and the base plus every known
	 * helpdesk's suffixed key are removed. Otherwise a key is removed only if it is unsuffixed or
	 * carries the current helpdesk's suffix, and removedObjectIds prevents repeated removals.
	 */
	@SuppressWarnings({ "rawtypes"})
	@Override
	public List removeCachedData(List tablesList) {
		if (tablesList.contains("currentPassStatus")) {
			tablesList.add("AaaPasswordStatus");
		}
		if (tablesList.contains("currentPass")) {
			tablesList.add("AaaPassword");
		}
		Set removedObjectIds = new HashSet();
		Long helpdeskId = getPortaId();
		if(tablesList != null && helpdeskId != null) {
			Object refId = null;
			for (Object tableName : tablesList) {
				if (tableName != null) {
					for (DataObjectCache.CachedDOReference doRef : this.dataObjectCache.getCachedReferences()) {
						if (doRef.getTablesList().contains(tableName)) {
							refId = doRef.getRefId();
							try {
								if (MDHSettings.getInstance().isReferredNullableMDHTable(tableName.toString()) || (ServiceDeskUtil.isMSPOrSCP() && MDHSettings.getInstance().isMDHTable(tableName.toString()))) {

									// Cuts at the last hyphen: "reqList-12" becomes "reqList", and
									// "a-b-3" becomes "a-b".
									if (refId.toString().matches(IS_ENDSWITH_HELPDESKID_REGEX)) {
										refId = refId.toString().substring(0, refId.toString().lastIndexOf("-"));
									}

									if (!removedObjectIds.contains(refId)) {
										removedObjectIds.add(refId);
										super.removeCachedData(refId);
									}

									// Suffixed keys are rebuilt for each helpdesk id in the status
									// map, so with ids 1 and 2 the keys "reqList-1" and
									// "reqList-2" are removed.
									for (Long helpdeskID : MDHSettings.getInstance().getHelpdeskStatusNameDetails().keySet()) {
										if (!removedObjectIds.contains(refId+"-"+helpdeskID)) {
											removedObjectIds.add(refId+"-"+helpdeskID);
											super.removeCachedData(refId+"-"+helpdeskID);
										}
									}
								} else {
									// With helpdesk 5 active, "reqList-5" and "reqList" are
									// removed while "reqList-6" and "reqList-15" are kept.
									if (!removedObjectIds.contains(refId) && ((refId.toString().matches(IS_ENDSWITH_HELPDESKID_REGEX) && refId.toString().endsWith(HYPHEN+helpdeskId))
											|| !refId.toString().matches(IS_ENDSWITH_HELPDESKID_REGEX))) {
										removedObjectIds.add(refId);
										super.removeCachedData(refId);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} 
		
		if (helpdeskId== null) {
			out.log(Level.FINE,
					"####NO PORTAL ID IS FOUND IN THREAD_LOCAL from removeCachedData method :::::" + " tableList -> "
							+ tablesList);
		}
		// If nothing was removed above, including whenever no helpdesk is active, the superclass's
		// table-based removal runs instead.
		if (removedObjectIds.size() == 0) {
			return super.removeCachedData(tablesList);
		} 
		return new ArrayList(removedObjectIds);
	}

	/**
	 * Uses the thread-local helpdesk, overridden by the new helpdesk id while helpdesk creation is
	 * in progress; a negative id such as -1 becomes null, which callers treat as "no helpdesk" and
	 * so use bare keys.
	 */
	public static Long getPortaId() {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		 if(MDHSettings.getInstance().isHelpDeskCreationInProcess()){
			 helpdeskId = MDHSettings.getInstance().getNewHelpDeskId();
		 }
		if(helpdeskId != null && helpdeskId < 0) {
			return null;
		}
		return helpdeskId;
	}
}
