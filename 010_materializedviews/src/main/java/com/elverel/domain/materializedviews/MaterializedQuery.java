/*
 * Implements IMaterializedQuery as a holder of final fields: the constructor stores the query file
 * name, data source name, storage id and path of the directory holding the query's materialized
 * data, the sheet indices, the expiry time and the hash of the query's constant values, and each
 * getter returns its stored value as is.
 */
package com.elverel.domain.materializedviews;

import java.util.BitSet;
import java.util.Date;

/**
 * @see IMaterializedQuery
 */
public class MaterializedQuery implements IMaterializedQuery
{
    private final String m_queryFileName;
    private final String m_datasourceName;
    private final String m_materializedQueryDirectorySosId;
    private final String m_materializedQueryDirectory;
    /**
     * The sheet indices are held in two forms, this byte array and the BitSet below; each getter
     * returns only its own field, so callers must pass the two forms in step.
     */
    private final byte[] m_sheetIndicesByteArray;
    private final BitSet m_sheetBitSet;
    private final Date m_expiredAtTime;
    private final String m_queryHash;

    /**
     * Constructor.
     */
    public MaterializedQuery(final String queryFile,
                             final String datasource,
                             final String querySosDirectoryId,
                             final String queryDirectory,
                             final BitSet sheetIndicesBitSet,
                             final byte[] sheetIndicesByteArray,
                             final Date expiredAtTime,
                             final String queryHash)
    {
        m_queryFileName = queryFile;
        m_datasourceName = datasource;
        m_materializedQueryDirectorySosId = querySosDirectoryId;
        m_materializedQueryDirectory = queryDirectory;
        // The constructor takes the BitSet before the byte array, the reverse of the field order,
        // so arguments must be placed by parameter position.
        m_sheetBitSet = sheetIndicesBitSet;
        m_sheetIndicesByteArray = sheetIndicesByteArray;
        m_expiredAtTime = expiredAtTime;
        m_queryHash = queryHash;
    }

    /**
     * @see IMaterializedQuery#getQueryFileName()
     */
    @Override
    public String getQueryFileName()
    {
        return m_queryFileName;
    }

    /**
     * @see IMaterializedQuery#getDataSourceName()
     */
    @Override
    public String getDataSourceName()
    {
        return m_datasourceName;
    }

    /**
     * @see IMaterializedQuery#getMaterializedQueryDirectorySosId()
     */
    @Override
    public String getMaterializedQueryDirectorySosId()
    {
        return m_materializedQueryDirectorySosId;
    }

    /**
     * @see IMaterializedQuery#getMaterializedQueryDirectoryPath()
     */
    @Override
    public String getMaterializedQueryDirectoryPath()
    {
        return m_materializedQueryDirectory;
    }

    /**
     * @see IMaterializedQuery#querySheetIndicesByteArray()
     */
    @Override
    public byte[] querySheetIndicesByteArray()
    {
        // Returns the array reference stored by the constructor, so any change a caller makes to
        // its contents is seen by every later caller of this object.
        return m_sheetIndicesByteArray;
    }

    /**
     * @see IMaterializedQuery#getSheetBitMap()
     */
    @Override
    public BitSet getSheetBitMap()
    {
        // Returns the stored BitSet itself, so setting or clearing bits here changes what every
        // other holder of this object reads.
        return m_sheetBitSet;
    }

    /**
     * @see IMaterializedQuery#getExpiredAtTime()
     */
    @Override
    public Date getExpiredAtTime()
    {
        // Returns the Date reference passed to the constructor, so this value changes if that Date
        // object is later changed.
        return m_expiredAtTime;
    }

    /**
     * The hash value for the const values in the logical query.
     */
    @Override
    public String getQueryHash()
    {
        return m_queryHash;
    }
}
