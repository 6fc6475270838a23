/*
 * Proceeds into UserDaoJpa.findAllUsersOfRoles for around advice, passing the int unboxed from
 * state[1] by Conversions.intValue and the List from state[2].
 */
package com.elverel.domain.user.jpa;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure7 extends AroundClosure {

  public UserDaoJpa$AjcClosure7(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findAllUsersOfRoles(Conversions.intValue(state[1]), (List) state[2]);
  }
}
