package com.elverel.domain.materializedviews;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A class used for passing a materialized view instance around with its associated query.
 *
 */
public class MaterializedView implements IMaterializedView
{
	private final String m_extendedCacheKeyRelationXML;
	private final String m_queryTableName;
	private final IMaterializedQueryStatistics m_statistics;
	private final IMaterializedQuery m_materializedQuery;
	private final String m_materializedViewDirectorySosId;
	private final int m_objectId;
	private final String m_objectRevision;
	/**
	 * Both maps are owned by this object and filled by copying. Later changes to the caller's maps
	 * do not show up here. The getters still return these internal maps, so callers can change
	 * them.
	 */
	private final Map<String, String> m_materializedViewAttributes = new HashMap<>();
	private final Map<String, String> m_sourceDataConnectionAttributes = new HashMap<>();

	/**
	 * Constructor for materialized view.
	 * 
	 * @param extendedCacheKeyRelationXML  A XML representation of the query used to generate this materialized view(s).
	 * @param queryTableName  The materialized view's table name.
	 * @param objectId The ID of the data source or workbook that the MV is a part of.
	 * @param objectRevision Is the server revision of the workbook or data source.
	 * @param statistics IMaterializedQueryStatistics containing info about the MV.
	 * @param materializedQuery IMaterializedQuery containing info about query the MV results from.
	 * @param materializedViewAttributes Extract attributes.
	 * @param sourceDataConnectionAttributes Data connection attributes.
	 */
	public MaterializedView(
			String extendedCacheKeyRelationXML,
			String queryTableName,
			String materializedViewDirectorySOSId,
			int objectId,
			String objectRevision,
			IMaterializedQuery materializedQuery,
			IMaterializedQueryStatistics statistics,
			Map<String, String> materializedViewAttributes,
			Map<String, String> sourceDataConnectionAttributes
		)
	{
		m_extendedCacheKeyRelationXML = extendedCacheKeyRelationXML;
		m_queryTableName = queryTableName;
		m_materializedViewDirectorySosId = materializedViewDirectorySOSId;
		m_objectId = objectId;
		m_objectRevision = objectRevision;
		// A null query is accepted here. Every getter that asks the query (file name, directory
		// path, directory id, data source name, sheet bitmap, hash) would then throw
		// NullPointerException.
		m_materializedQuery = materializedQuery;
		m_statistics = statistics;
		// putAll throws NullPointerException on a null map, so both attribute arguments are
		// required. Use an empty map when there are none.
		m_materializedViewAttributes.putAll(materializedViewAttributes);
		m_sourceDataConnectionAttributes.putAll(sourceDataConnectionAttributes);
	}
	
	/* (non-Javadoc)
	 * @see com.elverel.domain.materializedviews.IMaterializedView#getQueryFileName()
	 */
	@Override
	public String getQueryFileName() {
		return m_materializedQuery.getQueryFileName();
	}

	/* (non-Javadoc)
	 * @see com.elverel.domain.materializedviews.IMaterializedView#getExtendedCacheKeyRelationXML()
	 */
	@Override
	public String getExtendedCacheKeyRelationXML() {
		return m_extendedCacheKeyRelationXML;
	}

	/* (non-Javadoc)
	 * @see com.elverel.domain.materializedviews.IMaterializedView#getQueryTableName()
	 */
	@Override
	public String getQueryTableName() {
		return m_queryTableName;
	}
	
	/* (non-Javadoc)
	 * @see com.elverel.domain.materializedviews.IMaterializedView#getMaterializedQueryStatistics()
	 */
	@Override
	public IMaterializedQueryStatistics getMaterializedQueryStatistics() {
		return m_statistics;
	}
	
	@Override
	public boolean isMaterialized() {
		return m_queryTableName != null;
	}
	
	/**
	 * @see IMaterializedView#getMaterializedQueryDirectoryPath()
	 */
	public String getMaterializedQueryDirectoryPath()
	{
		return m_materializedQuery.getMaterializedQueryDirectoryPath();
	}

	/**
	 * @see IMaterializedView#getMaterializedQueryDirectorySosId()
	 */
	public String getMaterializedQueryDirectorySosId()
	{
		return m_materializedQuery.getMaterializedQueryDirectorySosId();
	}

	/**
	 * @see IMaterializedView#getMaterializedViewDirectorySosId()
	 */
	@Override
	public String getMaterializedViewDirectorySosId() { return m_materializedViewDirectorySosId; }

	/* (non-Javadoc)
	 * @see com.elverel.domain.materializedviews.IMaterializedView#getObjectId()
	 */
	public int getObjectId()
	{
		return m_objectId;
	}

	/**
	 * @see IMaterializedView#getObjectRevision()
	 */
	@Override
	public String getObjectRevision() {
		return m_objectRevision;
	}

	/* (non-Javadoc)
	 * @see com.elverel.domain.materializedviews.IMaterializedView#getDataSourceName()
	 */
	public String getDataSourceName()
	{
		return m_materializedQuery.getDataSourceName();
	}

	/**
	 * @return Attributes of the extract that was produced for this logical query.
	 */
	public Map<String, String> getMaterializedViewAttributes() {
		return m_materializedViewAttributes;
	}

	public Map<String, String> getSourceDataConnectionAttributes() {
		return m_sourceDataConnectionAttributes;
	}

	/**
	 * @see IMaterializedView#getQueryExecutionTimeSeconds()
	 */
	@Override
	public float getQueryExecutionTimeSeconds()
	{
		// Delegates to the statistics object, so a view built with null statistics throws here.
		return m_statistics.getQueryElapsedTimeInSeconds();
	}

	@Override
	public BitSet getSheetBitMap() {
		return m_materializedQuery.getSheetBitMap();
	}
	
	/**
	 * The hash value for the const values in the logical query.
	 */
	@Override
	public String getQueryHash()
	{
		return m_materializedQuery.getQueryHash();
	}

}
