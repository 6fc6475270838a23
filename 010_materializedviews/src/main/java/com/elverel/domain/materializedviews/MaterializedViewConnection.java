package com.elverel.domain.materializedviews;

import java.util.Map;

/**
 * A class used for passing a materialized view instance around with its associated Connection.
 *
 * @see com.elverel.domain.materializedviews.MaterializedView
 */
public class MaterializedViewConnection implements IMaterializedViewConnection
{
	/** The id of the connection associated with the data source or workbook. */
	private final int m_id;

	/** The FS file ID for the Materialized View Directory. */
	private final String m_materializedViewDirectorySosId;

	/** The data source name used in the WHERE clause when rewriting queries. */
	private final String m_datasourceName;

	/** Additional information related to the materialized view. */
	private final Map<String, String> m_mvConnAttributes;

	/** Attributes from the original data connection. */
	private final Map<String, String> m_srcAttributes;

	/**
	 * Exposed through getExtendedCacheKeyRelationXML under the interface's name.
	 */
	private final String m_logicalQueryCacheKeyXML;
	private final String m_encryptionKeyId;
	/**
	 * Constructor for materialized view connection.
	 *
	 * @param id The id of the connection.
	 * @param materializedViewDirectorySosId The FS file ID for the Materialized View Directory.
	 * @param datasourceName The data source name used in the WHERE clause when rewriting queries.
	 * @param materializedViewAttributes Attributes of the MV itself
	 * @param sourceDataConnectionAttributes Attributes from the original data connection, where the underlying data came from
	 * @param cacheKeyRelationXML The signature of the logical query to use for signature matching, in XML format.
	 * @param encryptionKeyId The id of the encryption key.
	 */
	public MaterializedViewConnection(
		int id,
		String materializedViewDirectorySosId,
		String datasourceName,
		Map<String, String> materializedViewAttributes,
		Map<String, String> sourceDataConnectionAttributes,
		String cacheKeyRelationXML,
		String encryptionKeyId
		)
	{
		m_id = id;
		m_materializedViewDirectorySosId = materializedViewDirectorySosId;
		m_datasourceName = datasourceName;
		// Unlike MaterializedView, both maps are kept by reference without copying. Either may be
		// null, and later changes by the caller are visible here.
		m_mvConnAttributes = materializedViewAttributes;
		m_srcAttributes = sourceDataConnectionAttributes;
		m_logicalQueryCacheKeyXML = cacheKeyRelationXML;
		m_encryptionKeyId = encryptionKeyId;
	}

	/**
	 * @see IMaterializedViewConnection#getMaterializedViewDirectorySosId()
	 */
	@Override
	public String getMaterializedViewDirectorySosId()
	{
		return m_materializedViewDirectorySosId;
	}

	/**
	 * @see IMaterializedViewConnection#getId()
	 */
	public int getId()
	{
		return m_id;
	}

	/**
	 * @see IMaterializedViewConnection#getDataSourceName()
	 */
	public String getDataSourceName()
	{
		return m_datasourceName;
	}

	@Override
	public Map<String, String> getMaterializedViewAttributes() {
		return m_mvConnAttributes;
	}

	@Override
	public Map<String, String> getSourceDataConnectionAttributes() {
		return m_srcAttributes;
	}

	/**
	 * @see IMaterializedViewConnection#getExtendedCacheKeyRelationXML()
	 */
	@Override
	public String getExtendedCacheKeyRelationXML() {
		return m_logicalQueryCacheKeyXML;
	}

	/**
	 * @see IMaterializedViewConnection#getEncryptionKeyId()
	 */
	@Override
	public String getEncryptionKeyId() {
		return m_encryptionKeyId;
	}

	/**
	 * @see IMaterializedViewConnection#getEncryptionKey()
	 */
	@Override
	public String getEncryptionKey()
	{
		// Read on every call from the attribute map under the key "encryption-key", not stored
		// separately. Returns null when the map is null or has no such entry.
		return m_mvConnAttributes == null ? null :	m_mvConnAttributes.get("encryption-key");
	}

}
