/*
 * Proceeds into UserDaoJpa.getVisibleUsersCountByGroupId for around advice, passing the Integer,
 * Collection and EnumSet from state[1] to state[3]; Conversions.longObject boxes the long count,
 * because run returns Object.
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;
import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure59 extends AroundClosure {

  public UserDaoJpa$AjcClosure59(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return Conversions.longObject(((UserDaoJpa) args[0]).getVisibleUsersCountByGroupId((Integer) state[1], (Collection) state[2], (EnumSet) state[3]));
  }
}
