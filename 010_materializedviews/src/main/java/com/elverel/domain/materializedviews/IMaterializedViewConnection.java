package com.elverel.domain.materializedviews;

import java.util.Map;

public interface IMaterializedViewConnection
{
	public String getMaterializedViewDirectorySosId();
	public int getId();
	public String getDataSourceName();

	/**
	 * @return Attributes of the extract that was produced for this logical query.
	 */
	public Map<String, String> getMaterializedViewAttributes();
	public Map<String, String> getSourceDataConnectionAttributes();
	public String getExtendedCacheKeyRelationXML();
	public String getEncryptionKeyId();
	/**
	 * MaterializedViewConnection does not store this value directly. It reads it from the
	 * materialized view attributes.
	 */
	public String getEncryptionKey();
}
