package com.elverel.domain.materializedviews;

/**
 * Statistical data about a Materialized View Record.
 *
 */
public interface IMaterializedQueryStatistics {
	
	/**
	 * @return the queryResultSizeLowerBoundInBytes
	 */
	public abstract long getQueryResultSizeLowerBoundInBytes();

	/**
	 * @return the queryResultSizeUpperBoundInBytes
	 */
	public abstract long getQueryResultSizeUpperBoundInBytes();
	
	/**
	 * @return the queryElapsedTimeInSeconds
	 */
	public abstract float getQueryElapsedTimeInSeconds();

}
