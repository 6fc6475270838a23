/*
 * Proceeds into the void UserDaoJpa.updateLoginTime for around advice, passing the int unboxed
 * from state[1] and the Date from state[2], then returning null.
 */
package com.elverel.domain.user.jpa;

import java.util.Date;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure61 extends AroundClosure {

  public UserDaoJpa$AjcClosure61(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    ((UserDaoJpa) args[0]).updateLoginTime(Conversions.intValue(state[1]), (Date) state[2]);
    return null;
  }
}
