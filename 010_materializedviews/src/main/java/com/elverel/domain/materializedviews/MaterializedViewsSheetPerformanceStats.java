/*
 * Holds running totals and counts for sheet load time and query batch time, not averages. An
 * average would be a total divided by its count: for example 12.0 seconds over 4 loads gives 3.0
 * seconds. With a count of 0, that double division gives NaN or infinity rather than throwing.
 */
package com.elverel.domain.materializedviews;

@SuppressWarnings("PMD.ExcessivePublicCount")
public class MaterializedViewsSheetPerformanceStats {

    private double m_totalLoadTimeInSeconds;
    private long m_loadCount;
    private double m_totalQueryBatchTimeInSeconds;
    private long m_queryBatchCount;

    public MaterializedViewsSheetPerformanceStats(double totalLoadTimeInSeconds, long loadCount, double totalQueryBatchTimeInSeconds, long queryBatchCount) {
        this.m_totalLoadTimeInSeconds = totalLoadTimeInSeconds;
        this.m_loadCount = loadCount;
        this.m_totalQueryBatchTimeInSeconds = totalQueryBatchTimeInSeconds;
        this.m_queryBatchCount = queryBatchCount;
    }

    public double getTotalLoadTimeInSeconds() {
        return m_totalLoadTimeInSeconds;
    }
    public double getTotalQueryBatchTimeInSeconds() { return m_totalQueryBatchTimeInSeconds; }
    public long getLoadCount() {
        return m_loadCount;
    }
    public long getQueryBatchCount() { return m_queryBatchCount; }
}
