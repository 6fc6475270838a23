/*
 * Holds the inputs for one materialized-view job, with every value set once by a constructor and
 * read back through getters. The full constructor copies the two connection-attribute maps into
 * maps it owns, and a null map leaves its copy empty. The short constructor passes its arguments
 * to the full one, filling the rest with null, false or -1. The date and the sheet BitSet are kept
 * as the same references the caller passed in.
 */
package com.elverel.domain.materializedviews;

import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("PMD.ExcessivePublicCount")
public class MaterializedViewParams {

    private final int m_objectId;
    private final String m_objectRevision;

    private final String m_queryTableName;
    private final String m_materializedQueryDirectorySosId;
    private final String m_materializedViewDirectorySosId;

    private final boolean m_isMaterialized;

    private final String m_extendedCacheKeyRelationXML;
    private final String m_queryFileName;
    private final String m_datasourceName;
    private final long m_queryResultSizeLowerBoundInBytes;
    private final long m_queryResultSizeUpperBoundInBytes;
    private final float m_queryElapsedTimeInSeconds;

    /**
     * Never null: the constructor fills it by putAll, and it stays empty when the caller passes
     * null.
     */
    private final Map<String, String> m_materializedViewConnectionAttributes = new HashMap<>();

    private final Map<String, String> m_sourceDataConnectionAttributes = new HashMap<>();

    private final Date m_jobTriggerTime;
    /**
     * Stores the caller's BitSet reference itself, so a caller that changes its BitSet after
     * construction also changes what getSheetIndicesBitSet returns.
     */
    private final BitSet m_sheetIndices;

    private final String m_queryHash;
    private final String m_kekId;

    public MaterializedViewParams(int objectId,
      String objectRevision,
      String queryTableName,
      String materializedQueryDirectorySosId,
      String materializedViewDirectorySosId,
      boolean isMaterialized,
      String extendedCacheKeyRelationXML,
      String queryFileName,
      String datasourceName,
      long queryResultSizeLowerBoundInBytes,
      long queryResultSizeUpperBoundInBytes,
      float queryElapsedTimeInSeconds,
      Map<String, String> materializedViewConnectionAttributes,
      Map<String, String> sourceDataConnectionAttributes,
      Date jobTriggerTime,
      BitSet bitSet,
      String queryHash,
      String kekId) {
        m_objectId = objectId;
        m_objectRevision = objectRevision;
        m_queryTableName = queryTableName;
        m_materializedQueryDirectorySosId = materializedQueryDirectorySosId;
        m_materializedViewDirectorySosId = materializedViewDirectorySosId;
        m_isMaterialized = isMaterialized;
        m_extendedCacheKeyRelationXML = extendedCacheKeyRelationXML;
        m_queryFileName = queryFileName;
        m_datasourceName = datasourceName;
        m_queryResultSizeLowerBoundInBytes = queryResultSizeLowerBoundInBytes;
        m_queryResultSizeUpperBoundInBytes = queryResultSizeUpperBoundInBytes;
        m_queryElapsedTimeInSeconds = queryElapsedTimeInSeconds;
        // Copying with putAll means later edits to the caller's map do not reach this object, and
        // a null argument leaves the field empty rather than null.
        if (materializedViewConnectionAttributes != null) {
            m_materializedViewConnectionAttributes.putAll(materializedViewConnectionAttributes);
        }
        if (sourceDataConnectionAttributes != null) {
            m_sourceDataConnectionAttributes.putAll(sourceDataConnectionAttributes);
        }
        m_jobTriggerTime = jobTriggerTime;
        m_sheetIndices = bitSet;
        m_queryHash = queryHash;
        m_kekId = kekId;
    }

    /**
     * Used when only the query side is known: query table name, view directory ID, cache key XML
     * and both maps come out null or empty, isMaterialized is false, and the size bounds and
     * elapsed time are -1.
     */
    public MaterializedViewParams(int objectId,
      String objectRevision,
      String materializedQueryDirectorySosId,
      String queryFileName,
      String datasourceName,
      Date jobTriggerTime,
      BitSet querySheetBitSet,
      String queryHash,
      String kekId) {
        // Arguments go by position, so the nulls must stay in the query table, view directory and
        // cache key XML slots. For example, getQueryResultSizeUpperBoundInBytes then returns -1,
        // and getMaterializedViewConnectionAttributes returns an empty map.
        this(objectId,objectRevision, null, materializedQueryDirectorySosId, null, false, null, queryFileName,
          datasourceName,- 1, - 1, - 1, null, null, jobTriggerTime, querySheetBitSet, queryHash, kekId);
    }

    
    public long getQueryResultSizeLowerBoundInBytes() {
        return m_queryResultSizeLowerBoundInBytes;
    }

    public long getQueryResultSizeUpperBoundInBytes() {
        return m_queryResultSizeUpperBoundInBytes;
    }

    public float getQueryElapsedTimeInSeconds() {
        return m_queryElapsedTimeInSeconds;
    }

    public String getQueryFileName() {
        return m_queryFileName;
    }

    /**
     * Both getDataSourceName and getDatasourceName return the same field.
     */
    public String getDataSourceName() {
        return m_datasourceName;
    }

    public String getQueryTableName() {
        return m_queryTableName;
    }

    public String getMaterializedViewDirectorySosId() {
        return m_materializedViewDirectorySosId;
    }

    public int getObjectId() {
        return m_objectId;
    }

    public String getObjectRevision() {
        return m_objectRevision;
    }

    public String getExtendedCacheKeyRelationXML() {
        return m_extendedCacheKeyRelationXML;
    }

    public String getDatasourceName() {
        return m_datasourceName;
    }

    /**
     * Returns the held map itself, not a copy, so writes through it change this object even though
     * the field is final.
     */
    public Map<String, String> getMaterializedViewConnectionAttributes() {
        return m_materializedViewConnectionAttributes;
    }

    /**
     * The same rule applies here: the internal map is returned, so edits through it change this
     * object.
     */
    public Map<String, String> getSourceDataConnectionAttributes() {
        return m_sourceDataConnectionAttributes;
    }

    public boolean isMaterialized() {
        return m_isMaterialized;
    }

    public String getMaterializedQueryDirectorySosId() {
        return m_materializedQueryDirectorySosId;
    }

    public BitSet getSheetIndicesBitSet() {
        return m_sheetIndices;
    }

    public Date getJobTriggerTime() {
        return m_jobTriggerTime;
    }

    public String getQueryHash() {
        return m_queryHash;
    }

    public String getKekId() {
        return m_kekId;
    }
}
