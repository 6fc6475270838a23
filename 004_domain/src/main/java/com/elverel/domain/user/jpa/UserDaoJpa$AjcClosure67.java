/*
 * Proceeds into UserDaoJpa.getUsersCountByFilterParam for around advice with the FilterParams from
 * state[1] and the boolean unboxed from state[2]; the long count is boxed for return.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.FilterParams;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure67 extends AroundClosure {

  public UserDaoJpa$AjcClosure67(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return Conversions.longObject(((UserDaoJpa) args[0]).getUsersCountByFilterParam((FilterParams) state[1], Conversions.booleanValue(state[2])));
  }
}
