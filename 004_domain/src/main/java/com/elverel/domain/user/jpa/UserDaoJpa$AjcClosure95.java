/*
 * Proceeds into UserDaoJpa.getNotControllableUserCount for around advice with two SystemUserIds
 * from state[1] and state[2]; both share a type, so only the index order keeps them apart, and the
 * long count is boxed.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure95 extends AroundClosure {

  public UserDaoJpa$AjcClosure95(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return Conversions.longObject(((UserDaoJpa) args[0]).getNotControllableUserCount((SystemUserId) state[1], (SystemUserId) state[2]));
  }
}
