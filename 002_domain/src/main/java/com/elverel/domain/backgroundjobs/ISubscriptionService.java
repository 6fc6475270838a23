/*
 * Adds administrative subscription operations (paged listing, counting, deletion, scheduling,
 * creation and subject changes) on top of the same-named interface it extends.
 */
package com.elverel.domain.backgroundjobs;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;

/**
 * The parent is written fully qualified because it shares this interface's simple name.
 */
public interface ISubscriptionService extends com.elverel.domain.subscription.ISubscriptionService {
	PageOfItems<ISubscription> getSubscriptions(
			IAuthenticatedUser authenticatedUser,
			FilterParams filterAttributes, List<SortOrderClause> orderByType,
			PagingParams pagingParams);

	long getTotalSubscriptionsForWorkbook(
			IAuthenticatedUser currentAdminUser, int workbookId);

	/**
	 * The only operation here without an acting user.
	 */
	void deleteAllSubscriptionsForWorkbook(int workbookId);

	void deleteSubscription(IAuthenticatedUser currentAdminUser,
			int subscriptionId);

	void setScheduleForSubscription(IAuthenticatedUser currentAdminUser,
			int subscriptionId, int scheduleId);

	/**
	 * targetId is a string read together with targetType, which the nested enum limits to a
	 * workbook or a view.
	 */
	int createSubscription(IAuthenticatedUser currentUser, int siteId,
			String subject, List<Integer> userIds,
			SubscriptionTargetType targetType, String targetId);

	void setSubscriptionSubject(IAuthenticatedUser currentAdminUser,
			int subscriptionId, String subscriptionSubject);

	enum SubscriptionTargetType {
        WORKBOOK,
        VIEW
    }
}
