/*
 * Proceeds into UserDaoJpa.getAllUsersCount for around advice with the EnumSet from state[1];
 * Conversions.longObject boxes the long count for run's Object return.
 */
package com.elverel.domain.user.jpa;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure71 extends AroundClosure {

  public UserDaoJpa$AjcClosure71(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return Conversions.longObject(((UserDaoJpa) args[0]).getAllUsersCount((EnumSet) state[1]));
  }
}
