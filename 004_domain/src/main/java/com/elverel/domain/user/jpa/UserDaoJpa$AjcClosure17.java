/*
 * Proceeds into the getSiteAdminCount(int, EnumSet) overload for around advice; run must return an
 * Object, so Conversions.longObject boxes the long count.
 */
package com.elverel.domain.user.jpa;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure17 extends AroundClosure {

  public UserDaoJpa$AjcClosure17(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return Conversions.longObject(((UserDaoJpa) args[0]).getSiteAdminCount(Conversions.intValue(state[1]), (EnumSet) state[2]));
  }
}
