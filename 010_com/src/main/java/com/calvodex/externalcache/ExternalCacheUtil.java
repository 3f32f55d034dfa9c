package com.calvodex.externalcache;

import com.zoho.jedis.v448.Jedis;

import java.util.List;

/***
 * Defines utility methods to interact with ExternalCache
 * 
 *
 */
public class ExternalCacheUtil
{
    /**
	 * Defines ExternalCacheUtil private constructor
	 */
	private ExternalCacheUtil()
	{
		//Implement here to restrict object creation
	}
	
	/***
	 * Defines memory availability status of the external cache
	 * @param jedis
	 *          - a {@link Jedis}, nonnullable
	 * 
	 * @return {@link boolean} boolean true if memory is available else false.
	 */	
	protected static boolean isMemoryAvailableInExternalCache(Jedis jedis)
	{
		// usedMemory comes from used_memory_human, a number with a unit suffix such as "1.50M". If
		// INFO has no such field it is null and charAt throws.
		String usedMemory=null;
		double originalUsedMemoryInBytes=0, maxMemInBytes=0;
		List<String> maxMemory= jedis.configGet("maxmemory");
		String memoryData= jedis.info("memory");
		usedMemory=getMemoryUsedByExternalCache(memoryData);
		char memoryUnit = usedMemory.charAt(usedMemory.length()-1);

		if(memoryUnit=='K')
		{
			usedMemory= usedMemory.replace("K", "");
			originalUsedMemoryInBytes= Double.parseDouble(usedMemory)*1024;
		}
		else if(memoryUnit=='M')
		{
			usedMemory= usedMemory.replace("M", "");
			originalUsedMemoryInBytes=Double.parseDouble(usedMemory)*1024*1024;
		}
		else 
		{
			usedMemory= usedMemory.replace("G", "");
			originalUsedMemoryInBytes=Double.parseDouble(usedMemory)*1024*1024*1024;
		}
		
		// CONFIG GET returns name/value pairs, so index 1 holds the maxmemory value in bytes.
		maxMemInBytes=Double.parseDouble(maxMemory.get(1));

		// More than 500 KiB (512000 bytes) of headroom is required. With maxmemory 1048576 and
		// "512.00K" used (524288 bytes), the headroom is 524288, so this returns true. With
		// maxmemory 0 (no memory limit) it returns true.
		if(maxMemInBytes==0)
		{
			return true;
		}
		if(maxMemInBytes-originalUsedMemoryInBytes > 500*1024)
		{
			return true;
		}
	 return false;		
	}
	/***
	 * Define the external cache memory used
	 * @param meminfo memory info string value
	 *          - a {@link String}, nonnullable
	 * 
	 * @return {@link String} string.
	 */	
	protected static String getMemoryUsedByExternalCache(String meminfo)
	{
		String[] keys=null;
		String[] tabs=meminfo.split("#");
		String[] splitKey=null;
		for (String tab : tabs)
		{
			if(tab.length()>0)
			{
				// Index 0 is the section title that followed '#', so the scan starts at 1.
				keys=tab.split("\r\n");
				for( int i=1;i<keys.length;i++)
				{
					if(keys[i].contains("used_memory_human"))
					{
						splitKey= keys[i].split(":");
						return splitKey[1];
					}
				}
			}
		}		
		return null;
	}
	
	/***
	 * Defines whether ExternalCache Connection is available or not.
	 * @return {@link boolean} ExternalCache Connection is available or not
	 */
	public static boolean isConnectionAvailable()
	{
		// try-with-resources accepts a null jedis and only closes a non-null one.
		try (Jedis jedis = ExternalCacheConnection.getInstance().getJedis())
		{
			if(jedis!=null)
				return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        return false;
	}
	
	/***
	 * Defines the total RAM size of redis
	 * @return {@link String} it returns RAM size if available.
	 */
	public static String getRAMSize()
	{
		try (Jedis jedis = ExternalCacheConnection.getInstance().getJedis())
		{
			if(jedis!=null)
			{
				String ramMemoryValue=jedis.info("memory");
			    // Lines are split on "\n" with an optional preceding "\r", so no trailing "\r" is kept.
			    final String allMemoryValue[]=ramMemoryValue.split("\r?\n");
			    
			    for(String val:allMemoryValue)
			    {
			    	final String eachInfo[]=val.split(":");
			    	if(eachInfo[0].equals("total_system_memory"))
			    	{
			    		return eachInfo[1];
			    	}
			    }
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
