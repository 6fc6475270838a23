/*
 * Proceeds into the Integer overload of UserDaoJpa.getGuestUser for around advice; the cast on
 * state[1] selects that overload.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure35 extends AroundClosure {

  public UserDaoJpa$AjcClosure35(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getGuestUser((Integer) state[1]);
  }
}
