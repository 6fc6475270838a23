package com.elverel.domain.materializedviews;

import java.util.BitSet;
import java.util.Date;

/**
 * A Materializing a Logical Query
 *
 */
public interface IMaterializedQuery {
	/**
	 * @return the queryFileName
	 */
	public String getQueryFileName();
	/**
	 * @return the datasourceName
	 */
	public String getDataSourceName();
	/**
	 * The storage path of the directory which contains this query's materialized data.
	 * @return the materializedQueryDirectorySosId
	 */
	public String getMaterializedQueryDirectorySosId();
	/**
	 * The storage system path of the directory which contains this query's materialized data.
	 * @return the materializedQueryDirectory
	 */
	public String getMaterializedQueryDirectoryPath();
	/**
	 * @return the List of sheet indices
	 */
	public byte[] querySheetIndicesByteArray();
	/**
	 * @return the bitmap list of sheet indices
	 */
	public BitSet getSheetBitMap();
	/**
	 * @return the expiredAtTime
	 */
	public Date getExpiredAtTime();

	/**
	 * The hash value for the const values in the logical query.
	 */
	public String getQueryHash();
}
