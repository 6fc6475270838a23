package com.elverel.domain.materializedviews;

/**
 * The concrete implementation of the IMaterializedQueryStatisics interface.
 *
 */
public class MaterializedQueryStatistics implements IMaterializedQueryStatistics {

	/** An estimate of the lowerbound for the size of the query results. */
	private final long m_queryResultSizeLowerBoundInBytes;
	
	/** An estimate of the upperbound for the size of the query results. */
	private final long m_queryResultSizeUpperBoundInBytes;
	
	/** How long it took to run the query to create the materialized view in seconds. */
	private final float m_queryElapsedTimeInSeconds;
	
	/**
	 * Constructs a MaterializedQueryStatistics instance.
	 */
	public MaterializedQueryStatistics(
			final long queryResultSizeLowerBoundInBytes,
			final long queryResultSizeUpperBoundInBytes,
			final float queryElapsedTimeInSeconds) {
	
		// All three values are stored unchecked. Nothing enforces lower bound <= upper bound or a
		// non-negative time.
		super();
		
		this.m_queryResultSizeLowerBoundInBytes = queryResultSizeLowerBoundInBytes;
		this.m_queryResultSizeUpperBoundInBytes = queryResultSizeUpperBoundInBytes;
		// Elapsed time is a float in seconds, for example 1.5 for a query that took 1500 ms.
		this.m_queryElapsedTimeInSeconds = queryElapsedTimeInSeconds;
		
	}

	/**
	 * @return the queryResultSizeLowerBoundInBytes
	 */
	@Override
	public long getQueryResultSizeLowerBoundInBytes() {
		return m_queryResultSizeLowerBoundInBytes;
	}

	/**
	 * @return the queryResultSizeUpperBoundInBytes
	 */
	@Override
	public long getQueryResultSizeUpperBoundInBytes() {
		return m_queryResultSizeUpperBoundInBytes;
	}

	/**
	 * @return the queryElapsedTimeInSeconds
	 */
	@Override
	public float getQueryElapsedTimeInSeconds() {
		return m_queryElapsedTimeInSeconds;
	}
}
