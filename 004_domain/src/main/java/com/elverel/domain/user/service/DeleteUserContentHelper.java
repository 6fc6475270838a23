/*
 * Removes the records tied to a user across many domain services and reports whether a user owns
 * content. Spring builds the helper through constructor injection, which fills eleven final
 * service fields. deleteUserAssociatedEntities fetches the service process user once, then passes
 * it with the user id to twelve deletion calls in a fixed order. userOwnsAnyContent instead
 * forwards to the content service under the identity the caller supplies.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.authorization.IPermission;
import com.elverel.domain.content.IContentManagementService;
import com.elverel.domain.content.customizedviews.ICustomizedViewDataService;
import com.elverel.domain.content.dataalerts.IDataAlertService;
import com.elverel.domain.content.views.ISharedViewContentService;
import com.elverel.domain.content.workbooks.IWorkbookService;
import com.elverel.domain.keychain.IKeychainService;
import com.elverel.domain.subscription.ISubscriptionService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IFavoritesService;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.auth.ITrustedTicketService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeleteUserContentHelper {

    /**
     * Supplies the service process user that every deletion runs as, and also removes the
     * permissions and templates granted to the user.
     */
    private final IAuthorizationService m_authorizationService;
    private final IKeychainService m_keychainService;
    private final ISessionService m_sessionService;
    private final ITrustedTicketService m_trustedTicketService;
    private final ISharedViewContentService m_sharedViewContentService;
    /**
     * Serves two separate deletions: the user's sheet images and the user's thumbnail associations
     * with workbooks.
     */
    private final IWorkbookService m_workbookService;
    private final IDataAlertService m_dataAlertService;
    /**
     * Used only by userOwnsAnyContent; no deletion goes through it.
     */
    private final IContentManagementService m_contentService;
    private final IFavoritesService m_favoritesService;
    private final ISubscriptionService m_subscriptionService;
    /**
     * Serves two separate deletions: the user's customized views and the user's default customized
     * views.
     */
    private final ICustomizedViewDataService m_customizedViewDataService;

    // Required to initialize all autowired attributes for spring to construct this object.
    @Autowired
    public DeleteUserContentHelper(IAuthorizationService authorizationService,
                                   IKeychainService keychainService,
                                   ISessionService sessionService,
                                   ITrustedTicketService trustedTicketService,
                                   ISharedViewContentService sharedViewContentService,
                                   IWorkbookService workbookService,
                                   IDataAlertService dataAlertService,
                                   IContentManagementService contentService,
                                   IFavoritesService favoritesService,
                                   ISubscriptionService subscriptionService,
                                   ICustomizedViewDataService customizedViewDataService) {

        // The assignments follow a different order than the parameters, which does not matter
        // because each field is set once. Every field is final, so each dependency must be
        // supplied here.
        m_authorizationService = authorizationService;
        m_keychainService = keychainService;
        m_sessionService = sessionService;
        m_trustedTicketService = trustedTicketService;
        m_contentService = contentService;
        m_sharedViewContentService = sharedViewContentService;
        m_workbookService = workbookService;
        m_dataAlertService = dataAlertService;
        m_favoritesService = favoritesService;
        m_subscriptionService = subscriptionService;
        m_customizedViewDataService = customizedViewDataService;
    }

    /**
     * Cleanup all of the associated entities of the user.
     */
    void deleteUserAssociatedEntities(final int userId) {
        // Each cleanup call below runs as this service process user, not as the user being
        // deleted. The calls run one after another with no catch, so an exception from any of them
        // propagates and the remaining deletions are skipped.
        final IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();

        // Clean up the User's Favorites
        m_favoritesService.deleteByUser(serviceProcessUser, userId);

        // Clean up the User's CustomizedViews
        m_customizedViewDataService.deleteCustomizedViewsByUser(serviceProcessUser, userId);

        // Clean up the User's Keychains
        m_keychainService.deleteByUser(serviceProcessUser, userId);

        // Clean up the User's Permissions
        m_authorizationService.deletePermissionsAndTemplatesForGrantee(serviceProcessUser,
                                                                       IPermission.GranteeType.User, userId);

        // Delete all of the User's Sessions
        m_sessionService.deleteAllSessionsForUser(serviceProcessUser, userId);

        //Clean up the User's SharedViews
        m_sharedViewContentService.deleteSharedViewsByUser(serviceProcessUser, userId);

        //Clean up the User's SheetImages
        m_workbookService.deleteSheetImagesByUser(serviceProcessUser, userId);

        //Clean up User's subscriptions, before the data alerts
        m_subscriptionService.deleteByUser(serviceProcessUser, userId);

        // Clean up the User's Tickets
        m_trustedTicketService.deleteTicketsByUser(serviceProcessUser, userId);

        // Clean up the User's Default CustomViews
        m_customizedViewDataService.deleteUserDefaultCustomizedViewsByUser(serviceProcessUser, userId);

        //Delete the User's thumbnail association with workbooks
        m_workbookService.deleteUserThumbnailAssociationWithWorkbooks(serviceProcessUser, userId);

        // Clean up the User's Data Alert Recipients
        m_dataAlertService.deleteDataAlertsRecipientByUser(serviceProcessUser, userId);
    }

    /**
     * The ownership check runs as the caller-supplied authUser rather than the service process
     * user that the deletion method uses.
     */
    boolean userOwnsAnyContent(final IAuthenticatedUser authUser, final int userId) {
        // The whole answer comes from the content service; the helper adds no logic of its own.
        return m_contentService.doesUserOwnContent(authUser, userId);
    }
}
