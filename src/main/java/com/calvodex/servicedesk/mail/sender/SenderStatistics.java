/*
 * Records the duration and outcome of each mail send, grouped by helpdesk id, and reports the
 * totals as a single line of text. A stat object holds its start time until finish() turns it into
 * elapsed milliseconds and stores it in a static map. The map is loaded from an external cache
 * before each update and written back after it. Synchronized static methods serialize these
 * read-modify-write steps within one JVM, and getStats() can optionally empty a helpdesk's list as
 * it reads it.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SenderStatistics implements Serializable {

    /**
     * Maps a helpdesk id, or -1 for ESM operations, to its recorded stats; the cached copy
     * replaces this field whenever the cache returns one.
     */
    private static ConcurrentHashMap<Long, List<SenderStatistics>> portalBasedStatsMap;
    private static final String SEP = ";";
    private static Logger logger = Logger.getLogger(SenderStatistics.class.getName());

    /**
     * Holds the creation time until finish() runs and the elapsed milliseconds afterwards, so
     * finish() should be called once per stat.
     */
    long timeTaken = System.currentTimeMillis();
    SenderStatistics.SenderStatus status;

    SenderStatistics() {

    }

    static SenderStatistics createStat() {
        return new SenderStatistics();
    }

    enum SenderStatus {
        SUCCESS, FAILURE, FTAP
    }

    /**
     * Sets the outcome and only then stores the stat; a stat that is never finished is never
     * counted.
     */
    void finish(SenderStatus status) {
        this.timeTaken = System.currentTimeMillis() - this.timeTaken;
        this.status = status;
        SenderStatistics.setStatsMap(this);
    }

    private static synchronized void setStatsMap(SenderStatistics stats) {
        Long helpdesk;
        // ESM operations are grouped under key -1, and all other operations under the helpdesk
        // taken from the thread-local context.
        if (MailUtilities.isESMOperation()) {
            helpdesk = -1l;
        } else {
            helpdesk = MDHThreadLocal.getHelpdesk();
        }
        // Reloads the map from the cache first, so entries written through the cache are kept
        // before this stat is appended.
        SenderStatistics.getPortalBasedStatsMapfromCache();
        // putIfAbsent makes sure a list exists, so the following computeIfPresent always finds one
        // to append to.
        SenderStatistics.portalBasedStatsMap.putIfAbsent(helpdesk, new ArrayList<>());
        SenderStatistics.portalBasedStatsMap.computeIfPresent(helpdesk, (key, list) -> {
            list.add(stats);
            return list;
        });
        SenderStatistics.addPortalBasedStatsMaptoCache();

    }

    /**
     * Counts outcomes for one helpdesk and sums durations for successful sends only. An unknown
     * helpdesk gives all zeros. With two successes of 1500 and 2500 ms, the total is
     * round(4000/1000/60) = 0 minutes and the average is 2000 ms. With no successes, 0.0/0 gives
     * NaN and Math.round turns it into 0.
     */
    public static synchronized String getStats(Long helpdesk, boolean clearEntries) {

        StringBuilder sb = new StringBuilder(150);

        int successCount = 0;
        int failureCount = 0;
        int permitFailureCount = 0;

        double timeTaken = 0;

        List<SenderStatistics> statsList = new ArrayList<>();

        SenderStatistics.getPortalBasedStatsMapfromCache();

        // The entries are copied out before counting, and when clearEntries is true the stored
        // list is replaced by an empty one so the same sends are not reported again.
        portalBasedStatsMap.computeIfPresent(helpdesk, (key, value) -> {
            if (clearEntries) {
                statsList.addAll(value);
                return new ArrayList<>();
            } else {
                statsList.addAll(value);
                return value;
            }
        });
        SenderStatistics.addPortalBasedStatsMaptoCache();
        if (statsList.size() > 0) {

            for (SenderStatistics senderStatistics : statsList) {
                switch (senderStatistics.status) {

                    case SUCCESS:
                        timeTaken += senderStatistics.timeTaken;
                        successCount++;
                        break;

                    case FAILURE:
                        failureCount++;
                        break;

                    case FTAP:
                        permitFailureCount++;
                        break;
                    default:
                        // will not reach here.
                }
            }
        }
        sb.append("portal::").append(helpdesk).append(SenderStatistics.SEP)

                .append("totaltime::").append(Math.round(timeTaken / 1000 / 60)).append(" minutes").append(SenderStatistics.SEP) //No I18N

                .append("averagetime::").append(Math.round(timeTaken / successCount)).append(" ms").append(SenderStatistics.SEP) //No I18N

                .append("totalmails::").append(successCount + failureCount + permitFailureCount).append(SenderStatistics.SEP) //No I18N

                .append("successcount::").append(successCount).append(SenderStatistics.SEP) //No I18N

                .append("failurecount::").append(failureCount).append(SenderStatistics.SEP) //No I18N

                .append("permitfailurecount::").append(permitFailureCount); //No I18N

        return sb.toString();
    }

    private static String getAndClearStats(Long helpdesk) {
        return SenderStatistics.getStats(helpdesk, true);
    }

    /**
     * Logs the stats for the helpdesk and clears them, so each send is reported once.
     */
    public static void logStats(Long helpdesk) {
        String stats = SenderStatistics.getAndClearStats(helpdesk);
        if (stats.isEmpty()) {
            return;
        }
        logger.log(Level.INFO, "{0}", new Object[]{stats});
    }

    /**
     * Prefers the cached map, falls back to the map already in memory, and creates an empty map
     * only when neither exists.
     */
    private static ConcurrentHashMap<Long, List<SenderStatistics>> getPortalBasedStatsMapfromCache() {
        ConcurrentHashMap<Long, List<SenderStatistics>> portalBasedStatsMapfromCache = (ConcurrentHashMap<Long, List<SenderStatistics>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("SENDERSTATISTICS_PORTALBASEDSTATSMAP");
        if (portalBasedStatsMapfromCache != null) {
            SenderStatistics.portalBasedStatsMap = portalBasedStatsMapfromCache;
        }
        if (SenderStatistics.portalBasedStatsMap == null) {
            SenderStatistics.portalBasedStatsMap = new ConcurrentHashMap<>();
        }
        return SenderStatistics.portalBasedStatsMap;
    }

    /**
     * Writes the whole map back under the same cache key that the read uses.
     */
    private static void addPortalBasedStatsMaptoCache() {
        ExternalCacheRepositoryImpl.getInstance().addToCache("SENDERSTATISTICS_PORTALBASEDSTATSMAP", SenderStatistics.portalBasedStatsMap);
    }

}
