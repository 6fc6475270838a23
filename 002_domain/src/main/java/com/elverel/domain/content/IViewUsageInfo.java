/*
 * Exposes a view's hit counts over several time windows and its favorites total, as boxed Long
 * values.
 */
package com.elverel.domain.content;

public interface IViewUsageInfo {
    public Long getHitsTotal();

    public Long getHitsLastTwoWeeksTotal();

    public Long getHitsLastOneMonthTotal();

    public Long getHitsLastThreeMonthsTotal();

    public Long getHitsLastTwelveMonthsTotal();

    public Long getFavoritesTotal();
}
