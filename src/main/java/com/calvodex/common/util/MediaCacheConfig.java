/*
 * Holds fixed HTTP Cache-Control settings for media, keyed first by module name and then by field
 * name, and builds the header value for each entry. The static block fills the shared map once at
 * class load. Callers look up a module, then a field, and ask the resulting CacheControl for its
 * header string.
 */
package com.calvodex.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MediaCacheConfig{


    /**
     * Values are raw maps, so a reader must cast each one to Map<String,CacheControl>; the map is
     * a plain mutable HashMap with no synchronization.
     */
    public static final Map<String,Map> MODULE_VS_CONFIG = new HashMap<String, Map>();
    static {
            Map<String,CacheControl> portalFieldVsCacheControl = new HashMap<>();
            // 43200 minutes converts to 2592000 seconds (30 days), and the single-argument
            // constructor also turns on must-revalidate.
            portalFieldVsCacheControl.put("logo_url",new CacheControl(TimeUnit.SECONDS.convert(43200L,TimeUnit.MINUTES)));

            Map<String,CacheControl> serviceTempIcon = new HashMap<>();
            // 300 minutes converts to 18000 seconds, giving the header
            // public,max-age=18000,must-revalidate.
            serviceTempIcon.put("icon",new CacheControl(TimeUnit.SECONDS.convert(300L,TimeUnit.MINUTES)));

            Map<String,CacheControl> cmIcon = new HashMap<>();
            cmIcon.put("icon",new CacheControl(TimeUnit.SECONDS.convert(300L,TimeUnit.MINUTES)));

            MODULE_VS_CONFIG.put("portal",portalFieldVsCacheControl);
            MODULE_VS_CONFIG.put("request_template",serviceTempIcon);
            MODULE_VS_CONFIG.put("custom_module",cmIcon);
            // Both module keys point at the same inner map instance, so a change made through one
            // is seen through the other.
            MODULE_VS_CONFIG.put("module",cmIcon);
    }


    public static class CacheControl{
        private boolean noCache = false ;
        private boolean mustRevalidate = false ;
        /**
         * Defaults to 86400 seconds; only the two-argument constructor replaces it.
         */
        private long noCacheTime = TimeUnit.SECONDS.convert(1,TimeUnit.DAYS);
        private Long maxAge = 0l;
        private String policy = "public";
        private Long systemImageMaxAge  = TimeUnit.SECONDS.convert(7,TimeUnit.DAYS);

        CacheControl(Long maxAge)
        {
            this.maxAge = maxAge;
            this.mustRevalidate = true;
        }
        CacheControl(boolean noCache,long noCacheTime)
        {
            this.noCache = noCache ;
            this.noCacheTime = noCacheTime;
        }
        public boolean isNoCache(){
            return noCache;
        }
        public Long getSystemImageMaxAge(){
            return systemImageMaxAge;
        }
        public boolean isMustRevalidate(){
            return  mustRevalidate;
        }
        public Long getNoCacheTime(){
            return noCacheTime;
        }
        /**
         * Converts the stored seconds to milliseconds, so the default 86400 becomes 86400000.
         */
        public Long getNoCacheTimeinMs(){
            return noCacheTime * 1000;
        }
        public Long getMaxAge(){
            return maxAge;
        }
        public String getPolicy(){
            return policy;
        }

        /**
         * Appends directives after the policy in a fixed order: no-cache, then max-age only when
         * it is positive, then must-revalidate; a zero max-age is left out entirely.
         */
        public String getCacheControlString(){
            String cacheControl = getPolicy();
            if(isNoCache()){
                cacheControl+= ",no-cache";
            }
            if(getMaxAge()>0){
                cacheControl += ",max-age="+getMaxAge().toString();
            }

            if(isMustRevalidate()){
                cacheControl += ",must-revalidate";
            }

            return cacheControl;
        }

        /**
         * Ignores noCache and maxAge and uses the seven-day system value instead, giving
         * public,max-age=604800,must-revalidate.
         */
        public String getSystemCacheControlString(){
            String cacheControl = getPolicy();
            if(getSystemImageMaxAge()>0){
                cacheControl += ",max-age="+getSystemImageMaxAge().toString();
            }


            cacheControl += ",must-revalidate";


            return cacheControl;
        }

    }

}
