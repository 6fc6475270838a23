package com.elverel.domain.user.service;

import com.elverel.domain.exceptions.SiteLockedException;
import com.elverel.domain.site.ISite;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.exceptions.SiteSuspendedException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

/**
 * Static helpers only; the private constructor prevents instantiation.
 */
final class AuthenticationChecks {
  /**
   * Throws an exception if the {@link ISite} holding this user is locked, or is suspended
   * and the user is not a system admin. A null site is accepted.
   */
  static IUser requireSystemAdminOrActiveSite(IUser user, ISite site) {
    if (site == null) {
      return user;
    }
    ISite.Status siteStatus = site.getStatus();
    // Locked sites reject everyone, including system admins.
    if (siteStatus == ISite.Status.locked) {
      throw new SiteLockedException(
          UserErrorCode.USER_LOGIN_FAILED_LOCKED_SITE,
          "This site has been locked. Logins are not allowed at this time.");
    } else if (siteStatus == ISite.Status.suspended) {
      if (!user.isSystemAdmin()) {
        throw new SiteSuspendedException(
            UserErrorCode.USER_LOGIN_FAILED_SUSPENDED_SITE,
            "This site has been suspended. You must be a System Administrator to sign in.");
      }
      // otherwise, fall through and allow system admins to access a suspended site
    } else if (siteStatus != ISite.Status.active) {
      // Any status other than locked, suspended or active fails with an AssertionError rather than
      // a site exception.
      throw new AssertionError("unknown site status " + siteStatus);
    }
    // The same user is returned so the check can be used inside an expression.
    return user;
  }

  private AuthenticationChecks() {
  }
}
