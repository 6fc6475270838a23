/*
 * Proceeds into UserDaoJpa.findAllHiddenSystemAdminUsersWithSiteUserPrefsOnSite for around advice,
 * unboxing its single int argument from state[1] with Conversions.intValue and returning the
 * result unchanged.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure107 extends AroundClosure {

  public UserDaoJpa$AjcClosure107(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findAllHiddenSystemAdminUsersWithSiteUserPrefsOnSite(Conversions.intValue(state[1]));
  }
}
