/*
 * Reads usage totals, each a boxed Long, so any value may be null.
 */
package com.elverel.domain.content;

public interface IWorkbookUsageInfo {

	Long getHitsTotal();

	Long getHitsLastTwoWeeksTotal();

	Long getHitsLastOneMonthTotal();

	Long getHitsLastThreeMonthsTotal();

	Long getHitsLastTwelveMonthsTotal();

	Long getFavoritesTotal();

	Long getSubscriptionsTotal();
}
