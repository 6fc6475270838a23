package com.elverel.domain.content;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Provides analytics-related services for workbook/view access.
 */
public interface IAnalyticsService {
    /**
     * Retrieves the total hits for the given viewId.
     *
     * @param user   The user performing this operation.
     * @param viewId The id of the view to get analytics for.
     * @return The total hits for the view.
     */
    long getTotalHitsForView(IAuthenticatedUser user, int viewId);


    /**
     * Retrieves the hits aggregated for views with the given ids.
     *
     * @param user    The user performing this operation.
     * @param viewIds The ids to get analytics for.
     * @return The hits aggregated for views with the given ids.
     */
    long getAggregatedTotalHitsForViews(IAuthenticatedUser user, Collection<Integer> viewIds);


    /**
     * Retrieves the total hits for the given view by the specified user.
     *
     * @param user     The user performing this operation.
     * @param viewId   The id of the view to get analytics for.
     * @param hitsUser The user whose access count we want to retrieve.
     * @return The hits for the view by the specified user.
     */
    long getTotalHitsByUser(IAuthenticatedUser user, int viewId, int hitsUser);


    /**
     * Retrieves the hits aggregated for the view specified and the past 2 weeks.
     *
     * @param user   the user performing this operation.
     * @param viewId The view whose hits we want to retrieve.
     * @return the number of hits this view received in the last two weeks.
     */
    long getLastTwoWeeksAggregatedTotalHitsForView(IAuthenticatedUser user, int viewId);


    /**
     * Retrieves the hits aggregated for the view specified and the past month.
     *
     * @param user   the user performing this operation.
     * @param viewId The view whose hits we want to retrieve.
     * @return the number of hits this view received in the last month.
     */
    long getLastOneMonthTotalHitsForView(IAuthenticatedUser user, int viewId);


    /**
     * Retrieves the hits aggregated for the view specified and the past 3 months.
     *
     * @param user   the user performing this operation.
     * @param viewId The view whose hits we want to retrieve.
     * @return the number of hits this view received in the last 3 months.
     */
    long getLastThreeMonthsTotalHitsForView(IAuthenticatedUser user, int viewId);


    /**
     * Retrieves the hits aggregated for the view specified and the past 12 months.
     *
     * @param user   the user performing this operation.
     * @param viewId The view whose hits we want to retrieve.
     * @return the number of hits this view received in the last 12 months.
     */
    long getLastTwelveMonthsTotalHitsForView(IAuthenticatedUser user, int viewId);


    /**
     * Retrieves the hits aggregated for the past 2 weeks for views with the given ids.
     *
     * @param user    The user performing this operation.
     * @param viewIds The ids to get analytics for.
     * @return The hits aggregated for views with the given ids.
     */
    long getLastTwoWeeksAggregatedTotalHitsForViews(IAuthenticatedUser user, Collection<Integer> viewIds);


    /**
     * Retrieves the hits aggregated for the past month for views with the given ids.
     *
     * @param user    The user performing this operation.
     * @param viewIds The ids to get analytics for.
     * @return The hits aggregated for views with the given ids.
     */
    long getLastOneMonthAggregatedTotalHitsForViews(IAuthenticatedUser user, Collection<Integer> viewIds);


    /**
     * Retrieves the hits aggregated for the past 3 months for views with the given ids.
     *
     * @param user    The user performing this operation.
     * @param viewIds The ids to get analytics for.
     * @return The hits aggregated for views with the given ids.
     */
    long getLastThreeMonthsAggregatedTotalHitsForViews(IAuthenticatedUser user, Collection<Integer> viewIds);


    /**
     * Retrieves the hits aggregated for the past 12 months for views with the given ids.
     *
     * @param user    The user performing this operation.
     * @param viewIds The ids to get analytics for.
     * @return The hits aggregated for views with the given ids.
     */
    long getLastTwelveMonthsAggregatedTotalHitsForViews(IAuthenticatedUser user, Collection<Integer> viewIds);


    /**
     * Returns the number of hits over a given period of time for the given list of view IDs.
     * The time series covers the specified number of days, broken into
     * intervals of the specified number of days.
     *
     * @param user     The user performing this operation.
     * @param viewIds  A list of identifiers of views to get hit counts for.
     * @param days     The total number of days the time series should cover.
     * @param interval The number of days each period in the time series should cover.
     * @return The sum of hits for each time period.
     */
    List<Integer> getHitsTimeSeries(IAuthenticatedUser user, List<Integer> viewIds, int days, int interval);


    /**
     * Audits access to the view with the supplied id
     *
     * @param siteId           The site to which this access applies
     * @param viewId           The id of the view
     * @param workgroupId      The id of the user
     * @param accessDateInUtc  The date of the access
     */
    void auditAccessView(int siteId, int viewId, int workgroupId, Date accessDateInUtc);

    /**
     * Aggregates the analytics data.
     */
    void aggregateAnalytics();

    /**
     * Returns the viewIds that may need to be queued for reindexing and
     * clears them, so later calls do not return the same viewIds.
     *
     * @return Set of the viewIds
     */
    Set<Integer> getAndClearViewIdsPendingReindexing();
}
