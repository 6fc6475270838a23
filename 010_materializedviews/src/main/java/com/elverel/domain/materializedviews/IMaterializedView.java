package com.elverel.domain.materializedviews;

import java.util.BitSet;
import java.util.Map;

/**
 * MaterializedView implements this by taking query-level values from its IMaterializedQuery and
 * execution time from its statistics.
 */
public interface IMaterializedView
{
	public String getQueryFileName();
	public String getExtendedCacheKeyRelationXML();
	public float getQueryExecutionTimeSeconds();
	public String getQueryTableName();
	public IMaterializedQueryStatistics getMaterializedQueryStatistics();
	public boolean isMaterialized();

	/**
	 * The storage system path of the directory which contains this query's materialized data.
	 * @return the materializedQueryDirectory
	 */
	public String getMaterializedQueryDirectoryPath();

	/**
	 * The storage path of the directory which contains this query's materialized data.
	 * @return the materializedQueryDirectorySosId
	 */
	public String getMaterializedQueryDirectorySosId();

	/**
	 * The storage id of the directory which contains this view's materialized data.
	 * @return the materializedViewDirectorySosId
	 */
	public String getMaterializedViewDirectorySosId();
	/**
	 * The object id is the data source or workbook the view belongs to, and the revision is that
	 * object's server revision.
	 */
	public int getObjectId();
	public String getObjectRevision();
	public String getDataSourceName();

	/**
	 * @return Attributes of the extract that was produced for this logical query.
	 */
	public Map<String, String> getMaterializedViewAttributes();

	public Map<String, String> getSourceDataConnectionAttributes();
	
	public BitSet getSheetBitMap();
	
	/**
	 * @return the query hash value
	 */
	public String getQueryHash();
}
