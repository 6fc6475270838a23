/*
 * Proceeds into UserDaoJpa.findAllSiteAdmins for around advice; the int argument sits boxed in
 * state[1], so Conversions.intValue unboxes it before the call.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure105 extends AroundClosure {

  public UserDaoJpa$AjcClosure105(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findAllSiteAdmins(Conversions.intValue(state[1]));
  }

}
