/*
 * Proceeds into the void UserDaoJpa.setSiteRole for around advice, passing the User from state[1]
 * and the SiteRole from state[2], then returning null because there is no result.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.entity.User;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure103 extends AroundClosure {

  public UserDaoJpa$AjcClosure103(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    ((UserDaoJpa) args[0]).setSiteRole((User) state[1], (SiteRole) state[2]);
    return null;
  }
}
