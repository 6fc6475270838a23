package com.elverel.domain.backgroundjobs;

/**
 * A user's subscription to a view or workbook, sent by e-mail on a schedule.
 */
public interface ISubscription {
}
