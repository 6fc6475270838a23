/*
 * Proceeds into UserDaoJpa.findBySiteRoleAndAge for around advice, passing the SiteRole from
 * state[1] and the int unboxed from state[2] by Conversions.intValue.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SiteRole;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure5 extends AroundClosure {

  public UserDaoJpa$AjcClosure5(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findBySiteRoleAndAge((SiteRole) state[1], Conversions.intValue(state[2]));
  }
}
