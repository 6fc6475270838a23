package com.elverel.domain.materializedviews;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A captured logical query instance
 */
public class CapturedLogicalQuery implements ICapturedLogicalQuery {

    /**
     * Every field is assigned only in the constructor. The list and sets are stored as passed, so
     * the getters hand back the caller's own collections.
     */
    private String m_workbookLuid;
    private String m_logicalQueryXml;
    private String m_metadata;
    private List<Map<String, String>> m_connectionInfoMap;
    private String m_connectionInfoString;
    private Set<String> m_userLuids;
    private Set<String> m_sheetLuids;
    private int m_count;
    private int m_cacheHitCount;
    private int m_bootstrapQueryCount;
    private int m_sumPreburfferedBytes;
    private double m_sumElapsedInSec;
    private Date m_savedAt;
    private String m_uniqueString;

    /**
     * Constructor
     *
     * @param workbookLuid Workbook LUID
     * @param logicalQueryXml Logical Query XML
     * @param metadata Metadata paired with this query
     * @param connectionInfoMap Connection information for this query as a map
     * @param connectionInfoString Connection information for this query as a string
     * @param userLuids A set of users that have this query
     * @param sheetLuids A set of Sheet LUIDs that this query has uses in
     * @param count Count of the query
     * @param cacheHitCount Count of the number of times the query got a cache hit
     * @param bootstrapQueryCount The count of times this query has been run as a part of the bootstrap process
     * @param sumPreburfferedBytes The total sum of bytes this query has preburfferred (for the time range)
     * @param sumElapsedInSec the total sum of query execution time for the time range
     * @param savedAt Last saved at time for this captured logical query
     */
    public CapturedLogicalQuery(String workbookLuid, String logicalQueryXml, String metadata,
                                List<Map<String, String>> connectionInfoMap, String connectionInfoString,
                                Set<String> userLuids, Set<String> sheetLuids, int count,
                                int cacheHitCount, int bootstrapQueryCount,
                                int sumPreburfferedBytes, double sumElapsedInSec, Date savedAt) {
        this.m_workbookLuid = workbookLuid;
        this.m_logicalQueryXml = logicalQueryXml;
        this.m_metadata = metadata;
        this.m_connectionInfoMap = connectionInfoMap;
        this.m_connectionInfoString = connectionInfoString;
        this.m_userLuids = userLuids;
        this.m_sheetLuids = sheetLuids;
        this.m_count = count;
        this.m_cacheHitCount = cacheHitCount;
        this.m_bootstrapQueryCount = bootstrapQueryCount;
        this.m_sumPreburfferedBytes = sumPreburfferedBytes;
        this.m_sumElapsedInSec = sumElapsedInSec;
        this.m_savedAt = savedAt;
        // Starts null so that getUniqueKey builds the key on its first call and reuses it after
        // that.
        this.m_uniqueString = null;
    }


    /**
     * Gets the logical query XML
     *
     * @return Logical Query XML
     */
    @Override
    public String getLogicalQueryXml() {
        return m_logicalQueryXml;
    }

    /**
     * Gets the metadata paired with this logical query
     *
     * @return Metadata paired with the query
     */
    @Override
    public String getMetadata() {
        return m_metadata;
    }

    /**
     * Gets the connection information as a map
     *
     * @return Connection information as a map
     */
    @Override
    public List<Map<String, String>> getConnectionInfo() {
        return m_connectionInfoMap;
    }

    /**
     * Gets a set of user luids that this query has used
     *
     * @return Set of user luids
     */
    @Override
    public Set<String> getUserLuids() {
        return m_userLuids;
    }

    /**
     * Gets a set of sheet luids that this query has used
     *
     * @return Set of sheet luids
     */
    @Override
    public Set<String> getSheetLuids() {
        return m_sheetLuids;
    }

    /**
     * Gets the last time that this captured logical query was saved at
     *
     * @return Last saved at date
     */
    @Override
    public Date getSavedAt() {
        return m_savedAt;
    }

    /**
     * Count of the query
     *
     * @return The count of the query
     */
    @Override
    public int getCount() {
        return m_count;
    }

    /**
     * The number of times this logical query got a cache hit
     *
     * @return Number of times this query got a cache hit
     */
    @Override
    public int getCacheHitCount() {
        return m_cacheHitCount;
    }

    /**
     * The number of times this logical query got run as a part of the bootstrap process
     *
     * @return Number of times this query ran as a part of the bootstrap process
     */
    @Override
    public int getBootstrapQueryCount() {
        return m_bootstrapQueryCount;
    }

    /**
     * The total sum of bytes that this query prebuffered for the time range
     *
     * @return The sum of bytes prebuffered by this query
     */
    @Override
    public int geSumPrebufferedBytes() {
        return m_sumPreburfferedBytes;
    }

    /**
     * The total sum of query execution time for this query for the time range
     *
     * @return The sum of time it took to compute this query
     */
    @Override
    public double getSumElapsedInSec() {
        return m_sumElapsedInSec;
    }

    /**
     * Workbook LUID that this query is a part of
     *
     * @return Workbook LUID
     */
    @Override
    public String getWorkbookLuid() {
        return m_workbookLuid;
    }

    /**
     * Connection information for this query as a string
     * @return Connection information as a string
     */
    @Override
    public String getConnectionInfoString() {
        return m_connectionInfoString;
    }

    /**
     * Builds "workbook | XML hash | connection" once and then caches it. For example, workbook
     * "wb1", an XML hashCode of -42 and connection "c" give "wb1 | -42 | c". The XML is reduced to
     * its String.hashCode, so two different XMLs with equal hashes give the same key. A null XML
     * throws NullPointerException. A null workbook LUID or connection string is formatted as
     * "null".
     */
    @Override
    public String getUniqueKey() {
        // This check is not synchronized, so concurrent first calls may each build the key. They
        // produce equal strings, so the result is the same.
        if (m_uniqueString == null) {
            m_uniqueString = String.format("%s | %d | %s", m_workbookLuid, m_logicalQueryXml.hashCode(), m_connectionInfoString);
        }
        return m_uniqueString;
    }
}
